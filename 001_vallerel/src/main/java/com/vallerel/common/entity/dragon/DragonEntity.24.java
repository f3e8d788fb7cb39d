package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    public enum BehaviorState {
        ROAMING,
        OBSERVE,
        WARNING,
        SEARCH,
        AGGRO,
        FEEDING,
        BONDABLE,
        BONDING,
        TAMED,
        SLEEPING,
        RESERVED_LEGACY_DEFEAT,
        SITTING
    }

    private enum ActionState {
        NONE,
        EAT,
        BONDING,
        BITE,
        PLASMA
    }

    private enum BaseAnimationRoute {
        STOP,
        DOWNED,
        SLEEP,
        SWIM,
        WALK,
        RUN,
        FLY,
        GLIDE,
        RECOVERY_GLIDE,
        HOVER,
        DIVE,
        SIT,
        IDLE;

        private boolean isFlight() {
            return this == FLY
                    || this == GLIDE
                    || this == RECOVERY_GLIDE
                    || this == HOVER
                    || this == DIVE;
        }
    }

    private enum BehaviorAnimationRoute { STOP, EAT, BONDING, BITE, PLASMA, OBSERVE, WARNING }

    private static final class_2940<Integer> ACTION_SEQUENCE =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);

    private static final class_2940<Boolean> SADDLED =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final class_2940<Boolean> BLINKING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final class_2940<Integer> BLINK_SEQUENCE =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);

    private static final class_2940<Boolean> AERIAL_ATTACKING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);

    private static final class_2940<Integer> MOUNTED_LANDING_ANIMATION_TICKS =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);

    private static final class_2940<Boolean> GLIDING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final class_2940<Boolean> HOVERING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final class_2940<Boolean> WATER_EXITING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final class_2940<Boolean> BOLA_RESTRAINED =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private static final Animation FLY = loop("fly");
    private static final Animation GLIDE = loop("glide");
    private static final Animation BLINK = playAndHold("blink_overlay");

    private static final Animation PLASMA_BLAST = playAndHold("plasma_blast_overlay");
    private static final Animation BITE = playAndHold("bite_overlay");
    private static final Animation EAT = playAndHold("eat");
    private static final Animation EAT_OVERLAY = playAndHold("eat_overlay");
    private static final Animation TAMING_INSPECT = loop("taming_inspect");
    private boolean presentingNaturalInspection;
    private static final Animation SLEEP = loop("sleep");
    private static final Animation SIT = loop("sit");
    private static final Animation DIVE = loop("dive");
    private static final Animation HOVER = loop("hover");
    private static final Animation OBSERVE = loop("observe");
    private static final Animation WARNING = loop("warning");
    private static final Animation BONDING = playAndHold("taming_contact");
    private static final Animation DOWNED = loop("downed");
    private static final Animation IDLE = loop("idle");
    private static final Animation WALK = loop("walk");
    private static final Animation SWIM = loop("swim");
    private static final Animation RUN = loop("run");
    private boolean profilePreviewMode;

    /**
     * MIN_VALUE makes the first synced sequence count as new.
     */
    private int lastPresentedActionSequence = Integer.MIN_VALUE;
    private int lastPresentedBlinkSequence = Integer.MIN_VALUE;
    private BehaviorAnimationRoute lastBehaviorAnimationRoute = BehaviorAnimationRoute.STOP;
    private BaseAnimationRoute lastBaseAnimationRoute = BaseAnimationRoute.STOP;
    private NightFuryFlightAnimationRules.Route lastMountedFlightAnimationRoute =
            NightFuryFlightAnimationRules.Route.GLIDE;
    private NightFuryFlightAnimationRules.Selection mountedFlightAnimationSelection;
    private long mountedFlightAnimationPoseEpoch = Long.MIN_VALUE;
    private boolean sitLandingDescending;
    private boolean mountedLandingFlare;

    /**
     * The default "main" controller is replaced by three layers: base locomotion with a 5-tick
     * blend, behaviour and action overlays with a 3-tick blend, and blinking with no blend.
     */
    public <T extends BlueAnimatable> void registerControllers(
            AnimatableManager.ControllerRegistrar<T> registrar
    ) {
        registrar.remove("main");
        registrar.add(new AuthoredDragonAnimationController<>(
                this,
                "base",
                5,
                DragonRigAssets.Species.NIGHT_FURY,
                this::baseAnimation
        ));
        registrar.add(new NightFuryAnimationController<>(
                this,
                "behavior",
                3,
                this::behaviorAnimation
        ));
        registrar.add(new DragonAnimationController<>(
                this,
                "blink",
                0,
                this::blinkAnimation
        ));
    }

    /**
     * Checks run in priority order: preview, downed, exclusive action, sleep, water, landing,
     * flight, sit, ground movement, idle.
     */
    private PlayState baseAnimation(AnimationState<DragonEntity> state) {
        if (profilePreviewMode) {
            return playBaseAnimation(state, BaseAnimationRoute.SIT);
        }
        if (isVisuallyDowned()) {
            BaseAnimationRoute route = BaseAnimationRoute.DOWNED;
            return playBaseAnimation(state, route);
        }
        // An exclusive action owns the full body, so the base layer stops and leaves the behaviour
        // layer to play alone.
        if (exclusiveActionAnimationName() != null) {
            return playBaseAnimation(state, BaseAnimationRoute.STOP);
        }

        boolean substantialSupport = hasSubstantialGroundSupport();
        if (getBehavior() == BehaviorState.SLEEPING && substantialSupport) {
            return playBaseAnimation(state, BaseAnimationRoute.SLEEP);
        }

        // Water, and the exit from water, counts as swimming. The ground and flight branches run
        // only when neither flag is set.
        if (!method_5816() && !field_6011.method_12789(WATER_EXITING)) {
            if (getBehavior() == BehaviorState.FEEDING
                    && getAction() == ActionState.NONE
                    && substantialSupport
                    && state.isMoving()) {
                return playBaseAnimation(state, BaseAnimationRoute.WALK);
            }
            // While the landing countdown runs on the ground, the flight selector still runs with
            // only the landing hint set. This keeps the route memory and blend length current
            // through touchdown, and the sit pose plays.
            if (field_6011.method_12789(MOUNTED_LANDING_ANIMATION_TICKS) > 0
                    && substantialSupport) {
                NightFuryFlightAnimationRules.Selection landingSelection =
                        NightFuryFlightAnimationRules.select(
                                DragonFlightTelemetry.idle(),
                                new NightFuryFlightAnimationRules.FlightHints(
                                        false,
                                        true,
                                        false,
                                        false,
                                        false,
                                        false
                                ),
                                lastMountedFlightAnimationRoute,
                                DragonConfigValues.reducedMotion()
                        );
                lastMountedFlightAnimationRoute = landingSelection.route();
                mountedFlightAnimationSelection = landingSelection;
                return playBaseAnimation(state, BaseAnimationRoute.SIT);
            }

            if (isFlightPresentationActive()) {
                BaseAnimationRoute route;
                if (isMountedFlightActive()) {
                    route = mountedFlightAnimationRoute(substantialSupport);
                } else if (isDivePresentationActive()) {
                    route = BaseAnimationRoute.DIVE;
                } else if (isMountedRecoveryGlideActive()) {
                    route = BaseAnimationRoute.RECOVERY_GLIDE;
                } else if (field_6011.method_12789(GLIDING)) {
                    route = BaseAnimationRoute.GLIDE;
                } else if (field_6011.method_12789(HOVERING)) {
                    route = BaseAnimationRoute.HOVER;
                } else {
                    route = BaseAnimationRoute.FLY;
                }
                return playBaseAnimation(state, route);
            }

            // Once no flight presentation is active, the selection is cleared so ground routes
            // fall back to the default blend length.
            mountedFlightAnimationSelection = null;
            boolean mountedSit = isMountedResting();

            if (DragonFollowRules.canEnterSitPose(substantialSupport, false)
                    && (
                    (!method_5782()
                            && getBehavior() == BehaviorState.SITTING)
                            || (
                            !method_5782()
                                    && (method_24345() || getCommand() == DragonCommand.SIT)
                    )
                            || mountedSit
            )) {
                return playBaseAnimation(state, BaseAnimationRoute.SIT);
            }

            if (hasGroundAnimationMovement(state.isMoving())) {
                // A targeted dragon also counts as running once its squared horizontal speed goes
                // above 0.04, that is, above 0.2 blocks per tick.
                boolean running =
                        groundAnimationRunning()
                                || method_5968() != null
                                && method_18798().method_37268() > 0.04;
                return playBaseAnimation(
                        state,
                        running ? BaseAnimationRoute.RUN : BaseAnimationRoute.WALK
                );
            }

            return playBaseAnimation(state, BaseAnimationRoute.IDLE);
        }
        return playBaseAnimation(state, BaseAnimationRoute.SWIM);
    }

    protected boolean hasGroundAnimationMovement(boolean animatorMoving) {
        // Movement is also taken from the horizontal distance moved since the last tick, so small
        // steps the animator misses still count. The 0.008 threshold filters out jitter.
        return animatorMoving || groundAnimationDistance() > 0.008;
    }

    /**
     * The distance is capped at 1.5 blocks, so a teleport or a large correction does not count as
     * a very fast movement.
     */
    protected double groundAnimationDistance() {
        return Math.min(
                1.5D,
                Math.hypot(method_23317() - field_6014, method_23321() - field_5969)
        );
    }

    protected boolean groundAnimationRunning() {
        return method_5642() instanceof class_1657 rider
                ? isMountedGroundRunning(rider)
                : method_5624();
    }

    private BaseAnimationRoute mountedFlightAnimationRoute(boolean substantialSupport) {
        // When the pose epoch changes, route memory goes back to GLIDE, so selection for a new
        // flight does not carry hysteresis over from the previous one.
        long epoch = mountedFlightPoseEpoch();
        if (epoch != mountedFlightAnimationPoseEpoch) {
            lastMountedFlightAnimationRoute = NightFuryFlightAnimationRules.Route.GLIDE;
            mountedFlightAnimationPoseEpoch = epoch;
        }
        boolean landing = sitLandingDescending;
        boolean takeoffOrLaunchHover =
                field_6011.method_12789(MOUNTED_TAKEOFF_TICKS) > 0
                        || isMountedLaunchHoverActive();
        boolean landingWithSupport = landing && substantialSupport;
        NightFuryFlightAnimationRules.FlightHints hints =
                new NightFuryFlightAnimationRules.FlightHints(
                        takeoffOrLaunchHover,
                        landingWithSupport,
                        landing && mountedLandingFlare && !substantialSupport,
                        isDivePresentationActive(),
                        isMountedRecoveryGlideActive(),
                        field_6011.method_12789(HOVERING)
                );
        NightFuryFlightAnimationRules.Selection selection =
                NightFuryFlightAnimationRules.select(
                        boundedMountedFlightTelemetry(),
                        hints,
                        lastMountedFlightAnimationRoute,
                        DragonConfigValues.reducedMotion()
                );
        lastMountedFlightAnimationRoute = selection.route();
        mountedFlightAnimationSelection = selection;
        // The selector's finer routes are folded onto the few authored clips. Takeoff, flare and
        // landing share the hover clip, and recovery glide shares the glide clip.
        return switch (selection.route()) {
            case TAKEOFF -> BaseAnimationRoute.HOVER;
            case CLIMB, POWERED_FLIGHT, STALL,
                 HIGH_G_RECOVERY -> BaseAnimationRoute.FLY;
            case GLIDE, RECOVERY_GLIDE -> BaseAnimationRoute.GLIDE;
            case FAST_TUCK -> BaseAnimationRoute.DIVE;
            case HOVER, FLARE, LANDING -> BaseAnimationRoute.HOVER;
        };
    }

    private PlayState playBaseAnimation(
            AnimationState<DragonEntity> state,
            BaseAnimationRoute route
    ) {
        // STOP resets the clip only on the first tick it is entered, so a stopped base layer is
        // not reset again on every later frame, and the speed goes back to 1.0 for whatever plays
        // next.
        if (route == BaseAnimationRoute.STOP) {
            if (lastBaseAnimationRoute != BaseAnimationRoute.STOP) {
                state.resetCurrentAnimation();
            }
            lastBaseAnimationRoute = BaseAnimationRoute.STOP;
            state.setControllerSpeed(1.0D);
            return PlayState.STOP;
        }

        // Switching between two flight routes keeps the current pose and only blends, so banking
        // between glide, hover, dive and fly does not snap back to frame zero; any other change of
        // route restarts the clip.
        boolean smoothLocomotionTransition =
                route != lastBaseAnimationRoute
                        && route.isFlight()
                        && lastBaseAnimationRoute.isFlight();
        if (route != lastBaseAnimationRoute && !smoothLocomotionTransition) {
            state.resetCurrentAnimation();
        }
        lastBaseAnimationRoute = route;
        // Flight routes take their blend length from the current mounted selection, or 8 ticks
        // when there is none; every ground route blends over 5 ticks.
        int flightTransition =
                mountedFlightAnimationSelection == null
                        ? 8
                        : mountedFlightAnimationSelection.transitionTicks();
        state.getController().transitionLength(
                route.isFlight() ? flightTransition : 5
        );
        state.setControllerSpeed(baseAnimationSpeed(route));
        return switch (route) {
            case STOP -> PlayState.STOP;
            case DOWNED -> state.setAndContinue(DOWNED);
            case SLEEP -> state.setAndContinue(SLEEP);
            case SWIM -> state.setAndContinue(SWIM);
            case WALK -> state.setAndContinue(WALK);
            case RUN -> state.setAndContinue(RUN);
            case FLY -> state.setAndContinue(FLY);
            case GLIDE -> state.setAndContinue(GLIDE);
            case RECOVERY_GLIDE -> state.setAndContinue(GLIDE);
            case HOVER -> state.setAndContinue(HOVER);
            case DIVE -> state.setAndContinue(DIVE);
            case SIT -> state.setAndContinue(SIT);
            case IDLE -> state.setAndContinue(IDLE);
        };
    }

    private double baseAnimationSpeed(BaseAnimationRoute route) {
        if (profilePreviewMode) {
            return getDragonLifeStage().animationCadence();
        }
        double stageCadence = getDragonLifeStage().animationCadence();
        // Only the registered dragon type gets the walk cadence curve; other types fall through to
        // the plain stage cadence.
        if (route == BaseAnimationRoute.WALK
                && method_5864() == BDAEntities.DRAGON.get()) {
            return NightFuryGroundAnimationCadence.target(
                    "walk",
                    0.0,
                    1.0,
                    stageCadence
            );
        }
        // Mounted flight multiplies the stage cadence by the selector's cadence, or by 1.0 when
        // there is no selection yet.
        if (route.isFlight() && isMountedFlightActive()) {
            return stageCadence
                    * (mountedFlightAnimationSelection == null
                    ? 1.0D
                    : mountedFlightAnimationSelection.cadence());
        }
        return stageCadence;
    }

    private PlayState behaviorAnimation(AnimationState<DragonEntity> state) {
        if (profilePreviewMode) {
            return PlayState.STOP;
        }
        if (isVisuallyDowned()) {
            lastBehaviorAnimationRoute = BehaviorAnimationRoute.STOP;
            return PlayState.STOP;
        }
        // Inspection overrides every other behaviour clip. It resets only when inspection begins,
        // so the looping clip is not restarted on each frame while the phase lasts.
        if (getNaturalTamingPhase() == Phase.INSPECTING
                && exclusiveActionAnimationName() != null) {
            if (!presentingNaturalInspection) {
                state.resetCurrentAnimation();
            }
            presentingNaturalInspection = true;
            state.getController().transitionLength(2);
            state.setControllerSpeed(1.0D);
            return state.setAndContinue(TAMING_INSPECT);
        }
        presentingNaturalInspection = false;
        ActionState action = getAction();
        BehaviorAnimationRoute route = switch (action) {
            case EAT -> BehaviorAnimationRoute.EAT;
            case BONDING -> exclusiveActionAnimationName() != null
                    ? BehaviorAnimationRoute.BONDING
                    : BehaviorAnimationRoute.STOP;
            case BITE -> BehaviorAnimationRoute.BITE;
            case PLASMA -> BehaviorAnimationRoute.PLASMA;
            // Observe and warning poses show only while the dragon stands on stable ground and its
            // squared horizontal speed is at most 0.0025, that is, below 0.05 blocks per tick;
            // otherwise the layer stops.
            case NONE -> hasStableGroundSupport()
                    && !(method_18798().method_37268() > 0.0025)
                    ? switch (getBehavior()) {
                case OBSERVE, SEARCH -> BehaviorAnimationRoute.OBSERVE;
                case WARNING, AGGRO -> BehaviorAnimationRoute.WARNING;
                default -> BehaviorAnimationRoute.STOP;
            }
                    : BehaviorAnimationRoute.STOP;
        };
        if (route == BehaviorAnimationRoute.STOP) {
            lastBehaviorAnimationRoute = route;
            return PlayState.STOP;
        }

        // A new action sequence number restarts the clip even when the route is unchanged, so two
        // bites in a row each play from the start instead of the second one merging into the
        // first.
        boolean restart = route != lastBehaviorAnimationRoute;
        if (action != ActionState.NONE) {
            int sequence = field_6011.method_12789(ACTION_SEQUENCE);
            if (sequence != lastPresentedActionSequence) {
                restart = true;
                lastPresentedActionSequence = sequence;
            }
        }
        if (restart) {
            state.resetCurrentAnimation();
        }
        lastBehaviorAnimationRoute = route;
        // Eat, bonding and plasma start with no blend so their first frame lines up with the
        // action timing; bite and the idle behaviour layers blend over 3 ticks.
        state.getController().transitionLength(
                route == BehaviorAnimationRoute.EAT
                        || route == BehaviorAnimationRoute.BONDING
                        || route == BehaviorAnimationRoute.PLASMA
                        ? 0
                        : 3
        );
        String actionClip = switch (route) {
            case EAT -> exclusiveActionAnimationName() == null
                    ? "eat_overlay" : "eat";
            case BONDING -> "taming_contact";
            case BITE -> "bite_overlay";
            case PLASMA -> "plasma_blast_overlay";
            default -> null;
        };
        int actionWindow = switch (route) {
            case EAT -> eatingActionDurationTicks();
            case BONDING -> bondingActionDurationTicks();
            case BITE -> 18;
            case PLASMA -> 18;
            default -> 1;
        };
        // For action clips the speed is worked out so that the clip fits its action window, for
        // example an 18-tick window for bite and plasma, with the same blend allowance passed in.
        // Without a clip the speed follows the life stage.
        state.setControllerSpeed(actionClip == null
                ? getDragonLifeStage().animationCadence()
                : DragonRigAssets.playbackSpeed(
                DragonRigAssets.Species.NIGHT_FURY,
                actionClip,
                actionWindow,
                route == BehaviorAnimationRoute.EAT
                        || route == BehaviorAnimationRoute.BONDING
                        || route == BehaviorAnimationRoute.PLASMA
                        ? 0
                        : 3
        ));
        return switch (route) {
            case STOP -> PlayState.STOP;
            case EAT -> state.setAndContinue(
                    exclusiveActionAnimationName() == null ? EAT_OVERLAY : EAT
            );
            case BONDING -> state.setAndContinue(BONDING);
            case BITE -> state.setAndContinue(BITE);
            case PLASMA -> state.setAndContinue(PLASMA_BLAST);
            case OBSERVE -> state.setAndContinue(OBSERVE);
            case WARNING -> state.setAndContinue(WARNING);
        };
    }

    private PlayState blinkAnimation(AnimationState<DragonEntity> state) {
        // Blinking is suppressed while a preview, an exclusive taming presentation or the downed
        // pose is showing. Each new blink sequence number replays the held clip from its start.
        if (profilePreviewMode
                || isExclusiveTamingPresentationActive()
                || isVisuallyDowned()
                || !field_6011.method_12789(BLINKING)) {
            return PlayState.STOP;
        }
        int sequence = field_6011.method_12789(BLINK_SEQUENCE);
        if (sequence != lastPresentedBlinkSequence) {
            state.resetCurrentAnimation();
            lastPresentedBlinkSequence = sequence;
        }
        return state.setAndContinue(BLINK);
    }

    @Override
    public boolean isSaddled() {
        return field_6011.method_12789(SADDLED);
    }

    /**
     * A saddle is kept only when the life stage allows riding. On the server, losing a saddle the
     * dragon had before revokes mounted authorization; keeping or gaining one does not.
     */
    @Override
    public void setSaddled(boolean saddled) {
        boolean wasSaddled = field_6011.method_12789(SADDLED);
        boolean equipped = saddled
                && DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage());
        field_6011.method_12778(SADDLED, equipped);
        if (wasSaddled && !equipped && !method_37908().field_9236) {
            revokeMountedAuthorization(true);
        }
    }

    public boolean isBolaRestrained() {
        return field_6011.method_12789(BOLA_RESTRAINED);
    }

    public boolean isVisuallyDowned() {
        return isBolaRestrained();
    }

    public boolean isAerialAttacking() {
        return field_6011.method_12789(AERIAL_ATTACKING);
    }

    public boolean shouldHoldAerialCombatHead() {
        return isAerialAttacking() && getAction() == ActionState.NONE;
    }

    public boolean shouldHoldCombatHead() {
        return !method_5816()
                && getAction() == ActionState.NONE
                && (getBehavior() == BehaviorState.AGGRO || isAerialAttacking());
    }

    public boolean hasNightFuryRider() {
        return method_5864() == BDAEntities.DRAGON.get()
                && method_31483() instanceof class_1657 rider
                && method_6171(rider);
    }

}
