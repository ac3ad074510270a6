/*
 * Tests three shared helpers: Historial keeps a bounded history per key, Ruta decodes an encoded
 * polyline into a flat array and sets a profile from a navigation state, and Dades.zonaDe maps a
 * value to a zone index.
 */
package cat.xoriguer.xorigu3r

import io.hammerhead.karooext.models.OnNavigationState.NavigationState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ReglesTest {
    @Test
    fun historialEsUnAnell() {
        // Keys 900 and 901 are used because Historial state outlives each test. A null is read
        // back as NaN, and so is the slot that was never filled.
        Historial.afegeix(900, 1.0); Historial.afegeix(900, null); Historial.afegeix(900, 3.0)
        assertArrayEquals(doubleArrayOf(Double.NaN, 1.0, Double.NaN, 3.0), Historial.serie(900, 4), 0.0)
        // Adding MAX+2 entries pushes out the two oldest, so the window holds 2 to MAX+1.
        for (i in 0 until Historial.MAX + 2) Historial.afegeix(901, i.toDouble())
        val s = Historial.serie(901, Historial.MAX)
        assertEquals(listOf(2.0, Historial.MAX + 1.0), listOf(s.first(), s.last()))
        Historial.oblida(901)
        assertArrayEquals(doubleArrayOf(Double.NaN), Historial.serie(901, 1), 0.0)
    }

    @Test
    fun rutaDescodificaIposa() {
        assertArrayEquals(doubleArrayOf(38.5, -120.2, 40.7, -120.95, 43.252, -126.453),
            Ruta.descodifica("_p~iF~ps|U_ulLnnqC_mqNvxq`@", 1e5), 1e-9)
        Ruta.posa(NavigationState.NavigatingRoute("?o}@owHo}@owHf^"))
        assertArrayEquals(doubleArrayOf(0.0, 100.0, 500.0, 200.0, 1000.0, 150.0), Ruta.perfil, 1e-9)
        // Each pass loads a valid profile first, so the null shows that the truncated polylines
        // and Idle each clear it.
        for (estat in listOf(NavigationState.NavigatingRoute("?o}@"), NavigationState.NavigatingRoute("?o}@ow"), NavigationState.Idle)) {
            Ruta.posa(NavigationState.NavigatingRoute("?o}@owHo}@owHf^"))
            Ruta.posa(estat)
            assertNull(Ruta.perfil)
        }
    }

    @Test
    fun limitsDeZona() {
        // Values above the top bound clamp to the last zone, so 1e9 gives 6.
        assertEquals(listOf(0, 3, 6, 6), listOf(54.9, 90.0, 150.0, 1e9).map { Dades.zonaDe('p', it) })
        assertEquals(listOf(0, 4), listOf(-5.0, 90.0).map { Dades.zonaDe('f', it) })
        assertEquals(listOf(0, 1, 2), listOf(0.0, 0.5, 2.0).map { Dades.zonaDe('r', it) })
    }
}
