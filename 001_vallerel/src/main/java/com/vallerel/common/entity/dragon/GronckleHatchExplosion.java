/*
 * Explosion behaviour for a hatching egg, keyed to one egg position and one entity. The three
 * overrides compare each block position with the stored egg value and each entity with the stored
 * hatchling by reference.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_1927;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5362;

/**
 * Explosion behaviour for a hatching egg: the egg block is spared and the hatchling takes no damage.
 */
public final class GronckleHatchExplosion extends class_5362 {
    public static final float POWER = 4.0F;

    private final class_2338 egg;
    private final class_1297 hatchling;

    private GronckleHatchExplosion(class_2338 egg, class_1297 hatchling) {
        this.egg = egg.method_10062();
        this.hatchling = hatchling;
    }

    /**
     * Explodes just above the egg with the hatchling as source entity.
     */
    public static void hatch(class_3218 level, class_2338 egg, class_1297 hatchling) {
        // The blast is centred on the block horizontally, 0.75 above its base, with the hatchling
        // as source and POWER as strength.
        level.method_55117(hatchling, null, new GronckleHatchExplosion(egg, hatchling), egg.method_10263() + 0.5,
                egg.method_10264() + 0.75, egg.method_10260() + 0.5, POWER, false,
                class_1937.class_7867.field_40891);
    }

    @Override
    public boolean method_29554(class_1927 explosion, class_1922 level, class_2338 pos, class_2680 state, float power) {
        return !pos.equals(egg);
    }

    @Override
    public boolean method_55504(class_1927 explosion, class_1297 entity) {
        return entity != hatchling;
    }

    @Override
    public float method_57007(class_1297 entity) {
        // Returns 0 for the hatchling and 1 for every other entity.
        return entity == hatchling ? 0.0F : 1.0F;
    }
}
