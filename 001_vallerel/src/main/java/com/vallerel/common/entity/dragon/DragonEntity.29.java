package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import java.util.Locale;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_243;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public class DragonEntity extends class_1471
        implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost,
        DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost,
        DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {

    private static final Animation WARNING = loop("warning");
    /**
     * Counts down a grace window after a bola; while graceTicks() is above zero, WARN is forced to
     * launch early through mustLeaveWarning.
     */
    private final DragonBolaRecovery bolaRecovery = new DragonBolaRecovery();
    private int urgentFlightUntilTick;
    private boolean threatWarningActive;

    public enum BehaviorState {
        ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING,
        BONDABLE, BONDING, TAMED, SLEEPING, RESERVED_LEGACY_DEFEAT, SITTING
    }

    protected enum AiFlightLease {
        SPECIES_AERIAL_COMBAT, MANAGED_LANDING, TERRITORIAL_RETREAT
    }

    private enum ActionState { NONE, EAT, BONDING, BITE, PLASMA }
    private enum AerialAttackPhase { WARN, TAKEOFF, STAGE, TURN, APPROACH, FIRE, REPOSITION }

    /**
     * Aerial plasma pass state machine. WARN holds on the ground until danger or the warning timer
     * runs out, then TAKEOFF, STAGE outbound, TURN back, APPROACH along the pass, FIRE after a
     * short windup, and REPOSITION past the target before the next pass.
     */
    private final class AerialPlasmaAttackGoal extends class_1352 {
        private AerialAttackPhase phase = AerialAttackPhase.TAKEOFF;
        private boolean airborneOpponent;
        private int shotCooldownTicks;
        private int plasmaReleaseTicks;
        @Nullable
        private class_243 firingRunTarget;
        private int legTicks;
        private int warningTicks;
        @Nullable
        private class_243 escapeDestination;
        private double previousThreatDistance;
        @Nullable
        private NightFuryAttackPass attackPass;
        @Nullable
        private class_1309 passTarget;
        private class_243 recoveryDestination;
        private int blockedTicks;
        private int recoveryTicks;
        private int recoveryAttempts;
        private int retryCombatTick;

        /**
         * Leaves the warning stance and starts a takeoff. While urgent flight is active the dragon
         * climbs away from the threat before staging a pass; otherwise it departs toward the pass
         * entry.
         */
        private void launch(class_1309 pTarget) {
            threatWarningActive = false;
            phase = AerialAttackPhase.TAKEOFF;
            if (heardProjectile()) {
                // Hearing a projectile extends urgent flight to at least 80 ticks from now;
                // Math.max keeps a longer window that is already running.
                urgentFlightUntilTick = Math.max(urgentFlightUntilTick, field_6012 + 80);
            }
            if (field_6012 < urgentFlightUntilTick) {
                class_243 away = method_19538().method_1020(
                        DragonCombatKnowledge.positionOrHold(DragonEntity.this, pTarget));
                // Only the horizontal part of "away" is kept, so the escape heads sideways and the
                // 7 block lift is added separately.
                class_243 direction =
                        new class_243(away.field_1352, 0.0, away.field_1350).method_1029();
                // If the dragon stands on the threat's position, the normalized vector has no
                // usable length; a fixed +Z heading keeps the escape point from sitting on the
                // dragon.
                if (direction.method_1027() < 0.1) direction = new class_243(0.0, 0.0, 1.0);
                // The escape point is 12 blocks out and 7 up. Starting at (0,64,0) heading +X, it
                // is (12,71,0).
                escapeDestination = method_19538()
                        .method_1019(direction.method_1021(12.0))
                        .method_1031(0.0, 7.0, 0.0);
            } else {
                escapeDestination = null;
            }
            beginAutonomousAerialCombat(AiFlightLease.SPECIES_AERIAL_COMBAT);
        }

        @Override
        public void method_6268() {
            class_1309 target = method_5968();
            if (target == null) return;
            // Records which phase decided this tick, and whether the target was seen or only its
            // last known position was used.
            dragonAwareness().decisions().choose(
                    "combat/" + phase.name().toLowerCase(Locale.ROOT),
                    DragonCombatKnowledge.visible(DragonEntity.this, target)
                            ? "target visible" : "search last-known position",
                    method_37908().method_8510());
            if (phase == AerialAttackPhase.WARN) {
                double distance = method_19538()
                        .method_1022(DragonCombatKnowledge.positionOrHold(DragonEntity.this, target));
                // A closing speed above 0.25 blocks per tick counts as the threat approaching.
                // previousThreatDistance is updated after this check so the next tick compares
                // against this one.
                boolean danger = DragonThreatResponseRules.mustLeaveWarning(
                        bolaRecovery.graceTicks() > 0, heardProjectile(), distance,
                        previousThreatDistance - distance > .25);
                previousThreatDistance = distance;
                if (danger || --warningTicks <= 0) {
                    // Only a real danger starts urgent flight; a warning that simply timed out
                    // launches without an escape climb.
                    if (danger) urgentFlightUntilTick = field_6012 + 80;
                    launch(target);
                } else {
                    holdAutonomousGroundCombat(target);
                    setBehavior(BehaviorState.WARNING);
                }
                return;
            }
            // Once airborne, nothing runs unless this goal still holds the aerial combat lease.
            if (!retainAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT)) return;
            if (field_6012 < urgentFlightUntilTick) {
                dragonNavigation().requestOwner(DragonNavigationSnapshot.Owner.RETREAT, 2);
            }
            if (shotCooldownTicks > 0) shotCooldownTicks--;
            // A new target or a missing pass forces a fresh plan, which also clears any
            // half-started firing run.
            if (target != passTarget || attackPass == null) {
                planPass(target);
                phase = AerialAttackPhase.STAGE;
            }
            observeAirborneOpponent(target);
            class_243 aimPoint = predictedCombatAim(target);
            class_243 knownTarget = DragonCombatKnowledge.positionOrHold(DragonEntity.this, target);
            // While recovering, any firing windup is dropped and FIRE falls back to APPROACH, so a
            // shot never resumes on a stale run point.
            if (recoverObstructedPass(target)) {
                firingRunTarget = null;
                plasmaReleaseTicks = 0;
                if (phase == AerialAttackPhase.FIRE) {
                    phase = AerialAttackPhase.APPROACH;
                }
                return;
            }
            // A leg that lasts over 240 ticks is abandoned and replanned from STAGE, so a pass
            // that never converges cannot loop forever.
            if (++legTicks > 240) { planPass(target); phase = AerialAttackPhase.STAGE; }
            // Against a rival, the dragon can break off staging, approaching or repositioning to
            // turn back once NightFuryAttackPass says the rival is behind it.
            if (isEligibleRivalTarget(target)
                    && (phase == AerialAttackPhase.STAGE
                    || phase == AerialAttackPhase.APPROACH
                    || phase == AerialAttackPhase.REPOSITION)
                    && NightFuryAttackPass
                            .shouldTurnBackToRival(method_19538(), method_18798(), knownTarget)) {
                phase = AerialAttackPhase.TURN;
                legTicks = 0;
            }
            switch (phase) {
                case TAKEOFF -> {
                    // A pending escape point overrides the pass entry, so an urgent launch climbs
                    // away first.
                    class_243 departure = escapeDestination == null ? attackPass.entry()
                            : escapeDestination;
                    if (steerAutonomousAerialTakeoffTo(AiFlightLease.SPECIES_AERIAL_COMBAT,
                            target, departure, departure, 2.4, 12.0f, 12.0f)) {
                        phase = AerialAttackPhase.STAGE;
                        legTicks = 0;
                    }
                }
                case STAGE -> {
                    class_243 departure = attackPass.outboundWaypoint(method_19538());
                    if (!flyPassLeg(target, departure, departure)) return;
                    if (attackPass.canBeginTurn(method_19538(), method_18798())) {
                        phase = AerialAttackPhase.TURN;
                        legTicks = 0;
                    }
                }
                case TURN -> {
                    // A combat roll may only start in the first 12 ticks of the turn.
                    if (legTicks <= 12) tryStartAutonomousCombatRoll(knownTarget);
                    class_243 turnTarget =
                            NightFuryAttackPass.turnWaypoint(
                                    method_19538(), method_18798(),
                                    new class_243(knownTarget.field_1352, airborneOpponent
                                            ? NightFuryAttackPass.aerialPassHeight(
                                                            method_23318(), knownTarget.field_1351)
                                            : knownTarget.field_1351 + 9.0, knownTarget.field_1350));
                    if (!steerAutonomousAerialCombatToward(
                            AiFlightLease.SPECIES_AERIAL_COMBAT, target, turnTarget,
                            turnTarget, 1.9, 12.0f, 20.0f)) return;
                    if (NightFuryAttackPass
                            .canBeginApproach(method_19538(), method_18798(), knownTarget)) {
                        planPass(target);
                        phase = AerialAttackPhase.APPROACH;
                    } else if (method_19538().method_1020(knownTarget).method_37267() < 20.0) {
                        beginNextPass(target);
                    }
                }
                case APPROACH -> {
                    if (!flyPassLeg(target, attackPass.exit(), attackPass.exit())) return;
                    if (shotCooldownTicks == 0 && canFirePass(aimPoint, target)) {
                        beginFireWindup(aimPoint);
                    } else if (attackPass.clearedTarget(method_19538())) {
                        beginNextPass(target);
                    }
                }
                case FIRE -> {
                    // The run point is checked again every tick. If it is gone or blocked, the
                    // shot is cancelled and the dragon still flies toward the exit this tick.
                    if (firingRunTarget == null || !clearFiringRun(firingRunTarget)) {
                        firingRunTarget = null;
                        plasmaReleaseTicks = 0;
                        phase = AerialAttackPhase.APPROACH;
                        flyPassLeg(target, attackPass.exit(), attackPass.exit());
                        return;
                    }
                    if (!flyPassLeg(target, firingRunTarget, aimPoint)) return;
                    captureFiringAim(aimPoint);
                    if (--plasmaReleaseTicks <= 0) {
                        if (canFirePass(aimPoint, target)) {
                            firePlasmaAt(aimPoint);
                            // The cooldown never goes below 100 ticks, whatever the behavior rules
                            // return.
                            shotCooldownTicks = Math.max(100,
                                    NightFuryBehaviorRules
                                            .aerialCooldownTicks(isEligibleHostileTarget(target),
                                                    isWildPreyTarget(target)));
                            phase = AerialAttackPhase.REPOSITION;
                        } else {
                            phase = AerialAttackPhase.APPROACH;
                        }
                        firingRunTarget = null;
                    }
                }
                case REPOSITION -> {
                    if (!flyPassLeg(target, attackPass.exit(), attackPass.exit())) return;
                    if (attackPass.clearedTarget(method_19538())) beginNextPass(target);
                }
            }
        }

        /**
         * Returns true while recovery owns this tick, and the caller then skips the normal phase
         * logic. Recovery begins after 50 consecutive blocked ticks and ends on arrival within 3
         * blocks (squared distance 9) or after 120 ticks.
         */
        private boolean recoverObstructedPass(class_1309 pTarget) {
            // Recover only from aerial passes.
            if (phase == AerialAttackPhase.TAKEOFF || phase == AerialAttackPhase.WARN) return false;
            DragonNavigationSnapshot snapshot = navigationSnapshot();
            boolean blocked = snapshot.status() == DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION
                    || snapshot.status() == DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN
                    || (method_18798().method_1027() < .01
                    && snapshot.status() != DragonNavigationSnapshot.Status.COMPLETE);
            blockedTicks = blocked ? blockedTicks + 1 : 0;
            if (recoveryDestination == null && blockedTicks < 50) return false;

            if (recoveryDestination == null) {
                // The attempt count is passed in so later tries can look for a different point. It
                // is never reset in this class.
                recoveryDestination = findAutonomousRecoveryPoint(recoveryAttempts++);
                blockedTicks = 0;
                recoveryTicks = 0;
                if (recoveryDestination == null) {
                    // From the third failed search on, retryCombatTick is set 120 ticks ahead.
                    // Returning true still suppresses the pass this tick, and the next search
                    // waits for 50 new blocked ticks.
                    if (recoveryAttempts >= 3) retryCombatTick = field_6012 + 120;
                    dragonAwareness().decisions().choose("combat/recovery",
                            "no loaded clear escape; retry bounded",
                            method_37908().method_8510());
                    return true;
                }
            }
            dragonAwareness().decisions().choose("combat/recovery",
                    "climb through a clear escape segment", method_37908().method_8510());
            flyPassLeg(pTarget, recoveryDestination, recoveryDestination);
            if (method_19538().method_1025(recoveryDestination) < 9.0
                    || ++recoveryTicks >= 120) {
                recoveryDestination = null;
                beginNextPass(pTarget);
            }
            return true;
        }

        private boolean flyPassLeg(class_1309 pTarget, class_243 pDestination,
                                   class_243 pLookAt) {
            return steerAutonomousAerialCombatToward(AiFlightLease.SPECIES_AERIAL_COMBAT,
                    pTarget, pDestination, pLookAt, 2.4, 12.0f, 20.0f);
        }

        private boolean canFirePass(class_243 pAimPoint, class_1309 pTarget) {
            boolean visible = DragonCombatKnowledge.canAim(DragonEntity.this, pTarget);
            return airborneOpponent
                    ? attackPass.canFireAirborne(method_19538(), method_18798(), pAimPoint, visible)
                    : attackPass.canFire(method_19538(), method_18798(), pAimPoint, visible);
        }

        private void observeAirborneOpponent(class_1309 pTarget) {
            if (!DragonCombatKnowledge.canAim(DragonEntity.this, pTarget)) return;
            // Updated only while the target can be aimed at, so a hidden target keeps its last
            // airborne flag.
            airborneOpponent = pTarget instanceof DragonEntity dragon
                    && dragon.isAirbornePresentationActive()
                    || pTarget instanceof GronckleEntity gronckle && gronckle.method_6581();
        }

        private class_243 predictedCombatAim(class_1309 pTarget) {
            if (airborneOpponent && DragonCombatKnowledge.canAim(DragonEntity.this, pTarget)) {
                return NightFuryAerialIntercept.aim(
                        getBreathOrigin(), pTarget.method_5829().method_1005(),
                        pTarget.method_18798(),
                        7.949999999999999);
            }
            return predictedGroundAim(pTarget);
        }

        private void planPass(class_1309 pTarget) {
            firingRunTarget = null;
            plasmaReleaseTicks = 0;
            // The airborne flag resets only when the target changes, so replanning against the
            // same target keeps what was already observed.
            if (pTarget != passTarget) {
                airborneOpponent = false;
            }
            passTarget = pTarget;
            observeAirborneOpponent(pTarget);
            class_243 known = DragonCombatKnowledge.positionOrHold(DragonEntity.this, pTarget);
            attackPass = isEligibleRivalTarget(pTarget)
                    ? NightFuryAttackPass.towardRival(
                            method_19538(), known, method_18798(), airborneOpponent)
                    : NightFuryAttackPass.toward(
                            method_19538(), known, method_18798(), shotCooldownTicks);
            legTicks = 0;
        }

        private void beginNextPass(class_1309 pTarget) {
            planPass(pTarget);
            phase = AerialAttackPhase.STAGE;
        }

        private boolean clearFiringRun(class_243 pPoint) {
            return dragonNavigation().hasClearPassage(pPoint)
                    && !dragonNavigation().bodyOccupied(method_19538(), pPoint);
        }

        private void beginFireWindup(class_243 pAimPoint) {
            class_243 run = NightFuryAttackPass
                    .firingRunWaypoint(method_19538(), method_18798());
            // A run point under 1 block away, or one that is not clear, cancels the windup, and
            // the phase stays APPROACH.
            if (run.method_1025(method_19538()) < 1.0 || !clearFiringRun(run)) return;
            firingRunTarget = run;
            phase = AerialAttackPhase.FIRE;
            // The plasma releases 6 ticks after the windup starts; the PLASMA action is held for
            // 18 ticks.
            plasmaReleaseTicks = 6;
            method_5988().method_6230(pAimPoint.field_1352, pAimPoint.field_1351,
                    pAimPoint.field_1350, 12.0f, 20.0f);
            captureFiringAim(pAimPoint);
            setAction(ActionState.PLASMA, 18);
        }

        /**
         * Drops all pass state. A goal stopped while still in WARN never took off, so it skips
         * aerial recovery and only releases the lease.
         */
        @Override public void method_6270() {
            threatWarningActive = false;
            recoveryDestination = null;
            escapeDestination = null;
            attackPass = null;
            firingRunTarget = null;
            plasmaReleaseTicks = 0;
            passTarget = null;
            if (phase != AerialAttackPhase.WARN) {
                beginAutonomousAerialRecovery(AiFlightLease.SPECIES_AERIAL_COMBAT);
            }
            finishAutonomousAerialCombat(AiFlightLease.SPECIES_AERIAL_COMBAT);
        }
        @Override public boolean method_38846() { return true; }
    }

}
