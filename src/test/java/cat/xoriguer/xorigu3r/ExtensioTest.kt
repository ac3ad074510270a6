/*
 * Runs the extension service under Robolectric with the stubbed host, feeding it through
 * KarooSystemService.entrega and reading frames through Emissor. Every started screen records its
 * emitter, so that the After method can cancel each view before destroying the service. espera
 * polls up to eight rounds of one second, re-sending data before each round, until a frame passes
 * a check. prop compares colours channel by channel within 8 to absorb antialiasing. The tests
 * cover the offered types, preview, live updates and cancellation, design and theme changes,
 * profile thresholds, the route and history recording.
 */
package cat.xoriguer.xorigu3r

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.UserProfile
import io.hammerhead.karooext.models.ViewConfig
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** L'extensió sota Robolectric, amb el Karoo de stubs/ i aquest test fent-ne la part. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExtensioTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * lazy lets a test store a design code before the service is created, as
     * enregistraHistorialDeLesPecesH does.
     */
    private val servei by lazy { Robolectric.buildService(Extensio::class.java).create() }
    private val emissors = mutableListOf<Emissor>()

    private class Emissor : ViewEmitter {
        // Frames can arrive from other threads, so a blocking queue with timed polls collects
        // them.
        val vistes = LinkedBlockingQueue<RemoteViews>()
        var atura: () -> Unit = {}
        override fun onNext(config: UpdateGraphicConfig) {}
        override fun updateView(view: RemoteViews) { vistes.add(view) }
        override fun setCancellable(cancel: () -> Unit) { atura = cancel }
    }

    @After
    fun atura() {
        emissors.forEach { it.atura() }
        servei.destroy()
    }

    private fun pantalla(n: Int, preview: Boolean) = Emissor().also {
        emissors += it
        // Screen n is types[n − 1], started at 300×300.
        servei.get().types[n - 1].startView(app, ViewConfig(300 to 300, preview), it)
    }

    private fun bitmap(v: RemoteViews): Bitmap =
        ((v.apply(app, FrameLayout(app)) as ImageView).drawable as BitmapDrawable).bitmap

    private fun envia(tipus: String, camp: String, v: Double) =
        KarooSystemService.entrega(OnStreamState(StreamState.Streaming(DataPoint(tipus, mapOf(camp to v)))))

    /** Espera una trama que compleixi [ok], enviant [dades] abans de cada espera. */
    private fun espera(e: Emissor, dades: () -> Unit = {}, ok: (Bitmap) -> Boolean): Bitmap {
        repeat(8) {
            dades()
            // An empty poll still uses up one of the eight rounds.
            val v = e.vistes.poll(1, TimeUnit.SECONDS) ?: return@repeat
            bitmap(v).takeIf(ok)?.let { return it }
        }
        throw AssertionError("cap trama esperada")
    }

    /**
     * Bits 0–7, 8–15 and 16–23 are compared, so alpha is ignored.
     */
    private fun prop(a: Int, b: Int) = (0..16 step 8).all { Math.abs((a shr it and 255) - (b shr it and 255)) <= 8 }

    private fun zona(z: Char, i: Int) = Dades.ZONES.getValue(z).col[i]

    @Test
    fun ofereixTresPantalles() {
        assertEquals(listOf("pantalla1", "pantalla2", "pantalla3"), servei.get().types.map { it.typeId })
        assertEquals(setOf("xorigu3r"), servei.get().types.map { it.extension }.toSet())
    }

    @Test
    fun previsualitzaDadesSimulades() {
        val e = pantalla(1, true)
        val v = e.vistes.poll(5, TimeUnit.SECONDS)!!
        assertEquals(R.layout.vista, v.layoutId)
        val b = bitmap(v)
        assertEquals(listOf(300, 300), listOf(b.width, b.height))
        // la caixa de FC, plena del color de la zona de la FC simulada
        assertTrue(Dades.ZONES.getValue('f').col.any { prop(it, b.getPixel(8, 210)) })
        // For a preview screen, the test expects entrega to return 0 for heart rate.
        assertEquals(0, envia("TYPE_HEART_RATE_ID", "FIELD_HEART_RATE_ID", 150.0))
    }

    @Test
    fun enDirecteDibuixaElsValorsRebutsIparaEnCancellar() {
        val e = pantalla(1, false)
        espera(e, {
            envia("TYPE_POWER_ID", "FIELD_POWER_ID", 240.0)
            envia("TYPE_HEART_RATE_ID", "FIELD_HEART_RATE_ID", 150.0)
        }) { prop(it.getPixel(8, 110), zona('p', 3)) && prop(it.getPixel(8, 210), zona('f', 3)) }
        e.atura()
        assertEquals(0, envia("TYPE_POWER_ID", "FIELD_POWER_ID", 240.0))
        e.vistes.clear()
        // Once cancelled, no frame may arrive within 1.5 s, even after more data.
        assertNull(e.vistes.poll(1500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun canviDeDissenyIdeTema() {
        val e = pantalla(1, false)
        e.vistes.poll(5, TimeUnit.SECONDS)
        // un disseny amb una dada nova: torna a subscriure
        Magatzem.desa(app, 1, "XG1,A|C,4,0,0,1000,500,Z,F,F,0,0,W,P", null)
        espera(e, { envia("TYPE_3S_AVERAGE_POWER_ID", "P", 240.0) }) {
            prop(it.getPixel(5, 140), zona('p', 3)) && it.getPixel(5, 290) == -1
        }
        Magatzem.prefs(app).edit().putInt(Magatzem.CLAU_TEMA, 2).apply()
        // Theme 2 forces night, so the background turns black.
        espera(e) { it.getPixel(5, 290) == 0xFF000000.toInt() }
        // un codi que no es llegeix: el disseny de sèrie
        Magatzem.desa(app, 1, "res", null)
        espera(e, { envia("TYPE_POWER_ID", "FIELD_POWER_ID", 240.0) }) { prop(it.getPixel(8, 110), zona('p', 3)) }
    }

    @Test
    fun perfilDelCiclista() {
        servei.get()
        // Before any profile arrives, the defaults are 250 and 185; the values 0 and −1 later
        // bring the defaults back.
        assertEquals(listOf(250.0, 185.0), listOf(Magatzem.ftp(app), Magatzem.fcm(app)))
        KarooSystemService.entrega(UserProfile(300, 190))
        assertEquals(listOf(300.0, 190.0), listOf(Magatzem.ftp(app), Magatzem.fcm(app)))
        KarooSystemService.entrega(UserProfile(0, -1))
        assertEquals(listOf(250.0, 185.0), listOf(Magatzem.ftp(app), Magatzem.fcm(app)))
    }

    @Test
    fun rutaDeNavegacio() {
        servei.get()
        KarooSystemService.entrega(OnNavigationState(OnNavigationState.NavigationState.NavigatingRoute("?o}@owHo}@owHf^")))
        assertNotNull(Ruta.perfil)
        KarooSystemService.entrega(OnNavigationState(OnNavigationState.NavigationState.Idle))
        // The Idle state clears the route profile.
        assertNull(Ruta.perfil)
    }

    @Test
    fun enregistraHistorialDeLesPecesH() {
        Magatzem.desa(app, 2, "XG1,A|H,0,0,0,1000,1000,0,0,60,F", null)
        servei.get()
        repeat(6) {
            envia("TYPE_SPEED_ID", "FIELD_SPEED_ID", 10.0)
            // The test waits up to six seconds for the first stored speed sample, expecting 10.0
            // to be stored as 36.0.
            if (Historial.serie(0, 1)[0] == 36.0) return
            Thread.sleep(1000)
        }
        fail("sense historial de la velocitat")
    }
}
