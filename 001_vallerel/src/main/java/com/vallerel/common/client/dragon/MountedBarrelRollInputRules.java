package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.DragonBarrelRollRules;

/** Converts strafe input into a mirrored roll direction, falling back to the last valid one. */
public final class MountedBarrelRollInputRules {
    private static final float DIRECTION_DEAD_ZONE = 0.05F;

    private MountedBarrelRollInputRules() {
    }

    /**
     * Mirrored: 0.3 gives -1 and -0.3 gives 1. Input within the dead zone, or NaN, keeps the last
     * direction if it is valid, else 1.
     */
    public static int direction(float horizontalInput, int lastDirection) {
        if (Float.isFinite(horizontalInput)) {
            if (horizontalInput > DIRECTION_DEAD_ZONE) return -1;
            if (horizontalInput < -DIRECTION_DEAD_ZONE) return 1;
        }
        return DragonBarrelRollRules.isDirection(lastDirection) ? lastDirection : 1;
    }
}
