/*
 * Toggleable inspector layers, each with a display color and a mask bit derived from its
 * declaration order.
 */
package com.vallerel.common.diagnostics;

public enum DragonInspectorLayer {
    ROUTE(0xFF4DE2EF),
    CLEARANCE(0xFFFFB84D),
    PERCEPTION(0xFF63F58A),
    MEMORY(0xFFC889FF),
    DECISIONS(0xFFFFEC8B),
    FLIGHT(0xFF74ADFF),
    LANDING(0xFFFF87AE),
    PERFORMANCE(0xFFFFFFFF),
    DETAILS(0xFFFFFFFF);

    public final int color;

    DragonInspectorLayer(int color) {
        this.color = color;
    }

    /**
     * Bits follow declaration order, so reordering the constants changes every mask value; with
     * nine layers, ALL is 511.
     */
    public int bit() { return 1 << ordinal(); }
    public boolean enabled(int mask) { return (mask & bit()) != 0; }

    public static final int ALL = (1 << values().length) - 1;
    public static final int DEFAULT = ROUTE.bit() | PERCEPTION.bit();
}
