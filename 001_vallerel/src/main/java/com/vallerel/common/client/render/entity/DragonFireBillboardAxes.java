/*
 * Finds a unit axis for a directional fire billboard by projecting forward onto the plane facing
 * the camera; if that is nearly zero it falls back to the projected camera right, then up crossed
 * with facing, then plain x.
 */
package com.vallerel.common.client.render.entity;

import org.joml.Vector3f;

final class DragonFireBillboardAxes {
    private DragonFireBillboardAxes() {
    }

    static Vector3f projectedDirection(Vector3f forward, Vector3f towardCamera, Vector3f cameraRight) {
        Vector3f facing = new Vector3f(towardCamera).normalize();
        Vector3f axis = new Vector3f(forward).fma(-forward.dot(facing), facing);
        // A squared length under 1e-6 means forward is almost parallel to the view direction.
        if (axis.lengthSquared() < 1.0e-6F) {
            axis.set(cameraRight).fma(-cameraRight.dot(facing), facing);
        }
        if (axis.lengthSquared() < 1.0e-6F) {
            axis.set(0.0F, 1.0F, 0.0F).cross(facing);
        }
        if (axis.lengthSquared() < 1.0e-6F) {
            axis.set(1.0F, 0.0F, 0.0F);
        }
        return axis.normalize();
    }
}
