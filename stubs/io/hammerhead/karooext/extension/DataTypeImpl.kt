// Stand-in del tipus de dada de karoo-ext: el Karoo en crida startView per a cada camp.
package io.hammerhead.karooext.extension

import android.content.Context
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.ViewConfig

abstract class DataTypeImpl(val extension: String, val typeId: String) {
    open fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {}
}
