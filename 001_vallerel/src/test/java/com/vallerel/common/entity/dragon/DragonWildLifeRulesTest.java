/*
 * Tests, without a server, the static rules and small state classes behind wild dragon behaviour.
 * These cover Night Fury spawn gates and the after-dark window, navigation and pursuit progress
 * counters, ground support from a 5 by 5 contact grid, per-tick turning limits, the discretionary
 * activity policy, and the rival, threat, fear, damage and territorial retreat rules. Most checks
 * pin a boundary by testing the value just inside and just outside it. The state classes are
 * driven step by step with explicit game times.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.DragonRivalryRules.Species;
import com.vallerel.common.entity.dragon.perception.DragonDiscretionaryActivityPolicy;
import com.vallerel.common.entity.dragon.perception.DragonDiscretionaryActivityPolicy.Choice;
import com.vallerel.common.entity.dragon.perception.DragonDiscretionaryActivityPolicy.Inputs;
import com.vallerel.common.entity.dragon.perception.DragonDiscretionaryActivityPolicy.Profile;
import com.vallerel.common.entity.dragon.perception.DragonDiscretionaryActivityPolicy.Selection;
import java.util.Arrays;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Natural spawning, the AI core's movement and activity rules, territory and rivals. */
class DragonWildLifeRulesTest {
    private static final UUID RIVAL = new UUID(0L, 7L);

    // --- Natural spawning ---

    @Test
    void nightFurySpawnGateRollsOneInTwoAndRefusesANearbyWildNightFury() {
        // With the first flag clear, the second flag decides whether the gate applies. A gated
        // spawn passes only on roll 0 with no nearby wild Night Fury, so rolls 0 and 1 give one in
        // two, and roll 2 is out of range.
        assertTrue(NightFurySpawnRules.requiresNaturalGate(false, true));
        assertFalse(NightFurySpawnRules.requiresNaturalGate(false, false));
        assertTrue(NightFurySpawnRules.allowsSpawn(true, 0, false));
        assertFalse(NightFurySpawnRules.allowsSpawn(true, 1, false));
        assertFalse(NightFurySpawnRules.allowsSpawn(true, 0, true));
        // An ungated spawn never reads the roll, even one out of range.
        assertTrue(NightFurySpawnRules.allowsSpawn(false, 7, true));
        assertThrows(IllegalArgumentException.class, () -> NightFurySpawnRules.allowsSpawn(true, 2, false));
        // Lighting is refused with both flags clear at time 18000. It is allowed with the first
        // flag set, even at time 6000.
        assertFalse(NightFurySpawnRules.allowsSpawnLighting(false, false, 18000L));
        assertTrue(NightFurySpawnRules.allowsSpawnLighting(true, false, 6000L));
        assertEquals(DragonLifeStage.BROAD_WING, DragonLifeStageRules.naturalSpawnStage());
    }

    @Test
    void afterDarkRunsFrom13000To23000OnEveryDay() {
        // The window is [13000, 23000) of each 24000-tick day, using a floor modulo. So -1000 maps
        // to 23000, which is outside, -2000 maps to 22000, which is inside, and 46999 maps to
        // 22999.
        assertTrue(NightFurySpawnRules.isAfterDark(13000L));
        assertFalse(NightFurySpawnRules.isAfterDark(12999L));
        assertFalse(NightFurySpawnRules.isAfterDark(23000L));
        assertTrue(NightFurySpawnRules.isAfterDark(24000L + 22999L));
        assertFalse(NightFurySpawnRules.isAfterDark(-1000L));
        assertTrue(NightFurySpawnRules.isAfterDark(-2000L));
    }

    // --- Progress, support, turning and discretionary activity ---

    @Test
    void navigationStopsAfterStalledTicksOrTheTotalBudget() {
        // The first sample is 10.0. Next, 9.97 and 9.96 are two stalled ticks, and 9.0 is real
        // progress that clears them. Three more ticks at 9.0 then reach the limit of 3 on the
        // seventh tick.
        DragonNavigationProgress progress = new DragonNavigationProgress(3, 10);
        assertFalse(progress.tick(10.0));
        // Less than 0.05 closer counts as stalled.
        assertFalse(progress.tick(9.97));
        assertFalse(progress.tick(9.96));
        assertFalse(progress.tick(9.0));
        assertFalse(progress.tick(9.0));
        assertFalse(progress.tick(9.0));
        assertTrue(progress.tick(9.0));
        assertEquals(7, progress.elapsedTicks());
        // A NaN distance ends navigation at once without counting a tick.
        assertTrue(progress.tick(Double.NaN));
        assertEquals(7, progress.elapsedTicks());

        // A budget of 5 ends on the fifth tick even while the dragon still closes 1 block per
        // tick. A first number above the second is refused.
        DragonNavigationProgress budget = new DragonNavigationProgress(5, 5);
        for (double distance = 10.0; distance > 6.0; distance--) {
            assertFalse(budget.tick(distance));
        }
        assertTrue(budget.tick(6.0));
        assertThrows(IllegalArgumentException.class, () -> new DragonNavigationProgress(5, 4));
    }

    @Test
    void routeProgressCountsNetTravelAndPlanningHasItsOwnBudget() {
        DragonNavigationProgress route = new DragonNavigationProgress(2, 10, 2);
        assertFalse(route.tickRoute(0.03, false));
        assertFalse(route.tickRoute(0.03, false));
        // Backing off and coming back does not beat the best net travel.
        assertFalse(route.tickRoute(-0.5, false));
        assertTrue(route.tickRoute(0.3, false));
        route.reset();
        // After reset, planning ticks use their own budget of 2 here and leave elapsedTicks at 0.
        assertFalse(route.tickRoute(0.0, true));
        assertTrue(route.tickRoute(0.0, true));
        assertEquals(0, route.elapsedTicks());

        DragonPursuitProgress pursuit = new DragonPursuitProgress(2);
        assertFalse(pursuit.tick(0.04));
        assertFalse(pursuit.tick(0.02));
        // An infinite distance ends pursuit, just as NaN ends navigation above.
        assertTrue(pursuit.tick(Double.POSITIVE_INFINITY));
        // Makes 399 planning calls that continue; the 400th ends pursuit.
        for (int tick = 1; tick < 400; tick++) {
            assertFalse(pursuit.tickRoute(0.0, true));
        }
        assertTrue(pursuit.tickRoute(0.0, true));
        assertThrows(IllegalArgumentException.class, () -> new DragonPursuitProgress(0));
    }

    @Test
    void groundSupportNeedsTheCentreAndFifteenContactsAndPointsTowardTheGap() {
        boolean[] contacts = new boolean[25];
        Arrays.fill(contacts, true);
        // Index = x * 5 + z: clear the whole x = +2 row.
        Arrays.fill(contacts, 20, 25, false);
        DragonGroundSupport.Snapshot ledge = DragonGroundSupport.measure(contacts);
        assertTrue(ledge.stable());
        assertEquals(20, ledge.supportedContacts());
        assertEquals(1.0, ledge.descentX(), 1.0E-12);
        assertEquals(0.0, ledge.descentZ(), 1.0E-12);

        // Only indices 0 to 19 are refilled, so the +2 row stays clear. Clearing the centre, index
        // 12, leaves 19 contacts, but the footing is no longer stable, only edge-supported, and
        // touchdown is refused.
        Arrays.fill(contacts, 0, 20, true);
        contacts[12] = false;
        DragonGroundSupport.Snapshot hollow = DragonGroundSupport.measure(contacts);
        assertFalse(hollow.stable());
        assertTrue(hollow.edgeOnly());
        assertFalse(hollow.touchdown(true, 0.0));

        boolean[] sparse = new boolean[25];
        // Exactly 15 contacts including the centre are stable, but 14 are not. An array 24 long is
        // refused.
        Arrays.fill(sparse, 0, 15, true);
        assertTrue(DragonGroundSupport.measure(sparse).stable());
        sparse[14] = false;
        assertFalse(DragonGroundSupport.measure(sparse).stable());
        assertThrows(IllegalArgumentException.class, () -> DragonGroundSupport.measure(new boolean[24]));
        assertTrue(DragonGroundSupport.hasDirectedGroundMotion(Double.NaN, false, false));
        assertFalse(DragonGroundSupport.hasDirectedGroundMotion(1.0E-9, false, false));
    }

    @Test
    void turningIsBoundedPerTickAndFollowsTheDistanceTravelled() {
        // A threat turn moves at most 14 degrees per tick.
        assertEquals(14.0F, DragonGroundTurning.threatHeading(0.0F, 100.0F));
        // 350 to 10 goes the short way (+20), clamped to 14.
        assertEquals(364.0F, DragonGroundTurning.threatHeading(350.0F, 10.0F));
        assertEquals(-3.0F, DragonGroundTurning.contactHeading(0.0F, -3.0F));
        // Half width 4 gives a 1.8 radius: 0.1 blocks turns toDegrees(0.1 / 1.8).
        assertEquals((float) Math.toDegrees(0.1 / 1.8), DragonGroundTurning.heading(0.0F, 90.0F, 0.1, 4.0), 1.0E-4F);
        // Five blocks would turn about 159 degrees but are capped at 10 per tick. No travel keeps
        // 30, and a NaN heading becomes 0.
        assertEquals(10.0F, DragonGroundTurning.heading(0.0F, 90.0F, 5.0, 4.0));
        assertEquals(30.0F, DragonGroundTurning.heading(30.0F, 90.0F, 0.0, 4.0));
        assertEquals(0.0F, DragonGroundTurning.heading(Float.NaN, 90.0F, 1.0, 4.0));
        assertTrue(DragonGroundTurning.isStationary(0.0));
        assertFalse(DragonGroundTurning.isStationary(1.0E-5));
    }

    private static Inputs activity(boolean night, boolean stimulus, double energy, int activeTicks, Choice current,
                                   long committedUntil) {
        return new Inputs(100L, true, true, true, false, night, stimulus, 1.0, energy, activeTicks, current, committedUntil);
    }

    @Test
    void tiredDayTimeNightFurySleepsUnlessSomethingWasJustObserved() {
        // Roam 44 + 2.8 + 2 = 48.8; sit 22 + 28 + 50 = 100; sleep 18 + 52 + 60 + 18 = 148.
        Selection tired = DragonDiscretionaryActivityPolicy.evaluate(Profile.NIGHT_FURY,
                activity(false, false, 0.2, 2400, Choice.ROAM, 0L));
        assertEquals(Choice.SLEEP, tired.selected());
        // The candidates are listed as roam, sit and sleep, matching the scores above, so index 2
        // is sleep.
        assertEquals(148.0, tired.candidates().get(2).score(), 1.0E-9);
        assertEquals(0L, tired.committedUntil());
        // A recent stimulus blocks sleep and adds 30 to sitting.
        Selection alert = DragonDiscretionaryActivityPolicy.evaluate(Profile.NIGHT_FURY,
                activity(false, true, 0.2, 2400, Choice.ROAM, 0L));
        assertEquals(Choice.SIT, alert.selected());
        assertFalse(alert.candidates().get(2).eligible());
    }

    @Test
    void heldActivityIsKeptByItsCommitmentOrASmallScoreGap() {
        Selection committed = DragonDiscretionaryActivityPolicy.evaluate(Profile.NIGHT_FURY,
                activity(true, false, 1.0, 0, Choice.SIT, 200L));
        // The sit commitment runs to 200 and is still in force at game time 100, so sit is kept
        // and 200 is returned unchanged.
        assertEquals(Choice.SIT, committed.selected());
        assertEquals(200L, committed.committedUntil());
        // Roam 44 + 7 + 2 + 6 = 59 beats sit 22 + 17.5 + 15 = 54.5 by less than the 8 point margin.
        Selection margin = DragonDiscretionaryActivityPolicy.evaluate(Profile.NIGHT_FURY,
                activity(true, false, 0.5, 720, Choice.SIT, 0L));
        assertEquals(Choice.SIT, margin.selected());
        assertEquals("score improvement below switch margin", margin.reason());

        Selection unsupported = DragonDiscretionaryActivityPolicy.evaluate(Profile.GRONCKLE,
                new Inputs(5L, true, false, true, false, false, false, 1.0, 1.0, 0, Choice.SLEEP, 50L));
        // With the Gronckle profile and these inputs no candidate is eligible, so NONE is chosen
        // even though sleep was held until 50.
        assertEquals(Choice.NONE, unsupported.selected());
        assertTrue(unsupported.candidates().stream().noneMatch(DragonDiscretionaryActivityPolicy.Candidate::eligible));
        // Energy above 1 is clamped to 1.0 and NaN is refused; a Profile built with these values
        // is refused too.
        assertEquals(1.0, activity(false, false, 1.4, 0, Choice.NONE, 0L).energyFraction());
        assertThrows(IllegalArgumentException.class, () -> activity(false, false, Double.NaN, 0, Choice.NONE, 0L));
        assertThrows(IllegalArgumentException.class, () -> new Profile(false, 21.0, 0.0));
    }

    // --- Rivals, threats and fear ---

    @Test
    void sameSpeciesRivalsEscalateOnlyWhenExactlyOneIsOwned() {
        // Two wild Night Furies do not escalate, one owned does, and two owned do not. Different
        // species escalate unless the fifth flag is set, and OTHER starts nothing here.
        assertFalse(DragonRivalryRules.mayEscalate(Species.NIGHT_FURY, Species.NIGHT_FURY, false, false, false));
        assertTrue(DragonRivalryRules.mayEscalate(Species.NIGHT_FURY, Species.NIGHT_FURY, true, false, false));
        assertFalse(DragonRivalryRules.mayEscalate(Species.NIGHT_FURY, Species.NIGHT_FURY, true, true, false));
        assertTrue(DragonRivalryRules.mayEscalate(Species.NIGHT_FURY, Species.GRONCKLE, false, false, false));
        assertFalse(DragonRivalryRules.mayEscalate(Species.NIGHT_FURY, Species.GRONCKLE, false, false, true));
        assertFalse(DragonRivalryRules.mayEscalate(Species.OTHER, Species.GRONCKLE, false, false, false));
    }

    @Test
    void challengeNeedsAdultsAboveHalfHealthWithin28Blocks() {
        // The health fraction must be above 0.55 and the distance at most 28.0. Observing fails
        // with the fourth flag clear or with a NaN distance.
        assertTrue(DragonRivalryRules.mayChallenge(Species.GRONCKLE, Species.DEADLY_NADDER, true, true, false, false,
                false, true, 0.56, 28.0, true));
        assertFalse(DragonRivalryRules.mayChallenge(Species.GRONCKLE, Species.DEADLY_NADDER, true, true, false, false,
                false, true, 0.55, 28.0, true));
        assertFalse(DragonRivalryRules.mayChallenge(Species.GRONCKLE, Species.DEADLY_NADDER, true, true, false, false,
                false, true, 0.9, 28.01, true));
        assertFalse(DragonRivalryRules.mayObserve(Species.GRONCKLE, Species.DEADLY_NADDER, true, false, false, false,
                false, true, 0.9, 10.0, true));
        assertFalse(DragonRivalryRules.mayObserve(Species.GRONCKLE, Species.DEADLY_NADDER, true, true, false, false,
                false, true, 0.9, Double.NaN, true));
        // The four-argument form answers true where the five-argument form with false last answers
        // false. With the first flag clear, disengaging is forced. Otherwise the limit is 1200
        // ticks, and 1199 stays engaged.
        assertTrue(DragonRivalryRules.mustDisengage(true, false, 0.22, 0));
        assertFalse(DragonRivalryRules.mustDisengage(true, false, 0.22, 0, false));
        assertTrue(DragonRivalryRules.mustDisengage(false, false, 1.0, 0, false));
        assertFalse(DragonRivalryRules.mustDisengage(true, false, 1.0, 1199, false));
        assertTrue(DragonRivalryRules.mustDisengage(true, false, 1.0, 1200, false));
        assertTrue(DragonRivalryRules.retreatProne(new UUID(0L, 3L)));
        assertFalse(DragonRivalryRules.retreatProne(new UUID(0L, 1L)));
        assertEquals(600, DragonRivalryRules.retryTicks(true));
        assertEquals(20, DragonRivalryRules.retryTicks(false));
    }

    @Test
    void threatWarningFearAndDamageResistance() {
        // Warning starts only beyond 12 blocks, and leaving a warning happens at 12 or less, so
        // 12.0 falls on the leave side of both checks. The seventh flag blocks warning even at 30.
        assertTrue(DragonThreatResponseRules.shouldWarn(true, true, true, false, false, 12.01, false, false));
        assertFalse(DragonThreatResponseRules.shouldWarn(true, true, true, false, false, 12.0, false, false));
        assertFalse(DragonThreatResponseRules.shouldWarn(true, true, true, false, false, 30.0, true, false));
        assertTrue(DragonThreatResponseRules.mustLeaveWarning(false, false, 12.0, false));
        assertFalse(DragonThreatResponseRules.mustLeaveWarning(false, false, 12.01, false));

        // Fleeing at 22 needs the last flag, and at 14.01 without it there is none. The second
        // flag blocks fleeing even at 1 block, and a negative distance throws.
        assertTrue(DragonFearRules.shouldFlee(true, false, false, false, false, 22.0, true));
        assertFalse(DragonFearRules.shouldFlee(true, false, false, false, false, 14.01, false));
        assertFalse(DragonFearRules.shouldFlee(true, true, false, false, false, 1.0, false));
        assertThrows(IllegalArgumentException.class,
                () -> DragonFearRules.shouldFlee(true, false, false, false, false, -1.0, false));
        assertFalse(DragonFearRules.hasFearContext(false, true, false));
        assertTrue(DragonFearRules.hasFearContext(false, true, true));
        assertFalse(DragonFearRules.hasFearContext(true, false, true));

        // Ten damage becomes 4 or 5 depending on the first flag, while the second flag passes it
        // through unchanged.
        assertEquals(4.0F, DragonDamageResistanceRules.incoming(10.0F, true, false, true));
        assertEquals(5.0F, DragonDamageResistanceRules.incoming(10.0F, false, false, true));
        assertEquals(10.0F, DragonDamageResistanceRules.incoming(10.0F, true, true, true));
    }

    @Test
    void territorialRetreatRemembersTheLargestRecentHitFromTheBoundRival() {
        DragonTerritorialRetreatState state = new DragonTerritorialRetreatState();
        state.bind(RIVAL, 100L);
        // The 30 comes from another UUID and is ignored, since only the bound rival's hits count.
        // Of the rival's hits still in the window, the largest is kept, giving 12 at tick 102.
        state.recordAcceptedDamage(new UUID(0L, 99L), 30.0, 100L);
        state.recordAcceptedDamage(RIVAL, 8.0, 101L);
        state.recordAcceptedDamage(RIVAL, 12.0, 101L);
        state.recordAcceptedDamage(RIVAL, 5.0, 102L);
        assertEquals(12.0, state.recentDamage(102L));
        // The hit at 101 leaves the 100-tick window at 201.
        assertEquals(5.0, state.recentDamage(201L));
        // max(0.22 * 40, 12 * 1.1) = 13.2
        assertTrue(state.shouldRetreat(13.2, 40.0, 102L));
        // Only thresholds up to that 13.2 retreat. Binding null throws.
        assertFalse(state.shouldRetreat(13.3, 40.0, 102L));
        assertThrows(IllegalArgumentException.class, () -> state.bind(null, 0L));
    }

    @Test
    void withdrawalEscapesThenRespectsTheRival() {
        DragonTerritorialRetreatState state = new DragonTerritorialRetreatState();
        state.bind(RIVAL, 100L);
        // Withdrawing at 110 escapes for 160 ticks, until tick 269. retainEscape at 265 with true
        // keeps the escape running past 300.
        state.withdraw(110L);
        assertTrue(state.escaping(269L));
        assertFalse(state.escaping(270L));
        state.retainEscape(265L, true);
        assertTrue(state.escaping(300L));
        // Respect is already in force at the withdrawal tick 110, and during it shouldRetreat
        // answers false.
        assertTrue(state.respects(RIVAL, 110L));
        assertFalse(state.shouldRetreat(1.0, 100.0, 120L));
        // Respect lasts to 110 + 40 + 600; the binding itself lapses 1200 ticks after the encounter.
        assertTrue(state.respects(RIVAL, 749L));
        assertFalse(state.respects(RIVAL, 750L));
        assertTrue(state.bound(1299L));
        assertFalse(state.bound(1300L));

        DragonTerritorialRetreatState pursuer = new DragonTerritorialRetreatState();
        pursuer.bind(RIVAL, 0L);
        // respectWithdrawal at 10 starts respect 40 ticks later, at 50, and ends it 600 ticks
        // after that, at 650. This is the same 40 + 600 as on the withdrawing side.
        pursuer.respectWithdrawal(10L);
        assertFalse(pursuer.respects(RIVAL, 49L));
        assertTrue(pursuer.respects(RIVAL, 50L));
        assertFalse(pursuer.respects(RIVAL, 650L));
    }
}
