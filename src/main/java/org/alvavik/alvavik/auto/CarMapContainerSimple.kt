/*
 * Draws a map view into an off-screen bitmap for a car display by stitching 256-pixel
 * OpenStreetMap raster tiles around a center coordinate. It then overlays a route polyline, the
 * user's position with a heading wedge, an optional center pin with coordinates, and the
 * attribution. The interface setters only store values and raise bitmapNeedsUpdate, and
 * getMapBitmap rebuilds the whole bitmap lazily on its next call. Missing tiles are fetched on the
 * IO dispatcher into an LRU cache and drawn as placeholders until they arrive. When a tile arrives
 * the flag is raised again, so a later getMapBitmap call shows it; onSurfaceDestroyed ends tile
 * loading and frees the bitmap.
 */
package org.alvavik.alvavik.auto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.util.Log
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.tan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Simple OpenStreetMap-based implementation for Android Auto map display
 * Uses map tiles from OSM
 */
class CarMapContainerSimple(private val context: Context) : MapContainerInterface {
    
    companion object {
        private const val TAG = "CarMapContainer"
        /**
         * Edge length in pixels of every tile; all tile-to-pixel conversions and tile placement
         * multiply by it.
         */
        private const val TILE_SIZE = 256
        /**
         * With the default sizeOf, LruCache counts entries, so this holds at most 100 decoded
         * tiles and evicts the least recently used one.
         */
        private const val CACHE_SIZE = 100
        /**
         * Bounds applied to zoomLevel by setZoom and updateCamera, and applied again to the
         * integer zoom in drawMapTiles.
         */
        private const val MIN_ZOOM = 1
        private const val MAX_ZOOM = 19
        
        // OpenStreetMap tile URL template
        private const val TILE_URL = "https://tile.openstreetmap.org/%d/%d/%d.png"
    }
    
    // Surface dimensions
    private var mapWidth = 1920
    /**
     * Replaced by onSurfaceAvailable; createMapBitmap allocates the bitmap at this size.
     */
    private var mapHeight = 1080
    
    // Map state
    private var centerLatitude: Double = 51.463839
    private var centerLongitude: Double = 5.467758
    /**
     * May be fractional, but drawing truncates it to an integer, so 15.7 renders tiles and
     * overlays at zoom 15.
     */
    private var zoomLevel: Double = 15.0
    /**
     * Degrees clockwise from screen up, used only for the heading wedge; tiles are never rotated.
     */
    private var bearing: Float = 0f
    /**
     * The position marker is drawn only when both this and userLongitude are non-null.
     */
    private var userLatitude: Double? = null
    private var userLongitude: Double? = null
    /**
     * Each pair is latitude first, longitude second, matching how drawRoute passes first and
     * second to latLngToScreen.
     */
    private var routePoints: List<Pair<Double, Double>> = emptyList()
    private var showCrosshair = false
    private var isDarkMode = false
    
    // Tile cache for performance
    private val tileCache = LruCache<String, Bitmap>(CACHE_SIZE)
    /**
     * SupervisorJob keeps one failed tile download from cancelling the others running in the same
     * scope.
     */
    private val loadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keys of tiles currently downloading, so repeated redraws while a tile is in flight don't
     * start the same request twice. Downloads remove their keys on IO threads while redraws add
     * keys on the main thread, so the set is a concurrent one.
     */
    private val pendingTiles: MutableSet<String> = ConcurrentHashMap.newKeySet()
    
    // Cached bitmap to avoid recreation
    private var cachedBitmap: Bitmap? = null
    /**
     * Dirty flag raised by every state change and by finished tile loads; only getMapBitmap clears
     * it, after a rebuild.
     */
    private var bitmapNeedsUpdate = true
    
    init {
        Log.d(TAG, "CarMapContainerSimple initialized with OSM tiles")
    }
    
    /**
     * Only records the new size; the bitmap is reallocated at that size on the next getMapBitmap
     * call.
     */
    override fun onSurfaceAvailable(width: Int, height: Int) {
        Log.d(TAG, "Surface available: ${width}x${height}")
        mapWidth = width
        mapHeight = height
        bitmapNeedsUpdate = true
    }
    
    /**
     * The rectangle isn't used in drawing; the call only forces a rebuild.
     */
    override fun onVisibleAreaChanged(visibleArea: Rect) {
        bitmapNeedsUpdate = true
    }
    
    override fun onStableAreaChanged(stableArea: Rect) {
        bitmapNeedsUpdate = true
    }
    
    /**
     * Frees the bitmap and cancels the tile scope, stopping downloads still in flight.
     */
    override fun onSurfaceDestroyed() {
        Log.d(TAG, "Surface destroyed")
        cachedBitmap?.recycle()
        cachedBitmap = null
        loadScope.cancel()
    }
    
    /**
     * Rebuilds when dirty or never built; otherwise returns the same instance as the previous
     * call.
     */
    override fun getMapBitmap(): Bitmap? {
        if (bitmapNeedsUpdate || cachedBitmap == null) {
            createMapBitmap()
            // Cleared even when createMapBitmap caught an exception, so a failed build is not
            // retried until the next state change.
            bitmapNeedsUpdate = false
        }
        return cachedBitmap
    }
    
    /**
     * Redraws everything from scratch in a fixed layer order (tiles, route, user position,
     * crosshair, attribution), so each later layer paints over the earlier ones.
     */
    private fun createMapBitmap() {
        try {
            // Clean up previous bitmap
            cachedBitmap?.recycle()
            
            // Create new bitmap
            cachedBitmap = Bitmap.createBitmap(mapWidth, mapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(cachedBitmap!!)
            
            // Draw map tiles
            drawMapTiles(canvas)
            
            // Draw route if present
            if (routePoints.isNotEmpty()) {
                drawRoute(canvas)
            }
            
            // Draw user location if present
            userLatitude?.let { lat ->
                userLongitude?.let { lon ->
                    drawUserLocation(canvas, lat, lon)
                }
            }
            
            // Draw crosshair if enabled
            if (showCrosshair) {
                drawCrosshair(canvas)
            }
            
            // Draw OSM attribution
            drawAttribution(canvas)
            
        } catch (e: Exception) {
            // A failure is logged and swallowed, and the bitmap keeps whatever layers were drawn
            // before it.
            Log.e(TAG, "Error creating map bitmap", e)
        }
    }
    
    /**
     * Positions the tile grid so that the center coordinate lands at the middle of the bitmap;
     * tiles are drawn row by row from the top-left.
     */
    private fun drawMapTiles(canvas: Canvas) {
        // Calculate tile coordinates
        val zoom = zoomLevel.toInt().coerceIn(MIN_ZOOM, MAX_ZOOM)
        val centerTileX = lonToTileX(centerLongitude, zoom)
        val centerTileY = latToTileY(centerLatitude, zoom)
        
        // Calculate how many tiles we need
        val tilesX = (mapWidth / TILE_SIZE) + 3
        // For a 1920x1080 surface, tilesX = 7 + 3 = 10 and tilesY = 4 + 3 = 7; the extra tiles
        // cover partial tiles at the edges and the center's offset inside its tile.
        val tilesY = (mapHeight / TILE_SIZE) + 3
        
        // Calculate pixel offset within center tile
        val centerPixelX = lonToPixelX(centerLongitude, zoom)
        val centerPixelY = latToPixelY(centerLatitude, zoom)
        // The range spans tilesX / 2 tiles on each side of the fractional center tile, truncated
        // to ints; a centerTileX of 100.4 with tilesX 10 gives columns 95 to 105.
        val centerTileStartX = (centerTileX - tilesX / 2).toInt()
        val centerTileStartY = (centerTileY - tilesY / 2).toInt()
        val centerTileEndX = (centerTileX + tilesX / 2).toInt()
        val centerTileEndY = (centerTileY + tilesY / 2).toInt()
        
        // centerPixelX minus the start tile's left edge is how far the center lies right of that
        // tile; subtracting it from half the width places that edge on screen. For example, with
        // width 1920, center pixel 25700 and start tile 95 (edge 24320), offsetX = 960 - 1380 =
        // -420.
        val offsetX = mapWidth / 2.0f - (centerPixelX - centerTileStartX * TILE_SIZE).toFloat()
        val offsetY = mapHeight / 2.0f - (centerPixelY - centerTileStartY * TILE_SIZE).toFloat()
        
        for (y in centerTileStartY..centerTileEndY) {
            for (x in centerTileStartX..centerTileEndX) {
                // Columns wrap across the antimeridian: at zoom 2 there are 4 columns, so x = -1
                // becomes 3.
                val tileX = wrapTileX(x, zoom)
                // Rows don't wrap, so rows outside 0 to 2^zoom - 1 (beyond the top or bottom of
                // the world) stay blank.
                if (y < 0 || y > (1 shl zoom) - 1) continue
                
                val tile = getTile(zoom, tileX, y)
                // The screen position uses the unwrapped x, so a wrapped column keeps its place
                // beside its neighbours.
                val drawX = offsetX + (x - centerTileStartX) * TILE_SIZE
                val drawY = offsetY + (y - centerTileStartY) * TILE_SIZE
                
                if (tile != null) {
                    canvas.drawBitmap(tile, drawX, drawY, null)
                } else {
                    // Draw placeholder while tile loads
                    drawTilePlaceholder(canvas, drawX, drawY, zoom, tileX, y)
                }
            }
        }
    }
    
    /**
     * Returns the cached tile or null; a miss also starts a download unless one with the same key
     * is already pending.
     */
    private fun getTile(zoom: Int, x: Int, y: Int): Bitmap? {
        val key = "$zoom/$x/$y"
        
        // Check cache
        tileCache.get(key)?.let { return it }
        
        // Check if already loading
        if (!pendingTiles.contains(key)) {
            pendingTiles.add(key)
            loadTileAsync(zoom, x, y, key)
        }
        
        // On a miss the caller draws a placeholder; the real tile appears only after its download
        // caches it and a later rebuild runs.
        return null
    }
    
    /**
     * Each tile is fetched with its own connection on the IO dispatcher, with 5-second connect and
     * read timeouts.
     */
    private fun loadTileAsync(zoom: Int, x: Int, y: Int, key: String) {
        loadScope.launch {
            try {
                val url = String.format(System.getProperty("alvavik.tile.url", TILE_URL), zoom, x, y)
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.setRequestProperty("User-Agent", "AlvaVik-AndroidAuto/1.0")
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                
                // decodeStream returns null when the response isn't a decodable image; then
                // nothing is cached and no redraw is requested. The connection is closed even
                // when the request times out or answers an error status.
                val bitmap = try { BitmapFactory.decodeStream(connection.inputStream) } finally { connection.disconnect() }
                
                if (bitmap != null) {
                    tileCache.put(key, bitmap)
                    // Only marks the map dirty, so the new tile appears the next time getMapBitmap
                    // is called.
                    withContext(Dispatchers.Main) {
                        // Trigger redraw
                        bitmapNeedsUpdate = true
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load tile $key: ${e.message}")
            } finally {
                // Runs on both success and failure, so a failed tile is requested again the next
                // time a redraw needs it.
                pendingTiles.remove(key)
            }
        }
    }
    
    /**
     * Fills the tile square, outlines it with a 1-pixel border and centers a text label, with
     * colours chosen by dark mode.
     */
    private fun drawTilePlaceholder(canvas: Canvas, x: Float, y: Float, zoom: Int, tileX: Int, tileY: Int) {
        val paint = Paint().apply {
            color = if (isDarkMode) Color.parseColor("#2D2D2D") else Color.parseColor("#E8E8E8")
            style = Paint.Style.FILL
        }
        canvas.drawRect(x, y, x + TILE_SIZE, y + TILE_SIZE, paint)
        
        // Draw tile border
        paint.apply {
            color = if (isDarkMode) Color.parseColor("#3D3D3D") else Color.parseColor("#D0D0D0")
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        canvas.drawRect(x, y, x + TILE_SIZE, y + TILE_SIZE, paint)
        
        // Draw loading text
        paint.apply {
            color = if (isDarkMode) Color.parseColor("#B0B0B0") else Color.parseColor("#999999")
            style = Paint.Style.FILL
            textSize = 14f
            textAlign = Paint.Align.CENTER
        }
        // TILE_SIZE / 2 is integer 128, added to the float position, so the label's baseline sits
        // at the tile's middle.
        canvas.drawText("Loading...", x + TILE_SIZE / 2, y + TILE_SIZE / 2, paint)
    }
    
    private fun drawRoute(canvas: Canvas) {
        // A polyline needs at least two points; createMapBitmap already skips an empty list, and
        // this also skips a single point.
        if (routePoints.size < 2) return
        
        val paint = Paint().apply {
            color = Color.parseColor("#4285F4")
            strokeWidth = 12f
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            isAntiAlias = true
        }
        
        // Draw shadow
        val shadowPaint = Paint(paint).apply {
            // This wider stroke is drawn first, so 2 pixels of it show on each side of the main
            // line as an outline.
            color = Color.parseColor("#1A73E8")
            strokeWidth = 16f
        }
        
        // Create path
        val path = Path()
        
        // Convert first point
        val firstPoint = latLngToScreen(routePoints[0].first, routePoints[0].second)
        // Every vertex goes through the same projection and integer zoom as the tiles, so the line
        // stays aligned with the map.
        path.moveTo(firstPoint.x, firstPoint.y)
        
        // Convert and add remaining points
        for (i in 1 until routePoints.size) {
            val point = latLngToScreen(routePoints[i].first, routePoints[i].second)
            path.lineTo(point.x, point.y)
        }
        
        // Draw path
        canvas.drawPath(path, shadowPaint)
        canvas.drawPath(path, paint)
    }
    
    /**
     * Draws, from bottom to top, a 50-pixel translucent halo, an optional heading wedge, then a
     * 16-pixel dot with a 4-pixel white ring.
     */
    private fun drawUserLocation(canvas: Canvas, lat: Double, lon: Double) {
        val point = latLngToScreen(lat, lon)
        
        // Draw accuracy circle
        val accuracyPaint = Paint().apply {
            color = Color.parseColor("#304285F4")
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawCircle(point.x, point.y, 50f, accuracyPaint)
        
        // Draw bearing indicator if available
        if (bearing != 0f) {
            val directionPaint = Paint().apply {
                color = Color.parseColor("#604285F4")
                style = Paint.Style.FILL
                isAntiAlias = true
            }
            // Angles run clockwise from screen up: x adds the sine and y subtracts the cosine
            // because screen y grows downward. For a bearing of 90, the wedge corners sit at 60
            // and 120 degrees, so the 60-pixel wedge points right.
            val leftX = point.x + 60f * sin(Math.toRadians((bearing - 30f).toDouble())).toFloat()
            val leftY = point.y - 60f * cos(Math.toRadians((bearing - 30f).toDouble())).toFloat()
            val rightX = point.x + 60f * sin(Math.toRadians((bearing + 30f).toDouble())).toFloat()
            val rightY = point.y - 60f * cos(Math.toRadians((bearing + 30f).toDouble())).toFloat()
            
            val path = Path()
            path.moveTo(point.x, point.y)
            path.lineTo(leftX, leftY)
            path.lineTo(rightX, rightY)
            path.close()
            
            canvas.drawPath(path, directionPaint)
        }
        
        // Draw user dot
        val dotPaint = Paint().apply {
            color = Color.parseColor("#4285F4")
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawCircle(point.x, point.y, 16f, dotPaint)
        
        // Draw white border
        val borderPaint = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 4f
            isAntiAlias = true
        }
        canvas.drawCircle(point.x, point.y, 16f, borderPaint)
    }
    
    /**
     * The pin's tip sits 40 pixels below the bitmap center, and its round head is centered 25
     * pixels above it, so the tip rather than the head marks the center.
     */
    private fun drawCrosshair(canvas: Canvas) {
        val centerX = mapWidth / 2f
        val centerY = mapHeight / 2f
        
        // Draw shadow
        val shadowPaint = Paint().apply {
            color = Color.parseColor("#40000000")
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawOval(centerX - 15, centerY + 35, centerX + 15, centerY + 45, shadowPaint)
        
        // Draw pin
        val pinPaint = Paint().apply {
            color = Color.parseColor("#EA4335")
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        
        // Pin body
        val pinPath = Path()
        pinPath.moveTo(centerX, centerY + 40)
        pinPath.quadTo(centerX - 25, centerY - 10, centerX - 25, centerY - 25)
        // The oval spans centerX ± 25 and centerY - 50 to centerY; starting at 180 degrees and
        // sweeping 180 clockwise traces the top half of the head from its left point to its right
        // point.
        pinPath.arcTo(centerX - 25, centerY - 50, centerX + 25, centerY, 180f, 180f, false)
        pinPath.quadTo(centerX + 25, centerY - 10, centerX, centerY + 40)
        canvas.drawPath(pinPath, pinPaint)
        
        // Pin center dot
        val dotPaint = Paint().apply {
            color = Color.parseColor("#B31412") // Darker red
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawCircle(centerX, centerY - 25, 10f, dotPaint)
        
        // Draw coordinates
        val textBackground = Paint().apply {
            color = if (isDarkMode) Color.parseColor("#E0333333") else Color.parseColor("#E0FFFFFF")
            style = Paint.Style.FILL
        }
        // A 300x60 rounded box below the pin holds the coordinate text.
        canvas.drawRoundRect(
            centerX - 150, centerY + 60, centerX + 150, centerY + 120,
            8f, 8f, textBackground
        )
        
        val textPaint = Paint().apply {
            color = if (isDarkMode) Color.parseColor("#CCCCCC") else Color.parseColor("#333333")
            textSize = 20f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        // Shows the map center with six decimals, latitude first; String.format without a locale
        // uses the default one, so the decimal separator follows the device setting.
        canvas.drawText(
            String.format("%.6f, %.6f", centerLatitude, centerLongitude),
            centerX, centerY + 95, textPaint
        )
    }
    
    /**
     * Draws a 200x25 strip in the bottom-right corner, with text right-aligned 10 pixels from the
     * edge and its baseline 8 pixels above the bottom.
     */
    private fun drawAttribution(canvas: Canvas) {
        val paint = Paint().apply {
            color = if (isDarkMode) Color.parseColor("#F5FFFFFF") else Color.parseColor("#80000000")
            textSize = 16f
            textAlign = Paint.Align.RIGHT
            isAntiAlias = true
        }
        
        // Draw semi-transparent background for readability
        val bgPaint = Paint().apply {
            color = if (isDarkMode) Color.parseColor("#80000000") else Color.parseColor("#B0FFFFFF")
            style = Paint.Style.FILL
        }
        canvas.drawRect(
            mapWidth - 200f, mapHeight - 25f, mapWidth.toFloat(), mapHeight.toFloat(),
            bgPaint
        )
        
        canvas.drawText("© OpenStreetMap", mapWidth - 10f, mapHeight - 8f, paint)
    }
    
    /**
     * Set dark mode for map rendering
     */
    fun setDarkMode(isDark: Boolean) {
        // The flag is raised only when the value actually changes, so repeated calls with the same
        // value don't force rebuilds.
        if (isDarkMode != isDark) {
            isDarkMode = isDark
            bitmapNeedsUpdate = true
            Log.d(TAG, "Dark mode set to: $isDark")
        }
    }
    
    // Utility functions for OSM tile calculations
    private fun lonToTileX(lon: Double, zoom: Int): Double {
        // Gives the Web Mercator column as a fraction: longitude 0 at zoom 1 gives 180 / 360 * 2 =
        // 1.0. The integer part is the tile column, and the fraction is the position inside it.
        return (lon + 180.0) / 360.0 * (1 shl zoom)
    }
    
    private fun latToTileY(lat: Double, zoom: Int): Double {
        val latRad = Math.toRadians(lat)
        // Gives the Web Mercator row: latitude 0 gives ln(1) = 0, hence 2^zoom / 2, the middle
        // boundary. Northern latitudes give smaller values, and the value grows without bound
        // toward the poles.
        return (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * (1 shl zoom)
    }
    
    private fun lonToPixelX(lon: Double, zoom: Int): Double {
        return lonToTileX(lon, zoom) * TILE_SIZE
    }
    
    private fun latToPixelY(lat: Double, zoom: Int): Double {
        return latToTileY(lat, zoom) * TILE_SIZE
    }
    
    private fun wrapTileX(x: Int, zoom: Int): Int {
        val tileCount = 1 shl zoom
        return ((x % tileCount) + tileCount) % tileCount
    }
    
    /**
     * Converts the point's offset from the center, in world pixels, to bitmap coordinates around
     * the bitmap's middle, mirroring drawMapTiles so overlays line up with the tiles.
     */
    private fun latLngToScreen(lat: Double, lon: Double): PointF {
        // zoomLevel is always within 1 to 19 here, because it starts at 15 and every setter clamps
        // it, so this matches the zoom drawMapTiles uses.
        val zoom = zoomLevel.toInt()
        val pixelX = lonToPixelX(lon, zoom)
        val pixelY = latToPixelY(lat, zoom)
        
        val centerPixelX = lonToPixelX(centerLongitude, zoom)
        val centerPixelY = latToPixelY(centerLatitude, zoom)
        
        val screenX = mapWidth / 2f + (pixelX - centerPixelX).toFloat()
        val screenY = mapHeight / 2f + (pixelY - centerPixelY).toFloat()
        
        return PointF(screenX, screenY)
    }
    
    // MapContainerInterface implementation
    override fun updateUserLocation(latitude: Double, longitude: Double) {
        userLatitude = latitude
        userLongitude = longitude
        bitmapNeedsUpdate = true
        Log.d(TAG, "Updated user location: $latitude, $longitude")
    }
    
    /**
     * Zoom is clamped before it is stored, but the log line prints the unclamped argument.
     */
    override fun updateCamera(latitude: Double, longitude: Double, zoom: Double, bearingDegrees: Float) {
        centerLatitude = latitude
        centerLongitude = longitude
        zoomLevel = zoom.coerceIn(MIN_ZOOM.toDouble(), MAX_ZOOM.toDouble())
        bearing = bearingDegrees
        bitmapNeedsUpdate = true
        Log.d(TAG, "Updated camera: $latitude, $longitude, zoom: $zoom, bearing: $bearingDegrees")
    }
    
    override fun showRoute(routePoints: List<Pair<Double, Double>>) {
        this.routePoints = routePoints
        bitmapNeedsUpdate = true
        Log.d(TAG, "Showing route with ${routePoints.size} points")
    }
    
    override fun showDestinationCrosshair(show: Boolean) {
        showCrosshair = show
        bitmapNeedsUpdate = true
        Log.d(TAG, "Destination crosshair: $show")
    }
    
    override fun isShowingCrosshair(): Boolean = showCrosshair
    
    override fun getCenterLatitude(): Double = centerLatitude
    
    override fun getCenterLongitude(): Double = centerLongitude
    
    override fun setCenter(latitude: Double, longitude: Double) {
        centerLatitude = latitude
        centerLongitude = longitude
        bitmapNeedsUpdate = true
    }
    
    /**
     * Clamping makes zoomIn at 19 and zoomOut at 1 leave the zoom unchanged, though the map is
     * still marked for a rebuild.
     */
    override fun setZoom(zoom: Double) {
        zoomLevel = zoom.coerceIn(MIN_ZOOM.toDouble(), MAX_ZOOM.toDouble())
        bitmapNeedsUpdate = true
    }
    
    override fun zoomIn() {
        setZoom(zoomLevel + 1)
    }
    
    override fun zoomOut() {
        setZoom(zoomLevel - 1)
    }
    
    /**
     * The deltas are degrees added directly with no clamping or wrapping; only tile columns wrap
     * when drawn.
     */
    override fun pan(deltaLat: Double, deltaLng: Double) {
        centerLatitude += deltaLat
        centerLongitude += deltaLng
        bitmapNeedsUpdate = true
    }
    
    /**
     * Only logs; the route list is ignored.
     */
    override fun showAlternateRoutes(routes: List<List<Pair<Double, Double>>>) {
        // Simple container doesn't support alternate routes
        Log.d(TAG, "Alternate routes not supported in simple OSM container")
    }
    
    override fun clearAlternateRoutes() {
        // Simple container doesn't support alternate routes
        Log.d(TAG, "Clear alternate routes - not supported in simple OSM container")
    }
    
    /**
     * Only logs; the coordinates are neither stored nor drawn.
     */
    override fun showDestinationMarker(latitude: Double, longitude: Double) {
        // Simple container doesn't support destination markers
        Log.d(TAG, "Destination marker not supported in simple OSM container")
    }
    
    override fun hideDestinationMarker() {
        // Simple container doesn't support destination markers
        Log.d(TAG, "Hide destination marker - not supported in simple OSM container")
    }
}
