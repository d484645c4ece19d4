/*
 * Starts turn-by-turn guidance on a car-app screen when startNavigationFromFlutter is called with
 * a destination and an optional route polyline. The call records the destination, puts a MapLibre
 * map container into follow and auto-zoom mode, tells NavigationManager that navigation began, and
 * draws the route and destination marker. It then launches two main-thread coroutines: one
 * registers surfaceCallback once, and one computes a route with routeResult and passes it to
 * updateNavigationData. All of these steps share the screen's mutable fields, so they run on the
 * main dispatcher.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.navigation.NavigationManager
import androidx.lifecycle.DefaultLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NavigationScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    companion object {
        private const val TAG = "NavigationScreen"
    }

    /**
     * SupervisorJob keeps a failed child, such as a route calculation, from cancelling the
     * surface-callback registration or later launches, and Main keeps field writes and
     * invalidate() on the UI thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Car-mapscontainer
    private var carMapContainer: MapContainerInterface? = null

    private var isSelectingDestination = false
    private var destinationLatitude: Double? = null
    private var destinationLongitude: Double? = null
    /**
     * Holds "Destination" until startNavigationFromFlutter overwrites it with the caller's text.
     */
    private var destinationAddress: String? = "Destination"

    // Surface Callback Tracking
    private var isSurfaceCallbackRegistered = false

    /**
     * Only startNavigationFromFlutter sets this here, and always to true.
     */
    var isNavigating = false  // Prüft ob NavigationManager Navigation aktiv ist
    /**
     * The pair 0.0, 0.0 means there is no position fix yet, so route calculation falls back to the
     * route's first point.
     */
    var currentLatitude = 0.0
    var currentLongitude = 0.0
    private var currentStepText: String? = null
    private var maneuvers: List<ValhallaRouteService.RouteResult.Maneuver> = emptyList()
    private lateinit var navigationManager: NavigationManager

    // Auto-Follow State
    // Wird true wenn Navigation startet
    private var isFollowingUser = false

    /**
     * Each routeCoordinates pair is read as latitude first and longitude second. A null or empty
     * list draws no route and, without a position fix, cancels route calculation.
     */
    fun startNavigationFromFlutter(
        destination: String,
        latitude: Double,
        longitude: Double,
        routeCoordinates: List<Pair<Double, Double>>?,
        instructions: List<String>?                   // Turn-by-turn Anweisungen
    ) {
        Log.d(TAG, "startNavigationFromFlutter: $destination at $latitude, $longitude, ${routeCoordinates?.size ?: 0} coords, ${instructions?.size ?: 0} instructions")
        destinationAddress = destination
        destinationLatitude = latitude
        destinationLongitude = longitude

        isNavigating = true

        // Enable auto-centering + zoom
        isFollowingUser = true
        (carMapContainer as? CarMapContainerMapLibre)?.let {
            it.setFollowingUser(true)
            it.setAutoZoomEnabled(true)
        }

        isSelectingDestination = false  // Disable destination selection UI

        // Call NavigationManager.navigationStarted()
        try {
            navigationManager.navigationStarted()
            Log.d(TAG, "NavigationManager.navigationStarted() called from Flutter")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to call navigationStarted: ${e.message}")
        }

        // First instruction, or a default text
        currentStepText = instructions?.firstOrNull() ?: "Navigate to $destination"

        // Show route and destination marker on map
        if (!routeCoordinates.isNullOrEmpty()) {
            carMapContainer?.showRoute(routeCoordinates)
            Log.d(TAG, "Route shown with ${routeCoordinates.size} points from Flutter")
        }
        carMapContainer?.showDestinationMarker(latitude, longitude)

        // Redraws the template so currentStepText appears before the calculated route arrives.
        invalidate()

        // Register surface callback after a short delay
        if (!isSurfaceCallbackRegistered) {
            coroutineScope.launch {
                // Registration runs 500 ms later. On failure the flag stays false, so the next
                // start call tries again.
                delay(500)
                try {
                    carContext.getCarService(androidx.car.app.AppManager::class.java)
                        .setSurfaceCallback(surfaceCallback)
                    isSurfaceCallbackRegistered = true
                    Log.d(TAG, "Surface callback registered from Flutter navigation")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to register surface callback: ${e.message}")
                }
            }
        }

        // Start navigation animation
        (carMapContainer as? CarMapContainerMapLibre)?.startNavigationAnimation()

        // Calculate route data using Valhalla
        coroutineScope.launch {
            try {
                val startLat: Double
                val startLng: Double
                // For example, with no fix and the route [(48.1, 11.5), …], the start becomes
                // 48.1, 11.5.
                if (currentLatitude == 0.0 && currentLongitude == 0.0) {
                    if (routeCoordinates.isNullOrEmpty()) {
                        Log.w(TAG, "No location available for route calculation")
                        return@launch
                    }
                    // If no location yet, use first coordinate of Flutter's route as start
                    startLat = routeCoordinates.first().first
                    startLng = routeCoordinates.first().second
                    Log.d(TAG, "Using route start as current location: $startLat, $startLng")
                } else {
                    startLat = currentLatitude
                    startLng = currentLongitude
                }

                // The blocking routeResult call runs on IO. Execution then resumes on Main, so
                // updateNavigationData and invalidate() touch screen state on the UI thread.
                val result = withContext(Dispatchers.IO) {
                    routeResult(startLat, startLng, latitude, longitude)
                }

                if (result != null) {
                    updateNavigationData(result.mainRoute)
                    Log.d(TAG, "Route calculated from Flutter navigation: ${maneuvers.size} maneuvers, distance=${result.mainRoute.distanceMeters}m")
                    invalidate() // Force UI update with new data
                } else {
                    Log.w(TAG, "Route calculation returned null for Flutter navigation")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Route calculation failed for Flutter navigation: ${e.message}")
            }
        }
    }

}
