package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.boss.RedDeathDamageSources;
import com.vallerel.common.entity.boss.RedDeathEntity;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_8103;

/** Entity-aware adapter from the isolated damage-rule formula to Minecraft's attack metadata. */
public final class DragonDamageResistance {
    private DragonDamageResistance() {}

    public static float incoming(class_1282 source, float damage) {
        // Both the boss entity and its fire or bite sources bypass dragon resistance.
        return DragonDamageResistanceRules.incoming(
                damage,
                source.method_5529() instanceof DragonEntity || source.method_5529() instanceof GronckleEntity,
                source.method_5529() instanceof RedDeathEntity || source.method_49708(RedDeathDamageSources.FIRE) || source.method_49708(RedDeathDamageSources.BITE),
                source.method_48789(class_8103.field_42246)
        );
    }

    /** Sets the target on fire, capping ordinary dragons at four seconds; the boss and fire-immune targets are skipped. */
    public static void ignite(class_1297 target, float seconds) {
        if (target instanceof RedDeathEntity || target.method_5753()) return;
        // A fire duration below 4 seconds is passed through unchanged.
        target.method_5639(isOrdinaryDragon(target) ? Math.min(seconds, 4.0F) : seconds);
    }

    public static boolean isOrdinaryDragon(class_1297 target) {
        return target instanceof DragonEntity || target instanceof GronckleEntity;
    }
}
