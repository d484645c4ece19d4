/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.style.layers.PropertyValue in this
 * project's build, because the real SDK needs native code that can't load on the JVM. One layer
 * property: its style-spec name (e.g. "line-color") and its value (a constant or an Expression), in
 * public fields as in the real class.
 */
package org.maplibre.android.style.layers;

import java.util.Arrays;

public class PropertyValue<T> {

    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
        return name + ": " + shown;
    }
}
