/*
 * Converts a world position to a float offset from an integer cell and back. fraction subtracts
 * the cell's x, y and z from the position, and decode adds them again, so decoding a fraction with
 * the same cell returns the position to float precision.
 */
package com.vallerel.common.entity.projectile;

import net.minecraft.class_2338;
import net.minecraft.class_243;

import org.joml.Vector3f;

public final class ProjectileContactPoint {
    private ProjectileContactPoint() {}

    public static Vector3f fraction(class_243 position, class_2338 cell) {
        return new Vector3f(
            (float) (position.field_1352 - cell.method_10263()),
            (float) (position.field_1351 - cell.method_10264()),
            (float) (position.field_1350 - cell.method_10260()));
    }

    public static class_243 decode(class_2338 cell, Vector3f fraction) {
        return new class_243((double) cell.method_10263() + fraction.x, (double) cell.method_10264() + fraction.y,
            (double) cell.method_10260() + fraction.z);
    }
}
