/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.style.layers.CannotAddLayerException
 * in this project's build, because the real SDK needs native code that can't load on the JVM.
 * Thrown when a style already has a layer with the id being added, or when the layer a new one is
 * to go below or above is not in the style.
 */
package org.maplibre.android.style.layers;

public class CannotAddLayerException extends RuntimeException {

    public CannotAddLayerException(String message) {
        super(message);
    }
}
