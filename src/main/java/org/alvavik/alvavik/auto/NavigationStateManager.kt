/*
 * Keeps one shared record of a navigation session: the route passed to startNavigation, an
 * isNavigating flag, and the latest step, distance and time reported by updateNavigationProgress.
 * Every field can only be written through these methods, which form a lifecycle. startNavigation
 * stores the route and sets the flag, and pauseNavigation only clears the flag. resumeNavigation
 * sets the flag again only while route data remains, and stopNavigation or clearState wipe
 * everything. getRouteSummary and getStateDebugInfo only read the stored route, to build display
 * and log strings.
 */
package org.alvavik.alvavik.auto

import android.util.Log

/**
 * Singleton holding the current navigation state.
 * This stores the current navigation data so it can be restored later.
 */
class NavigationStateManager {

    companion object {
        private const val TAG = "NavigationStateManager"

        /**
         * Created on the first getInstance call and returned by every later call, so all callers
         * read and change the same state.
         */
        private var instance: NavigationStateManager? = null

        fun getInstance(): NavigationStateManager {
            if (instance == null) {
                instance = NavigationStateManager()
            }
            // The !! holds because instance was assigned just above when it was null, and nothing
            // shown ever sets it back to null.
            return instance!!
        }
    }

    // Navigation state
    var isNavigating: Boolean = false
        private set

    // Stored navigation data
    var currentNavigationData: NavigationData? = null
        private set

    // Current navigation progress
    var currentStepText: String? = null
        private set
    /**
     * Kept as the raw Int passed to updateNavigationProgress; this class gives it no meaning.
     */
    var currentManeuverType: Int? = null
        private set
    var distanceRemaining: Double? = null
        private set
    /**
     * Held in whole seconds, because updateNavigationProgress receives milliseconds and truncates
     * them.
     */
    var timeRemaining: Long? = null
        private set

    data class NavigationData(
        val destination: String,
        val destinationLatitude: Double,
        val destinationLongitude: Double,
        val routeCoordinates: List<Pair<Double, Double>>, // lat, lon pairs
        val instructions: List<String>,
        val distanceMeters: Double,
        val durationSeconds: Long
    )

    /**
     * Start navigation and store the navigation data
     */
    fun startNavigation(
        destination: String,
        destinationLatitude: Double,
        destinationLongitude: Double,
        routeCoordinates: List<Pair<Double, Double>>,
        instructions: List<String>,
        distanceMeters: Double,
        durationSeconds: Long
    ) {
        Log.d(TAG, "Starting navigation to $destination")
        Log.d(TAG, "Route: ${routeCoordinates.size} points, ${instructions.size} instructions")
        Log.d(TAG, "Distance: ${distanceMeters.toInt()}m, Duration: ${durationSeconds}s")

        /**
         * Replaces any earlier route entirely. The progress fields are not reset here, so values
         * from a previous session stay until the next updateNavigationProgress or a stop.
         */
        currentNavigationData = NavigationData(
            destination = destination,
            destinationLatitude = destinationLatitude,
            destinationLongitude = destinationLongitude,
            routeCoordinates = routeCoordinates,
            instructions = instructions,
            distanceMeters = distanceMeters,
            durationSeconds = durationSeconds
        )
        isNavigating = true

        Log.d(TAG, "Navigation started successfully")
    }

    /**
     * Pause navigation
     * Keeps data but stops active navigation
     */
    fun pauseNavigation() {
        Log.d(TAG, "Pausing navigation")
        // Only the flag changes; the route and progress stay in place so that resumeNavigation can
        // succeed.
        isNavigating = false
        // Keep currentNavigationData and progress
        Log.d(TAG, "Navigation paused (state retained for resume)")
    }

    /**
     * Resume navigation if there's stored data
     */
    fun resumeNavigation(): Boolean {
        // Resuming depends only on the stored route, so it works even if no progress was ever
        // reported. It returns false after stopNavigation or clearState.
        return if (currentNavigationData != null) {
            Log.d(TAG, "Resuming navigation to ${currentNavigationData?.destination}")
            isNavigating = true
            Log.d(TAG, "Navigation resumed successfully")
            true
        } else {
            Log.w(TAG, "Cannot resume navigation - no saved state")
            false
        }
    }

    /**
     * Stop navigation and clear all data
     */
    fun stopNavigation() {
        Log.d(TAG, "Stopping navigation")
        isNavigating = false
        currentNavigationData = null
        currentStepText = null
        currentManeuverType = null
        distanceRemaining = null
        timeRemaining = null
        Log.d(TAG, "Navigation stopped and state cleared")
    }

    /**
     * Update current navigation progress
     */
    fun updateNavigationProgress(
        stepText: String,
        maneuverType: Int,
        distanceMeters: Double,
        durationMillis: Long
    ) {
        currentStepText = stepText
        currentManeuverType = maneuverType
        distanceRemaining = distanceMeters
        // Integer division truncates, so 90999 ms is stored as 90 s.
        timeRemaining = durationMillis / 1000

        // Log roughly one in ten updates to avoid flooding logs
        if (Math.random() < 0.1) {
            Log.d(TAG, "Progress: $stepText (${distanceMeters.toInt()}m remaining)")
        }
    }

    /**
     * Check if there is stored navigation data
     */
    fun hasStoredState(): Boolean = currentNavigationData != null

    /**
     * Get route summary for display
     */
    fun getRouteSummary(): String? {
        // Returns null when no route is stored. For example, 8500 m and 1830 s give 8.5 km and 30
        // min, producing "8.5 km • 30 min". The minutes are truncated, and String.format uses the
        // default locale, so the decimal separator can be a comma.
        return currentNavigationData?.let { data ->
            val distanceKm = data.distanceMeters / 1000.0
            val durationMin = data.durationSeconds / 60

            when {
                // Below 10 km one decimal is shown, otherwise none. Rounding happens after the
                // branch is chosen, so 9.96 km prints as "10.0 km".
                distanceKm < 10 -> "%.1f km • %d min".format(distanceKm, durationMin)
                else -> "%.0f km • %d min".format(distanceKm, durationMin)
            }
        }
    }

    /**
     * Clear all state
     */
    fun clearState() {
        Log.d(TAG, "Clearing all state")
        // Resets the same fields as stopNavigation.
        isNavigating = false
        currentNavigationData = null
        currentStepText = null
        currentManeuverType = null
        distanceRemaining = null
        timeRemaining = null
    }

    /**
     * Get debug info about current state
     */
    fun getStateDebugInfo(): String {
        return buildString {
            append("NavigationState: ")
            append("isNavigating=$isNavigating, ")
            append("hasData=${currentNavigationData != null}, ")
            // Route details are appended only when data exists; otherwise the string ends with
            // "hasData=false, ".
            currentNavigationData?.let { data ->
                append("destination=${data.destination}, ")
                append("points=${data.routeCoordinates.size}, ")
                append("instructions=${data.instructions.size}")
            }
        }
    }
}
