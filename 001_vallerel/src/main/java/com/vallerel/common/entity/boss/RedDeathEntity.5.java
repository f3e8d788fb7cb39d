package com.vallerel.common.entity.boss;

import com.vallerel.common.entity.dragon.DragonAnimationDiagnosticSource;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class RedDeathEntity extends class_1588 implements BlueEntity, class_1432, DragonAnimationDiagnosticSource,
        DragonNavigationAccess, DragonAwarenessAccess {
    private final DragonAwareness awareness = new DragonAwareness();

    private static final double PURSUIT_APPROACH_TURN_RADIANS = Math.toRadians(10.0);
    private static final double BITE_START_FACING_RADIANS = Math.toRadians(70.0);
    private static final Animation ROAR = Animation.begin().thenPlay("animation.bda.red_death.roar");

    private class_2338 arenaCenter;
    private int phaseAge;
    private int fireBreathCooldown;
    private int biteCooldown;
    private int orbitDirection = 1;
    private boolean combatDescentCommitted;
    private class_243 pursuitApproachDirection = class_243.field_1353;
    @Nullable
    private UUID pursuitApproachTargetId;
    private class_243 pursuitFlankDestination = class_243.field_1353;
    private int pursuitFlankTicks;
    @Nullable
    private UUID pursuitFlankTargetId;
    private int coverEscapeTicks;
    private class_243 coverEscapeStart = class_243.field_1353;
    private class_243 coverEscapeDestination = class_243.field_1353;
    private double coverEscapeCeiling;
    @Nullable
    private UUID coverEscapeTargetId;
    private int pursuitRecoveryTicks;
    private int pursuitRecoveryCommitTicks;
    private int pursuitRecoveryDirection;
    private boolean pursuitRecoveryDirectionReversed;
    @Nullable
    private UUID pursuitRecoveryTargetId;
    private boolean craterEgressActive;
    private class_243 craterEgressDirection = class_243.field_1353;
    private double craterEgressClearanceY;
    private int blockedAttackLaneTicks;
    private RedDeathBehaviorRules.Attack lastAttack = RedDeathBehaviorRules.Attack.NONE;
    private class_243 fireAimDirection = class_243.field_1353;
    private boolean fireAimLocked;
    private class_243 biteAimPoint = class_243.field_1353;
    private class_243 biteApproachDirection = class_243.field_1353;
    private boolean biteHitConsumed;
    private boolean biteConnected;
    private boolean biteSnapTelegraphed;
    private long homeReturnStartedGameTime = -1L;
    private boolean attackLineOfSightComputed;
    private boolean attackLineOfSightClear;

    enum CombatPhase {
        DORMANT,
        WAKE,
        TAKEOFF,
        CHASE,
        ORBIT,
        FIRE_WINDUP,
        FIRE_BREATH,
        ROAR,
        SWOOP,
        BITE,
        RECOVER,
        RETURN,
        HOME_RETURN,
        HOME_DESCENT;

        // Out-of-range network values are clamped to the nearest valid phase.
        private static CombatPhase fromNetwork(byte pValue) {
            // Casting to byte limits the input to -128..127. Negative values map to the first
            // phase, DORMANT, and values past the last ordinal map to HOME_DESCENT, so a bad
            // packet can never throw an index exception.
            return values()[class_3532.method_15340(pValue, 0, values().length - 1)];
        }
    }

    private class_243 rememberedSearchDestination(class_243 pRememberedEye) {
        class_243 approach =
                RedDeathCombatRules.stablePursuitApproachDirection(
                        method_19538(),
                        pRememberedEye,
                        class_243.field_1353,
                        PURSUIT_APPROACH_TURN_RADIANS);
        // The search point is staged 30 blocks above the remembered eye and then pulled 48 blocks
        // back along the approach, so the boss hangs off instead of overflying the spot.
        return RedDeathCombatRules.pursuitStagingRoot(
                        pRememberedEye,
                        approach,
                        RedDeathBitePose.localHitOrigin(),
                        30.0)
                .method_1020(approach.method_1021(48.0));
    }

    private void beginChase() {
        homeReturnStartedGameTime = -1L;
        combatDescentCommitted = true;
        // A chase lasts between 180 and 220 ticks.
        setPhase(CombatPhase.CHASE, 180 + field_5974.method_43048(41));
    }

    private void chaseTarget(class_3218 pLevel, class_1309 pTarget, double pSpeed) {
        // A flank committed against a different target is discarded before use.
        if (pursuitFlankTicks > 0 && !pTarget.method_5667().equals(pursuitFlankTargetId)) {
            pursuitFlankTicks = 0;
            pursuitFlankDestination = class_243.field_1353;
            pursuitFlankTargetId = null;
        }
        // A zero-length destination marks "no flank point", even while ticks remain.
        if (pursuitFlankTicks > 0 && pursuitFlankDestination.method_1027() > 1.0E-7) {
            pursuitFlankTicks--;
            flyPressureTo(pLevel, pursuitFlankDestination, pTarget, pSpeed, chaseRootAltitudeOffset(pTarget));
            // Squared distance is compared with 42², which is 1764.
            if (method_19538().method_1025(pursuitFlankDestination) <= 42.0 * 42.0) {
                pursuitFlankTicks = 0;
                pursuitFlankDestination = class_243.field_1353;
            }
            return;
        }

        // The lead is clamped, and the clamped offset is added to the target's eye position.
        class_243 targetLead = RedDeathCombatRules.clampedLead(targetMotion(pTarget),
                6.0, 12.0);
        class_243 ledTarget =
                new class_243(
                        pTarget.method_23317() + targetLead.field_1352,
                        pTarget.method_23320() + targetLead.field_1351,
                        pTarget.method_23321() + targetLead.field_1350);
        class_243 destination = pursuitStagingDestination(pTarget, ledTarget);
        flyPressureTo(pLevel, destination, pTarget, pSpeed, chaseRootAltitudeOffset(pTarget));
    }

    private class_243 pursuitStagingDestination(class_1309 pTarget, class_243 pLedTarget) {
        // On a target change the previous direction is zero. This lets
        // stablePursuitApproachDirection pick a fresh heading instead of turning at most 10° from
        // the old one.
        boolean targetChanged = !pTarget.method_5667().equals(pursuitApproachTargetId);
        class_243 previousDirection =
                targetChanged ? class_243.field_1353 : pursuitApproachDirection;
        pursuitApproachDirection =
                RedDeathCombatRules.stablePursuitApproachDirection(
                        method_19538(),
                        pLedTarget,
                        previousDirection,
                        PURSUIT_APPROACH_TURN_RADIANS);
        pursuitApproachTargetId = pTarget.method_5667();
        return RedDeathCombatRules.pursuitStagingRoot(
                pLedTarget,
                pursuitApproachDirection,
                RedDeathBitePose.localHitOrigin(),
                chaseMouthHeightAboveTarget(pTarget));
    }

    private void updateBlockedAttackLane(class_3218 pLevel, class_1309 pTarget) {
        // While a flank is in progress the blocked-lane counter stays at zero, so a flank can
        // never be cut short by a cover escape.
        if (pursuitFlankTicks > 0) {
            blockedAttackLaneTicks = 0;
            return;
        }
        boolean clearFire = hasFlameLineOfSight(pLevel, flameOrigin(), pTarget);
        boolean clearBite = hasAttackLineOfSight(pLevel, biteOrigin(), pTarget);
        double mouthDistance = biteOrigin().method_1022(pTarget.method_33571());
        // Close to the target, a lane only counts as open when the bite can actually get through.
        boolean crampedAttack = flameOrigin().method_1025(pTarget.method_33571()) < 24.0 * 24.0
                && (!clearBite || !hasReachableBiteRoot(pLevel, pTarget, mouthDistance));
        // Past 320 blocks of mouth distance a blocked lane is ignored, and the boss keeps closing
        // in rather than escaping.
        boolean blocked = mouthDistance <= 320.0
                && ((!clearFire && !clearBite) || crampedAttack);
        // The counter resets to zero on any tick the lane is open, so only consecutive blocked
        // ticks count toward a replan.
        blockedAttackLaneTicks = blocked ? blockedAttackLaneTicks + 1 : 0;
        // The escape is requested only once the blocked count has built up under the 18-tick
        // threshold. This keeps a single frame of lost sight from starting a cover escape.
        if (RedDeathBehaviorRules.shouldReplanBlockedLane(blockedAttackLaneTicks, 18)) {
            beginCoverEscape(pLevel, pTarget.method_5667(), pTarget.method_33571());
        }
    }

    private void beginCoverEscape(
            class_3218 pLevel,
            UUID pTargetId,
            class_243 pObservedEye) {
        // A cover escape already running against the same target is not restarted. Restarting
        // would reset the 100-tick timer and pick a new side every tick.
        if (coverEscapeTicks > 0 && pTargetId.equals(coverEscapeTargetId)) {
            return;
        }
        resetPursuitAttackCommitments();
        combatDescentCommitted = false;
        biteApproachDirection = class_243.field_1353;
        // Marking the bite as consumed keeps any bite already in progress from landing after the
        // boss has given up the approach.
        biteHitConsumed = true;
        biteSnapTelegraphed = false;
        fireAimLocked = false;
        fireAimDirection = class_243.field_1353;
        coverEscapeStart = method_19538();
        // The ceiling is at least the current height, so the escape never forces a descent. It
        // aims 96 blocks above the observed eye and is capped at the world flight limit. For
        // example, an eye at y=70 with the boss at y=100 gives min(limit, 166).
        coverEscapeCeiling =
                Math.min(
                        maximumFlightAltitude(pLevel),
                        Math.max(method_23318(), pObservedEye.field_1351 + 96.0));
        class_2338 center = arenaCenter();
        class_243 centerPoint =
                new class_243(center.method_10263() + 0.5, 0.0, center.method_10260() + 0.5);
        class_243 chosen =
                RedDeathCombatRules.coverEscapeDestination(
                        method_19538(),
                        pObservedEye,
                        centerPoint,
                        orbitDirection,
                        290.0,
                        coverEscapeCeiling);
        class_243 alternate =
                RedDeathCombatRules.coverEscapeDestination(
                        method_19538(),
                        pObservedEye,
                        centerPoint,
                        -orbitDirection,
                        290.0,
                        coverEscapeCeiling);
        class_243 chosenStep =
                RedDeathCombatRules.limitHorizontalStep(method_19538(), chosen, 24.0);
        class_243 alternateStep =
                RedDeathCombatRules.limitHorizontalStep(method_19538(), alternate, 24.0);
        // Both orbit directions are scored on a 24-block first step. If the alternate side wins,
        // orbitDirection is flipped as well, so later orbiting keeps going the way the escape
        // went.
        if (RedDeathCombatRules.preferAlternateCoverEscape(
                method_19538(),
                chosen,
                alternate,
                rootLaneNeedsTerrainAvoidance(pLevel, chosenStep),
                rootLaneNeedsTerrainAvoidance(pLevel, alternateStep))) {
            chosen = alternate;
            orbitDirection *= -1;
        }
        coverEscapeDestination = chosen;
        coverEscapeTargetId = pTargetId;
        coverEscapeTicks = 100;
        // Hold off attacks for at least the length of the escape.
        biteCooldown = Math.max(biteCooldown, 100);
        // Breath is held off for only 20 ticks, which is much shorter than the bite hold, so the
        // boss can still breathe fire while retreating.
        fireBreathCooldown = Math.max(fireBreathCooldown, 20);
        setPhase(CombatPhase.RECOVER, 100);
    }

    private boolean tickCoverEscape(class_3218 pLevel, @Nullable class_1309 pTarget) {
        if (coverEscapeTicks <= 0) {
            return false;
        }
        // The escape is dropped if the target dies, goes missing, or changes, because its
        // destination was computed from that target's eye.
        if (pTarget == null
                || !pTarget.method_5805()
                || !pTarget.method_5667().equals(coverEscapeTargetId)) {
            resetCoverEscape();
            return false;
        }

        coverEscapeTicks--;
        class_243 destination = routeCoverEscapeDestination(pLevel);
        // Face the escape destination while flying toward it.
        method_5988().method_6230(destination.field_1352, destination.field_1351, destination.field_1350, 6.0F, 4.0F);
        flyTo(destination.field_1352, destination.field_1351, destination.field_1350, 0.41999998688697815);
        awareness.decisions().choose("boss/reposition", "blocked or missed jaw approach", pLevel.method_8510());

        // The first argument is the elapsed ticks, counting up from 0 to 100 as coverEscapeTicks
        // counts down from 100.
        if (RedDeathCombatRules.coverEscapeComplete(
                100 - coverEscapeTicks,
                coverEscapeTicks,
                coverEscapeStart,
                method_19538(),
                coverEscapeDestination)) {
            resetCoverEscape();
            // After a finished escape the bite stays locked for at least 44 ticks, which matches
            // the cooldown set by beginBite.
            biteCooldown = Math.max(biteCooldown, 44);
            beginChase();
        }
        return true;
    }

    private class_243 routeCoverEscapeDestination(class_3218 pLevel) {
        class_2338 center = arenaCenter();
        class_243 centerPoint =
                new class_243(center.method_10263() + 0.5, 0.0, center.method_10260() + 0.5);
        // Crater egress takes priority over the orbit routing whenever it yields a destination.
        class_243 egress = craterEgressDestination(pLevel, centerPoint);
        if (egress != null) {
            return egress;
        }
        class_243 desired =
                RedDeathCombatRules.routeAroundCraterCore(
                        method_19538(),
                        coverEscapeDestination,
                        centerPoint,
                        orbitDirection,
                        90.0,
                        290.0,
                        0.36);
        // Each step is at most 24 blocks horizontally. It is kept within 290 of the arena center
        // and vertically between 8 above the world floor and the escape ceiling.
        class_243 step =
                RedDeathCombatRules.boundedPursuitStep(
                        method_19538(),
                        desired,
                        centerPoint,
                        290.0,
                        24.0,
                        pLevel.method_31607() + 8.0,
                        coverEscapeCeiling);
        // An unloaded chunk along the ray counts as unusable, so the code falls through to the
        // lifted alternatives.
        boolean loaded = hasLoadedRayChunks(pLevel, method_19538(), step);
        if (loaded && !rootLaneNeedsTerrainAvoidance(pLevel, step)) {
            return step;
        }
        // Try the same step lifted higher before falling back to a straight climb.
        class_243 raised =
                new class_243(
                        step.field_1352,
                        Math.min(coverEscapeCeiling, Math.max(step.field_1351, method_23318() + 26.0)),
                        step.field_1350);
        if (loaded
                && recoveryLaneImprovesTerrainClearance(pLevel, raised)
                && hasClearLoadedLineOfSight(
                        pLevel,
                        method_19538().method_1031(0.0, 3.0, 0.0),
                        raised.method_1031(0.0, 3.0, 0.0))) {
            return raised;
        }
        // As a last resort the boss climbs straight up 26 blocks, capped at the ceiling, without
        // moving horizontally.
        return new class_243(
                method_23317(),
                Math.min(coverEscapeCeiling, method_23318() + 26.0),
                method_23321());
    }

    private void resetCoverEscape() {
        coverEscapeTicks = 0;
        coverEscapeStart = class_243.field_1353;
        coverEscapeDestination = class_243.field_1353;
        coverEscapeTargetId = null;
        coverEscapeCeiling = 0.0;
    }

    private void scheduleLocalFlank(
            @Nullable class_1309 pTarget,
            boolean pReverseFailedLane) {
        UUID targetId = pTarget == null ? null : pTarget.method_5667();
        boolean sameCommittedTarget = targetId != null && targetId.equals(pursuitFlankTargetId);
        // An active flank on the same target is kept unless the caller reports that this lane
        // failed. A failed lane flips the orbit side and recomputes.
        if (pursuitFlankTicks > 0 && sameCommittedTarget && !pReverseFailedLane) {
            return;
        }
        class_2338 center = arenaCenter();
        class_243 centerPoint =
                new class_243(
                        center.method_10263() + 0.5,
                        0.0,
                        center.method_10260() + 0.5);
        // With no target, the flank is computed around the boss's own position.
        class_243 targetPoint =
                pTarget == null
                        ? method_19538()
                        : new class_243(
                        pTarget.method_23317(),
                        pTarget.method_23320() + chaseRootAltitudeOffset(pTarget),
                        pTarget.method_23321());
        if (pReverseFailedLane) {
            orbitDirection *= -1;
        }
        pursuitFlankDestination =
                RedDeathCombatRules.localFlankDestination(
                        method_19538(),
                        targetPoint,
                        centerPoint,
                        orbitDirection,
                        40.0,
                        0.0,
                        290.0);
        // A flank lasts 18 ticks. chaseTarget also ends it early once the boss is within 42 blocks
        // of the flank point.
        pursuitFlankTicks = 18;
        pursuitFlankTargetId = targetId;
        // The approach direction is cleared so that pursuit after the flank picks a fresh
        // direction instead of turning back toward the old one.
        resetPursuitApproach();
    }

    private boolean isAirborneTarget(class_1309 pTarget) {
        // The vehicle, not the rider, decides whether a target counts as airborne, so a passenger
        // of a grounded mount counts as grounded.
        class_1297 motionSource = pTarget.method_5668();
        return motionSource != null && !motionSource.method_24828();
    }

    private double chaseMouthHeightAboveTarget(class_1309 pTarget) {
        return isAirborneTarget(pTarget) ? 8.0 : 30.0;
    }

    private double biteMouthHeightAboveTarget(class_1309 pTarget) {
        // Both branches return 0, so the bite always aims the mouth at the target's eye height.
        return isAirborneTarget(pTarget) ? 0.0 : 0.0;
    }

    private double chaseRootAltitudeOffset(class_1309 pTarget) {
        // The offset turns a wanted mouth height into a root height. It is 30 blocks above ground
        // targets or 8 above airborne ones, minus the mouth's local height above the root.
        return chaseMouthHeightAboveTarget(pTarget) - RedDeathBitePose.localHitOrigin().field_1351;
    }

    private double biteRootAltitudeOffset(class_1309 pTarget) {
        return biteMouthHeightAboveTarget(pTarget) - RedDeathBitePose.localHitOrigin().field_1351;
    }

    private void resetPursuitRouting() {
        resetCoverEscape();
        resetPursuitAttackCommitments();
        biteApproachDirection = class_243.field_1353;
        resetCraterEgress();
    }

    private void resetPursuitAttackCommitments() {
        resetPursuitApproach();
        pursuitFlankDestination = class_243.field_1353;
        pursuitFlankTicks = 0;
        pursuitFlankTargetId = null;
        resetPursuitRecovery();
        blockedAttackLaneTicks = 0;
    }

    private void resetPursuitApproach() {
        pursuitApproachDirection = class_243.field_1353;
        pursuitApproachTargetId = null;
    }

    private void resetPursuitRecovery() {
        pursuitRecoveryTicks = 0;
        pursuitRecoveryCommitTicks = 0;
        pursuitRecoveryDirection = 0;
        pursuitRecoveryDirectionReversed = false;
        pursuitRecoveryTargetId = null;
    }

    private void resetCraterEgress() {
        craterEgressActive = false;
        craterEgressDirection = class_243.field_1353;
        craterEgressClearanceY = 0.0;
    }

    private class_243 targetMotion(class_1309 pTarget) {
        class_1297 motionSource = pTarget.method_5668();
        // A player's own movement is read from method_60478 rather than its velocity field. Riders
        // use their vehicle's velocity.
        if (motionSource == pTarget && pTarget instanceof class_3222 player) {
            return player.method_60478();
        }
        return motionSource == null ? pTarget.method_18798() : motionSource.method_18798();
    }

    private boolean canSwoopTarget(class_3218 pLevel, class_1309 pTarget) {
        class_2338 center = arenaCenter();
        double deltaX = pTarget.method_23317() - (center.method_10263() + 0.5);
        double deltaZ = pTarget.method_23321() - (center.method_10260() + 0.5);
        // A swoop is allowed only when the target is at least 270 blocks from the arena center
        // horizontally, or within 10 blocks below the overflight altitude.
        return deltaX * deltaX + deltaZ * deltaZ >= 270.0 * 270.0
                || pTarget.method_23320() >= overflightAltitude(pLevel) - 10.0;
    }

    private boolean canStartBiteApproach(
            class_3218 pLevel,
            class_1309 pTarget,
            boolean pPreemptiveOpportunity) {
        // Bites cannot start during a cover escape. This pairs with the bite cooldown set in
        // beginCoverEscape.
        if (coverEscapeTicks > 0) {
            return false;
        }
        class_243 origin = biteOrigin();
        double mouthDistance = origin.method_1022(pTarget.method_33571());
        return RedDeathBehaviorRules.canStartBiteApproach(
                biteCooldown,
                phaseAge,
                12,
                mouthDistance,
                190.0,
                pPreemptiveOpportunity,
                (pPreemptiveOpportunity || canSwoopTarget(pLevel, pTarget))
                        && hasReachableBiteRoot(pLevel, pTarget, mouthDistance),
                hasAttackLineOfSight(pLevel, origin, pTarget));
    }

    private boolean hasReachableBiteRoot(
            class_3218 pLevel,
            class_1309 pTarget,
            double pMouthDistance) {
        // Airborne targets and targets already within reach skip the terrain check.
        if (!isAirborneTarget(pTarget) && !(pMouthDistance <= 14.0)) {
            class_243 approach = pTarget.method_33571().method_1020(method_19538());
            // If the boss is level with the target's eye horizontally there is no usable approach
            // direction, so the bite counts as unreachable.
            if (approach.method_37268() < 1.0E-7) {
                return false;
            }
            class_243 desiredRoot =
                    RedDeathCombatRules.pursuitStagingRoot(
                            pTarget.method_33571(),
                            approach,
                            RedDeathBitePose.localHitOrigin(),
                            biteMouthHeightAboveTarget(pTarget));
            return !rootLaneNeedsTerrainAvoidance(pLevel, desiredRoot);
        }
        return true;
    }

    private boolean isPreemptiveBiteOpportunity(class_1309 pTarget) {
        class_243 origin = biteOrigin();
        class_243 toTarget = pTarget.method_33571().method_1020(origin);
        boolean mouthFacingTarget = mouthFaces(pTarget.method_33571(), BITE_START_FACING_RADIANS);
        // The boss's own velocity is clamped to its movement speed attribute times 0.483. The
        // relative motion is then the target's velocity minus this travel.
        class_243 biteTravelVelocity =
                RedDeathCombatRules.clampedLead(
                        method_18798(),
                        1.0,
                        method_45325(class_5134.field_23720)
                                * 0.4829999849200248);
        class_243 relativeMotion = targetMotion(pTarget).method_1020(biteTravelVelocity);
        return mouthFacingTarget
                && RedDeathBehaviorRules.isPreemptiveBiteOpportunity(
                toTarget,
                relativeMotion,
                38,
                42,
                14.0,
                190.0);
    }

    private boolean tryStartPreemptiveBiteInterrupt(
            class_3218 pLevel,
            CombatPhase pPhase,
            class_1309 pTarget) {
        boolean phaseEligible =
                switch (pPhase) {
                    case FIRE_WINDUP, FIRE_BREATH, ROAR, RECOVER -> true;
                    default -> false;
                };
        // Fire commitment is protected just after a fire phase starts and on salvo frames. Only a
        // target within 14 blocks of the mouth can override that protection.
        boolean nonInterruptibleFrame =
                RedDeathBehaviorRules.protectFireCommitment(
                        pPhase == CombatPhase.FIRE_WINDUP,
                        pPhase == CombatPhase.FIRE_BREATH,
                        phaseAge,
                        2,
                        isFireSalvoFrame(),
                        biteOrigin().method_1022(pTarget.method_33571()),
                        14.0);
        boolean opportunity = phaseEligible && isPreemptiveBiteOpportunity(pTarget);
        // The bite path is evaluated only when there is already an opportunity, which avoids the
        // line-of-sight and terrain work otherwise.
        boolean bitePathReady = opportunity && canStartBiteApproach(pLevel, pTarget, true);
        if (!RedDeathBehaviorRules.shouldInterruptForPreemptiveBite(
                phaseEligible,
                nonInterruptibleFrame,
                biteCooldown,
                opportunity,
                bitePathReady)) {
            return false;
        }
        // A preemptive bite also commits to descending and unlocks fire aim, so an interrupted
        // breath does not keep its aim.
        combatDescentCommitted = true;
        fireAimLocked = false;
        lastAttack = RedDeathBehaviorRules.Attack.BITE;
        beginBite(pTarget);
        return true;
    }

    private class_243 biteOrigin() {
        return RedDeathBitePose.worldHitOrigin(method_19538(), field_6283);
    }

    private class_243 rootPositionForBite(class_243 pMouthTarget) {
        // With no approach direction the bite uses the body yaw. Otherwise atan2 gives the yaw
        // from the approach vector in degrees (57.2958 per radian), minus 90 to match the yaw
        // convention.
        float approachYaw =
                biteApproachDirection.method_1027() < 1.0E-7
                        ? field_6283
                        : (float)
                        (class_3532.method_15349(
                                biteApproachDirection.field_1350,
                                biteApproachDirection.field_1352)
                                * 57.2957763671875)
                        - 90.0F;
        return RedDeathBitePose.rootPositionForMouthTarget(pMouthTarget, approachYaw);
    }

    private boolean hasAttackLineOfSight(class_3218 pLevel, class_243 pOrigin, class_1309 pTarget) {
        // The cached result is reused within one tick for the same target. This means the first
        // origin asked for that tick decides the answer for later callers, including biteOrigin
        // callers.
        prepareLineOfSightCache(pLevel, pTarget);
        if (!attackLineOfSightComputed) {
            attackLineOfSightClear = hasClearLoadedLineOfSight(pLevel, pOrigin, pTarget.method_33571());
            attackLineOfSightComputed = true;
        }
        return attackLineOfSightClear;
    }

    private void beginBite(class_1309 pTarget) {
        commitBiteApproach(pTarget);
        // The approach direction is computed before the pursuit commitments are cleared, because
        // it reads pursuitApproachDirection.
        resetPursuitAttackCommitments();
        // The aim point leads the target by 40 ticks of its motion, clamped to a 24-block offset.
        biteAimPoint = predictedBiteAimPoint(pTarget, 40);
        biteHitConsumed = false;
        biteConnected = false;
        biteSnapTelegraphed = false;
        biteCooldown = 44;
        // The bite phase runs 50 ticks, and the 44-tick cooldown runs alongside it.
        setPhase(CombatPhase.BITE, 50);
    }

    private void commitBiteApproach(class_1309 pTarget) {
        class_243 previous =
                pTarget.method_5667().equals(pursuitApproachTargetId)
                        ? pursuitApproachDirection
                        : class_243.field_1353;
        biteApproachDirection =
                RedDeathCombatRules.stablePursuitApproachDirection(
                        method_19538(),
                        pTarget.method_33571(),
                        previous,
                        PURSUIT_APPROACH_TURN_RADIANS);
    }

    private class_243 predictedBiteAimPoint(class_1309 pTarget, int pLeadTicks) {
        return pTarget.method_33571()
                .method_1019(
                        RedDeathCombatRules.clampedLead(
                                targetMotion(pTarget),
                                Math.max(0, pLeadTicks),
                                24.0));
    }

}
