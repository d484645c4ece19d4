/*
 * Issue 7's jobs through the started app with the loopback routing stand-in: a destination gets a route
 * with alternates and navigation starts; turn-by-turn along it until arrival; rerouting off the route;
 * navigation started from Flutter; the three ways to stop; the host's auto-drive. The stand-in routes
 * along the meridian first, then the parallel: from START the route runs south and turns left at CORNER
 * onto the parallel of DEST.
 */
package org.alvavik.alvavik

import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import android.view.WindowManagerImpl
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.Distance
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.serialization.Bundleable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Each test opens its own car session, drives it with locate, drive and navigate, and reads its
 * results from three places. These are the requests recorded by the loopback routing server, the
 * Dart calls in host.sent, and the car template or the map style.
 */
@RunWith(RobolectricTestRunner::class)
class RoutingTest {
    /**
     * Pairs are latitude first, then longitude. START to CORNER runs 0.01° south along longitude
     * 5.46, which is 0.01 × 111195 ≈ 1112 m. CORNER to DEST runs 0.02° east along latitude 51.45,
     * which is about 1386 m, since cos(51.45°) ≈ 0.623.
     */
    private val START = 51.46 to 5.46
    private val CORNER = 51.45 to 5.46
    private val DEST = 51.45 to 5.48
    /**
     * Road names in the cues carry the road's coordinate to four decimals, as the expected cues
     * throughout these tests show.
     */
    private val LEFT_ROAD = "Parallel Street 51.4500"

    /**
     * use closes the CarHost after the block, even when an assertion throws, so each test starts
     * with a new host and session.
     */
    private fun carSession(block: (CarHost) -> Unit) = CarHost().use(block)

    /** Flutter reports the phone's position. */
    private fun CarHost.locate(p: Pair<Double, Double>) =
        call("updateCurrentLocation", mapOf("latitude" to p.first, "longitude" to p.second, "speedMps" to 10.0))

    /** The host hands on a geo: intent with a name, and the route arrives. */
    private fun CarHost.navigate(to: Pair<Double, Double> = DEST) {
        // Counts the routes already received, so the wait below ends only on a route produced by
        // this intent. This matters when one test navigates several times.
        val routes = sent("onRouteReceived").size
        // A geo: URI with non-zero coordinates and a q name starts navigation straight to that
        // point under that name, not a search.
        session.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${to.first},${to.second}?q=Cafe")))
        waitFor("route") { sent("onRouteReceived").size > routes }
    }

    /** The map stand-in's style, reached through the view the container puts in a window. */
    private fun CarHost.style(): Style {
        // The map view is not part of the template; the container adds it to a window. The last
        // MapView among the shadow window manager's views is therefore taken as the current one.
        val wm = carContext.getSystemService(WindowManager::class.java) as WindowManagerImpl
        val view = Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<MapView>().last()
        var style: Style? = null
        view.getMapAsync { style = it.style }
        // The map callback may be posted rather than run at once, so pending work is run before
        // the style is read. The !! fails the test if the callback never ran.
        idle()
        return style!!
    }

    /**
     * querySourceFeatures(null) returns every feature in the GeoJSON source with no filter. The !!
     * fails the test when the source does not exist.
     */
    private fun Style.features(id: String) = getSourceAs<GeoJsonSource>(id)!!.querySourceFeatures(null)

    /**
     * Flat-earth distance: the longitude difference is scaled by cos(latitude), then degrees
     * become metres at 111195 m per degree. For example, 0.004° of latitude is about 445 m.
     */
    private fun metres(a: Pair<Double, Double>, b: Point) =
        hypot(a.first - b.latitude(), (a.second - b.longitude()) * cos(Math.toRadians(a.first))) * 111_195.0

    /** Flutter reports a position, and the map's marker catches up with it (its animation runs on). */
    private fun CarHost.drive(p: Pair<Double, Double>) {
        locate(p)
        // The style is fetched once, before waiting, because each style() call runs the looper.
        // The wait then polls until the single user-location feature lies within 20 m, since the
        // marker animates toward the reported point rather than jumping to it.
        val style = style()
        waitFor("marker near $p") {
            (style.features("user-location-source").singleOrNull()?.geometry() as Point?)?.let { metres(p, it) < 20 } == true
        }
    }

    /**
     * Returns null when the template has no navigation info, which is what the arrival and stop
     * checks expect.
     */
    private fun CarHost.routingInfo() = (template() as NavigationTemplate).navigationInfo as RoutingInfo?

    private fun CarHost.request(index: Int) = JSONObject(routing.requests[index])

    /**
     * Finds the action-strip button by its title and fires its click through the delegate, as a
     * car host would. The callback ignores both success and failure, and idle lets the work the
     * click queued run.
     */
    private fun CarHost.click(title: String) {
        (template() as NavigationTemplate).actionStrip!!.actions.first { it.title?.toString() == title }
            .onClickDelegate!!.sendClick(object : OnDoneCallback {
                override fun onSuccess(response: Bundleable?) {}
                override fun onFailure(response: Bundleable) {}
            })
        idle()
    }

    /**
     * Returns the coordinates of the latest route sent to Dart, each as a [lat, lon] list.
     */
    private fun CarHost.mainRoute() = (sent("onRouteReceived").last().arguments as Map<*, *>)["coordinates"] as List<*>

    @Test
    fun destinationGetsRouteWithAlternatesAndNavigationStarts() {
        carSession { host ->
            host.giveSurface()
            host.locate(START)
            host.navigate()

            // Index 0 is the request for this navigate call. Its origin is START because the
            // location was reported before the intent arrived.
            val req = host.request(0)
            assertEquals(2, req.getInt("alternates"))
            assertEquals("auto", req.getString("costing"))
            assertEquals("kilometers", req.getJSONObject("directions_options").getString("units"))
            val locs = req.getJSONArray("locations")
            assertEquals(START.first, locs.getJSONObject(0).getDouble("lat"), 1e-9)
            assertEquals(DEST.second, locs.getJSONObject(1).getDouble("lon"), 1e-9)

            assertEquals(1, host.navigationManager.navigationStartedCount)
            assertEquals("Cafe", (host.sent("onNavigationStarted").single().arguments as Map<*, *>)["destination"])
            val route = host.sent("onRouteReceived").single().arguments as Map<*, *>
            val coords = route["coordinates"] as List<*>
            assertEquals(listOf(START.first, START.second), coords.first())
            assertTrue(listOf(CORNER.first, CORNER.second) in coords)
            assertEquals(listOf(DEST.first, DEST.second), coords.last())
            assertEquals("auto", route["transportationMode"])
            val traffic = host.sent("requestTrafficData").single().arguments as Map<*, *>
            // The traffic box pads the route's extent by 0.01°. DEST is the route's south-east
            // corner, so the southern edge is DEST's latitude minus 0.01 and the eastern edge is
            // DEST's longitude plus 0.01.
            assertEquals(DEST.first - 0.01, traffic["minLat"] as Double, 1e-9)
            assertEquals(DEST.second + 0.01, traffic["maxLng"] as Double, 1e-9)
            assertEquals(coords, traffic["routeCoordinates"])

            // Drawn: the main route, two alternates, and a travel-time badge on each of the three.
            val style = host.style()
            // The drawn line has exactly as many points as the coordinates sent to Dart, so the
            // map and Flutter hold the same route.
            assertEquals(coords.size, (style.features("route-source").single().geometry() as LineString).coordinates().size)
            for (i in 0..1) assertTrue(style.features("alt-route-source-$i").single().geometry() is LineString)
            assertEquals(listOf("2m", "2m", "2m"), (0..2).map { style.features("time-marker-source-$it").single().getStringProperty("label") })

            // The guidance shows the road it starts on and the turn that comes.
            val step = host.routingInfo()!!.currentStep!!
            assertEquals("Meridian Road 5.4600", step.cue.toString())
            assertEquals(Maneuver.TYPE_TURN_NORMAL_LEFT, step.maneuver!!.type)
        }
    }

    @Test
    fun locationUpdatesMoveThroughTheManeuversUntilArrival() {
        carSession { host ->
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // Reports the shadow TTS engine as initialised before any speech is expected.
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            host.giveSurface()
            host.drive(START)
            host.navigate()
            // The start announcement is the only phrase so far. Later drives append to this list,
            // so each equality check also proves nothing extra was said.
            val spoken = mutableListOf("Starting navigation to Cafe")
            assertEquals(spoken, tts.spokenTextList)

            // 445 m down the first road: the left turn is 667 m ahead, the destination 2054 m.
            host.drive(51.456 to 5.46)
            var info = host.routingInfo()!!
            assertEquals("Turn left onto $LEFT_ROAD.", info.currentStep!!.cue.toString())
            assertEquals(LEFT_ROAD, info.currentStep!!.road.toString())
            assertEquals(R.drawable.ic_nav_left, info.currentStep!!.maneuver!!.icon!!.icon!!.resId)
            // 667 m is the 0.006° of latitude from 51.456 down to CORNER: 0.006 × 111195 ≈ 667.
            assertEquals(Distance.create(667.0, Distance.UNIT_METERS), info.currentDistance)
            val estimate = (host.template() as NavigationTemplate).destinationTravelEstimate!!
            // The 2054 m still to go is shown as 2.0 km, with 179 s remaining.
            assertEquals(Distance.create(2.0, Distance.UNIT_KILOMETERS), estimate.remainingDistance)
            assertEquals(179L, estimate.remainingTimeSeconds)
            // The arrival time is now plus the 179 s remaining, with 5 s of slack for the time the
            // test itself takes.
            assertEquals(System.currentTimeMillis() + 179_000.0, estimate.arrivalTimeAtDestination!!.timeSinceEpochMillis.toDouble(), 5_000.0)
            val trip = host.navigationManager.tripsSent.last()
            assertEquals(LEFT_ROAD, trip.steps[0].road.toString())
            assertEquals("Cafe", trip.destinations[0].name.toString())
            val tripInfo = host.sent("onTripInfoChanged").last().arguments as Map<*, *>
            // The trip info carries the step text, the metres to the turn, the maneuver as a word,
            // and the car's current latitude.
            assertEquals(listOf("Turn left onto $LEFT_ROAD.", 667.0, "left", 51.456),
                listOf(tripInfo["instruction"], tripInfo["distanceMeters"], tripInfo["maneuverType"], tripInfo["latitude"]))
            assertEquals(spoken, tts.spokenTextList)

            // Voice at 500 m, at 100 m and at the turn.
            host.drive(51.453 to 5.46)
            spoken += "In 300 meters, turn left onto $LEFT_ROAD"
            host.drive(51.4505 to 5.46)
            spoken += "In 55 meters, turn left onto $LEFT_ROAD"
            host.drive(CORNER)
            spoken += "turn left onto $LEFT_ROAD"
            assertEquals(spoken, tts.spokenTextList)

            // Past the turn: the step changes and Flutter is told; the destination comes next.
            host.drive(51.45 to 5.465)
            info = host.routingInfo()!!
            // After the turn, the only step left is arrival, 1039 m away: 0.015° of longitude ×
            // 111195 × cos(51.45°) ≈ 1039.
            assertEquals(Maneuver.TYPE_DESTINATION, info.currentStep!!.maneuver!!.type)
            assertEquals(R.drawable.ic_nav_destination, info.currentStep!!.maneuver!!.icon!!.icon!!.resId)
            assertEquals(Distance.create(1039.0, Distance.UNIT_METERS), info.currentDistance)
            // single() proves the step change is sent once, on passing the turn, not on every
            // location update.
            val step = host.sent("onNavigationStepChanged").single().arguments as Map<*, *>
            assertEquals(listOf(1, "You have arrived at your destination.", "destination", 1039.0, "m", 3),
                listOf(step["stepIndex"], step["instruction"], step["maneuverType"], step["distanceMeters"], step["distanceUnit"], step["totalSteps"]))

            // Within 20 m of the destination navigation ends.
            host.locate(51.45 to 5.4799)
            assertEquals(1, host.navigationManager.navigationEndedCount)
            assertEquals(1, host.sent("onNavigationStopped").size)
            assertEquals("You have arrived at your destination", tts.lastSpokenText)
            assertNull(host.routingInfo())
        }
    }

    @Test
    fun leavingTheRouteReroutesFromThePositionWithTheBearing() {
        carSession { host ->
            host.giveSurface()
            host.drive(START)
            host.navigate()
            // This point is 0.003° south of START on the route, so the car's recorded movement is
            // southward.
            host.drive(51.457 to 5.46)
            // This point is 0.005° west of the route, about 346 m off it at this latitude.
            val off = 51.457 to 5.455
            host.locate(off)
            host.waitFor("reroute") { host.routing.requests.size > 1 }

            val req = host.request(1)
            val origin = req.getJSONArray("locations").getJSONObject(0)
            assertEquals(listOf(off.first, off.second), listOf(origin.getDouble("lat"), origin.getDouble("lon")))
            // The expected heading is 180°, due south. That is the direction of the drive along
            // the meridian, not of the westward jump to the off-route point.
            assertEquals(180.0, origin.getDouble("heading"), 1.0)
            assertEquals(45, origin.getInt("heading_tolerance"))
            assertEquals(DEST.second, req.getJSONArray("locations").getJSONObject(1).getDouble("lon"), 1e-9)

            // The new route starts where the car is and heads south, as it was driving.
            val style = host.style()
            // The wait holds until the drawn route begins within 1 m of the off-route point and
            // the cue names the meridian at 5.455. Both the map and the guidance must have
            // switched before it ends.
            host.waitFor("new route") {
                (style.features("route-source").single().geometry() as LineString).coordinates().first()
                    .let { metres(off, it) < 1 } && host.routingInfo()!!.currentStep!!.cue.toString() == "Meridian Road 5.4550"
            }
        }
    }

    @Test
    fun rerouteAfterATurnGuidesAlongTheNewRoutesManeuvers() {
        carSession { host ->
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            host.giveSurface()
            host.drive(START)
            host.navigate()
            host.drive(CORNER)
            host.drive(51.45 to 5.465)
            // Past the left turn, the car leaves the road 78 m north; the new route runs east and turns right.
            host.drive(51.4507 to 5.465)
            host.waitFor("new route") { host.routingInfo()!!.currentStep!!.cue.toString() == "Parallel Street 51.4507" }
            // 1039 m is again the eastward run from longitude 5.465 to the turn at 5.48, now
            // measured on the rerouted parallel.
            assertEquals(Distance.create(1039.0, Distance.UNIT_METERS), host.routingInfo()!!.currentDistance)
            host.drive(51.4507 to 5.471)
            host.drive(51.4507 to 5.476)
            val info = host.routingInfo()!!
            assertEquals("Turn right onto Meridian Road 5.4800.", info.currentStep!!.cue.toString())
            // From 5.476 to the turn at 5.48 is 0.004° of longitude, roughly 277 m at this
            // latitude.
            assertEquals(Distance.create(276.0, Distance.UNIT_METERS), info.currentDistance)
            assertEquals("In 200 meters, turn right onto Meridian Road 5.4800", tts.lastSpokenText)
        }
    }

    @Test
    fun navigationStartedFromFlutterComputesItsRoute() {
        carSession { host ->
            host.giveSurface()
            // Flutter supplies the destination, its own coordinates and a single instruction. The
            // template shows that instruction at once, before any routing reply arrives.
            val reply = host.call("startNavigation", mapOf("destination" to "Home", "latitude" to DEST.first,
                "longitude" to DEST.second, "coordinates" to listOf(START, CORNER, DEST).map { listOf(it.first, it.second) },
                "instructions" to listOf("Head south")))
            assertEquals(true, reply.value)
            assertEquals(1, host.navigationManager.navigationStartedCount)
            assertEquals("Head south", host.routingInfo()!!.currentStep!!.cue.toString())

            // No position yet: the route is computed from the first of Flutter's coordinates.
            host.waitFor("route") { host.routingInfo()!!.currentStep!!.cue.toString() == "Meridian Road 5.4600" }
            val origin = host.request(0).getJSONArray("locations").getJSONObject(0)
            assertEquals(listOf(START.first, START.second), listOf(origin.getDouble("lat"), origin.getDouble("lon")))
            // More than three points shows the drawn line is the computed route, not Flutter's
            // three-point list.
            assertTrue((host.style().features("route-source").single().geometry() as LineString).coordinates().size > 3)
            assertEquals("Home", host.navigationManager.tripsSent.last().destinations[0].name.toString())
        }
    }

    @Test
    fun stopActionHostAndFlutterEachEndNavigation() {
        carSession { host ->
            host.giveSurface()
            host.locate(START)
            // There are three ways to stop: the Stop button on the action strip, the host's
            // onStopNavigation callback, and Flutter's stopNavigation call, which must reply true.
            val stops = listOf<() -> Unit>(
                { host.click("Stop") },
                { host.navigationManager.onStopNavigation(); host.idle() },
                { assertEquals(true, host.call("stopNavigation").value) })
            // Each round navigates again and expects both counts to equal i + 1. So every stop
            // path adds exactly one end on the host and one onNavigationStopped to Dart.
            stops.forEachIndexed { i, stop ->
                host.navigate()
                assertTrue(host.routingInfo() != null)
                stop()
                assertEquals(i + 1, host.navigationManager.navigationEndedCount)
                assertEquals(i + 1, host.sent("onNavigationStopped").size)
                assertNull(host.routingInfo())
            }
        }
    }

    @Test
    fun autoDriveRunsAlongTheRouteUntilItEndsOrNavigationStops() {
        carSession { host ->
            host.giveSurface()
            host.locate(START)
            // A straight 222 m route: a point every 25 m, three seconds apart at simulation speed.
            host.navigate(51.458 to 5.46)
            // Takes the latitude of each route point. The route follows one meridian, so latitude
            // alone tracks the car's progress.
            val points = host.mainRoute().map { (it as List<*>)[0] as Double }
            host.navigationManager.onAutoDriveEnabled()
            host.idle()
            // Auto-drive puts the car on the first route point straight away.
            assertEquals(points[0], host.screen.currentLatitude, 1e-9)
            // One three-second step moves the car to the next point.
            host.advance(3_000)
            assertEquals(points[1], host.screen.currentLatitude, 1e-9)
            // 30 s is ten more steps, enough to reach the last point of this route, where
            // navigation ends.
            host.advance(30_000)
            assertEquals(points.last(), host.screen.currentLatitude, 1e-9)
            assertEquals(1, host.navigationManager.navigationEndedCount)

            // Stopped by Flutter on the way, the simulation stops too.
            host.navigate()
            host.navigationManager.onAutoDriveEnabled()
            host.advance(3_000)
            assertEquals(host.mainRoute().map { (it as List<*>)[0] as Double }[1], host.screen.currentLatitude, 1e-9)
            host.call("stopNavigation")
            // The latitude captured after stopNavigation must stay exactly the same for the next
            // 30 s, with zero tolerance.
            val at = host.screen.currentLatitude
            host.advance(30_000)
            assertEquals(at, host.screen.currentLatitude, 0.0)
        }
    }
}
