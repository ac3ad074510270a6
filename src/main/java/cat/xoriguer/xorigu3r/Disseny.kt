/*
 * Parses a text design code into a Disseny made of a background, a list of Peca pieces and an
 * optional night variant, and reports which data indices those pieces use. llegeix reads the
 * header line, then reads each further line by its first column: 'N' builds a Nit from colour
 * pairs, and the letter types build a Peca. Lines with an unknown type are ignored. deNit then
 * derives a daytime-free copy by swapping colours through the Nit map, and dadesUsades and
 * dadesHistorial scan the pieces for their d values.
 */
package cat.xoriguer.xorigu3r

/**
 * Un disseny llegit: fons, peces i, si n'hi ha, la variant de nit.
 */
class Disseny(
    val fons: String,
    val peces: List<Peca>,
    val nit: Nit? = null
) {
    /**
     * Without a night variant it returns the same object. Otherwise it builds a new design with
     * nit = null, so calling deNit on that copy returns it unchanged. An empty night fons keeps
     * the day background.
     */
    fun deNit(): Disseny {
        val n = nit ?: return this
        // Lookup is by the uppercased colour, to match the uppercased keys llegeix stores.
        // Unmapped colours are kept exactly as written. For example, with the map FF0000>800000,
        // "ff0000" becomes "800000", while "F" stays "F" unless "F" itself has a pair.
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
        // A second index d2 and a mean index are only collected when d >= 0.
        val s = HashSet<Int>()
        for (p in peces) {
            if (p.d >= 0) {
                s += p.d
                if (p.d2 >= 0) s += p.d2
                // 0x100: la peça 'A' també fa servir la mitjana de la dada
                if (p.t == 'A' && (p.op and 0x100) != 0) {
                    // Only the indices listed in MITJANA_DE add a mean. For example, d = 4 also
                    // adds 6.
                    val m = MITJANA_DE[p.d]
                    if (m != null) s += m
                }
            }
        }
        // Index 34 is added from any 'P' piece, whatever its d.
        if (peces.any { it.t == 'P' }) s += 34
        return s
    }

    /** Dades que fan servir gràfics d'historial. */
    fun dadesHistorial(): Set<Int> = peces.filter { it.t == 'H' && it.d >= 0 }.map { it.d }.toSet()

    /**
     * MITJANA_DE maps 3, 4 and 5 all to 6, so these share one mean.
     */
    companion object {
        /** de la dada principal a la seva mitjana. */
        val MITJANA_DE = mapOf(0 to 1, 3 to 6, 4 to 6, 5 to 6, 8 to 9, 11 to 12)

        // Returns null unless the trimmed text starts with "XG1". Null input is treated as empty.
        // Lines may be separated by '|' or by a newline. If several 'N' lines appear, the last one
        // wins.
        fun llegeix(codi: String?): Disseny? {
            val text = (codi ?: "").trim()
            if (!text.startsWith("XG1")) return null
            val linies = text.split('|', '\n')

            val capcalera = linies[0].split(',')

            val peces = mutableListOf<Peca>()
            // matches() must cover the whole string: either six hex digits or a single letter.
            val color = Regex("[0-9A-Fa-f]{6}|[A-Za-z]")
            var nit: Nit? = null

            // Missing, blank or non-numeric columns give 0, so a malformed number never fails the
            // parse. For example, " 12 " gives 12.
            fun String?.nombre() = this?.trim()?.toIntOrNull() ?: 0          // no numèric -> 0
            // "5/7" gives dada 5 and segonaDada 7. Without a '/', or with a non-numeric part after
            // it, segonaDada is -1. A missing column gives dada 0, not -1.
            fun String?.dada() = (this?.substringBefore('/')).nombre()
            fun String?.segonaDada() = if (this != null && this.contains('/')) this.substringAfter('/').trim().toIntOrNull() ?: -1 else -1
            // The first character is the alignment and the rest is read as m. For example, "R12"
            // gives a = "R" and m = 12. A missing or empty column gives "C" and m = 0.
            fun String?.alineacio() = this?.take(1)?.ifEmpty { null } ?: "C"

            for (i in 1 until linies.size) {
                val cols = linies[i].split(',')
                if (cols.getOrNull(0) == "N") {
                    val canvis = HashMap<String, String>()
                    // Columns from index 2 on are "from>to" pairs. A pair whose side is not a
                    // valid colour is silently dropped.
                    for (col in cols.drop(2)) {
                        val parell = col.split('>')
                        if (parell.size == 2 && color.matches(parell[0]) && color.matches(parell[1])) {
                            canvis[parell[0].uppercase()] = parell[1].uppercase()
                        }
                    }
                    // An empty or missing night background stays "", which deNit treats as "keep
                    // the day background".
                    nit = Nit(cols.getOrNull(1)?.ifEmpty { null } ?: "", canvis)
                } else {
                    val peca = when (cols.getOrNull(0)) {
                        "A" -> Peca('A', d = cols.getOrNull(1).dada(), d2 = cols.getOrNull(1).segonaDada(), x = cols.getOrNull(2).nombre(), y = cols.getOrNull(3).nombre(), w = cols.getOrNull(4).nombre(),
                            h = cols.getOrNull(5).nombre(), mn = cols.getOrNull(6).nombre(), mx = cols.getOrNull(7).nombre(), a0 = cols.getOrNull(8).nombre(), sw = cols.getOrNull(9).nombre(),
                            g = cols.getOrNull(10).nombre(), c = cols.getOrNull(11) ?: "F", op = cols.getOrNull(12).nombre())
                        "B" -> Peca('B', d = cols.getOrNull(1).dada(), d2 = cols.getOrNull(1).segonaDada(), x = cols.getOrNull(2).nombre(), y = cols.getOrNull(3).nombre(), w = cols.getOrNull(4).nombre(),
                            h = cols.getOrNull(5).nombre(), mn = cols.getOrNull(6).nombre(), mx = cols.getOrNull(7).nombre(), c = cols.getOrNull(8) ?: "F",
                            dir = cols.getOrNull(9).nombre(), op = cols.getOrNull(10).nombre())
                        "C" -> {
                            // Packed as radius*100 + thickness. For example, 1203 gives g = 3 and
                            // r = 12.
                            val gruixRadi = cols.getOrNull(9).nombre()
                            // Decimal digits from the right: 54321 gives dec 1, m 2, fm 3, mv 4,
                            // ml 5. ml keeps all higher digits, so 123456 gives ml 12.
                            val format = cols.getOrNull(10).nombre()
                            // Columns from 12 on are rejoined, so labels may contain commas. The
                            // first '~' splits them, so "a,b~c" gives txt "a,b" and txt2 "c".
                            val etiquetes = cols.drop(12).joinToString(",")
                            val separador = etiquetes.indexOf('~')
                            // Units split on '~' inside one column. u2 is null when there is no
                            // '~'.
                            val unitats = cols.getOrNull(11)
                            Peca('C', d = cols.getOrNull(1).dada(), d2 = cols.getOrNull(1).segonaDada(),
                                x = cols.getOrNull(2).nombre(), y = cols.getOrNull(3).nombre(), w = cols.getOrNull(4).nombre(), h = cols.getOrNull(5).nombre(),
                                cf = cols.getOrNull(6) ?: "N", c = cols.getOrNull(7) ?: "F", ce = cols.getOrNull(8) ?: "F",
                                g = gruixRadi % 100, r = gruixRadi / 100,
                                dec = format % 10, m = format / 10 % 10,
                                fm = format / 100 % 10, mv = format / 1000 % 10,
                                ml = format / 10000,
                                u = (unitats ?: "").substringBefore('~'),
                                u2 = unitats?.takeIf { it.contains('~') }?.substringAfter('~'),
                                txt = if (separador < 0) etiquetes else etiquetes.substring(0, separador),
                                txt2 = if (separador < 0) null else etiquetes.substring(separador + 1))
                        }
                        "G" -> Peca('G', x = cols.getOrNull(1).nombre(), y = cols.getOrNull(2).nombre(), w = cols.getOrNull(3).nombre(), h = cols.getOrNull(4).nombre(),
                            c = cols.getOrNull(5)?.ifEmpty { null } ?: "F", pts = (cols.getOrNull(6) ?: "").split(' ').mapNotNull { it.trim().toIntOrNull() }.toIntArray())
                        "H" -> Peca('H', d = cols.getOrNull(1).dada(), x = cols.getOrNull(2).nombre(), y = cols.getOrNull(3).nombre(), w = cols.getOrNull(4).nombre(),
                            h = cols.getOrNull(5).nombre(), mn = cols.getOrNull(6).nombre(), mx = cols.getOrNull(7).nombre(), pe = cols.getOrNull(8).nombre(),
                            c = cols.getOrNull(9)?.ifEmpty { null } ?: "F",
                            op = cols.getOrNull(10).nombre())
                        "I" -> Peca('I', ic = cols.getOrNull(1).nombre(), x = cols.getOrNull(2).nombre(), y = cols.getOrNull(3).nombre(), w = cols.getOrNull(4).nombre(), h = cols.getOrNull(5).nombre(),
                            c = cols.getOrNull(6)?.ifEmpty { null } ?: "F")
                        "P" -> Peca('P', x = cols.getOrNull(1).nombre(), y = cols.getOrNull(2).nombre(), w = cols.getOrNull(3).nombre(), h = cols.getOrNull(4).nombre(),
                            pe = cols.getOrNull(5).nombre(), c = cols.getOrNull(6)?.ifEmpty { null } ?: "F", op = cols.getOrNull(7).nombre())
                        "O" -> Peca('O', x = cols.getOrNull(1).nombre(), y = cols.getOrNull(2).nombre(), w = cols.getOrNull(3).nombre(), h = cols.getOrNull(4).nombre(),
                            c = cols.getOrNull(5) ?: "F", g = cols.getOrNull(6).nombre(), pe = cols.getOrNull(7).nombre())
                        "Z" -> Peca('Z', d = cols.getOrNull(1).dada(), x = cols.getOrNull(2).nombre(), y = cols.getOrNull(3).nombre(), w = cols.getOrNull(4).nombre(),
                            h = cols.getOrNull(5).nombre())
                        "V" -> Peca('V', d = cols.getOrNull(1).dada(), d2 = cols.getOrNull(1).segonaDada(), x = cols.getOrNull(2).nombre(), y = cols.getOrNull(3).nombre(), w = cols.getOrNull(4).nombre(),
                            h = cols.getOrNull(5).nombre(), c = cols.getOrNull(6) ?: "F", a = cols.getOrNull(7).alineacio(), m = cols.getOrNull(7)?.drop(1).nombre(),
                            dec = cols.getOrNull(8).nombre())
                        "T" -> Peca('T', x = cols.getOrNull(1).nombre(), y = cols.getOrNull(2).nombre(), w = cols.getOrNull(3).nombre(), h = cols.getOrNull(4).nombre(),
                            c = cols.getOrNull(5) ?: "F", a = cols.getOrNull(6).alineacio(), m = cols.getOrNull(6)?.drop(1).nombre(), txt = cols.drop(7).joinToString(","))
                        "R" -> Peca('R', x = cols.getOrNull(1).nombre(), y = cols.getOrNull(2).nombre(), w = cols.getOrNull(3).nombre(), h = cols.getOrNull(4).nombre(),
                            c = cols.getOrNull(5) ?: "F", g = cols.getOrNull(6).nombre(), r = cols.getOrNull(7).nombre())
                        "L" -> Peca('L', x = cols.getOrNull(1).nombre(), y = cols.getOrNull(2).nombre(), x2 = cols.getOrNull(3).nombre(), y2 = cols.getOrNull(4).nombre(),
                            c = cols.getOrNull(5) ?: "F", g = cols.getOrNull(6).nombre())
                        else -> null
                    }
                    // A line whose first column is not a known type produces no piece.
                    if (peca != null) peces += peca
                }
            }
            // The header's second field is the background. It defaults to "A" when that field is
            // missing or empty.
            return Disseny(capcalera.getOrNull(1)?.ifEmpty { null } ?: "A", peces, nit)
        }

    }

}
