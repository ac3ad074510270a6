/*
 * Reads and writes the app's private preferences file. It stores a code and a name for each screen
 * under keys suffixed with the screen number, plus the FTP and maximum heart rate, and the theme
 * choice. It also holds one shared Dibuix built from the app fonts. Writes go through apply(), so
 * they are saved asynchronously.
 */
package cat.xoriguer.xorigu3r

import android.content.Context
import android.content.SharedPreferences

object Magatzem {
    const val CLAU_TEMA = "tema"
    const val PANTALLES = 3
    const val PER_DEFECTE = "XG1,A|C,0,0,0,1000,334,N,F,F,3,1,km/h,VELOCITAT|C,3,0,334,1000,333,Z,F,F,3,0,W,POT\u00c8NCIA|C,8,0,667,1000,333,Z,F,F,3,0,ppm,FC"

    @Volatile private var dibuix: Dibuix? = null

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("xorigu3r", Context.MODE_PRIVATE)

    fun codi(c: Context, n: Int): String? = prefs(c).getString("codi$n", null)

    fun nom(c: Context, n: Int): String? = prefs(c).getString("nom$n", null)

    fun desa(c: Context, n: Int, codi: String?, nom: String?) {
        // Both keys are written in a single edit. A null value removes its key.
        prefs(c).edit().putString("codi$n", codi).putString("nom$n", nom).apply()
    }

    /** FTP desat, o 250 si no n'hi ha. */
    fun ftp(c: Context): Double = prefs(c).getInt("ftp", 0).takeIf { it > 0 }?.toDouble() ?: 250.0

    /** FC màxima desada, o 185 si no n'hi ha. */
    fun fcm(c: Context): Double = prefs(c).getInt("fcm", 0).takeIf { it > 0 }?.toDouble() ?: 185.0

    fun desaPerfil(c: Context, ftp: Int, fcm: Int) {
        // A stored value of zero or less makes ftp() and fcm() fall back to their defaults.
        prefs(c).edit().putInt("ftp", ftp).putInt("fcm", fcm).apply()
    }

    /** 0 = seguir sistema (defecte), 1 = clar, 2 = fosc. */
    fun nit(c: Context): Boolean {
        // Any value other than 1 or 2 follows the system night mode.
        return when (prefs(c).getInt(CLAU_TEMA, 0)) { 1 -> false; 2 -> true
            else -> (c.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES }
    }

    /** Dibuix compartit, creat un sol cop amb les fonts de l'app. */
    fun dibuix(c: Context): Dibuix = dibuix ?: synchronized(this) {
        // This is the second check under the lock, so concurrent first calls build only one
        // Dibuix. A font that fails to load is replaced by the platform default.
        dibuix ?: run {
            val reg = androidx.core.content.res.ResourcesCompat.getFont(c, R.font.rc_regular)
            val negr = androidx.core.content.res.ResourcesCompat.getFont(c, R.font.rc_bold)
            Dibuix(reg ?: android.graphics.Typeface.DEFAULT, negr ?: android.graphics.Typeface.DEFAULT_BOLD)
        }.also { dibuix = it }
    }
}
