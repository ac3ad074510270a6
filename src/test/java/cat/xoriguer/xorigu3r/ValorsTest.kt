/*
 * Exercises Valors.calcula, which takes the requested field ids, the latest readings keyed by data
 * type and then field, the FTP and the maximum heart rate, and returns values indexed by field id.
 * Fields that were not requested, or that have no data, come back null. Valors.tipusPer gives the
 * data types that a set of ids needs.
 */
package cat.xoriguer.xorigu3r

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ValorsTest {
    /**
     * The defaults 250 and 185 make the zone tests come out as round percentages.
     */
    private fun calcula(vararg dades: Int, ftp: Double = 250.0, fcm: Double = 185.0, ultims: Map<String, Map<String, Double>>) =
        Valors.calcula(dades.toSet(), ultims, ftp, fcm)

    @Test
    fun conversionsIcampsTriats() {
        val v = calcula(0, 13, 14, 3, 17, 79, ultims = mapOf(
            "TYPE_SPEED_ID" to mapOf("FIELD_SPEED_ID" to 10.0),
            "TYPE_DISTANCE_ID" to mapOf("FIELD_DISTANCE_ID" to 1500.0),
            "TYPE_ELAPSED_TIME_ID" to mapOf("FIELD_ELAPSED_TIME_ID" to 61000.0),
            "TYPE_POWER_ID" to mapOf("FIELD_ALTRE" to 1.0, "FIELD_POWER_ID" to 210.0),
            "TYPE_VERTICAL_SPEED_ID" to mapOf("FIELD_VERTICAL_SPEED_ID" to 0.5),
        ))
        // 10 × 3.6 gives 36, so speed is converted from m/s to km/h. Likewise 1500 becomes 1.5,
        // 61000 becomes 61, and 0.5 × 3600 becomes 1800. Power is read from FIELD_POWER_ID, and
        // the other field is ignored.
        assertEquals(36.0, v[0] as Double, 1e-9)
        assertEquals(listOf(1.5, 61.0, 210.0, null, 1800.0), listOf(v[13], v[14], v[3], v[17], v[79]))
    }

    @Test
    fun zonesIpercentatgesDerivats() {
        val ultims = mapOf("TYPE_3S_AVERAGE_POWER_ID" to mapOf("P" to 225.0), "TYPE_HEART_RATE_ID" to mapOf("F" to 148.0))
        val v = calcula(24, 26, 25, 27, ultims = ultims)
        // 225/250 is 90 % and 148/185 is 80 %, and both fall in zone 4.
        assertEquals(listOf(90.0, 4.0, 80.0, 4.0), listOf(v[26], v[24], v[27], v[25]))
        assertNull(v[4])
        // A zero FTP or a negative maximum heart rate gives null percentages and zones.
        val zero = calcula(24, 26, 25, 27, ftp = 0.0, fcm = -1.0, ultims = ultims)
        assertEquals(listOf(null, null, null, null), listOf(zero[24], zero[26], zero[25], zero[27]))
    }

    @Test
    fun canviRadarIposicio() {
        val davant = mapOf("FIELD_SHIFTING_FRONT_GEAR_TEETH_ID" to 50.0, "FIELD_SHIFTING_FRONT_GEAR_ID" to 2.0)
        val darrere = mapOf("FIELD_SHIFTING_REAR_GEAR_TEETH_ID" to 17.4, "FIELD_SHIFTING_REAR_GEAR_ID" to 7.0)
        val radar = mapOf("FIELD_RADAR_TARGET_1_RANGE_ID" to 40.0, "FIELD_RADAR_TARGET_2_RANGE_ID" to 0.0,
            "FIELD_RADAR_TARGET_5_RANGE_ID" to 25.0, "FIELD_RADAR_THREAT_LEVEL_ID" to 5.0)
        val v = calcula(23, 54, 55, 62, 63, 65, 88, 22, 45, ultims = mapOf(
            "TYPE_SHIFTING_FRONT_GEAR_ID" to davant, "TYPE_SHIFTING_REAR_GEAR_ID" to darrere, "TYPE_RADAR_ID" to radar,
            "TYPE_LOCATION_ID" to mapOf("FIELD_LOC_BEARING_ID" to -30.0, "FIELD_LOC_ACCURACY_ID" to 5.0),
            "TYPE_PEDAL_POWER_BALANCE_ID" to mapOf("FIELD_PEDAL_POWER_BALANCE_LEFT_ID" to 48.6),
        ))
        // Rear teeth of 17.4 show as 17 in "50-17", and a 48.6 % left balance shows as 49/51. The
        // nearest radar range v[63] is 25, not the 0 of target 2.
        assertEquals(listOf("50-17", 2.0, 7.0, 2.0, 25.0, 2.0, "NO", 4.0, "49/51"),
            listOf(v[23], v[54], v[55], v[62], v[63], v[65], v[88], v[22], v[45]))
        // With the rear gear missing, the gear text is null. An empty radar map and no location
        // also give null.
        val sols = calcula(23, 63, 65, 22, ultims = mapOf("TYPE_SHIFTING_FRONT_GEAR_ID" to davant, "TYPE_RADAR_ID" to mapOf()))
        assertEquals(listOf(null, null, null, null), listOf(sols[23], sols[63], sols[65], sols[22]))
        assertEquals(setOf("TYPE_SHIFTING_FRONT_GEAR_ID", "TYPE_SHIFTING_REAR_GEAR_ID", "TYPE_3S_AVERAGE_POWER_ID", "TYPE_HEART_RATE_ID"),
            Valors.tipusPer(setOf(23, 26, 25, 93)))
    }

    @Test
    fun horesDelDia() {
        // The default time zone is JVM-wide, so it is restored in finally.
        val abans = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        try {
            // Both 3900 and 3 900 000 give 1:05, with no GMT+2 shift, unlike the arrival time.
            val v = calcula(76, 77, 82, ultims = mapOf(
                "TYPE_SUNRISE_ID" to mapOf("S" to 3900.0),
                "TYPE_SUNSET_ID" to mapOf("S" to 3_900_000.0),
                "TYPE_TIME_OF_ARRIVAL_ID" to mapOf("S" to 1_700_000_000.0),
            ))
            // 1 700 000 000 s és 22:13 UTC, 0:13 a GMT+2; en ms dona el mateix
            assertEquals(listOf("1:05", "1:05", "0:13"), listOf(v[76], v[77], v[82]))
            val ms = calcula(82, ultims = mapOf("TYPE_TIME_OF_ARRIVAL_ID" to mapOf("S" to 1_700_000_000_000.0)))
            assertEquals("0:13", ms[82])
        } finally {
            TimeZone.setDefault(abans)
        }
    }
}
