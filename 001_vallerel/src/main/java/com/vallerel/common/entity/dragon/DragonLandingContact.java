/*
 * Probes the collision shapes beneath a bounding box to find dry floor for landing and for
 * stepping down. A private sweep, nearbyDryFloor, finds the floor height and requires a support
 * block with no fluid and outside tag field_15503 under the box. hasStableDryFloor samples a 5x5
 * grid of flush contacts and asks DragonGroundSupport.measure whether it is stable.
 * mountedApproachClearance and nearbyLowerFloor combine both with load, collision and fluid
 * checks. presentationClearance measures the raw drop height, and landingPitch eases a pitch by a
 * clearance.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_247;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3726;

import org.jetbrains.annotations.Nullable;

/**
 * Measures dry ground contact below a dragon's bounding box for landing and
 * approach.
 */
public final class DragonLandingContact {
    /**
     * Downward search distance for the public nearbyDryFloor.
     */
    private static final double TOUCHDOWN_REACH = 1.5;

    private DragonLandingContact() {
    }

    /** Clearance to a stable dry floor along the mounted descent, or 16 when there is none. */
    public static double mountedApproachClearance(class_1297 dragon) {
        // 16.0 is returned on every failure path, starting with method_5816 or method_5771.
        if (dragon.method_5816() || dragon.method_5771()) {
            return 16.0;
        }
        class_238 body = dragon.method_5829();
        class_243 reachable = nearbyDryFloor(dragon, body, 4);
        if (reachable == null) {
            return 16.0;
        }
        // Drop from the box bottom to the found floor. Example: bottom 70.6 over floor 68.0 gives
        // 2.6.
        double clearance = body.field_1322 - reachable.field_1351;
        class_238 landing = body.method_989(0, -clearance, 0);
        if (!hasStableDryFloor(dragon, landing)) {
            return 16.0;
        }
        class_243 motion = dragon.method_18798();
        // Estimates how many ticks the fall takes, treating anything slower than 0.15 per tick
        // downward as 0.15, then clamps to 1..12. Example: 2.6 with vertical motion -0.2 gives 13,
        // clamped to 12.
        double ticks = Math.clamp(clearance / Math.max(0.15, -motion.field_1351), 1, 12);
        class_238 projected = landing.method_989(motion.field_1352 * ticks, 0, motion.field_1350 * ticks);
        // The union of the current box and the projected landing box must be loaded, free of fluid
        // and collisions, and the projected spot needs its own stable floor.
        class_238 approach = body.method_991(projected);
        var level = dragon.method_37908();
        if (!level.method_22343(
                class_2338.method_49637(approach.field_1323, approach.field_1322 - 1, approach.field_1321),
                class_2338.method_49637(approach.field_1320, approach.field_1325, approach.field_1324))) {
            return 16.0;
        }
        return !level.method_22345(approach)
                && level.method_8587(dragon, approach)
                && hasStableDryFloor(dragon, projected)
                ? clearance
                : 16.0;
    }

    /** Distance down to the nearest collision, searched up to four blocks. */
    public static double presentationClearance(class_1297 dragon) {
        class_238 body = dragon.method_5829();
        // Stretching the box 4 down lets one shape query cover the whole drop.
        class_238 probe = body.method_1012(0, -4, 0);
        if (!dragon.method_37908().method_22343(
                class_2338.method_49637(probe.field_1323, probe.field_1322, probe.field_1321),
                class_2338.method_49637(probe.field_1320, probe.field_1325, probe.field_1324))) {
            return 4;
        }
        // method_1085 gives the permitted move toward -4 (between 0 and -4), negated here into a
        // positive distance. With nothing below it yields 4, as the unloaded case does.
        return -class_259.method_1085(class_2350.class_2351.field_11052, body,
                dragon.method_37908().method_20812(dragon, probe), -4);
    }

    /**
     * Eases pitch toward level as clearance falls from four blocks to 0.15.
     */
    public static float landingPitch(float basePitch, double clearance) {
        // A non-finite pitch collapses to level, while a non-finite clearance leaves the pitch
        // unchanged.
        if (!Float.isFinite(basePitch)) {
            return 0;
        }
        if (!Double.isFinite(clearance)) {
            return basePitch;
        }
        double blend = Math.clamp((clearance - 0.15) / 3.85, 0, 1);
        // Smoothstep: clearance 0.15 gives 0 and 4.0 gives 1. At 2.075 the raw blend is 0.5, which
        // smoothstep keeps at 0.5, halving the pitch.
        blend = blend * blend * (3 - 2 * blend);
        return (float) (basePitch * blend);
    }

    /**
     * Returns a dry floor within touchdown reach directly below the current
     * footprint.
     */
    @Nullable
    public static class_243 nearbyDryFloor(class_1297 dragon) {
        if (dragon.method_5816() || dragon.method_5771()) {
            return null;
        }
        return nearbyDryFloor(dragon, dragon.method_5829(), TOUCHDOWN_REACH);
    }

    /** Finds a stable lower dry floor reachable by moving along the given direction. */
    @Nullable
    public static class_243 nearbyLowerFloor(class_1297 dragon,
                                             double directionX,
                                             double directionZ,
                                             double maxDrop) {
        // Rejects entities where method_5816 or method_5771 holds, non-finite input, and drops
        // outside (0, 2.5].
        if (dragon.method_5816() || dragon.method_5771()
                || !Double.isFinite(directionX) || !Double.isFinite(directionZ)
                || !Double.isFinite(maxDrop) || maxDrop <= 0
                || maxDrop > 2.5) {
            return null;
        }
        double length = Math.hypot(directionX, directionZ);
        if (length < 1.0E-8) {
            return null;
        }
        class_238 original = dragon.method_5829();
        // Probe length is 0.65 times method_17681 plus 0.5. Example: width 2 gives 1.8, walked in
        // twelve steps of 0.15.
        double reach = dragon.method_17681() * 0.65 + 0.5;
        for (int step = 1; step <= 12; step++) {
            class_243 translation = new class_243(directionX / length * reach * step / 12,
                    0, directionZ / length * reach * step / 12);
            // method_18804 stretches the box along the step, so the whole path must be loaded,
            // collision-free and fluid-free. Any blocked step ends the search.
            class_238 swept = original.method_18804(translation);
            var level = dragon.method_37908();
            if (!level.method_22343(
                    class_2338.method_49637(swept.field_1323, swept.field_1322 - maxDrop, swept.field_1321),
                    class_2338.method_49637(swept.field_1320, swept.field_1325, swept.field_1324))) {
                return null;
            }
            if (!level.method_8587(dragon, swept) || level.method_22345(swept)) {
                return null;
            }
            class_238 candidate = original.method_997(translation);
            class_243 floor = nearbyDryFloor(dragon, candidate, maxDrop);
            // A floor no more than 0.08 below the current bottom is not a drop, so the walk moves
            // further out.
            if (floor == null || floor.field_1351 > original.field_1322 - 0.08) {
                continue;
            }
            // The box lowered onto the floor must have a stable footprint, and the box stretched
            // from the candidate down to it must pass method_8587.
            class_238 settled = candidate.method_989(0, floor.field_1351 - candidate.field_1322, 0);
            if (level.method_8587(dragon, candidate.method_1012(0, floor.field_1351 - candidate.field_1322, 0))
                    && hasStableDryFloor(dragon, settled)) {
                return floor;
            }
        }
        return null;
    }

    private static boolean hasStableDryFloor(class_1297 dragon, class_238 body) {
        boolean[] contacts = new boolean[25];
        // Grid points sit at ±0.43 and ±0.215 of the box's X width from the center. Example: width
        // 2 gives offsets ±0.86 and ±0.43. The Z offsets also use the X width.
        double half = (body.field_1320 - body.field_1323) * 0.43;
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                double pointX = (body.field_1323 + body.field_1320) * 0.5
                        + (x - 2) * half * 0.5;
                double pointZ = (body.field_1321 + body.field_1324) * 0.5
                        + (z - 2) * half * 0.5;
                class_2338 lower = class_2338.method_49637(pointX, body.field_1322 - 0.01, pointZ);
                // Checks the block at the contact height and the one below it.
                for (int depth = 0; depth <= 1 && !contacts[x * 5 + z]; depth++) {
                    class_2338 position = lower.method_10087(depth);
                    class_2680 state = dragon.method_37908().method_8320(position);
                    if (state.method_26164(class_3481.field_15503)
                            || !state.method_26227().method_15769()) {
                        continue;
                    }
                    for (class_238 support : state.method_26194(
                            dragon.method_37908(), position,
                            class_3726.method_16195(dragon)).method_1090()) {
                        // A point counts only if it lies within a shape box's horizontal extent
                        // and that box's top is within 0.001 of the body bottom, so only floors
                        // flush with the box count.
                        if (pointX >= position.method_10263() + support.field_1323
                                && pointX <= position.method_10263() + support.field_1320
                                && pointZ >= position.method_10260() + support.field_1321
                                && pointZ <= position.method_10260() + support.field_1324
                                && Math.abs(position.method_10264()
                                + support.field_1325 - body.field_1322) < 1.0E-3) {
                            contacts[x * 5 + z] = true;
                        }
                    }
                }
            }
        }
        // Grid index x*5+z matches measure's index/5, index%5 layout. A stable result needs the
        // center plus 15 of the 25 points.
        return DragonGroundSupport.measure(contacts).stable();
    }

    @Nullable
    private static class_243 nearbyDryFloor(class_1297 dragon, class_238 body, double reach) {
        class_238 probe = body.method_1012(0, -reach, 0);
        var level = dragon.method_37908();
        if (!level.method_22343(
                class_2338.method_49637(probe.field_1323, probe.field_1322, probe.field_1321),
                class_2338.method_49637(probe.field_1320, probe.field_1325, probe.field_1324))) {
            return null;
        }
        double descent = class_259.method_1085(class_2350.class_2351.field_11052, body,
                level.method_20812(dragon, probe), -reach);
        // A result of -reach or lower means no floor within reach. A positive result also rejects.
        if (descent <= -reach || descent > 0.0) {
            return null;
        }
        class_238 approach = body.method_1012(0.0, descent, 0.0);
        // The box resting on the floor must not touch any fluid.
        if (level.method_22345(approach)) {
            return null;
        }

        // Checks the floor-height block layer and the layer below across the footprint. The 1.0E-3
        // insets keep a box edge lying on a block boundary from pulling in the neighbouring block.
        int groundY = class_3532.method_15357(body.field_1322 + descent - 0.01);
        // The box is lowered 0.001 past the floor, so it overlaps only the top sliver of whatever
        // it rests on. Each support shape is tested against this sliver with field_16896.
        class_265 contact = class_259.method_1078(
                body.method_989(0.0, descent - 1.0E-3, 0.0));
        boolean drySupport = false;
        for (class_2338 position : class_2338.method_10097(
                class_2338.method_49637(body.field_1323, groundY - 1, body.field_1321),
                class_2338.method_49637(body.field_1320 - 1.0E-3, groundY, body.field_1324 - 1.0E-3))) {
            class_2680 state = level.method_8320(position);
            if (state.method_26164(class_3481.field_15503)
                    || !state.method_26227().method_15769()) {
                continue;
            }
            class_265 support = state.method_26194(level, position,
                    class_3726.method_16195(dragon)).method_1096(
                    position.method_10263(), position.method_10264(), position.method_10260());
            if (class_259.method_1074(support, contact, class_247.field_16896)) {
                drySupport = true;
                break;
            }
        }
        // Returns the footprint center in X and Z at floor height.
        return drySupport ? new class_243((body.field_1323 + body.field_1320) * 0.5,
                body.field_1322 + descent, (body.field_1321 + body.field_1324) * 0.5) : null;
    }
}
