/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.style.layers.LineLayer in this
 * project's build, because the real SDK needs native code that can't load on the JVM. A layer
 * drawing the lines of one source; getLineColor (a real SDK member) reads back the colour set.
 */
package org.maplibre.android.style.layers;

public class LineLayer extends Layer {

    public LineLayer(String layerId, String sourceId) {
        super(layerId);
    }

    public PropertyValue<String> getLineColor() {
        return getProperty("line-color");
    }
}
