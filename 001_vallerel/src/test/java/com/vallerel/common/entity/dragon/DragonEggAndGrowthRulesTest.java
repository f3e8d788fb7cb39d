/*
 * Checks the egg-and-growth rules: which feedings start love mode, which pairs may mate and who
 * owns the young, how an egg's incubation counter and state advance each tick or are rebuilt on
 * load, how egg data saves and loads, and how life stages count up and map to a vanilla age. All
 * calls are static except the egg-data value.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.DragonBreedingRules.FeedOutcome;
import com.vallerel.common.entity.dragon.DragonBreedingRules.GoalState;
import com.vallerel.common.entity.dragon.DragonBreedingRules.Species;
import com.vallerel.common.entity.dragon.DragonIncubationRules.State;
import java.util.UUID;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

/** Breeding, incubation, egg data and growth rules. */
class DragonEggAndGrowthRulesTest {
    /**
     * Two distinct fixed owner ids, so ownership checks compare equal and unequal UUIDs.
     */
    private static final UUID OWNER = new UUID(1, 1), OTHER = new UUID(2, 2);

    private static GoalState ready(DragonCommand command, boolean grounded) {
        // Only the command and the grounded flag vary; every other field is fixed, so a failure
        // points at one of those two.
        return new GoalState(true, true, true, command, false, false, false, false, grounded, false);
    }

    @Test
    void onlyTheOwnerFeedingBreedingFoodToAnAdultStartsLove() {
        // Only with every flag true does feeding start love; a false fifth flag, or for a Gronckle
        // a false sixth, still accepts one item without love.
        assertEquals(new FeedOutcome(true, 1, true), DragonBreedingRules.ownedFeed(Species.NIGHT_FURY, true, true, true, true, true, true, true));
        assertEquals(new FeedOutcome(true, 1, false), DragonBreedingRules.ownedFeed(Species.NIGHT_FURY, true, true, true, false, true, true, true));
        assertEquals(new FeedOutcome(true, 1, false), DragonBreedingRules.ownedFeed(Species.GRONCKLE, true, true, true, true, false, true, true));
        // A false third flag refuses the food and consumes nothing.
        assertEquals(new FeedOutcome(false, 0, false), DragonBreedingRules.ownedFeed(Species.GRONCKLE, true, false, true, true, true, true, true));
        assertTrue(DragonBreedingRules.shouldRejectUnownedFeed(true, false, true));
        assertFalse(DragonBreedingRules.shouldRejectUnownedFeed(false, false, true));
        // Parsing accepts leading space and mixed case; an unknown name falls back to the default
        // passed in.
        assertEquals(Species.NIGHT_FURY, Species.parse(" Night Fury", Species.GRONCKLE));
        assertEquals(Species.GRONCKLE, Species.parse("toothless", Species.GRONCKLE));
    }

    @Test
    void matingNeedsTwoReadyParentsOfOneSpeciesWithOneOwnerWithinABlock() {
        GoalState ready = ready(DragonCommand.FOLLOW, true);
        assertTrue(DragonBreedingRules.canMate(Species.NIGHT_FURY, ready, Species.NIGHT_FURY, ready, true, OWNER, OWNER));
        assertFalse(DragonBreedingRules.canMate(Species.NIGHT_FURY, ready, Species.GRONCKLE, ready, true, OWNER, OWNER));
        assertFalse(DragonBreedingRules.canMate(Species.NIGHT_FURY, ready, Species.NIGHT_FURY, ready, true, OWNER, OTHER));
        // Parents with null owners cannot mate even when the owners compare equal.
        assertFalse(DragonBreedingRules.canMate(Species.NIGHT_FURY, ready, Species.NIGHT_FURY, ready, true, null, null));
        assertFalse(DragonBreedingRules.canMate(Species.NIGHT_FURY, ready(DragonCommand.SIT, true), Species.NIGHT_FURY, ready, true, OWNER, OWNER));
        assertFalse(DragonBreedingRules.canUseBreedGoal(Species.NIGHT_FURY, ready(DragonCommand.FOLLOW, false)));
        // Offsets 0.6 and 0.8 make exactly one block horizontally and pass despite -1.25 in the
        // third argument; 0.81 pushes past one block, and a negative first offset fails.
        assertTrue(DragonBreedingRules.withinMatingReach(0.6, 0.8, -1.25));
        assertFalse(DragonBreedingRules.withinMatingReach(0.6, 0.81, 0.0));
        assertFalse(DragonBreedingRules.withinMatingReach(-0.1, 0.0, 0.0));
        assertEquals(OWNER, DragonBreedingRules.offspringPolicy(Species.GRONCKLE, true, OWNER, Species.GRONCKLE, true, OWNER).owner());
        // If the second parent's flag is false there is no offspring policy at all.
        assertNull(DragonBreedingRules.offspringPolicy(Species.GRONCKLE, true, OWNER, Species.GRONCKLE, false, OWNER));
        assertTrue(DragonLifeStageRules.canBreed(DragonLifeStage.BROAD_WING));
        assertFalse(DragonLifeStageRules.canBreed(DragonLifeStage.SHORT_WING));
    }

    @Test
    void anEggIncubatesOnlyWhenOwnedAndWarmAndTheHurryFinishesInFourSeconds() {
        // One tick adds 1 only when both the second and fourth flags are true; otherwise the
        // counter holds and the state is PAUSED, or HATCHING if the third flag is set.
        assertEquals(new DragonIncubationRules.Tick(11, State.INCUBATING, true), DragonIncubationRules.tick(10, true, false, true));
        assertEquals(new DragonIncubationRules.Tick(10, State.PAUSED, false), DragonIncubationRules.tick(10, true, false, false));
        assertEquals(new DragonIncubationRules.Tick(10, State.PAUSED, false), DragonIncubationRules.tick(10, false, false, true));
        assertEquals(new DragonIncubationRules.Tick(10, State.HATCHING, false), DragonIncubationRules.tick(10, false, true, false));
        // Reaching 72000 turns the egg READY.
        assertEquals(new DragonIncubationRules.Tick(72000, State.READY, true), DragonIncubationRules.tick(71999, true, false, true));
        // Near the end the boost adds 9 per tick, so the last 720 ticks from 71280 take 80 ticks,
        // four seconds at 20 ticks a second; 71995 is capped at 72000; at 100 it adds only 1.
        assertEquals(new DragonIncubationRules.Tick(71289, State.INCUBATING, true),
                DragonIncubationRules.tickWithTestBoost(71280, true, false, true, true));
        assertEquals(new DragonIncubationRules.Tick(72000, State.READY, true),
                DragonIncubationRules.tickWithTestBoost(71995, true, false, true, true));
        assertEquals(new DragonIncubationRules.Tick(101, State.INCUBATING, true),
                DragonIncubationRules.tickWithTestBoost(100, true, false, true, true));
        // Every 24000 ticks is one visual stage, whatever the state, except HATCHING, which always
        // shows 3.
        assertEquals(1, DragonIncubationRules.visualStage(24000, State.INCUBATING));
        assertEquals(2, DragonIncubationRules.visualStage(48000, State.PAUSED));
        assertEquals(3, DragonIncubationRules.visualStage(0, State.HATCHING));
    }

    @Test
    void loadedEggStateIsRebuiltFromItsTicks() {
        // On load the stored state is mostly ignored: a false flag gives PAUSED, a short counter
        // INCUBATING, and 90000 READY; HATCHING survives only at full ticks with the flag true.
        assertEquals(State.PAUSED, DragonIncubationRules.canonicalStateOnLoad(72000, false, State.HATCHING));
        assertEquals(State.INCUBATING, DragonIncubationRules.canonicalStateOnLoad(5, true, State.READY));
        assertEquals(State.READY, DragonIncubationRules.canonicalStateOnLoad(90000, true, State.PAUSED));
        assertEquals(State.HATCHING, DragonIncubationRules.canonicalStateOnLoad(72000, true, State.HATCHING));
        // An unknown state name falls back to the default passed in.
        assertEquals(State.PAUSED, State.parse("cooking", State.PAUSED));
    }

    @Test
    void eggDataRoundTripsAndAMalformedFieldResetsIncubation() {
        DragonEggData bred = DragonEggData.bred(Species.DEADLY_NADDER, OWNER, new UUID(3, 3), new UUID(4, 4), 99L)
                .withIncubationTicks(500);
        assertEquals(bred, DragonEggData.load(bred.save(), Species.GRONCKLE, new UUID(9, 9), 0L));
        class_2487 oneParent = bred.save();
        oneParent.method_10551("DragonEggSecondParent");
        DragonEggData repaired = DragonEggData.load(oneParent, Species.GRONCKLE, new UUID(9, 9), 0L);
        // Removing one parent clears the parent pair and resets incubation to 0 but keeps the
        // owner.
        assertNull(repaired.firstParent());
        assertEquals(0, repaired.incubationTicks());
        assertEquals(OWNER, repaired.owner());
        class_2487 future = bred.save();
        future.method_10569("DragonEggSchemaVersion", 2);
        // Schema version 2 is not supported, and loading it takes the egg id from the fallback
        // UUID.
        assertFalse(DragonEggData.supportsPayload(future));
        assertEquals(new UUID(9, 9), DragonEggData.load(future, Species.GRONCKLE, new UUID(9, 9), 7L).eggId());
        // Incubation ticks are clamped to 72000.
        assertEquals(72000, bred.withIncubationTicks(100000).incubationTicks());
        // A null owner throws.
        assertThrows(NullPointerException.class, () -> DragonEggData.bred(Species.GRONCKLE, null, OWNER, OTHER, 0L));
    }

    @Test
    void stagesAdvanceAtTheEndOfTheirDurationAndAgesCountDown() {
        // Tiny Tooth advances after 24000 ticks: 23998 becomes 23999, and 23999 moves to Short
        // Wing at 0 with the flag set.
        assertEquals(new DragonLifeStageRules.Growth(DragonLifeStage.TINY_TOOTH, 23999, false), DragonLifeStageRules.tick(DragonLifeStage.TINY_TOOTH, 23998));
        assertEquals(new DragonLifeStageRules.Growth(DragonLifeStage.SHORT_WING, 0, true), DragonLifeStageRules.tick(DragonLifeStage.TINY_TOOTH, 23999));
        assertEquals(new DragonLifeStageRules.Growth(DragonLifeStage.BROAD_WING, 0, true), DragonLifeStageRules.tick(DragonLifeStage.SHORT_WING, 47999));
        // Broad Wing is the last stage, so its counter drops to 0 without advancing.
        assertEquals(new DragonLifeStageRules.Growth(DragonLifeStage.BROAD_WING, 0, false), DragonLifeStageRules.tick(DragonLifeStage.BROAD_WING, 5));
        assertThrows(IllegalArgumentException.class, () -> DragonLifeStageRules.tick(DragonLifeStage.TINY_TOOTH, -1));
        // Stored ticks are clamped below the stage length, 50000 becoming 23999.
        assertEquals(23999, DragonLifeStageRules.normalizeTicks(DragonLifeStage.TINY_TOOTH, 50000));
        // With 4000 of 24000 Tiny Tooth ticks done, the 20000 remaining give age -20000; Broad
        // Wing is always 0.
        assertEquals(-20000, DragonLifeStageRules.authoritativeVanillaAge(DragonLifeStage.TINY_TOOTH, 4000, 0));
        assertEquals(0, DragonLifeStageRules.authoritativeVanillaAge(DragonLifeStage.BROAD_WING, 0, -30));
        assertTrue(DragonLifeStageRules.canUseCombat(DragonLifeStage.SHORT_WING));
        assertFalse(DragonLifeStageRules.canUseCargo(DragonLifeStage.SHORT_WING));
        assertTrue(DragonLifeStageRules.mayCreateTinyToothFromEgg(DragonLifeStage.BROAD_WING, true));
        assertFalse(DragonLifeStageRules.mayCreateTinyToothFromEgg(DragonLifeStage.BROAD_WING, false));
    }
}
