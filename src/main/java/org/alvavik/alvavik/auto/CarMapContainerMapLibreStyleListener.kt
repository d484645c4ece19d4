/*
 * Once MapLibre reports the style as loaded, marks the owning container as style-loaded and
 * map-ready, has it add its route, location, marker and traffic layers in a fixed order, and then
 * flags its bitmap for an update.
 */
package org.alvavik.alvavik.auto

import android.util.Log
import org.maplibre.android.maps.Style

/**
 * Style loaded listener for MapLibre.
 * Called when the map style is loaded and ready for adding layers.
 */
internal class CarMapContainerMapLibreStyleListener(
    private val owner: CarMapContainerMapLibre,
) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        Log.d("CarMapContainerMapLibre", "Style loaded successfully!")
        owner.styleLoaded = true
        owner.isMapReady = true
        owner.addRouteLayers(style)
        owner.addAlternateRouteLayers(style)
        owner.addUserLocationLayer(style)
        owner.addDestinationMarkerLayer(style)
        owner.addTimeMarkerLayers(style)
        owner.loadTrafficIcons(style)
        owner.addTrafficPOILayer(style)
        // This is set only after every layer method has returned, so the flag follows the full
        // layer setup.
        owner.bitmapNeedsUpdate = true
        Log.d("CarMapContainerMapLibre", "Map is ready for rendering")
    }
}
