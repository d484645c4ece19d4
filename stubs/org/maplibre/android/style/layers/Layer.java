/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.style.layers.Layer in this
 * project's build, because the real SDK needs native code that can't load on the JVM. The base of
 * the layer classes: a layer has an id and keeps the properties set on it, one value per property
 * name (a later value for the same name replaces the earlier one); the subclasses' getters (real SDK
 * members, not called by the project) read them back for tests.
 */
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property);
        }
    }

    @SuppressWarnings("unchecked")
    <T> PropertyValue<T> getProperty(String name) {
        return (PropertyValue<T>) properties.get(name);
    }
}
