package cat.xoriguer.xorigu3r

/** Historial de fins a [MAX] mostres per clau de dada, en un anell circular.
 *  NaN = sense mostra. */
object Historial {
    const val MAX = 3600
    private class Anell { val valors = DoubleArray(MAX) { Double.NaN }; var seg = 0; var n = 0 }
    private val dades = HashMap<Int, Anell>()

    @Synchronized fun afegeix(clau: Int, valor: Double?) {
        val a = dades.getOrPut(clau) { Anell() }
        // A null is stored as NaN so gaps keep their place in time order.
        a.valors[a.seg] = valor ?: Double.NaN
        a.seg = (a.seg + 1) % MAX
        if (a.n < MAX) a.n++
    }

    /** Els últims [segons] valors: l'índex segons-1 és el més recent.
     *  Si n'hi ha menys, NaN al principi. */
    @Synchronized fun serie(clau: Int, segons: Int): DoubleArray {
        val sortida = DoubleArray(segons) { Double.NaN }
        val a = dades[clau] ?: return sortida
        val c = minOf(segons, a.n)
        // The double modulo keeps the index non-negative. For example, with seg 0 and j 0 it gives
        // 3599, not -1.
        for (j in 0 until c) sortida[segons - 1 - j] = a.valors[((a.seg - 1 - j) % MAX + MAX) % MAX]
        return sortida
    }

    /**
     * A later afegeix starts a fresh empty ring.
     */
    @Synchronized fun oblida(clau: Int) { dades.remove(clau) }
}
