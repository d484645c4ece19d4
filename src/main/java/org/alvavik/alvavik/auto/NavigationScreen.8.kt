/*
 * Holds the state of a turn-by-turn navigation screen for the car display and turns route
 * maneuvers into what the bottom bar shows: the instruction text, the road, the maneuver type and
 * the distance to the next turn. Route progress comes from distances traveled, while the step
 * index picks which maneuver is current and which is shown next. Distances are formatted in feet
 * and miles or in meters and kilometers, following the unit flag. When the map container reports
 * the car is off route, a new route is fetched on an IO thread and applied on the main thread,
 * after which the screen is invalidated.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Distance
import androidx.lifecycle.DefaultLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "NavigationScreen"

class NavigationScreen(
    carContext: CarContext
) : Screen(carContext), DefaultLifecycleObserver {
    
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the Main dispatcher
     * makes launched blocks, such as the reroute result handling, run on the main thread where
     * screen fields are changed and invalidate is called.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var currentRoadName: String? = null
    private var isDarkTheme: Boolean = false
    private var useMiles: Boolean = false  // Unit preference (default KM)
    /**
     * Passed as the initial style when the map container is first created, so it needs to be set
     * before initializeMapRendering runs.
     */
    private var currentMapStyleUrl: String = ""
    
    // Speed limit data
    private var currentSpeedLimitKph: Int? = null
    private var currentSpeedLimitMph: Int? = null
    
    // Navigation state
    private var currentLatitude: Double = 0.0
    /**
     * The pair 0.0, 0.0 is read by handleReroute as having no location fix yet.
     */
    private var currentLongitude: Double = 0.0
    /**
     * Used only by updateCurrentManeuverDisplay; the geometry-based path uses currentStepIndex
     * instead.
     */
    private var currentManeuverIndex: Int = 0
    
    // Map rendering (for navigation surface)
    private var carMapContainer: MapContainerInterface? = null
    private var carMapRenderer: CarMapRenderer? = null
    private var destinationLatitude: Double? = null
    private var destinationLongitude: Double? = null
    
    // Bottom bar data
    private lateinit var distanceRemaining: Distance
    /**
     * These lateinit display fields throw if they are read before one of the update methods or
     * handleReroute has assigned them.
     */
    private lateinit var currentStepText: String
    private lateinit var currentStepRoadName: String
    private lateinit var currentManeuverType: String  // For icon rendering: "left", "right", "straight", etc.
    
    // Route data for progress tracking
    private lateinit var maneuvers: List<ValhallaRouteService.RouteResult.Maneuver>
    private var alternateRoutes: List<List<Pair<Double, Double>>>? = null  // For map rendering
    private var totalRouteDistanceMeters: Double = 0.0
    private var totalDistanceTraveled: Double = 0.0
    private var fractionTraveled: Double = 0.0  // 0.0 to 1.0 for progress bar
    private var currentStepIndex: Int = 0  // Index of the current maneuver step
    private var distanceTraveledOnCurrentManeuver: Double = 0.0  // Distance covered on current maneuver segment
    private var totalDistanceRemainingMeters: Double = 0.0  // Total distance remaining in route

    /**
     * Shows the maneuver at currentManeuverIndex itself, putting the same street text on both
     * lines, and returns without changing anything once the index is past the list.
     */
    private fun updateCurrentManeuverDisplay() {
        if (currentManeuverIndex >= maneuvers.size) return

        val currentManeuver = maneuvers[currentManeuverIndex]
        
        // Subtract traveled distance from the maneuver length to get remaining.
        val distanceToManeuver = currentManeuver.distanceMeters - distanceTraveledOnCurrentManeuver

        val fullText = buildStreetText(currentManeuver)
        currentStepText = fullText
        currentStepRoadName = fullText

        currentManeuverType = currentManeuver.type
        distanceRemaining = createDistanceSmart(distanceToManeuver)

        // The step number is shown 1-based, and newlines in the text are replaced so the log stays
        // on one line.
        Log.d(TAG, "Maneuver ${currentManeuverIndex + 1}/${maneuvers.size}: ${currentStepText.replace("\n", " | ")} " +
              "(distanceToManeuver: ${distanceToManeuver.toInt()}m)")
    }
    
    /**
     * Calculate distance to the next maneuver from the summed maneuver lengths
     * minus the distance already traveled on the route.
     */
    private fun calculateDistanceToNextManeuverGeometry(traveledMeters: Double): Double {
        // An empty route, or a step index past the end, returns 0 so that callers show no distance
        // left.
        if (maneuvers.isEmpty() || currentStepIndex >= maneuvers.size) return 0.0
        
        // Sum maneuver lengths up to and including the current step,
        // which gives the route position of the next maneuver.
        var cumulativeDistance = 0.0
        // Example: lengths 200, 300, 500 with currentStepIndex 1 give 500 m cumulative; after 350
        // m traveled, 150 m remain. The bounds check inside the loop is redundant because of the
        // guard above, but it is harmless.
        for (i in 0..currentStepIndex) {
            if (i < maneuvers.size) cumulativeDistance += maneuvers[i].distanceMeters
        }
        
        // Distance to next maneuver = cumulative distance at that maneuver - traveled on route (meters)
        return (cumulativeDistance - traveledMeters).coerceAtLeast(0.0)
    }
    
    /**
     * Update current maneuver display with pre-calculated distance to the next maneuver.
     */
    private fun updateCurrentManeuverDisplayWithGeometry(distanceToNextManeuver: Double) {
        // currentRoadName describes the road being driven now, so it comes from the current step
        // rather than from the next one.
        if (currentStepIndex < maneuvers.size) {
            val currentManeuver = maneuvers[currentStepIndex]
            currentRoadName = currentManeuver.streetName ?: extractStreetName(currentManeuver.instruction)
        }
        
        // IMPORTANT: Show NEXT instruction (where we're going)
        val nextStepIndex = currentStepIndex + 1
        // The bottom bar looks ahead one step: while driving step i, it shows the turn at step
        // i+1, and the distance passed in is the distance to that turn.
        if (nextStepIndex < maneuvers.size) {
            val nextManeuver = maneuvers[nextStepIndex]
            
            // Always build driving context (exits/street)
            val drivingContext = buildStreetText(nextManeuver)
            
            // Prefer the maneuver's own instruction if available, otherwise build from turn text and context
            val mainInstruction = nextManeuver.instruction ?: run {
                // This only runs when the maneuver has no instruction of its own, for example
                // producing a turn phrase followed by "Exit 12 toward Main St".
                val officialDirection = getTurnTextForDisplay(nextManeuver.type)
                
                if (drivingContext.isNotEmpty()) {
                    // Direction + Driving Context
                    "$officialDirection $drivingContext"
                } else {
                    officialDirection
                }
            }
            
            // Set the display items
            // Line 1: Instruction (own or constructed)
            // Line 2: Driving Context (exits/street)
            currentStepText = mainInstruction
            currentStepRoadName = drivingContext
            
            currentManeuverType = nextManeuver.type
            
            // Speed limit, progress and the voice check all run only while a next step exists; on
            // the arrival branch they keep their last values.
            distanceRemaining = createDistanceSmart(distanceToNextManeuver)

            // Update speed limit
            updateSpeedLimit()
            
            // Update progress
            updateRouteProgress()
            
            // Voice announcements
            checkVoiceAnnouncement(distanceToNextManeuver, nextStepIndex)  // Pass the NEXT step index!
        } else {
            // We've reached the end - show destination
            currentStepRoadName = "Destination"
            // At the last step the distance shown is the container's remaining route distance,
            // falling back to 0 when the container is not the MapLibre type or is absent.
            currentStepText = "Arrive at destination"
            currentManeuverType = "arrive"
            distanceRemaining = createDistanceSmart(carMapContainer?.let { (it as? CarMapContainerMapLibre)?.remainingRouteDistance } ?: 0.0)
        }
        
        Log.d(TAG, "Step ${currentStepIndex + 1}/${maneuvers.size}: " +
            "instruction='$currentStepText' | " +
            "road='$currentStepRoadName' (dist: ${distanceToNextManeuver.toInt()}m) | " +
            "Progress: ${(fractionTraveled * 100).toInt()}%")
    }
    
    /**
     * Extract and set speed limit from current maneuver.
     */
    private fun updateSpeedLimit() {
        // The limit comes from the step being driven now, not from the next step, so it matches
        // the road under the car.
        if (currentStepIndex >= maneuvers.size) return
        
        val currentManeuver = maneuvers[currentStepIndex]
        // Both fields are overwritten together, so a step with no limit clears any value left by
        // an earlier step.
        currentSpeedLimitKph = currentManeuver.speedLimitKph
        currentSpeedLimitMph = currentManeuver.speedLimitMph
        
        if (currentSpeedLimitKph != null) {
            Log.d(TAG, "Speed limit: $currentSpeedLimitKph km/h (${currentSpeedLimitMph} mph)")
        }
    }
    
    /**
     * Update route progress based on traveled distance.
     * Progress is NOT based on maneuver indices - it's based on total distance traveled.
     */
    private fun updateRouteProgress() {
        // With no known total length the previous fraction and remaining distance are kept, which
        // avoids dividing by zero. Example: 2500 m of 10000 m gives 0.25 and 7500 m remaining.
        if (totalRouteDistanceMeters > 0) {
            fractionTraveled = (totalDistanceTraveled / totalRouteDistanceMeters).coerceIn(0.0, 1.0)
            totalDistanceRemainingMeters = (totalRouteDistanceMeters - totalDistanceTraveled).coerceAtLeast(0.0)
        }
    }
    
    private fun buildStreetText(maneuver: ValhallaRouteService.RouteResult.Maneuver): String {
        // The structured street name is used when present; otherwise it is taken from the
        // instruction text.
        val streetName = maneuver.streetName ?: extractStreetName(maneuver.instruction)
        val preview = StringBuilder()
        
        when {
            // A numbered exit takes precedence over a roundabout exit count. A roundabout prefix
            // is only added when the maneuver type mentions roundabout, giving for example "Take
            // exit 2 to Main St".
            maneuver.exitNumber != null -> {
                preview.append("Exit ${maneuver.exitNumber} toward ")
            }
            maneuver.roundaboutExitCount != null && maneuver.type.lowercase().contains("roundabout") -> {
                preview.append("Take exit ${maneuver.roundaboutExitCount} to ")
            }
        }
        
        return preview.append(streetName).toString()
    }
    
    /**
     * Format distance intelligently (M for under 1km, KM for 1km+)
     */
    private fun formatDistance(meters: Double): String {
        // Example: 850.7 m becomes "850 M" because it is truncated, and 12345 m becomes "12.3 KM".
        // The US locale keeps the decimal separator a dot.
        return if (meters < 1000) {
            "${meters.toInt()} M"
        } else {
            val km = meters / 1000.0
            "%.1f KM".format(java.util.Locale.US, km)
        }
    }

    /**
     * Extract street name from turn instruction string.
     * Used when we only have text, not structured step data.
     * 
     * Example: "Turn sharp right onto Lake Provo Andwerpen Drive" → "Lake Provo Andwerpen Drive"
     */
    private fun extractStreetName(instruction: String): String {
        // Try to extract street name after " onto ", " on " or " at "
        instruction.indexOf(" onto ").takeIf { it != -1 }?.let { idx ->
            return instruction.substring(idx + 6)
        }
        // Patterns are tried in the order onto, on, at, and the first match wins, so "Turn left on
        // Main St at the light" gives "Main St at the light". The offsets 6 and 4 are the lengths
        // of the matched patterns.
        instruction.indexOf(" on ").takeIf { it != -1 }?.let { idx ->
            return instruction.substring(idx + 4)
        }
        instruction.indexOf(" at ").takeIf { it != -1 }?.let { idx ->
            return instruction.substring(idx + 4)
        }
        // Fallback: return the whole instruction
        return instruction
    }

    /**
     * Calculate distance between two GPS coordinates using the Haversine formula.
     * This uses the Earth's actual curvature for accurate distance measurement.
     * 
     * Note: 1 degree of longitude ≠ 1 degree of latitude because:
     * - Latitude degrees are parallel lines (always ~111 km apart)
     * - Longitude degrees converge at the poles (0 km at pole, 111 km at equator)
     */
    internal fun calculateDistanceMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Double {
        // With this mean radius, one degree of latitude comes out to about 111195 m.
        val R = 6371000.0 // Earth's radius in meters
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val deltaLat = Math.toRadians(lat2 - lat1)
        val deltaLon = Math.toRadians(lon2 - lon1)

        // a is the haversine of the central angle; atan2 of sqrt(a) and sqrt(1 - a) then gives
        // half the angle, which stays stable even for very short distances.
        val a = Math.sin(deltaLat / 2).let { sin_d_lat ->
            sin_d_lat * sin_d_lat + Math.cos(lat1Rad) * Math.cos(lat2Rad) *
            Math.sin(deltaLon / 2).let { sin_d_lon ->
                sin_d_lon * sin_d_lon
            }
        }
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return R * c
    }
    
    /**
     * Create a Distance object with smart unit formatting and proper Car App Library units.
     * < 0.5 mile → feet (fine precision)
     * >= 0.5 mile → miles (1 decimal)
     * < 1.5 km → meters (fine precision)
     * >= 1.5 km → kilometers (1 decimal)
     */
    private fun createDistanceSmart(distanceMeters: Double): Distance {
        // Negative inputs, such as an overshoot past a maneuver, are shown as zero rather than as
        // a negative distance.
        val distance = distanceMeters.coerceAtLeast(0.0)
        
        return if (useMiles) {
            // Imperial: show feet or miles
            val miles = distance / 1609.344
            
            // 804.672 m is half of 1609.344 m, which is one mile.
            if (distance < 804.672) {  // < 0.5 mile
                // Show in feet
                val feet = (distance * 3.28084).toLong()
                // Feet are truncated to a whole number, so for example 500 m is shown as 1640 ft.
                Distance.create(feet.toDouble(), Distance.UNIT_FEET)
            } else {
                // Show in miles (1 decimal)
                val milesRound = (miles * 10).toLong() / 10.0
                Distance.create(milesRound, Distance.UNIT_MILES)
            }
        } else {
            // Metric: show meters or kilometers
            if (distance < 1500.0) {
                // Show in meters
                Distance.create(distance.toLong().toDouble(), Distance.UNIT_METERS)
            } else {
                // Show ONLY kilometers (no m segment)
                val km = (distance / 100.0).toLong() / 10.0
                Distance.create(km, Distance.UNIT_KILOMETERS)
            }
        }
    }
    
    /**
     * Map direction strings to maneuver icon types.
     */
    private fun mapDirectionToManeuverType(direction: String): String {
        // Matching ignores case, and any value that is not one of the four known words maps to
        // "destination".
        return when (direction.lowercase()) {
            "left" -> "left"
            "right" -> "right"
            "straight" -> "straight"
            "continue" -> "straight"
            else -> "destination"  // Safe default for unknown directions
        }
    }
    
    /**
     * Initialize map rendering for the navigation surface.
     * Creates CarMapContainerMapLibre for vector tile rendering with AlvaVik theme.
     */
    private fun initializeMapRendering() {
        // Runs only once while no container exists, so calling it again keeps the existing
        // container and renderer.
        if (carMapContainer == null) {
            Log.d(TAG, "Initializing AlvaVik map container for vector tiles")
            
            // Use CarMapContainerMapLibre for vector tile rendering
            carMapContainer = CarMapContainerMapLibre(carContext).apply {
                // Set initial style URL
                setInitialStyleUrl(currentMapStyleUrl)
                Log.d(TAG, "Map container using style: ${currentMapStyleUrl.take(50)}... (isDark=$isDarkTheme)")
                
                // Set reroute listener
                setOnOffRouteDetectedListener {
                    // The container calls this whenever it detects that the car has left the
                    // route; that is what starts rerouting.
                    handleReroute()
                }
            }
            
            // The renderer is built from the container that was just assigned above, so the
            // non-null assertion holds here.
            carMapRenderer = CarMapRenderer(carMapContainer!!)
        }
    }
    
    /**
     * Handle reroute when user goes off route.
     * Calculates a new route from current position to destination.
     * Preserves the bearing/direction when rerouting.
     */
    private fun handleReroute() {
        Log.d(TAG, "REROUTE TRIGGERED - calculating new route from current position")
        
        // Check prerequisites
        if (currentLatitude == 0.0 && currentLongitude == 0.0) {
            // The initial 0.0, 0.0 position counts as no location, so rerouting is skipped until a
            // real position has been stored.
            Log.w(TAG, "Cannot reroute - no current location")
            return
        }
        
        // The destination is copied into locals so that the null check also lets the coroutine use
        // non-null values.
        val destLat = destinationLatitude
        val destLon = destinationLongitude
        
        if (destLat == null || destLon == null) {
            Log.w(TAG, "Cannot reroute - no destination")
            return
        }
        
        // Get current bearing to preserve direction
        val currentBearing = (carMapContainer as? CarMapContainerMapLibre)?.currentBearing
        Log.d(TAG, "Rerouting with bearing: $currentBearing")
        
        // Update UI to show rerouting in progress
        currentStepText = "Rerouting..."
        // The "Rerouting..." text is shown right away, before the request starts, and the
        // container's on-route tracking is reset before the new route arrives.
        invalidate()
        
        // Reset on-route tracking
        (carMapContainer as? CarMapContainerMapLibre)?.resetForReroute()
        
        // Calculate new route from current position
        coroutineScope.launch {
            try {
                // The routing request runs on the IO dispatcher, and the code after it resumes on
                // Main, where the screen fields are updated.
                val result = withContext(Dispatchers.IO) {
                    ValhallaRouteService.getInstance().routeResult(
                        fromLat = currentLatitude,
                        fromLon = currentLongitude,
                        toLat = destLat,
                        toLon = destLon,
                        initialBearing = currentBearing
                    )
                }
                
                // A null result counts as a failure, and the instruction line shows "Reroute
                // failed" instead of new steps.
                if (result != null) {
                    // Update navigation data with new route
                    updateNavigationData(result.mainRoute)

                    // Update map with new main route + all alternates using time badges
                    carMapContainer?.clearAlternateRoutes()
                    (carMapContainer as? CarMapContainerMapLibre)?.clearTimeMarkers()
                    // Routes with time badges need both the MapLibre container and geometry for
                    // the main route; if either is missing, the code falls back to plain gray
                    // alternates.
                    val decodedMain = if (carMapContainer is CarMapContainerMapLibre && result.mainRoute.geometry != null) {
                        val mainPoints = decodePolyline(result.mainRoute.geometry!!)
                        CarMapContainerMapLibre.RouteWithDuration(
                            points = mainPoints,
                            durationSeconds = result.mainRoute.durationSeconds
                        )
                    } else null
                    // Alternates without geometry are dropped rather than drawn empty.
                    val decodedAlternates = result.alternates.mapNotNull { alt ->
                        val points = alt.geometry?.let { decodePolyline(it) }
                        points?.let {
                            CarMapContainerMapLibre.RouteWithDuration(
                                points = it,
                                durationSeconds = alt.durationSeconds
                            )
                        }
                    }
                    if (decodedMain != null) {
                        (carMapContainer as? CarMapContainerMapLibre)?.showRoutesWithDuration(
                            mainRoute = decodedMain,
                            alternates = decodedAlternates
                        )
                        // The stored alternates are the same point lists that were just drawn, so
                        // the field matches the map.
                        alternateRoutes = decodedAlternates.map { it.points }
                    } else {
                        // Fallback to basic alternate routes (gray line without badges)
                        val alternatePoints = result.alternates.mapNotNull { alt ->
                            alt.geometry?.let { geom -> decodePolyline(geom) }
                        }
                        // If the fallback finds no alternate geometry, the old alternateRoutes
                        // value is left as it was.
                        if (alternatePoints.isNotEmpty()) {
                            alternateRoutes = alternatePoints
                            carMapContainer?.showAlternateRoutes(alternatePoints)
                        }
                    }
                    
                    Log.d(TAG, "Reroute successful - new route calculated with time badges")
                    invalidate()
                } else {
                    Log.e(TAG, "Reroute failed - could not calculate new route")
                    currentStepText = "Reroute failed"
                    invalidate()
                }
            } catch (e: Exception) {
                // Any exception from routing, decoding or map updates ends up here, and the
                // instruction line shows "Reroute error" in place of the "Rerouting..." text.
                Log.e(TAG, "Error during reroute: ${e.message}")
                currentStepText = "Reroute error"
                invalidate()
            }
        }
    }

}
