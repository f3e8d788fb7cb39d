/*
 * Caches a short movement leg for a Gronckle lining up an artillery shot. destination places a
 * point LEG_LENGTH along the mouth-to-aim direction from the current position and reuses it for
 * LEG_TICKS ticks while the target and action sequence stay the same. shouldAlign decides whether
 * alignment applies, and crossesMinimumRangeDuringWindup predicts a close approach during the
 * windup. The instance holds mutable state, which clear resets and diagnostic reports.
 */
package com.vallerel.common.entity.dragon;

import java.util.UUID;

import net.minecraft.class_243;

/** Holds a short movement leg along the aim line while a Gronckle lines up a shot. */
final class GronckleArtilleryPass {
    static final double LEG_LENGTH = 18.0D;
    static final int LEG_TICKS = 4;

    private UUID target;
    private int actionSequence;
    private long createdTick;
    private long expiresTick;
    private class_243 destination;

    static boolean shouldAlign(
        final boolean preparing,
        final boolean ownedWindup,
        final boolean canAim,
        final double distance
    ) {
        // Both range ends are inclusive, and a NaN distance fails the isFinite check.
        return (preparing || ownedWindup)
            && canAim
            && Double.isFinite(distance)
            && distance >= 4.0D
            && distance <= 48.0D;
    }

    class_243 destination(
        final UUID target,
        final int actionSequence,
        final long gameTime,
        final class_243 position,
        final class_243 mouth,
        final class_243 predictedAim
    ) {
        // Invalid input also drops the cached leg, so a stale destination cannot be returned on a
        // later call.
        if (target == null
            || !finite(position)
            || !finite(mouth)
            || !finite(predictedAim)) {
            clear();
            return null;
        }
        // Reused only inside [createdTick, expiresTick); a leg created at tick 100 serves ticks
        // 100 to 103 and is rebuilt at 104 or if time moves backwards.
        if (this.destination != null
            && target.equals(this.target)
            && actionSequence == this.actionSequence
            && gameTime >= createdTick
            && gameTime < expiresTick) {
            return this.destination;
        }

        // The direction runs from the mouth, not from the body position, so the leg follows the
        // shot line. A near-zero ray has no direction and clears the cache.
        final class_243 aimRay = predictedAim.method_1020(mouth);
        if (!finite(aimRay) || aimRay.method_1027() < 1.0E-12D) {
            clear();
            return null;
        }
        this.target = target;
        this.actionSequence = actionSequence;
        createdTick = gameTime;
        expiresTick = gameTime + LEG_TICKS;
        destination = position.method_1019(aimRay.method_1029().method_1021(LEG_LENGTH));
        return destination;
    }

    /**
     * actionSequence is left as it is, but a null destination already blocks any cache hit.
     */
    void clear() {
        target = null;
        destination = null;
        expiresTick = 0L;
        createdTick = 0L;
    }

    String diagnostic() {
        return "aimLeg=" + destination
            + " aimLegUntil=" + expiresTick
            + " aimLegTarget=" + target
            + " aimLegAction=" + actionSequence;
    }

    /**
     * Closed-form closest-approach test over the next 10 ticks: true when the
     * target comes within 4 blocks, or when the inputs are not finite.
     */
    static boolean crossesMinimumRangeDuringWindup(
        final class_243 position,
        final class_243 velocity,
        final class_243 targetPosition,
        final class_243 targetVelocity
    ) {
        // Works with relative position p and velocity v; the closest approach is at t = −p·v /
        // |v|², clamped to 0..10.
        final class_243 p = targetPosition.method_1020(position);
        final class_243 v = targetVelocity.method_1020(velocity);
        if (!finite(p) || !finite(v)) {
            return true;
        }
        final double speedSquared = v.method_1027();
        final double when = speedSquared < 1.0E-12D
            ? 0.0D
            : Math.clamp(-p.method_1026(v) / speedSquared, 0.0D, 10.0D);
        final class_243 closest = p.method_1019(v.method_1021(when));
        // 16 is 4 squared, so this compares against 4 blocks without a square root.
        return closest.method_1027() < 16.0D;
    }

    private static boolean finite(final class_243 value) {
        // A null vector counts as not finite.
        return value != null
            && Double.isFinite(value.field_1352)
            && Double.isFinite(value.field_1351)
            && Double.isFinite(value.field_1350);
    }
}
