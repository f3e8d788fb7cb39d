package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;
import net.minecraft.class_5134;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603,
        DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost,
        DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final MountedLandingFrame mountedLandingFrame = new MountedLandingFrame();
    private final DragonAutonomousNavigation autonomousNavigation = new DragonAutonomousNavigation(this);
    private static final class_2940<Boolean> HEAD_TRACKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> AERIAL_ATTACKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> AI_FLIGHT_ACTIVE = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_FLIGHT_ACTIVE = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private final DragonMountedRest mountedRest = new DragonMountedRest();
    private static final class_2940<Boolean> MOUNTED_SIT_LANDING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_RESTING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_LAUNCH_HOVER = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_WATER_LAUNCH = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Float> MOUNTED_DIVE_SPEED_MULTIPLIER = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> MOUNTED_BOOST_SPEED_PERCENT = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Float> MOUNTED_BANK_TARGET_DEGREES = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Byte> MOUNTED_FLIGHT_STATE = class_2945.method_12791(DragonEntity.class, class_2943.field_13319);
    private static final class_2940<Integer> MOUNTED_LANDING_ANIMATION_TICKS = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Float> MOUNTED_DIVE_ENERGY = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> MOUNTED_WING_OPENNESS = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);

    /**
     * Starts at Integer.MIN_VALUE so it cannot match the entity's tick counter before the first
     * autonomous flight step.
     */
    private int autonomousFlightMotionTick = Integer.MIN_VALUE;
    private int forwardFlightAnimationTicks;
    private int airborneDismountAssistTicks;
    private float mountedWingOpennessO = 1.0F;
    private BaseAnimationRoute lastBaseAnimationRoute = BaseAnimationRoute.STOP;
    private NightFuryFlightAnimationRules.Route lastMountedFlightAnimationRoute = NightFuryFlightAnimationRules.Route.GLIDE;
    private NightFuryFlightAnimationRules.Selection mountedFlightAnimationSelection;
    /**
     * Long.MIN_VALUE marks that no pose epoch has been seen yet, which forces the next animation
     * selection to be rebuilt.
     */
    private long mountedFlightAnimationPoseEpoch = Long.MIN_VALUE;
    private boolean managedLandingRequested;
    private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(0.0D, 0.0D, 0.0D, 0.0F);
    private DragonFlightTelemetry mountedFlightTelemetry = DragonFlightTelemetry.idle();
    private MountedAnatomyFrame mountedAnatomy;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;

    protected enum AiFlightLease {
        SPECIES_AERIAL_COMBAT,
        MANAGED_LANDING,
        TERRITORIAL_RETREAT
    }

    protected enum AutonomousFlightHandoff {
        GROUNDED,
        ENVIRONMENT,
        MANAGED_LANDING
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
            return this == FLY || this == GLIDE || this == RECOVERY_GLIDE || this == HOVER || this == DIVE;
        }
    }

    private enum FlightPresentation {
        NONE,
        FLY,
        GLIDE,
        RECOVERY_GLIDE,
        HOVER,
        DIVE
    }

    protected final void holdAutonomousGroundCombat(@Nullable class_1309 pTarget) {
        // Ground combat holds position only on stable ground and without passengers; otherwise
        // navigation is left untouched.
        if (!hasStableGroundSupport() || method_5782()) {
            return;
        }
        // When air-to-ground navigation ownership cannot be held, this method changes nothing.
        if (!autonomousNavigation.holdPosition(autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.GROUND, DragonNavigationSnapshot.Phase.ARRIVAL)) {
            return;
        }
        useGroundFeedingNavigation();
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        clearMovementControlInputs();
        // Horizontal motion is zeroed, and vertical motion is kept only when it is downward, so
        // the dragon stays settled but still falls onto the ground.
        method_18800(0.0D, Math.min(0.0D, method_18798().field_1351), 0.0D);
        if (pTarget != null) {
            // Face the target's known position, one block above its feet.
            faceStationaryThreat(DragonCombatKnowledge.positionOrHold(this, pTarget).method_1031(0.0D, 1.0D, 0.0D));
        }
    }

    protected final boolean steerAutonomousAerialCombat(AiFlightLease pLease, class_1309 pTarget, class_243 pDestination,
                                                        double pMoveModifier) {
        if (pTarget == null) {
            return false;
        }
        return steerAutonomousAerialCombatToward(pLease, pTarget, pDestination,
                DragonCombatKnowledge.positionOrHold(this, pTarget).method_1031(0.0D, 1.0D, 0.0D),
                pMoveModifier, 70.0F, 55.0F);
    }

    protected final boolean steerAutonomousAerialCombatToward(AiFlightLease pLease, class_1309 pTarget,
                                                              class_243 pDestination, class_243 pLookAt,
                                                              double pMoveModifier, float pMaximumYaw,
                                                              float pMaximumPitch) {
        // Every input must be finite and the lease retained before any state changes, so a
        // rejected call leaves navigation and presentation as they were.
        if (pTarget == null || !isFiniteAutonomousFlightPoint(pDestination) || !isFiniteAutonomousFlightPoint(pLookAt)
                || !Double.isFinite(pMoveModifier) || pMoveModifier <= 0.0D
                || !Float.isFinite(pMaximumYaw) || !Float.isFinite(pMaximumPitch)
                || !retainAiFlightLease(pLease)) {
            return false;
        }
        // Keep the flight lease but drop the old path so direct flight steers to the destination.
        method_5942().method_6340();
        field_6011.method_12778(HEAD_TRACKING, false);
        setFlightPresentation(FlightPresentation.FLY);
        method_5988().method_6230(pLookAt.field_1352, pLookAt.field_1351, pLookAt.field_1350,
                pMaximumYaw, pMaximumPitch);
        flyDirectlyTo(pDestination, pMoveModifier);
        return true;
    }

    protected final boolean beginAutonomousAerialFireWindup(AiFlightLease pLease, class_243 pAimPoint) {
        if (!orientAutonomousAerialFire(pLease, pAimPoint)) {
            return false;
        }
        if (!autonomousNavigation.holdPosition(autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.ARRIVAL)) {
            return false;
        }
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        return true;
    }

    protected final boolean holdAutonomousAerialFire(AiFlightLease pLease, class_243 pAimPoint) {
        if (!orientAutonomousAerialFire(pLease, pAimPoint)) {
            return false;
        }
        if (!autonomousNavigation.holdPosition(autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.ARRIVAL)) {
            return false;
        }
        method_5942().method_6340();
        // Each call scales the held velocity by 0.82, so drift decays geometrically while the
        // dragon hovers and fires. Example: 1.0 becomes about 0.45 after four calls.
        method_18799(autonomousNavigation.constrainVelocity(
                autonomousNavigation.integrationVelocity().method_1021(0.82D), true));
        return true;
    }

    /** Claims air navigation, keeps the flight lease and turns the dragon toward the aim point. */
    protected final boolean orientAutonomousAerialFire(AiFlightLease pLease, class_243 pAimPoint) {
        if (!isFiniteAutonomousFlightPoint(pAimPoint)) {
            return false;
        }
        // Both the air navigation claim and the lease must succeed; a failure in either returns
        // false before the motion tick is stamped.
        if (!autonomousNavigation.claim(autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.ARRIVAL)
                || !retainAiFlightLease(pLease)) {
            return false;
        }
        autonomousFlightMotionTick = field_6012;
        // The body, not the head, follows the aim point while firing from the air.
        field_6011.method_12778(HEAD_TRACKING, false);

        setFlightPresentation(FlightPresentation.HOVER);
        faceAerialShot(pAimPoint);
        return true;
    }

    /**
     * Rejects null and any NaN or infinite coordinate.
     */
    private static boolean isFiniteAutonomousFlightPoint(class_243 pPoint) {
        return pPoint != null
                && Double.isFinite(pPoint.field_1352)
                && Double.isFinite(pPoint.field_1351)
                && Double.isFinite(pPoint.field_1350);
    }

    protected final boolean beginAutonomousAerialRecovery(AiFlightLease pLease) {
        if (!retainAiFlightLease(pLease)) {
            return false;
        }
        if (!autonomousNavigation.holdPosition(autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.RECOVERY)) {
            return false;
        }
        field_6011.method_12778(AERIAL_ATTACKING, false);
        method_5942().method_6340();
        class_243 motion = autonomousNavigation.integrationVelocity();
        // A non-finite integration velocity is replaced by zero motion so NaN or infinity never
        // reaches the entity velocity.
        if (!Double.isFinite(motion.field_1352)
                || !Double.isFinite(motion.field_1351)
                || !Double.isFinite(motion.field_1350)) {
            motion = class_243.field_1353;
        }
        // Horizontal speed decays by 4% per call and vertical speed is clamped to [-0.04, 0.08],
        // so the glide can neither drop fast nor climb hard. Example: x 0.5 becomes 0.48, y -0.3
        // becomes -0.04.
        method_18799(autonomousNavigation.constrainVelocity(new class_243(
                motion.field_1352 * 0.96D,
                class_3532.method_15350(motion.field_1351, -0.04D, 0.08D),
                motion.field_1350 * 0.96D), true));
        // Reset fall distance and keep the dragon airborne while it glides.
        field_6017 = 0.0F;
        method_5875(true);
        setFlightPresentation(FlightPresentation.RECOVERY_GLIDE);
        return true;
    }

    /**
     * True while the lease is held and the dragon can still fly, has no substantial ground
     * support, is not in water or lava, has no passengers and is not downed.
     */
    protected final boolean shouldRecoverAutonomousAerialCombat(AiFlightLease pLease) {
        return hasAiFlightLease(pLease)
                && canUseAutonomousFlight()
                && !hasSubstantialGroundSupport()
                && !method_5816()
                && !method_5771()
                && !method_5782()
                && !isVisuallyDowned();
    }

    /**
     * Ends an aerial attack and hands flight off to the ground, to a managed landing or to
     * the environment.
     */
    protected final AutonomousFlightHandoff finishAutonomousAerialCombat(AiFlightLease pLease) {
        field_6011.method_12778(AERIAL_ATTACKING, false);
        method_5942().method_6340();
        // Ground contact ends both the combat lease and any managed landing, so no flight lease
        // stays held after touchdown.
        if (hasSubstantialGroundSupport()) {
            managedLandingRequested = false;
            releaseAiFlightLease(pLease);
            releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
            useGroundFeedingNavigation();
            method_5875(false);
            return AutonomousFlightHandoff.GROUNDED;
        }
        if (canUseAutonomousFlight()
                && !method_5816()
                && !method_5771()
                && !method_5782()
                && !isVisuallyDowned()) {
            // The landing lease is acquired before the combat lease is released, so AI flight
            // control is never left without a lease between the two.
            acquireAiFlightLease(AiFlightLease.MANAGED_LANDING);
            managedLandingRequested = true;
            releaseAiFlightLease(pLease);
            restoreFlightNavigation();
            method_5875(true);
            field_6017 = 0.0F;
            // Glide through the descent of the managed landing.
            setFlightPresentation(FlightPresentation.RECOVERY_GLIDE);
            return AutonomousFlightHandoff.MANAGED_LANDING;
        }
        // When the dragon cannot keep flying, such as in water, in lava, ridden or downed, both
        // leases are released and gravity takes over.
        managedLandingRequested = false;
        releaseAiFlightLease(pLease);
        releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
        method_5875(false);
        return AutonomousFlightHandoff.ENVIRONMENT;
    }

    private boolean beginManagedLandingLifecycle() {
        if (!acquireAiFlightLease(AiFlightLease.MANAGED_LANDING)) {
            return false;
        }
        // The request flag is cleared once the lease is acquired; the result depends on whether
        // the landing lease can also be retained.
        managedLandingRequested = false;
        return retainAiFlightLease(AiFlightLease.MANAGED_LANDING);
    }

    private void finishManagedLandingLifecycle() {
        // Without landing contact, and while flight is still possible, the landing stays requested
        // and is kept for another attempt instead of ending mid-air.
        if (!hasAutonomousLandingContact()
                && canUseAutonomousFlight()
                && !method_5816()
                && !method_5771()
                && !method_5782()
                && !isVisuallyDowned()) {
            managedLandingRequested = true;
            retainAiFlightLease(AiFlightLease.MANAGED_LANDING);
            setFlightPresentation(FlightPresentation.RECOVERY_GLIDE);
            return;
        }
        managedLandingRequested = false;
        releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
        method_5875(false);
    }

    private boolean isAiFlightActive() {
        return field_6011.method_12789(AI_FLIGHT_ACTIVE);
    }

    /**
     * True while autonomous flight moved the dragon this tick, AI flight is active and no
     * passenger, pending feeding or pending bonding interrupts it.
     */
    final boolean controlsAutonomousFlightMotion() {
        // The motion tick matches only in the same tick that orientAutonomousAerialFire stamped
        // it, so control lapses on the next tick unless it is stamped again.
        return autonomousFlightMotionTick == field_6012
                && !method_5782()
                && isAiFlightActive()
                && pendingFeedPlayer == null
                && pendingBondPlayer == null;
    }

    private void setMountedFlightActive(boolean pActive) {
        // Mounted flight can only turn on for a life stage that allows it; a request from any
        // other stage is treated as a request to turn it off.
        pActive &= DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage());
        clearMountedDepartureHop();
        boolean wasMountedActive = field_6011.method_12789(MOUNTED_FLIGHT_ACTIVE);
        field_6011.method_12778(MOUNTED_FLIGHT_ACTIVE, pActive);
        if (pActive) {
            mountedRest.wake();
            field_6011.method_12778(MOUNTED_RESTING, false);
            method_24346(false);
            method_6179(false);
            // Per-session landing, animation and physics state is reset only on the off-to-on
            // edge, so repeated activation calls do not disturb a flight in progress.
            if (!wasMountedActive) {
                // A new mounted flight starts from clean landing, animation and physics state.
                mountedLandingFrame.clear();
                field_6011.method_12778(MOUNTED_LANDING_ANIMATION_TICKS, 0);
                forwardFlightAnimationTicks = 0;
                clearMountedRecoveryState();
                resetMountedFlightPhysics(method_18798());
                airborneDismountAssistTicks = 0;
            }
            setFlightPresentation(FlightPresentation.FLY);
        } else if (!isAiFlightActive()) {
            setFlightPresentation(FlightPresentation.NONE);
        }

        if (!pActive) {
            field_6011.method_12778(MOUNTED_SIT_LANDING, false);
            field_6011.method_12778(MOUNTED_LAUNCH_HOVER, false);
            field_6011.method_12778(MOUNTED_WATER_LAUNCH, false);
            // Physics restart and animation invalidation happen only on the on-to-off edge;
            // repeated deactivation leaves them alone.
            if (wasMountedActive) {
                // Restart flight physics from the velocity at the end of mounted flight.
                resetMountedFlightPhysics(method_18798());
            }
            if (wasMountedActive) {
                invalidateMountedFlightAnimationPresentation();
            }
            // Gravity applies again once mounted flight ends.
            method_5875(false);
            field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
            clearMountedBoostInput();
            clearMountedRecoveryState();
            resetMountedBankTracking();
            field_6011.method_12778(MOUNTED_BANK_TARGET_DEGREES, 0f);
            clearMountedBarrelRoll();
            mountedFlightTelemetry = DragonFlightTelemetry.idle();
        }
    }

    /**
     * Resets the animation selection so the next frame picks its route again, starting from a
     * glide.
     */
    private void invalidateMountedFlightAnimationPresentation() {
        mountedFlightAnimationSelection = null;
        lastMountedFlightAnimationRoute = NightFuryFlightAnimationRules.Route.GLIDE;
        mountedFlightAnimationPoseEpoch = Long.MIN_VALUE;
        lastBaseAnimationRoute = BaseAnimationRoute.STOP;
    }

    private void resetMountedFlightPhysics(class_243 pMotion) {
        class_243 motion = finiteMountedMotion(pMotion);
        // The pose epoch advances by one on each reset so later code can tell stale poses apart,
        // and it stops at Long.MAX_VALUE instead of wrapping to a negative value.
        long epoch = mountedFlightPhysicsState.poseEpoch() == Long.MAX_VALUE
                ? Long.MAX_VALUE : mountedFlightPhysicsState.poseEpoch() + 1L;
        double maximumEnergy = Math.max(1, getMountedFlightMaximumStamina());
        // Energy is the stamina fraction in [0, 1]; the divisor is at least 1, so zero maximum
        // stamina cannot divide by zero. Example: 30 of 120 stamina gives 0.25.
        double energy = Math.clamp(getMountedFlightStamina() / maximumEnergy, 0.0D, 1.0D);
        mountedFlightPhysicsState = mountedFlightPhysicsState.hardReset(
                new FlightVector(motion.field_1352, motion.field_1351, motion.field_1350),
                FlightQuaternion.fromHeadingDegrees(method_36454()),
                epoch).withEnergy(energy);
        if (mountedAnatomy != null) {
            mountedAnatomy = mountedAnatomy.withEpoch(epoch);
        }
        clearMountedRangedAimSample();
        mountedFlightTelemetry = DragonFlightTelemetry.idle().reconciledTo(mountedFlightPhysicsState);
        // On the client, the session registry is reset to the current flight flag; on the server,
        // the session is cleared.
        if (method_37908().field_9236) {
            MountedFlightSessionRegistry.resetForFlightMetadata(this, isMountedFlightActive());
        } else {
            MountedFlightSessionRegistry.clear(this);
        }
    }

    @Override
    public boolean isMountedFlightActive() {
        return field_6011.method_12789(MOUNTED_FLIGHT_ACTIVE);
    }

    @Override
    public boolean isMountedMovementServerAuthoritative() {
        // A departure hop keeps movement under server control even after mounted flight has ended.
        return isMountedFlightActive() || field_6011.method_12789(MOUNTED_DEPARTURE_HOP);
    }

    @Override
    public class_1297 mountedDragonEntity() {
        return this;
    }

    @Override
    public DragonFlightTelemetry getMountedFlightTelemetry() {
        // Outside mounted flight, idle telemetry is returned instead of whatever was stored last.
        return isMountedFlightActive() ? mountedFlightTelemetry : DragonFlightTelemetry.idle();
    }

    @Override
    public DragonFlightProfile mountedFlightProfile() {
        // Night Fury flight speed depends on the synced boost percentage and dive multiplier;
        // Deadly Nadder uses movement speed only.
        return switch (strikeProfile().flight().model()) {
            case NIGHT_FURY -> DragonFlightProfile.nightFury(
                    NightFuryFlightRules.mountedFlightSpeed(method_45325(class_5134.field_23720)),
                    MountedDragonControlRules.boostSpeedMultiplier(true,
                            field_6011.method_12789(MOUNTED_BOOST_SPEED_PERCENT)),
                    field_6011.method_12789(MOUNTED_DIVE_SPEED_MULTIPLIER));
            case DEADLY_NADDER -> DragonFlightProfile.deadlyNadder(
                    method_45325(class_5134.field_23720));
        };
    }

    @Override
    public DragonFlightControlPolicy mountedFlightControlPolicy() {
        return mountedFlightProfile().controlPolicy();
    }

    /** Barrel-roll rules from the species flight profile. */
    protected DragonBarrelRollRules.Profile mountedBarrelRollProfile() {
        return strikeProfile().flight().barrelRoll();
    }

    /** Legacy Night Fury form of the species rider attachment profile. */
    @Deprecated(forRemoval = false)
    protected NightFuryRiderAttachmentRules.AttachmentProfile riderAttachmentProfile() {
        DragonRiderAttachmentRules.AttachmentProfile attachment =
                strikeProfile().flight().riderAttachment();
        return new NightFuryRiderAttachmentRules.AttachmentProfile(
                attachment.seatX(), attachment.seatY(), attachment.seatZ(),
                attachment.cameraX(), attachment.cameraY(), attachment.cameraZ());
    }

    /**
     * A null legacy profile, or one the constructor rejects with IllegalArgumentException, falls
     * back to the species rider attachment.
     */
    private DragonRiderAttachmentRules.AttachmentProfile dragonRiderAttachmentProfile() {
        NightFuryRiderAttachmentRules.AttachmentProfile legacy = riderAttachmentProfile();
        if (legacy == null) {
            return strikeProfile().flight().riderAttachment();
        }
        try {
            return new DragonRiderAttachmentRules.AttachmentProfile(legacy.seatX(), legacy.seatY(),
                    legacy.seatZ(), legacy.cameraX(), legacy.cameraY(), legacy.cameraZ());
        } catch (IllegalArgumentException ignored) {
            return strikeProfile().flight().riderAttachment();
        }
    }

    public float getMountedDiveEnergy() {
        return isMountedFlightActive() ? field_6011.method_12789(MOUNTED_DIVE_ENERGY) : 0f;
    }

    public NightFuryFlightRules.MountedFlightState getMountedFlightState() {
        // The state is stored as a byte and read unsigned, so 0 to 255 map to ordinals; any value
        // past the end of the enum falls back to FLIGHT instead of throwing.
        int ordinal = Byte.toUnsignedInt(field_6011.method_12789(MOUNTED_FLIGHT_STATE));
        NightFuryFlightRules.MountedFlightState[] states = NightFuryFlightRules.MountedFlightState.values();
        return ordinal < states.length ? states[ordinal] : NightFuryFlightRules.MountedFlightState.FLIGHT;
    }

    public float getMountedWingOpenness(float pPartialTick) {
        // The partial tick is clamped to [0, 1] before blending, so wing openness always lies
        // between the previous and current values.
        float partial = class_3532.method_15363(pPartialTick, 0.0f, 1.0f);
        return class_3532.method_16439(partial, mountedWingOpennessO,
                field_6011.method_12789(MOUNTED_WING_OPENNESS));
    }

    public boolean isMountedRecoveryGlideActive() {
        return isMountedFlightActive()
                && getMountedFlightState() == NightFuryFlightRules.MountedFlightState.RECOVERY_GLIDE;
    }

    /**
     * Flight state returns to FLIGHT with zero dive energy and fully open wings; the
     * previous-frame openness is also set to 1 so interpolation does not blend from an old value.
     */
    private void clearMountedRecoveryState() {
        field_6011.method_12778(MOUNTED_FLIGHT_STATE,
                (byte) NightFuryFlightRules.MountedFlightState.FLIGHT.ordinal());
        field_6011.method_12778(MOUNTED_DIVE_ENERGY, 0f);
        field_6011.method_12778(MOUNTED_WING_OPENNESS, 1f);
        mountedWingOpennessO = 1f;
        mountedDivePeakPitch = 0f;
        previousMountedRiderPitch = 0f;
    }

    /**
     * The multiplier depends on whether boost is currently active, unlike the flight profile,
     * which always passes true.
     */
    public float mountedBoostSpeedMultiplier() {
        return MountedDragonControlRules.boostSpeedMultiplier(isMountedBoostActive(),
                field_6011.method_12789(MOUNTED_BOOST_SPEED_PERCENT));
    }
}
