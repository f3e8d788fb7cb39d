package com.vallerel.common.entity.boss;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnosticSource;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class RedDeathEntity extends class_1588 implements BlueEntity, class_1432,
        DragonAnimationDiagnosticSource, DragonNavigationAccess, DragonAwarenessAccess {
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

        /**
         * The incoming byte is clamped to the valid ordinal range, so an out-of-range value maps
         * to DORMANT or HOME_DESCENT instead of throwing.
         */
        private static CombatPhase fromNetwork(final byte value) {
            return values()[class_3532.method_15340(value, 0, values().length - 1)];
        }
    }

    private static final class_2940<Boolean> ENGAGED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13323);
    private static final Animation BITE = Animation.begin().thenPlay("animation.bda.red_death.bite");

    private final class_3213 bossEvent;
    private final RedDeathFlightMoveControl flightMoveControl;
    private final Set<UUID> participants = new HashSet<>();
    private class_2338 arenaCenter;
    private class_2338 beachAnchor;
    private int fireBreathCooldown;
    private int biteCooldown;
    private int roarCooldown;

    private final RedDeathThreatTracker playerThreat = new RedDeathThreatTracker();
    private long nextPlayerSelectionTick;
    private int orbitDirection = 1;
    private boolean combatDescentCommitted;
    private int pursuitRecoveryTicks;
    private int pursuitRecoveryCommitTicks;
    private int pursuitRecoveryDirection;
    private boolean pursuitRecoveryDirectionReversed;
    private @Nullable UUID pursuitRecoveryTargetId;
    private boolean craterEgressActive;
    private class_243 craterEgressDirection = class_243.field_1353;
    private double craterEgressClearanceY;
    private class_243 fireAimPoint = class_243.field_1353;
    private class_243 fireAimDirection = class_243.field_1353;
    private boolean fireAimLocked;
    private class_243 biteAimPoint = class_243.field_1353;
    private boolean biteHitConsumed;
    private boolean biteSnapTelegraphed;
    private long lastEligibleCombatantGameTime = -1L;
    private long homeReturnStartedGameTime = -1L;

    private void tickHomeReturn(final class_3218 level) {
        if (homeReturnTimedOut(level)) {
            replanHomeReturn(level);
        }
        class_243 home = restPosition();
        class_2338 center = arenaCenter();
        class_243 centerPoint = new class_243(
                center.method_10263() + 0.5D,
                0.0D,
                center.method_10260() + 0.5D);
        // Home return flies to the orbit ring (270 to 300 blocks from the center) at orbit
        // altitude above the rest point, not straight to the rest point.
        class_243 approach = RedDeathCombatRules.clampHorizontalAnnulus(
                new class_243(home.field_1352, orbitAltitude(level), home.field_1350),
                centerPoint,
                270.0D,
                300.0D);
        flyCombatTo(level, approach, 0.41999998688697815D);
        double horizontalDistance = Math.hypot(method_23317() - approach.field_1352, method_23321() - approach.field_1350);
        // Descent starts within 28 blocks horizontally and 18 vertically of that approach point.
        if (horizontalDistance <= 28.0D && Math.abs(method_23318() - approach.field_1351) <= 18.0D) {
            setPhase(CombatPhase.HOME_DESCENT, 1);
        }
    }

    private void tickHomeDescent(final class_3218 level) {
        // A timed-out descent restarts the whole home return with a fresh start time and flipped
        // orbit direction.
        if (homeReturnTimedOut(level)) {
            replanHomeReturn(level);
            return;
        }
        class_243 home = restPosition();
        flyTo(home.field_1352, home.field_1351, home.field_1350, 0.2729999914765358D);
        // Squared distance: 4.0 means within 2 blocks of the rest point.
        if (method_19538().method_1025(home) <= 4.0D) {
            settleDormant();
        }
    }

    private class_243 restPosition() {
        // With no beach anchor, the current block becomes the rest point, so descent settles where
        // the entity already is.
        class_2338 beach = beachAnchor == null ? method_24515() : beachAnchor;
        return new class_243(beach.method_10263() + 0.5D, beach.method_10264(), beach.method_10260() + 0.5D);
    }

    private boolean homeReturnTimedOut(final class_3218 level) {
        return RedDeathBehaviorRules.inactivityElapsed(
                homeReturnStartedGameTime,
                level.method_8510(),
                1200);
    }

    private void replanHomeReturn(final class_3218 level) {
        homeReturnStartedGameTime = level.method_8510();
        orbitDirection *= -1;
        combatDescentCommitted = false;
        resetPursuitRouting();
        setPhase(CombatPhase.HOME_RETURN, 1);
    }

    /**
     * Only an engaged boss returns; 6000 ticks with no eligible combatant triggers the return.
     */
    private boolean shouldReturnAfterUnobservedCombat(final class_3218 level) {
        return isEngaged() && RedDeathBehaviorRules.inactivityElapsed(
                lastEligibleCombatantGameTime,
                level.method_8510(),
                6000);
    }

    /**
     * Clears all combat state, aims, cooldowns, participants and threat, so the next engagement
     * starts fresh; the roar cooldown is instead given a new delay.
     */
    private void settleDormant() {
        setEncounterYaw(restingYaw());
        field_6011.method_12778(ENGAGED, false);
        bossEvent.method_14091(false);
        method_5980(null);
        releaseLineOfSightTickets();
        releaseRenderTickTicket();
        field_6189.method_6340();
        method_18799(class_243.field_1353);
        field_5960 = false;
        method_5875(false);
        fireBreathCooldown = 0;
        biteCooldown = 0;
        fireAimPoint = class_243.field_1353;
        fireAimDirection = class_243.field_1353;
        fireAimLocked = false;
        biteAimPoint = class_243.field_1353;
        biteHitConsumed = false;
        biteSnapTelegraphed = false;
        combatDescentCommitted = false;
        resetPursuitRouting();
        roarCooldown = nextRoarDelay();
        lastEligibleCombatantGameTime = -1L;
        homeReturnStartedGameTime = -1L;
        participants.clear();
        playerThreat.clear();
        nextPlayerSelectionTick = 0L;
        setPhase(CombatPhase.DORMANT, 1);
    }

    private boolean isReturningHome() {
        CombatPhase phase = combatPhase();
        return phase == CombatPhase.HOME_RETURN || phase == CombatPhase.HOME_DESCENT;
    }

    private void flyCombatTo(final class_3218 level, final class_243 desired, final double speed) {
        class_243 routed = routeCombatDestination(level, desired);
        flyTo(routed.field_1352, routed.field_1351, routed.field_1350, speed);
    }

    private void flyPressureTo(
            final class_3218 level,
            final class_243 desired,
            final class_1309 target,
            final double speed,
            final double minimumAltitudeAboveTarget) {
        class_243 routed = routePressureDestination(level, desired, target, minimumAltitudeAboveTarget);
        flyTo(routed.field_1352, routed.field_1351, routed.field_1350, speed);
    }

    private class_243 routePressureDestination(
            final class_3218 level,
            final class_243 desired,
            final class_1309 target,
            final double minimumAltitudeAboveTarget) {
        return routePressureDestination(
                level,
                desired,
                target.method_5667(),
                target.method_33571(),
                minimumAltitudeAboveTarget);
    }

    private class_243 routePressureDestination(
            final class_3218 level,
            final class_243 desired,
            final UUID targetId,
            final class_243 targetPoint,
            final double minimumAltitudeAboveTarget) {
        class_2338 center = arenaCenter();
        class_243 centerPoint = new class_243(
                center.method_10263() + 0.5D,
                0.0D,
                center.method_10260() + 0.5D);
        // Crater egress takes priority over any pursuit or recovery routing and clears the
        // recovery state so it restarts after leaving the crater.
        class_243 craterEgress = craterEgressDestination(level, centerPoint);
        if (craterEgress != null) {
            resetPursuitRecovery();
            return craterEgress;
        }

        UUID targetIdentity = targetId;
        // A new target starts a fresh recovery state that inherits the current orbit direction;
        // the same target keeps its recovery age and any direction it has already reversed to.
        if (!targetIdentity.equals(pursuitRecoveryTargetId)) {
            resetPursuitRecovery();
            pursuitRecoveryTargetId = targetIdentity;
            pursuitRecoveryDirection = orbitDirection;
        }
        // The ceiling is the lower of the flight ceiling and 56 blocks above the target, so
        // pursuit never climbs far out of reach of the target.
        double maximumY = Math.min(maximumFlightAltitude(level), targetPoint.field_1351 + 56.0D);
        // The floor is the higher of eight blocks above the world bottom and the requested height
        // above the target, but never above the ceiling, so minimumY <= maximumY always holds for
        // the clamps below.
        double minimumY = Math.min(
                maximumY,
                Math.max(level.method_31607() + 8.0D, targetPoint.field_1351 + minimumAltitudeAboveTarget));
        class_243 coreSafeDesired = RedDeathCombatRules.routeAroundCraterCore(
                method_19538(),
                desired,
                centerPoint,
                orbitDirection,
                90.0D,
                290.0D,
                0.36D);
        class_243 routed = RedDeathCombatRules.boundedPursuitStep(
                method_19538(),
                coreSafeDesired,
                centerPoint,
                290.0D,
                24.0D,
                minimumY,
                maximumY);
        // The stall signal is consumed on every call, even when the direct lane is then taken, so
        // a stall is reported once and does not build up across ticks.
        boolean controllerStalled = flightMoveControl.consumeStallSignal();
        // Horizontal and vertical collision flags count as a stall even when the controller
        // reports none; only a controller stall can flip the recovery direction below.
        boolean physicallyStalled = controllerStalled || field_5976 || field_5992;
        if (physicallyStalled) {
            // Once stalled, stay on the recovery route for a while before trying the direct lane again.
            pursuitRecoveryCommitTicks = Math.max(
                    pursuitRecoveryCommitTicks,
                    64);
        }
        boolean terrainBlocked = rootLaneNeedsTerrainAvoidance(level, routed);
        if (!physicallyStalled && !terrainBlocked && pursuitRecoveryCommitTicks <= 0) {
            resetPursuitRecovery();
            return routed;
        }

        if (pursuitRecoveryCommitTicks > 0) {
            pursuitRecoveryCommitTicks--;
        }
        // Only a controller stall may reverse the recovery direction, and the reversed flag is
        // passed in so the rule decides whether a second reversal is allowed for the same target.
        if (controllerStalled) {
            int previousDirection = pursuitRecoveryDirection;
            pursuitRecoveryDirection = RedDeathCombatRules.committedRecoveryDirection(
                    previousDirection,
                    pursuitRecoveryDirectionReversed,
                    true);
            if (pursuitRecoveryDirection != previousDirection) {
                pursuitRecoveryDirectionReversed = true;
                orbitDirection = pursuitRecoveryDirection;
            }
        }
        // The age before this tick is passed on, so the first recovery step sees age 0; the
        // counter stops at Integer.MAX_VALUE instead of wrapping negative.
        int recoveryAge = pursuitRecoveryTicks;
        if (pursuitRecoveryTicks < Integer.MAX_VALUE) {
            pursuitRecoveryTicks++;
        }
        // Recovery altitude aims 44 blocks above the target, but is clamped into the same band as
        // the direct lane, so a low ceiling or a high floor wins over the 44-block offset.
        double recoveryY = Math.clamp(targetPoint.field_1351 + 44.0D, minimumY, maximumY);
        class_243 recovery = pursuitRecoveryStep(
                centerPoint,
                targetPoint,
                recoveryY,
                pursuitRecoveryDirection,
                recoveryAge,
                minimumY,
                maximumY);
        // When the recovery lane is blocked and gives no better clearance, try a pure climb first,
        // then the mirrored lane; the mirrored lane is kept only if it is not equally blocked.
        if (rootLaneNeedsTerrainAvoidance(level, recovery)
                && !recoveryLaneImprovesTerrainClearance(level, recovery)) {
            class_243 verticalRecovery = RedDeathCombatRules.boundedPursuitStep(
                    method_19538(),
                    new class_243(method_23317(), recovery.field_1351, method_23321()),
                    centerPoint,
                    290.0D,
                    24.0D,
                    minimumY,
                    maximumY);
            // The climb is used only if it actually gains height and its lane is clear or improves
            // clearance.
            if (verticalRecovery.field_1351 > method_23318()
                    && (!rootLaneNeedsTerrainAvoidance(level, verticalRecovery)
                    || recoveryLaneImprovesTerrainClearance(level, verticalRecovery))) {
                return verticalRecovery;
            }
            class_243 alternateRecovery = pursuitRecoveryStep(
                    centerPoint,
                    targetPoint,
                    recoveryY,
                    -pursuitRecoveryDirection,
                    recoveryAge,
                    minimumY,
                    maximumY);
            if (rootLaneNeedsTerrainAvoidance(level, alternateRecovery)
                    && !recoveryLaneImprovesTerrainClearance(level, alternateRecovery)) {
                // Both lateral lanes are blocked, so the original direction is kept rather than
                // switching to an equally bad route.
                return recovery;
            }
            // Switching lanes also flips the orbit direction so later orbiting and routing follow
            // the new side.
            pursuitRecoveryDirection *= -1;
            orbitDirection = pursuitRecoveryDirection;
            return alternateRecovery;
        }
        return recovery;
    }

    @Nullable
    private class_243 craterEgressDestination(final class_3218 level, final class_243 centerPoint) {
        double radius = Math.hypot(
                method_23317() - centerPoint.field_1352,
                method_23321() - centerPoint.field_1350);
        // Egress uses two radii, 90 and 112, so that once started it stays active until the entity
        // is well clear, rather than toggling at a single edge.
        boolean active = RedDeathCombatRules.craterEgressActive(
                craterEgressActive,
                radius,
                90.0D,
                112.0D);
        if (!active) {
            resetCraterEgress();
            return null;
        }

        // Direction and clearance height are sampled once, when egress starts, and then held so
        // the exit path does not wobble from tick to tick.
        if (!craterEgressActive) {
            craterEgressActive = true;
            craterEgressDirection = RedDeathCombatRules.craterEgressDirection(
                    method_19538(),
                    centerPoint,
                    class_243.method_1030(0.0F, method_36454()));
            craterEgressClearanceY = sampleCraterEgressClearance(level, centerPoint, craterEgressDirection);
        }
        // Stalls during egress are drained and ignored so they do not trigger a recovery reversal
        // once egress ends.
        flightMoveControl.consumeStallSignal();
        return RedDeathCombatRules.craterEgressDestination(
                method_19538(),
                centerPoint,
                craterEgressDirection,
                craterEgressClearanceY,
                112.0D,
                24.0D,
                3.0D,
                maximumFlightAltitude(level));
    }

    private double sampleCraterEgressClearance(
            final class_3218 level,
            final class_243 center,
            final class_243 direction) {
        class_243 endpoint = new class_243(
                center.field_1352 + direction.field_1352 * 112.0D,
                method_23318(),
                center.field_1350 + direction.field_1350 * 112.0D);
        class_243 right = new class_243(-direction.field_1350, 0.0D, direction.field_1352);
        int maximumTerrainY = level.method_31607();
        boolean allSamplesLoaded = true;
        // Samples five points along the exit line from the current position to 112 blocks out,
        // each at the center and 20 blocks to either side, for 15 heightmap reads in total.
        for (double progress : new double[]{0.0D, 0.25D, 0.5D, 0.75D, 1.0D}) {
            double centerX = class_3532.method_16436(progress, method_23317(), endpoint.field_1352);
            double centerZ = class_3532.method_16436(progress, method_23321(), endpoint.field_1350);
            for (double lateral : new double[]{-20.0D, 0.0D, 20.0D}) {
                double sampleX = centerX + right.field_1352 * lateral;
                double sampleZ = centerZ + right.field_1350 * lateral;
                class_2338 samplePos = class_2338.method_49637(sampleX, method_23318(), sampleZ);
                if (!level.method_22340(samplePos)) {
                    allSamplesLoaded = false;
                    continue;
                }

                maximumTerrainY = Math.max(
                        maximumTerrainY,
                        level.method_8624(
                                class_2902.class_2903.field_13203,
                                class_3532.method_15357(sampleX),
                                class_3532.method_15357(sampleZ)));
            }
        }
        // Unloaded terrain cannot be measured, so climb to the ceiling to be safe.
        if (!allSamplesLoaded) {
            return maximumFlightAltitude(level);
        }
        // The result is the highest sampled terrain plus 8, capped at the flight ceiling; with
        // terrain peaking at 70 the egress clearance is 78.
        return Math.min(
                maximumFlightAltitude(level),
                maximumTerrainY + 8.0D);
    }

    private class_243 pursuitRecoveryStep(
            final class_243 centerPoint,
            final class_243 targetPoint,
            final double recoveryY,
            final int direction,
            final int recoveryAge,
            final double minimumY,
            final double maximumY) {
        class_243 requested = RedDeathCombatRules.progressivePursuitRecoveryDestination(
                method_19538(),
                targetPoint,
                centerPoint,
                direction,
                22.0D,
                recoveryAge,
                48,
                recoveryY,
                maximumY,
                290.0D);
        return RedDeathCombatRules.boundedPursuitStep(
                method_19538(),
                requested,
                centerPoint,
                290.0D,
                24.0D,
                minimumY,
                maximumY);
    }

    private class_243 routeCombatDestination(final class_3218 level, final class_243 desired) {
        class_2338 center = arenaCenter();
        class_243 centerPoint = new class_243(
                center.method_10263() + 0.5D,
                0.0D,
                center.method_10260() + 0.5D);
        class_243 craterEgress = craterEgressDestination(level, centerPoint);
        if (craterEgress != null) {
            resetPursuitRecovery();
            return craterEgress;
        }

        class_243 boundedDesired = boundedCombatDestination(level, desired, 300.0D);
        class_243 routed = RedDeathCombatRules.routeAroundCore(
                method_19538(),
                boundedDesired,
                centerPoint,
                orbitDirection,
                270.0D,
                300.0D,
                0.36D);
        double rootRadius = Math.hypot(
                method_23317() - centerPoint.field_1352,
                method_23321() - centerPoint.field_1350);
        // Horizontal steps are limited to 24 blocks only while inside the 270 to 318 ring, so
        // moves along the orbit stay short while longer moves back toward the ring are not cut.
        if (rootRadius >= 270.0D
                && rootRadius <= 318.0D) {
            routed = RedDeathCombatRules.limitHorizontalStep(
                    method_19538(),
                    routed,
                    24.0D);
        }
        // The second bound uses 318 instead of 300, leaving 18 blocks of slack so the step limit
        // above is not undone by a tighter clamp.
        routed = boundedCombatDestination(
                level,
                routed,
                318.0D);
        boolean controllerStalled = flightMoveControl.consumeStallSignal();
        boolean stalled = controllerStalled || field_5976 || field_5992;
        if (!stalled && !rootLaneNeedsTerrainAvoidance(level, routed)) {
            return routed;
        }

        if (controllerStalled) {
            orbitDirection *= -1;
        }
        // Any stall or blocked lane cancels a committed combat descent, so terrain checks return
        // to the larger 18-block clearance.
        combatDescentCommitted = false;
        class_243 recovery = RedDeathCombatRules.localRecoveryDestination(
                method_19538(),
                centerPoint,
                orbitDirection,
                22.0D,
                26.0D,
                270.0D,
                300.0D,
                level.method_31607() + 8.0D,
                maximumFlightAltitude(level));
        if (rootLaneNeedsTerrainAvoidance(level, recovery)
                && !recoveryLaneImprovesTerrainClearance(level, recovery)) {
            class_243 alternateRecovery = RedDeathCombatRules.localRecoveryDestination(
                    method_19538(),
                    centerPoint,
                    -orbitDirection,
                    22.0D,
                    26.0D,
                    270.0D,
                    300.0D,
                    level.method_31607() + 8.0D,
                    maximumFlightAltitude(level));
            if (rootLaneNeedsTerrainAvoidance(level, alternateRecovery)
                    && !recoveryLaneImprovesTerrainClearance(level, alternateRecovery)) {
                // Both lateral recoveries are blocked, so try a straight 26-block climb; if
                // clamping stops it from gaining height, fall back to the first recovery.
                class_243 verticalRecovery = boundedCombatDestination(
                        level,
                        method_19538().method_1031(0.0D, 26.0D, 0.0D),
                        318.0D);
                return verticalRecovery.field_1351 > method_23318() ? verticalRecovery : recovery;
            }
            // The alternate lane was on the opposite side, so the orbit direction flips to match
            // it.
            orbitDirection *= -1;
            return alternateRecovery;
        }
        return recovery;
    }

    private class_243 boundedCombatDestination(
            final class_3218 level,
            final class_243 desired,
            final double maximumRadius) {
        class_2338 center = arenaCenter();
        class_243 centerPoint = new class_243(
                center.method_10263() + 0.5D,
                0.0D,
                center.method_10260() + 0.5D);
        class_243 horizontallyBounded = RedDeathCombatRules.clampHorizontalAnnulus(
                desired,
                centerPoint,
                270.0D,
                maximumRadius);
        return new class_243(
                horizontallyBounded.field_1352,
                Math.clamp(
                        horizontallyBounded.field_1351,
                        level.method_31607() + 8.0D,
                        maximumFlightAltitude(level)),
                horizontallyBounded.field_1350);
    }

    /**
     * Unlike the combat bound, this one has no inner radius, so the point may lie anywhere inside
     * the maximum radius.
     */
    private class_243 boundedNonCombatDestination(
            final class_3218 level,
            final class_243 desired,
            final double maximumRadius) {
        class_2338 center = arenaCenter();
        class_243 centerPoint = new class_243(
                center.method_10263() + 0.5D,
                0.0D,
                center.method_10260() + 0.5D);
        class_243 horizontallyBounded = RedDeathCombatRules.clampHorizontalRadius(desired, centerPoint, maximumRadius);
        return new class_243(
                horizontallyBounded.field_1352,
                Math.clamp(
                        horizontallyBounded.field_1351,
                        level.method_31607() + 8.0D,
                        maximumFlightAltitude(level)),
                horizontallyBounded.field_1350);
    }

    /**
     * Returns true when the lane to the destination is unloaded or passes too close to terrain; an
     * unloaded center sample counts as blocked, but unloaded side samples are skipped.
     */
    private boolean rootLaneNeedsTerrainAvoidance(
            final class_3218 level,
            final class_243 destination) {
        class_243 start = method_19538();
        class_243 horizontal = new class_243(
                destination.field_1352 - start.field_1352,
                0.0D,
                destination.field_1350 - start.field_1350);
        // For a near-vertical move there is no horizontal heading, so the facing yaw supplies the
        // lateral axis for the side samples.
        class_243 direction = horizontal.method_1027() < 1.0E-7D
                ? class_243.method_1030(0.0F, method_36454())
                : horizontal.method_1029();
        class_243 right = new class_243(-direction.field_1350, 0.0D, direction.field_1352);
        // Attack phases may fly closer to the ground than ordinary combat flight.
        double clearanceByPhase = switch (combatPhase()) {
            case SWOOP -> 3.0D;
            case BITE -> 1.0D;
            default -> combatDescentCommitted ? 7.0D : 18.0D;
        };
        double requiredClearance = clearanceByPhase;
        // The start point is not sampled; checks run at quarter steps up to and including the
        // destination.
        for (double progress : new double[]{0.25D, 0.5D, 0.75D, 1.0D}) {
            double sampleY = class_3532.method_16436(progress, start.field_1351, destination.field_1351);
            double centerX = class_3532.method_16436(progress, start.field_1352, destination.field_1352);
            double centerZ = class_3532.method_16436(progress, start.field_1350, destination.field_1350);
            class_2338 centerSample = class_2338.method_49637(centerX, sampleY, centerZ);
            if (!level.method_22340(centerSample)) {
                return true;
            }
            int centerTerrainY = level.method_8624(
                    class_2902.class_2903.field_13203,
                    class_3532.method_15357(centerX),
                    class_3532.method_15357(centerZ));
            // With default clearance 18 and terrain at 64, a sample below y 82 blocks the lane.
            if (sampleY < centerTerrainY + requiredClearance) {
                return true;
            }
            for (double lateral : new double[]{-20.0D, 20.0D}) {
                double sampleX = centerX + right.field_1352 * lateral;
                double sampleZ = centerZ + right.field_1350 * lateral;
                class_2338 samplePos = class_2338.method_49637(sampleX, sampleY, sampleZ);
                if (!level.method_22340(samplePos)) {
                    continue;
                }
                int terrainY = level.method_8624(
                        class_2902.class_2903.field_13203,
                        class_3532.method_15357(sampleX),
                        class_3532.method_15357(sampleZ));
                if (sampleY < terrainY + requiredClearance) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false when either end is unloaded, so unmeasurable lanes never count as an
     * improvement; the 4.0 is the margin passed to the comparison.
     */
    private boolean recoveryLaneImprovesTerrainClearance(
            final class_3218 level,
            final class_243 destination) {
        class_243 start = method_19538();
        class_2338 startPos = class_2338.method_49638(start);
        class_2338 destinationPos = class_2338.method_49638(destination);
        if (!level.method_22340(startPos) || !level.method_22340(destinationPos)) {
            return false;
        }
        int startTerrainY = level.method_8624(
                class_2902.class_2903.field_13203,
                class_3532.method_15357(start.field_1352),
                class_3532.method_15357(start.field_1350));
        int destinationTerrainY = level.method_8624(
                class_2902.class_2903.field_13203,
                class_3532.method_15357(destination.field_1352),
                class_3532.method_15357(destination.field_1350));
        return RedDeathCombatRules.improvesTerrainClearance(
                start.field_1351,
                startTerrainY,
                destination.field_1351,
                destinationTerrainY,
                4.0D);
    }

}
