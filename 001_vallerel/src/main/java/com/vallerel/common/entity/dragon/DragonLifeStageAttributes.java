/*
 * Applies a life stage's multipliers to a dragon's max health, attack, ground speed and flight
 * speed attributes, then resets its health. Each attribute has one fixed modifier id.
 * applyMultiplier removes the modifier under that id before adding a new one, so reapplying a
 * stage replaces the modifier rather than stacking it. applyTransition keeps the health fraction
 * across a stage change, while applyLoaded clamps saved health into the new maximum.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.internal.BDAResource;

import net.minecraft.class_1308;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_2960;
import net.minecraft.class_5134;

public final class DragonLifeStageAttributes {
    private static final class_2960 HEALTH = BDAResource.resource("life_stage_health");
    private static final class_2960 ATTACK = BDAResource.resource("life_stage_attack");
    private static final class_2960 GROUND_SPEED = BDAResource.resource("life_stage_ground_speed");
    private static final class_2960 FLIGHT_SPEED = BDAResource.resource("life_stage_flight_speed");

    private DragonLifeStageAttributes() {
    }

    public static void applyTransition(class_1308 pDragon, DragonLifeStage pStage) {
        // A non-finite or non-positive old maximum counts as 1, so the division below stays
        // finite.
        float previousMaximum = finitePositiveOr(pDragon.method_6063(), 1.0f);
        // The fraction is taken before the modifiers change the maximum. For example, 30 of 40
        // health is 0.75, and a new maximum of 18 then gives 13.5. Non-finite health counts as
        // full.
        float healthFraction = Float.isFinite(pDragon.method_6032())
                ? Math.clamp(pDragon.method_6032() / previousMaximum, 0.0f, 1.0f)
                : 1.0f;
        applyModifiers(pDragon, pStage);
        // Floored at 1, so a stage change never leaves the dragon at zero health.
        pDragon.method_6033(Math.max(1.0f, pDragon.method_6063() * healthFraction));
    }

    public static void applyLoaded(class_1308 pDragon, DragonLifeStage pStage, float pLoadedHealth) {
        applyModifiers(pDragon, pStage);
        pDragon.method_6033(sanitizedLoadedHealth(pLoadedHealth, pDragon.method_6063()));
    }

    /**
     * Non-finite saved health becomes full health. Finite values are clamped to 0..maximum, so 50
     * with a maximum of 36 gives 36.
     */
    static float sanitizedLoadedHealth(float pLoadedHealth, float pMaximumHealth) {
        float maximum = finitePositiveOr(pMaximumHealth, 1.0f);
        return Float.isFinite(pLoadedHealth) ? Math.clamp(pLoadedHealth, 0.0f, maximum) : maximum;
    }

    private static float finitePositiveOr(float pValue, float pFallback) {
        return Float.isFinite(pValue) && pValue > 0.0f ? pValue : pFallback;
    }

    private static void applyModifiers(class_1308 pDragon, DragonLifeStage pStage) {
        applyMultiplier(
                pDragon.method_5996(class_5134.field_23716),
                HEALTH,
                pStage.healthMultiplier()
        );
        applyMultiplier(
                pDragon.method_5996(class_5134.field_23721),
                ATTACK,
                pStage.attackMultiplier()
        );
        applyMultiplier(
                pDragon.method_5996(class_5134.field_23719),
                GROUND_SPEED,
                pStage.movementMultiplier()
        );
        // Flight speed reuses the movement multiplier.
        applyMultiplier(
                pDragon.method_5996(class_5134.field_23720),
                FLIGHT_SPEED,
                pStage.movementMultiplier()
        );
    }

    private static void applyMultiplier(
            class_1324 pAttribute,
            class_2960 pId,
            double pMultiplier
    ) {
        if (pAttribute == null) {
            return;
        }
        // A multiplier of exactly 1 leaves no modifier. Otherwise the amount is the multiplier
        // minus one, so 0.65 becomes -0.35.
        pAttribute.method_6200(pId);
        if (pMultiplier != 1.0d) {
            pAttribute.method_26835(new class_1322(
                    pId,
                    pMultiplier - 1.0d,
                    class_1322.class_1323.field_6330
            ));
        }
    }
}
