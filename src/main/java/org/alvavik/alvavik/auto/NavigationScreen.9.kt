/*
 * Drives the Android Auto navigation screen from incoming location fixes. Each updateLocation call
 * checks for arrival, starts a route that was waiting for a first fix, advances maneuvers, runs
 * POI proximity alerts and moves the map marker. showTrafficPOIs stores traffic POIs and keeps a
 * copy filtered to the route and sorted along it; updateLocation uses that copy when it is
 * non-empty and the full list otherwise. Live alerts go out through the car AppManager and are
 * tracked by the active POI, its alert id and the set of POI ids already alerted, all of which
 * clearTrafficPOIs resets. showPoiAlert is a separate one-shot path, throttled by a cooldown on
 * the last alert type.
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
import java.util.Locale

/**
 * Also a DefaultLifecycleObserver, so lifecycle callbacks can reach it once it is registered as an
 * observer.
 */
class NavigationScreen(
    carContext: CarContext
) : Screen(carContext), DefaultLifecycleObserver {

    companion object {
        private const val TAG = "NavigationScreen"
    }

    /**
     * Both coordinates start at 0.0, and updateLocation treats an exact (0.0, 0.0) fix as having
     * no location yet when deciding whether to run a pending route.
     */
    internal var currentLatitude: Double = 0.0
    internal var currentLongitude: Double = 0.0
    /**
     * Chooses between the two branches of updateLocation: alerts, maneuver progress and
     * interpolated movement when true, and a plain marker update when false.
     */
    internal var isNavigating: Boolean = false
    /**
     * Starts false, so distances and speed units are metric unless this is changed.
     */
    private var useMiles: Boolean = false
    /**
     * Only read when not navigating; when true, each fix also recenters the map on the user.
     */
    private var isFollowingUser: Boolean = false

    // Destination of the active route
    private var destinationLatitude: Double? = null
    private var destinationLongitude: Double? = null

    // Route request waiting for the first location fix
    private var hasPendingRoute: Boolean = false
    private var pendingDestinationLat: Double = 0.0
    private var pendingDestinationLng: Double = 0.0

    // Maneuver tracking for step advancement
    private var maneuvers: List<ValhallaRouteService.RouteResult.Maneuver> = emptyList()

    // Reference to map container for POI alerts
    private var carMapContainer: MapContainerInterface? = null

    // POI alert tracking (cooldown per alert type)
    private var lastPoiAlertTimeMs = 0L
    /**
     * Holds only the single most recent type, so alerts of alternating types (A, B, A) are never
     * held back by the cooldown.
     */
    private var lastPoiAlertType: String? = null
    private val POI_ALERT_COOLDOWN_MS: Long // Minimum time between visual alerts of the same POI type

    // Voice mute state
    private var isVoiceMuted = false

    // Counter for unique alert IDs
    private var alertIdCounter = 0

    // Live POI alert system - tracks proximity to individual POIs
    private var trafficPOIs: List<CarMapContainerMapLibre.TrafficPOI> = emptyList()
    /**
     * Entries persist across location updates until clearTrafficPOIs, so a POI that was alerted
     * once is never alerted again while the list is loaded.
     */
    private val alertedPOIs = mutableSetOf<String>() // POI IDs that have been alerted (read+dismissed or passed)
    private var activeAlertPOI: CarMapContainerMapLibre.TrafficPOI? = null // Currently showing alert
    /**
     * Reset to 0 whenever the active alert is dismissed.
     */
    private var activeAlertId: Int = 0 // ID of the currently active AlertCallback alert
    private val POI_ALERT_DISTANCE_METERS: Double // Alert when within this distance
    private val POI_PASSED_DISTANCE_METERS: Double // Consider "passed" when closer than this
    /**
     * Starts at 0, so the first refresh of an active alert's distance runs on the first check.
     */
    private var lastAlertDistanceUpdate = 0L // Throttle alert updates
    private val ALERT_UPDATE_INTERVAL_MS: Long // Interval between alert distance updates

    // Route proximity filtering - only alert for POIs near the calculated route
    private var poisOnRoute: List<POIOnRoute> = emptyList() // POIs filtered to those near route
    private val ROUTE_PROXIMITY_THRESHOLD_METERS: Double // POI must be within this distance of the route line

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
            "accident" -> org.alvavik.alvavik.R.drawable.ic_traffic_accident
            "construction", "road_work" -> org.alvavik.alvavik.R.drawable.ic_traffic_construction
            "hazard", "danger" -> org.alvavik.alvavik.R.drawable.ic_traffic_hazard
            "weather_hazard", "weather" -> org.alvavik.alvavik.R.drawable.ic_traffic_weather_hazard
            "camera", "speed_camera" -> org.alvavik.alvavik.R.drawable.ic_traffic_fixed_camera
            "mobile_camera" -> org.alvavik.alvavik.R.drawable.ic_traffic_mobile_camera
            "closure", "road_closure" -> org.alvavik.alvavik.R.drawable.ic_traffic_road_closure
            else -> org.alvavik.alvavik.R.drawable.ic_traffic_hazard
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

}
