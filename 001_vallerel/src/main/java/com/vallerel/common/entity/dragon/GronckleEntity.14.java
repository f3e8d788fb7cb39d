package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.server.dragon.DragonProfileServerService;
import java.util.UUID;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1321;
import net.minecraft.class_1432;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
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

public final class GronckleEntity extends class_1321
        implements BlueEntity, class_1432, class_1603, DragonThreat, DragonProfileHost, DragonLifeStageHost,
        HatchableDragon, MountedDragonHost, DragonAnimationDiagnosticSource, DragonBreathSource,
        BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
    private final DragonBolaRecovery bolaRecovery = new DragonBolaRecovery();
    private static final class_2940<Byte> REST =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<Byte> RIVAL_ATTENTION =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13319);
    private static final class_2940<Integer> ACTION_SEQUENCE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> AI_FLYING =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> MOUNTED_LANDING_ACTIVE =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA_MAXIMUM =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> APPEARANCE_IDENTITY_HASH =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> BOLA_RESTRAINED =
            class_2945.method_12791(GronckleEntity.class, class_2943.field_13323);

    @Override
    public void method_5749(class_2487 tag) {
        super.method_5749(tag);
        bolaRecovery.load(tag);
        int loadedAge = method_5618();
        float loadedHealth = method_6032();
        DragonLifeStage lifeStage = DragonLifeStage.parse(
                tag.method_10573("DragonLifeStage", 8)
                        ? tag.method_10558("DragonLifeStage")
                        : null,
                method_6109());
        restoreDragonLifeStage(lifeStage,
                tag.method_10573("DragonLifeStageTicks", 3)
                        ? tag.method_10550("DragonLifeStageTicks")
                        : 0,
                loadedAge,
                loadedHealth);
        restoreHatchAppearanceSeed(
                tag.method_10573("DragonHatchAppearanceSeed", 4),
                tag.method_10537("DragonHatchAppearanceSeed"));
        int originalAppearanceIdentity = profileAppearanceIdentityHash();
        field_6011.method_12778(APPEARANCE_IDENTITY_HASH,
                GronckleAppearanceRules.appearanceIdentity(originalAppearanceIdentity,
                        GronckleAppearanceRules.readVariant(tag, originalAppearanceIdentity)));
        setSuspicion(tag.method_10583("GronckleSuspicion"));
        setTrust(tag.method_10583("GronckleTrust"));
        currentTamer = tag.method_25928("GronckleTamer") ? tag.method_25926("GronckleTamer") : null;
        naturalTaming.load(tag);
        // Limits the interruption countdown to 0..100 ticks, whatever value was stored.
        naturalCombatInterruptionTicks = Math.clamp(
                tag.method_10550("NaturalTamingInterruptionTicks"), 0, 100);
        class_2487 anchor = tag.method_10562("NaturalTamingFoodAnchor");
        class_243 offeringAnchor = new class_243(anchor.method_10574("X"), anchor.method_10574("Y"),
                anchor.method_10574("Z"));
        // The anchor is synced only when all three coordinates are finite, so NaN or infinite
        // values from a damaged tag never reach the offering logic.
        if (Double.isFinite(offeringAnchor.field_1352) && Double.isFinite(offeringAnchor.field_1351)
                && Double.isFinite(offeringAnchor.field_1350)) {
            syncTamingOfferingAnchor(offeringAnchor);
        }
        // Legacy taming data is migrated only when a tamer was saved, and after naturalTaming.load
        // so that migration sees the loaded progress.
        if (currentTamer != null) {
            naturalTaming.migrateLegacy(tag, getTrust(), naturalTamingSpecies());
        }
        ignoredCanceledFeedOffering = tag.method_25928("GronckleIgnoredCanceledOffering")
                ? tag.method_25926("GronckleIgnoredCanceledOffering")
                : null;
        // When the key is absent, the retry delay starts at its full 40 ticks. A stored value is
        // limited to 0..40.
        canceledOfferingRetryTicks = tag.method_10573("GronckleCanceledOfferingRetry", 3)
                ? class_3532.method_15340(tag.method_10550("GronckleCanceledOfferingRetry"), 0, 40)
                : 40;
        canceledOfferingItemCount = tag.method_10550("GronckleCanceledOfferingCount");
        feedCooldownTicks = tag.method_10573("GronckleFeedCooldown", 3)
                ? Math.max(0, tag.method_10550("GronckleFeedCooldown"))
                : 0;
        tamingSessionTicks = tag.method_10573("GronckleTamingSession", 3)
                ? Math.max(0, tag.method_10550("GronckleTamingSession"))
                : 0;
        if (currentTamer != null) {
            // A saved tamer means a taming session was in progress, so the session timer is forced
            // to 1200 and any stored value is overridden.
            tamingSessionTicks = 1200;
        }
        setSaddled(tag.method_10577("GronckleSaddled"));
        int persistedFlightStaminaMaximum = tag.method_10573("GronckleFlightStaminaMaximum", 3)
                ? tag.method_10550("GronckleFlightStaminaMaximum")
                : 160;
        // A zero or negative saved maximum would break that rescaling, so it falls back to the
        // species maximum.
        if (persistedFlightStaminaMaximum <= 0) {
            persistedFlightStaminaMaximum = GronckleMountedFlightRules.MAXIMUM_STAMINA;
        }
        int persistedFlightStamina = tag.method_10573("GronckleFlightStamina", 3)
                ? tag.method_10550("GronckleFlightStamina")
                : persistedFlightStaminaMaximum;
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA,
                MountedFlightEnergyRules.staminaOnLoad(persistedFlightStamina, persistedFlightStaminaMaximum,
                        GronckleMountedFlightRules.MAXIMUM_STAMINA));
        // The synced maximum is always reset to the current species constant. The persisted
        // maximum is used only to rescale the stored stamina in staminaOnLoad.
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA_MAXIMUM,
                GronckleMountedFlightRules.MAXIMUM_STAMINA);
        // The boost recharge delay is limited to 0..36 ticks. An absent key means no delay.
        mountedBoostRechargeDelayTicks = tag.method_10573("GronckleBoostRechargeDelay", 3)
                ? class_3532.method_15340(tag.method_10550("GronckleBoostRechargeDelay"), 0, 36)
                : 0;
        // The transient offering and flight resets run after every persisted field has been read,
        // because they overwrite phase, action, flight and movement state that the earlier steps
        // may have set.
        cancelTransientOfferingAfterLoad();
        resetTransientFlightStateAfterLoad();
        setCommand(DragonCommand.parse(tag.method_10558("GronckleCommand")));
        // Restraint is derived from server-side targeting state and pushed into synced data.
        // Clients receive it through sync instead of computing it.
        if (!method_37908().field_9236) {
            field_6011.method_12778(BOLA_RESTRAINED, BdaDragonTargeting.isBolaRestrained(this));
        }
    }
    private void cancelTransientOfferingAfterLoad() {
        // The resolution decides the offering phase after reload, and whether food taken before
        // the save still counts as consumed. Every other pending reference is dropped.
        GronckleRules.OfferingReloadResolution resolution = GronckleRules.cancelOfferingOnLoad(
                getOfferingPhase(), pendingFeedConsumed);
        pendingFeedPlayer = null;
        pendingFeedOffering = null;
        pendingFeedConsumed = resolution.pendingConsumed();
        pendingFeedOrigin = null;
        mealInteractionPosition = null;
        mealInteractionPlayer = null;
        pendingBondPlayer = null;
        clearTamingInvitation();
        retireNaturalTamingInteractionPresentation();
        feedApproachTicks = 0;
        // Same budget the field is initialized with, so a reloaded approach starts over with its
        // full 200 ticks.
        feedApproachBudgetTicks = 200;
        setOfferingPhase(resolution.phase());
        actionTicks = 0;
        setAction(Action.NONE);
        restoreDefaultMovement();
    }
    private void resetTransientFlightStateAfterLoad() {
        blockedCombatTarget = null;
        blockedCombatTargetTicks = 0;
        emergencyWaterEscapeActive = false;
        autonomousFlightProgress.reset();
        autonomousProgressTarget = class_243.field_1353;
        field_6011.method_12778(AI_FLYING, false);
        setMountedFlightActive(false);
        setFlightPhase(GronckleFlightRules.FlightPhase.GROUNDED);
        mountedBoostInputCooldownTicks = 0;
        mountedBarrelRollCooldownTicks = 0;
        mountedBarrelRollProgressO = 0.0F;
        resetMountedFlightPhysics(method_18798());
        invalidateMountedFlightAnimationPresentation();
        method_5875(false);
        method_6100(false);
        method_5728(false);
        // Recovery is deferred to a later tick and never armed client-side.
        pendingUnsupportedReloadRecovery = !method_37908().field_9236;
    }

    /**
     * Runs once after a reload, on the first tick it is called, to settle a dragon that was saved
     * mid-air. The flag is only armed on the server side, in resetTransientFlightStateAfterLoad.
     */
    private void recoverUnsupportedAirborneStateAfterLoad() {
        if (!pendingUnsupportedReloadRecovery) {
            return;
        }
        if (method_5805()
                && !method_31481()
                && !hasAutonomousLandingSupport()
                && !method_5816()
                && !method_5771()) {
            if (method_5782()) {
                class_1297 passenger = method_31483();
                // Mounted flight resumes only when the sole passenger is a player riding this
                // entity, that player may ride it as owner, and the life stage allows mounted
                // flight. Any other rider setup loses its authorization.
                if (method_5685().size() == 1
                        && passenger instanceof class_1657 rider
                        && rider.method_5854() == this
                        && canOwnerRide(rider)
                        && DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())) {
                    pendingUnsupportedReloadRecovery = false;
                    field_6011.method_12778(AI_FLYING, false);
                    setMountedFlightActive(true);
                    field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
                    field_6011.method_12778(MOUNTED_LANDING_ACTIVE, false);
                    setFlightPhase(GronckleFlightRules.FlightPhase.CRUISE);
                    method_5875(true);
                    // Clears the fall distance built up before the save, so resuming cruise does
                    // not later count it as a fall.
                    field_6017 = 0.0F;
                    return;
                }
                revokeMountedAuthorization(true);
                // If revoking did not remove every passenger, the flag stays armed and recovery is
                // tried again on a later call, rather than descending with riders still on board.
                if (method_5782()) {
                    return;
                }
                pendingUnsupportedReloadRecovery = false;
                beginControlledDescent();
                return;
            }
            pendingUnsupportedReloadRecovery = false;
            beginControlledDescent();
            return;
        }
        // Alive, grounded, swimming or in-lava dragons need no recovery, so the flag is just
        // cleared.
        pendingUnsupportedReloadRecovery = false;
    }
    @Override
    public void method_6078(class_1282 source) {
        // Death side effects run only on the transition into the dead state, so a repeated call
        // does not revoke mounts or release the inventory twice.
        boolean wasDead = field_6272;
        super.method_6078(source);
        if (!wasDead && field_6272) {
            if (!method_37908().field_9236) {
                // Revoking the mount happens on the server only. Releasing the inventory needs a
                // server level.
                revokeMountedAuthorization(true);
            }
            if (method_37908() instanceof class_3218 serverLevel) {
                DragonProfileServerService.releaseInventoryOnDeath(serverLevel, this);
            }
        }
    }
    private enum Action { NONE, BITE, EAT, FIRE, BONDING }

    private static final class_2960 CONTROLLER = BDAResource.resource("controller/gronckle.controller.json");
    private static final Animation IDLE = loop("idle");
    private static final Animation ALERT_IDLE = loop("observe");
    private static final Animation WARNING = loop("warning");
    private static final Animation WALK = loop("walk");
    private static final Animation RUN = loop("run");
    private static final Animation FLY = loop("fly");
    private static final Animation HOVER = loop("hover");
    private static final Animation SWIM = loop("swim");
    private static final Animation SIT = loop("sit");
    private static final Animation SLEEP = loop("sleep");
    private static final Animation DOWNED = loop("downed");
    private static final Animation BITE = play("bite");
    private static final Animation BITE_OVERLAY = play("bite_overlay");
    private static final Animation EAT = play("eat");
    private static final Animation EAT_OVERLAY = play("eat_overlay");
    private static final Animation TAMING_INSPECT = loop("taming_inspect");
    private boolean presentingNaturalInspection;
    private static final Animation BONDING = play("taming_contact");
    private static final Animation FIRE = play("fire");
    private static final Animation FIRE_OVERLAY = play("fire_overlay");

    private int actionTicks;
    private int feedCooldownTicks;
    private int tamingSessionTicks;
    private int mountedBoostInputCooldownTicks;
    private int mountedBoostRechargeDelayTicks;
    private int mountedBarrelRollCooldownTicks;
    /**
     * MIN_VALUE makes the first observed sequence differ from it, so the first action clip always
     * starts from its beginning.
     */
    private int lastPresentedActionSequence = Integer.MIN_VALUE;
    private float mountedBarrelRollProgressO;
    private DragonSpeciesFlightAnimationRules.Route lastMountedFlightAnimationRoute =
            DragonSpeciesFlightAnimationRules.Route.FLY;
    /**
     * MIN_VALUE forces the first mounted flight to reset its route and restart the clip.
     */
    private long mountedFlightAnimationPoseEpoch = Long.MIN_VALUE;
    private boolean pendingUnsupportedReloadRecovery;
    private boolean profilePreviewMode;
    @Nullable private UUID currentTamer;
    private int naturalCombatInterruptionTicks;
    @Nullable private UUID blockedCombatTarget;
    private int blockedCombatTargetTicks;
    @Nullable private UUID pendingFeedPlayer;
    @Nullable private UUID pendingFeedOffering;
    @Nullable private UUID ignoredCanceledFeedOffering;
    @Nullable private UUID pendingBondPlayer;
    private int feedApproachTicks;
    private int feedApproachBudgetTicks = 200;
    private int canceledOfferingRetryTicks;
    private int canceledOfferingItemCount;
    private final DragonNavigationProgress autonomousFlightProgress =
            new DragonNavigationProgress(80, 1_200);
    private class_243 autonomousProgressTarget = class_243.field_1353;
    private boolean emergencyWaterEscapeActive;
    private boolean pendingFeedConsumed;
    @Nullable private class_243 pendingFeedOrigin;
    @Nullable private class_243 mealInteractionPosition;
    @Nullable private UUID mealInteractionPlayer;
    private AnimatableInstanceCache<?> entityAnimationCache;

    /**
     * The cache is created on first use rather than in a field initializer.
     */
    public AnimatableInstanceCache<?> useCustomCache() {
        if (entityAnimationCache == null) {
            entityAnimationCache = new InstancedAnimatableInstanceCache(this);
        }
        return entityAnimationCache;
    }

    @Override
    public class_2960 getControllerResource() {
        return CONTROLLER;
    }

    @Override
    public <T extends BlueAnimatable> void registerControllers(
            AnimatableManager.ControllerRegistrar<T> registrar) {
        // Drops the default "main" controller so only the base, action and blink controllers drive
        // the rig.
        registrar.remove("main");
        registrar.add(new AuthoredDragonAnimationController<>(this, "base", 4,
                DragonRigAssets.Species.GRONCKLE, this::baseAnimation));
        registrar.add(new NightFuryAnimationController<>(this, "action", 2, this::actionAnimation));
        registrar.add(new NightFuryAnimationController<>(this, "blink", 0, this::blinkAnimation));
    }

    private PlayState baseAnimation(AnimationState<GronckleEntity> animState) {
        if (profilePreviewMode) {
            animState.setControllerSpeed(getDragonLifeStage().animationCadence());
            return animState.setAndContinue(GronckleEntity.SIT);
        }
        double stageCadence = getDragonLifeStage().animationCadence();
        animState.setControllerSpeed(stageCadence);
        if (isBolaRestrained()) return animState.setAndContinue(DOWNED);
        // While an exclusive full-body action plays, the base layer stops so the two layers do not
        // fight over the same bones.
        if (exclusiveActionAnimationName() != null) return PlayState.STOP;
        if (isMountedFlightActive()) return mountedFlightAnimation(animState, stageCadence);
        if (field_6011.method_12789(MOUNTED_DEPARTURE_HOP)) return animState.setAndContinue(FLY);
        // Outside mounted flight the remembered route goes back to FLY, so the next mounted flight
        // selects its route from a clean start.
        lastMountedFlightAnimationRoute = DragonSpeciesFlightAnimationRules.Route.FLY;
        if (method_5816()) return animState.setAndContinue(SWIM);
        if (!method_5782()) {
            GronckleFlightRules.FlightPhase phase = getFlightPhase();
            if (isFlightPresentationActive()) {
                return animState.setAndContinue(switch (GronckleAutonomousFlightRules.animationRoute(
                        phase, method_18798().method_37267(), method_18798().field_1351)) {
                    case HOVER -> HOVER;
                    case FLY, GLIDE, DIVE -> FLY;
                });
            }
        }
        // A REST value of 2 means sleeping. It is ignored while anything is riding.
        if (!method_5782() && field_6011.method_12789(REST) == 2) {
            return animState.setAndContinue(SLEEP);
        }
        if (isGenuinelySittingPose()) return animState.setAndContinue(SIT);
        // Horizontal distance moved since the previous tick. Vertical motion does not affect the
        // gait choice.
        double groundDistance = Math.hypot(
                method_23317() - field_6014,
                method_23321() - field_5969);
        // && binds tighter than ||, so the entity's own sprint alone counts as running. A
        // sprinting rider counts only while pressing forward by more than 0.05.
        boolean running = method_5624()
                || method_5642() instanceof class_1657 rider && rider.method_5624()
                && rider.field_6250 > 0.05F;
        GronckleGroundAnimationRules.Gait gait = GronckleGroundAnimationRules.gait(
                groundDistance, animState.isMoving(), running);
        if (gait != GronckleGroundAnimationRules.Gait.IDLE) {
            animState.setControllerSpeed(GronckleGroundAnimationRules.cadence(
                    gait, groundDistance, stageCadence));
            return animState.setAndContinue(gait == GronckleGroundAnimationRules.Gait.RUN
                    ? RUN : WALK);
        }
        if (getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INVITING) {
            return animState.setAndContinue(IDLE);
        }
        return animState.setAndContinue(idleAttentionAnimation());
    }

    private Animation idleAttentionAnimation() {
        // RIVAL_ATTENTION takes priority over suspicion: 2 gives the warning pose and 1 the alert
        // pose.
        if (field_6011.method_12789(RIVAL_ATTENTION) == 2) {
            return WARNING;
        }
        if (field_6011.method_12789(RIVAL_ATTENTION) == 1) {
            return ALERT_IDLE;
        }
        if (!hasWildAttentionTarget()) return IDLE;
        // With a wild attention target, suspicion of 50 or more warns, anything above 0 watches,
        // and exactly 0 stays idle.
        return getSuspicion() >= 50.0F ? WARNING
                : getSuspicion() > 0.0F ? ALERT_IDLE : IDLE;
    }

    private PlayState mountedFlightAnimation(
            AnimationState<GronckleEntity> animState, double stageCadence) {
        long poseEpoch = mountedFlightPoseEpoch();
        // A new pose epoch means mounted flight was restarted. The route history and the current
        // clip are reset so the hysteresis in selectRoute does not carry over.
        if (poseEpoch != mountedFlightAnimationPoseEpoch) {
            lastMountedFlightAnimationRoute = DragonSpeciesFlightAnimationRules.Route.FLY;
            mountedFlightAnimationPoseEpoch = poseEpoch;
            animState.resetCurrentAnimation();
        }
        DragonFlightTelemetry telemetry = boundedMountedFlightTelemetry();
        DragonSpeciesFlightAnimationRules.Route route =
                DragonSpeciesFlightAnimationRules.selectRoute(
                        DragonSpeciesFlightAnimationRules.Species.GRONCKLE,
                        telemetry,
                        lastMountedFlightAnimationRoute);
        lastMountedFlightAnimationRoute = route;
        // Overall speed is the life-stage cadence multiplied by the route's own cadence. That
        // route cadence also depends on the reduced-motion setting.
        animState.setControllerSpeed(stageCadence
                * DragonSpeciesFlightAnimationRules.cadence(
                        DragonSpeciesFlightAnimationRules.Species.GRONCKLE,
                        route,
                        telemetry,
                        DragonConfigValues.reducedMotion()));
        return animState.setAndContinue(GronckleEntity.FLY);
    }

    private PlayState actionAnimation(AnimationState<GronckleEntity> animState) {
        if (profilePreviewMode || isBolaRestrained()) return PlayState.STOP;
        if (getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INSPECTING
                && exclusiveActionAnimationName() != null) {
            // The inspect loop restarts only when inspection begins, not on every frame that it
            // continues.
            if (!presentingNaturalInspection) animState.resetCurrentAnimation();
            presentingNaturalInspection = true;
            animState.getController().transitionLength(2);
            animState.setControllerSpeed(1.0);
            return animState.setAndContinue(TAMING_INSPECT);
        }
        presentingNaturalInspection = false;
        Action action = getAction();
        if (action == Action.NONE) return PlayState.STOP;
        boolean fullBody = exclusiveActionAnimationName() != null;
        // Bonding has no overlay clip, so it only plays as a full-body action.
        if (action == Action.BONDING && !fullBody) return PlayState.STOP;
        // Eat and bonding cut in with no blend. Other actions blend over 2 ticks.
        int blendTicks = action == Action.EAT || action == Action.BONDING ? 0 : 2;
        animState.getController().transitionLength(blendTicks);
        String clip = switch (action) {
            // Unreachable, because NONE already returned STOP above.
            case NONE -> throw new IllegalStateException(
                    "No action was handled before clip selection");
            case BITE -> fullBody ? "bite" : "bite_overlay";
            case EAT -> fullBody ? "eat" : "eat_overlay";
            case FIRE -> fullBody ? "fire" : "fire_overlay";
            case BONDING -> "taming_contact";
        };
        // Tick window each clip is stretched or squeezed to fill, taking the blend into account.
        // EAT gets 48 ticks in the EATING offering phase and 31 otherwise.
        int window = switch (action) {
            case NONE -> 1;
            case BITE -> 14;
            case EAT -> getOfferingPhase() == GronckleRules.OfferingPhase.EATING ? 48 : 31;
            case FIRE -> 16;
            case BONDING -> GronckleRules.BOND_INTERACTION_TICKS;
        };
        animState.setControllerSpeed(DragonRigAssets.playbackSpeed(
                DragonRigAssets.Species.GRONCKLE, clip, window, blendTicks));
        int sequence = field_6011.method_12789(ACTION_SEQUENCE);
        // A new action sequence number restarts the clip even when the same action repeats back to
        // back.
        if (sequence != lastPresentedActionSequence) {
            animState.resetCurrentAnimation();
            lastPresentedActionSequence = sequence;
        }
        return switch (action) {
            case NONE -> PlayState.STOP;
            case BITE -> animState.setAndContinue(fullBody ? BITE : BITE_OVERLAY);
            case EAT -> animState.setAndContinue(fullBody ? EAT : EAT_OVERLAY);
            case FIRE -> animState.setAndContinue(fullBody ? FIRE : FIRE_OVERLAY);
            case BONDING -> animState.setAndContinue(BONDING);
        };
    }

}
