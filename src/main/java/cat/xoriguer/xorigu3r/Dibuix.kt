/*
 * Renders a Disseny into a new bitmap whose size is the requested width and height times a scale.
 * imatge creates the bitmap, switches to the night variant of the design when nit is set, and
 * hands both to a Tela created for that call. The Tela holds the canvas, the pixel size, the data
 * map, the ftp/fcm thresholds and the flags. Tela.dibuixa fills the background, then walks the
 * pieces in order and dispatches on each piece's type character, so later pieces paint over
 * earlier ones. Positions are thousandths of the bitmap's width and height, while stroke widths,
 * radii and margins are multiplied by the scale.
 */
package cat.xoriguer.xorigu3r

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Dibuixa un disseny en un bitmap. Una sola instància serveix totes les pantalles des de
 * diversos fils: no guarda res entre crides.
 */
class Dibuix(private val reg: Typeface, private val negr: Typeface) {

    fun imatge(
        d: Disseny, amplada: Int, alsada: Int, de: Map<Int, Any?>, nit: Boolean,
        ftp: Double, fcm: Double, escala: Float, config: Bitmap.Config, real: Boolean
    ): Bitmap {
        // Each side is scaled, rounded and clamped to at least 1, because createBitmap rejects a
        // zero size; for example, 200×200 at scale 0.5 gives 100×100.
        val bmp = Bitmap.createBitmap(
            max(1, (amplada * escala).roundToInt()), max(1, (alsada * escala).roundToInt()), config
        )
        // A fresh Tela per call keeps every piece of drawing state local, so the Dibuix instance
        // itself holds only the two typefaces.
        Tela(Canvas(bmp), bmp.width, bmp.height, de, nit, ftp, fcm, escala, real)
            .dibuixa(if (nit) d.deNit() else d)
        return bmp
    }

    /** Tot el que fa servir un sol dibuix. */
    private inner class Tela(
        val cv: Canvas, val w: Int, val h: Int, val de: Map<Int, Any?>, val nit: Boolean,
        val ftp: Double, val fcm: Double, val esc: Float, val real: Boolean
    ) {
        /**
         * A null colour skips the background or the piece, and a type character not listed below
         * draws nothing.
         */
        fun dibuixa(d: Disseny) {
            color(d.fons)?.let { cv.drawColor(it) }
            // R and O are drawn inside their box shrunk by half the stroke, so an outline of g > 0
            // stays within the box; with g ≤ 0 they are filled.
            for (p in d.peces) when (p.t) {
                'R' -> color(p.c, p.d)?.let { cv.drawRoundRect(dins(caixa(p), p.g), p.r * esc, p.r * esc, pinzell(it, p.g)) }
                'O' -> color(p.c, p.d)?.let { cv.drawOval(dins(caixa(p), p.g), pinzell(it, p.g)) }
                'L' -> color(p.c, p.d)?.let {
                    // Line ends are thousandths of the bitmap, not of a box, and the width is
                    // clamped to at least 1 pixel; for example, g = 6 at scale 1 gives 6 px.
                    cv.drawLine(p.x * w / 1000f, p.y * h / 1000f, p.x2 * w / 1000f, p.y2 * h / 1000f,
                        pinzell(it).apply { strokeWidth = max(1f, p.g * esc) })
                }
                'G' -> color(p.c, p.d)?.let { c ->
                    val b = caixa(p)
                    // pts alternates x and y in thousandths of the piece's own box, and size / 2 *
                    // 2 drops an odd trailing value. For example, "0 0 1000 0 0 1000" in a box
                    // spanning 60..80 by 0..20 gives the triangle (60,0), (80,0), (60,20).
                    poligon(pinzell(c), FloatArray(p.pts.size / 2 * 2) { i ->
                        if (i % 2 == 0) b.left + p.pts[i] * b.width() / 1000 else b.top + p.pts[i] * b.height() / 1000
                    })
                }
                'T' -> color(p.c, p.d)?.let { escriu(p.txt, caixa(p), it, p.a, p.m, reg) }
                'V' -> color(p.c, p.d)?.let {
                    // The text is the value of d, followed by " / " and the value of d2 only when
                    // d2 is non-negative, and it is drawn in the bold typeface.
                    val s = text(p.d, p.dec) + if (p.d2 >= 0) " / " + text(p.d2, p.dec) else ""
                    escriu(s, caixa(p), it, p.a, p.m, negr)
                }
                'C' -> {
                    val b = caixa(p)
                    // A negative d2 means one field over the whole box. Otherwise the box is split
                    // at its horizontal centre, and the right half shows d2 with txt2 and u2, each
                    // defaulting to an empty string.
                    if (p.d2 < 0) camp(b, p, p.d, p.txt, p.u)
                    else {
                        camp(RectF(b.left, b.top, b.centerX(), b.bottom), p, p.d, p.txt, p.u)
                        camp(RectF(b.centerX(), b.top, b.right, b.bottom), p, p.d2, p.txt2 ?: "", p.u2 ?: "")
                    }
                }
                'A' -> arc(p)
                'B' -> barra(p)
                'H' -> historial(p)
                'P' -> perfil(p)
                'Z' -> zones(p)
                'I' -> color(p.c, p.d)?.let { icona(p, it) }
            }
        }

        /** Color d'un codi; "Z" pren el de la zona de la dada [k]. Null: no es dibuixa. */
        fun color(s: String, k: Int = -1): Int? = when {
            // F is the foreground and A the background, and night swaps black and white.
            s == "F" -> if (nit) Color.WHITE else Color.BLACK
            s == "A" -> if (nit) Color.BLACK else Color.WHITE
            // Z looks up the zone index of k in the colour list of its scale; the result is null
            // when k has no scale, no value, or an index outside the list.
            s == "Z" -> zona(k)?.let { Dades.ZONES.getValue(Dades.ZONA.getValue(k)).col.getOrNull(it) }
            // Only exactly six hex digits with no prefix are parsed; any other string, such as ""
            // or "N", gives null.
            HEX.matches(s) -> Dades.parseColor(s)
            else -> null // "" i "N": cap
        }

        /** Índex de zona del valor actual de la dada [k], si té escala i valor. */
        fun zona(k: Int): Int? {
            // A key that is absent from Dades.ZONA has no zone.
            val z = Dades.ZONA[k] ?: return null
            val v = valor(k) ?: return null
            return when {
                // For keys 24 and 25, the value is read as a 1-based index, so 3.0 gives index 2.
                k == 24 || k == 25 -> v.toInt() - 1
                // Keys 26 and 27, and scales marked fix, pass the raw value. Other scales pass a
                // percentage of a threshold: ftp for 'p' and fcm otherwise. For example, 240 with
                // ftp 250 gives 96.
                k == 26 || k == 27 || Dades.ZONES.getValue(z).fix -> Dades.zonaDe(z, v)
                z == 'p' -> Dades.zonaDe(z, v * 100 / ftp)
                else -> Dades.zonaDe(z, v * 100 / fcm)
            }
        }

        /**
         * Strings, other non-numbers and NaN all give null, so such a value neither colours nor
         * positions anything.
         */
        fun valor(k: Int): Double? = (de[k] as? Number)?.toDouble()?.takeIf { !it.isNaN() }

        /** Text d'un valor: temps en h:mm:ss o m:ss, i la resta amb [dec] decimals. */
        fun text(k: Int, dec: Int): String = when (val v = de[k]) {
            // A missing value shows "--", and a String is shown as it is.
            null -> "--"
            is String -> v
            is Number -> if (k in Dades.TEMPS) {
                // Time keys are whole seconds: 3725 gives "1:02:05" and 125 gives "2:05".
                val s = v.toLong()
                if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
            } else String.format(Locale.ROOT, "%.${max(0, dec)}f", v.toDouble())
            else -> v.toString()
        }

        /**
         * For example, x = 100 and w = 100 on a 200 px bitmap give a box from 20 to 40 px.
         */
        fun caixa(p: Peca) = RectF(p.x * w / 1000f, p.y * h / 1000f, (p.x + p.w) * w / 1000f, (p.y + p.h) * h / 1000f)

        /** La caixa reduïda mig gruix, perquè el traç hi quedi dins. */
        fun dins(b: RectF, g: Int) = RectF(b).apply { inset(g * esc / 2, g * esc / 2) }

        /** Ple, o traç de gruix [g] quan g > 0. */
        fun pinzell(c: Int, g: Int = 0) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = c
            if (g > 0) { style = Paint.Style.STROKE; strokeWidth = g * esc }
        }

        /** La pista de l'arc i de la barra: F a un quart d'opacitat. */
        fun pista(g: Int) = pinzell(color("F")!!, g).apply { alpha = 64 }

        /**
         * This is a fill paint in colour F whose stroke width is at least 1 px, used for tick
         * lines across arcs, bars and the profile.
         */
        fun marca() = pinzell(color("F")!!).apply { strokeWidth = max(1f, 2 * esc) }

        fun poligon(pz: Paint, xy: FloatArray) {
            // Fewer than three points (six floats) draws nothing.
            if (xy.size < 6) return
            val cami = Path().apply { moveTo(xy[0], xy[1]) }
            for (i in 2 until xy.size step 2) cami.lineTo(xy[i], xy[i + 1])
            cami.close()
            cv.drawPath(cami, pz)
        }

        /** Part del recorregut mn..mx, entre 0 i 1. */
        fun fraccio(p: Peca, v: Double?): Double? =
            if (v == null || p.mx == p.mn) null else ((v - p.mn) / (p.mx - p.mn)).coerceIn(0.0, 1.0)

        /** Mida de lletra més gran amb què cap en [amp] per [alt] un text que, amb [pt] a mida
         *  100, fa [ample] d'ample. */
        fun mida(pt: Paint, ample: Float, amp: Float, alt: Float) =
            100f * min(alt / (pt.descent() - pt.ascent()), amp / ample)

        /** Línia base que centra el text en vertical dins [b]. */
        fun base(pt: Paint, b: RectF) = b.centerY() - (pt.ascent() + pt.descent()) / 2

        /**
         * Alignment E anchors the text at the left edge, D at the right edge, and anything else at
         * the centre of b.
         */
        fun escriu(s: String, b: RectF, c: Int, a: String, m: Int, tf: Typeface) {
            val pt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = c; typeface = tf
                textAlign = when (a) { "E" -> Paint.Align.LEFT; "D" -> Paint.Align.RIGHT; else -> Paint.Align.CENTER }
                // The text is measured at size 100 so that mida can scale it linearly.
                textSize = 100f
            }
            // When m > 0, the size is m percent of the box height and the width is ignored.
            // Otherwise the largest fitting size is used; for example, text 300 px wide at size
            // 100 in a tall box 150 px wide gets size 50.
            pt.textSize = if (m > 0) b.height() * m / 100 else mida(pt, pt.measureText(s), b.width(), b.height())
            val x = when (pt.textAlign) { Paint.Align.LEFT -> b.left; Paint.Align.RIGHT -> b.right; else -> b.centerX() }
            cv.drawText(s, x, base(pt, b), pt)
        }

        /** Un camp: fons, vora, etiqueta a dalt i valor amb la unitat a un terç de la seva alçada. */
        fun camp(b: RectF, p: Peca, k: Int, etiqueta: String, unitat: String) {
            // The field is drawn in three layers: the cf background, then the outline and label in
            // ce, then the value and unit in c. Each colour may be null on its own, and a null c
            // stops after the label.
            val r = p.r * esc
            color(p.cf, k)?.let { cv.drawRoundRect(b, r, r, pinzell(it)) }
            val ce = color(p.ce, k)
            if (ce != null) {
                if (p.g > 0) cv.drawRoundRect(dins(b, p.g), r, r, pinzell(ce, p.g))
                // The label takes the top quarter of the box, centred and sized to fit.
                escriu(etiqueta, RectF(b.left, b.top, b.right, b.top + b.height() / 4), ce, "C", 0, reg)
            }
            val c = color(p.c, k) ?: return
            // The value area is the remaining three quarters, shrunk by a full stroke width on
            // each side.
            val cos = RectF(b.left, b.top + b.height() / 4, b.right, b.bottom).apply { inset(p.g * esc, p.g * esc) }
            val v = text(k, p.dec)
            val u = if (unitat.isEmpty()) "" else " $unitat"
            val pv = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c; typeface = negr; textSize = 100f }
            val pu = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = c; typeface = reg; textSize = 100f / 3 }
            // Measuring the value at 100 and the unit at 100/3 lets one fitted size keep the unit
            // at a third of the value's size.
            val mv = mida(pv, pv.measureText(v) + pu.measureText(u), cos.width(), cos.height())
            pv.textSize = mv; pu.textSize = mv / 3
            val av = pv.measureText(v)
            // The start point is chosen so that the value and unit together are centred in the
            // area.
            val x = cos.centerX() - (av + pu.measureText(u)) / 2
            val y = base(pv, cos)
            cv.drawText(v, x, y, pv)
            // The unit follows the value on the same baseline.
            cv.drawText(u, x + av, y, pu)
        }

        /**
         * The track covers the whole sweep at a quarter opacity, and the coloured arc covers sweep
         * × fraction from a0, in drawArc's degrees. For example, a0 = 135, sw = 270 and a value
         * half way along fill 135°.
         */
        fun arc(p: Peca) {
            val o = dins(caixa(p), p.g)
            val g = max(1, p.g)
            cv.drawArc(o, p.a0.toFloat(), p.sw.toFloat(), false, pista(g))
            val f = fraccio(p, valor(p.d))
            color(p.c, p.d)?.let { if (f != null) cv.drawArc(o, p.a0.toFloat(), (p.sw * f).toFloat(), false, pinzell(it, g)) }
            // marca a la fracció [f] del recorregut, travessant el traç
            fun tic(f: Double?) {
                if (f == null) return
                // The angle uses drawArc's convention, so cos and sin with y pointing down place
                // the tick on the same spot as the arc's end.
                val ang = Math.toRadians(p.a0 + p.sw * f)
                val cx = cos(ang).toFloat(); val sy = sin(ang).toFloat(); val t = g * esc
                // The tick runs from one stroke width inside the oval's edge to half a stroke
                // outside it.
                cv.drawLine(o.centerX() + (o.width() / 2 - t) * cx, o.centerY() + (o.height() / 2 - t) * sy,
                    o.centerX() + (o.width() / 2 + t / 2) * cx, o.centerY() + (o.height() / 2 + t / 2) * sy, marca())
            }
            // When bit 0x100 of op is set and Disseny.MITJANA_DE maps d to another key, that key's
            // value gets a tick.
            if (p.op and 0x100 != 0) Disseny.MITJANA_DE[p.d]?.let { tic(fraccio(p, valor(it))) }
            if (p.d2 >= 0) tic(fraccio(p, valor(p.d2)))
        }

        /** La part [f] de [b] que omple la barra des del costat que diu [dir]. */
        fun part(b: RectF, dir: Int, f: Double): RectF {
            // dir 1 fills from the bottom, 2 from the right, 3 from the top, and any other value
            // from the left; for example, f = 0.5 on a 100 px tall box with dir 1 covers the lower
            // 50 px.
            val fw = (b.width() * f).toFloat(); val fh = (b.height() * f).toFloat()
            return when (dir) {
                1 -> RectF(b.left, b.bottom - fh, b.right, b.bottom)
                2 -> RectF(b.right - fw, b.top, b.right, b.bottom)
                3 -> RectF(b.left, b.top, b.right, b.top + fh)
                else -> RectF(b.left, b.top, b.left + fw, b.bottom)
            }
        }

        fun barra(p: Peca) {
            val b = caixa(p)
            // The track fills the whole box before the value part is drawn over it.
            cv.drawRect(b, pista(0))
            val f = fraccio(p, valor(p.d))
            color(p.c, p.d)?.let { if (f != null) cv.drawRect(part(b, p.dir, f), pinzell(it)) }
            // With no d2, or when d2 has no value or mn equals mx, no marker is drawn.
            if (p.d2 < 0) return
            val f2 = fraccio(p, valor(p.d2)) ?: return
            val r = part(b, p.dir, f2)
            // The marker sits on the leading edge of the part that d2's fraction would fill.
            when (p.dir) {
                1 -> cv.drawLine(b.left, r.top, b.right, r.top, marca())
                2 -> cv.drawLine(r.left, b.top, r.left, b.bottom, marca())
                3 -> cv.drawLine(b.left, r.bottom, b.right, r.bottom, marca())
                else -> cv.drawLine(r.right, b.top, r.right, b.bottom, marca())
            }
        }

        /**
         * Real mode reads pe stored samples of d from Historial. Otherwise it builds pe samples
         * from Dades.simulats at times 0..pe−1, where a missing or non-numeric value becomes NaN.
         */
        fun historial(p: Peca) {
            val c = color(p.c, p.d) ?: return
            if (p.pe <= 0) return
            val s = if (real) Historial.serie(p.d, p.pe)
            else DoubleArray(p.pe) { i -> (Dades.simulats(i.toDouble(), ftp, fcm)[p.d] as? Number)?.toDouble() ?: Double.NaN }
            val vals = s.filter { !it.isNaN() }
            // When mn differs from mx, they fix the vertical range; otherwise the range comes from
            // the non-NaN samples, and nothing is drawn if there are none.
            val lo = if (p.mn != p.mx) p.mn.toDouble() else vals.minOrNull() ?: return
            val hi = if (p.mn != p.mx) p.mx.toDouble() else vals.max()
            val b = caixa(p)
            val cami = Path()
            var seguit = false
            for ((i, v) in s.withIndex()) {
                // NaN: forat a la línia
                if (v.isNaN()) { seguit = false; continue }
                // Samples are spread evenly from the left edge to the right edge, and a single
                // sample sits at the left edge.
                val x = b.left + if (s.size > 1) b.width() * i / (s.size - 1) else 0f
                // A flat series is drawn at mid-height, and values outside the range are clamped
                // to the box.
                val y = if (hi == lo) b.centerY() else b.bottom - ((v - lo) / (hi - lo)).coerceIn(0.0, 1.0).toFloat() * b.height()
                // After a NaN gap, the next point starts a new subpath instead of joining the
                // previous one.
                if (seguit) cami.lineTo(x, y) else cami.moveTo(x, y)
                seguit = true
            }
            cv.drawPath(cami, pinzell(c).apply { style = Paint.Style.STROKE; strokeWidth = 2 * esc })
        }

        /**
         * r is a flat array of (distance, value) pairs, taken from Ruta in real mode and from
         * Dades.RUTA_SIM otherwise. The profile is filled between the curve and the bottom edge.
         */
        fun perfil(p: Peca) {
            val c = color(p.c, p.d) ?: return
            val r = (if (real) Ruta.perfil else Dades.RUTA_SIM) ?: return
            val n = r.size / 2
            if (n < 2) return
            // The first and last distances set the horizontal span, and equal ends draw nothing.
            val d0 = r[0]; val d1 = r[2 * (n - 1)]
            if (d1 == d0) return
            var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE
            // The vertical range comes from the minimum and maximum of the second element of each
            // pair.
            for (i in 0 until n) { lo = min(lo, r[2 * i + 1]); hi = max(hi, r[2 * i + 1]) }
            val b = caixa(p)
            fun x(dist: Double) = b.left + ((dist - d0) / (d1 - d0)).toFloat() * b.width()
            // The path starts and ends on the bottom edge, so that close() encloses the area under
            // the curve.
            val cami = Path().apply { moveTo(b.left, b.bottom) }
            for (i in 0 until n) {
                val y = if (hi == lo) b.centerY() else b.bottom - ((r[2 * i + 1] - lo) / (hi - lo)).toFloat() * b.height()
                cami.lineTo(x(r[2 * i]), y)
            }
            cami.lineTo(b.right, b.bottom)
            cami.close()
            cv.drawPath(cami, pinzell(c))
            // on és el ciclista: la distància que queda (km) abans del final
            valor(34)?.let {
                // Key 34 is multiplied by 1000 and subtracted from the last distance. For example,
                // 0.25 on a 0..1000 route gives 750, which is x = 150 on a 200 px box; the result
                // is clamped to the box.
                val xp = x(d1 - it * 1000).coerceIn(b.left, b.right)
                cv.drawLine(xp, b.top, xp, b.bottom, marca())
            }
        }

        /**
         * There is one equal-width column per colour of d's scale. The current zone rises to full
         * height and the others take the bottom third, so with no value all columns are short.
         */
        fun zones(p: Peca) {
            val z = Dades.ZONA[p.d] ?: return
            val cols = Dades.ZONES.getValue(z).col
            val act = zona(p.d)
            val b = caixa(p)
            val amp = b.width() / cols.size
            cols.forEachIndexed { i, c ->
                val dalt = if (i == act) b.top else b.bottom - b.height() / 3
                cv.drawRect(b.left + i * amp, dalt, b.left + (i + 1) * amp, b.bottom, pinzell(c))
            }
        }

        /** Icona provisional: una forma plena encaixada a la caixa. */
        fun icona(p: Peca, c: Int) {
            val b = caixa(p)
            val s = min(b.width(), b.height()) / 2
            val cx = b.centerX(); val cy = b.centerY()
            // mod keeps a negative ic within 0..3. The values select a circle, a square, a
            // triangle and a diamond, each with a half-size equal to half the box's shorter side.
            when (p.ic.mod(4)) {
                0 -> cv.drawCircle(cx, cy, s, pinzell(c))
                1 -> cv.drawRect(cx - s, cy - s, cx + s, cy + s, pinzell(c))
                2 -> poligon(pinzell(c), floatArrayOf(cx, cy - s, cx + s, cy + s, cx - s, cy + s))
                else -> poligon(pinzell(c), floatArrayOf(cx, cy - s, cx + s, cy, cx, cy + s, cx - s, cy))
            }
        }
    }

    private companion object {
        /**
         * matches requires the whole string to match, so "#FF0000" or seven digits are rejected.
         */
        val HEX = Regex("[0-9A-Fa-f]{6}")
    }
}
