// Stand-in dels models de karoo-ext: només els que fa servir el codi.
package io.hammerhead.karooext.models

data class UserProfile(val ftp: Int, val maxHr: Int)

data class OnNavigationState(val state: NavigationState) {
    sealed class NavigationState {
        data class NavigatingRoute(val routeElevationPolyline: String?) : NavigationState()
        data object Idle : NavigationState()
    }
}

data class OnStreamState(val state: StreamState) {
    data class StartStreaming(val dataTypeId: String)
}

/**
 * Only Streaming exists here, whereas karoo-ext's StreamState also has idle, searching and
 * not-available states.
 */
sealed class StreamState {
    data class Streaming(val dataPoint: DataPoint) : StreamState()
}

data class DataPoint(val dataTypeId: String, val values: Map<String, Double>)

data class UpdateGraphicConfig(val showHeader: Boolean)

data class ViewConfig(val viewSize: Pair<Int, Int>, val preview: Boolean)
