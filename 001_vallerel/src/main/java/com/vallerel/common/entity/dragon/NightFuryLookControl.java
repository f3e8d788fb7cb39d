/*
 * Lets the superclass look update run each tick but restores the dragon's pitch afterwards
 * whenever autonomous flight controls its motion.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1333;

/** Prevents vanilla look control from disagreeing with authoritative flight attitude. */
public final class NightFuryLookControl extends class_1333 {
    private final DragonEntity dragon;

    public NightFuryLookControl(DragonEntity pDragon) {
        super(pDragon);
        this.dragon = pDragon;
    }

    @Override
    public void method_6231() {
        // The flag and the pitch are read before the superclass call, so both reflect the state
        // before the look update ran.
        boolean flightOwnsPitch = dragon.controlsAutonomousFlightMotion();
        float flightPitch = dragon.method_36455();
        super.method_6231();
        if (flightOwnsPitch) {
            dragon.method_36457(flightPitch);
        }
    }
}
