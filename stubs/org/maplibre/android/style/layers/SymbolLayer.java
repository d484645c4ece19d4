/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.style.layers.SymbolLayer in this
 * project's build, because the real SDK needs native code that can't load on the JVM. A layer
 * drawing icons and labels at the features of one source.
 */
package org.maplibre.android.style.layers;

public class SymbolLayer extends Layer {

    private final String sourceId;

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId);
        this.sourceId = sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }
}
