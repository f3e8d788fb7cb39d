/*
 * Unit tests for pure rule and memory classes, run without a server. Each test feeds exact numbers
 * to a static rule or a small memory object and checks the boundary on both sides. Covered are
 * detection, assist and disengage radii, engagement scores, bola throw and sleep gates, projectile
 * approach and aim, hostility expiry and capacity, greeting cooldowns across save and load, and
 * village population splits and bird counts.
 */
package com.vallerel.common.entity.hooligan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Hooligan defence, hostility and greeting memories, and the make-up of a village's residents. */
class HooliganRulesTest {
    /**
     * Fixed UUIDs keep map keys and ordering the same on every run.
     */
    private static final UUID RESIDENT = new UUID(1L, 1L);
    private static final UUID VISITOR = new UUID(2L, 2L);

    @Test
    void defenceRadiiOfZeroDisableTheCheckAndScoresFavourThreatsToSelf() {
        assertTrue(HooliganDefenseRules.mayDetect(true, false, 16.0, 28.0, 16, 28));
        // The same radii refuse at distance 1 once the second flag is true, so that flag overrides
        // distance.
        assertFalse(HooliganDefenseRules.mayDetect(true, true, 1.0, 1.0, 16, 28));
        assertFalse(HooliganDefenseRules.mayAssist(0.0, 0));
        // 36.5 beyond a limit of 36 forces disengaging, and with the first flag false it is forced
        // even at distance 1.0.
        assertTrue(HooliganDefenseRules.mustDisengage(true, 36.5, 36));
        assertTrue(HooliganDefenseRules.mustDisengage(false, 1.0, 36));
        // Both scores are exact, so any change to the weights in engagementScore must update them.
        assertEquals(34.0, HooliganDefenseRules.engagementScore(10.0, 1, true, false, false, false));
        assertEquals(-38.0, HooliganDefenseRules.engagementScore(10.0, -3, false, true, false, false));
        // A distance of 3.9 is refused and 32.0 allowed, while a nonzero last argument blocks the
        // throw even at 10.0.
        assertFalse(HooliganDefenseRules.mayBeginBolaThrow(true, true, true, 3.9, 0));
        assertTrue(HooliganDefenseRules.mayBeginBolaThrow(true, true, true, 32.0, 0));
        assertFalse(HooliganDefenseRules.mayBeginBolaThrow(true, true, true, 10.0, 1));
        // Sleep waits for the wake lock and for the combat cooldown to pass.
        assertFalse(HooliganDefenseRules.maySleep(true, false, false, false, false, 1000L, 1001L, 0L, 100));
        assertFalse(HooliganDefenseRules.maySleep(true, false, false, false, false, 1000L, 0L, 901L, 100));
        // At time 1000 with a wake lock of 1000 and last combat at 900 plus a 100-tick cooldown,
        // sleep is allowed; a lock of 1001 or combat at 901 each fails by one tick, so both limits
        // pass at equality.
        assertTrue(HooliganDefenseRules.maySleep(true, false, false, false, false, 1000L, 1000L, 900L, 100));
    }

    @Test
    void incomingProjectilesMustApproachSoonAndPassWithinOneAndAHalfBlocks() {
        // An offset of 1.0 passes and 2.0 fails, bracketing the 1.5-block limit; the later cases
        // fail on a negative first value, a distance of 30, and a fourth value of 0.04.
        assertTrue(HooliganDefenseRules.isIncomingProjectile(10.0, 0.0, 1.0, 1.0, 0.0, 0.0));
        assertFalse(HooliganDefenseRules.isIncomingProjectile(10.0, 0.0, 2.0, 1.0, 0.0, 0.0));
        assertFalse(HooliganDefenseRules.isIncomingProjectile(-10.0, 0.0, 0.0, 1.0, 0.0, 0.0));
        assertFalse(HooliganDefenseRules.isIncomingProjectile(30.0, 0.0, 0.0, 1.0, 0.0, 0.0));
        assertFalse(HooliganDefenseRules.isIncomingProjectile(1.0, 0.0, 0.0, 0.04, 0.0, 0.0));
    }

    @Test
    void bolaAimLeadsAMovingTargetAndLiftsForGravity() {
        // A still target 10 blocks away at speed 1 takes 10 ticks, and the lift is gravity times t
        // squared over two: 0.05 × 100 / 2 = 2.5.
        HooliganDefenseRules.ProjectileAim still = HooliganDefenseRules.leadProjectile(0, 0, 0, 10, 0, 0, 0, 0, 0, 1.0, 0.05, 40.0);
        assertEquals(10.0, still.flightTicks(), 1.0E-9);
        assertEquals(2.5, still.y(), 1.0E-9);
        // Four refinements: 10, 15, 17.5, 18.75, 19.375 ticks.
        HooliganDefenseRules.ProjectileAim moving = HooliganDefenseRules.leadProjectile(0, 0, 0, 10, 0, 0, 0.5, 0, 0, 1.0, 0.0, 40.0);
        assertEquals(19.375, moving.flightTicks(), 1.0E-9);
        assertEquals(19.6875, moving.x(), 1.0E-9);
        // With a cap of 12 the refinement stops at 12 ticks, so the last argument bounds flight
        // time.
        assertEquals(12.0, HooliganDefenseRules.leadProjectile(0, 0, 0, 10, 0, 0, 0.5, 0, 0, 1.0, 0.0, 12.0).flightTicks(), 1.0E-9);
        // A speed of zero is rejected with an exception.
        assertThrows(IllegalArgumentException.class, () -> HooliganDefenseRules.leadProjectile(0, 0, 0, 1, 0, 0, 0, 0, 0, 0.0, 0.05, 40.0));
    }

    @Test
    void hostilityLastsAtMostSixThousandTicksAndKeepsTheSixteenLatest() {
        // Attacked at 100, the visitor is remembered through 6099 and gone at 6100, so the window
        // is 6000 ticks with an exclusive end.
        HooliganHostilityMemory memory = new HooliganHostilityMemory();
        memory.attackedBy(VISITOR, 100L);
        assertTrue(memory.contains(VISITOR, 6099L));
        assertFalse(memory.contains(VISITOR, 6100L));
        // A far expiry is clamped to now plus 6000, 200 + 6000 = 6200, and a later, earlier expiry
        // of 300 does not shorten it.
        memory.rememberUntil(VISITOR, 1_000_000L, 200L);
        assertEquals(6200L, memory.expiresAt(VISITOR));
        memory.rememberUntil(VISITOR, 300L, 250L);
        assertEquals(6200L, memory.expiresAt(VISITOR));
        for (long id = 1; id <= 16; id++) {
            memory.rememberUntil(new UUID(9L, id), 1000L + id, 250L);
        }
        // Seventeen remembered: the one that expires soonest goes.
        assertFalse(memory.contains(new UUID(9L, 1L), 300L));
        assertTrue(memory.contains(new UUID(9L, 2L), 300L));
        assertEquals(16, memory.snapshot(300L).size());
        // A null id is answered false rather than throwing.
        assertFalse(memory.contains(null, 0L));
    }

    @Test
    void greetingsWaitForTheGlobalAndThePerVisitorCooldowns() {
        HooliganGreetingMemory memory = new HooliganGreetingMemory();
        memory.considerVisit(RESIDENT, VISITOR, 0L, 99_999);
        // Cooldown 6000 plus the jitter, clamped to 2400.
        assertFalse(memory.mayGreet(RESIDENT, 8399L));
        assertTrue(memory.mayGreet(RESIDENT, 8400L));
        // The visitor's own cooldown is still running at 8400.
        assertFalse(memory.mayGreet(VISITOR, 8400L));
        // Seen nearby just before its own cooldown ends, the visitor is kept until it has been gone 600 ticks.
        memory.observe(11_900L, Set.of(VISITOR));
        memory.observe(12_000L, Set.of());
        assertEquals(1, memory.rememberedVisitors());
        memory.observe(12_500L, List.of());
        assertEquals(0, memory.rememberedVisitors());
        // Greeting at 20000 with zero jitter sets the next limit at 26000, which must survive
        // interruption, save and load; the visitor stays blocked past it.
        memory.greeted(VISITOR, 20_000L, 0);
        memory.interrupted(20_000L);
        HooliganGreetingMemory loaded = new HooliganGreetingMemory();
        loaded.load(memory.save());
        assertFalse(loaded.mayGreet(RESIDENT, 25_999L));
        assertTrue(loaded.mayGreet(RESIDENT, 26_000L));
        assertFalse(loaded.mayGreet(VISITOR, 26_000L));
    }

    @Test
    void populationSplitsAdultsByPercentAndAlternatesSexes() {
        // With 5 residents and 80 percent adults, 4 are adults and 1 a child, with the adults
        // split two and two by sex.
        HooliganPopulationRules.Population five = HooliganPopulationRules.planExact(42L, 5, 80);
        assertEquals(4, five.adults());
        assertEquals(1, five.children());
        assertEquals(2, five.archetypes().stream().filter(a -> a == HooliganArchetype.ADULT_MALE).count());
        assertEquals(2, five.archetypes().stream().filter(a -> a == HooliganArchetype.ADULT_FEMALE).count());
        // 150 percent is capped, so all 3 residents are adults, and the same seed gives an equal
        // plan.
        assertEquals(3, HooliganPopulationRules.planExact(42L, 3, 150).adults());
        assertEquals(five, HooliganPopulationRules.planExact(42L, 5, 80));
        assertThrows(IllegalArgumentException.class, () -> HooliganPopulationRules.planExact(42L, -1, 80));
        // A negative request gives no birds and 1 gives exactly 1, while 6 lands between 3 and 6
        // and 100 is clamped to between 12 and 24.
        assertEquals(0, HooliganPopulationRules.ambientBirdCount(7L, -3));
        assertEquals(1, HooliganPopulationRules.ambientBirdCount(7L, 1));
        int crows = HooliganPopulationRules.ambientBirdCount(7L, 6);
        assertTrue(crows >= 3 && crows <= 6, () -> "crows " + crows);
        int clamped = HooliganPopulationRules.ambientBirdCount(7L, 100);
        assertTrue(clamped >= 12 && clamped <= 24, () -> "birds " + clamped);
    }
}
