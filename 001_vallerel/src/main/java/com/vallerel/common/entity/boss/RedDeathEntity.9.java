package com.vallerel.common.entity.boss;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnosticSource;
import com.vallerel.common.entity.dragon.DragonAnimationDiagnostics;
import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.internal.BDAResource;
import java.util.HashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1432;
import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3213;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.cache.InstancedAnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

public final class RedDeathEntity extends class_1588 implements BlueEntity, class_1432,
        DragonAnimationDiagnosticSource, DragonNavigationAccess, DragonAwarenessAccess
{
    private final DragonAwareness awareness = new DragonAwareness();
    private static final class_2940<Boolean> ENGAGED = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_13323);
    private static final class_2940<String> HITBOX_BASE = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_13326);
    private static final class_2940<String> HITBOX_PREVIOUS_BASE = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_13326);
    private static final class_2940<Long> HITBOX_BASE_STARTED = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_39965);
    private static final class_2940<Long> HITBOX_PREVIOUS_BASE_STARTED = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_39965);
    private static final class_2940<String> HITBOX_ACTION = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_13326);
    private static final class_2940<String> HITBOX_PREVIOUS_ACTION = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_13326);
    private static final class_2940<Long> HITBOX_ACTION_STARTED = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_39965);
    private static final class_2940<Long> HITBOX_PREVIOUS_ACTION_STARTED = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_39965);
    private RedDeathModelPose.Snapshot cachedHitboxPose;
    private static final class_2940<Boolean> CLIMBING_POSE = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_13323);
    private static final class_2940<Optional<UUID>> STAFF_OWNER = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_13313);
    private static final class_2940<String> STAFF_COMMAND = class_2945.method_12791(RedDeathEntity.class,
            class_2943.field_13326);
    private static final class_2960 CONTROLLER = BDAResource.resource("controller/red_death.controller.json");
    private static final Animation SLEEP = Animation.begin().thenLoop("animation.bda.red_death.sleep");
    private static final Animation IDLE = Animation.begin().thenLoop("animation.bda.red_death.idle");
    private static final Animation FLY_UP = Animation.begin().thenLoop("animation.bda.red_death.fly_up");
    private final class_3213 bossEvent;
    private final Set<UUID> participants = new HashSet<>();
    @Nullable private UUID restoredCombatant;
    private class_2338 arenaCenter;
    private class_2338 beachAnchor;
    private int fireBreathCooldown;
    private int biteCooldown;
    private final RedDeathFlightPose flightPose = new RedDeathFlightPose();
    @Nullable private class_243 lastFlightPosePosition;
    @Nullable private RedDeathModelPose.WorldFrame previousCombatFrame;
    @Nullable private RedDeathModelPose.WorldFrame capturedCombatFrame;
    private int roarCooldown;
    private class_243 fireAimPoint = class_243.field_1353;
    private class_243 fireAimDirection = class_243.field_1353;
    private boolean fireAimLocked;
    private class_243 biteAimPoint = class_243.field_1353;
    private class_243 biteApproachDirection = class_243.field_1353;
    private boolean biteHitConsumed;
    private boolean biteSnapTelegraphed;
    private long lastEligibleCombatantGameTime = -1L;
    private long homeReturnStartedGameTime = -1L;
    @Nullable private BaseAnimationRoute lastBaseAnimationRoute;
    private RedDeathActionAnimationRules.Route actionAnimationRoute = RedDeathActionAnimationRules.Route.NEUTRAL;
    private boolean actionAnimationResetPending;
    private boolean sandboxSpawn;
    private boolean islandReadinessQuarantined;
    private boolean islandReadinessQuarantineSetNoAi;
    private boolean islandReadinessQuarantineSetInvulnerable;
    private boolean islandReadinessQuarantineSetInvisible;
    private boolean islandReadinessQuarantineSuppressedBossEvent;
    private AnimatableInstanceCache<?> entityAnimationCache;

    @Override
    public void method_5749(class_2487 pTag)
    {
        // Restores the boss from saved data. Transient aim, bite, pose and animation state is
        // always reset rather than saved, so a reloaded boss starts every attack and animation
        // fresh.
        super.method_5749(pTag);
        field_6011.method_12778(STAFF_OWNER,
                pTag.method_25928("RedDeathStaffOwner") ? Optional.of(pTag.method_25926("RedDeathStaffOwner")) :
                        Optional.empty());
        // An unparsable or absent command is normalized through DragonCommand.parse, so the synced
        // value is always a serialized name that parse produced.
        field_6011.method_12778(STAFF_COMMAND, DragonCommand.parse(pTag.method_10558("RedDeathStaffCommand"))
                .serializedName());
        sandboxSpawn = pTag.method_10577("RedDeathSandboxSpawn");
        if (pTag.method_10545("RedDeathArenaCenter")) arenaCenter = class_2338.method_10092(pTag.method_10537("RedDeathArenaCenter"));
        if (pTag.method_10545("RedDeathBeachAnchor")) beachAnchor = class_2338.method_10092(pTag.method_10537("RedDeathBeachAnchor"));
        // The set is cleared before reading so a reload never merges with participants left from
        // an earlier load; list entries without an "Id" UUID are skipped.
        participants.clear();
        class_2499 participantList = pTag.method_10554("RedDeathParticipants", 10);
        for (int i = 0; i < participantList.size(); i++)
        {
            class_2487 participant = participantList.method_10602(i);
            if (participant.method_25928("Id")) participants.add(participant.method_25926("Id"));
        }
        boolean engaged = pTag.method_10577("RedDeathEngaged");
        // The combatant is rebuilt only when the boss was engaged and the encounter memory reads
        // back for this dimension and game time; otherwise no combatant or awareness survives the
        // load.
        restoredCombatant = null;
        awareness.clear();
        if (engaged)
        {
            RedDeathEncounterMemory.read(pTag, method_37908().method_27983().method_29177().toString(),
                    method_37908().method_8510()).ifPresent(memory ->
            {
                restoredCombatant = memory.id();
                // The restored encounter is recorded with entity id -1 and a fixed player type,
                // because only the UUID, position and observed tick are saved.
                awareness.memory().encounter(memory.id(), -1, "minecraft:player", memory.position(),
                        memory.observedTick());
            });
        }
        // Cooldowns are clamped at zero so a negative saved value cannot leave an attack ready
        // early forever; a missing key reads as zero.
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
        // Feeding the flight pose a grounded, motionless sample clears any climbing history before
        // the first real tick.
        flightPose.tick(false, 0.0D, 0.0D);
        lastFlightPosePosition = null;
        field_6011.method_12778(CLIMBING_POSE, false);
        lastBaseAnimationRoute = null;
        actionAnimationRoute = RedDeathActionAnimationRules.Route.NEUTRAL;
        actionAnimationResetPending = true;
        // Type 3 is an int tag; when the key is missing the roar delay is drawn fresh instead of
        // defaulting to zero, so an old save does not roar at once.
        roarCooldown = pTag.method_10573("RedDeathRoarCooldown", 3) ?
                Math.max(0, pTag.method_10550("RedDeathRoarCooldown")) : nextRoarDelay();
        // Type 4 is a long tag. When an engaged save lacks the timestamp, the current game time is
        // used so the inactivity timer starts now rather than reading as long elapsed; a dormant
        // boss stores -1.
        lastEligibleCombatantGameTime = pTag.method_10573("RedDeathLastCombatantGameTime", 4) ?
                Math.max(0L, pTag.method_10537("RedDeathLastCombatantGameTime")) :
                engaged ? method_37908().method_8510() : -1L;
        field_6011.method_12778(ENGAGED, engaged);
        bossEvent.method_5413(method_5476());
        bossEvent.method_14091(engaged);
        // A boss engaged with no eligible combatant for 6000 ticks goes home on load even if it
        // was not yet returning when saved.
        boolean returningHome = engaged && (pTag.method_10577("RedDeathReturningHome") ||
                RedDeathBehaviorRules.inactivityElapsed(lastEligibleCombatantGameTime, method_37908()
                        .method_8510(), 6000));
        // The home-return start time is kept only while returning; a missing value falls back to
        // the current game time, and -1 marks no return.
        homeReturnStartedGameTime = returningHome ?
                pTag.method_10573("RedDeathHomeReturnStartedGameTime", 4) ?
                        Math.max(0L, pTag.method_10537("RedDeathHomeReturnStartedGameTime")) :
                        method_37908().method_8510() : -1L;
        // The second argument is the phase's initial tick budget: 26 for a home return, 180 for a
        // chase, 1 for dormant.
        setPhase(engaged ? returningHome ? CombatPhase.HOME_RETURN : CombatPhase.CHASE :
                CombatPhase.DORMANT, engaged ? returningHome ? 26 : 180 : 1);
        if (!engaged) setEncounterYaw(restingYaw());
        // Quarantine is restored after the boss bar was shown for engagement, so it can hide the
        // bar again.
        restoreIslandReadinessQuarantine(pTag);
        // A staff-tamed boss drops combat state and its target after load, whatever the saved
        // phase says.
        if (isStaffTamed())
        {
            clearStaffCombatState();
            method_5971();
        }
        // Both current and previous hitbox routes are set to the restored base route with one
        // start time and no action, so the hitbox sync sees no transition in progress.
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
        // Cached poses and frames are dropped because they describe the pre-load world position.
        cachedHitboxPose = null;
        previousCombatFrame = null;
        capturedCombatFrame = null;
    }

    /**
     * Each quarantine side effect is reapplied only if the quarantine itself set it, so a boss
     * that was already AI-less, invulnerable or invisible for another reason is not marked as
     * quarantine-owned.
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
        // A quarantined boss always loses its bar, target, navigation path and velocity,
        // regardless of the saved flags.
        bossEvent.method_14091(false);
        method_5980(null);
        field_6189.method_6340();
        method_18799(class_243.field_1353);
    }

    public AnimatableInstanceCache<?> useCustomCache()
    {
        // The cache is created lazily on first use and then reused for the entity's life.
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
        // Flight or ground is reported from method_6581; the ground flag is passed twice, filling
        // two context fields with the same value.
        return new DragonAnimationDiagnostics.EntityContext(method_5667(), method_5628(), "Red Death",
                method_5477().getString(), -1L,
                currentBaseAnimationRoute() == BaseAnimationRoute.SLEEP ? "sleeping" :
                phase == CombatPhase.WAKE ? "waking" : method_6581() ? "boss-flight" : "boss-ground",
                phase.name(), actionAnimationRoute.name(), method_6581(), method_24828(), method_24828(),
                method_5740(), motion.method_37267(), motion.field_1351);
    }

    public <T extends BlueAnimatable> void registerControllers(AnimatableManager.ControllerRegistrar<T> pRegistrar)
    {
        // The default "main" controller is replaced by separate base and action controllers so
        // actions layer over the base loop.
        pRegistrar.remove("main");
        pRegistrar.add(new RedDeathAnimationController<>(this, "base", 3, this::baseAnimationState));
        pRegistrar.add(new RedDeathAnimationController<>(this, "action", 2, this::actionAnimationState));
    }

    private PlayState baseAnimationState(AnimationState<RedDeathEntity> pState)
    {
        BaseAnimationRoute route = currentBaseAnimationRoute();
        // The base animation restarts only when the route changes; keeping the same route lets the
        // loop continue.
        if (route != lastBaseAnimationRoute) pState.resetCurrentAnimation();
        lastBaseAnimationRoute = route;
        // Flight routes blend over 8 ticks and ground routes over 3.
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
        // Powered flight needs to be off the ground with gravity disabled and either engaged or
        // staff-tamed; a falling dormant boss is never powered.
        return !pOnGround && pNoGravity && (pEngaged || pStaffTamed);
    }

    private BaseAnimationRoute currentBaseAnimationRoute()
    {
        BaseAnimationRoute route = baseAnimationRoute(isEngaged(), combatPhase());
        boolean powered = hasPoweredAirborneState();
        // While powered in the air, a sleep or idle route is shown as flight so the boss never
        // plays a ground loop mid-air.
        if (powered && (route == BaseAnimationRoute.SLEEP || route == BaseAnimationRoute.IDLE)) route = BaseAnimationRoute.FLY;
        // The live route reads the synced climbing flag, while the pure overload derives climbing
        // from speeds; both exclude bite and swoop so those moves keep the level flight loop.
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
        // An engaged boss still in DORMANT shows idle rather than sleep.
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

    enum BaseAnimationRoute
    {
        SLEEP(false),
        IDLE(false),
        FLY_UP(true),
        FLY(true);

        private final boolean flight;

        BaseAnimationRoute(boolean pFlight)
        {
            flight = pFlight;
        }

        boolean isFlight()
        {
            return flight;
        }
    }

    private PlayState actionAnimationState(AnimationState<RedDeathEntity> pState)
    {
        observeActionAnimationPhase();
        // Stopping on NEUTRAL lets the base loop show through; the NEUTRAL case in the switch
        // below can then never be reached.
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
            case NEUTRAL -> throw new IllegalStateException("A neutral action cannot play");
        });
    }

    private void observeActionAnimationPhase()
    {
        RedDeathActionAnimationRules.Transition transition = RedDeathActionAnimationRules.transition(
                actionAnimationRoute, actionAnimationPhase(combatPhase()));
        actionAnimationRoute = transition.route();
        // The reset request is OR-ed in so a pending reset, such as the one set on load, survives
        // until an animation actually plays.
        actionAnimationResetPending |= transition.resetCurrentAnimation();
    }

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

    enum CombatPhase
    {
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

        private static CombatPhase fromNetwork(byte pValue)
        {
            // The network byte is clamped to the valid ordinal range, so an out-of-range value
            // maps to DORMANT or HOME_DESCENT instead of throwing.
            return values()[class_3532.method_15340(pValue, 0, values().length - 1)];
        }
    }

    private record FlameRay(class_243 origin, class_243 direction, double length)
    {
    }
}
