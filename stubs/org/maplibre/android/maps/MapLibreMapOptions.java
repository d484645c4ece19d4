/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.maps.MapLibreMapOptions in this
 * project's build, because the real SDK needs native code that can't load on the JVM. Only the
 * members the project calls (createFromAttributes, camera, textureMode) and the getters MapView
 * reads; it keeps the starting camera and the texture-mode flag.
 */
package org.maplibre.android.maps;

import android.content.Context;
import android.util.AttributeSet;

import org.maplibre.android.camera.CameraPosition;

public class MapLibreMapOptions {

    private CameraPosition cameraPosition;
    private boolean textureMode;

    public static MapLibreMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        // No attribute set is read here: the project passes none, which gives the defaults.
        return new MapLibreMapOptions();
    }

    public MapLibreMapOptions camera(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
        return this;
    }

    public MapLibreMapOptions textureMode(boolean textureMode) {
        this.textureMode = textureMode;
        return this;
    }

    public CameraPosition getCamera() {
        return cameraPosition;
    }

    public boolean getTextureMode() {
        return textureMode;
    }
}
