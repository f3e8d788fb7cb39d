package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.dragon.MountedCameraAimServerService;
import java.util.EnumSet;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5134;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432,
        class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost,
        DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost,
        DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private static final double AERIAL_DISMOUNT_MAX_HORIZONTAL_SPEED = 0.58D;
    private static final double AERIAL_DISMOUNT_MAX_DESCENT_SPEED = 0.11D;
    private static final double AERIAL_DISMOUNT_MAX_RISE_SPEED = 0.08D;

    private final MountedLandingFrame mountedLandingFrame = new MountedLandingFrame();
    private static final class_2940<class_1799> EATING_ITEM = class_2945.method_12791(
            DragonEntity.class,
            class_2943.field_13322
    );
    private static final class_2940<Boolean> AERIAL_ATTACKING = class_2945.method_12791(
            DragonEntity.class,
            class_2943.field_13323
    );
    private static final class_2940<Boolean> MOUNTED_FLIGHT_ACTIVE = class_2945.method_12791(
            DragonEntity.class,
            class_2943.field_13323
    );
    private final DragonMountedRest mountedRest = new DragonMountedRest();
    private static final class_2940<Boolean> MOUNTED_RESTING = class_2945.method_12791(
            DragonEntity.class,
            class_2943.field_13323
    );
    private static final class_2940<Boolean> MOUNTED_MOTION_ACTIVE = class_2945.method_12791(
            DragonEntity.class,
            class_2943.field_13323
    );
    private static final class_2940<Byte> LIFE_STAGE = class_2945.method_12791(
            DragonEntity.class,
            class_2943.field_13319
    );

    private int actionTicks;
    private int sleepTicks;
    private int wildSitTicks;
    private int mountedWaterBankHandoffTicks;
    private int airborneDismountAssistTicks;
    private float mountedDivePeakPitch;
    private float previousMountedRiderPitch;
    private int dragonLifeStageTicks;
    private DragonLifeStage cachedLifeStage = DragonLifeStage.BROAD_WING;
    private boolean profilePreviewMode;
    private BaseAnimationRoute lastBaseAnimationRoute = BaseAnimationRoute.STOP;
    private boolean managedLandingRequested;
    private boolean frameworkAiFlightActive;
    private MountedAnatomyFrame mountedAnatomy;
    private MountedTerrainSupportSolver mountedSupportSolver;
    private MountedAnatomyFrame cachedMountedPoseFrame;
    private MountedAuthoredPose cachedMountedPose;
    @Nullable
    private class_243 mountedWaterBankTarget;
    @Nullable
    private UUID currentTamer;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingFeedOffering;
    private int feedApproachTicks;
    private boolean pendingFeedConsumed;
    private NightFuryTamingRules.OfferingPhase feedingPhase = NightFuryTamingRules.OfferingPhase.NONE;
    private class_243 pendingFeedOrigin = class_243.field_1353;
    private float pendingFeedOriginYaw;
    private float pendingFeedOriginPitch;
    private final EnumSet<AiFlightLease> aiFlightLeases = EnumSet.noneOf(AiFlightLease.class);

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

    protected enum AiFlightLease { SPECIES_AERIAL_COMBAT, MANAGED_LANDING, TERRITORIAL_RETREAT }

    private enum ActionState { NONE, EAT, BONDING, BITE, PLASMA }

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

        private boolean isFlight() { return this == FLY || this == GLIDE
                || this == RECOVERY_GLIDE || this == HOVER || this == DIVE; }
    }

    private enum FlightPresentation { NONE, FLY, GLIDE, RECOVERY_GLIDE, HOVER, DIVE }

    private double mountedWaterFloatTarget() {
        boolean eyeSubmerged = method_37908().method_8316(
                class_2338.method_49637(method_23317(), method_23320() - 0.1D, method_23321())
        ).method_15767(class_3486.field_15517);
        boolean torsoSubmerged = method_37908().method_8316(
                class_2338.method_49637(method_23317(),
                        method_23318() + method_17682() * 0.45D, method_23321())
        ).method_15767(class_3486.field_15517);
        return DragonMountedGroundTravelRules.mountedWaterFloatTarget(
                eyeSubmerged,
                torsoSubmerged
        );
    }

    private void clearMountedWaterBankExit() {
        mountedWaterBankTarget = null;
        mountedWaterBankHandoffTicks = 0;
    }

    /**
     * Dismount while airborne: the dragon takes a managed-landing flight lease and glides down for
     * at most 1200 ticks. If the dragon is dead, removed, cannot fly, or the lease is refused, all
     * flight state is cancelled instead.
     */
    private void beginAirborneDismountAssist(class_243 pInheritedMotion) {
        if (!method_5805() || method_31481() || !canUseAutonomousFlight()) {
            cancelInvalidAirborneDismountAssist();
            return;
        }
        pInheritedMotion = finiteMountedMotion(pInheritedMotion);
        airborneDismountAssistTicks = 1200;
        frameworkAiFlightActive = false;
        if (!acquireAiFlightLease(AiFlightLease.MANAGED_LANDING)) {
            cancelInvalidAirborneDismountAssist();
            return;
        }
        managedLandingRequested = true;
        restoreFlightNavigation();
        method_5875(true);
        // Horizontal speed is scaled down uniformly, keeping direction. For example, a speed of
        // 1.16 gives a scale of 0.5. Vertical speed is clamped to fall no faster than 0.11 and
        // rise no faster than 0.08.
        double horizontalSpeed = Math.hypot(pInheritedMotion.field_1352, pInheritedMotion.field_1350);
        double horizontalScale = horizontalSpeed > AERIAL_DISMOUNT_MAX_HORIZONTAL_SPEED
                ? AERIAL_DISMOUNT_MAX_HORIZONTAL_SPEED / horizontalSpeed
                : 1.0D;
        method_18800(
                pInheritedMotion.field_1352 * horizontalScale,
                Math.clamp(pInheritedMotion.field_1351, -AERIAL_DISMOUNT_MAX_DESCENT_SPEED,
                        AERIAL_DISMOUNT_MAX_RISE_SPEED),
                pInheritedMotion.field_1350 * horizontalScale
        );
        setFlightPresentation(FlightPresentation.RECOVERY_GLIDE);
    }

    private void tickAirborneDismountAssist() {
        if (airborneDismountAssistTicks <= 0) return;
        if (!method_5805() || method_31481() || !canUseAutonomousFlight()) {
            cancelInvalidAirborneDismountAssist();
            return;
        }
        // A new rider ends the assist without releasing the lease; mounted control takes over from
        // there.
        if (method_5782()) {
            airborneDismountAssistTicks = 0;
            return;
        }
        // On touchdown or entering water the lease is released, gravity returns, and horizontal
        // speed is cut to 30%.
        if (hasSubstantialGroundSupport() || method_24828() || method_5816()) {
            airborneDismountAssistTicks = 0;
            managedLandingRequested = false;
            releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
            setAiFlightActive(false);
            method_5875(false);
            class_243 motion = finiteMountedMotion(method_18798());
            method_18800(motion.field_1352 * 0.30D, 0.0D, motion.field_1350 * 0.30D);
            setFlightPresentation(FlightPresentation.NONE);
            useGroundFeedingNavigation();
            return;
        }
        airborneDismountAssistTicks--;
        // The lease can be lost to another owner mid-glide. It is re-acquired each tick, and the
        // assist is cancelled if that fails.
        if (!hasAiFlightLease(AiFlightLease.MANAGED_LANDING)) {
            if (!acquireAiFlightLease(AiFlightLease.MANAGED_LANDING)) {
                cancelInvalidAirborneDismountAssist();
                return;
            }
            managedLandingRequested = true;
        }
        if (managedLandingRequested) {
            method_5875(true);
            // Fall distance is zeroed every tick of the glide, so a long recovery descent deals no
            // fall damage.
            field_6017 = 0.0F;
            setFlightPresentation(FlightPresentation.RECOVERY_GLIDE);
        }
    }

    /**
     * Clears every flight lease, not only the managed landing one, and also clears the aerial
     * attack flag.
     */
    private void cancelInvalidAirborneDismountAssist() {
        airborneDismountAssistTicks = 0;
        frameworkAiFlightActive = false;
        aiFlightLeases.clear();
        managedLandingRequested = false;
        field_6011.method_12778(AERIAL_ATTACKING, false);
        syncAiFlightLeaseState();
        method_5875(false);
    }

    @Override
    protected void method_5627(class_1297 pPassenger) {
        if (!method_37908().field_9236) {
            MountedCameraAimServerService.clearMount(this);
        }
        // Captured before super adds the passenger, so the setup below runs only for the first
        // rider.
        boolean wasEmpty = !method_5782();
        boolean wasResting = isGenuinelySittingPose();
        super.method_5627(pPassenger);
        if (wasEmpty && (!method_37908().field_9236 || method_5787())) {
            method_24346(false);
            method_6179(false);
            wildSitTicks = 0;
            sleepTicks = 0;
            setBehavior(BehaviorState.TAMED);
            if (!method_37908().field_9236) {
                // The mounted rest pose carries over only when the dragon was already sitting on
                // solid ground, out of water and not in mounted flight.
                field_6011.method_12778(MOUNTED_RESTING, mountedRest.mount(
                        wasResting && hasSubstantialGroundSupport() && !method_5816()
                                && !isMountedFlightActive(),
                        getCommand()
                ));
            }
        }
        // Client only: mounted anatomy and pose caches are rebuilt from scratch for a new Night
        // Fury rider so stale frames are not reused.
        if (method_37908().field_9236 && wasEmpty && method_31483() == pPassenger
                && hasNightFuryRider()) {
            mountedAnatomy = null;
            mountedSupportSolver = null;
            cachedMountedPose = null;
            cachedMountedPoseFrame = null;
            advanceMountedAnatomy();
        }
    }

    @Override
    protected void method_5793(class_1297 pPassenger) {
        if (!method_37908().field_9236) {
            MountedCameraAimServerService.clearMount(this);
        }
        // These values must be captured before super removes the passenger, because afterwards the
        // controlling passenger and motion no longer reflect the rider.
        boolean removedControllingPassenger = method_31483() == pPassenger;
        boolean airborneEmergency = removedControllingPassenger
                && isMountedFlightActive()
                && !hasSubstantialGroundSupport()
                && !method_24828()
                && !method_5816()
                && !method_5771();
        class_243 inheritedMotion = finiteMountedMotion(method_18798());
        super.method_5793(pPassenger);
        if (method_37908().field_9236) return;
        if (removedControllingPassenger) {
            clearMountedBoostInput();
            cancelMountedPlasmaCharge();
            cancelMountedPlasmaWindup();
            setMountedFlightActive(false);
        }
        if (!method_5782()) {
            mountedRest.wake();
            field_6011.method_12778(MOUNTED_RESTING, false);
            clearMountedWaterBankExit();
            field_6011.method_12778(MOUNTED_MOTION_ACTIVE, false);
            setMountedFlightActive(false);
            method_6100(false);
            method_5728(false);
            if (airborneEmergency) {
                beginAirborneDismountAssist(inheritedMotion);
                if (pPassenger instanceof class_1309 dismounted && dismounted.method_5805()
                        && !dismounted.method_31481() && dismounted.method_37908() == method_37908()) {
                    // The rider gets bounded motion derived from the dragon's and has fall
                    // distance zeroed; this applies only if the rider is alive and in the same
                    // level.
                    dismounted.field_6017 = 0.0F;
                    dismounted.method_18799(boundedRiderDismountMotion(inheritedMotion));
                }
            } else {
                airborneDismountAssistTicks = 0;
                method_5875(false);
            }
            // The dragon goes back to sitting only under a SIT command while it has ground support
            // and is out of water.
            boolean returnToSit = getCommand() == DragonCommand.SIT
                    && DragonFollowRules.canEnterSitPose(hasSubstantialGroundSupport(),
                            method_5816());
            method_24346(returnToSit);
            if (returnToSit) {
                setAiFlightActive(false);
                setFlightPresentation(FlightPresentation.NONE);
                useGroundFeedingNavigation();
            }
        }
    }

    protected class_243 method_49482(class_1657 pPlayer, class_243 pTravelVector) {
        // Flight steering applies on the client, or on the server only for a rider allowed to
        // control it. Otherwise input falls back to ground movement.
        if (isMountedFlightActive() && !method_5771() && (method_37908().field_9236
                || canOwnerControlRide(pPlayer))) {
            DragonFlightInput flightInput = DragonFlightInput.fromRider(
                    mountedFlightProfile().controlPolicy(), pPlayer.method_36454(),
                    pPlayer.method_36455(), pPlayer.field_6212, pPlayer.field_6250,
                    pPlayer.method_5624()
            );
            return new class_243(flightInput.steering(), 0.0D, flightInput.throttle());
        }
        DragonMountedGroundTravelRules.GroundInput input =
                DragonMountedGroundTravelRules.groundInput(
                        pPlayer.field_6212, pPlayer.field_6250, pPlayer.method_5624()
                );
        return new class_243(input.strafe(), 0.0D, input.forward());
    }

    protected float method_49485(class_1657 pPlayer) {
        // Non-Night-Fury species always use ground speed, even with mounted flight active.
        if (strikeProfile() != StrikeDragonSpeciesProfile.NIGHT_FURY) {
            return DragonMountedGroundTravelRules.nadderSpeed(
                    method_45325(class_5134.field_23719),
                    isMountedGroundRunning(pPlayer)
            );
        }
        if (isMountedFlightActive()) {
            return NightFuryFlightRules.mountedFlightSpeed(method_45325(class_5134.field_23720));
        }
        return DragonMountedGroundTravelRules.nightFurySpeed(
                method_45325(class_5134.field_23719),
                isMountedGroundRunning(pPlayer)
        );
    }

    private boolean isMountedGroundRunning(class_1657 pPlayer) {
        return DragonMountedGroundTravelRules.groundInput(
                pPlayer.field_6212, pPlayer.field_6250, pPlayer.method_5624()
        ).running();
    }

    public boolean method_48155() {
        class_1297 passenger = method_31483();
        // Only a player who passes the ownership check controls the dragon; any other rider yields
        // no controller.
        return passenger instanceof class_1657 player && canOwnerControlGroundRide(player);
    }

    @Override
    @Nullable
    public class_1309 method_5642() {
        class_1297 passenger = method_31483();
        return passenger instanceof class_1657 player && canOwnerControlGroundRide(player)
                ? player : null;
    }

    protected class_243 method_52533(class_1297 pPassenger, class_4048 pDimensions,
            float pPartialTick) {
        DragonRiderAttachmentRules.AttachmentProfile attachment = dragonRiderAttachmentProfile();
        class_243 localSeat = new class_243(
                attachment.seatX(), attachment.seatY(), attachment.seatZ()
        );
        if (!isMountedFlightActive()) {
            // On the ground the seat rotates by yaw only; the factor converts degrees to radians.
            // In flight it follows the full body rotation at the partial tick.
            return localSeat.method_1024(-method_36454() * 0.017453292F);
        }
        FlightVector worldSeat = mountedBodyToWorld(pPartialTick).rotate(
                new FlightVector(localSeat.field_1352, localSeat.field_1351, localSeat.field_1350)
        );
        return new class_243(worldSeat.x(), worldSeat.y(), worldSeat.z());
    }

    @Override
    public DragonLifeStage getDragonLifeStage() {
        DragonLifeStage[] stages = DragonLifeStage.values();
        DragonLifeStage stage = stages[class_3532.method_15340(
                ((Byte) field_6011.method_12789(LIFE_STAGE)).byteValue(), 0, stages.length - 1
        )];
        cachedLifeStage = stage;
        return stage;
    }

    @Override
    public void setDragonLifeStage(DragonLifeStage pStage) {
        if (pStage == null) throw new IllegalArgumentException("Dragon life stage cannot be null");
        DragonLifeStage previous = cachedLifeStage;
        cachedLifeStage = pStage;
        field_6011.method_12778(LIFE_STAGE, (byte) pStage.ordinal());
        dragonLifeStageTicks = 0;
        // A juvenile stage sets a negative vanilla age equal to its duration so the base baby
        // logic treats the dragon as young; adult stages use age 0.
        super.method_5614(pStage.juvenile() ? -pStage.durationTicks() : 0);
        // Size must be recomputed after the cached stage changes, because the hitbox scales from
        // the cached stage.
        method_18382();
        // Attribute transitions run only on the server and only when the stage actually changes,
        // so re-applying the same stage does not rescale health or attributes twice.
        if (!method_37908().field_9236 && previous != pStage) {
            DragonLifeStageAttributes.applyTransition(this, pStage);
        }
    }

    @Override
    public int getDragonLifeStageTicks() { return dragonLifeStageTicks; }

    @Override
    public void setDragonLifeStageTicks(int pTicks) {
        // Ticks are normalized against the current stage first; the vanilla age is then derived
        // from the normalized value so both stay consistent.
        dragonLifeStageTicks = DragonLifeStageRules.normalizeTicks(getDragonLifeStage(), pTicks);
        if (!method_37908().field_9236 && getDragonLifeStage().juvenile()) {
            super.method_5614(DragonLifeStageRules.authoritativeVanillaAge(
                    getDragonLifeStage(), dragonLifeStageTicks, 0
            ));
        }
    }

    private void tickDragonLifeStage() {
        DragonLifeStageRules.Growth growth = DragonLifeStageRules.tick(
                getDragonLifeStage(), dragonLifeStageTicks
        );
        if (growth.changedStage()) {
            // Growth is refused when the larger hitbox would collide at the current position.
            // Ticks are held one short of the stage duration, so the next tick retries the
            // transition instead of resetting progress.
            if (!canOccupyLifeStage(growth.stage())) {
                setDragonLifeStageTicks(
                        Math.max(0, getDragonLifeStage().durationTicks() - 1)
                );
                return;
            }
            setDragonLifeStage(growth.stage());
            if (!growth.stage().juvenile()) {
                // The advancement fires only when growth reaches a non-juvenile stage.
                BDAAdvancements.grewUp(this);
            }
            playGrowthFeedback();
        } else {
            // No stage change: only the tick counter advances.
            dragonLifeStageTicks = growth.stageTicks();
        }
    }

    private boolean canOccupyLifeStage(DragonLifeStage pStage) {
        // Dimensions come from the entity type's base size scaled by the target stage, not from
        // the current pose, so the check tests the stage's hitbox.
        class_4048 dimensions = method_5864().method_18386().method_19539(
                pStage.hitboxWidthScale(), pStage.hitboxHeightScale()
        );
        return method_37908().method_8587(this, dimensions.method_30757(method_19538()));
    }

    private void playGrowthFeedback() {
        if (!(method_37908() instanceof class_3218 serverLevel)) return;
        serverLevel.method_8396(null, method_24515(), class_3417.field_14709,
                class_3419.field_15254, 0.75F, 1.15F);
        serverLevel.method_14199(class_2398.field_11211, method_23317(),
                method_23320(), method_23321(), 18, method_17681() * 0.35D,
                method_17682() * 0.30D, method_17681() * 0.35D, 0.08D);
    }

    /**
     * Restores saved state without going through setDragonLifeStage, so no transition attributes
     * are reapplied and the loaded health is kept. The loaded vanilla age is passed in so the
     * authoritative age can account for it.
     */
    private void restoreDragonLifeStage(DragonLifeStage pStage, int pStageTicks, int pLoadedAge,
            float pLoadedHealth) {
        cachedLifeStage = pStage;
        field_6011.method_12778(LIFE_STAGE, (byte) pStage.ordinal());
        dragonLifeStageTicks = DragonLifeStageRules.normalizeTicks(pStage, pStageTicks);
        super.method_5614(DragonLifeStageRules.authoritativeVanillaAge(
                pStage, dragonLifeStageTicks, pLoadedAge
        ));
        method_18382();
        DragonLifeStageAttributes.applyLoaded(this, pStage, pLoadedHealth);
    }

    @Override
    public void method_7217(boolean pBaby) {
        setDragonLifeStage(pBaby ? DragonLifeStage.TINY_TOOTH : DragonLifeStage.BROAD_WING);
    }

    @Override
    public void method_5674(class_2940<?> pKey) {
        super.method_5674(pKey);
        if (LIFE_STAGE.equals(pKey)) {
            DragonLifeStage[] stages = DragonLifeStage.values();
            cachedLifeStage = stages[class_3532.method_15340(
                    ((Byte) field_6011.method_12789(LIFE_STAGE)).byteValue(), 0,
                    stages.length - 1
            )];
            method_18382();
        }
        // Any change of mounted flight resets dive pitch and bank tracking on both sides. Leaving
        // flight also drops the no-gravity flag and the flight animation state, so the dragon
        // falls and animates normally again.
        if (MOUNTED_FLIGHT_ACTIVE.equals(pKey)) {
            if (method_37908().field_9236) {
                // The landing frame is cleared only when flight starts; on the way out it is left
                // in place for touchdown.
                if (isMountedFlightActive()) mountedLandingFrame.clear();
                resetMountedFlightPhysics(method_18798());
            }
            mountedDivePeakPitch = 0.0F;
            previousMountedRiderPitch = 0.0F;
            resetMountedBankTracking();
            if (!isMountedFlightActive()) {
                if (method_37908().field_9236) {
                    synchronizeMountedTouchdownYaw(method_36454());
                }
                method_5875(false);
                invalidateMountedFlightAnimationPresentation();
            }
        }
    }

    @Override
    public class_4048 method_55694(class_4050 pPose) {
        // This can run during construction, before the field initializer has assigned the cache,
        // so a null cache falls back to the default adult stage.
        DragonLifeStage stage = cachedLifeStage == null
                ? DragonLifeStage.BROAD_WING
                : cachedLifeStage;
        return super.method_55694(pPose)
                .method_19539(stage.hitboxWidthScale(), stage.hitboxHeightScale());
    }

    @Override
    public void setProfilePreviewMode(boolean pPreviewMode) {
        profilePreviewMode = pPreviewMode;
        if (pPreviewMode) {
            setCommand(DragonCommand.SIT);
            method_24346(true);
            method_18799(class_243.field_1353);
        }
    }

    @Override
    public boolean isProfilePreviewMode() { return profilePreviewMode; }

    public boolean isSittingAnimationActive() {
        return lastBaseAnimationRoute == BaseAnimationRoute.SIT;
    }

    @Override
    public class_238 method_5830() {
        // The render bounding box is widened so wings outside the hitbox are not culled.
        return super.method_5830().method_1009(11.0D, 2.0D, 7.0D);
    }

    private void savePendingTamingSession(class_2487 pTag) {
        // Only an active session with a known player is saved. A session that fails validation on
        // save is dropped silently.
        if (pendingFeedPlayer == null || feedingPhase == NightFuryTamingRules.OfferingPhase.NONE) return;
        try {
            new StrikeDragonTamingSessionState(
                    pendingFeedPlayer, pendingFeedOffering,
                    feedingPhase, pendingFeedConsumed, pendingFeedOrigin,
                    pendingFeedOriginYaw,
                    pendingFeedOriginPitch, feedApproachTicks,
                    feedingPhase == NightFuryTamingRules.OfferingPhase.EATING ? actionTicks : 0
            ).save(pTag);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void restorePendingTamingSession(class_2487 pTag) {
        StrikeDragonTamingSessionState.load(pTag).ifPresent(session -> {
            // A saved session is restored only if it matches the current tamer lock. Phases past
            // APPROACH require an existing lock.
            boolean playerMatchesLock = currentTamer == null
                    || currentTamer.equals(session.playerId());
            boolean consumedPhaseHasLock =
                    session.phase() == NightFuryTamingRules.OfferingPhase.APPROACH || currentTamer != null;
            if (!playerMatchesLock || !consumedPhaseHasLock) return;
            pendingFeedPlayer = session.playerId();
            pendingFeedOffering = session.offeringId();
            pendingFeedConsumed = session.consumed();
            feedingPhase = session.phase();
            pendingFeedOrigin = session.origin();
            pendingFeedOriginYaw = session.originYaw();
            pendingFeedOriginPitch = session.originPitch();
            feedApproachTicks = session.approachTicks();
            setBehavior(BehaviorState.FEEDING);
            useGroundFeedingNavigation();
            method_5942().method_6340();
            // The eating phase resumes with its remaining ticks and its visual item; other phases
            // clear any action.
            if (session.phase() == NightFuryTamingRules.OfferingPhase.EATING) {
                setAction(ActionState.EAT, session.eatingTicksRemaining());
                field_6011.method_12778(EATING_ITEM, class_1799.method_57359(method_56673(),
                        pTag.method_10562("EatingVisualItem")));
                beginGroundEncounterPresentation();
                holdStationaryPose();
            } else {
                setAction(ActionState.NONE, 0);
            }
        });
    }

}
