package com.vallerel.common.entity.boss;
import com.vallerel.common.diagnostics.DragonExecutionTrace;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnosticSource;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonSenseProfile;
import com.vallerel.common.entity.projectile.RedDeathLavaProjectile;
import com.vallerel.common.server.boss.RedDeathEncounterService;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_5134;

import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public final class RedDeathEntity extends class_1588 implements BlueEntity, class_1432, DragonAnimationDiagnosticSource, DragonNavigationAccess, DragonAwarenessAccess {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);

    private final DragonAwareness awareness = new DragonAwareness();

    private static final class_2940<Byte> COMBAT_PHASE = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13319);
    private final class_3213 bossEvent;
    private final Set<UUID> participants = new HashSet<>();
    private class_2338 arenaCenter;
    private class_2338 beachAnchor;

    private int phaseTicks;
    private int phaseAge;
    private int fireBreathCooldown;
    private int biteCooldown;
    private RedDeathLavaProjectile.Breath dragonBreath = new RedDeathLavaProjectile.Breath();
    private int roarCooldown;

    private final RedDeathThreatTracker playerThreat = new RedDeathThreatTracker();
    private long nextPlayerSelectionTick;
    private double orbitAngle;
    private double orbitAltitudeOffset;
    private int coverEscapeTicks;
    private double coverEscapeCeiling;
    private boolean craterEgressActive;
    private class_243 craterEgressDirection = class_243.field_1353;
    private double craterEgressClearanceY;
    private long lastEligibleCombatantGameTime = -1L;
    private long homeReturnStartedGameTime = -1L;

    private long lastHitboxDamageTick = Long.MIN_VALUE;
    @Nullable private class_1282 lastHitboxDamageSource;
    @Nullable private class_1297 lastHitboxDirectEntity;
    @Nullable private class_1297 lastHitboxCausingEntity;

    private final RedDeathRoarClock roarClock = new RedDeathRoarClock();

    /** Sandbox spawns are not reported to the encounter service on defeat. */
    private boolean sandboxSpawn;

    /** While set, the boss takes no damage, does not move and cannot be picked or pushed. */
    private boolean islandReadinessQuarantined;

    private boolean islandReadinessQuarantineSetNoAi;
    private boolean islandReadinessQuarantineSetInvulnerable;
    private boolean islandReadinessQuarantineSetInvisible;
    private boolean islandReadinessQuarantineSuppressedBossEvent;

    /** Combat phases, synced to clients as their ordinal byte. */
    enum CombatPhase {
        DORMANT, WAKE, TAKEOFF, CHASE, ORBIT, FIRE_WINDUP, FIRE_BREATH, ROAR, SWOOP, BITE, RECOVER, RETURN, HOME_RETURN, HOME_DESCENT;

        /**
         * Clamps the synced byte into the enum range, so a byte outside 0..13 maps to DORMANT or
         * HOME_DESCENT instead of throwing on the array index.
         */
        private static CombatPhase fromNetwork(byte value) {
            return values()[class_3532.method_15340(value, 0, values().length - 1)];
        }
    }

    /** Clamps velocity to the arena radius and the allowed flight altitude. */
    class_243 constrainRootVelocity(class_243 proposed) {
        // Tamed flight skips the arena radius and floor checks; only a ceiling 24 blocks below the
        // world top is kept, and upward speed is cut so the next position lands on it.
        if (isStaffTamed()) {
            double y = proposed.field_1351;
            if (method_23318() + y > method_37908().method_31600() - 24.0) {
                // Min with 0 keeps any descent intact but turns a climb past the ceiling into a
                // stop, e.g. at 10 below the ceiling a requested rise of 15 becomes 10.
                y = Math.min(0.0, method_37908().method_31600() - 24.0 - method_23318());
            }
            return new class_243(proposed.field_1352, y, proposed.field_1350);
        }
        class_2338 center = arenaCenter();
        class_243 centroid = new class_243(center.method_10263() + 0.5, 0.0, center.method_10260() + 0.5);
        // Outward radial speed is removed beyond 300 blocks from the arena centre's column; the
        // centroid's Y of 0 keeps the test horizontal.
        class_243 limited = RedDeathCombatRules.stripOutwardRadialVelocity(method_19538(), proposed, centroid, 300.0);
        double y = limited.field_1351;
        double minY = method_37908().method_31607() + 8.0;
        double maxY = motionCeiling();
        class_1309 target = method_5968();
        // Already at or past a limit, motion further out of range is zeroed; the next two lines
        // trim motion so one step never overshoots either limit.
        if (method_23318() >= maxY && y > 0.0 || method_23318() <= minY && y < 0.0) y = 0.0;
        if (method_23318() < maxY && y > 0.0) y = Math.min(y, maxY - method_23318());
        if (method_23318() > minY && y < 0.0) y = Math.max(y, minY - method_23318());
        // Well above the ceiling during a fight, force a descent toward the target.
        if (isEngaged() && target != null && target.method_5805() && method_23318() > maxY + 8.0) {
            // At most -1.25 per tick, so the boss keeps sinking even when the clamps above would
            // have left it hovering.
            y = Math.min(y, -1.25);
        }
        class_243 finite = new class_243(limited.field_1352, y, limited.field_1350);
        // Crater egress gets a last constraint after the altitude clamps, so it can override them
        // while active.
        return craterEgressActive ? RedDeathCombatRules.constrainCraterEgressVelocity(method_19538(), finite,
                craterEgressDirection, craterEgressClearanceY, 3.0) : finite;
    }

    private double motionCeiling() {
        // The max keeps the ceiling at least 16 above the world bottom even in very short worlds
        // where top minus 24 would fall below it.
        double ceiling = Math.max(method_37908().method_31607() + 16.0, method_37908().method_31600() - 24.0);
        class_1309 target = method_5968();
        if (isEngaged() && target != null && target.method_5805()) {
            class_243 known = awareness.knownPosition(target, method_37908().method_8510()).orElse(null);
            // In a fight the ceiling follows the target's remembered height, 57.5 above it (1.5 +
            // 56), so the boss cannot climb out of reach; without a remembered position the world
            // ceiling stands.
            if (known != null) ceiling = Math.min(ceiling, known.field_1351 + 1.5 + 56.0);
        }
        // Cover escape and crater egress may raise the ceiling above the target-based cap, since
        // both need to climb clear.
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

    private class_243 localReturnPoint(class_3218 level) {
        class_2338 center = arenaCenter();
        double cx = center.method_10263() + 0.5;
        double cz = center.method_10260() + 0.5;
        // Keeps the boss's current bearing from the centre, so the return point is the nearest
        // spot on the 285-block ring rather than a fixed one.
        double radialAngle = Math.atan2(method_23321() - cz, method_23317() - cx);
        return new class_243(cx + Math.cos(radialAngle) * 285.0, Math.min(orbitAltitude(level), motionCeiling()),
                cz + Math.sin(radialAngle) * 285.0);
    }

    private double horizontalDistanceToArenaCenter() {
        class_2338 center = arenaCenter();
        return Math.hypot(method_23317() - (center.method_10263() + 0.5), method_23321() - (center.method_10260() + 0.5));
    }

    private double distanceToOrbitPointSqr(class_3218 level) { return method_5707(orbitPoint(level)); }

    private class_243 orbitPoint(class_3218 level) {
        class_2338 center = arenaCenter();
        double x = center.method_10263() + 0.5 + Math.cos(orbitAngle) * 285.0;
        double z = center.method_10260() + 0.5 + Math.sin(orbitAngle) * 285.0;
        return new class_243(x, orbitAltitude(level) + orbitAltitudeOffset, z);
    }

    private double orbitAltitude(class_3218 level) {
        // 145 above the rest position, but never above the world flight limit.
        return Math.min(restPosition().field_1351 + 145.0, maximumFlightAltitude(level));
    }

    private double overflightAltitude(class_3218 level) {
        return Math.min(arenaCenter().method_10264() + 200.0, maximumFlightAltitude(level));
    }

    private double maximumFlightAltitude(class_3218 level) {
        return Math.max(level.method_31607() + 16.0, level.method_31600() - 24.0);
    }

    private void flyTo(double x, double y, double z, double speed) {
        DragonAutonomousNavigation.SteeringTarget steering = autonomousNavigation.steer(
                autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR,
                DragonNavigationSnapshot.Phase.CRUISE, new class_243(x, y, z), 8.0);
        // A rejected steering request leaves the move control untouched this tick.
        if (!steering.accepted()) return;
        autonomousNavigation.recordSteering(steering, new DragonExecutionTrace.Limits(speed
                * method_45325(class_5134.field_23720), 0.0, 18.0, 0.0, 0.0));
        // Zero speed scale means brake in place: the move target is set to the current position at
        // speed 0 and velocity is replaced by the braking vector.
        if (steering.speedScale() == 0.0) {
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            method_18799(autonomousNavigation.brakingVelocity(false));
            return;
        }
        ((RedDeathFlightMoveControl) method_5962()).setFlightTarget(steering.point(), speed * steering.speedScale(),
                steering.terminal());
    }

    private boolean countDownPhase() {
        phaseTicks -= 1;
        // True on the tick the count reaches zero; setPhase never stores less than 1, so a fresh
        // phase lasts at least one tick.
        return phaseTicks <= 0;
    }

    private CombatPhase combatPhase() {
        return CombatPhase.fromNetwork((Byte) field_6011.method_12789(COMBAT_PHASE));
    }

    private boolean isFirePhase(CombatPhase phase) {
        return phase == CombatPhase.FIRE_WINDUP || phase == CombatPhase.FIRE_BREATH;
    }

    private void setPhase(CombatPhase phase, int ticks) {
        // Each fire breath starts with a fresh Breath so no state carries over from the previous
        // one.
        if (phase == CombatPhase.FIRE_BREATH) {
            dragonBreath = new RedDeathLavaProjectile.Breath();
        }
        if (phase == CombatPhase.WAKE || phase == CombatPhase.ROAR) roarClock.begin();
        // Written through the synced data so clients see the phase; combatPhase reads it back from
        // the same entry.
        field_6011.method_12778(COMBAT_PHASE, (byte) phase.ordinal());
        phaseTicks = Math.max(1, ticks);
        phaseAge = 0;
    }

    @Override public boolean method_5643(class_1282 source, float amount) {
        // Order matters: volume, tamed-owner and quarantine checks reject before the duplicate
        // check, so rejected hits never count as remembered damage.
        if (!RedDeathCombatVolume.admitsDamage(this, source)) return false;
        if (isStaffTamed() && source.method_5529() != null && method_5722(source.method_5529())) return false;
        if (islandReadinessQuarantined) return false;
        // Only positive server-side damage is deduplicated, so the same hit landing on several
        // hitbox parts in one tick counts once.
        if (!method_37908().field_9236 && amount > 0.0F && isDuplicateDamage(source)) return false;
        class_1297 attacker = source.method_5529();
        float before = method_6032();
        boolean damaged = super.method_5643(source, amount);
        // Remembered only after vanilla accepted the hit, so a rejected hit cannot block a real
        // one later that tick.
        if (damaged && !method_37908().field_9236 && amount > 0.0F) rememberAcceptedDamage(source);
        if (!damaged || !method_5805() || method_37908().field_9236 || !(amount > 0.0F)) return damaged;
        // A mounted player is credited through the entity they ride.
        class_3222 player = attacker instanceof class_3222 direct ? direct
                : attacker != null && attacker.method_31483() instanceof class_3222 rider ? rider : null;
        if (isEligibleCombatant(player)) {
            // Threat uses the health actually lost, clamped at 0, not the requested amount;
            // resetting the selection tick makes target choice rerun at once.
            playerThreat.recordDamage(player.method_5667(), Math.max(0.0F, before - method_6032()), method_37908().method_8510());
            nextPlayerSelectionTick = 0L;
        }

        // Start the encounter, or turn a homeward boss back on a nearby eligible attacker.
        if (!isEngaged()) beginEncounter(isEligibleCombatant(player) ? player : null);
        else if (player != null && isEligibleCombatant(player)
                && isInsidePlayerRadius(player.method_23317(), player.method_23321(), 400.0)
                && isReturningHome()) {
            participants.add(player.method_5667());
            method_5980(player);
            lastEligibleCombatantGameTime = method_37908().method_8510();
            beginChase();
        }
        return true;
    }

    boolean hurtFromHitbox(class_1282 source, float amount) { return method_5643(source, amount); }

    private boolean isDuplicateDamage(class_1282 source) {
        class_1297 direct = source.method_5526();
        class_1297 causing = source.method_5529();
        // A duplicate is the same tick and either the very same source object, or the same direct
        // and causing entities with an equal damage type.
        return method_37908().method_8510() == lastHitboxDamageTick && (source == lastHitboxDamageSource
                || direct == lastHitboxDirectEntity && causing == lastHitboxCausingEntity
                && lastHitboxDamageSource != null && source.method_48793().equals(lastHitboxDamageSource.method_48793()));
    }

    private void rememberAcceptedDamage(class_1282 source) {
        lastHitboxDamageTick = method_37908().method_8510();
        lastHitboxDamageSource = source;
        lastHitboxDirectEntity = source.method_5526();
        lastHitboxCausingEntity = source.method_5529();
    }

    @Override public void method_6078(class_1282 source) {
        // Captured before super, which sets the dead flag; the death handling below then runs only
        // once per entity.
        boolean firstDeath = !field_6272;
        class_3222 killer = source.method_5529() instanceof class_3222 player ? player : null;
        super.method_6078(source);
        if (!firstDeath || !field_6272) return;
        releaseLineOfSightTickets();
        releaseRenderTickTicket();
        if (killer != null) participants.add(killer.method_5667());
        // Computed after the killer is added to participants, so the killer is always a recipient.
        Set<UUID> defeatedParticipants = victoryRecipientIds(levelOrNull(), killer);
        // Sandbox spawns, and any non-server level, skip reporting the defeat.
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
        if (level == null) return recipients;
        // Online, non-spectator participants are re-added here, though all participants are
        // already in the set from the copy above.
        for (UUID participant : participants) {
            class_3222 player = level.method_8503().method_3760().method_14602(participant);
            if (player != null && !player.method_7325()) recipients.add(player.method_5667());
        }
        for (class_3222 player : level.method_18456()) {
            // Any non-spectator within 400 blocks horizontally counts, even one who never hit the
            // boss.
            if (!player.method_7325() && isInsidePlayerRadius(player.method_23317(), player.method_23321(), 400.0)) {
                recipients.add(player.method_5667());
            }
        }
        return recipients;
    }

    @Nullable private class_3218 levelOrNull() {
        return method_37908() instanceof class_3218 serverLevel ? serverLevel : null;
    }

    protected int method_6110() {
        // 12000 experience on death, also dropped directly when the experience drop rule is on.
        return 12000;
    }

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

    @Override public void method_5650(class_1297.class_5529 reason) {
        // Hitbox parts and tickets are released before vanilla removal so none outlive the entity.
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

    @Override public boolean method_5810() {
        // Only engaged, non-quarantined bosses can be targeted or collided with as vanilla allows.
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
        if (islandReadinessQuarantined) {
            // Zero velocity each tick keeps a quarantined boss from drifting.
            method_18799(class_243.field_1353);
            return;
        }
        // Outside engaged or tamed flight, vanilla travel handles movement.
        if ((!isEngaged() && !isStaffTamed()) || !method_5740() || !method_5787()) {
            super.method_6091(travelVector);
            return;
        }
        // Non-finite velocity becomes zero so a NaN or infinity never reaches the move call.
        class_243 requestedTravelVector = finiteFlightMotion(method_18798());
        if (method_5805() && !method_31481() && isEngaged() && method_37908() instanceof class_3218 level
                && !prepareFlightChunkCrossing(level, requestedTravelVector)) {
            // Hold still for this tick while the crossing is not ready.
            method_18799(class_243.field_1353);
            // Marked as moved even while held so animation state still updates.
            method_29242(true);
            return;
        }

        class_243 start = method_19538();
        // Move by the current velocity and keep only the finite displacement actually made.
        method_5784(class_1313.field_6308, requestedTravelVector);
        // Uses the displacement actually achieved after collisions, not the requested one, as the
        // next velocity.
        class_243 resolved = finiteFlightMotion(method_19538().method_1020(start));
        // Apply the arena and altitude limits to the resolved motion.
        method_18799(constrainRootVelocity(resolved));
        method_29242(true);
    }

    private static class_243 finiteFlightMotion(class_243 motion) {
        return !Double.isFinite(motion.field_1352) || !Double.isFinite(motion.field_1351)
                || !Double.isFinite(motion.field_1350) ? class_243.field_1353 : motion;
    }

    protected void method_5623(double fallDistance, boolean onGround, class_2680 state, class_2338 position) {
    }

    @Override public void method_5837(class_3222 player) {
        // Send an idle encounter home before this player starts tracking the boss.
        if (isEngaged() && RedDeathBehaviorRules.inactivityElapsed(lastEligibleCombatantGameTime,
                method_37908().method_8510(), 6000) && !isReturningHome()) {
            beginHomeReturn();
        }
        super.method_5837(player);
        // Players are added to the boss bar only as they start tracking, and removed when they
        // stop.
        bossEvent.method_14088(player);
        refreshRenderTickTicket();
    }

    @Override public void method_5742(class_3222 player) {
        super.method_5742(player);
        bossEvent.method_14089(player);
        refreshRenderTickTicket();
    }

    @Override public void method_5665(@Nullable class_2561 name) {
        super.method_5665(name);
        bossEvent.method_5413(method_5476());
    }

    // No vanilla ambient, hurt, death or step sounds.
    @Nullable protected class_3414 method_5994() { return null; }
    @Nullable protected class_3414 method_6011(class_1282 source) { return null; }
    @Nullable protected class_3414 method_6002() { return null; }
    protected void method_5712(class_2338 pos, class_2680 state) {}

    @Override public void method_5652(class_2487 tag) {
        super.method_5652(tag);
        // A missing owner writes no key, which is what an untamed boss has.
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
        if (isEngaged() && target != null) {
            // Only the target's remembered location is saved, tagged with the dimension id, and
            // only while engaged with a target within memory time.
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
        // Positions are saved as packed longs; a null centre or anchor writes no key.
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

}
