package org.alvavik.alvavik.auto

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * Interface for map containers that can be rendered to Android Auto.
 * Provides methods for rendering map content onto the Android Auto surface.
 */
interface MapContainerInterface {
    /**
     * Updates the map camera to show the specified location and zoom level.
     */
    fun updateCamera(
        latitude: Double,
        longitude: Double,
        zoom: Double,
        bearingDegrees: Float,
    )

    /**
     * Sets the center point of the map.
     */
    fun setCenter(
        latitude: Double,
        longitude: Double,
    )

    /**
     * Sets the zoom level of the map.
     */
    fun setZoom(zoom: Double)

    /**
     * Zooms in on the map.
     */
    fun zoomIn()

    /**
     * Zooms out on the map.
     */
    fun zoomOut()

    /**
     * Pans the map by the specified delta in degrees.
     */
    fun pan(
        deltaLat: Double,
        deltaLng: Double,
    )

    /**
     * Updates the user location marker on the map.
     */
    fun updateUserLocation(
        latitude: Double,
        longitude: Double,
    )

    /**
     * Shows a route between points on the map.
     */
    fun showRoute(routePoints: List<Pair<Double, Double>>)

    /**
     * Shows alternate routes on the map.
     */
    fun showAlternateRoutes(routes: List<List<Pair<Double, Double>>>)

    /**
     * Clears alternate routes from the map.
     */
    fun clearAlternateRoutes()

    /**
     * Shows a destination marker at the specified location.
     */
    fun showDestinationMarker(
        latitude: Double,
        longitude: Double,
    )

    /**
     * Hides the destination marker.
     */
    fun hideDestinationMarker()

    /**
     * Shows or hides a crosshair for destination selection.
     */
    fun showDestinationCrosshair(show: Boolean)

    /**
     * Returns the current center latitude of the map.
     */
    fun getCenterLatitude(): Double

    /**
     * Returns the current center longitude of the map.
     */
    fun getCenterLongitude(): Double

    /**
     * Returns whether the map is currently showing the crosshair.
     */
    fun isShowingCrosshair(): Boolean

    /**
     * Returns the rendered bitmap of the map for display.
     * Returns null if the map hasn't been rendered yet.
     */
    fun getMapBitmap(): Bitmap?

    /**
     * Called when the surface becomes available with the given dimensions.
     */
    fun onSurfaceAvailable(
        width: Int,
        height: Int,
    )

    /**
     * Called when the visible area of the surface changes.
     */
    fun onVisibleAreaChanged(visibleArea: Rect)

    /**
     * Called when the stable area of the surface changes.
     */
    fun onStableAreaChanged(stableArea: Rect)

    /**
     * Called when the surface is destroyed and resources should be cleaned up.
     */
    fun onSurfaceDestroyed()
}
