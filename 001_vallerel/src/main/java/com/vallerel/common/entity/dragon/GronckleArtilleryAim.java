/*
 * Chooses aim points for a Gronckle's artillery shot. autonomousIntercept hands the aim to
 * NightFuryAerialIntercept.aim with 1.6 as its last argument. autonomousBodyIntercept tries
 * several heights on the target's box and keeps the first whose ray from the launch origin
 * DragonWeaponAimRules accepts within 28° yaw and 20° pitch. nearestBodyPoint shortens a segment
 * to the first box it meets.
 */
package com.vallerel.common.entity.dragon;

import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_243;

public final class GronckleArtilleryAim {
    private GronckleArtilleryAim() {
    }

    public static class_243 autonomousIntercept(
        final class_243 launchOrigin,
        final class_243 visiblePosition,
        final class_243 visibleVelocity
    ) {
        return NightFuryAerialIntercept.aim(
            launchOrigin,
            visiblePosition,
            visibleVelocity,
            1.6D
        );
    }

    public static class_243 autonomousBodyIntercept(
        final class_243 launchOrigin,
        final class_238 visibleBody,
        final class_243 visibleVelocity,
        final FlightQuaternion bodyOrientation
    ) {
        final class_243 fallbackCenter = visibleBody.method_1005();
        // The inset is at most 0.15 and shrinks with method_17940, which keeps nearestY off the
        // box's edges.
        final double inset = Math.min(0.15D, visibleBody.method_17940() * 0.1D);
        // Clamping the launch height into the inset span makes the first candidate as level a shot
        // as the box allows.
        final double nearestY = Math.clamp(launchOrigin.field_1351, visibleBody.field_1322 + inset,
            visibleBody.field_1325 - inset);
        // Order matters because the first candidate that can be tracked wins: nearest height, then
        // centre, then the quarter and three-quarter points.
        final double[] vertical = new double[] {
            nearestY,
            fallbackCenter.field_1351,
            visibleBody.field_1322 + visibleBody.method_17940() * 0.25D,
            visibleBody.field_1322 + visibleBody.method_17940() * 0.75D
        };
        for (final double y : vertical) {
            final class_243 aim = autonomousIntercept(
                launchOrigin,
                new class_243(fallbackCenter.field_1352, y, fallbackCenter.field_1350),
                visibleVelocity
            );
            final class_243 aimRay = aim.method_1020(launchOrigin);
            if (DragonWeaponAimRules.canTrack(
                bodyOrientation,
                new FlightVector(aimRay.field_1352, aimRay.field_1351, aimRay.field_1350),
                28.0D,
                20.0D
            )) {
                return aim;
            }
        }
        // If no candidate fits the cone, the shot aims at the box centre anyway.
        return autonomousIntercept(launchOrigin, fallbackCenter, visibleVelocity);
    }

    /**
     * Returns the nearest point where the segment from {@code from} to
     * {@code terrainEnd} meets one of the bodies, or the terrain end if no
     * body is hit first.
     */
    public static class_243 nearestBodyPoint(
        final class_243 from,
        final class_243 terrainEnd,
        final List<class_238> bodies
    ) {
        // The terrain end is the starting answer, and a body replaces it only when its hit is
        // strictly nearer to from.
        class_243 result = terrainEnd;
        double distance = from.method_1025(result);
        for (final class_238 body : bodies) {
            // A start inside a body counts as a hit at from itself, which nothing can beat.
            final class_243 hit = body.method_1006(from) ? from : body.method_992(from, terrainEnd).orElse(null);
            if (hit != null && from.method_1025(hit) < distance) {
                result = hit;
                distance = from.method_1025(result);
            }
        }
        return result;
    }
}
