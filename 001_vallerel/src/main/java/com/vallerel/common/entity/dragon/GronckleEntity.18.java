package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import java.util.EnumSet;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1352;
import net.minecraft.class_1381;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class GronckleEntity extends class_1321
        implements BlueEntity, class_1432, class_1603, DragonThreat, DragonProfileHost, DragonLifeStageHost, HatchableDragon,
        MountedDragonHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {

    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final DragonAwareness awareness = new DragonAwareness();

    private static final class_2940<Integer> ACTION_SEQUENCE = class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> AI_FLYING = class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    private static final Animation SIT = loop("sit");
    private static final Animation FIRE = play("fire");

    private int autonomousRangedReleaseTicks;
    private int autonomousRangedActionSequence = -1;
    private int autonomousRangedCancellationSequence;
    private int lastLavaReleaseTick = Integer.MIN_VALUE;

    @Nullable private UUID autonomousRangedTarget;
    @Nullable private UUID blockedCombatTarget;
    private int blockedCombatTargetTicks;
    private boolean usingOfferingGroundMovement;

    private enum Action { NONE, BITE, EAT, FIRE, BONDING }
    private enum OwnerFollowPhase { GROUND, DEPARTURE, FLIGHT, APPROACH, DESCEND }

    private final class MountedAwareRangedAttackGoal extends class_1381 {
        private static final int MAX_REJECTED_FIRING_POSITIONS = 3;
        private static final double VISIBLE_AIM_RANGE = 24.0;
        private static final double SUPPORTED_SHOT_MINIMUM_RANGE = 10.0;
        private static final double ORDINARY_GROUND_STEP_HEIGHT = 1.5;

        private final GronckleArtilleryPass aimingPass = new GronckleArtilleryPass();
        private class_243 aerialLeg;
        private class_243 aerialAnchor = class_243.field_1353;
        private double combatLaunchY;
        private int aerialLegTicks;
        private int ticksWithoutShot;
        private int attackCooldown;
        private int observedCancellationSequence;
        private boolean lastAimPermission;
        private int lastAimPermissionTick = -1;
        @Nullable private UUID lastAimPermissionTarget;
        private int repositionTicks;
        private final DragonPursuitProgress pursuitProgress = new DragonPursuitProgress(8 * 10);
        private class_243 previousPursuitPosition = class_243.field_1353;
        private class_243 pursuitWaypoint = class_243.field_1353;
        private class_243 repositionedFor = class_243.field_1353;
        private boolean repositioning;
        private int rejectedFiringPositions;
        private boolean aerialReposition;
        private int unknownKnowledgeTicks;
        @Nullable private UUID pursuitTarget;
        private int pursuitTicks;

        private MountedAwareRangedAttackGoal() {
            super(GronckleEntity.this, 1.0, 64, 24.0F);
        }

        @Override
        public boolean method_6264() {
            return admitsAutonomousCombat(method_5968()) && DragonLifeStageRules.canUseRangedAttack(getDragonLifeStage());
        }

        @Override public boolean method_6266() { return method_6264(); }

        @Override
        public void method_6269() {
            repositionTicks = 0;
            resetPursuit();
            aerialLeg = null;
            ticksWithoutShot = 0;
            aerialReposition = false;
            combatLaunchY = method_23318();
            class_243 known = DragonCombatKnowledge.positionOrHold(GronckleEntity.this, method_5968());
            if (!aerialReposition && settleForGroundArtillery(known)) {
                aimingPass.clear();
                return;
            }
            // The guard already requires landing support, so the inner check always takes the
            // ground branch and the controlled-descent branch never runs.
            if (!(known.field_1351 > method_23318() + 4.0) && hasAutonomousLandingSupport()) {
                if (hasAutonomousLandingSupport()) {
                    beginOfferingGroundMovement();
                } else {
                    beginControlledDescent();
                }
            } else {
                restoreDefaultMovement();
                retainPoweredAutonomousFlight(hasAutonomousLandingSupport() ? GronckleFlightRules.FlightPhase.TAKEOFF : GronckleFlightRules.FlightPhase.CRUISE);
            }
        }

        @Override
        public void method_6270() {
            aimingPass.clear();
            cancelAutonomousRangedAttack();
            if (method_5782() || hasActiveTamingSession()) return;
            class_1309 current = method_5968();
            if (pursuitTicks > 0 && pursuitTarget != null && method_5805() && !method_31481()
                    && getCommand() != DragonCommand.SIT && (current == null || current.method_5667().equals(pursuitTarget))
                    && awareness.memory().location(pursuitTarget, method_37908().method_8510(), awareness.profile().locationMemoryTicks()).isEmpty()) {
                // When the goal stops while a pursuit is under way and memory of the target has
                // expired, the target is blocked so the goal does not restart on it at once.
                rejectPursuit(pursuitTarget, "target memory expired before a firing lane was found");
            }
            finishAutonomousMovement();
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private boolean settleForGroundArtillery(class_243 pKnown) {
            // Settling is only for a dragon that is neither supported nor on an ordinary step and
            // whose target is no more than 1.5 blocks above it; higher targets are handled by
            // aerial artillery instead.
            if (hasAutonomousLandingSupport() || isOrdinaryGroundStep() || pKnown.field_1351 > method_23318() + ORDINARY_GROUND_STEP_HEIGHT) {
                return false;
            }
            class_243 floor = DragonLandingContact.nearbyDryFloor(GronckleEntity.this);
            if (floor == null) return false;
            beginControlledDescent(floor);
            return true;
        }

        private void resetPursuit() {
            aimingPass.clear();
            pursuitProgress.reset();
            previousPursuitPosition = method_19538();
            pursuitWaypoint = previousPursuitPosition;
            class_1309 target = method_5968();
            pursuitTarget = target == null ? null : target.method_5667();
            pursuitTicks = 0;
            repositionTicks = 0;
            repositioning = false;
            repositionedFor = class_243.field_1353;
            rejectedFiringPositions = 0;
            unknownKnowledgeTicks = 0;
        }

        @Override
        public void method_6268() {
            class_1309 target = method_5968();
            if (!admitsAutonomousCombat(target)) return;
            class_243 known = DragonCombatKnowledge.position(GronckleEntity.this, target).orElse(null);
            if (known == null) {
                aimingPass.clear();
                method_5942().method_6340();
                // The target may stay unlocatable for 20 ticks before the pursuit is given up; the
                // counter resets as soon as a position is known again.
                if (++unknownKnowledgeTicks > 20) rejectPursuit(target, "no usable target information after sensing allowance");
                return;
            }
            unknownKnowledgeTicks = 0;
            // While airborne for an aerial reposition the ground-settling check is skipped,
            // otherwise the dragon would keep trying to land under the target it just took off to
            // reach.
            if (!aerialReposition && settleForGroundArtillery(known)) {
                aimingPass.clear();
                return;
            }
            if (!target.method_5667().equals(pursuitTarget)) resetPursuit();
            if (attackCooldown > 0) attackCooldown--;
            // A cancelled windup shortens any pending cooldown to at most 8 ticks, so an
            // interrupted shot is retried quickly instead of waiting the full 64-tick cooldown set
            // after a release.
            if (observedCancellationSequence != autonomousRangedCancellationSequence) {
                observedCancellationSequence = autonomousRangedCancellationSequence;
                attackCooldown = Math.min(attackCooldown, 8);
            }

            // A lava release recorded on the previous tick counts as a real shot, so the 400-tick
            // no-shot deadline restarts only when lava was actually released, not when an attack
            // was merely attempted.
            if (lastLavaReleaseTick == field_6012 - 1) ticksWithoutShot = 0;
            // Combat is abandoned after 400 ticks, about 20 seconds at 20 ticks per second,
            // without a release; the target is then blocked for 100 ticks by rejectPursuit.
            if (++ticksWithoutShot > 400) {
                rejectPursuit(target, "no real lava release before combat deadline");
                return;
            }

            if (aerialReposition || known.field_1351 > method_23318() + 4.0
                    || ((Boolean) field_6011.method_12789(AI_FLYING) && !hasAutonomousLandingSupport())) {
                tickAerialArtillery(target, known);
                return;
            }
            aimingPass.clear();
            if (!hasAutonomousLandingSupport()) return;
            if (!usingOfferingGroundMovement) beginOfferingGroundMovement();
            method_5988().method_6230(known.field_1352, known.field_1351 + 1.0, known.field_1350, 30.0F, 30.0F);
            double distance = method_19538().method_1022(known);
            boolean visible = observeAimPermission(target);
            class_243 predictedAim = visible ? autonomousLavaAimPoint(target) : known;
            boolean clearShot = visible && DragonCrowdCombat.hasSafeShot(GronckleEntity.this, target, getBreathOrigin(), predictedAim, 3.75);
            dragonAwareness().decisions().choose("artillery", visible ? "visible firing lane" : "reposition toward remembered target", method_37908().method_8510());
            // During a windup the dragon stands still and no new shot or reposition is chosen
            // until the release finishes.
            if (autonomousRangedReleaseTicks > 0) {
                method_5942().method_6340();
                return;
            }
            // A ground shot needs a clear lane and a distance between 10 and 24 blocks, unless
            // crowd lava is allowed, which overrides the range limits.
            if (clearShot && ((distance >= SUPPORTED_SHOT_MINIMUM_RANGE && distance <= VISIBLE_AIM_RANGE) || shouldUseCrowdLava(target))) {
                faceThreatAttention(predictedAim);
                method_5942().method_6340();
                resetPursuit();
                if (attackCooldown <= 0) {
                    method_7105(target, 1.0F);
                    // The cooldown is armed only if method_7105 actually started a windup, so a
                    // refused attack may be tried again on the next tick.
                    if (autonomousRangedReleaseTicks > 0) attackCooldown = 64;
                }
                return;
            }

            double forwardTravel = autonomousNavigation.routeProgressThisTick();
            previousPursuitPosition = method_19538();
            DragonNavigationSnapshot.Status routeStatus = autonomousNavigation.status();
            boolean planning = autonomousNavigation.isPlanningRoute();
            // A reposition counts as rejected when the region has no route or the dragon has
            // stopped within 1.5 blocks of its waypoint (squared distance 2.25) and still has no
            // clear shot; three rejections switch to flight or give up.
            if (repositioning && !clearShot && !planning && (routeStatus == DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION
                    || method_5942().method_6357() && method_19538().method_1025(pursuitWaypoint) <= 2.25)) {
                repositioning = false;
                repositionTicks = 0;
                if (++rejectedFiringPositions >= MAX_REJECTED_FIRING_POSITIONS) {
                    if (beginAerialReposition()) tickAerialArtillery(target, known);
                    else rejectPursuit(target, "no ground firing lane and flight unavailable");
                    return;
                }
            }
            // A new firing position is chosen every 20 ticks, or sooner when navigation is idle or
            // the target has moved more than 4 blocks (squared 16) from where the last position
            // was planned.
            if (--repositionTicks <= 0 && (!repositioning || method_5942().method_6357() || repositionedFor.method_1025(known) > 16.0)) {
                repositionTicks = 20;
                repositionedFor = known;
                repositioning = true;
                class_243 away = method_19538().method_1020(known);
                class_243 direction = new class_243(away.field_1352, 0.0, away.field_1350).method_1029();
                // Too close: step 4 blocks straight away from the target. In range but blocked:
                // sidestep 4 blocks perpendicular, e.g. direction (1,0,0) gives offset (0,0,4).
                // Otherwise walk toward the target.
                class_243 candidate = distance < SUPPORTED_SHOT_MINIMUM_RANGE
                        ? method_19538().method_1019(direction.method_1021(4.0))
                        : !clearShot && distance <= VISIBLE_AIM_RANGE
                                ? method_19538().method_1031(-direction.field_1350 * 4.0, 0.0, direction.field_1352 * 4.0)
                                : known;
                // Candidates that are not landing sites fall back to pathing straight at the known
                // target position.
                if (isLandingSite(class_2338.method_49638(candidate))) {
                    pursuitWaypoint = candidate;
                    method_5942().method_6337(candidate.field_1352, candidate.field_1351, candidate.field_1350, 1.0);
                } else {
                    pursuitWaypoint = known;
                    method_5942().method_6337(known.field_1352, known.field_1351, known.field_1350, 1.0);
                }
            }
            // The pursuit fails when progress tracking reports a stall or after 400 ticks; flight
            // is tried first and the target is rejected only if flight cannot start.
            if (pursuitProgress.tickRoute(forwardTravel, autonomousNavigation.isPlanningRoute()) || ++pursuitTicks >= 400) {
                if (beginAerialReposition()) tickAerialArtillery(target, known);
                else rejectPursuit(target, "pursuit exhausted its progress allowance");
            }
        }

        private boolean beginAerialReposition() {
            // Aerial reposition starts at most once per pursuit; the flag stays set until the goal
            // restarts, and it is undone if takeoff is refused.
            if (aerialReposition || !canUseAutonomousFlight()) return false;
            aerialReposition = true;
            ticksWithoutShot = 0;
            aerialLeg = null;
            combatLaunchY = method_23318();
            method_5942().method_6340();
            restoreDefaultMovement();
            if (!retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.TAKEOFF)) {
                aerialReposition = false;
                return false;
            }
            return true;
        }

        private void tickAerialArtillery(class_1309 pTarget, class_243 pKnown) {
            GronckleEntity dragon = GronckleEntity.this;
            // A grounded or descending dragon first relaunches, measuring climb height from its
            // current Y.
            if (dragon.getFlightPhase() == GronckleFlightRules.FlightPhase.GROUNDED
                    || dragon.getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND) {
                combatLaunchY = dragon.method_23318();
                dragon.restoreDefaultMovement();
                if (!dragon.retainPoweredAutonomousFlight(dragon.hasAutonomousLandingSupport()
                        ? GronckleFlightRules.FlightPhase.TAKEOFF : GronckleFlightRules.FlightPhase.CRUISE)) return;
            }
            if (dragon.getFlightPhase() == GronckleFlightRules.FlightPhase.TAKEOFF) {
                // Takeoff climbs vertically to at least 5 blocks above launch height and 2 above
                // the target, switching to cruise once 4 blocks up with no ground beneath.
                dragon.flyDirectlyTo(new class_243(dragon.method_23317(), Math.max(combatLaunchY + 5.0, pKnown.field_1351 + 2.0), dragon.method_23321()), 1.15);
                if (dragon.method_23318() >= combatLaunchY + 4.0 && !dragon.hasAutonomousLandingSupport()) dragon.retainPoweredAutonomousFlight(GronckleFlightRules.FlightPhase.CRUISE);
                return;
            }
            // A new flight leg is picked when the old one is within 3 blocks (squared 9), has run
            // over 70 ticks, or the target has moved more than 10 blocks (squared 100) from the
            // leg's anchor.
            if (aerialLeg == null || dragon.method_19538().method_1025(aerialLeg) < 9.0
                    || ++aerialLegTicks > 70
                    || pKnown.method_1025(aerialAnchor) > 100.0) {
                class_243 toward = pKnown.method_1020(dragon.method_19538()).method_18805(1.0, 0.0, 1.0).method_1029();
                // Directly above the target the horizontal direction has no length, so a fixed +Z
                // direction stands in to avoid normalizing a zero vector.
                if (toward.method_1027() < 1.0e-6) toward = new class_243(0.0, 0.0, 1.0);
                double distance = dragon.method_19538().method_1022(pKnown);
                class_243 carry = dragon.method_18798().method_18805(1.0, 0.0, 1.0).method_1029();
                if (carry.method_1027() < 0.1) carry = toward;
                // Beyond 24 blocks the leg ends 14 blocks short of the target and 3 above it;
                // closer, the dragon keeps its heading for 18 blocks with height correction
                // clamped to ±4.
                aerialLeg = distance > 24.0
                        ? pKnown.method_1020(toward.method_1021(14.0)).method_1031(0.0, 3.0, 0.0)
                        : dragon.method_19538().method_1019(carry.method_1021(18.0))
                                .method_1031(0.0, Math.clamp(pKnown.field_1351 + 3.0 - dragon.method_23318(),
                                        -4.0, 4.0), 0.0);
                aerialAnchor = pKnown;
                aerialLegTicks = 0;
            }
            // The windup counts as this goal's own only if the FIRE action, the synced sequence
            // number and the target all match the release it started; any mismatch means another
            // action replaced it.
            boolean ownedWindup = autonomousRangedReleaseTicks > 0 && dragon.getAction() == Action.FIRE
                    && autonomousRangedActionSequence == (Integer) field_6011.method_12789(ACTION_SEQUENCE)
                    && pTarget.method_5667().equals(autonomousRangedTarget);
            boolean preparing = attackCooldown <= 0 && dragon.getAction() == Action.NONE;
            // Aim permission is sampled only when a shot is possible, and each sample updates the
            // diagnostic fields.
            boolean canAim = (preparing || ownedWindup) && observeAimPermission(pTarget);
            class_243 alignedLeg = null;
            if (canAim && GronckleArtilleryPass.shouldAlign(preparing, ownedWindup, canAim, dragon.method_5739(pTarget))) {
                class_243 mouth = dragon.getBreathOrigin();
                class_243 firingAim = dragon.autonomousLavaAimPoint(pTarget);
                alignedLeg = aimingPass.destination(pTarget.method_5667(), (Integer) dragon.field_6011.method_12789(ACTION_SEQUENCE),
                        dragon.field_6012, dragon.method_19538(), mouth, firingAim);
            } else {
                aimingPass.clear();
            }
            dragon.flyDirectlyTo(alignedLeg == null ? aerialLeg : alignedLeg, 1.15);
            if (alignedLeg != null) {
                class_243 firingAim = dragon.autonomousLavaAimPoint(pTarget);
                dragon.method_5988().method_6230(firingAim.field_1352, firingAim.field_1351, firingAim.field_1350, 30.0F, 30.0F);
            } else {
                dragon.method_5988().method_6230(pKnown.field_1352, pKnown.field_1351 + 1.0, pKnown.field_1350, 30.0F, 30.0F);
            }
            if (attackCooldown <= 0 && dragon.autonomousRangedReleaseTicks == 0 && canAim) {
                dragon.method_7105(pTarget, 1.0F);
                if (dragon.autonomousRangedReleaseTicks > 0) attackCooldown = 64;
            }
        }

        private void rejectPursuit(class_1309 pTarget, String pReason) {
            rejectPursuit(pTarget.method_5667(), pReason);
        }

        private boolean observeAimPermission(class_1309 pTarget) {
            lastAimPermission = DragonCombatKnowledge.canAim(GronckleEntity.this, pTarget);
            lastAimPermissionTick = field_6012;
            lastAimPermissionTarget = pTarget.method_5667();
            return lastAimPermission;
        }

        private String diagnostic() {
            return "attackCooldown=" + attackCooldown
                    + " withoutShot=" + ticksWithoutShot
                    + " canAim=" + lastAimPermission
                    + " canAimTick=" + lastAimPermissionTick
                    + " canAimTarget=" + lastAimPermissionTarget
                    + " pursuit=" + pursuitTicks
                    + " unknown=" + unknownKnowledgeTicks
                    + " legTicks=" + aerialLegTicks
                    + " leg=" + aerialLeg
                    + " " + aimingPass.diagnostic();
        }

        private void rejectPursuit(UUID pTargetId, String pReason) {
            // The rejected target stays blocked for 100 ticks and is cleared as attack target only
            // if it is still the current one.
            blockedCombatTarget = pTargetId;
            blockedCombatTargetTicks = 100;
            awareness.decisions().choose("artillery/recover", pReason, method_37908().method_8510());
            class_1309 current = method_5968();
            if (current != null && current.method_5667().equals(pTargetId)) method_5980(null);
        }

    }

    private final class CommandFollowOwnerGoal extends class_1352 {
        private final boolean recallJourney;
        private final DragonFollowHover airborneHover = new DragonFollowHover();
        private final DragonGroundFollowRecovery groundRecovery = new DragonGroundFollowRecovery();
        @Nullable private class_1309 owner;
        private OwnerFollowPhase phase = OwnerFollowPhase.GROUND;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 landingApproachTarget = class_243.field_1353;
        private class_243 terrainCheckPocket = class_243.field_1353;
        private int groundRetargetTicks;
        private int terrainCheckTicks;
        private boolean cachedTerrainObstruction;
        private class_243 lastOwnerPosition = class_243.field_1353;
        private float pocketYaw;
        private DragonFollowRules.FollowSlot followSlot = DragonFollowRules.followSlot(0);
        private boolean holdingPocket;
        private boolean restingNearOwner;
        private int ownerMovementGraceTicks;
        private int groundPursuitTicks;
        private boolean groundRunning;
        private int groundRunMinimumTicks;
        private boolean waterEscapeToOwnerBank;

        private CommandFollowOwnerGoal(boolean pRecallJourney) {
            recallJourney = pRecallJourney;
            method_6265(EnumSet.of(class_4134.field_18405, class_4134.field_18406, class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            class_1309 candidate = method_35057();
            if (!canFollow(candidate) || getFlightPhase() == GronckleFlightRules.FlightPhase.DESCEND) return false;
            boolean activeFlight = (Boolean) field_6011.method_12789(AI_FLYING);
            boolean immediateWaterFlight = shouldTakeImmediateWaterFollowFlight(candidate);
            // Outside recall, a dragon that is on the ground, not flying, and not escaping water
            // does not start this airborne follow.
            if (!recallJourney && !activeFlight && !hasAutonomousLandingSupport() && !immediateWaterFlight) return false;
            if (!activeFlight && !immediateWaterFlight && !DragonAirborneFollow.shouldTakeOff(candidate, method_23318())
                    && !recallJourney && !DragonFollowRules.shouldStartFollow(method_5858(candidate),
                            candidate.method_23318() - method_23318(), candidate.method_24828())) return false;
            owner = candidate;
            return true;
        }

    }
}
