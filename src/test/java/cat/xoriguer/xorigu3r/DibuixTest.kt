/*
 * Renders designs through the shared Dibuix at 200×200, using data from Dades.simulats(0.0, 250.0,
 * 185.0) and the same thresholds of 250 and 185, then checks pixel colours where each piece should
 * land. Native Robolectric graphics give real pixel values. colors gathers the set of colours in a
 * rectangle, so most checks ask whether a colour appears somewhere in a strip rather than at an
 * exact pixel, which tolerates antialiased edges. The last test checks separately how the stored
 * theme preference overrides the night qualifier.
 */
package cat.xoriguer.xorigu3r

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import io.hammerhead.karooext.models.OnNavigationState.NavigationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DibuixTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These simulated values must go with the 250/185 thresholds passed in imatge, because the
     * expected zone colours below are computed from them.
     */
    private val sim = Dades.simulats(0.0, 250.0, 185.0)

    private fun imatge(codi: String, de: Map<Int, Any?> = sim, nit: Boolean = false, real: Boolean = false, escala: Float = 1f) =
        Magatzem.dibuix(app).imatge(Disseny.llegeix(codi)!!, 200, 200, de, nit, 250.0, 185.0, escala, Bitmap.Config.ARGB_8888, real)

    /** Colors de la zona [x0, x1) × [y0, y1) del bitmap. */
    private fun Bitmap.colors(x0: Int, y0: Int, x1: Int, y1: Int) =
        (y0 until y1).flatMap { y -> (x0 until x1).map { x -> getPixel(x, y) } }.toSet()

    @Test
    fun lesFontsEsCarreguen() {
        assertNotNull(ResourcesCompat.getFont(app, R.font.rc_regular))
        assertNotNull(ResourcesCompat.getFont(app, R.font.rc_bold))
    }

    @Test
    fun perDefecteDeDiaIdeNit() {
        // The expected colours are recomputed the way Tela.zona does it for keys 3 and 8: as
        // percentages of 250 and 185.
        val zp = Dades.ZONES.getValue('p').col[Dades.zonaDe('p', (sim[3] as Double) * 100 / 250)]
        val zf = Dades.ZONES.getValue('f').col[Dades.zonaDe('f', (sim[8] as Double) * 100 / 185)]
        // Scale 0.5 halves the 200 px request to 100 px.
        assertEquals(listOf(100, 100), imatge(Magatzem.PER_DEFECTE, escala = 0.5f).run { listOf(width, height) })
        // de nit, el text F passa a vermell
        for ((nit, fons, text) in listOf(Triple(false, Color.WHITE, Color.BLACK), Triple(true, Color.BLACK, Color.RED))) {
            // The appended N section maps F to FF0000 at night, so the night text is red, while
            // day keeps black text on white.
            val b = imatge(Magatzem.PER_DEFECTE + "|N,,F>FF0000", nit = nit)
            // The default fields fill their background with the zone colour. y = 70 lies in the
            // second field (67..133 px) and y = 140 in the third.
            assertEquals(zp, b.getPixel(6, 70))
            assertEquals(zf, b.getPixel(6, 140))
            val velocitat = b.colors(6, 6, 194, 60)
            assertTrue(fons in velocitat && text in velocitat)
        }
    }

    @Test
    fun cadaPecaAlaSevaCaixa() {
        // Each piece is placed in its own patch of the 200 px grid, and each has a distinct colour
        // so that the strip checks below can tell them apart.
        val b = imatge("XG1,A|R,0,0,100,100,000080,0,0|O,100,0,100,100,008000,0,0|L,200,50,300,50,800000,6" +
            "|G,300,0,100,100,808000,0 0 1000 0 0 1000|T,400,0,200,100,800080,C0,Hola|V,0,600,0,200,100,008080,C0,1" +
            "|C,24,800,0,200,200,Z,FFFFFF,F,0,0,W,P|A,3,0,200,200,200,0,400,135,270,8,00FF00,0" +
            "|B,3,200,200,200,100,0,400,FF0000,1,0|H,0,400,200,200,200,0,0,30,FF00FF,0|P,600,200,200,200,0,00FFFF,0" +
            "|Z,3,0,400,200,100|I,0,200,400,100,100,FFFF00|I,1,300,400,100,100,808080")
        // Each entry gives a colour and x0, y0 and x1 of a 20 px tall strip. The C field on key 24
        // expects the zone colour at index value − 1.
        val caixes = listOf(
            0xFF000080 to listOf(0, 0, 20), 0xFF008000 to listOf(20, 0, 40), 0xFF800000 to listOf(40, 0, 60),
            0xFF808000 to listOf(60, 0, 80), 0xFF800080 to listOf(80, 0, 120), 0xFF008080 to listOf(120, 0, 160),
            Dades.ZONES.getValue('p').col[(sim[24] as Double).toInt() - 1].toLong() to listOf(160, 0, 200), 0xFF00FF00 to listOf(0, 40, 40), 0xFFFF0000 to listOf(40, 40, 80),
            0xFFFF00FF to listOf(80, 40, 120), 0xFF00FFFF to listOf(120, 40, 160),
            Dades.ZONES.getValue('p').col[0].toLong() to listOf(0, 80, 40),
            0xFFFFFF00 to listOf(40, 80, 60), 0xFF808080 to listOf(60, 80, 80),
        )
        for ((c, xyx) in caixes) {
            val (x0, y0, x1) = xyx
            val dins = b.colors(x0, y0, x1, y0 + 20)
            assertTrue("%08X".format(c), c.toInt() in dins)
        }
        // la barra puja des de baix
        assertEquals(listOf(true, false), listOf(58, 42).map { b.getPixel(60, it) == Color.RED })
    }

    @Test
    fun historialIrutaReals() {
        // A route is loaded, and key 37 gets ten history samples with a null as the fifth, which
        // leaves a gap.
        Ruta.posa(NavigationState.NavigatingRoute("?o}@owHo}@owHf^"))
        for (i in 1..10) Historial.afegeix(37, if (i == 5) null else i.toDouble())
        // The profile takes the top half and the history the bottom half, and key 34 is 0.25.
        val b = imatge("XG1,A|P,0,0,1000,500,0,00FF00,0|H,37,0,500,1000,500,0,0,10,FF0000,0", mapOf(34 to 0.25), real = true)
        // 750 m de 1000: la posició a x = 150
        assertEquals(Color.BLACK, b.getPixel(150, 95))
        // A point left of the position marker lies inside the filled green profile.
        assertEquals(0xFF00FF00.toInt(), b.getPixel(100, 95))
        assertTrue(0xFFFF0000.toInt() in b.colors(0, 100, 200, 200))
        // el buit de la mostra 5 no té línia
        assertTrue(0xFFFF0000.toInt() !in b.colors(70, 100, 86, 200))
    }

    @Test
    @Config(qualifiers = "night")
    fun temaDeMagatzem() {
        assertTrue(Magatzem.nit(app))
        Magatzem.prefs(app).edit().putInt(Magatzem.CLAU_TEMA, 1).apply()
        assertEquals(false, Magatzem.nit(app))
        Magatzem.prefs(app).edit().putInt(Magatzem.CLAU_TEMA, 2).apply()
        assertTrue(Magatzem.nit(app))
    }
}
