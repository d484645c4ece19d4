/*
 * Tests of the vector car map (issue 5): CarMapContainerMapLibre as NavigationScreen creates it from the car
 * start, drawing through the MapLibre stand-in. What the container puts on the map is read back from the
 * stand-in (the style's sources, layers and images, the camera); what reaches the car surface is read from
 * a surface whose canvas the test holds (RecordingCanvas, in RasterMapTest.kt, keeps the draw calls).
 */
package org.alvavik.alvavik.auto

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.Surface
import android.view.WindowManager
import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.TestCarContext
import org.alvavik.alvavik.CarHost
import org.alvavik.alvavik.auto.CarMapContainerMapLibre.TrafficPOI
import org.alvavik.alvavik.auto.CarMapContainerMapLibre.TrafficSegment
import org.alvavik.alvavik.auto.CarMapContainerMapLibre.TrafficSeverity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyValue
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** A car surface whose canvas (on a bitmap of the surface's size) the test holds. */
class CarSurface(width: Int, height: Int) : Surface() {
    /**
     * The bitmap gives the canvas its size; the surface hands out this one canvas for every frame,
     * so its RecordingCanvas shadow gathers all of them.
     */
    val canvas = Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
    /** The bitmaps the renderer drew on this surface, one per frame. */
    val frames: List<Bitmap> get() = Shadow.extract<RecordingCanvas>(canvas).scaledDraws
    /**
     * Always valid, so a renderer that checks validity keeps drawing.
     */
    override fun isValid() = true
    override fun lockCanvas(inOutDirty: Rect?): Canvas = canvas
    /**
     * Nothing to post: the recorded canvas is what the test reads.
     */
    override fun unlockCanvasAndPost(canvas: Canvas) {}
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingCanvas::class])
class MapLibreMapTest {
    /**
     * A done callback with no overrides, used to send clicks.
     */
    private val ok = object : OnDoneCallback {}
    // 41 points 0.001 degrees (111.2 m) apart, due north along 5.0 E
    private val north = (0..40).map { (52000 + it) / 1000.0 to 5.0 }
    /**
     * Metres in 0.001 degree of arc on a sphere of radius 6,371 km (6,371,000 × π/180 × 0.001);
     * the route distances below are multiples of it.
     */
    private val leg = 111.19492664455873

    /** The map of the newest MapView the app added to the car's window. */
    private fun newestMap(context: android.content.Context): MapLibreMap {
        // The shadow window manager keeps every view added to the car context's window, in order,
        // so the last MapView is the newest.
        val views = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
        var map: MapLibreMap? = null
        // The map comes through a callback that the main looper delivers; idling runs it, and
        // map!! fails the test if it never came.
        views.filterIsInstance<MapView>().last().getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return map!!
    }

    /**
     * The newest map on this host's car context.
     */
    private fun CarHost.map() = newestMap(carContext)

    /**
     * A null filter returns every feature of the named GeoJSON source; !! fails if the style has
     * no such source.
     */
    private fun Style.features(source: String): List<Feature> = getSourceAs<GeoJsonSource>(source)!!.querySourceFeatures(null)
    /**
     * GeoJSON stores longitude first; these helpers return the (lat, lon) pairs the app's methods
     * take.
     */
    private fun Feature.line() = (geometry() as LineString).coordinates().map { it.latitude() to it.longitude() }
    private fun Feature.point() = (geometry() as Point).let { it.latitude() to it.longitude() }

    /**
     * Compares both halves of a (lat, lon) pair, within 1e-9 degrees unless told otherwise.
     */
    private fun assertNear(expected: Pair<Double, Double>, actual: Pair<Double, Double>, delta: Double = 1e-9) {
        assertEquals(expected.first, actual.first, delta)
        assertEquals(expected.second, actual.second, delta)
    }

    /**
     * Indices used below: 1 centres on the user, 2 zooms in, 3 zooms out.
     */
    private fun NavigationTemplate.mapAction(i: Int): Action = mapActionStrip!!.actions[i]

    /** A container as the screen creates it, on a context of its own (no car start), without a map. */
    private fun container() = CarMapContainerMapLibre(TestCarContext.createCarContext(RuntimeEnvironment.getApplication()))

    /** A container as the screen creates it, with its map ready on an 800x480 surface. */
    private fun containerWithMap(): Pair<CarMapContainerMapLibre, MapLibreMap> {
        val context = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
        val container = CarMapContainerMapLibre(context)
        // Posts the MapView's creation; idle runs it, with the style load, before newestMap looks
        // for the view.
        container.onSurfaceAvailable(800, 480)
        shadowOf(Looper.getMainLooper()).idle()
        return container to newestMap(context)
    }

    /**
     * Polls for up to 10 s of real time, idling the main looper before each check, since some
     * results arrive only as real time passes; check() fails naming what was awaited.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    @Test
    fun carSurfaceShowsThePlaceholderThenTheMapWithCrosshairAndAttribution() {
        CarHost().use { host ->
            host.advance(600)
            // 800 × 480 at the 160 dpi given below, so one pixel is one density-independent pixel.
            val surface = CarSurface(800, 480)
            host.appManager.surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(surface, 800, 480, 160))
            // The main looper has not run yet, so there is no MapView: frames show the container's placeholder.
            val end = System.currentTimeMillis() + 10_000
            // Waits with plain sleeps and no looper idling, so the first frames can only be the
            // placeholder drawn before any MapView exists.
            while (surface.frames.isEmpty()) { check(System.currentTimeMillis() < end); Thread.sleep(5) }
            // Reads the draw calls recorded for one frame's bitmap.
            val first = RecordingCanvas.of(surface.frames.first())
            assertEquals("Initializing MapView...", first.texts.first())

            // Pick on Map turns the crosshair on; frames then show the map's snapshot with both overlays.
            (host.template() as NavigationTemplate).actionStrip!!.actions.single { it.title.toString() == "Pick on Map" }
                .onClickDelegate!!.sendClick(ok)
            host.idle()
            host.template()
            // Set inside the waiting lambda and read after it.
            lateinit var frame: Bitmap
            host.waitFor("a map frame with the crosshair") {
                frame = surface.frames.last()
                // Waits for a frame with the attribution text alone and four line draws, the
                // crosshair's arms, which shows the map snapshot has replaced the placeholder.
                RecordingCanvas.of(frame).let { it.texts == listOf("© MapTiles © OSM") && it.linePaintHistoryCount == 4 }
            }
            val drawn = RecordingCanvas.of(frame)
            assertEquals(0xFFF2EFE9.toInt(), frame.getPixel(10, 10)) // the stand-in's snapshot, not the grey placeholder
            // Arms around the surface centre (400, 240): arm 0 runs from x 372 to 392 at y 240, 20
            // px long and stopping 8 px left of the centre; arm 3 runs from y 248 to 268 below it.
            val arms = (0 until 4).map { drawn.getDrawnLine(it).run { listOf(startX, startY, stopX, stopY) } }
            assertEquals(listOf(372f, 240f, 392f, 240f), arms[0])
            assertEquals(listOf(400f, 248f, 400f, 268f), arms[3])
            // A dot of radius 4 marks the centre.
            assertEquals(4f, drawn.getDrawnCircle(0).radius)
            // The attribution box is 200 by 25 px, flush with the bottom-right corner of the 800 ×
            // 480 surface.
            assertEquals(listOf(600f, 455f, 800f, 480f), drawn.getDrawnRect(0).run { listOf(left, top, right, bottom) })
        }
    }

    @Test
    fun surfacesThatComeBackQuicklyGetOneMapViewAndOneRenderLoop() {
        // Back before the style loaded: the waiting MapView leaves the window for the new one.
        val context = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
        val container = CarMapContainerMapLibre(context)
        container.onSurfaceAvailable(800, 480)
        // Runs just the first posted task: the MapView exists but its style has not loaded when
        // the surface goes and comes back.
        shadowOf(Looper.getMainLooper()).runOneTask()
        container.onSurfaceDestroyed()
        container.onSurfaceAvailable(800, 480)
        shadowOf(Looper.getMainLooper()).idle()
        val views = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
        // A single MapView is left in the window after the quick return.
        assertEquals(1, views.filterIsInstance<MapView>().size)
        // The view that is left still finishes loading its map and style.
        assertTrue(container.isMapReady && container.styleLoaded)

        // Back within one frame: the old render loop ends, so one loop draws, at most a frame per 33 ms.
        val renderer = CarMapRenderer(container())
        val old = CarSurface(800, 480)
        renderer.onSurfaceAvailable(SurfaceContainer(old, 800, 480, 160))
        // A first frame shows that the old loop runs before its surface is destroyed.
        waitFor("a frame") { old.frames.isNotEmpty() }
        renderer.onSurfaceDestroyed(SurfaceContainer(old, 800, 480, 160))
        val surface = CarSurface(800, 480)
        val start = System.nanoTime()
        renderer.onSurfaceAvailable(SurfaceContainer(surface, 800, 480, 160))
        // One second of real time for drawing on the new surface.
        Thread.sleep(1000)
        val frames = surface.frames.size
        val elapsedMs = (System.nanoTime() - start) / 1_000_000
        renderer.onSurfaceDestroyed(SurfaceContainer(surface, 800, 480, 160))
        // A frame per 33 ms plus two of slack: in 1,000 ms at most 32 frames, a bound that two
        // loops drawing on one surface could pass.
        assertTrue("$frames frames in $elapsedMs ms", frames <= elapsedMs / 33 + 2)
    }

    @Test
    fun scrollFlingPinchZoomButtonsAndCenterOnMeMoveTheCamera() {
        CarHost().use { host ->
            host.giveSurface()
            // A bound reference, so each call reads the camera's current position.
            val camera = host.map()::getCameraPosition
            val gestures = host.appManager.surfaceCallback!!
            // The fix centres the camera on it before any gesture.
            host.screen.updateLocation(52.0, 5.0, 0f)
            assertNear(52.0 to 5.0, camera().target.run { latitude to longitude })

            gestures.onScroll(100f, 100f) // the map follows the finger: up 100 px is south, left 100 px is east
            // With the zoom not yet changed, 100 px moves the target 0.005 degrees on each axis.
            assertNear(51.995 to 5.005, camera().target.run { latitude to longitude })
            // The fling moves the camera as a scroll of a tenth of its velocity: -1000 and -2000
            // px/s act as -100 and -200 px, so the target moves 0.005 degrees west and 0.01
            // degrees north.
            gestures.onFling(-1000f, -2000f)
            assertNear(52.005 to 5.0, camera().target.run { latitude to longitude })

            // A scale factor outside the dead zone changes the zoom by one whole level: 1.05 zooms
            // in, 0.9 zooms out.
            gestures.onScale(400f, 240f, 1.05f)
            assertEquals(16.0, camera().zoom, 0.0)
            gestures.onScale(400f, 240f, 1.01f) // dead zone
            assertEquals(16.0, camera().zoom, 0.0)
            gestures.onScale(400f, 240f, 0.9f)
            assertEquals(15.0, camera().zoom, 0.0)

            val template = host.template() as NavigationTemplate
            template.mapAction(3).onClickDelegate!!.sendClick(ok) // zoom out
            host.idle()
            assertEquals(14.0, camera().zoom, 0.0)
            gestures.onScroll(100f, 0f) // one zoom level out, the same swipe pans twice as far
            // At zoom 14 the 100 px swipe moves 0.01 degrees of longitude, twice the 0.005 of the
            // first scroll.
            assertNear(52.005 to 5.01, camera().target.run { latitude to longitude })
            template.mapAction(2).onClickDelegate!!.sendClick(ok) // zoom in
            host.idle()
            assertEquals(15.0, camera().zoom, 0.0)

            template.mapAction(1).onClickDelegate!!.sendClick(ok) // center on me
            host.idle()
            // Centre on me returns the camera to the last fix, undoing the pans.
            assertNear(52.0 to 5.0, camera().target.run { latitude to longitude })
        }
    }

    @Test
    fun routeAlternatesWithTravelTimesDestinationAndUserArrow() {
        CarHost().use { host ->
            host.giveSurface()
            val map = host.map()
            host.screen.updateMapCamera(52.0, 5.0, 15.0, 90.0)
            host.screen.updateLocation(52.0, 5.0, 0f)
            val arrow = map.style!!.features("user-location-source").single()
            assertNear(52.0 to 5.0, arrow.point())
            // The arrow's bearing property reads 90, the bearing given to updateMapCamera above.
            assertEquals(90.0, arrow.getNumberProperty("bearing").toDouble(), 0.0)
            val arrowLayer = map.style!!.getLayer("user-location-layer") as SymbolLayer
            // The layer rotates each icon by its feature's bearing property, so the value in the
            // feature turns the drawn arrow.
            assertEquals(Expression.get("bearing"), (arrowLayer.iconRotate as PropertyValue<*>).value)
            // The image the layer names is present in the style.
            assertNotNull(map.style!!.getImage(arrowLayer.iconImage.value))

            host.screen.navigateToDestination("Dest", 52.01, 5.01)
            // The third route's badge gets its label only once all routes are drawn, so this waits
            // for the routing reply as well.
            host.waitFor("the routes") { map.style!!.features("time-marker-source-2").singleOrNull()?.hasProperty("label") == true }
            val style = map.style!!
            val main = style.features("route-source").single()
            assertNear(52.0 to 5.0, main.line().first())
            assertNear(52.01 to 5.01, main.line().last())
            // The line colour comes from each feature's color property, with the route blue when a
            // feature has none.
            assertEquals(Expression.coalesce(Expression.get("color"), Expression.literal("#3B82F6")),
                (style.getLayer("route-layer") as LineLayer).lineColor.value)
            assertEquals("#3B82F6", main.getStringProperty("color"))
            val routes = listOf(main.line()) + (0..1).map { style.features("alt-route-source-$it").single().line() }
            // The main route and both alternates are different lines.
            assertEquals(3, routes.toSet().size)
            // Every alternate ends at the destination too.
            for (route in routes.drop(1)) assertNear(52.01 to 5.01, route.last())
            for (i in 0..2) {
                val badge = style.features("time-marker-source-$i").single()
                // Labels read like "23m", "2h" or "1h 23m".
                assertTrue(badge.getStringProperty("label").matches(Regex("\\d+m|\\d+h( \\d+m)?")))
                // Each badge lies on a vertex of its own route; badge i belongs to routes[i], with
                // the main route first.
                assertTrue(badge.point() in routes[i])
            }
            val layers = style.layers.map { it.id }
            // Alternates draw beneath the main route's outline, which draws beneath the main line.
            assertTrue(layers.indexOf("alt-route-layer-1") < layers.indexOf("route-outline-layer"))
            assertTrue(layers.indexOf("route-outline-layer") < layers.indexOf("route-layer"))
            assertNear(52.01 to 5.01, style.features("destination-marker-source").single().point())
            assertNotNull(style.getImage("dest-marker-icon"))
        }
    }

    @Test
    fun trafficColoursEventsPoisAndUserReports() {
        CarHost().use { host ->
            host.giveSurface()
            val style = host.map().style!!
            val points = north.take(4)

            // Levels are per leg, three for four points: two free-flowing legs, then one severe.
            host.screen.showRouteWithTraffic(points, listOf(1, 1, 4))
            val byLevel = style.features("route-source")
            // Adjacent segments share their boundary point, so the two levels give points 0–2 and
            // 2–3.
            assertEquals(listOf(points.take(3), points.drop(2)), byLevel.map { it.line() })
            assertEquals(listOf("#00C853", "#DD2C00"), byLevel.map { it.getStringProperty("color") })
            // Each line colour comes with a darker outline colour.
            assertEquals(listOf("#008C3A", "#9A1E00"), byLevel.map { it.getStringProperty("outlineColor") })
            assertEquals(listOf("FREE_FLOW", "SEVERE"), byLevel.map { it.getStringProperty("severity") })

            // Segments given directly keep their colour, severity and delay as passed.
            host.screen.showRouteWithTrafficSegments(listOf(
                TrafficSegment(points.take(2), "#FFAB00", TrafficSeverity.MODERATE, 120),
                TrafficSegment(points.drop(1), "#3B82F6")))
            val bySegment = style.features("route-source")
            assertEquals(listOf("#FFAB00", "#3B82F6"), bySegment.map { it.getStringProperty("color") })
            assertEquals(120, bySegment[0].getNumberProperty("delay").toInt())
            // The second segment was given no severity, so its feature has none.
            assertNull(bySegment[1].getStringProperty("severity"))

            host.screen.showAllTrafficEvents(listOf(
                TrafficSegment(points.take(2), "#FF6D00", TrafficSeverity.HEAVY),
                TrafficSegment(points.drop(2), "#DD2C00", TrafficSeverity.SEVERE)))
            // Traffic events go to a source of their own, apart from the route.
            val events = style.features("traffic-events-source")
            assertEquals(listOf(points.take(2), points.drop(2)), events.map { it.line() })
            assertEquals(listOf("#FF6D00", "#DD2C00"), events.map { it.getStringProperty("color") })
            val layers = style.layers.map { it.id }
            // Event outline, event line and route outline sit next to each other in that order, so
            // events draw beneath the route.
            assertEquals(listOf("traffic-events-outline-layer", "traffic-events-layer", "route-outline-layer"),
                layers.subList(layers.indexOf("traffic-events-outline-layer"), layers.indexOf("route-outline-layer") + 1))

            host.screen.showTrafficPOIs(listOf(
                TrafficPOI("cam-1", 52.001, 5.0, "fixed-camera", heading = 90.0, speedLimit = 50),
                TrafficPOI("crash-1", 52.002, 5.0, "accident")))
            // The POIs are features of one source, in the order given.
            val pois = style.features("traffic-poi-source")
            assertEquals(listOf("fixed-camera", "accident"), pois.map { it.getStringProperty("icon") })
            assertEquals(listOf("cam-1", "crash-1"), pois.map { it.getStringProperty("id") })
            assertEquals(50, pois[0].getNumberProperty("speedLimit").toInt())
            assertNear(52.001 to 5.0, pois[0].point())
            // Each POI's icon property names the image drawn for it.
            assertEquals(Expression.get("icon"), ((style.getLayer("traffic-poi-layer") as SymbolLayer).iconImage as PropertyValue<*>).value)
            // All seven icons are already in the style, including types no POI here uses.
            for (icon in listOf("mobile-camera", "fixed-camera", "hazard", "road-closure", "accident", "construction", "weather-hazard")) {
                assertNotNull(icon, style.getImage(icon))
            }

            // Reports are mapped to icons: "roadwork" shows as "construction" and "police" as
            // "hazard".
            host.screen.addUserReportedPOI("roadwork", 52.0015, 5.0, 0.0)
            host.screen.addUserReportedPOI("police", 52.0025, 5.0, 0.0)
            // After the reports the source holds just these two features; the POIs shown before
            // are no longer in it, and each report is marked user-reported.
            val reports = style.features("traffic-poi-source")
            assertEquals(listOf("construction", "hazard"), reports.map { it.getStringProperty("icon") })
            assertTrue(reports.all { it.getBooleanProperty("user-reported") })
            assertNear(52.0015 to 5.0, reports[0].point())
        }
    }

    @Test
    fun darkLightSwitchLoadsTheNewStyleAndPutsTheRouteBack() {
        CarHost().use { host ->
            host.giveSurface()
            val map = host.map()
            assertEquals(NavigationScreen.LIGHT_STYLE_URL, map.style!!.uri)
            // The layer ids before any switch, to check that the new style gets the same layers
            // back.
            val layers = map.style!!.layers.map { it.id }
            val route = north.take(5)
            host.screen.showRoute(route)
            host.screen.updateLocation(52.001, 5.0, 0f)

            fun carTurns(night: Boolean) {
                val resources = host.carContext.resources
                val config = Configuration(resources.configuration)
                // Clears the night bits of uiMode and sets yes or no, keeping the other bits.
                config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                    (if (night) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
                @Suppress("DEPRECATION") resources.updateConfiguration(config, resources.displayMetrics)
                // The session hears of the change, and idle lets the style switch run.
                host.session.onCarConfigurationChanged(config)
                host.idle()
            }
            carTurns(night = true)
            var style = map.style!!
            assertEquals(NavigationScreen.DARK_STYLE_URL, style.uri)
            // The dark style gets the same layers in the same order, and the route and user arrow
            // are put back.
            assertEquals(layers, style.layers.map { it.id })
            assertEquals(route, style.features("route-source").single().line())
            assertNear(52.001 to 5.0, style.features("user-location-source").single().point())

            host.screen.setMapTheme(false, NavigationScreen.LIGHT_STYLE_URL) // the car's mode wins over the phone's
            host.idle()
            // Still dark after the phone asked for light.
            assertEquals(NavigationScreen.DARK_STYLE_URL, map.style!!.uri)

            carTurns(night = false)
            style = map.style!!
            assertEquals(NavigationScreen.LIGHT_STYLE_URL, style.uri)
            // Back on light, the route is restored again.
            assertEquals(route, style.features("route-source").single().line())

            host.screen.showRouteWithTraffic(route, listOf(1, 1, 4, 4)) // traffic colours survive a switch too
            carTurns(night = true)
            // Both traffic colours come back after the switch.
            assertEquals(listOf("#00C853", "#DD2C00"), map.style!!.features("route-source").map { it.getStringProperty("color") })
        }
    }

    @Test
    fun duringNavigationTheMarkerGlidesSnapsToTheRouteAndLeavingItReroutes() {
        CarHost().use { host ->
            host.giveSurface()
            val map = host.map()
            // Reads the single user-arrow feature afresh on each call.
            fun marker() = map.style!!.features("user-location-source").single()
            host.screen.updateLocation(52.0, 5.0, 0f)
            host.screen.navigateToDestination("Dest", 52.01, 5.01)
            // The main route's badge marks the route as drawn.
            host.waitFor("the route") { map.style!!.features("time-marker-source-0").singleOrNull()?.hasProperty("label") == true }

            // On the route the arrow shows the point 12 m ahead of the snapped position, heading along the leg.
            host.screen.updateLocation(52.0, 5.0, 10f)
            // 12 m in degrees of latitude: 12 / 111.195 × 0.001 ≈ 0.000108.
            val ahead = 12 / leg * 0.001
            host.waitFor("the arrow on the route") { marker().point().first > 52.0 }
            assertNear(52.0 + ahead to 5.0, marker().point(), 2e-7)
            assertEquals(0.0, marker().getNumberProperty("bearing").toDouble(), 1e-9)
            // Navigation tilts the camera to 50 degrees.
            assertEquals(50.0, map.cameraPosition.tilt, 0.0)

            // A fix 300 m on and 10 m beside the road: the arrow glides there, 1/60 of the way a frame, on the road.
            host.screen.updateLocation(52.0027, 5.000147, 10f)
            val looper = shadowOf(Looper.getMainLooper())
            val before = marker().point()
            val end = System.currentTimeMillis() + 10_000
            // Runs the main looper one task at a time so as to catch the very first frame that
            // moves the marker.
            while (marker().point() == before) {
                if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
                check(System.currentTimeMillis() < end)
            }
            // One frame moves 1/60 of the 0.0027 gap, 0.000045 degrees north, and keeps the
            // longitude at 5.0: the arrow stays on the road, not on the fix.
            assertNear(before.first + 0.0027 / 60 to 5.0, marker().point(), 2e-7)
            host.waitFor("the arrow by the fix") { marker().point().first >= 52.0027 }
            // Even at the fix's latitude the arrow is exactly on the road's longitude.
            assertEquals(5.0, marker().point().second, 0.0)

            // 200 m off the road the car has left the route: a new route is asked for from where it is.
            host.screen.updateLocation(52.0027, 5.003, 10f)
            host.waitFor("a new route from the car's position") {
                map.style!!.features("route-source").singleOrNull()?.line()?.first() == (52.0027 to 5.003)
            }
            // The last request the host's routing server got starts at the car's position.
            val origin = JSONObject(host.routing.requests.last()).getJSONArray("locations").getJSONObject(0)
            assertEquals(52.0027 to 5.003, origin.getDouble("lat") to origin.getDouble("lon"))
        }
    }

    @Test
    fun trafficSegmentsSplitWhereTheCongestionColourChanges() {
        val map = container()
        val points = north.take(6)
        // One level per leg, five legs; levels 1 to 4 read free flow, moderate, heavy and severe.
        val segments = map.createTrafficSegments(points, listOf(1, 1, 3, 2, 4))
        // The two level-1 legs join into one segment over points 0–2; each change of colour starts
        // a new segment at the previous segment's last point.
        assertEquals(listOf(points.take(3), points.subList(2, 4), points.subList(3, 5), points.subList(4, 6)), segments.map { it.points })
        assertEquals(listOf("#00C853", "#FF6D00", "#FFAB00", "#DD2C00"), segments.map { it.color })
        assertEquals(listOf(TrafficSeverity.FREE_FLOW, TrafficSeverity.HEAVY, TrafficSeverity.MODERATE, TrafficSeverity.SEVERE),
            segments.map { it.severity })
        // Unknown or missing levels are the route blue, and equal colours make one segment.
        val unknown = map.createTrafficSegments(points.take(4), listOf(0, 7))
        // Level 0, level 7 and the missing third level all read unknown, so the three legs make
        // one blue segment.
        assertEquals(listOf(points.take(4)), unknown.map { it.points })
        assertEquals(TrafficSeverity.UNKNOWN, unknown.single().severity)
        assertEquals("#3B82F6", unknown.single().color)
        // A single point has no leg, so there are no segments.
        assertEquals(emptyList<TrafficSegment>(), map.createTrafficSegments(points.take(1), listOf(1)))
    }

    @Test
    fun nearestPointOnRouteSearchesAroundTheLastMatch() {
        val map = container()
        // With no route there is nothing to match.
        assertNull(map.findNearestPointOnRoute(52.0, 5.0))
        map.showRoute(north)
        // 0.0003 degrees east at 52 N is 20.5 m beside the middle of leg 5
        val near = map.findNearestPointOnRoute(52.0055, 5.0003)!!
        assertNear(52.0055 to 5.0, near.latitude to near.longitude)
        // Leg 5 runs from 52.005 to 52.006, so 52.0055 is its middle: 0.5 along it and 5.5 legs
        // from the start.
        assertEquals(5, near.segmentIndex)
        assertEquals(0.5, near.locationOnSegment, 1e-6)
        assertEquals(5.5 * leg, near.distanceAlongLine, 1e-3)
        assertEquals(20.54, near.distanceToRoute, 0.01)
        // Remaining distance is the 40 legs less the 5.5 travelled: 34.5 × 111.195 ≈ 3,836.2 m.
        assertEquals(40 * leg - 5.5 * leg, map.remainingRouteDistance, 1e-3)
        // Locked on leg 5, the search reaches 20 legs ahead: a point by leg 35 first matches the end of leg 24 ...
        val far = map.findNearestPointOnRoute(52.0355, 5.0)!!
        // The window covers legs 5 to 24; its closest point is the end of leg 24, at 52.025.
        assertEquals(24, far.segmentIndex)
        assertNear(52.025 to 5.0, far.latitude to far.longitude)
        // ... and, locked there, is found on its own leg.
        assertEquals(35, map.findNearestPointOnRoute(52.0355, 5.0)!!.segmentIndex)
    }

    @Test
    fun snapToRouteKeepsToTheRoadAndItsDirection() {
        val map = container()
        map.showRoute(north)
        // Bearing 350 is 10 degrees from the leg's 0 and still snaps.
        val snapped = map.snapToRoute(52.0055, 5.0003, gpsBearing = 350.0)!! // 10 degrees off the leg's 0
        assertNear(52.0055 to 5.0, snapped.latitude to snapped.longitude)
        assertEquals(5, snapped.segmentIndex)
        // The snapped bearing is the leg's, not the GPS's 350.
        assertEquals(0.0, snapped.bearing, 1e-9)
        assertEquals(20.54, snapped.deviationMeters, 0.01)
        // 180 degrees is against the route's direction, so there is no snap.
        assertNull(map.snapToRoute(52.0056, 5.0003, gpsBearing = 180.0)) // driving against the route
        // 0.0022 degrees east at 52 N is about 150 m, too far to snap.
        assertNull(map.snapToRoute(52.0056, 5.0022, gpsBearing = null)) // 150 m off: no road to snap to
        // Far from the window around leg 5, the whole route is searched again.
        assertEquals(30, map.snapToRoute(52.0305, 5.0, null)!!.segmentIndex)
    }

    @Test
    fun offRouteFiresBeyondTheRadiusNotNearTheDestinationAndOncePerReroute() {
        // A route due south along 5.0 E; the car stands still some metres east of it.
        fun east(metres: Double) = 5.0 + metres / (leg * 1000 * Math.cos(Math.toRadians(52.02)))
        // east() turns metres into longitude at 52.02 N, using leg × 1000 m per degree times the
        // cosine of the latitude; run() stands the car that far east of a southbound route on a
        // new container and counts how often the off-route listener fires.
        fun run(metresEast: Double, setup: CarMapContainerMapLibre.() -> Unit = {}): Int {
            val map = container()
            var fired = 0
            map.setOnOffRouteDetectedListener { fired++ }
            map.showRoute(north.reversed())
            map.setup()
            map.startNavigationAnimation()
            map.updateUserLocationWithInterpolation(52.02, east(metresEast))
            // A bearing of 180 shows that a frame has matched the car to the southbound route.
            waitFor("a frame on the route") { map.currentBearing == 180.0 }
            // After a firing, the container is reset and given a northbound route through the
            // car's position; firing again there would make the count 2.
            if (fired == 1) { // after the reroute, quiet within 50 m of where it was asked for
                map.resetForReroute()
                map.showRoute(north)
                waitFor("a frame on the new route") { map.currentBearing == 0.0 }
            }
            map.cleanup()
            return fired
        }
        // 40 m is within the 50 m radius.
        assertEquals(0, run(40.0))
        assertEquals(0, run(60.0)) // over 50 m but within 1.5 x: watched, not fired
        // 90 m is beyond 1.5 × 50 = 75 m, so it fires, and only once across the reroute.
        assertEquals(1, run(90.0))
        // With a maneuver 20 m east the radius is 25 m: 30 m is within 1.5 × 25 = 37.5 m, so
        // nothing fires.
        assertEquals(0, run(30.0) { setNextManeuverPosition(52.02, east(20.0)) })
        // 40 m is beyond 37.5 m and fires.
        assertEquals(1, run(40.0) { setNextManeuverPosition(52.02, east(20.0)) }) // 25 m radius near a maneuver
        // The destination 75 m east is 15 m from the car, so 90 m off the route fires nothing.
        assertEquals(0, run(90.0) { setDestination(52.02, east(75.0)) })

        // Too far off to snap, the marker follows the fix: that path too fires once, stays quiet after the
        // reroute resets the container (as handleReroute does at once), and not near the destination.
        fun runFar(fires: Boolean, setup: CarMapContainerMapLibre.() -> Unit = {}): Int {
            val map = container()
            var fired = 0
            // The listener resets the container itself, so a later firing would be a repeat.
            map.setOnOffRouteDetectedListener { fired++; map.resetForReroute() }
            map.showRoute(north.reversed())
            map.setup()
            map.startNavigationAnimation()
            // 150 m east is too far to snap to the route.
            map.updateUserLocationWithInterpolation(52.02, east(150.0))
            if (fires) waitFor("off route") { fired > 0 }
            val end = System.currentTimeMillis() + 300 // about 18 more frames
            while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
            map.cleanup()
            return fired
        }
        // Exactly one firing over the extra frames.
        assertEquals(1, runFar(fires = true))
        // The destination 140 m east is 10 m from the car, so nothing fires.
        assertEquals(0, runFar(fires = false) { setDestination(52.02, east(140.0)) })
    }

    @Test
    fun speedSetsTheNavigationZoomUntilTheDriverZooms() {
        fun zoomAt(speedMps: Double, manual: CarMapContainerMapLibre.() -> Unit = {}): Double {
            // A new container and map for each speed, so no earlier zoom carries over.
            val (container, map) = containerWithMap()
            container.showRoute(north)
            container.updateSpeed(speedMps)
            container.updateSpeed(0.0) // within 3 s of the last change: ignored
            container.manual()
            container.startNavigationAnimation()
            // A fix on the route, at the middle of leg 10.
            container.updateUserLocationWithInterpolation(52.0105, 5.0)
            // A tilt of 50 shows that the navigation camera has taken over.
            waitFor("the camera to follow") { map.cameraPosition.tilt == 50.0 }
            container.cleanup()
            return map.cameraPosition.zoom
        }
        assertEquals(17.5, zoomAt(1.0), 1e-9)
        assertEquals(17.25, zoomAt(5.0), 1e-9)
        assertEquals(16.75, zoomAt(11.5), 1e-9)
        assertEquals(16.25, zoomAt(22.5), 1e-9)
        assertEquals(16.0, zoomAt(60.0), 1e-9)
        // A zoom-in made before navigation starts turns auto-zoom off, so the 1 m/s that gave 17.5
        // above now leaves 16.
        assertEquals(16.0, zoomAt(1.0) { zoomIn() }, 1e-9) // manual zoom: 15 + 1, auto-zoom off
    }

    @Test
    fun travelTimeBadgesReadHoursAndMinutesAtFortyPercentOfTheRoute() {
        val (container, map) = containerWithMap()
        // legs of 0.001, 0.004 and 0.005 degrees: 40 % of the length is first passed at the third point
        val main = listOf(52.0, 52.001, 52.005, 52.01).map { it to 5.0 }
        // Two alternates of two and four legs, 0.01 degrees east of the northward line.
        val alternates = listOf(north.take(3), north.take(5)).map { it.map { (lat, lon) -> lat to lon + 0.01 } }
        // Durations are given in seconds.
        container.showRoutesWithDuration(
            CarMapContainerMapLibre.RouteWithDuration(main, 4980.0),
            listOf(CarMapContainerMapLibre.RouteWithDuration(alternates[0], 7200.0),
                CarMapContainerMapLibre.RouteWithDuration(alternates[1], 59.0)))
        val style = map.style!!
        val badges = (0..2).map { style.features("time-marker-source-$it").single() }
        // 4,980 s is 83 minutes, "1h 23m"; 7,200 s is whole hours, "2h" with no minutes; 59 s is
        // cut down to "0m".
        assertEquals(listOf("1h 23m", "2h", "0m"), badges.map { it.getStringProperty("label") })
        // 40 % of the main route's 0.01 degrees is 0.004, first passed at its third point (0.001,
        // then 0.005).
        assertNear(main[2], badges[0].point())
        // The second alternate has four legs of 0.001: 40 % is 0.0016, first passed at its third
        // point, after 0.002.
        assertNear(alternates[1][2], badges[2].point())
        container.cleanup()
    }
}
