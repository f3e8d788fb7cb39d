package com.vallerel.common.entity.boss;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnosticSource;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public final class RedDeathEntity extends class_1588 implements BlueEntity, class_1432,
        DragonAnimationDiagnosticSource, DragonNavigationAccess, DragonAwarenessAccess {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final DragonAwareness awareness = new DragonAwareness();
    private static final class_2940<Boolean> ENGAGED = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_13323);
    private static final class_2940<Integer> FIRE_POSE_TICK = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_13327);
    private static final Animation ROAR = Animation.begin().thenPlay("animation.bda.red_death.roar");
    private static final Animation BITE = Animation.begin().thenPlay("animation.bda.red_death.bite");

    private final class_3213 bossEvent;
    private final Set<UUID> participants = new HashSet<>();
    @Nullable
    private UUID restoredCombatant;
    private class_2338 arenaCenter;
    private class_2338 beachAnchor;
    private int phaseAge;
    private int fireBreathCooldown;
    private int biteCooldown;
    private int roarCooldown;

    private final RedDeathThreatTracker playerThreat = new RedDeathThreatTracker();
    private long nextPlayerSelectionTick;
    private int orbitDirection = 1;
    private boolean combatDescentCommitted;
    private int blockedAttackLaneTicks;
    private RedDeathBehaviorRules.Attack lastAttack = RedDeathBehaviorRules.Attack.NONE;
    private class_243 fireAimDirection = class_243.field_1353;
    private boolean fireAimLocked;
    private long lastEligibleCombatantGameTime = -1L;
    private long homeReturnStartedGameTime = -1L;
    private boolean combatSightPending;
    private int pendingCombatSightTicks;
    private final RedDeathRoarClock roarClock = new RedDeathRoarClock();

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

        private static CombatPhase fromNetwork(byte pValue) {
            // Clamping the network byte means an out-of-range or negative value maps to the first
            // or last phase instead of throwing.
            return values()[class_3532.method_15340(pValue, 0, values().length - 1)];
        }
    }

    private void tickDormant() {
        awareness.decisions().choose("dormant", "authored encounter waits for accepted damage",
                method_37908().method_8510());
        if (!autonomousNavigation.holdPosition(DragonNavigationSnapshot.Owner.ROAM,
                DragonNavigationSnapshot.Mode.GROUND, DragonNavigationSnapshot.Phase.IDLE)) {
            return;
        }
        field_6283 = method_36454();
        field_6241 = method_36454();
        field_5960 = false;
        method_5875(false);
        method_5980(null);
        field_6189.method_6340();
        class_243 movement = autonomousNavigation.integrationVelocity();
        // Horizontal velocity is damped to 20% while vertical velocity passes through unchanged,
        // so the dormant boss can still fall or settle.
        method_18799(autonomousNavigation.constrainVelocity(
                new class_243(movement.field_1352 * 0.2, movement.field_1351, movement.field_1350 * 0.2), true));
    }

    private void beginEncounter(@Nullable class_3222 pInitiator) {
        // Nothing happens if the encounter is already running or the boss is staff-tamed. This
        // also keeps repeated damage from resetting cooldowns.
        if (isEngaged() || isStaffTamed()) return;
        field_6011.method_12778(ENGAGED, true);
        bossEvent.method_14091(true);
        if (pInitiator != null) {
            participants.add(pInitiator.method_5667());
            method_5980(pInitiator);
            awareness.memory().encounter(pInitiator.method_5667(), pInitiator.method_5628(),
                    "minecraft:player", pInitiator.method_19538(), method_37908().method_8510());
        }
        lastEligibleCombatantGameTime = method_37908().method_8510();
        homeReturnStartedGameTime = -1L;
        fireBreathCooldown = 0;
        // The first bite can come no sooner than 80 ticks after waking. Fire breath has no initial
        // cooldown.
        biteCooldown = 80;
        roarCooldown = nextRoarDelay();
        orbitDirection = field_5974.method_43056() ? 1 : -1;
        resetPursuitRouting();
        lastAttack = RedDeathBehaviorRules.Attack.NONE;
        setPhase(CombatPhase.WAKE, 90);
        method_18799(class_243.field_1353);
    }

    private void collectParticipants(class_3218 pLevel) {
        for (class_3222 player : pLevel.method_18456()) {
            if (!isEligibleCombatant(player)) continue;
            if (isInsidePlayerRadius(player.method_23317(), player.method_23321(), 400.0D)) {
                participants.add(player.method_5667());
            }
        }
    }

    private void refreshTarget(class_3218 pLevel) {
        long now = pLevel.method_8510();
        class_3222 current = method_5968() instanceof class_3222 player
                && player.method_37908() == pLevel
                && isEligibleCombatant(player)
                && isInsideTargetRetentionArea(player.method_23317(), player.method_23321())
                ? player : null;
        // A still-valid current target is kept until the selection tick comes due. When no current
        // target exists, selection runs every tick.
        if (current != null && now < nextPlayerSelectionTick) return;
        // Re-selection is throttled to once every 10 game ticks. For example, a selection at tick
        // 1000 blocks the next one until tick 1010, unless the target becomes invalid first.
        nextPlayerSelectionTick = now + 10L;
        List<RedDeathThreatTracker.Candidate> visible = new ArrayList<>();
        for (class_3222 player : pLevel.method_18456()) {
            if (!isEligibleCombatant(player)) continue;
            // The current target gets a wider 450-block radius than newcomers, who need 400. This
            // hysteresis keeps the boss from flipping targets when a player sits near the edge.
            if (!isInsidePlayerRadius(player.method_23317(), player.method_23321(), player == current ? 450.0D : 400.0D)) continue;
            if (canSeeCombatant(pLevel, player)) visible.add(new RedDeathThreatTracker.Candidate(
                    player.method_5667(), method_5739(player)));
        }
        CombatPhase phase = combatPhase();
        // The last argument appears to tell the threat tracker that an attack is in progress. It
        // is true during fire, bite and swoop phases, so a switch can be resisted mid-attack.
        UUID selected = playerThreat.select(visible, current == null ? null : current.method_5667(), now,
                isFirePhase(phase) || phase == CombatPhase.BITE || phase == CombatPhase.SWOOP);
        class_3222 chosen = selected == null ? null : pLevel.method_18456().stream()
                .filter(player -> player.method_5667().equals(selected))
                .findFirst().orElse(null);
        // If no visible candidate was chosen, the boss keeps the current target as long as
        // awareness still remembers where it is. This lets searchRememberedCombatant take over
        // instead of dropping the target outright.
        if (chosen == null && current != null && awareness.knownPosition(current, now).isPresent()) chosen = current;
        // A change of target must discard routing that was computed for the previous target.
        if (chosen != method_5968()) resetPursuitRouting();
        method_5980(chosen);
        restoredCombatant = null;
    }

    @Nullable
    private class_3222 nearestEligiblePlayer(class_3218 pLevel, double pRadius) {
        class_3222 nearest = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (class_3222 player : pLevel.method_18456()) {
            if (!isEligibleCombatant(player)) continue;
            if (!canSeeCombatant(pLevel, player)) continue;
            double distance = method_5858(player);
            // Comparing with <= means that when two players are at equal distance, the later one
            // in the player list wins.
            if (distance <= bestDistance && isInsidePlayerRadius(player.method_23317(), player.method_23321(), pRadius)) {
                bestDistance = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    private boolean isEligibleCombatant(class_3222 pPlayer) {
        return !isStaffTamed() && isEligibleEncounterPlayer(pPlayer);
    }

    private boolean canSeeCombatant(class_3218 pLevel, class_1309 pTarget) {
        // This flag is cleared on every call, so it only ever reflects the most recent sight
        // check. Callers must read it right after canSeeCombatant, before any other sight check
        // runs.
        combatSightPending = false;
        if (!(pTarget instanceof class_3222 player) || player.method_37908() != pLevel || !isEligibleCombatant(player)) {
            return false;
        }
        class_243 origin = flameOrigin();
        // Unloaded chunks along the ray are reported separately from a blocked ray, so the caller
        // can tell "can't know yet" apart from "can't see".
        if (!hasLoadedRayChunks(pLevel, origin, player.method_33571(), 900.0D)) {
            combatSightPending = true;
            return false;
        }
        if (!hasClearLoadedLineOfSight(pLevel, origin, player.method_33571(), 900.0D)) return false;
        awareness.memory().see(player.method_5667(), player.method_5628(), "minecraft:player",
                player.method_19538(), true, pLevel.method_8510());
        return true;
    }

    private boolean isInsidePlayerRadius(double pX, double pZ, double pRadius) {
        class_2338 center = arenaCenter();
        return RedDeathBehaviorRules.isInsideHorizontalRadius(pX, pZ,
                center.method_10263() + 0.5D, center.method_10260() + 0.5D, pRadius);
    }

    private boolean isInsideTargetRetentionArea(double pX, double pZ) {
        return isInsidePlayerRadius(pX, pZ, 450.0D);
    }

    private void tickArenaLeash(class_3218 pLevel) {
        if (isReturningHome()) return;
        CombatPhase phase = combatPhase();
        // While waking or taking off, the boss is exempt from the leash as long as it stays within
        // 96 blocks of the beach anchor. The resting spot can lie outside the arena radius.
        if ((phase == CombatPhase.WAKE || phase == CombatPhase.TAKEOFF) && isInsideRestingLaunchCorridor()) return;
        class_2338 center = arenaCenter();
        double dx = method_23317() - (center.method_10263() + 0.5D);
        double dz = method_23321() - (center.method_10260() + 0.5D);
        double horizontal = dx * dx + dz * dz;
        // The hard leash trips beyond 318 blocks horizontally, within 8 blocks of the world's
        // minimum build height, or above the flight ceiling. It restarts RETURN even when the boss
        // is already returning, which resets the 52-tick timer.
        if (horizontal > 318.0D * 318.0D || method_23318() < pLevel.method_31607() + 8.0D
                || method_23318() > maximumFlightAltitude(pLevel)) {
            combatDescentCommitted = false;
            resetPursuitRouting();
            setPhase(CombatPhase.RETURN, 52);
        } else if (horizontal > 300.0D * 300.0D && combatPhase() != CombatPhase.RETURN) {
            combatDescentCommitted = false;
            resetPursuitRouting();
            setPhase(CombatPhase.RETURN, 52);
        }
    }

    private boolean isInsideRestingLaunchCorridor() {
        // With no beach anchor set, there is no corridor, so the leash exemption never applies.
        if (beachAnchor == null) return false;
        double dx = method_23317() - (beachAnchor.method_10263() + 0.5D);
        double dz = method_23321() - (beachAnchor.method_10260() + 0.5D);
        return dx * dx + dz * dz <= 96.0D * 96.0D;
    }

    private void tickCombat(class_3218 pLevel) {
        CombatPhase phase = combatPhase();
        phaseAge++;
        if ((phase == CombatPhase.WAKE || phase == CombatPhase.ROAR) && roarClock.tick()) {
            playRoar(pLevel);
        }
        boolean groundedPresentation = phase == CombatPhase.WAKE || phase == CombatPhase.DORMANT;
        field_5960 = false;
        method_5875(!groundedPresentation);
        class_1309 target = method_5968();
        boolean committedFire = phase == CombatPhase.FIRE_BREATH;
        if (tickCoverEscape(pLevel, target)) return;
        // Only FIRE_BREATH demands a fresh sight check here. Every other phase treats the target
        // as visible for the bite interrupt, and checks sight through searchRememberedCombatant
        // instead.
        boolean visibleFireTarget = !committedFire || (target != null && canSeeCombatant(pLevel, target));
        // The remembered-combatant search is skipped while the boss is grounded, returning, or
        // committed to fire breath. In those phases, losing sight must not redirect the boss.
        if (target != null && target.method_5805() && phase != CombatPhase.DORMANT && phase != CombatPhase.WAKE
                && phase != CombatPhase.RETURN && phase != CombatPhase.HOME_RETURN && phase != CombatPhase.HOME_DESCENT
                && !committedFire && searchRememberedCombatant(pLevel, target)) {
            return;
        }
        awareness.decisions().choose("boss/" + phase.name().toLowerCase(Locale.ROOT),
                target == null ? "encounter routing" : "observed combatant", pLevel.method_8510());
        if (target != null && target.method_5805() && visibleFireTarget
                && tryStartPreemptiveBiteInterrupt(pLevel, phase, target)) return;
        // Once a fire aim exists, the head tracks a point 320 blocks along the aim direction
        // rather than the target. This keeps the breath along its locked line.
        if (isFirePhase(phase) && fireAimDirection.method_1027() > 1.0E-7D) {
            class_243 lookPoint = flameOrigin().method_1019(fireAimDirection.method_1021(320.0D));
            method_5988().method_6230(lookPoint.field_1352, lookPoint.field_1351, lookPoint.field_1350, 5.0F, 4.0F);
        } else if (target != null && (phase == CombatPhase.CHASE || phase == CombatPhase.ROAR || phase == CombatPhase.SWOOP)) {
            method_5988().method_6226(target, 6.0F, 4.0F);
        }
        switch (phase) {
            case DORMANT -> setPhase(CombatPhase.WAKE, 90);
            case WAKE -> {
                if (autonomousNavigation.holdPosition(DragonNavigationSnapshot.Owner.COMBAT,
                        DragonNavigationSnapshot.Mode.GROUND, DragonNavigationSnapshot.Phase.IDLE)) {
                    method_18799(autonomousNavigation.constrainVelocity(class_243.field_1353, true));
                }
                if (countDownPhase()) setPhase(CombatPhase.TAKEOFF, 36);
            }
            case TAKEOFF -> {
                if (target == null || !target.method_5805()) beginOrbit();
                else {
                    chaseTarget(pLevel, target, 0.4829999849200248);
                    if (countDownPhase()) beginChase();
                }
            }
            case CHASE -> {
                if (target == null || !target.method_5805()) beginOrbit();
                else {
                    updateBlockedAttackLane(pLevel, target);
                    if (tickCoverEscape(pLevel, target)) {
                        return;
                    }
                    chaseTarget(pLevel, target, 0.41999998688697815);
                    boolean canFire = canStartFireBreath(pLevel, target);
                    boolean preemptiveBite = isPreemptiveBiteOpportunity(target);
                    boolean canBite = canStartBiteApproach(pLevel, target, preemptiveBite);
                    RedDeathBehaviorRules.Attack attack = preemptiveBite && canBite
                            ? RedDeathBehaviorRules.Attack.BITE
                            : RedDeathBehaviorRules.chooseAttack(canFire, canBite, lastAttack);
                    switch (attack) {
                        case FIRE -> {
                            combatDescentCommitted = false;
                            beginFireAim(target);
                            lastAttack = RedDeathBehaviorRules.Attack.FIRE;
                            setPhase(CombatPhase.FIRE_WINDUP, 47);
                        }
                        case BITE -> {
                            combatDescentCommitted = true;
                            lastAttack = RedDeathBehaviorRules.Attack.BITE;
                            if (preemptiveBite) {
                                beginBite(target);
                            } else {
                                commitBiteApproach(target);
                                setPhase(CombatPhase.SWOOP, 48);
                            }
                        }
                        default -> {
                        }
                    }
                    // An attack choice above may already have changed the phase. The roar and
                    // chase countdown must only run while still chasing.
                    if (combatPhase() != CombatPhase.CHASE) break;
                    if (roarCooldown <= 0) beginRoar(pLevel);
                    else if (countDownPhase()) beginChase();
                }
            }
            case ORBIT -> {
                if (target != null && target.method_5805()) {
                    beginChase();
                    break;
                }
                if (distanceToOrbitPointSqr(pLevel) <= 32.0D * 32.0D) {
                    advanceOrbitWaypoint();
                }
                flyToOrbitPoint(pLevel, 0.41999998688697815);
                if (countDownPhase()) beginOrbit();
            }
            case FIRE_WINDUP -> {
                if (target == null || !target.method_5805()) {
                    combatDescentCommitted = false;
                    setPhase(CombatPhase.RECOVER, 26);
                } else {
                    if (!hasFlameLineOfSight(pLevel, flameOrigin(), target)) {
                        // When the flame has no line of sight, fire is delayed by at least 12
                        // ticks and a flank is scheduled, so the boss does not re-enter windup
                        // straight away.
                        fireBreathCooldown = Math.max(fireBreathCooldown, 12);
                        scheduleLocalFlank(target, true);
                        beginChase();
                        break;
                    }
                    updateFireAim(target);
                    flyFireRun(pLevel, target, 0.41999998688697815);
                    tickFireTelegraph(pLevel, flameRay(pLevel));
                    if (countDownPhase()) {
                        // The aim is locked only when windup expires. Breath that starts on its
                        // own then keeps the windup's final direction.
                        fireAimLocked = true;
                        setPhase(CombatPhase.FIRE_BREATH, 66);
                    }
                }
            }
            case FIRE_BREATH -> {
                if (target == null || !target.method_5805()) {
                    finishFireBreath();
                } else {
                    if (visibleFireTarget) {
                        updateFireAim(target);
                        flyFireRun(pLevel, target, 0.41999998688697815);
                    } else {
                        // When the target is hidden, the fire pose tick is pushed to 47 plus the
                        // current phase age. 47 matches the FIRE_WINDUP duration, so the pose
                        // appears to continue as if counted from the start of windup. The boss
                        // meanwhile flies 36 blocks along the locked aim.
                        field_6011.method_12778(FIRE_POSE_TICK,
                                47 + phaseAge);
                        flyCombatTo(pLevel,
                                method_19538().method_1019(fireAimDirection.method_1021(36.0D)),
                                0.41999998688697815);
                    }
                    tickFireBreath(pLevel);
                    if (countDownPhase()) finishFireBreath();
                }
            }
            case ROAR -> {
                if (target == null || !target.method_5805()) setPhase(CombatPhase.RECOVER, 26);
                else {
                    chaseTarget(pLevel, target, 0.41999998688697815);
                    if (countDownPhase()) beginChase();
                }
            }
            case SWOOP -> {
                if (target == null || !target.method_5805()) {
                    combatDescentCommitted = false;
                    biteCooldown = Math.max(biteCooldown, 44);
                    setPhase(CombatPhase.RECOVER, 26);
                } else {
                    class_243 targetPoint = target.method_33571().method_1019(RedDeathCombatRules.clampedLead(
                            targetMotion(target), 2.0D, 8.0D));
                    // The first 18 swoop ticks are allowed without line of sight, so the boss can
                    // round cover before it gives up and escapes.
                    if (phaseAge > 18 && !hasAttackLineOfSight(pLevel, biteOrigin(), target)) {
                        beginCoverEscape(pLevel, target.method_5667(), target.method_33571());
                        break;
                    }
                    flyPressureTo(pLevel, rootPositionForBite(targetPoint.method_1031(0.0D,
                            biteMouthHeightAboveTarget(target), 0.0D)), target, 0.6509999796748162,
                            biteRootAltitudeOffset(target));
                    if (isPreemptiveBiteOpportunity(target) && hasAttackLineOfSight(pLevel, biteOrigin(), target)) {
                        beginBite(target);
                    }
                    else if (countDownPhase()) beginCoverEscape(pLevel, target.method_5667(), target.method_33571());
                }
            }
            case BITE -> tickBite(pLevel, target);
            case RECOVER -> {
                if (target == null || !target.method_5805()) flyToLocalReturnPoint(pLevel, 0.41999998688697815);
                else chaseTarget(pLevel, target, 0.41999998688697815);
                if (countDownPhase()) {
                    if (target == null || !target.method_5805()) beginOrbit();
                    else beginChase();
                }
            }
            case RETURN -> {
                class_243 returnPoint = localReturnPoint(pLevel);
                flyCombatTo(pLevel, returnPoint, 0.41999998688697815);
                boolean insideSoftLeash = horizontalDistanceToArenaCenter() <= 300.0D;
                boolean recoveredForCombat = target != null && target.method_5805()
                        && method_23318() <= motionCeiling() + 8.0D;
                // Returning ends inside the 300-block soft leash, either when a live target is
                // within 8 blocks above the motion ceiling, or when the boss is within 25 blocks
                // of the return point.
                if (insideSoftLeash && (recoveredForCombat || method_5707(returnPoint) < 25.0D * 25.0D)) {
                    if (target == null || !target.method_5805()) beginOrbit();
                    else beginChase();
                } else if (countDownPhase()) {
                    // On each RETURN timeout, the orbit direction flips and the phase restarts, so
                    // a stuck return tries the other side.
                    orbitDirection *= -1;
                    setPhase(CombatPhase.RETURN, 52);
                }
            }
            case HOME_RETURN -> tickHomeReturn(pLevel);
            case HOME_DESCENT -> tickHomeDescent(pLevel);
        }
    }

    private boolean searchRememberedCombatant(class_3218 pLevel, class_1309 pTarget) {
        if (canSeeCombatant(pLevel, pTarget)) {
            pendingCombatSightTicks = 0;
            return false;
        }
        class_243 remembered = awareness.knownPosition(pTarget, pLevel.method_8510()).orElse(null);
        // The sight ray crosses unloaded chunks: hold toward the remembered position for a short while.
        if (combatSightPending && remembered != null && ++pendingCombatSightTicks <= 20) {
            phaseAge = Math.max(0, phaseAge - 1);
            method_5988().method_6230(remembered.field_1352, remembered.field_1351 + 1.5D, remembered.field_1350, 6.0F, 4.0F);
            class_243 staging = rememberedSearchDestination(remembered.method_1031(0.0D, 1.5D, 0.0D));
            flyTo(staging.field_1352, staging.field_1351, staging.field_1350, 0.41999998688697815);
            awareness.decisions().choose("boss/wait sight", "awaiting loaded ray corridor", pLevel.method_8510());
            return true;
        }
        pendingCombatSightTicks = 0;
        if (remembered == null) {
            method_5980(null);
            beginOrbit();
            flyToOrbitPoint(pLevel, 0.41999998688697815);
            awareness.decisions().choose("boss/search ended", "location memory expired", pLevel.method_8510());
            return true;
        }
        boolean departing = combatPhase() == CombatPhase.TAKEOFF;
        boolean failedApproach = combatPhase() == CombatPhase.BITE || combatPhase() == CombatPhase.SWOOP;
        // TAKEOFF is left alone so the boss still finishes its departure. Any other phase falls
        // back to chase, with fire held back at least 12 ticks and attack commitments cleared.
        if (combatPhase() != CombatPhase.CHASE && !departing) {
            fireBreathCooldown = Math.max(fireBreathCooldown, 12);
            resetPursuitAttackCommitments();
            beginChase();
        }
        method_5988().method_6230(remembered.field_1352, remembered.field_1351 + 1.5D, remembered.field_1350, 6.0F, 4.0F);
        class_243 rememberedEye = remembered.method_1031(0.0D, 1.5D, 0.0D);
        // A failed swoop or bite, or 18 accumulated blocked-lane ticks, triggers a cover escape.
        // The counter is shared with updateBlockedAttackLane.
        if (!departing && (failedApproach || ++blockedAttackLaneTicks >= 18)) {
            beginCoverEscape(pLevel, pTarget.method_5667(), rememberedEye);
            tickCoverEscape(pLevel, pTarget);
            return true;
        }
        // The route is offset so that the bite hit origin sits about 30 blocks above the
        // remembered eye point. This is done by subtracting the pose's local hit height.
        double rootOffset = 30.0D - RedDeathBitePose.localHitOrigin().field_1351;
        class_243 routed = routePressureDestination(pLevel, rememberedSearchDestination(rememberedEye),
                pTarget.method_5667(), rememberedEye, rootOffset);
        flyTo(routed.field_1352, routed.field_1351, routed.field_1350, departing
                ? 0.4829999849200248 : 0.41999998688697815);
        if (departing && countDownPhase()) beginChase();
        awareness.decisions().choose("boss/investigate", "last-known combatant position", pLevel.method_8510());
        return true;
    }
}
