/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.maps.Style in this project's build,
 * because the real style lives in native code that can't load on the JVM. Nothing is fetched: a
 * style is its URI plus what the app adds to it, kept as given:
 * - sources by id (adding an id twice throws CannotAddSourceException);
 * - layers in drawing order, first = bottom (adding an id twice, or below/above a layer id that is
 *   not there, throws CannotAddLayerException);
 * - images by name (a later image replaces one of the same name).
 * As in the real SDK, a style that is not (or no longer) the map's loaded style refuses every call
 * with IllegalStateException. Besides the members the project calls, getUri, isFullyLoaded,
 * getLayers and getImage (real SDK members) let tests read what was added.
 */
package org.maplibre.android.maps;

import android.graphics.Bitmap;

import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {

        private String styleUri;

        public Builder fromUri(String url) {
            this.styleUri = url;
            return this;
        }

        public String getUri() {
            return styleUri;
        }
    }

    private final String styleUri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean fullyLoaded;

    Style(String styleUri) {
        this.styleUri = styleUri;
    }

    public String getUri() {
        validateState("getUri");
        return styleUri;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void addSource(Source source) {
        validateState("addSource");
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        validateState("getSource");
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String sourceId) {
        validateState("getSourceAs");
        return (T) sources.get(sourceId);
    }

    public void addLayer(Layer layer) {
        validateState("addLayer");
        checkNew(layer);
        layers.add(layer);
    }

    public void addLayerBelow(Layer layer, String below) {
        validateState("addLayerBelow");
        checkNew(layer);
        layers.add(indexOf(below), layer);
    }

    public void addLayerAbove(Layer layer, String above) {
        validateState("addLayerAbove");
        checkNew(layer);
        layers.add(indexOf(above) + 1, layer);
    }

    public Layer getLayer(String id) {
        validateState("getLayer");
        for (Layer layer : layers) {
            if (layer.getId().equals(id)) {
                return layer;
            }
        }
        return null;
    }

    public List<Layer> getLayers() {
        validateState("getLayers");
        return new ArrayList<>(layers);
    }

    public void addImage(String name, Bitmap image) {
        validateState("addImage");
        images.put(name, image);
    }

    public Bitmap getImage(String id) {
        validateState("getImage");
        return images.get(id);
    }

    /** The map calls this when the style has "loaded". */
    void onDidFinishLoadingStyle() {
        fullyLoaded = true;
    }

    /** The map calls this when another style replaces this one. */
    void clear() {
        fullyLoaded = false;
        sources.clear();
        layers.clear();
        images.clear();
    }

    private void checkNew(Layer layer) {
        if (getLayer(layer.getId()) != null) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
    }

    private int indexOf(String layerId) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(layerId)) {
                return i;
            }
        }
        throw new CannotAddLayerException("Could not find layer: " + layerId);
    }

    private void validateState(String methodCall) {
        if (!fullyLoaded) {
            throw new IllegalStateException("Calling " + methodCall + " when a newer style is loading/has loaded.");
        }
    }
}
