/*
 * Issue 4's jobs: MainActivity's AndroidAutoChannel carries the Dart side's calls to the car screens
 * (and their replies back) and the car half's events to the Dart side, with a car session running.
 */
package org.alvavik.alvavik

import android.speech.tts.TextToSpeech
import android.view.WindowManager
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.ItemList
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.serialization.Bundleable
import org.alvavik.alvavik.auto.FavoritesScreen
import org.alvavik.alvavik.auto.SearchScreen
import org.alvavik.alvavik.auto.TrafficReportScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Each test builds its own CarHost, usually through car, and works the channel from both ends.
 * host.call plays a Dart call and returns a Reply whose kind, value and code are checked, and
 * host.sent reads the calls the app made toward Dart. The templates, the map's GeoJSON sources and
 * the TTS shadow show the effect on the car side.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidAutoChannelTest {
    /**
     * Set by car from the most recent TextToSpeech the app created. A test that does not go
     * through car, such as isConnectedFollowsTheCarSession, must not read it, because reading a
     * lateinit before it is assigned throws.
     */
    private lateinit var tts: ShadowTextToSpeech

    /** The car start with a surface and a ready TTS engine. */
    private fun car(body: (CarHost) -> Unit) = CarHost().use { h ->
        h.giveSurface()
        // getLastTextToSpeechInstance returns the most recently constructed engine, which by now
        // is the app's own. The onInit call below reports that engine ready with SUCCESS, so what
        // the app speaks afterwards is recorded on this shadow.
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        body(h)
    }

    /**
     * speedMps is fixed at 0.0, so callers give only the position.
     */
    private fun CarHost.at(lat: Double, lng: Double) =
        call("updateCurrentLocation", mapOf("latitude" to lat, "longitude" to lng, "speedMps" to 0.0))

    /**
     * Finds the map view among the views the app added to the car context's WindowManager, taking
     * the last one added. getMapAsync may hand the map over through the main looper, so idle()
     * runs before map is read; otherwise the !! below could throw.
     */
    private fun CarHost.map(): MapLibreMap {
        val wm = carContext.getSystemService(WindowManager::class.java)
        val view = (Shadow.extract<Any>(wm) as ShadowWindowManagerImpl).views.filterIsInstance<MapView>().last()
        var map: MapLibreMap? = null
        view.getMapAsync { map = it }
        idle()
        return map!!
    }

    /**
     * Returns every feature of the named source, since the filter is null. The !! make a missing
     * style or source fail the test at once.
     */
    private fun CarHost.features(source: String): List<Feature> =
        map().style!!.getSourceAs<GeoJsonSource>(source)!!.querySourceFeatures(null)

    /** (lat, lng) of a line feature. */
    private fun Feature.line() = (geometry() as LineString).coordinates().map { listOf(it.latitude(), it.longitude()) }
    /**
     * Both helpers give latitude first, the order the test's maps use, while GeoJSON stores
     * longitude first.
     */
    private fun Feature.point() = (geometry() as Point).let { listOf(it.latitude(), it.longitude()) }

    /**
     * Reads every public no-argument getter of the template that returns an ActionStrip, so the
     * same helper covers templates with one strip or several. Null strips are skipped, and the
     * actions of all strips are joined in the order reflection lists the getters.
     */
    private fun actions(t: Template): List<Action> = t.javaClass.methods
        .filter { it.parameterCount == 0 && it.returnType == ActionStrip::class.java }
        .mapNotNull { it.invoke(t) as ActionStrip? }.flatMap { it.actions }

    /**
     * Uses the first no-argument getter that returns an ItemList and keeps only the Row items. It
     * gives an empty list when the template has no such getter or the getter returns null.
     */
    private fun rows(t: Template): List<Row> = (t.javaClass.methods
        .firstOrNull { it.parameterCount == 0 && it.returnType == ItemList::class.java }
        ?.invoke(t) as ItemList?)?.items?.filterIsInstance<Row>() ?: emptyList()

    /**
     * A do-nothing callback for sendClick. The tests judge a click by the templates and calls that
     * follow, not by this reply.
     */
    private val done = object : OnDoneCallback {
        override fun onSuccess(response: Bundleable?) {}
        override fun onFailure(response: Bundleable) {}
    }

    /** The driver taps the action or row titled [title] on the top screen's template. */
    private fun CarHost.tap(title: String) {
        // Asks the top screen for a fresh template, so the tap sees the state left by the last
        // call.
        val t = template()
        // Actions are searched before rows, and an action's title may be null. When no action
        // matches and no row has the title either, first throws NoSuchElementException.
        val delegate = actions(t).firstOrNull { it.title?.toString() == title }?.onClickDelegate
            ?: rows(t).first { it.title.toString() == title }.onClickDelegate
        // The !! fails the test for an item without a click handler. idle() then runs whatever the
        // click posts on the main looper.
        delegate!!.sendClick(done)
        idle()
    }

    /**
     * Each row becomes "title|texts", with its texts joined by ", ". A row without text ends in a
     * bare bar, as in "Dart ints|".
     */
    private fun titles(t: Template) = rows(t).map { "${it.title}|${it.texts.joinToString()}" }

    /** The trip progress the app sends the Dart side with the navigation template it shows now. */
    private fun CarHost.tripInfo(): Map<*, *> {
        // Building the template is what makes the navigation screen send onTripInfoChanged, so
        // template() must come first, and last() takes the report from this build.
        template()
        return sent("onTripInfoChanged").last().arguments as Map<*, *>
    }

    /**
     * Casts the call's arguments to a map. A call sent without arguments fails here, so this is
     * used only for calls that carry a map.
     */
    private fun args(call: io.flutter.plugin.common.MethodCall) = call.arguments as Map<*, *>

    /**
     * Walks one navigation from start to stop. Replies, navigation-manager counts and trip info
     * are checked after each call.
     */
    @Test
    fun navigationCallsReachTheNavigationScreen() = car { host ->
        val start = host.call("startNavigation", mapOf("destination" to "Home", "latitude" to 48.11, "longitude" to 11.52))
        assertEquals(true, start.value)
        assertEquals(1, host.navigationManager.navigationStartedCount)
        // Before any step data arrives, the instruction is built from the destination name.
        assertEquals("Navigate to Home", host.tripInfo()["instruction"])

        val data = host.call("updateNavigationData",
            mapOf("stepText" to "Turn left", "distanceMeters" to 500.0, "durationMillis" to 90500, "maneuverType" to "left"))
        assertEquals("success", data.kind)
        // updateNavigationData answers success with a null value, unlike startNavigation and
        // stopNavigation, which answer true.
        assertNull(data.value)
        val info = host.tripInfo()
        // durationMillis 90500 reaches the trip info as 90.0 seconds. The fraction of a second is
        // dropped, not rounded up to 91.
        assertEquals(listOf("Turn left", 500.0, 90.0, "left"),
            listOf(info["instruction"], info["distanceMeters"], info["durationSeconds"], info["maneuverType"]))

        host.call("updateNavigationContext",
            mapOf("stepText" to "Keep right", "distanceMeters" to 200.0, "durationMillis" to 2500, "maneuverType" to "right"))
        // updateNavigationContext converts the same way: 2500 ms becomes 2.0 seconds.
        assertEquals(listOf("Keep right", 200.0, 2.0), host.tripInfo().let { listOf(it["instruction"], it["distanceMeters"], it["durationSeconds"]) })

        assertEquals(true, host.call("stopNavigation").value)
        // Stopping ends the host's navigation once and tells Dart once. The Search action on the
        // template then shows the screen is back in browsing.
        assertEquals(1, host.navigationManager.navigationEndedCount)
        assertEquals(1, host.sent("onNavigationStopped").size)
        assertTrue(actions(host.template()).any { it.title?.toString() == "Search" })
    }

    /**
     * Each map call is checked in the map's GeoJSON sources or its camera, not only in the reply.
     */
    @Test
    fun mapCallsReachTheMap() = car { host ->
        val route = listOf(mapOf("latitude" to 48.1, "longitude" to 11.5), mapOf("latitude" to 48.2, "longitude" to 11.6))
        assertEquals("success", host.call("showRoute", mapOf("routePoints" to route)).kind)
        // Two route points give one LineString in route-source, with the points in the order sent.
        assertEquals(listOf(listOf(48.1, 11.5), listOf(48.2, 11.6)), host.features("route-source").single().line())

        host.call("updateMapCamera", mapOf("latitude" to 48.3, "longitude" to 11.7, "zoom" to 12.0, "bearing" to 90.0))
        host.map().cameraPosition.let {
            assertEquals(listOf(48.3, 11.7, 12.0, 90.0), listOf(it.target!!.latitude, it.target!!.longitude, it.zoom, it.bearing))
        }

        host.at(48.15, 11.55)
        // The user marker is a single point feature that follows the last position.
        assertEquals(listOf(48.15, 11.55), host.features("user-location-source").single().point())

        val congested = route + mapOf("latitude" to 48.3, "longitude" to 11.7)
        // This is the legacy form. Three points and two congestion levels give one two-point
        // segment per consecutive pair, each coloured by its level, and the reply is success with
        // a null value rather than true.
        val legacy = host.call("showRouteWithTraffic", mapOf("routePoints" to congested, "congestionLevels" to listOf(1, 3)))
        assertEquals("success", legacy.kind)
        assertNull(legacy.value)
        host.features("route-source").let { segments ->
            assertEquals(listOf(listOf(listOf(48.1, 11.5), listOf(48.2, 11.6)), listOf(listOf(48.2, 11.6), listOf(48.3, 11.7))),
                segments.map { it.line() })
            // Levels 1 and 3 must differ in colour. The exact colours are not fixed here.
            assertTrue(segments[0].getStringProperty("color") != segments[1].getStringProperty("color"))
        }

        val events = listOf(mapOf("coordinates" to listOf(listOf(48.1, 11.5), listOf(48.2, 11.6)), "color" to "#f59e0b", "severity" to "heavy"))
        assertEquals(true, host.call("showAllTrafficEvents", mapOf("trafficEvents" to events)).value)
        host.features("traffic-events-source").single().let {
            // The colour is kept as sent, while the severity "heavy" is stored upper-case as
            // "HEAVY".
            assertEquals(listOf("#f59e0b", "HEAVY"), listOf(it.getStringProperty("color"), it.getStringProperty("severity")))
        }

        val poi = mapOf("id" to "p1", "latitude" to 48.1, "longitude" to 11.5, "type" to "speed_camera")
        assertEquals(true, host.call("showTrafficPOIs", mapOf("pois" to listOf(poi))).value)
        assertEquals("p1", host.features("traffic-poi-source").single().getStringProperty("id"))
        assertEquals(true, host.call("clearTrafficPOIs").value)
        // clearTrafficPOIs leaves the source in place but empty; features() would fail on a
        // missing source.
        assertEquals(0, host.features("traffic-poi-source").size)

        // The host's dark mode decides the style; the Dart side's request only reaches the screen.
        val style = host.map().style!!.uri
        assertEquals("success", host.call("setMapTheme", mapOf("isDark" to true, "mapStyleUrl" to "https://example.org/dark.json")).kind)
        // idle() lets any style load posted by setMapTheme run before the URI is compared. An
        // unchanged URI then means the request did not switch styles.
        host.idle()
        assertEquals(style, host.map().style!!.uri)
    }

    /**
     * Each setting is checked through what the screen then shows or speaks.
     */
    @Test
    fun settingsAndNoticesReachTheNavigationScreen() = car { host ->
        assertEquals(true, host.call("setMobileMode", mapOf("enabled" to true)).value)
        // Mobile mode swaps the navigation template for a message template, and turning it off
        // brings the navigation template back.
        assertEquals("Viewing on Phone", (host.template() as MessageTemplate).title.toString())
        host.call("setMobileMode", mapOf("enabled" to false))
        assertTrue(host.template() is NavigationTemplate)

        fun alert(type: String, meters: Double, extra: Map<String, Any> = emptyMap()): String? {
            // Clearing first makes a held-back alert return null instead of the text of the
            // previous alert.
            tts.clearLastSpokenText()
            assertEquals("success", host.call("showPoiAlert", mapOf("type" to type, "distanceMeters" to meters) + extra).kind)
            return tts.lastSpokenText
        }
        // 345 m is spoken as "300 meters". Here the spoken distance falls to a whole hundred.
        assertEquals("Police reported ahead in 300 meters.", alert("police", 345.0))

        assertNull(host.call("setDistanceUnit", mapOf("useMiles" to true)).value)
        // With miles on, the speed limit sent (20) is spoken as miles per hour without conversion.
        assertEquals("Entering school zone. Speed limit 20 miles per hour.", alert("school_zone", 100.0, mapOf("speedLimit" to 20)))

        assertNull(host.call("setAlertSettings", mapOf("fixedSpeedCameras" to false)).value)
        assertNull(alert("speed_camera", 100.0))
        // Only the fixed speed-camera category is off, so the accident is still spoken. Its 100 m
        // become 328 feet (100 × 3.28084 = 328.08, whole feet).
        assertEquals("Traffic accident reported ahead in 328 feet.", alert("accident", 100.0))

        assertNull(host.call("setVoiceSettings", mapOf("voiceEnabled" to false, "language" to "de-DE")).value)
        assertNull(alert("toll_booth", 100.0))
        // With voice off nothing is spoken, yet the language is still applied to the engine.
        assertEquals("de-DE", tts.currentLanguage.toLanguageTag())

        val rewards = mapOf("totalXp" to 100.0, "xpEarned" to 12.9, "vaultEarnings" to 3.456, "totalSptEarnings" to 0.5)
        assertEquals(true, host.call("showTripRewards", rewards).value)
        (host.template() as MessageTemplate).let {
            assertEquals("Trip Rewards", it.title.toString())
            // xpEarned 12.9 is shown as +12, with the fraction dropped. The vault amount 3.456
            // rounds to two places as 3.46, and SPT 0.5 is padded to 0.50. totalXp does not appear
            // in the message.
            assertEquals("Level UP: +12 | Vault: 3.46\nSPT: 0.50", it.message.toString())
        }
    }

    /** Also the rules: entries without a name or with non-numeric coordinates are dropped, the rest kept. */
    @Test
    fun searchResultsAndSavedPlacesReachTheirScreens() = car { host ->
        host.tap("Search")
        assertTrue(host.top is SearchScreen)
        val results = listOf(
            mapOf("name" to "Cafe", "address" to "Main St", "latitude" to 48.1, "longitude" to 11.5),
            mapOf("address" to "No name", "latitude" to 48.1, "longitude" to 11.5),
            mapOf("name" to "Bad", "latitude" to "48.1", "longitude" to 11.5),
            mapOf("name" to "Dart ints", "latitude" to 48, "longitude" to 11))
        assertEquals(true, host.call("onSearchResults", mapOf("results" to results)).value)
        // "Cafe" is kept. The entry with no name and "Bad", whose latitude is a string, are
        // dropped. "Dart ints", with integer coordinates, is kept, with an empty text because it
        // has no address.
        assertEquals(listOf("Cafe|Main St", "Dart ints|"), titles(host.template()))

        // Popping returns to the navigation screen, whose template carries the Favorites action
        // that the next tap needs.
        host.screenManager.pop()
        host.tap("Favorites")
        assertTrue(host.top is FavoritesScreen)
        val places = listOf(
            mapOf("id" to "1", "name" to "Home", "address" to "Elm St", "latitude" to 48.1, "longitude" to 11.5, "type" to "home"),
            mapOf("id" to "2", "latitude" to 48.1, "longitude" to 11.5),
            mapOf("name" to "Gym", "latitude" to 48L, "longitude" to 11.6))
        assertEquals(true, host.call("onSavedPlacesReceived", mapOf("places" to places)).value)
        // The place with no name is dropped, and "Gym", whose latitude is a Long, is kept.
        assertEquals(listOf("Home|Elm St", "Gym|"), titles(host.template()))
    }

    @Test
    fun unknownMethodsAndWrongArgumentsGetTheirReplies() = car { host ->
        assertEquals("notImplemented", host.call("noSuchMethod").kind)
        assertEquals("notImplemented", host.call("IsConnected").kind)
        // A Dart int where a double is read, and arguments that are not a map.
        assertEquals("ANDROID_AUTO_ERROR", host.call("updateMapCamera", mapOf("latitude" to 48, "longitude" to 11.5)).code)
        assertEquals("ANDROID_AUTO_ERROR", host.call("setMobileMode", listOf(true)).code)

        val rewards = mapOf("totalXp" to 100.0, "xpEarned" to 12.0, "vaultEarnings" to 3.0, "totalSptEarnings" to 0.5)
        // showTripRewards checks its own arguments. A list, or no arguments at all, gives
        // INVALID_ARGUMENTS, and each missing amount has its own code.
        assertEquals("INVALID_ARGUMENTS", host.call("showTripRewards", listOf(1.0)).code)
        assertEquals("INVALID_ARGUMENTS", host.call("showTripRewards").code)
        assertEquals("MISSING_TOTAL_XP", host.call("showTripRewards", rewards - "totalXp").code)
        // An integer xpEarned counts as missing, so the amounts must arrive as doubles.
        assertEquals("MISSING_XP_EARNED", host.call("showTripRewards", rewards + ("xpEarned" to 12)).code)
        assertEquals("MISSING_VAULT_EARNINGS", host.call("showTripRewards", rewards - "vaultEarnings").code)
        assertEquals("MISSING_SPT_EARNINGS", host.call("showTripRewards", rewards - "totalSptEarnings").code)
        // None of the failed calls replaced the navigation template.
        assertTrue(host.template() is NavigationTemplate)
    }

    /**
     * Uses CarHost directly so the session can be closed inside the test. The finally block closes
     * it as well when an assertion fails first.
     */
    @Test
    fun isConnectedFollowsTheCarSession() {
        val host = CarHost()
        try {
            // Starting the session has already told Dart that the car connected, and this is the
            // first call sent.
            assertEquals("onAndroidAutoConnected", host.dartCalls.first().method)
            assertEquals(true, host.call("isConnected").value)
            host.close()
            // Closing destroys the session, which sends onAndroidAutoDisconnected once. The
            // activity's channel still answers afterwards, now with false.
            assertEquals(1, host.sent("onAndroidAutoDisconnected").size)
            assertEquals(false, host.call("isConnected").value)
        } finally {
            host.close()
        }
    }

    @Test
    fun carRequestsReachTheDartSide() = car { host ->
        host.tap("Favorites")
        // Opening Favorites asks Dart for the saved places, with no arguments.
        assertEquals(listOf(null), host.sent("requestSavedPlaces").map { it.arguments })
        host.screenManager.pop()

        // Picking a point on the map with no position asks the Dart side for one; its answer routes.
        host.tap("Pick on Map")
        // (400, 240) is the centre of the 800 × 480 surface that car gives.
        host.appManager.surfaceCallback!!.onClick(400f, 240f)
        host.idle()
        // With no position yet, the picked point cannot be routed, so the app asks Dart for the
        // position.
        assertEquals(listOf(null), host.sent("requestCurrentLocation").map { it.arguments })
        host.at(48.1, 11.5)
        // The routing request runs on the IO dispatcher, so the test polls until the routing
        // server has seen one.
        host.waitFor("route") { host.routing.requests.isNotEmpty() }
    }

    @Test
    fun navigationEventsReachTheDartSide() = car { host ->
        host.at(48.1, 11.5)
        host.tap("Search")
        (host.template() as SearchTemplate).searchCallbackDelegate!!.sendSearchSubmitted("Cafe", done)
        host.idle()
        assertEquals(mapOf("query" to "Cafe"), args(host.sent("searchPlaces").single()))
        host.call("onSearchResults", mapOf("results" to listOf(mapOf("name" to "Cafe", "latitude" to 48.11, "longitude" to 11.52))))
        host.tap("Cafe")
        // Tapping a result starts navigation and tells Dart the destination name and coordinates.
        assertEquals(mapOf("destination" to "Cafe", "latitude" to 48.11, "longitude" to 11.52), args(host.sent("onNavigationStarted").single()))

        // The test waits for requestTrafficData, then expects onRouteReceived to have been sent
        // exactly once already.
        host.waitFor("route") { host.sent("requestTrafficData").isNotEmpty() }
        val route = args(host.sent("onRouteReceived").single())
        @Suppress("UNCHECKED_CAST") val points = route["coordinates"] as List<List<Double>>
        // The route runs from the current position to the destination.
        assertEquals(listOf(listOf(48.1, 11.5), listOf(48.11, 11.52)), listOf(points.first(), points.last()))
        assertEquals(listOf("Cafe", "auto"), listOf(route["destinationName"], route["transportationMode"]))
        // The expected box is the position and the destination each widened by 0.01 degrees, e.g.
        // minLat 48.1 − 0.01 = 48.09 and maxLng 11.52 + 0.01 = 11.53. Doubles are rounded to six
        // places to absorb floating-point error.
        assertEquals(mapOf("minLat" to 48.09, "minLng" to 11.49, "maxLat" to 48.12, "maxLng" to 11.53, "routeCoordinates" to points),
            args(host.sent("requestTrafficData").single()).mapValues { (k, v) -> if (v is Double) Math.round(v * 1e6) / 1e6 else v })
        val info = host.tripInfo()
        // The trip info reports leg 1, the current position and the auto routing type.
        assertEquals(listOf(1, 48.1, 11.5, "auto"), listOf(info["legNumber"], info["latitude"], info["longitude"], info["routingType"]))
        // The instruction sent to Dart is the cue of the step the template shows.
        assertEquals(((host.template() as NavigationTemplate).navigationInfo as RoutingInfo).currentStep!!.cue.toString(), info["instruction"])

        host.tap("Alert")
        assertTrue(host.top is TrafficReportScreen)
        host.tap("Accident")
        args(host.sent("submitTrafficReport").single()).let {
            assertEquals("ACCIDENT", it["type"])
            // The 1e-5 tolerance allows the reported position to be moved slightly, as onto the
            // route.
            assertEquals(48.1, it["latitude"] as Double, 1e-5)
            assertEquals(11.5, it["longitude"] as Double, 1e-5)
            assertTrue(it["heading"] is Double)
        }

        // Driving the route past its turn changes the step; arriving stops the navigation.
        for (p in points.drop(1)) {
            host.at(p[0], p[1])
            host.advance(200)
        }
        val step = args(host.sent("onNavigationStepChanged").single())
        // Along the way the step changes exactly once, to step 1 of 3 with a destination maneuver.
        // Arriving sends onNavigationStopped without arguments.
        assertEquals(listOf(1, 3, "destination"), listOf(step["stepIndex"], step["totalSteps"], step["maneuverType"]))
        assertTrue(step["timestamp"] is Long)
        assertEquals(listOf(null), host.sent("onNavigationStopped").map { it.arguments })
    }

    /**
     * Each call leaves out some or all of its arguments, and the test checks the value the handler
     * falls back to.
     */
    @Test
    fun missingArgumentsTakeTheHandlersDefaults() = car { host ->
        host.call("updateMapCamera", mapOf("latitude" to 48.3, "longitude" to 11.7, "zoom" to 12.0, "bearing" to 90.0))
        host.call("updateMapCamera")
        host.map().cameraPosition.let {
            // A camera call with no arguments does not keep the previous camera. It moves to 0, 0
            // at zoom 15 with bearing 0.
            assertEquals(listOf(0.0, 0.0, 15.0, 0.0), listOf(it.target!!.latitude, it.target!!.longitude, it.zoom, it.bearing))
        }
        // A point without a (double) coordinate is kept with 0.0 there.
        host.call("showRoute", mapOf("routePoints" to listOf(mapOf("latitude" to 48.1, "longitude" to 11.5), mapOf("latitude" to 48.2))))
        assertEquals(listOf(listOf(48.1, 11.5), listOf(48.2, 0.0)), host.features("route-source").single().line())

        host.call("setMobileMode", mapOf("enabled" to true))
        // setMobileMode with no value turns mobile mode off.
        host.call("setMobileMode")
        assertTrue(host.template() is NavigationTemplate)

        host.call("showPoiAlert")
        // With no arguments, the alert is a generic point of interest at 0 m.
        assertEquals("Point of interest ahead in 0 meters.", tts.lastSpokenText)
        host.call("setAlertSettings", mapOf("fixedSpeedCameras" to false))
        host.call("setVoiceSettings", mapOf("voiceEnabled" to false, "language" to "de-DE"))
        host.call("setAlertSettings")
        host.call("setVoiceSettings")
        // Settings calls with no arguments restore the defaults: every alert category on, voice on
        // and the en-US language. That is why the speed camera below is spoken again.
        assertEquals("en-US", tts.currentLanguage.toLanguageTag())
        host.call("showPoiAlert", mapOf("type" to "speed_camera", "distanceMeters" to 50.0))
        assertEquals("Speed camera ahead in 50 meters.", tts.lastSpokenText)

        // Navigation: the default destination name; durationMillis wins over durationSeconds, and
        // updateNavigationContext reads only durationMillis.
        host.call("startNavigation")
        assertEquals("Navigate to Destination", host.tripInfo()["instruction"])
        // When both durations are sent, 2000 ms wins as 2.0 seconds over durationSeconds 50.0.
        // Missing text, distance and maneuver become "", 0.0 and "straight".
        host.call("updateNavigationData", mapOf("durationMillis" to 2000, "durationSeconds" to 50.0))
        assertEquals(listOf("", 0.0, 2.0, "straight"),
            host.tripInfo().let { listOf(it["instruction"], it["distanceMeters"], it["durationSeconds"], it["maneuverType"]) })
        host.call("updateNavigationData", mapOf("durationSeconds" to 50.0))
        assertEquals(50.0, host.tripInfo()["durationSeconds"])
        host.call("updateNavigationContext", mapOf("durationSeconds" to 50.0))
        // updateNavigationContext ignores durationSeconds, leaving 0.0.
        assertEquals(0.0, host.tripInfo()["durationSeconds"])
    }

    @Test
    fun trafficEntriesAreConvertedAndMalformedOnesSkipped() = car { host ->
        val pois = listOf(
            mapOf("id" to "a", "latitude" to 48, "longitude" to 11, "type" to "camera", "heading" to 90, "speedLimit" to 50.7),
            mapOf("latitude" to 48.1, "longitude" to 11.5, "type" to "camera"),
            mapOf("id" to "c", "latitude" to "48.1", "longitude" to 11.5, "type" to "camera"),
            mapOf("id" to "d", "latitude" to 48.1, "longitude" to 11.5))
        // Of the four POIs only "a" survives. The ones without an id, with a string latitude, or
        // without a type are dropped.
        assertEquals(true, host.call("showTrafficPOIs", mapOf("pois" to pois)).value)
        host.features("traffic-poi-source").single().let {
            // Integer coordinates 48 and 11 are accepted and read back as 48.0 and 11.0, and the
            // heading 90 reads back as 90.0.
            assertEquals(listOf(48.0, 11.0), it.point())
            assertEquals(listOf("a", 90.0, 50), listOf(it.getStringProperty("id"),
                it.getNumberProperty("heading").toDouble(), it.getNumberProperty("speedLimit").toInt()))
        }
        // No list, or an empty one, replies false and leaves the shown POIs.
        assertEquals(false, host.call("showTrafficPOIs").value)
        assertEquals(false, host.call("showTrafficPOIs", mapOf("pois" to emptyList<Any>())).value)
        assertEquals(1, host.features("traffic-poi-source").size)

        val events = listOf(
            mapOf("color" to "#000000"),
            mapOf("coordinates" to listOf(listOf(48.1, 11.5), listOf(48.2))),
            mapOf("coordinates" to listOf(listOf(48.1, 11.5), listOf(48.2), listOf(48.3, 11.7, 5.0)), "severity" to "Heavy"))
        // The first event has no coordinates and is dropped. In the second, dropping the one-value
        // point leaves a single point, too few for a line. The third keeps its two full points and
        // ignores the extra 5.0.
        assertEquals(true, host.call("showAllTrafficEvents", mapOf("trafficEvents" to events)).value)
        host.features("traffic-events-source").single().let {
            assertEquals(listOf(listOf(48.1, 11.5), listOf(48.3, 11.7)), it.line())
            // An event without a colour gets "#ef4444". "Heavy" with a capital H maps to UNKNOWN,
            // whereas "heavy" earlier gave HEAVY.
            assertEquals(listOf("#ef4444", "UNKNOWN"), listOf(it.getStringProperty("color"), it.getStringProperty("severity")))
        }
        // An empty event list replies false.
        assertEquals(false, host.call("showAllTrafficEvents", mapOf("trafficEvents" to emptyList<Any>())).value)
    }

    @Test
    fun trafficSegmentsWinOverTheLegacyRoute() = car { host ->
        host.at(48.1, 11.5)
        host.call("startNavigation", mapOf("destination" to "Cafe", "latitude" to 48.11, "longitude" to 11.52))
        // Waits for the route, so the template has a travel estimate whose colour the segments can
        // change.
        host.waitFor("route") { (host.template() as NavigationTemplate).destinationTravelEstimate != null }

        val segments = listOf(
            mapOf("coordinates" to listOf(listOf(48.1, 11.5), listOf(48.105, 11.5)), "color" to "#22c55e",
                "severity" to "freeFlow", "delaySeconds" to 100),
            mapOf("coordinates" to listOf(listOf(48.105, 11.5), listOf(48.11), listOf(48.11, 11.5)),
                "severity" to "blocked", "delaySeconds" to 90.9),
            mapOf("coordinates" to listOf(listOf(48.11, 11.5)), "delaySeconds" to -50))
        val legacy = listOf(mapOf("latitude" to 1.0, "longitude" to 2.0), mapOf("latitude" to 3.0, "longitude" to 4.0))
        val reply = host.call("showRouteWithTraffic",
            mapOf("trafficSegments" to segments, "routePoints" to legacy, "congestionLevels" to listOf(1)))
        // With segments present, the reply is true, and the legacy routePoints and
        // congestionLevels are ignored.
        assertEquals(true, reply.value)
        val drawn = host.features("route-source")
        val a = listOf(48.1, 11.5); val b = listOf(48.105, 11.5); val c = listOf(48.11, 11.5)
        // The one-value point in the second segment is dropped, leaving b to c. The third segment,
        // a single point, is not drawn.
        assertEquals(listOf(listOf(a, b), listOf(b, c)), drawn.map { it.line() })
        // The second segment has no colour and gets "#3b82f6". "freeFlow" becomes FREE_FLOW and
        // "blocked" becomes SEVERE.
        assertEquals(listOf("#22c55e", "#3b82f6"), drawn.map { it.getStringProperty("color") })
        assertEquals(listOf("FREE_FLOW", "SEVERE"), drawn.map { it.getStringProperty("severity") })
        args(host.sent("onRouteReceived").last()).let {
            // The route sent to Dart joins the drawn segments' points and keeps the shared point b
            // twice.
            assertEquals(listOf(a, b, b, c), it["coordinates"])
            assertEquals("Cafe", it["destinationName"])
        }
        // The positive delays add up (100 + 90) to more than three minutes: the remaining time turns red.
        assertEquals(CarColor.RED, (host.template() as NavigationTemplate).destinationTravelEstimate?.remainingTimeColor)
        // One to three minutes (100 s): yellow, as the host takes only standard colours there.
        host.call("showRouteWithTraffic", mapOf("trafficSegments" to segments.take(1)))
        assertEquals(CarColor.YELLOW, (host.template() as NavigationTemplate).destinationTravelEstimate?.remainingTimeColor)

        // An empty segment list falls back to routePoints and congestionLevels, which reply null.
        val fallback = host.call("showRouteWithTraffic", mapOf("trafficSegments" to emptyList<Any>(), "routePoints" to legacy))
        // The fallback replies as the legacy call does, with success and no value.
        assertEquals("success", fallback.kind)
        assertNull(fallback.value)
        assertEquals(listOf(listOf(1.0, 2.0), listOf(3.0, 4.0)), host.features("route-source").single().line())
    }
}
