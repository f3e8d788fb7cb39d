/*
 * Exercises the pure rule classes for companion dragons through static calls and one stateful
 * handoff object. The rules cover when a tamed dragon starts, continues and stops following, and
 * which pocket around the owner it aims for. They also cover terrain that counts as an
 * obstruction, ground support for sitting and mounting, and follow-flight steering. The rest
 * covers life-stage gates, the boarding handoff that samples once per tick until it attaches or
 * cancels, and mounted ground input and speed. Most thresholds are pinned by a pair of values just
 * inside and just outside the limit.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.DragonFollowRules.GroundRunIntent;
import com.vallerel.common.entity.dragon.DragonFollowRules.HorizontalOffset;
import com.vallerel.common.entity.dragon.DragonMountedGroundTravelRules.GroundInput;
import com.vallerel.common.entity.dragon.NightFuryBoardingHandoff.Decision;
import com.vallerel.common.entity.dragon.NightFuryBoardingHandoff.Eligibility;
import org.junit.jupiter.api.Test;

/** Following the owner, then saddling, boarding and riding on the ground. */
class DragonCompanionRulesTest {
    /**
     * All six eligibility flags are true; a sample with the last flag false cancels the handoff,
     * as the moving case below shows.
     */
    private static final Eligibility READY = new Eligibility(true, true, true, true, true, true);

    // --- Following ---

    @Test
    void followSlotsAlternateSidesAndWidenInPairs() {
        DragonFollowRules.FollowSlot slot = DragonFollowRules.followSlot(5);
        // Slot 5 widens twice by 1.35 from the base 10.25, giving 12.95, so the radius grows once
        // per pair of slots.
        assertEquals(10.25 + 2 * 1.35, slot.radius(), 1.0E-12);
        assertEquals(-44.0, slot.angleDegrees(), 1.0E-12);
        // A negative index lands on the same slot as 5 rather than failing.
        assertEquals(slot, DragonFollowRules.followSlot(-3));
        // Slot 0 sits at +28 degrees and slot 5 at -44, on the other side of the owner.
        assertEquals(28.0, DragonFollowRules.followSlot(0).angleDegrees(), 1.0E-12);
        // Facing +Z (yaw 0), straight behind is -Z; facing -X (yaw 90) it is +X.
        HorizontalOffset behind = DragonFollowRules.followPocketOffset(0.0F, new DragonFollowRules.FollowSlot(10.0, 0.0));
        assertEquals(0.0, behind.x(), 1.0E-9);
        assertEquals(-10.0, behind.z(), 1.0E-9);
        HorizontalOffset turned = DragonFollowRules.followPocketOffset(90.0F, new DragonFollowRules.FollowSlot(10.0, 0.0));
        assertEquals(10.0, turned.x(), 1.0E-9);
        assertEquals(0.0, turned.z(), 1.0E-9);
        // A zero radius is rejected when the slot is built.
        assertThrows(IllegalArgumentException.class, () -> new DragonFollowRules.FollowSlot(0.0, 10.0));
    }

    @Test
    void followStartsBeyond15BlocksAndRestsWithinARadiusThatDependsOnTheOwner() {
        // Inputs are squared distances: 15.01 squared is about 225.3 and starts following, while
        // exactly 225 (15 blocks) does not, so the test is strictly greater.
        assertTrue(DragonFollowRules.shouldStartFollow(15.01 * 15.01));
        assertFalse(DragonFollowRules.shouldStartFollow(225.0));
        // With 3.0 and true, the three-argument overload starts at a squared distance of only 4,
        // well inside 15 blocks.
        assertTrue(DragonFollowRules.shouldStartFollow(4.0, 3.0, true));
        // With the first flag false the dragon rests up to 14 blocks (196) and not at 197.
        assertTrue(DragonFollowRules.shouldRestNearOwner(false, 196.0, 0.0, false, false, true));
        assertFalse(DragonFollowRules.shouldRestNearOwner(false, 197.0, 0.0, false, false, true));
        // The fourth flag set to true blocks resting even at squared distance 82.
        assertFalse(DragonFollowRules.shouldRestNearOwner(false, 82.0, 0.0, true, false, true));
        // With the first flag true the rest radius reaches 18 blocks (324).
        assertTrue(DragonFollowRules.shouldRestNearOwner(true, 324.0, 0.0, false, false, true));
        // Either the fifth flag true or the last flag false prevents resting, even at one block.
        assertFalse(DragonFollowRules.shouldRestNearOwner(true, 1.0, 0.0, false, true, true));
        assertFalse(DragonFollowRules.shouldRestNearOwner(true, 1.0, 0.0, false, false, false));
        assertTrue(DragonFollowRules.shouldContinueGroundFollow(1.0, true));
        assertFalse(DragonFollowRules.shouldContinueGroundFollow(81.0, false));
    }

    @Test
    void groundRunHoldsTwentyTicksAndExitsBelow15Blocks() {
        // Idle with squared distance 361 (19 blocks), a run begins with a 20-tick hold.
        assertEquals(new GroundRunIntent(true, 20), DragonFollowRules.nextGroundRunIntent(false, 0, false, 361.0));
        // While running, the hold counts down one per call: 20 becomes 19 at 16 blocks, and 1
        // becomes 0 without ending the run.
        assertEquals(new GroundRunIntent(true, 19), DragonFollowRules.nextGroundRunIntent(true, 20, false, 256.0));
        assertEquals(new GroundRunIntent(true, 0), DragonFollowRules.nextGroundRunIntent(true, 1, false, 256.0));
        // Once the hold is spent and the owner is within 14 blocks (196), under the 15-block exit,
        // running stops.
        assertEquals(new GroundRunIntent(false, 0), DragonFollowRules.nextGroundRunIntent(true, 0, false, 196.0));
        // A fresh pursuit walks its first 40 ticks, even behind a sprinting owner.
        assertEquals(new GroundRunIntent(false, 0), DragonFollowRules.nextGroundRunIntent(false, 0, true, 400.0, 39));
        // At exactly 40 ticks of pursuit the run may start behind a sprinting owner; at 39 it may
        // not.
        assertEquals(new GroundRunIntent(true, 20), DragonFollowRules.nextGroundRunIntent(false, 0, true, 400.0, 40));
        // A negative hold counter throws.
        assertThrows(IllegalArgumentException.class, () -> DragonFollowRules.nextGroundRunIntent(false, -1, false, 1.0));
        // At 2.5 blocks (6.25) the modifier is 0, at 10 blocks the walk speed 0.5, and just past
        // 18 blocks the run speed 1.0.
        assertEquals(0.0, DragonFollowRules.groundFollowSpeedModifier(6.25, 0.5, 1.0));
        assertEquals(0.5, DragonFollowRules.groundFollowSpeedModifier(100.0, 0.5, 1.0));
        assertEquals(1.0, DragonFollowRules.groundFollowSpeedModifier(18.01 * 18.01, 0.5, 1.0));
        // The continuous variant with true keeps the walk speed 0.5 at one block, where the plain
        // version gives 0.
        assertEquals(0.5, DragonFollowRules.continuousGroundFollowSpeedModifier(1.0, 0.5, 1.0, true));
        // A run speed below the walk speed is rejected.
        assertThrows(IllegalArgumentException.class, () -> DragonFollowRules.groundFollowSpeedModifier(1.0, 0.5, 0.4));
    }

    @Test
    void onlyRealRidgesCliffsOrCanopyCountAsObstructions() {
        // Within 24 blocks only a major cliff counts.
        assertTrue(DragonFollowRules.isGenuineTerrainObstruction(23.9 * 23.9, 20.0, 8.0, -8.0));
        // Dropping the third argument from 8.0 to 7.9 removes the obstruction within 24 blocks,
        // even with the other values at 20.
        assertFalse(DragonFollowRules.isGenuineTerrainObstruction(23.9 * 23.9, 20.0, 7.9, 20.0));
        // At exactly 24 blocks (576) a second argument of 9 is enough alone; 8.9, 7.9 and 11.9
        // together are not, while -12 in the last place is.
        assertTrue(DragonFollowRules.isGenuineTerrainObstruction(576.0, 9.0, 0.0, 0.0));
        assertFalse(DragonFollowRules.isGenuineTerrainObstruction(576.0, 8.9, 7.9, 11.9));
        assertTrue(DragonFollowRules.isGenuineTerrainObstruction(576.0, 0.0, 0.0, -12.0));
        // The Night Fury variant counts an obstruction at 24 blocks with 3 in its last argument,
        // but not at 23 blocks (529) with 5.
        assertTrue(DragonFollowRules.isGenuineNightFuryTerrainObstruction(576.0, 0.0, 0.0, 0.0, 3));
        assertFalse(DragonFollowRules.isGenuineNightFuryTerrainObstruction(529.0, 0.0, 0.0, 0.0, 5));
        // Feet at 64.7 start the scan at 73: 72, 71 and 70 are canopy, 69 is ground.
        assertEquals(70, DragonFollowRules.groundHeightBelowTreeColumn(80, -64, 64.7, y -> y >= 70));
        // NaN feet height returns the first argument, 80, unchanged.
        assertEquals(80, DragonFollowRules.groundHeightBelowTreeColumn(80, -64, Double.NaN, y -> false));
        // Bounded at 70, the scan also returns 80, even though every block tests true.
        assertEquals(80, DragonFollowRules.groundHeightBelowTreeColumn(80, 70, 64.7, y -> true));
    }

    @Test
    void sittingAndMountingNeedSubstantialDrySupport() {
        // Three supported out of five is enough and two is not; a false first flag, a count above
        // the total, or zero of zero all fail.
        assertTrue(DragonFollowRules.hasSubstantialGroundSupport(true, 3, 5));
        assertFalse(DragonFollowRules.hasSubstantialGroundSupport(true, 2, 5));
        assertFalse(DragonFollowRules.hasSubstantialGroundSupport(false, 5, 5));
        assertFalse(DragonFollowRules.hasSubstantialGroundSupport(true, 6, 5));
        assertFalse(DragonFollowRules.hasSubstantialGroundSupport(true, 0, 0));
        assertFalse(DragonFollowRules.canEnterSitPose(true, true));
        assertTrue(DragonFollowRules.canMount(true, false, true, false, false, true));
        // The seven-argument overload refuses mounting when its extra flag is false.
        assertFalse(DragonFollowRules.canMount(true, false, true, false, false, true, false));
        assertFalse(DragonFollowRules.canMount(true, false, false, false, false, false));
    }

    @Test
    void followFlightTurnsByTheLimitAndEasesSpeedIn() {
        // Acceleration rises from 0.075 at 0 to 0.475 at 10.
        assertEquals(0.075, DragonFollowFlightSteering.acceleration(0.0), 1.0E-12);
        assertEquals(0.475, DragonFollowFlightSteering.acceleration(10.0), 1.0E-12);
        // From rest toward a target along +Z, the first step is exactly acceleration(0.0),
        // pointing along +Z.
        FlightVector start = DragonFollowFlightSteering.steer(FlightVector.ZERO, new FlightVector(0, 0, 10), 0.0, 1.0, 10.0);
        assertEquals(0.0, start.x(), 1.0E-12);
        assertEquals(0.075, start.z(), 1.0E-12);
        // Heading +Z toward a target along +X: a 10 degree turn, speed falling by at most 0.12.
        FlightVector turn = DragonFollowFlightSteering.steer(new FlightVector(0, 0, 1), new FlightVector(10, 0, 0), 0.0, 1.0, 10.0);
        // Speed 1 drops to 0.88, the 0.12 limit, while the heading turns 10 degrees from +Z toward
        // +X.
        assertEquals(Math.sin(Math.toRadians(10.0)) * 0.88, turn.x(), 1.0E-9);
        assertEquals(Math.cos(Math.toRadians(10.0)) * 0.88, turn.z(), 1.0E-9);
        FlightVector brake = DragonFollowFlightSteering.steer(new FlightVector(0.5, 0, 0), FlightVector.ZERO, 0.0, 1.0, 10.0);
        // With a zero target, speed 0.5 falls by the same 0.12 to 0.38.
        assertEquals(0.38, brake.x(), 1.0E-12);
        // A negative fourth argument throws.
        assertThrows(IllegalArgumentException.class,
                () -> DragonFollowFlightSteering.steer(FlightVector.ZERO, FlightVector.ZERO, 0.0, -1.0, 10.0));
        assertTrue(DragonAllegianceRules.areTamedDragonsAllied(true, true, true));
        // The four-argument overload returns false when its extra flag is false; the
        // three-argument one when its last flag is false.
        assertFalse(DragonAllegianceRules.areTamedDragonsAllied(true, true, true, false));
        assertFalse(DragonAllegianceRules.areTamedDragonsAllied(true, true, false));
    }

    // --- Saddle, boarding, riding on the ground ---

    @Test
    void onlyABroadWingIsRiddenAndATinyToothNeverFights() {
        assertTrue(DragonLifeStageRules.canRideOrSaddle(DragonLifeStage.BROAD_WING));
        assertFalse(DragonLifeStageRules.canRideOrSaddle(DragonLifeStage.SHORT_WING));
        assertFalse(DragonLifeStageRules.canUseMountedFlight(DragonLifeStage.TINY_TOOTH));
        assertFalse(DragonLifeStageRules.canUseCombat(DragonLifeStage.TINY_TOOTH));
        // A null stage throws rather than returning false.
        assertThrows(NullPointerException.class, () -> DragonLifeStageRules.canRideOrSaddle(null));
    }

    @Test
    void boardingAttachesAfterThreeConsecutiveCoherentTicksOnce() {
        NightFuryBoardingHandoff handoff = new NightFuryBoardingHandoff(100L);
        // Ticks 100 and 101 count one and two; a repeated 101 does not add, so attachment comes at
        // 102, the third distinct tick.
        assertEquals(Decision.WAIT, handoff.sample(100L, READY, 0.0F, 0.0F, 10.0F, 0.0F));
        assertEquals(Decision.WAIT, handoff.sample(101L, READY, 0.0F, 0.0F, 10.0F, 0.0F));
        assertEquals(Decision.WAIT, handoff.sample(101L, READY, 0.0F, 0.0F, 10.0F, 0.0F));
        assertEquals(Decision.ATTACH, handoff.sample(102L, READY, 0.0F, 0.0F, 10.0F, 0.0F));
        // After attaching once, any further sample cancels.
        assertEquals(Decision.CANCEL, handoff.sample(103L, READY, 0.0F, 0.0F, 10.0F, 0.0F));
    }

    @Test
    void aGapRestartsTheCountAndAnIncoherentLookResetsIt() {
        NightFuryBoardingHandoff handoff = new NightFuryBoardingHandoff(0L);
        handoff.sample(0L, READY, 0.0F, 0.0F, 0.0F, 0.0F);
        // Skipping tick 1 restarts the count, so tick 3 is only the second in a row.
        handoff.sample(2L, READY, 0.0F, 0.0F, 0.0F, 0.0F);
        assertEquals(Decision.WAIT, handoff.sample(3L, READY, 0.0F, 0.0F, 0.0F, 0.0F));
        // A look 100 degrees off resets the count, so 5, 6 and 7 are needed before attaching.
        assertEquals(Decision.WAIT, handoff.sample(4L, READY, 0.0F, 0.0F, 100.0F, 0.0F));
        assertEquals(Decision.WAIT, handoff.sample(5L, READY, 0.0F, 0.0F, 0.0F, 0.0F));
        assertEquals(Decision.WAIT, handoff.sample(6L, READY, 0.0F, 0.0F, 0.0F, 0.0F));
        assertEquals(Decision.ATTACH, handoff.sample(7L, READY, 0.0F, 0.0F, 0.0F, 0.0F));

        NightFuryBoardingHandoff late = new NightFuryBoardingHandoff(100L);
        // A first sample 32 ticks after creation is already too late and cancels.
        assertEquals(Decision.CANCEL, late.sample(132L, READY, 0.0F, 0.0F, 0.0F, 0.0F));
        NightFuryBoardingHandoff moving = new NightFuryBoardingHandoff(0L);
        assertEquals(Decision.CANCEL, moving.sample(0L, new Eligibility(true, true, true, true, true, false), 0.0F, 0.0F, 0.0F, 0.0F));
        // Once cancelled by an ineligible sample, the handoff keeps cancelling even with full
        // eligibility.
        assertEquals(Decision.CANCEL, moving.sample(1L, READY, 0.0F, 0.0F, 0.0F, 0.0F));
    }

    @Test
    void alreadyCoherentBoundsYawAndPitchTogether() {
        assertTrue(NightFuryBoardingHandoff.alreadyCoherent(0.0F, 0.0F, 10.0F, 10.0F, -5.0F, 5.0F));
        // Yaws wrap at 180: 170 and -170 are 20 degrees apart and pass.
        assertTrue(NightFuryBoardingHandoff.alreadyCoherent(170.0F, -170.0F, 175.0F, -175.0F, 0.0F, 0.0F));
        assertFalse(NightFuryBoardingHandoff.alreadyCoherent(0.0F, 0.0F, 80.0F, 80.0F, 80.0F, 80.0F));
        // A NaN angle is never coherent.
        assertFalse(NightFuryBoardingHandoff.alreadyCoherent(0.0F, 0.0F, 0.0F, Float.NaN, 0.0F, 0.0F));
    }

    @Test
    void groundInputScalesStrafeAndReverseAndRunsOnlyForward() {
        // A strafe of 2.0 comes out as 0.65 and a reverse of -1.0 as -0.5, and moving backward
        // cancels running.
        assertEquals(new GroundInput(0.65F, -0.5F, false), DragonMountedGroundTravelRules.groundInput(2.0F, -1.0F, true));
        // A NaN strafe becomes 0 while forward input still runs.
        assertEquals(new GroundInput(0.0F, 0.5F, true), DragonMountedGroundTravelRules.groundInput(Float.NaN, 0.5F, true));
        // A forward input of 0.05 is too small to run.
        assertFalse(DragonMountedGroundTravelRules.groundInput(0.0F, 0.05F, true).running());
        assertFalse(DragonMountedGroundTravelRules.groundInput(0.0F, 0.0F, false).moving());
        // Running gives 0.26 / 1.3 * 0.92, about 0.184; walking gives 0.2 * 0.1125 = 0.0225; a
        // negative base speed gives 0.
        assertEquals(0.26 / 1.3 * 0.92, DragonMountedGroundTravelRules.nightFurySpeed(0.26, true), 1.0E-6);
        assertEquals(0.2 * 0.1125, DragonMountedGroundTravelRules.nightFurySpeed(0.2, false), 1.0E-6);
        assertEquals(0.0F, DragonMountedGroundTravelRules.nightFurySpeed(-1.0, true));
        // Walk speeds below 1 are squared: (0.3 * 0.85)^2.
        assertEquals(0.255 * 0.255, DragonMountedGroundTravelRules.gronckleSpeed(0.3, false), 1.0E-6);
        // When the flag is set the second heading is used, otherwise the first; NaN inputs fall
        // back to 0.
        assertEquals(50.0F, DragonMountedGroundTravelRules.groundHeading(10.0F, 50.0F, true));
        assertEquals(10.0F, DragonMountedGroundTravelRules.groundHeading(10.0F, 50.0F, false));
        assertEquals(0.0F, DragonMountedGroundTravelRules.groundHeading(Float.NaN, Float.NaN, true));
    }

    @Test
    void groundShotsTurnNineDegreesATickUntilWithinTheTolerance() {
        // Looking along +X is heading -90.
        assertEquals(-9.0F, DragonMountedGroundTravelRules.advanceGroundAttackHeading(0.0F, 1.0, 0.0));
        // Target direction (0.5, 1.0) is about 26.6 degrees off, yet the heading stays 0, inside
        // the tolerance.
        assertEquals(0.0F, DragonMountedGroundTravelRules.advanceGroundAttackHeading(0.0F, 0.5, 1.0));
        // A 120-degree tolerance accepts a target 90 degrees off; a NaN direction is never
        // aligned.
        assertTrue(DragonMountedGroundTravelRules.groundAttackAligned(0.0F, 1.0, 0.0, 120.0F));
        assertFalse(DragonMountedGroundTravelRules.groundAttackAligned(0.0F, Double.NaN, 1.0));
        // A surface 0.5 above or 0.5 below the water line counts as climbable, 1.3 above does not.
        assertTrue(DragonMountedGroundTravelRules.isClimbableWaterBank(63.5, 63.0));
        assertFalse(DragonMountedGroundTravelRules.isClimbableWaterBank(64.3, 63.0));
        assertTrue(DragonMountedGroundTravelRules.isClimbableWaterBank(62.5, 63.0));
        // The climb applies at 2.25 in the third argument and not at 2.26; a true first flag
        // blocks it even at 1.0.
        assertTrue(DragonMountedGroundTravelRules.shouldApplyWaterBankClimb(false, true, 2.25, 3.0));
        assertFalse(DragonMountedGroundTravelRules.shouldApplyWaterBankClimb(false, true, 2.26, 3.0));
        assertFalse(DragonMountedGroundTravelRules.shouldApplyWaterBankClimb(true, true, 1.0, 0.0));
        assertEquals(0.055, DragonMountedGroundTravelRules.mountedWaterFloatTarget(false, true));
    }
}
