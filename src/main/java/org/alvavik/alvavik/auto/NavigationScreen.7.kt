/*
 * Runs turn-by-turn navigation on the car screen: starting navigation to a point turns on map
 * follow mode, tells the car host's NavigationManager, and registers the surface callback after a
 * delay. It then computes a route off the main thread and passes it to updateNavigationData and
 * the map container. stopNavigation reverses all of this and resets every progress field so the
 * next route starts fresh. All mutable fields are read and written on the main dispatcher.
 * navigationManager and currentTransportationMode are lateinit and must be assigned before a route
 * is started; if they are not, the failure is caught and logged or shown as step text.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Distance
import androidx.car.app.navigation.NavigationManager
import androidx.lifecycle.DefaultLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NavigationScreen(
    carContext: CarContext
) : Screen(carContext), DefaultLifecycleObserver {

    companion object {
        private const val TAG = "NavigationScreen"

        /**
         * Decode a Valhalla polyline to a list of lat/lng points.
         */
        fun decodePolyline(encoded: String, precision: Int = 6): List<Pair<Double, Double>> {
            // Each point is stored as two varint-encoded deltas. Every character minus 63 gives a
            // 6-bit chunk: the low 5 bits are appended least-significant first, and bit 0x20 means
            // another chunk follows. An empty string returns an empty list. Input that ends in the
            // middle of a value throws an index exception, which callers catch.
            val poly = mutableListOf<Pair<Double, Double>>()
            // With the default precision of 6, the factor is 1e6, so an accumulated value of
            // 48137154 becomes 48.137154 degrees.
            val factor = Math.pow(10.0, precision.toDouble())
            var index = 0
            val len = encoded.length
            var lat = 0
            var lng = 0

            while (index < len) {
                var b: Int
                var shift = 0
                var result = 0
                do {
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20)
                // The lowest bit holds the sign. For example, result 5 is odd, so (5 shr 1).inv()
                // = 2.inv() = -3, while result 4 gives 2.
                val dlat = if ((result and 1) != 0) (result shr 1).inv() else result shr 1
                // The decoded values are deltas, so each point is the running sum of every delta
                // before it, not an absolute value.
                lat += dlat

                shift = 0
                result = 0
                do {
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                } while (b >= 0x20)
                val dlng = if ((result and 1) != 0) (result shr 1).inv() else result shr 1
                lng += dlng

                poly.add(Pair(lat / factor, lng / factor))
            }
            return poly
        }
    }

    /**
     * SupervisorJob keeps one failed coroutine, such as the surface registration, from cancelling
     * the route calculation. Dispatchers.Main means field updates and invalidate() run on the main
     * thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var navigationManager: NavigationManager
    private val surfaceCallback = NavigationScreenSurfaceCallback(this)

    private var currentStepText: String? = null
    private var distanceRemaining: Distance? = null
    private var timeRemaining: Long = 0L
    private var currentManeuverType: String? = null
    /**
     * Guards stopNavigation, which does nothing while this is false.
     */
    internal var isNavigating = false
    internal var isSimulationMode = false
    private var carMapContainer: MapContainerInterface? = null
    private var destinationLatitude: Double? = null
    private var destinationLongitude: Double? = null
    private var destinationAddress: String = "Destination"
    private var alternateRoutes: List<List<Pair<Double, Double>>> = emptyList()
    private var maneuvers: List<ValhallaRouteService.RouteResult.Maneuver> = emptyList()
    internal lateinit var currentTransportationMode: ValhallaRouteService.TransportationMode
    private var currentManeuverIndex = 0
    private var distanceTraveledOnCurrentManeuver = 0.0
    private var lastLocationForDistance: Pair<Double, Double>? = null
    private var currentLegIndex: Int = 0
    private var currentStepIndex: Int = 0
    private var totalDistanceTraveled: Double = 0.0
    private var routeStartTimeMillis: Long = 0L
    private var totalRouteDurationSeconds: Double = 0.0
    private var estimatedArrivalTimeMillis: Long = 0L
    private var isFollowingUser: Boolean = false
    /**
     * Keeps later navigation starts from registering the surface callback again.
     */
    private var isSurfaceCallbackRegistered = false
    
    // Route distance progress
    private var totalDistanceRemainingMeters: Double = 0.0
    private var fractionTraveled: Double = 0.0
    private var totalRouteDistanceMeters: Double = 0.0
    
    // TTS announcement tracking
    private var lastAnnouncedManeuverIndex: Int = -1
    /**
     * -1 means nothing has been announced yet for the current route. It is reset whenever a route
     * is applied or navigation stops.
     */
    private var lastAnnouncedDistance: Int = -1

    /**
     * Start navigation to a POI destination.
     * Calculates route and starts turn-by-turn navigation.
     */
    private fun startNavigationToPOI(name: String, latitude: Double, longitude: Double) {
        Log.d(TAG, "Starting navigation to POI: $name at $latitude, $longitude")
        
        // Stored before the route is computed because updateNavigationData announces it and the
        // route sent to Flutter is labeled with it.
        destinationAddress = name
        isNavigating = true
        isFollowingUser = true // Follow the user from the start
        
        // Enable follow mode and auto-zoom on map container immediately!
        val container = carMapContainer
        // Only the MapLibre container offers follow mode and auto-zoom; other containers skip
        // this.
        if (container is CarMapContainerMapLibre) {
            container.setFollowingUser(true)
            container.setAutoZoomEnabled(true)
        }
        
        // Placeholder text shown until the coroutine below replaces it with the first maneuver or
        // an error.
        currentStepText = "Calculating route..."

        // Tell the car host that navigation has started
        try {
            // Failures here, including an unassigned navigationManager, are only logged so the
            // route is still calculated.
            navigationManager.navigationStarted()
            Log.d(TAG, "NavigationManager.navigationStarted() called")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to call navigationStarted: ${e.message}")
        }

        // Notify mobile app that navigation started
        AndroidAutoChannel.notifyNavigationStarted(name, latitude, longitude)

        // invalidate() makes the host request a new template, so the placeholder step text appears
        // right away.
        invalidate() // Refresh screen
        
        // Register for surface callbacks after a short delay, retrying once if permission is denied
        coroutineScope.launch {
            // Waits 500 ms before registering. On SecurityException it tries exactly once more
            // after a further 1 s. Any other exception is logged without a retry.
            kotlinx.coroutines.delay(500)
            if (!isSurfaceCallbackRegistered) {
                try {
                    Log.d(TAG, "Registering surface callback after NavigationTemplate displayed...")
                    carContext.getCarService(AppManager::class.java).setSurfaceCallback(surfaceCallback)
                    isSurfaceCallbackRegistered = true
                    Log.d(TAG, "Surface callback registered successfully!")
                } catch (e: SecurityException) {
                    Log.w(TAG, "Surface permission still denied: ${e.message}")
                    kotlinx.coroutines.delay(1000)
                    try {
                        carContext.getCarService(AppManager::class.java).setSurfaceCallback(surfaceCallback)
                        isSurfaceCallbackRegistered = true
                        Log.d(TAG, "Surface callback registered on retry!")
                    } catch (e2: Exception) {
                        Log.e(TAG, "Surface callback registration failed after retry: ${e2.message}")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to register surface callback: ${e.message}")
                }
            }
        }
        // Both launched coroutines are dispatched, not run inline, so these fields are set before
        // either coroutine body runs.
        this.destinationLatitude = latitude
        this.destinationLongitude = longitude

        // Start the navigation animation while the route is being calculated
        (carMapContainer as? CarMapContainerMapLibre)?.startNavigationAnimation()

        // Calculate route in background
        coroutineScope.launch {
            try {
                // Calculate the route with alternates for time badges
                val routeWithAlternates = withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher. A null result is treated as a failed calculation
                    // below.
                    ValhallaRouteService.routeResult(carContext, latitude, longitude)
                }

                if (routeWithAlternates != null) {
                    // Update navigation UI even if no steps - we draw geometry!
                    updateNavigationData(routeWithAlternates.mainRoute)

                    // Pin the marker at destination
                    carMapContainer?.showDestinationMarker(latitude, longitude)

                    // Show main route + alternates with time badges
                    val container = carMapContainer
                    // The main geometry is passed to the MapLibre container a second time, now
                    // with its duration, so it can be drawn together with the alternates and their
                    // time badges.
                    if (container is CarMapContainerMapLibre && routeWithAlternates.mainRoute.geometry != null) {
                        val mainRoutePoints = decodePolyline(routeWithAlternates.mainRoute.geometry!!)
                        val mainRouteWithDuration = CarMapContainerMapLibre.RouteWithDuration(
                            mainRoutePoints,
                            routeWithAlternates.mainRoute.durationSeconds
                        )

                        // mapNotNull drops alternates that have no geometry, so the badge list can
                        // be shorter than the alternates list.
                        val alternatesWithDuration = routeWithAlternates.alternates.mapNotNull { alt ->
                            alt.geometry?.let { geom ->
                                CarMapContainerMapLibre.RouteWithDuration(
                                    decodePolyline(geom),
                                    alt.durationSeconds
                                )
                            }
                        }

                        container.showRoutesWithDuration(mainRouteWithDuration, alternatesWithDuration)
                        // Keeps only the point lists; the durations are needed only for drawing.
                        alternateRoutes = alternatesWithDuration.map { it.points }
                        Log.d(TAG, "Showing routes with time badges: main + ${alternatesWithDuration.size} alternates")

                        // Send route to Flutter for mobile switch capability with transportation mode
                        if (mainRoutePoints.isNotEmpty()) {
                            AndroidAutoChannel.sendRouteToFlutter(
                                mainRoutePoints,
                                destinationAddress,
                                currentTransportationMode.costingName  // Include mode
                            )
                            Log.d(TAG, "Sent ${mainRoutePoints.size} route points to Flutter for mobile switch capability (mode: ${currentTransportationMode.costingName})")
                        }
                        
                        // Request traffic data for the route bounds
                        val allLatLngs = mainRoutePoints + alternatesWithDuration.flatMap { it.points }
                        if (allLatLngs.isNotEmpty()) {
                            val minLat = allLatLngs.minOf { it.first }
                            val maxLat = allLatLngs.maxOf { it.first }
                            val minLng = allLatLngs.minOf { it.second }
                            val maxLng = allLatLngs.maxOf { it.second }
                            // Add small buffer around route bounds
                            val buffer = 0.01 // ~1km
                            Log.d(TAG, "Requesting traffic data for route bounds: ($minLat,$minLng) to ($maxLat,$maxLng)")
                            AndroidAutoChannel.requestTrafficData(
                                minLat - buffer, minLng - buffer,
                                maxLat + buffer, maxLng + buffer,
                                mainRoutePoints // Pass main route
                            )
                        }
                    } else {
                        // Fallback to simple alternate rendering
                        val altRoutes = routeWithAlternates.alternates.mapNotNull { alt ->
                            alt.geometry?.let { decodePolyline(it) }
                        }
                        if (altRoutes.isNotEmpty()) {
                            alternateRoutes = altRoutes
                            carMapContainer?.showAlternateRoutes(altRoutes)
                            Log.d(TAG, "Showing ${altRoutes.size} alternate routes (fallback)")
                        }
                    }

                    invalidate() // Refresh with loaded route
                    Log.d(TAG, "Navigation started successfully with alternates")
                } else {
                    Log.e(TAG, "Failed to calculate route - showing error")
                    currentStepText = "Route calculation failed"
                    invalidate()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error calculating route: ${e.message}")
                currentStepText = "Error: ${e.message}"
                invalidate()
            }
        }
    }
    


    /**
     * Start navigation to given coordinates with a destination name.
     */
    private fun startNavigationToCoordinates(name: String, latitude: Double, longitude: Double) {
        // Delegates directly, so POI and coordinate destinations follow the same path.
        startNavigationToPOI(name, latitude, longitude)
    }

    /**
     * Stop navigation when requested from Flutter.
     */
    fun stopNavigationFromFlutter() {
        Log.d(TAG, "stopNavigationFromFlutter called")
        // Always call stopNavigation to ensure cleanup (it checks if navigating inside)
        stopNavigation()
    }
    
    /**
     * Stop active navigation.
     */
    private fun stopNavigation() {
        val wasNavigating = isNavigating
        Log.d(TAG, "Stopping navigation (wasNavigating=$wasNavigating)")
        // The early return makes repeated stop calls harmless and keeps the host and the mobile
        // app from being told twice.
        if (!wasNavigating) {
            Log.d(TAG, "stopNavigation: not navigating, skipping")
            return
        }
        
        // Simulation and the end announcement are handled while isNavigating is still true, before
        // the host is told.
        stopSimulation() // Stop simulation if active
        isSimulationMode = false
        
        announceNavigationEnd()
        
        // Tell the car host that navigation has ended
        try {
            // Errors from the host, or an unassigned navigationManager, are logged so the cleanup
            // below still runs.
            navigationManager.navigationEnded()
            Log.d(TAG, "NavigationManager.navigationEnded() called")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to call navigationEnded: ${e.message}")
        }
        
        isNavigating = false

        // Stop the navigation animation
        (carMapContainer as? CarMapContainerMapLibre)?.stopNavigationAnimation()

        // Map overlays are removed before the destination fields are cleared.
        carMapContainer?.clearAlternateRoutes()

        // Clear time badges
        (carMapContainer as? CarMapContainerMapLibre)?.clearTimeMarkers()

        // Hide the destination marker
        carMapContainer?.hideDestinationMarker()
        alternateRoutes = emptyList()
        clearTrafficPOIs()
        destinationLatitude = null
        destinationLongitude = null
        
        // Reset ALL navigation state for fresh start on next route
        maneuvers = emptyList()
        currentManeuverIndex = 0
        distanceTraveledOnCurrentManeuver = 0.0
        lastLocationForDistance = null
        currentLegIndex = 0
        currentStepIndex = 0
        totalDistanceTraveled = 0.0
        routeStartTimeMillis = 0L
        totalRouteDurationSeconds = 0.0
        estimatedArrivalTimeMillis = 0L
        
        // Reset TTS announcement tracking
        lastAnnouncedManeuverIndex = -1
        lastAnnouncedDistance = -1
        
        // Notify mobile app that navigation stopped
        AndroidAutoChannel.notifyNavigationStopped()
        
        invalidate() // Refresh screen
    }

    /**
     * Apply a newly calculated route to the navigation state and the map.
     */
    private fun updateNavigationData(result: ValhallaRouteService.RouteResult) {
        Log.d(TAG, "updateNavigationData called - geometry: ${result.geometry?.length ?: "NULL"} chars, maneuvers: ${result.maneuvers.size}")

        // Initialize maneuver list from Valhalla (has proper turn types and distances)
        maneuvers = result.maneuvers
        // A new route always restarts at the first maneuver with no distance counted, dropping any
        // progress on the previous route.
        currentManeuverIndex = 0
        distanceTraveledOnCurrentManeuver = 0.0
        lastLocationForDistance = null
        
        // Reset TTS announcement tracking for new route
        lastAnnouncedManeuverIndex = -1
        lastAnnouncedDistance = -1

        // Set initial display from Valhalla's first maneuver
        if (maneuvers.isNotEmpty()) {
            // Index 0 was just set, so the display shows the route's first maneuver.
            updateCurrentManeuverDisplay()
        } else {
            // Fallback if no maneuvers
            currentStepText = "Head ${result.direction} on ${result.roadName ?: "the road"}"
            currentManeuverType = mapDirectionToManeuverType(result.direction)
            distanceRemaining = createDistanceSmart(result.distanceMeters)
        }

        // Time remaining from the route result
        timeRemaining = result.durationSeconds.toLong()

        // Reset distance tracking
        totalRouteDistanceMeters = result.distanceMeters
        totalDistanceRemainingMeters = result.distanceMeters
        fractionTraveled = 0.0
        totalDistanceTraveled = 0.0

        // Track route start time for ETA calculation
        routeStartTimeMillis = System.currentTimeMillis()
        totalRouteDurationSeconds = result.durationSeconds
        // For example, a start of 1,000,000 ms and a duration of 600.5 s give 1,000,000 + 600,500
        // = 1,600,500 ms.
        estimatedArrivalTimeMillis = routeStartTimeMillis + (result.durationSeconds * 1000).toLong()
        Log.d(TAG, "ETA set: ${java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(estimatedArrivalTimeMillis))}")

        // Announce the start of navigation
        announceNavigationStart(destinationAddress)

        // Draw route polyline on map
        result.geometry?.let { geometry ->
            Log.d(TAG, "Decoding geometry: ${geometry.take(50)}...")
            // A decode failure is logged here and does not undo the maneuver, time and distance
            // state already applied above.
            try {
                val points = decodePolyline(geometry)
                Log.d(TAG, "Decoded ${points.size} points, carMapContainer: ${carMapContainer != null}")
                // An empty decode leaves the map as it was and only logs a warning.
                if (points.isNotEmpty()) {
                    carMapContainer?.showRoute(points)
                    Log.d(TAG, "Route polyline shown with ${points.size} points")
                } else {
                    Log.w(TAG, "No route points decoded from geometry")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error decoding route polyline: ${e.message}", e)
            }
        } ?: Log.w(TAG, "No geometry in route result")
    }
    
}
