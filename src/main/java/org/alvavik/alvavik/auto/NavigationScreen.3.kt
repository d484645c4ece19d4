/*
 * Builds the car-screen templates for a navigation app from a set of mutable mode flags: map
 * browsing, destination list, phone-only message, trip rewards summary and route progress text.
 * Click handlers and the public entry points change those flags or text fields and then call
 * invalidate(), so the car host asks the screen for a fresh template that reflects the new state.
 * Route calculation runs on a Main-dispatcher coroutine scope: the routing request moves to the IO
 * dispatcher and the result is applied back on Main. The current position is kept as a
 * latitude/longitude pair, and a 0.0/0.0 pair is read as "no location yet", which defers routing
 * until a position is known.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.alvavik.alvavik.R

class NavigationScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    companion object {
        private const val TAG = "NavigationScreen"
    }

    /**
     * Main dispatcher so state changes and invalidate() run on the UI thread; SupervisorJob keeps
     * one failed child coroutine from cancelling the others launched here.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * lateinit: must be assigned before the delayed registration in createMapBrowsingTemplate
     * runs, or reading it throws inside that coroutine's try block and registration is only logged
     * as failed.
     */
    private lateinit var surfaceCallback: SurfaceCallback

    // Map rendering - supports both Mapbox and MapLibre
    private var carMapContainer: MapContainerInterface? = null
    /**
     * Set only after setSurfaceCallback succeeds, so a failed attempt is tried again the next time
     * the browsing template is built.
     */
    private var isSurfaceCallbackRegistered = false

    // Location tracking
    private var currentLatitude: Double = 0.0
    /**
     * A 0.0/0.0 pair is the "no fix" marker: calculateAndShowRoute defers routing on it and the
     * center action ignores it.
     */
    private var currentLongitude: Double = 0.0
    private var isFollowingUser = true

    // Navigation state - default to browsing mode to show map immediately
    private var isInBrowsingMode = true
    /**
     * Progress or error text for the route; set to messages such as "Calculating route..." or
     * "Error: <message>" before each invalidate().
     */
    private var currentStepText: String? = null
    /**
     * Routing profile sent with each route request; the first row of the place list cycles it.
     */
    private var currentTransportationMode = ValhallaRouteService.TransportationMode.MOTOR_SCOOTER
    /**
     * Raised together with the two pending coordinates below when a destination arrives before any
     * location; calculateAndShowRoute only sets it and never clears it.
     */
    private var hasPendingRoute = false
    private var pendingDestinationLat: Double = 0.0
    private var pendingDestinationLng: Double = 0.0

    /**
     * When true, the screen shows the "Viewing on Phone" message; cleared by its "Use on Car"
     * action or by setMobileMode(false).
     */
    private var isMobileMode = false
    /**
     * Mirrors the host's pan state, written only by the pan mode listener of the browsing
     * template.
     */
    private var isPanMode = false

    // Trip Rewards
    private var showTripRewards = false
    /**
     * Raw totals shown by createTripRewardsTemplate while showTripRewards is true; XP is shown
     * truncated and the two earnings are shown to two decimals.
     */
    private var tripRewardsXpEarned = 0.0
    private var tripRewardsVaultEarnings = 0.0
    private var tripRewardsSptEarnings = 0.0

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
                    ValhallaRouteService.route(
                        startLat = currentLatitude,
                        startLng = currentLongitude,
                        endLat = destLat,
                        endLng = destLng,
                        mode = currentTransportationMode
                    )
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
     * Both flags are reset by returnToBrowsingMode together with isInBrowsingMode.
     */
    private var isSelectingDestination = false
    private var isNavigating = false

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
                                    setFollowingUser(true)
                                    setAutoZoomEnabled(true)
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
}
