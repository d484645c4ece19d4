/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.maps.MapLibreMap in this project's
 * build, because the real map renders through native code that can't load on the JVM. Only the
 * members the project calls:
 * - the camera: getCameraPosition, setCameraPosition and moveCamera keep the position; a field the
 *   new position leaves unset (null target, -1 zoom/tilt/bearing) keeps its current value;
 * - setStyle: makes a new Style for the builder's URI without fetching anything (the previous style
 *   is emptied) and reports it loaded on the main looper; only the latest setStyle is reported, and
 *   getStyle answers null until then, as the real map does while a style loads;
 * - snapshot: hands the callback, on the main looper, a new ARGB_8888 bitmap of the MapView's size
 *   filled with one plain colour (nothing is rendered here).
 */
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;

public final class MapLibreMap {

    /** The plain colour of snapshot bitmaps (a light map background). */
    static final int SNAPSHOT_BACKGROUND = Color.rgb(242, 239, 233);

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView mapView;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 0.0, 0.0, 0.0);
    private Style style;

    MapLibreMap(MapView mapView, CameraPosition initialCamera) {
        this.mapView = mapView;
        if (initialCamera != null) {
            cameraPosition = merged(initialCamera);
        }
    }

    public Style getStyle() {
        if (style == null || !style.isFullyLoaded()) {
            return null;
        }
        return style;
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (style != null) {
            style.clear();
        }
        Style loading = new Style(builder.getUri());
        style = loading;
        mapView.postToMain(() -> {
            if (style != loading) {
                return; // a newer setStyle replaced this one before it loaded
            }
            loading.onDidFinishLoadingStyle();
            if (callback != null) {
                callback.onStyleLoaded(loading);
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        if (next != null) {
            cameraPosition = merged(next);
        }
    }

    public void snapshot(SnapshotReadyCallback callback) {
        mapView.postToMain(() -> {
            Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(SNAPSHOT_BACKGROUND);
            callback.onSnapshotReady(bitmap);
        });
    }

    private CameraPosition merged(CameraPosition next) {
        return new CameraPosition(
            next.target != null ? next.target : cameraPosition.target,
            next.zoom != -1 ? next.zoom : cameraPosition.zoom,
            next.tilt != -1 ? next.tilt : cameraPosition.tilt,
            next.bearing != -1 ? next.bearing : cameraPosition.bearing
        );
    }
}
