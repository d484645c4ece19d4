/*
 * Drives a car-screen navigation view built on the androidx.car.app Screen, turning location fixes
 * into route progress and hazard alerts. Each fix is projected onto the route geometry when the
 * map container supports it. That position sets the current step and maneuver, and finds the
 * nearest traffic POI within 3 km ahead. If there is no projection, progress falls back to summing
 * the distance between successive fixes. Alert state (active POI, its id, last refresh time,
 * already-alerted ids) is shared by the show, refresh and dismiss paths. The maneuvers list must
 * be assigned before any progress update runs.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Alert
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarText
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver

/**
 * Also a DefaultLifecycleObserver, so it can receive lifecycle callbacks as well as being a
 * screen; it calls invalidate() after progress or traffic changes so the host rebuilds its
 * template.
 */
class NavigationScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    private val TAG = "NavigationScreen"

    // Car map container
    private var carMapContainer: MapContainerInterface? = null

    // Navigation state - driving direction
    var isNavigating = false
    /**
     * Sent with the route points in showRouteWithTrafficSegments, so it labels each route handed
     * over for caching.
     */
    private var destinationAddress: String = "Destination"

    // Transportation mode
    var currentTransportationMode: ValhallaRouteService.TransportationMode = ValhallaRouteService.TransportationMode.DRIVING

    // Distance units (default to imperial/miles)
    private var useMiles = true

    // Maneuver display
    private var currentStepIndex = 0
    /**
     * Shared by both progress paths: the geometry path sets it equal to currentStepIndex, and the
     * fallback path increments it one maneuver at a time.
     */
    private var currentManeuverIndex = 0
    /**
     * Used only by the fallback path, and reset to 0.0 each time that path advances a maneuver.
     */
    private var distanceTraveledOnCurrentManeuver = 0.0
    /**
     * Overwritten with the projected distance along the route on every geometry-based update
     * rather than accumulated.
     */
    private var totalDistanceTraveled = 0.0

    // Step progress threshold: advance when progress reaches 75%
    private val STEP_ADVANCE_THRESHOLD = 0.75

    /**
     * Null until the first fix reaches the fallback path, so that first fix only seeds it and adds
     * no distance.
     */
    private var lastLocationForDistance: Pair<Double, Double>? = null

    // TTS muting
    private var isVoiceMuted = false

    // Traffic delay (seconds)
    private var trafficDelaySeconds = 0

    // Maneuvers/steps of the current route
    private lateinit var maneuvers: List<ValhallaRouteService.RouteResult.Maneuver>

    // POI Alert tracking
    private var alertIdCounter = 0
    /**
     * Ids are added when a POI is passed, so the same POI is not announced again while poisOnRoute
     * still lists it.
     */
    private val alertedPOIs = mutableSetOf<String>()  // Track which POIs have been alerted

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

    // POIs on route for route-based alerting
    private var poisOnRoute: List<POIOnRoute> = emptyList()

    // Active alert UI
    private var activeAlertPOI: CarMapContainerMapLibre.TrafficPOI? = null
    /**
     * Holds -1 until the first alert; after that it is the id of the alert most recently built by
     * showLiveDistanceAlert.
     */
    private var activeAlertId: Int = -1
    private var lastAlertDistanceUpdate: Long = 0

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
                updateStepIndices(totalDistanceTraveled)

                // Update maneuver display with geometry-based distance
                val distanceToNext = calculateDistanceToNextManeuverGeometry(totalDistanceTraveled)
                // Uses the remaining distance measured along the route geometry, not the
                // fallback's per-maneuver counter.
                updateCurrentManeuverDisplayWithGeometry(distanceToNext)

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
                    val previousStepDistance = maneuvers[currentStepIndex].distanceMeters
                    // Continuing the example, no steps come before index 0, so the distance into
                    // step 0 is 350 and the progress is 350 / 300 ≈ 1.17.
                    val distanceIntoCurrentStep = distanceTraveled - (0 until currentStepIndex)
                        .sumOf { maneuvers[it].distanceMeters }
                    // A zero-length current step counts as fully complete, which avoids dividing
                    // by zero.
                    val progressOnCurrentStep = if (previousStepDistance > 0) {
                        distanceIntoCurrentStep / previousStepDistance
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
        // Example: 200 s logs RED, 90 s logs ORANGE, and exactly 60 s logs DEFAULT, because both
        // tests are strict greater-than.
        trafficDelaySeconds = delaySeconds
        Log.d(TAG, "Traffic delay updated: ${delaySeconds}s (color will be ${when {
            delaySeconds > 180 -> "RED"
            delaySeconds > 60 -> "ORANGE"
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

}
