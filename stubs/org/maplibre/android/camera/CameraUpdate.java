/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.camera.CameraUpdate in this
 * project's build, because the real SDK needs native code that can't load on the JVM. A camera
 * change: given the map, it answers the position the camera moves to.
 */
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapLibreMap maplibreMap);
}
