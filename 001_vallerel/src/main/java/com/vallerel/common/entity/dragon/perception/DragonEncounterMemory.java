/*
 * Holds at most one remembered defeat position and tick, and lets other recent hostiles through
 * for a short handoff window around it. rememberDefeated records a spot only for a hostile seen
 * within the given ttl, overwriting any earlier one; admits then accepts a recent hostile for 120
 * ticks if it is within 40 blocks of that spot and within maxRange of the reference point.
 */
package com.vallerel.common.entity.dragon.perception;

import net.minecraft.class_243;

/**
 * Remembers where a recently seen hostile was defeated, so that hostiles near that spot
 * can be admitted for a short time afterwards.
 */
public final class DragonEncounterMemory {
    public static final int HANDOFF_TICKS = 6 * 20;
    public static final double GROUP_RADIUS = 40.0D;
    private class_243 center;
    private long defeatedTick;

    public void clear() {
        center = null;
    }

    public void rememberDefeated(DragonMemory.Actor actor, long now, int ttlTicks) {
        if (!recentHostile(actor, now, ttlTicks)) return;
        center = actor.position();
        defeatedTick = now;
    }

    public boolean admits(DragonMemory.Actor actor, class_243 reference, long now, int ttlTicks, double maxRange) {
        // A clock earlier than defeatedTick fails the window check; both distance tests compare
        // against squared radii.
        return center != null && now >= defeatedTick && now - defeatedTick < HANDOFF_TICKS
                && recentHostile(actor, now, ttlTicks) && DragonSenseGeometry.finite(reference)
                && Double.isFinite(maxRange) && maxRange > 0.0D
                && actor.position().method_1025(center) <= GROUP_RADIUS * GROUP_RADIUS
                && actor.position().method_1025(reference) <= maxRange * maxRange;
    }

    private static boolean recentHostile(DragonMemory.Actor actor, long now, int ttlTicks) {
        return actor != null && actor.hostile() && DragonSenseGeometry.finite(actor.position())
                && actor.lastSeenTick() != Long.MIN_VALUE
                && now >= actor.lastSeenTick() && now - actor.lastSeenTick() <= ttlTicks;
    }
}
