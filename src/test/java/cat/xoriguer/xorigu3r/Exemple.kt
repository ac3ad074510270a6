/*
 * Boots Extensio under Robolectric, plays the host's part through KarooSystemService.entrega, and
 * writes a PNG of each screen's last view. System properties set the per-screen codes, theme,
 * ftp/fcm, route and data points, and the points are replayed once per second for the given number
 * of seconds (3 by default). Every type starts twice, live and as a preview, at 480×320. Updates
 * are kept by name in a concurrent map, because emitters may call from other threads. At the end
 * it prints each screen's data types, saves the images, cancels every view and destroys the
 * service.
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
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Engega l'extensió fent la part del Karoo (l'amfitrió és Robolectric): no és cap test.
 *   mvn -q test -Dtest=Exemple -Dcodi1=XG1,... -Ddades=TYPE_SPEED_ID:FIELD_SPEED_ID=8.3
 * Propietats: codi1..codi3, tema, ftp, fcm, ruta, dades (TIPUS:CAMP=valor,...;TIPUS:...), segons.
 * Escriu target/exemple/pantallaN.png i pantallaN-preview.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Exemple {
    @Test
    fun engega() {
        val app = RuntimeEnvironment.getApplication()
        // Only screens that have a property are overwritten; the others keep whatever is stored.
        for (n in 1..Magatzem.PANTALLES) System.getProperty("codi$n")?.let { Magatzem.desa(app, n, it, null) }
        System.getProperty("tema")?.let { Magatzem.prefs(app).edit().putInt(Magatzem.CLAU_TEMA, it.toInt()).apply() }

        val servei = Robolectric.buildService(Extensio::class.java).create()
        val ftp = System.getProperty("ftp")
        val fcm = System.getProperty("fcm")
        // A missing ftp or fcm is sent as 0, which ExtensioTest shows falling back to the default.
        if (ftp != null || fcm != null) KarooSystemService.entrega(UserProfile(ftp?.toInt() ?: 0, fcm?.toInt() ?: 0))
        System.getProperty("ruta")?.let {
            KarooSystemService.entrega(OnNavigationState(OnNavigationState.NavigationState.NavigatingRoute(it)))
        }

        // L'última vista de cada pantalla, en directe i en previsualització
        val vistes = ConcurrentHashMap<String, RemoteViews>()
        val atura = mutableListOf<() -> Unit>()
        for (t in servei.get().types) for (preview in listOf(false, true)) {
            val nom = t.typeId + if (preview) "-preview" else ""
            t.startView(app, ViewConfig(480 to 320, preview), object : ViewEmitter {
                override fun onNext(config: UpdateGraphicConfig) {}
                override fun updateView(view: RemoteViews) { vistes[nom] = view }
                override fun setCancellable(cancel: () -> Unit) { atura += cancel }
            })
        }

        val punts = (System.getProperty("dades") ?: "").split(';').filter { it.contains(':') }.map { tipus ->
            DataPoint(tipus.substringBefore(':').trim(), tipus.substringAfter(':').split(',').associate {
                it.substringBefore('=').trim() to it.substringAfter('=').trim().toDouble()
            })
        }
        repeat(System.getProperty("segons")?.toInt() ?: 3) {
            punts.forEach { KarooSystemService.entrega(OnStreamState(StreamState.Streaming(it))) }
            Thread.sleep(1000)
        }

        for (n in 1..Magatzem.PANTALLES) {
            // An unreadable or missing stored code falls back to the default design, and the
            // printed list gives the data types that design needs.
            val d = Disseny.llegeix(Magatzem.codi(app, n)) ?: Disseny.llegeix(Magatzem.PER_DEFECTE)!!
            println("pantalla$n: ${Valors.tipusPer(d.dadesUsades()).sorted()}")
        }
        val dir = File("target/exemple").apply { mkdirs() }
        for ((nom, vista) in vistes.toSortedMap()) {
            // Each RemoteViews is applied into an ImageView, and the bitmap of its drawable is
            // saved as a lossless PNG.
            val iv = vista.apply(app, FrameLayout(app)) as ImageView
            val fitxer = File(dir, "$nom.png")
            fitxer.outputStream().use { (iv.drawable as BitmapDrawable).bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println(fitxer.path)
        }
        // Views are cancelled before the service is destroyed.
        atura.forEach { it() }
        servei.destroy()
    }
}
