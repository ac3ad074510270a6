package cat.xoriguer.xorigu3r

/** Disseny actual i el conjunt de dades que fa servir. */
internal class Estat(d: Disseny) {
    @Volatile var disseny: Disseny = d
        private set
    @Volatile var dades: Set<Int> = d.dadesUsades()
        private set

    /**
     * dades is recomputed on every change so it follows the current design.
     */
    fun posa(d: Disseny) { disseny = d; dades = d.dadesUsades() }
}
