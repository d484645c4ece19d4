/*
 * Drives a car-screen navigation view. It picks which template to show from a set of mode flags
 * and turns speed and route-progress updates into spoken alerts through a TextToSpeech engine.
 * Position snapping and user POI reports go to the map container only when it is the MapLibre
 * implementation. Speed flows from updateSpeed through checkSpeedViolation to triggerSpeedAlert,
 * and maneuver progress flows from checkVoiceAnnouncement to announceManeuver and the formatting
 * helpers. All speech passes through speak, which checks both mute settings and TTS readiness, so
 * nothing is heard until initializeTts's callback has succeeded.
 */
package org.alvavik.alvavik.auto

import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import java.util.Locale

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
 */
class NavigationScreen(
    carContext: CarContext,
) : Screen(carContext), DefaultLifecycleObserver {

    private companion object {
        private const val TAG = "NavigationScreen"
    }

    // Map container for MapLibre rendering
    private var carMapContainer: MapContainerInterface? = null

    // State
    private var isNavigating = false
    /**
     * Mode flags read by onGetTemplate, which checks them in a fixed priority: trip rewards,
     * mobile mode, destination selection, navigation, then browsing. A true flag earlier in that
     * order hides every later one.
     */
    private var isMobileMode = false  // Mobile "driving" mode
    private var showTripRewards = false  // Full-screen trip rewards display
    private var isSelectingDestination = false  // Destination input mode
    private var isInBrowsingMode = true  // True = map browsing, False = navigation mode
    
    // Voice settings - Android local muting
    private var isVoiceMuted = false
    
    // Voice control from Flutter settings
    private var voiceEnabledFromFlutter = true
    /**
     * Read by initializeTts when the engine finishes starting, so it must be set before that
     * callback runs; nothing shown here reapplies a later change.
     */
    private var ttsLanguage: String? = null  // BCP-47 language tag (e.g., "en-US", "es-ES")

    private var tts: TextToSpeech? = null
    /**
     * Set true only inside the init callback, after the language and voice parameters are applied;
     * speak refuses to talk until then.
     */
    private var isTtsReady = false
    
    // Navigation state
    private var currentStepIndex = 0
    /**
     * Ordered route maneuvers; checkVoiceAnnouncement treats the entry after currentStepIndex as
     * the one being approached.
     */
    private var maneuvers = listOf<ValhallaRouteService.RouteResult.Maneuver>()

    // Speed limit alerts
    private var currentSpeedKph = 0.0
    private var currentSpeedMps = 0f
    /**
     * Null means no known limit, and checkSpeedViolation then returns without changing any alert
     * state.
     */
    private var currentSpeedLimitKph: Int? = null
    /**
     * Affects only spoken and logged units; speeds and limits are always stored and compared in
     * km/h.
     */
    private var useMiles = false // false = km/h, true = mph
    /**
     * Latch that separates the first alert of a speeding episode from cooldown repeats.
     */
    private var isSpeeding = false
    private var lastSpeedAlertTime = 0L

    // Last announced maneuver and distance threshold
    private var lastAnnouncedManeuverIndex = 0
    /**
     * Distance band, in metres, last spoken for lastAnnouncedManeuverIndex; the same maneuver is
     * spoken again only for a strictly smaller band.
     */
    private var lastAnnouncedDistance = 0

    // Voice announcement thresholds (in meters) and speed alert settings
    private val VOICE_THRESHOLD_FAR: Int
    private val VOICE_THRESHOLD_MEDIUM: Int
    private val VOICE_THRESHOLD_NEAR: Int
    private val VOICE_THRESHOLD_NOW: Int
    private val SPEED_TOLERANCE_KPH: Double
    private val SPEED_ALERT_COOLDOWN_MS: Long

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
        val currentLat = getCurrentLatitude()
        val currentLng = getCurrentLongitude()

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
                val locale = java.util.Locale.forLanguageTag(ttsLanguage)
                Log.d(TAG, "TTS initializing with language: $ttsLanguage -> $locale")

                // setLanguage returns an availability code. Only LANG_MISSING_DATA and
                // LANG_NOT_SUPPORTED trigger the fallback to the device locale.
                val result = tts?.setLanguage(locale)

                // If the language is not available, try the phone's default
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.w(TAG, "TTS language '$ttsLanguage' not supported, trying phone default: ${java.util.Locale.getDefault()}")
                    tts?.setLanguage(java.util.Locale.getDefault())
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
                miles < 10 -> String.format(java.util.Locale.US, "%.1f miles", miles)
                else -> "${miles.toInt()} miles"
            }
        } else {
            // Metric: 85.7 gives "85 meters", 347 rounds down to "300 meters", 2460 gives "2.5
            // kilometers", and 15800 gives "15 kilometers".
            when {
                meters < 100 -> "${meters.toInt()} meters"
                meters < 1000 -> "${((meters / 100).toInt() * 100)} meters"
                meters / 1000 < 10 -> String.format(java.util.Locale.US, "%.1f kilometers", meters / 1000)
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
    private fun checkVoiceAnnouncement(distanceToManeuver: Double, currentManeuverIndex: Int) {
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
            (currentManeuverIndex != lastAnnouncedManeuverIndex ||
            announcementThreshold < lastAnnouncedDistance)) {

            // A new maneuver index always announces, while the same index needs a smaller band.
            // For example, after 500 is spoken for index 3, 480 m maps to 500 again and is
            // skipped, but 190 m maps to 200 and is spoken.
            lastAnnouncedManeuverIndex = currentManeuverIndex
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

}
