/*
 * Supplies the zone tables and the simulated ride data. ZONA says which data keys are graded on
 * which zone scale, and ZONES holds that scale's thresholds and colours. zonaDe turns a percentage
 * into a band index on a scale. simulats builds one snapshot of every data key for a time t, and
 * uses zonaDe to derive its own zone keys. RUTA_SIM is built once, on first access.
 */
package cat.xoriguer.xorigu3r

import kotlin.math.roundToInt

/** Taules de zones i dades simulades. */
object Dades {

    val TEMPS = setOf(
        14, 15, 29, 50,
        78, 81, 91, 92, 94
    )

    /**
     * Parses six hex digits as a Long and ORs in an opaque alpha before truncating to Int, so
     * "22B14C" becomes 0xFF22B14C, a negative Int. Non-hex input throws NumberFormatException.
     */
    internal fun parseColor(s: String): Int =
        (s.toLong(16) or 0xFF000000).toInt()

    /**
     * In every entry of ZONES, pct holds ascending thresholds and col holds one more colour than
     * pct has thresholds: one colour per band, from below the first threshold to above the last.
     */
    class Zones(val pct: List<Double>, val col: List<Int>, val fix: Boolean = false)
    /**
     * Keys that are not listed here have no zone scale.
     */
    val ZONA: Map<Int, Char> = buildMap {
        listOf(3, 4, 5, 39, 6, 7, 40, 26, 24, 31, 96).forEach { put(it, 'p') }   // potencia
        listOf(8, 9, 10, 27, 25, 32).forEach { put(it, 'f') }                     // fc
        put(65, 'r')
    }

    /** Zones: 'p' potència (% de l'FTP), 'f' FC (% de fcm), 'r' llindars fixos. */
    val ZONES: Map<Char, Zones> = mapOf(
        'p' to Zones(
            listOf(55.0, 75.0, 90.0, 105.0, 120.0, 150.0),
            listOf("9AA3AE", "2E8BFF", "22B14C", "FFD200", "FF8A00", "F0281E", "B040FF").map{parseColor(it)}
        ),
        'f' to Zones(
            listOf(60.0, 70.0, 80.0, 90.0),
            listOf("9AA3AE", "2E8BFF", "22B14C", "FF8A00", "F0281E").map{parseColor(it)}
        ),
        'r' to Zones(listOf(0.5, 1.5), listOf("22B14C", "FF8A00", "F0281E").map{parseColor(it)}, fix = true)
    )

    /** Ruta simulada: parells consecutius (distància, altura). */
    val RUTA_SIM: DoubleArray by lazy {
        val v = ArrayList<Double>()
        var x = 0.0
        // Samples every 100 m from 0 to 42000 inclusive, which gives 421 (distance, altitude)
        // pairs. The altitude is 400 plus sines whose amplitudes sum to 275, so it stays between
        // 125 and 675.
        while (x <= 42000) { v.add(x); v.add(400 + 180 * Math.sin(x / 5200) + 70 * Math.sin(x / 1300 + 0.7) + 25 * Math.sin(x / 430 + 2)); x += 100 }
        v.toDoubleArray()
    }

    /** Índex de la zona on cau [pct] dins l'escala [z] de [ZONES]. */
    fun zonaDe(z: Char, pct: Double): Int {
        val f = ZONES.getValue(z).pct
        // Counts the thresholds that are less than or equal to pct, so the result runs from 0 to
        // pct.size. On 'p', 92 passes 55, 75 and 90 and stops at 105, giving 2. A value exactly on
        // a threshold falls into the upper band, and NaN gives 0.
        var i = 0; while (i < f.size && pct >= f[i]) i++
        return i
    }

    /** Valors simulats de cada clau de dada en el temps [t], segons [ftp] i [fcm]. */
    fun simulats(t: Double, ftp: Double, fcm: Double): Map<Int, Any?> {
        val m = HashMap<Int, Any?>()
        fun sinus(d: Double) = Math.sin(d)
        m[0] = 29.4 + sinus(t / 3.1) * 7.0
        m[1] = 27.8
        m[2] = 58.2
        // The factor swings between 0.28 and 1.42, so power ranges from about 28% to 142% of ftp.
        val pot = (sinus(t / 2.3) * 0.45 + 0.85 + sinus(1.7 * t) * 0.12) * ftp
        m[3] = maxOf(0.0, 12 * sinus(t * 3.0) + pot)
        m[4] = maxOf(0.0, pot)
        m[5] = maxOf(0.0, pot * 0.98)
        m[6] = ftp * 0.78
        m[7] = ftp * 3.1
        m[8] = fcm * (0.78 + sinus(t / 4) * 0.10)
        m[9] = fcm * 0.74
        m[10] = fcm * 0.95
        m[11] = 88 + sinus(t / 1.5) * 6
        m[12] = 86.0
        m[13] = t / 120 + 42.37
        m[14] = 5025 + t
        m[15] = 5530 + t
        m[17] = 812 + 20 * sinus(t / 9)
        m[18] = 1236.0
        m[19] = 1180.0
        m[20] = 5.2 + sinus(t / 5) * 4.5
        m[21] = 76.0
        m[22] = 4.0
        m[23] = "50-17"
        val p = m[4] as Double
        val f = m[8] as Double
        val pctP = p * 100 / ftp
        // Stored 1-based. With ftp 250 and p 230, pctP is 92, zonaDe returns 2 and the stored
        // value is 3.0. With ftp 0, p is 0 and pctP is NaN, which gives zone 1.0.
        m[24] = (zonaDe('p', pctP) + 1).toDouble()                                               // zona de potència
        val pctF = f * 100 / fcm
        m[25] = (zonaDe('f', pctF) + 1).toDouble()                                               // zona de FC
        m[26] = pctP                                                                             // % de l'FTP
        m[27] = pctF                                                                             // % de fcm
        m[28] = 3.0
        m[29] = 742 + t
        m[30] = 5.91
        m[31] = ftp * 0.92
        m[32] = fcm * 0.81
        m[33] = 28.7
        m[34] = 18.4
        m[35] = 1350.0
        m[36] = (m[0] as Double) - 0.4
        m[37] = (m[0] as Double) - 0.9
        m[38] = 29.6
        m[39] = ftp * (0.85 + sinus(t / 6) * 0.20)
        m[40] = ftp * 0.86
        m[41] = 0.86
        m[42] = 104.0
        m[43] = 1120.0
        m[44] = p / 72
        m[45] = "49/51"
        m[46] = 78.0
        m[47] = 24.0
        m[48] = 80.0
        m[49] = 70 + 8 * sinus(t / 4)
        m[50] = 312.0 + t
        m[51] = 124.0
        m[52] = 50.0
        m[53] = 17.0
        m[54] = 2.0
        m[55] = 7.0
        m[56] = 80.0
        m[57] = 0.0
        m[58] = "Flaix"
        m[59] = "Auto"
        m[60] = 55.0
        m[61] = 2.0
        // Rounded and clamped at zero, so cad is 0, 1, 2 or 3. When it is 0, keys 63 and 64 are
        // null.
        val cad = maxOf(0, (1.5 + sinus(t / 3) * 1.5).roundToInt())
        m[62] = cad.toDouble()
        m[63] = if (cad > 0) 60 + 40 * sinus(t / 2) else null
        m[64] = if (cad > 0) 18.0 else null
        // Key 65 is on the fixed 'r' scale, whose thresholds 0.5 and 1.5 put the values 0, 1 and 2
        // in bands 0, 1 and 2.
        m[65] = if (cad > 0) (if (cad > 2) 2.0 else 1.0) else 0.0
        m[66] = 21.5
        m[67] = 14.2
        m[68] = 26.8
        m[69] = 22.0
        m[70] = 23.0
        m[71] = 14.0
        m[72] = 9.0
        m[73] = 10.0
        m[74] = 48.0
        m[75] = "Sol"
        m[76] = "7:58"
        m[77] = "17:21"
        m[78] = 9240.0 - t
        m[79] = 920 + 80 * sinus(t / 7)
        m[80] = 1016.0
        m[81] = 2240.0 - t
        m[82] = "19:42"
        m[83] = 1.3
        m[84] = "Coll de Rates"
        m[85] = 640.0
        m[86] = 212.0
        m[87] = 0.0
        m[88] = "NE"
        m[89] = 23.6
        m[90] = "SO"
        m[91] = 4710.0 + t
        m[92] = 315.0
        m[93] = "25/11"
        m[94] = 1104.0
        m[95] = 9.84
        m[96] = ftp * 0.95
        m[97] = 3.2
        m[98] = 12.0
        // The sine term keeps the angle between 15 and 65 degrees.
        m[99] = (40 + 25 * sinus(t / 6) + 360) % 360
        return m
    }

}
