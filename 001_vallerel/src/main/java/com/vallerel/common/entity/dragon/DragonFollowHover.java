/*
 * Tracks whether a flying owner has stayed nearly still and keeps the dragon hovering at a fixed
 * pocket waypoint. observeOwner is meant to run once per tick before canSettle and settle. Twelve
 * quiet observations set an owner anchor, and any owner movement clears the count, the anchor and
 * the pocket. While a pocket is held, the movement threshold and the settle radius both widen, so
 * small drift does not break the hover.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

/** Holds Follow-mode station-keeping once the flying owner remains still. */
public final class DragonFollowHover {
    private static final int QUIET_TICKS = 12;

    private int quietTicks;
    @Nullable
    private class_243 previousOwner;
    @Nullable
    private class_243 ownerAnchor;
    @Nullable
    private class_243 pocket;

    public void reset() {
        quietTicks = 0;
        previousOwner = null;
        ownerAnchor = null;
        pocket = null;
    }

    public void observeOwner(boolean flying, class_243 eye, class_243 motion) {
        // The first observation counts as no movement.
        double tick = previousOwner == null ? 0.0 : eye.method_1022(previousOwner);
        previousOwner = eye;
        // The threshold doubles while a pocket is held, so the hover is harder to break than to
        // start.
        double threshold = pocket == null ? 0.08 : 0.16;
        if (!flying || tick > threshold || motion.method_1033() > threshold
            || ownerAnchor != null && eye.method_1025(ownerAnchor) > 1.0) {
            quietTicks = 0;
            ownerAnchor = null;
            pocket = null;
            return;
        }
        quietTicks = Math.min(QUIET_TICKS, quietTicks + 1);
        // The anchor is set once, on reaching the count, and stays fixed until movement or reset
        // clears it.
        if (quietTicks == QUIET_TICKS && ownerAnchor == null) {
            ownerAnchor = eye;
        }
    }

    public boolean canSettle(class_243 dragonEye, class_243 waypoint) {
        if (quietTicks < QUIET_TICKS) {
            return false;
        }
        // A waypoint that has moved more than 1.0 from the pocket drops the pocket, so the dragon
        // can settle on the new one.
        if (pocket != null && pocket.method_1025(waypoint) > 1.0) {
            pocket = null;
        }
        // The settle radius is 12 without a pocket and 20 with one; both are compared as squares.
        return dragonEye.method_1025(waypoint) <= (pocket == null ? 12.0 * 12.0 : 20.0 * 20.0);
    }

    public class_243 settle(class_243 dragonEye, class_243 dragonMotion, class_243 waypoint) {
        if (pocket == null) {
            // The first call pins the pocket, and later waypoints are ignored while it is held.
            pocket = waypoint;
        }
        return velocity(dragonEye, dragonMotion, pocket);
    }

    public void releasePocket() {
        pocket = null;
    }

    public boolean holdingPocket() {
        return pocket != null;
    }

    /**
     * Gives zero once both offset and motion are below small thresholds. Otherwise it aims for
     * 0.12 of the offset, capped at 0.6, and moves the motion 0.4 of the way there, with a change
     * of at most 0.14 per call.
     */
    public static class_243 velocity(class_243 dragonEye, class_243 dragonMotion, class_243 waypoint) {
        class_243 offset = waypoint.method_1020(dragonEye);
        if (offset.method_1027() < 0.01 && dragonMotion.method_1027() < 0.0025) {
            return class_243.field_1353;
        }

        class_243 desired = limit(offset.method_1021(0.12), 0.6);
        return dragonMotion.method_1019(limit(desired.method_1020(dragonMotion).method_1021(0.4), 0.14));
    }

    /**
     * Shortens a vector longer than maximum to that length and leaves shorter ones, including
     * zero, unchanged.
     */
    private static class_243 limit(class_243 vector, double maximum) {
        double length = vector.method_1033();
        return length > maximum ? vector.method_1021(maximum / length) : vector;
    }
}
