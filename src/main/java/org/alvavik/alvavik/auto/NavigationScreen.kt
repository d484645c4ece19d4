/*
 * Hosts the Android Auto navigation screen: it owns the car map container and renderer, the
 * navigation, voice, alert and route state, and a main-thread coroutine scope. Surface events from
 * the car host pass through surfaceCallback to the renderer, and touch gestures become pan, zoom
 * or destination picks on the map container. Setters called from outside replace the unit, voice,
 * alert and theme settings in place. Theme changes always follow the host's dark mode: the style
 * URL is picked from the two constants, pushed to whichever container type is live, and then the
 * screen is invalidated so the host redraws it.
 */
package org.alvavik.alvavik.auto

import android.content.Context
import android.graphics.Rect
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Distance
import androidx.car.app.navigation.NavigationManager
import androidx.lifecycle.DefaultLifecycleObserver
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class NavigationScreen(carContext: CarContext) :
    Screen(carContext), DefaultLifecycleObserver {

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
    }

    // Follows the host's dark/light mode
    private var isDarkTheme: Boolean = carContext.isDarkMode
    /**
     * Computed once from isDarkTheme, so it must stay declared after that field; later switches go
     * only through setMapTheme, which rewrites both fields together.
     */
    private var currentMapStyleUrl: String = if (isDarkTheme) DARK_STYLE_URL else LIGHT_STYLE_URL

    // Car map container (MapLibre or simple renderer)
    private var carMapContainer: MapContainerInterface? = null
    /**
     * Null until a map is built; every surface event below uses a safe call, so events that arrive
     * before then are dropped without error.
     */
    private var carMapRenderer: CarMapRenderer? = null

    // Main-thread coroutine scope
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * tts stays null until initialization has produced an engine, and every use goes through a
     * safe call.
     */
    private var tts: TextToSpeech? = null
    private var isTtsReady = false
    private var isVoiceMuted = false
    private var hasPendingRoute = false
    private var destinationLatitude: Double? = null
    private var destinationLongitude: Double? = null
    private var destinationAddress: String = "Destination"
    /**
     * Readable from outside but written only inside this class; 0.0 until a real position is
     * stored.
     */
    var currentLatitude: Double = 0.0
        private set
    var currentLongitude: Double = 0.0
        private set
    private var currentManeuverIndex: Int = 0
    private var isNavigating = false
    private var isMobileMode = false
    private var isPanMode = false

    // Trip rewards
    private var showTripRewards = false
    private var tripRewardsXpEarned: Double = 0.0
    private var tripRewardsSptEarnings: Double = 0.0
    private var tripRewardsVaultEarnings: Double = 0.0

    // GPS simulation
    private var isSimulationMode = false
    private var simulationJob: Job? = null
    private val routeService = ValhallaRouteService()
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
    private var currentStepText: String = "Calculating route..."
    private var currentStepRoadName: String = "Calculating route..."
    /**
     * Starts at zero metres rather than null, so the display state always has a Distance value to
     * show.
     */
    private var distanceRemaining: Distance = Distance.create(0.0, Distance.UNIT_METERS)
    private var timeRemaining: Long = 0L
    private var currentManeuverType: String = "straight"
    private var currentRoadName: String? = null
    private var totalDistanceRemainingMeters: Double = 0.0
    private var trafficDelaySeconds: Int = 0
    private var estimatedArrivalTimeMillis: Long = 0L

    // Speed indicator state
    private var currentSpeedKph: Double = 0.0
    private var currentSpeedLimitKph: Int? = null
    private var currentSpeedLimitMph: Int? = null
    private var isSpeeding: Boolean = false

    // Live metrics
    private var totalDistanceTraveled: Double = 0.0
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
    private var maneuvers: List<ValhallaRouteService.RouteResult.Maneuver> = emptyList()

    // Navigation thresholds
    private val STEP_ADVANCE_THRESHOLD = 0.8  // 80% of step completion to advance
    private val ARRIVAL_DISTANCE_THRESHOLD = 50.0  // meters

    // Current transport mode
    private var currentTransportationMode: ValhallaRouteService.TransportationMode = ValhallaRouteService.TransportationMode.AUTO

    // Destination selection mode
    private var isSelectingDestination = false

    // Pending destination
    private var pendingDestinationLat: Double = 0.0
    private var pendingDestinationLng: Double = 0.0

    // Navigation manager for Android Auto integration
    private var navigationManager: NavigationManager? = null
    private var isSurfaceCallbackRegistered = false

    // Voice announcements
    private var lastAnnouncedManeuverIndex: Int = -1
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
    private var lastPoiAlertType: String? = null
    private var lastPoiAlertTimeMs: Long = 0L
    private val POI_ALERT_COOLDOWN_MS = 5000L  // 5 second cooldown between alerts
    /**
     * Starts at 1000, a counter for alert ids.
     */
    private var alertIdCounter = 1000

    // ===== POI ALERT TRACKING =====
    private var trafficPOIs: List<CarMapContainerMapLibre.TrafficPOI> = emptyList()
    private var activeAlertId: Int = 0
    private var activeAlertPOI: CarMapContainerMapLibre.TrafficPOI? = null
    /**
     * Set of POI keys already alerted; as a set, adding the same key twice has no effect.
     */
    private val alertedPOIs = mutableSetOf<String>()
    private val POI_ALERT_DISTANCE_METERS = 500.0
    private val POI_PASSED_DISTANCE_METERS = 50.0
    private val ALERT_UPDATE_INTERVAL_MS = 1000L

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
                    (carMapContainer as? CarMapContainerMapLibre)?.setFollowingUser(false)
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
                    val centerLat = carMapContainer?.centerLatitude ?: return
                    val centerLng = carMapContainer?.centerLongitude ?: return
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
}
