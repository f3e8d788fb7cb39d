/*
 * Advances an entity by one requested velocity in the substeps that DragonFlightCollisionPlan
 * picks for its body size, and reports what really happened. Before each substep it checks the box
 * one step ahead for positions that fail the loaded check and for living entities on the swept
 * path. After the move it compares the real step with the requested one per axis and watches for
 * first entry into water. Any of these ends the loop early, and the Result carries the real
 * displacement, the resolved velocity, the substep count and the stop reasons.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;

/**
 * Performs the mounted-flight movement sweep in substeps.
 */
public final class MountedFlightCollisionMover {
    /**
     * Tolerance used both to inflate boxes and to decide whether an axis moved less than
     * requested; differences at or below it count as equal.
     */
    private static final double AXIS_EPSILON = 1.0E-7D;

    private MountedFlightCollisionMover() {
    }

    public static Result move(class_1297 entity, class_243 velocity) {
        if (entity == null || !finite(velocity)) {
            throw new IllegalArgumentException("A finite mounted-flight movement request is required");
        }
        // The smaller of method_17681 and method_17682, floored at 0.05, sizes the substeps; e.g.
        // 3.0 and 1.5 give 1.5, while 0.01 and 0.02 give 0.05, so the plan never gets a near-zero
        // body.
        double characteristicBodyLength = Math.max(0.05D, Math.min(
                entity.method_17681(),
                entity.method_17682()));
        // The whole request is checked once up front so the plan can decide how much of the sweep
        // to attempt before any substep runs.
        class_238 sweptRequest = entity.method_5829().method_997(velocity);
        DragonFlightCollisionPlan.Plan plan = DragonFlightCollisionPlan.plan(
                new FlightVector(velocity.field_1352, velocity.field_1351, velocity.field_1350),
                DragonFlightCollisionPlan.maximumSubstepForBody(characteristicBodyLength),
                loaded(entity, sweptRequest));
        class_243 displacement = vec3(plan.displacementPerSubstep());
        class_243 start = entity.method_19538();
        boolean wallX = false;
        boolean wallY = false;
        boolean wallZ = false;
        boolean entityContact = false;
        boolean queriedUnloadedChunk = false;
        boolean waterSurfaceContact = false;
        int completed = 0;
        // Seeded from the starting box so an entity already in water does not count as newly
        // reaching it on the first substep.
        boolean wasInWater = intersectsWater(entity, entity.method_5829());
        for (int index = 0; index < plan.substeps(); index++) {
            // The box one substep ahead, inflated by the epsilon, serves both the loaded check and
            // the entity query for this step.
            class_238 before = entity.method_5829().method_18804(displacement).method_1014(AXIS_EPSILON);
            // Stops before moving, so the entity never steps into an area that fails the loaded
            // check.
            if (!loaded(entity, before)) {
                queriedUnloadedChunk = true;
                break;
            }
            // Also checked before moving, so a hit leaves the entity where it stands for this
            // substep.
            if (hasLivingEntityImpact(entity, displacement, before)) {
                entityContact = true;
                break;
            }
            class_243 intended = displacement;
            class_243 actualBefore = entity.method_19538();
            entity.method_5784(class_1313.field_6308, intended);
            // The real change after method_5784 can be shorter than requested on any axis the
            // world blocked.
            class_243 actualStep = entity.method_19538().method_1020(actualBefore);
            // An axis counts as walled when the real move differs from the request by more than
            // the epsilon; once set, these flags stay set.
            wallX |= Math.abs(actualStep.field_1352 - intended.field_1352) > AXIS_EPSILON;
            wallY |= Math.abs(actualStep.field_1351 - intended.field_1351) > AXIS_EPSILON;
            wallZ |= Math.abs(actualStep.field_1350 - intended.field_1350) > AXIS_EPSILON;
            completed++;

            // Crossing into open fluid has no blocking collision, so enforce the water
            // threshold explicitly. Only the transition into water counts, not staying submerged.
            boolean inWater = intersectsWater(entity, entity.method_5829());
            waterSurfaceContact = !wasInWater && inWater;
            wasInWater = inWater;
            if (wallX || wallY || wallZ || waterSurfaceContact) {
                break;
            }
        }
        // Stopped when the loop ended early, or when the plan itself did not cover the whole
        // request even though every planned substep ran.
        boolean stopped = completed < plan.substeps() || !plan.completeSweep();
        boolean clearHardContact = entityContact || queriedUnloadedChunk || !plan.completeSweep();
        // Hard contacts replace the whole velocity with field_1353; otherwise each walled axis is
        // zeroed and water entry zeroes only Y. E.g. velocity (0.4, -0.2, 0.1) with a wall on X
        // resolves to (0, -0.2, 0.1).
        class_243 resolved = clearHardContact
                ? class_243.field_1353
                : new class_243(wallX ? 0.0D : velocity.field_1352,
                        wallY || waterSurfaceContact ? 0.0D : velocity.field_1351,
                        wallZ ? 0.0D : velocity.field_1350);
        // Measured from the start position, so the displacement reflects collisions rather than
        // the planned distance.
        return new Result(entity.method_19538().method_1020(start), resolved, completed, stopped,
                queriedUnloadedChunk, entityContact, waterSurfaceContact);
    }

    /**
     * True when any other living entity in the swept box that passes method_5805, is not
     * method_7325 and is not method_5626 of the mover would be touched by the current box moving
     * one step.
     */
    private static boolean hasLivingEntityImpact(class_1297 entity, class_243 step, class_238 sweptBounds) {
        class_238 movingBounds = entity.method_5829();
        return !entity.method_37908().method_8390(class_1309.class, sweptBounds, candidate ->
                candidate != entity
                        && candidate.method_5805()
                        && !candidate.method_7325()
                        && !entity.method_5626(candidate)
                        && sweptAabbIntersects(
                                movingBounds,
                                step,
                                candidate.method_5829().method_1014(AXIS_EPSILON)))
                .isEmpty();
    }

    /**
     * Slab test: each moving axis gives the fractions of the step where the boxes start and stop
     * overlapping, and those windows must meet inside [0, 1]. E.g. moving x 0..1, target x 2..3
     * and step 2 give enter 0.5 and leave 1.5, so contact begins halfway through the step.
     */
    static boolean sweptAabbIntersects(class_238 moving, class_243 step, class_238 target) {
        if (moving == null || target == null || !finite(step)) {
            return false;
        }
        double entry = 0.0D;
        double exit = 1.0D;
        double[][] axes = {
                {moving.field_1323, moving.field_1320, target.field_1323, target.field_1320, step.field_1352},
                {moving.field_1322, moving.field_1325, target.field_1322, target.field_1325, step.field_1351},
                {moving.field_1321, moving.field_1324, target.field_1321, target.field_1324, step.field_1350}
        };
        for (double[] axis : axes) {
            // An axis that barely moves cannot start or end overlap, so the boxes must already
            // overlap on it.
            if (Math.abs(axis[4]) <= AXIS_EPSILON) {
                if (axis[1] < axis[2] || axis[0] > axis[3]) {
                    return false;
                }
                continue;
            }
            double enter = (axis[2] - axis[1]) / axis[4];
            double leave = (axis[3] - axis[0]) / axis[4];
            // Taking min and max of enter and leave handles negative steps, where the roles of the
            // two faces swap.
            entry = Math.max(entry, Math.min(enter, leave));
            exit = Math.min(exit, Math.max(enter, leave));
            if (entry > exit) {
                return false;
            }
        }
        // Rejects overlap that would only happen before the step starts or after it ends.
        return exit >= 0.0D && entry <= 1.0D;
    }

    /**
     * Scans every block cell the box touches and is true if one holds water whose filled height
     * overlaps the box vertically; cells failing the loaded check are skipped.
     */
    private static boolean intersectsWater(class_1297 entity, class_238 bounds) {
        // The epsilon keeps a box edge lying exactly on a block boundary out of the next cell;
        // e.g. a max X of 5.0 gives cell 4, not 5.
        int minX = class_3532.method_15357(bounds.field_1323 + AXIS_EPSILON);
        int maxX = class_3532.method_15357(bounds.field_1320 - AXIS_EPSILON);
        int minY = class_3532.method_15357(bounds.field_1322 + AXIS_EPSILON);
        int maxY = class_3532.method_15357(bounds.field_1325 - AXIS_EPSILON);
        int minZ = class_3532.method_15357(bounds.field_1321 + AXIS_EPSILON);
        int maxZ = class_3532.method_15357(bounds.field_1324 - AXIS_EPSILON);
        class_2338.class_2339 position = new class_2338.class_2339();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    position.method_10103(x, y, z);
                    if (!entity.method_37908().method_22340(position)) {
                        continue;
                    }
                    class_3610 fluid = entity.method_37908().method_8316(position);
                    if (!fluid.method_15767(class_3486.field_15517)) {
                        continue;
                    }
                    // The fluid height is added to the block's Y, so a partly filled block reaches
                    // only partway up.
                    double surface = y + fluid.method_15763(entity.method_37908(), position);
                    if (bounds.field_1325 > y + AXIS_EPSILON && bounds.field_1322 < surface - AXIS_EPSILON) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only the four horizontal corners at the box's mid-height are checked, so the box is judged
     * by the positions under its corners.
     */
    private static boolean loaded(class_1297 entity, class_238 bounds) {
        double y = (bounds.field_1322 + bounds.field_1325) * 0.5D;
        return entity.method_37908().method_22340(class_2338.method_49637(bounds.field_1323, y, bounds.field_1321))
                && entity.method_37908().method_22340(class_2338.method_49637(bounds.field_1323, y, bounds.field_1324))
                && entity.method_37908().method_22340(class_2338.method_49637(bounds.field_1320, y, bounds.field_1321))
                && entity.method_37908().method_22340(class_2338.method_49637(bounds.field_1320, y, bounds.field_1324));
    }

    private static boolean finite(class_243 value) {
        return value != null && Double.isFinite(value.field_1352) && Double.isFinite(value.field_1351)
                && Double.isFinite(value.field_1350);
    }

    private static class_243 vec3(FlightVector value) {
        return new class_243(value.x(), value.y(), value.z());
    }

    public record Result(
            class_243 displacement,
            class_243 resolvedVelocity,
            int completedSubsteps,
            boolean stopped,
            boolean unloadedBoundary,
            boolean entityImpact,
            boolean waterImpact
    ) {
    }
}
