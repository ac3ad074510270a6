package cat.xoriguer.xorigu3r

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * Conversió de valors "crus" dels perfils de dada a valors que es mostren a les pàgines
 * (re-escalat, conversió a una unitat...), *sense* formatar-los per mostrar-los.
 */
object Valors {
    // Funcions de conversió d'unitats
    private val kmh: (Double) -> Any? = { it * 3.6 } // m/s a km/h
    /**
     * Same divisor as seg but a different unit. They are kept separate so each entry names its
     * unit.
     */
    private val km: (Double) -> Any? = { it / 1000 } // m a km
    private val seg: (Double) -> Any? = { it / 1000 } // ms a s

    private val RADARS = listOf(
        "FIELD_RADAR_TARGET_1_RANGE_ID", "FIELD_RADAR_TARGET_2_RANGE_ID",
        "FIELD_RADAR_TARGET_3_RANGE_ID", "FIELD_RADAR_TARGET_4_RANGE_ID",
        "FIELD_RADAR_TARGET_5_RANGE_ID", "FIELD_RADAR_TARGET_6_RANGE_ID",
        "FIELD_RADAR_TARGET_7_RANGE_ID", "FIELD_RADAR_TARGET_8_RANGE_ID"
    )

    // Punts cardinals, de 45 en 45 graus
    private val PUNTS = arrayOf("N", "NE", "E", "SE", "S", "SO", "O", "NO")

    // Les diferents funcions de conversió per a cada tipus de dada. No s'arrodoneix.
    // La funció rep el mapa de camps del tipus i retorna un objecte, el valor.
    private val FONTS: Map<Int, Font> = mapOf(
        // --------------------- VELOCITAT ----------------------------------
        0 to Font("TYPE_SPEED_ID", un(k = kmh)),
        36 to Font("TYPE_3S_AVERAGE_SPEED_ID", un(k = kmh)),
        37 to Font("TYPE_10S_AVERAGE_SPEED_ID", un(k = kmh)),
        1 to Font("TYPE_AVERAGE_SPEED_ID", un(k = kmh)),
        38 to Font("TYPE_AVERAGE_SPEED_ID", un(k = kmh)),
        2 to Font("TYPE_MAX_SPEED_ID", un(k = kmh)),
        // --------------------- POTÈNCIA -------------------------------------------
        3 to Font("TYPE_POWER_ID", un("FIELD_POWER_ID")),
        4 to Font("TYPE_3S_AVERAGE_POWER_ID", un()),
        5 to Font("TYPE_10S_AVERAGE_POWER_ID", un()),
        39 to Font("TYPE_30S_AVERAGE_POWER_ID", un()),
        6 to Font("TYPE_AVERAGE_POWER_ID", un()),
        7 to Font("TYPE_MAX_POWER_ID", un()),
        40 to Font("TYPE_NORMALIZED_POWER_ID", un()),
        41 to Font("TYPE_INTENSITY_FACTOR_ID", un()),
        42 to Font("TYPE_TRAINING_STRESS_SCORE_ID", un()),
        43 to Font("TYPE_ENERGY_OUTPUT_ID", un()),
        44 to Font("TYPE_POWER_TO_WEIGHT", un()),
        45 to Font(
            "TYPE_PEDAL_POWER_BALANCE_ID",
            { it["FIELD_PEDAL_POWER_BALANCE_LEFT_ID"]?.roundToInt()?.let { l -> "$l/${100 - l}" } }),
        46 to Font(
            "TYPE_TORQUE_EFFECTIVENESS_ID",
            { mitjana(it["FIELD_TORQUE_EFFECTIVENESS_LEFT_ID"], it["FIELD_TORQUE_EFFECTIVENESS_RIGHT_ID"]) }),
        47 to Font(
            "TYPE_PEDAL_SMOOTHNESS_ID",
            { mitjana(it["FIELD_PEDAL_SMOOTHNESS_LEFT_ID"], it["FIELD_PEDAL_SMOOTHNESS_RIGHT_ID"]) }),
        // 24 i 26 s'obtenen de la dada 4, 25 i 27 de la dada 8 (vegeu DEPEN).
        // ---------------------- FREQÜÈNCIA CARDÍACA (FC) ----------------------
        8 to Font("TYPE_HEART_RATE_ID", un()),
        9 to Font("TYPE_AVERAGE_HR_ID", un()),
        10 to Font("TYPE_MAX_HR_ID", un()),
        49 to Font("TYPE_PERCENT_HRR_ID", un()),
        // ----------------------------- CADÈNCIA -------------------------------------
        11 to Font("TYPE_CADENCE_ID", un()),
        12 to Font("TYPE_AVERAGE_CADENCE_ID", un()),
        51 to Font("TYPE_MAX_CADENCE_ID", un()),
        // ------------------------ CANVI: DENTS -----------------
        52 to Font(
            "TYPE_SHIFTING_FRONT_GEAR_ID", un("FIELD_SHIFTING_FRONT_GEAR_TEETH_ID")
        ),
        53 to Font(
            "TYPE_SHIFTING_REAR_GEAR_ID", un("FIELD_SHIFTING_REAR_GEAR_TEETH_ID")
        ),
        // ------------------------ CANVI: POSICIÓ -----------------
        54 to Font(
            "TYPE_SHIFTING_FRONT_GEAR_ID", un("FIELD_SHIFTING_FRONT_GEAR_ID")
        ),
        55 to Font(
            "TYPE_SHIFTING_REAR_GEAR_ID", un("FIELD_SHIFTING_REAR_GEAR_ID")
        ),
        // ----------------------------- RADAR ----------------------------------------
        62 to Font("TYPE_RADAR_ID", {
            // Missing targets and ranges of zero or less do not count. The result is a Double from
            // 0 to 8.
            RADARS.count { r -> (it[r] ?: 0.0) > 0 }.toDouble()
        }),
        63 to Font("TYPE_RADAR_ID", {
            // This is the nearest positive range, or null when no target has one.
            RADARS.mapNotNull { r -> it[r]?.takeIf { v -> v > 0 } }.minOrNull()
        }),
        65 to Font(
            "TYPE_RADAR_ID", {
                // The threat level is clamped to 0..2, and is null when the field is missing.
                it["FIELD_RADAR_THREAT_LEVEL_ID"]?.coerceIn(0.0, 2.0)
            }),
        66 to Font("TYPE_TEMPERATURE_ID", un()),
        76 to Font("TYPE_SUNRISE_ID", un(k = ::hora)),
        77 to Font("TYPE_SUNSET_ID", un(k = ::hora)),
        78 to Font("TYPE_TIME_TO_SUNSET_ID", un(k = seg)),
        17 to Font(
            "TYPE_PRESSURE_ELEVATION_CORRECTION_ID",
            un("FIELD_PRESSURE_ELEVATION_ID")
        ),
        18 to Font("TYPE_ELEVATION_GAIN_ID", un()),
        19 to Font("TYPE_ELEVATION_LOSS_ID", un()),
        20 to Font(
            "TYPE_ELEVATION_GRADE_ID", un("FIELD_ELEVATION_GRADE_ID")
        ),
        79 to Font(
            "TYPE_VERTICAL_SPEED_ID", un(k = { it * 3600 })
        ),
        13 to Font("TYPE_DISTANCE_ID", un(k = km)),
        14 to Font("TYPE_ELAPSED_TIME_ID", un(k = seg)),
        91 to Font("TYPE_ELAPSED_TIME_ID", un(k = seg)),
        15 to Font("TYPE_RIDE_TIME_ID", un(k = seg)),
        92 to Font("TYPE_PAUSED_TIME_ID", un(k = seg)),
        35 to Font("TYPE_CALORIES_ID", un()),
        34 to Font(
            "TYPE_DISTANCE_TO_DESTINATION_ID",
            un("FIELD_DISTANCE_TO_DESTINATION_ID", km)
        ),
        81 to Font(
            "TYPE_TIME_TO_DESTINATION_ID",
            un("FIELD_TIME_TO_DESTINATION_ID", seg)
        ),
        82 to Font(
            "TYPE_TIME_OF_ARRIVAL_ID", un(k = ::hora)
        ),
        83 to Font(
            "TYPE_DISTANCE_TO_NEXT_TURN_ID", un("FIELD_DISTANCE_TO_NEXT_TURN_ID", km)
        ),
        99 to Font(
            "TYPE_LOCATION_ID", { it["FIELD_LOC_BEARING_ID"] }
        ),
        88 to Font(
            "TYPE_LOCATION_ID",
            { it["FIELD_LOC_BEARING_ID"]?.mod(360.0)?.let { b -> PUNTS[((b + 22.5) / 45).toInt() % 8] } }),
        22 to Font(
            "TYPE_LOCATION_ID", {
                // Smaller accuracy is better. Bounds are inclusive, so exactly 5 gives 4.0, and no
                // reading gives 0.0.
                val precisio = it["FIELD_LOC_ACCURACY_ID"]
                when {
                    precisio == null -> 0.0
                    precisio <= 5 -> 4.0
                    precisio <= 10 -> 3.0
                    precisio <= 25 -> 2.0
                    else -> 1.0
                }
            }),
        28 to Font("TYPE_LAP_NUMBER_ID", un()),
        29 to Font("TYPE_ELAPSED_TIME_LAP_ID", un(k = seg)),
        30 to Font("TYPE_DISTANCE_LAP_ID", un(k = km)),
        31 to Font("TYPE_POWER_LAP_ID", un()),
        32 to Font("TYPE_AVERAGE_LAP_HR_ID", un()),
        33 to Font("TYPE_AVERAGE_SPEED_LAP_ID", un(k = kmh)),
        94 to Font("TYPE_ELAPSED_TIME_LAST_LAP_ID", un(k = seg)),
        95 to Font("TYPE_DISTANCE_LAP_LAST_LAP_ID", un(k = km)),
        96 to Font("TYPE_AVERAGE_POWER_LAST_LAP_ID", un()),
        21 to Font(
            "TYPE_BATTERY_PERCENT_ID", un()
        )
    )

    // Les dades que s'obtenen a partir d'una altra
    private val DEPEN = mapOf(
        24 to 4,
        26 to 4,
        25 to 8,
        27 to 8,
        23 to 52
    )

    // Funció que pren el camp f (o, si no hi és, el primer valor del mapa) i li aplica la
    // conversió k
    private fun un(f: String? = null, k: (Double) -> Any? = { it }): (Map<String, Double>) -> Any? = { m ->
        val d = f?.let { m[it] } ?: m.values.firstOrNull()
        if (d != null) k(d) else null
    }

    // Converteix un valor en hores i minuts locals (h:mm).
    // Si és un nombre "enorme" el considera un timestamp en ms.
    // Si és un nombre "gran" el considera un timestamp en segons.
    // Si no, el considera mil·lisegons (a partir de 86400) o segons des de les 0h.
    private fun hora(v: Double): String {
        // The checks must run from the largest threshold down, because every timestamp also passes
        // the smaller ones. Values under 86 400 are seconds since midnight, so 3 600 gives "1:00".
        val minuts = when {
            v >= 100_000_000_000 -> local(v.toLong())
            // Seconds are multiplied by 1000 so local() always receives milliseconds.
            v >= 100_000_000 -> local((v * 1000).toLong())
            // From 86 400 upwards the value is read as milliseconds since midnight, so 3 600 000
            // ms is 60 minutes, "1:00". The % 1440 wraps anything past a day.
            v >= 86_400 -> (v / 60000).toInt() % 1440
            else -> (v / 60).toInt() % 1440
        }
        // The hour is not padded but the minutes are, so 65 minutes becomes "1:05".
        return "${minuts / 60}:${(minuts % 60).toString().padStart(2, '0')}"
    }

    // Minuts des de les 0h locals del timestamp en ms donat
    private fun local(ms: Long): Int {
        // The offset is taken at that instant, so summer time applies to the instant itself.
        val offset = TimeZone.getDefault().getOffset(ms)
        // floorMod keeps the result in 0..1439 even when ms + offset is negative. For example, -60
        // 000 gives -1 minute, which becomes 1439, "23:59".
        return Math.floorMod((ms + offset) / 60000, 1440L).toInt()
    }

    // Mitjana de dues dades; si en falta una, retorna l'altra
    private fun mitjana(a: Double?, b: Double?): Double? =
        if (a != null && b != null) (a + b) / 2 else a ?: b

    // Retorna la llista de tipus a rebre per a poder obtenir la llista de dades donada
    fun tipusPer(dades: Set<Int>): Set<String> = buildSet {
        for (dada in dades) {
            FONTS[dada]?.let { add(it.tipus) }
            // A derived value needs its source's type. 24 needs the type of 4, and 23 needs the
            // type of 52.
            DEPEN[dada]?.let { FONTS[it]?.let { source -> add(source.tipus) } }
            // Per al canvi actual calen els dos tipus de canvi
            if (dada == 23) {
                // 52 only provides the front gear type, so both are added explicitly.
                add("TYPE_SHIFTING_FRONT_GEAR_ID")
                add("TYPE_SHIFTING_REAR_GEAR_ID")
            }
        }
    }

    // Calcula el valor de cada dada demanada a partir dels últims valors rebuts, un mapa amb
    // clau el tipus de punt i els camps de cada punt.
    // Les zones i els percentatges de potència i de FC es calculen amb l'FTP i l'FC màxima;
    // les zones comencen per 1.
    fun calcula(
        dades: Set<Int>, ultims: Map<String, Map<String, Double>>, ftp: Double, fcm: Double
    ): Map<Int, Any?> {
        val result = HashMap<Int, Any?>()
        // No Font exists for 23, 24 to 27 or 93, so they start as null here. They keep that null
        // unless the steps below overwrite it.
        for (dada in dades) result[dada] = calculaDe(ultims, dada)

        // Potència mitjana de 3 s
        var pot = result[4] as? Double
        // Power is computed again only when a value derived from it was requested without 4
        // itself.
        if (pot == null && (dades.contains(24) || dades.contains(26))) {
            pot = calculaDe(ultims, 4) as? Double
        }
        // Freqüència cardíaca
        var fc = result[8] as? Double
        if (fc == null && (dades.contains(25) || dades.contains(27))) {
            fc = calculaDe(ultims, 8) as? Double
        }
        // A zero or negative FTP leaves 26 and 24 null instead of dividing by zero. For example,
        // 250 W with an FTP of 200 gives 125.
        if (pot != null && ftp > 0) {
            if (dades.contains(26)) result[26] =
                pot * 100 / ftp
            // The zone is stored as a Double, one more than what Dades.zonaDe returns.
            if (dades.contains(24)) result[24] =
                Dades.zonaDe('p', pot * 100 / ftp) + 1.0
        }
        // A zero or negative maximum heart rate likewise leaves 27 and 25 null.
        if (fc != null && fcm > 0) {
            if (dades.contains(27)) result[27] = fc * 100 / fcm
            if (dades.contains(25)) result[25] =
                Dades.zonaDe('f', fc * 100 / fcm) + 1.0
        }
        // Canvi actual: dents davant-darrere
        if (dades.contains(23)) {
            val davanter = calculaDe(ultims, 52) as? Double
            val darrer = calculaDe(ultims, 53) as? Double
            // Both gears are required, otherwise the value is null. For example, 50.0 and 17.4
            // give "50-17".
            result[23] = if (davanter != null && darrer != null)
                "${davanter.roundToInt()}-${darrer.roundToInt()}" else null
        }
        // Data actual: dia/mes
        if (dades.contains(93)) {
            val data = Calendar.getInstance()
            // Calendar.MONTH counts from 0, hence the +1. The date uses the default time zone with
            // no padding, for example "5/3".
            result[93] = "${data[Calendar.DAY_OF_MONTH]}/${data[Calendar.MONTH] + 1}"
        }
        return result
    }

    // Obté el valor d'una dada a partir dels últims valors del seu tipus
    // Retorna el valor calculat o null si no hi ha font, no hi ha valors o el càlcul falla
    private fun calculaDe(map: Map<String, Map<String, Double>>, dada: Int): Any? {
        // Values without a Font, the derived ones, always give null here.
        val font = FONTS[dada] ?: return null
        val dades = map[font.tipus] ?: return null
        // Any exception in a conversion gives null for that value only, so the other values are
        // still computed.
        return try {
            font.calc(dades)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * tipus is the key in ultims, and calc receives that type's fields.
     */
    private class Font(
        val tipus: String, val calc: (Map<String, Double>) -> Any?
    )
}
