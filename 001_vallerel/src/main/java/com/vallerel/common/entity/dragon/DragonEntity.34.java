package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.EnumSet;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1376;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private static final class_2940<Boolean> GROUND_ENCOUNTER = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HEAD_TRACKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final Animation HOVER = loop("hover");
    private int wildGroundActivityTicks;
    private int autonomousLandingMotionTick = Integer.MIN_VALUE;
    private int waterExitRecoveryTicks;
    private boolean wildLandingRestPending;
    private class_1309 rivalWarningTarget;
    @Nullable
    private UUID observedPlayer;
    @Nullable
    private UUID wildAggroPlayer;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;

    public enum BehaviorState {ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING, BONDABLE, BONDING, TAMED, SLEEPING, RESERVED_LEGACY_DEFEAT, SITTING}

    private enum ActionState {NONE, EAT, BONDING, BITE, PLASMA}

    /**
     * Phase of an autonomous long flight.
     */
    private enum LongFlightPhase {
        TAKEOFF,
        CRUISE,
        HOVER,
        APPROACH,
        DESCEND,
        EMERGENCY_DESCEND
    }

    private final class NightFuryRandomLookGoal extends class_1376 {
        private NightFuryRandomLookGoal() {
            super(DragonEntity.this);
        }

        @Override
        public boolean method_6264() {
            return !DragonEntity.this.method_5782()
                    && DragonEntity.this.rivalWarningTarget == null
                    && !DragonEntity.this.field_6011.method_12789(HEAD_TRACKING)
                    && !DragonEntity.this.field_6011.method_12789(GROUND_ENCOUNTER)
                    && !DragonEntity.this.hasActiveNaturalTamingEncounter()
                    && !DragonEntity.this.isAerialAttacking()
                    && DragonEntity.this.method_5968() == null
                    && DragonEntity.this.getAction() == ActionState.NONE
                    && DragonEntity.this.getBehavior() != BehaviorState.SLEEPING
                    && DragonEntity.this.getBehavior() != BehaviorState.SITTING
                    && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            return !DragonEntity.this.method_5782()
                    && DragonEntity.this.rivalWarningTarget == null
                    && !DragonEntity.this.field_6011.method_12789(HEAD_TRACKING)
                    && !DragonEntity.this.field_6011.method_12789(GROUND_ENCOUNTER)
                    && !DragonEntity.this.hasActiveNaturalTamingEncounter()
                    && !DragonEntity.this.isAerialAttacking()
                    && DragonEntity.this.method_5968() == null
                    && DragonEntity.this.getAction() == ActionState.NONE
                    && DragonEntity.this.getBehavior() != BehaviorState.SLEEPING
                    && DragonEntity.this.getBehavior() != BehaviorState.SITTING
                    && super.method_6266();
        }
    }

    private final class NightFuryWanderGoal extends class_1352 {
        private LongFlightPhase phase = LongFlightPhase.TAKEOFF;
        private class_243 cruiseTarget = class_243.field_1353;
        private class_243 cruiseLegStart = class_243.field_1353;
        private double cruiseCurveSide;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 landingApproachTarget = class_243.field_1353;
        private class_243 rejectedLandingTarget = class_243.field_1353;
        private int outingTicksRemaining;
        private int aerialActivityTicks;
        private int rejectedLandingTicks;
        private int landingNoProgressTicks;
        private double cruiseAltitude;
        private double bestLandingDistance = Double.POSITIVE_INFINITY;
        private int landingPlanningTicks;
        private boolean landingRecoveryHandoff;

        private NightFuryWanderGoal() {
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            // Only about one tick in a hundred starts an outing (a random draw of 0 from 100), and
            // only after a destination is found, so a grounded dragon does not take off at once.
            return canUseAutonomousFlight()
                    && DragonEntity.this.method_24828()
                    && !DragonEntity.this.method_5816()
                    && waterExitRecoveryTicks == 0
                    && hasWanderIntent()
                    && (method_6181()
                    || getBehavior() == BehaviorState.SEARCH
                    || wildGroundActivityTicks == 0)
                    && DragonEntity.this.field_5974.method_43048(100) == 0
                    && chooseLongFlightDestination(true);
        }

        public boolean method_6266() {
            // A landing recovery handoff ends the goal at once. During the landing phases the goal
            // keeps running until ground contact, even with no outing time or wander intent left;
            // in the other phases it needs both.
            return !landingRecoveryHandoff
                    && canUseAutonomousFlight()
                    && !isVisuallyDowned()
                    && !method_5782()
                    && rivalWarningTarget == null
                    && method_5968() == null
                    && pendingFeedPlayer == null
                    && pendingBondPlayer == null
                    && !method_5816()
                    && (!method_6181() || getCommand() == DragonCommand.WANDER)
                    && (phase == LongFlightPhase.APPROACH || phase == LongFlightPhase.DESCEND || phase == LongFlightPhase.EMERGENCY_DESCEND
                    ? !hasAutonomousLandingContact()
                    : outingTicksRemaining > 0 && hasWanderIntent());
        }

        @Override
        public void method_6269() {
            // Takeoff is set up only when flight is allowed, the dragon is not in water and
            // water-exit recovery is over. Otherwise the dragon is just marked as not in flight,
            // and the continue check then ends the goal.
            if (canUseAutonomousFlight() && !DragonEntity.this.method_5816() && waterExitRecoveryTicks <= 0) {
                phase = LongFlightPhase.TAKEOFF;
                landingRecoveryHandoff = false;
                aerialActivityTicks = 0;
                rejectedLandingTarget = class_243.field_1353;
                rejectedLandingTicks = 0;
                resetLandingProgress();
                // The random value from 0 to 460 is turned into the outing length by the flight
                // rules.
                outingTicksRemaining = NightFuryFlightRules.longFlightDurationTicks(DragonEntity.this.field_5974.method_43048(461));
                wildLandingRestPending = false;
                DragonEntity.this.restoreFlightNavigation();
                setAiFlightActive(true);
                DragonEntity.this.method_5942().method_6340();
                beginTakeoff();
                DragonEntity.this.method_5875(true);
                return;
            }
            DragonEntity.this.method_5875(false);
        }

        @Override
        public void method_6268() {
            // A rejected landing target is forgotten only when its countdown reaches exactly zero
            // on this tick; while the countdown is above zero, emergency site selection skips that
            // spot.
            if (rejectedLandingTicks > 0 && --rejectedLandingTicks == 0) {
                rejectedLandingTarget = class_243.field_1353;
            }
            boolean landing = phase == LongFlightPhase.APPROACH
                    || phase == LongFlightPhase.DESCEND
                    || phase == LongFlightPhase.EMERGENCY_DESCEND;
            if (landing) {
                // Recording the tick on every landing-phase tick lets other code tell that an
                // autonomous landing is moving the dragon this tick.
                autonomousLandingMotionTick = field_6012;
                if (hasAutonomousLandingContact()) {
                    finishAutonomousTouchdown();
                    return;
                }
            }
            // The outing budget is checked both before and after the decrement, so a goal that
            // starts or resumes with zero ticks left descends at once rather than running one more
            // cruise tick.
            if (!landing && outingTicksRemaining <= 0) {
                applyEmergencyDescent();
                return;
            }
            if (!landing) {
                outingTicksRemaining--;
            }
            if (!landing && outingTicksRemaining <= 0) {
                applyEmergencyDescent();
                return;
            }
            // Once 80 or fewer outing ticks remain, the goal switches to a landing approach; if no
            // reachable site is found it falls back to an emergency descent instead of cruising
            // on.
            if (!landing && outingTicksRemaining <= 80 && !beginLandingApproach()) {
                applyEmergencyDescent();
                return;
            }
            switch (phase) {
                case TAKEOFF -> {
                    DragonEntity.this.method_5875(true);
                    beginTakeoff();
                    flyDirectlyTo(cruiseTarget, 1.85D);
                    // Cruise begins only once the dragon has left the ground and has clearance;
                    // until then takeoff is repeated every tick toward the cruise target.
                    if (!DragonEntity.this.method_24828() && hasTakeoffClearance()) {
                        phase = LongFlightPhase.CRUISE;
                        // The leg start is reset here so the curved path is measured from where
                        // the dragon really left takeoff, not from where the destination was
                        // chosen.
                        cruiseLegStart = DragonEntity.this.method_19538();
                    }
                }
                case CRUISE -> {
                    DragonEntity.this.method_5875(true);
                    flyDirectlyTo(curvedCruiseTarget(), 1.85D);
                    double horizontalDistance = DragonEntity.this.method_19538().method_18805(1.0D, 0.0D, 1.0D)
                            .method_1022(cruiseTarget.method_18805(1.0D, 0.0D, 1.0D));
                    // Within 14 blocks horizontally of the cruise target the leg counts as done,
                    // so the dragon need not reach the exact column. Height is ignored in this
                    // check.
                    if (horizontalDistance <= 14.0D) {
                        NightFuryFlightRules.RoamingAerialActivity activity =
                                NightFuryFlightRules.roamingAerialActivity(DragonEntity.this.field_5974.method_43048(10));
                        if (activity == NightFuryFlightRules.RoamingAerialActivity.HOVER) {
                            aerialActivityTicks = NightFuryFlightRules.roamingHoverTicks(DragonEntity.this.field_5974.method_43048(61));
                            phase = LongFlightPhase.HOVER;
                        } else if (!chooseLongFlightDestination(false) && !beginLandingApproach()) {
                            applyEmergencyDescent();
                        }
                    }
                }
                case HOVER -> {
                    // Hold position in the air until the hover pause runs out.
                    DragonEntity.this.holdAutonomousFlight(DragonNavigationSnapshot.Phase.CRUISE, Double.POSITIVE_INFINITY);
                    // When the hover ends, the dragon cruises to a new destination if one is
                    // found. Otherwise it tries to land, or makes an emergency descent.
                    if (--aerialActivityTicks <= 0 && !chooseLongFlightDestination(false)) {
                        if (!beginLandingApproach()) {
                            applyEmergencyDescent();
                        }
                    } else if (aerialActivityTicks <= 0) {
                        phase = LongFlightPhase.CRUISE;
                    }
                }
                case APPROACH -> {
                    // If usable ground is right below, the dragon settles there; this ends the
                    // tick before the landing site is checked again.
                    if (settleOnNearbyGround(landingTarget)) {
                        return;
                    }
                    // A landing site that stops being open during the approach is dropped, and the
                    // dragon makes an emergency descent instead of replanning.
                    if (!DragonEntity.this.isAutonomousOpenLandingSite(class_2338.method_49638(landingTarget))) {
                        landingTarget = class_243.field_1353;
                        resetLandingProgress();
                        applyEmergencyDescent();
                        return;
                    }
                    // When progress toward the site stalls, the site is marked rejected and a new
                    // one is chosen.
                    if (updateLandingProgress(landingTarget)) {
                        rejectStalledLandingAndReplan();
                        return;
                    }
                    landingApproachTarget = DragonEntity.this.roamingLandingApproachTarget(landingTarget);
                    DragonEntity.this.method_5875(true);
                    flyDirectlyTo(landingApproachTarget, 1.35D, false);
                    double horizontalDistance = DragonEntity.this.method_19538().method_18805(1.0D, 0.0D, 1.0D)
                            .method_1022(landingApproachTarget.method_18805(1.0D, 0.0D, 1.0D));
                    // Descent starts within 8 blocks horizontally of the approach point and no
                    // more than 4 blocks above the landing target. Progress tracking is reset so
                    // the descent starts with a fresh stall count.
                    if (horizontalDistance <= 8.0D && DragonEntity.this.method_23318() - landingTarget.field_1351 <= 4.0) {
                        phase = LongFlightPhase.DESCEND;
                        resetLandingProgress();
                    }
                }
                case DESCEND -> {
                    if (settleOnNearbyGround(landingTarget)) {
                        return;
                    }
                    if (!DragonEntity.this.isAutonomousOpenLandingSite(class_2338.method_49638(landingTarget))) {
                        landingTarget = class_243.field_1353;
                        resetLandingProgress();
                        applyEmergencyDescent();
                        return;
                    }
                    if (updateLandingProgress(landingTarget)) {
                        rejectStalledLandingAndReplan();
                        return;
                    }
                    driveControlledLanding(landingTarget);
                }
                case EMERGENCY_DESCEND -> applyEmergencyDescent();
            }
        }

        @Override
        public void method_6270() {
            outingTicksRemaining = 0;
            rejectedLandingTarget = class_243.field_1353;
            rejectedLandingTicks = 0;
            resetLandingProgress();
            // While the dragon is ridden or waiting on a feed or bond player, the flight state is
            // left alone, since that interaction now owns the dragon's movement.
            if (method_5782() || pendingFeedPlayer != null || pendingBondPlayer != null) {
                return;
            }
            DragonEntity.this.method_5942().method_6340();
            setAiFlightActive(false);
            // Flight is turned off in the entity's own state only if turning off AI flight really
            // cleared it.
            if (!isAiFlightActive()) {
                DragonEntity.this.method_5875(false);
            }
            // A wild dragon with no target, no aggro player and not in water rests after landing.
            // If it is already on the ground the rest starts now; otherwise it is left pending
            // until touchdown.
            if (!method_6181() && method_5968() == null && wildAggroPlayer == null && !method_5816()) {
                wildLandingRestPending = true;
                if (DragonEntity.this.method_24828()) {
                    wildLandingRestPending = false;
                    beginWildGroundActivity();
                }
            }
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private boolean hasWanderIntent() {
            return !isVisuallyDowned()
                    && rivalWarningTarget == null
                    && !method_5782()
                    && !method_5816()
                    && waterExitRecoveryTicks == 0
                    && method_5968() == null
                    && getBehavior() != BehaviorState.SLEEPING
                    && getBehavior() != BehaviorState.SITTING
                    && pendingFeedPlayer == null
                    && pendingBondPlayer == null
                    && (method_6181()
                    ? getCommand() == DragonCommand.WANDER
                    : observedPlayer == null
                    && !hasActiveNaturalTamingEncounter()
                    && wildAggroPlayer == null
                    && (getBehavior() == BehaviorState.ROAMING || getBehavior() == BehaviorState.SEARCH));
        }

        /**
         * Picks a random destination column with an open landing site inside loaded chunks and the
         * home leash, then sets the cruise target above it and the matching landing target.
         */
        private boolean chooseLongFlightDestination(boolean pEstablishCruiseAltitude) {
            boolean returningHome = shouldReturnTowardHome();
            for (int attempt = 0; attempt < 64; attempt++) {
                double angle;
                // A wild dragon far from home picks headings toward home with a jitter of up to
                // about ±0.35 rad, so it drifts back over a few legs.
                if (returningHome && DragonEntity.this.method_18410()) {
                    class_2338 home = DragonEntity.this.method_18412();
                    angle = Math.atan2(home.method_10260() + 0.5D - DragonEntity.this.method_23321(),
                            home.method_10263() + 0.5D - DragonEntity.this.method_23317())
                            + (DragonEntity.this.field_5974.method_43058() - 0.5D) * 0.70D;
                } else {
                    class_243 motion = DragonEntity.this.method_18798();
                    // When speed is near zero, the heading comes from body yaw; the +90° lines the
                    // yaw up with the atan2(z, x) angle used for motion.
                    double heading = motion.method_37268() > 1.0e-5D
                            ? Math.atan2(motion.field_1350, motion.field_1352)
                            : Math.toRadians(DragonEntity.this.method_36454() + 90.0D);
                    // The first attempts stay near the current heading; later ones may go any direction.
                    double spread = attempt < 16 ? 1.10D : Math.PI * 2.0D;
                    angle = heading + (DragonEntity.this.field_5974.method_43058() - 0.5D) * spread;
                }

                double distance = NightFuryFlightRules.longFlightDistance(DragonEntity.this.field_5974.method_43058());
                int targetX = class_3532.method_15357(DragonEntity.this.method_23317() + Math.cos(angle) * distance);
                int targetZ = class_3532.method_15357(DragonEntity.this.method_23321() + Math.sin(angle) * distance);
                class_2338 chunkProbe = new class_2338(targetX, DragonEntity.this.method_24515().method_10264(), targetZ);
                // Targets in unloaded chunks or outside the home leash are skipped. Height and
                // ground are read only after this check.
                if (!DragonEntity.this.method_37908().method_22340(chunkProbe) || !isWithinWildHomeLeash(targetX, targetZ)) {
                    continue;
                }

                int groundY = DragonEntity.this.method_37908().method_8624(class_2902.class_2903.field_13203, targetX, targetZ);
                // Columns whose ground lies within 1 block of the world bottom or 3 blocks of the
                // top are rejected, so the cruise altitude can fit inside the ±5 block clamp.
                if (groundY <= DragonEntity.this.method_37908().method_31607() + 1
                        || groundY >= DragonEntity.this.method_37908().method_31600() - 3) {
                    continue;
                }
                class_2338 landingFeet = new class_2338(targetX, groundY, targetZ);
                if (!DragonEntity.this.isAutonomousOpenLandingSite(landingFeet)) {
                    continue;
                }

                // The first leg climbs by a random gain above whichever is higher, the dragon or
                // the ground. Later legs drift by up to ±5 from the current altitude but stay at
                // least 14 blocks above the target ground.
                if (pEstablishCruiseAltitude) {
                    double altitudeGain = NightFuryFlightRules.longFlightAltitudeGain(DragonEntity.this.field_5974.method_43058());
                    cruiseAltitude = class_3532.method_15350(
                            Math.max(DragonEntity.this.method_23318() + altitudeGain, groundY + altitudeGain),
                            DragonEntity.this.method_37908().method_31607() + 5.0D,
                            DragonEntity.this.method_37908().method_31600() - 5.0D);
                } else {
                    cruiseAltitude = class_3532.method_15350(
                            Math.max(groundY + 14.0D, cruiseAltitude + (DragonEntity.this.field_5974.method_43058() - 0.5D) * 10.0D),
                            DragonEntity.this.method_37908().method_31607() + 5.0D,
                            DragonEntity.this.method_37908().method_31600() - 5.0D);
                }
                cruiseTarget = new class_243(targetX + 0.5D, cruiseAltitude, targetZ + 0.5D);
                cruiseLegStart = DragonEntity.this.method_19538();
                cruiseCurveSide = DragonEntity.this.field_5974.method_43056() ? 1.0D : -1.0D;
                landingTarget = DragonEntity.this.landingTargetAt(landingFeet);
                return true;
            }
            return false;
        }

        /**
         * Returns a look-ahead point on the cruise leg, bent sideways along a sine arc whose size is
         * bounded by a fraction of the leg length, with a slight rise in the middle.
         */
        private class_243 curvedCruiseTarget() {
            class_243 leg = cruiseTarget.method_1020(cruiseLegStart);
            double distance = leg.method_37267();
            // For legs under 1 block, the target is returned directly; this also avoids dividing
            // by a near-zero length.
            if (distance < 1.0D) {
                return cruiseTarget;
            }
            class_243 traveled = DragonEntity.this.method_19538().method_1020(cruiseLegStart);
            // Progress is the horizontal projection of the distance traveled onto the leg, as a
            // fraction: 50 blocks along a 100-block leg gives 0.5.
            double progress = (traveled.field_1352 * leg.field_1352 + traveled.field_1350 * leg.field_1350)
                    / (distance * distance);
            // For example, on a 100-block leg the look-ahead is 18 blocks (0.18 of it, kept
            // between 6 and 24), and the sideways bend is at most 12 blocks (0.12 of it, capped at
            // 16).
            double lookAhead = Math.min(24.0D, Math.max(6.0D, distance * 0.18D));
            double ahead = class_3532.method_15350(progress + lookAhead / distance, 0.0D, 1.0D);
            // The bend is zero at both ends of the leg and largest in the middle. It is applied
            // along the horizontal perpendicular (-z, x), on the side chosen when the destination
            // was picked.
            double bend = Math.sin(Math.PI * ahead) * Math.min(16.0D, distance * 0.12D) * cruiseCurveSide;
            return cruiseLegStart.method_1019(leg.method_1021(ahead))
                    .method_1031(-leg.field_1350 / distance * bend,
                            Math.sin(Math.PI * ahead) * 2.0D,
                            leg.field_1352 / distance * bend);
        }

        private boolean beginLandingApproach() {
            if (!chooseEmergencyLandingDestination()) {
                return false;
            }
            // The stored approach point is a first estimate only; while in APPROACH it is
            // recomputed every tick from the landing target.
            landingApproachTarget = DragonEntity.this.terminalLandingApproachTarget(landingTarget, 18.0D);
            phase = LongFlightPhase.APPROACH;
            resetLandingProgress();
            return true;
        }

        /**
         * Samples random open landing sites around the dragon in every direction and keeps the
         * nearest one that is not recently rejected and lies within the remaining reach budget.
         */
        private boolean chooseEmergencyLandingDestination() {
            class_243 nearest = null;
            double nearestDistanceSquared = Double.POSITIVE_INFINITY;
            double effectiveMoveModifier = NightFuryFlightRules.effectiveAiFlightMoveModifier(1.35D,
                    DragonEntity.this.method_45325(class_5134.field_23720));
            double reachBudget = NightFuryFlightRules.landingReachBudget(
                    effectiveMoveModifier,
                    Math.max(160, outingTicksRemaining));
            double reachBudgetSquared = reachBudget * reachBudget;
            for (int attempt = 0; attempt < 64; attempt++) {
                double angle = DragonEntity.this.field_5974.method_43058() * Math.PI * 2.0D;
                // Candidates lie 8 to 48 blocks away in any direction. The nearest site that
                // passes all checks wins, not the first one found.
                double distance = 8.0D + DragonEntity.this.field_5974.method_43058() * 40.0D;
                int targetX = class_3532.method_15357(DragonEntity.this.method_23317() + Math.cos(angle) * distance);
                int targetZ = class_3532.method_15357(DragonEntity.this.method_23321() + Math.sin(angle) * distance);
                class_2338 probe = new class_2338(targetX, DragonEntity.this.method_24515().method_10264(), targetZ);
                if (!DragonEntity.this.method_37908().method_22340(probe) || !isWithinWildHomeLeash(targetX, targetZ)) {
                    continue;
                }
                int groundY = DragonEntity.this.method_37908().method_8624(class_2902.class_2903.field_13203, targetX, targetZ);
                class_2338 landingFeet = new class_2338(targetX, groundY, targetZ);
                if (DragonEntity.this.isAutonomousOpenLandingSite(landingFeet)) {
                    class_243 candidate = DragonEntity.this.landingTargetAt(landingFeet);
                    if (isRejectedLandingTarget(candidate, rejectedLandingTarget, rejectedLandingTicks)) {
                        continue;
                    }
                    double candidateDistanceSquared = DragonEntity.this.method_19538().method_1025(candidate);
                    if (candidateDistanceSquared > reachBudgetSquared) {
                        continue;
                    }
                    if (candidateDistanceSquared < nearestDistanceSquared) {
                        nearest = candidate;
                        nearestDistanceSquared = candidateDistanceSquared;
                    }
                }
            }
            if (nearest == null) {
                return false;
            }
            landingTarget = nearest;
            return true;
        }

        private boolean shouldReturnTowardHome() {
            if (method_6181() || !DragonEntity.this.method_18410()) {
                return false;
            }
            class_2338 home = DragonEntity.this.method_18412();
            // A wild dragon with a home starts heading back once it is at least 138.24 blocks away
            // horizontally; the distances are compared squared so no square root is taken.
            double returnDistance = 138.24;
            return horizontalDistanceSquared(DragonEntity.this.method_23317(), DragonEntity.this.method_23321(),
                    home.method_10263() + 0.5D, home.method_10260() + 0.5D) >= returnDistance * returnDistance;
        }
    }

}
