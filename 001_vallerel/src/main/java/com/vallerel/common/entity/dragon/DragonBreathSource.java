package com.vallerel.common.entity.dragon;

import net.minecraft.class_243;

/**
 * Exposes where a dragon's breath originates and the direction it is aimed in.
 */
public interface DragonBreathSource {
    class_243 getBreathOrigin();
    /**
     * Default aim is the zero vector; implementers override to give a real direction.
     */
    default class_243 firingAimDirection() { return class_243.field_1353; }
}
