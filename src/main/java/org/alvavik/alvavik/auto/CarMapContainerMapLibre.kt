/*
 * Renders a MapLibre vector map into an off-screen, texture-mode MapView attached to a window
 * through the car context's WindowManager. It hands the car host a Bitmap copied from that
 * TextureView, with a crosshair and an attribution strip painted on top. Data calls write GeoJSON
 * into style sources created once the style loads, and set bitmapNeedsUpdate so the next
 * getMapBitmap re-captures; before that they only store their inputs. During navigation a Timer
 * posts animationFrame to the main thread, which interpolates toward the last GPS fix, snaps it to
 * the cached route geometry, moves the arrow marker, checks for leaving the route and eases the
 * camera.
 */
package org.alvavik.alvavik.auto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import androidx.car.app.CarContext
import androidx.core.content.ContextCompat
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Car Map Container - MapLibre Map implementation
 *
 * Uses MapLibre SDK to render vector tiles on Android Auto.
 *
 * The car API requires Bitmap for map rendering, so we extract
 * the bitmap from the TextureView when textureMode is enabled.
 */
class CarMapContainerMapLibre(
    private val carContext: CarContext
) : MapContainerInterface {

    /**
     * Source, layer and image ids here must match between the add* methods that create style
     * objects and the show, clear and update methods that look them up by the same string; a
     * mismatch makes getSourceAs return null, and every caller skips the update silently through a
     * safe call.
     */
    companion object {
        private const val TAG = "CarMapContainerMapLibre"

        // Route styling
        private const val MAIN_ROUTE_COLOR = "#27CF2E"      // Green for main route
        private const val MAIN_ROUTE_OUTLINE = "#1E9E24"    // Darker green outline
        private const val DEST_MARKER_COLOR = "#EA4335"     // Red destination marker

        // Alternate route styling
        private const val ALT_ROUTE_COLOR = "#808080"       // Grey for alternates
        /**
         * The alternate-route prefixes get the suffix 0 or 1 at runtime in
         * addAlternateRouteLayers, showAlternateRoutes and clearAlternateRoutes, so those three
         * loops must agree on the same two slots.
         */
        private const val ALT_ROUTE_SOURCE_PREFIX = "alt-route-source-"
        private const val ALT_ROUTE_LAYER_PREFIX = "alt-route-layer-"

        // Time marker styling (travel time badges on routes)
        private const val TIME_MARKER_SOURCE_PREFIX = "time-marker-source-"
        /**
         * Time marker ids take suffixes 0 to 2: slot 0 is the main route and slots 1 and 2 are the
         * alternates, in the order showRoutesWithDuration builds its list of routes.
         */
        private const val TIME_MARKER_LAYER_PREFIX = "time-marker-layer-"

        // User location marker (navigation arrow icon)
        private const val NAV_MARKER_ICON_ID = "nav-marker-icon"
        /**
         * Kept as a signed Int so createNavigationArrowBitmap can assign it straight to
         * Paint.color for both the circle stroke and the arrow fill.
         */
        private const val NAV_MARKER_COLOR = -14575885  // ARGB for #FF2196F3

        // Layer IDs
        private const val ROUTE_SOURCE_ID = "route-source"
        /**
         * The route source is shared by showRoute and showRouteWithTraffic; both route layers read
         * their colours from the "color" and "outlineColor" feature properties, so every feature
         * written to this source should carry those two properties or it falls back to the
         * literals in addRouteLayers.
         */
        private const val ROUTE_LAYER_ID = "route-layer"
        private const val ROUTE_OUTLINE_LAYER_ID = "route-outline-layer"

        // Traffic events layer IDs
        private const val TRAFFIC_EVENTS_SOURCE_ID = "traffic-events-source"
        /**
         * The traffic events source and its two layers are not created on style load;
         * showAllTrafficEvents creates them on first use through addTrafficEventsLayers.
         */
        private const val TRAFFIC_EVENTS_LAYER_ID = "traffic-events-layer"
        private const val TRAFFIC_EVENTS_OUTLINE_LAYER_ID = "traffic-events-outline-layer"

        // User location layer IDs (animated position marker)
        private const val USER_LOCATION_SOURCE_ID = "user-location-source"
        private const val USER_LOCATION_LAYER_ID = "user-location-layer"

        // Destination marker layer IDs
        private const val DEST_MARKER_SOURCE_ID = "destination-marker-source"
        private const val DEST_MARKER_LAYER_ID = "destination-marker-layer"
        /**
         * The flag image is registered under this id by addDestinationMarkerLayer before the
         * symbol layer that names it is added.
         */
        private const val DEST_MARKER_ICON_ID = "dest-marker-icon"

        // Traffic status colors
        private const val TRAFFIC_FREE_FLOW = "#00C853"   // Green - free flowing
        private const val TRAFFIC_MODERATE = "#FFAB00"    // Orange/Amber - moderate traffic
        private const val TRAFFIC_HEAVY = "#FF6D00"       // Deep orange - slow traffic
        private const val TRAFFIC_SEVERE = "#DD2C00"      // Red - severe congestion
        /**
         * TRAFFIC_UNKNOWN is the fallback in the route layer's colour expression and the plain
         * line colour written by showRoute; it has the same value as
         * TrafficSeverity.UNKNOWN.color.
         */
        private const val TRAFFIC_UNKNOWN = "#3B82F6"     // Blue - unknown (default route color)

        // Traffic POI layer IDs and styling
        private const val TRAFFIC_POI_SOURCE_ID = "traffic-poi-source"
        /**
         * The POI source is written by showTrafficPOIs, clearTrafficPOIs and
         * refreshTrafficPOIsWithUserReports, and each write replaces everything the others put
         * there.
         */
        private const val TRAFFIC_POI_LAYER_ID = "traffic-poi-layer"

        // Traffic POI icon image ids
        private const val ICON_MOBILE_CAMERA = "mobile-camera"
        /**
         * These ids serve twice: as style image names registered in loadTrafficIcons and as the
         * "icon" property value the POI layer reads, so TrafficPOI.type must be one of them for a
         * symbol to show an icon.
         */
        private const val ICON_FIXED_CAMERA = "fixed-camera"
        private const val ICON_HAZARD = "hazard"
        private const val ICON_ROAD_CLOSURE = "road-closure"
        private const val ICON_ACCIDENT = "accident"
        private const val ICON_CONSTRUCTION = "construction"
        private const val ICON_WEATHER_HAZARD = "weather-hazard"

        // Navigation zoom level (closer zoom for turn-by-turn)
        private const val NAVIGATION_ZOOM = 17.0
        /**
         * The tilt is applied by updateCameraSmooth on every followed frame, while NAVIGATION_ZOOM
         * only seeds targetZoom before the first updateSpeed call.
         */
        private const val NAVIGATION_TILT = 50.0

        /**
         * Default value of initialStyleUrl; createMapView reads initialStyleUrl, so changing this
         * constant only affects instances whose initialStyleUrl was not overridden before the
         * surface appeared.
         */
        private const val STYLE_URL = "https://cdn.maps.example/Images/Images_speed.json"

        /**
         * updateCamera, setZoom, zoomIn and zoomOut clamp every zoom to MIN_ZOOM..MAX_ZOOM; pan
         * keeps the camera's current zoom and updateCameraSmooth uses targetZoom or zoomLevel as
         * they stand.
         */
        private const val DEFAULT_ZOOM = 15.0
        private const val MAX_ZOOM = 20.0
        private const val MIN_ZOOM = 1.0

        // Animation settings
        private const val TOTAL_INTERPOLATION_FRAMES = 60
        private const val NEAR_DESTINATION_SKIP = 30.0 // meters

        // Maneuver detection zone
        private const val MANEUVER_ZONE_RADIUS = 40.0 // meters

        // Lane bias system (for junction detection)
        private const val kDefaultMatchingThresholdM = 50.0
        /**
         * The lane-bias values are used by calculateMatchingThreshold and by the scoring in
         * snapToRoute; scores are in meters, so the bonuses subtract meters of apparent distance
         * and the backwards penalties multiply the meters a candidate lies behind the previous
         * snap.
         */
        private const val kMaxMatchingThresholdM = 150.0
        private const val kAdjacentSegmentBonus = 5.0
        private const val kLaneStickinessBonus = 10.0
        private const val kLaneStickinessDistanceM = 20.0
        private const val kBackwardsPenaltyHigh = 3.0
        private const val kBackwardsPenaltyLow = 1.5
        /**
         * A hard cut in snapToRoute's segment evaluation: a projection farther than 100 m from the
         * position rejects the segment outright, and when every segment is rejected animationFrame
         * takes its off-route branch.
         */
        private const val kMaxDeviationForSnapM = 100.0

        // Frame rate for animation
        /**
         * With FRAME_INTERVAL_MS of 17, the 60 interpolation frames declared above take about 60 ×
         * 17 = 1020 ms, so the animated position reaches each GPS fix roughly one second after
         * updateUserLocationWithInterpolation receives it.
         */
        private const val FRAME_INTERVAL_MS = 17L // ~60 FPS

        // Off-route detection
        private const val OFF_ROUTE_THRESHOLD = 50.0  // Base threshold: 50 meters
        private const val OFF_ROUTE_THRESHOLD_NEAR_MANEUVER = 25.0  // Stricter: 25 meters near maneuver
        /**
         * checkOffRoute only compares against this limit when an accuracy is passed in;
         * animationFrame calls it without one, so that path never skips on accuracy.
         */
        private const val MAX_GPS_ACCURACY_FOR_OFF_ROUTE = 100.0  // Skip check if accuracy worse than 100m
        /**
         * Compared with lastReroutePosition, which resetForReroute records from the interpolated
         * position at the moment a reroute completes.
         */
        private const val MIN_DISTANCE_AFTER_REROUTE = 50.0  // Don't check off-route within 50m of last reroute
        private const val MINIMUM_DISTANCE_BEFORE_WRONG_DIRECTION = 50.0
        private const val MINIMUM_DISTANCE_BEFORE_RIGHT_DIRECTION = 20.0
    }

    // Car context
    private val context: Context = carContext

    // Style URL can be overridden before map initialization
    var initialStyleUrl: String = STYLE_URL

    // MapLibre components
    private var mapView: MapView? = null
    /**
     * Assigned inside the getMapAsync callback, so it stays null for a while after createMapView
     * returns; every use goes through a safe call so early calls simply do nothing to the map.
     */
    private var mapLibreMap: MapLibreMap? = null
    /**
     * Both flags become true together in the style-loaded callback and false in cleanup;
     * onSurfaceAvailable reuses the MapView only when both hold, and each data method checks
     * styleLoaded before touching style sources.
     */
    internal var isMapReady = false
    internal var styleLoaded = false

    // Surface dimensions
    private var surfaceWidth = 1920
    /**
     * onSurfaceAvailable sets all four to the surface size; mapWidth and mapHeight then size the
     * window layout params, the measure and layout pass, the loading bitmap and the positions of
     * the crosshair and attribution.
     */
    private var surfaceHeight = 1080
    private var mapWidth = 800
    private var mapHeight = 400

    // Map state
    private var centerLatitude = 51.463839
    /**
     * Kept in step with the camera by updateCamera, setCenter, pan and updateCameraSmooth, and
     * used to seed the camera when createMapView builds a new MapView.
     */
    private var centerLongitude = 5.467758
    /**
     * Last camera bearing in degrees; updateUserLocation also stamps this value onto the marker
     * feature as its "bearing" property.
     */
    private var bearing = 0.0
    /**
     * Stored only; nothing here shifts the camera or the crosshair by the visible area, which
     * stays centred on the full surface.
     */
    private var visibleArea: Rect? = null

    // Route state
    var routePoints: List<Pair<Double, Double>> = emptyList()
        private set
    /**
     * Kept so setStyleUrl can redraw the alternates after a style swap; only the first two entries
     * ever reach the map.
     */
    private var alternateRoutes: List<List<Pair<Double, Double>>> = emptyList()
    /**
     * Kept for the same replay in setStyleUrl; hideDestinationMarker sets both back to null so a
     * style swap does not bring the marker back.
     */
    private var destinationLatitude: Double? = null
    private var destinationLongitude: Double? = null
    /**
     * The crosshair is painted onto the captured bitmap by addOverlays and createLoadingBitmap
     * rather than drawn as a map layer, so it never moves with the camera.
     */
    private var showCrosshair = false

    // Traffic segments - each segment has its own color based on congestion
    private var routeSegments: List<TrafficSegment> = emptyList()

    // User-reported POIs
    private val userReportedPOIs: MutableList<TrafficPOI> = mutableListOf()

    /** Traffic POI data */
    data class TrafficPOI(
        val id: String,
        val latitude: Double,
        val longitude: Double,
        val type: String, // Icon image id, e.g. "fixed-camera"
        val heading: Double? = null,
        val speedLimit: Int? = null
    )

    /** Traffic severity levels */
    enum class TrafficSeverity(val color: String) {
        // congestionToSeverity maps congestion levels 1 to 4 onto the first four entries and every
        // other value, including null, onto UNKNOWN; createTrafficSegments splits the route
        // wherever this colour changes from one leg to the next.
        FREE_FLOW("#00C853"),
        MODERATE("#FFAB00"),
        HEAVY("#FF6D00"),
        SEVERE("#DD2C00"),
        UNKNOWN("#3B82F6")  // Default color for unknown (route blue)
    }

    /** Traffic segment data class */
    data class TrafficSegment(
        val points: List<Pair<Double, Double>>,  // lat, lng pairs
        val color: String,                        // Hex color (e.g., "#22C55E")
        val severity: TrafficSeverity? = null,    // Traffic severity level
        val delaySeconds: Int? = null             // Delay in seconds
    )

    /** Route with duration for display with travel time markers */
    data class RouteWithDuration(
        val points: List<Pair<Double, Double>>,
        val durationSeconds: Double
    )

    // Bitmap cache for car API
    private var cachedBitmap: Bitmap? = null
    /**
     * Dirty flag: almost every mutator sets it, and only a successful capture in createMapSnapshot
     * clears it, so getMapBitmap re-captures after any change and otherwise returns cachedBitmap
     * unchanged.
     */
    internal var bitmapNeedsUpdate = true
    private var pendingSnapshotCallback: ((Bitmap) -> Unit)? = null

    // Handler for thread-safe callbacks
    private val mainHandler = Handler(Looper.getMainLooper())

    // Animation state
    private var userLatitude: Double? = null
    /**
     * Last values passed to updateUserLocation, replayed by setStyleUrl; the animated navigation
     * path moves the marker without writing these.
     */
    private var userLongitude: Double? = null
    /**
     * When false, animationFrame still moves the marker every frame but stops moving the camera.
     */
    var isFollowingUser = true
    /**
     * zoomIn and zoomOut turn this off and nothing in this class turns it back on; while it is
     * true updateCameraSmooth uses targetZoom instead of zoomLevel.
     */
    var isAutoZoomEnabled = true

    // Speed-based auto-zoom state
    private var currentSpeedMps: Double = 0.0  // Current speed in meters per second
    /**
     * Starts at 0, so the first updateSpeed call always passes the three-second throttle and sets
     * targetZoom at once.
     */
    private var lastZoomUpdateTimeMs: Long = 0L  // Track when we last updated zoom
    private val ZOOM_UPDATE_INTERVAL_MS = 3000L  // Update zoom every 3 seconds
    /**
     * Seeded with NAVIGATION_ZOOM and changed only by updateSpeed, which recomputes it from speed
     * at most once every three seconds.
     */
    private var targetZoom: Double = NAVIGATION_ZOOM  // Target zoom based on speed

    // Navigation animation state - simple linear interpolation
    private var isNavigationAnimationRunning = false
    /**
     * The Timer thread only posts to mainHandler, so the frame work and every map call it makes
     * run on the main thread, the same thread as the car callbacks.
     */
    private var animationTimer: Timer? = null

    // GPS interpolation: position moves linearly from previous to target over TOTAL_INTERPOLATION_FRAMES frames
    private var interpolatedLat: Double? = null  // Current interpolated position
    private var interpolatedLng: Double? = null
    /**
     * Per-frame step in degrees, set by updateUserLocationWithInterpolation; once
     * interpolationFrameCount reaches TOTAL_INTERPOLATION_FRAMES the position stops advancing
     * until the next fix resets the count.
     */
    private var gpsStepLat: Double = 0.0  // Per-frame step for latitude
    private var gpsStepLng: Double = 0.0  // Per-frame step for longitude
    private var interpolationFrameCount: Int = 0  // Current frame in interpolation

    // Snapped position (calculated from interpolated position)
    private var snappedLat: Double? = null
    /**
     * Last route-snapped marker position; once set, the camera in animationFrame follows it rather
     * than raw GPS, including on frames where snapping fails, until stopNavigationAnimation clears
     * it.
     */
    private var snappedLng: Double? = null

    // Bearing - target bearing and the smoothed camera bearing
    private var targetBearing: Double = 0.0
    /**
     * targetBearing comes from the snapped leg; currentCameraBearing moves toward it by at most
     * 1.5 degrees per frame in animationFrame, which is what keeps the camera from snapping round
     * at each corner.
     */
    private var currentCameraBearing: Double = 0.0

    // Location-based progress tracking
    private var lastSegmentIndex: Int = 0
    /**
     * lastSegmentIndex is the lock that findNearestPointOnRoute and snapToRoute search around;
     * previousBestDistance is the last snapped distance along the route, and while it is null
     * snapToRoute applies no backwards penalty.
     */
    private var previousBestDistance: Double? = null

    // Pre-computed route geometry for fast nearest-point lookups
    private var cachedSegmentDistances: List<Double> = emptyList()
    /**
     * The cache beside it holds one entry per leg, the haversine length from routePoints[i] to
     * routePoints[i + 1]; totalRouteDistance is their sum, and precomputeRouteGeometry rebuilds
     * both whenever routePoints changes.
     */
    var totalRouteDistance: Double = 0.0
        private set
    /**
     * Written only by findNearestPointOnRoute and reset to 0 by precomputeRouteGeometry;
     * snapToRoute does not update it, so remainingRouteDistance reflects the last
     * findNearestPointOnRoute call, not the animated marker.
     */
    var distanceAlongRoute: Double = 0.0
        private set

    // Off-route detection state
    private var isOffRoute = false
    /**
     * The flag above latches true in triggerOffRoute and is cleared by resetForReroute; while it
     * is set checkOffRoute returns before measuring anything.
     */
    private var onOffRouteDetected: (() -> Unit)? = null  // Callback when user goes off-route
    private var destinationPosition: Pair<Double, Double>? = null  // Destination for near-dest check
    private var lastReroutePosition: Pair<Double, Double>? = null  // Position when last reroute was triggered
    private var nextManeuverPosition: Pair<Double, Double>? = null  // Next maneuver for wrong-way detection
    /**
     * Holds at most three distances to nextManeuverPosition, oldest first;
     * isMovingAwayFromManeuver fills it, and it is cleared when the maneuver changes, on reroute,
     * or when the trend turns back toward the maneuver.
     */
    private val distancesFromManeuver: ArrayDeque<Double> = ArrayDeque(3)  // Track last 3 distances

    // Coroutine scope for MapLibre operations (use SupervisorJob so child failures don't cancel scope)
    private val mapScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * MapLibre.getInstance has to run before any MapView is built, so it happens at construction
     * rather than in createMapView.
     */
    init {
        Log.d(TAG, "CarMapContainerMapLibre initializing...")
        initializeMapLibre()
    }

    /**
     * Failures are only logged; construction still completes, and any later failure to build the
     * MapView is caught and logged inside createMapView.
     */
    private fun initializeMapLibre() {
        try {
            MapLibre.getInstance(context)
            Log.d(TAG, "MapLibre SDK initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize MapLibre SDK", e)
        }
    }

    /**
     * Called when the car surface becomes available.
     * An existing, ready MapView is reused; otherwise a new one is created.
     */
    override fun onSurfaceAvailable(width: Int, height: Int) {
        Log.d(TAG, "Surface available: ${width}x$height")

        // All four dimensions take the surface size, so the map always fills the whole surface
        // regardless of the visible or stable area reported later.
        surfaceWidth = width
        surfaceHeight = height
        mapWidth = width
        mapHeight = height
        Log.d(TAG, "Using map size: ${width}x$height")

        // Check if we already have a MapView that we can reuse
        if (mapView != null && isMapReady && styleLoaded) {
            Log.d(TAG, "MapView already exists and is ready, reusing it")
            // Reuse only marks the bitmap dirty; no re-measure, layout or window resize happens on
            // this path.
            bitmapNeedsUpdate = true
            return
        }

        // Need to create MapView (first time, after full cleanup, or in place of one not ready yet)
        Log.d(TAG, "Launching createMapView coroutine...")
        // createMapView is a suspend function, so it runs in mapScope on the main dispatcher;
        // exceptions are caught here so a failure leaves the loading placeholder on screen instead
        // of propagating.
        mapScope.launch {
            try {
                Log.d(TAG, "createMapView coroutine started")
                createMapView()
                Log.d(TAG, "createMapView coroutine completed")
            } catch (e: Exception) {
                Log.e(TAG, "createMapView coroutine FAILED: ${e.message}", e)
            }
        }
    }

    /**
     * Create the WindowManager.LayoutParams for attaching the MapView.
     */
    private fun getWindowManagerLayoutParams(): WindowManager.LayoutParams {
        // Attaching the MapView to a window gives it a hardware-accelerated surface to render into
        // without an activity layout; the window is mapWidth by mapHeight at the top-left origin.
        val windowManagerType = WindowManager.LayoutParams.TYPE_PRIVATE_PRESENTATION
        return WindowManager.LayoutParams(
            mapWidth,
            mapHeight,
            windowManagerType,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            PixelFormat.RGBX_8888
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 0
            y = 0
        }
    }

    /**
     * Create the MapView, add it to the windowManager if possible, and load the style
     */
    private suspend fun createMapView() {
        Log.d(TAG, "createMapView() called, switching to Main dispatcher")
        withContext(Dispatchers.Main) {
            Log.d(TAG, "Now on Main dispatcher, creating MapView...")

            try {
                // Create MapView with texture mode - this uses TextureView instead of SurfaceView
                // TextureView gives us accessible bitmaps for the car API
                Log.d(TAG, "Creating MapLibreMapOptions...")
                // textureMode makes MapView render into a TextureView child, which
                // createMapSnapshot later reads back through getChildAt(0); the camera is seeded
                // from the centre, zoom and bearing fields so a view built after cleanup starts
                // where the previous one was.
                val options = MapLibreMapOptions.createFromAttributes(context, null)
                    .camera(
                        CameraPosition.Builder()
                            .target(LatLng(centerLatitude, centerLongitude))
                            .zoom(zoomLevel)
                            .bearing(bearing)
                            .build()
                    )
                    .textureMode(true) // Enable TextureView mode for bitmap access

                Log.d(TAG, "MapLibreMapOptions created")

                // A view from an earlier surface whose map or style was not ready yet is taken out
                // of the window and destroyed before its replacement is made.
                mapView?.let { old ->
                    try {
                        carContext.getSystemService(WindowManager::class.java)?.removeView(old)
                    } catch (e: Exception) {
                        Log.w(TAG, "Could not remove from windowManager: ${e.message}")
                    }
                    old.onPause()
                    old.onStop()
                    old.onDestroy()
                }

                Log.d(TAG, "Creating MapView instance...")
                // A hardware layer is requested explicitly because TextureView content is only
                // drawn on hardware-accelerated layers.
                mapView = MapView(context, options).also { view ->
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, Paint())
                }
                Log.d(TAG, "MapView instance created: $mapView")

                // Add MapView to windowManager
                try {
                    Log.d(TAG, "Getting WindowManager service...")
                    // If no WindowManager is available or addView throws, creation carries on: the
                    // view is still created, measured and laid out below, and capture then depends
                    // on the TextureView bitmap or the snapshot fallback.
                    val windowManager = carContext.getSystemService(WindowManager::class.java)

                    if (windowManager != null) {
                        Log.d(TAG, "WindowManager obtained, adding view...")
                        windowManager.addView(mapView, getWindowManagerLayoutParams())
                        Log.d(TAG, "MapView added to windowManager successfully")
                    } else {
                        Log.w(TAG, "WindowManager not available, using fallback initialization")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Could not add to windowManager: ${e.message}, using fallback")
                }

                // Call onCreate to initialize the view
                Log.d(TAG, "Calling mapView.onCreate()...")
                // MapView lifecycle calls must come in the order onCreate, onStart, onResume;
                // cleanup runs them in reverse with onPause, onStop and onDestroy.
                mapView?.onCreate(null)
                Log.d(TAG, "mapView.onCreate() completed")

                // Force layout (important for TextureView)
                Log.d(TAG, "Measuring and laying out MapView...")
                // Without this explicit measure and layout a view outside a normal layout pass has
                // zero size, and a zero-size TextureView has no surface to render into or read
                // back.
                mapView?.let { view ->
                    view.measure(
                        View.MeasureSpec.makeMeasureSpec(mapWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(mapHeight, View.MeasureSpec.EXACTLY)
                    )
                    view.layout(0, 0, mapWidth, mapHeight)

                    // Start MapView lifecycle
                    Log.d(TAG, "Starting MapView lifecycle (onStart, onResume)...")
                    view.onStart()
                    view.onResume()
                }

                Log.d(TAG, "MapView created with textureMode and lifecycle started, calling getMapAsync...")

                // Get MapLibre map instance
                mapView?.getMapAsync { map ->
                    Log.d(TAG, "getMapAsync callback received!")
                    mapLibreMap = map
                    Log.d(TAG, "MapLibreMap obtained! Loading style from: $initialStyleUrl")

                    // isMapReady and styleLoaded flip only when this callback runs, so route,
                    // marker and POI calls made before it have only stored their inputs and are
                    // not on the map until called again.
                    map.setStyle(
                        Style.Builder().fromUri(initialStyleUrl),
                        CarMapContainerMapLibreStyleListener(this@CarMapContainerMapLibre)
                    )
                }

                Log.d(TAG, "getMapAsync called, waiting for callback...")

            } catch (e: Exception) {
                Log.e(TAG, "Error creating MapView", e)
            }
        }
        Log.d(TAG, "createMapView() withContext block completed")
    }

    /**
     * Add route display layers to map style
     */
    internal fun addRouteLayers(style: Style) {
        // The outline layer is added first so it draws beneath the narrower main line; both read
        // one source, so a single setGeoJson restyles both, and coalesce falls back to the literal
        // colour for any feature lacking the property.
        try {
            // Add route source
            style.addSource(GeoJsonSource(ROUTE_SOURCE_ID))

            // Add outline layer (shadow) - data-driven for traffic colors
            val outlineLayer = LineLayer(ROUTE_OUTLINE_LAYER_ID, ROUTE_SOURCE_ID).apply {
                setProperties(
                    PropertyFactory.lineColor(
                        Expression.coalesce(
                            Expression.get("outlineColor"),
                            Expression.literal(MAIN_ROUTE_OUTLINE)  // Fallback to default green outline
                        )
                    ),
                    PropertyFactory.lineWidth(10f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineOpacity(0.8f)
                )
            }
            style.addLayer(outlineLayer)

            // Add main route line - data-driven for traffic colors
            val routeLayer = LineLayer(ROUTE_LAYER_ID, ROUTE_SOURCE_ID).apply {
                setProperties(
                    PropertyFactory.lineColor(
                        Expression.coalesce(
                            Expression.get("color"),
                            Expression.literal(TRAFFIC_UNKNOWN)  // Fallback to blue
                        )
                    ),
                    PropertyFactory.lineWidth(6f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
                )
            }
            style.addLayer(routeLayer)

            Log.d(TAG, "Route layers added with data-driven traffic coloring")
        } catch (e: Exception) {
            Log.e(TAG, "Error adding route layers", e)
        }
    }

    /**
     * Add traffic events layers for short segments (thinner than the main route)
     */
    private fun addTrafficEventsLayers(style: Style) {
        // The traffic event layers go below the route outline so the main route always draws over
        // them; widths of 6 and 4 px keep them thinner than the route's 10 and 6 px.
        try {
            // Add traffic events source
            style.addSource(GeoJsonSource(TRAFFIC_EVENTS_SOURCE_ID))

            // Add outline layer (shadow) - thinner than main route, data-driven color
            val outlineLayer = LineLayer(TRAFFIC_EVENTS_OUTLINE_LAYER_ID, TRAFFIC_EVENTS_SOURCE_ID).apply {
                setProperties(
                    PropertyFactory.lineColor(
                        Expression.coalesce(
                            Expression.get("outlineColor"),
                            Expression.literal("#8B0000")  // Default dark red
                        )
                    ),
                    PropertyFactory.lineWidth(6f),  // Slightly wider than inner line
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineOpacity(0.5f)
                )
            }
            // Add below route outline layer
            try {
                // Falls back to the top of the layer stack when the route outline is missing, for
                // instance if addRouteLayers failed during style load.
                if (style.getLayer(ROUTE_OUTLINE_LAYER_ID) != null) {
                    style.addLayerBelow(outlineLayer, ROUTE_OUTLINE_LAYER_ID)
                } else {
                    style.addLayer(outlineLayer)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Could not add traffic outline below route, adding normally: ${e.message}")
                style.addLayer(outlineLayer)
            }

            // Add main traffic event line - thinner than main route
            val eventLayer = LineLayer(TRAFFIC_EVENTS_LAYER_ID, TRAFFIC_EVENTS_SOURCE_ID).apply {
                setProperties(
                    PropertyFactory.lineColor(
                        Expression.coalesce(
                            Expression.get("color"),
                            Expression.literal(TRAFFIC_SEVERE)  // Fallback to red for unknown severity
                        )
                    ),
                    PropertyFactory.lineWidth(4f),  // Thinner than main route
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    PropertyFactory.lineOpacity(0.7f)
                )
            }
            // Add above outline layer
            style.addLayerAbove(eventLayer, TRAFFIC_EVENTS_OUTLINE_LAYER_ID)

            Log.d(TAG, "Traffic events layers added successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error adding traffic events layers", e)
        }
    }

    /**
     * Show traffic event segments on the map using a separate, thinner source
     */
    fun showAllTrafficEvents(events: List<TrafficSegment>) {
        // An empty list returns before touching the map, so events set by an earlier call stay
        // visible; nothing in this class clears the traffic events source.
        Log.d(TAG, "showAllTrafficEvents called with ${events.size} events")

        if (events.isEmpty()) {
            Log.d(TAG, "No traffic events to display")
            return
        }

        // Log first few events for debugging
        events.take(3).forEachIndexed { index, event ->
            Log.d(TAG, "  Event $index: color=${event.color}, severity=${event.severity?.name}, points=${event.points.size}")
        }

        // If the style is not loaded the events are dropped rather than stored, so the caller has
        // to pass them again after the style arrives.
        if (styleLoaded) {
            val style = mapLibreMap?.style
            if (style != null) {
                try {
                    val existingSource = style.getSource(TRAFFIC_EVENTS_SOURCE_ID)
                    if (existingSource == null) {
                        Log.d(TAG, "Traffic events source not found, adding layers...")
                        // Add source and layers if they don't exist
                        addTrafficEventsLayers(style)
                    } else {
                        Log.d(TAG, "Traffic events source already exists")
                    }

                    // Build GeoJSON FeatureCollection with all traffic event polylines
                    val features = events.map { event ->
                        val lineString = LineString.fromLngLats(
                            event.points.map { Point.fromLngLat(it.second, it.first) }
                        )
                        // TrafficSegment points are (lat, lng) while GeoJSON wants longitude
                        // first, hence the swapped order above; each feature carries its own
                        // colour plus a darkened outline from darkenColor.
                        Feature.fromGeometry(lineString).apply {
                            addStringProperty("color", event.color)
                            addStringProperty("outlineColor", darkenColor(event.color))
                            event.severity?.let { addStringProperty("severity", it.name) }
                        }
                    }
                    val featureCollection = FeatureCollection.fromFeatures(features)

                    // Update source
                    val source = style.getSourceAs<GeoJsonSource>(TRAFFIC_EVENTS_SOURCE_ID)
                    if (source != null) {
                        source.setGeoJson(featureCollection)
                        Log.d(TAG, "Traffic events updated: ${events.size} polylines set on source")
                    } else {
                        Log.e(TAG, "Traffic events source is NULL after creation!")
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "Error updating traffic events", e)
                }
            } else {
                Log.w(TAG, "Cannot show traffic events: mapLibreMap.style is null")
            }
        } else {
            Log.w(TAG, "Cannot show traffic events: style not loaded")
        }

        bitmapNeedsUpdate = true
    }

    /**
     * Load drawable icons for traffic POIs into the map style
     */
    internal fun loadTrafficIcons(style: Style) {
        // Each drawable is rasterised into a 48 px square and the POI layer then scales it by 1.4,
        // to about 67 px; an icon whose drawable is missing or throws is skipped on its own, and
        // features naming it get no image.
        try {
            // Map icon names to drawable resource IDs
            val iconResources = mapOf(
                ICON_MOBILE_CAMERA to org.alvavik.alvavik.R.drawable.ic_traffic_mobile_camera,
                ICON_FIXED_CAMERA to org.alvavik.alvavik.R.drawable.ic_traffic_fixed_camera,
                ICON_HAZARD to org.alvavik.alvavik.R.drawable.ic_traffic_hazard,
                ICON_ROAD_CLOSURE to org.alvavik.alvavik.R.drawable.ic_traffic_road_closure,
                ICON_ACCIDENT to org.alvavik.alvavik.R.drawable.ic_traffic_accident,
                ICON_CONSTRUCTION to org.alvavik.alvavik.R.drawable.ic_traffic_construction,
                ICON_WEATHER_HAZARD to org.alvavik.alvavik.R.drawable.ic_traffic_weather_hazard
            )

            for ((iconName, resourceId) in iconResources) {
                try {
                    val drawable = ContextCompat.getDrawable(context, resourceId)
                    if (drawable != null) {
                        // Convert drawable to bitmap for MapLibre
                        val iconSize = 48
                        val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(bitmap)
                        drawable.setBounds(0, 0, iconSize, iconSize)
                        drawable.draw(canvas)

                        // Add to map style
                        style.addImage(iconName, bitmap)
                        Log.d(TAG, "Traffic POI icon loaded: $iconName")
                    } else {
                        Log.w(TAG, "Traffic POI icon drawable not found: $iconName")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error loading traffic POI icon: $iconName", e)
                }
            }
            Log.d(TAG, "Traffic POI icons loaded: ${iconResources.size} icons")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading traffic POI icons", e)
        }
    }

    /**
     * Add traffic POI layer to the map style
     * Shows cameras, hazards, road closures etc. along the route
     */
    internal fun addTrafficPOILayer(style: Style) {
        // Also called from showTrafficPOIs and refreshTrafficPOIsWithUserReports when the POI
        // source is missing, so the source and layer can be created again after a failure during
        // style load.
        try {
            // Add traffic POI source
            style.addSource(GeoJsonSource(TRAFFIC_POI_SOURCE_ID))

            // Add symbol layer for traffic POI icons
            val poiLayer = SymbolLayer(TRAFFIC_POI_LAYER_ID, TRAFFIC_POI_SOURCE_ID).apply {
                // Allowing overlap and ignoring placement keeps every POI drawn even when symbols
                // collide, and the bottom anchor puts the icon's lower edge on the coordinate.
                setProperties(
                    // Use data-driven property for icon image based on feature's "icon" property
                    PropertyFactory.iconImage(Expression.get("icon")),
                    PropertyFactory.iconSize(1.4f),
                    // Ensure icons are visible
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true),
                    // Anchor icon at bottom center so it points to the correct location
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                    PropertyFactory.iconOffset(arrayOf(0f, 0f))
                )
            }
            style.addLayer(poiLayer)
            Log.d(TAG, "Traffic POI layer added successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error adding traffic POI layer", e)
        }
    }

    /**
     * Show traffic POI markers on the map
     * @param pois List of TrafficPOI to display
     */
    fun showTrafficPOIs(pois: List<TrafficPOI>) {
        Log.d(TAG, "showTrafficPOIs called with ${pois.size} POIs")

        // An empty list is treated as a request to clear, unlike showAllTrafficEvents, which
        // leaves its source untouched on empty input.
        if (pois.isEmpty()) {
            Log.d(TAG, "No traffic POIs to display")
            clearTrafficPOIs()
            return
        }

        // Log first few POIs for debugging
        pois.take(3).forEachIndexed { index, poi ->
            Log.d(TAG, "  POI $index: type=${poi.type}, lat=${poi.latitude}, lng=${poi.longitude}")
        }

        if (styleLoaded) {
            val style = mapLibreMap?.style
            if (style != null) {
                try {
                    // Check if source exists
                    val existingSource = style.getSource(TRAFFIC_POI_SOURCE_ID)
                    // Recreates the source and layer when they are missing, for instance if
                    // addTrafficPOILayer failed while the style loaded.
                    if (existingSource == null) {
                        Log.d(TAG, "Traffic POI source not found, adding layer...")
                        addTrafficPOILayer(style)
                    }

                    // Build GeoJSON FeatureCollection with all POI points
                    // The "icon" property selects the image in the symbol layer
                    val features = pois.map { poi ->
                        val point = Point.fromLngLat(poi.longitude, poi.latitude)
                        // A new list replaces every point on the POI source, including
                        // user-reported ones; those stay in userReportedPOIs and come back on the
                        // next refreshTrafficPOIsWithUserReports.
                        Feature.fromGeometry(point).apply {
                            addStringProperty("icon", poi.type)
                            addStringProperty("id", poi.id)
                            poi.heading?.let { addNumberProperty("heading", it) }
                            poi.speedLimit?.let { addNumberProperty("speedLimit", it) }
                        }
                    }
                    val featureCollection = FeatureCollection.fromFeatures(features)

                    // Update source with all POI points
                    val source = style.getSourceAs<GeoJsonSource>(TRAFFIC_POI_SOURCE_ID)
                    if (source != null) {
                        source.setGeoJson(featureCollection)
                        Log.d(TAG, "Traffic POIs updated: ${pois.size} markers set on source")
                    } else {
                        Log.e(TAG, "Traffic POI source is NULL after creation!")
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "Error updating traffic POIs", e)
                }
            } else {
                Log.w(TAG, "Cannot show traffic POIs: mapLibreMap.style is null")
            }
        } else {
            Log.w(TAG, "Cannot show traffic POIs: style not loaded")
        }

        bitmapNeedsUpdate = true
    }

    /**
     * Clear all traffic POIs from the map
     */
    fun clearTrafficPOIs() {
        Log.d(TAG, "Clearing traffic POIs")

        if (styleLoaded) {
            val style = mapLibreMap?.style
            if (style != null) {
                try {
                    // Only the map source is emptied; userReportedPOIs keeps its entries, so the
                    // next addUserReportedPOI draws all earlier reports again.
                    val source = style.getSourceAs<GeoJsonSource>(TRAFFIC_POI_SOURCE_ID)
                    if (source != null) {
                        source.setGeoJson(FeatureCollection.fromFeatures(emptyList<Feature>()))
                        Log.d(TAG, "Traffic POIs cleared")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error clearing traffic POIs", e)
                }
            }
        }

        bitmapNeedsUpdate = true
    }

    /**
     * Add a user-reported POI (camera or navigation hazard)
     */
    fun addUserReportedPOI(type: String, latitude: Double, longitude: Double, heading: Double? = null) {
        // Map report types to traffic POI icon types
        val iconType = when (type.uppercase()) {
            "CAMERA" -> ICON_FIXED_CAMERA  // User-reported cameras show as fixed cameras
            "ACCIDENT" -> ICON_ACCIDENT
            "TRAFFIC" -> ICON_ROAD_CLOSURE  // Traffic jams show as road closure
            "ROADWORK" -> ICON_CONSTRUCTION
            "WEATHER" -> ICON_WEATHER_HAZARD
            else -> ICON_HAZARD
        }

        // The type match above is case-insensitive, so "roadwork" gets the construction icon, and
        // an unrecognised type such as "POLICE" falls back to the generic hazard icon; the id is
        // built from the current time in milliseconds.
        val poi = TrafficPOI(
            id = "user-report-${System.currentTimeMillis()}",
            latitude = latitude,
            longitude = longitude,
            type = iconType,
            heading = heading,
            speedLimit = null
        )

        // The report is kept in the list even when the style is not loaded, so it is drawn on the
        // first refresh that finds a loaded style.
        userReportedPOIs.add(poi)
        Log.d(TAG, "Added user-reported POI: type=$type, iconType=$iconType, lat=$latitude, lng=$longitude")

        // Update the map with user-reported POIs
        refreshTrafficPOIsWithUserReports()
    }

    /**
     * Refresh the traffic POI source with the user-reported POIs
     */
    private fun refreshTrafficPOIsWithUserReports() {
        // Writes only userReportedPOIs to the shared POI source, replacing any points set by
        // showTrafficPOIs; each call rebuilds the whole collection from the list.
        if (!styleLoaded) {
            Log.w(TAG, "Cannot refresh traffic POIs: style not loaded")
            return
        }

        val style = mapLibreMap?.style
        if (style == null) {
            Log.w(TAG, "Cannot refresh traffic POIs: mapLibreMap.style is null")
            bitmapNeedsUpdate = true
            return
        }

        try {
            val source = style.getSourceAs<GeoJsonSource>(TRAFFIC_POI_SOURCE_ID)
            if (source == null) {
                Log.w(TAG, "Traffic POI source not found, adding layer...")
                addTrafficPOILayer(style)
                return
            }

            // Build features from user-reported POIs
            val features = mutableListOf<Feature>()

            // Add user-reported POIs
            for (poi in userReportedPOIs) {
                val point = Point.fromLngLat(poi.longitude, poi.latitude)
                features.add(Feature.fromGeometry(point).apply {
                    addStringProperty("icon", poi.type)
                    addStringProperty("id", poi.id)
                    addBooleanProperty("user-reported", true)
                })
            }

            // Only user-reported POIs are written here
            val featureCollection = FeatureCollection.fromFeatures(features)
            source.setGeoJson(featureCollection)
            Log.d(TAG, "Refreshed traffic POIs with ${userReportedPOIs.size} user reports")

        } catch (e: Exception) {
            Log.e(TAG, "Error refreshing traffic POIs with user reports", e)
        }

        bitmapNeedsUpdate = true
    }

    /**
     * Clear all user-reported POIs
     */
    fun clearUserReportedPOIs() {
        // After clearing, the refresh writes an empty collection, which also removes any POIs that
        // showTrafficPOIs had put on the shared source.
        userReportedPOIs.clear()
        refreshTrafficPOIsWithUserReports()
        Log.d(TAG, "Cleared all user-reported POIs")
    }

    /**
     * Create navigation arrow bitmap
     * - White circle with blue stroke
     * - Blue navigation chevron/arrow pointing up in the center
     */
    private fun createNavigationArrowBitmap(size: Int = 96): Bitmap {
        // Drawn pointing north so the layer's iconRotate by the feature's bearing turns it to the
        // heading; at the default 96 px the circle radius is 48 − 3.84 = 44.16 px and the stroke
        // is 5.76 px wide.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val centerX = size / 2f
        val centerY = size / 2f
        val radius = size / 2f - (size * 0.04f) // 4% padding for stroke

        // White circle fill
        val circleFillPaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        // Blue circle stroke
        val circleStrokePaint = Paint().apply {
            color = NAV_MARKER_COLOR
            style = Paint.Style.STROKE
            strokeWidth = size * 0.06f // 6% stroke width
            isAntiAlias = true
        }

        // Blue arrow/chevron paint
        val arrowPaint = Paint().apply {
            color = NAV_MARKER_COLOR
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        // Draw white circle with blue stroke
        canvas.drawCircle(centerX, centerY, radius, circleFillPaint)
        canvas.drawCircle(centerX, centerY, radius, circleStrokePaint)

        // Draw navigation arrow pointing up (north), centered in the circle
        val arrowSize = size * 0.35f // Arrow is 35% of circle size
        // At 96 px arrowSize is 33.6, so the tip sits at (48, 14.4), the wings at (24.48, 64.8)
        // and (71.52, 64.8), and the notch at (48, 54.72), giving a chevron with a cut-in base.
        val arrowPath = Path().apply {
            // Arrow tip at top
            moveTo(centerX, centerY - arrowSize)
            // Left side of arrow head
            lineTo(centerX - arrowSize * 0.7f, centerY + arrowSize * 0.5f)
            // Arrow notch (center bottom)
            lineTo(centerX, centerY + arrowSize * 0.2f)
            // Right side of arrow head
            lineTo(centerX + arrowSize * 0.7f, centerY + arrowSize * 0.5f)
            close()
        }
        canvas.drawPath(arrowPath, arrowPaint)

        Log.d(TAG, "Navigation arrow bitmap created: ${size}x$size")
        return bitmap
    }

    /**
     * Load checkered flag VectorDrawable as a bitmap for destination marker
     */
    private fun createCheckeredFlagBitmap(size: Int = 64): Bitmap {
        // Rasterises the vector drawable into a size × size bitmap; both a missing drawable and an
        // exception fall through to the hand-drawn fallback, so this always returns a bitmap.
        try {
            // Load the VectorDrawable from resources
            val drawable = ContextCompat.getDrawable(context, org.alvavik.alvavik.R.drawable.ic_flag_checkered)

            if (drawable != null) {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, size, size)
                drawable.draw(canvas)
                Log.d(TAG, "Checkered flag loaded from VectorDrawable: ${size}x$size")
                return bitmap
            } else {
                Log.w(TAG, "VectorDrawable not found, creating fallback")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading VectorDrawable, using fallback", e)
        }

        // Fallback: create simple bitmap if VectorDrawable fails
        return createCheckeredFlagFallback(size)
    }

    /**
     * Fallback: Create a simple flag bitmap programmatically
     */
    private fun createCheckeredFlagFallback(size: Int): Bitmap {
        // At size 64 the pole is 2.56 px wide at x = 17.28, runs from y = 19.2 to 48, and the flag
        // spans from the pole to x = 49.28 between y = 19.2 and 35.2, all inside a filled circle
        // of radius 32.
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val centerX = size / 2f
        val centerY = size / 2f
        val radius = size / 2f

        // Green circle background
        val circlePaint = Paint().apply {
            color = Color.parseColor("#8CA400")
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawCircle(centerX, centerY, radius, circlePaint)

        // White flag pole and flag
        val flagPaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        val poleX = size * 0.27f
        val poleWidth = size * 0.04f
        val flagTop = size * 0.30f
        val poleBottom = size * 0.75f
        val flagRight = size * 0.77f
        val flagBottom = size * 0.55f

        // Draw pole
        canvas.drawRect(poleX, flagTop, poleX + poleWidth, poleBottom, flagPaint)

        // Draw flag
        val flagPath = Path().apply {
            moveTo(poleX + poleWidth, flagTop)
            lineTo(flagRight, flagTop)
            lineTo(flagRight, flagBottom)
            lineTo(poleX + poleWidth, flagBottom)
            close()
        }
        canvas.drawPath(flagPath, flagPaint)

        Log.d(TAG, "Checkered flag fallback created: ${size}x$size")
        return bitmap
    }

    /**
     * Add user location marker using SymbolLayer with a navigation arrow
     */
    internal fun addUserLocationLayer(style: Style) {
        // Rotation alignment MAP makes the "bearing" property an angle from north on the map, so
        // the arrow keeps pointing the right way while the camera itself rotates.
        try {
            // Add the navigation arrow icon to the style
            val arrowBitmap = createNavigationArrowBitmap()
            style.addImage(NAV_MARKER_ICON_ID, arrowBitmap)
            Log.d(TAG, "Navigation arrow icon added to style")

            // Add user location source
            style.addSource(GeoJsonSource(USER_LOCATION_SOURCE_ID))

            // Add symbol layer for user location with arrow
            val userLocationLayer = SymbolLayer(USER_LOCATION_LAYER_ID, USER_LOCATION_SOURCE_ID).apply {
                setProperties(
                    PropertyFactory.iconImage(NAV_MARKER_ICON_ID),
                    PropertyFactory.iconSize(1.0f),
                    PropertyFactory.iconRotate(Expression.get("bearing")),
                    PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)
                )
            }
            style.addLayer(userLocationLayer)
            Log.d(TAG, "User location layer added (SymbolLayer with arrow)")
        } catch (e: Exception) {
            Log.e(TAG, "Error adding user location layer", e)
        }
    }

    /**
     * Add layers for alternate routes
     */
    internal fun addAlternateRouteLayers(style: Style) {
        // Creates exactly two slots, each inserted below ROUTE_OUTLINE_LAYER_ID;
        // showAlternateRoutes and clearAlternateRoutes loop over the same suffixes 0 and 1.
        try {
            // Support up to 2 alternate routes
            for (i in 0 until 2) {
                val sourceId = "$ALT_ROUTE_SOURCE_PREFIX$i"
                val layerId = "$ALT_ROUTE_LAYER_PREFIX$i"

                style.addSource(GeoJsonSource(sourceId))

                val layer = LineLayer(layerId, sourceId).apply {
                    setProperties(
                        PropertyFactory.lineColor(ALT_ROUTE_COLOR),
                        PropertyFactory.lineWidth(6f),
                        PropertyFactory.lineOpacity(0.4f),
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
                    )
                }
                // Add below the main route outline
                style.addLayerBelow(layer, ROUTE_OUTLINE_LAYER_ID)
            }
            Log.d(TAG, "Alternate route layers added")
        } catch (e: Exception) {
            Log.e(TAG, "Error adding alternate route layers", e)
        }
    }

    /**
     * Add time marker layers for showing travel times on routes
     * Uses SymbolLayer with text to display duration badges
     */
    internal fun addTimeMarkerLayers(style: Style) {
        // Creates three label slots; the font name must be one the style's glyph source serves,
        // otherwise the labels do not render, and textOffset of −1 em lifts the badge above its
        // point.
        try {
            // Support up to 3 time markers (one per route: main + 2 alternates)
            for (i in 0 until 3) {
                val sourceId = "$TIME_MARKER_SOURCE_PREFIX$i"
                val layerId = "$TIME_MARKER_LAYER_PREFIX$i"

                style.addSource(GeoJsonSource(sourceId))

                val symbolLayer = SymbolLayer(layerId, sourceId).apply {
                    setProperties(
                        PropertyFactory.textField(Expression.get("label")),
                        PropertyFactory.textFont(arrayOf("Montserrat Bold")),
                        PropertyFactory.textSize(20f),
                        PropertyFactory.textAnchor(Property.TEXT_ANCHOR_CENTER),
                        PropertyFactory.textOffset(arrayOf(0f, -1f)), // Offset upward to clear the line
                        PropertyFactory.textAllowOverlap(true),
                        PropertyFactory.textIgnorePlacement(true),
                        PropertyFactory.textColor("#000000"), // Black text
                        PropertyFactory.textHaloColor("#FFFFFF"), // White background
                        PropertyFactory.textHaloWidth(3f),
                        PropertyFactory.textHaloBlur(1f),
                        PropertyFactory.visibility(Property.VISIBLE)
                    )
                }
                style.addLayer(symbolLayer)
            }
            Log.d(TAG, "Time marker layers added")
        } catch (e: Exception) {
            Log.e(TAG, "Error adding time marker layers", e)
        }
    }

    /**
     * Add destination marker layer with checkered flag icon
     */
    internal fun addDestinationMarkerLayer(style: Style) {
        // The flag is rasterised at 64 px and drawn at 1.2 times that, about 77 px, anchored at
        // its bottom edge so the base sits on the destination.
        try {
            // Add the checkered flag icon to the style
            val flagBitmap = createCheckeredFlagBitmap(64)
            style.addImage(DEST_MARKER_ICON_ID, flagBitmap)
            Log.d(TAG, "Checkered flag icon added to style")

            // Add destination marker source
            style.addSource(GeoJsonSource(DEST_MARKER_SOURCE_ID))

            // Add symbol layer for destination marker with anchor at bottom (flag base)
            val destinationLayer = SymbolLayer(DEST_MARKER_LAYER_ID, DEST_MARKER_SOURCE_ID).apply {
                setProperties(
                    PropertyFactory.iconImage(DEST_MARKER_ICON_ID),
                    PropertyFactory.iconSize(1.2f),
                    PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM), // Flag base at destination point
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)
                )
            }
            style.addLayer(destinationLayer)
            Log.d(TAG, "Destination marker layer added (checkered flag)")
        } catch (e: Exception) {
            Log.e(TAG, "Error adding destination marker layer", e)
        }
    }

    /**
     * Only stored and logged; the camera, the crosshair and the attribution still use the full
     * mapWidth × mapHeight surface.
     */
    override fun onVisibleAreaChanged(visibleArea: Rect) {
        this.visibleArea = visibleArea
        val centerX = visibleArea.centerX()
        val centerY = visibleArea.centerY()
        Log.d(TAG, "Visible area updated: $visibleArea, center: ($centerX, $centerY)")
        // Padding/center are not adjusted; the map stays centered
        bitmapNeedsUpdate = true
    }

    override fun onStableAreaChanged(stableArea: Rect) {
        // The stable area is not stored; the call only forces the next getMapBitmap to capture
        // afresh.
        bitmapNeedsUpdate = true
    }

    override fun onSurfaceDestroyed() {
        // Don't destroy the MapView when surface is destroyed; it can be reused
        // when onSurfaceAvailable is called again
        Log.d(TAG, "Surface destroyed - keeping MapView alive for reuse")

        // Only recycle the bitmap cache (will be regenerated when needed)
        cachedBitmap?.recycle()
        // Only the cached bitmap is dropped; clearing it makes getMapBitmap capture again as soon
        // as the surface returns, while the MapView, the map and both ready flags are kept for the
        // reuse check in onSurfaceAvailable.
        cachedBitmap = null

        Log.d(TAG, "MapView preserved: mapView=${mapView != null}, isMapReady=$isMapReady, styleLoaded=$styleLoaded")
    }

    /**
     * Full cleanup - destroys the MapView
     */
    fun cleanup() {
        // cleanup is final for this instance: mapScope is cancelled, and coroutines launched in a
        // cancelled scope do not run, so a later onSurfaceAvailable cannot build a new MapView
        // here.
        Log.d(TAG, "Full cleanup - destroying MapView")

        // Stop navigation animation first (cancels the animation timer)
        stopNavigationAnimation()

        // Cancel the scope
        mapScope.cancel()

        // Clean up bitmap
        cachedBitmap?.recycle()
        cachedBitmap = null

        // Remove MapView from windowManager if it was added
        try {
            // The view is removed from the window before its lifecycle is ended below; a view that
            // was never added makes removeView throw, which is caught and logged.
            if (mapView != null) {
                val windowManager = carContext.getSystemService(WindowManager::class.java)
                if (windowManager != null) {
                    windowManager.removeView(mapView)
                }
                Log.d(TAG, "MapView removed from windowManager")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not remove from windowManager: ${e.message}")
        }

        // Clean up MapView
        mapView?.onPause()
        mapView?.onStop()
        mapView?.onDestroy()
        mapView = null
        mapLibreMap = null
        isMapReady = false
        styleLoaded = false
    }

    /**
     * Returns bitmap of the map view for rendering on car display
     */
    override fun getMapBitmap(): Bitmap {
        // Returns synchronously: when capture falls back to the snapshot API the new bitmap
        // arrives later on the main thread, so this call returns the previous cachedBitmap or the
        // loading placeholder.
        if (isMapReady && styleLoaded) {
            if (bitmapNeedsUpdate || cachedBitmap == null) {
                // Capture the TextureView bitmap for the car API
                createMapSnapshot()
            }
            return cachedBitmap ?: createLoadingBitmap()
        } else {
            return createLoadingBitmap()
        }
    }

    /**
     * Create a snapshot from the MapView's TextureView
     * The map renders continuously in the background, we just need to capture it
     */
    private fun createMapSnapshot() {
        // Relies on textureMode placing the TextureView at child index 0; TextureView.getBitmap
        // returns a new bitmap of the current frame, or null before the surface has rendered
        // anything.
        mapView?.let { view ->
            try {
                // Get the bitmap from TextureView
                val textureView = view.getChildAt(0) as? TextureView
                val bitmap = textureView?.bitmap

                if (bitmap != null) {
                    // Clean up old cached bitmap
                    cachedBitmap?.recycle()

                    // Create mutable copy for overlays
                    val mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                    // The overlays are drawn onto the mutable copy, so the crosshair and
                    // attribution never reach the MapView itself and each capture starts from a
                    // clean map frame.
                    cachedBitmap = addOverlays(mutableBitmap)
                    bitmapNeedsUpdate = false
                    Log.v(TAG, "Map bitmap extracted from TextureView: ${bitmap.width}x${bitmap.height}")
                } else {
                    // If TextureView bitmap is not available, try using the map snapshot API
                    Log.w(TAG, "TextureView bitmap not available, trying snapshot API...")
                    // The snapshot callback runs later, so bitmapNeedsUpdate stays true until it
                    // arrives and getMapBitmap keeps requesting captures meanwhile.
                    mapLibreMap?.snapshot { snapshot ->
                        cachedBitmap?.recycle()
                        // Make a mutable copy for overlays
                        val mutableBitmap = snapshot.copy(Bitmap.Config.ARGB_8888, true)
                        cachedBitmap = addOverlays(mutableBitmap)
                        bitmapNeedsUpdate = false
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error creating map snapshot", e)
            }
        }
    }

    /**
     * Add overlays like crosshair and attribution
     */
    private fun addOverlays(bitmap: Bitmap): Bitmap {
        // Draws in place on the bitmap it is given and returns the same object; the crosshair
        // comes before the attribution so the attribution strip stays on top.
        val canvas = Canvas(bitmap)

        // Draw crosshair if needed
        if (showCrosshair) {
            drawCrosshair(canvas)
        }

        // Add attribution
        drawAttribution(canvas)

        return bitmap
    }

    /**
     * Create a loading/placeholder bitmap with diagnostic info
     */
    private fun createLoadingBitmap(): Bitmap {
        // A new placeholder bitmap is allocated on every call while the map is not ready, sized
        // from mapWidth and mapHeight at that moment.
        val bitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val paint = Paint().apply {
            color = Color.parseColor("#E8E8E8")
            style = Paint.Style.FILL
        }

        canvas.drawRect(0f, 0f, mapWidth.toFloat(), mapHeight.toFloat(), paint)

        // Draw loading text
        val textPaint = Paint().apply {
            color = Color.parseColor("#666666")
            textSize = 48f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        // Show status based on state
        val statusText = when {
            // Checked in creation order, so the first missing piece names the stage: with a
            // MapView but no map yet the text reads "Waiting for MapLibre...".
            mapView == null -> "Initializing MapView..."
            mapLibreMap == null -> "Waiting for MapLibre..."
            !styleLoaded -> "Loading map style..."
            else -> "Rendering map..."
        }

        canvas.drawText(
            statusText,
            mapWidth / 2f,
            mapHeight / 2f,
            textPaint
        )

        // Draw diagnostic info
        val diagPaint = Paint().apply {
            color = Color.parseColor("#999999")
            textSize = 24f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        val diagText = "MapView: ${mapView != null}, Map: ${mapLibreMap != null}, Style: $styleLoaded"
        canvas.drawText(diagText, mapWidth / 2f, mapHeight / 2f + 60f, diagPaint)

        if (showCrosshair) {
            drawCrosshair(canvas)
        }

        return bitmap
    }

    /**
     * Draw crosshair for destination selection - always at map center
     */
    private fun drawCrosshair(canvas: Canvas) {
        // Four 20 px arms start 8 px from the centre; on an 800 × 400 surface the centre is (400,
        // 200) and the left arm runs from x = 372 to x = 392.
        val crosshairSize = 20f
        val gap = 8f
        val centerX = mapWidth / 2f
        val centerY = mapHeight / 2f

        val paint = Paint().apply {
            color = Color.parseColor("#333333")
            strokeWidth = 3f
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

        // Horizontal lines
        canvas.drawLine(centerX - crosshairSize - gap, centerY, centerX - gap, centerY, paint)
        canvas.drawLine(centerX + gap, centerY, centerX + crosshairSize + gap, centerY, paint)

        // Vertical lines
        canvas.drawLine(centerX, centerY - crosshairSize - gap, centerX, centerY - gap, paint)
        canvas.drawLine(centerX, centerY + gap, centerX, centerY + crosshairSize + gap, paint)

        // Center dot
        val dotPaint = Paint().apply {
            color = Color.parseColor("#333333")
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawCircle(centerX, centerY, 4f, dotPaint)
    }

    /**
     * Draw attribution
     */
    private fun drawAttribution(canvas: Canvas) {
        // A 200 × 25 px translucent box in the bottom-right corner, with the text right-aligned 10
        // px in from the right edge and 8 px above the bottom.
        val paint = Paint().apply {
            color = Color.parseColor("#80000000")
            textSize = 16f
            textAlign = Paint.Align.RIGHT
            isAntiAlias = true
        }

        val bgPaint = Paint().apply {
            color = Color.parseColor("#B0FFFFFF")
            style = Paint.Style.FILL
        }
        canvas.drawRect(
            mapWidth - 200f,
            mapHeight - 25f,
            mapWidth.toFloat(),
            mapHeight.toFloat(),
            bgPaint
        )

        canvas.drawText("© MapTiles © OSM", mapWidth - 10f, mapHeight - 8f, paint)
    }

    // MARK: - MapContainerInterface Implementation

    override fun updateUserLocation(latitude: Double, longitude: Double) {
        // Moves the marker immediately without interpolation or snapping, using the camera bearing
        // field for its rotation; the animation path writes the marker through
        // updateUserLocationMarker instead.
        userLatitude = latitude
        userLongitude = longitude

        // Update the user location source with new position and bearing
        if (styleLoaded) {
            mapLibreMap?.style?.let { style ->
                val source = style.getSourceAs<GeoJsonSource>(USER_LOCATION_SOURCE_ID)
                val feature = Feature.fromGeometry(Point.fromLngLat(longitude, latitude))
                feature.addNumberProperty("bearing", bearing)
                source?.setGeoJson(feature)
            }
        }

        bitmapNeedsUpdate = true
        Log.d(TAG, "Updated user location: $latitude, $longitude")
    }

    /**
     * The centre, zoom and bearing fields are updated even when the map is not ready yet, so a
     * MapView created later starts from this position.
     */
    override fun updateCamera(latitude: Double, longitude: Double, zoom: Double, bearingDegrees: Float) {
        centerLatitude = latitude
        centerLongitude = longitude
        zoomLevel = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        bearing = bearingDegrees.toDouble()

        mapLibreMap?.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(latitude, longitude))
                    .zoom(zoomLevel)
                    .bearing(bearing)
                    .build()
            )
        )

        bitmapNeedsUpdate = true
        Log.d(TAG, "Updated camera: $latitude, $longitude, zoom: $zoom, bearing: $bearingDegrees")
    }

    /**
     * Replacing the route also discards traffic segments and resets route progress through
     * precomputeRouteGeometry; with fewer than two points the map source is left untouched, so the
     * previous line stays drawn.
     */
    override fun showRoute(routePoints: List<Pair<Double, Double>>) {
        this.routePoints = routePoints
        // Clear traffic segments when showing plain route
        routeSegments = emptyList()

        // Pre-compute route geometry for fast nearest-point lookups
        precomputeRouteGeometry()

        if (styleLoaded && routePoints.size >= 2) {
            mapLibreMap?.style?.let { style ->
                try {
                    // Create coordinates from route points
                    val coordinates = routePoints.map { Point.fromLngLat(it.second, it.first) }
                    val lineString = LineString.fromLngLats(coordinates)
                    // A plain route is one feature with fixed colours, so both route layers draw
                    // it in a single colour regardless of traffic.
                    val feature = Feature.fromGeometry(lineString).apply {
                        addStringProperty("color", TRAFFIC_UNKNOWN)
                        addStringProperty("outlineColor", "#2563EB")
                    }

                    // Update route source
                    val source = style.getSourceAs<GeoJsonSource>(ROUTE_SOURCE_ID)
                    source?.setGeoJson(FeatureCollection.fromFeature(feature))

                    Log.d(TAG, "Route updated with ${routePoints.size} points (default color)")
                } catch (e: Exception) {
                    Log.e(TAG, "Error updating route", e)
                }
            }
        }

        bitmapNeedsUpdate = true
        Log.d(TAG, "Showing route with ${routePoints.size} points, total distance: ${totalRouteDistance.toInt()}m")
    }

    /**
     * Show route with traffic congestion segments.
     * Each segment has its own color based on congestion level.
     */
    fun showRouteWithTraffic(segments: List<TrafficSegment>) {
        // An empty list returns before anything changes, keeping the current route. Adjacent
        // segments from createTrafficSegments share their boundary point, so concatenating A,B,C
        // and C,D gives A,B,C,C,D with a zero-length leg that the projection and walking code
        // tolerate.
        if (segments.isEmpty()) {
            Log.w(TAG, "No traffic segments provided")
            return
        }

        // Store segments for potential style reloads
        routeSegments = segments

        // Combine all segment points for route geometry calculations
        val allPoints = mutableListOf<Pair<Double, Double>>()
        for (segment in segments) {
            allPoints.addAll(segment.points)
        }
        routePoints = allPoints

        // Pre-compute route geometry
        precomputeRouteGeometry()

        if (styleLoaded) {
            mapLibreMap?.style?.let { style ->
                try {
                    // Create a FeatureCollection with all segment polylines
                    // Each segment gets its color from the traffic data
                    val features = segments.map { segment ->
                        val coordinates = segment.points.map { Point.fromLngLat(it.second, it.first) }
                        val lineString = LineString.fromLngLats(coordinates)
                        Feature.fromGeometry(lineString).apply {
                            addStringProperty("color", segment.color)
                            // Create matching outline color (darker version)
                            addStringProperty("outlineColor", darkenColor(segment.color))
                            // Store severity and delay
                            segment.severity?.let { addStringProperty("severity", it.name) }
                            segment.delaySeconds?.let { addNumberProperty("delay", it) }
                        }
                    }

                    val featureCollection = FeatureCollection.fromFeatures(features)

                    // Update route source
                    val source = style.getSourceAs<GeoJsonSource>(ROUTE_SOURCE_ID)
                    source?.setGeoJson(featureCollection)

                    Log.d(TAG, "Route updated with ${segments.size} traffic segments, ${routePoints.size} total points")
                } catch (e: Exception) {
                    Log.e(TAG, "Error updating route with traffic", e)
                }
            }
        }

        bitmapNeedsUpdate = true
        Log.d(TAG, "Showing traffic route: ${segments.size} segments, ${totalRouteDistance.toInt()}m total")
    }

    /**
     * Darken a hex color by 30% for route outline
     */
    private fun darkenColor(hexColor: String): String {
        // Scales each channel by 0.7 and drops alpha: #00C853 gives 0, 200 × 0.7 = 140 and 83 ×
        // 0.7 = 58.1 → 58, so #008C3A; any string Color.parseColor rejects gets the fixed
        // fallback.
        return try {
            val color = Color.parseColor(hexColor)
            val darkenFactor = 0.7f
            val r = (Color.red(color) * darkenFactor).toInt().coerceIn(0, 255)
            val g = (Color.green(color) * darkenFactor).toInt().coerceIn(0, 255)
            val b = (Color.blue(color) * darkenFactor).toInt().coerceIn(0, 255)
            String.format("#%02X%02X%02X", r, g, b)
        } catch (e: Exception) {
            "#1E5128" // Default dark green
        }
    }


    /**
     * Create traffic segments from route points with congestion levels.
     * This is a helper function to convert congestion data into colored segments.
     *
     * Congestion levels:
     * 1 = Free Flow (Green)
     * 2 = Moderate (Orange/Amber)
     * 3 = Heavy (Deep Orange)
     * 4 = Severe (Red)
     *
     * @param routePoints The route geometry points
     * @param congestionLevels List of congestion levels matching the route points
     * @return List of traffic segments grouped by color (with severity for data-driven styling)
     */
    fun createTrafficSegments(
        routePoints: List<Pair<Double, Double>>,
        congestionLevels: List<Int>
    ): List<TrafficSegment> {
        // Level i describes the leg from point i to point i + 1. For points A,B,C,D with levels
        // [1, 1, 3]: legs 0 and 1 build A,B,C in green, leg 2 changes colour, so A,B,C is saved
        // and C,D starts; the tail C,D is then added as heavy.
        if (routePoints.size < 2) return emptyList()

        val segments = mutableListOf<TrafficSegment>()
        var currentPoints = mutableListOf<Pair<Double, Double>>()
        var currentColor: String? = null
        var currentSeverity: TrafficSeverity? = null

        // Missing congestion levels, when the list is shorter than the legs, become UNKNOWN
        // through getOrNull and congestionToSeverity.
        for (i in 0 until routePoints.size - 1) {
            val level = congestionLevels.getOrNull(i)
            val severity = congestionToSeverity(level)
            val color = severity.color

            if (color != currentColor && currentPoints.isNotEmpty()) {
                // Save current segment with its severity
                segments.add(TrafficSegment(
                    points = currentPoints.toList(),
                    color = currentColor ?: TRAFFIC_UNKNOWN,
                    severity = currentSeverity
                ))
                // Start new segment
                currentPoints = mutableListOf(currentPoints.last())
            }

            if (currentPoints.isEmpty()) {
                currentPoints.add(routePoints[i])
            }
            currentPoints.add(routePoints[i + 1])
            currentColor = color
            currentSeverity = severity
        }

        // Don't forget the last segment
        if (currentPoints.size >= 2) {
            segments.add(TrafficSegment(
                points = currentPoints.toList(),
                color = currentColor ?: TRAFFIC_UNKNOWN,
                severity = currentSeverity
            ))
        }

        Log.d(TAG, "Created ${segments.size} traffic segments from ${routePoints.size} points")
        return segments
    }

    /**
     * Map congestion level to TrafficSeverity
     * Values: 1=Free Flow, 2=Moderate, 3=Heavy, 4=Severe
     */
    private fun congestionToSeverity(level: Int?): TrafficSeverity {
        return when (level) {
            1 -> TrafficSeverity.FREE_FLOW   // Green
            2 -> TrafficSeverity.MODERATE    // Orange/Amber
            3 -> TrafficSeverity.HEAVY       // Deep Orange
            4 -> TrafficSeverity.SEVERE      // Red
            else -> TrafficSeverity.UNKNOWN  // Default blue
        }
    }

    /**
     * Pre-compute route segment distances for fast nearest-point lookups.
     * Called once when route is shown, cached for animation.
     */
    private fun precomputeRouteGeometry() {
        // Two points 0.001° of latitude apart give one cached leg of about 111.2 m; fewer than two
        // points empty the cache and zero the total, which makes snapping and projection return
        // null.
        if (routePoints.size < 2) {
            cachedSegmentDistances = emptyList()
            totalRouteDistance = 0.0
            return
        }

        val distances = mutableListOf<Double>()
        var total = 0.0

        for (i in 0 until routePoints.size - 1) {
            val p1 = routePoints[i]
            val p2 = routePoints[i + 1]
            val segmentDist = calculateDistance(p1.first, p1.second, p2.first, p2.second)
            distances.add(segmentDist)
            total += segmentDist
        }

        cachedSegmentDistances = distances
        totalRouteDistance = total
        // Progress and the segment lock are reset because indices and distances from the previous
        // geometry no longer mean anything on the new one.
        distanceAlongRoute = 0.0
        lastSegmentIndex = 0
        previousBestDistance = null

        Log.d(TAG, "Route geometry computed: ${distances.size} segments, total ${total.toInt()}m")
    }

    /**
     * Slots without a route get a single Point feature at 0,0; the alternate layers are line
     * layers, which draw nothing for point geometry, so this empties them without removing the
     * source.
     */
    override fun showAlternateRoutes(routes: List<List<Pair<Double, Double>>>) {
        alternateRoutes = routes

        if (styleLoaded) {
            mapLibreMap?.style?.let { style ->
                try {
                    for (i in 0 until 2) { // Support up to 2 alternate routes
                        val sourceId = "$ALT_ROUTE_SOURCE_PREFIX$i"
                        val source = style.getSourceAs<GeoJsonSource>(sourceId)

                        // Routes past the second are ignored, and a route with fewer than two
                        // points empties its slot instead of drawing.
                        if (i < routes.size && routes[i].size >= 2) {
                            val coordinates = routes[i].map { Point.fromLngLat(it.second, it.first) }
                            val lineString = LineString.fromLngLats(coordinates)
                            val feature = Feature.fromGeometry(lineString)
                            source?.setGeoJson(feature)
                            Log.d(TAG, "Alternate route $i updated with ${routes[i].size} points")
                        } else {
                            // Clear layer if no more routes
                            val emptyFeature = Feature.fromGeometry(Point.fromLngLat(0.0, 0.0))
                            source?.setGeoJson(emptyFeature)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error updating alternate routes", e)
                }
            }
        }

        bitmapNeedsUpdate = true
        Log.d(TAG, "Showing ${routes.size} alternate routes")
    }

    override fun clearAlternateRoutes() {
        // Empties both alternate slots with the same point placeholder that showAlternateRoutes
        // uses for unused slots.
        alternateRoutes = emptyList()

        if (styleLoaded) {
            mapLibreMap?.style?.let { style ->
                try {
                    for (i in 0 until 2) {
                        val sourceId = "$ALT_ROUTE_SOURCE_PREFIX$i"
                        val source = style.getSourceAs<GeoJsonSource>(sourceId)
                        val emptyFeature = Feature.fromGeometry(Point.fromLngLat(0.0, 0.0))
                        source?.setGeoJson(emptyFeature)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error clearing alternate routes", e)
                }
            }
        }

        bitmapNeedsUpdate = true
        Log.d(TAG, "Alternate routes cleared")
    }

    /**
     * Show multiple routes with travel time markers.
     * Displays the route polyline with a duration badge at the 40% point.
     *
     * @param mainRoute The main/selected route with durationSeconds
     * @param alternateRoutes List of alternate routes with their durations
     */
    fun showRoutesWithDuration(
        mainRoute: RouteWithDuration,
        alternateRoutes: List<RouteWithDuration>
    ) {
        // Update main route - same as showRoute
        showRoute(mainRoute.points)

        // Update alternate routes - same as showAlternateRoutes
        val alternatePoints = alternateRoutes.map { it.points }
        // With no alternates, showAlternateRoutes is skipped and the marker loop below only covers
        // slot 0, so alternate lines and time markers 1 and 2 from an earlier call remain as they
        // were.
        if (alternatePoints.isNotEmpty()) {
            showAlternateRoutes(alternatePoints)
        }

        // Add time markers
        Log.d(TAG, "showRoutesWithDuration: styleLoaded=$styleLoaded, mainRoute.points=${mainRoute.points.size}, duration=${mainRoute.durationSeconds}s")
        if (styleLoaded) {
            mapLibreMap?.style?.let { style ->
                try {
                    // All routes for time markers (main + alternates)
                    val allRoutes = listOf(mainRoute) + alternateRoutes

                    Log.d(TAG, "Setting time markers for ${allRoutes.size} routes")

                    for (i in allRoutes.indices) {
                        // Routes beyond the third have no marker slot and get no badge.
                        if (i >= 3) break  // Max 3 time markers

                        val route = allRoutes[i]
                        val sourceId = "$TIME_MARKER_SOURCE_PREFIX$i"
                        val source = style.getSourceAs<GeoJsonSource>(sourceId)

                        Log.d(TAG, "Time marker $i: sourceId=$sourceId, source=${if (source != null) "found" else "NULL"}, points=${route.points.size}")

                        // If source is null, the style's layers weren't properly added
                        if (source == null) {
                            Log.w(TAG, "Time marker source $sourceId not found - creating it now")
                            style.addSource(GeoJsonSource(sourceId))
                        }

                        // Read again after the possible addSource so the branch below works with
                        // whichever source now exists.
                        val sourceRetry = style.getSourceAs<GeoJsonSource>(sourceId)

                        // A route of about 10 km taking 4980 s gets the badge "1h 23m", placed at
                        // the first vertex reached at or past 4 km along it.
                        if (route.points.size >= 2 && sourceRetry != null) {
                            // Find position at 40% of route length
                            val markerPosition = findPositionAtPercentage(route.points, 0.4)

                            // Format duration: "Xm", "Xh" or "Xh Ym"
                            val durationText = formatDurationForBadge(route.durationSeconds)

                            // Create point feature with label
                            val feature = Feature.fromGeometry(
                                Point.fromLngLat(markerPosition.second, markerPosition.first)
                            ).apply {
                                addStringProperty("label", durationText)
                            }
                            sourceRetry.setGeoJson(feature)
                            Log.d(TAG, "Time marker $i SET at (${markerPosition.first}, ${markerPosition.second}) label: '$durationText'")
                        } else {
                            // Clear time marker if no valid points
                            sourceRetry?.setGeoJson(Feature.fromGeometry(Point.fromLngLat(0.0, 0.0)))
                            Log.d(TAG, "Time marker $i cleared (points=${route.points.size})")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error adding time markers: ${e.message}", e)
                }
            }
        } else {
            Log.w(TAG, "showRoutesWithDuration: style not loaded yet!")
        }

        bitmapNeedsUpdate = true
        Log.d(TAG, "Routes with duration shown: main + ${alternateRoutes.size} alternates")
    }

    /**
     * Clear all time markers from the map.
     */
    fun clearTimeMarkers() {
        // Uses the same point-at-0,0 placeholder as the alternate routes to empty each slot.
        if (styleLoaded) {
            mapLibreMap?.style?.let { style ->
                try {
                    for (i in 0 until 3) {
                        val sourceId = "$TIME_MARKER_SOURCE_PREFIX$i"
                        val source = style.getSourceAs<GeoJsonSource>(sourceId)
                        source?.setGeoJson(Feature.fromGeometry(Point.fromLngLat(0.0, 0.0)))
                    }
                    Log.d(TAG, "Time markers cleared")
                } catch (e: Exception) {
                    Log.e(TAG, "Error clearing time markers", e)
                }
            }
        }
        bitmapNeedsUpdate = true
    }

    /**
     * Find the position at a given percentage along the route.
     * @param points Route points (lat, lng pairs)
     * @param percentage Position along route (0.0 to 1.0)
     * @return The lat/lng at that percentage
     */
    private fun findPositionAtPercentage(points: List<Pair<Double, Double>>, percentage: Double): Pair<Double, Double> {
        // Returns an existing vertex, not an interpolated point. With legs of 100, 300 and 600 m
        // the total is 1000 and the 40% target is 400; leg 0 reaches 100, leg 1 reaches 400 ≥ 400,
        // so points[2] is returned.
        if (points.isEmpty()) return Pair(0.0, 0.0)
        if (points.size == 1) return points[0]

        // Calculate total route distance
        var totalDistance = 0.0
        for (i in 0 until points.size - 1) {
            totalDistance += haversineDistance(
                points[i].first, points[i].second,
                points[i + 1].first, points[i + 1].second
            )
        }

        val targetDistance = totalDistance * percentage
        var accumulatedDistance = 0.0

        for (i in 0 until points.size - 1) {
            val segmentDistance = haversineDistance(
                points[i].first, points[i].second,
                points[i + 1].first, points[i + 1].second
            )
            if (accumulatedDistance + segmentDistance >= targetDistance) {
                return points[i + 1]  // Return the point where we cross the threshold
            }
            accumulatedDistance += segmentDistance
        }

        // Fallback: return point at index
        return points[(points.size * percentage).toInt().coerceIn(0, points.size - 1)]
    }

    /**
     * Format duration in seconds to a readable badge string,
     * e.g. "45m", "2h" or "1h 23m".
     */
    private fun formatDurationForBadge(durationSeconds: Double): String {
        // Minutes are truncated, not rounded: 4980 s → 83 min → "1h 23m", 7200 s → "2h", and 59 s
        // → "0m".
        val totalMinutes = (durationSeconds / 60).toInt()
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60

        return when {
            hours > 0 && minutes > 0 -> "${hours}h ${minutes}m"
            hours > 0 -> "${hours}h"
            else -> "${minutes}m"
        }
    }

    /**
     * Great-circle distance in meters between two points
     */
    private fun haversineDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Same haversine formula and earth radius as calculateDistance, so distances from both
        // helpers agree.
        val deltaLat = Math.toRadians(lat2 - lat1)
        val deltaLng = Math.toRadians(lng2 - lng1)
        val a = sin(deltaLat / 2) * sin(deltaLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(deltaLng / 2) * sin(deltaLng / 2)
        return 2 * atan2(sqrt(a), sqrt(1 - a)) * 6371000.0
    }

    /**
     * Only draws the flag; the destination that suppresses off-route checks is set separately
     * through setDestination.
     */
    override fun showDestinationMarker(latitude: Double, longitude: Double) {
        destinationLatitude = latitude
        destinationLongitude = longitude

        if (styleLoaded) {
            mapLibreMap?.style?.let { style ->
                try {
                    val point = Point.fromLngLat(longitude, latitude)
                    val feature = Feature.fromGeometry(point)

                    val source = style.getSourceAs<GeoJsonSource>(DEST_MARKER_SOURCE_ID)
                    source?.setGeoJson(feature)

                    Log.d(TAG, "Destination marker shown at: $latitude, $longitude")
                } catch (e: Exception) {
                    Log.e(TAG, "Error showing destination marker", e)
                }
            }
        }

        bitmapNeedsUpdate = true
    }

    /**
     * Hides by writing a placeholder feature at 0,0 rather than removing the source, so a later
     * showDestinationMarker can reuse it.
     */
    override fun hideDestinationMarker() {
        destinationLatitude = null
        destinationLongitude = null

        if (styleLoaded) {
            mapLibreMap?.style?.let { style ->
                try {
                    // Set to empty feature to hide marker
                    val emptyFeature = Feature.fromGeometry(Point.fromLngLat(0.0, 0.0))
                    val source = style.getSourceAs<GeoJsonSource>(DEST_MARKER_SOURCE_ID)
                    source?.setGeoJson(emptyFeature)

                    Log.d(TAG, "Destination marker hidden")
                } catch (e: Exception) {
                    Log.e(TAG, "Error hiding destination marker", e)
                }
            }
        }

        bitmapNeedsUpdate = true
    }

    override fun showDestinationCrosshair(show: Boolean) {
        // Only the overlay flag changes; the crosshair stays at the fixed surface centre.
        showCrosshair = show
        bitmapNeedsUpdate = true
        Log.d(TAG, "Destination crosshair: $show")
    }

    override fun isShowingCrosshair(): Boolean = showCrosshair

    override fun getCenterLatitude(): Double = centerLatitude

    override fun getCenterLongitude(): Double = centerLongitude

    override fun setCenter(latitude: Double, longitude: Double) {
        // The fields are updated even without a map, so a MapView created later starts from this
        // centre.
        centerLatitude = latitude
        centerLongitude = longitude
        mapLibreMap?.setCameraPosition(
            CameraPosition.Builder()
                .target(LatLng(latitude, longitude))
                .zoom(zoomLevel)
                .bearing(bearing)
                .build()
        )
        bitmapNeedsUpdate = true
    }

    override fun setZoom(zoom: Double) {
        // A zoom of 25 is stored as 20; the current centre and bearing fields are reapplied with
        // it.
        zoomLevel = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        mapLibreMap?.setCameraPosition(
            CameraPosition.Builder()
                .target(LatLng(centerLatitude, centerLongitude))
                .zoom(zoomLevel)
                .bearing(bearing)
                .build()
        )
        bitmapNeedsUpdate = true
    }

    /**
     * Declared after the init block; Kotlin initialises properties and init blocks in textual
     * order, so code run from init must not read this property.
     */
    var zoomLevel: Double = DEFAULT_ZOOM
        private set

    override fun zoomIn() {
        // Reads the camera's live zoom rather than zoomLevel, so a camera at auto-zoom 16.5
        // becomes 17.5; auto-zoom is switched off for the rest of this instance.
        if (isAutoZoomEnabled) {
            isAutoZoomEnabled = false
            Log.d(TAG, "Auto-zoom disabled due to manual zoom in")
        }
        // Use CameraUpdateFactory to zoom while keeping center fixed
        val currentPos = mapLibreMap?.cameraPosition
        if (currentPos != null) {
            val newZoom = (currentPos.zoom + 1.0).coerceIn(MIN_ZOOM, MAX_ZOOM)
            // Use zoomTo which keeps the center fixed
            mapLibreMap?.moveCamera(CameraUpdateFactory.zoomTo(newZoom))
            zoomLevel = newZoom
            Log.d(TAG, "Zoom In: ${currentPos.zoom} -> $newZoom, center stays: ${mapLibreMap?.cameraPosition?.target}")
        }
        bitmapNeedsUpdate = true
    }

    override fun zoomOut() {
        // Mirrors zoomIn: the live camera zoom minus one, clamped to 1..20, with auto-zoom
        // switched off.
        if (isAutoZoomEnabled) {
            isAutoZoomEnabled = false
            Log.d(TAG, "Auto-zoom disabled due to manual zoom out")
        }
        // Use CameraUpdateFactory to zoom while keeping center fixed
        val currentPos = mapLibreMap?.cameraPosition
        if (currentPos != null) {
            val newZoom = (currentPos.zoom - 1.0).coerceIn(MIN_ZOOM, MAX_ZOOM)
            // Use zoomTo which keeps the center fixed
            mapLibreMap?.moveCamera(CameraUpdateFactory.zoomTo(newZoom))
            zoomLevel = newZoom
            Log.d(TAG, "Zoom Out: ${currentPos.zoom} -> $newZoom, center stays: ${mapLibreMap?.cameraPosition?.target}")
        }
        bitmapNeedsUpdate = true
    }

    /**
     * At zoom 15 the factor is 1, at zoom 13 it is 2² = 4. With bearing 90, a deltaLat of 0.001
     * and deltaLng of 0 rotate to a latitude change of 0 and a longitude change of 0.001, so
     * screen-up moves the centre east.
     */
    override fun pan(deltaLat: Double, deltaLng: Double) {
        val map = mapLibreMap
        if (map != null) {
            val currentPos = map.cameraPosition
            val currentCenter = currentPos.target ?: LatLng(centerLatitude, centerLongitude)
            val currentZoom = currentPos.zoom
            val currentBearing = currentPos.bearing

            // Calculate pan distance based on zoom (at higher zoom, smaller movement needed)
            val zoomFactor = 2.0.pow(15.0 - currentZoom)  // Normalize to zoom level 15
            val panDistanceLat = deltaLat * zoomFactor
            val panDistanceLng = deltaLng * zoomFactor

            // Rotate pan direction by bearing so "forward" is always at top of screen
            val bearingRad = Math.toRadians(currentBearing)
            val cosB = cos(bearingRad)
            val sinB = sin(bearingRad)

            // Rotate the pan offset: screen-relative to map-relative
            val rotatedDeltaLat = panDistanceLat * cosB - panDistanceLng * sinB
            val rotatedDeltaLng = panDistanceLat * sinB + panDistanceLng * cosB

            val newLat = currentCenter.latitude + rotatedDeltaLat
            val newLng = currentCenter.longitude + rotatedDeltaLng

            // Apply camera position
            map.setCameraPosition(
                CameraPosition.Builder()
                    .target(LatLng(newLat, newLng))
                    .zoom(currentZoom)
                    .bearing(currentBearing)
                    .build()
            )
            centerLatitude = newLat
            centerLongitude = newLng
            zoomLevel = currentZoom
            bearing = currentBearing
        }

        bitmapNeedsUpdate = true
    }

    /**
     * Set a different map style URL. Ignored until the map is ready.
     */
    fun setStyleUrl(styleUrl: String) {
        // Calls before the map is ready are dropped, so initialStyleUrl is the only way to choose
        // a style for the first load.
        if (!isMapReady) {
            return
        }

        // The replay goes through the public show methods and so has their side effects: showRoute
        // recomputes the route geometry and resets route progress and the segment lock.
        mapLibreMap?.setStyle(
            Style.Builder().fromUri(styleUrl)
        ) { style ->
            styleLoaded = true
            // Re-add all custom layers (they get removed when style changes)
            addRouteLayers(style)
            addAlternateRouteLayers(style)
            addUserLocationLayer(style)
            addDestinationMarkerLayer(style)
            addTimeMarkerLayers(style)
            // Traffic POI icons and layer
            loadTrafficIcons(style)
            addTrafficPOILayer(style)

            // Restore data that was shown with the previous style
            if (alternateRoutes.isNotEmpty()) {
                showAlternateRoutes(alternateRoutes)
            }
            if (routeSegments.isNotEmpty()) {
                showRouteWithTraffic(routeSegments)
            } else if (routePoints.isNotEmpty()) {
                showRoute(routePoints)
            }
            destinationLatitude?.let { lat ->
                destinationLongitude?.let { lng ->
                    showDestinationMarker(lat, lng)
                }
            }
            userLatitude?.let { lat ->
                userLongitude?.let { lng ->
                    updateUserLocation(lat, lng)
                }
            }
            bitmapNeedsUpdate = true
        }
    }

    // MARK: - Route-Following Animation

    /**
     * Result of finding nearest point on route polyline
     */
    data class NearestPointResult(
        val latitude: Double,
        val longitude: Double,
        val distanceToRoute: Double,      // Distance from GPS position to nearest point on route
        val distanceAlongLine: Double,    // Distance traveled along the route line (for progress %)
        val segmentIndex: Int,            // Which segment of the route we're on
        val locationOnSegment: Double     // Position on the segment (0.0 to 1.0)
    )

    /**
     * Snapped position result for navigation animation
     */
    data class SnappedPosition(
        val latitude: Double,
        val longitude: Double,
        val bearing: Double,
        val segmentIndex: Int,
        val distanceAlongLine: Double = 0.0,
        val deviationMeters: Double = 0.0
    )

    /**
     * Project a point onto a line segment.
     * Returns the closest point on the line segment (clamped to segment bounds)
     */
    private fun projectPointOntoSegment(
        pointLat: Double, pointLng: Double,
        startLat: Double, startLng: Double,
        endLat: Double, endLng: Double
    ): Pair<Double, Double> {
        /**
         * Works in raw degrees, treating longitude as x and latitude as y without scaling by
         * latitude, which is close for short legs. For a leg from (0, 0) to (0, 0.001) and a point
         * at longitude 0.0025, t = 0.0025 × 0.001 / 0.000001 = 2.5, clamped to 1, so the leg's end
         * is returned.
         */
        val dx = endLng - startLng
        val dy = endLat - startLat
        val px = pointLng - startLng
        val py = pointLat - startLat

        val lengthSquared = dx * dx + dy * dy

        // Handle degenerate case where start and end are the same point
        if (lengthSquared == 0.0) {
            return Pair(startLat, startLng)
        }

        // Calculate projection parameter t (0 = start, 1 = end)
        var t = (px * dx + py * dy) / lengthSquared

        // Clamp to segment bounds (this is what keeps us on the road)
        t = t.coerceIn(0.0, 1.0)

        // Return the projected point on the segment
        return Pair(
            startLat + t * dy,
            startLng + t * dx
        )
    }

    /**
     * Project a point onto a line segment and return both the projected point and t parameter.
     */
    private fun projectPointOntoSegmentWithT(
        pointLat: Double, pointLng: Double,
        startLat: Double, startLng: Double,
        endLat: Double, endLng: Double
    ): Triple<Double, Double, Double> {  // lat, lng, t
        // Same projection as projectPointOntoSegment, also returning t so callers can add t times
        // the cached leg length in meters; a zero-length leg yields its start with t = 0.
        val dx = endLng - startLng
        val dy = endLat - startLat
        val px = pointLng - startLng
        val py = pointLat - startLat

        val lengthSquared = dx * dx + dy * dy

        // Handle degenerate case where start and end are the same point
        if (lengthSquared == 0.0) {
            return Triple(startLat, startLng, 0.0)
        }

        // Calculate projection parameter t (0 = start, 1 = end)
        var t = (px * dx + py * dy) / lengthSquared

        // Clamp to segment bounds (this is what keeps us on the road)
        t = t.coerceIn(0.0, 1.0)

        // Return the projected point on the segment
        return Triple(
            startLat + t * dy,
            startLng + t * dx,
            t
        )
    }

    /**
     * Find the nearest point on the route polyline within a window
     * around the last matched segment (5 behind, 20 ahead)
     */
    fun findNearestPointOnRoute(latitude: Double, longitude: Double): NearestPointResult? {
        // With lastSegmentIndex 10 on a 50-point route the window is 5 to 30, so legs 5 through 29
        // are tested; the lock and distanceAlongRoute move to the winner whatever its distance
        // from the route.
        if (routePoints.size < 2 || cachedSegmentDistances.isEmpty()) {
            return null
        }

        val searchBehind = 5   // Search 5 segments behind
        val searchAhead = 20   // Search 20 segments ahead

        val windowStart = (lastSegmentIndex - searchBehind).coerceIn(0, routePoints.size - 2)
        val windowEnd = (lastSegmentIndex + searchAhead).coerceIn(0, routePoints.size - 1)

        var bestResult: NearestPointResult? = null
        var bestDistance = Double.MAX_VALUE

        for (i in windowStart until minOf(windowEnd, routePoints.size - 1)) {
            val p1 = routePoints[i]
            val p2 = routePoints[i + 1]

            // Get both projected point AND the t parameter for precision
            val (projectedLat, projectedLng, t) = projectPointOntoSegmentWithT(
                latitude, longitude,
                p1.first, p1.second,
                p2.first, p2.second
            )

            val distance = calculateDistance(latitude, longitude, projectedLat, projectedLng)

            if (distance < bestDistance) {
                bestDistance = distance

                // Calculate distance along line up to this segment + position on segment
                var distanceAlongLine = 0.0
                // The distance before leg i is summed from the cache each time a better leg is
                // found, so this is linear in the index rather than a stored prefix sum.
                for (j in 0 until i) {
                    distanceAlongLine += cachedSegmentDistances[j]
                }
                distanceAlongLine += cachedSegmentDistances[i] * t  // Add position on current segment

                bestResult = NearestPointResult(
                    latitude = projectedLat,
                    longitude = projectedLng,
                    distanceToRoute = distance,
                    distanceAlongLine = distanceAlongLine,
                    segmentIndex = i,
                    locationOnSegment = t
                )
            }
        }

        // Update lock immediately
        bestResult?.let {
            lastSegmentIndex = it.segmentIndex
            distanceAlongRoute = it.distanceAlongLine
        }

        return bestResult
    }

    /**
     * Get remaining distance to destination along the route
     */
    val remainingRouteDistance: Double
        get() = (totalRouteDistance - distanceAlongRoute).coerceAtLeast(0.0)

    /**
     * Calculate matching threshold based on GPS accuracy:
     * scales with accuracy (1.5x), clamps to 50-150m
     */
    private fun calculateMatchingThreshold(accuracy: Double?): Double {
        // Accuracy 20 m gives 30, raised to 50; 80 m gives 120; 200 m gives 300, capped at 150;
        // null or non-positive accuracy gives 50.
        return if (accuracy == null || accuracy <= 0) {
            kDefaultMatchingThresholdM
        } else {
            // Scale with accuracy, but clamp between 50m and 150m
            maxOf(
                kDefaultMatchingThresholdM,
                minOf(kMaxMatchingThresholdM, accuracy * 1.5)
            )
        }
    }

    /**
     * Snap GPS position to route using a lane bias scoring algorithm
     *
     * @param latitude GPS latitude
     * @param longitude GPS longitude
     * @param gpsBearing GPS heading (null if not available)
     * @param accuracy GPS accuracy in meters (used for dynamic threshold, optional)
     */
    fun snapToRoute(latitude: Double, longitude: Double, gpsBearing: Double?, accuracy: Double? = null): SnappedPosition? {
        // Scores each candidate leg (lower is better) inside a narrow window around the lock,
        // widening to the whole route only when the window yields nothing good; the winning leg
        // becomes the new lock and its distance the new previousBestDistance.
        if (routePoints.size < 2 || cachedSegmentDistances.isEmpty()) return null

        // Score one segment; returns null if the segment is rejected
        fun evaluateSegment(i: Int): Pair<SnappedPosition, Double>? {
            // A local function so it reads the outer position, heading and lock directly; it
            // returns the projected position with its score, or null when the leg points the wrong
            // way or lies more than 100 m off.
            val p1 = routePoints[i]
            val p2 = routePoints[i + 1]

            val segBearing = calculateBearing(p1.first, p1.second, p2.first, p2.second)

            // Direction match check (90-degree threshold)
            if (gpsBearing != null) {
                // Folded to the smaller angle: a GPS heading of 350 against a leg of 10 gives 340,
                // folded to 20, which passes the 90-degree limit.
                var diff = abs(gpsBearing - segBearing)
                if (diff > 180) diff = 360 - diff
                if (diff > 90.0) return null  // Skip if wrong direction
            }

            // Project onto segment
            val projection = projectPointOntoSegmentWithT(
                latitude, longitude,
                p1.first, p1.second,
                p2.first, p2.second
            )

            val distToSegment = calculateDistance(latitude, longitude, projection.first, projection.second)

            // STRICT LIMIT: Must be within 100m of route (don't snap to unreachable roads)
            if (distToSegment > kMaxDeviationForSnapM) return null

            // Calculate distance along route
            var distAlongRoute = 0.0
            for (j in 0 until i) {
                distAlongRoute += cachedSegmentDistances[j]
            }
            distAlongRoute += cachedSegmentDistances[i] * projection.third

            // START WITH DISTANCE AS BASE SCORE
            var score = distToSegment

            // BEARING ADDS PENALTY (but not disqualified)
            if (gpsBearing != null) {
                // The penalty is continuous across its bands: 20° costs 10, 45° costs 15 + 15 =
                // 30, 80° costs 45 + 40 = 85, and at most 105 at 90°, past which the leg was
                // already rejected.
                var diff = abs(gpsBearing - segBearing)
                if (diff > 180) diff = 360 - diff
                val bearingPenalty = when {
                    diff < 30 -> diff * 0.5
                    diff < 60 -> 15 + (diff - 30) * 1.0
                    else -> 45 + (diff - 60) * 2.0
                }
                score += bearingPenalty
            }

            // LANE STICKINESS
            if (distToSegment < kLaneStickinessDistanceM) {
                // Only legs within 20 m of the position get the bonus, so a distant lock does not
                // pull the match back onto itself.
                if (i == lastSegmentIndex) {
                    score -= kLaneStickinessBonus
                } else if (abs(i - lastSegmentIndex) == 1) {
                    score -= kAdjacentSegmentBonus
                }
            }

            // BACKWARDS PENALTY
            previousBestDistance?.let { prevDist ->
                val distanceBehind = prevDist - distAlongRoute
                // With a previous snap at 500 m, a candidate at 470 m is 30 m behind and gets +90;
                // one at 490 m is 10 m behind and gets +15; up to 5 m behind costs nothing,
                // absorbing GPS jitter.
                if (distanceBehind > 20.0) {
                    score += distanceBehind * kBackwardsPenaltyHigh
                } else if (distanceBehind > 5.0) {
                    score += distanceBehind * kBackwardsPenaltyLow
                }
            }

            val position = SnappedPosition(
                latitude = projection.first,
                longitude = projection.second,
                bearing = segBearing,
                segmentIndex = i,
                distanceAlongLine = distAlongRoute,
                deviationMeters = distToSegment
            )
            return Pair(position, score)
        }

        // Calculate matching threshold based on GPS accuracy
        val matchingThreshold = calculateMatchingThreshold(accuracy)

        // Search window: lastSegmentIndex ± 2 (bidirectional)
        val searchAhead = 2
        val searchBehind = 2
        // Both ends are clamped to the last leg index, so with lock 10 the window covers legs 8 to
        // 12, and near either end of the route it shrinks instead of running out of range.
        val windowStart = (lastSegmentIndex - searchBehind).coerceIn(0, routePoints.size - 2)
        val windowEnd = (lastSegmentIndex + searchAhead).coerceIn(0, routePoints.size - 2)

        var bestResult: SnappedPosition? = null
        var bestScore = Double.MAX_VALUE

        // Pass 1: search forward from the locked segment to the window end
        for (i in lastSegmentIndex..windowEnd) {
            // The forward pass runs first and later candidates must score strictly lower to
            // replace the best, so on a tie the lock leg or the leg ahead of it wins.
            val (position, score) = evaluateSegment(i) ?: continue
            if (score < bestScore) {
                bestScore = score
                bestResult = position
            }
        }

        // Pass 2: search backward from the locked segment to the window start
        for (i in (windowStart until lastSegmentIndex).reversed()) {
            val (position, score) = evaluateSegment(i) ?: continue
            if (score < bestScore) {
                bestScore = score
                bestResult = position
            }
        }

        // Pass 3: global search ONLY if no good match in the window (needs relocking)
        // This prevents GPS jumping between roads
        if (bestResult == null || bestScore > matchingThreshold) {
            // The global pass runs when the window found nothing or its best score is above the
            // matching threshold; it skips the legs already tried, and the same penalties apply,
            // so large backwards jumps still score badly.
            for (i in 0 until routePoints.size - 1) {
                if (i >= windowStart && i <= windowEnd) continue  // Already searched
                val (position, score) = evaluateSegment(i) ?: continue
                if (score < bestScore) {
                    bestScore = score
                    bestResult = position
                }
            }
        }

        // Update state
        bestResult?.let {
            // When nothing matches, the lock and previousBestDistance stay as they were, so the
            // next call searches around the last good leg.
            lastSegmentIndex = it.segmentIndex
            previousBestDistance = it.distanceAlongLine
        }

        return bestResult
    }

    /**
     * Project forward on route by a given distance.
     * Projected positions are always on the route polyline.
     */
    fun projectForwardOnRoute(
        startLat: Double,
        startLng: Double,
        startSegmentIndex: Int,
        startRouteDistance: Double,
        distanceToProject: Double
    ): SnappedPosition? {
        // Walks from the route start using only startRouteDistance plus the distance to project;
        // startLat, startLng and startSegmentIndex matter only when the distance is zero or
        // negative. Legs [100, 50, 200] with start 90 and 12 m ahead give target 102, which lands
        // on leg 1 with fraction 2 / 50 = 0.04.
        if (routePoints.size < 2 || cachedSegmentDistances.isEmpty()) return null

        // Nothing to project: stay at the start with the current segment's bearing
        if (distanceToProject <= 0.0) {
            var segmentBearing = 0.0
            if (startSegmentIndex < routePoints.size - 1) {
                val p1 = routePoints[startSegmentIndex]
                val p2 = routePoints[startSegmentIndex + 1]
                segmentBearing = calculateBearing(p1.first, p1.second, p2.first, p2.second)
            }
            return SnappedPosition(
                latitude = startLat,
                longitude = startLng,
                bearing = segmentBearing,
                segmentIndex = startSegmentIndex,
                distanceAlongLine = startRouteDistance,
                deviationMeters = 0.0
            )
        }

        val targetDistance = startRouteDistance + distanceToProject

        // At or past the total length the result is pinned to the last point with the last leg's
        // bearing, so the look-ahead never overshoots the route's end.
        if (targetDistance >= totalRouteDistance) {
            // Reached end of route
            val lastPoint = routePoints.lastOrNull() ?: return null
            val p1 = if (routePoints.size >= 2) routePoints[routePoints.size - 2] else routePoints[0]
            return SnappedPosition(
                latitude = lastPoint.first,
                longitude = lastPoint.second,
                bearing = calculateBearing(p1.first, p1.second, lastPoint.first, lastPoint.second),
                segmentIndex = routePoints.size - 2,
                distanceAlongLine = totalRouteDistance,
                deviationMeters = 0.0
            )
        }

        // Walk the cached segment lengths until the target distance falls on a segment
        var segmentStartDistance = 0.0
        for (i in 0 until routePoints.size - 1) {
            val segmentLength = cachedSegmentDistances[i]
            val segmentEndDistance = segmentStartDistance + segmentLength

            // A zero-length leg, such as the duplicated boundary point in a traffic route, gets
            // fraction 0 to avoid dividing by zero; the position is interpolated linearly in
            // degrees.
            if (targetDistance <= segmentEndDistance) {
                // The projected position is on this segment
                val fraction = if (segmentLength > 0) (targetDistance - segmentStartDistance) / segmentLength else 0.0

                val p1 = routePoints[i]
                val p2 = routePoints[i + 1]

                val projectedLat = p1.first + fraction * (p2.first - p1.first)
                val projectedLng = p1.second + fraction * (p2.second - p1.second)
                val segmentBearing = calculateBearing(p1.first, p1.second, p2.first, p2.second)

                return SnappedPosition(
                    latitude = projectedLat,
                    longitude = projectedLng,
                    bearing = segmentBearing,
                    segmentIndex = i,
                    distanceAlongLine = targetDistance,
                    deviationMeters = 0.0
                )
            }

            segmentStartDistance = segmentEndDistance
        }

        val lastPoint = routePoints.lastOrNull() ?: return null
        return SnappedPosition(
            latitude = lastPoint.first,
            longitude = lastPoint.second,
            bearing = 0.0,
            segmentIndex = routePoints.size - 2,
            distanceAlongLine = totalRouteDistance,
            deviationMeters = 0.0
        )
    }

    /**
     * Update GPS position from external location provider.
     * Starts interpolation to smoothly animate from current position to new GPS position.
     */
    fun updateUserLocationWithInterpolation(latitude: Double, longitude: Double) {
        // Calculate step per frame to animate from CURRENT interpolated position to NEW GPS position
        val startLat = interpolatedLat ?: latitude
        // The first fix has nothing to start from, so the steps are zero and the position jumps
        // straight there. Later fixes start from wherever interpolation currently is: moving from
        // 52.0000 to 52.0006 gives 0.00001° per frame, roughly 1.1 m.
        val startLng = interpolatedLng ?: longitude

        gpsStepLat = (latitude - startLat) / TOTAL_INTERPOLATION_FRAMES
        gpsStepLng = (longitude - startLng) / TOTAL_INTERPOLATION_FRAMES
        // Restarting the count drops whatever remained of the previous interpolation, so the
        // marker heads for the new fix from its present spot.
        interpolationFrameCount = 0

        // Set initial interpolated position if not set
        if (interpolatedLat == null) {
            interpolatedLat = latitude
            interpolatedLng = longitude
        }

        Log.d(TAG, "GPS update received: $latitude, $longitude, step: ${gpsStepLat * 111000}m/frame")
    }

    /**
     * Start the navigation animation loop.
     * Call this when navigation starts to enable smooth animation.
     */
    fun startNavigationAnimation() {
        // The segment lock and backwards-penalty state reset at start, so the first snap may
        // search the whole route.
        if (isNavigationAnimationRunning) {
            Log.d(TAG, "Navigation animation already running")
            return
        }

        // Ensure any existing timer is stopped first
        stopNavigationAnimation()
        isNavigationAnimationRunning = true
        lastSegmentIndex = 0
        previousBestDistance = null

        // Create a new Timer for animation
        animationTimer = Timer().apply {
            // A fixed-rate Timer tries to catch up after delays, so when the main thread is busy
            // several posted frames can queue and then run back to back.
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    // Run the frame on the main thread
                    mainHandler.post {
                        animationFrame()
                    }
                }
            }, 0, FRAME_INTERVAL_MS)
        }
        Log.d(TAG, "Navigation animation started at ${1000 / FRAME_INTERVAL_MS} FPS")
    }

    /**
     * Stop the navigation animation loop.
     */
    fun stopNavigationAnimation() {
        // Frames already posted to the main thread still run after cancel, but they return at once
        // because animationFrame checks isNavigationAnimationRunning first.
        animationTimer?.cancel()
        animationTimer = null
        isNavigationAnimationRunning = false
        // Reset to raw GPS when stopping
        interpolatedLat = null
        interpolatedLng = null
        snappedLat = null
        snappedLng = null
        lastSegmentIndex = 0
        previousBestDistance = null
        Log.d(TAG, "Navigation animation stopped")
    }

    /**
     * Animation frame - snaps to route when on it, follows GPS when off route.
     */
    private fun animationFrame() {
        if (!isNavigationAnimationRunning) return

        // Step 1: Interpolate position
        if (interpolationFrameCount < TOTAL_INTERPOLATION_FRAMES) {
            // Until the first updateUserLocationWithInterpolation call sets a position, every
            // frame returns here without touching the map.
            val currentLat = interpolatedLat ?: return
            val currentLng = interpolatedLng ?: return
            interpolatedLat = currentLat + gpsStepLat
            interpolatedLng = currentLng + gpsStepLng
            interpolationFrameCount++
        }

        // Get current interpolated GPS position
        val gpsLat = interpolatedLat ?: return
        val gpsLng = interpolatedLng ?: return

        // Step 2: Try to snap to route
        val snapped = snapToRoute(gpsLat, gpsLng, null)

        // No heading or accuracy is passed, so the direction filter and bearing penalty are
        // skipped and the matching threshold is the 50 m default.
        if (snapped != null) {
            // === ON ROUTE ===

            // Project forward 12m for visual look-ahead
            val forwardProj = projectForwardOnRoute(
                snapped.latitude, snapped.longitude,
                snapped.segmentIndex, snapped.distanceAlongLine,
                12.0
            )

            // Falls back to the raw snapped point and bearing when projection returns null.
            val targetLat = forwardProj?.latitude ?: snapped.latitude
            val targetLng = forwardProj?.longitude ?: snapped.longitude
            val targetBearingVal = forwardProj?.bearing ?: snapped.bearing

            snappedLat = targetLat
            snappedLng = targetLng
            targetBearing = targetBearingVal

            // The marker shows the look-ahead point 12 m ahead of the snap, while the off-route
            // check below measures against the snapped point itself.
            updateUserLocationMarker(targetLat, targetLng, targetBearingVal)

            // Off-route detection sanity check
            checkOffRoute(gpsLat, gpsLng, snapped.latitude, snapped.longitude)
        } else {
            // === OFF ROUTE: Follow interpolated GPS directly ===
            updateUserLocationMarker(gpsLat, gpsLng, targetBearing)

            // OFF-ROUTE DETECTION: Check distance to route, with checkOffRoute's guards: not
            // again while a detection waits for its reroute, near the destination, or within
            // MIN_DISTANCE_AFTER_REROUTE of the last reroute.
            val nearDestination = destinationPosition?.let { calculateDistance(gpsLat, gpsLng, it.first, it.second) < NEAR_DESTINATION_SKIP } == true
            val nearLastReroute = lastReroutePosition?.let { calculateDistance(gpsLat, gpsLng, it.first, it.second) < MIN_DISTANCE_AFTER_REROUTE } == true
            if (!isOffRoute && !nearDestination && !nearLastReroute &&
                routePoints.size >= 2 && findNearestDistanceToRoute(gpsLat, gpsLng) > OFF_ROUTE_THRESHOLD) {
                // Off route, the scan checks every leg of the route rather than a window around
                // the lock.
                triggerOffRoute(gpsLat, gpsLng)
            }
        }

        // Step 3: Bearing interpolation
        // 1.5 degrees per frame for smooth rotation
        val maxBearingStep = 1.5
        // Wrapped to −180..180 so rotation takes the short way: current 350 with target 10 gives
        // −340 → +20, so the camera turns to 351.5 rather than sweeping back through 180.
        var bearingDiff = targetBearing - currentCameraBearing
        if (bearingDiff > 180) bearingDiff -= 360
        if (bearingDiff < -180) bearingDiff += 360

        val absDiff = abs(bearingDiff)
        if (absDiff > maxBearingStep) {
            // Interpolate towards target at max step size
            currentCameraBearing += if (bearingDiff > 0) maxBearingStep else -maxBearingStep
        } else {
            // Snap to target when close
            currentCameraBearing = targetBearing
        }

        // Normalize bearing to 0-360
        if (currentCameraBearing < 0) currentCameraBearing += 360
        // Kept within 0..360: a step from 0.5 by −1.5 gives −1, normalised to 359.
        if (currentCameraBearing >= 360) currentCameraBearing -= 360

        // Update camera with the smoothed bearing
        if (isFollowingUser) {
            // While snapped coordinates exist the camera follows them, falling back to the
            // interpolated GPS only when none have been set.
            updateCameraSmooth(snappedLat ?: gpsLat, snappedLng ?: gpsLng, currentCameraBearing)
        }

        bitmapNeedsUpdate = true
    }

    /**
     * Update just the user location marker SymbolLayer (no camera move).
     */
    private fun updateUserLocationMarker(latitude: Double, longitude: Double, bearing: Double = 0.0) {
        // Only the marker source changes; the camera is handled separately by updateCameraSmooth.
        if (!styleLoaded) return

        mapLibreMap?.style?.let { style ->
            val source = style.getSourceAs<GeoJsonSource>(USER_LOCATION_SOURCE_ID)
            val feature = Feature.fromGeometry(Point.fromLngLat(longitude, latitude))
            feature.addNumberProperty("bearing", bearing)
            source?.setGeoJson(feature)
        }
    }

    /**
     * Look-ahead offset in meters for the camera target.
     * 65m at zoom 17, doubling for each zoom level further out.
     */
    private fun calculateOffsetForZoom(zoom: Double): Double {
        // Formula: baseOffset * 2^(17 - zoom)
        val baseZoom = 17.0
        // Zoom 16 gives 130 m, zoom 17.5 gives 65 × 2^−0.5 ≈ 46 m, so the look-ahead keeps about
        // the same screen distance at every zoom.
        val baseOffset = 65.0
        return baseOffset * 2.0.pow(baseZoom - zoom)
    }

    /**
     * Move a geographic position along a bearing by a given distance.
     * @return New LatLng position offset in the direction of bearing
     */
    private fun movePositionAlongBearing(
        lat: Double, lng: Double,
        bearingDegrees: Double, distanceMeters: Double
    ): LatLng {
        // Spherical destination-point formula: 65 m due north from latitude 52 is 65 / 6371000 ≈
        // 1.02e-5 rad, about 0.000585° further north.
        val R = 6371000.0  // Earth radius in meters
        val bearingRad = Math.toRadians(bearingDegrees)
        val latRad = Math.toRadians(lat)
        val lngRad = Math.toRadians(lng)
        val angularDist = distanceMeters / R

        val newLatRad = asin(sin(latRad) * cos(angularDist) +
                cos(latRad) * sin(angularDist) * cos(bearingRad))
        val newLngRad = lngRad + atan2(
            sin(bearingRad) * sin(angularDist) * cos(latRad),
            cos(angularDist) - sin(latRad) * sin(newLatRad))

        return LatLng(Math.toDegrees(newLatRad), Math.toDegrees(newLngRad))
    }

    /**
     * Update camera each frame when following the user.
     * The camera target is moved ahead along the bearing so the marker sits
     * in the lower part of the tilted view.
     */
    private fun updateCameraSmooth(latitude: Double, longitude: Double, bearingDegrees: Double) {
        // The camera target is pushed ahead along the heading so that, with the 50-degree tilt,
        // the marker sits in the lower part of the view instead of the centre.
        mapLibreMap?.let { map ->
            val currentZoom = if (isAutoZoomEnabled) targetZoom else zoomLevel

            // Move position forward along the heading direction
            val offsetPosition = movePositionAlongBearing(latitude, longitude, bearingDegrees, calculateOffsetForZoom(currentZoom))
            map.setCameraPosition(
                CameraPosition.Builder()
                    .target(offsetPosition)
                    .zoom(currentZoom)
                    .bearing(bearingDegrees)
                    .tilt(NAVIGATION_TILT)
                    .build()
            )
        }
        // The un-offset position is stored as the centre, so getCenterLatitude reports the
        // followed position, not the look-ahead camera target.
        centerLatitude = latitude
        centerLongitude = longitude
        bearing = bearingDegrees
        if (isAutoZoomEnabled) {
            zoomLevel = targetZoom
        }
    }

    // MARK: - Auto-Zoom (Speed-Based)

    /**
     * Calculate target zoom level based on speed.
     *
     * Speed zones (in m/s):
     * - Stopped (<2 m/s / <7.2 km/h): zoom 17.5
     * - Very slow (2-8 m/s): zoom 17.5 -> 17.0
     * - City driving (8-15 m/s): zoom 17.0 -> 16.5
     * - Highway driving (15+ m/s): zoom 16.5 -> 16.0 (floor)
     *
     * Uses piecewise linear interpolation.
     */
    private fun calculateSpeedBasedZoom(speedMps: Double): Double {
        // The result always lies between 16.0 and 17.5 and never rises as speed rises, so faster
        // driving shows a wider area.
        return when {
            // Stopped: <2 m/s (7.2 km/h) - closest zoom
            speedMps < 2.0 -> 17.5

            // Very slow: 2-8 m/s - interpolate from 17.5 to 17.0
            speedMps < 8.0 -> {
                val t = (speedMps - 2.0) / 12.0
                17.5 - t * 1.0
            }

            // City driving: 8-15 m/s - interpolate from 17.0 to 16.5
            speedMps < 15.0 -> {
                val t = (speedMps - 8.0) / 14.0
                17.0 - t * 1.0
            }

            // Highway driving: 15+ m/s - from 16.5 down to the 16.0 floor
            else -> {
                // At 15 m/s -> 16.5, at 30+ m/s (108 km/h) -> 16.0
                val t = (speedMps - 15.0) / 30.0
                val calculatedZoom = 16.5 - t * 1.0
                max(16.0, calculatedZoom)  // Floor at 16.0
            }
        }
    }

    /**
     * Update speed and adjust zoom level dynamically.
     * Throttled to update every 3 seconds.
     *
     * @param speedMps Speed in meters per second
     */
    fun updateSpeed(speedMps: Double) {
        // The speed is stored on every call, but targetZoom changes at most every three seconds,
        // and the camera takes the new zoom in one step on the next followed frame.
        currentSpeedMps = speedMps

        val currentTimeMs = System.currentTimeMillis()

        // Only update zoom if auto-zoom is enabled and enough time has passed
        if (isAutoZoomEnabled && (currentTimeMs - lastZoomUpdateTimeMs) >= ZOOM_UPDATE_INTERVAL_MS) {
            targetZoom = calculateSpeedBasedZoom(speedMps)
            lastZoomUpdateTimeMs = currentTimeMs

            Log.d(TAG, "Auto-zoom: speed=${"%.1f".format(speedMps)} m/s (${"%.0f".format(speedMps * 3.6)} km/h), targetZoom=${"%.2f".format(targetZoom)}")
        }
    }

    /**
     * State for calculating speed from position updates.
     */
    private var lastPositionForSpeed: Pair<Double, Double>? = null
    private var lastPositionTimeMs: Long = 0

    private fun calculateSpeedFromPosition(latitude: Double, longitude: Double): Double {
        val currentTimeMs = System.currentTimeMillis()
        val lastPos = lastPositionForSpeed
        val lastTime = lastPositionTimeMs

        // Update for next call
        lastPositionForSpeed = Pair(latitude, longitude)
        lastPositionTimeMs = currentTimeMs

        if (lastPos != null && lastTime != 0L) {
            val deltaTimeSec = (currentTimeMs - lastTime) / 1000.0
            if (deltaTimeSec < 0.1) return currentSpeedMps  // Too fast, use previous

            val distance = calculateDistance(lastPos.first, lastPos.second, latitude, longitude)
            return distance / deltaTimeSec
        }

        return currentSpeedMps
    }

    // MARK: - Off-Route Detection

    /**
     * Set callback for when user goes off-route (for re-routing)
     */
    fun setOnOffRouteDetectedListener(listener: (() -> Unit)?) {
        // The listener is invoked on the main thread by triggerOffRoute; passing null removes it.
        onOffRouteDetected = listener
    }

    /**
     * Find the nearest distance to the route polyline
     */
    private fun findNearestDistanceToRoute(latitude: Double, longitude: Double): Double {
        // Scans every leg of the route, so the cost grows with route length on every frame spent
        // off route.
        if (routePoints.size < 2) return Double.MAX_VALUE

        var minDistance = Double.MAX_VALUE

        for (i in 0 until routePoints.size - 1) {
            val p1 = routePoints[i]
            val p2 = routePoints[i + 1]

            val projected = projectPointOntoSegment(latitude, longitude, p1.first, p1.second, p2.first, p2.second)
            val distance = calculateDistance(latitude, longitude, projected.first, projected.second)

            if (distance < minDistance) minDistance = distance
        }

        return minDistance
    }

    /**
     * Check if user is off-route with safety checks:
     * 1. GPS must be stable (< 100m accuracy)
     * 2. Must not be near destination (< 30m)
     * 3. Must not be too soon after last reroute (< 50m)
     * 4. Dynamic radius (25m near maneuver, 50m normal)
     * 5. 1.5x hard limit triggers immediate off-route
     * 6. Moving away from maneuver check
     */
    private fun checkOffRoute(gpsLat: Double, gpsLng: Double, targetLat: Double, targetLng: Double, gpsAccuracy: Float? = null) {
        // SAFETY CHECK 1: GPS accuracy
        if (gpsAccuracy != null && gpsAccuracy > MAX_GPS_ACCURACY_FOR_OFF_ROUTE) {
            Log.d(TAG, "Skipping off-route check: GPS accuracy ${gpsAccuracy.toInt()}m > ${MAX_GPS_ACCURACY_FOR_OFF_ROUTE.toInt()}m")
            return
        }

        // SAFETY CHECK 2: Not near destination
        destinationPosition?.let { dest ->
            val distToDest = calculateDistance(gpsLat, gpsLng, dest.first, dest.second)
            // Applies only after setDestination has been called; until then destinationPosition is
            // null and this check is skipped.
            if (distToDest < NEAR_DESTINATION_SKIP) {
                Log.d(TAG, "Near destination (${distToDest.toInt()}m) - skipping off-route check")
                return
            }
        }

        // SAFETY CHECK 3: Not too soon after last reroute
        if (!isOffRoute) {
            lastReroutePosition?.let { reroutePos ->
                val distFromReroute = calculateDistance(gpsLat, gpsLng, reroutePos.first, reroutePos.second)
                if (distFromReroute < MIN_DISTANCE_AFTER_REROUTE) {
                    Log.d(TAG, "Too close to last reroute position: ${distFromReroute.toInt()}m < ${MIN_DISTANCE_AFTER_REROUTE.toInt()}m")
                    return
                }
            }
        }

        if (isOffRoute) return // Already detected, wait for re-route

        // Calculate distance from GPS to actual target position
        val distance = calculateDistance(gpsLat, gpsLng, targetLat, targetLng)

        // CHECK 4: Dynamic radius based on maneuver proximity
        val effectiveRadius = calculateOffRouteRadius(gpsLat, gpsLng)
        // Inside the radius nothing fires; the maneuver buffer is emptied when the distance is
        // more than 20 m below the latest buffered maneuver distance.
        if (distance <= effectiveRadius) {
            // We're within radius - back on route
            if (isOffRoute) {
                Log.d(TAG, "Back on route, distance: ${distance.toInt()}m")
                isOffRoute = false
            }
            // Clear distances from maneuver when back in good progress
            if (distancesFromManeuver.isNotEmpty() && distance < distancesFromManeuver.lastOrNull()!! - 20.0) {
                distancesFromManeuver.clear()
                Log.d(TAG, "Moving back toward route - cleared buffer")
            }
            return
        }

        // CHECK 5: 1.5x hard limit triggers immediately
        val hardLimit = effectiveRadius * 1.5
        // A 50 m radius gives a 75 m hard limit, and a 25 m radius near a maneuver gives 37.5 m; a
        // distance of 60 m against 50 falls through to the maneuver trend check below.
        if (distance > hardLimit) {
            Log.d(TAG, "OFF-ROUTE: Distance ${distance.toInt()}m > ${hardLimit.toInt()}m (1.5x threshold)")
            triggerOffRoute(gpsLat, gpsLng)
            return
        }

        // CHECK 6: Moving away from maneuver check
        val isAwayFromManeuver = isMovingAwayFromManeuver(gpsLat, gpsLng)
        // Between the radius and the hard limit, going off route needs a sustained move away from
        // the next maneuver; otherwise the deviation is only logged.
        if (isAwayFromManeuver) {
            Log.d(TAG, "OFF-ROUTE: Moving away from maneuver")
            triggerOffRoute(gpsLat, gpsLng)
            return
        }

        Log.d(TAG, "Distance ${distance.toInt()}m > ${effectiveRadius.toInt()}m - monitoring for consistent deviation")
    }

    /**
     * Calculate dynamic off-route radius based on maneuver proximity
     */
    private fun calculateOffRouteRadius(gpsLat: Double, gpsLng: Double): Double {
        // The stricter radius applies only after setNextManeuverPosition has been called and the
        // position is within 40 m of that maneuver.
        var effectiveRadius = OFF_ROUTE_THRESHOLD // 50m

        // Stricter threshold near maneuver
        nextManeuverPosition?.let { maneuverPos ->
            val distToManeuver = calculateDistance(gpsLat, gpsLng, maneuverPos.first, maneuverPos.second)
            if (distToManeuver < MANEUVER_ZONE_RADIUS) {
                effectiveRadius = OFF_ROUTE_THRESHOLD_NEAR_MANEUVER
                Log.d(TAG, "Near maneuver (${distToManeuver.toInt()}m) - using stricter 25m threshold")
            }
        }

        return effectiveRadius
    }

    /**
     * Set destination for near-destination check
     */
    fun setDestination(latitude: Double, longitude: Double) {
        // Used only by the near-destination skip in checkOffRoute; it does not place a marker.
        destinationPosition = Pair(latitude, longitude)
        Log.d(TAG, "Destination set: $latitude, $longitude")
    }

    /**
     * Check if user is moving away from maneuver
     * Requires 3 consecutive increasing distances
     */
    private fun isMovingAwayFromManeuver(gpsLat: Double, gpsLng: Double): Boolean {
        // Readings 100, 130, 160 rise twice with a gain of 60 over 50, so this returns true; 100,
        // 120, 140 gain only 40 and keep sliding; 100, 90, 95 end below the first reading and
        // clear the buffer.
        val maneuverPos = nextManeuverPosition ?: return false

        val distance = calculateDistance(gpsLat, gpsLng, maneuverPos.first, maneuverPos.second)

        // Add to distances buffer
        if (distancesFromManeuver.size >= 3) {
            distancesFromManeuver.removeFirst()
        }
        distancesFromManeuver.addLast(distance)

        // Need 3 readings to determine trend
        if (distancesFromManeuver.size < 3) return false

        // Check if all 3 are increasing (moving away)
        val readings = distancesFromManeuver.toList()
        if (readings[1] > readings[0] && readings[2] > readings[1]) {
            // Also verify significant distance gain
            val totalChange = readings[2] - readings[0]
            if (totalChange > 50.0) {
                Log.d(TAG, "Moving away from maneuver: ${totalChange.toInt()}m > 50m")
                return true
            }
        }

        // Reset if moving back toward maneuver
        if (readings[2] < readings[0]) {
            distancesFromManeuver.clear()
        }

        return false
    }

    /**
     * Set next maneuver position (call when new maneuver becomes active)
     */
    fun setNextManeuverPosition(latitude: Double, longitude: Double) {
        // Clearing the buffer means the trend check needs three fresh readings measured against
        // the new maneuver.
        nextManeuverPosition = Pair(latitude, longitude)
        distancesFromManeuver.clear()
    }

    /**
     * Trigger off-route callback
     */
    private fun triggerOffRoute(gpsLat: Double, gpsLng: Double) {
        // The callback is posted rather than run inline so it executes after the current frame
        // completes.
        Log.d(TAG, "OFF-ROUTE DETECTED at $gpsLat, $gpsLng")
        isOffRoute = true

        // Call callback on main thread
        mainHandler.post {
            onOffRouteDetected?.invoke()
        }
    }

    /**
     * Reset off-route state after re-routing is complete
     */
    fun resetForReroute() {
        // Record position for distance-from-reroute check
        interpolatedLat?.let { lat ->
            interpolatedLng?.let { lng ->
                lastReroutePosition = Pair(lat, lng)
                Log.d(TAG, "Reset for reroute at: $lat, $lng")
            }
        }

        // Clearing the lock and previousBestDistance lets the next snap search a fresh route from
        // leg 0 without backwards penalties; lastReroutePosition then holds back checkOffRoute
        // until the position is 50 m away from it.
        isOffRoute = false
        lastSegmentIndex = 0
        previousBestDistance = null
        distancesFromManeuver.clear()
        nextManeuverPosition = null
    }

    // MARK: - Public state getters

    /**
     * Check if user is currently off-route
     */
    @Suppress("UNUSED")
    val isCurrentlyOffRoute: Boolean
        get() = isOffRoute

    /**
     * Get current bearing being displayed
     */
    @Suppress("UNUSED")
    val currentBearing: Double
        get() = targetBearing

    // MARK: - Geometry utilities

    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine great-circle distance on a sphere of radius 6371 km; 0.001° of latitude is
        // about 111.2 m anywhere.
        val R = 6371000.0 // Earth's radius in meters
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val deltaLat = Math.toRadians(lat2 - lat1)
        val deltaLon = Math.toRadians(lon2 - lon1)

        val a = sin(deltaLat / 2) * sin(deltaLat / 2) +
                cos(lat1Rad) * cos(lat2Rad) *
                sin(deltaLon / 2) * sin(deltaLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        return R * c
    }

    /**
     * Initial great-circle bearing with 0 at north and 90 at east; atan2 yields −180..180, so due
     * west comes out as −90 and is returned as 270, and a zero-length leg gives atan2(0, 0) = 0,
     * north.
     */
    private fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val deltaLon = Math.toRadians(lon2 - lon1)

        val y = sin(deltaLon) * cos(lat2Rad)
        val x = cos(lat1Rad) * sin(lat2Rad) - sin(lat1Rad) * cos(lat2Rad) * cos(deltaLon)
        val bearing = Math.toDegrees(atan2(y, x))

        return if (bearing < 0) bearing + 360 else bearing
    }
}
