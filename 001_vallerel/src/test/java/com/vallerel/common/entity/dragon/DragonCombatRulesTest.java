/*
 * Checks dragon combat rules and small stateful trackers for three species against hand-worked
 * numbers. For the Night Fury it covers the bite, hunt, ground movement, head pitch, flight speed
 * and pitch, plasma splash, combat roll and steering. For the Deadly Nadder it covers shot order,
 * lead and fire-run geometry, skirmish bands, encounter progress, weapon retry and fire hold; for
 * the Gronckle, artillery falloff, target filters and activity ownership. Stateful objects take
 * explicit tick numbers, so each test fixes the order of its begin, tick, pause, emit and refresh
 * calls.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.DeadlyNadderRules.RangedAttack;
import com.vallerel.common.entity.dragon.DeadlyNadderRules.RangedShot;
import com.vallerel.common.entity.dragon.DeadlyNadderRules.SkirmishIntent;
import com.vallerel.common.entity.dragon.DeadlyNadderRules.Vec;
import com.vallerel.common.entity.dragon.NightFuryBehaviorRules.GroundMovement;
import com.vallerel.common.entity.projectile.NightFuryPlasmaRules;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Dragons fight autonomously with species weapons. */
class DragonCombatRulesTest {
    /**
     * Two fixed, distinct ids; B is used wherever a second target or rider must differ from A.
     */
    private static final UUID A = new UUID(0L, 1L);
    private static final UUID B = new UUID(0L, 2L);

    // --- Night Fury ---

    @Test
    void closeBiteUsesPursuitRangeOrFinisherForPreyAndShortRangeOtherwise() {
        // 18 is inside the prey range whatever the third value; at 30 only the finisher applies,
        // with a third value of 0.70 or less.
        assertTrue(NightFuryBehaviorRules.shouldUseCloseBite(true, 18.0, 1.0));
        assertTrue(NightFuryBehaviorRules.shouldUseCloseBite(true, 30.0, 0.70));
        assertFalse(NightFuryBehaviorRules.shouldUseCloseBite(true, 30.0, 0.71));
        // Without prey the reach is 3.5 inclusive and 3.6 is too far; a negative distance is
        // rejected.
        assertTrue(NightFuryBehaviorRules.shouldUseCloseBite(false, 3.5, 0.1));
        assertFalse(NightFuryBehaviorRules.shouldUseCloseBite(false, 3.6, 0.1));
        assertThrows(IllegalArgumentException.class, () -> NightFuryBehaviorRules.shouldUseCloseBite(true, -1.0, 1.0));
    }

    @Test
    void aerialAttackTimingDependsOnTargetKind() {
        // With the first flag false, setting the second adds 10 ticks to the initial delay (8 to
        // 18) and 20 to the cooldown (34 to 54).
        assertEquals(4, NightFuryBehaviorRules.aerialInitialDelayTicks(true, true));
        assertEquals(18, NightFuryBehaviorRules.aerialInitialDelayTicks(false, true));
        assertEquals(8, NightFuryBehaviorRules.aerialInitialDelayTicks(false, false));
        assertEquals(14, NightFuryBehaviorRules.aerialCooldownTicks(true, false));
        assertEquals(54, NightFuryBehaviorRules.aerialCooldownTicks(false, true));
        assertEquals(34, NightFuryBehaviorRules.aerialCooldownTicks(false, false));
    }

    @Test
    void wildHuntNeedsEveryConditionAndPreyMustBeUnprotected() {
        // The calls differ only in the fifth flag: true there blocks both the hunt and the prey,
        // so it must stay false while the other flags hold.
        assertTrue(NightFuryBehaviorRules.canStartWildHunt(true, true, false, false, false, true, true));
        assertFalse(NightFuryBehaviorRules.canStartWildHunt(true, true, false, false, true, true, true));
        assertTrue(NightFuryBehaviorRules.isEligibleWildPrey(true, true, false, false, false, true, true));
        assertFalse(NightFuryBehaviorRules.isEligibleWildPrey(true, true, false, false, true, true, true));
    }

    @Test
    void groundEncounterHoldsWithin24BlocksAndRejectsNegativeDistance() {
        // 24 blocks is inclusive and 24.01 is not; with the first flag false the distance is
        // ignored; a negative distance is rejected.
        assertTrue(NightFuryBehaviorRules.shouldHoldGroundEncounter(true, 24.0));
        assertFalse(NightFuryBehaviorRules.shouldHoldGroundEncounter(true, 24.01));
        assertFalse(NightFuryBehaviorRules.shouldHoldGroundEncounter(false, 1.0));
        assertThrows(IllegalArgumentException.class,
                () -> NightFuryBehaviorRules.shouldHoldGroundEncounter(true, -0.5));
    }

    @Test
    void encounterBodyTurnsInSmallStepsOnlyOutsideTheHeadConeAndWraps() {
        // 58 degrees off stays inside the head's cone, so the body holds; 100 degrees either way
        // moves the body one 2.5-degree step, not the whole gap.
        assertEquals(0.0f, NightFuryBehaviorRules.correctedEncounterBodyYaw(0.0f, 58.0f));
        assertEquals(2.5f, NightFuryBehaviorRules.correctedEncounterBodyYaw(0.0f, 100.0f));
        assertEquals(-2.5f, NightFuryBehaviorRules.correctedEncounterBodyYaw(0.0f, -100.0f));
        // 179 toward -100 is +81 the short way; 181.5 wraps to -178.5.
        assertEquals(-178.5f, NightFuryBehaviorRules.correctedEncounterBodyYaw(179.0f, -100.0f), 1.0E-4f);
    }

    @Test
    void groundRunNeedsTheRunRollAndALongRoute() {
        // Only roll 0 with a route of at least 18 runs; 17.9, a NaN route or roll 1 walks.
        assertEquals(GroundMovement.RUN, NightFuryBehaviorRules.groundMovement(0, 18.0));
        assertEquals(GroundMovement.WALK, NightFuryBehaviorRules.groundMovement(0, 17.9));
        assertEquals(GroundMovement.WALK, NightFuryBehaviorRules.groundMovement(0, Double.NaN));
        assertEquals(GroundMovement.WALK, NightFuryBehaviorRules.groundMovement(1, 50.0));
        // RUN moves at 0.92. The one-argument form rejects a roll of 5, and 1200 is the largest
        // accepted activity input, giving 2400.
        assertEquals(0.92, NightFuryBehaviorRules.groundMovementSpeed(GroundMovement.RUN));
        assertThrows(IllegalArgumentException.class, () -> NightFuryBehaviorRules.groundMovement(5));
        assertEquals(2400, NightFuryBehaviorRules.groundActivityTicks(1200));
        assertThrows(IllegalArgumentException.class, () -> NightFuryBehaviorRules.groundActivityTicks(1201));
    }

    @Test
    void usefulGroundRouteNeedsTenBlocksAndTheAnchorSideWhenAsked() {
        // The first value is the squared route length: 100 is ten blocks and 99.9 falls just
        // short. When the side is asked for, 0.2 fails and 0.25 passes; otherwise even -1 passes.
        assertTrue(NightFuryBehaviorRules.usefulGroundRoute(100.0, -1.0, false));
        assertFalse(NightFuryBehaviorRules.usefulGroundRoute(99.9, 1.0, false));
        assertFalse(NightFuryBehaviorRules.usefulGroundRoute(100.0, 0.2, true));
        assertTrue(NightFuryBehaviorRules.usefulGroundRoute(100.0, 0.25, true));
    }

    @Test
    void riderPlasmaPitchIsNegatedAndCompensatesForcedHorizontalBody() {
        // With all three flags, the 20 pitch and the 5 body value add and are negated to -25.
        // Without the third flag only the 20 is negated, and with the second flag false the 5
        // comes back unchanged. NaN is rejected.
        assertEquals(-25.0f, NightFuryBehaviorRules.proceduralHeadPitchDegrees(true, true, true, 20.0f, 5.0f));
        assertEquals(-20.0f, NightFuryBehaviorRules.proceduralHeadPitchDegrees(true, true, false, 20.0f, 5.0f));
        assertEquals(5.0f, NightFuryBehaviorRules.proceduralHeadPitchDegrees(true, false, true, 20.0f, 5.0f));
        assertThrows(IllegalArgumentException.class,
                () -> NightFuryBehaviorRules.proceduralHeadPitchDegrees(true, true, true, Float.NaN, 0.0f));
    }

    @Test
    void ownerTeleportStartsAt36Blocks() {
        // The argument is a squared distance: 36² = 1296 teleports and 1295.9 does not.
        assertTrue(NightFuryBehaviorRules.shouldTeleportToOwner(1296.0));
        assertFalse(NightFuryBehaviorRules.shouldTeleportToOwner(1295.9));
    }

    @Test
    void directFlightSlowsNearTheTargetAndScalesWithFlyingSpeed() {
        // Far out, the target is 62 percent of the 2.4 flying speed, 1.488; at 5 blocks it is held
        // to 1.1. A negative speed is rejected.
        assertEquals(2.4 * 0.62, NightFuryFlightRules.directFlightTargetSpeed(2.4, 100.0), 1.0E-9);
        assertEquals(1.1, NightFuryFlightRules.directFlightTargetSpeed(2.4, 5.0), 1.0E-9);
        assertEquals(4.0, NightFuryFlightRules.effectiveAiFlightMoveModifier(2.0, 3.3), 1.0E-9);
        assertThrows(IllegalArgumentException.class, () -> NightFuryFlightRules.directFlightTargetSpeed(-1.0, 5.0));
    }

    @Test
    void flightPitchFollowsMotionWithinClimbAndDiveLimits() {
        // Downward motion gives positive pitch: 1 across and 1 down is 45. Ten down would be
        // steeper but stops at 58, one up would be -45 but stops at -32, and no motion gives 0.
        assertEquals(45.0f, NightFuryFlightRules.flightPitchDegrees(1.0, -1.0), 1.0E-4f);
        assertEquals(58.0f, NightFuryFlightRules.flightPitchDegrees(1.0, -10.0));
        assertEquals(-32.0f, NightFuryFlightRules.flightPitchDegrees(1.0, 1.0));
        assertEquals(0.0f, NightFuryFlightRules.flightPitchDegrees(0.0, 0.0));
    }

    @Test
    void plasmaSplashFallsOffLinearlyToTheEdgeFloor() {
        // Damage falls linearly from 18 at the centre to the floor of 4 at 5.5, so halfway, at
        // 2.75, gives (18 + 4) / 2 = 11. Beyond 5.5 it is 0, a negative distance gets the full
        // centre, and NaN gets 0.
        assertEquals(11.0f, NightFuryPlasmaRules.splashDamageAtDistance(18.0f, 2.75), 1.0E-5f);
        assertEquals(4.0f, NightFuryPlasmaRules.splashDamageAtDistance(18.0f, 5.5), 1.0E-5f);
        assertEquals(0.0f, NightFuryPlasmaRules.splashDamageAtDistance(18.0f, 5.51));
        assertEquals(18.0f, NightFuryPlasmaRules.splashDamageAtDistance(18.0f, -1.0), 1.0E-5f);
        // A weak centre caps the edge floor, so damage never rises with distance.
        assertEquals(3.0f, NightFuryPlasmaRules.splashDamageAtDistance(3.0f, 2.75, 5.5, 4.0f), 1.0E-5f);
        assertEquals(0.0f, NightFuryPlasmaRules.splashDamageAtDistance(18.0f, Double.NaN));
    }

    @Test
    void combatRollLastsThreeHalfTurnsAndShiftsSidewaysAtMidRoll() {
        // 3 pi / toRadians(9.5) = 540 / 9.5 = 56.84 -> 57 ticks.
        assertEquals(57, NightFuryCombatRoll.duration(DragonFlightProfile.nightFury(1.0, 2.2, 1.55)));
        // A RIGHT roll a quarter of the way through has turned 45 degrees; direction 0 does not
        // turn at all.
        assertEquals(45.0f, NightFuryCombatRoll.rotationDegrees(DragonBarrelRollRules.RIGHT, 0.25f), 1.0E-4f);
        assertEquals(0.0f, NightFuryCombatRoll.rotationDegrees(0, 0.5f));
        // At mid roll, with 0.0 as the first value, a LEFT roll is shifted 0.65 toward -X with no
        // Y or Z part.
        FlightVector offset = NightFuryCombatRoll.offset(0.0, DragonBarrelRollRules.LEFT, 0.5f);
        assertEquals(-0.65, offset.x(), 1.0E-9);
        assertEquals(0.0, offset.y(), 1.0E-9);
        assertEquals(0.0, offset.z(), 1.0E-9);
    }

    @Test
    void steeringTurnsByAtMostSixDegreesOrNineInNightFuryCombat() {
        // Heading +Z at speed 1 (0.91 after drag); target 90 degrees away along +X.
        NightFuryAutonomousSteering.Velocity plain = NightFuryAutonomousSteering.steer(
                0.0, 0.0, 0.91, 50.0, 0.0, 0.0, 0.0, 1.0, false, false, false);
        // Speed falls by the 0.10 step toward the 0.75 floor; heading 90 -> 84 degrees.
        assertEquals(0.9 * Math.cos(Math.toRadians(84.0)), plain.x(), 1.0E-9);
        assertEquals(0.0, plain.y(), 1.0E-9);
        assertEquals(0.9 * Math.sin(Math.toRadians(84.0)), plain.z(), 1.0E-9);
        // Setting the last two flags widens the turn to 9 degrees, 90 -> 81, at the same 0.9
        // speed.
        NightFuryAutonomousSteering.Velocity combat = NightFuryAutonomousSteering.steer(
                0.0, 0.0, 0.91, 50.0, 0.0, 0.0, 0.0, 1.0, false, true, true);
        assertEquals(0.9 * Math.cos(Math.toRadians(81.0)), combat.x(), 1.0E-9);
        assertEquals(0.9 * Math.sin(Math.toRadians(81.0)), combat.z(), 1.0E-9);
    }

    @Test
    void motionHeadingTakesTheShortWayAndIgnoresSlowDrift() {
        // Motion along +X moves heading 0 by one 6-degree step toward it, or 9 with the last flag,
        // instead of jumping there.
        assertEquals(-6.0f, NightFuryAutonomousSteering.motionHeading(0.0f, 1.0, 0.0, false, false), 1.0E-4f);
        assertEquals(-9.0f, NightFuryAutonomousSteering.motionHeading(0.0f, 1.0, 0.0, false, true), 1.0E-4f);
        // Motion at 100 degrees in X-Z maps to heading 10, which is 20 degrees ahead of 350 across
        // the wrap; one 6-degree step gives 356 instead of turning the long way.
        double toward10 = Math.toRadians(100.0);
        assertEquals(356.0f, NightFuryAutonomousSteering.motionHeading(
                350.0f, Math.cos(toward10), Math.sin(toward10), false, false), 1.0E-3f);
        // A speed of 0.03 counts as drift and leaves the heading at 30; the fourth flag also holds
        // it there.
        assertEquals(30.0f, NightFuryAutonomousSteering.motionHeading(30.0f, 0.03, 0.0, false, false));
        assertEquals(30.0f, NightFuryAutonomousSteering.motionHeading(30.0f, 1.0, 0.0, true, false));
    }

    @Test
    void closeCornerCapsSpeedToTheTurnBudget() {
        double sixDegrees = Math.toRadians(6.0);
        // A close corner cuts speed to second value × turn budget × 0.75: 4 × 0.1047 × 0.75 ≈
        // 0.314.
        assertEquals(4.0 * sixDegrees * 0.75, NightFuryAutonomousSteering.cornerTurnSpeed(
                1.0, 4.0, 0.0, Math.toRadians(90.0), 0.0, sixDegrees), 1.0E-9);
        // At 10 the same product would be about 0.785, yet 1.0 is kept, so the cap applies only to
        // closer corners.
        assertEquals(1.0, NightFuryAutonomousSteering.cornerTurnSpeed(
                1.0, 10.0, 0.0, Math.toRadians(90.0), 0.0, sixDegrees), 1.0E-9);
    }

    @Test
    void verticalEscapeLimitsTheCorrectionAndCruiseIsCappedNearby() {
        // Asked for 2.0 from rest, vertical speed rises by at most 0.18. From 0.091 toward 0.2 the
        // 0.109 gap fits inside one step, so 0.2 is reached. A negative fourth value is rejected.
        NightFuryAutonomousSteering.Velocity escape = NightFuryAutonomousSteering.verticalEscape(0.0, 0.0, 0.0, 2.0);
        assertEquals(0.18, escape.y(), 1.0E-9);
        assertEquals(0.2, NightFuryAutonomousSteering.verticalEscape(0.0, 0.091, 0.0, 0.2).y(), 1.0E-9);
        assertThrows(IllegalArgumentException.class,
                () -> NightFuryAutonomousSteering.verticalEscape(0.0, 0.0, 0.0, -0.1));
        // Far away, cruise keeps the 1.55 base; at 5 blocks it is capped at 1.1, the same near cap
        // as direct flight.
        assertEquals(1.55, NightFuryAutonomousSteering.cruiseTargetSpeed(1.55, 1.85, 1.0, 1.0, 100.0), 1.0E-9);
        assertEquals(1.1, NightFuryAutonomousSteering.cruiseTargetSpeed(1.55, 1.85, 1.0, 1.0, 5.0), 1.0E-9);
        assertEquals(68.3, NightFuryAutonomousSteering.roamingApproachY(100.0, 64.0, 10.0), 1.0E-9);
        assertEquals(64.8, NightFuryAutonomousSteering.roamingApproachY(60.0, 64.0, 10.0), 1.0E-9);
    }

    // --- Deadly Nadder ---

    @Test
    void wildNadderBreathesFireEveryThirdShot() {
        // By sequence number, every third shot breathes fire: 3 fires, while 4 and -1 launch
        // spines.
        assertEquals(RangedAttack.FIRE_BREATH, DeadlyNadderRules.autonomousRangedAttack(3));
        assertEquals(RangedAttack.TAIL_SPINES, DeadlyNadderRules.autonomousRangedAttack(4));
        assertEquals(RangedAttack.TAIL_SPINES, DeadlyNadderRules.autonomousRangedAttack(-1));
        // The next shot increments the sequence and picks attack and speed: after 2 comes shot 3,
        // fire at 2.15; after 0 comes shot 1, spines at 2.55. The flag forces fire.
        assertEquals(new RangedShot(3, RangedAttack.FIRE_BREATH, 2.15), DeadlyNadderRules.nextRangedShot(2, false));
        assertEquals(new RangedShot(1, RangedAttack.TAIL_SPINES, 2.55), DeadlyNadderRules.nextRangedShot(0, false));
        assertEquals(RangedAttack.FIRE_BREATH, DeadlyNadderRules.nextRangedShot(0, true).attack());
        // At Integer.MAX_VALUE the sequence restarts at 1 instead of overflowing; a negative
        // sequence is rejected.
        assertEquals(1, DeadlyNadderRules.nextRangedShot(Integer.MAX_VALUE, false).sequence());
        assertThrows(IllegalArgumentException.class, () -> DeadlyNadderRules.nextRangedShot(-1, false));
    }

    @Test
    void fireNeedsTwoSpineVolleysAndEffectiveFire() {
        // With the middle flag true, fire is ruled out even on shot 3 or after two volleys. With
        // it false, fire follows two spine volleys but not one.
        assertEquals(RangedAttack.TAIL_SPINES, DeadlyNadderRules.nextAutonomousRangedShot(2, true).attack());
        assertEquals(RangedAttack.FIRE_BREATH, DeadlyNadderRules.nextAutonomousRangedShot(0, false, 2).attack());
        assertEquals(RangedAttack.TAIL_SPINES, DeadlyNadderRules.nextAutonomousRangedShot(0, false, 1).attack());
        assertEquals(RangedAttack.TAIL_SPINES, DeadlyNadderRules.nextAutonomousRangedShot(0, true, 2).attack());
        // Spine volleys count up to 2 and stay there (5 gives 2); a negative count restarts from 0
        // and adds 1; a fire release clears the count.
        assertEquals(2, DeadlyNadderRules.spineVolleysAfterRelease(5, RangedAttack.TAIL_SPINES));
        assertEquals(1, DeadlyNadderRules.spineVolleysAfterRelease(-3, RangedAttack.TAIL_SPINES));
        assertEquals(0, DeadlyNadderRules.spineVolleysAfterRelease(2, RangedAttack.FIRE_BREATH));
    }

    @Test
    void leadTicksAreClampedBetweenOneAndAHalfAndEight() {
        // Lead ticks are distance over projectile speed, 10 / 2.15 ≈ 4.65, clamped to 1.5..8: 30 /
        // 2.15 ≈ 13.95 becomes 8, and 0 becomes 1.5. Zero speed is rejected.
        assertEquals(10.0 / 2.15, DeadlyNadderRules.targetLeadTicks(10.0, 2.15), 1.0E-9);
        assertEquals(8.0, DeadlyNadderRules.targetLeadTicks(30.0, 2.15));
        assertEquals(1.5, DeadlyNadderRules.targetLeadTicks(0.0, 2.15));
        // Velocity (1, 0, -1) over the capped 8 ticks moves the aim 8 blocks on X and Z. The
        // six-value form leads by four ticks: 1 + 1 × 4 = 5.
        assertEquals(new Vec(8.0, 0.0, -8.0), DeadlyNadderRules.leadTarget(0, 0, 0, 1, 0, -1, 30.0, 2.15));
        assertEquals(new Vec(5.0, 2.0, 3.0), DeadlyNadderRules.leadTarget(1, 2, 3, 1, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> DeadlyNadderRules.targetLeadTicks(10.0, 0.0));
    }

    @Test
    void fireRunRunsParallelToTheAimRayAtLeast24Blocks() {
        Vec origin = new Vec(0, 0, 0);
        // An aim of length 6 from the origin is stretched to the 24-block minimum along it. An aim
        // of length 20 from (1, 2, 3) gives a 32-block run, ending at Z 35. A zero aim returns the
        // same start object.
        assertEquals(new Vec(24, 0, 0), DeadlyNadderRules.fireRunDestination(origin, origin, new Vec(6, 0, 0)));
        assertEquals(new Vec(1, 2, 35), DeadlyNadderRules.fireRunDestination(new Vec(1, 2, 3), origin, new Vec(0, 0, 20)));
        Vec start = new Vec(5, 5, 5);
        assertSame(start, DeadlyNadderRules.fireRunDestination(start, origin, origin));
    }

    @Test
    void skirmishBandsAndGroundFightChoice() {
        // Below 9 the Nadder retreats, from 9 to 30 inclusive it orbits, and above 30 it closes
        // in; a negative distance is rejected.
        assertEquals(SkirmishIntent.RETREAT, DeadlyNadderRules.skirmishIntent(8.9));
        assertEquals(SkirmishIntent.ORBIT, DeadlyNadderRules.skirmishIntent(9.0));
        assertEquals(SkirmishIntent.ORBIT, DeadlyNadderRules.skirmishIntent(30.0));
        assertEquals(SkirmishIntent.CLOSE, DeadlyNadderRules.skirmishIntent(30.1));
        assertThrows(IllegalArgumentException.class, () -> DeadlyNadderRules.skirmishIntent(-1.0));
        // With the fourth flag false, distance and height do not matter. With it true both limits
        // are inclusive: 24 passes and 24.1 fails, -5 passes and 5.1 fails. The call with the
        // first flag false is refused.
        assertTrue(DeadlyNadderRules.shouldFightFromGround(true, 80.0, 40.0, false));
        assertTrue(DeadlyNadderRules.shouldFightFromGround(true, 24.0, -5.0, true));
        assertFalse(DeadlyNadderRules.shouldFightFromGround(true, 24.1, 0.0, true));
        assertFalse(DeadlyNadderRules.shouldFightFromGround(true, 10.0, 5.1, true));
        assertFalse(DeadlyNadderRules.shouldFightFromGround(false, 0.0, 0.0, false));
        assertEquals(-1, DeadlyNadderRules.orbitDirection(2));
        assertEquals(1, DeadlyNadderRules.orbitDirection(-3));
    }

    @Test
    void walkAnimationSpeedScalesWithWidthAndIsClamped() {
        // 0.1 at width 1.5 gives 0.8. 0.25 gives 1.6, not the 2.0 that 2.5 times as much would
        // give, so 1.6 is the cap. A negative speed or zero width gives 0.
        assertEquals(0.8, DeadlyNadderRules.walkAnimationSpeed(0.1, 1.5), 1.0E-9);
        assertEquals(1.6, DeadlyNadderRules.walkAnimationSpeed(0.25, 1.5), 1.0E-9);
        assertEquals(0.0, DeadlyNadderRules.walkAnimationSpeed(-0.1, 1.5));
        assertEquals(0.0, DeadlyNadderRules.walkAnimationSpeed(0.1, 0.0));
    }

    @Test
    void encounterGivesUpAfterMaximumTicksWithoutShotOrFailedLegs() {
        // The limits are 3 ticks without a shot, 2 failed flight legs and 10 ticks of retention.
        DeadlyNadderEncounterProgress progress = new DeadlyNadderEncounterProgress(3, 2, 10);
        progress.begin(A, DragonCommand.FOLLOW, 0L);
        // tick reports giving up from the third tick on, while the count stays at the limit of 3.
        assertFalse(progress.tick());
        assertFalse(progress.tick());
        assertTrue(progress.tick());
        assertTrue(progress.tick());
        assertEquals(3, progress.ticksWithoutShot());
        // The second failed leg reaches the limit of 2.
        assertFalse(progress.recordFailedFlightLeg());
        assertTrue(progress.recordFailedFlightLeg());
        // A safe shot resets both counters, so the next tick counts 1 and reports false.
        progress.recordSafeShot();
        assertFalse(progress.tick());
        assertEquals(0, progress.failedFlightLegs());
    }

    @Test
    void pausedEncounterIsKeptUntilRetentionRunsOut() {
        DeadlyNadderEncounterProgress progress = new DeadlyNadderEncounterProgress(100, 3, 10);
        progress.begin(A, DragonCommand.FOLLOW, 0L);
        progress.tick();
        // Paused at 100 and resumed 9 ticks later, inside the 10-tick retention, the count of 1
        // survives; resumed after exactly 10 ticks, it is cleared.
        progress.pause(DragonCommand.FOLLOW, true, 100L);
        progress.begin(A, DragonCommand.FOLLOW, 109L);
        assertEquals(1, progress.ticksWithoutShot());
        progress.pause(DragonCommand.FOLLOW, true, 200L);
        progress.begin(A, DragonCommand.FOLLOW, 210L);
        assertEquals(0, progress.ticksWithoutShot());
    }

    @Test
    void encounterClearsOnCommandChangeOrAnotherTarget() {
        DeadlyNadderEncounterProgress progress = new DeadlyNadderEncounterProgress(100, 3, 10);
        progress.begin(A, DragonCommand.FOLLOW, 0L);
        progress.tick();
        // Beginning again with SIT instead of FOLLOW clears the count even for the same target.
        progress.begin(A, DragonCommand.SIT, 1L);
        assertEquals(0, progress.ticksWithoutShot());
        progress.tick();
        // Stopping with target B rather than the encounter's A drops the encounter, so tick then
        // throws; a zero first limit is rejected.
        progress.pauseAfterGoalStop(DragonCommand.SIT, B, true, false, 2L);
        assertNull(progress.targetId());
        assertThrows(IllegalStateException.class, progress::tick);
        assertThrows(IllegalArgumentException.class, () -> new DeadlyNadderEncounterProgress(0, 1, 1));
    }

    @Test
    void fireRejectedForHeadReachFallsBackToSpinesOnce() {
        RangedShot fire = new RangedShot(3, RangedAttack.FIRE_BREATH, DeadlyNadderRules.FIRE_SPEED);
        DeadlyNadderWeaponRetry retry = new DeadlyNadderWeaponRetry();
        // A fire shot rejected for head reach earns one spine retry on the same sequence, at the
        // spine speed of 2.55; consuming it uses the retry up.
        retry.rejectedAdmission(A, fire, 7, "fire ray outside head reach");
        assertTrue(retry.availableFor(A, fire));
        assertEquals(new RangedShot(3, RangedAttack.TAIL_SPINES, 2.55), retry.consume(A, fire, false));
        assertFalse(retry.availableFor(A, fire));

        retry.rejectedAdmission(A, fire, 7, "fire ray outside head reach");
        // With the third value true, the original fire shot comes back unchanged. A rejection for
        // another reason, or a mouth rejection of a spine shot, grants no fire retry.
        assertSame(fire, retry.consume(A, fire, true));
        retry.rejectedAdmission(A, fire, 7, "target hidden");
        assertFalse(retry.availableFor(A, fire));
        retry.rejectedMouth(A, new RangedShot(3, RangedAttack.TAIL_SPINES, 2.55), 7);
        assertFalse(retry.availableFor(A, fire));
    }

    @Test
    void rememberedRejectionIsDroppedWhenActionOrSequenceChanges() {
        RangedShot fire = new RangedShot(3, RangedAttack.FIRE_BREATH, DeadlyNadderRules.FIRE_SPEED);
        DeadlyNadderWeaponRetry retry = new DeadlyNadderWeaponRetry();
        retry.rejectedMouth(A, fire, 7);
        // A new context value, 8 instead of 7, drops the remembered rejection; a shot with
        // sequence 4 does not match the one remembered for sequence 3.
        retry.observeContext(A, 8);
        assertFalse(retry.availableFor(A, fire));
        retry.rejectedMouth(A, fire, 7);
        assertFalse(retry.availableFor(A, new RangedShot(4, RangedAttack.FIRE_BREATH, 2.15)));
    }

    @Test
    void autonomousFireBurstsExpireAndRefuseARider() {
        DeadlyNadderFireHold hold = new DeadlyNadderFireHold();
        // An autonomous burst started at 100 is active through 123, which is 24 ticks; a crowd
        // burst at 200 lasts through 211, which is 12 ticks. During that crowd burst a rider is
        // refused.
        hold.beginAutonomous(100L);
        assertTrue(hold.active(123L));
        assertFalse(hold.active(124L));
        hold.beginCrowdBurst(200L);
        assertTrue(hold.active(211L));
        assertFalse(hold.active(212L));
        assertFalse(hold.mounted());
        assertFalse(hold.refreshMounted(A, 201L));
    }

    @Test
    void fireReachGrowsFromTheMouthUpToItsRange() {
        DeadlyNadderFireHold hold = new DeadlyNadderFireHold();
        hold.beginAutonomous(0L);
        // Reach is 0 until emission. From the emitting tick it grows 4.4 per tick, that tick
        // included, so 4.4 × (3 + 1) = 17.6, and by tick 8 it is capped at RANGE. Pausing drops it
        // to 0.
        assertEquals(0.0, hold.reach(0L));
        hold.emit(0L);
        assertEquals(4.4, hold.reach(0L), 1.0E-9);
        assertEquals(17.6, hold.reach(3L), 1.0E-9);
        assertEquals(DeadlyNadderFireHold.RANGE, hold.reach(8L));
        hold.pauseEmission();
        assertEquals(0.0, hold.reach(9L));
        assertEquals(0.0, hold.reach(24L));
    }

    @Test
    void mountedHoldBelongsToOneRiderAndIsCappedWithRecovery() {
        DeadlyNadderFireHold hold = new DeadlyNadderFireHold();
        // A null rider cannot take the hold; the first rider, A, owns it, and B is refused while A
        // holds it.
        assertFalse(hold.refreshMounted(null, 0L));
        assertTrue(hold.refreshMounted(A, 0L));
        assertFalse(hold.refreshMounted(B, 1L));
        assertTrue(hold.ownedBy(A));
        hold.emit(0L);
        // Refreshing every 10 ticks keeps the lease, which lapses 16 ticks after a refresh.
        for (long tick = 10L; tick < 100L; tick += 10L) {
            assertTrue(hold.refreshMounted(A, tick));
        }
        // Burning since tick 0 reaches the 100-tick cap; recovery lasts until tick 130.
        assertFalse(hold.refreshMounted(A, 100L));
        assertFalse(hold.active(100L));
        assertFalse(hold.refreshMounted(A, 129L));
        assertTrue(hold.refreshMounted(A, 130L));
    }

    @Test
    void mountedHoldPressedAgainAfterItsLeaseLapsedStartsAFreshBurn() {
        DeadlyNadderFireHold hold = new DeadlyNadderFireHold();
        assertTrue(hold.refreshMounted(A, 0L));
        hold.emit(0L);
        // The lease lapses at tick 16; pressed again at tick 20, nothing having called stop.
        assertFalse(hold.active(16L));
        // A press after the lapse starts a fresh burn, with reach back at 0 until it emits.
        assertTrue(hold.refreshMounted(A, 20L));
        assertEquals(0.0, hold.reach(20L));
        // The cap counts from the new burn at tick 20, so the hold still runs at tick 100.
        hold.emit(20L);
        // Refreshes 14 ticks apart (34, 48, 62, 76, 90) stay inside the 16-tick lease.
        for (long tick = 34L; tick <= 90L; tick += 14L) {
            assertTrue(hold.refreshMounted(A, tick));
        }
        // Tick 100 is 80 ticks into the burn begun at 20 and 10 ticks after the last refresh, so
        // both the cap and the lease still hold.
        assertTrue(hold.active(100L));
    }

    // --- Gronckle ---

    @Test
    void artilleryImpactFallsOffQuadraticallyToTheEdge() {
        // The damages fit 14 × (1 − 0.72 × (d / 3.75)²): 11.48 at half radius and 3.92 at the
        // edge; horizontal knockback of 1.55 drops 20 percent, to 1.24, at half.
        GronckleArtilleryRules.Impact centre = GronckleArtilleryRules.impact(0.0);
        assertEquals(14.0f, centre.damage(), 1.0E-5f);
        assertEquals(1.55, centre.horizontalKnockback(), 1.0E-9);
        GronckleArtilleryRules.Impact half = GronckleArtilleryRules.impact(1.875);
        assertEquals(11.48f, half.damage(), 1.0E-4f);
        assertEquals(1.24, half.horizontalKnockback(), 1.0E-9);
        assertEquals(0.272, half.verticalKnockback(), 1.0E-9);
        GronckleArtilleryRules.Impact edge = GronckleArtilleryRules.impact(3.75);
        assertEquals(3.92f, edge.damage(), 1.0E-4f);
        // The 3.75 edge still counts and 3.76 does not; a negative distance is rejected.
        assertTrue(edge.active());
        assertFalse(GronckleArtilleryRules.impact(3.76).active());
        assertThrows(IllegalArgumentException.class, () -> GronckleArtilleryRules.impact(-1.0));
    }

    @Test
    void crowdShotNeedsTwoAttackersInItsBand() {
        // The band includes 2.5 and 8.0 and needs two attackers; 2.4 falls outside it even with
        // five.
        assertTrue(GronckleArtilleryRules.prefersCrowdShot(2.5, 2));
        assertTrue(GronckleArtilleryRules.prefersCrowdShot(8.0, 2));
        assertFalse(GronckleArtilleryRules.prefersCrowdShot(2.4, 5));
        assertFalse(GronckleArtilleryRules.prefersCrowdShot(8.0, 1));
    }

    @Test
    void artilleryLeadTimerAndTargetFilter() {
        // Lead is distance over speed, 4.8 / 1.6 = 3, capped at 6 where 12 / 1.6 would give 7.5;
        // zero speed is rejected.
        assertEquals(3.0, GronckleArtilleryRules.targetLeadTicks(4.8, 1.6), 1.0E-9);
        assertEquals(6.0, GronckleArtilleryRules.targetLeadTicks(12.0, 1.6));
        assertThrows(IllegalArgumentException.class, () -> GronckleArtilleryRules.targetLeadTicks(12.0, 0.0));
        // The release counter steps down and stops at 0; a negative value is rejected.
        assertEquals(0, GronckleArtilleryRules.advanceReleaseTicks(1));
        assertEquals(0, GronckleArtilleryRules.advanceReleaseTicks(0));
        assertThrows(IllegalArgumentException.class, () -> GronckleArtilleryRules.advanceReleaseTicks(-1));
        assertTrue(GronckleArtilleryRules.canAffect(true, false, false, false, true));
        // Setting the second flag alone blocks the effect.
        assertFalse(GronckleArtilleryRules.canAffect(true, true, false, false, true));
        assertTrue(GronckleArtilleryRules.canStartMountedAttack(
                true, true, true, true, true, true, false, false, false, false, true, 0, 0));
        // Only the last value differs between the calls: 0 lets the mounted attack start and 1
        // blocks it.
        assertFalse(GronckleArtilleryRules.canStartMountedAttack(
                true, true, true, true, true, true, false, false, false, false, true, 0, 1));
    }

    @Test
    void riderOutranksTamingWhichOutranksAutonomy() {
        // The rider outranks taming even with all three flags set, and taming outranks autonomy;
        // of the two owners checked, only AUTONOMOUS permits autonomous movement.
        assertEquals(GronckleActivityPolicy.Owner.RIDER, GronckleActivityPolicy.owner(true, true, true));
        assertEquals(GronckleActivityPolicy.Owner.TAMING, GronckleActivityPolicy.owner(false, false, true));
        assertEquals(GronckleActivityPolicy.Owner.AUTONOMOUS, GronckleActivityPolicy.owner(false, false, false));
        assertTrue(GronckleActivityPolicy.permitsAutonomousMovement(GronckleActivityPolicy.Owner.AUTONOMOUS));
        assertFalse(GronckleActivityPolicy.permitsAutonomousMovement(GronckleActivityPolicy.Owner.TAMING));
    }
}
