/*
 * Checks Disseny.llegeix against design codes. A code starts with a version header, then lists
 * pieces separated by '|' or a newline, with fields separated by ','. The tests cover the default
 * three-field design, the field order of every piece type, night overrides and deNit, the data
 * keys that a design reports, and codes that are rejected or completed with defaults.
 */
package cat.xoriguer.xorigu3r

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DissenyTest {
    @Test
    fun perDefecteSonTresCamps() {
        val d = Disseny.llegeix(Magatzem.PER_DEFECTE)!!
        assertEquals("A", d.fons)
        assertEquals("CCC", d.peces.map { it.t }.joinToString(""))
        assertEquals(listOf(0, 3, 8), d.peces.map { it.d })
        // The three heights 334 + 333 + 333 cover the full 1000.
        assertEquals(listOf(listOf(0, 0, 1000, 334), listOf(0, 334, 1000, 333), listOf(0, 667, 1000, 333)),
            d.peces.map { listOf(it.x, it.y, it.w, it.h) })
        assertEquals(listOf("km/h", "W", "ppm"), d.peces.map { it.u })
        assertEquals(listOf("VELOCITAT", "POTÈNCIA", "FC"), d.peces.map { it.txt })
        assertEquals(listOf(1, 0, 0), d.peces.map { it.dec })
        assertEquals(listOf("N", "Z", "Z"), d.peces.map { it.cf })
        assertEquals(setOf(0, 3, 8), d.dadesUsades())
    }

    @Test
    fun llegeixElsTretzeTipusIlaNit() {
        val dis = Disseny.llegeix(
            "XG1,000000|A,3/7,1,2,3,4,0,400,135,270,12,Z,256|B,0/1,1,2,3,4,5,6,2E8BFF,3,0" +
                "|C,8/3,1,2,3,4,Z,F,A,205,43021,ppm~W,FC~POT,A|G,1,2,3,4,F,0 10 20 30|H,0,1,2,3,4,5,6,60,F,1" +
                "|I,7,1,2,3,4,F|P,1,2,3,4,9,F,0|O,1,2,3,4,F,3,8|Z,3,1,2,3,4|V,0/1,1,2,3,4,F,D40,2" +
                "|T,1,2,3,4,F,E50,Hola, amic|R,1,2,3,4,F,4,20\nL,1,2,900,800,F,5|N,FFFFFF,F>FFD200,z>a,QQ>F,X"
        )!!
        assertEquals("ABCGHIPOZVTRL", dis.peces.map { it.t }.joinToString(""))
        val p = dis.peces
        assertEquals(listOf(3, 7, 1, 2, 3, 4, 0, 400, 135, 270, 12, 256),
            p[0].run { listOf(d, d2, x, y, w, h, mn, mx, a0, sw, g, op) })
        assertEquals(listOf(0, 1, 5, 6, 3), p[1].run { listOf(d, d2, mn, mx, dir) })
        assertEquals(listOf(8, 3, 5, 2, 1, 2, 0, 3, 4), p[2].run { listOf(d, d2, g, r, dec, m, fm, mv, ml) })
        assertEquals(listOf("Z", "F", "A", "ppm", "W", "FC", "POT,A"), p[2].run { listOf(cf, c, ce, u, u2, txt, txt2) })
        assertArrayEquals(intArrayOf(0, 10, 20, 30), p[3].pts)
        assertEquals(listOf(0, 5, 6, 60), p[4].run { listOf(d, mn, mx, pe) })
        assertEquals(listOf(7, 9, 3, 8, 3), listOf(p[5].ic, p[6].pe, p[7].g, p[7].pe, p[8].d))
        assertEquals(listOf(0, 1, 40, 2), p[9].run { listOf(d, d2, m, dec) })
        assertEquals(listOf("D", "E", "Hola, amic"), listOf(p[9].a, p[10].a, p[10].txt))
        assertEquals(listOf(4, 20), listOf(p[11].g, p[11].r))
        assertEquals(listOf(1, 2, 900, 800, 5), p[12].run { listOf(x, y, x2, y2, g) })
        // nit: només les parelles vàlides, en majúscules
        assertEquals(mapOf("F" to "FFD200", "Z" to "A"), dis.nit!!.map)
        val n = dis.deNit()
        // deNit replaces matching colour codes, so "Z" becomes "A" and the T piece's "F" becomes
        // FFD200.
        assertEquals(listOf("FFFFFF", "A", "FFD200"), listOf(n.fons, n.peces[0].c, n.peces[10].c))
        // Key 34 appears although no piece names it, because a P piece is present and perfil reads
        // that key; only the H piece's key counts as history.
        assertEquals(setOf(3, 7, 6, 0, 1, 8, 34), dis.dadesUsades())
        assertEquals(setOf(0), dis.dadesHistorial())
    }

    @Test
    fun defectesIcodisQueNoLlegeixen() {
        // An unknown version or a null code gives null.
        assertNull(Disseny.llegeix("XG2|T,0,0,1,1"))
        assertNull(Disseny.llegeix(null))
        // The unknown type Q is dropped and the short pieces get default fields, which leaves two
        // pieces.
        val d = Disseny.llegeix("XG1|T,0,0,1,1|C,0,0,0,1,1|Q,1,2|N")!!
        assertEquals("A", d.fons)
        assertEquals(listOf("F", "C"), listOf(d.peces[0].c, d.peces[0].a))
        assertEquals(listOf("N", "F", "F"), listOf(d.peces[1].cf, d.peces[1].c, d.peces[1].ce))
        assertEquals(2, d.peces.size)
        // A bare N section has an empty background, and deNit then keeps the day background.
        assertEquals("", d.nit!!.fons)
        assertEquals(d.fons, d.deNit().fons)
    }
}
