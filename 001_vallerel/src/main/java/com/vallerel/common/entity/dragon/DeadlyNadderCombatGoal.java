/*
 * Runs one Nadder combat encounter as a small state machine with the phases STOPPED, GROUND,
 * TAKEOFF and AIR. method_6269 binds the dragon's method_5968 target and uses
 * shouldFightFromGround to choose between the ground and a takeoff. Each later method_6268 call
 * re-checks admission and refreshes encounter progress and weapon-retry state. It re-evaluates the
 * stance every 10 calls, then hands off to tickGround, the takeoff steering or tickAir. Both
 * movement paths share one Attack: beginAttack opens a windup, tickAttack releases or interrupts
 * it, and cancelAttack retires it. Stalls end in abandonEncounter, which defers the target and
 * then runs method_6270, where the flight lease is released or finished.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_243;

/**
 * Drives one combat encounter from either the ground or a temporary aerial pass.
 */
final class DeadlyNadderCombatGoal extends class_1352 {
    /**
     * The one lease identity passed to every flight call in this class, so hasAiFlightLease tells
     * whether this encounter still owns flight.
     */
    private static final DragonEntity.AiFlightLease FLIGHT_OWNER =
            DragonEntity.AiFlightLease.SPECIES_AERIAL_COMBAT;

    /**
     * TAKEOFF lasts until steerAutonomousAerialTakeoff reports success and then becomes AIR;
     * STOPPED means no encounter is running.
     */
    private enum Phase { STOPPED, GROUND, TAKEOFF, AIR }

    private final DeadlyNadderEntity dragon;
    /**
     * Stall detector for ground pursuit: when tickRoute returns true, the encounter is abandoned.
     */
    private final DragonPursuitProgress groundProgress = new DragonPursuitProgress(100);
    /**
     * Stall detector for a single aerial leg; it is reset on each new leg, and a true result
     * counts one failed leg and flips the orbit side.
     */
    private final DragonNavigationProgress flightProgress = new DragonNavigationProgress(60, 100);
    private Phase phase = Phase.STOPPED;
    /**
     * Target that the progress and the Attack are bound to; method_6268 compares it by reference,
     * so a different entity rebinds and cancels any windup.
     */
    private class_1309 encounterTarget;
    private Attack attack;
    private final DeadlyNadderWeaponRetry weaponRetry = new DeadlyNadderWeaponRetry();
    /**
     * Counts down once per method_6268 call. It is set to 36 after a release and to 8 after an
     * interrupted windup. Windups start only at 0, though AIR begins fire-run steering from 6
     * down.
     */
    private int attackCooldownTicks;
    private int groundRepathTicks;
    private int stanceCheckTicks;
    private int laneCheckTicks;
    /**
     * Sign of the lateral offset for flight legs; it is seeded from the hash of the dragon's own
     * method_5667 and negated after each stalled leg.
     */
    private int orbitDirection;
    /**
     * Cached result of the last ground lane check; it is refreshed every 5 calls, or on every call
     * while the cooldown is ready and the lane was clear.
     */
    private boolean clearGroundLane;
    private class_243 previousPosition = class_243.field_1353;
    private class_243 previousTargetPosition = class_243.field_1353;
    /**
     * End point of the current aerial leg; null forces selectFlightLeg on the next AIR call or
     * moving windup.
     */
    private class_243 flightDestination;
    /**
     * Target position that the current leg was planned against; approach legs are replanned once
     * the target drifts from it.
     */
    private class_243 flightTargetAnchor = class_243.field_1353;
    /**
     * True while the current leg is the pass beyond the target; selectFlightLeg flips it so that
     * approach and crossing legs alternate.
     */
    private boolean crossingPass;
    /**
     * Each log keeps its last 12 entries, trimmed from the front, and is read only by diagnostic.
     */
    private final ArrayDeque<String> attackEvents = new ArrayDeque<>();
    private final ArrayDeque<String> fireWindupEvents = new ArrayDeque<>();
    private final ArrayDeque<String> groundRouteEvents = new ArrayDeque<>();
    /**
     * Last destination steered toward during a moving windup, kept for the fire-windup log.
     */
    private class_243 movingAttackDestination;
    /**
     * Weapon name shown in logs when no Attack is pending.
     */
    private String lastSelectedWeapon = "none";

    DeadlyNadderCombatGoal(DeadlyNadderEntity dragon) {
        this.dragon = dragon;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406,
                class_1352.class_4134.field_18407));
    }

    @Override
    public boolean method_6264() {
        // Admission is decided entirely by the dragon for its current method_5968 target.
        return this.dragon.canAdmitAutonomousAerialCombat(this.dragon.method_5968());
    }

    @Override
    public boolean method_6266() {
        // Runs only while a phase is active and admission still holds; both abandonEncounter and
        // method_6270 set phase to STOPPED.
        return this.phase != Phase.STOPPED && this.method_6264();
    }

    @Override
    public void method_6269() {
        // Any earlier Attack is cancelled and phase reset first, so a start that admission rejects
        // leaves nothing running.
        this.cancelAttack();
        this.phase = Phase.STOPPED;
        if (!this.method_6264()) {
            return;
        }
        this.bindTarget(this.dragon.method_5968());
        // Ground is held at once when the stance allows it; otherwise a flight lease is requested,
        // and a refusal abandons the encounter immediately.
        if (this.shouldFightFromGround(this.encounterTarget)) {
            this.phase = Phase.GROUND;
            this.dragon.holdAutonomousGroundCombat(this.encounterTarget);
        } else {
            this.beginFlight();
        }
    }

    @Override
    public void method_6268() {
        if (this.phase == Phase.STOPPED) {
            return;
        }
        if (!this.method_6264()) {
            // Losing admission ends the encounter without deferring the target, unlike
            // abandonEncounter.
            this.method_6270();
            return;
        }
        final class_1309 target = this.dragon.method_5968();
        // Reference comparison: a new target entity rebinds, which cancels any windup and restarts
        // progress unless its UUID and command match.
        if (target != this.encounterTarget) {
            this.bindTarget(target);
        }
        this.weaponRetry.observeContext(target.method_5667(),
                this.dragon.autonomousShotPresentationSequence());
        // begin runs on every call: counters survive for the same target and command, and they are
        // cleared when the command changed or a pause expired.
        this.dragon.encounterProgress().begin(target.method_5667(), this.dragon.getCommand(),
                this.dragon.method_37908().method_8510());
        if (this.attackCooldownTicks > 0) {
            this.attackCooldownTicks--;
        }
        // tick must follow begin, which marks progress active. Only a released shot
        // (recordSafeShot) or a cleared encounter resets the no-shot count.
        if (this.dragon.encounterProgress().tick()) {
            this.abandonEncounter("no safely released shot before the encounter deadline");
            return;
        }

        // Only GROUND and AIR can switch stance here; TAKEOFF is left alone so that a departure
        // runs to completion or loses its lease.
        if (--this.stanceCheckTicks <= 0) {
            this.stanceCheckTicks = 10;
            final boolean groundStance = this.shouldFightFromGround(target);
            if (this.phase == Phase.GROUND && !groundStance) {
                this.cancelAttack();
                this.beginFlight();
            } else if (this.phase == Phase.AIR && groundStance) {
                this.cancelAttack();
                // The lease is finished only if it is still held, because it can be lost while
                // airborne.
                if (this.dragon.hasAiFlightLease(FLIGHT_OWNER)) {
                    this.dragon.finishAutonomousAerialCombat(FLIGHT_OWNER);
                }
                this.phase = Phase.GROUND;
                this.resetGroundProgress();
            }
        }
        // Records the current decision as one of three: winding up with the weapon name, aiming at
        // a visible target, or searching the last-known position.
        this.dragon.dragonAwareness().decisions().choose("combat/" + this.phase.name().toLowerCase(Locale.ROOT),
                this.hasPendingAttack() ? "winding up " + this.attack.shot.attack().name().toLowerCase(Locale.ROOT)
                        : DragonCombatKnowledge.canAim(this.dragon, target) ? "target visible"
                        : "search last-known position",
                this.dragon.method_37908().method_8510());

        switch (this.phase) {
            case GROUND -> this.tickGround(target);
            case TAKEOFF -> {
                // flightDestination is left null so that the first AIR call plans a fresh leg;
                // losing the lease mid-departure abandons the encounter.
                if (this.dragon.steerAutonomousAerialTakeoff(FLIGHT_OWNER, target, 0.92D)) {
                    this.phase = Phase.AIR;
                    this.flightDestination = null;
                } else if (!this.dragon.hasAiFlightLease(FLIGHT_OWNER)) {
                    this.abandonEncounter("departure watchdog released flight ownership");
                }
            }
            case AIR -> this.tickAir(target);
            case STOPPED -> { }
        }
    }

    /**
     * Resets every per-target field so that nothing planned for the previous target carries over.
     */
    private void bindTarget(class_1309 target) {
        this.cancelAttack();
        this.encounterTarget = target;
        this.dragon.encounterProgress().begin(target.method_5667(), this.dragon.getCommand(),
                this.dragon.method_37908().method_8510());
        this.flightDestination = null;
        // Zero makes the next method_6268 call re-evaluate the stance immediately.
        this.stanceCheckTicks = 0;
        this.crossingPass = false;
        // Zero forces a lane check on the next ground or air call.
        this.laneCheckTicks = 0;
        this.clearGroundLane = false;
        this.orbitDirection = DeadlyNadderRules.orbitDirection(this.dragon.method_5667().hashCode());
        this.resetGroundProgress();
    }

    private void beginFlight() {
        // A refused lease abandons the encounter, which defers the target, rather than falling
        // back to ground combat.
        if (!this.dragon.beginAutonomousAerialCombat(FLIGHT_OWNER)) {
            this.abandonEncounter("aerial combat admission rejected departure");
            return;
        }
        this.phase = Phase.TAKEOFF;
        this.flightDestination = null;
    }

    /**
     * Ground is chosen only when the dragon has substantial ground support. Then the target must
     * be within 24 by method_1022 with a height gap of at most 5, or the space 12 above the
     * dragon's box must be obstructed. For example, a supported dragon with a target 10 away but 8
     * higher fails the near test, so headroom decides.
     */
    private boolean shouldFightFromGround(class_1309 target) {
        if (!this.dragon.hasSubstantialGroundSupport()) {
            return false;
        }
        final class_243 known = DragonCombatKnowledge.positionOrHold(this.dragon, target);
        if (this.dragon.method_19538().method_1022(known) <= 24.0D
                && Math.abs(known.field_1351 - this.dragon.method_23318()) <= 5.0D) {
            return true;
        }
        // Without headroom above the body there is no room to take off.
        return !this.dragon.method_37908().method_52569(this.dragon,
                this.dragon.method_5829().method_1012(0.0D, 12.0D, 0.0D));
    }

    /**
     * Each call does one of four things: it continues a pending windup, starts a windup when a
     * freshly checked lane is clear and the cooldown is 0, holds still when the fire ray is out of
     * head reach, or pursues. Progress is reset whenever a clear lane holds the dragon, so only
     * uninterrupted pursuit can stall.
     */
    private void tickGround(class_1309 target) {
        if (this.hasPendingAttack()) {
            this.dragon.holdAutonomousGroundCombat(target);
            this.tickAttack(target, true);
            return;
        }
        DeadlyNadderRules.RangedShot shot = this.dragon.nextAutonomousShot(target);
        // The retry helper can swap weapons only when a shot is due; consuming it forces a lane
        // check in the same call.
        if (this.attackCooldownTicks == 0
                && this.weaponRetry.availableFor(target.method_5667(), shot)) {
            final class_243 nominalAim = this.dragon.predictedRangedAim(target, shot);
            final boolean normalLaneClear = this.dragon.hasSafeAutonomousShot(target, nominalAim, shot);
            shot = this.weaponRetry.consume(target.method_5667(), shot, normalLaneClear);
            this.clearGroundLane = false;
            this.laneCheckTicks = 0;
        }
        this.lastSelectedWeapon = shot.attack().name();
        final class_243 aim = this.dragon.predictedRangedAim(target, shot);
        // When the cooldown is 0, a clear lane is always re-checked, so a windup starts only on a
        // result computed in this call.
        if (--this.laneCheckTicks <= 0
                || this.attackCooldownTicks == 0 && this.clearGroundLane) {
            this.laneCheckTicks = 5;
            this.clearGroundLane = this.dragon.hasSafeAutonomousShot(target, aim, shot);
            // A blocked lane is reported to the retry helper only while a shot would otherwise be
            // due.
            if (!this.clearGroundLane && this.attackCooldownTicks == 0) {
                this.observeRejectedAdmission(target, shot);
            }
        }
        if (this.clearGroundLane) {
            this.dragon.holdAutonomousGroundCombat(target);
            this.resetGroundProgress();
            if (this.attackCooldownTicks == 0) {
                this.beginAttack(target, shot, aim, true);
            }
            return;
        }

        // Holds instead of repathing, and returns before the stall counter, so waiting for head
        // reach never counts as a failed pursuit.
        if ("fire ray outside head reach".equals(this.dragon.lastShotLaneReason())) {
            this.dragon.holdAutonomousGroundCombat(target);
            return;
        }
        // Repaths every 10 calls toward the known or held position and logs the route state.
        if (--this.groundRepathTicks <= 0) {
            this.groundRepathTicks = 10;
            this.dragon.steerAutonomousGroundCombat(target,
                    DragonCombatKnowledge.positionOrHold(this.dragon, target), 1.15D);
            this.groundRouteEvents.addLast("tick=" + this.dragon.field_6012
                    + " lane=" + this.dragon.lastShotLaneReason()
                    + " position=" + this.dragon.method_19538()
                    + " velocity=" + this.dragon.method_18798()
                    + " destination=" + DragonCombatKnowledge.positionOrHold(this.dragon, target)
                    + " pathDone=" + this.dragon.method_5942().method_6357()
                    + " navigation={" + this.dragon.navigationSnapshot().summary() + "}");
            while (this.groundRouteEvents.size() > 12) {
                this.groundRouteEvents.removeFirst();
            }
        }
        final double forwardTravel = this.dragon.dragonNavigation().routeProgressThisTick();
        this.previousPosition = this.dragon.method_19538();
        this.previousTargetPosition = DragonCombatKnowledge.positionOrHold(this.dragon, target);
        // tickRoute receives this call's route progress and whether a route is still being
        // planned; a true result abandons the encounter.
        if (this.groundProgress.tickRoute(forwardTravel,
                this.dragon.dragonNavigation().isPlanningRoute())) {
            this.abandonEncounter("ground pursuit made no route progress");
        }
    }

    /**
     * Called on binding, on a stance change to ground, on a clear lane and on a release;
     * groundRepathTicks 0 makes the next pursuit call repath at once.
     */
    private void resetGroundProgress() {
        this.groundProgress.reset();
        this.groundRepathTicks = 0;
        this.previousPosition = this.dragon.method_19538();
        this.previousTargetPosition = DragonCombatKnowledge.positionOrHold(this.dragon,
                this.encounterTarget);
    }

    /**
     * Each call keeps a leg, replanning when there is none, when it is reached, or when an
     * approach leg's anchor has drifted. A stalled leg costs one failed-leg count and flips the
     * orbit side. When fire breath is next, steering turns to the fire-run point near the end of
     * the cooldown. At cooldown 0, a lane check every 5 calls starts a moving windup or reports
     * the rejection.
     */
    private void tickAir(class_1309 target) {
        if (!this.dragon.hasAiFlightLease(FLIGHT_OWNER)) {
            this.method_6270();
            return;
        }
        if (this.hasPendingAttack()) {
            this.tickAttack(target, false);
            return;
        }
        // The drift test applies only to approach legs, so a crossing pass is flown to its end; 4
        // and 100 are compared against method_1025 results.
        if (this.flightDestination == null
                || this.dragon.method_19538().method_1025(this.flightDestination) <= 4.0D
                || !this.crossingPass
                && DragonCombatKnowledge.positionOrHold(this.dragon, target)
                .method_1025(this.flightTargetAnchor) >= 100.0D) {
            this.selectFlightLeg(target);
        }

        if (this.flightProgress.tickRoute(this.dragon.dragonNavigation().routeProgressThisTick(),
                this.dragon.dragonNavigation().isPlanningRoute())) {
            // Failed legs accumulate across the encounter until a released shot or a clear, so
            // repeated stalls end it even after fresh legs.
            if (this.dragon.encounterProgress().recordFailedFlightLeg()) {
                this.abandonEncounter("repeated aerial legs made no route progress");
                return;
            }
            this.orbitDirection = -this.orbitDirection;
            this.selectFlightLeg(target);
        }

        DeadlyNadderRules.RangedShot nextShot = this.dragon.nextAutonomousShot(target);
        class_243 destination = this.flightDestination;
        // Steering switches to the fire-run point from cooldown 6 down, so that when the cooldown
        // reaches 0 the dragon is already on that line.
        if (nextShot.attack() == DeadlyNadderRules.RangedAttack.FIRE_BREATH
                && this.attackCooldownTicks <= 6
                && DragonCombatKnowledge.canAim(this.dragon, target)) {
            class_243 prospectiveAim = this.dragon.predictedRangedAim(target, nextShot);
            destination = this.fireRunDestination(prospectiveAim);
        }
        if (!this.dragon.steerAutonomousAerialCombat(FLIGHT_OWNER, target, destination, 0.92D)) {
            this.abandonEncounter("aerial steering lost combat ownership");
            return;
        }

        // Because of short-circuit evaluation, laneCheckTicks counts down only while the cooldown
        // is 0.
        if (this.attackCooldownTicks == 0 && --this.laneCheckTicks <= 0) {
            this.laneCheckTicks = 5;
            final class_243 normalAim = this.dragon.predictedRangedAim(target, nextShot);
            final boolean normalLaneClear = this.dragon.hasSafeAutonomousShot(target, normalAim, nextShot);
            final DeadlyNadderRules.RangedShot shot = this.weaponRetry.consume(target.method_5667(),
                    nextShot, normalLaneClear);
            this.lastSelectedWeapon = shot.attack().name();
            // Reference comparison: when the helper kept nextShot, its aim and lane result are
            // reused, and a substituted weapon gets its own.
            final class_243 aim = shot == nextShot ? normalAim : this.dragon.predictedRangedAim(target, shot);
            final boolean laneClear = shot == nextShot
                    ? normalLaneClear
                    : this.dragon.hasSafeAutonomousShot(target, aim, shot);
            if (laneClear) {
                this.beginAttack(target, shot, aim, false);
            } else {
                this.observeRejectedAdmission(target, shot);
            }
        }
    }

    private void observeRejectedAdmission(class_1309 target, DeadlyNadderRules.RangedShot shot) {
        this.weaponRetry.rejectedAdmission(target.method_5667(), shot,
                this.dragon.autonomousShotPresentationSequence(), this.dragon.lastShotLaneReason());
    }

    /**
     * Plans a horizontal leg around the target's known or held position, led by the target's
     * velocity when it can be aimed at. Beyond 30, or after a crossing pass, the leg ends 12 short
     * of the intercept and 5 to the side. Otherwise it ends 20 past the intercept and 6 to the
     * side. The height is the dragon's own plus the intercept gap plus 3.5, clamped to ±5: a
     * dragon at 70 with the intercept at 80 gets 75.
     */
    private void selectFlightLeg(class_1309 target) {
        final class_243 known = DragonCombatKnowledge.positionOrHold(this.dragon, target);
        final class_243 planar = new class_243(known.field_1352 - this.dragon.method_23317(), 0.0D,
                known.field_1350 - this.dragon.method_23321());
        final double distance = planar.method_1033();
        // A target straight above or below gives no horizontal direction, so +z is used, which
        // also avoids dividing by zero.
        final class_243 toward = distance < 1e-07
                ? new class_243(0.0D, 0.0D, 1.0D)
                : planar.method_1021(1.0D / distance);
        // (-z, 0, x) is perpendicular to (x, 0, z); orbitDirection chooses the side.
        final class_243 lateral = new class_243(-toward.field_1350, 0.0D, toward.field_1352)
                .method_1021(this.orbitDirection);
        // The lead factor is distance / 2.15 capped at 8, so a target 10 away gives about 4.65; a
        // target that cannot be aimed at gets no lead.
        final class_243 targetTravel = DragonCombatKnowledge.canAim(this.dragon, target)
                ? target.method_18798().method_1021(Math.min(8.0D, distance / 2.15D))
                : class_243.field_1353;
        final class_243 intercept = known.method_1019(targetTravel);
        // Alternate between an approach leg short of the target and a crossing pass beyond it.
        if (distance > 30.0D || this.crossingPass) {
            this.crossingPass = false;
            this.flightDestination = intercept.method_1020(toward.method_1021(12.0D))
                    .method_1019(lateral.method_1021(5.0D));
        } else {
            this.crossingPass = true;
            this.flightDestination = intercept.method_1019(toward.method_1021(20.0D))
                    .method_1019(lateral.method_1021(6.0D));
        }
        this.flightDestination = new class_243(this.flightDestination.field_1352,
                this.dragon.method_23318()
                        + Math.clamp(intercept.field_1351 + 3.5D - this.dragon.method_23318(), -5.0D, 5.0D),
                this.flightDestination.field_1350);
        this.flightTargetAnchor = known;
        // Every new leg restarts the flight stall window.
        this.flightProgress.reset();
    }

    /**
     * Any prior Attack is cancelled first, so at most one windup owns a presentation sequence; an
     * aerial windup starts only if moving steering succeeds.
     */
    private void beginAttack(class_1309 target, DeadlyNadderRules.RangedShot shot,
            class_243 aim, boolean grounded) {
        this.cancelAttack();
        if (!grounded && !this.steerMovingAttack(target, aim, shot)) {
            return;
        }
        final int actionSequence = this.dragon.beginAutonomousShotPresentation(shot, grounded);
        this.attack = new Attack(target, shot, actionSequence);
        this.observeAttack("windup started", aim);
    }

    private boolean hasPendingAttack() {
        // A released fire breath stays pending while its stream is still active.
        return this.attack != null && (!this.attack.released
                || this.attack.shot.attack() == DeadlyNadderRules.RangedAttack.FIRE_BREATH
                && this.dragon.hasAutonomousFireBreath());
    }

    /**
     * Checks run in a fixed order: target identity, presentation ownership, aerial steering, then
     * lane safety, and the first failure names the interruption. An interruption cancels the
     * Attack, forces a new lane check and sets an 8-call cooldown; a fire ray out of head reach is
     * also reported to the retry helper. Otherwise the countdown fires once at 0, sets a 36-call
     * cooldown and records a safe shot.
     */
    private void tickAttack(class_1309 target, boolean grounded) {
        final Attack pending = this.attack;
        final class_243 aim = this.dragon.predictedRangedAim(target, pending.shot);
        if (pending.shot.attack() == DeadlyNadderRules.RangedAttack.FIRE_BREATH) {
            this.observeAttack("fire windup sampled before release checks", aim);
        }
        final String interruption;
        if (pending.target != target) {
            interruption = "target changed";
        } else if (!this.dragon.isCurrentAutonomousShotPresentation(
                pending.actionSequence)) {
            interruption = "action ownership changed";
        } else if (!grounded && !this.steerMovingAttack(target, aim, pending.shot)) {
            interruption = "moving windup lost flight ownership";
        } else if (!this.dragon.hasSafeAutonomousShot(target, aim, pending.shot)) {
            interruption = this.dragon.lastShotLaneReason();
        } else {
            interruption = null;
        }
        if (interruption != null) {
            this.observeAttack(interruption, aim);
            this.cancelAttack();
            if ("fire ray outside head reach".equals(interruption)) {
                this.weaponRetry.rejectedMouth(target.method_5667(), pending.shot,
                        pending.actionSequence);
            }
            this.clearGroundLane = false;
            this.laneCheckTicks = 0;
            this.attackCooldownTicks = 8;
            return;
        }
        // A released Attack reaches this point only while its fire stream lasts, so the checks
        // above can still interrupt it.
        if (pending.released) {
            return;
        }
        if (--pending.ticksToRelease <= 0) {
            this.dragon.fireRangedShotAt(aim, pending.shot);
            this.observeAttack(pending.shot.attack() == DeadlyNadderRules.RangedAttack.FIRE_BREATH
                    ? "bounded fire stream started"
                    : "release requested; see actual projectile births", aim);
            pending.released = true;
            this.attackCooldownTicks = 36;
            this.dragon.encounterProgress().recordSafeShot();
            this.resetGroundProgress();
        }
    }

    /**
     * Replans when there is no leg or it is within 9 by method_1025, then steers toward it, or
     * toward the fire-run point for fire breath; false means flight ownership was lost.
     */
    private boolean steerMovingAttack(class_1309 target, class_243 aim,
            DeadlyNadderRules.RangedShot shot) {
        if (this.flightDestination == null
                || this.dragon.method_19538().method_1025(this.flightDestination) < 9.0D) {
            this.selectFlightLeg(target);
        }
        final class_243 destination = shot.attack() == DeadlyNadderRules.RangedAttack.FIRE_BREATH
                ? this.fireRunDestination(aim) : this.flightDestination;
        this.movingAttackDestination = destination;
        return this.dragon.steerAutonomousAerialCombatToward(FLIGHT_OWNER, target, destination,
                aim, 0.92D, 55.0F, 40.0F);
    }

    /**
     * The rules work on their own Vec type, so the dragon, mouth and aim positions are converted
     * in and the result is converted back.
     */
    private class_243 fireRunDestination(class_243 aim) {
        final class_243 mouth = this.dragon.getBreathOrigin();
        final DeadlyNadderRules.Vec destination = DeadlyNadderRules.fireRunDestination(
                new DeadlyNadderRules.Vec(this.dragon.method_23317(), this.dragon.method_23318(),
                        this.dragon.method_23321()),
                new DeadlyNadderRules.Vec(mouth.field_1352, mouth.field_1351, mouth.field_1350),
                new DeadlyNadderRules.Vec(aim.field_1352, aim.field_1351, aim.field_1350));
        return new class_243(destination.x(), destination.y(), destination.z());
    }

    /**
     * Retry state is cleared on every call, even with no Attack. Only unreleased windups are
     * logged as retired, and the presentation is cancelled by the Attack's own sequence.
     */
    private void cancelAttack() {
        this.weaponRetry.clear();
        if (this.attack == null) {
            return;
        }
        if (!this.attack.released) {
            this.observeAttack("pending attack retired", null);
        }
        this.dragon.cancelAutonomousShotPresentation(this.attack.actionSequence);
        this.attack = null;
    }

    /**
     * While a fire-breath Attack exists, the new log line is copied with body pose, mouth cone and
     * navigation into the fire log; aim may be null.
     */
    private void observeAttack(String event, class_243 aim) {
        this.attackEvents.addLast("tick=" + this.dragon.field_6012
                + " event=" + event
                + " phase=" + this.phase
                + " weapon=" + (this.attack == null
                        ? this.lastSelectedWeapon : this.attack.shot.attack())
                + " remaining=" + (this.attack == null ? -1 : this.attack.ticksToRelease)
                + " sequence=" + (this.attack == null ? -1 : this.attack.actionSequence)
                + " position=" + this.dragon.method_19538()
                + " velocity=" + this.dragon.method_18798()
                + " aim=" + aim);
        while (this.attackEvents.size() > 12) {
            this.attackEvents.removeFirst();
        }
        if (this.attack != null
                && this.attack.shot.attack() == DeadlyNadderRules.RangedAttack.FIRE_BREATH) {
            this.fireWindupEvents.addLast(this.attackEvents.getLast()
                    + " bodyYaw=" + this.dragon.field_6283
                    + " pitch=" + this.dragon.method_36455()
                    + " mouthCone=" + this.dragon.autonomousMouthConeDiagnostic(aim)
                    + " movementDestination=" + this.movingAttackDestination
                    + " navigation={"
                    + this.dragon.navigationSnapshot().summary() + "}");
            while (this.fireWindupEvents.size() > 12) {
                this.fireWindupEvents.removeFirst();
            }
        }
    }

    /**
     * One-line snapshot of the phase, cooldown, retry state, target, leg and all three logs.
     */
    String diagnostic() {
        return "phase=" + this.phase
                + " selected=" + this.lastSelectedWeapon
                + " cooldown=" + this.attackCooldownTicks
                + " alternateSpine={" + this.weaponRetry.diagnostic() + "}"
                + " target=" + (this.encounterTarget == null ? "none" : this.encounterTarget.method_5667())
                + " pending=" + this.hasPendingAttack()
                + " leg=" + this.flightDestination
                + " events=" + this.attackEvents
                + " fireWindup=" + this.fireWindupEvents
                + " groundRoutes=" + this.groundRouteEvents;
    }

    /**
     * Progress is cleared before method_6270, so the pause there finds no encounter to retain; the
     * target is also deferred through the dragon.
     */
    private void abandonEncounter(String reason) {
        this.dragon.dragonAwareness().decisions().choose("combat ended", reason,
                this.dragon.method_37908().method_8510());
        this.dragon.encounterProgress().clear();
        if (this.encounterTarget != null) {
            this.dragon.deferUnreachableCombatTarget(this.encounterTarget);
        }
        this.method_6270();
    }

    /**
     * A repeat call only cancels the Attack and returns. The pause keeps the encounter only if the
     * old target is alive and nothing supersedes it: no superseding activity, method_24345 false,
     * and the dragon alive. A superseding activity releases the lease outright; otherwise a held
     * lease is finished, or ground combat is unheld if the encounter was on the ground.
     */
    @Override
    public void method_6270() {
        this.cancelAttack();
        final Phase previousPhase = this.phase;
        this.phase = Phase.STOPPED;
        if (previousPhase == Phase.STOPPED) {
            return;
        }
        this.dragon.encounterProgress().pauseAfterGoalStop(this.dragon.getCommand(),
                this.dragon.method_5968() == null ? null : this.dragon.method_5968().method_5667(),
                this.encounterTarget != null && this.encounterTarget.method_5805(),
                this.dragon.hasSupersedingCombatActivity() || this.dragon.method_24345()
                        || !this.dragon.method_5805(), this.dragon.method_37908().method_8510());
        if (this.dragon.hasSupersedingCombatActivity()) {
            this.dragon.releaseAiFlightLease(FLIGHT_OWNER);
        } else if (this.dragon.hasAiFlightLease(FLIGHT_OWNER)) {
            this.dragon.finishAutonomousAerialCombat(FLIGHT_OWNER);
        } else if (previousPhase == Phase.GROUND) {
            this.dragon.holdAutonomousGroundCombat(null);
        }
        this.encounterTarget = null;
        this.flightDestination = null;
    }

    @Override
    public boolean method_38846() {
        return true;
    }

    /**
     * One windup; it owns a presentation sequence and counts down from the rules' windup length
     * for its weapon.
     */
    private static final class Attack {
        private final class_1309 target;
        private final DeadlyNadderRules.RangedShot shot;
        /** Presentation action sequence this attack owns. */
        private final int actionSequence;
        private int ticksToRelease;
        private boolean released;

        private Attack(class_1309 target, DeadlyNadderRules.RangedShot shot, int actionSequence) {
            this.target = target;
            this.shot = shot;
            this.actionSequence = actionSequence;
            this.ticksToRelease = DeadlyNadderRules.autonomousWindupTicks(shot.attack());
        }
    }
}
