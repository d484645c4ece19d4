/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.camera.CameraUpdateFactory in this
 * project's build, because the real SDK needs native code that can't load on the JVM. Only the
 * members the project calls: newCameraPosition (move to the given position) and zoomTo (the map's
 * current position with another zoom).
 */
package org.maplibre.android.camera;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return maplibreMap -> cameraPosition;
    }

    public static CameraUpdate zoomTo(double zoom) {
        return maplibreMap -> {
            CameraPosition current = maplibreMap.getCameraPosition();
            return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
        };
    }
}
