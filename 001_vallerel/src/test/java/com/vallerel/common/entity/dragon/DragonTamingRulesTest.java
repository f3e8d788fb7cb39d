/*
 * Tests the natural taming rules without a server. NaturalTamingProgress counts meals from
 * distinct offerers and whole-stack meals against a food target, turns them into trust and calm
 * time, saves and loads itself, and migrates older trust values. NaturalTamingFeedback throttles
 * action-bar message keys per player. The food rules and fire suppression rules are static checks.
 * A, B and C are three fixed player IDs.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.NaturalTamingProgress.Species;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2487;
import net.minecraft.class_9334;
import org.junit.jupiter.api.Test;

/** What NaturalTamingRulesTest leaves out (meal progress, notices, foods) and fire suppression. */
class DragonTamingRulesTest {
    private static final UUID A = new UUID(0L, 1L);
    private static final UUID B = new UUID(0L, 2L);
    private static final UUID C = new UUID(0L, 3L);

    // --- Meal progress ---

    @Test
    void foodTargetIsFixedOnceBetweenFourAndTwelve() {
        // Before a target is fixed, the default of 4 is reported. The argument is added to 4, so 8
        // gives 12 and 9 is refused. A second call, with 0 here, leaves the fixed target alone.
        NaturalTamingProgress progress = new NaturalTamingProgress();
        assertEquals(4, progress.nightFuryFoodTarget());
        assertFalse(progress.hasNightFuryFoodTarget());
        assertThrows(IllegalArgumentException.class, () -> progress.initializeNightFuryFoodTarget(9));
        progress.initializeNightFuryFoodTarget(8);
        progress.initializeNightFuryFoodTarget(0);
        assertEquals(12, progress.nightFuryFoodTarget());
        assertEquals(12, progress.foodTarget(Species.GRONCKLE));
    }

    @Test
    void threeDistinctOfferersThenStackMealsFillTheTargetAndNoMore() {
        NaturalTamingProgress progress = new NaturalTamingProgress();
        // Fixes the target at 4 + 1 = 5. Each offerer counts once and only three distinct offerers
        // count, so three of five meals give trust 60. Two stack meals then reach 5 and readiness,
        // and a third stack meal adds nothing.
        progress.initializeNightFuryFoodTarget(1);
        assertTrue(progress.acceptOffering(A));
        assertFalse(progress.acceptOffering(A));
        assertTrue(progress.acceptOffering(B));
        assertTrue(progress.acceptOffering(C));
        assertFalse(progress.acceptOffering(new UUID(0L, 4L)));
        assertEquals(60.0F, progress.trust(Species.NIGHT_FURY));
        progress.acceptConsumedStackMeal();
        progress.acceptConsumedStackMeal();
        assertTrue(progress.ready(Species.NIGHT_FURY));
        progress.acceptConsumedStackMeal();
        assertEquals(5, progress.acceptedOfferings());
        assertEquals(100.0F, progress.trust(Species.NIGHT_FURY));
    }

    @Test
    void beforeATargetIsFixedThreeMealsAreTheCapAndAStackMealFixesTheMinimum() {
        NaturalTamingProgress progress = new NaturalTamingProgress();
        progress.acceptOffering(A);
        progress.acceptOffering(B);
        progress.acceptOffering(C);
        // With no target fixed, trust is measured against the default 4, so 3 of 4 gives 75. The
        // stack meal then fixes that minimum, and 4 of 4 gives 100.
        assertEquals(75.0F, progress.trust(Species.NIGHT_FURY));
        progress.acceptConsumedStackMeal();
        assertTrue(progress.hasNightFuryFoodTarget());
        assertEquals(100.0F, progress.trust(Species.NIGHT_FURY));
    }

    @Test
    void calmTimeStartsWithTheFirstMealAndIsCapped() {
        NaturalTamingProgress progress = new NaturalTamingProgress();
        // Calm ticks are not counted before the first meal. After it, 500 calm ticks stop at the
        // cap of 480.
        progress.observeCalm(true);
        assertEquals(0, progress.calmTicks());
        progress.acceptOffering(A);
        for (int tick = 0; tick < 500; tick++) {
            progress.observeCalm(true);
        }
        assertEquals(480, progress.calmTicks());
        // Together the two interrupts take 100 ticks off, from 480 down to 380.
        progress.interrupt(false);
        progress.interrupt(true);
        assertEquals(380, progress.calmTicks());
    }

    @Test
    void savedProgressLoadsBackAndTamperedCountsAreClamped() {
        NaturalTamingProgress progress = new NaturalTamingProgress();
        // Target 5, two offerings and one stack meal make 3 of 5, which is trust 60, plus one calm
        // tick. Saving and then loading into a fresh object gives back the same values.
        progress.initializeNightFuryFoodTarget(1);
        progress.acceptOffering(A);
        progress.acceptOffering(B);
        progress.acceptConsumedStackMeal();
        progress.observeCalm(true);
        class_2487 root = new class_2487();
        progress.save(root);

        NaturalTamingProgress loaded = new NaturalTamingProgress();
        loaded.load(root);
        assertEquals(60.0F, loaded.trust(Species.NIGHT_FURY));
        assertTrue(loaded.hasAcceptedOffering(B));
        assertEquals(1, loaded.calmTicks());

        // The count is edited inside the saved NaturalTaming compound. Reloading into the same
        // object replaces what it held.
        root.method_10562("NaturalTaming").method_10569("ConsumedStackMeals", 50);
        loaded.load(root);
        // Target 5 with two offerings leaves room for three stack meals.
        assertEquals(5, loaded.acceptedOfferings());
        // Version 9 makes load drop the record, leaving no meals and no fixed target.
        root.method_10562("NaturalTaming").method_10569("Version", 9);
        loaded.load(root);
        assertEquals(0, loaded.acceptedOfferings());
        assertFalse(loaded.hasNightFuryFoodTarget());
    }

    @Test
    void legacyTrustMigratesToMealsCalmTimeAndReadiness() {
        NaturalTamingProgress nadder = new NaturalTamingProgress();
        nadder.migrateLegacy(new class_2487(), 50.0F, Species.DEADLY_NADDER);
        // 1 + 30 / 15 meals; calm 5 / 55 of 480.
        assertEquals(3, nadder.acceptedOfferings());
        assertEquals(43, nadder.calmTicks());
        assertFalse(nadder.ready(Species.DEADLY_NADDER));

        NaturalTamingProgress gronckle = new NaturalTamingProgress();
        gronckle.migrateLegacy(new class_2487(), 70.0F, Species.GRONCKLE);
        // Legacy trust 70 for a Gronckle becomes 2 meals and 320 calm ticks, which is two thirds
        // of 480, and the result counts as ready.
        assertEquals(2, gronckle.acceptedOfferings());
        assertEquals(320, gronckle.calmTicks());
        assertTrue(gronckle.ready(Species.GRONCKLE));

        // A fully trusted Night Fury is topped up to its food target and is ready.
        NaturalTamingProgress nightFury = new NaturalTamingProgress();
        nightFury.migrateLegacy(new class_2487(), 100.0F, Species.NIGHT_FURY);
        assertEquals(100.0F, nightFury.trust(Species.NIGHT_FURY));
        assertTrue(nightFury.ready(Species.NIGHT_FURY));

        class_2487 saved = new class_2487();
        saved.method_10566("NaturalTaming", new class_2487());
        NaturalTamingProgress current = new NaturalTamingProgress();
        // The saved data already holds a NaturalTaming compound, so migration leaves the progress
        // empty even at trust 100.
        current.migrateLegacy(saved, 100.0F, Species.GRONCKLE);
        assertEquals(0, current.acceptedOfferings());
    }

    // --- Action-bar notices and foods ---

    @Test
    void readyNoticeShowsOncePerPlayerAndOthersEveryHundredTicks() {
        NaturalTamingFeedback feedback = new NaturalTamingFeedback();
        // Returns the message key for a notice it shows and null for one it holds back. A's other
        // notices wait 100 ticks after the last one shown. A's ready notice is not shown again,
        // even 5000 ticks later.
        assertEquals("bda.taming.natural.ready", feedback.message(A, "ready", 0L));
        assertNull(feedback.message(A, "offer_food", 99L));
        assertEquals("bda.taming.natural.offer_food", feedback.message(A, "offer_food", 100L));
        assertNull(feedback.message(A, "ready", 5000L));
        assertEquals("bda.taming.natural.ready", feedback.message(A, "come_to_head", 200L));
        assertNull(feedback.message(B, "sneeze", 0L));
    }

    @Test
    void theOldestOfNinePlayersIsForgotten() {
        NaturalTamingFeedback feedback = new NaturalTamingFeedback();
        // Nine players each get the notice at tick 0. Player 0 gets it again at tick 1 because the
        // ninth player pushed the oldest entry out. Player 8 is still remembered, so its repeat
        // one tick later is held back.
        for (long player = 0; player < 9; player++) {
            assertEquals("bda.taming.natural.wrong_food", feedback.message(new UUID(0L, player), "wrong_food", 0L));
        }
        assertEquals("bda.taming.natural.wrong_food", feedback.message(new UUID(0L, 0L), "wrong_food", 1L));
        assertNull(feedback.message(new UUID(0L, 8L), "wrong_food", 1L));
    }

    @Test
    void eachSpeciesTakesItsOwnWildOfferingAndOwnedFood() {
        assertTrue(StrikeDragonSpeciesProfile.NIGHT_FURY.taming().acceptsWildOffering(new class_1799(class_1802.field_8429)));
        assertFalse(StrikeDragonSpeciesProfile.NIGHT_FURY.taming().acceptsWildOffering(new class_1799(class_1802.field_8726)));
        // A null stack is refused and does not throw.
        assertFalse(StrikeDragonSpeciesProfile.NIGHT_FURY.taming().acceptsWildOffering(null));
        assertTrue(DragonFoodRules.isWildGronckleOffering(new class_1799(class_1802.field_20412)));
        assertFalse(DragonFoodRules.isWildGronckleOffering(new class_1799(class_1802.field_8429)));
        assertTrue(DragonFoodRules.isOwnedFood(DragonBreedingRules.Species.NIGHT_FURY, new class_1799(class_1802.field_8429)));
        assertFalse(DragonFoodRules.isOwnedFood(DragonBreedingRules.Species.NIGHT_FURY, new class_1799(class_1802.field_8726)));
        assertTrue(DragonFoodRules.isOwnedFood(DragonBreedingRules.Species.DEADLY_NADDER, new class_1799(class_1802.field_8726)));
    }

    // --- Fire suppression ---

    @Test
    void onlyAPlainWaterBottleOnTheServerWithNoTimerRunningApplies() {
        // The passing case has the first, second, third and fifth flags set, the fourth clear and
        // both counters at 0. It is refused if the first flag is cleared, the fourth is set, or
        // either counter is 1. The eight-argument form with an extra 0 is also refused.
        assertTrue(NightFuryFireSuppressionRules.canApply(true, true, true, false, true, 0, 0));
        assertFalse(NightFuryFireSuppressionRules.canApply(false, true, true, false, true, 0, 0));
        assertFalse(NightFuryFireSuppressionRules.canApply(true, true, true, true, true, 0, 0));
        assertFalse(NightFuryFireSuppressionRules.canApply(true, true, true, false, true, 1, 0));
        assertFalse(NightFuryFireSuppressionRules.canApply(true, true, true, false, true, 0, 1));
        assertFalse(NightFuryFireSuppressionRules.canApply(true, true, true, false, true, 0, 0, 0));
        assertTrue(NightFuryFireSuppressionRules.isSuppressed(1));
        assertFalse(NightFuryFireSuppressionRules.isSuppressed(0));

        class_1799 water = new class_1799(class_1802.field_8574);
        water.method_57379(class_9334.field_49651, new class_1844(Optional.of(class_1847.field_8991), List.of()));
        // Only the bottle given the extra component passes. The same item without it fails, and so
        // does a different item.
        assertTrue(NightFuryFireSuppressionRules.isPlainWaterBottle(water));
        assertFalse(NightFuryFireSuppressionRules.isPlainWaterBottle(new class_1799(class_1802.field_8574)));
        assertFalse(NightFuryFireSuppressionRules.isPlainWaterBottle(new class_1799(class_1802.field_8469)));
    }

    @Test
    void savedTimersLoadInsideTheirCaps() {
        // On load, suppression time is clamped to 0..100 and cooldown to at most 200, and values
        // inside those ranges are kept. The two-argument form throws on a second argument of -1.
        assertEquals(100, NightFuryFireSuppressionRules.suppressionTicksOnLoad(500));
        assertEquals(0, NightFuryFireSuppressionRules.suppressionTicksOnLoad(-3));
        assertEquals(200, NightFuryFireSuppressionRules.cooldownTicksOnLoad(500));
        assertEquals(150, NightFuryFireSuppressionRules.cooldownTicksOnLoad(150));
        assertThrows(IllegalArgumentException.class, () -> NightFuryFireSuppressionRules.suppressionTicksOnLoad(5, -1));
    }
}
