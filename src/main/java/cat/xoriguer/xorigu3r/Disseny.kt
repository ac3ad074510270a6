package cat.xoriguer.xorigu3r

/**
 * Un disseny llegit: fons, peces i, si n'hi ha, la variant de nit.
 */
class Disseny(
    val fons: String,
    val peces: List<Peca>,
    val nit: Nit? = null
) {
    fun deNit(): Disseny {
        val n = nit ?: return this
        fun t(s: String): String = n.map[s.uppercase()] ?: s
        return Disseny(
            fons = n.fons.ifEmpty { fons },
            peces = peces.map { p ->
                p.copy(c = t(p.c), cf = t(p.cf), ce = t(p.ce))
            },
            nit = null
        )
    }

    /** Dades usades per les peces; 34 s'hi afegeix quan hi ha alguna peça 'P'. */
    fun dadesUsades(): Set<Int> {
        val s = HashSet<Int>()
        for (p in peces) {
            if (p.d >= 0) {
                s += p.d
                if (p.d2 >= 0) s += p.d2
                // 0x100: la peça 'A' també fa servir la mitjana de la dada
                if (p.t == 'A' && (p.op and 0x100) != 0) {
                    val m = MITJANA_DE[p.d]
                    if (m != null) s += m
                }
            }
        }
        if (peces.any { it.t == 'P' }) s += 34
        return s
    }

    /** Dades que fan servir gràfics d'historial. */
    fun dadesHistorial(): Set<Int> = peces.filter { it.t == 'H' && it.d >= 0 }.map { it.d }.toSet()

    companion object {
        /** de la dada principal a la seva mitjana. */
        val MITJANA_DE = mapOf(0 to 1, 3 to 6, 4 to 6, 5 to 6, 8 to 9, 11 to 12)

        fun llegeix(codi: String?): Disseny? {
            val text = (codi ?: "").trim()
            if (!text.startsWith("")) return null
            val linies = text.split(*charArrayOf())

            val mida = linies[0].split(',')

            val peces = mutableListOf<Peca>()
            val regex = Regex("")
            var nit: Nit? = null

            fun String?.nombre() = this?.trim()?.toIntOrNull() ?: 0          // no numèric -> 0
            fun String?.dado() = (this?.substringBefore('/')).nombre()
            fun String?.segonDado() = if (this != null && this.contains('/')) this.substringAfter('/').trim().toIntOrNull() ?: -1 else -1
            fun String?.alineacio() = this?.take(1)?.ifEmpty { null } ?: ""

            for (i in 1 until linies.size) {
                val cols = linies[i].split(',')
                if (cols.getOrNull(0) == "") {
                    val arrel = HashMap<String, String>()
                    for (col in cols.drop(2)) {
                        val tm = col.split(*charArrayOf())
                        if (tm.size == 2 && regex.matches(tm[0]) && regex.matches(tm[1])) {
                            arrel[tm[0].uppercase()] = tm[1].uppercase()
                        }
                    }
                    nit = Nit(cols.getOrNull(1)?.ifEmpty { null } ?: "", arrel)
                } else {
                    val peca = when (cols.getOrNull(0)) {
                        "" -> Peca('A', d = cols.getOrNull(1).dado(), d2 = cols.getOrNull(1).segonDado(), x1 = cols.getOrNull(2).nombre(), y1 = cols.getOrNull(3).nombre(), x2 = cols.getOrNull(4).nombre(),
                            y2 = cols.getOrNull(5).nombre(), o1 = cols.getOrNull(6).nombre(), o2 = cols.getOrNull(7).nombre(), o3 = cols.getOrNull(8).nombre(), o4 = cols.getOrNull(9).nombre(),
                            gruix = cols.getOrNull(10).nombre(), c = cols.getOrNull(11) ?: "", op = cols.getOrNull(12).nombre())
                        "" -> Peca('B', d = cols.getOrNull(1).dado(), d2 = cols.getOrNull(1).segonDado(), x1 = cols.getOrNull(2).nombre(), y1 = cols.getOrNull(3).nombre(), x2 = cols.getOrNull(4).nombre(),
                            y2 = cols.getOrNull(5).nombre(), o1 = cols.getOrNull(6).nombre(), o2 = cols.getOrNull(7).nombre(), c = cols.getOrNull(8) ?: "",
                            o5 = cols.getOrNull(9).nombre(), op = cols.getOrNull(10).nombre())
                        "" -> {
                            val v9 = cols.getOrNull(9).nombre()
                            val v10 = cols.getOrNull(10).nombre()
                            val recs = cols.drop(12).joinToString(",")
                            val ti = recs.indexOf('~')
                            val et = cols.getOrNull(11)
                            Peca('C', d = cols.getOrNull(1).dado(), d2 = cols.getOrNull(1).segonDado(),
                                x1 = cols.getOrNull(2).nombre(), y1 = cols.getOrNull(3).nombre(), x2 = cols.getOrNull(4).nombre(), y2 = cols.getOrNull(5).nombre(),
                                cf = cols.getOrNull(6) ?: "", c = cols.getOrNull(7) ?: "", ce = cols.getOrNull(8) ?: "",
                                gruix = v9 % 100, cb2 = v9 / 100,
                                txtRotacio = v10 % 10, txtDimens = v10 / 10 % 10,
                                cf3 = v10 / 100 % 10, cf4 = v10 / 1000 % 10,
                                cf5 = v10 / 10000,
                                c2 = (et ?: "").substringBefore('~'),
                                xmlTicket = et?.takeIf { it.contains('~') }?.substringAfter('~'),
                                txt = if (ti < 0) recs else recs.substring(0, ti),
                                xmlEr = if (ti < 0) null else recs.substring(ti + 1))
                        }
                        "" -> Peca('G', x1 = cols.getOrNull(1).nombre(), y1 = cols.getOrNull(2).nombre(), x2 = cols.getOrNull(3).nombre(), y2 = cols.getOrNull(4).nombre(),
                            c = cols.getOrNull(5)?.ifEmpty { null } ?: "", gLeds = (cols.getOrNull(6) ?: "").split(*charArrayOf()).mapNotNull { it.trim().toIntOrNull() }.toIntArray())
                        "" -> Peca('H', d = cols.getOrNull(1).dado(), x1 = cols.getOrNull(2).nombre(), y1 = cols.getOrNull(3).nombre(), x2 = cols.getOrNull(4).nombre(),
                            y2 = cols.getOrNull(5).nombre(), o1 = cols.getOrNull(6).nombre(), o2 = cols.getOrNull(7).nombre(), seqDada = cols.getOrNull(8).nombre(),
                            c = cols.getOrNull(9)?.ifEmpty { null } ?: "",
                            op = cols.getOrNull(10).nombre())
                        "" -> Peca('I', seqDada = cols.getOrNull(1).nombre(), x1 = cols.getOrNull(2).nombre(), y1 = cols.getOrNull(3).nombre(), x2 = cols.getOrNull(4).nombre(), y2 = cols.getOrNull(5).nombre(),
                            c = cols.getOrNull(6)?.ifEmpty { null } ?: "")
                        "" -> Peca('P', x1 = cols.getOrNull(1).nombre(), y1 = cols.getOrNull(2).nombre(), x2 = cols.getOrNull(3).nombre(), y2 = cols.getOrNull(4).nombre(),
                            seqDada = cols.getOrNull(5).nombre(), c = cols.getOrNull(6)?.ifEmpty { null } ?: "", op = cols.getOrNull(7).nombre())
                        "" -> Peca('O', x1 = cols.getOrNull(1).nombre(), y1 = cols.getOrNull(2).nombre(), x2 = cols.getOrNull(3).nombre(), y2 = cols.getOrNull(4).nombre(),
                            c = cols.getOrNull(5) ?: "", gruix = cols.getOrNull(6).nombre(), seqDada = cols.getOrNull(7).nombre())
                        "" -> Peca('Z', d = cols.getOrNull(1).dado(), x1 = cols.getOrNull(2).nombre(), y1 = cols.getOrNull(3).nombre(), x2 = cols.getOrNull(4).nombre(),
                            y2 = cols.getOrNull(5).nombre())
                        "" -> Peca('V', d = cols.getOrNull(1).dado(), d2 = cols.getOrNull(1).segonDado(), x1 = cols.getOrNull(2).nombre(), y1 = cols.getOrNull(3).nombre(), x2 = cols.getOrNull(4).nombre(),
                            y2 = cols.getOrNull(5).nombre(), c = cols.getOrNull(6) ?: "", txtAlin = cols.getOrNull(7).alineacio(), txtDimens = cols.getOrNull(7)?.drop(1).nombre(),
                            txtRotacio = cols.getOrNull(8).nombre())
                        "" -> Peca('T', x1 = cols.getOrNull(1).nombre(), y1 = cols.getOrNull(2).nombre(), x2 = cols.getOrNull(3).nombre(), y2 = cols.getOrNull(4).nombre(),
                            c = cols.getOrNull(5) ?: "", txtAlin = cols.getOrNull(6).alineacio(), txtDimens = cols.getOrNull(6)?.drop(1).nombre(), txt = cols.drop(7).joinToString(","))
                        "" -> Peca('R', x1 = cols.getOrNull(1).nombre(), y1 = cols.getOrNull(2).nombre(), x2 = cols.getOrNull(3).nombre(), y2 = cols.getOrNull(4).nombre(),
                            c = cols.getOrNull(5) ?: "", gruix = cols.getOrNull(6).nombre(), radi = cols.getOrNull(7).nombre())
                        "" -> Peca('L', x1 = cols.getOrNull(1).nombre(), y1 = cols.getOrNull(2).nombre(), lx = cols.getOrNull(3).nombre(), ly = cols.getOrNull(4).nombre(),
                            c = cols.getOrNull(5) ?: "", gruix = cols.getOrNull(6).nombre())
                        else -> null
                    }
                    if (peca != null) peces += peca
                }
            }
            val fons0 = mida.getOrNull(1)?.ifEmpty { null } ?: ""
            return Disseny(fons0, peces, nit)
        }

    }

}
