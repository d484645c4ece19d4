/*
 * Drives the in-car navigation screen: it keeps the current step, distance, time and maneuver, and
 * redraws through invalidate() when they change. On start it wires the car host's
 * NavigationManager so a stop request ends navigation and an auto-drive request runs a route
 * simulation in a coroutine. The main-thread scope also hides the trip-rewards notice after a
 * delay, and it is cancelled on destroy together with the simulation, speech and map cleanup.
 * Bearing pairs map to Maneuver turn types, and encoded polylines decode to latitude/longitude
 * pairs in the companion object.
 */
package org.alvavik.alvavik.auto

import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.annotations.ExperimentalCarApi
import androidx.car.app.model.Distance
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.Maneuver
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// Excerpt: the final part of the NavigationScreen class. It holds the navigation
// state, lifecycle handling, the route simulation and trip-reward notices, the
// bearing-to-maneuver mapping, and the POI and snapped-position value types.
// Members used here but declared in other parts of the class:
//   private fun stopNavigation()
//   private fun createDistanceSmart(meters: Double): Distance
//   private fun mapDirectionToManeuverType(direction: String): String
//   private fun initializeMapRendering()
@OptIn(ExperimentalCarApi::class)
class NavigationScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {
    
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Main keeps
     * state writes and invalidate() on the main thread; once onDestroy cancels it, later launches
     * never run.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    // Navigation state
    private var currentStepText: String? = null
    /**
     * Null until the first update; when it is replaced depends on totalDistanceTraveled and
     * maneuvers.
     */
    private var distanceRemaining: Distance? = null
    private var timeRemaining: Long = 0L
    private var currentManeuverType: String? = null
    /**
     * When non-empty and some distance has been travelled, updateNavigationContext keeps
     * distanceRemaining unchanged.
     */
    private var maneuvers: List<ValhallaRouteService.RouteResult.Maneuver> = emptyList()
    /**
     * Starts true, so updates redraw and a simulation may start from the first call.
     */
    private var isNavigating = true
    private var isSimulationMode = false
    
    // Trip rewards notification
    private var showTripRewards = false
    /**
     * Filled by showTripRewardsNotification and shown while showTripRewards is true.
     */
    private var tripRewardsXpEarned = 0.0
    private var tripRewardsVaultEarnings = 0.0
    private var tripRewardsSptEarnings = 0.0
    private var totalDistanceTraveled = 0.0
    
    // Navigation manager
    private lateinit var navigationManager: NavigationManager
    
    // TTS Guidance
    private var tts: TextToSpeech? = null
    /**
     * Reset with tts in onDestroy so nothing speaks through a shut-down engine.
     */
    private var isTtsReady = false
    
    // Map rendering components
    private var carMapRenderer: CarMapRenderer? = null
    /**
     * The simulation and the animation cleanup only act when this is a CarMapContainerMapLibre.
     */
    private var carMapContainer: MapContainerInterface? = null
    
    // Simulation job
    private var simulationJob: kotlinx.coroutines.Job? = null
    

    

    
    /**
     * Updates the navigation state and invalidates the screen to trigger re-render.
     */
    fun updateNavigationContext(
        stepText: String,
        distanceMeters: Double,
        durationSeconds: Double,
        maneuverType: String
    ) {
        currentStepText = stepText
        // The distance from the caller is taken only before any travel is counted or when no
        // maneuver list is loaded; otherwise the existing value stays.
        if (totalDistanceTraveled <= 0.0 || maneuvers.isEmpty()) {
             distanceRemaining = createDistanceSmart(distanceMeters)
        }
        // Fractions are truncated, so 59.9 seconds becomes 59.
        timeRemaining = durationSeconds.toLong()
        currentManeuverType = mapDirectionToManeuverType(maneuverType)
        // While not navigating the state still updates but nothing is redrawn.
        if (isNavigating) {
            invalidate()
        }
    }
    
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        Log.d("NavigationScreen", "onCreate: NavigationScreen created")
    }
    
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        Log.d("NavigationScreen", "onStart: NavigationScreen started")
        
        // Fetched here, not in the constructor; any use of navigationManager before onStart throws
        // UninitializedPropertyAccessException.
        navigationManager = carContext.getCarService(NavigationManager::class.java)
        
        navigationManager.setNavigationManagerCallback(object : NavigationManagerCallback {
            override fun onStopNavigation() {
                Log.d("NavigationScreen", "NavigationManager: onStopNavigation callback")
                stopNavigation()
            }
            
            // The flag is set even when startSimulation then returns early for lack of route
            // points.
            override fun onAutoDriveEnabled() {
                Log.d("NavigationScreen", "NavigationManager: onAutoDriveEnabled callback — starting simulation")
                isSimulationMode = true
                startSimulation()
            }
        })
        
        Log.d("NavigationScreen", "NavigationManager initialized")
        // Runs after the callback is registered, so the host can reach stop and auto-drive as soon
        // as rendering starts.
        initializeMapRendering()
        
        Log.d("NavigationScreen", "Surface callback will be registered when NavigationTemplate is displayed")
    }
    
    /**
     * Starts the route simulation animation.
     * Called when AutoDrive is enabled.
     * Route points are obtained from the map container.
     */
    private fun startSimulation() {
        // A late auto-drive callback after navigation ended must not restart movement.
        if (!isNavigating) {
            Log.d("NavigationScreen", "Simulation requested but not navigating — ignoring")
            return
        }
        
        // Get route points from the container
        val mapLibre = carMapContainer as? CarMapContainerMapLibre
        // Null when the container is missing or of another type, which the check below treats as
        // no route.
        val routePoints = mapLibre?.getRoutePoints()
        
        // A route needs at least two points to have a segment to travel.
        if (routePoints == null || routePoints.size < 2) {
            Log.w("NavigationScreen", "No route points available for simulation")
            return
        }
        
        Log.d("NavigationScreen", "Starting simulation with ${routePoints.size} route points")
        
        // Stop any existing simulation
        stopSimulation()
        
        // Start simulation in a coroutine
        simulationJob = coroutineScope.launch {
            // The screen itself is passed in, so the routine runs on the main-thread scope and is
            // cancelled with simulationJob or with the scope.
            startSimulationRoutine(routePoints, this@NavigationScreen)
        }
    }
    
    /**
     * Stops the current simulation.
     */
    private fun stopSimulation() {
        // Cancellation is cooperative; clearing the reference lets a later start launch a fresh
        // job.
        simulationJob?.cancel()
        simulationJob = null
    }
    
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        Log.d("NavigationScreen", "onStop: NavigationScreen stopped")
    }
    
    override fun onDestroy(owner: LifecycleOwner) {

        // Simulation is stopped before the scope is cancelled, then the animation, speech and map
        // objects are released so none outlive the screen.
        super.onDestroy(owner)
        Log.d("NavigationScreen", "onDestroy: NavigationScreen destroyed")
        
        // Cancel simulation
        stopSimulation()
        isSimulationMode = false
        
        // Cancel coroutine scope
        coroutineScope.cancel()
        
        // Stop animation
        (carMapContainer as? CarMapContainerMapLibre)?.stopNavigationAnimation()
        
        // Cleanup TTS
        tts?.stop()
        // stop() halts current speech first; shutdown() releases the engine, after which it is
        // dropped.
        tts?.shutdown()
        tts = null
        isTtsReady = false
        
        // Cleanup map rendering
        carMapRenderer?.cleanup()
        (carMapContainer as? CarMapContainerMapLibre)?.cleanup()
        // Cleared after cleanup so no later call reaches released map objects.
        carMapContainer = null
        carMapRenderer = null
    }
    
    /**
     * Shows trip rewards notification in the navigation HUD.
     */
    fun showTripRewardsNotification(totalXp: Double, xpEarned: Double, vaultEarnings: Double, totalSptEarnings: Double) {
        // totalXp is only logged; it is not stored for display.
        Log.d("NavigationScreen", "showTripRewardsNotification: XP: $totalXp, Earned: $xpEarned, Vault: $vaultEarnings, SPT: $totalSptEarnings")
        
        tripRewardsXpEarned = xpEarned
        tripRewardsVaultEarnings = vaultEarnings
        tripRewardsSptEarnings = totalSptEarnings
        showTripRewards = true
        // Redraws at once so the notice appears without waiting for the next navigation update.
        invalidate()
        
        // Hide after 10 seconds
        coroutineScope.launch {
            // 10000 ms; each call starts its own timer, and whichever timer ends first clears the
            // flag for all.
            kotlinx.coroutines.delay(10000)
            showTripRewards = false
            invalidate()
        }
    }
    
    /**
     * Determines the maneuver type based on the turn angle.
     * Returns one of the Maneuver.TYPE_* constants.
     */
    private fun getManeuverTypeFromBearing(bearingBefore: Double, bearingAfter: Double): Int {
        // Signed turn angle: positive turns right, negative turns left.
        var diff = bearingAfter - bearingBefore
        // Normalize to -180 to 180
        while (diff > 180) diff -= 360
        // Example: before 350, after 20 gives -330, which becomes 30, a slight right; exactly 180
        // and -180 are left as they are.
        while (diff < -180) diff += 360
        
        // Both ends of the straight band are included, so 15 is straight and 15.1 is a slight
        // right.
        return when {
            // Straight: -15 to 15 degrees
            diff >= -15 && diff <= 15 -> Maneuver.TYPE_STRAIGHT
            
            // Slight turn: 15 to 45 degrees
            diff > 15 && diff <= 45 -> Maneuver.TYPE_TURN_SLIGHT_RIGHT
            // Example: before 90, after 60 gives -30, a slight left.
            diff >= -45 && diff < -15 -> Maneuver.TYPE_TURN_SLIGHT_LEFT
            
            // Normal turn: 45 to 120 degrees
            diff > 45 && diff <= 120 -> Maneuver.TYPE_TURN_NORMAL_RIGHT
            // Example: before 0, after 270 gives 270, normalized to -90, a normal left.
            diff >= -120 && diff < -45 -> Maneuver.TYPE_TURN_NORMAL_LEFT
            
            // Sharp turn: 120 to 150 degrees
            diff > 120 && diff <= 150 -> Maneuver.TYPE_TURN_SHARP_RIGHT
            // Example: before 0, after 135 gives 135, a sharp right.
            diff >= -150 && diff < -120 -> Maneuver.TYPE_TURN_SHARP_LEFT
            
            // U-turn: > 150 or < -150 degrees
            diff > 150 -> Maneuver.TYPE_U_TURN_RIGHT
            // -180 lands here and 180 lands in the branch above; a NaN bearing skips both loops
            // and falls to the else branch as straight.
            diff < -150 -> Maneuver.TYPE_U_TURN_LEFT
            
            else -> Maneuver.TYPE_STRAIGHT
        }
    }

    /**
     * Companion members need no screen instance, so route geometry can be decoded before a screen
     * exists.
     */
    companion object {
        /**
         * Decodes an encoded polyline (default precision 6) to a list of Lat/Lng pairs.
         */
        fun decodePolyline(encoded: String, precision: Int = 6): List<Pair<Double, Double>> {
            // An empty string gives an empty list; a string that ends inside a value runs past its
            // end and throws.
            val poly = ArrayList<Pair<Double, Double>>()
            var index = 0
            val len = encoded.length
            
            var lat = 0
            var lng = 0
            
            // Precision 6 divides by 1,000,000 and precision 5 by 100,000.
            val factor = Math.pow(10.0, precision.toDouble())
            
            while (index < len) {
                var shift = 0
                var result = 0
                
                // Lat
                while (true) {
                    // Each character minus 63 holds five data bits in its low bits and a
                    // continuation flag in bit 0x20.
                    val b = encoded[index++].code - 63
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                    // A chunk below 0x20 ends the current value.
                    if (b < 0x20) break
                }
                // The low bit carries the sign; when it is set the shifted value is inverted, and
                // the result is added to the previous latitude as a delta.
                lat += if (result and 1 != 0) (result shr 1).inv() else (result shr 1)
                
                shift = 0
                result = 0
                
                // Lng
                while (true) {
                    val b = encoded[index++].code - 63
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                    if (b < 0x20) break
                }
                // The longitude is decoded the same way, so values must always come in
                // latitude-longitude pairs.
                lng += if (result and 1 != 0) (result shr 1).inv() else (result shr 1)
                
                // Running integer sums are scaled once per point; a sum of 52520008 at precision 6
                // gives 52.520008.
                poly.add(Pair(lat / factor, lng / factor))
            }
            
            return poly
        }
    }

    /**
     * Internal: A POI that lies close to the active route.
     */
    private data class POIOnRoute(
        val poi: CarMapContainerMapLibre.TrafficPOI,
        val distanceAlongRoute: Double,
        val distanceToRoute: Double,
        val segmentIndex: Int
    )

    /**
     * Result of snapping a GPS position to the route line.
     */
    data class SnappedPosition(
        val originalLat: Double,
        val originalLng: Double,
        val snappedLat: Double,
        val snappedLng: Double,
        val wasSnapped: Boolean,
        val distanceToRoute: Double
    )
}
