/*
 * The car half's remaining jobs (issue [car screens]), reached from the car start the way a driver
 * (template actions, rows, alert actions) or the Dart side (channel calls) reaches them: hazard
 * reports, POI and traffic-POI alerts, speed alerts, voice, trip rewards, mobile mode and the
 * settings and updates from Flutter; then the rules they rest on.
 *
 * Two things play parts of the host here: HostAlerts records the alerts the app hands the car
 * host (the testing host drops them), and the test plays the TTS engine's init callback. The app's
 * package is instrumented so its System.currentTimeMillis (alert cooldowns) follows
 * CarHost.advance.
 */
package org.alvavik.alvavik

import android.speech.tts.TextToSpeech
import android.view.WindowManager
import androidx.car.app.AppManager
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.Action
import androidx.car.app.model.Alert
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Distance
import androidx.car.app.model.Row
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import java.util.Locale
import org.alvavik.alvavik.auto.NavigationScreen
import org.alvavik.alvavik.auto.TrafficReportScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Each test runs through screens, which builds a fresh CarHost with the map surface and a ready
 * TTS engine. Alerts are read from HostAlerts, speech from the TTS shadow and the map from its
 * GeoJSON sources. CarHost.advance moves the clock that cooldowns and timeouts read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarScreensTest.HostAlerts::class], instrumentedPackages = ["org.alvavik.alvavik.auto"])
class CarScreensTest {

    /** The car host's alert display: what AppManager.showAlert/dismissAlert hand over. */
    @Implements(AppManager::class)
    class HostAlerts {
        /**
         * Kept in a companion so every shadow instance and the test share one record. The lists
         * outlive a single test, hence clearAlerts before each test.
         */
        companion object {
            val shown = mutableListOf<Alert>()
            val dismissed = mutableListOf<Int>()
        }
        /**
         * The shadow replaces the real methods, so an alert is only recorded, in the order handed
         * over. An update to a shown alert arrives as another entry with the same id.
         */
        @Implementation fun showAlert(alert: Alert) { shown += alert }
        @Implementation fun dismissAlert(id: Int) { dismissed += id }
    }

    private lateinit var tts: ShadowTextToSpeech
    /**
     * Every text spoken by this engine, oldest first.
     */
    private val spoken get() = tts.spokenTextList
    /**
     * Each alert rendered as "title | subtitle", for comparing as one string.
     */
    private val alerts get() = HostAlerts.shown.map { "${it.title} | ${it.subtitle}" }

    @Before
    fun clearAlerts() { HostAlerts.shown.clear(); HostAlerts.dismissed.clear() }

    /** The car start with a surface (map loaded) and a ready TTS engine, run through [body]. */
    private fun screens(body: (CarHost) -> Unit) = CarHost().use { h ->
        h.giveSurface()
        tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        body(h)
    }

    /**
     * The longitude defaults to LNG, and speedMps is the value the speed warnings read.
     */
    private fun CarHost.at(lat: Double, lng: Double = LNG, speedMps: Double = 0.0) =
        call("updateCurrentLocation", mapOf("latitude" to lat, "longitude" to lng, "speedMps" to speedMps))

    /** From a fix at the start, Flutter starts navigation to DEST; the routing stand-in answers. */
    private fun CarHost.navigate() {
        // The position comes first, so the route can be requested from it. The wait ends when the
        // cue is no longer the one built from the destination name, which marks the routed steps
        // as arrived.
        at(LAT)
        call("startNavigation", mapOf("destination" to "Dest", "latitude" to 51.46, "longitude" to 5.48))
        waitFor("route") { info().currentStep!!.cue.toString() != "Navigate to Dest" }
    }

    /** Navigation started from Flutter with no fix and no route: the navigation template only. */
    private fun CarHost.navigateWithoutRoute() =
        call("startNavigation", mapOf("destination" to "Dest", "latitude" to 51.46, "longitude" to 5.48))

    private fun CarHost.nav() = template() as NavigationTemplate
    private fun CarHost.info() = nav().navigationInfo as RoutingInfo
    /**
     * first throws when the strip has no action with the title, for instance "Unmute" before Mute
     * was tapped.
     */
    private fun CarHost.action(title: String) = nav().actionStrip!!.actions.first { it.title.toString() == title }
    /**
     * Sends an empty name and, when no limit is given, a null speedLimit in the map.
     */
    private fun CarHost.poiAlert(type: String, meters: Double, speedLimit: Int? = null) =
        call("showPoiAlert", mapOf("type" to type, "name" to "", "distanceMeters" to meters, "speedLimit" to speedLimit))

    /**
     * OnDoneCallback's methods have defaults, so an empty object serves. idle() then runs the
     * click's work.
     */
    private fun CarHost.click(action: Action) { action.onClickDelegate!!.sendClick(object : OnDoneCallback {}); idle() }
    private fun CarHost.click(row: Row) { row.onClickDelegate!!.sendClick(object : OnDoneCallback {}); idle() }

    /**
     * Takes the last MapView added to the car context's WindowManager. idle() lets getMapAsync
     * deliver the map before it is read.
     */
    private fun CarHost.map(): MapLibreMap {
        val wm = shadowOf(carContext.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
        var map: MapLibreMap? = null
        wm.views.filterIsInstance<MapView>().last().getMapAsync { map = it }
        idle()
        return map!!
    }
    private fun CarHost.features(source: String): List<Feature> =
        (map().style!!.getSource(source) as GeoJsonSource).querySourceFeatures(null)

    /**
     * Renders a Distance as "value/unit", where the unit is the number of a Distance.UNIT_
     * constant, so expectations are built from those constants.
     */
    private fun Distance.text() = "$displayDistance/${displayUnit}"

    @Test
    fun hazardReportFromTheAlertActionSendsSnappedPositionAndMarksTheMap() = screens { h ->
        h.navigate()
        h.at(51.452, 5.4701) // about 7 m east of the route's first leg (along longitude 5.47)
        h.click(h.action("Alert"))
        val report = h.top as TrafficReportScreen
        val rows = (report.onGetTemplate() as ListTemplate).singleList!!.items.map { it as Row }
        // The report screen lists six types in this order, so index 1 is Accident.
        assertEquals(listOf("Speed Camera", "Accident", "Hazard", "Heavy Traffic", "Roadwork", "Weather Hazard"),
            rows.map { it.title.toString() })

        h.click(rows[1])
        val sent = h.sent("submitTrafficReport").single()
        assertEquals("ACCIDENT", sent.argument<String>("type"))
        // The position 7 m east of the leg is reported at the leg's longitude, while the latitude
        // stays 51.452, because the leg runs north–south.
        assertEquals(LNG, sent.argument<Double>("longitude")!!, 1e-6) // snapped onto the route
        assertEquals(51.452, sent.argument<Double>("latitude")!!, 1e-5)
        // The heading is given in degrees within 0..360.
        assertTrue(sent.argument<Double>("heading")!! in 0.0..360.0)
        val poi = h.features("traffic-poi-source").single()
        assertEquals("accident", poi.getStringProperty("icon"))
        // The report is also drawn as a traffic POI with the accident icon and marked
        // user-reported.
        assertTrue(poi.getBooleanProperty("user-reported"))
        assertEquals(LNG, (poi.geometry() as Point).longitude(), 1e-6)
        // After the report, the navigation screen is on top again.
        assertSame("the report screen returns to the map", h.screen, h.top)
    }

    @Test
    fun poiAlertFromFlutterIsShownAndSpokenOncePerCooldownAndType() = screens { h ->
        assertEquals("success", h.poiAlert("speed_camera", 400.0, 50).kind)
        // The subtitle joins distance and limit with a bullet. The spoken text reads the units out
        // in full.
        assertEquals(listOf("Speed Camera | 400 m • Limit 50 km/h"), alerts)
        assertEquals("Speed camera ahead in 400 meters. Speed limit 50 kilometers per hour.", tts.lastSpokenText)

        h.poiAlert("speed_camera", 300.0, 50) // same type within 5 s
        h.poiAlert("accident", 300.0)         // another type is not held back
        // Only two alerts are shown. The second speed camera fell inside its type's cooldown, but
        // the accident did not.
        assertEquals(listOf("Speed Camera", "Traffic Accident"), HostAlerts.shown.map { it.title.toString() })
        // Exactly 5 s later, both types may alert again.
        h.advance(5_000)
        h.poiAlert("accident", 200.0)
        h.poiAlert("speed_camera", 100.0, 50)
        assertEquals(listOf("Traffic Accident | 200 m", "Speed Camera | 100 m • Limit 50 km/h"), alerts.drop(2))
        assertEquals("Speed camera ahead in 100 meters. Speed limit 50 kilometers per hour.", tts.lastSpokenText)

        // With roadAccidents off, the accident is neither shown nor spoken after the cooldown, so
        // both counts stay at 4.
        h.call("setAlertSettings", mapOf("roadAccidents" to false))
        h.advance(5_000)
        h.poiAlert("accident", 200.0)
        assertEquals(4, HostAlerts.shown.size)
        assertEquals(4, spoken.size)
    }

    @Test
    fun trafficPoisAheadOnTheRouteRaiseOneLiveAlertUntilPassed() = screens { h ->
        h.navigate()
        // The position lies on the route, south of the camera.
        h.at(51.4505)
        val pois = listOf(
            mapOf("id" to "far", "latitude" to 51.45, "longitude" to 5.50, "type" to "accident"), // 2 km off the route
            mapOf("id" to "cam", "latitude" to 51.4515, "longitude" to LNG, "type" to "speed_camera", "speedLimit" to 50))
        assertEquals(true, h.call("showTrafficPOIs", mapOf("pois" to pois)).value)
        // Both POIs are drawn, including the one off the route.
        assertEquals(setOf("far", "cam"), h.features("traffic-poi-source").map { it.getStringProperty("id") }.toSet())

        h.at(51.4506) // the camera lies 100 m ahead along the route
        val first = HostAlerts.shown.single()
        assertEquals("Speed Camera", first.title.toString())
        // 51.4515 − 51.4506 = 0.0009° of latitude, about 100 m, with 2 m allowed either way. The
        // far POI raises no alert, since only one is shown.
        assertEquals(100.0, meters(first), 2.0)
        assertTrue(first.subtitle.toString().endsWith(" m • Limit 50 km/h"))
        // This alert speaks "Speed Camera ahead in …" with a capital C, unlike the phrasing of the
        // alert Flutter sends.
        assertEquals(1, spoken.count { it.startsWith("Speed Camera ahead in ") })

        // 2.1 s pass before the nearer position, which then updates the shown alert.
        h.advance(2_100)
        h.at(51.4509) // nearer: the same alert, a new distance, nothing spoken
        val update = HostAlerts.shown.last()
        assertEquals(2, HostAlerts.shown.size)
        assertEquals(first.id, update.id)
        // 51.4515 − 51.4509 = 0.0006°, about 66.7 m. The same id marks this as an update, and
        // nothing new is spoken.
        assertEquals(66.7, meters(update), 2.0)
        assertEquals(1, spoken.count { it.startsWith("Speed Camera ahead in ") })

        // At 0.0003°, about 33 m, the camera is within 50 m, so the alert is dismissed by its id.
        h.at(51.4512) // within 50 m: passed
        assertEquals(listOf(first.id), HostAlerts.dismissed)
        h.call("showTrafficPOIs", mapOf("pois" to pois.drop(1))) // Flutter sends it again
        h.at(51.4513)
        assertEquals("an alerted POI does not alert again", 2, HostAlerts.shown.size)

        assertEquals(true, h.call("clearTrafficPOIs").value)
        assertTrue(h.features("traffic-poi-source").isEmpty())
        // An empty list replies false.
        assertEquals(false, h.call("showTrafficPOIs", mapOf("pois" to emptyList<Any>())).value)
    }

    /**
     * Parses the number before " m" in the subtitle, so it works for metric subtitles only.
     */
    private fun meters(alert: Alert) = alert.subtitle.toString().substringBefore(" m").toDouble()

    @Test
    fun speedOverLimitAndToleranceWarnsOncePerCooldownUnlessMuted() = screens { h ->
        h.navigate() // the routing stand-in's roads carry a 50 km/h limit; the tolerance is 30 km/h
        val warnings = { spoken.filter { it.startsWith("Warning: Speed limit exceeded") } }
        // 22 m/s × 3.6 = 79.2 km/h, which is below 50 + 30 = 80.
        h.at(51.4502, speedMps = 22.0) // 79.2 km/h: within the tolerance
        h.at(51.4504, speedMps = 22.0)
        assertEquals(emptyList<String>(), warnings())
        h.at(51.4506, speedMps = 25.0) // 90 km/h
        // 25 m/s is 90 km/h, over 80. The warning names the excess over the limit itself: 90 − 50
        // = 40.
        assertEquals(listOf("Warning: Speed limit exceeded by 40 kilometers per hour"), warnings())
        h.at(51.4508, speedMps = 25.0)
        h.advance(4_900)
        h.at(51.4510, speedMps = 25.0)
        // The position 4.9 s after the warning stays silent. 100 ms more reaches 5 s, and the
        // position after that warns again.
        assertEquals(1, warnings().size)
        h.advance(100)
        h.at(51.4512, speedMps = 25.0)
        assertEquals(2, warnings().size)

        // While muted, the warning is not spoken even after the cooldown.
        h.click(h.action("Mute"))
        h.advance(5_000)
        h.at(51.4514, speedMps = 25.0)
        assertEquals(2, warnings().size)
        h.click(h.action("Unmute"))
        h.at(51.4516, speedMps = 20.0) // back under: the next excess warns at once
        h.call("setDistanceUnit", mapOf("useMiles" to true))
        h.at(51.4518, speedMps = 27.0) // 97.2 km/h = 60 mph against 50 km/h = 31 mph
        assertEquals("Warning: Speed limit exceeded by 29 miles per hour", warnings().last())
    }

    @Test
    fun muteUnmuteAndFlutterVoiceSettingsDecideWhatIsSpoken() = screens { h ->
        h.navigateWithoutRoute()
        h.click(h.action("Mute"))
        // Mute stops the engine at once.
        assertTrue(tts.isStopped)
        h.poiAlert("police", 300.0)
        assertEquals(1, HostAlerts.shown.size)
        // A muted alert is still shown, just not spoken.
        assertEquals(emptyList<String>(), spoken)
        h.click(h.action("Unmute"))
        // Unmuting speaks a confirmation.
        assertEquals(listOf("Voice guidance enabled"), spoken)

        h.call("setVoiceSettings", mapOf("voiceEnabled" to false, "language" to "de-DE"))
        // Flutter's language tag sets the engine's locale even while voice is off, and the
        // accident alert below is not spoken.
        assertEquals(Locale.GERMANY, tts.currentLanguage)
        h.poiAlert("accident", 300.0)
        assertEquals(1, spoken.size)
        h.call("setVoiceSettings", mapOf("voiceEnabled" to true, "language" to "en-GB"))
        assertEquals(Locale.UK, tts.currentLanguage)
        h.poiAlert("hazard", 300.0)
        // With voice back on and en-GB set, the hazard alert is spoken with a "Caution." prefix.
        assertEquals("Caution. Hazard ahead in 300 meters.", spoken.last())
    }

    @Test
    fun tripRewardsShowUntilContinueOrTimeout() = screens { h ->
        val rewards = mapOf("totalXp" to 140.0, "xpEarned" to 12.9, "vaultEarnings" to 3.456, "totalSptEarnings" to 0.5)
        assertEquals(true, h.call("showTripRewards", rewards).value)
        val shown = h.template() as MessageTemplate
        assertEquals("Trip Rewards", shown.title.toString())
        // totalXp 140 does not appear. The message shows 12.9 as +12 and rounds 3.456 to 3.46.
        assertEquals("Level UP: +12 | Vault: 3.46\nSPT: 0.50", shown.message.toString())
        // Continue returns to the navigation template before the timeout.
        h.click(shown.actions.single { it.title.toString() == "Continue" })
        assertTrue(h.template() is NavigationTemplate)

        h.call("showTripRewards", rewards)
        h.advance(9_900)
        // The rewards stay for just under 10 s and are gone once 10 s have passed.
        assertTrue(h.template() is MessageTemplate)
        h.advance(100)
        assertTrue(h.template() is NavigationTemplate)

        val missing = h.call("showTripRewards", rewards - "vaultEarnings")
        assertEquals("error" to "MISSING_VAULT_EARNINGS", missing.kind to missing.code)
        assertEquals("INVALID_ARGUMENTS", h.call("showTripRewards", listOf(1.0)).code)
        // Neither error brings up the rewards template.
        assertTrue(h.template() is NavigationTemplate)
    }

    @Test
    fun mobileModeShowsThePhoneTemplateUntilUseOnCar() = screens { h ->
        val connected = h.sent("onAndroidAutoConnected").size
        assertEquals(true, h.call("setMobileMode", mapOf("enabled" to true)).value)
        val phone = h.template() as MessageTemplate
        assertEquals("Viewing on Phone", phone.title.toString())
        h.click(phone.actions.single { it.title.toString() == "Use on Car" })
        // Use on Car tells Dart again that the car is connected and returns to the navigation
        // template.
        assertEquals(connected + 1, h.sent("onAndroidAutoConnected").size)
        assertTrue(h.template() is NavigationTemplate)
        h.call("setMobileMode", mapOf("enabled" to true))
        h.call("setMobileMode") // no value: off
        assertTrue(h.template() is NavigationTemplate)
    }

    @Test
    fun distanceUnitSwitchesShownAndSpokenDistances() = screens { h ->
        h.navigateWithoutRoute()
        h.call("setDistanceUnit", mapOf("useMiles" to true))
        h.call("updateNavigationContext", mapOf("stepText" to "Turn left", "distanceMeters" to 300.0, "maneuverType" to "left"))
        // 300 m shows as 984 feet (300 × 3.28084 = 984.25, whole feet).
        assertEquals("984.0/${Distance.UNIT_FEET}", h.info().currentDistance!!.text())
        h.poiAlert("accident", 400.0)
        // 400 m is 0.2485 mi, shown and spoken as 0.2 miles.
        assertEquals("Traffic Accident | 0.2 mi", alerts.last())
        assertEquals("Traffic accident reported ahead in 0.2 miles.", spoken.last())

        h.call("setDistanceUnit", mapOf("useMiles" to false))
        h.call("updateNavigationContext", mapOf("stepText" to "Turn left", "distanceMeters" to 300.0, "maneuverType" to "left"))
        // Back in metric, the same step shows 300 m.
        assertEquals("300.0/${Distance.UNIT_METERS}", h.info().currentDistance!!.text())
        h.poiAlert("police", 400.0)
        assertEquals("Police Reported | 400 m", alerts.last())
        assertEquals("Police reported ahead in 400 meters.", spoken.last())
    }

    @Test
    fun distancesAreFormattedInBothUnitSystems() = screens { h ->
        h.navigateWithoutRoute()
        // metres -> (alert subtitle, spoken distance, step distance), kilometres then miles
        val metric = mapOf(85.7 to Triple("85 m", "85 meters", "85.0/${Distance.UNIT_METERS}"),
            347.0 to Triple("347 m", "300 meters", "347.0/${Distance.UNIT_METERS}"),
            1499.9 to Triple("1.5 km", "1.5 kilometers", "1499.0/${Distance.UNIT_METERS}"),
            2460.0 to Triple("2.5 km", "2.5 kilometers", "2.4/${Distance.UNIT_KILOMETERS}"),
            12345.0 to Triple("12 km", "12 kilometers", "12.3/${Distance.UNIT_KILOMETERS}"))
        // Both tables follow from the code as these numbers show. 120 m is 393.7 ft, shown as 393.
        // 400 m is 0.2485 mi for the alert but 1312 ft for the step. 20000 m is 12.43 mi: 12 in
        // the alert and 12.4 in the step. In metric, the step still shows 1499.9 m as 1499 metres
        // while the alert already says 1.5 km.
        val imperial = mapOf(120.0 to Triple("393 ft", "393 feet", "393.0/${Distance.UNIT_FEET}"),
            400.0 to Triple("0.2 mi", "0.2 miles", "1312.0/${Distance.UNIT_FEET}"),
            1000.0 to Triple("0.6 mi", "0.6 miles", "0.6/${Distance.UNIT_MILES}"),
            20000.0 to Triple("12 mi", "12 miles", "12.4/${Distance.UNIT_MILES}"))
        // Each unit system is set once, and then every distance in its table is checked.
        for ((miles, cases) in listOf(false to metric, true to imperial)) {
            h.call("setDistanceUnit", mapOf("useMiles" to miles))
            for ((m, want) in cases) {
                // 5 s per case let the police alert's cooldown pass. Otherwise the alert would be
                // held back, and alerts.last() would still be the previous case's.
                h.advance(5_000)
                h.poiAlert("police", m)
                h.call("updateNavigationContext", mapOf("stepText" to "Go", "distanceMeters" to m))
                // The failure message is the distance, so a failing case names itself.
                assertEquals("$m", Triple(alerts.last().substringAfter("| "),
                    spoken.last().removePrefix("Police reported ahead in ").removeSuffix("."),
                    h.info().currentDistance!!.text()), want)
            }
        }
    }

    @Test
    fun alertSettingsTurnEachCategoryOnOrOff() = screens { h ->
        val categories = listOf("mobileSpeedCameras", "fixedSpeedCameras", "roadAccidents", "hazards", "badWeather")
        val types = listOf("mobile_camera", "speed_camera", "camera", "speed bump", "accident", "accident hazard",
            "weather_hazard", "hazard", "danger", "construction", "road_closure", "police")
        val blocked = categories.associateWith { off ->
            h.call("setAlertSettings", categories.associateWith { it != off })
            types.filter { type ->
                h.advance(5_000)
                val before = HostAlerts.shown.size
                h.poiAlert(type, 500.0)
                HostAlerts.shown.size == before
            }
        }
        // "camera" and "speed bump" count as fixed cameras, "accident hazard" counts as an
        // accident, and "police" belongs to no category.
        assertEquals(mapOf("mobileSpeedCameras" to listOf("mobile_camera"),
            "fixedSpeedCameras" to listOf("speed_camera", "camera", "speed bump"),
            "roadAccidents" to listOf("accident", "accident hazard"),
            "hazards" to listOf("hazard", "danger", "construction", "road_closure"),
            "badWeather" to listOf("weather_hazard")), blocked)
        h.call("setAlertSettings") // every category back on
        h.advance(5_000)
        h.poiAlert("mobile_camera", 500.0)
        // mobile_camera is shown with the generic title "Point of Interest".
        assertEquals("Point of Interest | 500 m", alerts.last())
    }

    @Test
    fun flutterUpdatesChangeWhatTheScreenShows() = screens { h ->
        h.navigateWithoutRoute()
        h.call("updateNavigationData", mapOf("stepText" to "Turn right onto Main St", "distanceMeters" to 250.0,
            "durationMillis" to 90_500, "maneuverType" to "right"))
        var step = h.info().currentStep!!
        assertEquals("Turn right onto Main St", step.cue.toString())
        // "right" maps to a normal right turn with the ic_nav_right icon.
        assertEquals(Maneuver.TYPE_TURN_NORMAL_RIGHT, step.maneuver!!.type)
        assertEquals(R.drawable.ic_nav_right, step.maneuver!!.icon!!.icon!!.resId)
        assertEquals("250.0/${Distance.UNIT_METERS}", h.info().currentDistance!!.text())
        // The trip sent to the host carries 90500 ms as 90 s.
        assertEquals(90L, h.navigationManager.tripsSent.last().stepTravelEstimates[0].remainingTimeSeconds)

        h.call("updateNavigationContext", mapOf("stepText" to "Arrive", "distanceMeters" to 40.0,
            "durationMillis" to 2_500, "maneuverType" to "destination"))
        step = h.info().currentStep!!
        assertEquals("Arrive", step.cue.toString())
        assertEquals(Maneuver.TYPE_DESTINATION, step.maneuver!!.type)
        assertEquals(R.drawable.ic_nav_destination, step.maneuver!!.icon!!.icon!!.resId)
        // 2500 ms likewise becomes 2 s.
        assertEquals(2L, h.navigationManager.tripsSent.last().stepTravelEstimates[0].remainingTimeSeconds)
        // Stopping puts the screen back in browsing, where the camera call and position below take
        // effect.
        h.call("stopNavigation")

        h.call("updateMapCamera", mapOf("latitude" to 48.1, "longitude" to 11.5, "zoom" to 12.0, "bearing" to 45.0))
        val camera = h.map().cameraPosition
        assertEquals(listOf(48.1, 11.5, 12.0, 45.0), listOf(camera.target!!.latitude, camera.target!!.longitude, camera.zoom, camera.bearing))

        h.at(48.2, 11.6) // browsing: the marker moves and the map follows
        assertEquals(Point.fromLngLat(11.6, 48.2), h.features("user-location-source").single().geometry())
        assertEquals(48.2, h.map().cameraPosition.target!!.latitude, 1e-9)

        val points = listOf(mapOf("latitude" to 48.2, "longitude" to 11.6), mapOf("latitude" to 48.3, "longitude" to 11.7))
        h.call("showRoute", mapOf("routePoints" to points))
        // Geometry is built longitude first, so the route sent as latitude/longitude maps lies at
        // (11.6, 48.2) and (11.7, 48.3).
        assertEquals(LineString.fromLngLats(listOf(Point.fromLngLat(11.6, 48.2), Point.fromLngLat(11.7, 48.3))),
            h.features("route-source").single().geometry())
    }

    @Test
    fun maneuverTypesIconsAndVoiceTurnTextFollowTheirTables() = screens { h ->
        fun call(name: String, arg: Any): Any = NavigationScreen::class.java.declaredMethods
            .first { it.name == name }.apply { isAccessible = true }.invoke(h.screen, arg)!!
        val types = mapOf("depart" to Maneuver.TYPE_DEPART, "Keep_Left" to Maneuver.TYPE_KEEP_LEFT,
            "bear right" to Maneuver.TYPE_TURN_SLIGHT_RIGHT, "turn left" to Maneuver.TYPE_TURN_NORMAL_LEFT,
            "sharp right" to Maneuver.TYPE_TURN_SHARP_RIGHT, "u-turn" to Maneuver.TYPE_U_TURN_LEFT,
            "uturn right" to Maneuver.TYPE_U_TURN_RIGHT, "ramp left" to Maneuver.TYPE_ON_RAMP_SLIGHT_LEFT,
            "exit left" to Maneuver.TYPE_OFF_RAMP_SLIGHT_LEFT, "exit" to Maneuver.TYPE_OFF_RAMP_SLIGHT_RIGHT,
            "fork right" to Maneuver.TYPE_FORK_RIGHT, "merge" to Maneuver.TYPE_MERGE_SIDE_UNSPECIFIED,
            "roundabout" to Maneuver.TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW, "fork" to Maneuver.TYPE_STRAIGHT,
            "ferry" to Maneuver.TYPE_FERRY_BOAT, "destination right" to Maneuver.TYPE_DESTINATION_RIGHT,
            "exit roundabout" to Maneuver.TYPE_ROUNDABOUT_EXIT_CW, "name change" to Maneuver.TYPE_STRAIGHT)
        // "Keep_Left", "u-turn" and "uturn right" all resolve. A bare "exit" gives the right-hand
        // off-ramp, while a bare "fork" and "name change" give straight.
        assertEquals(types, types.mapValues { call("mapManeuverType", it.key) })

        // Resource ids are read from R.drawable by field name, so a missing icon name fails before
        // anything is compared.
        val d = R.drawable::class.java
        // Keys are raw maneuver type numbers, and several numbers share one icon.
        val icons = mapOf(1 to "depart", 3 to "slight_left", 14 to "slight_right", 15 to "left", 8 to "right",
            17 to "sharp_left", 10 to "sharp_right", 11 to "uturn_left", 20 to "uturn_right", 23 to "exit_left",
            22 to "exit_right", 25 to "merge_left", 28 to "merge_right", 29 to "merge", 32 to "roundabout",
            44 to "roundabout", 36 to "straight", 48 to "straight", 41 to "destination", 2 to "straight")
            .mapValues { d.getField("ic_nav_${it.value}").getInt(null) }
        assertEquals(icons, icons.mapValues { call("getManeuverIconResource", it.key) })

        val voice = mapOf("Turn Left" to "turn left", "slightright" to "bear right", "sharp left" to "turn sharp left",
            "straight" to "continue straight", "uturn left" to "make a U-turn", "merge right" to "merge",
            "exit left" to "take the exit", "ramp" to "take the ramp", "fork left" to "keep left at the fork",
            "stay right" to "keep right", "enter roundabout" to "enter the roundabout",
            "exit roundabout" to "exit the roundabout", "destination" to "arrive at your destination",
            "name change" to "continue")
        // Voice text is lower case and phrased for speech, and "name change" gives plain
        // "continue".
        assertEquals(voice, voice.mapValues { call("getTurnTextForVoice", it.key) })
    }

    private companion object {
        /**
         * navigate() starts from this point, and at() defaults to LNG.
         */
        const val LAT = 51.45
        const val LNG = 5.47
    }
}
