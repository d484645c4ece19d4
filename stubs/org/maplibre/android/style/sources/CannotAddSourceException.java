/*
 * A stand-in for MapLibre Native Android's
 * org.maplibre.android.style.sources.CannotAddSourceException in this project's build, because the
 * real SDK needs native code that can't load on the JVM. Thrown when a style already has a source
 * with the id being added.
 */
package org.maplibre.android.style.sources;

public class CannotAddSourceException extends RuntimeException {

    public CannotAddSourceException(String message) {
        super(message);
    }
}
