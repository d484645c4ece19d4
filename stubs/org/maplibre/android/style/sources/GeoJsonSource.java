/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.style.sources.GeoJsonSource in this
 * project's build, because the real SDK needs native code that can't load on the JVM. It keeps the
 * GeoJSON it was last given (a Feature is kept as a collection of that one feature), as text made
 * by the real org.maplibre.geojson classes. querySourceFeatures (a real SDK member, not called by
 * the project) reads the kept features back; it takes no filter here.
 */
package org.maplibre.android.style.sources;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonSource extends Source {

    private String geoJson;

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(Feature feature) {
        geoJson = FeatureCollection.fromFeature(feature).toJson();
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        geoJson = featureCollection.toJson();
    }

    public List<Feature> querySourceFeatures(Expression filter) {
        if (filter != null) {
            throw new UnsupportedOperationException("this stand-in evaluates no filter expressions");
        }
        if (geoJson == null) {
            return new ArrayList<>();
        }
        List<Feature> features = FeatureCollection.fromJson(geoJson).features();
        return features != null ? features : new ArrayList<>();
    }
}
