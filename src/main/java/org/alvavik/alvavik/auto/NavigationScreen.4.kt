/*
 * Builds the Android Auto screens for choosing a destination and for turn-by-turn guidance. The
 * turn-by-turn data comes from a list of route maneuvers and a current step index. Mutable fields
 * hold the current step, distances, ETA, traffic delay and map position. The template builders
 * read those fields each time they run. While navigating, createNavigationTemplate calls
 * updateTripInfo, which pushes a Trip to NavigationManager and then forwards progress to Flutter
 * through AndroidAutoChannel. Both the maneuver shown as the current step and its preview are read
 * at offsets one and two past currentStepIndex. Because navigationManager is lateinit, it must be
 * assigned before any trip update runs.
 */
package org.alvavik.alvavik.auto

import android.graphics.Color
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.model.Template
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.model.Destination
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import org.alvavik.alvavik.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A car Screen that is also a lifecycle observer. The methods here only read and write its private
 * fields, so every displayed value reflects whatever those fields hold when a template is rebuilt.
 */
class NavigationScreen(
    carContext: CarContext
) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * If this is read before assignment, Kotlin throws UninitializedPropertyAccessException. In
     * updateTripInfo that exception is caught and logged, and the trip update is skipped.
     */
    private lateinit var navigationManager: NavigationManager
    /**
     * Every use goes through a safe call, so while this is null the zoom, center and crosshair
     * actions do nothing.
     */
    private var carMapContainer: MapContainerInterface? = null

    /**
     * Gates the next-step preview, the destination travel estimate and the trip update in
     * createNavigationTemplate.
     */
    private var isNavigating = false
    /**
     * These two defaults are what the step card shows before any route data has been written.
     */
    private var currentStepText = "Navigation Ready"
    private var currentStepRoadName = "Navigator"
    /**
     * This raw type string drives the roundabout check and the fallback maneuver mapping, and it
     * is also sent to Flutter.
     */
    private var currentManeuverType = ""
    /**
     * Distance to the final destination. By contrast, distanceRemaining below is the distance
     * passed with the current step.
     */
    private var totalDistanceRemainingMeters = 0.0
    private var distanceRemaining: Distance = Distance.create(0.0, Distance.UNIT_METERS)
    /**
     * Held in seconds. The fallback ETA in updateTripInfo multiplies it by 1000 to get
     * milliseconds.
     */
    private var timeRemaining = 0L
    /**
     * Selects whether the unit string sent to Flutter comes from the miles/feet family or the
     * metres/kilometres family.
     */
    private var useMiles = false
    private var destinationAddress = "Destination"  // Destination name shown in the trip

    /**
     * The maneuver shown as the current step is at currentStepIndex + 1, and the preview is at
     * currentStepIndex + 2. Every read checks those offsets against size first.
     */
    private var maneuvers: List<ValhallaRouteService.RouteResult.Maneuver> = emptyList()
    private var currentStepIndex = 0
    /**
     * A position of exactly 0.0, 0.0 is treated as having no location fix by the
     * center-on-location action.
     */
    private var currentLatitude = 0.0
    private var currentLongitude = 0.0
    private var isVoiceMuted = false  // Voice guidance mute state

    // Destination selection mode state
    private var centerLatitude: Double = 0.0  // Center of map in destination selection mode
    private var centerLongitude: Double = 0.0
    /**
     * Only the pan mode listeners of the two templates write this field.
     */
    private var isPanMode = false
    private var isFollowingUser = false  // Track if map follows user location during navigation

    /**
     * A value of 0 means no ETA is known. The template then skips its travel estimate, while
     * updateTripInfo falls back to now plus timeRemaining.
     */
    private var estimatedArrivalTimeMillis: Long = 0L  // Store ETA timestamp
    /**
     * Compared against 60 and 180 seconds to choose the remaining-time color.
     */
    private var trafficDelaySeconds: Int = 0  // Traffic delay in seconds (default to 0)

    /**
     * Create destination selection template
     * User pans the map, then confirms or cancels the selection
     */
    private fun createDestinationSelectionTemplate(): Template {
        // Explicitly show crosshair immediately
        carMapContainer?.showDestinationCrosshair(true)

        // Get current center for destination
        centerLatitude = carMapContainer?.centerLatitude ?: centerLatitude
        // Each coordinate keeps its previous value when no map container is attached, so a null
        // container leaves the last center in place.
        centerLongitude = carMapContainer?.centerLongitude ?: centerLongitude

        // Create navigation info
        val navInfoBuilder = RoutingInfo.Builder().setCurrentStep(
            Step.Builder("Pan map to select destination")
                .setManeuver(Maneuver.Builder(39).build())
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
                .setCue(nextNextStreet.toString())
                .setRoad(nextNextStreet.toString())
                .setManeuver(nextManeuverBuilder.build())

            navInfoBuilder.setNextStep(nextStepBuilder.build())
            Log.d("NavigationScreen", "Next step set: '$nextNextStreet' (type: ${nextNextManeuver.type})")
        }

        // Action strip: Traffic Report, Voice Mute, Stop navigation
        val actionStripBuilder = ActionStrip.Builder()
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
                                    it.setFollowingUser(true)
                                    it.setAutoZoomEnabled(true)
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
            .setActionStrip(actionStripBuilder)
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
                    // For example, a delay of 200 s gives RED, 120 s gives orange, and 60 s gives
                    // DEFAULT. Since the color is only applied above 60, DEFAULT is never actually
                    // set.
                    trafficDelaySeconds > 180 -> CarColor.RED  // 3+ minutes delay
                    trafficDelaySeconds > 60 -> CarColor.createCustom(Color.parseColor("#FF8C00"), Color.parseColor("#FF8C00"))  // Orange for 1-3 min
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
                // etaStr and the locals after it feed only the log line below.
                val etaStr = SimpleDateFormat("HH:mm", Locale.getDefault())
                    .format(Date(estimatedArrivalTimeMillis))
                val timeSecs = timeRemaining
                val distStr = formatDistance(totalDistanceRemainingMeters)
                val delaySecs = trafficDelaySeconds
                Log.d("NavigationScreen", "TravelEstimate added: ETA $etaStr, ${timeSecs}s remaining, total distance: $distStr, trafficDelay: ${delaySecs}s, color: ${when {
                    delaySecs > 180 -> "RED"
                    delaySecs > 60 -> "ORANGE"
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
                trafficDelaySeconds > 60 -> CarColor.createCustom(Color.parseColor("#FF8C00"), Color.parseColor("#FF8C00"))  // Orange for 1-3 min
                else -> CarColor.DEFAULT
            }

            val trafficDelaySecondsAuto = trafficDelaySeconds
            val totalTravelEstimateBuilder = TravelEstimate.Builder(
                totalDistanceEstimate,
                eta
            ).setRemainingTimeSeconds(timeRemaining)

            // Mirrors the template: a color is attached only above 60 s, red above 180 s,
            // otherwise orange.
            if (trafficDelaySecondsAuto > 60) {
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

            // Failures here, including an unassigned navigationManager, jump to the catch below.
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
            val lat = currentLatitude
            val lng = currentLongitude
            // The step number sent is one-based (currentStepIndex + 1), the distance is the
            // current step's display value, and the last argument is the fixed tag "auto".
            AndroidAutoChannel.notifyFlutterTripInfo(
                currentStepIndex + 1,
                currentStepText,
                distanceRemaining.displayDistance.toDouble(),
                timeRemaining,
                currentManeuverType,
                lat,
                lng,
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
                if (bearingBasedType != 36) {
                    return bearingBasedType
                }
            }
        }
        
        // This fallback also covers an empty maneuver list, a last step, or missing bearings,
        // using the stored currentManeuverType.
        return mapManeuverType(currentManeuverType)
    }

}
