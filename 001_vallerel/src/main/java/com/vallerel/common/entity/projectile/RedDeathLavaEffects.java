/*
 * Spawns particle effects in a level. A trail point gets one motionless particle half a block
 * above the position. An impact gets a burst of three particle types, 156 in all, scattered around
 * the point with sizes taken from the lava impact radius. The layers shrink in count, spread and
 * speed.
 */
package com.vallerel.common.entity.projectile;

import net.minecraft.class_1937;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;

public final class RedDeathLavaEffects {
    private RedDeathLavaEffects() {}

    public static void spawnTrail(class_1937 level, class_243 position) {
        level.method_8466(class_2398.field_11239, true, position.field_1352, position.field_1351 + 0.5, position.field_1350, 0.0, 0.0, 0.0);
    }

    public static void spawnImpact(class_1937 level, class_243 position) {
        double radius = RedDeathLavaRules.IMPACT_RADIUS;
        // With the impact radius of 5.5, this first layer scatters with a deviation of about 3.96
        // horizontally and 2.31 vertically.
        emit(level, position, class_2398.field_11239, 80, radius * 0.72, radius * 0.42, radius * 0.72, 0.130);
        emit(level, position, class_2398.field_11240, 48, radius * 0.62, radius * 0.46, radius * 0.62, 0.100);
        emit(level, position, class_2398.field_11237, 28, radius * 0.58, radius * 0.38, radius * 0.58, 0.070);
    }

    private static void emit(
        class_1937 level,
        class_243 position,
        class_2394 type,
        int count,
        double spreadX,
        double spreadY,
        double spreadZ,
        double speed
    ) {
        // Each particle gets its own Gaussian offset on each axis and its own Gaussian velocity.
        // The spread and speed values therefore act as standard deviations, not hard bounds.
        for (int index = 0; index < count; index++) {
            double x = position.field_1352 + level.field_9229.method_43059() * spreadX;
            double y = position.field_1351 + level.field_9229.method_43059() * spreadY;
            double z = position.field_1350 + level.field_9229.method_43059() * spreadZ;
            level.method_8466(
                type,
                true,
                x,
                y,
                z,
                level.field_9229.method_43059() * speed,
                level.field_9229.method_43059() * speed,
                level.field_9229.method_43059() * speed);
        }
    }
}
