/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.style.sources.Source in this
 * project's build, because the real SDK needs native code that can't load on the JVM. The base of
 * the source classes: a source has an id.
 */
package org.maplibre.android.style.sources;

public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
