/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.MapLibre in this project's build,
 * because the real SDK needs native code (its renderer) that can't load on the JVM. Only the member
 * the project calls: getInstance(Context), which keeps one process-wide instance.
 */
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {

    private static MapLibre instance;

    private MapLibre() {
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) {
            instance = new MapLibre();
        }
        return instance;
    }
}
