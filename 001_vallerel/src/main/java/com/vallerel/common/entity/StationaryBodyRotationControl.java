/*
 * A body rotation control that, on each method_6224 call, skips the inherited update when
 * explicitHeadingOwner reports true or when bodyRotationLocked does, and otherwise runs it
 * unchanged.
 */
package com.vallerel.common.entity;

import java.util.function.BooleanSupplier;

import net.minecraft.class_1308;
import net.minecraft.class_1330;

public final class StationaryBodyRotationControl extends class_1330 {
    private final BooleanSupplier bodyRotationLocked;
    private final BooleanSupplier explicitHeadingOwner;

    public StationaryBodyRotationControl(class_1308 pMob, BooleanSupplier pBodyRotationLocked) {
        // This form never defers to an explicit heading owner, so only the lock supplier matters.
        this(pMob, pBodyRotationLocked, () -> false);
    }

    public StationaryBodyRotationControl(
            class_1308 pMob,
            BooleanSupplier pBodyRotationLocked,
            BooleanSupplier pExplicitHeadingOwner
    ) {
        super(pMob);
        this.bodyRotationLocked = pBodyRotationLocked;
        this.explicitHeadingOwner = pExplicitHeadingOwner;
    }

    @Override
    public void method_6224() {
        // Checked first, so an explicit owner wins whatever the lock says, and the lock supplier
        // is then not called.
        if (this.explicitHeadingOwner.getAsBoolean()) {
            return;
        }

        if (!this.bodyRotationLocked.getAsBoolean()) {
            super.method_6224();
        }
    }
}
