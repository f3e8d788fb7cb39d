/*
 * Creates damage sources for the Red Death's two custom damage types. The registry keys are built
 * once as constants, and each call resolves its key in the given level's damage-type registry.
 * bite attributes damage to the Red Death. fire names the projectile as the direct cause and the
 * Red Death, which may be null, as the attacker.
 */
package com.vallerel.common.entity.boss;

import com.vallerel.common.internal.BDAResource;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

import org.jetbrains.annotations.Nullable;

public final class RedDeathDamageSources {
    public static final class_5321<class_8110> BITE = key("red_death_bite");
    public static final class_5321<class_8110> FIRE = key("red_death_fire");

    private RedDeathDamageSources() {
    }

    public static class_1282 bite(class_1937 pLevel, class_1297 pRedDeath) {
        return new class_1282(holder(pLevel, BITE), pRedDeath);
    }

    public static class_1282 fire(class_1937 pLevel, class_1297 pProjectile, @Nullable class_1297 pRedDeath) {
        return new class_1282(holder(pLevel, FIRE), pProjectile, pRedDeath);
    }

    private static class_5321<class_8110> key(String pPath) {
        return class_5321.method_29179(class_7924.field_42534, BDAResource.resource(pPath));
    }

    private static class_6880<class_8110> holder(class_1937 pLevel, class_5321<class_8110> pType) {
        return pLevel.method_30349().method_30530(class_7924.field_42534).method_40290(pType);
    }
}
