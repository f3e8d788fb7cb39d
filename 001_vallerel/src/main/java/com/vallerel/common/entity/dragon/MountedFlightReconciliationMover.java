/*
 * Applies a position correction to an entity through MountedFlightCollisionMover instead of
 * setting the position directly. It then zeroes the velocity of the corrected state on each axis
 * the collision result blocked, and reports the entity's actual resulting position, that state,
 * and whether the move was constrained.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1297;
import net.minecraft.class_243;

public final class MountedFlightReconciliationMover {
    private static final double AXIS_EPSILON = 1.0e-7;

    private MountedFlightReconciliationMover() {
    }

    /**
     * Moves the entity toward the corrected position through the collision mover, then zeros only
     * the velocity axes that the collision result rejected.
     */
    public static Result moveTo(class_1297 entity, FlightVector target, DragonFlightState correctedState) {
        if (entity == null || target == null || correctedState == null) {
            throw new IllegalArgumentException("A complete prediction correction is required");
        }
        class_243 current = entity.method_19538();
        class_243 requested = new class_243(target.x() - current.field_1352, target.y() - current.field_1351,
                target.z() - current.field_1350);
        // An offset within AXIS_EPSILON of zero skips collision entirely and returns the current
        // position with the state untouched and unconstrained.
        if (requested.method_1027() <= AXIS_EPSILON * AXIS_EPSILON) {
            return new Result(new FlightVector(current.field_1352, current.field_1351, current.field_1350), correctedState, false);
        }

        MountedFlightCollisionMover.Result movement = MountedFlightCollisionMover.move(entity, requested);
        class_243 mask = movement.resolvedVelocity();
        FlightVector velocity = correctedState.worldVelocity();
        // An axis counts as blocked only if movement was requested on it and the resolved velocity
        // is about zero. Requested (0.5, 0, 0.2) resolved to (0, 0, 0.2) blocks X only; Y is not
        // blocked because nothing was asked there.
        boolean blockedX = Math.abs(requested.field_1352) > AXIS_EPSILON && Math.abs(mask.field_1352) <= AXIS_EPSILON;
        boolean blockedY = Math.abs(requested.field_1351) > AXIS_EPSILON && Math.abs(mask.field_1351) <= AXIS_EPSILON;
        boolean blockedZ = Math.abs(requested.field_1350) > AXIS_EPSILON && Math.abs(mask.field_1350) <= AXIS_EPSILON;
        DragonFlightState accepted = correctedState.withVelocity(
                blockedX ? 0.0 : velocity.x(),
                blockedY ? 0.0 : velocity.y(),
                blockedZ ? 0.0 : velocity.z());
        // The position is read again after the move because collision may have shortened it.
        class_243 actual = entity.method_19538();
        return new Result(new FlightVector(actual.field_1352, actual.field_1351, actual.field_1350), accepted,
                movement.stopped() || blockedX || blockedY || blockedZ);
    }

    public record Result(FlightVector position, DragonFlightState state, boolean constrained) {
    }
}
