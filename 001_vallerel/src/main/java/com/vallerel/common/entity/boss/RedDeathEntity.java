/*
 * Drives a boss that rests at a beach anchor until accepted damage engages it, then steps a combat
 * phase machine whose phase is synced to clients as a byte. In method_5958 it counts down
 * cooldowns, keeps or picks a target, applies the arena leash and dispatches per phase in
 * tickCombat. Movement goals pass through routing helpers (crater egress, core detours, stall and
 * terrain recovery) into flyTo, and method_6091 clamps the motion to the arena and an altitude
 * band. Chunk tickets keep sight rays and flight crossings loaded. Synced animation transitions
 * pose separate hitbox entities, and staff taming or quarantine bypass combat entirely.
 */
package com.vallerel.common.entity.boss;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.BDANetwork;
import com.vallerel.common.diagnostics.DragonExecutionTrace;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnosticSource;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnostics;
import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.DragonDamageResistance;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonSenseProfile;
import com.vallerel.common.entity.projectile.RedDeathLavaProjectile;
import com.vallerel.common.entity.projectile.RedDeathLavaRules;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.item.TameStaffItem;
import com.vallerel.common.network.boss.RedDeathFlapPayload;
import com.vallerel.common.server.boss.RedDeathEncounterService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.class_1259;
import net.minecraft.class_1266;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1303;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1315;
import net.minecraft.class_1321;
import net.minecraft.class_1407;
import net.minecraft.class_1408;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5425;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.cache.InstancedAnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationController;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

/**
 * The three dragon interfaces let shared dragon code reach this boss: dragonNavigation and
 * dragonAwareness hand out the navigation and perception objects held in fields below, and
 * captureAnimationDiagnosticContext reports animation state. The superclass supplies health,
 * synced data and the AI hook that method_5958 overrides.
 */
public final class RedDeathEntity extends class_1588
        implements BlueEntity, class_1432, DragonAnimationDiagnosticSource, DragonNavigationAccess,
                DragonAwarenessAccess {

    /**
     * Looping body animation picked from engagement and combat phase. The flight flag only changes
     * the controller blend length in baseAnimationState, which is 8 ticks for flight routes and 3
     * for grounded ones.
     */
    enum BaseAnimationRoute {
        SLEEP(false),
        IDLE(false),
        FLY_UP(true),
        FLY(true);
        private final boolean flight;

        BaseAnimationRoute(boolean pFlight) {
            flight = pFlight;
        }

        boolean isFlight() {
            return flight;
        }
    }

    /**
     * Callback of the action controller. It first folds the current combat phase into
     * actionAnimationRoute, then stops on NEUTRAL or plays ROAR, BREATH or BITE. A pending reset,
     * set when the route changes or after loading, restarts the clip once and is then cleared, so
     * later frames continue the clip rather than restarting it every frame.
     */
    private PlayState actionAnimationState(AnimationState<RedDeathEntity> pState)
    {
        observeActionAnimationPhase();
        if (actionAnimationRoute == RedDeathActionAnimationRules.Route.NEUTRAL) return PlayState.STOP;
        if (actionAnimationResetPending)
        {
            pState.resetCurrentAnimation();
            actionAnimationResetPending = false;
        }
        return pState.setAndContinue(switch (actionAnimationRoute)
        {
            case ROAR -> ROAR;
            case BREATH -> BREATH;
            case BITE -> BITE;
            // Unreachable in practice, because NEUTRAL already returned STOP above; the exhaustive
            // switch still needs the case to compile.
            case NEUTRAL -> throw new IllegalStateException("A neutral action cannot play");
        });
    }

    /**
     * Asks RedDeathActionAnimationRules for the next route from the current route and the phase
     * mapped into the rules' own enum. The reset flag is OR-ed rather than assigned, so a reset
     * requested earlier survives until the controller consumes it. It is called from the
     * controller callback and from method_5674 whenever COMBAT_PHASE changes.
     */
    private void observeActionAnimationPhase()
    {
        RedDeathActionAnimationRules.Transition transition = RedDeathActionAnimationRules.transition(
                actionAnimationRoute, actionAnimationPhase(combatPhase()));
        actionAnimationRoute = transition.route();
        actionAnimationResetPending |= transition.resetCurrentAnimation();
    }

    /**
     * Collapses the fourteen combat phases into the six the action rules know. DORMANT and every
     * movement phase (TAKEOFF, CHASE, ORBIT, SWOOP, RECOVER, RETURN, HOME_RETURN, HOME_DESCENT)
     * fall through to NEUTRAL, so only waking, roaring, breathing fire and biting drive an action
     * clip.
     */
    private static RedDeathActionAnimationRules.Phase actionAnimationPhase(CombatPhase pPhase)
    {
        return switch (pPhase)
        {
            case WAKE -> RedDeathActionAnimationRules.Phase.WAKE;
            case FIRE_WINDUP -> RedDeathActionAnimationRules.Phase.FIRE_WINDUP;
            case FIRE_BREATH -> RedDeathActionAnimationRules.Phase.FIRE_BREATH;
            case ROAR -> RedDeathActionAnimationRules.Phase.ROAR;
            case BITE -> RedDeathActionAnimationRules.Phase.BITE;
            default -> RedDeathActionAnimationRules.Phase.NEUTRAL;
        };
    }

    /** Combat phases, synced to clients as their ordinal byte. */
    enum CombatPhase {
        /**
         * Ordinals are the wire values written by setPhase, so client and server must share this
         * exact constant order; inserting or reordering constants changes what every byte means.
         */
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
            // Worked example: a byte of 20 clamps to index 13 and reads as HOME_DESCENT, while a
            // negative byte such as -3 clamps to index 0 and reads as DORMANT.
            return values()[class_3532.method_15340(pValue, 0, values().length - 1)];
        }
    }

    /** Clamps velocity to the arena radius and the allowed flight altitude. */
    class_243 constrainRootVelocity(class_243 proposed) {
        if (isStaffTamed()) {
            double y = proposed.field_1351;
            if (method_23318() + y > method_37908().method_31600() - 24.0) {
                y = Math.min(0.0, method_37908().method_31600() - 24.0 - method_23318());
            }
            return new class_243(proposed.field_1352, y, proposed.field_1350);
        }
        // The arena centroid uses the block centre (+0.5) and Y 0, so the radial test below works
        // in the horizontal plane only.
        class_2338 center = arenaCenter();
        class_243 centroid = new class_243(center.method_10263() + 0.5, 0.0, center.method_10260() + 0.5);
        // The proposed motion is passed through stripOutwardRadialVelocity with a 300-block radius
        // around that horizontal centroid before any vertical limits are applied.
        class_243 limited = RedDeathCombatRules.stripOutwardRadialVelocity(method_19538(), proposed, centroid, 300.0);
        double y = limited.field_1351;
        // Lower bound of the band is 8 above method_31607; the upper bound comes from
        // motionCeiling, which depends on the target and on active escapes.
        double minY = method_37908().method_31607() + 8.0;
        double maxY = motionCeiling();
        class_1309 target = method_5968();
        // At or past an edge, any motion further outward is zeroed; inside the band, the next two
        // lines shorten the motion so this tick lands exactly on the edge. For example, with maxY
        // 200 and the root at Y 195, a requested +8 becomes +5.
        if (method_23318() >= maxY && y > 0.0 || method_23318() <= minY && y < 0.0) y = 0.0;
        if (method_23318() < maxY && y > 0.0) y = Math.min(y, maxY - method_23318());
        if (method_23318() > minY && y < 0.0) y = Math.max(y, minY - method_23318());
        // Well above the ceiling during a fight, force a descent toward the target.
        if (isEngaged() && target != null && target.method_5805() && method_23318() > maxY + 8.0) {
            y = Math.min(y, -1.25);
        }
        class_243 finite = new class_243(limited.field_1352, y, limited.field_1350);
        // While crater egress is active, the banded vector goes through
        // constrainCraterEgressVelocity with the direction and clearance height fixed at egress
        // start and a 3-block climb tolerance; otherwise the banded vector is returned unchanged.
        return craterEgressActive ? RedDeathCombatRules.constrainCraterEgressVelocity(method_19538(), finite,
                craterEgressDirection, craterEgressClearanceY, 3.0) : finite;
    }

    /**
     * Upper Y for engaged motion. It starts at the level ceiling term (method_31600 minus 24,
     * never below floor plus 16). While engaged with a live target it is lowered to 57.5 above the
     * target's known position, then raised again for an active cover escape or crater egress so
     * those climbs are not clipped. Example: ceiling term 296 and target known at Y 64 give
     * min(296, 64 + 1.5 + 56) = 121.5.
     */
    private double motionCeiling() {
        double ceiling = Math.max(method_37908().method_31607() + 16.0, method_37908().method_31600() - 24.0);
        class_1309 target = method_5968();
        if (isEngaged() && target != null && target.method_5805()) {
            // Uses the awareness memory rather than the live position, so a hidden target still
            // bounds the climb; with no known position the level-based ceiling stands.
            class_243 known = awareness.knownPosition(target, method_37908().method_8510()).orElse(null);
            if (known != null) ceiling = Math.min(ceiling, known.field_1351 + 1.5 + 56.0);
        }
        if (coverEscapeTicks > 0) ceiling = Math.max(ceiling, coverEscapeCeiling);
        return craterEgressActive ? Math.max(ceiling, craterEgressClearanceY) : ceiling;
    }
    private void flyToOrbitPoint(class_3218 level, double speed) {
        class_243 destination = orbitPoint(level);
        flyCombatTo(level, destination, speed);
    }

    private void flyToLocalReturnPoint(class_3218 level, double speed) {
        class_243 destination = localReturnPoint(level);
        flyCombatTo(level, destination, speed);
    }

    /**
     * Point on the 285-block orbit ring at the boss's current bearing from the centre, so a return
     * flies radially instead of around the ring. Height is orbit altitude capped by motionCeiling.
     * Example: a boss 400 blocks toward +X from the centre gets a point 285 toward +X.
     */
    private class_243 localReturnPoint(class_3218 level) {
        class_2338 center = arenaCenter();
        double cx = center.method_10263() + 0.5;
        double cz = center.method_10260() + 0.5;
        double radialAngle = Math.atan2(method_23321() - cz, method_23317() - cx);
        return new class_243(cx + Math.cos(radialAngle) * 285.0, Math.min(orbitAltitude(level), motionCeiling()),
                cz + Math.sin(radialAngle) * 285.0);
    }

    private double horizontalDistanceToArenaCenter() {
        class_2338 center = arenaCenter();
        return Math.hypot(method_23317() - (center.method_10263() + 0.5), method_23321() - (center.method_10260() + 0.5));
    }

    private double distanceToOrbitPointSqr(class_3218 level) { return method_5707(orbitPoint(level)); }

    /**
     * orbitAngle is in radians, measured with atan2(z, x) as set in beginOrbit, so cos gives the X
     * offset and sin the Z offset. The per-waypoint random height offset from advanceOrbitWaypoint
     * varies the flight height by up to 12 either way.
     */
    private class_243 orbitPoint(class_3218 level) {
        class_2338 center = arenaCenter();
        double x = center.method_10263() + 0.5 + Math.cos(orbitAngle) * 285.0;
        double z = center.method_10260() + 0.5 + Math.sin(orbitAngle) * 285.0;
        return new class_243(x, orbitAltitude(level) + orbitAltitudeOffset, z);
    }

    /**
     * Orbit flies 145 above the rest position's Y, capped by maximumFlightAltitude; a beach at Y
     * 62 gives 207 unless the cap is lower.
     */
    private double orbitAltitude(class_3218 level) {
        return Math.min(restPosition().field_1351 + 145.0, maximumFlightAltitude(level));
    }

    /**
     * Height used by canSwoopTarget: 200 above the arena centre's block Y, capped the same way as
     * the orbit altitude.
     */
    private double overflightAltitude(class_3218 level) {
        return Math.min(arenaCenter().method_10264() + 200.0, maximumFlightAltitude(level));
    }

    /**
     * Ceiling 24 below method_31600 but never less than 16 above method_31607, so a very short
     * level still leaves a usable band.
     */
    private double maximumFlightAltitude(class_3218 level) {
        return Math.max(level.method_31607() + 16.0, level.method_31600() - 24.0);
    }

    /**
     * Single exit for autonomous flight commands. The shared navigation steers toward the point in
     * AIR mode and CRUISE phase and may reject it, in which case nothing is commanded this tick.
     * Accepted steering is recorded with speed times the field_23720 attribute as the trace limit.
     * A zero speed scale means stop: the move control is pointed at the current position and
     * velocity is replaced by a braking vector.
     */
    private void flyTo(double x, double y, double z, double speed) {
        DragonAutonomousNavigation.SteeringTarget steering = autonomousNavigation.steer(
                autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR,
                DragonNavigationSnapshot.Phase.CRUISE, new class_243(x, y, z), 8.0);
        if (!steering.accepted()) return;
        autonomousNavigation.recordSteering(steering, new DragonExecutionTrace.Limits(speed
                * method_45325(class_5134.field_23720), 0.0, 18.0, 0.0, 0.0));
        if (steering.speedScale() == 0.0) {
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            method_18799(autonomousNavigation.brakingVelocity(false));
            return;
        }
        ((RedDeathFlightMoveControl) method_5962()).setFlightTarget(steering.point(), speed * steering.speedScale(),
                steering.terminal());
    }

    /**
     * Decrements before testing, so a phase started with N ticks reports done on its Nth call.
     * setPhase clamps N to at least 1, so every countdown eventually ends.
     */
    private boolean countDownPhase() {
        phaseTicks -= 1;
        return phaseTicks <= 0;
    }

    /**
     * The phase is read from synced data rather than a field, so client and server resolve it from
     * the same byte.
     */
    private CombatPhase combatPhase() {
        return CombatPhase.fromNetwork((Byte) field_6011.method_12789(COMBAT_PHASE));
    }

    private boolean isFirePhase(CombatPhase phase) {
        return phase == CombatPhase.FIRE_WINDUP || phase == CombatPhase.FIRE_BREATH;
    }

    /**
     * Entering FIRE_BREATH creates a fresh Breath that every lava projectile of that breath
     * receives in launchLavaProjectile. WAKE and ROAR restart the roar clock that tickCombat
     * polls. phaseAge restarts at 0 and is incremented at the top of tickCombat, so the first tick
     * run in the new phase sees age 1.
     */
    private void setPhase(CombatPhase phase, int ticks) {
        if (phase == CombatPhase.FIRE_BREATH) {
            dragonBreath = new RedDeathLavaProjectile.Breath();
        }
        if (phase == CombatPhase.WAKE || phase == CombatPhase.ROAR) roarClock.begin();
        field_6011.method_12778(COMBAT_PHASE, (byte) phase.ordinal());
        phaseTicks = Math.max(1, ticks);
        phaseAge = 0;
    }

    /**
     * Damage gate and encounter trigger. In order it checks combat volume admission, friendly
     * damage while tamed, quarantine, and a same-tick duplicate from a hitbox part; only then is
     * the superclass applied. An accepted hit from a player, direct or as the class_3222 returned
     * by method_31483 on the attacker, adds threat and forces target reselection, and may start or
     * resume the encounter.
     */
    @Override public boolean method_5643(class_1282 source, float amount) {
        if (!RedDeathCombatVolume.admitsDamage(this, source)) return false;
        if (isStaffTamed() && source.method_5529() != null && method_5722(source.method_5529())) return false;
        if (islandReadinessQuarantined) return false;
        // Only positive damage on the server is deduplicated, so zero-amount calls and client
        // calls always reach the superclass.
        if (!method_37908().field_9236 && amount > 0.0F && isDuplicateDamage(source)) return false;
        class_1297 attacker = source.method_5529();
        // Health before the hit lets threat record the health actually lost: before minus after,
        // never below zero.
        float before = method_6032();
        boolean damaged = super.method_5643(source, amount);
        if (damaged && !method_37908().field_9236 && amount > 0.0F) rememberAcceptedDamage(source);
        // Returns early on rejection, death, the client or non-positive amounts, so only live
        // server hits add threat or start encounters.
        if (!damaged || !method_5805() || method_37908().field_9236 || !(amount > 0.0F)) return damaged;
        class_3222 player = attacker instanceof class_3222 direct ? direct
                : attacker != null && attacker.method_31483() instanceof class_3222 rider ? rider : null;
        if (isEligibleCombatant(player)) {
            playerThreat.recordDamage(player.method_5667(), Math.max(0.0F, before - method_6032()), method_37908().method_8510());
            // Zeroing the next selection tick makes refreshTarget run a fresh selection on its
            // next call instead of waiting out its 10-tick interval.
            nextPlayerSelectionTick = 0L;
        }

        // Start the encounter, or turn a homeward boss back on a nearby eligible attacker.
        if (!isEngaged()) beginEncounter(isEligibleCombatant(player) ? player : null);
        else if (player != null && isEligibleCombatant(player)
                && isInsidePlayerRadius(player.method_23317(), player.method_23321(), 400.0)
                && isReturningHome()) {
            // A homeward boss hit by an eligible player within 400 blocks of the centre re-adopts
            // that player, refreshes the inactivity clock and resumes CHASE, which also clears
            // homeReturnStartedGameTime.
            participants.add(player.method_5667());
            method_5980(player);
            lastEligibleCombatantGameTime = method_37908().method_8510();
            beginChase();
        }
        return true;
    }

    /**
     * Entry point for hitbox parts; it goes through the same gate, so a part hit and a body hit in
     * the same tick are deduplicated together.
     */
    boolean hurtFromHitbox(class_1282 source, float amount) { return method_5643(source, amount); }

    /**
     * A hit counts as a duplicate only in the same game tick as the last accepted one, and only if
     * it is the very same source object, or has the same direct and causing entities and an equal
     * method_48793 value. Several parts struck by one swing therefore damage the boss once, while
     * a different attacker in that tick still lands.
     */
    private boolean isDuplicateDamage(class_1282 source) {
        class_1297 direct = source.method_5526();
        class_1297 causing = source.method_5529();
        return method_37908().method_8510() == lastHitboxDamageTick && (source == lastHitboxDamageSource
                || direct == lastHitboxDirectEntity && causing == lastHitboxCausingEntity
                && lastHitboxDamageSource != null && source.method_48793().equals(lastHitboxDamageSource.method_48793()));
    }

    /**
     * Recorded only after the superclass accepted the hit, so a rejected hit never blocks a later
     * one in the same tick.
     */
    private void rememberAcceptedDamage(class_1282 source) {
        lastHitboxDamageTick = method_37908().method_8510();
        lastHitboxDamageSource = source;
        lastHitboxDirectEntity = source.method_5526();
        lastHitboxCausingEntity = source.method_5529();
    }

    /**
     * Death cleanup runs once. firstDeath is read before the superclass, and field_6272 must be
     * true after it, so a repeated call or a superclass that did not set the flag skips cleanup.
     * On the real first death both ticket sets are released, the killer joins the participants,
     * recipients are gathered and, for non-sandbox bosses, reported to RedDeathEncounterService;
     * then parts are discarded and the boss bar hidden.
     */
    @Override public void method_6078(class_1282 source) {
        boolean firstDeath = !field_6272;
        class_3222 killer = source.method_5529() instanceof class_3222 player ? player : null;
        super.method_6078(source);
        if (!firstDeath || !field_6272) return;
        releaseLineOfSightTickets();
        releaseRenderTickTicket();
        if (killer != null) participants.add(killer.method_5667());
        Set<UUID> defeatedParticipants = victoryRecipientIds(levelOrNull(), killer);
        if (!sandboxSpawn && method_37908() instanceof class_3218 serverLevel) {
            RedDeathEncounterService.markDefeated(serverLevel, this, defeatedParticipants);
        }
        discardHitboxParts();
        bossEvent.method_14091(false);
    }

    /** Returns an immutable copy of the registered participant ids. */
    public Set<UUID> registeredParticipantIds() { return Set.copyOf(participants); }

    /**
     * Collects the participants, the killer and every non-spectator player within the encounter radius.
     */
    private Set<UUID> victoryRecipientIds(@Nullable class_3218 level, @Nullable class_3222 killer) {
        Set<UUID> recipients = new HashSet<>(participants);
        if (killer != null) recipients.add(killer.method_5667());
        // Without a server level only the stored participants and the killer are returned.
        if (level == null) return recipients;
        for (UUID participant : participants) {
            class_3222 player = level.method_8503().method_3760().method_14602(participant);
            if (player != null && !player.method_7325()) recipients.add(player.method_5667());
        }
        // Any non-spectating player within 400 blocks horizontally of the arena centre is added,
        // even one never registered as a participant.
        for (class_3222 player : level.method_18456()) {
            if (!player.method_7325() && isInsidePlayerRadius(player.method_23317(), player.method_23321(), 400.0)) {
                recipients.add(player.method_5667());
            }
        }
        return recipients;
    }

    @Nullable private class_3218 levelOrNull() {
        return method_37908() instanceof class_3218 serverLevel ? serverLevel : null;
    }

    /**
     * Matches EXPERIENCE_REWARD below.
     */
    protected int method_6110() {
        return 12000;
    }

    /**
     * Drops 12000 through class_1303.method_31493 at the boss position, only on a server level
     * where the field_19391 game rule is on.
     */
    protected void method_23883(@Nullable class_1297 source) {
        if (method_37908() instanceof class_3218 level && level.method_8450().method_8355(class_1928.field_19391)) {
            class_1303.method_31493(level, method_19538(), 12000);
        }
    }

    public void method_5982() {}

    public boolean method_5974(double distance) {
        return false;
    }

    protected boolean method_23734() {
        return false;
    }

    /**
     * On removal, hitbox parts are discarded and both ticket sets released before the superclass
     * runs, so no part entities or chunk tickets outlive the boss.
     */
    @Override public void method_5650(class_1297.class_5529 reason) {
        discardHitboxParts();
        releaseLineOfSightTickets();
        releaseRenderTickTicket();
        super.method_5650(reason);
    }

    public boolean method_5822(boolean multiPassenger) {
        return false;
    }

    public boolean method_61113(class_1937 from, class_1937 to) {
        return false;
    }

    /**
     * True only for an engaged, non-quarantined boss, further gated by the superclass.
     */
    @Override public boolean method_5810() {
        return !islandReadinessQuarantined && isEngaged() && super.method_5810();
    }

    /** A quarantined boss cannot be picked. */
    @Override public boolean method_5863() { return !islandReadinessQuarantined && super.method_5863(); }

    public boolean method_6581() {
        CombatPhase phase = combatPhase();
        // Airborne under power, or awake, engaged or tamed and off the ground.
        return hasPoweredAirborneState()
                || (isEngaged() || isStaffTamed()) && phase != CombatPhase.DORMANT && phase != CombatPhase.WAKE
                && !method_24828();
    }

    @Override public void method_6091(class_243 travelVector) {
        // Quarantine zeroes velocity and skips every kind of movement for the tick.
        if (islandReadinessQuarantined) {
            method_18799(class_243.field_1353);
            return;
        }
        // Outside engaged or tamed flight, vanilla travel handles movement.
        if ((!isEngaged() && !isStaffTamed()) || !method_5740() || !method_5787()) {
            super.method_6091(travelVector);
            return;
        }
        // Non-finite velocity zeroes the whole requested vector, so one NaN component cannot
        // corrupt the position.
        class_243 requestedTravelVector = finiteFlightMotion(method_18798());
        // Engaged flight first makes sure the chunks along this tick's step are ticking;
        // prepareFlightChunkCrossing also moves the flight ticket window toward the destination
        // chunk.
        if (method_5805() && !method_31481() && isEngaged() && method_37908() instanceof class_3218 level
                && !prepareFlightChunkCrossing(level, requestedTravelVector)) {
            // Hold still for this tick while the crossing is not ready.
            method_18799(class_243.field_1353);
            method_29242(true);
            return;
        }

        class_243 start = method_19538();
        // Move by the current velocity and keep only the finite displacement actually made.
        method_5784(class_1313.field_6308, requestedTravelVector);
        class_243 resolved = finiteFlightMotion(method_19538().method_1020(start));
        // Apply the arena and altitude limits to the resolved motion.
        method_18799(constrainRootVelocity(resolved));
        method_29242(true);
    }

    /**
     * Returns the zero vector when any component is NaN or infinite, otherwise the input
     * unchanged.
     */
    private static class_243 finiteFlightMotion(class_243 motion) {
        return !Double.isFinite(motion.field_1352) || !Double.isFinite(motion.field_1351)
                || !Double.isFinite(motion.field_1350) ? class_243.field_1353 : motion;
    }

    /**
     * Empty override, so the superclass handling for these arguments never runs.
     */
    protected void method_5623(double fallDistance, boolean onGround, class_2680 state, class_2338 position) {
    }

    @Override public void method_5837(class_3222 player) {
        // Send an idle encounter home before this player starts tracking the boss.
        if (isEngaged() && RedDeathBehaviorRules.inactivityElapsed(lastEligibleCombatantGameTime,
                method_37908().method_8510(), 6000) && !isReturningHome()) {
            beginHomeReturn();
        }
        // Tracking start and stop both update boss bar viewers and re-evaluate the render ticket
        // window, which can itself begin a home return when the bar has no viewers.
        super.method_5837(player);
        bossEvent.method_14088(player);
        refreshRenderTickTicket();
    }

    @Override public void method_5742(class_3222 player) {
        super.method_5742(player);
        bossEvent.method_14089(player);
        refreshRenderTickTicket();
    }

    /**
     * Keeps the boss bar title in step with a custom name.
     */
    @Override public void method_5665(@Nullable class_2561 name) {
        super.method_5665(name);
        bossEvent.method_5413(method_5476());
    }

    // No vanilla ambient, hurt, death or step sounds.
    @Nullable protected class_3414 method_5994() { return null; }
    @Nullable protected class_3414 method_6011(class_1282 source) { return null; }
    @Nullable protected class_3414 method_6002() { return null; }
    protected void method_5712(class_2338 pos, class_2680 state) {}

    /**
     * Saves staff ownership and command, the sandbox flag, quarantine flags (including which
     * entity flags quarantine set, so a reload restores exactly those), engagement, cooldowns,
     * clocks, arena anchors and participants. The combat phase itself is not stored; method_5749
     * rebuilds it from engagement and returning-home.
     */
    @Override public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        if (getStaffOwnerUUID() != null) tag.method_25927("RedDeathStaffOwner", getStaffOwnerUUID());
        tag.method_10582("RedDeathStaffCommand", getCommand().serializedName());
        tag.method_10556("RedDeathSandboxSpawn", sandboxSpawn);
        tag.method_10556("RedDeathIslandReadinessQuarantined", islandReadinessQuarantined);
        tag.method_10556("RedDeathIslandReadinessQuarantineSetNoAi", islandReadinessQuarantineSetNoAi);
        tag.method_10556("RedDeathIslandReadinessQuarantineSetInvulnerable", islandReadinessQuarantineSetInvulnerable);
        tag.method_10556("RedDeathIslandReadinessQuarantineSetInvisible", islandReadinessQuarantineSetInvisible);
        tag.method_10556("RedDeathIslandReadinessQuarantineSuppressedBossEvent",
                islandReadinessQuarantineSuppressedBossEvent);

        tag.method_10556("RedDeathEngaged", isEngaged());
        class_1309 target = method_5968();
        // The target's location memory is saved with the dimension id as a string, which
        // method_5749 passes back to RedDeathEncounterMemory.read.
        if (isEngaged() && target != null) {
            awareness.memory().location(target.method_5667(), method_37908().method_8510(),
                    DragonSenseProfile.RED_DEATH.locationMemoryTicks())
                    .ifPresent(memory -> RedDeathEncounterMemory.save(tag, memory,
                            method_37908().method_27983().method_29177().toString()));
        }
        tag.method_10569("RedDeathFireCooldown", fireBreathCooldown);
        tag.method_10569("RedDeathBiteCooldown", biteCooldown);
        tag.method_10569("RedDeathRoarCooldown", roarCooldown);
        tag.method_10556("RedDeathReturningHome", isReturningHome());
        // Negative game times mean unset and are not saved.
        if (lastEligibleCombatantGameTime >= 0L) {
            tag.method_10544("RedDeathLastCombatantGameTime", lastEligibleCombatantGameTime);
        }
        if (homeReturnStartedGameTime >= 0L) {
            tag.method_10544("RedDeathHomeReturnStartedGameTime", homeReturnStartedGameTime);
        }
        // Block positions are packed with method_10063 and unpacked with class_2338.method_10092
        // when loading.
        if (arenaCenter != null) tag.method_10544("RedDeathArenaCenter", arenaCenter.method_10063());
        if (beachAnchor != null) tag.method_10544("RedDeathBeachAnchor", beachAnchor.method_10063());

        class_2499 participantTags = new class_2499();
        for (UUID participant : participants) {
            class_2487 entry = new class_2487();
            entry.method_25927("Id", participant);
            participantTags.add(entry);
        }
        tag.method_10566("RedDeathParticipants", participantTags);
    }

    /**
     * One sampled flame path: origin, unit direction and clear length up to the 320 range, or 0
     * when the corridor chunks are unloaded.
     */
    private record FlameRay(class_243 origin, class_243 direction, double length) {
    }

    /**
     * Staging root used when hunting a remembered eye position: an approach direction from the
     * current root with no previous heading, a staging root with 30 as the mouth height argument,
     * then pulled back 48 blocks along the approach.
     */
    private class_243 rememberedSearchDestination(class_243 pRememberedEye) {
        class_243 approach =
                RedDeathCombatRules.stablePursuitApproachDirection(
                        method_19538(),
                        pRememberedEye,
                        class_243.field_1353,
                        PURSUIT_APPROACH_TURN_RADIANS);
        return RedDeathCombatRules.pursuitStagingRoot(
                        pRememberedEye,
                        approach,
                        RedDeathBitePose.localHitOrigin(),
                        30.0)
                .method_1020(approach.method_1021(48.0));
    }

    /**
     * Clears the home-return clock and commits to descending, so terrain checks use the lower
     * 7-block clearance. CHASE then lasts 180 ticks plus a random extra drawn from field_5974 with
     * bound 41.
     */
    private void beginChase() {
        homeReturnStartedGameTime = -1L;
        combatDescentCommitted = true;
        setPhase(CombatPhase.CHASE, 180 + field_5974.method_43048(41));
    }

    /**
     * A committed flank for the same target is flown first, until its 18 ticks run out or the boss
     * is within 42 blocks; a flank for another target is dropped. Otherwise the target is led by
     * its motion (6 ticks, at most 12 blocks) and the boss presses toward the staging root from
     * pursuitStagingDestination.
     */
    private void chaseTarget(class_3218 pLevel, class_1309 pTarget, double pSpeed) {
        if (pursuitFlankTicks > 0 && !pTarget.method_5667().equals(pursuitFlankTargetId)) {
            pursuitFlankTicks = 0;
            pursuitFlankDestination = class_243.field_1353;
            pursuitFlankTargetId = null;
        }
        if (pursuitFlankTicks > 0 && pursuitFlankDestination.method_1027() > 1.0E-7) {
            pursuitFlankTicks--;
            flyPressureTo(pLevel, pursuitFlankDestination, pTarget, pSpeed, chaseRootAltitudeOffset(pTarget));
            // 42 squared; within 42 blocks the flank counts as reached and normal pursuit resumes
            // next tick.
            if (method_19538().method_1025(pursuitFlankDestination) <= 42.0 * 42.0) {
                pursuitFlankTicks = 0;
                pursuitFlankDestination = class_243.field_1353;
            }
            return;
        }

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

    /**
     * Keeps one approach heading per target. A new target starts from the zero vector so the
     * heading is rebuilt; otherwise the previous heading is passed with the 10-degree turn
     * argument. The staging root then uses the chase mouth height, 8 above airborne targets and 30
     * above grounded ones.
     */
    private class_243 pursuitStagingDestination(class_1309 pTarget, class_243 pLedTarget) {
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

    /**
     * Counts consecutive ticks without a usable attack lane while the mouth is within 320. Blocked
     * means both flame and bite rays are obstructed, or, within 24 of the flame origin, the bite
     * ray is obstructed or its root unreachable. Any open tick resets the count; at the 18-tick
     * threshold a cover escape begins. An active flank suppresses the count.
     */
    private void updateBlockedAttackLane(class_3218 pLevel, class_1309 pTarget) {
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
        boolean blocked = mouthDistance <= 320.0
                && ((!clearFire && !clearBite) || crampedAttack);
        blockedAttackLaneTicks = blocked ? blockedAttackLaneTicks + 1 : 0;
        if (RedDeathBehaviorRules.shouldReplanBlockedLane(blockedAttackLaneTicks, 18)) {
            beginCoverEscape(pLevel, pTarget.method_5667(), pTarget.method_33571());
        }
    }

    /**
     * Retreat-and-climb replan after a blocked or failed attack. Repeated calls for the same
     * target during an escape are ignored. It drops pursuit, bite and fire commitments and sets a
     * climb ceiling of max(current Y, eye + 96), capped by the level. Example: eye at 70 and root
     * at 120 give a ceiling of 166.
     */
    private void beginCoverEscape(
            class_3218 pLevel,
            UUID pTargetId,
            class_243 pObservedEye) {
        if (coverEscapeTicks > 0 && pTargetId.equals(coverEscapeTargetId)) {
            return;
        }
        resetPursuitAttackCommitments();
        combatDescentCommitted = false;
        biteApproachDirection = class_243.field_1353;
        biteHitConsumed = true;
        biteSnapTelegraphed = false;
        fireAimLocked = false;
        fireAimDirection = class_243.field_1353;
        coverEscapeStart = method_19538();
        coverEscapeCeiling =
                Math.min(
                        maximumFlightAltitude(pLevel),
                        Math.max(method_23318(), pObservedEye.field_1351 + 96.0));
        class_2338 center = arenaCenter();
        class_243 centerPoint =
                new class_243(center.method_10263() + 0.5, 0.0, center.method_10260() + 0.5);
        // Candidate destinations on the 290 ring in both orbit senses; the opposite one is taken,
        // and orbitDirection flipped, when preferAlternateCoverEscape favours it given the terrain
        // check on each first 24-block step.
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
        fireBreathCooldown = Math.max(fireBreathCooldown, 20);
        setPhase(CombatPhase.RECOVER, 100);
    }

    /**
     * Returns true while an escape owns this tick, and callers then skip normal phase logic. A
     * lost, dead or different target cancels it. Each tick it faces and flies at chase speed
     * toward a routed destination, and ends into CHASE with a 44-tick bite cooldown when
     * coverEscapeComplete accepts the elapsed ticks, remaining ticks and progress.
     */
    private boolean tickCoverEscape(class_3218 pLevel, @Nullable class_1309 pTarget) {
        if (coverEscapeTicks <= 0) {
            return false;
        }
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

        // Elapsed ticks are 100 minus the remaining count, since every escape starts with 100.
        if (RedDeathCombatRules.coverEscapeComplete(
                100 - coverEscapeTicks,
                coverEscapeTicks,
                coverEscapeStart,
                method_19538(),
                coverEscapeDestination)) {
            resetCoverEscape();
            biteCooldown = Math.max(biteCooldown, 44);
            beginChase();
        }
        return true;
    }

    /**
     * Picks this tick's escape step. Active crater egress wins; otherwise the destination is
     * routed around the core (inner 90, outer 290, angular step 0.36) and bounded to a 24-block
     * step between floor plus 8 and the escape ceiling. An unloaded or too-low lane falls back to
     * a raised step, and last to a straight 26-block climb in place.
     */
    private class_243 routeCoverEscapeDestination(class_3218 pLevel) {
        class_2338 center = arenaCenter();
        class_243 centerPoint =
                new class_243(center.method_10263() + 0.5, 0.0, center.method_10260() + 0.5);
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
        class_243 step =
                RedDeathCombatRules.boundedPursuitStep(
                        method_19538(),
                        desired,
                        centerPoint,
                        290.0,
                        24.0,
                        pLevel.method_31607() + 8.0,
                        coverEscapeCeiling);
        // The chunk check also requests sight tickets for the step's corridor, so a failed check
        // this tick can succeed on a later one.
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

    /**
     * Commits an 18-tick sidestep around the target by 40 blocks, within radius 290, in the orbit
     * direction. Unless the last lane failed, which flips the direction first, an existing flank
     * for the same target is kept. With no target the boss itself is the pivot. The pursuit
     * heading is reset so chaseTarget rebuilds it when the flank ends.
     */
    private void scheduleLocalFlank(
            @Nullable class_1309 pTarget,
            boolean pReverseFailedLane) {
        UUID targetId = pTarget == null ? null : pTarget.method_5667();
        boolean sameCommittedTarget = targetId != null && targetId.equals(pursuitFlankTargetId);
        if (pursuitFlankTicks > 0 && sameCommittedTarget && !pReverseFailedLane) {
            return;
        }
        class_2338 center = arenaCenter();
        class_243 centerPoint =
                new class_243(
                        center.method_10263() + 0.5,
                        0.0,
                        center.method_10260() + 0.5);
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
        pursuitFlankTicks = 18;
        pursuitFlankTargetId = targetId;
        resetPursuitApproach();
    }

    /**
     * Tests the entity from method_5668, the same entity applyBiteDamageToTargetAndMount treats as
     * the root vehicle, so a player riding an airborne mount counts as airborne.
     */
    private boolean isAirborneTarget(class_1309 pTarget) {
        class_1297 motionSource = pTarget.method_5668();
        return motionSource != null && !motionSource.method_24828();
    }

    /**
     * Pursuit holds the mouth 8 above airborne targets and 30 above grounded ones.
     */
    private double chaseMouthHeightAboveTarget(class_1309 pTarget) {
        return isAirborneTarget(pTarget) ? 8.0 : 30.0;
    }

    private double biteMouthHeightAboveTarget(class_1309 pTarget) {
        return isAirborneTarget(pTarget) ? 0.0 : 0.0;
    }

    /**
     * Converts a mouth height to a root offset by subtracting the bite hit point's local Y. With a
     * local mouth Y of 20, a grounded chase would keep the root 10 above the target point.
     */
    private double chaseRootAltitudeOffset(class_1309 pTarget) {
        return chaseMouthHeightAboveTarget(pTarget) - RedDeathBitePose.localHitOrigin().field_1351;
    }

    private double biteRootAltitudeOffset(class_1309 pTarget) {
        return biteMouthHeightAboveTarget(pTarget) - RedDeathBitePose.localHitOrigin().field_1351;
    }

    /**
     * Full routing reset used when the target or mode changes: cover escape, approach, flank,
     * recovery, blocked-lane count, bite heading and crater egress.
     */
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

    /**
     * Motion used for leading: a player riding nothing supplies method_60478, otherwise the
     * velocity of what it rides, or its own velocity when method_5668 returns null.
     */
    private class_243 targetMotion(class_1309 pTarget) {
        class_1297 motionSource = pTarget.method_5668();
        if (motionSource == pTarget && pTarget instanceof class_3222 player) {
            return player.method_60478();
        }
        return motionSource == null ? pTarget.method_18798() : motionSource.method_18798();
    }

    /**
     * Swoops are allowed when the target is at least 270 blocks horizontally from the centre, or
     * its method_23320 height is within 10 of overflight altitude.
     */
    private boolean canSwoopTarget(class_3218 pLevel, class_1309 pTarget) {
        class_2338 center = arenaCenter();
        double deltaX = pTarget.method_23317() - (center.method_10263() + 0.5);
        double deltaZ = pTarget.method_23321() - (center.method_10260() + 0.5);
        return deltaX * deltaX + deltaZ * deltaZ >= 270.0 * 270.0
                || pTarget.method_23320() >= overflightAltitude(pLevel) - 10.0;
    }

    /**
     * Never during a cover escape. Otherwise RedDeathBehaviorRules decides from the bite cooldown,
     * phase age against 12 and mouth distance against 190, plus two gates: a reachable bite root,
     * required only when the start is preemptive or the target is swoopable, and a clear attack
     * ray.
     */
    private boolean canStartBiteApproach(
            class_3218 pLevel,
            class_1309 pTarget,
            boolean pPreemptiveOpportunity) {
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
            // A zero-length approach, with the eye at the root, has no direction and fails.
            class_243 approach = pTarget.method_33571().method_1020(method_19538());
            if (approach.method_37268() < 1.0E-7) {
                return false;
            }
            class_243 desiredRoot =
                    RedDeathCombatRules.pursuitStagingRoot(
                            pTarget.method_33571(),
                            approach,
                            RedDeathBitePose.localHitOrigin(),
                            biteMouthHeightAboveTarget(pTarget));
            // Reachable when the lane from the current root to the bite root clears terrain by the
            // clearance required in the current phase.
            return !rootLaneNeedsTerrainAvoidance(pLevel, desiredRoot);
        }
        return true;
    }

    /**
     * The mouth must face the target within 70 degrees. Then the rules test the offset and
     * relative motion, which is target motion minus the boss's velocity clamped to one tick at
     * BITE_SPEED times field_23720, against hit window ticks 38 to 42 and distances 14 and 190.
     */
    private boolean isPreemptiveBiteOpportunity(class_1309 pTarget) {
        class_243 origin = biteOrigin();
        class_243 toTarget = pTarget.method_33571().method_1020(origin);
        boolean mouthFacingTarget = mouthFaces(pTarget.method_33571(), BITE_START_FACING_RADIANS);
        class_243 biteTravelVelocity =
                RedDeathCombatRules.clampedLead(
                        method_18798(),
                        1.0,
                        method_45325(class_5134.field_23720)
                                * BITE_SPEED);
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

    /**
     * Lets FIRE_WINDUP, FIRE_BREATH, ROAR or RECOVER be cut short by a bite when a closing target
     * offers one. A non-interruptible flag is computed from the fire phase flags, phase age
     * against 2, the salvo frame and mouth distance against 14. On success the bite starts at
     * once, skipping SWOOP.
     */
    private boolean tryStartPreemptiveBiteInterrupt(
            class_3218 pLevel,
            CombatPhase pPhase,
            class_1309 pTarget) {
        boolean phaseEligible =
                switch (pPhase) {
                    case FIRE_WINDUP, FIRE_BREATH, ROAR, RECOVER -> true;
                    default -> false;
                };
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
        boolean bitePathReady = opportunity && canStartBiteApproach(pLevel, pTarget, true);
        if (!RedDeathBehaviorRules.shouldInterruptForPreemptiveBite(
                phaseEligible,
                nonInterruptibleFrame,
                biteCooldown,
                opportunity,
                bitePathReady)) {
            return false;
        }
        combatDescentCommitted = true;
        fireAimLocked = false;
        lastAttack = RedDeathBehaviorRules.Attack.BITE;
        beginBite(pTarget);
        return true;
    }

    /**
     * World bite hit point from the root position and field_6283.
     */
    private class_243 biteOrigin() {
        return RedDeathBitePose.worldHitOrigin(method_19538(), field_6283);
    }

    /**
     * Yaw comes from the committed bite heading (atan2 in degrees minus 90), or from field_6283
     * when no heading is set, so the root for a mouth target follows the committed dive rather
     * than the current facing.
     */
    private class_243 rootPositionForBite(class_243 pMouthTarget) {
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

    /**
     * Cached per tick and target: the first call in a tick traces, and later calls in that tick
     * reuse the result even when given a different origin.
     */
    private boolean hasAttackLineOfSight(class_3218 pLevel, class_243 pOrigin, class_1309 pTarget) {
        prepareLineOfSightCache(pLevel, pTarget);
        if (!attackLineOfSightComputed) {
            attackLineOfSightClear = hasClearLoadedLineOfSight(pLevel, pOrigin, pTarget.method_33571());
            attackLineOfSightComputed = true;
        }
        return attackLineOfSightClear;
    }

    /**
     * Freezes the dive heading, clears other pursuit commitments, predicts the aim 40 ticks ahead,
     * arms the hit and snap flags, and sets a 44-tick retry cooldown before the 50-tick BITE.
     */
    private void beginBite(class_1309 pTarget) {
        commitBiteApproach(pTarget);
        resetPursuitAttackCommitments();
        biteAimPoint = predictedBiteAimPoint(pTarget, 40);
        biteHitConsumed = false;
        biteConnected = false;
        biteSnapTelegraphed = false;
        biteCooldown = 44;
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

    /**
     * Target eye plus its motion led by pLeadTicks, with negative leads treated as 0, and clamped
     * to 24 blocks.
     */
    private class_243 predictedBiteAimPoint(class_1309 pTarget, int pLeadTicks) {
        return pTarget.method_33571()
                .method_1019(
                        RedDeathCombatRules.clampedLead(
                                targetMotion(pTarget),
                                Math.max(0, pLeadTicks),
                                24.0));
    }

    /**
     * Resting behaviour before engagement. After recording the decision, it acts only if
     * navigation grants a ground idle hold: body and head yaw are aligned to method_36454, the
     * target and field_6189 are cleared, and horizontal integration velocity is damped to 20%
     * while vertical velocity is kept.
     */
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
        method_18799(autonomousNavigation.constrainVelocity(
                new class_243(movement.field_1352 * 0.2, movement.field_1351, movement.field_1350 * 0.2), true));
    }

    /**
     * No-op when already engaged or tamed. Sets ENGAGED, shows the boss bar, registers the
     * initiator as participant, target and awareness encounter, and resets cooldowns (fire 0, bite
     * 80, roar randomised). It picks a random orbit direction, clears routing and starts a 90-tick
     * WAKE with velocity zeroed.
     */
    private void beginEncounter(@Nullable class_3222 pInitiator) {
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
        biteCooldown = 80;
        roarCooldown = nextRoarDelay();
        orbitDirection = field_5974.method_43056() ? 1 : -1;
        resetPursuitRouting();
        lastAttack = RedDeathBehaviorRules.Attack.NONE;
        setPhase(CombatPhase.WAKE, 90);
        method_18799(class_243.field_1353);
    }

    /**
     * Called every engaged tick; eligible players within 400 blocks horizontally join the set, and
     * nothing here removes them, so participants accumulate over the fight.
     */
    private void collectParticipants(class_3218 pLevel) {
        for (class_3222 player : pLevel.method_18456()) {
            if (!isEligibleCombatant(player)) continue;
            if (isInsidePlayerRadius(player.method_23317(), player.method_23321(), 400.0D)) {
                participants.add(player.method_5667());
            }
        }
    }

    /**
     * A still-valid current player (same level, eligible, within 450) is kept until
     * nextPlayerSelectionTick; otherwise selection runs every 10 ticks. Candidates are eligible
     * players within 400, or 450 for the current one, that canSeeCombatant confirms. The threat
     * tracker picks among them and is told whether a fire, bite or swoop is in progress.
     */
    private void refreshTarget(class_3218 pLevel) {
        long now = pLevel.method_8510();
        class_3222 current = method_5968() instanceof class_3222 player
                && player.method_37908() == pLevel
                && isEligibleCombatant(player)
                && isInsideTargetRetentionArea(player.method_23317(), player.method_23321())
                ? player : null;
        if (current != null && now < nextPlayerSelectionTick) return;
        nextPlayerSelectionTick = now + 10L;
        List<RedDeathThreatTracker.Candidate> visible = new ArrayList<>();
        for (class_3222 player : pLevel.method_18456()) {
            if (!isEligibleCombatant(player)) continue;
            if (!isInsidePlayerRadius(player.method_23317(), player.method_23321(), player == current ? 450.0D : 400.0D)) continue;
            if (canSeeCombatant(pLevel, player)) visible.add(new RedDeathThreatTracker.Candidate(
                    player.method_5667(), method_5739(player)));
        }
        CombatPhase phase = combatPhase();
        UUID selected = playerThreat.select(visible, current == null ? null : current.method_5667(), now,
                isFirePhase(phase) || phase == CombatPhase.BITE || phase == CombatPhase.SWOOP);
        class_3222 chosen = selected == null ? null : pLevel.method_18456().stream()
                .filter(player -> player.method_5667().equals(selected))
                .findFirst().orElse(null);
        // Keeps an unseen current target while awareness still knows its position, so brief
        // occlusion does not drop it.
        if (chosen == null && current != null && awareness.knownPosition(current, now).isPresent()) chosen = current;
        // Any change of target resets all routing, since headings, flanks and recovery belong to
        // the previous target.
        if (chosen != method_5968()) resetPursuitRouting();
        method_5980(chosen);
        // The combatant restored from a save is forgotten after the first selection.
        restoredCombatant = null;
    }

    /**
     * Closest visible eligible player within pRadius of the arena centre; ties go to the later
     * player because the comparison uses <=.
     */
    @Nullable
    private class_3222 nearestEligiblePlayer(class_3218 pLevel, double pRadius) {
        class_3222 nearest = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (class_3222 player : pLevel.method_18456()) {
            if (!isEligibleCombatant(player)) continue;
            if (!canSeeCombatant(pLevel, player)) continue;
            double distance = method_5858(player);
            if (distance <= bestDistance && isInsidePlayerRadius(player.method_23317(), player.method_23321(), pRadius)) {
                bestDistance = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * A tamed boss treats nobody as a combatant.
     */
    private boolean isEligibleCombatant(class_3222 pPlayer) {
        return !isStaffTamed() && isEligibleEncounterPlayer(pPlayer);
    }

    /**
     * Clears combatSightPending, then sets it only when the 900-range ray corridor cannot be
     * loaded, letting searchRememberedCombatant tell an unloaded ray from a blocked one. A clear
     * ray refreshes the awareness memory with the player's position.
     */
    private boolean canSeeCombatant(class_3218 pLevel, class_1309 pTarget) {
        combatSightPending = false;
        if (!(pTarget instanceof class_3222 player) || player.method_37908() != pLevel || !isEligibleCombatant(player)) {
            return false;
        }
        class_243 origin = flameOrigin();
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

    /**
     * Retention uses 450 against 400 for acquisition, so a current target can drift 50 blocks
     * further out before refreshTarget drops it.
     */
    private boolean isInsideTargetRetentionArea(double pX, double pZ) {
        return isInsidePlayerRadius(pX, pZ, 450.0D);
    }

    /**
     * Skipped while returning home, and while waking or taking off near the beach anchor. Beyond
     * 318 horizontally or outside the vertical band, RETURN is restarted every tick; between 300
     * and 318 it is started only when not already returning, so an ongoing RETURN keeps its
     * countdown.
     */
    private void tickArenaLeash(class_3218 pLevel) {
        if (isReturningHome()) return;
        CombatPhase phase = combatPhase();
        if ((phase == CombatPhase.WAKE || phase == CombatPhase.TAKEOFF) && isInsideRestingLaunchCorridor()) return;
        class_2338 center = arenaCenter();
        double dx = method_23317() - (center.method_10263() + 0.5D);
        double dz = method_23321() - (center.method_10260() + 0.5D);
        double horizontal = dx * dx + dz * dz;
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

    /**
     * Within 96 blocks horizontally of the beach anchor; false when no anchor is configured.
     */
    private boolean isInsideRestingLaunchCorridor() {
        if (beachAnchor == null) return false;
        double dx = method_23317() - (beachAnchor.method_10263() + 0.5D);
        double dz = method_23321() - (beachAnchor.method_10260() + 0.5D);
        return dx * dx + dz * dz <= 96.0D * 96.0D;
    }

    /**
     * Per-tick dispatcher, and the order matters. Phase age advances and roar sounds fire first;
     * an active cover escape owns the tick; then a lost-sight search may take over, except in
     * grounded, leash, home and committed breath phases; then a preemptive bite may interrupt;
     * then look control; and last the phase switch.
     */
    private void tickCombat(class_3218 pLevel) {
        CombatPhase phase = combatPhase();
        phaseAge++;
        if ((phase == CombatPhase.WAKE || phase == CombatPhase.ROAR) && roarClock.tick()) {
            playRoar(pLevel);
        }
        // Only DORMANT and WAKE are posed grounded; every other phase passes true to method_5875.
        boolean groundedPresentation = phase == CombatPhase.WAKE || phase == CombatPhase.DORMANT;
        field_5960 = false;
        method_5875(!groundedPresentation);
        class_1309 target = method_5968();
        boolean committedFire = phase == CombatPhase.FIRE_BREATH;
        if (tickCoverEscape(pLevel, target)) return;
        // Outside FIRE_BREATH this is true without any sight test; during the breath it decides
        // between tracking the target and holding the locked aim.
        boolean visibleFireTarget = !committedFire || (target != null && canSeeCombatant(pLevel, target));
        if (target != null && target.method_5805() && phase != CombatPhase.DORMANT && phase != CombatPhase.WAKE
                && phase != CombatPhase.RETURN && phase != CombatPhase.HOME_RETURN && phase != CombatPhase.HOME_DESCENT
                && !committedFire && searchRememberedCombatant(pLevel, target)) {
            return;
        }
        awareness.decisions().choose("boss/" + phase.name().toLowerCase(Locale.ROOT),
                target == null ? "encounter routing" : "observed combatant", pLevel.method_8510());
        if (target != null && target.method_5805() && visibleFireTarget
                && tryStartPreemptiveBiteInterrupt(pLevel, phase, target)) return;
        // Fire phases look 320 blocks along the aim vector rather than at the target, so the head
        // follows the slewed aim.
        if (isFirePhase(phase) && fireAimDirection.method_1027() > 1.0E-7D) {
            class_243 lookPoint = flameOrigin().method_1019(fireAimDirection.method_1021(320.0D));
            method_5988().method_6230(lookPoint.field_1352, lookPoint.field_1351, lookPoint.field_1350, 5.0F, 4.0F);
        } else if (target != null && (phase == CombatPhase.CHASE || phase == CombatPhase.ROAR || phase == CombatPhase.SWOOP)) {
            method_5988().method_6226(target, 6.0F, 4.0F);
        }
        switch (phase) {
            // An engaged DORMANT phase is promoted straight to a 90-tick WAKE.
            case DORMANT -> setPhase(CombatPhase.WAKE, 90);
            case WAKE -> {
                // WAKE holds its ground position when navigation grants it, then hands over to a
                // 36-tick TAKEOFF.
                if (autonomousNavigation.holdPosition(DragonNavigationSnapshot.Owner.COMBAT,
                        DragonNavigationSnapshot.Mode.GROUND, DragonNavigationSnapshot.Phase.IDLE)) {
                    method_18799(autonomousNavigation.constrainVelocity(class_243.field_1353, true));
                }
                if (countDownPhase()) setPhase(CombatPhase.TAKEOFF, 36);
            }
            case TAKEOFF -> {
                // Without a live target the boss orbits; otherwise TAKEOFF chases at the faster
                // takeoff speed and then starts a full CHASE.
                if (target == null || !target.method_5805()) beginOrbit();
                else {
                    chaseTarget(pLevel, target, TAKEOFF_SPEED);
                    if (countDownPhase()) beginChase();
                }
            }
            case CHASE -> {
                if (target == null || !target.method_5805()) beginOrbit();
                else {
                    // The lane check can begin a cover escape, which is ticked here at once so
                    // this tick flies the escape instead of the chase.
                    updateBlockedAttackLane(pLevel, target);
                    if (tickCoverEscape(pLevel, target)) {
                        return;
                    }
                    chaseTarget(pLevel, target, CHASE_SPEED);
                    boolean canFire = canStartFireBreath(pLevel, target);
                    boolean preemptiveBite = isPreemptiveBiteOpportunity(target);
                    boolean canBite = canStartBiteApproach(pLevel, target, preemptiveBite);
                    // A preemptive bite that can also start overrides chooseAttack, which
                    // otherwise weighs fire against bite using lastAttack.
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
                            // A close, converging target is bitten at once; otherwise a 48-tick
                            // SWOOP dives in first with the heading already committed.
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
                    // When an attack changed the phase, the roar and the chase countdown are
                    // skipped this tick.
                    if (combatPhase() != CombatPhase.CHASE) break;
                    // A due roar preempts the countdown; an expired CHASE just restarts CHASE with
                    // a new random length.
                    if (roarCooldown <= 0) beginRoar(pLevel);
                    else if (countDownPhase()) beginChase();
                }
            }
            case ORBIT -> {
                if (target != null && target.method_5805()) {
                    beginChase();
                    break;
                }
                // Within 32 blocks of the current waypoint the angle advances, so the boss circles
                // the ring in steps.
                if (distanceToOrbitPointSqr(pLevel) <= 32.0D * 32.0D) {
                    advanceOrbitWaypoint();
                }
                flyToOrbitPoint(pLevel, ORBIT_SPEED);
                // An expired ORBIT re-enters beginOrbit, which rebases the angle on the current
                // bearing and may flip direction.
                if (countDownPhase()) beginOrbit();
            }
            case FIRE_WINDUP -> {
                if (target == null || !target.method_5805()) {
                    combatDescentCommitted = false;
                    setPhase(CombatPhase.RECOVER, 26);
                } else {
                    // No clear flame ray: a 12-tick fire cooldown, a flank with the lane reversed,
                    // and back to CHASE.
                    if (!hasFlameLineOfSight(pLevel, flameOrigin(), target)) {
                        fireBreathCooldown = Math.max(fireBreathCooldown, 12);
                        scheduleLocalFlank(target, true);
                        beginChase();
                        break;
                    }
                    updateFireAim(target);
                    flyFireRun(pLevel, target, FIRE_RUN_SPEED);
                    tickFireTelegraph(pLevel, flameRay(pLevel));
                    // The windup ends with the aim locked and starts a 66-tick breath; the pose
                    // tick keeps counting on from 47.
                    if (countDownPhase()) {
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
                        flyFireRun(pLevel, target, FIRE_RUN_SPEED);
                    } else {
                        // Hidden target: the pose tick still advances so the client animation
                        // continues, and the boss flies 36 blocks ahead along the locked aim.
                        field_6011.method_12778(FIRE_POSE_TICK,
                                47 + phaseAge);
                        flyCombatTo(pLevel,
                                method_19538().method_1019(fireAimDirection.method_1021(36.0D)),
                                FIRE_RUN_SPEED);
                    }
                    // Projectiles launch on salvo frames whether or not the target is visible.
                    tickFireBreath(pLevel);
                    if (countDownPhase()) finishFireBreath();
                }
            }
            case ROAR -> {
                if (target == null || !target.method_5805()) setPhase(CombatPhase.RECOVER, 26);
                else {
                    chaseTarget(pLevel, target, ROAR_CHASE_SPEED);
                    if (countDownPhase()) beginChase();
                }
            }
            case SWOOP -> {
                if (target == null || !target.method_5805()) {
                    combatDescentCommitted = false;
                    biteCooldown = Math.max(biteCooldown, 44);
                    setPhase(CombatPhase.RECOVER, 26);
                } else {
                    // The swoop aims at the target eye led by 2 ticks, capped at 8 blocks.
                    class_243 targetPoint = target.method_33571().method_1019(RedDeathCombatRules.clampedLead(
                            targetMotion(target), 2.0D, 8.0D));
                    // After 18 ticks of diving without a clear bite ray the dive is abandoned for
                    // a cover escape.
                    if (phaseAge > 18 && !hasAttackLineOfSight(pLevel, biteOrigin(), target)) {
                        beginCoverEscape(pLevel, target.method_5667(), target.method_33571());
                        break;
                    }
                    flyPressureTo(pLevel, rootPositionForBite(targetPoint.method_1031(0.0D,
                            biteMouthHeightAboveTarget(target), 0.0D)), target, SWOOP_SPEED,
                            biteRootAltitudeOffset(target));
                    // The bite triggers early only on a preemptive opportunity with a clear ray;
                    // running out the 48 ticks without one also ends in a cover escape.
                    if (isPreemptiveBiteOpportunity(target) && hasAttackLineOfSight(pLevel, biteOrigin(), target)) {
                        beginBite(target);
                    }
                    else if (countDownPhase()) beginCoverEscape(pLevel, target.method_5667(), target.method_33571());
                }
            }
            case BITE -> tickBite(pLevel, target);
            case RECOVER -> {
                // RECOVER flies home-ward to the ring without a target, or keeps chasing at
                // recover speed, then resumes ORBIT or CHASE when it expires.
                if (target == null || !target.method_5805()) flyToLocalReturnPoint(pLevel, RECOVER_SPEED);
                else chaseTarget(pLevel, target, RECOVER_SPEED);
                if (countDownPhase()) {
                    if (target == null || !target.method_5805()) beginOrbit();
                    else beginChase();
                }
            }
            case RETURN -> {
                // Flies to the radial return point. Combat resumes once inside 300 and either a
                // live target is within 8 of the motion ceiling or the point is within 25.
                // Otherwise, on expiry, the direction flips and RETURN restarts for 52 ticks.
                class_243 returnPoint = localReturnPoint(pLevel);
                flyCombatTo(pLevel, returnPoint, RETURN_SPEED);
                boolean insideSoftLeash = horizontalDistanceToArenaCenter() <= 300.0D;
                boolean recoveredForCombat = target != null && target.method_5805()
                        && method_23318() <= motionCeiling() + 8.0D;
                if (insideSoftLeash && (recoveredForCombat || method_5707(returnPoint) < 25.0D * 25.0D)) {
                    if (target == null || !target.method_5805()) beginOrbit();
                    else beginChase();
                } else if (countDownPhase()) {
                    orbitDirection *= -1;
                    setPhase(CombatPhase.RETURN, 52);
                }
            }
            case HOME_RETURN -> tickHomeReturn(pLevel);
            case HOME_DESCENT -> tickHomeDescent(pLevel);
        }
    }

    /**
     * Handles a target that cannot be seen this tick and returns true when it has steered the
     * boss, so tickCombat skips the phase switch. A visible target resets the pending counter and
     * returns false. With no memory the target is dropped and the boss orbits; otherwise it
     * investigates the last known position.
     */
    private boolean searchRememberedCombatant(class_3218 pLevel, class_1309 pTarget) {
        if (canSeeCombatant(pLevel, pTarget)) {
            pendingCombatSightTicks = 0;
            return false;
        }
        class_243 remembered = awareness.knownPosition(pTarget, pLevel.method_8510()).orElse(null);
        // The sight ray crosses unloaded chunks: hold toward the remembered position for a short while.
        if (combatSightPending && remembered != null && ++pendingCombatSightTicks <= 20) {
            // Cancels the increment at the top of tickCombat, so waiting for chunks to load does
            // not age the phase; the wait lasts at most 20 ticks.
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
        // Non-chase phases other than TAKEOFF become CHASE with a short fire cooldown, so the
        // search runs under chase timing.
        if (combatPhase() != CombatPhase.CHASE && !departing) {
            fireBreathCooldown = Math.max(fireBreathCooldown, 12);
            resetPursuitAttackCommitments();
            beginChase();
        }
        method_5988().method_6230(remembered.field_1352, remembered.field_1351 + 1.5D, remembered.field_1350, 6.0F, 4.0F);
        class_243 rememberedEye = remembered.method_1031(0.0D, 1.5D, 0.0D);
        // A failed dive, or 18 search ticks counted on the blocked-lane counter, turns the search
        // into a cover escape that is ticked at once.
        if (!departing && (failedApproach || ++blockedAttackLaneTicks >= 18)) {
            beginCoverEscape(pLevel, pTarget.method_5667(), rememberedEye);
            tickCoverEscape(pLevel, pTarget);
            return true;
        }
        // Root offset for a 30-block mouth height above the remembered eye, the same height a
        // grounded chase uses.
        double rootOffset = 30.0D - RedDeathBitePose.localHitOrigin().field_1351;
        class_243 routed = routePressureDestination(pLevel, rememberedSearchDestination(rememberedEye),
                pTarget.method_5667(), rememberedEye, rootOffset);
        flyTo(routed.field_1352, routed.field_1351, routed.field_1350, departing
                ? 0.4829999849200248 : 0.41999998688697815);
        if (departing && countDownPhase()) beginChase();
        awareness.decisions().choose("boss/investigate", "last-known combatant position", pLevel.method_8510());
        return true;
    }

    /**
     * Point 128 blocks ahead along the horizontal part of a direction, at the given Y, so a dive
     * or pursuit keeps a fixed azimuth. A vertical or zero direction yields the boss's own X and
     * Z.
     */
    private class_243 committedHorizontalFacingPoint(class_243 pDirection, double pTargetY) {
        class_243 horizontal = new class_243(pDirection.field_1352, 0.0D, pDirection.field_1350);
        if (horizontal.method_1027() < 1.0E-7D) {
            return new class_243(method_23317(), pTargetY, method_23321());
        }
        horizontal = horizontal.method_1029().method_1021(128.0D);
        return new class_243(method_23317() + horizontal.field_1352, pTargetY,
                method_23321() + horizontal.field_1350);
    }

    /**
     * Unconfigured bosses use method_24515, which is re-read on every call, so the centre follows
     * the boss until configureArena sets it.
     */
    public class_2338 arenaCenter() {
        return arenaCenter == null ? method_24515() : arenaCenter;
    }

    /**
     * Eligibility comes from three player flags passed to RedDeathBehaviorRules; null is never
     * eligible.
     */
    public static boolean isEligibleEncounterPlayer(class_3222 pPlayer) {
        return pPlayer != null && RedDeathBehaviorRules.isEligiblePlayer(
                pPlayer.method_5805(), pPlayer.method_7337(), pPlayer.method_7325());
    }

    /** Horizontal cylinder of radius 400 around the block center. */
    public static boolean isInsideActivationArea(class_2338 pCenter, class_3222 pPlayer) {
        return pCenter != null && pPlayer != null
                && RedDeathBehaviorRules.isInsideHorizontalRadius(
                pPlayer.method_23317(), pPlayer.method_23321(),
                pCenter.method_10263() + 0.5D, pCenter.method_10260() + 0.5D, 400.0D);
    }

    /**
     * Sleeping pose covers an unengaged DORMANT, all of WAKE, and TAKEOFF until the root is 12
     * above the rest Y. A boss already in powered flight is never posed asleep during DORMANT or
     * WAKE.
     */
    public boolean usesSleepingCombatPose() {
        CombatPhase phase = combatPhase();
        if ((phase == CombatPhase.DORMANT || phase == CombatPhase.WAKE)
                && hasPoweredAirborneState()) {
            return false;
        }
        return (!isEngaged() && phase == CombatPhase.DORMANT)
                || phase == CombatPhase.WAKE
                || phase == CombatPhase.TAKEOFF
                && method_23318() < restPosition().field_1351 + 12.0D;
    }

    /**
     * Writes the yaw through method_36456 and into five yaw fields, so every stored rotation
     * agrees at once and no interpolation from an older facing shows.
     */
    public void setEncounterYaw(float pYaw) {
        method_36456(pYaw);
        field_5982 = pYaw;
        field_6283 = pYaw;
        field_6220 = pYaw;
        field_6241 = pYaw;
        field_6259 = pYaw;
    }

    /**
     * Runs after the superclass tick on the server only: flap audio and climb pose, hitbox pose
     * state, the frame pair that previousMeleeFrame reads, then quarantine lockdown or ticket
     * refresh and hitbox part upkeep.
     */
    @Override
    public void method_5773() {
        super.method_5773();
        if (!(method_37908() instanceof class_3218 level)) {
            return;
        }
        tickDistantFlapAudio(level);
        updateHitboxPoseState();
        // The previous frame is rotated only when the game tick changed, so ticking twice in one
        // game tick does not lose last tick's frame.
        if (capturedCombatFrame == null
                || capturedCombatFrame.tick() != method_37908().method_8510()) {
            previousCombatFrame = capturedCombatFrame;
        }
        capturedCombatFrame = new RedDeathModelPose.WorldFrame(method_37908().method_8510(),
                method_19538(), field_6283, hitboxPose(1.0F));
        if (islandReadinessQuarantined) {
            method_5980(null);
            field_6189.method_6340();
            method_18799(class_243.field_1353);
            discardHitboxParts();
            releaseLineOfSightTickets();
            releaseRenderTickTicket();
            return;
        }
        refreshRenderTickTicket();
        if (method_5805() && !method_31481()) {
            ensureHitboxParts(level);
        } else {
            discardHitboxParts();
        }
    }

    /**
     * Records base and action transitions in synced data. On a change the old name and start time
     * move to the PREVIOUS keys and the new one starts now, so RedDeathModelPose.sample gets both
     * the outgoing and incoming names with their start times.
     */
    private void updateHitboxPoseState() {
        String base = currentBaseAnimationRoute().name().toLowerCase(Locale.ROOT);
        long now = method_37908().method_8510();
        if (!base.equals(field_6011.method_12789(HITBOX_BASE))) {
            field_6011.method_12778(HITBOX_PREVIOUS_BASE,
                    field_6011.method_12789(HITBOX_BASE));
            field_6011.method_12778(HITBOX_PREVIOUS_BASE_STARTED,
                    field_6011.method_12789(HITBOX_BASE_STARTED));
            field_6011.method_12778(HITBOX_BASE, base);
            field_6011.method_12778(HITBOX_BASE_STARTED, now);
        }

        // Action names follow the phase directly, so a hitbox action starts the tick the phase
        // changes.
        String action = switch (combatPhase()) {
            case WAKE, ROAR -> "roar";
            case FIRE_WINDUP, FIRE_BREATH -> "breath";
            case BITE -> "bite";
            default -> "";
        };
        if (!action.equals(field_6011.method_12789(HITBOX_ACTION))) {
            field_6011.method_12778(HITBOX_PREVIOUS_ACTION,
                    field_6011.method_12789(HITBOX_ACTION));
            field_6011.method_12778(HITBOX_PREVIOUS_ACTION_STARTED,
                    field_6011.method_12789(HITBOX_ACTION_STARTED));
            field_6011.method_12778(HITBOX_ACTION, action);
            field_6011.method_12778(HITBOX_ACTION_STARTED, now);
        }
    }

    /**
     * Samples the hitbox pose at game time, shifted by partialTick minus 1 on the client. The fire
     * aim is made body-local with the interpolated yaw on the client. The result is cached and
     * reused while time, state, local aim and the release flag are all unchanged.
     */
    public RedDeathModelPose.Snapshot hitboxPose(float partialTick) {
        double time = method_37908().method_8510()
                + (method_37908().field_9236 ? partialTick - 1.0D : 0.0D);
        RedDeathModelPose.State state = new RedDeathModelPose.State(
                field_6011.method_12789(HITBOX_BASE),
                field_6011.method_12789(HITBOX_PREVIOUS_BASE),
                field_6011.method_12789(HITBOX_BASE_STARTED),
                field_6011.method_12789(HITBOX_ACTION),
                field_6011.method_12789(HITBOX_PREVIOUS_ACTION),
                field_6011.method_12789(HITBOX_ACTION_STARTED),
                field_6011.method_12789(HITBOX_PREVIOUS_ACTION_STARTED),
                field_6011.method_12789(HITBOX_PREVIOUS_BASE_STARTED));
        class_243 worldAim = activeFireAimDirection();
        float yaw = method_37908().field_9236
                ? class_3532.method_17821(partialTick, field_6220, field_6283) : field_6283;
        class_243 localAim =
                worldAim == null ? null : RedDeathModelPose.unrotateBody(worldAim, yaw);
        boolean releasing = isReleasingFire();
        if (cachedHitboxPose == null || cachedHitboxTime != time
                || !state.equals(cachedHitboxState)
                || !Objects.equals(localAim, cachedHitboxAim)
                || releasing != cachedHitboxReleasing) {
            cachedHitboxPose = RedDeathModelPose.sample(state, time, localAim, releasing);
            cachedHitboxState = state;
            cachedHitboxTime = time;
            cachedHitboxAim = localAim;
            cachedHitboxReleasing = releasing;
        }
        return cachedHitboxPose;
    }

    /**
     * Returns the frame captured exactly one tick ago: capturedCombatFrame if this tick's capture
     * has not happened yet, else previousCombatFrame. Null if neither matches, for example right
     * after loading or after a skipped tick.
     */
    @Nullable public RedDeathModelPose.WorldFrame previousMeleeFrame() {
        long previousTick = method_37908().method_8510() - 1L;
        if (capturedCombatFrame != null && capturedCombatFrame.tick() == previousTick) {
            return capturedCombatFrame;
        }
        return previousCombatFrame != null && previousCombatFrame.tick() == previousTick
                ? previousCombatFrame : null;
    }

    /**
     * Out-of-range ids are ignored.
     */
    void trackHitboxPart(int id, RedDeathHitboxEntity part) {
        if (id >= 0 && id < hitboxParts.length) hitboxParts[id] = part;
    }

    @Nullable
    public RedDeathHitboxEntity hitboxPart(int id) {
        return id >= 0 && id < hitboxParts.length ? hitboxParts[id] : null;
    }

    /** Updates the climbing pose and sends flap start/stop events to players within 576 blocks. */
    private void tickDistantFlapAudio(class_3218 pLevel) {
        class_243 point = method_19538();
        class_243 motion = lastFlightPosePosition == null ? class_243.field_1353
                : point.method_1020(lastFlightPosePosition);
        lastFlightPosePosition = point;
        // Climbing is not allowed during BITE and SWOOP, so dives keep the level flight pose.
        boolean allowClimb = hasPoweredAirborneState()
                && combatPhase() != CombatPhase.BITE
                && combatPhase() != CombatPhase.SWOOP;
        field_6011.method_12778(CLIMBING_POSE,
                flightPose.tick(allowClimb, motion.field_1351, motion.method_37267()));
        serverFlapRoute = currentBaseAnimationRoute();
        // Flapping needs powered flight on a FLY or FLY_UP route and no ground contact; the clock
        // turns the flapping flag into start and stop events.
        boolean flapping = !islandReadinessQuarantined && method_5805() && !method_31481()
                && !method_24828()
                && (serverFlapRoute == BaseAnimationRoute.FLY
                || serverFlapRoute == BaseAnimationRoute.FLY_UP);
        RedDeathFlapClock.Event event = serverFlapClock.tick(flapping,
                serverFlapRoute == BaseAnimationRoute.FLY_UP);
        if (event == RedDeathFlapClock.Event.NONE) return;
        // Only start and stop events are sent, each carrying a source point 40 above the root.
        RedDeathFlapPayload payload = new RedDeathFlapPayload(method_5667(), method_5628(),
                pLevel.method_27983().method_29177(), method_23317(),
                method_23318() + 40.0D,
                method_23321(), event == RedDeathFlapClock.Event.START);
        class_243 source = new class_243(payload.x(), payload.y(), payload.z());
        for (class_3222 player : pLevel.method_18456()) {
            // 331776 is 576 squared, compared with the squared distance to the source point.
            if (player.method_19538().method_1025(source) <= 331776.0D) {
                BDANetwork.sendPacketToPlayer(player, payload);
            }
        }
    }

    /**
     * Keeps one live part per layout node. Existing parts are re-synced to this tick's pose;
     * missing or removed ones are replaced, and a part the level refuses to add is discarded
     * instead of being tracked. Nodes with no layout are skipped.
     */
    private void ensureHitboxParts(class_3218 pLevel) {
        for (int nodeId = 0; nodeId < hitboxParts.length; nodeId++) {
            RedDeathHitboxEntity existing = hitboxParts[nodeId];
            RedDeathHitboxLayout.Node node = RedDeathHitboxLayout.node(nodeId);
            if (node == null) continue;
            if (existing != null && !existing.method_31481()) {
                existing.syncToParent(this, node);
                continue;
            }
            RedDeathHitboxEntity replacement = BDAEntities.RED_DEATH_HITBOX.get().method_5883(pLevel);
            if (replacement == null) continue;
            replacement.bind(this, nodeId);
            if (pLevel.method_8649(replacement)) {
                hitboxParts[nodeId] = replacement;
            } else {
                replacement.method_31472();
            }
        }
    }

    /**
     * Removes every part and nulls each slot, so ensureHitboxParts respawns a full set later.
     */
    private void discardHitboxParts() {
        for (int nodeId = 0; nodeId < hitboxParts.length; nodeId++) {
            RedDeathHitboxEntity part = hitboxParts[nodeId];
            if (part != null && !part.method_31481()) part.method_31472();
            hitboxParts[nodeId] = null;
        }
    }

    /**
     * Keeps chunk tickets around the boss only while it is alive, not quarantined and engaged. It
     * also begins the home return when nobody is on the boss bar and 6000 ticks have passed
     * without an eligible combatant.
     */
    public void refreshRenderTickTicket() {
        if (!(method_37908() instanceof class_3218 level)) return;
        if (!method_5805() || method_31481()) {
            releaseRenderTickTicket();
            return;
        }
        if (islandReadinessQuarantined) {
            releaseRenderTickTicket();
            return;
        }
        // With no boss-bar viewers left, an unobserved engagement heads home.
        if (bossEvent.method_14092().isEmpty() && shouldReturnAfterUnobservedCombat(level)
                && !isReturningHome()) beginHomeReturn();
        class_1923 desiredChunk = method_5805() && !method_31481() && isEngaged()
                ? method_31476() : null;
        if (desiredChunk == null) {
            releaseRenderTickTicket();
            return;
        }
        refreshFlightTickWindow(level, desiredChunk);
    }

    /**
     * Adds tickets, with radius argument 2, for the chunks RedDeathFlightChunkTickets picks around
     * the current chunk and the pending one, removes tickets for chunks no longer wanted, and
     * stores the new set.
     */
    private void refreshFlightTickWindow(class_3218 level, class_1923 current) {
        Set<class_1923> desired = RedDeathFlightChunkTickets.around(current, pendingFlightTickChunk);
        for (class_1923 chunk : desired) {
            level.method_14178().method_17297(RENDER_TICK_TICKET, chunk, 2, method_5667());
        }
        for (class_1923 previous : renderTickTicketChunks) {
            if (desired.contains(previous)) continue;
            level.method_14178().method_17300(RENDER_TICK_TICKET, previous, 2, method_5667());
        }
        renderTickTicketChunks.clear();
        renderTickTicketChunks.addAll(desired);
    }

    /**
     * Points the ticket window at the chunk this tick's motion ends in and reports whether the
     * crossing is ticking, tested with method_37118 at each chunk's corner block (chunk coordinate
     * shifted left by 4). Success clears the pending chunk; failure keeps it so the window goes on
     * covering it.
     */
    private boolean prepareFlightChunkCrossing(class_3218 level, class_243 motion) {
        class_243 end = method_19538().method_1019(motion);
        class_2338 destination = class_2338.method_49638(end);
        pendingFlightTickChunk = new class_1923(destination);
        refreshFlightTickWindow(level, method_31476());
        if (!RedDeathFlightChunkTickets.crossingIsTicking(method_19538(), end,
                (x, z) -> level.method_37118(
                        new class_2338(x << 4, destination.method_10264(), z << 4)))) {
            return false;
        }
        pendingFlightTickChunk = null;
        return true;
    }

    private void releaseRenderTickTicket() {
        if (method_37908() instanceof class_3218 level) {
            for (class_1923 chunk : renderTickTicketChunks) {
                level.method_14178().method_17300(RENDER_TICK_TICKET, chunk, 2, method_5667());
            }
        }
        renderTickTicketChunks.clear();
        pendingFlightTickChunk = null;
    }

    /**
     * Starts a fresh per-tick request set for sight tickets.
     */
    private void beginLineOfSightTicketFrame(class_3218 pLevel) {
        requestedLineOfSightTicketChunks.clear();
        lineOfSightTicketRequestGameTime = pLevel.method_8510();
    }

    /** Adds to this tick's requested chunks; refused if the total would exceed 64. */
    private boolean requestLineOfSightTickets(class_3218 pLevel, Set<class_1923> pRequestedChunks) {
        if (lineOfSightTicketRequestGameTime != pLevel.method_8510()) {
            beginLineOfSightTicketFrame(pLevel);
        }
        Set<class_1923> combined = new HashSet<>(requestedLineOfSightTicketChunks);
        combined.addAll(pRequestedChunks);
        // The limit applies to the union, so chunks already requested this tick cost nothing; with
        // 60 held, 6 new of which 2 overlap give 64 and pass. A refused request leaves earlier
        // requests intact.
        if (combined.size() > 64) {
            return false;
        }
        requestedLineOfSightTicketChunks.clear();
        requestedLineOfSightTicketChunks.addAll(combined);
        return true;
    }

    /**
     * Applies this tick's requests: tickets on chunks not requested are removed, requested ones
     * are added at radius 0, and the set becomes current. Nothing happens when no frame started
     * this tick.
     */
    private void finishLineOfSightTicketFrame(class_3218 pLevel) {
        if (lineOfSightTicketRequestGameTime != pLevel.method_8510()) return;
        for (class_1923 previousChunk : lineOfSightTicketChunks) {
            if (requestedLineOfSightTicketChunks.contains(previousChunk)) continue;
            pLevel.method_14178().method_17300(LINE_OF_SIGHT_TICKET, previousChunk, 0, method_5667());
        }
        for (class_1923 desiredChunk : requestedLineOfSightTicketChunks) {
            pLevel.method_14178().method_17297(LINE_OF_SIGHT_TICKET, desiredChunk, 0, method_5667());
        }
        lineOfSightTicketChunks.clear();
        lineOfSightTicketChunks.addAll(requestedLineOfSightTicketChunks);
    }

    /**
     * Drops every sight ticket and resets the frame time, so the next request starts a new frame.
     */
    private void releaseLineOfSightTickets() {
        if (!lineOfSightTicketChunks.isEmpty() && method_37908() instanceof class_3218 level) {
            for (class_1923 chunk : lineOfSightTicketChunks) {
                level.method_14178().method_17300(LINE_OF_SIGHT_TICKET, chunk, 0, method_5667());
            }
        }
        lineOfSightTicketChunks.clear();
        requestedLineOfSightTicketChunks.clear();
        lineOfSightTicketRequestGameTime = Long.MIN_VALUE;
    }

    /**
     * AI step. Tamed bosses run the companion logic instead, and quarantined ones stay frozen.
     * Otherwise each tick runs inside a sight-ticket frame that is finished on every return path,
     * so chunks not requested this tick lose their tickets.
     */
    @Override
    protected void method_5958() {
        if (isStaffTamed() && !islandReadinessQuarantined
                && method_37908() instanceof class_3218 staffLevel) {
            tickStaffCompanion(staffLevel);
            return;
        }
        if (islandReadinessQuarantined) {
            method_5980(null);
            field_6189.method_6340();
            method_18799(class_243.field_1353);
            releaseLineOfSightTickets();
            return;
        }
        super.method_5958();
        if (!(method_37908() instanceof class_3218 level)) return;
        beginLineOfSightTicketFrame(level);
        // The boss bar fraction is health over method_6063, clamped to 0..1.
        bossEvent.method_5408(class_3532.method_15363(method_6032() / method_6063(), 0.0F, 1.0F));

        if (!isEngaged()) {
            tickDormant();
            finishLineOfSightTicketFrame(level);
            return;
        }

        if (fireBreathCooldown > 0) fireBreathCooldown--;
        if (biteCooldown > 0) biteCooldown--;
        if (roarCooldown > 0) roarCooldown--;
        collectParticipants(level);
        // While returning home, any visible eligible player within 400 interrupts the return and
        // becomes the target.
        if (isReturningHome()) {
            class_3222 returningPlayer = nearestEligiblePlayer(level, 400.0D);
            if (returningPlayer == null) {
                method_5980(null);
            } else {
                participants.add(returningPlayer.method_5667());
                method_5980(returningPlayer);
                lastEligibleCombatantGameTime = level.method_8510();
                beginChase();
            }
        } else {
            refreshTarget(level);
            // A target, seen or remembered, keeps the inactivity clock fresh; without one, 6000
            // ticks of inactivity start the home return.
            if (method_5968() != null) {
                lastEligibleCombatantGameTime = level.method_8510();
            } else if (RedDeathBehaviorRules.inactivityElapsed(
                    lastEligibleCombatantGameTime, level.method_8510(), 6000)) {
                beginHomeReturn();
            }
        }
        tickArenaLeash(level);
        tickCombat(level);
        finishLineOfSightTicketFrame(level);
    }

    /**
     * Installs the flight move control, creates a boss bar that starts hidden, randomises the
     * first roar delay, sets field_6194 to 12000, and registers with RedDeathCombatVolume, which
     * method_5643 consults for damage admission.
     */
    public RedDeathEntity(class_1299<? extends RedDeathEntity> pEntityType, class_1937 pLevel) {
        super(pEntityType, pLevel);
        this.flightMoveControl = new RedDeathFlightMoveControl(this);
        this.field_6207 = flightMoveControl;
        this.bossEvent = new class_3213(
                class_2561.method_43471("entity.bda.red_death"),
                class_1259.class_1260.field_5784,
                class_1259.class_1261.field_5795
        );
        this.bossEvent.method_5406(false);
        this.bossEvent.method_5410(false);
        this.bossEvent.method_5411(false);
        this.bossEvent.method_14091(false);
        this.roarCooldown = nextRoarDelay();
        this.field_6194 = 12_000;
        RedDeathCombatVolume.register(this);
    }

    /**
     * For spawn types that RedDeathSpawnRules treats as sandbox, the spawn block becomes the beach
     * anchor and the arena centre is placed 300 blocks toward -X. Such bosses are not reported to
     * the encounter service on defeat.
     */
    @Override
    public @org.jetbrains.annotations.Nullable class_1315 method_5943(
            class_5425 pLevel,
            class_1266 pDifficulty,
            class_3730 pSpawnType,
            @org.jetbrains.annotations.Nullable class_1315 pSpawnGroupData
    ) {
        class_1315 spawnGroupData = super.method_5943(
                pLevel,
                pDifficulty,
                pSpawnType,
                pSpawnGroupData
        );
        if (RedDeathSpawnRules.isSandboxSpawn(pSpawnType)) {
            sandboxSpawn = true;
            class_2338 localBeachAnchor = method_24515();
            class_2338 localArenaCenter = localBeachAnchor.method_10069(
                    -300,
                    0,
                    0
            );
            configureArena(localArenaCenter, localBeachAnchor);
            method_5971();
        }
        return spawnGroupData;
    }

    public boolean isSandboxSpawn() {
        return sandboxSpawn;
    }

    /**
     * Idempotent freeze. On first entry it records which of the three entity flags were not
     * already set and whether the boss bar was showing, then sets only those flags; repeated calls
     * re-apply them. Boss bar, target, navigation, velocity, hitbox parts and both ticket sets are
     * cleared on every call.
     */
    public void enterIslandReadinessQuarantine() {
        if (!islandReadinessQuarantined) {
            islandReadinessQuarantineSetNoAi = !method_5987();
            islandReadinessQuarantineSetInvulnerable = !method_5655();
            islandReadinessQuarantineSetInvisible = !method_5767();
            islandReadinessQuarantineSuppressedBossEvent = bossEvent.method_14093();
            islandReadinessQuarantined = true;
        }
        if (islandReadinessQuarantineSetNoAi) {
            method_5977(true);
        }
        if (islandReadinessQuarantineSetInvulnerable) {
            method_5684(true);
        }
        if (islandReadinessQuarantineSetInvisible) {
            method_5648(true);
        }
        bossEvent.method_14091(false);
        method_5980(null);
        field_6189.method_6340();
        method_18799(class_243.field_1353);
        discardHitboxParts();
        releaseLineOfSightTickets();
        releaseRenderTickTicket();
    }

    /**
     * Undoes only what entry changed: flags the boss had before entry stay set, and the boss bar
     * is re-shown for an engaged boss only if entry hid it.
     */
    public void exitIslandReadinessQuarantine() {
        if (!islandReadinessQuarantined) {
            return;
        }
        if (islandReadinessQuarantineSetNoAi) {
            method_5977(false);
        }
        if (islandReadinessQuarantineSetInvulnerable) {
            method_5684(false);
        }
        if (islandReadinessQuarantineSetInvisible) {
            method_5648(false);
        }
        if (islandReadinessQuarantineSuppressedBossEvent) {
            bossEvent.method_14091(isEngaged());
        }
        islandReadinessQuarantined = false;
        islandReadinessQuarantineSetNoAi = false;
        islandReadinessQuarantineSetInvulnerable = false;
        islandReadinessQuarantineSetInvisible = false;
        islandReadinessQuarantineSuppressedBossEvent = false;
    }

    public boolean isIslandReadinessQuarantined() {
        return islandReadinessQuarantined;
    }

    /**
     * The field_23720 value (3.30) also scales the flyTo trace limit and the preemptive bite
     * speed.
     */
    public static class_5132.class_5133 createAttributes() {
        return class_1588.method_26918()
                .method_26868(class_5134.field_23716, 1_000.0D)
                .method_26868(class_5134.field_23724, 20.0D)
                .method_26868(class_5134.field_23725, 12.0D)
                .method_26868(class_5134.field_23721, 28.0D)
                .method_26868(class_5134.field_23722, 3.0D)
                .method_26868(class_5134.field_23718, 1.0D)
                .method_26868(class_5134.field_23717, 640.0D)
                .method_26868(class_5134.field_23719, 0.38D)
                .method_26868(class_5134.field_23720, 3.30D);
    }

    /**
     * Default synced values: dormant phase, 47 as the fire pose tick (the windup length), sleep
     * base and empty action for hitboxes, no staff owner and FOLLOW.
     */
    @Override
    protected void method_5693(class_2945.class_9222 pBuilder) {
        super.method_5693(pBuilder);
        pBuilder.method_56912(ENGAGED, false);
        pBuilder.method_56912(COMBAT_PHASE, (byte) CombatPhase.DORMANT.ordinal());
        pBuilder.method_56912(FIRE_YAW, 0.0F);
        pBuilder.method_56912(FIRE_PITCH, 0.0F);
        pBuilder.method_56912(FIRE_POSE_TICK, 47);
        pBuilder.method_56912(CLIMBING_POSE, false);
        pBuilder.method_56912(HITBOX_BASE, "sleep");
        pBuilder.method_56912(HITBOX_PREVIOUS_BASE, "sleep");
        pBuilder.method_56912(HITBOX_BASE_STARTED, 0L);
        pBuilder.method_56912(HITBOX_PREVIOUS_BASE_STARTED, 0L);
        pBuilder.method_56912(HITBOX_ACTION, "");
        pBuilder.method_56912(HITBOX_PREVIOUS_ACTION, "");
        pBuilder.method_56912(HITBOX_ACTION_STARTED, 0L);
        pBuilder.method_56912(HITBOX_PREVIOUS_ACTION_STARTED, 0L);
        pBuilder.method_56912(STAFF_OWNER, java.util.Optional.empty());
        pBuilder.method_56912(STAFF_COMMAND, DragonCommand.FOLLOW.serializedName());
    }

    public boolean isStaffTamed() { return getStaffOwnerUUID() != null; }
    public @org.jetbrains.annotations.Nullable java.util.UUID getStaffOwnerUUID() {
        return field_6011.method_12789(STAFF_OWNER).orElse(null);
    }
    public DragonCommand getCommand() {
        return DragonCommand.parse(field_6011.method_12789(STAFF_COMMAND));
    }
    /**
     * Changing the command also forgets the wander destination and clears both navigators, so the
     * new mode starts fresh.
     */
    public void setCommand(DragonCommand pCommand) {
        field_6011.method_12778(STAFF_COMMAND, pCommand.serializedName());
        staffWanderDestination = null;
        autonomousNavigation.clear();
        field_6189.method_6340();
    }

    /**
     * Fails when dead, quarantined or owned by another player; re-taming by the owner returns true
     * without changes. First taming stores the owner, clears all combat state, sets FOLLOW and
     * calls method_8421 with byte 7.
     */
    public boolean tameWithStaff(class_3222 pPlayer) {
        if (!method_5805() || isIslandReadinessQuarantined()
                || (getStaffOwnerUUID() != null
                && !getStaffOwnerUUID().equals(pPlayer.method_5667()))) {
            return false;
        }
        if (isStaffTamed()) {
            return true;
        }
        field_6011.method_12778(STAFF_OWNER, java.util.Optional.of(pPlayer.method_5667()));
        method_5971();
        method_35055();
        clearStaffCombatState();
        setCommand(DragonCommand.FOLLOW);
        method_37908().method_8421(this, (byte) 7);
        return true;
    }

    /**
     * Wipes all combat state so the tamed dragon cannot resume the encounter, then sets a 1-tick
     * DORMANT on the ground or CHASE in the air, the same phases tickStaffCompanion keeps.
     */
    private void clearStaffCombatState() {
        method_5980(null);
        method_6015(null);
        participants.clear();
        restoredCombatant = null;
        awareness.clear();
        field_6011.method_12778(ENGAGED, false);
        bossEvent.method_14091(false);
        fireAimLocked = false;
        fireAimPoint = class_243.field_1353;
        fireAimDirection = class_243.field_1353;
        biteHitConsumed = true;
        resetPursuitRouting();
        releaseLineOfSightTickets();
        setPhase(method_24828() ? CombatPhase.DORMANT : CombatPhase.CHASE, 1);
    }

    /**
     * A TameStaffItem in hand is handled by the item. The owner with an empty hand cycles the
     * command on the server and gets a translated status message; both sides return method_29236
     * of the client flag.
     */
    @Override
    public class_1269 method_5992(class_1657 pPlayer, class_1268 pHand) {
        if (pPlayer.method_5998(pHand).method_7909() instanceof TameStaffItem) {
            return pPlayer.method_5998(pHand).method_7920(pPlayer, this, pHand);
        }
        if (isStaffTamed() && getStaffOwnerUUID().equals(pPlayer.method_5667())
                && pPlayer.method_5998(pHand).method_7960()) {
            if (!method_37908().field_9236) {
                setCommand(getCommand().next());
                pPlayer.method_7353(class_2561.method_43469(
                        "item.bda.tame_staff.boss_command",
                        class_2561.method_43471(getCommand().translationKey())
                ), true);
            }
            return class_1269.method_29236(method_37908().field_9236);
        }
        return super.method_5992(pPlayer, pHand);
    }

    /**
     * A tamed boss is allied with its owner, with class_1321 entities whose method_6139 is the
     * owner, and with other bosses of the same owner; otherwise the owner's own check is
     * consulted, then the superclass.
     */
    @Override
    public boolean method_5722(class_1297 pOther) {
        java.util.UUID owner = getStaffOwnerUUID();
        if (owner != null && (owner.equals(pOther.method_5667())
                || pOther instanceof class_1321 tame && owner.equals(tame.method_6139())
                || pOther instanceof RedDeathEntity boss && owner.equals(boss.getStaffOwnerUUID()))) return true;
        class_1657 player = owner == null ? null : method_37908().method_18470(owner);
        return player != null && player.method_5722(pOther) || super.method_5722(pOther);
    }

    /**
     * A tamed boss never accepts a target.
     */
    @Override
    public boolean method_18395(class_1309 pTarget) {
        return !isStaffTamed() && super.method_18395(pTarget);
    }

    /**
     * Every call on a tamed boss sets null, so no code path can give it a target.
     */
    @Override
    public void method_5980(@org.jetbrains.annotations.Nullable class_1309 pTarget) {
        super.method_5980(isStaffTamed() ? null : pTarget);
    }

    /**
     * FOLLOW flies to a point 24 out from the owner on the boss's side and 24 up, but only between
     * 40 and 256 blocks away (squared 1600 and 65536). WANDER picks a point 48 away, 24 up when
     * grounded, every 240 ticks. Otherwise it holds position, with CHASE as the flying phase and
     * DORMANT on the ground.
     */
    private void tickStaffCompanion(class_3218 pLevel) {
        method_5980(null);
        bossEvent.method_14091(false);
        class_1657 owner = pLevel.method_18470(getStaffOwnerUUID());
        class_243 destination = null;
        if (getCommand() == DragonCommand.FOLLOW && owner != null && owner.method_5805()
                && method_5858(owner) <= 65_536.0D && method_5858(owner) > 1_600.0D) {
            class_243 away = method_19538().method_1020(owner.method_19538()).method_18805(1.0D, 0.0D, 1.0D).method_1029();
            destination = owner.method_19538().method_1019(away.method_1021(24.0D)).method_1031(0.0D, 24.0D, 0.0D);
        } else if (getCommand() == DragonCommand.WANDER) {
            if (staffWanderDestination == null || field_6012 >= staffWanderUntil) {
                double angle = field_5974.method_43058() * Math.PI * 2.0D;
                staffWanderDestination = method_19538().method_1031(
                        Math.cos(angle) * 48.0D,
                        method_24828() ? 24.0D : 0.0D,
                        Math.sin(angle) * 48.0D
                );
                staffWanderUntil = field_6012 + 240;
            }
            destination = staffWanderDestination;
        }
        if (destination != null) {
            method_5875(true);
            if (combatPhase() != CombatPhase.CHASE) {
                setPhase(CombatPhase.CHASE, 1);
            }
            flyTo(destination.field_1352,
                    Math.min(destination.field_1351, maximumFlightAltitude(pLevel)),
                    destination.field_1350, 0.45D);
        } else {
            autonomousNavigation.holdPosition(
                    autonomousNavigationOwner(),
                    method_24828()
                            ? DragonNavigationSnapshot.Mode.GROUND
                            : DragonNavigationSnapshot.Mode.AIR,
                    DragonNavigationSnapshot.Phase.IDLE
            );
            method_5875(!method_24828());
            CombatPhase phase = method_24828() ? CombatPhase.DORMANT : CombatPhase.CHASE;
            if (combatPhase() != phase) setPhase(phase, 1);
        }
    }

    /**
     * Sync-update hook. On base-affecting keys a changed base route nulls lastBaseAnimationRoute
     * so baseAnimationState restarts the clip, and the client also force-resets the base
     * controller. On COMBAT_PHASE the action route is re-evaluated, and the client resets the
     * action controller when it changed or during the first ticks.
     */
    @Override
    public void method_5674(class_2940<?> pKey) {
        super.method_5674(pKey);
        if (pKey == ENGAGED || pKey == COMBAT_PHASE || pKey == CLIMBING_POSE) {
            BaseAnimationRoute nextBase = currentBaseAnimationRoute();
            boolean baseChanged = lastBaseAnimationRoute == null || lastBaseAnimationRoute != nextBase;
            if (baseChanged) {
                lastBaseAnimationRoute = null;
            }
            if (method_37908().field_9236 && baseChanged) {
                resetClientAnimationController("base");
            }
        }
        if (pKey == COMBAT_PHASE) {
            RedDeathActionAnimationRules.Route previousAction = actionAnimationRoute;
            observeActionAnimationPhase();
            if (method_37908().field_9236 && (field_6012 <= 1 || previousAction != actionAnimationRoute)) {
                resetClientAnimationController("action");
            }
        }
    }

    /**
     * Clears cached snapshots and forces the named controller to restart; a missing controller is
     * ignored.
     */
    private void resetClientAnimationController(String pName) {
        AnimatableManager<?> manager = getAnimatableInstanceCache().getManagerForId(method_5628());
        manager.clearSnapshotCache();
        AnimationController<?> controller = manager.getAnimationControllers().get(pName);
        if (controller != null) {
            controller.forceAnimationReset();
        }
    }

    protected class_1408 method_5965(class_1937 pLevel) {
        class_1407 navigation = new class_1407(this, pLevel);
        navigation.method_6332(false);
        navigation.method_6354(true);
        navigation.method_6331(true);
        return navigation;
    }

    /**
     * Body yaw is pinned to method_36454 every step and head yaw is eased toward it with
     * method_5986 as the limit; the animation step passes through unchanged.
     */
    protected float method_6031(float pYaw, float pAnimationStep) {
        this.field_6283 = method_36454();
        this.field_6241 = class_3532.method_20306(
                this.field_6241,
                this.field_6283,
                method_5986()
        );
        return pAnimationStep;
    }

    /**
     * Stores method_10062 copies of both positions; an unengaged boss is turned to its resting yaw
     * at once.
     */
    public void configureArena(class_2338 pArenaCenter, class_2338 pBeachAnchor) {
        arenaCenter = pArenaCenter.method_10062();
        beachAnchor = pBeachAnchor.method_10062();
        if (!isEngaged()) {
            setEncounterYaw(restingYaw());
        }
    }

    /**
     * Yaw from the outward centre-to-anchor vector, method_15349(-dx, dz) converted to degrees; an
     * anchor on the centre falls back to -90.
     */
    public static float restingYaw(class_2338 pArenaCenter, class_2338 pBeachAnchor) {
        double outwardX = pBeachAnchor.method_10263() - pArenaCenter.method_10263();
        double outwardZ = pBeachAnchor.method_10260() - pArenaCenter.method_10260();
        if (outwardX * outwardX + outwardZ * outwardZ < 1.0E-7D) {
            return -90.0F;
        }
        return (float) (class_3532.method_15349(-outwardX, outwardZ) * 57.2957763671875D);
    }

    public float restingYaw() {
        return arenaCenter != null && beachAnchor != null
                ? restingYaw(arenaCenter, beachAnchor)
                : -90.0F;
    }

    public boolean isEngaged() {
        return field_6011.method_12789(ENGAGED);
    }

    public boolean method_5640(double pDistance) {
        return visibleAtDistance(pDistance, class_1297.method_5824());
    }

    /**
     * Visible within 1024 blocks times the view scale, compared squared; non-finite or
     * non-positive inputs are never visible. A scale of 1 gives a squared limit of 1048576.
     */
    static boolean visibleAtDistance(double pSquaredDistance, double pViewScale) {
        if (!Double.isFinite(pSquaredDistance) || pSquaredDistance < 0.0D
                || !Double.isFinite(pViewScale) || pViewScale <= 0.0D) return false;
        double radius = 1_024.0D * pViewScale;
        return pSquaredDistance < radius * radius;
    }

    /**
     * Facing goal for the move control, in priority order: nothing when idle or escaping, the
     * remembered position when unseen, the fire aim, a committed dive heading, a committed pursuit
     * heading, and finally the target eye.
     */
    @org.jetbrains.annotations.Nullable class_243 flightFacingPoint() {
        // Only an engaged boss with a live target picks a facing point; null keeps the current heading.
        if (!isEngaged()) return null;
        // While escaping cover, the current heading is held.
        if (coverEscapeTicks > 0) return null;
        class_1309 target = method_5968();
        if (target == null || !target.method_5805()) return null;
        // Unseen targets, or any call off the server level, face the remembered position 1.5 up;
        // with no memory null keeps the heading.
        if (!(method_37908() instanceof class_3218 serverLevel)
                || !canSeeCombatant(serverLevel, target)) {
            return awareness.knownPosition(target, method_37908().method_8510())
                    .map(p -> p.method_1031(0.0D, 1.5D, 0.0D)).orElse(null);
        }
        CombatPhase phase = combatPhase();
        // During fire the boss faces along the aim, 128 blocks ahead.
        if (isFirePhase(phase) && fireAimDirection.method_1027() > 1.0E-7D)
            return method_19538().method_1019(fireAimDirection.method_1029().method_1021(128.0D));
        if (phase == CombatPhase.SWOOP || phase == CombatPhase.BITE) {
            // A dive keeps the horizontal direction committed at launch instead of tracking the
            // target's current azimuth every tick.
            if (biteApproachDirection.method_1027() > 1.0E-7D)
                return committedHorizontalFacingPoint(
                        biteApproachDirection,
                        biteAimPoint.method_1027() > 1.0E-7D ? biteAimPoint.field_1351 : target.method_23320()
                );
        }
        if (pursuitApproachDirection.method_1027() > 1.0E-7D
                && (phase == CombatPhase.TAKEOFF || phase == CombatPhase.CHASE
                || phase == CombatPhase.ROAR || phase == CombatPhase.RECOVER)) {
            // Pursuit keeps a committed horizontal heading, projected at the target's eye height.
            return committedHorizontalFacingPoint(pursuitApproachDirection, target.method_23320());
        }
        return target.method_33571();
    }

    /**
     * Shared navigation and perception state, exposed through dragonNavigation and
     * dragonAwareness.
     */
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final DragonAwareness awareness = new DragonAwareness();

    public static final int EXPERIENCE_REWARD = 12_000;
    public static final float SIZE_MULTIPLIER = 10.0F;
    public static final double ARENA_RADIUS = 318.0;
    public static final double PLAYER_ACTIVATION_RADIUS = 400.0;
    public static final double TARGET_RETENTION_RADIUS = 450.0;
    public static final float RESTING_YAW = -90.0F;

    static final double ORBIT_RADIUS = 285.0;
    private static final double ORBIT_ALTITUDE_VARIANCE = 12.0;
    private static final double MIN_ORBIT_WAYPOINT_STEP = 0.42;
    private static final double ORBIT_WAYPOINT_STEP_VARIANCE = 0.08;
    private static final double ORBIT_WAYPOINT_REACH = 32.0;
    static final double BOSS_MINIMUM_COMBAT_RADIUS = 270.0;
    private static final double CORE_ROUTE_ANGULAR_STEP = 0.36;
    private static final double MOUNTAIN_OVERFLIGHT_HEIGHT = 200.0;
    private static final double BUILD_CEILING_MARGIN = 24.0;
    private static final double GROUND_ATTACK_MINIMUM_RADIUS = 270.0;
    static final double BOSS_SOFT_LEASH_RADIUS = 300.0;
    static final double ROOT_STOPPING_MARGIN = 12.0;
    static final double HARD_LEASH_RADIUS = ARENA_RADIUS;
    private static final double RESTING_LAUNCH_CORRIDOR_RADIUS = 96.0;
    private static final double FIRE_MIN_RANGE = 24.0;
    private static final double FIRE_RANGE = 320.0;
    private static final double GROUNDED_PURSUIT_MOUTH_HEIGHT = 30.0;
    private static final double AIRBORNE_PURSUIT_MOUTH_HEIGHT = 8.0;
    private static final double GROUNDED_BITE_MOUTH_HEIGHT = 0.0;
    private static final double AIRBORNE_BITE_MOUTH_HEIGHT = 0.0;

    @Override
    public DragonAutonomousNavigation dragonNavigation() {
        return autonomousNavigation;
    }

    @Override
    public DragonAwareness dragonAwareness() {
        return awareness;
    }

    /**
     * Tamed: SIT maps to COMMAND_LAND and every other command to FOLLOW. Untamed: COMBAT while a
     * target is set, else ROAM.
     */
    @Override
    public DragonNavigationSnapshot.Owner autonomousNavigationOwner() {
        if (isStaffTamed()) {
            return getCommand() == DragonCommand.SIT ? DragonNavigationSnapshot.Owner.COMMAND_LAND
                    : DragonNavigationSnapshot.Owner.FOLLOW;
        }
        return method_5968() != null ? DragonNavigationSnapshot.Owner.COMBAT : DragonNavigationSnapshot.Owner.ROAM;
    }

    private static final double PURSUIT_APPROACH_TURN_RADIANS = Math.toRadians(10.0);
    private static final double PURSUIT_MAX_ALTITUDE_ABOVE_TARGET = 56.0;
    private static final double PURSUIT_RECOVERY_ALTITUDE_ABOVE_TARGET = 44.0;
    private static final double EMERGENCY_DESCENT_MARGIN = 8.0;
    private static final double EMERGENCY_DESCENT_SPEED = 1.25;
    private static final double PURSUIT_LEAD_TICKS = 6.0;
    private static final double PURSUIT_MAX_LEAD = 12.0;
    private static final double PURSUIT_FLANK_REACH = 42.0;
    private static final double PURSUIT_LEASH_MARGIN = 10.0;
    private static final double CRATER_EGRESS_TRIGGER_RADIUS = 90.0;
    private static final double CRATER_EGRESS_RELEASE_RADIUS = 112.0;
    private static final double CRATER_EGRESS_ROOT_CLEARANCE = 8.0;
    private static final double CRATER_EGRESS_CLIMB_TOLERANCE = 3.0;
    private static final int PURSUIT_RECOVERY_ESCALATION_TICKS = 48;
    private static final int PURSUIT_RECOVERY_COMMIT_TICKS = 64;
    private static final int BLOCKED_LANE_REPLAN_TICKS = 18;

    private static final int FLANK_COMMIT_TICKS = 18;
    private static final double FLANK_DISTANCE = 40.0;
    private static final int COVER_ESCAPE_TICKS = 100;
    private static final double COVER_ESCAPE_ALTITUDE_ABOVE_TARGET = 96.0;
    private static final double STALL_RECOVERY_HORIZONTAL_STEP = 22.0;
    private static final double STALL_RECOVERY_VERTICAL_STEP = 26.0;
    private static final double STALL_RECOVERY_MINIMUM_CLEARANCE_GAIN = 4.0;
    private static final double LOCAL_ROUTE_HORIZON = 24.0;
    private static final double NAVIGATION_HULL_HALF_WIDTH = 20.0;
    private static final double TERRAIN_ROOT_CLEARANCE = 18.0;

    private static final double FIRE_AIM_TURN_RADIANS = Math.toRadians(10.0);
    private static final double FIRE_AIM_LOCK_RADIANS = Math.toRadians(8.0);
    private static final double FIRE_START_MAX_ANGLE_RADIANS = Math.toRadians(80.0);

    /**
     * Seeds the aim from the current pitch and yaw look vector, so the slew starts where the head
     * points, then runs one aim update.
     */
    private void beginFireAim(class_1309 pTarget) {
        fireAimDirection = normalized(
                class_243.method_1030(method_36455(), field_6283)
        );
        fireAimLocked = false;
        updateFireAim(pTarget);
    }

    private void updateFireAim(class_1309 pTarget) {
        // The pose tick keeps counting on from the windup into the breath, so the
        // client animation runs as one continuous pass.
        field_6011.method_12778(
                FIRE_POSE_TICK,
                combatPhase() == CombatPhase.FIRE_BREATH
                        ? 47 + phaseAge
                        : phaseAge
        );
        class_243 origin = flameOrigin();
        class_243 targetLead = RedDeathCombatRules.clampedLead(
                targetMotion(pTarget),
                4.0D,
                8.0D
        );
        class_243 liveTarget = pTarget.method_33571().method_1019(targetLead);
        // Gravity compensation raises the aim point by an amount RedDeathLavaRules derives from
        // the distance with 3.5 and 0.0025 as parameters.
        double gravityCompensation = RedDeathLavaRules.gravityCompensation(
                origin.method_1022(liveTarget),
                3.5D,
                0.0025D
        );
        fireAimPoint = liveTarget.method_1031(0.0D, gravityCompensation, 0.0D);
        class_243 desired = normalized(fireAimPoint.method_1020(flameOrigin()));
        // The aim turns toward the compensated point with the 10-degree turn argument and counts
        // as locked once within the 8-degree facing angle.
        fireAimDirection = RedDeathCombatRules.rotateDirectionToward(
                fireAimDirection,
                desired,
                FIRE_AIM_TURN_RADIANS
        );
        fireAimLocked = RedDeathCombatRules.isWithinFacingAngle(
                fireAimDirection,
                desired,
                FIRE_AIM_LOCK_RADIANS
        );

        class_243 look = fireAimDirection;
        // Yaw and pitch are synced in degrees so activeFireAimDirection can rebuild the vector on
        // the client.
        field_6011.method_12778(FIRE_YAW, (float) Math.toDegrees(Math.atan2(-look.field_1352, look.field_1350)));
        field_6011.method_12778(FIRE_PITCH, (float) -Math.toDegrees(Math.atan2(look.field_1351, look.method_37267())));
    }

    /**
     * Null outside fire phases; the client rebuilds the vector from synced pitch and yaw, while
     * the server uses the live field.
     */
    @Nullable
    public class_243 activeFireAimDirection() {
        if (!isFirePhase(combatPhase())) {
            return null;
        }
        if (method_37908().field_9236) {
            return class_243.method_1030(field_6011.method_12789(FIRE_PITCH), field_6011.method_12789(FIRE_YAW));
        }
        return fireAimDirection;
    }

    /**
     * True only while the breath itself is being released.
     */
    public boolean isReleasingFire() {
        return combatPhase() == CombatPhase.FIRE_BREATH;
    }

    /**
     * Fire runs keep pursuing with the same staging logic as a chase.
     */
    private void flyFireRun(class_3218 pLevel, class_1309 pTarget, double pSpeed) {
        chaseTarget(pLevel, pTarget, pSpeed);
    }

    /**
     * Three particles at 1/4, 2/4 and 3/4 of the clear ray, capped at 72 blocks, with spread
     * growing as the windup counts down; the particle type switches once the aim locks. At 47
     * ticks left intensity is 0 and X spread 0.30; at 0 left it is 0.65.
     */
    private void tickFireTelegraph(class_3218 pLevel, FlameRay pRay) {
        double intensity = 1.0D - class_3532.method_15350(phaseTicks / 47.0D, 0.0D, 1.0D);
        for (int sample = 1; sample <= 3; sample++) {
            double distance = Math.min(72.0D, pRay.length()) * sample / 4.0D;
            class_243 point = pRay.origin().method_1019(pRay.direction().method_1021(distance));
            pLevel.method_14199(
                    fireAimLocked ? class_2398.field_11240 : class_2398.field_11251,
                    point.field_1352,
                    point.field_1351,
                    point.field_1350,
                    1,
                    0.30D + intensity * 0.35D,
                    0.25D + intensity * 0.25D,
                    0.30D + intensity * 0.35D,
                    0.01D
            );
        }
    }

    /**
     * Each volley leaves the flame origin along the current aim direction.
     */
    private void tickFireBreath(class_3218 pLevel) {
        // The origin is computed every breath tick, but projectiles launch only on salvo frames.
        class_243 origin = flameOrigin();
        if (!isFireSalvoFrame()) {
            return;
        }
        launchLavaProjectile(pLevel, origin);
    }

    /**
     * Volleys start on the second phase tick and follow every fourth tick, sixteen in all.
     */
    private boolean isFireSalvoFrame() {
        // Volley ages are 2, 6, 10 up to 62: sixteen volleys, all inside the 66-tick breath.
        int salvoAge = phaseAge - 2;
        return salvoAge >= 0
                && salvoAge % 4 == 0
                && salvoAge / 4
                        < 16;
    }

    /**
     * The sound plays only when the level accepted the projectile.
     */
    private void launchLavaProjectile(class_3218 pLevel, class_243 pOrigin) {
        RedDeathLavaProjectile projectile = new RedDeathLavaProjectile(
                pLevel,
                this,
                pOrigin,
                normalized(fireAimDirection),
                dragonBreath
        );
        if (pLevel.method_8649(projectile)) {
            pLevel.method_43128(
                    null,
                    pOrigin.field_1352,
                    pOrigin.field_1351,
                    pOrigin.field_1350,
                    class_3417.field_14970,
                    class_3419.field_15251,
                    5.0F,
                    0.55F + field_5974.method_43057() * 0.08F
            );
        }
    }

    /**
     * Fire ends with an 18-tick cooldown and a short 10-tick RECOVER.
     */
    private void finishFireBreath() {
        fireBreathCooldown = 18;
        fireAimLocked = false;
        setPhase(CombatPhase.RECOVER, 10);
    }

    /**
     * Restarts the roar delay; setPhase(ROAR) also restarts the roar clock that times the sound.
     */
    private void beginRoar(class_3218 pLevel) {
        roarCooldown = nextRoarDelay();
        setPhase(CombatPhase.ROAR, 92);
    }

    /**
     * Counts each roar in roarSoundCount; the pitch varies slightly each time.
     */
    private void playRoar(class_3218 pLevel) {
        roarSoundCount++;
        class_243 origin = flameOrigin();
        pLevel.method_43128(
                null,
                origin.field_1352,
                origin.field_1351,
                origin.field_1350,
                class_3417.field_14733,
                class_3419.field_15251,
                8.0F,
                0.62F + field_5974.method_43057() * 0.08F
        );
    }

    /**
     * 300 ticks plus a random variance drawn with bound 201.
     */
    private int nextRoarDelay() {
        return 15 * 20 + field_5974.method_43048(201);
    }

    /**
     * Unloaded chunks along the 320-block path give a zero-length ray instead of a trace;
     * otherwise the length is the distance to the first hit, capped at 320.
     */
    private FlameRay flameRay(class_3218 pLevel) {
        class_243 origin = flameOrigin();
        class_243 direction = normalized(fireAimDirection);
        class_243 maximumEnd = origin.method_1019(direction.method_1021(320.0D));
        if (!hasLoadedRayChunks(pLevel, origin, maximumEnd)) {
            return new FlameRay(origin, direction, 0.0D);
        }

        class_239 obstruction = pLevel.method_17742(new class_3959(
                origin,
                maximumEnd,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                this
        ));
        double length = obstruction.method_17783() == class_239.class_240.field_1333
                ? 320.0D
                : Math.min(320.0D, obstruction.method_17784().method_1022(origin));
        return new FlameRay(origin, direction, length);
    }

    private class_243 flameOrigin() {
        return fireOrigin(1.0F);
    }

    public class_243 fireOrigin(float pPartialTick) {
        // Throat point of the head bone, in world space.
        return RedDeathModelPose.worldPoint(this, "Head", RedDeathFirePose.THROAT_MODEL_POINT, pPartialTick);
    }

    public boolean hasClimbingFirePose() {
        return currentBaseAnimationRoute() == BaseAnimationRoute.FLY_UP;
    }

    /**
     * Seconds into the combined windup-plus-breath pose minus 2 ticks, never negative; outside
     * fire it reports the 47-tick mark, 2.25 s. At breath age 10 this is (57 - 2) / 20 = 2.75 s.
     */
    public double firingPoseSeconds() {
        boolean firing = isFirePhase(combatPhase());
        double age = firing
                ? method_37908().field_9236
                        ? field_6011.method_12789(FIRE_POSE_TICK)
                        : combatPhase() == CombatPhase.FIRE_BREATH
                                ? (double) (47 + phaseAge)
                                : phaseAge
                : 47.0D;
        return Math.max(
                0.0D,
                age - 2.0D
        ) / 20.0D;
    }

    private boolean hasFlameLineOfSight(class_3218 pLevel, class_243 pOrigin, class_1309 pTarget) {
        // Checked once per tick and target; fire phases trace a longer ray.
        prepareLineOfSightCache(pLevel, pTarget);
        if (!flameLineOfSightComputed) {
            flameLineOfSightClear = hasClearLoadedLineOfSight(
                    pLevel,
                    pOrigin,
                    pTarget.method_33571(),
                    isFirePhase(combatPhase()) ? 620.0D : 320.0D
            );
            flameLineOfSightComputed = true;
        }
        return flameLineOfSightClear;
    }

    /**
     * Invalidates both cached rays when the game tick or the target changes.
     */
    private void prepareLineOfSightCache(class_3218 pLevel, class_1309 pTarget) {
        long gameTime = pLevel.method_8510();
        UUID targetId = pTarget.method_5667();
        if (lineOfSightCacheGameTime == gameTime && targetId.equals(lineOfSightCacheTargetId)) {
            return;
        }
        lineOfSightCacheGameTime = gameTime;
        lineOfSightCacheTargetId = targetId;
        flameLineOfSightComputed = false;
        attackLineOfSightComputed = false;
    }

    private boolean hasClearLoadedLineOfSight(class_3218 pLevel, class_243 pOrigin, class_243 pEnd) {
        return hasClearLoadedLineOfSight(pLevel, pOrigin, pEnd, 320.0D);
    }

    /**
     * Clear only when the corridor chunks are loaded and the block trace from origin to end
     * returns the field_1333 result type.
     */
    private boolean hasClearLoadedLineOfSight(class_3218 pLevel, class_243 pOrigin, class_243 pEnd, double pMaximumRange) {
        if (!hasLoadedRayChunks(pLevel, pOrigin, pEnd, pMaximumRange)) {
            return false;
        }
        return pLevel.method_17742(new class_3959(
                pOrigin,
                pEnd,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                this
        )).method_17783() == class_239.class_240.field_1333;
    }

    private boolean hasLoadedRayChunks(class_3218 pLevel, class_243 pOrigin, class_243 pEnd) {
        return hasLoadedRayChunks(pLevel, pOrigin, pEnd, 320.0D);
    }

    /**
     * Builds the ray's chunk corridor, bounded by pMaximumRange and 64 chunks, requests sight
     * tickets for it inside this tick's 64-chunk budget, and passes only if every chunk's corner
     * position passes method_22340. An empty corridor, a refused request or any failing chunk
     * returns false.
     */
    private boolean hasLoadedRayChunks(class_3218 pLevel, class_243 pOrigin, class_243 pEnd, double pMaximumRange) {
        List<RedDeathCombatRules.ChunkCoordinate> corridor = RedDeathCombatRules.boundedChunkCorridor(
                pOrigin,
                pEnd,
                pMaximumRange,
                64
        );
        if (corridor.isEmpty()) {
            return false;
        }

        Set<class_1923> desiredChunks = new HashSet<>();
        for (RedDeathCombatRules.ChunkCoordinate coordinate : corridor) {
            desiredChunks.add(new class_1923(coordinate.x(), coordinate.z()));
        }
        if (!requestLineOfSightTickets(pLevel, desiredChunks)) {
            return false;
        }
        for (class_1923 chunk : desiredChunks) {
            if (!pLevel.method_22340(new class_2338(chunk.field_9181 << 4, 0, chunk.field_9180 << 4))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Near-zero input becomes +Z, so callers always get a usable unit vector.
     */
    private static class_243 normalized(class_243 pDirection) {
        return pDirection.method_1027() < 1.0E-7D ? new class_243(0.0D, 0.0D, 1.0D) : pDirection.method_1029();
    }

    /**
     * Drops combat commitments, flips direction when field_5974.method_43048(4) returns 0, rebases
     * the orbit angle on the current bearing, advances one waypoint and orbits for 100 ticks plus
     * a random extra.
     */
    private void beginOrbit() {
        combatDescentCommitted = false;
        resetPursuitRouting();
        lastAttack = RedDeathBehaviorRules.Attack.NONE;
        if (field_5974.method_43048(4) == 0) {
            orbitDirection *= -1;
        }
        // Start the orbit from the current bearing around the arena centre.
        class_2338 center = arenaCenter();
        orbitAngle = Math.atan2(
                method_23321() - (center.method_10260() + 0.5D),
                method_23317() - (center.method_10263() + 0.5D)
        );
        advanceOrbitWaypoint();
        setPhase(CombatPhase.ORBIT, 100 + field_5974.method_43048(61));
    }

    /**
     * The angle steps by 0.42 plus 0.08 times method_43058 in the orbit direction, and the height
     * offset is redrawn within plus or minus 12.
     */
    private void advanceOrbitWaypoint() {
        orbitAngle += orbitDirection * (0.42D + field_5974.method_43058() * 0.08D);
        orbitAltitudeOffset = (field_5974.method_43058() * 2.0D - 1.0D) * 12.0D;
    }

    /**
     * Idempotent: once returning, later calls do nothing. Drops target, sight tickets, path and
     * routing, starts the timeout clock and enters HOME_RETURN.
     */
    private void beginHomeReturn() {
        if (isReturningHome()) {
            return;
        }
        method_5980(null);
        releaseLineOfSightTickets();
        field_6189.method_6340();
        resetPursuitRouting();
        homeReturnStartedGameTime = method_37908().method_8510();
        setPhase(CombatPhase.HOME_RETURN, 1);
    }
    private static final double COMMITTED_FACING_DISTANCE = 128.0;
    private static final double FIRE_TARGET_LEAD_TICKS = 4.0;
    private static final double FIRE_TARGET_MAXIMUM_LEAD = 8.0;
    private static final double OVERFLIGHT_ALTITUDE_TOLERANCE = 10.0;

    private static final double TAKEOFF_SPEED = 0.4829999849200248;
    private static final double CHASE_SPEED = 0.41999998688697815;
    private static final double ORBIT_SPEED = 0.41999998688697815;
    private static final double FIRE_RUN_SPEED = 0.41999998688697815;
    private static final double ROAR_CHASE_SPEED = 0.41999998688697815;
    private static final double SWOOP_SPEED = 0.6509999796748162;
    private static final double BITE_SPEED =
            0.4829999849200248;
    private static final double BITE_START_DISTANCE = 190.0;
    private static final double BITE_HIT_DISTANCE = 14.0;
    private static final double BITE_START_FACING_RADIANS = Math.toRadians(70.0);
    private static final float BITE_DAMAGE = 38.0F;
    private static final float BITE_MOUNT_DAMAGE = 28.0F;
    private static final double BITE_KNOCKBACK = 2.0;
    private static final double RECOVER_SPEED = 0.41999998688697815;
    private static final double RETURN_SPEED = 0.41999998688697815;
    private static final double HOME_RETURN_SPEED = RETURN_SPEED;
    private static final double HOME_DESCENT_SPEED = 0.2729999914765358;
    private static final double HOME_APPROACH_HORIZONTAL_REACH = 28.0;
    private static final double HOME_APPROACH_VERTICAL_REACH = 18.0;
    private static final double HOME_SETTLE_REACH = 2.0;
    private static final int HOME_RETURN_TIMEOUT_TICKS = 1200;

    private static final int WAKE_TICKS = 90;
    private static final int TAKEOFF_PRESSURE_TICKS = 36;
    private static final int CHASE_TICKS = 180;
    private static final int FIRE_WINDUP_TICKS = 47;
    private static final int FIRE_BREATH_TICKS = 66;
    private static final int FIRE_SALVO_START_TICK = 2;
    private static final int FIRE_SALVO_INTERVAL_TICKS = 4;
    private static final int FIRE_SALVO_SHOTS = 16;
    private static final int FIRE_COOLDOWN_TICKS = 18;
    private static final int FIRE_RECOVER_TICKS = 10;
    private static final int MIN_CHASE_BEFORE_FIRE_TICKS = 8;
    static final int MIN_CHASE_BEFORE_BITE_TICKS = 12;
    private static final int SWOOP_TICKS = 48;
    static final int BITE_TICKS = 50;
    private static final int BITE_AIM_LOCK_TICK = 30;
    private static final int BITE_HIT_WINDOW_START_TICK = 38;
    private static final int BITE_HIT_TICK = 40;
    private static final int BITE_HIT_WINDOW_END_TICK = 42;
    private static final int BITE_WARNING_LEAD_TICKS = BITE_HIT_TICK - 28;
    private static final int BITE_SNAP_CUE_LEAD_TICKS = BITE_HIT_TICK - 38;
    private static final double BITE_MAXIMUM_AIM_LEAD = 24.0;
    static final int BITE_RETRY_COOLDOWN_TICKS = 44;
    private static final int BITE_CONNECTED_COOLDOWN_TICKS = 80;
    private static final int INITIAL_BITE_DELAY_TICKS = 80;
    static final int RECOVER_TICKS = 26;
    private static final int ROAR_TICKS = 92;
    private static final int MIN_ROAR_DELAY_TICKS = 300;
    private static final int ROAR_DELAY_VARIANCE_TICKS = 201;
    private static final int DISENGAGE_DELAY_TICKS = 6000;
    private static final int RENDER_TICK_TICKET_RADIUS = 2;
    private static final int RENDER_TICK_TICKET_TIMEOUT_TICKS = 40;
    /**
     * Ticket types keyed by the boss UUID with a 40-tick timeout argument, so tickets of different
     * bosses stay apart.
     */
    private static final class_3230<UUID> RENDER_TICK_TICKET = class_3230.method_20628(
            "bda_red_death_render",
            UUID::compareTo,
            RENDER_TICK_TICKET_TIMEOUT_TICKS
    );
    private static final int LINE_OF_SIGHT_TICKET_RADIUS = 0;
    private static final int LINE_OF_SIGHT_TICKET_TIMEOUT_TICKS = 40;
    private static final int MAX_LINE_OF_SIGHT_TICKET_CHUNKS = 64;
    private static final class_3230<UUID> LINE_OF_SIGHT_TICKET = class_3230.method_20628(
            "bda_red_death_line_of_sight",
            UUID::compareTo,
            LINE_OF_SIGHT_TICKET_TIMEOUT_TICKS
    );

    /**
     * Synced data keys; each gets its default in method_5693.
     */
    private static final class_2940<Boolean> ENGAGED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13323);
    private static final class_2940<Byte> COMBAT_PHASE =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13319);
    private static final class_2940<Float> FIRE_YAW =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13320);
    private static final class_2940<Float> FIRE_PITCH =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> FIRE_POSE_TICK =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13327);

    // Synced base and action animation transitions with their start times, used to pose the hitboxes.
    private static final class_2940<String> HITBOX_BASE =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<String> HITBOX_PREVIOUS_BASE =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<Long> HITBOX_BASE_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<Long> HITBOX_PREVIOUS_BASE_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<String> HITBOX_ACTION =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<String> HITBOX_PREVIOUS_ACTION =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<Long> HITBOX_ACTION_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<Long> HITBOX_PREVIOUS_ACTION_STARTED =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    // Last sampled hitbox pose and the inputs it was computed from.
    private RedDeathModelPose.Snapshot cachedHitboxPose;
    private RedDeathModelPose.State cachedHitboxState;
    private double cachedHitboxTime = Double.NaN;
    private class_243 cachedHitboxAim;
    private boolean cachedHitboxReleasing;

    private static final class_2940<Boolean> CLIMBING_POSE =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13323);

    // ==================== Staff-tamed dragon ====================
    private static final class_2940<Optional<UUID>> STAFF_OWNER =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13313);
    private static final class_2940<String> STAFF_COMMAND =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);

    private @Nullable class_243 staffWanderDestination;
    private int staffWanderUntil;

    private static final class_2960 CONTROLLER =
            BDAResource.resource("controller/red_death.controller.json");

    /**
     * Base clips loop and action clips play once; the two controller callbacks choose among them.
     */
    private static final Animation SLEEP = Animation.begin()
            .thenLoop("animation.bda.red_death.sleep");
    private static final Animation IDLE = Animation.begin()
            .thenLoop("animation.bda.red_death.idle");
    private static final Animation ROAR = Animation.begin()
            .thenPlay("animation.bda.red_death.roar");
    private static final Animation FLY_UP = Animation.begin()
            .thenLoop("animation.bda.red_death.fly_up");
    private static final Animation FLY = Animation.begin()
            .thenLoop("animation.bda.red_death.fly");
    private static final Animation BREATH = Animation.begin()
            .thenPlay("animation.bda.red_death.breath");
    private static final Animation BITE = Animation.begin()
            .thenPlay("animation.bda.red_death.bite");

    private final class_3213 bossEvent;
    private final RedDeathFlightMoveControl flightMoveControl;
    /**
     * Players credited with the encounter: saved, cleared on settling and taming, and reported on
     * defeat.
     */
    private final Set<UUID> participants = new HashSet<>();
    @Nullable
    private UUID restoredCombatant;
    private final Set<class_1923> lineOfSightTicketChunks = new HashSet<>();
    private final Set<class_1923> requestedLineOfSightTicketChunks = new HashSet<>();
    /**
     * One slot per RedDeathHitboxLayout node, filled by ensureHitboxParts or trackHitboxPart.
     */
    private final RedDeathHitboxEntity[] hitboxParts = new RedDeathHitboxEntity[RedDeathHitboxLayout.size()];
    private class_2338 arenaCenter;
    private class_2338 beachAnchor;
    /**
     * phaseTicks counts down to the phase's end; phaseAge counts up from its start.
     */
    private int phaseTicks;
    private int phaseAge;
    private int fireBreathCooldown;
    private int biteCooldown;
    private RedDeathLavaProjectile.Breath dragonBreath = new RedDeathLavaProjectile.Breath();
    private static Consumer<RedDeathEntity> flapAudio = boss -> {};
    private long flapKeyframeCount;
    private long renderedFlapStart = Long.MIN_VALUE;
    private long renderedFlapCycle = Long.MIN_VALUE;
    private final RedDeathFlapClock serverFlapClock = new RedDeathFlapClock();
    private BaseAnimationRoute serverFlapRoute;
    private final RedDeathFlightPose flightPose = new RedDeathFlightPose();
    @Nullable private class_243 lastFlightPosePosition;
    @Nullable private RedDeathModelPose.WorldFrame previousCombatFrame;
    @Nullable
    private RedDeathModelPose.WorldFrame capturedCombatFrame;
    private int roarCooldown;

    /**
     * Static hook shared by every instance; the default consumer does nothing.
     */
    public static void installFlapAudio(Consumer<RedDeathEntity> pAudio) {
        flapAudio = pAudio;
    }

    public long flapKeyframeCount() { return flapKeyframeCount; }

    /** Client side: counts wing flap keyframes while rendering and plays the flap audio once per cycle. */
    public void emitRenderedFlapCue(float partialTick) {
        if (!method_37908().field_9236 || !hasFlappingAnimation()) return;
        long start = field_6011.method_12789(HITBOX_BASE_STARTED);
        boolean climb = field_6011.method_12789(HITBOX_BASE).equals("fly_up");
        double cue = climb ? 0.764716789493575 : 0.8187068587355576;
        double age = (method_37908().method_8510() + partialTick - 1.0F - start) / 20.0;
        // Cycle counts whole periods since the first cue and is -1 before it. At age 3.5 s on the
        // fly route, (3.5 - 0.8187) / 2.6875 is about 0.998, so cycle 0.
        long cycle = age < cue ? -1L : (long) Math.floor((age - cue) / 2.6875056689342403);
        if (renderedFlapStart != start) {
            renderedFlapStart = start;
            renderedFlapCycle = cycle;
            // A newly seen animation only counts its current flap if the keyframe was just passed.
            if (cycle < 0L || age - cue - cycle * 2.6875056689342403
                    > 0.075) return;
        } else if (cycle == renderedFlapCycle) {
            return;
        }
        renderedFlapCycle = cycle;
        // Each new non-negative cycle counts once and runs the installed flap audio consumer.
        if (cycle >= 0L) {
            flapKeyframeCount++;
            flapAudio.accept(this);
        }
    }

    public boolean hasFlappingAnimation() {
        BaseAnimationRoute route = currentBaseAnimationRoute();
        return RedDeathFlapTiming.isFlapping(
                route == BaseAnimationRoute.FLY ? "animation.bda.red_death.fly"
                : route == BaseAnimationRoute.FLY_UP ? "animation.bda.red_death.fly_up" : "",
                method_24828(), method_5805());
    }
    private final RedDeathThreatTracker playerThreat = new RedDeathThreatTracker();
    private long nextPlayerSelectionTick;
    private long roarSoundCount;
    private double orbitAngle;
    private double orbitAltitudeOffset;
    /**
     * +1 or -1, multiplied into orbit steps and flipped by many recovery paths, so orbiting and
     * core detours share one sense.
     */
    private int orbitDirection = 1;
    private boolean combatDescentCommitted;
    private class_243 pursuitApproachDirection = class_243.field_1353;
    @Nullable private UUID pursuitApproachTargetId;
    private class_243 pursuitFlankDestination = class_243.field_1353;
    private int pursuitFlankTicks;
    @Nullable private UUID pursuitFlankTargetId;
    private int coverEscapeTicks;
    private class_243 coverEscapeStart = class_243.field_1353;
    private class_243 coverEscapeDestination = class_243.field_1353;
    private double coverEscapeCeiling;
    @Nullable private UUID coverEscapeTargetId;
    private int pursuitRecoveryTicks;
    private int pursuitRecoveryCommitTicks;
    private int pursuitRecoveryDirection;
    private boolean pursuitRecoveryDirectionReversed;
    @Nullable private UUID pursuitRecoveryTargetId;
    private boolean craterEgressActive;
    private class_243 craterEgressDirection = class_243.field_1353;
    private double craterEgressClearanceY;
    private int blockedAttackLaneTicks;
    private RedDeathBehaviorRules.Attack lastAttack = RedDeathBehaviorRules.Attack.NONE;
    private class_243 fireAimPoint = class_243.field_1353;
    private class_243 fireAimDirection = class_243.field_1353;
    private boolean fireAimLocked;
    private class_243 biteAimPoint = class_243.field_1353;
    private class_243 biteApproachDirection = class_243.field_1353;
    private boolean biteHitConsumed;
    private boolean biteConnected;
    private boolean biteSnapTelegraphed;
    /**
     * -1 means unset; only non-negative values are saved.
     */
    private long lastEligibleCombatantGameTime = -1L;
    private long homeReturnStartedGameTime = -1L;

    /**
     * Flies to a point at orbit altitude above the rest position, clamped into the 270–300 annulus
     * so the approach stays outside the core. Once within 28 horizontally and 18 vertically it
     * begins HOME_DESCENT. After the 1200-tick timeout it replans.
     */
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
        class_243 approach = RedDeathCombatRules.clampHorizontalAnnulus(
                new class_243(home.field_1352, orbitAltitude(level), home.field_1350),
                centerPoint,
                270.0D,
                300.0D);
        flyCombatTo(level, approach, HOME_RETURN_SPEED);
        double horizontalDistance = Math.hypot(method_23317() - approach.field_1352, method_23321() - approach.field_1350);
        if (horizontalDistance <= 28.0D && Math.abs(method_23318() - approach.field_1351) <= 18.0D) {
            setPhase(CombatPhase.HOME_DESCENT, 1);
        }
    }

    /**
     * Descends straight to the rest position at slow speed and settles dormant within 2 blocks (4
     * squared).
     */
    private void tickHomeDescent(final class_3218 level) {
        if (homeReturnTimedOut(level)) {
            replanHomeReturn(level);
            return;
        }
        class_243 home = restPosition();
        flyTo(home.field_1352, home.field_1351, home.field_1350, HOME_DESCENT_SPEED);
        if (method_19538().method_1025(home) <= 4.0D) {
            settleDormant();
        }
    }

    /**
     * Centre of the beach anchor block at its Y, or of method_24515 when no anchor exists.
     */
    private class_243 restPosition() {
        class_2338 beach = beachAnchor == null ? method_24515() : beachAnchor;
        return new class_243(beach.method_10263() + 0.5D, beach.method_10264(), beach.method_10260() + 0.5D);
    }

    private boolean homeReturnTimedOut(final class_3218 level) {
        return RedDeathBehaviorRules.inactivityElapsed(
                homeReturnStartedGameTime,
                level.method_8510(),
                1200);
    }

    /**
     * Restarts the timeout, reverses the orbit direction so routing tries the other way around,
     * and re-enters HOME_RETURN.
     */
    private void replanHomeReturn(final class_3218 level) {
        homeReturnStartedGameTime = level.method_8510();
        orbitDirection *= -1;
        combatDescentCommitted = false;
        resetPursuitRouting();
        setPhase(CombatPhase.HOME_RETURN, 1);
    }

    private boolean shouldReturnAfterUnobservedCombat(final class_3218 level) {
        return isEngaged() && RedDeathBehaviorRules.inactivityElapsed(
                lastEligibleCombatantGameTime,
                level.method_8510(),
                6000);
    }

    /**
     * Full reset to the resting state; participants and threat are cleared so the next encounter
     * starts fresh.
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

    /**
     * Non-pursuit flight goes through routeCombatDestination before flyTo.
     */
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

    /**
     * Pursuit routing. Crater egress overrides everything. Otherwise the goal is routed around the
     * crater core and bounded to a 24-block step inside 290, between minimumY and maximumY. A
     * stall, low terrain on the lane or an unfinished 64-tick recovery commitment switches to the
     * recovery route.
     */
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
        class_243 craterEgress = craterEgressDestination(level, centerPoint);
        if (craterEgress != null) {
            resetPursuitRecovery();
            return craterEgress;
        }

        UUID targetIdentity = targetId;
        // Recovery state belongs to one target; a new target resets it and seeds the direction
        // from orbitDirection.
        if (!targetIdentity.equals(pursuitRecoveryTargetId)) {
            resetPursuitRecovery();
            pursuitRecoveryTargetId = targetIdentity;
            pursuitRecoveryDirection = orbitDirection;
        }
        // Band for this target: target eye 70 with offset 10 gives min 80 and max 126 (70 + 56),
        // unless the level cap is lower.
        double maximumY = Math.min(maximumFlightAltitude(level), targetPoint.field_1351 + 56.0D);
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
        boolean controllerStalled = flightMoveControl.consumeStallSignal();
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
        // Only a stall reported by the move control may reverse the recovery direction, passing
        // whether it was already reversed for this target.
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
        int recoveryAge = pursuitRecoveryTicks;
        // Saturates at the maximum instead of overflowing.
        if (pursuitRecoveryTicks < Integer.MAX_VALUE) {
            pursuitRecoveryTicks++;
        }
        // Recovery aims 44 above the target, kept inside the band; with the band 80–126 and target
        // eye 70 that is 114.
        double recoveryY = Math.clamp(targetPoint.field_1351 + 44.0D, minimumY, maximumY);
        class_243 recovery = pursuitRecoveryStep(
                centerPoint,
                targetPoint,
                recoveryY,
                pursuitRecoveryDirection,
                recoveryAge,
                minimumY,
                maximumY);
        // A recovery lane that still fails terrain clearance without improving it tries a straight
        // climb, then the opposite direction; if both fail, the first recovery is used anyway.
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
                return recovery;
            }
            pursuitRecoveryDirection *= -1;
            orbitDirection = pursuitRecoveryDirection;
            return alternateRecovery;
        }
        return recovery;
    }

    /**
     * The 90 trigger and 112 release radii are handed to craterEgressActive along with the current
     * state. On activation the direction, from position, centre and yaw, and the terrain clearance
     * height are fixed for the rest of the egress. Any stall signal is consumed so it cannot
     * trigger recovery after egress.
     */
    @Nullable
    private class_243 craterEgressDestination(final class_3218 level, final class_243 centerPoint) {
        double radius = Math.hypot(
                method_23317() - centerPoint.field_1352,
                method_23321() - centerPoint.field_1350);
        boolean active = RedDeathCombatRules.craterEgressActive(
                craterEgressActive,
                radius,
                90.0D,
                112.0D);
        if (!active) {
            resetCraterEgress();
            return null;
        }

        if (!craterEgressActive) {
            craterEgressActive = true;
            craterEgressDirection = RedDeathCombatRules.craterEgressDirection(
                    method_19538(),
                    centerPoint,
                    class_243.method_1030(0.0F, method_36454()));
            craterEgressClearanceY = sampleCraterEgressClearance(level, centerPoint, craterEgressDirection);
        }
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

    /**
     * Samples 15 columns: five points from the boss to 112 blocks out along the direction, each at
     * -20, 0 and +20 sideways, keeping the highest surface. Clearance is 8 above that, capped by
     * the flight ceiling.
     */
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
        return Math.min(
                maximumFlightAltitude(level),
                maximumTerrainY + 8.0D);
    }

    /**
     * Recovery target from progressivePursuitRecoveryDestination with a 22-block step and 48 as
     * the escalation age, then bounded to a 24-block step in the band.
     */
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

    /**
     * Non-pursuit routing. Crater egress first; else clamp the goal into the 270–300 annulus,
     * route around the core, limit the step to 24 while the root is in the 270–318 ring, and clamp
     * again to 318. A stall or low lane switches to a local recovery, then the mirrored one, then
     * a straight 26-block climb if it actually rises.
     */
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
        if (rootRadius >= 270.0D
                && rootRadius <= 318.0D) {
            routed = RedDeathCombatRules.limitHorizontalStep(
                    method_19538(),
                    routed,
                    24.0D);
        }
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
        // Recovery cancels the descent commitment, so terrain checks use the larger 18-block
        // clearance.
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
                class_243 verticalRecovery = boundedCombatDestination(
                        level,
                        method_19538().method_1031(0.0D, 26.0D, 0.0D),
                        318.0D);
                return verticalRecovery.field_1351 > method_23318() ? verticalRecovery : recovery;
            }
            orbitDirection *= -1;
            return alternateRecovery;
        }
        return recovery;
    }

    /**
     * Clamps horizontally into the annulus from 270 to maximumRadius around the centre and
     * vertically between floor plus 8 and the flight ceiling.
     */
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
     * Samples the straight lane at 25, 50, 75 and 100% with interpolated height. The centre column
     * must be loaded and clear the surface by the phase clearance; the ±20 side columns are tested
     * too when loaded. Clearance is 3 in SWOOP, 1 in BITE, else 7 when committed to descend or 18.
     * A sample at Y 80 over terrain 70 fails at 18 but passes at 7.
     */
    private boolean rootLaneNeedsTerrainAvoidance(
            final class_3218 level,
            final class_243 destination) {
        class_243 start = method_19538();
        class_243 horizontal = new class_243(
                destination.field_1352 - start.field_1352,
                0.0D,
                destination.field_1350 - start.field_1350);
        // A lane with no horizontal length uses the yaw direction, so the side samples still have
        // an orientation.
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
     * Needs both ends loaded; improvesTerrainClearance then compares each end's height and surface
     * with a required gain of 4.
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
    private final Set<class_1923> renderTickTicketChunks = new HashSet<>();
    @Nullable
    private class_1923 pendingFlightTickChunk;
    private long lineOfSightTicketRequestGameTime = Long.MIN_VALUE;
    /**
     * Last accepted damage, read by isDuplicateDamage.
     */
    private long lastHitboxDamageTick = Long.MIN_VALUE;
    @Nullable
    private class_1282 lastHitboxDamageSource;
    @Nullable
    private class_1297 lastHitboxDirectEntity;
    @Nullable
    private class_1297 lastHitboxCausingEntity;
    /**
     * Per-tick, per-target cache for the flame and attack rays.
     */
    private long lineOfSightCacheGameTime = Long.MIN_VALUE;
    private boolean combatSightPending;
    private int pendingCombatSightTicks;
    private final RedDeathRoarClock roarClock = new RedDeathRoarClock();
    @Nullable
    private UUID lineOfSightCacheTargetId;
    private boolean flameLineOfSightComputed;
    private boolean flameLineOfSightClear;
    private boolean attackLineOfSightComputed;
    /**
     * Bite timeline over 50 ticks: aim and heading refresh up to age 30 with the lead shrinking
     * toward the hit at 40, a warning cue at 26, the snap at 36, contact checks from 38 to 42, and
     * the window closes after 42. A connected bite ends in RECOVER; a miss ends in a cover escape.
     */
    private void tickBite(class_3218 pLevel, @Nullable class_1309 pTarget) {
        if (pTarget == null || !pTarget.method_5805()) {
            combatDescentCommitted = false;
            biteHitConsumed = true;
            biteSnapTelegraphed = false;
            biteApproachDirection = class_243.field_1353;
            setPhase(CombatPhase.RECOVER, 26);
            return;
        }

        if (phaseAge <= 30) {
            // The lead shrinks as the bite progresses: at age 10 the target is predicted 30 ticks
            // ahead, at 30 only 10.
            biteAimPoint = predictedBiteAimPoint(pTarget, 40 - phaseAge);
            biteApproachDirection = RedDeathCombatRules.stablePursuitApproachDirection(
                    method_19538(),
                    biteAimPoint,
                    biteApproachDirection,
                    PURSUIT_APPROACH_TURN_RADIANS
            );
        }
        method_5988().method_6230(
                biteAimPoint.field_1352,
                biteAimPoint.field_1351,
                biteAimPoint.field_1350,
                6.0F,
                4.0F
        );

        class_243 biteTravel = rootPositionForBite(
                biteAimPoint.method_1031(0.0D, biteMouthHeightAboveTarget(pTarget), 0.0D)
        );
        flyPressureTo(pLevel, biteTravel, pTarget, BITE_SPEED, biteRootAltitudeOffset(pTarget));

        if (phaseAge == 26) {
            telegraphBiteSnap(pLevel);
        }

        if (phaseAge == 36 && !biteSnapTelegraphed) {
            playBiteSnap(pLevel);
            biteSnapTelegraphed = true;
        }

        if (phaseAge >= 38 && phaseAge <= 42 && !biteHitConsumed) {
            class_243 mouth = biteOrigin();
            // A distinct living mount in reach also counts as contact, so a bite can land through
            // the mount.
            boolean mountContact = pTarget.method_5668() instanceof class_1309 mount
                    && mount != pTarget
                    && mount != this
                    && hasBiteContact(pLevel, mouth, mount);
            if (hasBiteContact(pLevel, mouth, pTarget) || mountContact) {
                biteHitConsumed = true;
                // Contact raises the cooldown to 80 and consumes the window even if the damage
                // calls then fail.
                biteCooldown = Math.max(biteCooldown, 80);
                biteConnected = applyBiteDamageToTargetAndMount(pTarget, mouth);
            }
        }

        if (phaseAge > 42) {
            biteHitConsumed = true;
        }

        if (countDownPhase()) {
            if (!biteConnected) {
                beginCoverEscape(pLevel, pTarget.method_5667(), biteAimPoint);
                return;
            }
            combatDescentCommitted = false;
            biteApproachDirection = class_243.field_1353;
            biteSnapTelegraphed = false;
            biteCooldown = Math.max(biteCooldown, 44);
            setPhase(CombatPhase.RECOVER, 26);
        }
    }

    /**
     * Within 14 blocks no facing is required.
     */
    private boolean mouthFaces(class_243 pTarget, double pMaximumAngleRadians) {
        class_243 mouth = biteOrigin();
        if (mouth.method_1025(pTarget) <= 14.0D * 14.0D) {
            return true;
        }
        return RedDeathCombatRules.mouthFacesTarget(
                mouth,
                RedDeathBitePose.worldHitForward(field_6283),
                pTarget,
                pMaximumAngleRadians
        );
    }

    /**
     * The target takes 28 when DragonDamageResistance treats it as an ordinary dragon, else 38; a
     * distinct living mount in reach takes 28. True if either was damaged.
     */
    private boolean applyBiteDamageToTargetAndMount(class_1309 pTarget, class_243 pOrigin) {
        if (!(method_37908() instanceof class_3218 level)) {
            return false;
        }
        class_1282 source = RedDeathDamageSources.bite(method_37908(), this);
        class_1297 rootVehicle = pTarget.method_5668();
        boolean damaged = hasBiteContact(level, pOrigin, pTarget)
                && applyBiteDamage(
                        pTarget,
                        source,
                        DragonDamageResistance.isOrdinaryDragon(pTarget) ? 28.0F : 38.0F,
                        pOrigin
                );
        if (rootVehicle instanceof class_1309 mount
                && mount != pTarget
                && mount != this
                && hasBiteContact(level, pOrigin, mount)) {
            damaged |= applyBiteDamage(mount, source, 28.0F, pOrigin);
        }
        return damaged;
    }

    /**
     * Clamps the mouth point into the victim's box to find the nearest body point; contact needs
     * that point within 14 blocks and a clear ray to it.
     */
    private boolean hasBiteContact(class_3218 pLevel, class_243 pOrigin, class_1309 pVictim) {
        if (!pVictim.method_5805()) {
            return false;
        }
        class_238 body = pVictim.method_5829();
        class_243 contact = new class_243(
                class_3532.method_15350(pOrigin.field_1352, body.field_1323, body.field_1320),
                class_3532.method_15350(pOrigin.field_1351, body.field_1322, body.field_1325),
                class_3532.method_15350(pOrigin.field_1350, body.field_1321, body.field_1324)
        );
        return pOrigin.method_1025(contact)
                <= 14.0D * 14.0D
                && hasClearLoadedLineOfSight(pLevel, pOrigin, contact);
    }

    /**
     * Knockback of 2 away from the mouth is applied only after the damage is accepted.
     */
    private boolean applyBiteDamage(class_1309 pTarget, class_1282 pSource, float pDamage, class_243 pOrigin) {
        if (!pTarget.method_5643(pSource, pDamage)) {
            return false;
        }

        class_243 away = pTarget.method_19538().method_1020(pOrigin);
        pTarget.method_6005(2.0D, -away.field_1352, -away.field_1350);
        return true;
    }

    /**
     * Warning cue at bite age 26: a wide particle burst and a sound at the mouth.
     */
    private void telegraphBiteSnap(class_3218 pLevel) {
        class_243 mouth = biteOrigin();
        pLevel.method_14199(
                class_2398.field_11237,
                mouth.field_1352,
                mouth.field_1351,
                mouth.field_1350,
                18,
                3.8D,
                2.4D,
                3.8D,
                0.035D
        );
        pLevel.method_43128(
                null,
                mouth.field_1352,
                mouth.field_1351,
                mouth.field_1350,
                class_3417.field_15240,
                class_3419.field_15251,
                6.0F,
                0.60F
        );
    }

    /**
     * Snap cue at bite age 36, played at most once per bite through biteSnapTelegraphed.
     */
    private void playBiteSnap(class_3218 pLevel) {
        class_243 mouth = biteOrigin();
        pLevel.method_14199(
                class_2398.field_11205,
                mouth.field_1352,
                mouth.field_1351,
                mouth.field_1350,
                32,
                5.0D,
                3.0D,
                5.0D,
                0.12D
        );
        pLevel.method_43128(
                null,
                mouth.field_1352,
                mouth.field_1351,
                mouth.field_1350,
                class_3417.field_14729,
                class_3419.field_15251,
                8.0F,
                0.52F
        );
    }

    /**
     * Never during a cover escape. It needs the look vector within 80 degrees of the target and a
     * clear flame ray, then the rules check the cooldown, phase age against 8 and distance against
     * 24 and 320.
     */
    private boolean canStartFireBreath(class_3218 pLevel, class_1309 pTarget) {
        if (coverEscapeTicks > 0) {
            return false;
        }
        class_243 origin = flameOrigin();
        class_243 desiredDirection = normalized(pTarget.method_33571().method_1020(origin));
        double distance = origin.method_1022(pTarget.method_33571());
        boolean feasibleFacing = RedDeathCombatRules.isWithinFacingAngle(
                class_243.method_1030(method_36455(), field_6283),
                desiredDirection,
                FIRE_START_MAX_ANGLE_RADIANS
        );
        return RedDeathBehaviorRules.canStartRangedAttack(
                fireBreathCooldown,
                phaseAge,
                MIN_CHASE_BEFORE_FIRE_TICKS,
                distance,
                FIRE_MIN_RANGE,
                FIRE_RANGE,
                feasibleFacing && hasFlameLineOfSight(pLevel, origin, pTarget)
        );
    }
    private boolean attackLineOfSightClear;
    @Nullable
    private BaseAnimationRoute lastBaseAnimationRoute;
    /**
     * Starts NEUTRAL and changes only through observeActionAnimationPhase or a load.
     */
    private RedDeathActionAnimationRules.Route actionAnimationRoute = RedDeathActionAnimationRules.Route.NEUTRAL;
    private boolean actionAnimationResetPending;

    /** Sandbox spawns are not reported to the encounter service on defeat. */
    private boolean sandboxSpawn;

    /** While set, the boss takes no damage, does not move and cannot be picked or pushed. */
    private boolean islandReadinessQuarantined;
    private boolean islandReadinessQuarantineSetNoAi;
    private boolean islandReadinessQuarantineSetInvulnerable;
    private boolean islandReadinessQuarantineSetInvisible;
    private boolean islandReadinessQuarantineSuppressedBossEvent;
    private AnimatableInstanceCache<?> entityAnimationCache;

    /**
     * Restores persistent fields, then rebuilds transient state rather than loading it: aim, bite
     * and routing are reset, animation routes cleared with an action reset pending, and the phase
     * set to HOME_RETURN, CHASE or DORMANT from engagement and inactivity. Quarantine is
     * re-applied before staff taming clears combat, and hitbox transitions restart at load time.
     */
    @Override
    public void method_5749(class_2487 pTag)
    {
        super.method_5749(pTag);
        field_6011.method_12778(STAFF_OWNER,
                pTag.method_25928("RedDeathStaffOwner") ? Optional.of(pTag.method_25926("RedDeathStaffOwner")) :
                        Optional.empty());
        // The command string is parsed and written back, so only a value DragonCommand.parse
        // accepts is kept.
        field_6011.method_12778(STAFF_COMMAND, DragonCommand.parse(pTag.method_10558("RedDeathStaffCommand"))
                .serializedName());
        sandboxSpawn = pTag.method_10577("RedDeathSandboxSpawn");
        if (pTag.method_10545("RedDeathArenaCenter")) arenaCenter = class_2338.method_10092(pTag.method_10537("RedDeathArenaCenter"));
        if (pTag.method_10545("RedDeathBeachAnchor")) beachAnchor = class_2338.method_10092(pTag.method_10537("RedDeathBeachAnchor"));
        participants.clear();
        class_2499 participantList = pTag.method_10554("RedDeathParticipants", 10);
        for (int i = 0; i < participantList.size(); i++)
        {
            class_2487 participant = participantList.method_10602(i);
            if (participant.method_25928("Id")) participants.add(participant.method_25926("Id"));
        }
        boolean engaged = pTag.method_10577("RedDeathEngaged");
        restoredCombatant = null;
        awareness.clear();
        if (engaged)
        {
            // Memory restored from the tag creates an encounter entry with -1 as its numeric id,
            // and the remembered id becomes restoredCombatant.
            RedDeathEncounterMemory.read(pTag, method_37908().method_27983().method_29177().toString(),
                    method_37908().method_8510()).ifPresent(memory ->
            {
                restoredCombatant = memory.id();
                awareness.memory().encounter(memory.id(), -1, "minecraft:player", memory.position(),
                        memory.observedTick());
            });
        }
        fireBreathCooldown = Math.max(0, pTag.method_10550("RedDeathFireCooldown"));
        biteCooldown = Math.max(0, pTag.method_10550("RedDeathBiteCooldown"));
        fireAimPoint = class_243.field_1353;
        fireAimDirection = class_243.field_1353;
        fireAimLocked = false;
        biteAimPoint = class_243.field_1353;
        biteApproachDirection = class_243.field_1353;
        biteHitConsumed = false;
        biteSnapTelegraphed = false;
        resetPursuitRouting();
        flightPose.tick(false, 0.0D, 0.0D);
        lastFlightPosePosition = null;
        field_6011.method_12778(CLIMBING_POSE, false);
        lastBaseAnimationRoute = null;
        actionAnimationRoute = RedDeathActionAnimationRules.Route.NEUTRAL;
        actionAnimationResetPending = true;
        // A missing int tag gives a fresh random roar delay; negative saved values clamp to 0.
        roarCooldown = pTag.method_10573("RedDeathRoarCooldown", 3) ?
                Math.max(0, pTag.method_10550("RedDeathRoarCooldown")) : nextRoarDelay();
        // With no saved time, an engaged boss counts from now so it does not time out at once; an
        // unengaged one stores -1.
        lastEligibleCombatantGameTime = pTag.method_10573("RedDeathLastCombatantGameTime", 4) ?
                Math.max(0L, pTag.method_10537("RedDeathLastCombatantGameTime")) :
                engaged ? method_37908().method_8510() : -1L;
        field_6011.method_12778(ENGAGED, engaged);
        bossEvent.method_5413(method_5476());
        bossEvent.method_14091(engaged);
        // An engaged boss that was returning, or whose inactivity already elapsed, resumes
        // HOME_RETURN with its saved start time or now.
        boolean returningHome = engaged && (pTag.method_10577("RedDeathReturningHome") ||
                RedDeathBehaviorRules.inactivityElapsed(lastEligibleCombatantGameTime, method_37908()
                        .method_8510(), 6000));
        homeReturnStartedGameTime = returningHome ?
                pTag.method_10573("RedDeathHomeReturnStartedGameTime", 4) ?
                        Math.max(0L, pTag.method_10537("RedDeathHomeReturnStartedGameTime")) :
                        method_37908().method_8510() : -1L;
        setPhase(engaged ? returningHome ? CombatPhase.HOME_RETURN : CombatPhase.CHASE :
                CombatPhase.DORMANT, engaged ? returningHome ? 26 : 180 : 1);
        if (!engaged) setEncounterYaw(restingYaw());
        restoreIslandReadinessQuarantine(pTag);
        if (isStaffTamed())
        {
            clearStaffCombatState();
            method_5971();
        }
        String restoredBase = currentBaseAnimationRoute().name().toLowerCase(Locale.ROOT);
        long restoredTime = method_37908().method_8510();
        field_6011.method_12778(HITBOX_BASE, restoredBase);
        field_6011.method_12778(HITBOX_PREVIOUS_BASE, restoredBase);
        field_6011.method_12778(HITBOX_BASE_STARTED, restoredTime);
        field_6011.method_12778(HITBOX_PREVIOUS_BASE_STARTED, restoredTime);
        field_6011.method_12778(HITBOX_ACTION, "");
        field_6011.method_12778(HITBOX_PREVIOUS_ACTION, "");
        field_6011.method_12778(HITBOX_ACTION_STARTED, restoredTime);
        field_6011.method_12778(HITBOX_PREVIOUS_ACTION_STARTED, restoredTime);
        cachedHitboxPose = null;
        previousCombatFrame = null;
        capturedCombatFrame = null;
    }

    /**
     * Reads the quarantine flags, ignoring sub-flags when the main flag is off, and re-applies the
     * freeze without recording the flags again.
     */
    private void restoreIslandReadinessQuarantine(class_2487 pTag)
    {
        islandReadinessQuarantined = pTag.method_10577("RedDeathIslandReadinessQuarantined");
        islandReadinessQuarantineSetNoAi = islandReadinessQuarantined
                && pTag.method_10577("RedDeathIslandReadinessQuarantineSetNoAi");
        islandReadinessQuarantineSetInvulnerable = islandReadinessQuarantined
                && pTag.method_10577("RedDeathIslandReadinessQuarantineSetInvulnerable");
        islandReadinessQuarantineSetInvisible = islandReadinessQuarantined
                && pTag.method_10577("RedDeathIslandReadinessQuarantineSetInvisible");
        islandReadinessQuarantineSuppressedBossEvent = islandReadinessQuarantined
                && pTag.method_10577("RedDeathIslandReadinessQuarantineSuppressedBossEvent");
        if (!islandReadinessQuarantined) return;
        if (islandReadinessQuarantineSetNoAi) method_5977(true);
        if (islandReadinessQuarantineSetInvulnerable) method_5684(true);
        if (islandReadinessQuarantineSetInvisible) method_5648(true);
        bossEvent.method_14091(false);
        method_5980(null);
        field_6189.method_6340();
        method_18799(class_243.field_1353);
    }

    /**
     * Creates the instance cache on first use and reuses it afterwards.
     */
    public AnimatableInstanceCache<?> useCustomCache()
    {
        if (entityAnimationCache == null)
            entityAnimationCache = new InstancedAnimatableInstanceCache(this);
        return entityAnimationCache;
    }

    public class_2960 getControllerResource()
    {
        return CONTROLLER;
    }

    @Override
    public DragonAnimationDiagnostics.EntityContext captureAnimationDiagnosticContext()
    {
        class_243 motion = method_18798();
        CombatPhase phase = combatPhase();
        return new DragonAnimationDiagnostics.EntityContext(method_5667(), method_5628(), "Red Death",
                method_5477().getString(), -1L,
                currentBaseAnimationRoute() == BaseAnimationRoute.SLEEP ? "sleeping" :
                phase == CombatPhase.WAKE ? "waking" : method_6581() ? "boss-flight" : "boss-ground",
                phase.name(), actionAnimationRoute.name(), method_6581(), method_24828(), method_24828(),
                method_5740(), motion.method_37267(), motion.field_1351);
    }

    /**
     * Replaces the controller named main with a base controller and an action controller, each
     * driven by its own state callback.
     */
    public <T extends BlueAnimatable> void registerControllers(AnimatableManager.ControllerRegistrar<T> pRegistrar)
    {
        pRegistrar.remove("main");
        pRegistrar.add(new RedDeathAnimationController<>(this, "base", 3, this::baseAnimationState));
        pRegistrar.add(new RedDeathAnimationController<>(this, "action", 2, this::actionAnimationState));
    }

    /**
     * Restarts the clip whenever the route differs from the last one seen, including after
     * method_5674 nulls it, and blends over 8 ticks for flight routes and 3 otherwise.
     */
    private PlayState baseAnimationState(AnimationState<RedDeathEntity> pState)
    {
        BaseAnimationRoute route = currentBaseAnimationRoute();
        if (route != lastBaseAnimationRoute) pState.resetCurrentAnimation();
        lastBaseAnimationRoute = route;
        pState.getController().transitionLength(route.isFlight() ? 8 : 3);
        return switch (route)
        {
            case SLEEP -> pState.setAndContinue(SLEEP);
            case IDLE -> pState.setAndContinue(IDLE);
            case FLY_UP -> pState.setAndContinue(FLY_UP);
            case FLY -> pState.setAndContinue(FLY);
        };
    }

    /** Whether the dragon is airborne under its own power. */
    private boolean hasPoweredAirborneState()
    {
        return poweredAirborneState(method_24828(), method_5740(), isEngaged(), isStaffTamed());
    }

    /** Pure predicate behind {@link #hasPoweredAirborneState()}. */
    static boolean poweredAirborneState(boolean pOnGround, boolean pNoGravity, boolean pEngaged, boolean pStaffTamed)
    {
        return !pOnGround && pNoGravity && (pEngaged || pStaffTamed);
    }

    /**
     * Powered flight turns SLEEP or IDLE into FLY, and the synced climbing flag turns FLY into
     * FLY_UP except during BITE and SWOOP; the server sets that flag from RedDeathFlightPose in
     * tickDistantFlapAudio.
     */
    private BaseAnimationRoute currentBaseAnimationRoute()
    {
        BaseAnimationRoute route = baseAnimationRoute(isEngaged(), combatPhase());
        boolean powered = hasPoweredAirborneState();
        if (powered && (route == BaseAnimationRoute.SLEEP || route == BaseAnimationRoute.IDLE)) route = BaseAnimationRoute.FLY;
        if (powered && route == BaseAnimationRoute.FLY && field_6011.method_12789(CLIMBING_POSE) &&
                combatPhase() != CombatPhase.BITE && combatPhase() != CombatPhase.SWOOP)
            return BaseAnimationRoute.FLY_UP;
        return route;
    }

    /** Pure selector of the base route from state and flight kinematics. */
    static BaseAnimationRoute baseAnimationRoute(boolean pEngaged, CombatPhase pPhase, boolean pPoweredAirborne,
                                                 double pVerticalSpeed, double pHorizontalSpeed,
                                                 @Nullable BaseAnimationRoute pPrevious)
    {
        // Same rules as currentBaseAnimationRoute, but RedDeathFlightPose.qualifies is tested
        // directly on the speeds, passing whether the previous route was FLY_UP.
        BaseAnimationRoute route = baseAnimationRoute(pEngaged, pPhase);
        if (pPoweredAirborne && (route == BaseAnimationRoute.SLEEP || route == BaseAnimationRoute.IDLE))
            route = BaseAnimationRoute.FLY;
        if (route == BaseAnimationRoute.FLY && pPoweredAirborne && pPhase != CombatPhase.BITE &&
                pPhase != CombatPhase.SWOOP && RedDeathFlightPose.qualifies(pVerticalSpeed, pHorizontalSpeed,
                pPrevious == BaseAnimationRoute.FLY_UP))
            return BaseAnimationRoute.FLY_UP;
        return route;
    }

    /** Selects the base route from engagement and combat phase alone. */
    static BaseAnimationRoute baseAnimationRoute(boolean pEngaged, CombatPhase pPhase)
    {
        // An engaged DORMANT shows IDLE rather than SLEEP; every phase after WAKE maps to FLY.
        if (pEngaged && pPhase == CombatPhase.DORMANT) return BaseAnimationRoute.IDLE;
        return switch (pPhase)
        {
            case DORMANT -> BaseAnimationRoute.SLEEP;
            case WAKE -> BaseAnimationRoute.IDLE;
            case TAKEOFF, CHASE, ORBIT, FIRE_WINDUP, FIRE_BREATH, ROAR -> BaseAnimationRoute.FLY;
            case SWOOP, BITE -> BaseAnimationRoute.FLY;
            case RECOVER, RETURN, HOME_RETURN, HOME_DESCENT -> BaseAnimationRoute.FLY;
        };
    }

}
