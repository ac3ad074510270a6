// Stand-in del servei del Karoo (biblioteca karoo-ext), que cap registre d'aquí no serveix.
// Només els membres que crida el codi; un registre de consumidors dins del procés, al qual la
// part de l'amfitrió (l'exemple, els tests) entrega els esdeveniments amb [entrega].
package io.hammerhead.karooext

import android.content.Context
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.StreamState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class KarooSystemService(context: Context) {
    @Volatile var connected = false
        private set
    private val meus = ConcurrentHashMap.newKeySet<String>()

    /** Sense dispositiu de debò, la connexió sempre reeix. */
    fun connect(onConnection: (Boolean) -> Unit) {
        connected = true
        onConnection(true)
    }

    inline fun <reified T : Any> addConsumer(noinline onEvent: (T) -> Unit): String =
        afegeix(T::class.java, null, onEvent)

    inline fun <reified T : Any> addConsumer(params: OnStreamState.StartStreaming, noinline onEvent: (T) -> Unit): String =
        afegeix(T::class.java, params.dataTypeId, onEvent)

    @PublishedApi internal fun <T : Any> afegeix(classe: Class<T>, tipus: String?, onEvent: (T) -> Unit): String {
        val id = "c${seguent.incrementAndGet()}"
        consumidors[id] = Consumidor(classe, tipus) { onEvent(classe.cast(it)) }
        meus += id
        return id
    }

    fun removeConsumer(id: String) {
        consumidors.remove(id)
        meus.remove(id)
    }

    fun disconnect() {
        connected = false
        meus.toList().forEach(::removeConsumer)
    }

    private class Consumidor(val classe: Class<*>, val tipus: String?, val rep: (Any) -> Unit)

    companion object {
        private val seguent = AtomicLong()
        private val consumidors = ConcurrentHashMap<String, Consumidor>()

        /** Part de l'amfitrió: entrega [ev] als consumidors de la seva classe (i, per a un
         *  [OnStreamState], als del tipus de dada del seu punt). Torna quants l'han rebut. */
        fun entrega(ev: Any): Int {
            val tipus = ((ev as? OnStreamState)?.state as? StreamState.Streaming)?.dataPoint?.dataTypeId
            val per = consumidors.values.filter { it.classe.isInstance(ev) && (it.tipus == null || it.tipus == tipus) }
            per.forEach { it.rep(ev) }
            return per.size
        }
    }
}
