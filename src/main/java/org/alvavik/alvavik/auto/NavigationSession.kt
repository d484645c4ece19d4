/*
 * Connects a car-host session to the phone app. When the host asks for the first screen, the
 * session starts the app's launcher activity, builds one NavigationScreen and registers it with
 * AndroidAutoChannel. It then applies a map style that matches the car's dark mode and passes any
 * navigation intent to that screen. Later intents reach the same screen through onNewIntent, and
 * car configuration changes re-apply the style. The stored screen reference is the state these
 * callbacks share: it is set only in onCreateScreen and cleared on destroy, so anything arriving
 * outside that window is dropped.
 */
package org.alvavik.alvavik.auto

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Navigation Session for Android Auto
 * Launches main app when car is connected
 */
class NavigationSession : Session(), DefaultLifecycleObserver {

    companion object {
        private const val TAG = "NavigationSession"
    }

    /**
     * Lets onNewIntent and onCarConfigurationChanged reach the screen; it is null before
     * onCreateScreen and after onDestroy.
     */
    private var navigationScreen: NavigationScreen? = null

    init {
        // The session observes its own lifecycle so the onStart, onStop and onDestroy overrides
        // below actually run; the channel cleanup in onDestroy depends on this.
        lifecycle.addObserver(this)
    }

    override fun onCreateScreen(intent: Intent): Screen {
        Log.d(TAG, "onCreateScreen: Creating navigation screen")

        // Launch main app
        launchMainApp()

        // Create and store the navigation screen
        val screen = NavigationScreen(carContext)
        navigationScreen = screen

        // Register with the channel
        AndroidAutoChannel.setNavigationScreen(screen)
        // The screen is registered before the connect notification, so code reacting to the
        // connection can already find it.
        AndroidAutoChannel.notifyCarConnected()

        // Set initial map theme based on current car dark mode
        val initialIsDark = carContext.isDarkMode
        Log.d(TAG, "Initial car dark mode: $initialIsDark")
        val darkStyleUrl = "https://gateway.maps.example/styles/?fileName=00000000-0000-0000-0000-000000000000/Darkmode app (don't touch).json&token=YOUR_MAP_TOKEN"
        val lightStyleUrl = "https://cdn.maps.example/Images/Images_speed.json"
        // The style is applied once here because onCarConfigurationChanged fires only on later
        // changes, not for the starting state.
        screen.setMapTheme(initialIsDark, if (initialIsDark) darkStyleUrl else lightStyleUrl)

        // The intent that created the session may itself carry a destination, so it is handled
        // before the screen is returned to the host.
        handleNavigationIntent(intent, screen)
        return screen
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent: ${intent.action}, data: ${intent.data}")
        // An intent that arrives before any screen exists is ignored, not queued.
        navigationScreen?.let { screen ->
            handleNavigationIntent(intent, screen)
        }
    }

    private fun handleNavigationIntent(intent: Intent, screen: NavigationScreen) {
        val uri = intent.data ?: return
        val action = intent.action

        Log.d(TAG, "handleNavigationIntent: action=$action, uri=$uri")

        // Only navigate and view actions are parsed. Any exception from parsing or from the screen
        // is logged and swallowed, so a malformed URI cannot end the session.
        if (action == CarContext.ACTION_NAVIGATE || action == Intent.ACTION_VIEW) {
            try {
                val scheme = uri.scheme ?: return
                when (scheme) {
                    "geo" -> parseGeoUri(uri, screen)
                    "google.navigation" -> parseGoogleNavUri(uri, screen)
                    else -> Log.w(TAG, "Unsupported URI scheme: $scheme")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing navigation intent: ${e.message}", e)
            }
        }
    }

    /**
     * Parses a geo: URI and either navigates to coordinates or searches for a name.
     *
     * Supported formats:
     *   geo:lat,lon                          → navigate to coordinates
     *   geo:lat,lon?q=Restaurant Name        → coordinates with name
     *   geo:0,0?q=Search+Query               → name-only search
     *   geo:lat,lon?q=lat,lon                → same, use coordinates
     */
    private fun parseGeoUri(uri: Uri, screen: NavigationScreen) {
        val ssp = uri.encodedSchemeSpecificPart ?: return
        Log.d(TAG, "parseGeoUri ssp: '$ssp'")

        // Split coordinates part from query part
        // Format: "lat,lon?q=query" or "lat,lon?q=lat_str,lon_str" or "0,0?q=name"
        val questionIndex = ssp.indexOf("?q=")
        // The query is the text after the first "?q=" up to the next "&", URI-decoded, with plus
        // signs turned into spaces; for example, "0,0?q=Cafe+Rio&z=3" gives "Cafe Rio".
        val queryPart = if (questionIndex >= 0) {
            ssp.substring(questionIndex + 3).let { q ->
                // Trim anything after & (other params)
                val ampIndex = q.indexOf("&")
                if (ampIndex >= 0) q.substring(0, ampIndex) else q
            }.let { Uri.decode(it).replace("+", " ") }
        } else {
            null
        }

        // Parse coordinates from the part before "?"
        val coordString = ssp.split("?")[0]
        val coords = coordString.split(",")
        // A missing or non-numeric value falls back to 0.0, so 0.0 also means "no coordinate"; for
        // example, "abc,1" gives lat 0.0 and lon 1.0.
        val lat = coords.getOrNull(0)?.toDoubleOrNull() ?: 0.0
        val lon = coords.getOrNull(1)?.toDoubleOrNull() ?: 0.0

        // "52.5,13.4?q=Cafe" navigates to a named point, "0,0?q=Cafe" searches for the name,
        // "52.5,13.4" goes to "Destination" at those coordinates, and "0,0" only logs a warning. A
        // query is paired with coordinates only when both lat and lon are nonzero.
        when {
            queryPart != null && (lat != 0.0 && lon != 0.0) -> {
                // Coordinates + name: use coordinates with the name
                Log.d(TAG, "Navigation to named place: '$queryPart' at ($lat, $lon)")
                screen.handleNavigationIntent(queryPart, lat, lon)
            }
            queryPart != null -> {
                // Name-only query (geo:0,0?q=Search+Query)
                Log.d(TAG, "Navigation search query: '$queryPart'")
                screen.handleNavigationIntentSearch(queryPart)
            }
            lat != 0.0 || lon != 0.0 -> {
                // Coordinates only
                Log.d(TAG, "Navigation to coordinates: ($lat, $lon)")
                screen.handleNavigationIntent("Destination", lat, lon)
            }
            else -> {
                Log.w(TAG, "Could not parse geo URI: $uri")
            }
        }
    }

    /**
     * Parses a google.navigation: URI.
     *
     * Supported formats:
     *   google.navigation:q=lat,lon
     *   google.navigation:q=Search+Query
     */
    private fun parseGoogleNavUri(uri: Uri, screen: NavigationScreen) {
        val ssp = uri.encodedSchemeSpecificPart ?: return
        Log.d(TAG, "parseGoogleNavUri ssp: '$ssp'")

        // Parse "q=..." from key=value pairs
        val params = ssp.split("&").associate { param ->
            val parts = param.split("=", limit = 2)
            parts[0] to (parts.getOrNull(1) ?: "")
        }

        // Without a q parameter, parsing stops after a warning.
        val query = params["q"]?.let { Uri.decode(it).replace("+", " ") } ?: run {
            Log.w(TAG, "No query in google.navigation URI: $uri")
            return
        }

        // Check if it's coordinates
        val parts = query.split(",")
        val lat = parts.getOrNull(0)?.trim()?.toDoubleOrNull()
        val lon = parts.getOrNull(1)?.trim()?.toDoubleOrNull()

        if (lat != null && lon != null) {
            Log.d(TAG, "Google nav to coordinates: ($lat, $lon)")
            screen.handleNavigationIntent("Destination", lat, lon)
        } else {
            Log.d(TAG, "Google nav search: '$query'")
            screen.handleNavigationIntentSearch(query)
        }
    }

    private fun launchMainApp() {
        try {
            // This resolves the app's own launcher activity. NEW_TASK is required because
            // CarContext is not an activity. Any failure is only logged, and screen creation
            // continues.
            val launchIntent = carContext.packageManager
                .getLaunchIntentForPackage(carContext.packageName)
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                carContext.startActivity(launchIntent)
                Log.d(TAG, "Main app launched successfully")
            } else {
                Log.w(TAG, "Could not get launch intent for main app")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch main app: ${e.message}")
        }
    }

    /**
     * Dark mode is read again on every configuration change and the matching style is re-applied;
     * nothing happens if no screen exists yet.
     */
    override fun onCarConfigurationChanged(newConfiguration: Configuration) {
        super.onCarConfigurationChanged(newConfiguration)
        val isDark = carContext.isDarkMode
        Log.d(TAG, "onCarConfigurationChanged: isDark=$isDark")
        // Switch between dark and light map styles based on car configuration
        val darkStyleUrl = "https://gateway.maps.example/styles/?fileName=00000000-0000-0000-0000-000000000000/Darkmode app (don't touch).json&token=YOUR_MAP_TOKEN"
        val lightStyleUrl = "https://cdn.maps.example/Images/Images_speed.json"
        val styleUrl = if (isDark) darkStyleUrl else lightStyleUrl
        navigationScreen?.setMapTheme(isDark, styleUrl)
    }

    override fun onStart(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStart(owner)
        Log.d(TAG, "onStart: Session started")
    }

    override fun onStop(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onStop(owner)
        Log.d(TAG, "onStop: Session stopped")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super<DefaultLifecycleObserver>.onDestroy(owner)
        Log.d(TAG, "onDestroy: Session destroyed")
        // The disconnect notification is sent while the screen is still registered. The screen is
        // then unregistered and the reference dropped, so later intents or configuration changes
        // no longer reach it.
        AndroidAutoChannel.notifyCarDisconnected()
        AndroidAutoChannel.setNavigationScreen(null)
        navigationScreen = null
    }
}
