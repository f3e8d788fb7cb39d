package com.vallerel.common.client.render.entity;

import net.minecraft.class_1297;
import net.minecraft.class_1657;

/**
 * Narrow renderer hook for dragon mounts.
 */
interface AnimatedDragonRiderRenderer {
    /**
     * Returns the camera frame to use while the viewer rides the given vehicle, sampled at the
     * given partial tick.
     */
    DragonSeatedCamera.Frame sampleSeatedCamera(class_1297 vehicle,
            class_1657 viewer, float partialTicks);
}
