// Stand-in de la classe base d'extensió de karoo-ext: un Service que ofereix tipus de dada.
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class KarooExtension(val extension: String, version: String) : Service() {
    open val types: List<DataTypeImpl> = emptyList()

    /** El lligam amb el Karoo és del dispositiu, que aquí no hi és. */
    override fun onBind(intent: Intent?): IBinder? = null
}
