/*
 * Draws map frames onto the Android Auto surface from a background coroutine loop. The surface
 * callbacks record the container and its size, forward size and area changes to the
 * MapContainerInterface, and start or stop the loop. Each pass locks the surface canvas and
 * stretches the container's bitmap over it, or draws a gray grid placeholder when there is no
 * bitmap, then posts the canvas and waits one frame period. The loop runs only while isRendering
 * is true, a container is held and its job is not cancelled, and cleanup cancels the scope for good.
 */
package org.alvavik.alvavik.auto

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import androidx.car.app.SurfaceContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Handles rendering the map to the Android Auto surface.
 * Uses a constant frame rate approach for consistent performance.
 */
class CarMapRenderer(
    private val mapContainer: MapContainerInterface
) {
    companion object {
        private const val TAG = "CarMapRenderer"
        /**
         * Target frame rate for Android Auto rendering.
         * The render loop runs in a coroutine and waits FRAME_TIME_MS between frames.
         */
        private const val TARGET_FPS = 30
        /**
         * Integer division gives 1000 / 30 = 33 ms. The delay comes after each frame's drawing, so
         * the real rate is a little under 30 frames per second.
         */
        private const val FRAME_TIME_MS = 1000L / TARGET_FPS
    }

    private var surfaceContainer: SurfaceContainer? = null
    private var isRendering = false
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    /**
     * SupervisorJob keeps one failing child from cancelling the scope, and Dispatchers.Default
     * keeps the frame loop off the main thread. Once cleanup cancels this scope, later launches in
     * it do not run, so rendering cannot start again.
     */
    private val renderScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** The running loop, cancelled by stopRendering so that a later start never runs beside it. */
    private var renderJob: Job? = null

    /**
     * Called when a new surface is available.
     * Stores the surface container and starts the render loop.
     */
    fun onSurfaceAvailable(container: SurfaceContainer) {
        Log.d(TAG, "Surface available: ${container.surface}")
        // The size is stored before the loop starts, so the first frame's destination rect and
        // placeholder use the new surface.
        surfaceContainer = container
        surfaceWidth = container.width
        surfaceHeight = container.height
        Log.d(TAG, "Surface dimensions: ${surfaceWidth}x$surfaceHeight")

        // Notify map container about surface availability
        mapContainer.onSurfaceAvailable(surfaceWidth, surfaceHeight)

        // Start rendering at constant frame rate
        startRendering()
    }

    /**
     * Called when the visible area changes.
     * Notifies the map container.
     */
    fun onVisibleAreaChanged(visibleArea: Rect) {
        Log.d(TAG, "Visible area changed: $visibleArea")
        mapContainer.onVisibleAreaChanged(visibleArea)
    }

    /**
     * Called when the stable area changes.
     * Notifies the map container.
     */
    fun onStableAreaChanged(stableArea: Rect) {
        Log.d(TAG, "Stable area changed: $stableArea")
        mapContainer.onStableAreaChanged(stableArea)
    }

    /**
     * Called when the surface is destroyed.
     * Stops rendering and cleans up.
     */
    fun onSurfaceDestroyed(container: SurfaceContainer) {
        Log.d(TAG, "Surface destroyed")
        // Rendering stops before the container is cleared, and renderFrame also returns early
        // whenever it finds a null container.
        stopRendering()
        surfaceContainer = null

        // Notify map container
        mapContainer.onSurfaceDestroyed()
    }

    /**
     * Starts the render loop at a constant frame rate.
     */
    private fun startRendering() {
        // This keeps a second loop from starting when onSurfaceAvailable fires again while one is
        // running. The running loop reads the new surfaceContainer on its next frame.
        if (isRendering) return

        isRendering = true
        Log.d(TAG, "Starting rendering at $TARGET_FPS FPS")

        renderJob = renderScope.launch {
            // The conditions are checked once per pass, so after stopRendering or a null
            // container the loop exits once the current frame ends.
            while (isActive && isRendering && surfaceContainer != null) {
                try {
                    renderFrame()
                    delay(FRAME_TIME_MS)
                } catch (e: Exception) {
                    Log.e(TAG, "Error during rendering", e)
                }
            }
        }
    }

    /**
     * Stops the render loop.
     */
    private fun stopRendering() {
        // The flag and the cancelled job end the loop at its next check, even when a new surface
        // sets the flag again before the loop's delay is over.
        isRendering = false
        renderJob?.cancel()
        Log.d(TAG, "Stopping rendering")
    }

    /**
     * Renders a single frame to the surface.
     */
    private fun renderFrame() {
        // A missing or invalid surface skips the frame without drawing, and the loop tries again
        // after the next delay.
        val container = surfaceContainer ?: return
        val surface = container.surface ?: return

        // Check if surface is valid
        if (!surface.isValid) {
            return
        }

        // The inner finally posts the canvas even if drawing throws, so the surface is not left
        // locked for the next frame. The exception then reaches the catches below.
        try {
            val canvas = surface.lockCanvas(null)
            if (canvas != null) {
                try {
                    // Fill with white background
                    canvas.drawColor(android.graphics.Color.WHITE)

                    // Get the rendered map bitmap from the container
                    val mapBitmap = mapContainer.getMapBitmap()
                    if (mapBitmap != null) {
                        // Draw the MapLibre rendered bitmap
                        val destRect = Rect(0, 0, surfaceWidth, surfaceHeight)
                        canvas.drawBitmap(mapBitmap, null, destRect, null)
                    } else {
                        // Draw placeholder while map is initializing
                        drawPlaceholder(canvas)
                    }
                } finally {
                    // Always unlock canvas
                    surface.unlockCanvasAndPost(canvas)
                }
            }
        } catch (e: IllegalArgumentException) {
            // Surface may have been destroyed
            return
        } catch (e: Exception) {
            // IllegalArgumentException is caught first and dropped without a log. Any other
            // exception is logged and the frame is skipped.
            Log.e(TAG, "Error rendering frame", e)
        }
    }

    /**
     * Draws a placeholder map when MapLibre bitmap is not available.
     */
    private fun drawPlaceholder(canvas: Canvas) {
        // A new Paint is made for each placeholder frame, and its style is switched from fill to
        // stroke and back to fill as each part is drawn.
        val paint = Paint()

        // Draw a solid background
        paint.color = android.graphics.Color.LTGRAY
        paint.style = Paint.Style.FILL
        canvas.drawRect(0f, 0f, surfaceWidth.toFloat(), surfaceHeight.toFloat(), paint)

        // Draw a grid pattern
        paint.color = android.graphics.Color.GRAY
        paint.strokeWidth = 2f
        paint.style = Paint.Style.STROKE

        // Vertical lines
        for (x in 0..surfaceWidth step 100) {
            // The inclusive range puts a line every 100 px starting at 0. On a 1920 px wide
            // surface that gives x = 0, 100, ..., 1900, twenty lines, and a width of 2000 adds a
            // line at the far edge.
            canvas.drawLine(x.toFloat(), 0f, x.toFloat(), surfaceHeight.toFloat(), paint)
        }

        // Horizontal lines
        for (y in 0..surfaceHeight step 100) {
            canvas.drawLine(0f, y.toFloat(), surfaceWidth.toFloat(), y.toFloat(), paint)
        }

        // Draw crosshair at center if showing
        if (mapContainer.isShowingCrosshair()) {
            // This is the only place the crosshair is drawn, so it shows only while the container
            // has no bitmap. It is drawn before the text, so the text lies over it.
            drawCrosshair(canvas)
        }

        // Draw text overlay
        paint.color = android.graphics.Color.BLACK
        paint.textSize = 48f
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        // Both lines are centered horizontally. The title sits 100 px above the vertical center
        // and the second line sits on it.
        canvas.drawText(
            "AlvaVik Navigation",
            surfaceWidth / 2f,
            surfaceHeight / 2f - 100f,
            paint
        )

        paint.textSize = 32f
        canvas.drawText(
            "Map rendering will be implemented",
            surfaceWidth / 2f,
            surfaceHeight / 2f,
            paint
        )
    }

    /**
     * Draws a crosshair at the center of the screen for destination selection.
     */
    private fun drawCrosshair(canvas: Canvas) {
        val centerX = surfaceWidth / 2f
        val centerY = surfaceHeight / 2f

        val paint = Paint().apply {
            color = android.graphics.Color.RED
            strokeWidth = 4f
            style = Paint.Style.STROKE
        }

        // Draw horizontal and vertical lines
        val crosshairSize = 40f
        // Each arm reaches 40 px from the center, so both lines are 80 px long. On an 800x480
        // surface they cross at (400, 240), with an 8 px radius dot on top.
        canvas.drawLine(centerX - crosshairSize, centerY, centerX + crosshairSize, centerY, paint)
        canvas.drawLine(centerX, centerY - crosshairSize, centerX, centerY + crosshairSize, paint)

        // Draw a small circle at the center
        paint.style = Paint.Style.FILL
        canvas.drawCircle(centerX, centerY, 8f, paint)
    }

    /**
     * Cleans up resources.
     */
    fun cleanup() {
        stopRendering()
        // Cancelling the scope ends a loop waiting in delay at once, without waiting for the flag
        // check.
        renderScope.cancel()
        Log.d(TAG, "CarMapRenderer cleaned up")
    }
}
