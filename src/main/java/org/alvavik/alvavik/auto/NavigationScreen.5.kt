/*
 * A car-app screen that switches between browsing and destination-selection modes, turns maneuver
 * type strings into numeric codes and codes into drawable icons, and starts navigation to the map
 * center when a selection is confirmed. Entering selection mode sets the selection flag,
 * initializes map rendering, refreshes the template, and then registers a surface callback in a
 * main-thread coroutine. Confirming reads the center coordinates, starts navigation and then
 * leaves selection mode, which restores browsing mode and hides the crosshair. The registration
 * flag is the state shared between the entry path and the coroutine.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.lifecycle.DefaultLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.alvavik.alvavik.R

class NavigationScreen(
    carContext: CarContext
) : Screen(carContext), DefaultLifecycleObserver {

    companion object {
        private const val TAG = "NavigationScreen"
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Dispatchers.Main runs the car service call and the flag update on the main thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Set only after setSurfaceCallback returns normally, so a failed attempt leaves it false and
     * the next entry into selection mode tries again.
     */
    private var isSurfaceCallbackRegistered = false

    private var carMapContainer: MapContainerInterface? = null
    private var isSelectingDestination = false
    private var isInBrowsingMode = true // Browsing mode by default
    /**
     * Fallback center used by confirmDestinationSelection when no map container is set; both start
     * at 0.0, 0.0.
     */
    private var centerLatitude: Double = 0.0
    private var centerLongitude: Double = 0.0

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
            "startleft", "startright", "start_left", "start_right" -> 1
            "keep left", "keep_left", "stay left", "stay_left" -> 3
            "keep right", "keep_right", "stay right", "stay_right" -> 4
            "slight left", "slight_left", "slightleft", "bear left", "bearleft" -> 5
            "slight right", "slight_right", "slightright", "bear right", "bearright" -> 6
            "left", "turn left", "turn_left" -> 7
            "right", "turn right", "turn_right" -> 8
            "sharp left", "sharp_left", "sharpleft" -> 9
            "sharp right", "sharp_right", "sharpright" -> 10
            "uturn", "u-turn", "uturn left", "uturn_left", "u_turn_left", "u-turn left" -> 11
            "uturn right", "uturn_right", "u_turn_right", "u-turn right" -> 12
            "ramp left", "ramp_left" -> 13
            "ramp right", "ramp_right" -> 14
            "ramp", "ramp straight", "ramp_straight" -> 16
            "exit left", "exit_left", "off_ramp_left" -> 21
            "exit", "exit right", "exit_right", "off_ramp_right" -> 22
            "fork left", "fork_left" -> 25
            "fork right", "fork_right" -> 26
            "merge left", "merge_left" -> 27
            "merge right", "merge_right" -> 28
            "merge" -> 29
            "roundabout", "roundabout enter", "roundabout_enter", "enter roundabout" -> 32
            "straight", "continue", "becomes", "none", "fork",
            "fork straight", "fork_straight", "keep straight", "keep_straight",
            "stay straight", "stay_straight" -> 36
            "ferry", "ferry_enter", "enter ferry" -> 37
            "arrive", "destination" -> 39
            "arrive left", "destination left", "destination_left" -> 41
            "arrive right", "destination right", "destination_right" -> 42
            "roundabout exit", "roundabout_exit", "exit roundabout" -> 44
            "exit ferry", "ferry_exit" -> 48
            else -> 36
        }
    }

    /**
     * Also covers codes that mapManeuverType never produces, such as 15 to 20, which share arrows
     * with 7 to 12. For example, "exit_left" gives 21, which picks ic_nav_exit_left. Unmatched
     * codes such as 2 or 33 get the straight arrow.
     */
    private fun getManeuverIconResource(maneuverType: Int): Int {
        return when (maneuverType) {
            1 -> R.drawable.ic_nav_depart
            3, 5, 13 -> R.drawable.ic_nav_slight_left
            4, 6, 14 -> R.drawable.ic_nav_slight_right
            7, 15 -> R.drawable.ic_nav_left
            8, 16 -> R.drawable.ic_nav_right
            9, 17 -> R.drawable.ic_nav_sharp_left
            10, 18 -> R.drawable.ic_nav_sharp_right
            11, 19 -> R.drawable.ic_nav_uturn_left
            12, 20 -> R.drawable.ic_nav_uturn_right
            21, 23 -> R.drawable.ic_nav_exit_left
            22, 24 -> R.drawable.ic_nav_exit_right
            25, 27 -> R.drawable.ic_nav_merge_left
            26, 28 -> R.drawable.ic_nav_merge_right
            29 -> R.drawable.ic_nav_merge
            32, 34, 43, 44, 45, 46 -> R.drawable.ic_nav_roundabout
            36 -> R.drawable.ic_nav_straight

            // Ferry maneuvers use the straight arrow
            37, 38, 47, 48, 49, 50 -> R.drawable.ic_nav_straight

            // Arrival
            39, 40, 41, 42 -> R.drawable.ic_nav_destination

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
        val targetLat = carMapContainer?.centerLatitude ?: centerLatitude
        val targetLon = carMapContainer?.centerLongitude ?: centerLongitude

        // Start navigation to the selected destination
        startNavigationToCoordinates("Selected Location", targetLat, targetLon)
        
        // Exit selection mode
        exitDestinationSelectionMode()
    }

}
