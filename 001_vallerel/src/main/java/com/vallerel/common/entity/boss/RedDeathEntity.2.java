package com.vallerel.common.entity.boss;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnosticSource;
import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.item.TameStaffItem;

import net.minecraft.class_1259;
import net.minecraft.class_1266;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1315;
import net.minecraft.class_1321;
import net.minecraft.class_1407;
import net.minecraft.class_1408;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3213;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3730;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5425;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.AnimationController;

public final class RedDeathEntity extends class_1588 implements
        BlueEntity,
        class_1432,
        DragonAnimationDiagnosticSource,
        DragonNavigationAccess,
        DragonAwarenessAccess {
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private final DragonAwareness awareness = new DragonAwareness();
    private static final class_2940<Boolean> ENGAGED = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13323);
    private static final class_2940<Byte> COMBAT_PHASE = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13319);
    private static final class_2940<Float> FIRE_YAW = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13320);
    private static final class_2940<Float> FIRE_PITCH = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> FIRE_POSE_TICK = class_2945.method_12791(
            RedDeathEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<String> HITBOX_BASE = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<String> HITBOX_PREVIOUS_BASE = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<Long> HITBOX_BASE_STARTED = class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<Long> HITBOX_PREVIOUS_BASE_STARTED = class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<String> HITBOX_ACTION = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<String> HITBOX_PREVIOUS_ACTION = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private static final class_2940<Long> HITBOX_ACTION_STARTED = class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<Long> HITBOX_PREVIOUS_ACTION_STARTED = class_2945.method_12791(RedDeathEntity.class, class_2943.field_39965);
    private static final class_2940<Boolean> CLIMBING_POSE = class_2945.method_12791(RedDeathEntity.class, class_2943.field_13323);

    private static final class_2940<java.util.Optional<java.util.UUID>> STAFF_OWNER =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13313);
    private static final class_2940<String> STAFF_COMMAND =
            class_2945.method_12791(RedDeathEntity.class, class_2943.field_13326);
    private @org.jetbrains.annotations.Nullable class_243 staffWanderDestination;
    private int staffWanderUntil;

    private final class_3213 bossEvent;
    private final RedDeathFlightMoveControl flightMoveControl;
    private final java.util.Set<java.util.UUID> participants = new java.util.HashSet<>();
    private @org.jetbrains.annotations.Nullable java.util.UUID restoredCombatant;

    private class_2338 arenaCenter;
    private class_2338 beachAnchor;

    private int roarCooldown;

    private class_243 pursuitApproachDirection = class_243.field_1353;
    private int coverEscapeTicks;
    private class_243 fireAimPoint = class_243.field_1353;
    private class_243 fireAimDirection = class_243.field_1353;
    private boolean fireAimLocked;
    private class_243 biteAimPoint = class_243.field_1353;
    private class_243 biteApproachDirection = class_243.field_1353;
    private boolean biteHitConsumed;
    private @org.jetbrains.annotations.Nullable BaseAnimationRoute lastBaseAnimationRoute;
    private RedDeathActionAnimationRules.Route actionAnimationRoute =
            RedDeathActionAnimationRules.Route.NEUTRAL;
    private boolean sandboxSpawn;
    private boolean islandReadinessQuarantined;
    private boolean islandReadinessQuarantineSetNoAi;
    private boolean islandReadinessQuarantineSetInvulnerable;
    private boolean islandReadinessQuarantineSetInvisible;
    private boolean islandReadinessQuarantineSuppressedBossEvent;

    enum BaseAnimationRoute {
        SLEEP(false),
        IDLE(false),
        FLY_UP(true),
        FLY(true);

        private final boolean flight;

        BaseAnimationRoute(boolean pFlight) {
            this.flight = pFlight;
        }

        boolean isFlight() {
            return flight;
        }
    }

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
            // Clamps the synced byte into the enum's range, so an out-of-range value resolves to
            // DORMANT or HOME_DESCENT instead of throwing on the array index.
            return values()[class_3532.method_15340(pValue, 0, values().length - 1)];
        }
    }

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
        // The first roar waits a full random delay instead of firing at spawn.
        this.roarCooldown = nextRoarDelay();
        // 12000 ticks (10 minutes) at 20 ticks per second.
        this.field_6194 = 12_000;
        RedDeathCombatVolume.register(this);
    }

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
        // A sandbox spawn builds its own arena with the spawn block as the beach anchor and the
        // center 300 blocks toward negative X, so the resting yaw faces that way.
        if (RedDeathSpawnRules.isSandboxSpawn(pSpawnType)) {
            sandboxSpawn = true;
            class_2338 localBeachAnchor = method_24515();
            class_2338 localArenaCenter = localBeachAnchor.method_10069(
                    -300,
                    0,
                    0
            );
            configureArena(localArenaCenter, localBeachAnchor);
            // Keeps the sandbox boss from despawning.
            method_5971();
        }
        return spawnGroupData;
    }

    public boolean isSandboxSpawn() {
        return sandboxSpawn;
    }

    public void enterIslandReadinessQuarantine() {
        // Captured once; a repeated call keeps the first snapshot, because by then the boss is
        // already hidden and invulnerable and a fresh capture would record nothing to undo.
        if (!islandReadinessQuarantined) {
            // Each flag records only what this quarantine turned on, so exit restores just those
            // and leaves states that were already set by something else.
            islandReadinessQuarantineSetNoAi = !method_5987();
            islandReadinessQuarantineSetInvulnerable = !method_5655();
            islandReadinessQuarantineSetInvisible = !method_5767();
            // Records whether the boss bar was showing, so exit can bring it back only in that
            // case.
            islandReadinessQuarantineSuppressedBossEvent = bossEvent.method_14093();
            islandReadinessQuarantined = true;
        }
        // Reapplied on every call, including repeats, so the quarantine state holds even if
        // something cleared it in between.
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

    public void exitIslandReadinessQuarantine() {
        // Calling exit without a prior enter does nothing, so no state is touched that quarantine
        // never changed.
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
            // The bar comes back only if the boss is still engaged; a fight that ended during
            // quarantine stays hidden.
            bossEvent.method_14091(isEngaged());
        }
        // All flags are reset so a later quarantine takes a new snapshot.
        islandReadinessQuarantined = false;
        islandReadinessQuarantineSetNoAi = false;
        islandReadinessQuarantineSetInvulnerable = false;
        islandReadinessQuarantineSetInvisible = false;
        islandReadinessQuarantineSuppressedBossEvent = false;
    }

    public boolean isIslandReadinessQuarantined() {
        return islandReadinessQuarantined;
    }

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
     * Changing the command drops any wander goal and current path, so the new order takes effect
     * at once.
     */
    public void setCommand(DragonCommand pCommand) {
        field_6011.method_12778(STAFF_COMMAND, pCommand.serializedName());
        staffWanderDestination = null;
        autonomousNavigation.clear();
        field_6189.method_6340();
    }

    public boolean tameWithStaff(class_3222 pPlayer) {
        // A dead or quarantined boss cannot be tamed, and a boss already owned by someone else
        // refuses a second player.
        if (!method_5805() || isIslandReadinessQuarantined()
                || (getStaffOwnerUUID() != null
                && !getStaffOwnerUUID().equals(pPlayer.method_5667()))) {
            return false;
        }
        // Re-taming by the current owner succeeds without resetting command or combat state.
        if (isStaffTamed()) {
            return true;
        }
        field_6011.method_12778(STAFF_OWNER, java.util.Optional.of(pPlayer.method_5667()));
        // Once tamed, the boss no longer despawns.
        method_5971();
        method_35055();
        // Combat state is cleared after the owner is set, so the target override already rejects
        // any new target while this runs.
        clearStaffCombatState();
        setCommand(DragonCommand.FOLLOW);
        // Entity status 7 is the vanilla tame-success event, which shows hearts on clients.
        method_37908().method_8421(this, (byte) 7);
        return true;
    }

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
        // Marking the bite as consumed stops a pending bite from landing after taming.
        biteHitConsumed = true;
        resetPursuitRouting();
        releaseLineOfSightTickets();
        // A grounded boss goes dormant and an airborne one keeps flying in CHASE so it does not
        // drop.
        setPhase(method_24828() ? CombatPhase.DORMANT : CombatPhase.CHASE, 1);
    }

    @Override
    public class_1269 method_5992(class_1657 pPlayer, class_1268 pHand) {
        // The staff handles its own use first, before the owner's empty-hand command cycling.
        if (pPlayer.method_5998(pHand).method_7909() instanceof TameStaffItem) {
            return pPlayer.method_5998(pHand).method_7920(pPlayer, this, pHand);
        }
        if (isStaffTamed() && getStaffOwnerUUID().equals(pPlayer.method_5667())
                && pPlayer.method_5998(pHand).method_7960()) {
            // Only the server changes the command; the client just reports success so the hand
            // swings.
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

    @Override
    public boolean method_5722(class_1297 pOther) {
        java.util.UUID owner = getStaffOwnerUUID();
        // Everything tied to the owner counts as an ally: the owner, pets they own, and other
        // bosses they have tamed.
        if (owner != null && (owner.equals(pOther.method_5667())
                || pOther instanceof class_1321 tame && owner.equals(tame.method_6139())
                || pOther instanceof RedDeathEntity boss && owner.equals(boss.getStaffOwnerUUID()))) return true;
        class_1657 player = owner == null ? null : method_37908().method_18470(owner);
        // Falls back to the owner's own team, then to the default team check.
        return player != null && player.method_5722(pOther) || super.method_5722(pOther);
    }

    @Override
    public boolean method_18395(class_1309 pTarget) {
        return !isStaffTamed() && super.method_18395(pTarget);
    }

    @Override
    public void method_5980(@org.jetbrains.annotations.Nullable class_1309 pTarget) {
        // A tamed boss never keeps a combat target, whoever asks for one.
        super.method_5980(isStaffTamed() ? null : pTarget);
    }

    private void tickStaffCompanion(class_3218 pLevel) {
        method_5980(null);
        bossEvent.method_14091(false);
        class_1657 owner = pLevel.method_18470(getStaffOwnerUUID());
        class_243 destination = null;
        // Following starts only between 40 and 256 blocks away (1600 and 65536 squared); nearer it
        // hovers, and farther it waits.
        if (getCommand() == DragonCommand.FOLLOW && owner != null && owner.method_5805()
                && method_5858(owner) <= 65_536.0D && method_5858(owner) > 1_600.0D) {
            class_243 away = method_19538().method_1020(owner.method_19538()).method_18805(1.0D, 0.0D, 1.0D).method_1029();
            // Aims 24 blocks out from the owner along the horizontal line from owner to boss and
            // 24 blocks up, so it circles above instead of landing on the owner.
            destination = owner.method_19538().method_1019(away.method_1021(24.0D)).method_1031(0.0D, 24.0D, 0.0D);
        } else if (getCommand() == DragonCommand.WANDER) {
            // A new wander point is picked once the old one is missing or expired, which happens
            // every 240 ticks (12 seconds).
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

    @Override
    public void method_5674(class_2940<?> pKey) {
        super.method_5674(pKey);
        if (pKey == ENGAGED || pKey == COMBAT_PHASE || pKey == CLIMBING_POSE) {
            BaseAnimationRoute nextBase = currentBaseAnimationRoute();
            // The cached route is cleared on a change so the next animation pass picks the new
            // base route.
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
            // In the first ticks the action controller is always reset, so a client that joins
            // mid-fight starts from the synced phase.
            if (method_37908().field_9236 && (field_6012 <= 1 || previousAction != actionAnimationRoute)) {
                resetClientAnimationController("action");
            }
        }
    }

    private void resetClientAnimationController(String pName) {
        AnimatableManager<?> manager = getAnimatableInstanceCache().getManagerForId(method_5628());
        // The snapshot cache is cleared before the reset so the controller does not replay a stale
        // pose.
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

    protected float method_6031(float pYaw, float pAnimationStep) {
        // The body always follows the head yaw, so the boss does not turn its body and head
        // separately.
        this.field_6283 = method_36454();
        this.field_6241 = class_3532.method_20306(
                this.field_6241,
                this.field_6283,
                method_5986()
        );
        return pAnimationStep;
    }

    public void configureArena(class_2338 pArenaCenter, class_2338 pBeachAnchor) {
        arenaCenter = pArenaCenter.method_10062();
        beachAnchor = pBeachAnchor.method_10062();
        if (!isEngaged()) {
            setEncounterYaw(restingYaw());
        }
    }

    public static float restingYaw(class_2338 pArenaCenter, class_2338 pBeachAnchor) {
        // Yaw points from the arena center out toward the beach anchor.
        double outwardX = pBeachAnchor.method_10263() - pArenaCenter.method_10263();
        double outwardZ = pBeachAnchor.method_10260() - pArenaCenter.method_10260();
        // When the two points coincide, with no outward direction, it returns the default -90.
        if (outwardX * outwardX + outwardZ * outwardZ < 1.0E-7D) {
            return -90.0F;
        }
        // The constant converts radians to degrees, 180/π. For example, with the anchor at +X of
        // the center, atan2(-1, 0) gives -90 degrees.
        return (float) (class_3532.method_15349(-outwardX, outwardZ) * 57.2957763671875D);
    }

    public float restingYaw() {
        // -90 is used until an arena has been configured.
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

    static boolean visibleAtDistance(double pSquaredDistance, double pViewScale) {
        // Bad or non-positive inputs mean the boss is not rendered rather than risking NaN
        // comparisons.
        if (!Double.isFinite(pSquaredDistance) || pSquaredDistance < 0.0D
                || !Double.isFinite(pViewScale) || pViewScale <= 0.0D) return false;
        // The render radius is 1024 blocks times the view scale, compared squared. At scale 1,
        // anything within 1024 blocks is drawn.
        double radius = 1_024.0D * pViewScale;
        return pSquaredDistance < radius * radius;
    }

    @org.jetbrains.annotations.Nullable class_243 flightFacingPoint() {
        // Only an engaged boss with a live target picks a facing point; null keeps the current heading.
        if (!isEngaged()) return null;
        // While escaping cover, the current heading is held.
        if (coverEscapeTicks > 0) return null;
        class_1309 target = method_5968();
        if (target == null || !target.method_5805()) return null;
        if (!(method_37908() instanceof class_3218 serverLevel)
                || !canSeeCombatant(serverLevel, target)) {
            // A target the boss cannot see is faced at its last remembered position, raised 1.5
            // blocks; with no memory the heading is held.
            return awareness.knownPosition(target, method_37908().method_8510())
                    .map(p -> p.method_1031(0.0D, 1.5D, 0.0D)).orElse(null);
        }
        CombatPhase phase = combatPhase();
        // While breathing fire, the boss faces 128 blocks along the locked aim direction instead
        // of at the target.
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
        // With no committed direction it faces the target's eye position directly.
        return target.method_33571();
    }

}
