/*
 * Drives a mob each tick from a requested target position and speed, turning it toward the target
 * and setting vertical movement so it closes in three dimensions. method_6240 has three paths.
 * When the DragonEntity reports autonomous flight control, it resets field_6374 and zeroes four
 * movement values. When field_6374 equals field_6378, it consumes that request and steers.
 * Otherwise it zeroes two values and calls method_5875(false), unless the control was built to
 * hover in place.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1308;
import net.minecraft.class_1335;
import net.minecraft.class_3532;
import net.minecraft.class_5134;

/**
 * Steers a Night Fury toward its wanted position in three dimensions, and clears all movement
 * intents while autonomous flight owns the dragon's motion.
 */
public final class NightFuryFlightMoveControl extends class_1335 {
    /**
     * Squared distance below which the target counts as reached; its square root is about 0.0005.
     */
    private static final double MINIMUM_TARGET_DISTANCE_SQUARED = 2.5000003e-07;
    /**
     * When both the vertical offset and the horizontal distance are within this size, no pitch or
     * vertical movement is set.
     */
    private static final double MINIMUM_DIRECTION_COMPONENT = 1.0E-5D;

    /**
     * When true, the idle branch leaves the method_5875 state untouched.
     */
    private final boolean hoversInPlace;

    public NightFuryFlightMoveControl(class_1308 pMob, boolean pHoversInPlace) {
        super(pMob);
        this.hoversInPlace = pHoversInPlace;
    }

    @Override
    public void method_6240() {
        // Autonomous flight takes precedence even over a pending request, which is discarded by
        // the field_6374 reset.
        if (field_6371 instanceof DragonEntity dragon
                && dragon.controlsAutonomousFlightMotion()) {
            field_6374 = class_1335.class_1336.field_6377;
            field_6371.method_6125(0.0F);
            field_6371.method_5938(0.0F);
            field_6371.method_5976(0.0F);
            field_6371.method_5930(0.0F);
            return;
        }
        if (field_6374 == class_1335.class_1336.field_6378) {
            field_6374 = class_1335.class_1336.field_6377;
            // A zero speed request stops the mob instead of steering.
            if (field_6372 == 0.0D) {
                field_6371.method_6125(0.0F);
                field_6371.method_5938(0.0F);
                field_6371.method_5976(0.0F);
                field_6371.method_5930(0.0F);
                return;
            }

            field_6371.method_5875(true);

            double xOffset = field_6370 - field_6371.method_23317();
            double yOffset = field_6369 - field_6371.method_23318();
            double zOffset = field_6367 - field_6371.method_23321();
            // Kept squared so it can be compared with the squared threshold without a square root.
            double distanceSquared =
                    xOffset * xOffset + yOffset * yOffset + zOffset * zOffset;
            if (distanceSquared < MINIMUM_TARGET_DISTANCE_SQUARED) {
                field_6371.method_5976(0.0F);
                field_6371.method_5930(0.0F);
                return;
            }

            // The method_15349 result of the z and x offsets is scaled by 57.2957763671875, close
            // to 180/π, and shifted by 90; method_6238 then gets the current value, this target
            // and 16.0F.
            float targetYaw =
                    (float)(class_3532.method_15349(zOffset, xOffset) * 57.2957763671875) - 90.0F;
            field_6371.method_36456(method_6238(
                    field_6371.method_36454(),
                    targetYaw,
                    16.0F
            ));

            // field_6372 scales one of two attributes, chosen by the method_24828 result.
            float speed = (float) (
                    field_6372 * field_6371.method_45325(
                            field_6371.method_24828()
                                    ? class_5134.field_23719
                                    : class_5134.field_23720
                    )
            );
            field_6371.method_6125(speed);

            double horizontalDistance =
                    Math.sqrt(xOffset * xOffset + zOffset * zOffset);
            // Skipped when both components are tiny, so no angle is taken from a near-zero vector.
            if (Math.abs(yOffset) > MINIMUM_DIRECTION_COMPONENT
                    || Math.abs(horizontalDistance) > MINIMUM_DIRECTION_COMPONENT) {
                float targetPitch = (float) -(
                        class_3532.method_15349(yOffset, horizontalDistance) * 57.2957763671875
                );
                field_6371.method_36457(method_6238(
                        field_6371.method_36455(),
                        targetPitch,
                        16.0F
                ));
                // Vertical movement uses the full speed with the sign following yOffset, with no
                // easing near the target height.
                field_6371.method_5976(yOffset > 0.0D ? speed : -speed);
            }
        } else {
            if (!hoversInPlace) {
                field_6371.method_5875(false);
            }

            field_6371.method_5976(0.0F);
            field_6371.method_5930(0.0F);
        }
    }
}
