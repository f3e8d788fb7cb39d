/*
 * Turns a WeaponDefinition into a class_9285 with three modifiers, for damage, attack speed and
 * reach, each under class_9274.field_49217. Each amount is the definition value minus a fixed
 * player base, so the absolute value shown in the tooltip and the modifier amount differ by that
 * base.
 */
package com.vallerel.common.item;

import com.vallerel.common.internal.BDAResource;

import net.minecraft.class_1322;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_5134;
import net.minecraft.class_9274;
import net.minecraft.class_9285;

public final class BDAItemAttributes {
    /**
     * Uses the "bda" namespace and the "weapon_reach" path. The damage and speed modifiers reuse
     * class_1792.field_8006 and class_1792.field_8001 instead.
     */
    public static final class_2960 REACH_MODIFIER_ID = BDAResource.resource("weapon_reach");

    private static final double PLAYER_BASE_DAMAGE = 1.0D;
    private static final double PLAYER_BASE_ATTACK_SPEED = 4.0D;
    private static final double PLAYER_BASE_REACH = 3.0D;

    private BDAItemAttributes() {
    }

    /**
     * IRON_SWORD gives 8.0 - 1.0 = 7.0 damage, 1.6 - 4.0 = -2.4 speed and 3.0 - 3.0 = 0.0 reach.
     * Any reach below 3.0 gives a negative amount.
     */
    public static class_9285 create(BDAWeaponDefinitions.WeaponDefinition definition) {
        return class_9285.method_57480()
                .method_57487(
                        class_5134.field_23721,
                        new class_1322(
                                class_1792.field_8006,
                                definition.damage() - PLAYER_BASE_DAMAGE,
                                class_1322.class_1323.field_6328
                        ),
                        class_9274.field_49217
                )
                .method_57487(
                        class_5134.field_23723,
                        new class_1322(
                                class_1792.field_8001,
                                definition.attackSpeed() - PLAYER_BASE_ATTACK_SPEED,
                                class_1322.class_1323.field_6328
                        ),
                        class_9274.field_49217
                )
                .method_57487(
                        class_5134.field_47759,
                        new class_1322(
                                REACH_MODIFIER_ID,
                                definition.reach() - PLAYER_BASE_REACH,
                                class_1322.class_1323.field_6328
                        ),
                        class_9274.field_49217
                )
                .method_57486();
    }
}
