/*
 * Defines a BDAFlyingBird subclass with fixed attribute values. Its method_6481 accepts only
 * stacks in the class_3489.field_49955 tag, and it creates offspring through inheritOwner.
 */
package com.vallerel.common.entity.animal;

import com.vallerel.common.BDAEntities;

import net.minecraft.class_1296;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3489;
import net.minecraft.class_5132;

public final class Songbird extends BDAFlyingBird {
    private static final int EAT_ANIMATION_TICKS = 40;

    public Songbird(class_1299<? extends Songbird> pEntityType, class_1937 pLevel) {
        super(pEntityType, pLevel, "songbird", 40, false,
                true, true, 1.22F);
    }

    public static class_5132.class_5133 createAttributes() {
        return createBirdAttributes(4.0, 0.24, 0.42);
    }

    @Override
    public boolean method_6481(class_1799 pStack) {
        return pStack.method_31573(class_3489.field_49955);
    }

    /**
     * Creates a fresh Songbird from the registered entity type and passes it through inheritOwner
     * before returning it. The other parent is never consulted.
     */
    public Songbird getBreedOffspring(class_3218 pLevel, class_1296 pOtherParent) {
        return inheritOwner(BDAEntities.SONGBIRD.get().method_5883(pLevel));
    }

    /**
     * Delegates so that both entry points yield the same kind of Songbird.
     */
    public class_1296 method_5613(class_3218 pLevel, class_1296 pOtherParent) {
        return getBreedOffspring(pLevel, pOtherParent);
    }
}
