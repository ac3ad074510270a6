/*
 * Renders a data field as a bitmap about once per second. startView subscribes to the streams that
 * the current design needs and keeps their latest values in a shared map. A coroutine loop turns
 * those values, or simulated data in preview, into an image and pushes it through the emitter. A
 * preference listener reloads the design and resubscribes when this field's code or the theme
 * changes. Cancelling the view unregisters the listener, removes the consumers and stops the loop.
 */
package cat.xoriguer.xorigu3r

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.RemoteViews
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Genera la vista d'un camp: redibuixa el bitmap 1 cop per segon amb els valors actuals, i
 * escolta els canvis d'ajustos (redibuix i reenganxada de fluxos).
 */
class Pantalla(
    private val ctx: Context,
    private val karoo: KarooSystemService,
    extension: String,
    private val n: Int,
) : DataTypeImpl(extension, "pantalla$n") {

    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        emitter.onNext(UpdateGraphicConfig(false))

        val job = SupervisorJob()
        val scope = CoroutineScope(job + Dispatchers.Default)
        // Keyed by stream type, holding that stream's latest data point values. It is concurrent
        // because consumer callbacks write to it while the render loop reads it.
        val valors = ConcurrentHashMap<String, Map<String, Double>>()
        val ids = ArrayList<String>()
        // The listener swaps the design in here through posa, and the loop rereads dades and
        // disseny on every frame.
        val estat = Estat(carrega())

        escolta(ids, valors, config, estat)

        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, clau ->
            if (clau == "codi$n" || clau == Magatzem.CLAU_TEMA) {
                estat.posa(carrega())
                escolta(ids, valors, config, estat)
            }
        }
        // Registered after the first subscription, so that a change can only resubscribe an
        // already initialised ids list.
        Magatzem.prefs(ctx).registerOnSharedPreferenceChangeListener(listener)

        val amplada = config.viewSize.first
        val alsada = config.viewSize.second
        // Two bytes per pixel, matching RGB_565. toLong keeps large sizes from overflowing Int.
        val bytes = amplada.toLong() * alsada * 2
        // Square root because bytes grow with both sides. For example, 1000×700 gives 1,400,000
        // bytes, and sqrt(700,000/1,400,000) ≈ 0.707.
        val escala = if (bytes > BYTES_MAX) sqrt(BYTES_MAX.toDouble() / bytes).toFloat() else 1f
        val dibuix = Magatzem.dibuix(ctx)
        val inici = System.currentTimeMillis()

        scope.launch {
            while (isActive) {
                try {
                    val ftp = Magatzem.ftp(ctx)
                    val fcm = Magatzem.fcm(ctx)
                    // In preview no streams are subscribed, so simulated data is driven by the
                    // seconds since the view started.
                    val de = if (config.preview) {
                        Dades.simulats((System.currentTimeMillis() - inici) / 1000.0, ftp, fcm)
                    } else {
                        Valors.calcula(estat.dades, valors, ftp, fcm)
                    }
                    val bmp = dibuix.imatge(estat.disseny, amplada, alsada, de, Magatzem.nit(ctx), ftp, fcm, escala, Bitmap.Config.RGB_565, !config.preview)
                    emitter.updateView(RemoteViews(ctx.packageName, R.layout.vista).apply {
                        setImageViewBitmap(R.id.imatge, bmp)
                    })
                } catch (_: Exception) {
                    // una trama fallida no tomba la vista
                }
                // Runs after failed frames too, so a failure is retried a second later rather than
                // in a tight loop.
                delay(1_000)
            }
        }

        emitter.setCancellable {
            Magatzem.prefs(ctx).unregisterOnSharedPreferenceChangeListener(listener)
            // Locked because the preference listener may be resubscribing at the same moment.
            synchronized(ids) {
                ids.forEach(karoo::removeConsumer)
                ids.clear()
            }
            scope.cancel()
        }
    }

    /** Enganxa un receptor de valors per a cada dada que el disseny necessita sobre esta pantalla. */
    private fun escolta(ids: MutableList<String>, valors: ConcurrentHashMap<String, Map<String, Double>>, config: ViewConfig, estat: Estat) {
        // Both startView and the preference listener call this, so removal and re-adding happen
        // under one lock.
        synchronized(ids) {
            ids.forEach(karoo::removeConsumer)
            ids.clear()
            valors.clear()
            // Clearing happens before this return, so a preview never keeps consumers or stale
            // values.
            if (config.preview) return
            val tipus = Valors.tipusPer(estat.dades)
            tipus.forEach { font ->
                ids += karoo.addConsumer(OnStreamState.StartStreaming(font)) { ev: OnStreamState ->
                    val valor = ev.state
                    // Any non-streaming state drops the entry, so the next frame no longer sees an
                    // old value.
                    if (valor is StreamState.Streaming) valors[font] = valor.dataPoint.values
                    else valors.remove(font)
                }
            }
        }
    }

    /** Disseny actual: el configurat a l'editor, o un de predeterminat. */
    private fun carrega(): Disseny =
        Disseny.llegeix(Magatzem.codi(ctx, n))
            ?: Disseny.llegeix(Magatzem.PER_DEFECTE)!!

    /**
     * 700,000 bytes is 350,000 pixels at two bytes each.
     */
    companion object {
        /** Límit de mida del bitmap, en bytes. */
        private const val BYTES_MAX = 700_000
    }
}
