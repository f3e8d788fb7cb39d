/*
 * Decides when a stack may suppress a dragon's fire and bounds saved timers when they are read
 * back. canApply combines side, dragon and player state, the stack check and both counters, so a
 * new suppression is allowed only once the active suppression and the reapplication cooldown have
 * both run out. isSuppressed reads the same suppression counter. The load helpers clamp stored
 * tick counts into 0..maximum, defaulting to SUPPRESSION_TICKS and REAPPLICATION_COOLDOWN_TICKS.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_9334;

/** Policy for Night Fury fire suppression and its cadence. */
public final class NightFuryFireSuppressionRules {

    /**
     * Default suppression length, also the cap used when a saved suppression count is loaded.
     */
    public static final int SUPPRESSION_TICKS = 100;
    /**
     * Default cooldown, also the cap used when a saved cooldown count is loaded.
     */
    public static final int REAPPLICATION_COOLDOWN_TICKS = 200;

    private NightFuryFireSuppressionRules() {
    }

    public static boolean isPlainWaterBottle(class_1799 pStack) {
        // The stack must match field_8574, its field_49651 component must be present and match
        // field_8991, and its comp_2380 list must be empty; any failed step returns false.
        if (!pStack.method_31574(class_1802.field_8574)) {
            return false;
        }
        class_1844 contents =
                (class_1844) pStack.method_57824(class_9334.field_49651);
        return contents != null
                && contents.method_57401(class_1847.field_8991)
                && contents.comp_2380().isEmpty();
    }

    public static boolean canApply(
            boolean pServerSide,
            boolean pDragonCanFire,
            boolean pPlayerAlive,
            boolean pPlayerSpectator,
            boolean pPlainWaterBottle,
            int pSuppressionTicks,
            int pCooldownTicks
    ) {
        // Uses SUPPRESSION_TICKS as the configured duration.
        return canApply(
                pServerSide,
                pDragonCanFire,
                pPlayerAlive,
                pPlayerSpectator,
                pPlainWaterBottle,
                pSuppressionTicks,
                pCooldownTicks,
                SUPPRESSION_TICKS
        );
    }

    public static boolean canApply(
            boolean pServerSide,
            boolean pDragonCanFire,
            boolean pPlayerAlive,
            boolean pPlayerSpectator,
            boolean pPlainWaterBottle,
            int pSuppressionTicks,
            int pCooldownTicks,
            int pConfiguredSuppressionTicks
    ) {
        // A configured duration of zero or below blocks the feature outright, and any positive
        // remaining suppression or cooldown blocks reapplication; e.g. suppression 0 with cooldown
        // 5 returns false.
        return pServerSide
                && pDragonCanFire
                && pPlayerAlive
                && !pPlayerSpectator
                && pPlainWaterBottle
                && pConfiguredSuppressionTicks > 0
                && pSuppressionTicks <= 0
                && pCooldownTicks <= 0;
    }

    public static boolean isSuppressed(int pSuppressionTicks) {
        return pSuppressionTicks > 0;
    }

    public static int suppressionTicksOnLoad(int pSavedTicks) {
        return suppressionTicksOnLoad(
                pSavedTicks,
                SUPPRESSION_TICKS
        );
    }

    public static int suppressionTicksOnLoad(
            int pSavedTicks,
            int pMaximumTicks
    ) {
        // Checked first so a negative maximum fails with its own message; Math.clamp would
        // otherwise reject a minimum above the maximum.
        if (pMaximumTicks < 0) {
            throw new IllegalArgumentException(
                    "Suppression duration cannot be negative"
            );
        }
        // e.g. saved -3 becomes 0, and saved 250 with maximum 100 becomes 100.
        return Math.clamp(pSavedTicks, 0, pMaximumTicks);
    }

    public static int cooldownTicksOnLoad(int pSavedTicks) {
        return cooldownTicksOnLoad(
                pSavedTicks,
                REAPPLICATION_COOLDOWN_TICKS
        );
    }

    public static int cooldownTicksOnLoad(
            int pSavedTicks,
            int pMaximumTicks
    ) {
        if (pMaximumTicks < 0) {
            throw new IllegalArgumentException(
                    "Fire cooldown cannot be negative"
            );
        }
        // Same bounds as the suppression loader; e.g. saved 300 with maximum 200 becomes 200.
        return Math.clamp(
                pSavedTicks,
                0,
                pMaximumTicks
        );
    }
}
