package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2902;

/**
 * Follow helpers for owners who are flying, whether on a dragon, with elytra, or in creative flight.
 */
public final class DragonAirborneFollow {
    private DragonAirborneFollow() {
    }

    /** True only while the owner is actually in flight, not ordinary jump airtime. */
    public static boolean isFlying(final class_1309 owner) {
        if (owner == null) {
            return false;
        }

        // method_5668 is the root vehicle, so a player riding a mounted dragon reports that
        // dragon's flight state.
        final class_1297 mount = owner.method_5668();
        if (mount instanceof DragonEntity dragon) {
            return dragon.isMountedFlightActive();
        }
        if (mount instanceof GronckleEntity gronckle) {
            return gronckle.isMountedFlightActive() || gronckle.method_6581();
        }

        // Unmounted owners fly with elytra or the creative flying ability; ordinary jump airtime
        // matches neither.
        return owner.method_6128() || owner instanceof class_1657 player && player.method_31549().field_7479;
    }

    /**
     * A flying owner makes the follower take off once the owner's feet, or its dragon's feet, are high
     * enough above the follower.
     */
    public static boolean shouldTakeOff(final class_1309 owner, final double currentY) {
        if (!isFlying(owner)) {
            return false;
        }

        final class_1297 mount = owner.method_5668();
        // A mounted owner is measured from its mount's feet and uses the mounted takeoff
        // threshold.
        final double ownerFeetY = mount instanceof DragonEntity || mount instanceof GronckleEntity
                ? mount.method_23318()
                : owner.method_23318();
        return mount instanceof DragonEntity || mount instanceof GronckleEntity
                ? DragonFollowRules.mountedOwnerHeightRequiresTakeoff(ownerFeetY - currentY)
                : DragonFollowRules.ownerHeightRequiresTakeoff(ownerFeetY - currentY);
    }

    /** An unmounted owner uses its measured displacement since last tick; speed is capped at four blocks per tick. */
    public static class_243 velocity(final class_1309 owner) {
        final class_1297 mount = owner.method_5668();
        class_243 velocity = mount.method_18798();
        // An unmounted owner's own velocity is replaced by its position change since the previous
        // tick.
        if (mount == owner) {
            velocity = new class_243(
                    mount.method_23317() - mount.field_6014,
                    mount.method_23318() - mount.field_6036,
                    mount.method_23321() - mount.field_5969);
        }
        if (!Double.isFinite(velocity.method_1027())) {
            return class_243.field_1353;
        }
        // 16 is four squared, so any speed above four blocks per tick is rescaled to exactly four.
        return velocity.method_1027() > 16.0
                ? velocity.method_1029().method_1021(4.0)
                : velocity;
    }

    /** While the owner flies, leads the pocket by six ticks of owner travel. */
    public static class_243 target(final class_1309 owner, final class_243 offset) {
        if (!isFlying(owner)) {
            return offset;
        }
        // Leads by six ticks of owner travel, so an owner at 1.5 blocks per tick shifts the point
        // 9 blocks.
        return offset.method_1019(velocity(owner).method_1021(6.0));
    }

    /**
     * Airborne followers of a flying owner reserve a point at least two blocks above the owner and the
     * given clearance above the surface; otherwise the preferred point is reserved as is.
     */
    public static class_243 reservePocket(
            final class_1309 owner,
            final DragonAutonomousNavigation navigation,
            final class_243 target,
            final double groundClearance
    ) {
        return reservePocket(owner, navigation, target, groundClearance, true);
    }

    public static class_243 reservePocket(
            final class_1309 owner,
            final DragonAutonomousNavigation navigation,
            final class_243 target,
            final double groundClearance,
            final boolean airborneFollower
    ) {
        if (!isFlying(owner) || !airborneFollower) {
            return navigation.reserveFollowPoint(owner, target);
        }

        // Surface height is sampled at the target column, not under the owner.
        final int floorY = owner.method_37908()
                .method_8624(
                        class_2902.class_2903.field_13203,
                        (int) Math.floor(target.field_1352),
                        (int) Math.floor(target.field_1350));
        return navigation.reserveFollowPoint(
                owner,
                new class_243(
                        target.field_1352,
                        Math.max(owner.method_23318() + 2.0D, floorY + groundClearance),
                        target.field_1350),
                true);
    }

    /**
     * Matches the owner's speed, corrected by the gap beyond six ticks of owner travel, capped at four
     * blocks per tick.
     */
    public static double speed(
            final class_1309 owner,
            final class_243 origin,
            final class_243 target,
            final double ordinarySpeed
    ) {
        if (!isFlying(owner)) {
            return ordinarySpeed;
        }

        final double ownerSpeed = velocity(owner).method_1033();
        // The gap beyond the six-tick lead drives correction; for example 30 blocks at owner speed
        // 2 gives gap 18 and bridge 0.85.
        final double gap = origin.method_1022(target) - ownerSpeed * 6.0;
        // A follower ahead of the lead slows by at most 0.5, and the total never drops below zero.
        final double bridgeSpeed = Math.clamp(gap / 20.0, -0.5, 0.85);
        return Math.clamp(
                ownerSpeed + bridgeSpeed,
                0.0D,
                4.0D);
    }
}
