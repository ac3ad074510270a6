/*
 * Runs as a Karoo extension service that serves one Pantalla per page and keeps a rolling history
 * of the numeric fields those pages show. On connection it stores the rider's FTP and max heart
 * rate through Magatzem and forwards navigation state to Ruta. A background loop runs about once
 * per second. Every tenth tick it rebuilds the stream subscriptions from the pages' layouts. Every
 * tick it computes the values and appends them to Historial. onDestroy stops that loop before
 * disconnecting.
 */
package cat.xoriguer.xorigu3r

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.extension.KarooExtension
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UserProfile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Extensio : KarooExtension("xorigu3r", "0.6.0") {
    /**
     * lazy defers creation until first use, so applicationContext is read only once the service
     * exists.
     */
    private val karoo: KarooSystemService by lazy { KarooSystemService(applicationContext) }

    /** Les tres pàgines que ofereix l'extensió. */
    override val types: List<Pantalla> by lazy {
        (1..Magatzem.PANTALLES).map { Pantalla(this, karoo, extension, it) }
    }

    /** Alimenta la memòria d'historial en segon pla; cancel·lada en aturar la extensió. */
    private val feina = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        karoo.connect { connectat ->
            if (connectat) {
                karoo.addConsumer<UserProfile> {
                    Magatzem.desaPerfil(applicationContext, it.ftp, it.maxHr)
                }
                karoo.addConsumer<OnNavigationState> { Ruta.posa(it.state) }
            }
        }
        enregistraHistorial()
    }

    /**
     * Enregistra cada segon una petita història dels camps numèrics visibles a alguna
     * pàgina (la suma de les 3 pàgines). Cada 10 segons revisa la suma i, si ha canviat,
     * actualitza les subscripcions.
     */
    private fun enregistraHistorial(): Job = feina.launch {
        val valors = ConcurrentHashMap<String, Map<String, Double>>() // tipus de dada → últims valors
        val subscripcions = mutableListOf<String>()
        var tipus = emptySet<Int>()
        var tick = 0
        while (isActive) {
            try {
                // With tick starting at 0, the first pass subscribes at once, then ticks 10, 20
                // and so on; while disconnected, each of those checks is skipped.
                if (tick % 10 == 0 && karoo.connected) {
                    val ara = (1..Magatzem.PANTALLES).flatMapTo(mutableSetOf()) { pagina ->
                        (Disseny.llegeix(Magatzem.codi(applicationContext, pagina))
                            ?: Disseny.llegeix(Magatzem.PER_DEFECTE)!!)
                            .dadesHistorial()
                    }
                    // The second condition retries when the set is unchanged but nothing is
                    // subscribed, as after an attempt that threw before adding any consumer.
                    if (ara != tipus || (subscripcions.isEmpty() && ara.isNotEmpty())) {
                        subscripcions.forEach { karoo.removeConsumer(it) }
                        subscripcions.clear()
                        // Cleared so values from dropped streams never feed Valors.calcula.
                        valors.clear()
                        // Els tipus que ja no són visibles s'obliden.
                        (tipus - ara).forEach { Historial.oblida(it) }
                        try {
                            for (t in Valors.tipusPer(ara)) {
                                subscripcions += karoo.addConsumer(
                                    OnStreamState.StartStreaming(t),
                                ) { state: OnStreamState ->
                                    val s = state.state
                                    // When a stream stops streaming, its entry is removed, so
                                    // calcula sees it as missing rather than stale.
                                    if (s is StreamState.Streaming) valors[t] = s.dataPoint.values
                                    else valors.remove(t)
                                }
                            }
                        } finally {
                            // Runs even if a subscription throws, so recording continues for the
                            // new set and the same set is not retried while any consumer exists.
                            tipus = ara
                        }
                    }
                }
                if (tipus.isNotEmpty()) {
                    val calculats = Valors.calcula(
                        tipus, valors, Magatzem.ftp(applicationContext), Magatzem.fcm(applicationContext)
                    )
                    // Missing or non-numeric results are appended as null.
                    for (id in tipus) Historial.afegeix(id, (calculats[id] as? Number)?.toDouble())
                }
            } catch (_: Exception) {
                // Qualsevol error: s'intentarà al següent tick.
            }
            tick++
            delay(1000)
        }
    }

    override fun onDestroy() {
        // Cancelled before disconnect, so the loop no longer calls karoo after it is closed.
        feina.cancel()
        karoo.disconnect()
        super.onDestroy()
    }
}
