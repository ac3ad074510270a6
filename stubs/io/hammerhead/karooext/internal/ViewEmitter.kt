// Stand-in de l'emissor de vistes de karoo-ext: el dona l'amfitrió a startView.
package io.hammerhead.karooext.internal

import android.widget.RemoteViews
import io.hammerhead.karooext.models.UpdateGraphicConfig

interface ViewEmitter {
    fun onNext(config: UpdateGraphicConfig)
    fun updateView(view: RemoteViews)
    fun setCancellable(cancel: () -> Unit)
}
