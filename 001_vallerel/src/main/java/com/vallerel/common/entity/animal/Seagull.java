/*
 * Sets up a BDAFlyingBird with the name "seagull", a 33-tick eat animation, the flags true, true,
 * false and a final 0.88F value. It builds its attributes from 8.0, 0.22 and 0.36, accepts items
 * that pass the class_3489.field_15527 tag check, and creates offspring from BDAEntities.SEAGULL,
 * passed through inheritOwner.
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

public final class Seagull extends BDAFlyingBird {
    private static final int EAT_ANIMATION_TICKS = 33;

    public Seagull(class_1299<? extends Seagull> entityType, class_1937 level) {
        super(entityType, level, "seagull", EAT_ANIMATION_TICKS, true, true, false, 0.88F);
    }

    public static class_5132.class_5133 createAttributes() {
        return createBirdAttributes(8.0D, 0.22D, 0.36D);
    }

    @Override
    public boolean method_6481(class_1799 stack) {
        return stack.method_31573(class_3489.field_15527);
    }

    public Seagull getBreedOffspring(class_3218 level, class_1296 otherParent) {
        return this.inheritOwner((Seagull) BDAEntities.SEAGULL.get().method_5883(level));
    }

    /**
     * Delegates to the typed getBreedOffspring, so both entry points yield the same child; neither
     * one uses otherParent.
     */
    public class_1296 method_5613(class_3218 level, class_1296 otherParent) {
        return this.getBreedOffspring(level, otherParent);
    }
}
