/*
 * Exercises the Red Death's rule helpers with fixed tick numbers and vectors, and boots no world.
 * It covers damage-based target choice in RedDeathThreatTracker, saving and reading one remembered
 * combatant through a tag, flight speed factors, attack choice and ranged-start checks, pursuit
 * geometry, and action-animation routing. Each test builds its inputs directly, and most expected
 * values sit on a rule's boundary.
 */
package com.vallerel.common.entity.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.boss.RedDeathActionAnimationRules.Phase;
import com.vallerel.common.entity.boss.RedDeathActionAnimationRules.Route;
import com.vallerel.common.entity.boss.RedDeathBehaviorRules.Attack;
import com.vallerel.common.entity.boss.RedDeathThreatTracker.Candidate;
import com.vallerel.common.entity.dragon.perception.DragonMemory;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;

/** The Red Death's target choice, remembered combatant, flight and attack rules. */
class RedDeathRulesTest {
    /**
     * Two fixed, distinct ids; in the target test NEAR gets the second value 0.0 and FAR gets
     * 32.0.
     */
    private static final UUID NEAR = new UUID(0L, 1L);
    private static final UUID FAR = new UUID(0L, 2L);

    /**
     * Compares vectors by the length of their difference within 1e-9, and builds the failure text
     * from the actual vector only when the check fails.
     */
    private static void assertVector(double x, double y, double z, class_243 actual) {
        assertEquals(0.0, actual.method_1020(new class_243(x, y, z)).method_1033(), 1.0E-9, actual::toString);
    }

    @Test
    void damageDecaysOverTwoHundredTicksAndTheCurrentTargetKeepsATwelvePercentEdge() {
        RedDeathThreatTracker tracker = new RedDeathThreatTracker();
        // 10 damage dealt at tick 100 weighs 5 a hundred ticks later, half of 10 at half of the
        // 200-tick span; a query at tick 99, before the hit, counts nothing.
        tracker.recordDamage(FAR, 10.0, 100L);
        assertEquals(5.0, tracker.recentDamage(FAR, 200L), 1.0E-9);
        assertEquals(0.0, tracker.recentDamage(FAR, 99L));
        // The second hit adds to the decayed first: 5 + 10 = 15 at tick 200.
        tracker.recordDamage(FAR, 10.0, 200L);
        assertEquals(15.0, tracker.recentDamage(FAR, 200L), 1.0E-9);
        // A NaN amount leaves NEAR's total at 0 instead of carrying NaN into its score.
        tracker.recordDamage(NEAR, Double.NaN, 200L);
        assertEquals(0.0, tracker.recentDamage(NEAR, 200L));
        List<Candidate> visible = List.of(new Candidate(FAR, 32.0), new Candidate(NEAR, 0.0));
        // FAR scores 1 + 15 / 4; NEAR scores 2.
        assertEquals(FAR, tracker.select(visible, null, 200L, false));
        // At tick 400 FAR's damage is forgotten: NEAR's 2 beats FAR's 1 * 1.12, unless an attack is committed.
        assertEquals(NEAR, tracker.select(visible, FAR, 400L, false));
        // A committed attack keeps FAR even though FAR's 1.12 is below NEAR's 2.
        assertEquals(FAR, tracker.select(visible, FAR, 400L, true));
        // With nobody visible the result is null; commitment does not bring FAR back.
        assertNull(tracker.select(List.of(), FAR, 400L, true));
    }

    @Test
    void theRememberedCombatantIsReadOnlyInItsDimensionWithinFourHundredEightyTicks() {
        class_2487 tag = new class_2487();
        // The actor is saved with tick-1000 values in the overworld; the reads below probe the
        // time window and the dimension around that tick.
        RedDeathEncounterMemory.save(tag, new DragonMemory.Actor(NEAR, 7, "minecraft:player", new class_243(1.5, 70.0, -3.0),
                1000L, 1000L, 0L, DragonMemory.Sense.STRUCK, true), "minecraft:overworld");
        RedDeathEncounterMemory.Remembered remembered = RedDeathEncounterMemory.read(tag, "minecraft:overworld", 1480L).orElseThrow();
        assertEquals(NEAR, remembered.id());
        assertVector(1.5, 70.0, -3.0, remembered.position());
        // 1480 is exactly 480 ticks after 1000 and still reads; 1481 is one tick past the window
        // and 999 comes before the save, so both read as empty.
        assertTrue(RedDeathEncounterMemory.read(tag, "minecraft:overworld", 1481L).isEmpty());
        assertTrue(RedDeathEncounterMemory.read(tag, "minecraft:overworld", 999L).isEmpty());
        assertTrue(RedDeathEncounterMemory.read(tag, "minecraft:the_nether", 1200L).isEmpty());
        // A tag that nothing was saved into reads as empty rather than throwing.
        assertTrue(RedDeathEncounterMemory.read(new class_2487(), "minecraft:overworld", 1200L).isEmpty());
    }

    @Test
    void flightSlowsInSharpTurnsAndNearWaypoints() {
        // With 0.0 and 10.0 the target speed is 1.8; adding a third value of 1.5 is rejected.
        assertEquals(1.8, RedDeathFlightRules.approachTargetSpeed(0.0, 10.0), 1.0E-9);
        assertThrows(IllegalArgumentException.class, () -> RedDeathFlightRules.approachTargetSpeed(0.0, 10.0, 1.5));
        assertEquals(1.0, RedDeathFlightRules.turningSpeedFactor(Math.toRadians(25.0)));
        // 0.56 is halfway between the unslowed 1.0 seen at 25 degrees and the 0.12 reached at a
        // half turn; a negative angle is rejected.
        assertEquals(0.56, RedDeathFlightRules.turningSpeedFactor(Math.toRadians(87.5)), 1.0E-9);
        assertEquals(0.12, RedDeathFlightRules.turningSpeedFactor(Math.PI));
        assertEquals(0.3736, RedDeathFlightRules.turningVelocityResponse(Math.PI), 1.0E-9);
        assertThrows(IllegalArgumentException.class, () -> RedDeathFlightRules.turningSpeedFactor(-0.1));
        // Facing is refreshed only strictly above 42.0: 42.0 gives false and 42.1 gives true.
        assertFalse(RedDeathFlightRules.shouldUpdateTargetFacing(42.0));
        assertTrue(RedDeathFlightRules.shouldUpdateTargetFacing(42.1));
        // At 12 the arrival factor is 0.59; by 30 it has reached the full 1.0.
        assertEquals(0.59, RedDeathFlightRules.arrivalSpeedFactor(12.0), 1.0E-9);
        assertEquals(1.0, RedDeathFlightRules.arrivalSpeedFactor(30.0));
        // Compared without tolerance, so the unboosted speed must be exactly the product of the
        // two constants.
        assertEquals(RedDeathFlightRules.BASE_FLIGHT_SPEED_ATTRIBUTE * RedDeathFlightRules.UNBOOSTED_CRUISE_MODIFIER,
                RedDeathFlightRules.unboostedTargetSpeed());
    }

    @Test
    void attacksAlternateWhenBothAreReadyAndRangedAttacksNeedSightRangeAndSettling() {
        // In these cases the first flag readies fire and the second readies the bite. With both
        // ready the previous attack decides: after FIRE comes BITE, and with NONE fire goes first.
        // A BITE repeats when only the bite is ready.
        assertEquals(Attack.BITE, RedDeathBehaviorRules.chooseAttack(true, true, Attack.FIRE));
        assertEquals(Attack.FIRE, RedDeathBehaviorRules.chooseAttack(true, true, Attack.NONE));
        assertEquals(Attack.BITE, RedDeathBehaviorRules.chooseAttack(false, true, Attack.BITE));
        assertEquals(Attack.NONE, RedDeathBehaviorRules.chooseAttack(false, false, Attack.FIRE));
        // A null previous attack is rejected rather than treated as NONE.
        assertThrows(IllegalArgumentException.class, () -> RedDeathBehaviorRules.chooseAttack(true, true, null));
        // The passing call has the second value equal to the third, 40 of 40, and 48 at the top of
        // the 16 to 48 pair; one tick short (39), a reversed pair or a false last flag each fail.
        assertTrue(RedDeathBehaviorRules.canStartRangedAttack(0, 40, 40, 48.0, 16.0, 48.0, true));
        assertFalse(RedDeathBehaviorRules.canStartRangedAttack(0, 39, 40, 48.0, 16.0, 48.0, true));
        assertFalse(RedDeathBehaviorRules.canStartRangedAttack(0, 40, 40, 30.0, 48.0, 16.0, true));
        assertFalse(RedDeathBehaviorRules.canStartRangedAttack(0, 40, 40, 30.0, 16.0, 48.0, false));
        // The 3-4-5 point lies exactly on the radius and counts as inside; a NaN coordinate is
        // outside.
        assertTrue(RedDeathBehaviorRules.isInsideHorizontalRadius(3.0, 4.0, 0.0, 0.0, 5.0));
        assertFalse(RedDeathBehaviorRules.isInsideHorizontalRadius(Double.NaN, 0.0, 0.0, 0.0, 5.0));
        // A negative first tick means no start was recorded. A current tick before the start (99
        // after 100) also fails, exactly 200 elapsed of 200 passes, and a negative length is
        // rejected.
        assertFalse(RedDeathBehaviorRules.inactivityElapsed(-1L, 500L, 0));
        assertFalse(RedDeathBehaviorRules.inactivityElapsed(100L, 99L, 0));
        assertTrue(RedDeathBehaviorRules.inactivityElapsed(100L, 300L, 200));
        assertThrows(IllegalArgumentException.class, () -> RedDeathBehaviorRules.inactivityElapsed(0L, 1L, -1));
    }

    @Test
    void pursuitGeometryCapsLeadsRadiiAndSteps() {
        // The first vector times 10 is capped at length 5: 2 × 10 = 20 shrinks to 5, while 0.1 ×
        // 10 = 1 stays. A negative scale is rejected.
        assertVector(5.0, 0.0, 0.0, RedDeathCombatRules.clampedLead(new class_243(2.0, 0.0, 0.0), 10.0, 5.0));
        assertVector(1.0, 0.0, 0.0, RedDeathCombatRules.clampedLead(new class_243(0.1, 0.0, 0.0), 10.0, 5.0));
        assertThrows(IllegalArgumentException.class, () -> RedDeathCombatRules.clampedLead(class_243.field_1353, -1.0, 5.0));
        // Only the horizontal part is clamped: X of 10 becomes 5 around the origin while Y stays
        // 7.
        assertVector(5.0, 7.0, 0.0, RedDeathCombatRules.clampHorizontalRadius(new class_243(10.0, 7.0, 0.0), class_243.field_1353, 5.0));
        // The horizontal part (6, 8) has length 10, twice the limit of 5, so the whole step is
        // halved, Y included: (3, 4, 4).
        assertVector(3.0, 4.0, 4.0, RedDeathCombatRules.limitHorizontalStep(class_243.field_1353, new class_243(6.0, 8.0, 8.0), 5.0));
        class_243 forward = new class_243(1.0, 0.0, 0.0);
        class_243 target = new class_243(10.0, 10.0, 0.0);
        // Target (10, 10, 0) lies 45 degrees off +X, inside a 50-degree cone and outside a
        // 40-degree one.
        assertTrue(RedDeathCombatRules.mouthFacesTarget(class_243.field_1353, forward, target, Math.toRadians(50.0)));
        assertFalse(RedDeathCombatRules.mouthFacesTarget(class_243.field_1353, forward, target, Math.toRadians(40.0)));
        // A target at the mouth itself counts as faced even with a zero cone; a zero forward
        // vector faces nothing, even with a half-turn cone.
        assertTrue(RedDeathCombatRules.mouthFacesTarget(class_243.field_1353, forward, class_243.field_1353, 0.0));
        assertFalse(RedDeathCombatRules.mouthFacesTarget(class_243.field_1353, class_243.field_1353, target, Math.PI));
    }

    @Test
    void anActionAnimationRestartsOnlyWhenItsRouteChanges() {
        // WAKE routes to ROAR, so a ROAR phase after it keeps the running animation, while a phase
        // on another route restarts it.
        assertEquals(Route.ROAR, RedDeathActionAnimationRules.route(Phase.WAKE));
        assertFalse(RedDeathActionAnimationRules.transition(Route.ROAR, Phase.ROAR).resetCurrentAnimation());
        assertTrue(RedDeathActionAnimationRules.transition(Route.ROAR, Phase.FIRE_WINDUP).resetCurrentAnimation());
        // Moving from BREATH to NEUTRAL does not restart the animation; a null phase throws.
        assertFalse(RedDeathActionAnimationRules.transition(Route.BREATH, Phase.NEUTRAL).resetCurrentAnimation());
        assertThrows(NullPointerException.class, () -> RedDeathActionAnimationRules.route(null));
    }
}
