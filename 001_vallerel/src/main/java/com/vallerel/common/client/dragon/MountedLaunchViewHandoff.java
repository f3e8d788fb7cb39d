/*
 * Holds at most one captured world look, tagged with its mount, between capture and consume.
 * consume returns it only for the identical mount object and otherwise the fallback, then clears
 * either way, so each capture is used at most once.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.FlightVector;

/** Carries the displayed ground camera look of a mount over to its launch into flight. */
final class MountedLaunchViewHandoff {
    private Object mount;
    private FlightVector worldLook;

    void capture(
        Object receptacle,
        FlightVector displayedLook,
        boolean frontCamera) {
        if (receptacle == null
            || displayedLook == null
            || displayedLook.length() < 1.0e-8D) {
            return;
        }
        mount = receptacle;
        // Normalized, then reversed when the camera faces the front.
        worldLook = displayedLook.normalizedOrZero()
            .scale(frontCamera ? -1.0D : 1.0D);
    }

    FlightVector consume(Object receptacle, FlightVector fallback) {
        FlightVector result = mount == receptacle && worldLook != null
            ? worldLook
            : fallback;
        clear();
        return result;
    }

    void clear() {
        mount = null;
        worldLook = null;
    }
}
