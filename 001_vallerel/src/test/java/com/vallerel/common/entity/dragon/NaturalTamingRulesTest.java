/*
 * Pins the natural taming rules for wild dragons, all as plain functions and small state objects.
 * NightFuryTamingRules covers detection, suspicion, feeding, trust and bonding; GronckleRules
 * holds its own thresholds. NaturalTamingInvitation is a timed lease held by one player, and
 * NaturalTamingContactAdmission counts consecutive reachable ticks. Pose tests run the contact and
 * offer solvers against hand-built joint models (CARTESIAN, and a redundant one) whose tip
 * position is the joint angles, so expected angles and errors can be checked directly.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.NaturalTamingContactPose.Frame;
import com.vallerel.common.entity.dragon.NightFuryTamingRules.BondAttempt;
import com.vallerel.common.entity.dragon.NightFuryTamingRules.FeedAttempt;
import com.vallerel.common.entity.dragon.NightFuryTamingRules.Movement;
import com.vallerel.common.entity.dragon.NightFuryTamingRules.PlayerObservation;
import com.vallerel.common.entity.dragon.NightFuryTamingRules.SuspicionState;
import java.util.UUID;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

/** Tame a wild dragon naturally (offer food, build trust, hand-on-snout bond). */
class NaturalTamingRulesTest {
    /**
     * Two distinct fixed player ids for the invitation lease tests.
     */
    private static final UUID A = new UUID(0L, 1L);
    private static final UUID B = new UUID(0L, 2L);
    private static final FlightVector FACING_Z = new FlightVector(0, 0, 1);
    /** A plain joint model: the tip sits at (a0, a1, a2) and always faces +Z. */
    private static final Function<double[], Frame> CARTESIAN =
            a -> new Frame(new FlightVector(a[0], a[1], a[2]), FACING_Z);

    /**
     * Builds an observation with only movement, armor and sneaking set; every other flag is false.
     */
    private static PlayerObservation observe(Movement movement, boolean armor, boolean sneaking) {
        return new PlayerObservation(movement, false, false, armor, false, sneaking, false, false, false);
    }

    /**
     * A feed attempt at the given distance with fixed flags. Only the distance changes from case
     * to case.
     */
    private static FeedAttempt offer(double distance) {
        return new FeedAttempt(distance, true, true, false, false, true);
    }

    // --- Night Fury trust and suspicion ---

    @Test
    void nightFurySmellsWithin32BlocksAndSeesUpTo96() {
        // Detection reaches 32 blocks with the false flag and 96 with true, inclusive. A negative
        // distance throws.
        assertTrue(NightFuryTamingRules.canDetect(32.0, false));
        assertFalse(NightFuryTamingRules.canDetect(32.1, false));
        assertTrue(NightFuryTamingRules.canDetect(96.0, true));
        assertFalse(NightFuryTamingRules.canDetect(96.1, true));
        assertThrows(IllegalArgumentException.class, () -> NightFuryTamingRules.canDetect(-1.0, true));
        // The hard-threat zone is strictly under 12 blocks.
        assertFalse(NightFuryTamingRules.isWithinHardThreatDistance(12.0));
        assertTrue(NightFuryTamingRules.isWithinHardThreatDistance(11.9));
    }

    @Test
    void suspicionBandsClampOutOfRangeValues() {
        // Band edges: 20 is still calm and 20.5 is alert. 74 is warning, 99 is near aggression,
        // and anything past the top, like 150, is aggro. Below 0 counts as calm, and NaN throws.
        assertEquals(SuspicionState.CALM, NightFuryTamingRules.classifySuspicion(-5.0));
        assertEquals(SuspicionState.CALM, NightFuryTamingRules.classifySuspicion(20.0));
        assertEquals(SuspicionState.ALERT, NightFuryTamingRules.classifySuspicion(20.5));
        assertEquals(SuspicionState.WARNING, NightFuryTamingRules.classifySuspicion(74.0));
        assertEquals(SuspicionState.NEAR_AGGRESSION, NightFuryTamingRules.classifySuspicion(99.0));
        assertEquals(SuspicionState.AGGRO, NightFuryTamingRules.classifySuspicion(150.0));
        assertThrows(IllegalArgumentException.class, () -> NightFuryTamingRules.classifySuspicion(Double.NaN));
    }

    @Test
    void suspicionRateSumsMovementAndEveryFlag() {
        // Walking with armor and sneaking sums to +12 per second. The sprinting case with four
        // flags sums to +63. Standing still with the seventh flag set gives -15 per second.
        assertEquals(12.0, NightFuryTamingRules.suspicionDeltaPerSecond(observe(Movement.WALKING, true, true)));
        assertEquals(63.0, NightFuryTamingRules.suspicionDeltaPerSecond(
                new PlayerObservation(Movement.SPRINTING, true, true, false, true, false, false, false, false)));
        assertEquals(-15.0, NightFuryTamingRules.suspicionDeltaPerSecond(
                new PlayerObservation(Movement.STILL, false, false, false, false, false, true, false, false)));
    }

    @Test
    void observationTickAddsOneTwentiethAndAimingOrDamageAggroesAtOnce() {
        // One tick applies a twentieth of the per-second rate, so sprinting adds 0.8 and 50
        // becomes 50.8.
        assertEquals(50.8, NightFuryTamingRules.applyObservationTick(
                50.0, observe(Movement.SPRINTING, false, false), false), 1.0E-9);
        // With the sixth and eighth flags set, suspicion jumps from 0 straight to 100.
        assertEquals(100.0, NightFuryTamingRules.applyObservationTick(0.0,
                new PlayerObservation(Movement.STILL, false, false, false, false, true, false, true, false), false));
        // With the flag true, a delta of -0.25 from 0 lands on 10. Without it, 12 - 5 gives 7, and
        // 99.9 + 5 caps at 100.
        assertEquals(10.0, NightFuryTamingRules.applySuspicionDelta(0.0, -0.25, true));
        assertEquals(7.0, NightFuryTamingRules.applySuspicionDelta(12.0, -5.0, false));
        assertEquals(100.0, NightFuryTamingRules.applySuspicionDelta(99.9, 5.0, false));
    }

    @Test
    void nightFuryAcceptsCodOnlyInRangeWhileCalmAndStill() {
        // Feeding needs suspicion under 50, so 49.9 passes and 50 fails. 10 blocks is too close
        // for the default check but accepted with the extra true flag. 16.5 blocks is out of range
        // even then.
        assertTrue(NightFuryTamingRules.canAcceptFeed(49.9, offer(14.0)));
        assertFalse(NightFuryTamingRules.canAcceptFeed(50.0, offer(14.0)));
        assertFalse(NightFuryTamingRules.canAcceptFeed(0.0, offer(10.0)));
        assertTrue(NightFuryTamingRules.canAcceptFeed(0.0, offer(10.0), true));
        assertFalse(NightFuryTamingRules.canAcceptFeed(0.0, offer(16.5), true));
        assertFalse(NightFuryTamingRules.canAcceptFeed(0.0, offer(14.0), false, true));
        // Setting either the fourth or the fifth feed flag refuses the offering, and a negative
        // distance throws when the attempt is built.
        assertFalse(NightFuryTamingRules.canAcceptFeed(0.0, new FeedAttempt(14.0, true, true, false, true, true)));
        assertFalse(NightFuryTamingRules.canAcceptFeed(0.0, new FeedAttempt(14.0, true, true, true, false, true)));
        assertThrows(IllegalArgumentException.class, () -> offer(-1.0));
    }

    @Test
    void nightFuryTrustGrowsPerFeedAndBondNeedsFullTrustLowSuspicionAndEmptyHand() {
        // An accepted feed adds 20 trust and caps at 100, so 90 becomes 100. Accepted feeds also
        // lower suspicion by 15.
        assertEquals(20.0, NightFuryTamingRules.applyAcceptedFeedTrust(0.0, true));
        assertEquals(100.0, NightFuryTamingRules.applyAcceptedFeedTrust(90.0, false));
        assertEquals(-15.0, NightFuryTamingRules.feedSuspicionDelta(NightFuryTamingRules.FeedOutcome.ACCEPTED));
        // Bonding needs trust of at least 100 (150 is allowed), suspicion under 35 and the hand
        // flag true.
        assertTrue(NightFuryTamingRules.canBond(100.0, 34.9, new BondAttempt(true)));
        assertFalse(NightFuryTamingRules.canBond(99.9, 0.0, new BondAttempt(true)));
        assertFalse(NightFuryTamingRules.canBond(150.0, 35.0, new BondAttempt(true)));
        assertFalse(NightFuryTamingRules.canBond(100.0, 0.0, new BondAttempt(false)));
        // Deaggro starts at 120 and not at 119.9.
        assertTrue(NightFuryTamingRules.shouldDeaggro(120.0));
        assertFalse(NightFuryTamingRules.shouldDeaggro(119.9));
    }

    @Test
    void nightFuryOfferingReachAndDirectApproach() {
        // The first argument is compared against a reach threshold that falls between 0.64 and
        // 0.65.
        assertTrue(NightFuryTamingRules.hasReachedOffering(0.64, 1.25));
        assertFalse(NightFuryTamingRules.hasReachedOffering(0.65, 0.0));
        assertTrue(NightFuryTamingRules.canUseDirectOfferingApproach(100.0, 1.0, true));
        assertFalse(NightFuryTamingRules.canUseDirectOfferingApproach(0.0, 1.3, true));
        assertFalse(NightFuryTamingRules.canUseDirectOfferingApproach(0.0, 1.0, true, false));
        // Deliberate movement needs more than 0.0025, or the true flag alone.
        assertFalse(NightFuryTamingRules.hasDeliberateOfferingMovement(0.0025, false));
        assertTrue(NightFuryTamingRules.hasDeliberateOfferingMovement(0.0026, false));
        assertTrue(NightFuryTamingRules.hasDeliberateOfferingMovement(0.0, true));
        // clamp throws when the lower bound 5 exceeds the upper bound 0.
        assertThrows(IllegalArgumentException.class, () -> NightFuryTamingRules.clamp(1.0, 5.0, 0.0));
    }

    // --- Gronckle ---

    @Test
    void gronckleOfferingRangeTrustAndBondThresholds() {
        // With the second argument false, 11.9 blocks is too close; with it true, 11.9 is allowed.
        // Either way 16.1 is too far.
        assertFalse(GronckleRules.isWithinOfferingRange(11.9, false));
        assertTrue(GronckleRules.isWithinOfferingRange(11.9, true));
        assertFalse(GronckleRules.isWithinOfferingRange(16.1, true));
        // The first accepted feed sets trust to at least 30, so both 0 and 10 give 30. Later feeds
        // add 15, and 85 caps at 100.
        assertEquals(30.0f, GronckleRules.applyAcceptedFeedTrust(0.0f, true));
        assertEquals(30.0f, GronckleRules.applyAcceptedFeedTrust(10.0f, false));
        assertEquals(100.0f, GronckleRules.applyAcceptedFeedTrust(85.0f, false));
        // Beginning a bond needs trust of at least 70 and suspicion at or under 39, plus the fifth
        // flag true.
        assertTrue(GronckleRules.canBeginBonding(true, false, false, true, true, 70.0f, 39.0f, true));
        assertTrue(GronckleRules.canBeginBonding(true, false, false, true, true, 150.0f, 0.0f, true));
        assertFalse(GronckleRules.canBeginBonding(true, false, false, true, true, 69.9f, 0.0f, true));
        assertFalse(GronckleRules.canBeginBonding(true, false, false, true, true, 70.0f, 39.1f, true));
        assertFalse(GronckleRules.canBeginBonding(true, false, false, true, false, 100.0f, 0.0f, true));
        assertTrue(GronckleRules.canContinueBonding(true, false, false, true));
    }

    @Test
    void gronckleEncounterThreatBiteAndWaterEscape() {
        // A wild encounter locks within 24 blocks inclusive, and never with the first flag true. A
        // NaN distance throws.
        assertTrue(GronckleRules.canLockWildEncounter(false, true, false, false, true, 24.0));
        assertFalse(GronckleRules.canLockWildEncounter(false, true, false, false, true, 24.1));
        assertFalse(GronckleRules.canLockWildEncounter(true, true, false, false, true, 1.0));
        assertThrows(IllegalArgumentException.class,
                () -> GronckleRules.canLockWildEncounter(false, true, false, false, true, Double.NaN));
        // The hard-threat range is strictly under 2.5.
        assertFalse(GronckleRules.isInsideHardThreatRange(2.5));
        assertTrue(GronckleRules.isInsideHardThreatRange(2.4));
        // Heavy bite reaches 16 blocks inclusive.
        assertTrue(GronckleRules.canUseHeavyBite(true, false, false, false, false, false, false, true, true, 16.0));
        assertFalse(GronckleRules.canUseHeavyBite(true, false, false, false, false, false, false, true, true, 16.1));
        // Water escape is refused when the fourth flag is true.
        assertFalse(GronckleRules.canUseIndependentWaterEscape(true, false, true, true));
        assertTrue(GronckleRules.canUseIndependentWaterEscape(true, false, true, false));
    }

    @Test
    void gronckleReachAndReloadedOfferingIsCancelled() {
        // The reach checks accept 1.5625, which is 1.25 squared, and refuse 1.57. The return check
        // accepts 0.04 and refuses 0.05.
        assertTrue(GronckleRules.hasReachedOffering(1.5625, 1.25));
        assertFalse(GronckleRules.hasReachedOffering(1.57, 0.0));
        assertTrue(GronckleRules.hasReachedOfferingReturn(0.04));
        assertFalse(GronckleRules.hasReachedOfferingReturn(0.05));
        // An offering that is still eating when reloaded resets to NONE, false, 0 and 0. A null
        // phase throws NullPointerException.
        assertEquals(new GronckleRules.OfferingReloadResolution(GronckleRules.OfferingPhase.NONE, false, 0, 0.0f),
                GronckleRules.cancelOfferingOnLoad(GronckleRules.OfferingPhase.EATING, true));
        assertThrows(NullPointerException.class, () -> GronckleRules.cancelOfferingOnLoad(null, false));
    }

    // --- Invitation lease and contact admission ---

    @Test
    void invitationLeaseIsHeldByOnePlayerUntilItExpires() {
        NaturalTamingInvitation invitation = new NaturalTamingInvitation();
        // A null player can never take the lease.
        assertFalse(invitation.renew(null, 0L));
        // A renew at tick 0 holds through tick 11 and lapses at 12. Until it lapses, B cannot take
        // it; from tick 12 B can, and A no longer holds it.
        assertTrue(invitation.renew(A, 0L));
        assertTrue(invitation.heldBy(A, 11L));
        assertFalse(invitation.heldBy(A, 12L));
        assertFalse(invitation.renew(B, 11L));
        assertTrue(invitation.renew(B, 12L));
        assertFalse(invitation.heldBy(A, 12L));
    }

    @Test
    void onlyTheHolderCanReleaseTheInvitation() {
        NaturalTamingInvitation invitation = new NaturalTamingInvitation();
        // B releasing does nothing while A holds the lease; only A's release lets B renew at tick
        // 1.
        invitation.renew(A, 0L);
        invitation.release(B);
        assertFalse(invitation.renew(B, 1L));
        invitation.release(A);
        assertTrue(invitation.renew(B, 1L));
    }

    @Test
    void bondDurationContactBlendAndRange() {
        // Bonding lasts 1.2 times the given ticks: 60 gives 72.
        assertEquals(72, NaturalTamingInvitation.bondingDurationTicks(60));
        // Both values fit a smoothstep of distance / 12: t = 0.5 gives 0.5, and t = 0.25 gives
        // 3(0.0625) - 2(0.015625) = 0.15625. 40 caps at 1, and NaN gives 0.
        assertEquals(0.5f, NaturalTamingInvitation.contactBlend(6.0), 1.0E-6f);
        assertEquals(0.15625f, NaturalTamingInvitation.contactBlend(3.0), 1.0E-6f);
        assertEquals(1.0f, NaturalTamingInvitation.contactBlend(40.0));
        assertEquals(0.0f, NaturalTamingInvitation.contactBlend(Double.NaN));
        // Range is 0 to 64 inclusive; a negative distance is out.
        assertTrue(NaturalTamingInvitation.withinRange(64.0));
        assertFalse(NaturalTamingInvitation.withinRange(64.01));
        assertFalse(NaturalTamingInvitation.withinRange(-1.0));
    }

    @Test
    void contactIsAdmittedAfterFourReachableTicksInARow() {
        NaturalTamingContactAdmission admission = new NaturalTamingContactAdmission();
        // Admission turns true on the fourth reachable tick in a row. One unreachable tick resets
        // the count, so the next reachable tick is refused again.
        assertFalse(admission.tick(true));
        assertFalse(admission.tick(true));
        assertFalse(admission.tick(true));
        assertTrue(admission.tick(true));
        assertTrue(admission.tick(true));
        assertFalse(admission.tick(false));
        assertFalse(admission.tick(true));
    }

    // --- Offering movement ---

    @Test
    void offeringStepsNeverOvershootAndYawIsNormalised() {
        // From (0, 0) toward (10, 0) with a step of 2 the result is (2, 0), with 10 before and 8
        // after. Toward (1, 0) the step is cut to 1, so it never passes the target.
        assertEquals(new DragonOfferingMovementRules.PlanarStep(2.0, 0.0, 10.0, 8.0),
                DragonOfferingMovementRules.stepTowards(0, 0, 10, 0, 2));
        assertEquals(new DragonOfferingMovementRules.PlanarStep(1.0, 0.0, 1.0, 0.0),
                DragonOfferingMovementRules.stepTowards(0, 0, 1, 0, 2));
        // A zero-length step makes no progress, and a max step of 0 throws.
        assertFalse(DragonOfferingMovementRules.stepTowards(3, 3, 3, 3, 1).makesProgress());
        assertThrows(IllegalArgumentException.class, () -> DragonOfferingMovementRules.stepTowards(0, 0, 1, 0, 0));
        // Yaw wraps into the -180..180 range: 540 becomes -180 and -190 becomes 170.
        assertEquals(-180.0f, DragonOfferingMovementRules.stationaryBodyYaw(540.0f));
        assertEquals(170.0f, DragonOfferingMovementRules.stationaryBodyYaw(-190.0f));
        // The point (5, -3) is 3 off the line from (0, 0) to (10, 0). When both line points are
        // (1, 1), the deviation falls back to plain distance: (4, 5) is 3-4-5 away, so 5.
        assertEquals(3.0, DragonOfferingMovementRules.lateralDeviation(0, 0, 10, 0, 5, -3), 1.0E-9);
        assertEquals(5.0, DragonOfferingMovementRules.lateralDeviation(1, 1, 1, 1, 4, 5), 1.0E-9);
    }

    // --- Reach kinematics ---

    @Test
    void contactSolverReachesATargetInsideTheJointLimits() {
        // A target inside the limits is reached within 1e-3, and the tip faces the requested
        // direction exactly.
        NaturalTamingContactPose.Result result =
                NaturalTamingContactPose.solve(new FlightVector(0.3, -0.2, 0.1), FACING_Z, CARTESIAN);
        assertTrue(result.reachable());
        assertTrue(result.error() < 1.0E-3, () -> "error " + result.error());
        assertEquals(1.0, result.outwardDot(), 1.0E-9);
    }

    @Test
    void contactSolverStopsAtTheJointLimitOrAWrongFacing() {
        NaturalTamingContactPose.Result far =
                NaturalTamingContactPose.solve(new FlightVector(2.0, 0.0, 0.0), FACING_Z, CARTESIAN);
        // Joint 0 stops at its 55-degree limit (about 0.96 rad), leaving 2 - 0.96 ≈ 1.04 of error,
        // so the far target is not reachable.
        assertEquals(Math.toRadians(55.0), far.angles()[0], 1.0E-12);
        assertEquals(2.0 - Math.toRadians(55.0), far.error(), 1.0E-3);
        assertFalse(far.reachable());
        NaturalTamingContactPose.Result backwards =
                NaturalTamingContactPose.solve(new FlightVector(0.1, 0.0, 0.0), new FlightVector(0, 0, -1), CARTESIAN);
        assertTrue(backwards.error() < 1.0E-3);
        assertFalse(backwards.reachable());
    }

    @Test
    void continuousSolveKeepsTheCurrentBranchOfARedundantJoint() {
        // Joints 1 and 3 both move the tip along Y, so many poses reach the same point.
        Function<double[], Frame> redundant = a -> new Frame(new FlightVector(a[0], a[1] + a[3], a[2]), FACING_Z);
        FlightVector target = new FlightVector(0.0, 0.2, 0.0);
        // A fresh solve splits the 0.2 evenly, giving 0.1 to joint 1.
        NaturalTamingContactPose.Result fresh = NaturalTamingContactPose.solve(target, FACING_Z, redundant);
        assertEquals(0.1, fresh.angles()[1], 0.01);
        // Started from (0.4, -0.2) on joints 1 and 3, the solve stays near that branch and ends
        // with joint 1 near 0.309.
        NaturalTamingContactPose.Result kept = NaturalTamingContactPose.solveContinuous(
                target, FACING_Z, redundant, new double[]{0.0, 0.4, 0.0, -0.2});
        assertTrue(kept.reachable());
        assertEquals(0.309, kept.angles()[1], 0.01);
        // A seed of 2.0 on joint 1 is not kept; the result falls back to the fresh 0.1 split.
        NaturalTamingContactPose.Result reset = NaturalTamingContactPose.solveContinuous(
                target, FACING_Z, redundant, new double[]{0.0, 2.0, 0.0, 0.0});
        assertEquals(0.1, reset.angles()[1], 0.01);
    }

    @Test
    void offeringSolveStopsJustOutsideTheHand() {
        // For a hand 0.6 out, the offering solve stops 0.281 short instead of touching it.
        NaturalTamingContactPose.Result offering =
                NaturalTamingContactPose.solveOffering(new FlightVector(0.6, 0.0, 0.0), FACING_Z, CARTESIAN);
        assertEquals(0.281, offering.error(), 1.0E-3);
    }

    @Test
    void directOfferingApproachesTheHandAndRefusesABaselineInsideTheGap() {
        FlightVector hand = new FlightVector(0.7, 0.0, 0.0);
        // The direct offering closes to within about 0.001 of the gap, with joint 0 near 0.419.
        NaturalTamingOfferPose.Offer offer =
                NaturalTamingOfferPose.directOffering(new double[4], hand, FACING_Z, CARTESIAN);
        assertNotNull(offer);
        assertEquals(0.001, offer.gapError(), 5.0E-4);
        assertEquals(0.419, offer.angles()[0], 1.0E-3);
        // It returns null when the hand at 0.1 already lies inside the gap, or when the seed angle
        // of 2.0 is outside the limits.
        assertNull(NaturalTamingOfferPose.directOffering(new double[4], new FlightVector(0.1, 0, 0), FACING_Z, CARTESIAN));
        assertNull(NaturalTamingOfferPose.directOffering(new double[]{2.0, 0, 0, 0}, hand, FACING_Z, CARTESIAN));
    }

    @Test
    void handFramesRoundTripAndArePushedOutToTheGap() {
        FlightVector hand = new FlightVector(1.0, 2.0, 3.0);
        FlightVector outward = new FlightVector(0.0, 0.5, -2.0);
        Frame relative = new Frame(new FlightVector(0.1, 0.2, 0.3), FACING_Z);
        // Hand (1, 2, 3) with outward (0, 0.5, -2) maps the relative point (0.1, 0.2, 0.3) to
        // (0.9, 2.2, 2.7). relativeToHand brings it back.
        Frame absolute = NaturalTamingOfferPose.atHand(relative, hand, outward);
        assertEquals(0.0, new FlightVector(0.9, 2.2, 2.7).subtract(absolute.point()).length(), 1.0E-9);
        Frame back = NaturalTamingOfferPose.relativeToHand(absolute, hand, outward);
        assertEquals(0.0, back.point().subtract(relative.point()).length(), 1.0E-9);
        // A relative depth of 0.14 along the outward +X ends at 0.28.
        Frame pushed = NaturalTamingOfferPose.atHand(
                new Frame(new FlightVector(0, 0, 0.14), FACING_Z), FlightVector.ZERO, new FlightVector(1, 0, 0));
        assertEquals(0.0, pushed.point().subtract(new FlightVector(0.28, 0, 0)).length(), 1.0E-9);
        // An outward of (0, 1, 0) yields null.
        assertNull(NaturalTamingOfferPose.atHand(relative, hand, new FlightVector(0, 1, 0)));
    }

    @Test
    void offerEndMustStayOnTheBaselineSideInsideItsBand() {
        FlightVector hand = FlightVector.ZERO;
        Frame baseline = new Frame(new FlightVector(-1, 0, 0), FACING_Z);
        // With the baseline at -1 and the hand at 0, an end at -0.3 is valid. An end at +0.3 has
        // crossed the hand, and -0.35 lies outside the allowed band.
        assertTrue(NaturalTamingOfferPose.validOfferEnd(
                new Frame(new FlightVector(-0.3, 0, 0), FACING_Z), baseline, hand, FACING_Z));
        assertFalse(NaturalTamingOfferPose.validOfferEnd(
                new Frame(new FlightVector(0.3, 0, 0), FACING_Z), baseline, hand, FACING_Z));
        assertFalse(NaturalTamingOfferPose.validOfferEnd(
                new Frame(new FlightVector(-0.35, 0, 0), FACING_Z), baseline, hand, FACING_Z));
        Frame target = new Frame(new FlightVector(0.05, 0, 0), FACING_Z);
        Frame facingAway = new Frame(FlightVector.ZERO, new FlightVector(0, 0, -1));
        // A frame facing away still fits the transported offer when the last flag is false, but
        // not when it is true.
        assertTrue(NaturalTamingOfferPose.fitsTransportedOffer(facingAway, target, FACING_Z, false));
        assertFalse(NaturalTamingOfferPose.fitsTransportedOffer(facingAway, target, FACING_Z, true));
    }

    @Test
    void jointEntryEasesToTheTargetOverTwelveTicks() {
        double[] from = new double[4];
        double[] to = {1.0, -1.0, 0.5, 0.0};
        // At 3 of 12 ticks, each joint moves smoothstep(0.25) = 0.15625 of its delta. By 24 ticks
        // it sits exactly on the target.
        assertArrayEquals(new double[]{0.15625, -0.15625, 0.078125, 0.0},
                NaturalTamingOfferPose.jointEntry(from, to, 3.0), 1.0E-12);
        assertArrayEquals(to, NaturalTamingOfferPose.jointEntry(from, to, 24.0), 1.0E-12);
        // Tracking from a seed with joint 0 at 2.0 throws.
        assertThrows(IllegalArgumentException.class, () -> NaturalTamingOfferPose.trackOffering(
                FlightVector.ZERO, FACING_Z, new double[]{2.0, 0, 0, 0}, CARTESIAN));
    }

    @Test
    void windowBlendsFromTheDrawnFrameOnModeChangeAndFromBaselineAfterAGap() {
        Frame baseline = new Frame(FlightVector.ZERO, FACING_Z);
        Frame drawn = new Frame(new FlightVector(1, 0, 0), FACING_Z);
        Frame desired = new Frame(new FlightVector(0, 0, 4), FACING_Z);
        NaturalTamingOfferPose.Window window = new NaturalTamingOfferPose.Window();
        // The window records the drawn frame in READY mode; switching to CONTACT at 1.0 then
        // starts from that frame rather than from the desired one.
        window.advance(0.0, NaturalTamingOfferPose.Mode.READY, baseline);
        window.record(drawn);
        window.advance(1.0, NaturalTamingOfferPose.Mode.CONTACT, baseline);
        assertEquals(drawn.point(), window.target(desired).point());
        // At 7.0 the target reads the baseline. At 8.0 the blend toward the desired frame has run
        // one tick.
        window.advance(7.0, NaturalTamingOfferPose.Mode.CONTACT, baseline);
        assertEquals(baseline.point(), window.target(desired).point());
        window.advance(8.0, NaturalTamingOfferPose.Mode.CONTACT, baseline);
        // One tick into a 12-tick blend: smooth(1/12) = 17/864.
        assertEquals(4.0 * 17.0 / 864.0, window.target(desired).point().z(), 1.0E-12);
    }

    @Test
    void releaseCompletesAfterEightTicks() {
        NaturalTamingOfferPose.Window window = new NaturalTamingOfferPose.Window();
        Frame baseline = new Frame(FlightVector.ZERO, FACING_Z);
        // Release starts at 10.0. The calls from 11.0 through 17.0 leave it unfinished, and the
        // call at 18.0, 8 ticks in, completes it.
        window.advance(10.0, NaturalTamingOfferPose.Mode.RELEASE, baseline);
        for (double now = 11.0; now <= 17.0; now++) {
            window.advance(now, NaturalTamingOfferPose.Mode.RELEASE, baseline);
        }
        assertFalse(window.released());
        window.advance(18.0, NaturalTamingOfferPose.Mode.RELEASE, baseline);
        assertTrue(window.released());
    }
}
