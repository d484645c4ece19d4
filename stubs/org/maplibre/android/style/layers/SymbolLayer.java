/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.style.layers.SymbolLayer in this
 * project's build, because the real SDK needs native code that can't load on the JVM. A layer
 * drawing icons and labels at the features of one source; getIconImage and getIconRotate (real SDK
 * members) read back the values set.
 */
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId);
    }

    public PropertyValue<String> getIconImage() {
        return getProperty("icon-image");
    }

    public PropertyValue<Float> getIconRotate() {
        return getProperty("icon-rotate");
    }
}
