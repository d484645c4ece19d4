/*
 * Tests of the raster car map (issue 10): CarMapContainerSimple built the way NavigationScreen builds it with
 * USE_ALVAVIK off, on an 800x480 car surface, fetching tiles from the loopback TileServer (alvavik.tile.url).
 * Each stand-in tile is filled with TileServer.colorOf(z, x, y), so a pixel tells which tile is drawn there.
 * Under Robolectric's legacy graphics a bitmap keeps copied tile pixels, and RecordingCanvas keeps the draw
 * calls the container made on its bitmap (texts, paths, circles).
 */
package org.alvavik.alvavik.auto

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import androidx.car.app.testing.TestCarContext
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.log2
import kotlin.math.roundToInt
import org.alvavik.alvavik.stubs.TileServer
import org.alvavik.alvavik.stubs.TileServer.colorOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowPath

/**
 * Robolectric's legacy Canvas shadow, which also keeps every canvas made on a bitmap by that bitmap (so a
 * test can read what the app drew on a bitmap of its own) and lists the bitmaps drawn scaled on it. A bitmap
 * drawn wholly outside the canvas is skipped, as on a device; the legacy shadow would copy it with a
 * negative length and throw.
 */
@Implements(Canvas::class)
class RecordingCanvas : ShadowLegacyCanvas() {
    val scaledDraws: MutableList<Bitmap> = Collections.synchronizedList(mutableListOf())
    private var target: Bitmap? = null

    @Implementation
    override fun __constructor__(bitmap: Bitmap) {
        super.__constructor__(bitmap)
        target = bitmap
        canvases[bitmap] = realCanvas
    }

    @Implementation
    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
        val on = target
        if (on != null && (left >= on.width || top >= on.height || left + bitmap.width <= 0 || top + bitmap.height <= 0)) return
        super.drawBitmap(bitmap, left, top, paint)
    }

    @Implementation
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) {
        scaledDraws.add(bitmap)
        super.drawBitmap(bitmap, src, dst, paint)
    }

    val texts: List<String> get() = (0 until textHistoryCount).map { getDrawnTextEvent(it).text }

    companion object {
        private val canvases: MutableMap<Bitmap, Canvas> = Collections.synchronizedMap(WeakHashMap())
        fun of(bitmap: Bitmap): RecordingCanvas = Shadow.extract(canvases[bitmap]!!)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingCanvas::class])
class RasterMapTest {
    private val server = TileServer()
    private lateinit var map: CarMapContainerSimple

    private fun newMap() = CarMapContainerSimple(TestCarContext.createCarContext(RuntimeEnvironment.getApplication()))
        .apply { onSurfaceAvailable(800, 480) }

    @Before
    fun setUp() {
        server.start()
        System.setProperty("alvavik.tile.url", server.urlTemplate)
        map = newMap()
    }

    @After
    fun tearDown() {
        map.onSurfaceDestroyed()
        server.stop()
        System.clearProperty("alvavik.tile.url")
    }

    private fun Bitmap.drawn() = RecordingCanvas.of(this)
    private fun RecordingCanvas.path(i: Int) = Shadow.extract<ShadowPath>(getDrawnPath(i)).points.map { it.x to it.y }

    /** The map's bitmap once every tile in it has arrived. */
    private fun loaded(container: CarMapContainerSimple = map): Bitmap {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val bitmap = container.getMapBitmap()!!
            if ("Loading..." !in bitmap.drawn().texts) return bitmap
            check(System.currentTimeMillis() < end) { "tiles did not arrive" }
            Thread.sleep(20)
        }
    }

    @Test
    fun tilesAroundTheCentreArriveThenRouteUserCrosshairAndAttributionAreDrawn() {
        // The default centre, 51.463839 N 5.467758 E, lies in tile 15/16881/10902.
        val tiles = (10900..10904).flatMap { y -> (16878..16884).map { x -> "15/$x/$y" } }
        assertEquals(35, map.getMapBitmap()!!.drawn().texts.count { it == "Loading..." })
        val bitmap = loaded()
        assertEquals(tiles.toSet(), server.requestedTiles.toSet())
        assertEquals(colorOf(15, 16881, 10902), bitmap.getPixel(400, 240))

        val lat = map.getCenterLatitude()
        val lon = map.getCenterLongitude()
        map.showRoute(listOf(lat to lon, lat to lon + 0.001))
        map.updateUserLocation(lat, lon)
        map.updateCamera(lat, lon, 15.0, 90f)
        map.showDestinationCrosshair(true)
        val overlaid = loaded()
        val drawn = overlaid.drawn()
        // 0.001 degrees of longitude is 23.3 px at zoom 15; the route is drawn twice (outline, line)
        assertEquals(listOf(400f to 240f, 423.30f to 240f), drawn.path(1).map { (x, y) -> (x * 100).roundToInt() / 100f to y })
        assertEquals(Color.parseColor("#4285F4"), drawn.getDrawnPathPaint(1).color)
        // the user's dot at the centre, with a 60 px wedge around the bearing, 90 = east
        assertEquals(16f, drawn.getDrawnCircle(1).radius)
        assertEquals(400f to 240f, drawn.getDrawnCircle(1).run { centerX to centerY })
        val wedge = drawn.path(2).map { (x, y) -> x.roundToInt() to y.roundToInt() }
        assertEquals(listOf(400 to 240, 452 to 210, 452 to 270), wedge.take(3))
        // the crosshair's coordinates, then the attribution, over the tiles
        assertEquals(listOf("51.463839, 5.467758", "© OpenStreetMap"), drawn.texts)
        assertEquals(colorOf(15, 16880, 10901), overlaid.getPixel(5, 5))
    }

    @Test
    fun viewMovesWithinTheZoomBounds() {
        // A short route east from the centre shows where the centre is drawn and at what zoom:
        // 0.01 degrees of longitude is 256 * 2^zoom * 0.01 / 360 px.
        fun drawn(): Pair<Pair<Float, Float>, Int> {
            val route = map.getMapBitmap()!!.drawn().path(1)
            return route[0] to log2((route[1].first - route[0].first) * 360 / 2.56).roundToInt()
        }
        map.setCenter(52.0, 5.0)
        map.showRoute(listOf(52.0 to 5.0, 52.0 to 5.01))
        assertEquals((400f to 240f) to 15, drawn())
        map.zoomIn()
        assertEquals(16, drawn().second)
        map.setZoom(15.7)
        assertEquals(15, drawn().second) // drawn at the whole zoom below
        map.setZoom(25.0)
        assertEquals(19, drawn().second)
        map.zoomIn()
        assertEquals(19, drawn().second)
        map.setZoom(-3.0)
        assertEquals(1, drawn().second)
        map.zoomOut()
        assertEquals(1, drawn().second)

        map.setZoom(15.0)
        map.pan(0.01, -0.02)
        assertEquals(52.01, map.getCenterLatitude(), 1e-9)
        assertEquals(4.98, map.getCenterLongitude(), 1e-9)
        assertEquals(400f + 0.02f * 256 * 32768 / 360, drawn().first.first, 0.01f)
        map.updateCamera(52.0, 5.0, 30.0, 0f)
        assertEquals((400f to 240f) to 19, drawn())
        map.updateCamera(52.0, 5.0, 0.5, 0f)
        assertEquals(1, drawn().second)
    }

    @Test
    fun darkModeChangesTheDrawing() {
        server.responseDelayMillis = 60_000 // tiles stay placeholders
        map.showDestinationCrosshair(true)
        val light = map.getMapBitmap()!!
        map.setDarkMode(true)
        val dark = map.getMapBitmap()!!
        assertNotSame(light, dark)
        // placeholder label, crosshair coordinates, attribution
        fun colours(bitmap: Bitmap) = bitmap.drawn().run { (0 until textHistoryCount).map { getDrawnTextEvent(it).paint.color } }.distinct()
        assertEquals(listOf("#999999", "#333333", "#80000000").map(Color::parseColor), colours(light))
        assertEquals(listOf("#B0B0B0", "#CCCCCC", "#F5FFFFFF").map(Color::parseColor), colours(dark))
        map.setDarkMode(true) // no change, no new drawing
        assertSame(dark, map.getMapBitmap())
    }

    @Test
    fun surfaceDestroyedStopsTileLoadingAndFreesTheBitmap() {
        val before = loaded()
        val asked = server.requestedTiles.size
        map.onSurfaceDestroyed()
        assertTrue(before.isRecycled)
        map.setCenter(-33.9, 18.4) // tiles not fetched yet
        assertTrue("Loading..." in map.getMapBitmap()!!.drawn().texts)
        // Another map fetching the same tiles: each is asked for once, by that map only.
        val other = newMap().apply { setCenter(-33.9, 18.4) }
        loaded(other)
        val later = server.requestedTiles.drop(asked)
        assertEquals(35, later.size)
        assertEquals(later.size, later.toSet().size)
        other.onSurfaceDestroyed()
    }

    @Test
    fun tileMathsPlaceTheCentreInItsTileAndWrapColumns() {
        // 51.463839 N 5.467758 E at zoom 15 is tile x 16881.6875, y 10902.5637: that tile's corner is
        // drawn at (224.0, 95.7), so the tiles left of and above it begin just before.
        val bitmap = loaded()
        assertEquals(colorOf(15, 16881, 10902), bitmap.getPixel(226, 98))
        assertEquals(colorOf(15, 16880, 10902), bitmap.getPixel(221, 98))
        assertEquals(colorOf(15, 16881, 10901), bitmap.getPixel(226, 93))
        assertEquals(colorOf(15, 16883, 10903), bitmap.getPixel(799, 479))

        // Columns wrap around the world: at zoom 2 the column east of 3 is 0, and the one west of 0 is 3.
        map.updateCamera(0.0, 179.0, 2.0, 0f)
        val east = loaded()
        assertEquals(colorOf(2, 3, 1), east.getPixel(380, 200))
        assertEquals(colorOf(2, 0, 1), east.getPixel(420, 200))
        map.setCenter(0.0, -179.0)
        val west = loaded()
        assertEquals(colorOf(2, 3, 1), west.getPixel(380, 200))
        assertEquals(colorOf(2, 0, 1), west.getPixel(420, 200))
        // Rows do not wrap: above the top of the world (85 N) at zoom 1 nothing is drawn.
        map.updateCamera(80.0, 0.0, 1.0, 0f)
        val north = loaded()
        assertEquals(0, north.getPixel(400, 100))
        assertEquals(colorOf(1, 1, 0), north.getPixel(410, 240))
    }
}
