/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.maps.OnMapReadyCallback in this
 * project's build, because the real SDK needs native code that can't load on the JVM. Handed the
 * map by MapView.getMapAsync.
 */
package org.maplibre.android.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapLibreMap maplibreMap);
}
