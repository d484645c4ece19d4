/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.maps.MapView in this project's
 * build, because the real MapView renders through native code that can't load on the JVM. A plain
 * FrameLayout that draws nothing itself: it owns one MapLibreMap (starting at the options' camera),
 * takes the lifecycle calls, and getMapAsync hands the map over on the main looper. Once onDestroy
 * has run, no pending map, style or snapshot callback is delivered.
 */
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MapLibreMap maplibreMap;
    private boolean destroyed;

    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
        MapLibreMapOptions used = options != null ? options : MapLibreMapOptions.createFromAttributes(context, null);
        maplibreMap = new MapLibreMap(this, used.getCamera());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(maplibreMap);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    void postToMain(Runnable action) {
        mainHandler.post(() -> {
            if (!destroyed) {
                action.run();
            }
        });
    }
}
