/*
 * Sets up a BDAFlyingBird with the name "crow", a 40-tick eat animation, the flags false, false,
 * true and a final 0.76F value. It builds its attributes from 6.0, 0.23 and 0.39, accepts items
 * that pass the class_3489.field_49955 tag check, and creates offspring from BDAEntities.CROW,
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

public final class Crow extends BDAFlyingBird {
    private static final int EAT_ANIMATION_TICKS = 40;

    public Crow(class_1299<? extends Crow> entityType, class_1937 level) {
        super(entityType, level, "crow", EAT_ANIMATION_TICKS, false, false, true, 0.76F);
    }

    public static class_5132.class_5133 createAttributes() {
        return createBirdAttributes(6.0D, 0.23D, 0.39D);
    }

    @Override
    public boolean method_6481(class_1799 stack) {
        return stack.method_31573(class_3489.field_49955);
    }

    public Crow getBreedOffspring(class_3218 level, class_1296 otherParent) {
        // The cast assumes BDAEntities.CROW creates Crow instances, and otherParent plays no part
        // in the result.
        return this.inheritOwner((Crow) BDAEntities.CROW.get().method_5883(level));
    }

    public class_1296 method_5613(class_3218 level, class_1296 otherParent) {
        return this.getBreedOffspring(level, otherParent);
    }
}
