/*
 * Bridges a Flutter MethodChannel and the Android Auto screens in both directions. Calls from
 * Flutter enter onMethodCall, which dispatches on the method name to a private handler. Each
 * handler reads its arguments with fallback defaults, turns lists of maps into pairs or screen
 * data types, forwards them to the registered NavigationScreen, SearchScreen or FavoritesScreen,
 * and answers the Result. Outgoing events go through companion functions that call invokeMethod on
 * the stored channel. The channel and screen references live in the companion, so setMethodChannel
 * and the screen setters must run before anything reaches either side; until then every forward
 * through ?. is a silent no-op.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * MethodChannel handler for Android Auto communication
 *
 * Handles communication between Flutter and the Android Auto screens:
 * - updateNavigationData: Update navigation screen with current step data
 * - updateMapCamera: Update map camera position and zoom
 * - showRoute: Draw route polyline on the map
 * - startNavigation: Start turn-by-turn navigation
 * - stopNavigation: Stop current navigation
 * - setMobileMode: Toggle between Android Auto and mobile display mode
 * - isConnected: Check if Android Auto is connected
 */
class AndroidAutoChannel : MethodChannel.MethodCallHandler {

    /**
     * Holds process-wide state shared by every handler instance: one channel and at most one
     * screen of each kind. Each setter overwrites the previous reference and accepts null to clear
     * it. A screen that goes away must pass null, otherwise forwarded calls keep reaching the old
     * object. Every outgoing function uses ?. on methodChannel, so before setMethodChannel runs
     * each one only logs, and the event is dropped without error.
     */
    companion object {
        private const val TAG = "AndroidAutoChannel"
        /**
         * Both ends of a MethodChannel must use the same name for messages to be delivered, so
         * changing this string requires the same change on the Dart side.
         */
        const val CHANNEL_NAME = "org.alvavik.alvavik/android_auto"

        // Reference to the MethodChannel for sending events back to Flutter
        private var methodChannel: MethodChannel? = null

        // Reference to the active navigation screen for direct communication
        private var navigationScreen: NavigationScreen? = null

        // Reference to the active search screen for search results
        private var searchScreen: SearchScreen? = null

        // Reference to the favorites screen for saved places
        private var favoritesScreen: FavoritesScreen? = null

        /**
         * Set the method channel reference for sending callbacks to Flutter
         */
        fun setMethodChannel(channel: MethodChannel) {
            // Replaces any earlier channel, and every later outgoing event goes to this one.
            methodChannel = channel
            Log.d(TAG, "Method channel set for callbacks to Flutter")
        }

        /**
         * Set the navigation screen reference for direct method invocation
         */
        fun setNavigationScreen(screen: NavigationScreen?) {
            // Besides forwarding, this reference is the only thing isConnected reports on, so
            // clearing it makes Flutter see Android Auto as disconnected.
            navigationScreen = screen
            Log.d(TAG, "Navigation screen ${if (screen != null) "set" else "cleared"}")
        }

        /**
         * Notify Flutter that navigation has started
         */
        fun notifyNavigationStarted(destination: String, latitude: Double, longitude: Double) {
            Log.d(TAG, "Notifying Flutter: Navigation started to $destination")
            // The arguments are a flat map of strings and numbers that the standard message codec
            // can carry to Dart without conversion.
            methodChannel?.invokeMethod("onNavigationStarted", mapOf(
                "destination" to destination,
                "latitude" to latitude,
                "longitude" to longitude
            ))
        }

        /**
         * Send calculated route to Flutter for caching
         */
        fun sendRouteToFlutter(coordinates: List<Pair<Double, Double>>, destinationName: String, transportationMode: String = "auto") {
            Log.d(TAG, "Sending route to Flutter for caching: ${coordinates.size} coordinates, mode: $transportationMode")
            // Kotlin Pairs are not encodable by the standard message codec, so each one becomes a
            // two-element list in (first, second) order. A route of three points becomes
            // [[a1,b1],[a2,b2],[a3,b3]].
            val coordList = coordinates.map { listOf(it.first, it.second) }
            // An empty coordinate list is still sent, so Flutter receives the destination name and
            // mode even when there are no points.
            methodChannel?.invokeMethod("onRouteReceived", mapOf(
                "coordinates" to coordList,
                "destinationName" to destinationName,
                "transportationMode" to transportationMode
            ))
        }

        /**
         * Notify Flutter that navigation has stopped
         */
        fun notifyNavigationStopped() {
            Log.d(TAG, "Notifying Flutter: Navigation stopped")
            // The event name alone carries the meaning, so the Dart handler receives null as its
            // arguments.
            methodChannel?.invokeMethod("onNavigationStopped", null)
        }

        /**
         * Notify Flutter that navigation has been paused
         */
        fun notifyNavigationPaused() {
            Log.d(TAG, "Notifying Flutter: Navigation paused")
            methodChannel?.invokeMethod("onNavigationPaused", null)
        }

        /**
         * Notify Flutter that navigation has been resumed
         */
        fun notifyNavigationResumed() {
            Log.d(TAG, "Notifying Flutter: Navigation resumed")
            methodChannel?.invokeMethod("onNavigationResumed", null)
        }

        /**
         * Notify Flutter about navigation step change
         */
        fun notifyNavigationStepChanged(
            stepIndex: Int,
            instruction: String,
            roadName: String?,
            maneuverType: String,
            distanceMeters: Double,
            distanceUnit: String,
            nextInstruction: String?,
            nextRoadName: String?,
            totalSteps: Int
        ) {
            Log.d(TAG, "Notifying Flutter: Navigation step changed - Step $stepIndex: $instruction")
            // Each call stamps System.currentTimeMillis() at send time, so two calls with
            // identical step data still produce different payloads. The nullable road and
            // next-step fields are sent as null entries rather than left out of the map.
            methodChannel?.invokeMethod("onNavigationStepChanged", mapOf(
                "stepIndex" to stepIndex,
                "instruction" to instruction,
                "roadName" to roadName,
                "maneuverType" to maneuverType,
                "distanceMeters" to distanceMeters,
                "distanceUnit" to distanceUnit,
                "nextInstruction" to nextInstruction,
                "nextRoadName" to nextRoadName,
                "totalSteps" to totalSteps,
                "timestamp" to System.currentTimeMillis()
            ))
        }

        /**
         * Show trip rewards notification on the navigation screen
         */
        fun showTripRewards(totalXp: Double, xpEarned: Double, vaultEarnings: Double, totalSptEarnings: Double) {
            // This never reaches Flutter. It only forwards to the registered NavigationScreen, and
            // if none is set the rewards are logged and dropped. The instance handler of the same
            // name parses Flutter's arguments and then calls this overload.
            Log.d(TAG, "Showing trip rewards: XP: $totalXp, XP Earned: $xpEarned, Vault: $vaultEarnings, SPT: $totalSptEarnings")

            // Forward to NavigationScreen for display
            navigationScreen?.showTripRewardsNotification(totalXp, xpEarned, vaultEarnings, totalSptEarnings)
        }

        /**
         * Notify Flutter about trip info
         */
        fun notifyFlutterTripInfo(
            legNumber: Int,
            instruction: String,
            distanceMeters: Double,
            durationSeconds: Double,
            maneuverType: String,
            latitude: Double,
            longitude: Double,
            routingType: String = "auto"
        ) {
            Log.d(TAG, "Notifying Flutter: Trip info - Leg $legNumber: $instruction")
            // Uses the same payload style as notifyNavigationStepChanged. routingType is auto when
            // a caller omits it, and the timestamp is taken at send time.
            methodChannel?.invokeMethod("onTripInfoChanged", mapOf(
                "legNumber" to legNumber,
                "instruction" to instruction,
                "distanceMeters" to distanceMeters,
                "durationSeconds" to durationSeconds,
                "maneuverType" to maneuverType,
                "latitude" to latitude,
                "longitude" to longitude,
                "routingType" to routingType,
                "timestamp" to System.currentTimeMillis()
            ))
        }

        /**
         * Request current location from Flutter
         */
        fun requestCurrentLocation() {
            Log.d(TAG, "Requesting current location from Flutter")
            // No Result callback is passed to invokeMethod, so any reply from Flutter is ignored.
            // The location can only come back as a separate incoming call handled by onMethodCall.
            methodChannel?.invokeMethod("requestCurrentLocation", null)
        }

        /**
         * Request traffic data from Flutter for the given bounds and route
         */
        fun requestTrafficData(minLat: Double, minLng: Double, maxLat: Double, maxLng: Double, routeCoordinates: List<Pair<Double, Double>>) {
            Log.d(TAG, "Requesting traffic data from Flutter for bounds: ($minLat,$minLng) to ($maxLat,$maxLng)")
            // Converted the same way as in sendRouteToFlutter. The four bounds are sent exactly as
            // given.
            val coords = routeCoordinates.map { listOf(it.first, it.second) }
            methodChannel?.invokeMethod("requestTrafficData", mapOf(
                "minLat" to minLat,
                "minLng" to minLng,
                "maxLat" to maxLat,
                "maxLng" to maxLng,
                "routeCoordinates" to coords
            ))
        }

        /**
         * Notify Flutter that Android Auto has connected
         */
        fun notifyCarConnected() {
            Log.d(TAG, "Notifying Flutter: Android Auto connected")
            // Like the other notify functions, this is dropped if no channel has been set.
            methodChannel?.invokeMethod("onAndroidAutoConnected", null)
        }

        /**
         * Notify Flutter that Android Auto has disconnected
         */
        fun notifyCarDisconnected() {
            Log.d(TAG, "Notifying Flutter: Android Auto disconnected")
            methodChannel?.invokeMethod("onAndroidAutoDisconnected", null)
        }

        /**
         * Set mobile mode on the navigation screen
         */
        fun setMobileMode(enabled: Boolean) {
            Log.d(TAG, "Setting mobile mode: $enabled")
            // Has the same effect as the setMobileMode call from Flutter, but for native callers.
            // It does nothing until a NavigationScreen is registered.
            navigationScreen?.setMobileMode(enabled)
        }

        /**
         * Set search screen reference for search results
         */
        fun setSearchScreen(screen: SearchScreen?) {
            // Search results arriving through onSearchResults are shown only while this reference
            // is non-null.
            searchScreen = screen
            Log.d(TAG, "Search screen ${if (screen != null) "set" else "cleared"}")
        }

        /**
         * Set favorites screen reference for saved places
         */
        fun setFavoritesScreen(screen: FavoritesScreen?) {
            // Saved places arriving through onSavedPlacesReceived are shown only while this
            // reference is non-null.
            favoritesScreen = screen
            Log.d(TAG, "Favorites screen ${if (screen != null) "set" else "cleared"}")
        }

        /**
         * Forwards a search query to Flutter via MethodChannel
         */
        fun sendSearchQuery(query: String) {
            Log.d(TAG, "sendSearchQuery: '$query'")
            // Only logs and delegates, so sendSearchQuery and searchPlaces send identical
            // requests. Results come back later as an onSearchResults call.
            searchPlaces(query)
        }

        /**
         * Request places search from Flutter
         */
        fun searchPlaces(query: String) {
            Log.d(TAG, "Requesting search from Flutter: '$query'")
            // The query is sent verbatim, including an empty string; nothing here trims or filters
            // it.
            methodChannel?.invokeMethod("searchPlaces", mapOf("query" to query))
        }

        /**
         * Request saved places from Flutter
         */
        fun requestSavedPlaces() {
            Log.d(TAG, "Requesting saved places from Flutter")
            // The places come back later through onSavedPlacesReceived, which needs
            // favoritesScreen set before it can display them.
            methodChannel?.invokeMethod("requestSavedPlaces", null)
        }

        /**
         * Submit a traffic report to Flutter
         */
        fun submitTrafficReport(type: String, latitude: Double, longitude: Double, heading: Double) {
            Log.d(TAG, "Submitting traffic report: type=$type, lat=$latitude, lng=$longitude, heading=$heading")
            // Type, position and heading are passed through unchanged, with no validation or range
            // normalisation here.
            methodChannel?.invokeMethod("submitTrafficReport", mapOf(
                "type" to type,
                "latitude" to latitude,
                "longitude" to longitude,
                "heading" to heading
            ))
        }
    }

    /**
     * Entry point for every call from Flutter. Each branch ends by calling success, error or
     * notImplemented on result. Any exception a handler throws is logged and reported back as
     * ANDROID_AUTO_ERROR with the exception message.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Matching is by exact, case-sensitive method name. A new Flutter call needs a branch
            // here, otherwise it falls through to notImplemented.
            when (call.method) {
                "updateNavigationData" -> updateNavigationData(call, result)
                "updateMapCamera" -> updateMapCamera(call, result)
                "updateCurrentLocation" -> updateCurrentLocation(call, result)
                "showRoute" -> showRoute(call, result)
                "startNavigation" -> startNavigation(call, result)
                "stopNavigation" -> stopNavigation(result)
                "setMobileMode" -> setMobileMode(call, result)
                "isConnected" -> isConnected(result)
                "setDistanceUnit" -> setDistanceUnit(call, result)
                "showRouteWithTraffic" -> showRouteWithTraffic(call, result)
                "showAllTrafficEvents" -> showAllTrafficEvents(call, result)
                "showPoiAlert" -> showPoiAlert(call, result)
                "setVoiceSettings" -> setVoiceSettings(call, result)
                "setAlertSettings" -> setAlertSettings(call, result)
                "onSearchResults" -> onSearchResults(call, result)  // Search results from Flutter
                "onSavedPlacesReceived" -> onSavedPlacesReceived(call, result)  // Saved places from Flutter
                "showTripRewards" -> showTripRewards(call, result)  // Show trip rewards notification on Android Auto
                "updateNavigationContext" -> updateNavigationContext(call, result)
                "setMapTheme" -> setMapTheme(call, result)  // Set dark/light mode for map and navigation
                "showTrafficPOIs" -> showTrafficPOIs(call, result)  // Traffic POI icons
                "clearTrafficPOIs" -> clearTrafficPOIs(result)  // Clear traffic POI icons
                else -> {
                    Log.w(TAG, "Unknown method: ${call.method}")
                    // notImplemented makes the Dart invokeMethod future fail with a
                    // MissingPluginException.
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling method call: ${call.method}", e)
            // An argument of the wrong type, such as an Integer where a Double is read, surfaces
            // as an exception and is reported here with the method name in the log.
            result.error("ANDROID_AUTO_ERROR", "Error: ${e.message}", null)
        }
    }

    /**
     * Update navigation data from Flutter
     * Called when navigation state changes (new instruction, location update, etc.)
     */
    private fun updateNavigationData(call: MethodCall, result: MethodChannel.Result) {
        // Missing keys fall back to neutral values: empty text, zero distance and a straight
        // maneuver. A partial update therefore still reaches the screen instead of failing.
        val instruction = call.argument<String>("stepText") ?: ""
        // durationMillis is checked first and wins when both duration keys are present. It is
        // converted by floating division, so 90500 gives 90.5 seconds. Only when it is absent is
        // durationSeconds read, and if that is absent too the duration is 0.0.
        val distanceMeters = call.argument<Double>("distanceMeters") ?: 0.0
        // Accept both durationMillis and durationSeconds
        val durationSeconds = call.argument<Int>("durationMillis")?.let { it / 1000.0 }
            ?: call.argument<Double>("durationSeconds") ?: 0.0
        val maneuverType = call.argument<String>("maneuverType") ?: "straight"

        Log.d(TAG, "updateNavigationData: $instruction, ${distanceMeters}m, ${durationSeconds}s, $maneuverType")

        // Calls the same screen method as updateNavigationContext, so the two Flutter calls differ
        // only in how the duration is read.
        navigationScreen?.updateNavigationContext(instruction, distanceMeters, durationSeconds, maneuverType)
        result.success(null)
    }

    /**
     * Update navigation context only (GPS/navigation data without route geometry)
     */
    private fun updateNavigationContext(call: MethodCall, result: MethodChannel.Result) {
        val stepText = call.argument<String>("stepText") ?: ""
        val distanceMeters = call.argument<Double>("distanceMeters") ?: 0.0
        // Only durationMillis is read here. A caller that sends durationSeconds instead gets 0.0
        // seconds, and 2500 milliseconds gives 2.5 seconds.
        val durationSeconds = (call.argument<Int>("durationMillis") ?: 0) / 1000.0
        val maneuverType = call.argument<String>("maneuverType") ?: "straight"

        Log.d(TAG, "updateNavigationContext: $stepText, ${distanceMeters}m, ${durationSeconds}s")

        navigationScreen?.updateNavigationContext(stepText, distanceMeters, durationSeconds, maneuverType)
        result.success(null)
    }

    /**
     * Update map camera position from Flutter
     */
    private fun updateMapCamera(call: MethodCall, result: MethodChannel.Result) {
        // Missing coordinates fall back to 0.0, 0.0, zoom to 15.0 and bearing to 0.0. The call is
        // forwarded to the screen with those values rather than rejected.
        val latitude = call.argument<Double>("latitude") ?: 0.0
        val longitude = call.argument<Double>("longitude") ?: 0.0
        val zoom = call.argument<Double>("zoom") ?: 15.0
        val bearing = call.argument<Double>("bearing") ?: 0.0

        Log.d(TAG, "updateMapCamera: $latitude, $longitude, zoom: $zoom, bearing: $bearing")

        navigationScreen?.updateMapCamera(latitude, longitude, zoom, bearing)
        result.success(null)
    }

    /**
     * Update current location from Flutter
     */
    private fun updateCurrentLocation(call: MethodCall, result: MethodChannel.Result) {
        val latitude = call.argument<Double>("latitude") ?: 0.0
        val longitude = call.argument<Double>("longitude") ?: 0.0
        // Speed arrives in metres per second as a Double and is narrowed to Float for the screen
        // API.
        val speedMps = (call.argument<Double>("speedMps") ?: 0.0).toFloat()

        // The log converts to km/h with the factor 3.6, so 10 m/s prints as 36.0 km/h; the
        // forwarded value stays in m/s.
        Log.d(TAG, "updateCurrentLocation: $latitude, $longitude, speed: ${speedMps * 3.6f} km/h")

        navigationScreen?.updateLocation(latitude, longitude, speedMps)
        result.success(null)
    }

    /**
     * Show route polyline on the Android Auto map
     */
    private fun showRoute(call: MethodCall, result: MethodChannel.Result) {
        // Each point is a map with latitude and longitude keys. A missing key, or a value that is
        // not a Double, becomes 0.0, so such points are kept rather than dropped, unlike the
        // list-of-lists formats elsewhere in this class.
        val routePoints = call.argument<List<Map<String, Any?>>>("routePoints") ?: emptyList()

        // Convert to list of LatLng pairs
        val routeCoordinates = routePoints.map { point ->
            Pair(point["latitude"] as? Double ?: 0.0, point["longitude"] as? Double ?: 0.0)
        }

        Log.d(TAG, "showRoute: ${routeCoordinates.size} points")

        // A missing or empty routePoints argument still calls showRoute, with an empty list.
        navigationScreen?.showRoute(routeCoordinates)
        result.success(null)
    }

    /**
     * Show ALL traffic events for the current viewport
     * This replaces the current traffic display with all viewable traffic events
     */
    private fun showAllTrafficEvents(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "showAllTrafficEvents CALLED")

        // Each entry is a map with coordinates as a list of [lat, lng] lists, plus optional color,
        // severity and street.
        val trafficEventsList = call.argument<List<Map<String, Any>>>("trafficEvents")
        Log.d(TAG, "showAllTrafficEvents: trafficEventsList=${trafficEventsList?.size ?: "null"}")

        // A null or empty list replies false without touching the screen. A true reply only means
        // the list was non-empty: even if every event was skipped, an empty list still reaches the
        // screen and true is returned.
        if (trafficEventsList != null && trafficEventsList.isNotEmpty()) {
            val segments = ArrayList<CarMapContainerMapLibre.TrafficSegment>()

            for (eventMap in trafficEventsList) {
                @Suppress("UNCHECKED_CAST")
                val coordsList = eventMap["coordinates"] as? List<List<Double>>
                val color = eventMap["color"] as? String ?: "#ef4444" // Default red
                val severityString = eventMap["severity"] as? String
                // street is used only in the log below and is not passed to the screen.
                val street = eventMap["street"] as? String ?: ""

                // Events without coordinates are skipped silently
                if (coordsList == null) {
                    continue
                }

                // Inner lists shorter than two are dropped, and values beyond the second are
                // ignored. For example, [[1.0,2.0],[3.0],[4.0,5.0,6.0]] yields two pairs.
                val coordinates = coordsList.mapNotNull { pair ->
                    if (pair.size >= 2) {
                        Pair(pair[0], pair[1])
                    } else null
                }

                // A polyline needs at least two points, so an event reduced to one or zero usable
                // points is left out.
                if (coordinates.size < 2) {
                    Log.w(TAG, "  Traffic event skipped: less than 2 coords")
                    continue
                }

                // Log the route segment for viewport traffic events
                Log.d(TAG, "  Traffic event: color=$color, severity=$severityString, street=$street, coords=${coordinates.size}")

                // Matching is case-sensitive. A null severity or any other string, for example
                // Heavy with a capital letter, gives UNKNOWN.
                val severity = when (severityString) {
                    "freeFlow" -> CarMapContainerMapLibre.TrafficSeverity.FREE_FLOW
                    "moderate" -> CarMapContainerMapLibre.TrafficSeverity.MODERATE
                    "heavy" -> CarMapContainerMapLibre.TrafficSeverity.HEAVY
                    "severe" -> CarMapContainerMapLibre.TrafficSeverity.SEVERE
                    "blocked" -> CarMapContainerMapLibre.TrafficSeverity.SEVERE // Blocked = Severe
                    else -> CarMapContainerMapLibre.TrafficSeverity.UNKNOWN
                }

                // Uses the constructor's positional order (points, color, severity), the same
                // order as the named form in showRouteWithTraffic.
                segments.add(CarMapContainerMapLibre.TrafficSegment(coordinates, color, severity))
            }

            Log.d(TAG, "showAllTrafficEvents: ${segments.size} traffic events to display")

            // Display all traffic events
            navigationScreen?.showAllTrafficEvents(segments)

            result.success(true)
        } else {
            Log.d(TAG, "showAllTrafficEvents: No traffic events to display")
            result.success(false)
        }
    }

    /**
     * Show route with traffic colors on the Android Auto map
     * Uses pre-built traffic segments when given, otherwise routePoints + congestionLevels
     */
    private fun showRouteWithTraffic(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "showRouteWithTraffic CALLED")

        // Check for traffic segments list (new format with full polylines)
        val trafficSegmentsList = call.argument<List<Map<String, Any>>>("trafficSegments")
        Log.d(TAG, "showRouteWithTraffic: trafficSegmentsList=${trafficSegmentsList?.size ?: "null"}")

        // The segment format takes priority. When trafficSegments holds at least one entry, the
        // routePoints and congestionLevels arguments are never read.
        if (trafficSegmentsList != null && trafficSegmentsList.isNotEmpty()) {
            // New format: traffic segments with full coordinate polylines
            Log.d(TAG, "showRouteWithTraffic: Processing ${trafficSegmentsList.size} segments from Flutter")
            val segments = ArrayList<CarMapContainerMapLibre.TrafficSegment>()
            // This is the sum of positive per-segment delays; zero, negative or missing delays add
            // nothing. Segments with 30, -5 and 45 seconds give 75.
            var totalDelaySeconds = 0

            for (segmentMap in trafficSegmentsList) {
                @Suppress("UNCHECKED_CAST")
                val coordsList = segmentMap["coordinates"] as? List<List<Double>>
                // This default color differs from the one used by showAllTrafficEvents for the
                // same missing key.
                val color = segmentMap["color"] as? String ?: "#3b82f6" // Default to blue for unknown
                val severityString = segmentMap["severity"] as? String
                // delaySeconds may arrive as any Number, and toInt truncates, so 12.9 counts as
                // 12.
                val delaySeconds = (segmentMap["delaySeconds"] as? Number)?.toInt() ?: 0

                if (delaySeconds > 0) {
                    totalDelaySeconds += delaySeconds
                }

                Log.d(TAG, "  Segment: color=$color, severity=$severityString, delay=${delaySeconds}s, coordsList size=${coordsList?.size ?: "null"}")

                // Segments without coordinates are skipped silently
                if (coordsList == null) {
                    continue
                }

                val coordinates = coordsList.mapNotNull { coordPair ->
                    if (coordPair.size >= 2) {
                        // Return lat, lng as Pair for TrafficSegment constructor
                        Pair(coordPair[0], coordPair[1])
                    } else null
                }

                // The two-point minimum is the same as in showAllTrafficEvents.
                if (coordinates.size < 2) {
                    Log.w(TAG, "  Segment skipped: less than 2 coords")
                    continue
                }

                val severity = when (severityString) {
                    "freeFlow" -> CarMapContainerMapLibre.TrafficSeverity.FREE_FLOW
                    "moderate" -> CarMapContainerMapLibre.TrafficSeverity.MODERATE
                    "heavy" -> CarMapContainerMapLibre.TrafficSeverity.HEAVY
                    "severe" -> CarMapContainerMapLibre.TrafficSeverity.SEVERE
                    "blocked" -> CarMapContainerMapLibre.TrafficSeverity.SEVERE // Blocked = Severe
                    else -> CarMapContainerMapLibre.TrafficSeverity.UNKNOWN
                }

                segments.add(CarMapContainerMapLibre.TrafficSegment(
                    points = coordinates,
                    color = color,
                    severity = severity
                ))
            }

            Log.d(TAG, "showRouteWithTraffic: ${segments.size} pre-built traffic segments, total delay: ${totalDelaySeconds}s")

            // Update traffic delay before displaying the route
            navigationScreen?.updateTrafficDelay(totalDelaySeconds)

            navigationScreen?.showRouteWithTrafficSegments(segments)
            // The segment path replies true, while the legacy path below replies null.
            result.success(true)
            return
        }

        // Fallback to legacy format (routePoints + congestionLevels)
        val routePoints = call.argument<List<Map<String, Any?>>>("routePoints") ?: emptyList()
        // congestionLevels elements are read as Int levels. Their count is not checked against
        // the number of route points.
        val congestionLevels = call.argument<List<Int>>("congestionLevels") ?: emptyList()

        // Convert to list of LatLng pairs
        val routeCoordinates = routePoints.map { point ->
            Pair(point["latitude"] as? Double ?: 0.0, point["longitude"] as? Double ?: 0.0)
        }

        Log.d(TAG, "showRouteWithTraffic: ${routeCoordinates.size} points, ${congestionLevels.size} congestion levels")

        navigationScreen?.showRouteWithTraffic(routeCoordinates, congestionLevels)
        result.success(null)
    }

    /**
     * Show POI alert on Android Auto
     */
    private fun showPoiAlert(call: MethodCall, result: MethodChannel.Result) {
        // type falls back to poi and name to an empty string, while speedLimit stays null when
        // absent.
        val type = call.argument<String>("type") ?: "poi"
        val name = call.argument<String>("name") ?: ""
        val distanceMeters = call.argument<Double>("distanceMeters") ?: 0.0
        val speedLimit = call.argument<Int?>("speedLimit")

        Log.d(TAG, "showPoiAlert: type=$type, name=$name, distance=${distanceMeters}m, speedLimit=$speedLimit")

        navigationScreen?.showPoiAlert(type, name, distanceMeters, speedLimit)
        result.success(null)
    }

    /**
     * Show traffic POIs (traffic lights, police cameras, etc.) on Android Auto map
     */
    private fun showTrafficPOIs(call: MethodCall, result: MethodChannel.Result) {
        // Each entry needs an id, latitude, longitude and type. An entry missing any of these, or
        // holding one of the wrong type, is dropped while the rest are kept.
        val poisList = call.argument<List<Map<String, Any?>>>("pois")

        if (poisList != null && poisList.isNotEmpty()) {
            Log.d(TAG, "showTrafficPOIs: Processing ${poisList.size} POIs")

            val pois = poisList.mapNotNull { poiMap ->
                try {
                    val id = poiMap["id"] as? String ?: return@mapNotNull null
                    // Coordinates accept any Number, so Dart ints such as 48 work here, unlike the
                    // Double-only reads in updateMapCamera.
                    val latitude = (poiMap["latitude"] as? Number)?.toDouble() ?: return@mapNotNull null
                    val longitude = (poiMap["longitude"] as? Number)?.toDouble() ?: return@mapNotNull null
                    val type = poiMap["type"] as? String ?: return@mapNotNull null
                    // heading and speedLimit are optional and stay null when absent. speedLimit is
                    // truncated by toInt, so 50.7 becomes 50.
                    val heading = (poiMap["heading"] as? Number)?.toDouble()
                    val speedLimit = (poiMap["speedLimit"] as? Number)?.toInt()

                    Log.d(TAG, "  POI: id=$id, type=$type, lat=$latitude, lng=$longitude, speedLimit=$speedLimit")

                    CarMapContainerMapLibre.TrafficPOI(
                        id = id,
                        latitude = latitude,
                        longitude = longitude,
                        type = type,
                        heading = heading,
                        speedLimit = speedLimit
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing POI: ${e.message}")
                    null
                }
            }

            Log.d(TAG, "showTrafficPOIs: ${pois.size} POIs parsed successfully")
            navigationScreen?.showTrafficPOIs(pois)
            // Replies true even if every entry failed to parse and an empty list went to the
            // screen.
            result.success(true)
        } else {
            Log.d(TAG, "showTrafficPOIs: No POIs to display")
            // A null or empty list never reaches the screen, so POIs already shown stay;
            // clearTrafficPOIs is the call that removes them.
            result.success(false)
        }
    }

    /**
     * Clear all traffic POIs from Android Auto map
     */
    private fun clearTrafficPOIs(result: MethodChannel.Result) {
        Log.d(TAG, "clearTrafficPOIs called")
        navigationScreen?.clearTrafficPOIs()
        result.success(true)
    }

    /**
     * Check if Android Auto is connected
     */
    private fun isConnected(result: MethodChannel.Result) {
        // Connection is inferred only from a registered NavigationScreen. It reads false while
        // only the search or favorites screens are set, and it stays true until the screen
        // reference is cleared.
        val connected = navigationScreen != null
        Log.d(TAG, "isConnected: $connected")
        result.success(connected)
    }

    /**
     * Start navigation
     */
    private fun startNavigation(call: MethodCall, result: MethodChannel.Result) {
        // When keys are missing, the fallback name Destination and coordinates of 0.0 are used,
        // and the screen still receives the call.
        val destinationName = call.argument<String>("destination") ?: "Destination"
        val latitude = call.argument<Double>("latitude") ?: 0.0
        val longitude = call.argument<Double>("longitude") ?: 0.0
        // coordinates and instructions stay null when absent, and null is forwarded as is, which
        // is distinct from an empty list. Inner coordinate lists shorter than two are dropped
        // during conversion.
        val coordsList = call.argument<List<List<Double>>>("coordinates")
        val instructionsList = call.argument<List<String>>("instructions")

        // Convert coordinates from List<List<Double>> to List<Pair<Double, Double>>, skipping incomplete pairs
        val coordinates = coordsList?.mapNotNull { coordPair ->
            if (coordPair.size >= 2) {
                Pair(coordPair[0], coordPair[1])
            } else null
        }

        Log.d(TAG, "startNavigation: $destinationName at $latitude, $longitude, ${coordinates?.size ?: 0} coords, ${instructionsList?.size ?: 0} instructions")

        // Replies true whether or not a NavigationScreen exists, so a true reply does not confirm
        // that navigation started.
        navigationScreen?.startNavigationFromFlutter(destinationName, latitude, longitude, coordinates, instructionsList)
        result.success(true)
    }

    private fun stopNavigation(result: MethodChannel.Result) {
        Log.d(TAG, "stopNavigation called from Flutter")
        navigationScreen?.stopNavigationFromFlutter()
        // As with startNavigation, true is returned even when no screen was there to stop.
        result.success(true)
    }

    /**
     * Set mobile mode on the navigation screen
     */
    private fun setMobileMode(call: MethodCall, result: MethodChannel.Result) {
        // A missing enabled value means false, so a call without arguments turns mobile mode off.
        val enabled = call.argument<Boolean>("enabled") ?: false
        Log.d(TAG, "setMobileMode: enabled=$enabled")

        navigationScreen?.setMobileMode(enabled)
        result.success(true)
    }

    /**
     * Set distance unit (miles or kilometers)
     */
    private fun setDistanceUnit(call: MethodCall, result: MethodChannel.Result) {
        // A missing useMiles value selects kilometres.
        val useMiles = call.argument<Boolean>("useMiles") ?: false
        Log.d(TAG, "setDistanceUnit: useMiles=$useMiles")

        navigationScreen?.setUseMiles(useMiles)
        result.success(null)
    }

    /**
     * Set voice settings (enabled and language)
     */
    private fun setVoiceSettings(call: MethodCall, result: MethodChannel.Result) {
        // Defaults are voice on and en-US, so a call without arguments turns voice on instead of
        // leaving the current setting unchanged.
        val voiceEnabled = call.argument<Boolean>("voiceEnabled") ?: true
        val language = call.argument<String>("language") ?: "en-US"
        Log.d(TAG, "setVoiceSettings: voiceEnabled=$voiceEnabled, language=$language")

        navigationScreen?.setVoiceSettings(voiceEnabled, language)
        result.success(null)
    }

    /**
     * Set alert notification settings
     */
    private fun setAlertSettings(call: MethodCall, result: MethodChannel.Result) {
        // Every alert category defaults to true, so omitting a key enables that category rather
        // than keeping its previous setting.
        val mobileSpeedCameras = call.argument<Boolean>("mobileSpeedCameras") ?: true
        val fixedSpeedCameras = call.argument<Boolean>("fixedSpeedCameras") ?: true
        val roadAccidents = call.argument<Boolean>("roadAccidents") ?: true
        val hazards = call.argument<Boolean>("hazards") ?: true
        val badWeather = call.argument<Boolean>("badWeather") ?: true
        Log.d(TAG, "setAlertSettings: mobile=$mobileSpeedCameras, fixed=$fixedSpeedCameras, accidents=$roadAccidents, hazards=$hazards, weather=$badWeather")

        navigationScreen?.setAlertSettings(mobileSpeedCameras, fixedSpeedCameras, roadAccidents, hazards, badWeather)
        result.success(null)
    }

    /**
     * Set map theme (dark/light mode)
     * @param isDark Whether dark mode is enabled
     * @param mapStyleUrl URL for the map style matching the theme
     */
    private fun setMapTheme(call: MethodCall, result: MethodChannel.Result) {
        val isDark = call.argument<Boolean>("isDark") ?: false
        // An empty style string is forwarded when mapStyleUrl is missing. The log shows only the
        // first 50 characters.
        val mapStyleUrl = call.argument<String>("mapStyleUrl") ?: ""
        Log.d(TAG, "setMapTheme: isDark=$isDark, mapStyleUrl=${mapStyleUrl.take(50)}...")

        navigationScreen?.setMapTheme(isDark, mapStyleUrl)
        result.success(null)
    }

    /**
     * Called when search results are available from Flutter
     * Forward them to SearchScreen for display
     */
    private fun onSearchResults(call: MethodCall, result: MethodChannel.Result) {
        // Entries need a String name and numeric latitude and longitude, while address defaults to
        // empty. An entry that fails these checks is dropped on its own, and the others are kept.
        val resultsList = call.argument<List<Map<String, Any>>>("results") ?: emptyList()
        Log.d(TAG, "onSearchResults: ${resultsList.size} results received")

        val searchResults = resultsList.mapNotNull { resultMap ->
            try {
                SearchScreen.SearchResult(
                    name = resultMap["name"] as? String ?: return@mapNotNull null,
                    address = resultMap["address"] as? String ?: "",
                    latitude = (resultMap["latitude"] as? Number)?.toDouble() ?: return@mapNotNull null,
                    longitude = (resultMap["longitude"] as? Number)?.toDouble() ?: return@mapNotNull null
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing search result: ${e.message}")
                null
            }
        }

        // Forward results to SearchScreen
        searchScreen?.updateSearchResults(searchResults)
        // Replies true even when no SearchScreen is registered and the results were discarded.
        result.success(true)
    }

    /**
     * Called when saved places are received from Flutter
     * Forward them to FavoritesScreen for display
     */
    private fun onSavedPlacesReceived(call: MethodCall, result: MethodChannel.Result) {
        // id defaults to an empty string and type to other, so several places without ids all
        // share the same empty id. Entries need a String name and numeric coordinates.
        val placesList = call.argument<List<Map<String, Any>>>("places") ?: emptyList()
        Log.d(TAG, "onSavedPlacesReceived: ${placesList.size} places received")

        val savedPlaces = placesList.mapNotNull { placeMap ->
            try {
                FavoritesScreen.SavedPlace(
                    id = placeMap["id"] as? String ?: "",
                    name = placeMap["name"] as? String ?: return@mapNotNull null,
                    address = placeMap["address"] as? String ?: "",
                    latitude = (placeMap["latitude"] as? Number)?.toDouble() ?: return@mapNotNull null,
                    longitude = (placeMap["longitude"] as? Number)?.toDouble() ?: return@mapNotNull null,
                    type = placeMap["type"] as? String ?: "other"
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing saved place: ${e.message}")
                null
            }
        }

        // Forward places to FavoritesScreen
        favoritesScreen?.updateSavedPlaces(savedPlaces)
        // Replies true even when no FavoritesScreen is registered and the places were discarded.
        result.success(true)
    }

    /**
     * Show trip rewards notification on Android Auto
     * Called from Flutter when trip ends and rewards are calculated
     */
    private fun showTripRewards(call: MethodCall, result: MethodChannel.Result) {
        // Unlike the other handlers, this one catches its own exceptions, so failures reply with
        // SHOW_TRIP_REWARDS_ERROR instead of the generic code used in onMethodCall.
        try {
            // Reads the raw arguments instead of using call.argument, so that a payload that is
            // not a map can be rejected with INVALID_ARGUMENTS.
            val args = call.arguments as? Map<*, *>
            if (args == null) {
                result.error("INVALID_ARGUMENTS", "Arguments must be a map", null)
                return
            }

            // result.error returns Unit, and run on it executes return, so a missing or non-Double
            // value replies with its own error code and exits the method. Values must be Doubles,
            // so a Dart int such as 100 is rejected as missing.
            val totalXp = args["totalXp"] as? Double
                ?: result.error("MISSING_TOTAL_XP", "totalXp is required", null).run { return }

            val xpEarned = args["xpEarned"] as? Double
                ?: result.error("MISSING_XP_EARNED", "xpEarned is required", null).run { return }

            val vaultEarnings = args["vaultEarnings"] as? Double
                ?: result.error("MISSING_VAULT_EARNINGS", "vaultEarnings is required", null).run { return }

            val totalSptEarnings = args["totalSptEarnings"] as? Double
                ?: result.error("MISSING_SPT_EARNINGS", "totalSptEarnings is required", null).run { return }

            // With four Double arguments, this call resolves to the companion overload, which
            // forwards to the NavigationScreen. Success is sent even when no screen is registered.
            showTripRewards(totalXp, xpEarned, vaultEarnings, totalSptEarnings)
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Error showing trip rewards: ${e.message}")
            result.error("SHOW_TRIP_REWARDS_ERROR", e.message, null)
        }
    }
}
