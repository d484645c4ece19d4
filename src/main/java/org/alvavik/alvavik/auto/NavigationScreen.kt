/*
 * Hosts the Android Auto navigation screen: it owns the car map container and renderer, the
 * navigation, voice, alert and route state, and a main-thread coroutine scope. Surface events from
 * the car host pass through surfaceCallback to the renderer, and touch gestures become pan, zoom
 * or destination picks on the map container. Setters called from outside replace the unit, voice,
 * alert and theme settings in place. Theme changes always follow the host's dark mode: the style
 * URL is picked from the two constants, pushed to whichever container type is live, and then the
 * screen is invalidated so the host redraws it.
 *
 * Drives a car-screen navigation view. It picks which template to show from a set of mode flags
 * and turns speed and route-progress updates into spoken alerts through a TextToSpeech engine.
 * Position snapping and user POI reports go to the map container only when it is the MapLibre
 * implementation. Speed flows from updateSpeed through checkSpeedViolation to triggerSpeedAlert,
 * and maneuver progress flows from checkVoiceAnnouncement to announceManeuver and the formatting
 * helpers. All speech passes through speak, which checks both mute settings and TTS readiness, so
 * nothing is heard until initializeTts's callback has succeeded.
 *
 * Builds the car-screen templates for a navigation app from a set of mutable mode flags: map
 * browsing, destination list, phone-only message, trip rewards summary and route progress text.
 * Click handlers and the public entry points change those flags or text fields and then call
 * invalidate(), so the car host asks the screen for a fresh template that reflects the new state.
 * Route calculation runs on a Main-dispatcher coroutine scope: the routing request moves to the IO
 * dispatcher and the result is applied back on Main. The current position is kept as a
 * latitude/longitude pair, and a 0.0/0.0 pair is read as "no location yet", which defers routing
 * until a position is known.
 *
 * Builds the Android Auto screens for choosing a destination and for turn-by-turn guidance. The
 * turn-by-turn data comes from a list of route maneuvers and a current step index. Mutable fields
 * hold the current step, distances, ETA, traffic delay and map position. The template builders
 * read those fields each time they run. While navigating, createNavigationTemplate calls
 * updateTripInfo, which pushes a Trip to NavigationManager and then forwards progress to Flutter
 * through AndroidAutoChannel. Both the maneuver shown as the current step and its preview are read
 * at offsets one and two past currentStepIndex. Because navigationManager is lateinit, it must be
 * assigned before any trip update runs.
 *
 * A car-app screen that switches between browsing and destination-selection modes, turns maneuver
 * type strings into numeric codes and codes into drawable icons, and starts navigation to the map
 * center when a selection is confirmed. Entering selection mode sets the selection flag,
 * initializes map rendering, refreshes the template, and then registers a surface callback in a
 * main-thread coroutine. Confirming reads the center coordinates, starts navigation and then
 * leaves selection mode, which restores browsing mode and hides the crosshair. The registration
 * flag is the state shared between the entry path and the coroutine.
 *
 * Starts turn-by-turn guidance on a car-app screen when startNavigationFromFlutter is called with
 * a destination and an optional route polyline. The call records the destination, puts a MapLibre
 * map container into follow and auto-zoom mode, tells NavigationManager that navigation began, and
 * draws the route and destination marker. It then launches two main-thread coroutines: one
 * registers surfaceCallback once, and one computes a route with requestFlutterRoute and passes it to
 * updateNavigationData. All of these steps share the screen's mutable fields, so they run on the
 * main dispatcher.
 *
 * Runs turn-by-turn navigation on the car screen: starting navigation to a point turns on map
 * follow mode, tells the car host's NavigationManager, and registers the surface callback after a
 * delay. It then computes a route off the main thread and passes it to updateNavigationData and
 * the map container. stopNavigation reverses all of this and resets every progress field so the
 * next route starts fresh. All mutable fields are read and written on the main dispatcher.
 * navigationManager is lateinit and is assigned, with its callback, when the screen is built, so it
 * is set before a route is started.
 *
 * Holds the state of a turn-by-turn navigation screen for the car display and turns route
 * maneuvers into what the bottom bar shows: the instruction text, the road, the maneuver type and
 * the distance to the next turn. Route progress comes from distances traveled, while the step
 * index picks which maneuver is current and which is shown next. Distances are formatted in feet
 * and miles or in meters and kilometers, following the unit flag. When the map container reports
 * the car is off route, a new route is fetched on an IO thread and applied on the main thread,
 * after which the screen is invalidated.
 *
 * Drives the Android Auto navigation screen from incoming location fixes. Each updateLocation call
 * checks for arrival, starts a route that was waiting for a first fix, advances maneuvers, runs
 * POI proximity alerts and moves the map marker. showTrafficPOIs stores traffic POIs and keeps a
 * copy filtered to the route and sorted along it; updateLocation uses that copy when it is
 * non-empty and the full list otherwise. Live alerts go out through the car AppManager and are
 * tracked by the active POI, its alert id and the set of POI ids already alerted, all of which
 * clearTrafficPOIs resets. showPoiAlert is a separate one-shot path, throttled by a cooldown on
 * the last alert type.
 *
 * Drives a car-screen navigation view built on the androidx.car.app Screen, turning location fixes
 * into route progress and hazard alerts. Each fix is projected onto the route geometry when the
 * map container supports it. That position sets the current step and maneuver, and finds the
 * nearest traffic POI within 3 km ahead. If there is no projection, progress falls back to summing
 * the distance between successive fixes. Alert state (active POI, its id, last refresh time,
 * already-alerted ids) is shared by the show, refresh and dismiss paths. The maneuvers list must
 * be assigned before any progress update runs.
 *
 * Drives the in-car navigation screen: it keeps the current step, distance, time and maneuver, and
 * redraws through invalidate() when they change. When built it wires the car host's
 * NavigationManager so a stop request ends navigation and an auto-drive request runs a route
 * simulation in a coroutine. The main-thread scope also hides the trip-rewards notice after a
 * delay, and it is cancelled on destroy together with the simulation, speech and map cleanup.
 * Bearing pairs map to Maneuver turn types, and encoded polylines decode to latitude/longitude
 * pairs in the companion object.
 */
package org.alvavik.alvavik.auto

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.annotations.ExperimentalCarApi
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Alert
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarText
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.alvavik.alvavik.R

/**
 * Car Navigation Screen
 *
 * This screen displays a map with navigation guidance on Android Auto.
 * Features:
 * - Map browsing mode
 * - Navigation mode with turn-by-turn guidance
 * - Voice guidance via Android TTS
 *
 * ## Position Snapping
 *
 * [getSnappedPosition] snaps the current position to the nearest point on the active route.
 *
 * A car Screen that is also a lifecycle observer. The methods here only read and write its private
 * fields, so every displayed value reflects whatever those fields hold when a template is rebuilt.
 *
 * Also a DefaultLifecycleObserver, so it can receive lifecycle callbacks as well as being a
 * screen; it calls invalidate() after progress or traffic changes so the host rebuilds its
 * template.
 */
@OptIn(ExperimentalCarApi::class)
class NavigationScreen(carContext: CarContext) :
    Screen(carContext), DefaultLifecycleObserver {

    /**
     * Companion members need no screen instance, so route geometry can be decoded before a screen
     * exists.
     */
    companion object {
        private const val TAG = "NavigationScreen"

        /**
         * Private compile-time flags and sizes that set how the car map is built.
         */
        private const val USE_ALVAVIK = true
        private const val SURFACE_WIDTH = 1920
        private const val SURFACE_HEIGHT = 1080

        // ===== MAP STYLE URLS =====
        // Dark style (for night/dark mode)
        const val DARK_STYLE_URL = "https://gateway.maps.example/styles/?fileName=<STYLE_OWNER_ID>/Darkmode app (don't touch).json&token=<MAP_STYLE_TOKEN>"
        // Light style (for day/light mode)
        const val LIGHT_STYLE_URL = "https://cdn.maps.example/Images/Images_speed.json"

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

    // Follows the host's dark/light mode
    private var isDarkTheme: Boolean = carContext.isDarkMode
    /**
     * Computed once from isDarkTheme, so it must stay declared after that field; later switches go
     * only through setMapTheme, which rewrites both fields together.
     */
    private var currentMapStyleUrl: String = if (isDarkTheme) DARK_STYLE_URL else LIGHT_STYLE_URL

    // Car map container (MapLibre or simple renderer)
    /**
     * The simulation and the animation cleanup only act when this is a CarMapContainerMapLibre.
     */
    private var carMapContainer: MapContainerInterface? = null
    /**
     * Null until a map is built; every surface event below uses a safe call, so events that arrive
     * before then are dropped without error.
     */
    private var carMapRenderer: CarMapRenderer? = null

    // Main-thread coroutine scope
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Main keeps
     * state writes and invalidate() on the main thread; once onDestroy cancels it, later launches
     * never run.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * tts stays null until initialization has produced an engine, and every use goes through a
     * safe call.
     */
    private var tts: TextToSpeech? = null
    /**
     * Set true only inside the init callback, after the language and voice parameters are applied;
     * speak refuses to talk until then.
     */
    private var isTtsReady = false
    private var isVoiceMuted = false
    /**
     * Raised together with the two pending coordinates below when a destination arrives before any
     * location; calculateAndShowRoute only sets it and never clears it.
     */
    private var hasPendingRoute = false
    private var destinationLatitude: Double? = null
    private var destinationLongitude: Double? = null
    /**
     * Sent with the route points in showRouteWithTrafficSegments, so it labels each route handed
     * over for caching.
     */
    private var destinationAddress: String = "Destination"
    /**
     * Readable from outside but written only inside this class; 0.0 until a real position is
     * stored.
     */
    var currentLatitude: Double = 0.0
        private set
    var currentLongitude: Double = 0.0
        private set
    /**
     * Shared by both progress paths: the geometry path sets it equal to currentStepIndex, and the
     * fallback path increments it one maneuver at a time.
     */
    private var currentManeuverIndex: Int = 0
    /**
     * Guards stopNavigation, which does nothing while this is false.
     */
    internal var isNavigating = false
    /**
     * Mode flags read by onGetTemplate, which checks them in a fixed priority: trip rewards,
     * mobile mode, destination selection, navigation, then browsing. A true flag earlier in that
     * order hides every later one.
     */
    private var isMobileMode = false
    private var isPanMode = false

    // Trip rewards
    private var showTripRewards = false
    /**
     * Raw totals shown by createTripRewardsTemplate while showTripRewards is true; XP is shown
     * truncated and the two earnings are shown to two decimals.
     */
    private var tripRewardsXpEarned: Double = 0.0
    private var tripRewardsSptEarnings: Double = 0.0
    private var tripRewardsVaultEarnings: Double = 0.0

    // GPS simulation
    internal var isSimulationMode = false
    private var simulationJob: Job? = null
    internal val routeService = ValhallaRouteService()
    private var currentLegIndex = 0
    private var currentStepIndex = 0
    private var currentSpeedMps: Float = 0f
    private var distanceTraveledOnCurrentManeuver: Double = 0.0
    private var fractionTraveled: Double = 0.0
    private var totalRouteDurationSeconds: Double = 0.0
    private var totalRouteDistanceMeters: Double = 0.0
    private var isInBrowsingMode = true  // Start in browsing mode
    private var voiceEnabledFromFlutter = true  // Voice setting from Flutter settings
    private var ttsLanguage: String = Locale.getDefault().toLanguageTag()
    private var useMiles = false  // Distance unit setting from Flutter settings

    // Alert settings
    private var mobileSpeedCamerasEnabled = true
    private var fixedSpeedCamerasEnabled = true
    private var roadAccidentsEnabled = true
    private var hazardsEnabled = true
    private var badWeatherEnabled = true

    // Route display state
    /**
     * Progress or error text for the route; set to messages such as "Calculating route..." or
     * "Error: <message>" before each invalidate().
     */
    private var currentStepText: String = "Calculating route..."
    private var currentStepRoadName: String = "Calculating route..."
    /**
     * Starts at zero metres rather than null, so the display state always has a Distance value to
     * show.
     */
    private var distanceRemaining: Distance = Distance.create(0.0, Distance.UNIT_METERS)
    /**
     * Held in seconds. The fallback ETA in updateTripInfo multiplies it by 1000 to get
     * milliseconds.
     */
    private var timeRemaining: Long = 0L
    /**
     * This raw type string drives the roundabout check and the fallback maneuver mapping, and it
     * is also sent to Flutter.
     */
    private var currentManeuverType: String = "straight"
    private var currentRoadName: String? = null
    private var totalDistanceRemainingMeters: Double = 0.0
    /**
     * Compared against 60 and 180 seconds to choose the remaining-time color.
     */
    private var trafficDelaySeconds: Int = 0
    /**
     * A value of 0 means no ETA is known. The template then skips its travel estimate, while
     * updateTripInfo falls back to now plus timeRemaining.
     */
    private var estimatedArrivalTimeMillis: Long = 0L

    // Speed indicator state
    private var currentSpeedKph: Double = 0.0
    /**
     * Null means no known limit, and checkSpeedViolation then returns without changing any alert
     * state.
     */
    private var currentSpeedLimitKph: Int? = null
    private var currentSpeedLimitMph: Int? = null
    /**
     * Latch that separates the first alert of a speeding episode from cooldown repeats.
     */
    private var isSpeeding: Boolean = false

    // Live metrics
    /**
     * Overwritten with the projected distance along the route on every geometry-based update
     * rather than accumulated.
     */
    private var totalDistanceTraveled: Double = 0.0
    /**
     * Null until the first fix reaches the fallback path, so that first fix only seeds it and adds
     * no distance.
     */
    private var lastLocationForDistance: Pair<Double, Double>? = null
    private var routeStartTimeMillis: Long = 0L  // When navigation started

    // Map center state (for panning and follow mode)
    private var centerLatitude: Double = 51.463839  // Default to Eindhoven, Netherlands
    private var centerLongitude: Double = 5.467758
    private var isFollowingUser: Boolean = true  // Auto-follow user location
    /**
     * Holds a millisecond timestamp of the last alert-distance refresh, compared against
     * ALERT_UPDATE_INTERVAL_MS to throttle updates.
     */
    private var lastAlertDistanceUpdate: Long = 0L  // Throttle alert distance updates

    // Route data
    private var alternateRoutes: List<List<Pair<Double, Double>>> = emptyList()
    /**
     * Ordered route maneuvers; checkVoiceAnnouncement treats the entry after currentStepIndex as
     * the one being approached.
     */
    private var maneuvers: List<ValhallaRouteService.RouteResult.Maneuver> = emptyList()

    // Navigation thresholds
    // Step progress threshold: advance when progress reaches 75%
    private val STEP_ADVANCE_THRESHOLD = 0.75
    private val ARRIVAL_DISTANCE_THRESHOLD = 50.0  // meters

    // Current transport mode
    /**
     * Routing profile sent with each route request; the first row of the place list cycles it.
     */
    internal var currentTransportationMode: ValhallaRouteService.TransportationMode = ValhallaRouteService.TransportationMode.AUTO

    // Destination selection mode
    private var isSelectingDestination = false

    // Pending destination
    private var pendingDestinationLat: Double = 0.0
    private var pendingDestinationLng: Double = 0.0

    // Navigation manager for Android Auto integration
    private lateinit var navigationManager: NavigationManager
    /**
     * Keeps later navigation starts from registering the surface callback again.
     */
    private var isSurfaceCallbackRegistered = false

    // Voice announcements
    private var lastAnnouncedManeuverIndex: Int = -1
    /**
     * -1 means nothing has been announced yet for the current route. It is reset whenever a route
     * is applied or navigation stops.
     */
    private var lastAnnouncedDistance: Int = -1
    private val VOICE_THRESHOLD_FAR = 500      // 500m
    private val VOICE_THRESHOLD_MEDIUM = 200   // 200m
    private val VOICE_THRESHOLD_NEAR = 100     // 100m
    private val VOICE_THRESHOLD_NOW = 30       // 30m

    // Speed limit voice alert state
    private var lastSpeedAlertTime: Long = 0L
    private val SPEED_TOLERANCE_KPH = 30.0
    private val SPEED_ALERT_COOLDOWN_MS = 5000L  // Prevent spam

    // Surface callback for map rendering and touch/gesture support
    private val surfaceCallback: SurfaceCallback

    // ===== POI ALERT STATE =====
    /**
     * Holds only the single most recent type, so alerts of alternating types (A, B, A) are never
     * held back by the cooldown.
     */
    private var lastPoiAlertType: String? = null
    private var lastPoiAlertTimeMs: Long = 0L
    private val POI_ALERT_COOLDOWN_MS = 5000L  // 5 second cooldown between alerts
    /**
     * Starts at 0, a counter for alert ids.
     */
    private var alertIdCounter = 0

    // ===== POI ALERT TRACKING =====
    private var trafficPOIs: List<CarMapContainerMapLibre.TrafficPOI> = emptyList()
    /**
     * Reset to 0 whenever the active alert is dismissed.
     */
    private var activeAlertId: Int = 0 // ID of the currently active AlertCallback alert
    private var activeAlertPOI: CarMapContainerMapLibre.TrafficPOI? = null
    /**
     * Set of POI keys already alerted; as a set, adding the same key twice has no effect.
     */
    private val alertedPOIs = mutableSetOf<String>()
    // Key distance thresholds
    private val POI_ALERT_DISTANCE_METERS = 3000.0  // Show alert when POI is within 3km
    /**
     * A POI less than 50 m ahead counts as passed, so its alert is cleared just before the vehicle
     * reaches it rather than after.
     */
    private val POI_PASSED_DISTANCE_METERS = 50.0   // Consider POI passed when within 50m
    /**
     * Limits how often the same alert is rebuilt while its distance counts down; it does not limit
     * the proximity checks themselves.
     */
    private val ALERT_UPDATE_INTERVAL_MS = 2000L    // Update alert distance every 2 seconds

    // Route-filtered POIs
    private var poisOnRoute: List<POIOnRoute> = emptyList()
    private val ROUTE_PROXIMITY_THRESHOLD_METERS = 500.0  // Accept POIs within 500m of route

    /**
     * Registers this screen as an observer of its own lifecycle, so the DefaultLifecycleObserver
     * callbacks fire as the host starts, stops and destroys the screen.
     */
    init {
        lifecycle.addObserver(this)
        // Initialize TTS
        initializeTts()

        // Fetched here in the constructor, so navigation that starts before onStart (an intent the
        // session hands on) already reaches the host's NavigationManager.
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

        // surfaceCallback is a val with no initializer, so it must be assigned exactly once here.
        // Its methods read the screen's fields when called, not when built.
        surfaceCallback = object : SurfaceCallback {
            override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
                Log.d(TAG, "Surface available for map rendering")
                carMapRenderer?.onSurfaceAvailable(surfaceContainer)
            }

            override fun onVisibleAreaChanged(visibleArea: Rect) {
                carMapRenderer?.onVisibleAreaChanged(visibleArea)
            }

            override fun onStableAreaChanged(stableArea: Rect) {
                carMapRenderer?.onStableAreaChanged(stableArea)
            }

            override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
                Log.d(TAG, "Surface destroyed")
                carMapRenderer?.onSurfaceDestroyed(surfaceContainer)
            }

            // Handle scroll/pan gestures - map scrolls in the opposite direction of finger movement
            override fun onScroll(distanceX: Float, distanceY: Float) {
                // Scroll distances are in pixels. Each pixel moves the map by 0.00005 degrees, and
                // the latitude sign is flipped because screen y grows downward. For example,
                // distanceY=100 and distanceX=100 give latDelta=-0.005 and lngDelta=0.005.
                Log.d(TAG, "onScroll: distanceX=$distanceX, distanceY=$distanceY")
                // Disable follow mode when user manually pans
                if (isFollowingUser && isNavigating) {
                    // Follow mode is only switched off while navigating; when browsing, a pan
                    // moves the map but leaves isFollowingUser as it was. The cast call keeps the
                    // MapLibre container in step, and other container types skip it.
                    isFollowingUser = false
                    (carMapContainer as? CarMapContainerMapLibre)?.isFollowingUser = false
                    Log.d(TAG, "Follow mode disabled due to manual pan")
                }
                // Convert pixel scroll to lat/lng panning
                val latDelta = -distanceY * 0.00005
                val lngDelta = distanceX * 0.00005
                carMapContainer?.pan(latDelta, lngDelta)
            }

            // Handle pinch-to-zoom gesture
            override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
                Log.d(TAG, "onScale: focusX=$focusX, focusY=$focusY, scaleFactor=$scaleFactor")
                // The band from 0.98 to 1.02 is a dead zone, so small finger jitter causes no
                // zoom. A factor of 1.05 zooms in one step and 0.95 zooms out one step, however
                // large the factor is.
                if (scaleFactor > 1.02f) {
                    carMapContainer?.zoomIn()
                } else if (scaleFactor < 0.98f) {
                    carMapContainer?.zoomOut()
                }
            }

            // Handle fling gestures (fast swipes)
            override fun onFling(velocityX: Float, velocityY: Float) {
                Log.d(TAG, "onFling: velocityX=$velocityX, velocityY=$velocityY")
                // Use velocity for panning - higher velocity = more panning
                val latDelta = -velocityY * 0.000005
                val lngDelta = velocityX * 0.000005
                carMapContainer?.pan(latDelta, lngDelta)
            }

            // Handle single tap gesture
            override fun onClick(x: Float, y: Float) {
                Log.d(TAG, "onClick: x=$x, y=$y")
                // If in destination selection mode, select the center of the map as destination
                if (isSelectingDestination) {
                    val centerLat = carMapContainer?.getCenterLatitude() ?: return
                    val centerLng = carMapContainer?.getCenterLongitude() ?: return
                    Log.d(TAG, "Destination selected at: $centerLat, $centerLng")
                    // The mode is cleared before routing starts, so a second tap during route
                    // calculation does not start another route.
                    isSelectingDestination = false
                    calculateAndShowRoute(centerLat, centerLng)
                }
            }
        }
    }

    /**
     * Set the distance unit (miles or kilometers)
     */
    fun setUseMiles(value: Boolean) {
        // Only stores the flag; values already on screen change only when they are computed again.
        useMiles = value
        Log.d(TAG, "Distance unit set to: ${if (value) "miles" else "kilometers"}")
    }

    /**
     * Update voice settings and apply the language to TTS
     */
    fun setVoiceSettings(enabled: Boolean, language: String) {
        // The language tag is stored even when tts is null. Locale.forLanguageTag turns a tag such
        // as "en-US" into a Locale; the engine's answer on whether the language is supported is
        // not checked.
        voiceEnabledFromFlutter = enabled
        ttsLanguage = language
        Log.d(TAG, "Voice settings updated: enabled=$enabled, language=$language")
        tts?.setLanguage(Locale.forLanguageTag(language))
    }

    /**
     * Update which alert types are enabled
     */
    fun setAlertSettings(
        mobileSpeedCameras: Boolean,
        fixedSpeedCameras: Boolean,
        roadAccidents: Boolean,
        hazards: Boolean,
        badWeather: Boolean
    ) {
        // All five flags are replaced together; shouldShowPoiAlert reads them each time it is
        // called.
        mobileSpeedCamerasEnabled = mobileSpeedCameras
        fixedSpeedCamerasEnabled = fixedSpeedCameras
        roadAccidentsEnabled = roadAccidents
        hazardsEnabled = hazards
        badWeatherEnabled = badWeather
        Log.d(
            TAG,
            "Alert settings updated: mobile=$mobileSpeedCameras, fixed=$fixedSpeedCameras, accidents=$roadAccidents, hazards=$hazards, weather=$badWeather"
        )
    }

    /**
     * Check if alert should be shown based on user settings
     * Respects user preference for each alert type
     */
    private fun shouldShowPoiAlert(type: String): Boolean {
        // Matching is by lowercase substring, and the first branch that matches wins, so order
        // matters. "MobileSpeedCamera" fails the first test because it contains "mobile" and is
        // routed to the mobile setting. "speed bump" contains "speed" and falls under the
        // fixed-camera setting. "accident hazard" hits the accident branch before the hazard
        // branch. A type such as "police" matches nothing and is always allowed.
        val typeLower = type.lowercase()
        
        val enabled = when {
            // Fixed speed cameras (but not mobile)
            (typeLower.contains("camera") || typeLower.contains("speed")) && !typeLower.contains("mobile") -> {
                fixedSpeedCamerasEnabled
            }
            // Mobile speed cameras
            typeLower.contains("mobile") && (typeLower.contains("camera") || typeLower.contains("speed")) -> {
                mobileSpeedCamerasEnabled
            }
            // Road accidents / anomalies
            typeLower.contains("accident") -> {
                roadAccidentsEnabled
            }
            // Bad weather
            typeLower.contains("weather") -> {
                badWeatherEnabled
            }
            // Hazards / dangers / construction
            typeLower.contains("hazard") || typeLower.contains("danger") || 
            typeLower.contains("construction") || typeLower.contains("closure") -> {
                hazardsEnabled
            }
            // Default: allow unknown types
            else -> true
        }
        if (!enabled) {
            Log.d(TAG, "POI alert blocked - $type disabled in settings")
        }
        return enabled
    }

    /**
     * Get current heading from map container
     */
    fun getCurrentHeading(): Double {
        // Try to get heading from map container
        return (carMapContainer as? CarMapContainerMapLibre)?.currentBearing ?: 0.0
    }

    /**
     * Read theme mode from Flutter SharedPreferences
     * Returns true for dark mode, false for light mode
     */
    private fun readIsDarkFromPrefs(): Boolean {
        return try {
            // Reads the "flutter.themeMode" key, where Flutter's shared preferences add the
            // "flutter." prefix. If the key is missing it falls back to "system".
            val prefs = carContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val themeMode = prefs.getString("flutter.themeMode", "system")
            Log.d(TAG, "Read themeMode from SharedPreferences: $themeMode")
            when (themeMode) {
                "dark" -> true
                "light" -> false
                "timeBased" -> {
                    // Dark from 20:00 up to but not including 06:00 local time. For example, hour
                    // 21 and hour 5 give dark, while hours 6 and 19 give light.
                    val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                    currentHour < 6 || currentHour >= 20
                }
                else -> {
                    // "system" or unknown - use car host's dark mode
                    (carContext.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == 
                        android.content.res.Configuration.UI_MODE_NIGHT_YES
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error reading theme from SharedPreferences: ${e.message}")
            // Any exception while reading falls back to light mode and is not rethrown.
            false // Default to light mode
        }
    }

    /**
     * Update the map theme (dark/light) from the car host
     */
    fun setMapTheme(isDark: Boolean, mapStyleUrl: String) {
        // Enforce Host/System theme as the source of truth to prevent wrong map style
        // e.g. if User is in System Mode -> Dark Host, ensure we use Dark Map style
        val hostIsDark = carContext.isDarkMode
        // Both arguments only decide whether a log line is written. The applied theme and URL
        // always come from the host's dark mode, so a caller cannot select another style through
        // this method.
        val hostMapStyleUrl = if (hostIsDark) DARK_STYLE_URL else LIGHT_STYLE_URL

        if (isDark != hostIsDark || mapStyleUrl != hostMapStyleUrl) {
             Log.d(TAG, "Ignoring external theme override: requested isDark=$isDark, hostIsDark=$hostIsDark")
        }

        isDarkTheme = hostIsDark
        currentMapStyleUrl = hostMapStyleUrl
        // take(50) shortens the style URL in the log line.
        Log.d(TAG, "Map theme updated from car host: isDark=$hostIsDark, styleUrl=${hostMapStyleUrl.take(50)}...")

        // Change map style immediately
        (carMapContainer as? CarMapContainerMapLibre)?.setStyleUrl(currentMapStyleUrl)
        (carMapContainer as? CarMapContainerSimple)?.setDarkMode(hostIsDark)
        
        // Asks the car host to request this screen's template again, so the UI redraws with the
        // new theme.
        invalidate()
    }

    // =============================================================================
    // Position Snapping Methods
    // =============================================================================

    /**
     * Snap the current position to the nearest point on the active route.
     *
     * If no route point lies within 50 m, the original position is returned unsnapped.
     *
     * @return SnappedPosition with both original and snapped coordinates
     */
    fun getSnappedPosition(): SnappedPosition {
        // These raw coordinates fill the original fields in both outcomes.
        val currentLat = currentLatitude
        val currentLng = currentLongitude

        // Snapping needs the MapLibre container; a null or different container falls through to
        // the unsnapped result.
        val mapContainer = carMapContainer as? CarMapContainerMapLibre
        if (mapContainer != null) {
            val result = mapContainer.findNearestPointOnRoute(currentLat, currentLng)

            // Strict cutoff: 12.3 m from the route returns the route point with snapped true,
            // while 50.0 m or 63 m returns the raw position.
            if (result != null && result.distanceToRoute < 50.0) {
                Log.d(TAG, "Snapped position: original=($currentLat, $currentLng) -> " +
                        "snapped=(${result.latitude}, ${result.longitude}), " +
                        "distToRoute=${result.distanceToRoute}m")

                // Passes the original coordinates first, then the route point, the snapped flag
                // and the distance to the route.
                return SnappedPosition(
                    currentLat,
                    currentLng,
                    result.latitude,
                    result.longitude,
                    true,
                    result.distanceToRoute
                )
            }
        }

        Log.d(TAG, "Using original position (no route or >50m): ($currentLat, $currentLng)")

        // The raw coordinates are repeated as the snapped pair, with flag false and a distance of
        // -1.0, so callers can tell no route point was used.
        return SnappedPosition(
            currentLat,
            currentLng,
            currentLat,
            currentLng,
            false,
            -1.0
        )
    }

    /**
     * Add a user-reported POI.
     *
     * @param type POI type
     * @param latitude POI latitude
     * @param longitude POI longitude
     * @param heading Heading in degrees
     */
    fun addUserReportedPOI(type: String, latitude: Double, longitude: Double, heading: Double) {
        // Forwards only to the MapLibre container; with any other container or none, the report is
        // logged and dropped.
        Log.d(TAG, "Adding user-reported POI: type=$type, lat=$latitude, lng=$longitude")
        (carMapContainer as? CarMapContainerMapLibre)?.addUserReportedPOI(type, latitude, longitude, heading)
    }

    private fun initializeTts() {
        // The engine starts asynchronously and calls this lambda later with a status code, so tts
        // is already assigned when the callback uses it.
        tts = TextToSpeech(carContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // Use language from Flutter settings, with fallback to phone default
                val locale = Locale.forLanguageTag(ttsLanguage)
                Log.d(TAG, "TTS initializing with language: $ttsLanguage -> $locale")

                // setLanguage returns an availability code. Only LANG_MISSING_DATA and
                // LANG_NOT_SUPPORTED trigger the fallback to the device locale.
                val result = tts?.setLanguage(locale)

                // If the language is not available, try the phone's default
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.w(TAG, "TTS language '$ttsLanguage' not supported, trying phone default: ${Locale.getDefault()}")
                    tts?.setLanguage(Locale.getDefault())
                }

                tts?.setSpeechRate(1.0f)
                tts?.setPitch(1.0f)
                // Readiness depends only on the init status, so it is set even if the fallback
                // language is also unavailable.
                isTtsReady = true
                Log.d(TAG, "TTS initialized successfully with language: ${tts?.language}")
            } else {
                Log.e(TAG, "TTS initialization failed with status: $status")
                isTtsReady = false
            }
        }
    }

    private fun speak(text: String, interrupt: Boolean = true) {
        // Check local mute (Android auto settings)
        if (isVoiceMuted) {
            // The local mute is checked first; speech is skipped if either this flag or the
            // phone-side setting disables it.
            Log.d(TAG, "TTS skipping (locally muted): $text")
            return
        }

        // Check Flutter settings (phone app settings)
        if (!voiceEnabledFromFlutter) {
            Log.d(TAG, "TTS skipping (disabled in Flutter settings): $text")
            return
        }

        if (isTtsReady && tts != null) {
            // Interrupting uses QUEUE_FLUSH, which drops anything still queued; otherwise
            // QUEUE_ADD appends after current speech.
            val queueMode = if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            // The utterance id comes from the current time, so it is unique only to the
            // millisecond.
            tts?.speak(text, queueMode, null, "nav_${System.currentTimeMillis()}")
            Log.d(TAG, "TTS speaking: $text")
        } else {
            Log.w(TAG, "TTS not ready, cannot speak: $text")
        }
    }

    /**
     * Toggle local voice mute (Android auto only, not phone settings)
     */
    private fun toggleVoiceMute() {
        // The flag flips before speaking, so the unmute confirmation is not blocked by the mute
        // check in speak.
        isVoiceMuted = !isVoiceMuted
        Log.d(TAG, "Voice ${if (isVoiceMuted) "muted" else "unmuted"}")

        if (isVoiceMuted) {
            // Stop any current speech when muting
            tts?.stop()
        } else {
            // Provide feedback when unmuting
            speak("Voice guidance enabled")
        }

        // Refresh the screen
        invalidate()
    }
    
    /**
     * Show the traffic report selection screen
     */
    private fun showTrafficReportScreen() {
        Log.d(TAG, "showTrafficReportScreen: opening traffic report selection")
        try {
            // A failed push is logged instead of propagating to the car host.
            screenManager.push(TrafficReportScreen(carContext, this))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to push TrafficReportScreen: ${e.message}")
        }
    }

    /**
     * Update speed from navigation state
     */
    fun updateSpeed(speedMps: Float) {
        currentSpeedMps = speedMps
        // Stored in km/h for every comparison: 25 m/s becomes 90.0 km/h.
        currentSpeedKph = speedMps.toDouble() * 3.6

        // Update map container's speed display
        val mapContainer = carMapContainer as? CarMapContainerMapLibre
        mapContainer?.updateSpeed(speedMps.toDouble())

        // Limit checks run only while navigating; otherwise only the map's speed display updates.
        if (isNavigating) {
            checkSpeedViolation()
        }
    }

    /**
     * Check if the current speed violates the speed limit
     */
    private fun checkSpeedViolation() {
        val speedLimit = currentSpeedLimitKph ?: return

        // Over means strictly above limit plus tolerance: with a 50 km/h limit and a 5 km/h
        // tolerance, 55.0 does not alert but 55.1 does.
        val isOverLimit = currentSpeedKph > (speedLimit + SPEED_TOLERANCE_KPH)

        // Three transitions: entering speeding alerts at once, leaving it only logs, and staying
        // over repeats the alert after the cooldown.
        if (isOverLimit && !isSpeeding) {
            // Start of speeding violation
            isSpeeding = true
            triggerSpeedAlert(currentSpeedKph, speedLimit)
        } else if (!isOverLimit && isSpeeding) {
            // Return to legal speed
            isSpeeding = false
            val displaySpeed = if (useMiles) (currentSpeedKph / 1.60934).toInt() else currentSpeedKph.toInt()
            val unit = if (useMiles) "mph" else "km/h"
            val limitForDisplay = if (useMiles) (speedLimit / 1.60934).toInt() else speedLimit
            Log.d(TAG, "Speed back to normal: $displaySpeed $unit (limit: $limitForDisplay)")
        } else if (isOverLimit && isSpeeding) {
            // Continuing speeding - repeat the alert once the cooldown has passed
            val now = System.currentTimeMillis()
            // Counts from the last alert, not from the start of the episode.
            if (now - lastSpeedAlertTime >= SPEED_ALERT_COOLDOWN_MS) {
                triggerSpeedAlert(currentSpeedKph, speedLimit)
            }
        }
    }

    /**
     * Trigger a speed alert (audio warning)
     */
    private fun triggerSpeedAlert(currentSpeed: Double, speedLimit: Int) {
        // Stamped before speaking, so the cooldown restarts even when speak is skipped because of
        // muting.
        lastSpeedAlertTime = System.currentTimeMillis()

        val unit = if (useMiles) "mph" else "km/h"
        val unitFull = if (useMiles) "miles per hour" else "kilometers per hour"
        // Both figures are truncated after conversion, so the spoken excess is the difference of
        // the truncated values: 98.6 km/h against a limit of 80 gives 61 − 49 = 12 mph.
        val displaySpeed = if (useMiles) (currentSpeed / 1.60934).toInt() else currentSpeed.toInt()
        val displayLimit = if (useMiles) (speedLimit / 1.60934).toInt() else speedLimit
        val overSpeed = displaySpeed - displayLimit

        val alertText = "Warning: Speed limit exceeded by $overSpeed $unitFull"
        speak(alertText, interrupt = true)

        Log.w(TAG, "SPEED ALERT: Current $displaySpeed $unit, Limit $displayLimit $unit (+$overSpeed over)")
    }

    /**
     * Announce navigation start
     */
    private fun announceNavigationStart(destination: String?) {
        speak("Starting navigation to $destination")
    }

    /**
     * Announce navigation end
     */
    private fun announceNavigationEnd() {
        speak("You have arrived at your destination")
    }

    /**
     * Announce a maneuver at the appropriate distance
     */
    private fun announceManeuver(maneuver: ValhallaRouteService.RouteResult.Maneuver, distanceMeters: Double) {
        val distanceText = formatDistanceForVoice(distanceMeters)
        val maneuverText = getTurnTextForVoice(maneuver.type)
        // If the maneuver has no street name, one is taken from the instruction text.
        val streetName = maneuver.streetName ?: extractStreetName(maneuver.instruction)

        // Inside the NOW band the distance prefix is dropped: with NOW at 30 and 20 m to go, it
        // says "turn left onto ..." instead of "In 20 meters, ...".
        val announcement = if (distanceMeters <= VOICE_THRESHOLD_NOW) {
            "$maneuverText onto $streetName"
        } else {
            "In $distanceText, $maneuverText onto $streetName"
        }

        speak(announcement)
    }

    /**
     * Format distance for voice guidance
     */
    private fun formatDistanceForVoice(meters: Double): String {
        // Locale.US keeps '.' as the decimal point whatever the device locale. Imperial: 120 m is
        // 393.7 ft and gives "393 feet"; 400 m is 1312 ft and gives "0.2 miles".
        return if (useMiles) {
            val feet = meters * 3.28084
            val miles = meters / 1609.344
            when {
                feet < 500 -> "${feet.toInt()} feet"
                miles < 10 -> String.format(Locale.US, "%.1f miles", miles)
                else -> "${miles.toInt()} miles"
            }
        } else {
            // Metric: 85.7 gives "85 meters", 347 rounds down to "300 meters", 2460 gives "2.5
            // kilometers", and 15800 gives "15 kilometers".
            when {
                meters < 100 -> "${meters.toInt()} meters"
                meters < 1000 -> "${((meters / 100).toInt() * 100)} meters"
                meters / 1000 < 10 -> String.format(Locale.US, "%.1f kilometers", meters / 1000)
                else -> "${(meters / 1000).toInt()} kilometers"
            }
        }
    }

    /**
     * Get turn text optimized for voice
     */
    private fun getTurnTextForVoice(type: String): String {
        // Matching ignores case, and spellings with and without spaces share a phrase. Left and
        // right variants of U-turn, merge, exit and ramp lose their side, and unknown types become
        // "continue".
        return when (type.lowercase()) {
            "left", "turn left" -> "turn left"
            "right", "turn right" -> "turn right"
            "sharp left", "sharpleft" -> "turn sharp left"
            "sharp right", "sharpright" -> "turn sharp right"
            "slight left", "slightleft" -> "bear left"
            "slight right", "slightright" -> "bear right"
            "straight", "continue" -> "continue straight"
            "u-turn", "uturn" -> "make a U-turn"
            "u-turn left", "uturn left" -> "make a U-turn"
            "u-turn right", "uturn right" -> "make a U-turn"
            "merge" -> "merge"
            "merge left" -> "merge"
            "merge right" -> "merge"
            "exit" -> "take the exit"
            "exit left" -> "take the exit"
            "exit right" -> "take the exit"
            "ramp" -> "take the ramp"
            "ramp left" -> "take the ramp"
            "ramp right" -> "take the ramp"
            "fork left" -> "keep left at the fork"
            "fork right" -> "keep right at the fork"
            "keep left", "stay left" -> "keep left"
            "keep right", "stay right" -> "keep right"
            "roundabout", "enter roundabout" -> "enter the roundabout"
            "exit roundabout" -> "exit the roundabout"
            "arrive", "destination" -> "arrive at your destination"
            "bearleft", "bear left" -> "bear left"
            "bearright", "bear right" -> "bear right"
            else -> "continue"
        }
    }

    /**
     * Get turn text for display
     */
    private fun getTurnTextForDisplay(type: String): String {
        // Mirrors the voice table with capitalised phrases ending in a preposition, ready to put
        // before a street name; unknown types become "Continue on". Keep both tables in step so
        // the screen and the voice agree.
        return when (type.lowercase()) {
            "left", "turn left" -> "Turn left onto"
            "right", "turn right" -> "Turn right onto"
            "sharp left", "sharpleft" -> "Turn sharp left onto"
            "sharp right", "sharpright" -> "Turn sharp right onto"
            "slight left", "slightleft" -> "Bear left onto"
            "slight right", "slightright" -> "Bear right onto"
            "straight", "continue" -> "Continue on"
            "u-turn", "uturn" -> "Make a U-turn onto"
            "u-turn left", "uturn left" -> "Make a U-turn onto"
            "u-turn right", "uturn right" -> "Make a U-turn onto"
            "merge" -> "Merge onto"
            "merge left" -> "Merge onto"
            "merge right" -> "Merge onto"
            "exit" -> "Take exit to"
            "exit left" -> "Take exit to"
            "exit right" -> "Take exit to"
            "ramp" -> "Take ramp to"
            "ramp left" -> "Take ramp to"
            "ramp right" -> "Take ramp to"
            "fork left" -> "Keep left at fork onto"
            "fork right" -> "Keep right at fork onto"
            "keep left", "stay left" -> "Keep left on"
            "keep right", "stay right" -> "Keep right on"
            "roundabout", "enter roundabout" -> "Enter roundabout to"
            "exit roundabout" -> "Exit roundabout onto"
            "arrive", "destination" -> "Arrive at"
            "bearleft", "bear left" -> "Bear left onto"
            "bearright", "bear right" -> "Bear right onto"
            else -> "Continue on"
        }
    }

    /**
     * Check if it's time to announce a maneuver based on distance
     */
    private fun checkVoiceAnnouncement(distanceToManeuver: Double, maneuverIndex: Int) {
        // Silent outside navigation or when there is no route.
        if (!isNavigating || maneuvers.isEmpty()) return

        // Get the next maneuver (the one we're approaching, not current)
        val nextManeuverIndex = currentStepIndex + 1
        // Once the current step is the last, there is no next maneuver to announce.
        if (nextManeuverIndex >= maneuvers.size) return

        val nextManeuver = maneuvers[nextManeuverIndex]

        // Determine if we should announce based on distance thresholds
        val announcementThreshold = when {
            distanceToManeuver <= VOICE_THRESHOLD_NOW -> VOICE_THRESHOLD_NOW
            distanceToManeuver <= VOICE_THRESHOLD_NEAR -> VOICE_THRESHOLD_NEAR
            distanceToManeuver <= VOICE_THRESHOLD_MEDIUM -> VOICE_THRESHOLD_MEDIUM
            distanceToManeuver <= VOICE_THRESHOLD_FAR -> VOICE_THRESHOLD_FAR
            else -> return // Too far, don't announce yet
        }

        // Only announce if we haven't announced this distance for this maneuver yet
        if (announcementThreshold > 0 &&
            (maneuverIndex != lastAnnouncedManeuverIndex ||
            announcementThreshold < lastAnnouncedDistance)) {

            // A new maneuver index always announces, while the same index needs a smaller band.
            // For example, after 500 is spoken for index 3, 480 m maps to 500 again and is
            // skipped, but 190 m maps to 200 and is spoken.
            lastAnnouncedManeuverIndex = maneuverIndex
            lastAnnouncedDistance = announcementThreshold
            announceManeuver(nextManeuver, distanceToManeuver)
        }
    }

    /**
     * The car host calls this to build the screen, including after invalidate.
     */
    override fun onGetTemplate(): Template {
        return when {
            showTripRewards -> createTripRewardsTemplate()
            isMobileMode -> createMobileModeTemplate()
            isSelectingDestination -> createDestinationSelectionTemplate()
            isNavigating -> createNavigationTemplate()
            // With no flag set, the final else returns the same browsing template.
            isInBrowsingMode -> createMapBrowsingTemplate()
            else -> createMapBrowsingTemplate()
        }
    }

    /**
     * Calculate route from current location to destination
     */
    private fun calculateAndShowRoute(destLat: Double, destLng: Double) {
        // Check if we have location
        if (currentLatitude == 0.0 && currentLongitude == 0.0) {
            Log.w(TAG, "No current location available for route calculation - requesting from Flutter")
            // The text is set and the screen invalidated before the location request, so the
            // driver sees feedback right away instead of a stale instruction.
            currentStepText = "Getting your location..."
            invalidate()

            // Request location from Flutter/phone
            AndroidAutoChannel.requestCurrentLocation()

            // Save destination for after we get location
            pendingDestinationLat = destLat
            pendingDestinationLng = destLng
            // Routing stops here; nothing is requested from the routing service until a non-zero
            // position is available.
            hasPendingRoute = true
            return
        }

        currentStepText = "Calculating route..."
        invalidate()

        // Runs on Main, so the state writes and invalidate() after the IO call need no thread
        // switch.
        coroutineScope.launch {
            try {
                // Call Valhalla route API
                val routeResult = withContext(Dispatchers.IO) {
                    // The start point is read when this block runs, so a location update arriving
                    // after launch but before this line is the one used.
                    requestRoute(destLat, destLng)
                }

                // A null result is a failed route; updateNavigationData is called only with a
                // non-null result.
                if (routeResult != null) {
                    // Update instruction head with route info
                    updateNavigationData(routeResult)
                    Log.d(TAG, "Route calculated successfully")
                } else {
                    currentStepText = "Route calculation failed"
                    Log.e(TAG, "Failed to calculate route")
                }
                invalidate()

            } catch (e: Exception) {
                // Any exception from the IO call ends up here, and its message is shown to the
                // driver through currentStepText.
                Log.e(TAG, "Error calculating route: ${e.message}")
                currentStepText = "Error: ${e.message}"
                invalidate()
            }
        }
    }

    /**
     * Create place list template for selecting destinations
     */
    private fun createPlaceListTemplate(): Template {
        // Rows keep the order they are added in: the travel mode selector first, then the fixed
        // destinations, then "Select on Map".
        val itemListBuilder = ItemList.Builder()

        // Add transportation mode selector at the top
        itemListBuilder.addItem(
            Row.Builder()
                .setTitle("Travel Mode: ${currentTransportationMode.displayName}")
                .addText("Tap to change")
                .setOnClickListener {
                    // The row title shows currentTransportationMode, so the invalidate() inside
                    // cycleTransportationMode rebuilds this list with the new mode name.
                    cycleTransportationMode()
                }
                .build()
        )

        // Add some POI destinations here
        itemListBuilder.addItem(Row.Builder()
            .setTitle("F-9 Park")
            .addText("Islamabad")
            .setOnClickListener { startNavigationToPOI("F-9 Park", 51.463839, 5.467758) }
            .build())

        itemListBuilder.addItem(Row.Builder()
            .setTitle("Centaurus Mall")
            .addText("Islamabad")
            .setOnClickListener { startNavigationToPOI("Centaurus Mall", 51.463839, 5.467758) }
            .build())

        itemListBuilder.addItem(Row.Builder()
            .setTitle("Select on Map")
            .addText("Choose destination by map")
            .setOnClickListener { enterDestinationSelectionMode() }
            .build())

        return ListTemplate.Builder()
            .setSingleList(itemListBuilder.build())
            .setTitle("Where to?")
            .setHeaderAction(Action.APP_ICON)
            .build()
    }

    /**
     * Create mobile mode template
     */
    private fun createMobileModeTemplate(): Template {
        Log.d(TAG, "Creating mobile mode template")

        // Shown in place of the map while mobile mode is on; its only action hands the display
        // back to the car.
        return MessageTemplate.Builder("Navigation is being displayed on your phone.")
            .setTitle("Viewing on Phone")
            .setHeaderAction(Action.APP_ICON)
            .addAction(
                Action.Builder()
                    .setTitle("Use on Car")
                    .setOnClickListener {
                        Log.d(TAG, "User tapped 'Use on Car' - disabling mobile mode")
                        // The flag is cleared before the channel is notified and the screen
                        // invalidated, so the rebuilt template is no longer the phone message.
                        isMobileMode = false
                        AndroidAutoChannel.notifyCarConnected()
                        invalidate()
                    }
                    .build()
            )
            .build()
    }

    /**
     * Create trip rewards template
     */
    private fun createTripRewardsTemplate(): Template {
        Log.d(TAG, "Creating trip rewards template")
        
        // toInt() truncates toward zero, e.g. 12.9 XP is shown as "+12".
        val xp = tripRewardsXpEarned.toInt()
        // "%.2f" rounds to two places using the default locale, e.g. 3.456 becomes "3.46", and the
        // decimal separator may be a comma in some locales.
        val vault = String.format("%.2f", tripRewardsVaultEarnings)
        val spt = String.format("%.2f", tripRewardsSptEarnings)
        
        // The two lines give, e.g., "Level UP: +12 | Vault: 3.46" and "SPT: 0.50".
        val summary = "Level UP: +$xp | Vault: $vault\nSPT: $spt"
        
        return MessageTemplate.Builder(summary)
            .setTitle("Trip Rewards")
            .setHeaderAction(Action.APP_ICON)
            .addAction(
                Action.Builder()
                    .setTitle("Continue")
                    .setOnClickListener {
                        Log.d(TAG, "User dismissed trip rewards")
                        showTripRewards = false
                        invalidate()
                    }
                    .build()
            )
            .build()
    }

    /**
     * Set mobile mode state
     */
    fun setMobileMode(enabled: Boolean) {
        Log.d(TAG, "setMobileMode: $enabled")
        // Public setter; the invalidate() makes the host swap between the phone message and the
        // car templates right away.
        isMobileMode = enabled
        invalidate()
    }

    /**
     * Create template for MAP BROWSING mode
     * Shows the map with Search, Favorites and Pick on Map actions
     * Map controls (pan, zoom, center) available in the map ActionStrip
     */
    private fun createMapBrowsingTemplate(): Template {
        Log.d(TAG, "createMapBrowsingTemplate: showing map-first view with Search/Favorites buttons")

        // Initialize map rendering for the browsing view
        initializeMapRendering()

        // Registration happens once: after success the flag skips this block on every later
        // rebuild of the browsing template.
        if (!isSurfaceCallbackRegistered) {
            coroutineScope.launch {
                // The short delay lets the template being returned here reach the host before the
                // surface callback is set.
                delay(100)
                try {
                    Log.d(TAG, "Registering surface callback for browsing mode...")
                    carContext.getCarService(AppManager::class.java)
                        .setSurfaceCallback(surfaceCallback)
                    isSurfaceCallbackRegistered = true
                    Log.d(TAG, "Surface callback registered for browsing mode!")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to register surface callback: ${e.message}")
                }
            }
        }

        // Action strip for Search, Favorites, and Pick on Map
        val actionStrip = ActionStrip.Builder()
            .addAction(
                Action.Builder()
                    .setTitle("Search")
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                R.drawable.ic_search
                            )
                        ).build()
                    )
                    .setOnClickListener {
                        Log.d(TAG, "Search button clicked - pushing SearchScreen")
                        // Inside this click lambda `this` is still the NavigationScreen, so the
                        // pushed screen gets this instance.
                        try {
                            // Pass reference to this screen so search results can navigate
                            screenManager.push(SearchScreen(carContext, this))
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to push SearchScreen: ${e.message}")
                        }
                    }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setTitle("Favorites")
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                R.drawable.ic_bookmark
                            )
                        ).build()
                    )
                    .setOnClickListener {
                        Log.d(TAG, "Favorites button clicked - pushing FavoritesScreen")
                        try {
                            screenManager.push(FavoritesScreen(carContext, this))
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to push FavoritesScreen: ${e.message}")
                        }
                    }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setTitle("Pick on Map")
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                R.drawable.ic_map_pin
                            )
                        ).build()
                    )
                    .setOnClickListener {
                        Log.d(TAG, "Pick on Map button clicked - entering destination selection mode")
                        try {
                            // Leave browsing mode to pick a destination on the map
                            isInBrowsingMode = false
                            // Browsing mode is cleared first, so the template built after the
                            // selection mode starts is not the browsing one.
                            enterDestinationSelectionMode()
                        } catch (e: Exception) {
                            Log.e(TAG, "Failed to enter destination selection mode: ${e.message}")
                        }
                    }
                    .build()
            )
            .build()

        // Map action strip with full pan/zoom/center controls
        val mapActionStrip = ActionStrip.Builder()
            .addAction(Action.PAN) // Full pan support for browsing

            // Center on my location
            .addAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                android.R.drawable.ic_menu_mylocation
                            )
                        ).build()
                    )
                    .setOnClickListener {
                        // Does nothing when there is no map container or no location fix
                        // (0.0/0.0).
                        carMapContainer?.let { container ->
                            if (currentLatitude != 0.0 || currentLongitude != 0.0) {
                                container.setCenter(currentLatitude, currentLongitude)
                                isFollowingUser = true
                                (container as? CarMapContainerMapLibre)?.apply {
                                    isFollowingUser = true
                                    isAutoZoomEnabled = true
                                }
                                Log.d(TAG, "Center on location: $currentLatitude, $currentLongitude")
                            }
                        }
                    }
                    .build()
            )

            // Zoom In
            .addAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                android.R.drawable.ic_input_add
                            )
                        ).build()
                    )
                    .setOnClickListener {
                        // Safe call: zooming is a no-op until a map container exists.
                        carMapContainer?.zoomIn()
                        Log.d(TAG, "Zoom In pressed (browse mode)")
                    }
                    .build()
            )

            // Zoom Out
            .addAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(
                                carContext,
                                R.drawable.ic_zoom_out
                            )
                        ).build()
                    )
                    .setOnClickListener {
                        carMapContainer?.zoomOut()
                        Log.d(TAG, "Zoom Out pressed (browse mode)")
                    }
                    .build()
            )
            .build()

        // Return NavigationTemplate with map always visible
        return NavigationTemplate.Builder()
            .setActionStrip(actionStrip)
            .setMapActionStrip(mapActionStrip)
            .setPanModeListener { isInPanMode ->
                Log.d(TAG, "Pan mode changed (browse): isInPanMode=$isInPanMode")
                // Track pan state
                isPanMode = isInPanMode
            }
            .build()
    }

    /**
     * Navigate to a destination from the search screen
     * Called when user selects a POI from search results
     */
    fun navigateToDestination(name: String, latitude: Double, longitude: Double) {
        Log.d(TAG, "navigateToDestination: $name at ($latitude, $longitude)")
        // Browsing mode is cleared before the navigation starts, so the next template request does
        // not return to the browsing view.
        isInBrowsingMode = false
        startNavigationToPOI(name, latitude, longitude)
    }

    /**
     * Handle navigation intent with destination coordinates
     */
    fun handleNavigationIntent(name: String, latitude: Double, longitude: Double) {
        // Coordinates from an intent take the same path as a search result selection.
        Log.d(TAG, "handleNavigationIntent: '$name' at ($latitude, $longitude)")
        // Use existing navigateToDestination method
        navigateToDestination(name, latitude, longitude)
    }

    /**
     * Handle navigation intent from search query
     */
    fun handleNavigationIntentSearch(query: String) {
        Log.d(TAG, "handleNavigationIntentSearch: '$query'")

        // Wait briefly before pushing the search screen
        coroutineScope.launch {
            // The search screen is pushed only after this half-second pause.
            delay(500)
            // Inside the coroutine `this` is the CoroutineScope, so the screen has to be passed as
            // this@NavigationScreen.
            try {
                // Push SearchScreen with the query
                screenManager.push(SearchScreen(carContext, this@NavigationScreen, query))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to push SearchScreen for intent: ${e.message}")
            }
        }
    }

    /**
     * Return from navigation to map browsing mode
     */
    fun returnToBrowsingMode() {
        Log.d(TAG, "returnToBrowsingMode: switching back to map browsing view")
        // All three mode flags are reset together so no selection or navigation state carries over
        // into the browsing view.
        isInBrowsingMode = true
        isSelectingDestination = false
        isNavigating = false
        invalidate()
    }

    /**
     * Cycle through transportation modes
     */
    private fun cycleTransportationMode() {
        // Cycles in the enum's declared order.
        val modes = ValhallaRouteService.TransportationMode.values()
        val currentIndex = modes.indexOf(currentTransportationMode)
        // The modulo wraps from the last mode to the first: with 4 modes, index 3 gives (3+1)%4 =
        // 0; an index of -1 (not found) also gives 0.
        val nextIndex = (currentIndex + 1) % modes.size
        
        currentTransportationMode = modes[nextIndex]
        Log.d(TAG, "Transportation mode changed to: ${currentTransportationMode.displayName}")
        invalidate()
    }

    /**
     * Create destination selection template
     * User pans the map, then confirms or cancels the selection
     */
    private fun createDestinationSelectionTemplate(): Template {
        // Explicitly show crosshair immediately
        carMapContainer?.showDestinationCrosshair(true)

        // Get current center for destination
        centerLatitude = carMapContainer?.getCenterLatitude() ?: centerLatitude
        // Each coordinate keeps its previous value when no map container is attached, so a null
        // container leaves the last center in place.
        centerLongitude = carMapContainer?.getCenterLongitude() ?: centerLongitude

        // Create navigation info
        val navInfoBuilder = RoutingInfo.Builder().setCurrentStep(
            Step.Builder("Pan map to select destination")
                .setManeuver(Maneuver.Builder(Maneuver.TYPE_DESTINATION).build())
                .build(),
            Distance.create(0.0, Distance.UNIT_METERS)
        )

        // Action strip with "Go Here" and "Cancel"
        val actionStrip = ActionStrip.Builder()
            .addAction(
                Action.Builder()
                    .setTitle("Go Here")
                    .setOnClickListener { confirmDestinationSelection() }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setTitle("Cancel")
                    .setOnClickListener { exitDestinationSelectionMode() }
                    .build()
            )
            .build()

        // Map action strip for pan and zoom control
        val mapActionStrip = ActionStrip.Builder()
            .addAction(Action.PAN)
            .addAction(
                Action.Builder()
                    .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, android.R.drawable.ic_input_add)).build())
                    .setOnClickListener { carMapContainer?.zoomIn() }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_zoom_out)).build())
                    .setOnClickListener { carMapContainer?.zoomOut() }
                    .build()
            )
            .build()

        // This selection template has no travel estimate or next step. Its pan listener writes the
        // same isPanMode field the guidance template uses.
        return NavigationTemplate.Builder()
            .setNavigationInfo(navInfoBuilder.build())
            .setActionStrip(actionStrip)
            .setMapActionStrip(mapActionStrip)
            .setPanModeListener { isPanModeActive ->
                Log.d("NavigationScreen", "Selection pan mode: $isPanModeActive")
                isPanMode = isPanModeActive
            }
            .setBackgroundColor(CarColor.createCustom(Color.parseColor("#9DC346"), Color.parseColor("#8AB038")))
            .build()
    }

    /**
     * Create navigation template
     */
    private fun createNavigationTemplate(): Template {
        Log.d("NavigationScreen", "createNavigationTemplate: isNavigating=$isNavigating, road='$currentStepRoadName', maneuvers.size=${maneuvers.size}, currentStepIndex=$currentStepIndex")

        // getManeuverType prefers bearings of the upcoming maneuver and falls back to mapping
        // currentManeuverType. The same constant selects the icon.
        val maneuverType = getManeuverType()
        val maneuverBuilder = Maneuver.Builder(maneuverType)
        
        // Add maneuver icon
        try {
            // An icon lookup failure is caught, so the step is still built, just without an icon.
            val iconRes = getManeuverIconResource(maneuverType)
            val icon = CarIcon.Builder(
                IconCompat.createWithResource(carContext, iconRes)
            ).build()
            maneuverBuilder.setIcon(icon)
            Log.d("NavigationScreen", "Maneuver icon set for type: $maneuverType (iconRes=$iconRes)")
        } catch (e: Exception) {
            Log.w("NavigationScreen", "Could not set maneuver icon: ${e.message}")
        }

        // Get next maneuver info to check if it's a roundabout (for exit count)
        val nextManeuver = if (currentStepIndex + 1 < maneuvers.size) {
            // This is the same maneuver that getManeuverType reads bearings from.
            maneuvers[currentStepIndex + 1]
        } else null

        // Set roundabout exit number if this is a roundabout maneuver
        val isRoundabout = currentManeuverType.lowercase().contains("roundabout")
        // The roundabout test uses the stored type string, while the exit count comes from the
        // next maneuver. For example, a type of "Roundabout" matches after lowercasing, but no
        // exit number is set unless that maneuver has a count.
        if (isRoundabout && nextManeuver?.roundaboutExitCount != null) {
            maneuverBuilder.setRoundaboutExitNumber(nextManeuver.roundaboutExitCount)
        }

        // Build step with cue and road
        val currentStepBuilder = Step.Builder()
            .setCue(currentStepText)
            .setRoad(currentStepRoadName)
            .setManeuver(maneuverBuilder.build())
        // distanceRemaining is paired with this step below as its distance, not the total trip
        // distance.
        Log.d("NavigationScreen", "Step built: cue='$currentStepText', road='$currentStepRoadName', maneuverType=$maneuverType")

        // Build navigation info
        val navInfoBuilder = RoutingInfo.Builder()
            .setCurrentStep(currentStepBuilder.build(), distanceRemaining)

        // Add next maneuver step preview - shows what comes after current turn
        if (currentStepIndex + 2 < maneuvers.size && isNavigating) {
            // The preview needs index + 2 to exist. With 3 maneuvers, index 0 previews maneuver 2,
            // and index 1 gives 3 < 3, which is false, so there is no preview.
            val nextNextManeuver = maneuvers[currentStepIndex + 2]
            // If the maneuver has no street name, text extracted from its instruction is used as
            // both cue and road.
            val nextNextStreet = nextNextManeuver.streetName ?: extractStreetName(nextNextManeuver.instruction)
            val nextNextType = mapManeuverType(nextNextManeuver.type)

            // Build next step maneuver
            val nextManeuverBuilder = Maneuver.Builder(nextNextType)

            // Add icon for next maneuver
            try {
                val iconRes = getManeuverIconResource(nextNextType)
                val icon = CarIcon.Builder(
                    IconCompat.createWithResource(carContext, iconRes)
                ).build()
                nextManeuverBuilder.setIcon(icon)
            } catch (e: Exception) {
                Log.w("NavigationScreen", "Could not set next maneuver icon: ${e.message}")
            }

            // Set roundabout exit if applicable
            if (nextNextManeuver.type.lowercase().contains("roundabout") &&
                nextNextManeuver.roundaboutExitCount != null) {
                // Unlike the current step, the exit count here is read from the same maneuver
                // whose type was checked.
                nextManeuverBuilder.setRoundaboutExitNumber(nextNextManeuver.roundaboutExitCount)
            }

            // Build next step with the subsequent street name
            val nextStepBuilder = Step.Builder()
                .setCue(nextNextStreet)
                .setRoad(nextNextStreet)
                .setManeuver(nextManeuverBuilder.build())

            navInfoBuilder.setNextStep(nextStepBuilder.build())
            Log.d("NavigationScreen", "Next step set: '$nextNextStreet' (type: ${nextNextManeuver.type})")
        }

        // Action strip: Traffic Report, Voice Mute, Stop navigation
        val actionStrip = ActionStrip.Builder()
            .addAction(
                Action.Builder()
                    .setTitle("Alert")
                    .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_traffic_hazard)).build())
                    .setOnClickListener { showTrafficReportScreen() }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setTitle(if (isVoiceMuted) "Unmute" else "Mute")
                    .setOnClickListener { toggleVoiceMute() }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setTitle("Stop")
                    .setOnClickListener { stopNavigation() }
                    .build()
            )
            .build()

        // Map action strip with pan mode and zoom controls
        val mapActionStrip = ActionStrip.Builder()
            .addAction(Action.PAN)
            .addAction(
                Action.Builder()
                    .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, android.R.drawable.ic_menu_mylocation)).build())
                    .setOnClickListener {
                        // Recentering only happens when a container exists and some coordinate is
                        // nonzero.
                        carMapContainer?.let { map ->
                            if (currentLatitude != 0.0 || currentLongitude != 0.0) {
                                map.setCenter(currentLatitude, currentLongitude)
                                // Enable follow mode
                                isFollowingUser = true
                                (map as? CarMapContainerMapLibre)?.let {
                                    // Follow mode and auto-zoom are only switched on when the
                                    // container is the MapLibre implementation. Other containers
                                    // are just recentered, though isFollowingUser is still set to
                                    // true.
                                    it.isFollowingUser = true
                                    it.isAutoZoomEnabled = true
                                }
                                Log.d("NavigationScreen", "Center on location: $currentLatitude, $currentLongitude - follow mode + auto-zoom enabled")
                            } else {
                                Log.d("NavigationScreen", "No location available yet")
                            }
                        }
                    }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, android.R.drawable.ic_input_add)).build())
                    .setOnClickListener {
                        carMapContainer?.zoomIn()
                        Log.d("NavigationScreen", "Zoom In pressed")
                    }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setIcon(CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.ic_zoom_out)).build())
                    .setOnClickListener {
                        carMapContainer?.zoomOut()
                        Log.d("NavigationScreen", "Zoom Out pressed")
                    }
                    .build()
            )
            .build()

        // Build the template with all navigation info
        val templateBuilder = NavigationTemplate.Builder()
            .setNavigationInfo(navInfoBuilder.build())
            .setActionStrip(actionStrip)
            .setMapActionStrip(mapActionStrip)
            .setPanModeListener { isPanModeActive ->
                Log.d("NavigationScreen", "Pan mode changed: isInPanMode=$isPanModeActive")
                // Records whether the host has put the map into pan mode. The map strip's PAN
                // action lets the user enter it.
                isPanMode = isPanModeActive
            }
            // Green background for turn-by-turn card
            .setBackgroundColor(CarColor.createCustom(
                Color.parseColor("#9DC346"), // primary
                Color.parseColor("#8AB038")  // darker (secondary)
            ))

        // Add travel estimate with ETA and distance to show at top of navigation
        if (isNavigating && estimatedArrivalTimeMillis > 0 && timeRemaining > 0) {
            // The estimate needs navigation active, a stored ETA and a positive time. Any
            // exception inside drops only the estimate, and the template is still returned.
            try {
                // Create ETA from the actual estimated arrival time timestamp
                val eta = DateTimeWithZone.create(
                    estimatedArrivalTimeMillis,
                    TimeZone.getDefault()
                )

                // Use total distance for final destination
                val totalDistance = createDistanceSmart(totalDistanceRemainingMeters)

                // Determine traffic delay color based on delay severity
                val remainingTimeColor = when {
                    // For example, a delay of 200 s gives RED, 120 s gives YELLOW, and 60 s gives
                    // DEFAULT. Since the color is only applied above 60, DEFAULT is never actually
                    // set.
                    trafficDelaySeconds > 180 -> CarColor.RED  // 3+ minutes delay
                    trafficDelaySeconds > 60 -> CarColor.YELLOW  // 1-3 min (the host takes only standard colours here)
                    else -> CarColor.DEFAULT
                }

                val travelEstimateBuilder = TravelEstimate.Builder(totalDistance, eta)
                    .setRemainingTimeSeconds(timeRemaining)

                // Apply traffic delay color only if delay exists
                if (trafficDelaySeconds > 60) {
                    travelEstimateBuilder.setRemainingTimeColor(remainingTimeColor)
                }

                val travelEstimate = travelEstimateBuilder.build()

                templateBuilder.setDestinationTravelEstimate(travelEstimate)
                // etaStr and distStr feed only the log line below.
                val etaStr = SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(Date(estimatedArrivalTimeMillis))
                val distStr = formatDistance(totalDistanceRemainingMeters)
                Log.d("NavigationScreen", "TravelEstimate added: ETA $etaStr, ${timeRemaining}s remaining, total distance: $distStr, trafficDelay: ${trafficDelaySeconds}s, color: ${when {
                    trafficDelaySeconds > 180 -> "RED"
                    trafficDelaySeconds > 60 -> "YELLOW"
                    else -> "DEFAULT"
                }}")
            } catch (e: Exception) {
                Log.w("NavigationScreen", "Could not add TravelEstimate: ${e.message}")
            }
        }

        // Update NavigationManager with trip info (for system navigation)
        if (isNavigating) {
            // Every rebuild of this template while navigating also pushes a Trip and notifies
            // Flutter, so those updates happen as often as the screen is redrawn.
            updateTripInfo()
        }

        Log.d("NavigationScreen", "NavigationTemplate built: road='$currentStepRoadName', distance=$distanceRemaining")
        return templateBuilder.build()
    }

    /**
     * Update the trip in NavigationManager for system integration
     * This makes turn-by-turn info available in car display status bars
     */
    private fun updateTripInfo() {
        // The ETA is the stored timestamp when present. Otherwise it is now plus timeRemaining, so
        // 600 s gives an arrival ten minutes from the current clock.
        try {
            // Use estimated arrival time timestamp if available
            val eta = if (estimatedArrivalTimeMillis > 0) {
                DateTimeWithZone.create(
                    estimatedArrivalTimeMillis,
                    TimeZone.getDefault()
                )
            } else {
                // Fallback to calculated ETA
                DateTimeWithZone.create(
                    System.currentTimeMillis() + (timeRemaining * 1000),
                    TimeZone.getDefault()
                )
            }

            // The step estimate pairs the step distance with the whole-trip ETA and remaining
            // time.
            val travelEstimate = TravelEstimate.Builder(
                distanceRemaining,
                eta
            ).setRemainingTimeSeconds(timeRemaining).build()

            // Use total distance for final destination
            val totalDistanceEstimate = createDistanceSmart(totalDistanceRemainingMeters)

            // Determine traffic delay color
            val remainingTimeColor = when {
                trafficDelaySeconds > 180 -> CarColor.RED  // 3+ minutes delay
                trafficDelaySeconds > 60 -> CarColor.YELLOW  // 1-3 min (the host takes only standard colours here)
                else -> CarColor.DEFAULT
            }

            val totalTravelEstimateBuilder = TravelEstimate.Builder(
                totalDistanceEstimate,
                eta
            ).setRemainingTimeSeconds(timeRemaining)

            // Mirrors the template: a color is attached only above 60 s, red above 180 s,
            // otherwise yellow.
            if (trafficDelaySeconds > 60) {
                totalTravelEstimateBuilder.setRemainingTimeColor(remainingTimeColor)
            }

            val totalTravelEstimate = totalTravelEstimateBuilder.build()

            // Build trip with current step info and total distance
            val tripBuilder = Trip.Builder()
                .addStep(
                    Step.Builder()
                        .setCue(currentStepRoadName)
                        .setRoad(currentStepRoadName)
                        .setManeuver(Maneuver.Builder(getManeuverType()).build())
                        .build(),
                    travelEstimate
                )
                .addDestination(
                    Destination.Builder()
                        .setName(destinationAddress)
                        .build(),
                    totalTravelEstimate
                )

            // Add next step preview
            if (currentStepIndex + 2 < maneuvers.size) {
                // Uses the same index + 2 maneuver as the template preview, and reuses the current
                // step's travel estimate for it.
                val nextManeuver = maneuvers[currentStepIndex + 2]
                val nextStreet = nextManeuver.streetName ?: extractStreetName(nextManeuver.instruction)
                tripBuilder.addStep(
                    Step.Builder()
                        .setCue(nextStreet)
                        .setRoad(nextStreet)
                        .setManeuver(Maneuver.Builder(mapManeuverType(nextManeuver.type)).build())
                        .build(),
                    travelEstimate
                )
            }

            // Marks the trip as not loading, so its steps and destination are the content
            // supplied.
            tripBuilder.setLoading(false)

            // Failures from the host here jump to the catch below.
            // In that case notifyFlutterTripInfo is skipped for this update.
            navigationManager.updateTrip(tripBuilder.build())
            Log.d("NavigationScreen", "Trip updated: $currentStepText")

            // Notify Flutter via AndroidAutoChannel
            notifyFlutterTripInfo()
        } catch (e: Exception) {
            Log.e("NavigationScreen", "Failed to update trip: ${e.message}")
        }
    }

    /**
     * Notify Flutter about navigation step changes
     */
    private fun notifyFlutterNavigationStep() {
        try {
            val nextManeuver = if (currentStepIndex + 1 < maneuvers.size) {
                maneuvers[currentStepIndex + 1]
            } else null

            // The unit string only follows displayUnit within the chosen family. Any other unit
            // becomes "mi" when useMiles is set, or "m" otherwise.
            val unitStr = if (useMiles) {
                when (distanceRemaining.displayUnit) {
                    Distance.UNIT_MILES -> "mi"
                    Distance.UNIT_FEET -> "ft"
                    else -> "mi"
                }
            } else {
                when (distanceRemaining.displayUnit) {
                    Distance.UNIT_METERS -> "m"
                    Distance.UNIT_KILOMETERS -> "km"
                    else -> "m"
                }
            }

            // Sends the index, step text, road, raw type, display distance, unit, the instruction
            // at index + 2 (or null), the street of index + 1 and the maneuver count.
            AndroidAutoChannel.notifyNavigationStepChanged(
                currentStepIndex,
                currentStepText,
                currentStepRoadName,
                currentManeuverType,
                distanceRemaining.displayDistance.toDouble(),
                unitStr,
                if (currentStepIndex + 2 < maneuvers.size) {
                    // When there is no next maneuver, the street argument comes from
                    // extractStreetName of an empty string.
                    maneuvers[currentStepIndex + 2].instruction
                } else null,
                nextManeuver?.streetName ?: extractStreetName(nextManeuver?.instruction ?: ""),
                maneuvers.size
            )
        } catch (e: Exception) {
            Log.w("NavigationScreen", "Error notifying Flutter about navigation step: ${e.message}")
        }
    }

    /**
     * Notify Flutter about trip progress
     */
    private fun notifyFlutterTripInfo() {
        try {
            // The step number sent is one-based (currentStepIndex + 1), the distance is the
            // current step's display value, and the last argument is the fixed tag "auto".
            AndroidAutoChannel.notifyFlutterTripInfo(
                currentStepIndex + 1,
                currentStepText,
                distanceRemaining.displayDistance.toDouble(),
                timeRemaining.toDouble(),
                currentManeuverType,
                currentLatitude,
                currentLongitude,
                "auto"
            )
        } catch (e: Exception) {
            Log.w("NavigationScreen", "Error notifying Flutter about trip info: ${e.message}")
        }
    }

    /**
     * Get the Android Auto maneuver constant for the current step
     * Uses bearing calculation if available, falls back to maneuver type
     */
    private fun getManeuverType(): Int {
        // Bearings are only consulted when a maneuver exists at index + 1 and both its before and
        // after bearings are non-null.
        if (currentStepIndex + 1 < maneuvers.size) {
            val maneuver = maneuvers[currentStepIndex + 1]
            val bearingBefore = maneuver.bearingBefore
            val bearingAfter = maneuver.bearingAfter
            
            if (bearingBefore != null && bearingAfter != null) {
                val bearingBasedType = getManeuverTypeFromBearing(bearingBefore, bearingAfter)
                // Any bearing-derived result other than 36 is returned. A result of 36 falls
                // through to the string mapping below.
                if (bearingBasedType != Maneuver.TYPE_STRAIGHT) {
                    return bearingBasedType
                }
            }
        }
        
        // This fallback also covers an empty maneuver list, a last step, or missing bearings,
        // using the stored currentManeuverType.
        return mapManeuverType(currentManeuverType)
    }

    /**
     * Maps a maneuver type string to a numeric maneuver type code.
     * Unknown strings fall back to 36 (straight).
     */
    private fun mapManeuverType(type: String): Int {
        // Lowercasing makes matching case-insensitive, and space, underscore and joined spellings
        // are all listed, so "Slight_Right" becomes "slight_right" and yields 6. A bare "fork"
        // gives 36 and a bare "exit" gives 22, while any unlisted string falls to 36.
        return when (type.lowercase()) {
            "depart", "depart left", "depart right",
            "start", "start left", "start right",
            "startleft", "startright", "start_left", "start_right" -> Maneuver.TYPE_DEPART
            "keep left", "keep_left", "stay left", "stay_left" -> Maneuver.TYPE_KEEP_LEFT
            "keep right", "keep_right", "stay right", "stay_right" -> Maneuver.TYPE_KEEP_RIGHT
            "slight left", "slight_left", "slightleft", "bear left", "bearleft" -> Maneuver.TYPE_TURN_SLIGHT_LEFT
            "slight right", "slight_right", "slightright", "bear right", "bearright" -> Maneuver.TYPE_TURN_SLIGHT_RIGHT
            "left", "turn left", "turn_left" -> Maneuver.TYPE_TURN_NORMAL_LEFT
            "right", "turn right", "turn_right" -> Maneuver.TYPE_TURN_NORMAL_RIGHT
            "sharp left", "sharp_left", "sharpleft" -> Maneuver.TYPE_TURN_SHARP_LEFT
            "sharp right", "sharp_right", "sharpright" -> Maneuver.TYPE_TURN_SHARP_RIGHT
            "uturn", "u-turn", "uturn left", "uturn_left", "u_turn_left", "u-turn left" -> Maneuver.TYPE_U_TURN_LEFT
            "uturn right", "uturn_right", "u_turn_right", "u-turn right" -> Maneuver.TYPE_U_TURN_RIGHT
            "ramp left", "ramp_left" -> Maneuver.TYPE_ON_RAMP_SLIGHT_LEFT
            "ramp right", "ramp_right" -> Maneuver.TYPE_ON_RAMP_SLIGHT_RIGHT
            "ramp", "ramp straight", "ramp_straight" -> Maneuver.TYPE_ON_RAMP_NORMAL_RIGHT
            "exit left", "exit_left", "off_ramp_left" -> Maneuver.TYPE_OFF_RAMP_SLIGHT_LEFT
            "exit", "exit right", "exit_right", "off_ramp_right" -> Maneuver.TYPE_OFF_RAMP_SLIGHT_RIGHT
            "fork left", "fork_left" -> Maneuver.TYPE_FORK_LEFT
            "fork right", "fork_right" -> Maneuver.TYPE_FORK_RIGHT
            "merge left", "merge_left" -> Maneuver.TYPE_MERGE_LEFT
            "merge right", "merge_right" -> Maneuver.TYPE_MERGE_RIGHT
            "merge" -> Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED
            "roundabout", "roundabout enter", "roundabout_enter", "enter roundabout" -> Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW
            "straight", "continue", "becomes", "none", "fork",
            "fork straight", "fork_straight", "keep straight", "keep_straight",
            "stay straight", "stay_straight" -> Maneuver.TYPE_STRAIGHT
            "ferry", "ferry_enter", "enter ferry" -> Maneuver.TYPE_FERRY_BOAT
            "arrive", "destination" -> Maneuver.TYPE_DESTINATION
            "arrive left", "destination left", "destination_left" -> Maneuver.TYPE_DESTINATION_LEFT
            "arrive right", "destination right", "destination_right" -> Maneuver.TYPE_DESTINATION_RIGHT
            "roundabout exit", "roundabout_exit", "exit roundabout" -> Maneuver.TYPE_ROUNDABOUT_EXIT_CW
            "exit ferry", "ferry_exit" -> Maneuver.TYPE_FERRY_BOAT_RIGHT
            else -> Maneuver.TYPE_STRAIGHT
        }
    }

    /**
     * Also covers codes that mapManeuverType never produces, such as 15 to 20, which share arrows
     * with 7 to 12. For example, "exit_left" gives 21, which picks ic_nav_exit_left. Unmatched
     * codes such as 2 or 33 get the straight arrow.
     */
    private fun getManeuverIconResource(maneuverType: Int): Int {
        return when (maneuverType) {
            Maneuver.TYPE_DEPART -> R.drawable.ic_nav_depart
            Maneuver.TYPE_KEEP_LEFT, Maneuver.TYPE_TURN_SLIGHT_LEFT,
                Maneuver.TYPE_ON_RAMP_SLIGHT_LEFT -> R.drawable.ic_nav_slight_left
            Maneuver.TYPE_KEEP_RIGHT, Maneuver.TYPE_TURN_SLIGHT_RIGHT,
                Maneuver.TYPE_ON_RAMP_SLIGHT_RIGHT -> R.drawable.ic_nav_slight_right
            Maneuver.TYPE_TURN_NORMAL_LEFT, Maneuver.TYPE_ON_RAMP_NORMAL_LEFT -> R.drawable.ic_nav_left
            Maneuver.TYPE_TURN_NORMAL_RIGHT, Maneuver.TYPE_ON_RAMP_NORMAL_RIGHT -> R.drawable.ic_nav_right
            Maneuver.TYPE_TURN_SHARP_LEFT, Maneuver.TYPE_ON_RAMP_SHARP_LEFT -> R.drawable.ic_nav_sharp_left
            Maneuver.TYPE_TURN_SHARP_RIGHT, Maneuver.TYPE_ON_RAMP_SHARP_RIGHT -> R.drawable.ic_nav_sharp_right
            Maneuver.TYPE_U_TURN_LEFT, Maneuver.TYPE_ON_RAMP_U_TURN_LEFT -> R.drawable.ic_nav_uturn_left
            Maneuver.TYPE_U_TURN_RIGHT, Maneuver.TYPE_ON_RAMP_U_TURN_RIGHT -> R.drawable.ic_nav_uturn_right
            Maneuver.TYPE_OFF_RAMP_SLIGHT_LEFT, Maneuver.TYPE_OFF_RAMP_NORMAL_LEFT -> R.drawable.ic_nav_exit_left
            Maneuver.TYPE_OFF_RAMP_SLIGHT_RIGHT, Maneuver.TYPE_OFF_RAMP_NORMAL_RIGHT -> R.drawable.ic_nav_exit_right
            Maneuver.TYPE_FORK_LEFT, Maneuver.TYPE_MERGE_LEFT -> R.drawable.ic_nav_merge_left
            Maneuver.TYPE_FORK_RIGHT, Maneuver.TYPE_MERGE_RIGHT -> R.drawable.ic_nav_merge_right
            Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED -> R.drawable.ic_nav_merge
            Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW,
                Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW, Maneuver.TYPE_ROUNDABOUT_ENTER_CW,
                Maneuver.TYPE_ROUNDABOUT_EXIT_CW, Maneuver.TYPE_ROUNDABOUT_ENTER_CCW,
                Maneuver.TYPE_ROUNDABOUT_EXIT_CCW -> R.drawable.ic_nav_roundabout
            Maneuver.TYPE_STRAIGHT -> R.drawable.ic_nav_straight

            // Ferry maneuvers use the straight arrow
            Maneuver.TYPE_FERRY_BOAT, Maneuver.TYPE_FERRY_TRAIN, Maneuver.TYPE_FERRY_BOAT_LEFT,
                Maneuver.TYPE_FERRY_BOAT_RIGHT, Maneuver.TYPE_FERRY_TRAIN_LEFT,
                Maneuver.TYPE_FERRY_TRAIN_RIGHT -> R.drawable.ic_nav_straight

            // Arrival
            Maneuver.TYPE_DESTINATION, Maneuver.TYPE_DESTINATION_STRAIGHT,
                Maneuver.TYPE_DESTINATION_LEFT, Maneuver.TYPE_DESTINATION_RIGHT -> R.drawable.ic_nav_destination

            // Everything else defaults to a straight arrow
            else -> R.drawable.ic_nav_straight
        }
    }

    /**
     * Enter destination selection mode.
     */
    private fun enterDestinationSelectionMode() {
        Log.d(TAG, "Entering destination selection mode")
        isSelectingDestination = true
        
        // Set up map rendering
        initializeMapRendering()
        
        // Asks the host to rebuild the template so it reflects the new selection flag before the
        // delayed registration runs.
        invalidate()
        
        // Register surface callback after a short delay
        coroutineScope.launch {
            // Registration waits 500 ms and is skipped if an earlier attempt already succeeded.
            delay(500)
            if (!isSurfaceCallbackRegistered) {
                try {
                    Log.d(TAG, "Registering surface callback for destination selection...")
                    val appManager = carContext.getCarService(AppManager::class.java)
                    appManager.setSurfaceCallback(surfaceCallback)
                    isSurfaceCallbackRegistered = true
                    Log.d(TAG, "Surface callback registered for destination selection!")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to register surface callback: ${e.message}")
                }
            }
        }
    }

    /**
     * Exit destination selection mode without confirming.
     * Returns to browsing mode.
     */
    private fun exitDestinationSelectionMode() {
        Log.d(TAG, "Exiting destination selection mode - returning to browsing mode")
        // Both flags are reset together, so the screen is never left with neither mode active
        // after selection ends.
        isSelectingDestination = false
        isInBrowsingMode = true
        // Hide the crosshair
        carMapContainer?.showDestinationCrosshair(false)
        // Refresh the screen
        invalidate()
    }

    /**
     * Confirm the selected destination.
     * Starts navigation to the coordinates at the map center (crosshair position).
     */
    private fun confirmDestinationSelection() {
        Log.d(TAG, "Confirming destination selection at: $centerLatitude, $centerLongitude")
        
        // Get the exact center coordinates from the map container
        val targetLat = carMapContainer?.getCenterLatitude() ?: centerLatitude
        val targetLon = carMapContainer?.getCenterLongitude() ?: centerLongitude

        // Start navigation to the selected destination
        startNavigationToCoordinates("Selected Location", targetLat, targetLon)
        
        // Exit selection mode
        exitDestinationSelectionMode()
    }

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
            it.isFollowingUser = true
            it.isAutoZoomEnabled = true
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
                    carContext.getCarService(AppManager::class.java)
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

                // The blocking requestFlutterRoute call runs on IO. Execution then resumes on Main, so
                // updateNavigationData and invalidate() touch screen state on the UI thread.
                val result = withContext(Dispatchers.IO) {
                    requestFlutterRoute(startLat, startLng, latitude, longitude)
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
            container.isFollowingUser = true
            container.isAutoZoomEnabled = true
        }
        
        // Placeholder text shown until the coroutine below replaces it with the first maneuver or
        // an error.
        currentStepText = "Calculating route..."

        // Tell the car host that navigation has started
        try {
            // Failures from the host here are only logged so the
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
            delay(500)
            if (!isSurfaceCallbackRegistered) {
                try {
                    Log.d(TAG, "Registering surface callback after NavigationTemplate displayed...")
                    carContext.getCarService(AppManager::class.java).setSurfaceCallback(surfaceCallback)
                    isSurfaceCallbackRegistered = true
                    Log.d(TAG, "Surface callback registered successfully!")
                } catch (e: SecurityException) {
                    Log.w(TAG, "Surface permission still denied: ${e.message}")
                    delay(1000)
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

        // With no position yet, the route waits as a pending route for the phone's first fix.
        if (currentLatitude == 0.0 && currentLongitude == 0.0) return calculateAndShowRoute(latitude, longitude)

        // Calculate route in background
        coroutineScope.launch {
            try {
                // Calculate the route with alternates for time badges
                val routeWithAlternates = withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher. A null result is treated as a failed calculation
                    // below.
                    requestPoiRoute(latitude, longitude)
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
            // Errors from the host are logged so the cleanup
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
        currentStepIndex = 0
        currentLegIndex = 0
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
        Log.d(TAG, "ETA set: ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(estimatedArrivalTimeMillis))}")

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
            "%.1f KM".format(Locale.US, km)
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
     * Creates CarMapContainerMapLibre for vector tile rendering with AlvaVik theme when USE_ALVAVIK
     * is set, otherwise CarMapContainerSimple for raster tiles.
     */
    private fun initializeMapRendering() {
        // Runs only once while no container exists, so calling it again keeps the existing
        // container and renderer.
        if (carMapContainer == null) {
            Log.d(TAG, "Initializing AlvaVik map container for vector tiles")
            
            // Use CarMapContainerMapLibre for vector tile rendering, or the simple raster container
            carMapContainer = if (USE_ALVAVIK) CarMapContainerMapLibre(carContext).apply {
                // Set initial style URL
                initialStyleUrl = currentMapStyleUrl
                Log.d(TAG, "Map container using style: ${currentMapStyleUrl.take(50)}... (isDark=$isDarkTheme)")
                
                // Set reroute listener
                setOnOffRouteDetectedListener {
                    // The container calls this whenever it detects that the car has left the
                    // route; that is what starts rerouting.
                    handleReroute()
                }
            } else CarMapContainerSimple(carContext)
            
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
                    requestRerouteAlternates(destLat, destLon, currentBearing)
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
                            alternateRoutes = decodedAlternates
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

    /**
     * Update location from Android Auto when GPS data arrives
     */
    fun updateLocation(latitude: Double, longitude: Double, speedMps: Float) {
        // Multiplying by 3.6 converts m/s to km/h, e.g. 10 m/s logs as 36.0 km/h.
        Log.d(TAG, "updateLocation received: $latitude, $longitude, speed: ${speedMps * 3.6} km/h")

        currentLatitude = latitude
        currentLongitude = longitude

        // Update speedometer
        if (speedMps > 0) {
            updateSpeed(speedMps)
        }

        // Check if user has arrived at destination
        if (isNavigating && destinationLatitude != null && destinationLongitude != null) {
            val distToDestination = calculateDistanceMeters(
                latitude, longitude,
                destinationLatitude!!, destinationLongitude!!
            )

            Log.d(TAG, "Distance to destination: ${distToDestination.toInt()}m")

            // Arrival threshold - 20 meters
            if (distToDestination <= 20.0) {
                Log.d(TAG, "User arrived at destination - stopping navigation")
                stopNavigation()
                // Returning here skips the pending route, maneuver, POI alert and map updates for
                // this fix.
                return // Don't process rest of location update
            }
        }

        // If we have a pending route request, process it now that we have location
        if (hasPendingRoute && latitude != 0.0 && longitude != 0.0) {
            Log.d(TAG, "Location received, processing pending route to ($pendingDestinationLat, $pendingDestinationLng)")
            hasPendingRoute = false
            calculateAndShowRoute(pendingDestinationLat, pendingDestinationLng)
        }

        // Update map view when navigating
        if (isNavigating) {
            // Update maneuver progress / advance steps as user moves
            if (maneuvers.isNotEmpty()) {
                updateManeuverProgress(latitude, longitude)
            }

            // Check for POI proximity alerts (only when navigating and POIs are loaded)
            if (poisOnRoute.isNotEmpty()) {
                checkPOIProximityOnRoute(latitude, longitude)
            } else {
                // Fallback to original proximity check if no route-filtered POIs
                checkPOIProximity(latitude, longitude)
            }

            // Update user location with smooth interpolation
            val mapContainer = carMapContainer as? CarMapContainerMapLibre
            mapContainer?.updateUserLocationWithInterpolation(latitude, longitude)
        } else {
            // Just update the user marker position without animation
            carMapContainer?.updateUserLocation(latitude, longitude)
            // Keep center on user when following
            if (isFollowingUser) {
                carMapContainer?.setCenter(latitude, longitude)
            }
        }
    }

    /**
     * Show a Car App POI alert in addition to voice guidance
     */
    fun showPoiAlert(type: String, name: String, distanceMeters: Double, speedLimit: Int? = null) {
        // Check if alert should be shown based on user toggles
        if (!shouldShowPoiAlert(type)) {
            // Returning here leaves the cooldown state untouched, so a disabled type never blocks
            // later alerts.
            return // Alert disabled in settings
        }

        val currentTime = System.currentTimeMillis()

        // Check cooldown for same POI type (don't spam same alert type too frequently)
        if (type == lastPoiAlertType && currentTime - lastPoiAlertTimeMs < POI_ALERT_COOLDOWN_MS) {
            Log.d(TAG, "POI alert skipped (cooldown): $type")
            return
        }

        // Format distance for display
        val distanceText = formatDistanceForDisplay(distanceMeters)
        val voiceDistance = formatDistanceForVoice(distanceMeters)
        // Only the unit label changes; speedLimit is shown as given, with no conversion between
        // km/h and mph.
        val speedUnit = if (useMiles) "mph" else "km/h"
        val speedUnitVoice = if (useMiles) "miles per hour" else "kilometers per hour"

        // Build alert content based on POI type
        val (title, subtitle, voiceMessage) = when (type.lowercase()) {
            "speed_camera", "camera" -> Triple(
                "Speed Camera",
                if (speedLimit != null) "$distanceText • Limit $speedLimit $speedUnit" else distanceText,
                "Speed camera ahead in $voiceDistance." +
                if (speedLimit != null) " Speed limit $speedLimit $speedUnitVoice." else ""
            )
            "school_zone" -> Triple(
                "School Zone",
                if (speedLimit != null) "$distanceText • Limit $speedLimit $speedUnit" else distanceText,
                "Entering school zone. " + (if (speedLimit != null) "Speed limit $speedLimit $speedUnitVoice." else "Reduce speed.")
            )
            "rest_stop", "rest_area" -> Triple(
                "Rest Area",
                distanceText,
                "Rest area ahead in $voiceDistance."
            )
            "gas_station", "fuel" -> Triple(
                "Gas Station",
                distanceText,
                "Gas station ahead in $voiceDistance."
            )
            "toll_booth" -> Triple(
                "Toll Booth",
                distanceText,
                "Toll booth ahead in $voiceDistance."
            )
            "police" -> Triple(
                "Police Reported",
                distanceText,
                "Police reported ahead in $voiceDistance."
            )
            "hazard", "danger" -> Triple(
                name.ifBlank { "Hazard" },
                distanceText,
                "Caution. ${if (name.isNotBlank()) name else "Hazard"} ahead in $voiceDistance."
            )
            "weather", "weather_hazard" -> Triple(
                "Weather Hazard",
                distanceText,
                "Weather hazard ahead in $voiceDistance."
            )
            "traffic_jam" -> Triple(
                "Heavy Traffic",
                distanceText,
                "Heavy traffic ahead in $voiceDistance."
            )
            "road_work", "construction" -> Triple(
                "Road Work",
                distanceText,
                "Road work ahead in $voiceDistance."
            )
            "accident" -> Triple(
                "Traffic Accident",
                distanceText,
                "Traffic accident reported ahead in $voiceDistance."
            )
            "road_closure", "closure" -> Triple(
                "Road Closure",
                distanceText,
                "Road closure ahead in $voiceDistance."
            )
            else -> Triple(
                name.ifBlank { "Point of Interest" },
                distanceText,
                "${if (name.isNotBlank()) name else "Point of interest"} ahead in $voiceDistance."
            )
        }

        // Get appropriate icon resource
        val iconRes = getAlertIconForType(type)

        // Show Car App alert
        try {
            // The third argument is the display duration in milliseconds, so the alert is shown
            // for 10 seconds.
            val alertBuilder = Alert.Builder(
                alertIdCounter++,  // Increment for unique IDs
                CarText.create(title),
                10000L  // Display for 10 seconds
            )
                .setSubtitle(CarText.create(subtitle))

            // Add icon if available
            if (iconRes != 0) {
                val icon = CarIcon.Builder(IconCompat.createWithResource(carContext, iconRes)).build()
                alertBuilder.setIcon(icon)
            }

            // Add dismiss action
            val dismissAction = Action.Builder()
                .setTitle("OK")
                .setOnClickListener {
                    Log.d(TAG, "POI alert dismissed by user")
                }
                .build()
            alertBuilder.addAction(dismissAction)

            val alert = alertBuilder.build()

            // Show the alert
            val appManager = carContext.getCarService(AppManager::class.java)
            appManager.showAlert(alert)
            Log.d(TAG, "POI visual alert shown: $title - $subtitle")

        } catch (e: Exception) {
            Log.e(TAG, "Error showing POI visual alert", e)
        }

        // Speak the alert (respects mute state)
        if (!isVoiceMuted) {
            speak(voiceMessage)
        }

        // Update alert tracking
        lastPoiAlertType = type
        lastPoiAlertTimeMs = currentTime

        Log.i(TAG, "POI Alert: $type - $voiceMessage")
    }

    /**
     * Get the appropriate Android resource icon for a POI type
     */
    private fun getAlertIconForType(type: String): Int {
        // Type keys are matched after lowercasing; any type not listed, such as "police" or
        // "fuel", gets the hazard icon.
        return when (type.lowercase()) {
            "accident" -> R.drawable.ic_traffic_accident
            "construction", "road_work" -> R.drawable.ic_traffic_construction
            "hazard", "danger" -> R.drawable.ic_traffic_hazard
            "weather_hazard", "weather" -> R.drawable.ic_traffic_weather_hazard
            "camera", "speed_camera" -> R.drawable.ic_traffic_fixed_camera
            "mobile_camera" -> R.drawable.ic_traffic_mobile_camera
            "closure", "road_closure" -> R.drawable.ic_traffic_road_closure
            else -> R.drawable.ic_traffic_hazard
        }
    }

    /**
     * Format distance for visual display - uses smaller units (feet/meters) for accuracy
     */
    private fun formatDistanceForDisplay(meters: Double): String {
        // Imperial example: 100 m is 328 ft and shows as "328 ft"; 2000 m is 1.24 mi and shows as
        // "1.2 mi"; 20000 m shows as "12 mi", truncated.
        return if (useMiles) {
            val feet = meters * 3.28084
            val miles = meters / 1609.344
            when {
                feet < 500 -> "${feet.toInt()} ft"
                // Locale.US keeps a dot as the decimal separator whatever the device locale is.
                miles < 10 -> String.format(Locale.US, "%.1f mi", miles)
                else -> "${miles.toInt()} mi"
            }
        } else {
            // Metric example: 850 m shows "850 m", 2500 m shows "2.5 km", and 12345 m shows "12
            // km", since toInt truncates instead of rounding.
            when {
                meters < 1000 -> "${meters.toInt()} m"
                meters < 10000 -> String.format(Locale.US, "%.1f km", meters / 1000)
                else -> "${(meters / 1000).toInt()} km"
            }
        }
    }

    // ==================== Traffic POIs for Map Display ====================

    /**
     * Show traffic POIs on the map. Also filters to those near the route for alerts.
     */
    fun showTrafficPOIs(pois: List<CarMapContainerMapLibre.TrafficPOI>) {
        trafficPOIs = pois

        // Filter POIs to only those near the calculated route
        poisOnRoute = filterPOIsNearRoute(pois)
        Log.d(TAG, "Filtered ${poisOnRoute.size}/${pois.size} POIs near route for alerts")

        val mapContainer = carMapContainer as? CarMapContainerMapLibre
        if (mapContainer != null) {
            mapContainer.showTrafficPOIs(pois)
            Log.d(TAG, "Showing ${pois.size} traffic POIs on map")
            return
        }
        // The POIs and the filtered list are still stored when no MapLibre container is present;
        // only the map drawing is skipped.
        Log.w(TAG, "Cannot show traffic POIs - map container not available")
    }

    /**
     * Clear traffic POIs from the map
     */
    fun clearTrafficPOIs() {
        trafficPOIs = emptyList()
        poisOnRoute = emptyList()
        // dismissActiveAlert runs after this clear with markAsAlerted defaulting to true, so the
        // POI that was active is added back to alertedPOIs.
        alertedPOIs.clear()
        dismissActiveAlert()

        val mapContainer = carMapContainer as? CarMapContainerMapLibre
        if (mapContainer != null) {
            mapContainer.clearTrafficPOIs()
            Log.d(TAG, "Cleared traffic POIs from map")
        }
    }

    /**
     * Dismiss the currently showing alert and optionally mark the POI as alerted
     */
    private fun dismissActiveAlert(markAsAlerted: Boolean = true) {
        // Does nothing when no alert is active.
        activeAlertPOI?.let { poi ->
            // Mark this POI as read/acknowledged so it won't show again
            if (markAsAlerted) {
                alertedPOIs.add(poi.id)
                // activeAlertPOI is still set at this point, since it is only cleared after the
                // dismiss call below.
                Log.d(TAG, "Marked POI as alerted: ${activeAlertPOI?.id}")
            }

            // Dismiss the Car App AlertCallback
            try {
                val appManager = carContext.getCarService(AppManager::class.java)
                // Dismisses by the stored activeAlertId, so this is only effective if that field
                // holds the id of the alert actually shown.
                appManager.dismissAlert(activeAlertId)
                Log.d(TAG, "Dismissed active POI alert: ${activeAlertPOI?.type}")
            } catch (e: Exception) {
                Log.e(TAG, "Error dismissing alert", e)
            }

            activeAlertPOI = null
            activeAlertId = 0
        }
    }

    /**
     * Check if user is approaching any POI and should see a live alert
     * - Shows new alerts for POIs within POI_ALERT_DISTANCE_METERS
     * - Periodically updates the active alert's distance as the user gets closer
     * - Dismisses passed POIs
     */
    private fun checkPOIProximity(userLat: Double, userLng: Double) {
        // Also guarded by isNavigating, since the method is private and is reached only from
        // updateLocation's navigating branch.
        if (!isNavigating || trafficPOIs.isEmpty()) return

        val now = System.currentTimeMillis()

        // ============ STEP 1: Check if current alert should be dismissed ============
        activeAlertPOI?.let { currentPOI ->
            val distToCurrent = calculateDistanceMeters(userLat, userLng, currentPOI.latitude, currentPOI.longitude)

            // Treat the current POI as passed once the user is within the passed distance
            if (distToCurrent < POI_PASSED_DISTANCE_METERS) {
                Log.d(TAG, "Passed POI: ${activeAlertPOI?.type}, dismissing alert")
                alertedPOIs.add(currentPOI.id)
                dismissActiveAlert()
            } else if (now - lastAlertDistanceUpdate > ALERT_UPDATE_INTERVAL_MS) {
                // Periodically refresh the alert with the new distance
                updateAlertDistance(currentPOI, distToCurrent)
                lastAlertDistanceUpdate = now
            }
        }

        // ============ STEP 2: Find nearest POI within alert range ============
        val nearestPOI = trafficPOIs
            .filter { it.id !in alertedPOIs } // Skip already alerted/read POIs
            .filter { it.id != activeAlertPOI?.id } // Skip current one (handled above)
            .map { poi ->
                val dist = calculateDistanceMeters(userLat, userLng, poi.latitude, poi.longitude)
                poi to dist
            }
            .filter { (_, dist) -> dist < POI_ALERT_DISTANCE_METERS }
            .minByOrNull { (_, dist) -> dist }

        if (nearestPOI != null) {
            val (poi, distance) = nearestPOI

            // ============ STEP 3: Show alert for nearest POI ============
            if (activeAlertPOI == null || distance < calculateDistanceMeters(
                    userLat, userLng, activeAlertPOI!!.latitude, activeAlertPOI!!.longitude)) {
                if (activeAlertPOI != null) {
                    // The replaced POI is not marked as alerted, so it can become the active alert
                    // again later if it is the nearest candidate.
                    dismissActiveAlert(markAsAlerted = false)
                }
                showLiveDistanceAlert(poi, distance)
                Log.d(TAG, "POI proximity alert triggered: ${poi.type} at ${distance.toInt()}m")
            }
        }
    }

    /**
     * Filter POIs to only those that are near the calculated route.
     * Uses the MapContainer's route proximity detection.
     */
    private fun filterPOIsNearRoute(pois: List<CarMapContainerMapLibre.TrafficPOI>): List<POIOnRoute> {
        val container = carMapContainer as? CarMapContainerMapLibre
        // Without a MapLibre container no POI counts as near the route, which sends updateLocation
        // to the unfiltered fallback.
        if (container == null) {
            return emptyList()
        }

        return pois.mapNotNull { poi ->
            val result = container.findNearestPointOnRoute(poi.latitude, poi.longitude)
            // A POI is dropped when no nearest point is found or when it lies farther from the
            // route line than the threshold, which is inclusive.
            if (result != null && result.distanceToRoute <= ROUTE_PROXIMITY_THRESHOLD_METERS) {
                POIOnRoute(
                    poi = poi,
                    distanceAlongRoute = result.distanceAlongLine,
                    distanceToRoute = result.distanceToRoute,
                    segmentIndex = result.segmentIndex
                )
            } else {
                null
            }
        }.sortedBy { it.distanceAlongRoute } // Sort by position along route
    }

    /**
     * Find POIs ahead on the route using geometry-based detection
     * Uses route geometry instead of straight-line distance
     *
     * @param userLat Current user latitude
     * @param userLng Current user longitude
     * @return List of POIs ahead with their distance along route in meters
     */
    private fun findPOIsAheadOnRoute(userLat: Double, userLng: Double): List<Pair<POIOnRoute, Double>> {
        // Without route POIs there is nothing to measure, and the projection step is skipped too.
        if (poisOnRoute.isEmpty()) return emptyList()

        // Find user's position along the route
        val mapLibreContainer = carMapContainer as? CarMapContainerMapLibre
        // Both the user and each POI are measured as distance along the route line, so a POI
        // across a bend counts by road distance, not straight-line distance; a missing projection
        // yields no POIs.
        val projection = mapLibreContainer?.findNearestPointOnRoute(userLat, userLng) ?: return emptyList()

        // Filter POIs that are ahead on the route
        val poisAhead = poisOnRoute.filter { poiOnRoute ->
            poiOnRoute.distanceAlongRoute > projection.distanceAlongLine
        }.map { poiOnRoute ->
            val distanceAhead = poiOnRoute.distanceAlongRoute - projection.distanceAlongLine
            // Example: user projected at 1200 m, POIs at 1000, 2500 and 4500 m; 1000 is behind and
            // dropped, 2500 gives 1300 m, 4500 gives 3300 m, which is over 3000 and dropped,
            // leaving one pair at 1300 m.
            Pair(poiOnRoute, distanceAhead)
        }.filter { (_, distanceAhead) ->
            // Only include POIs within alert distance
            distanceAhead <= POI_ALERT_DISTANCE_METERS
        }.sortedBy { (_, distanceAhead) ->
            // Sort by distance ahead (nearest first)
            distanceAhead
        }

        // Nearest first, so callers can take the first eligible entry as the closest alert.
        return poisAhead
    }

    /**
     * Check for nearby traffic POIs using route-based detection
     * Also updates alert distance in real-time and dismisses when passed
     */
    private fun checkPOIProximityOnRoute(userLat: Double, userLng: Double) {
        // Alerts only run during navigation with a loaded POI list; a route-distance test is
        // meaningless otherwise.
        if (!isNavigating || poisOnRoute.isEmpty()) return

        // Read once so the throttle test and the stored refresh time use the same instant.
        val now = System.currentTimeMillis()

        // Get user position along route
        val mapLibreContainer = carMapContainer as? CarMapContainerMapLibre
        // Without a projection, neither the active alert nor new candidates are touched on this
        // fix.
        val projection = mapLibreContainer?.findNearestPointOnRoute(userLat, userLng) ?: return

        // 1. Update alert distance if we have an active alert
        activeAlertPOI?.let { activePOI ->
            // Find this POI on the route
            val poiOnRoute = poisOnRoute.find { it.poi.id == activePOI.id }

            // A null here means the active POI is no longer in the route list, so its alert is
            // dropped without marking it as alerted.
            if (poiOnRoute != null) {
                // Positive while the POI is still ahead; it shrinks as the projected position
                // moves along the line.
                val distanceAhead = poiOnRoute.distanceAlongRoute - projection.distanceAlongLine

                // Check if user has PASSED this POI
                if (distanceAhead < POI_PASSED_DISTANCE_METERS) {
                    Log.d(TAG, "Passed POI on route: ${activePOI.type}, dismissing alert")
                    // Recorded before dismissing so the candidate search further down cannot pick
                    // the same POI again on this call.
                    alertedPOIs.add(activePOI.id)
                    dismissActiveAlert()
                }
                // Update alert distance periodically
                else if (now - lastAlertDistanceUpdate > ALERT_UPDATE_INTERVAL_MS) {
                    updateAlertDistance(activePOI, distanceAhead)
                    lastAlertDistanceUpdate = now
                }
            } else {
                // POI no longer on route, dismiss
                dismissActiveAlert(markAsAlerted = false)
            }
        }

        // 2. Check for new POI alerts ahead on route
        val poisAhead = findPOIsAheadOnRoute(userLat, userLng)

        // Find nearest POI that hasn't been alerted and is not currently being shown
        val nearestAheadPOI = poisAhead.firstOrNull { (poiOnRoute, _) ->
            !alertedPOIs.contains(poiOnRoute.poi.id) &&
            (activeAlertPOI == null || poiOnRoute.poi.id != activeAlertPOI?.id)
        }

        // Show alert for nearest POI ahead
        nearestAheadPOI?.let { (poiOnRoute, distanceAhead) ->
            // Check if this is closer than current alert
            val shouldShow = activeAlertPOI == null ||
                distanceAhead < (poisOnRoute.find { it.poi.id == activeAlertPOI?.id }?.let {
                    // The active alert's distance is recomputed from the current projection; if
                    // its POI is gone from the list, Double.MAX_VALUE lets any candidate replace
                    // it.
                    it.distanceAlongRoute - projection.distanceAlongLine
                } ?: Double.MAX_VALUE)

            // Example: the active alert is 800 m ahead and a new candidate is 400 m ahead; 400 <
            // 800, so the nearer POI takes over the alert slot.
            if (shouldShow) {
                // Dismiss old alert if showing one
                if (activeAlertPOI != null) {
                    // The replaced POI is not marked as alerted, so it can be alerted again later
                    // if it becomes the nearest eligible POI.
                    dismissActiveAlert(markAsAlerted = false)
                }

                // Simple 'POI ahead' alert
                showLiveDistanceAlert(poiOnRoute.poi, distanceAhead)
                // Distance is truncated to whole metres only for the log line.
                Log.d(TAG, "POI proximity alert (route-based): ${poiOnRoute.poi.type} at ${distanceAhead.toInt()}m along route")
            }
        }
    }

    /**
     * Show live distance alert for POI (updates as distance changes)
     */
    private fun showLiveDistanceAlert(poi: CarMapContainerMapLibre.TrafficPOI, distanceMeters: Double) {
        // Active state is set before the alert is built, so the OK action and later throttled
        // refreshes refer to this POI.
        activeAlertPOI = poi
        // Post-increment gives ids 0, 1, 2 and so on; each new alert gets a fresh id, while
        // refreshes reuse this one.
        activeAlertId = alertIdCounter++
        lastAlertDistanceUpdate = System.currentTimeMillis()

        // Generate alert content
        val (title, _, ttsMessage) = getAlertContent(
            type = poi.type,
            name = "",
            distanceMeters = distanceMeters,
            speedLimit = poi.speedLimit
        )

        // Subtitle: distance, plus speed limit if known
        val distanceStr = formatDistanceForDisplay(distanceMeters)
        // The speed limit number is shown as stored; only the unit label follows the useMiles
        // setting.
        val unit = if (useMiles) "mph" else "km/h"
        // A null or zero limit leaves the subtitle as just the distance.
        val subtitleText = if (poi.speedLimit != null && poi.speedLimit > 0) {
            "$distanceStr \u2022 Limit ${poi.speedLimit} $unit"
        } else {
            // Computed here rather than taken from getAlertContent so it matches the format used
            // by updateAlertDistance.
            distanceStr
        }

        try {
            // The alert is built with a 60000 ms (60 s) duration; the OK action dismisses it early
            // through dismissActiveAlert.
            val alertBuilder = Alert.Builder(
                activeAlertId,
                CarText.create(title),
                60000L // Show for 60 seconds
            )
                .setSubtitle(CarText.create(subtitleText))
                .addAction(
                    Action.Builder()
                        .setTitle(CarText.create("OK"))
                        .setOnClickListener {
                            dismissActiveAlert()
                        }
                        .build()
                )

            // Wrapped on its own so a failed icon lookup only loses the icon and still shows the
            // alert.
            try {
                val iconRes = getAlertIconForType(poi.type)
                // getAlertIconForType supplies a resource id that IconCompat loads from the car
                // context.
                val icon = CarIcon.Builder(IconCompat.createWithResource(carContext, iconRes)).build()
                alertBuilder.setIcon(icon)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to set alert icon", e)
            }

            // Alerts are shown through the host's AppManager car service, not through the screen
            // template.
            val appManager = carContext.getCarService(AppManager::class.java)
            appManager.showAlert(alertBuilder.build())

            // Logged only once the alert has been handed to the host without an exception.
            Log.d(TAG, "Showing live distance alert: $title at $distanceStr")

            // TTS announcement (only on first show, not on updates)
            if (!isVoiceMuted) {
                // Speech happens only here; updateAlertDistance never calls speak, so a POI is
                // announced once per alert.
                speak(ttsMessage)
            }

        } catch (e: Exception) {
            // Any failure leaves the active alert fields set even though no alert reached the
            // host.
            Log.e(TAG, "Failed to show live distance alert", e)
        }
    }

    /**
     * Update alert distance display (without re-announcing)
     */
    private fun updateAlertDistance(poi: CarMapContainerMapLibre.TrafficPOI, distanceMeters: Double) {
        // Refreshes rebuild the full alert with a new distance, so the subtitle is recomputed each
        // time.
        val distanceStr = formatDistanceForDisplay(distanceMeters)
        // Uses the same unit rule as showLiveDistanceAlert so a refresh does not change the
        // wording.
        val unit = if (useMiles) "mph" else "km/h"
        // The same null-or-zero rule as in showLiveDistanceAlert decides whether the limit is
        // appended.
        val subtitleText = if (poi.speedLimit != null && poi.speedLimit > 0) {
            "$distanceStr \u2022 Limit ${poi.speedLimit} $unit"
        } else {
            // Only the distance part of the subtitle changes between refreshes of one POI.
            distanceStr
        }

        // Keep same alert name, only update subtitle (distance then limit)
        val (title, _, _) = getAlertContent(
            type = poi.type,
            name = "",
            distanceMeters = distanceMeters,
            speedLimit = poi.speedLimit
        )

        // Failures are logged and ignored; checkPOIProximityOnRoute has already moved
        // lastAlertDistanceUpdate on, so the next attempt waits another 2 s.
        try {
            // Reusing activeAlertId instead of drawing a new id keeps this build tied to the alert
            // already shown.
            val alertBuilder = Alert.Builder(
                activeAlertId, // Reuse same ID to update
                CarText.create(title),
                60000L
            )
                .setSubtitle(CarText.create(subtitleText))
                .addAction(
                    Action.Builder()
                        .setTitle(CarText.create("OK"))
                        .setOnClickListener { dismissActiveAlert() }
                        .build()
                )

            // Icon failure is handled as in showLiveDistanceAlert and does not block the refresh.
            try {
                // Same type-to-icon lookup as the first show, so the icon does not change between
                // refreshes.
                val iconRes = getAlertIconForType(poi.type)
                // Icon loading must use the car context, as in showLiveDistanceAlert.
                val icon = CarIcon.Builder(IconCompat.createWithResource(carContext, iconRes)).build()
                // Applied to the builder before build(), so the rebuilt alert carries the same
                // icon as the first one.
                alertBuilder.setIcon(icon)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to set alert icon", e)
            }

            // The rebuilt alert goes through the same AppManager call as the first show.
            val appManager = carContext.getCarService(AppManager::class.java)
            // The title comes from getAlertContent and depends only on the POI type, so it stays
            // fixed while the subtitle changes.
            appManager.showAlert(alertBuilder.build())

            // Logged only after the host accepted the rebuilt alert.
            Log.d(TAG, "Updated alert distance: $distanceStr")

        } catch (e: Exception) {
            // Distance refresh failures are logged as errors but do not end navigation.
            Log.e(TAG, "Failed to update alert distance", e)
        }
    }

    /**
     * Generate alert content based on POI type
     */
    private fun getAlertContent(
        type: String,
        name: String,
        distanceMeters: Double,
        speedLimit: Int?
    ): Triple<String, String, String> { // title, subtitle, ttsMessage
        // All three strings share this one formatted distance, so display and speech agree.
        val distanceStr = formatDistanceForDisplay(distanceMeters)
        // Callers format and append the limit only when it is positive.
        val unit = if (useMiles) "mph" else "km/h"

        // Type strings must match exactly, including the mix of hyphens and underscores; unknown
        // types fall to the generic alert.
        return when (type) {
            "speed_camera", "fixed-camera", "mobile-camera" -> {
                // Example: "mobile-camera" with limit 50 and useMiles false gives title "Mobile
                // Speed Camera" and speech "Mobile Speed Camera ahead in D, limit 50 km/h", where
                // D is the formatted distance.
                val cameraType = if (type == "mobile-camera") "Mobile Speed Camera" else "Speed Camera"
                // A null or zero limit yields an empty string, which selects the shorter subtitle
                // and speech forms.
                val limitStr = if (speedLimit != null && speedLimit > 0) "$speedLimit $unit" else ""
                // Built from the same distance and limit strings as the spoken message, so
                // subtitle and speech give the same figures.
                val subtitle = if (limitStr.isNotEmpty()) "$distanceStr \u2022 Limit $limitStr" else distanceStr
                val tts = if (limitStr.isNotEmpty()) {
                    "$cameraType ahead in $distanceStr, limit $limitStr"
                } else {
                    "$cameraType ahead in $distanceStr"
                }
                // The title omits the distance, so it stays the same across refreshes.
                Triple(cameraType, subtitle, tts)
            }
            "hazard" -> {
                // Both callers in this class pass an empty name, so they always get "Road Hazard".
                val title = if (name.isNotEmpty()) name else "Road Hazard"
                // The hazard speech ignores the name and uses fixed wording.
                Triple(title, distanceStr, "Road hazard ahead in $distanceStr")
            }
              "road-closure", "road_work" -> {
                // "road_work" shares the road closure title and speech.
                Triple("Road Closure", distanceStr, "Road closure ahead in $distanceStr")
            }
            "construction" -> {
                // "construction" has its own wording, separate from "road_work".
                Triple("Road Construction", distanceStr, "Road construction ahead in $distanceStr")
            }

            "accident" -> {
                // Accident alerts show only the distance as the subtitle.
                Triple("Traffic Accident", distanceStr, "Traffic accident ahead in $distanceStr")
            }
            "weather-hazard" -> {
                // "weather-hazard" is matched with a hyphen; an underscore spelling falls to the
                // generic alert.
                Triple("Weather Hazard", distanceStr, "Weather hazard ahead in $distanceStr")
            }
            else -> {
                // Generic POI alert
                Triple("Alert", distanceStr, "Alert ahead in $distanceStr")
            }
        }
    }

    /**
     * Update maneuver progress based on GPS location
     * Uses route geometry projection for accurate step detection
     */
    private fun updateManeuverProgress(latitude: Double, longitude: Double) {
        // Use geometry-based step detection if available
        val mapLibreContainer = carMapContainer as? CarMapContainerMapLibre
        // The geometry path applies only to the MapLibre container; any other container type goes
        // straight to the fallback.
        if (mapLibreContainer != null) {
            // Projects the fix onto the route; a null result falls through to the fallback path
            // below.
            val projection = mapLibreContainer.findNearestPointOnRoute(latitude, longitude)

            // A projection makes the progress absolute, so missed or noisy fixes do not add up to
            // error.
            if (projection != null) {
                // Update total distance traveled based on projection
                totalDistanceTraveled = projection.distanceAlongLine

                // Find which step we're on based on accumulated distances
                val previousStepIndex = currentStepIndex
                updateStepIndices(totalDistanceTraveled)

                // Update maneuver display with geometry-based distance
                val distanceToNext = calculateDistanceToNextManeuverGeometry(totalDistanceTraveled)
                // Uses the remaining distance measured along the route geometry, not the
                // fallback's per-maneuver counter.
                updateCurrentManeuverDisplayWithGeometry(distanceToNext)
                // Tell Flutter when the step has changed
                if (currentStepIndex != previousStepIndex) notifyFlutterNavigationStep()

                // Invalidate to trigger template rebuild
                invalidate()
                // Returning here means lastLocationForDistance only records fixes handled by the
                // fallback path.
                return
            }
        }

        // Fallback: accumulated distance method
        val lastLat = lastLocationForDistance?.first
        // Both coordinates come from the same stored Pair, so they are null together.
        val lastLng = lastLocationForDistance?.second

        // The first fallback fix only seeds the stored location below.
        if (lastLat != null && lastLng != null) {
            // Calculate incremental distance traveled
            val distance = calculateDistanceMeters(lastLat, lastLng, latitude, longitude)

            // Only count if moved realistically (1m - 100m between updates)
            if (distance > 1.0 && distance < 100.0) {
                // Only counted distance adds up; a rejected fix adds nothing but still becomes the
                // new reference point.
                distanceTraveledOnCurrentManeuver += distance

                // Check if we should advance to next maneuver
                if (currentManeuverIndex < maneuvers.size) {
                    val currentManeuver = maneuvers[currentManeuverIndex]
                    // Example: a 200 m maneuver with 195 m counted plus an 8 m step reaches 203 m
                    // and advances; the 3 m overshoot is dropped by the reset.
                    if (distanceTraveledOnCurrentManeuver >= currentManeuver.distanceMeters) {
                        // Move to next maneuver
                        currentManeuverIndex++
                        distanceTraveledOnCurrentManeuver = 0.0
                        // Logs the new index as one-based for reading.
                        Log.d(TAG, "Advanced to maneuver ${currentManeuverIndex + 1}/${maneuvers.size}")
                    }

                    // Update display
                    updateCurrentManeuverDisplay()
                    // Runs after every counted step, whether or not the maneuver changed.
                    invalidate()
                }
            }
        }

        // Store last location for next calculation
        lastLocationForDistance = Pair(latitude, longitude)
    }

    /**
     * Update step indices based on total distance traveled along route
     * Advances to next step when current step progress reaches STEP_ADVANCE_THRESHOLD
     */
    private fun updateStepIndices(distanceTraveled: Double) {
        // Without maneuvers there are no steps to index.
        if (maneuvers.isEmpty()) return

        // Accumulate distances to find current segment
        var accumulatedDistance = 0.0

        // Walks cumulative step ends to find the first step whose end lies beyond the travelled
        // distance.
        for (i in maneuvers.indices) {
            // Each maneuver's distance is the length of its step, so the running sum marks where
            // that step ends.
            val stepDistance = maneuvers[i].distanceMeters
            accumulatedDistance += stepDistance

            // Example: steps [300, 500, 400], current step 0 and 350 m travelled; the sum 300 is
            // not past 350 but 800 is, so i = 1.
            if (accumulatedDistance > distanceTraveled) {
                // We're on step i
                if (i > currentStepIndex) {
                    // Check if we should advance based on progress threshold
                    val currentStepDistance = maneuvers[currentStepIndex].distanceMeters
                    // Continuing the example, no steps come before index 0, so the distance into
                    // step 0 is 350 and the progress is 350 / 300 ≈ 1.17.
                    val distanceIntoCurrentStep = distanceTraveled - (0 until currentStepIndex)
                        .sumOf { maneuvers[it].distanceMeters }
                    // A zero-length current step counts as fully complete, which avoids dividing
                    // by zero.
                    val progressOnCurrentStep = if (currentStepDistance > 0) {
                        distanceIntoCurrentStep / currentStepDistance
                    } else {
                        // With a progress of 1.0 the step is treated as finished, so the threshold
                        // test below passes.
                        1.0
                    }

                    // Only advance if we've reached threshold
                    if (progressOnCurrentStep >= STEP_ADVANCE_THRESHOLD) {
                        // Kept only so the log can show the step the index moved from.
                        val oldStep = currentStepIndex
                        // Indices only move forward, because this runs only when i is greater than
                        // currentStepIndex.
                        currentStepIndex = i
                        // The two indices are kept equal on this path so the maneuver display
                        // follows the detected step.
                        currentManeuverIndex = i
                        // Progress is logged as a whole percentage, truncated.
                        Log.d(TAG, "Step advanced: $oldStep \u2192 $i (progress: ${(progressOnCurrentStep * 100).toInt()}%)")
                    }
                }
                // After a break the sum exceeds the travelled distance, so the end-of-route check
                // below cannot fire.
                break
            }
        }

        // Handle end of route
        if (accumulatedDistance <= distanceTraveled && currentStepIndex < maneuvers.size - 1) {
            // Jumps directly to the last step even when intermediate steps were never visited.
            currentStepIndex = maneuvers.size - 1
            currentManeuverIndex = maneuvers.size - 1
            // The end-of-route jump is logged separately from the regular step advance.
            Log.d(TAG, "Reached final step: $currentStepIndex")
        }
    }

    /**
     * Update map camera position and bearing
     */
    fun updateMapCamera(latitude: Double, longitude: Double, zoom: Double, bearing: Double) {
        // Bearing is narrowed to Float for the container; the call does nothing while no container
        // is attached.
        carMapContainer?.updateCamera(latitude, longitude, zoom, bearing.toFloat())
    }

    /**
     * Draw route on map
     */
    fun showRoute(routePoints: List<Pair<Double, Double>>) {
        // Draws a single uncoloured line; use showRouteWithTraffic for congestion colouring.
        carMapContainer?.showRoute(routePoints)
    }

    /**
     * Draw route on map colored by congestion
     *
     * @param routePoints List of (lat, lng) pairs
     * @param congestionLevels Congestion level per route point
     */
    fun showRouteWithTraffic(routePoints: List<Pair<Double, Double>>, congestionLevels: List<Int>) {
        // Cast to CarMapContainerMapLibre if available
        val mapLibreContainer = carMapContainer as? CarMapContainerMapLibre
        // Only the MapLibre container can build congestion-coloured segments; other containers get
        // a plain line.
        if (mapLibreContainer != null) {
            // MapLibre path: use congestion-based coloring
            val segments = mapLibreContainer.createTrafficSegments(routePoints, congestionLevels)
            // Segments from createTrafficSegments are drawn in place of the plain route line.
            mapLibreContainer.showRouteWithTraffic(segments)
            // Logs the number of segments built from the points and congestion levels.
            Log.d(TAG, "Route shown with traffic coloring: ${segments.size} segments")
        } else {
            // MapLibre not available - just show basic route
            carMapContainer?.showRoute(routePoints)
            // Congestion levels are ignored on this path.
            Log.d(TAG, "Fallback: Route shown without traffic coloring")
        }
    }


    /**
     * Update traffic delay for color logic
     */
    fun updateTrafficDelay(delaySeconds: Int) {
        // Example: 200 s logs RED, 90 s logs YELLOW, and exactly 60 s logs DEFAULT, because both
        // tests are strict greater-than.
        trafficDelaySeconds = delaySeconds
        Log.d(TAG, "Traffic delay updated: ${delaySeconds}s (color will be ${when {
            delaySeconds > 180 -> "RED"
            delaySeconds > 60 -> "YELLOW"
            else -> "DEFAULT"
        }})")
        // The value is stored first so the rebuilt template can read the new delay.
        invalidate() // Refresh UI with new traffic colors
    }

    /**
     * Update route with pre-computed traffic segments
     * @param segments List of traffic segments with individual colors
     */
    fun showRouteWithTrafficSegments(segments: List<CarMapContainerMapLibre.TrafficSegment>) {
        // Resolved before the branch so the same cast decides both drawing paths.
        val mapLibreContainer = carMapContainer as? CarMapContainerMapLibre
        // Extract points from segments for cache
        val routePoints = segments.flatMap { it.points }
        // With a MapLibre container the segment colours are kept; otherwise only the flattened
        // points are drawn.
        if (mapLibreContainer != null) {
            mapLibreContainer.showRouteWithTraffic(segments)
            // Logs the segment count rather than the point count.
            Log.d(TAG, "Route shown with ${segments.size} traffic segments")
        } else {
            // MapLibre not available - just show basic route
            carMapContainer?.showRoute(routePoints)
            // The points are still sent below even when the route is drawn without colours.
            Log.d(TAG, "Fallback: Route shown without traffic coloring")
        }

        // Send complete route to Flutter for caching
        if (routePoints.isNotEmpty()) {
            // The route goes out with the destination label and the costing name of the current
            // transportation mode.
            AndroidAutoChannel.sendRouteToFlutter(
                routePoints,
                destinationAddress,
                currentTransportationMode.costingName
            )
            // Logs the same costing name that was sent with the points.
            Log.d(TAG, "Sent ${routePoints.size} route points to Flutter for caching (mode: ${currentTransportationMode.costingName})")
        }
    }

    /**
     * Show all traffic events along route as separate polylines
     */
    fun showAllTrafficEvents(events: List<CarMapContainerMapLibre.TrafficSegment>) {
        val mapLibreContainer = carMapContainer as? CarMapContainerMapLibre
        // There is no fallback here; event polylines are skipped entirely without a MapLibre
        // container.
        if (mapLibreContainer != null) {
            // Each event is drawn as its own polyline, separate from the route line.
            mapLibreContainer.showAllTrafficEvents(events)
            // Logs how many event polylines were passed to the container.
            Log.d(TAG, "Showing ${events.size} traffic event polylines")
        } else {
            // Logged as a warning because the events are dropped rather than drawn in a plainer
            // form.
            Log.w(TAG, "Cannot show traffic events: MapLibre container not available")
        }
    }
    

    

    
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
        val routePoints = mapLibre?.routePoints
        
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
            // The routine runs as an extension of this screen on the main-thread scope and is
            // cancelled with simulationJob or with the scope.
            runSimulation(routePoints)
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
            delay(10000)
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
     * Internal: A POI that lies close to the active route.
     */
    internal data class POIOnRoute(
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
