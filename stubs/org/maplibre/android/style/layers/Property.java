/*
 * A stand-in for MapLibre Native Android's org.maplibre.android.style.layers.Property in this
 * project's build, because the real SDK needs native code that can't load on the JVM. Only the
 * constants the project uses, with the style-spec values.
 */
package org.maplibre.android.style.layers;

public final class Property {

    public static final String VISIBLE = "visible";
    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";
    public static final String ICON_ROTATION_ALIGNMENT_MAP = "map";
    public static final String ICON_ANCHOR_BOTTOM = "bottom";
    public static final String TEXT_ANCHOR_CENTER = "center";

    private Property() {
    }
}
