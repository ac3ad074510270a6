package cat.xoriguer.xorigu3r

import io.hammerhead.karooext.models.OnNavigationState

// Perfil de la ruta decodificat de la polyline d'elevació: parells de valors [a, b, a, b, ...].
object Ruta {
    @Volatile var perfil: DoubleArray? = null
        private set

    fun posa(s: OnNavigationState.NavigationState) {
        // Any state other than following a route clears the profile.
        val nr = s as? OnNavigationState.NavigationState.NavigatingRoute
        val enc = nr?.routeElevationPolyline
        perfil = try {
            // A profile needs at least two pairs; a truncated string throws and also leaves it
            // null.
            if (enc.isNullOrEmpty()) null else descodifica(enc, 10.0).let { if (it.size >= 4) it else null }
        } catch (_: Exception) { null }
    }

    // Decodificador de polyline codificada: parells de valors acumulats, dividits per f.
    fun descodifica(s: String, f: Double): DoubleArray {
        val out = ArrayList<Double>()
        var i = 0; var lat = 0L; var lng = 0L
        while (i < s.length) {
            fun un(): Long { var res = 0L; var sh = 0; var b: Int
                do { b = s[i++].code - 63; res = res or ((b and 0x1f).toLong() shl sh); sh += 5 } while (b >= 0x20)
                // The low bit carries the sign: 3 decodes to -2, 4 to 2.
                return if (res and 1L != 0L) res.inv().shr(1) else res shr 1 }
            lat += un(); lng += un()
            out.add(lat / f); out.add(lng / f)
        }
        return out.toDoubleArray()
    }
}
