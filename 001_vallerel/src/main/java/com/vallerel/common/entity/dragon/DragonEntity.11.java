package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.server.dragon.DragonProfileServerService;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1496;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603,
    DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost,
    DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost,
    DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
    DragonTerritorialRetreatHost {
    private final DragonAwareness awareness = new DragonAwareness();

    @Nullable
    private UUID pendingInvitationPlayer;
    private static final class_2940<Boolean> BOARDING_ACTIVE = class_2945.method_12791(
        DragonEntity.class,
        class_2943.field_13323
    );
    private static final class_2940<Boolean> MOUNTED_SIT_LANDING = class_2945.method_12791(
        DragonEntity.class,
        class_2943.field_13323
    );
    private static final class_2940<Boolean> MOUNTED_MOTION_ACTIVE = class_2945.method_12791(
        DragonEntity.class,
        class_2943.field_13323
    );
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS = class_2945.method_12791(
        DragonEntity.class,
        class_2943.field_13327
    );
    private static final class_2940<Boolean> ALLOW_WATER_MOUNTING = class_2945.method_12791(
        DragonEntity.class,
        class_2943.field_13323
    );

    // Synced combat roll used for the unmounted flight attitude.
    private static final class_2940<Float> AUTONOMOUS_ROLL_DEGREES = class_2945.method_12791(
        DragonEntity.class,
        class_2943.field_13320
    );
    private int sleepTicks;
    private int wildSitTicks;
    // Non-negative while a mounted plasma charge is in progress.
    private int mountedPlasmaChargeTicks = -1;
    private int mountedBiteCooldownTicks;
    @Nullable
    private class_243 mountedBiteImpactPoint;
    private int airborneDismountAssistTicks;
    private int unsupportedAirTicks;
    private boolean wildLandingRestPending;
    private boolean managedLandingRequested;
    private double lastObservedDistance = Double.NaN;
    private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(
        0.0,
        0.0,
        0.0,
        0.0F
    );

    @Nullable
    private UUID observedPlayer;
    private final DragonOwnershipCombatHandoff ownershipCombatHandoff =
        new DragonOwnershipCombatHandoff();
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;
    private UUID pendingBoardingPlayer;
    private NightFuryBoardingHandoff pendingBoarding;
    private class_243 pendingBoardingPlayerPosition;
    private float pendingBoardingHealth;

    protected enum AiFlightLease {
        SPECIES_AERIAL_COMBAT,
        MANAGED_LANDING,
        TERRITORIAL_RETREAT
    }

    private enum ActionState {
        NONE,
        EAT,
        BONDING,
        BITE,
        PLASMA
    }

    private enum FlightPresentation {
        NONE,
        FLY,
        GLIDE,
        RECOVERY_GLIDE,
        HOVER,
        DIVE
    }

    private boolean canOwnerRide(class_1657 pPlayer) {
        return pPlayer.method_5805()
            && !pPlayer.method_7325()
            && this.method_5805()
            && !this.method_31481()
            && DragonFollowRules.canMount(
                this.method_6171(pPlayer),
                !this.canRideAtCurrentLifeStage(),
                this.isSaddled(),
                this.isVisuallyDowned(),
                this.method_6479(),
                this.method_5816(),
                this.method_37908().field_9236
                    ? this.field_6011.method_12789(ALLOW_WATER_MOUNTING)
                    : DragonConfigValues.allowWaterMounting()
            );
    }

    private void enforceMountedAdmission() {
        class_1297 passenger = this.method_31483();
        if (passenger == null) {
            return;
        }
        // Exactly one passenger is allowed, and it must be a player who may still ride. Any other
        // case, including an extra passenger, revokes the ride and ejects everyone.
        if (this.method_5685().size() == 1
            && passenger instanceof class_1657 player
            && this.canOwnerRide(player)) {
            return;
        }
        this.revokeMountedAuthorization(true);
    }

    private void revokeMountedAuthorization(boolean pEjectPassengers) {
        // Motion is captured before any state is cleared, so an airborne handoff keeps the
        // momentum the dragon had while mounted.
        class_243 inheritedMotion = finiteMountedMotion(this.method_18798());
        boolean airborne = !this.hasSubstantialGroundSupport()
            && !this.method_24828()
            && !this.method_5816()
            && !this.method_5771();
        // The dragon only counts as already flying on its own if one of these flight sources was
        // active. A dragon that is merely falling is not handed an airborne assist.
        boolean establishedAirborneOwner = this.isMountedFlightActive()
            || this.isAiFlightActive()
            || this.airborneDismountAssistTicks > 0
            || this.hasAiFlightLease(AiFlightLease.MANAGED_LANDING);
        boolean safeAirborneHandoff = airborne
            && DragonAirborneHandoffRules.shouldResumeMountedFlight(
                false,
                false,
                false,
                establishedAirborneOwner,
                this.unsupportedAirTicks,
                this.mountedGroundClearance()
            );
        this.clearMountedBoostInput();
        this.clearMountedBarrelRoll();
        this.cancelMountedPlasmaCharge();
        this.cancelMountedPlasmaWindup();
        this.mountedBiteCooldownTicks = 0;
        this.mountedBiteImpactPoint = null;
        if (this.getAction() == ActionState.BITE) {
            this.setAction(ActionState.NONE, 0);
        }
        this.method_5980(null);
        if (pEjectPassengers && this.method_5782()) {
            this.method_5772();
        }
        this.setMountedFlightActive(false);
        this.field_6011.method_12778(MOUNTED_MOTION_ACTIVE, false);
        this.method_6100(false);
        this.method_5728(false);
        // The assist starts only once the passengers are really gone. Otherwise flight is dropped
        // only when the dragon is on ground or in fluid, so a dragon still in the air keeps its
        // flight flag until it lands.
        if (safeAirborneHandoff && !this.method_5782() && this.canUseAutonomousFlight()) {
            this.beginAirborneDismountAssist(inheritedMotion);
        } else if (this.method_24828() || this.method_5816() || this.method_5771()) {
            this.method_5875(false);
        }
    }

    private boolean canOwnerControlRide(class_1657 pPlayer) {
        return this.canOwnerControlGroundRide(pPlayer);
    }

    private boolean canOwnerControlGroundRide(class_1657 pPlayer) {
        return this.method_6171(pPlayer)
            && this.canRideAtCurrentLifeStage()
            && this.isSaddled()
            && !this.isVisuallyDowned()
            && !this.method_6479();
    }

    private void requestGroundBoarding(class_1657 pPlayer) {
        // Only one boarding request is held at a time; a second request while one is pending is
        // ignored and does not replace the first player.
        if (this.pendingBoarding != null) {
            return;
        }
        this.pendingBoardingPlayer = pPlayer.method_5667();
        this.pendingBoardingPlayerPosition = pPlayer.method_19538();
        this.pendingBoardingHealth = this.method_6032();
        this.pendingBoarding = new NightFuryBoardingHandoff(this.field_6012);
        this.field_6011.method_12778(BOARDING_ACTIVE, true);
    }

    private void clearGroundBoarding() {
        this.field_6011.method_12778(BOARDING_ACTIVE, false);
        this.pendingBoarding = null;
        this.pendingBoardingPlayer = null;
        this.pendingBoardingPlayerPosition = null;
    }

    /**
     * Returns true while boarding is pending or has just attached, so the caller can skip other
     * movement this tick. While pending, the dragon stops in place and turns toward the player's
     * heading.
     */
    private boolean tickGroundBoarding() {
        if (this.pendingBoarding == null) {
            return false;
        }
        class_1657 player = this.method_37908().method_18470(this.pendingBoardingPlayer);
        if (player == null) {
            this.clearGroundBoarding();
            return false;
        }
        NightFuryBoardingHandoff.Eligibility eligibility =
            new NightFuryBoardingHandoff.Eligibility(
                this.canOwnerRide(player) && !this.method_5782() && !player.method_5765(),
                this.hasSubstantialGroundSupport()
                    && !this.method_5816()
                    && !this.method_5771()
                    && !this.method_6581()
                    && !this.isMountedFlightActive(),
                this.method_5968() == null
                    && this.method_6032() >= this.pendingBoardingHealth
                    && this.field_6235 == 0
                    && !this.isBolaRestrained()
                    && this.pendingFeedPlayer == null
                    && this.pendingBondPlayer == null
                    && this.pendingInvitationPlayer == null,
                DragonMountInteraction.canMount(player, class_1268.field_5808),
                player instanceof class_3222 serverPlayer
                    && (serverPlayer.method_56092(this.method_5829(), 0.0)
                    && this.method_6057(player)),
                player.method_19538().method_1025(this.pendingBoardingPlayerPosition) <= 0.0625
            );
        NightFuryBoardingHandoff.Decision decision = this.pendingBoarding.sample(
            this.field_6012,
            eligibility,
            this.field_6220,
            this.field_6283,
            player.method_36454(),
            player.method_36455()
        );
        if (decision == NightFuryBoardingHandoff.Decision.CANCEL) {
            this.clearGroundBoarding();
            return false;
        }
        if (decision == NightFuryBoardingHandoff.Decision.ATTACH) {
            // Boarding state is cleared before the mount attempt, so a failed mount does not leave
            // a stale request that blocks later boarding.
            this.clearGroundBoarding();
            if (player.method_5804(this)) {
                this.prepareForOwnerMount();
            }
            return true;
        }
        this.useGroundFeedingNavigation();
        this.method_5942().method_6340();
        this.method_5962().method_6239(
            this.method_23317(),
            this.method_23318(),
            this.method_23321(),
            0
        );
        float heading = NightFuryMountedLook.followHeading(this.field_6283, player.method_36454());
        this.method_36456(heading);
        this.field_6283 = heading;
        this.field_6241 = heading;
        return true;
    }

    private void prepareForOwnerMount() {
        this.field_6011.method_12778(MOUNTED_SIT_LANDING, false);
        // Motion and the resume decision are captured before the AI and flight flags below are
        // cleared, because the decision depends on those flags.
        class_243 motion = finiteMountedMotion(this.method_18798());
        boolean supported = this.hasSubstantialGroundSupport()
            || this.method_24828()
            || this.field_36331;
        boolean resumeMountedFlight = DragonAirborneHandoffRules.shouldResumeMountedFlight(
            supported,
            this.method_5816(),
            this.method_5771(),
            this.isMountedFlightActive()
                || this.isAiFlightActive()
                || this.airborneDismountAssistTicks > 0
                || this.hasAiFlightLease(AiFlightLease.MANAGED_LANDING),
            this.unsupportedAirTicks,
            this.mountedGroundClearance()
        );
        this.method_24346(false);
        this.method_5980(null);
        this.method_5942().method_6340();
        this.method_5962().method_6239(
            this.method_23317(),
            this.method_23318(),
            this.method_23321(),
            0
        );
        this.airborneDismountAssistTicks = 0;
        this.managedLandingRequested = false;
        this.setAiFlightActive(false);
        this.setMountedFlightActive(false);
        this.method_6100(false);
        this.method_5728(false);
        // A dragon that was in the air and not supported carries on straight into mounted flight
        // with its current motion and fall distance reset. Otherwise it lands, and its downward
        // speed is held at least at -0.1 while in the air.
        if (resumeMountedFlight
            && DragonLifeStageRules.canUseMountedFlight(this.getDragonLifeStage())) {
            this.setMountedFlightActive(true);
            this.field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
            this.method_5875(true);
            this.field_6017 = 0.0F;
            this.method_18799(motion);
            this.setFlightPresentation(FlightPresentation.GLIDE);
            return;
        }
        this.method_5875(false);
        this.method_18800(
            0.0,
            this.method_24828() ? 0.0 : Math.min(motion.field_1351, -0.1),
            0.0
        );
    }

    @Override
    public boolean method_5643(class_1282 pSource, float pAmount) {
        if (this.isFriendlyTamedDragon(pSource.method_5529())) {
            return false;
        }
        // Wild-dragon reactions run only on the server and only for positive damage. Players who
        // cannot influence a wild Night Fury are skipped entirely.
        if (!this.method_37908().field_9236 && !this.method_6181() && pAmount > 0.0F) {
            class_1297 attacker = pSource.method_5529();
            if (!(attacker instanceof class_1657 player) || canInfluenceWildNightFury(player)) {
                if (this.pendingFeedPlayer != null || this.pendingBondPlayer != null
                    || this.pendingInvitationPlayer != null) {
                    // Harm from this source interrupts any pending feed, bond or invitation.
                    this.finishPendingInteraction();
                }
                if (attacker instanceof class_1657 attackerPlayer
                    && DragonLifeStageRules.canUseCombat(this.getDragonLifeStage())) {
                    this.latchWildAggro(attackerPlayer);
                }
            }
        }
        float healthBefore = this.method_6032();
        // Damage is scaled by the resistance rules before the base class applies it. The health
        // difference below therefore measures the damage actually taken, not the raw amount.
        boolean accepted = super.method_5643(
            pSource,
            DragonDamageResistance.incoming(pSource, pAmount)
        );
        if (accepted) {
            DragonTerritorialRetreat.acceptedDamage(this, pSource, healthBefore - this.method_6032());
            // Only damage that lowered health, and came from a living non-ally, is treated as a
            // noticed hit.
            if (!this.method_37908().field_9236
                && healthBefore > this.method_6032()
                && pSource.method_5529() instanceof class_1309 attacker
                && !this.method_5722(attacker)) {
                this.awareness.noticeProjectileHit(this, attacker);
                if (!this.method_6181() && !(attacker instanceof class_1657)) {
                    // A non-player attacker ends any wild encounter in progress.
                    if (this.pendingFeedPlayer != null || this.pendingBondPlayer != null
                        || this.pendingInvitationPlayer != null) {
                        this.finishPendingInteraction();
                    }
                    this.endGroundEncounterPresentation();
                    this.observedPlayer = null;
                    this.lastObservedDistance = Double.NaN;
                    this.sleepTicks = 0;
                    this.wildSitTicks = 0;
                    this.wildLandingRestPending = false;
                }
            }
        }
        return accepted;
    }

    @Override
    public void method_6078(class_1282 pSource) {
        this.clearMountedBoostInput();
        // The death flag is read before the superclass call so that the cleanup and inventory
        // release run once, on the transition into death on the server.
        boolean wasDead = this.field_6272;
        super.method_6078(pSource);
        if (!wasDead && this.field_6272 && this.method_37908() instanceof class_3218 serverLevel) {
            this.revokeMountedAuthorization(true);
            this.cancelInvalidAirborneDismountAssist();
            DragonProfileServerService.releaseInventoryOnDeath(serverLevel, this);
        }
    }

    @Override
    public boolean method_18395(class_1309 pTarget) {
        return DragonLifeStageRules.canUseCombat(this.getDragonLifeStage())
            && !this.isVisuallyDowned()
            && !this.isFriendlyTamedDragon(pTarget)
            // Creative-mode players are never targeted.
            && (!(pTarget instanceof class_1657 player) || !player.method_7337())
            && super.method_18395(pTarget);
    }

    @Override
    public void method_5980(@Nullable class_1309 pTarget) {
        // The target is dropped to null when the life stage cannot fight or the retreat or
        // autonomous-combat rules reject it. Clearing a target with null is always accepted when
        // the stage can fight.
        super.method_5980(
            DragonLifeStageRules.canUseCombat(this.getDragonLifeStage())
                && (pTarget == null
                || DragonTerritorialRetreat.permitsTarget(this, pTarget)
                && this.allowsAutonomousCombatTarget(pTarget))
                ? pTarget
                : null
        );
        DragonTerritorialRetreat.targetChanged(this, this.method_5968());
        // Handoff and retreat bookkeeping use the target actually stored, which may differ from
        // the one passed in.
        if (this.method_6181() && this.method_5968() != null) {
            this.ownershipCombatHandoff.defend(this.method_5968().method_5667());
        }
        if (this.method_5968() instanceof HooliganEntity && isEligibleHooliganTarget(this.method_5968())) {
            endGroundEncounterPresentation();
        }
    }

    @Override
    public boolean method_5722(class_1297 pEntity) {
        if (this.isFriendlyTamedDragon(pEntity)) {
            return true;
        }
        // Wild dragons treat tamed pets and tamed horses as allies, other BDA dragons excepted.
        if (!this.method_6181()
            && !BdaDragonTargeting.isBdaDragon(pEntity)
            && (pEntity instanceof class_1321 tamable && tamable.method_6181()
            || pEntity instanceof class_1496 horse && horse.method_6727())) {
            return true;
        }
        return super.method_5722(pEntity);
    }

    @Override
    public boolean method_6121(class_1297 pTarget) {
        if (!DragonLifeStageRules.canUseCombat(this.getDragonLifeStage())
            || this.isFriendlyTamedDragon(pTarget)) {
            return false;
        }
        // Navigation is stopped and the dragon faces the bite point before the bite, so the attack
        // resolves from a still pose. A stored mounted impact point takes priority over the
        // target's eye position.
        if (pTarget instanceof class_1309 living) {
            this.method_5942().method_6340();
            this.method_5962().method_6239(
                this.method_23317(),
                this.method_23318(),
                this.method_23321(),
                0
            );
            this.faceCombatPoint(
                this.mountedBiteImpactPoint == null
                    ? living.method_33571()
                    : this.mountedBiteImpactPoint,
                35.0F
            );
        }
        this.setAction(ActionState.BITE, 18);
        boolean hit = super.method_6121(pTarget);
        // The impact point is single-use and is cleared whether or not the bite hits.
        this.mountedBiteImpactPoint = null;
        return hit;
    }

    private boolean isFriendlyTamedDragon(@Nullable class_1297 pEntity) {
        // Whether two dragons are allied depends on both being tamed and on the config's
        // protect-tamed-dragons setting.
        boolean otherTame = pEntity instanceof class_1321 tamable && tamable.method_6181();
        return DragonAllegianceRules.areTamedDragonsAllied(
            this.method_6181(),
            pEntity instanceof DragonThreat,
            otherTame,
            DragonConfigValues.protectTamedDragons()
        );
    }

    /**
     * Plasma is never fired underwater, by either the dragon or the target, or at targets that
     * cannot be aimed at.
     */
    public void method_7105(class_1309 pTarget, float pDistanceFactor) {
        if (DragonLifeStageRules.canUseRangedAttack(this.getDragonLifeStage())) {
            if (!this.canAdmitAutonomousCombatTarget(pTarget)) {
                return;
            }
        } else {
            return;
        }
        if (!DragonCombatKnowledge.canAim(this, pTarget)
            || this.isFriendlyTamedDragon(pTarget)
            || this.isFireSuppressed()
            || pTarget.method_5816()
            || this.method_5816()) {
            return;
        }
        class_243 aimPoint = this.predictedGroundAim(pTarget);
        this.faceAerialShot(aimPoint);
        this.firePlasmaAt(aimPoint);
    }

    /**
     * The aim leads the target by ten ticks of horizontal velocity; vertical velocity is ignored.
     * For example, a velocity of (0.2, -, -0.1) shifts the aim 2 blocks in x and -1 in z. The 0.15
     * lifts the aim slightly above the target's feet.
     */
    private class_243 predictedGroundAim(class_1309 pTarget) {
        if (!DragonCombatKnowledge.canAim(this, pTarget)) {
            return DragonCombatKnowledge.positionOrHold(this, pTarget).method_1031(0.0, 0.15, 0.0);
        }
        class_243 velocity = pTarget.method_18798();
        return new class_243(
            pTarget.method_23317() + velocity.field_1352 * 10.0,
            pTarget.method_23318() + 0.15,
            pTarget.method_23321() + velocity.field_1350 * 10.0
        );
    }

    protected DragonMouthLocator.Profile mouthLocatorProfile() {
        return DragonMouthLocator.Profile.NIGHT_FURY;
    }

    @Override
    public class_243 getBreathOrigin() {
        // When a mounted anatomy frame is available, its mouth locator is used directly and the
        // estimate below is skipped.
        if (this.mountedAnatomyFrame(1.0F) != null) {
            return this.mountedAnatomyPoint("locator_mouth", 1.0F);
        }
        DragonMouthLocator.Profile profile = this.mouthLocatorProfile();
        boolean nadder = profile == DragonMouthLocator.Profile.DEADLY_NADDER;
        boolean inWater = this.method_5816();
        // In water the body pitch is fixed and slightly nose-down. In the air it follows the
        // entity pitch, clamped to ±52 degrees for the Nadder and ±90 for others, and it is flat
        // while hovering. Nadders use the airborne presentation while others use the flying flag.
        float bodyPitch = inWater
            ? (nadder ? -7.0F : -9.0F)
            : (nadder ? this.isAirbornePresentationActive() : this.method_6581())
            && !this.isHoverPresentationActive()
            ? class_3532.method_15363(
                this.method_36455(),
                nadder ? -52.0F : -90.0F,
                nadder ? 52.0F : 90.0F
            )
            : 0.0F;
        FlightQuaternion bodyToWorld = this.isMountedFlightActive()
            ? this.mountedFlightPhysicsState.bodyToWorld()
            : FlightQuaternion.fromHeadingDegrees(this.field_6283)
                .multiply(FlightQuaternion.fromAxisAngle(
                    FlightVector.BODY_RIGHT,
                    Math.toRadians(bodyPitch)
                ));
        float autonomousRoll = this.field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES);
        // A synced roll smaller than 0.001 degrees is treated as level flight, so the plain
        // heading-and-pitch attitude is kept.
        if (!nadder && !this.isMountedFlightActive() && this.method_6581()
            && Math.abs(autonomousRoll) > 0.001F) {
            bodyToWorld = NightFuryCombatRoll.attitude(
                this.field_6283,
                this.getFlightPresentationPitchDegrees(1.0F),
                autonomousRoll
            );
        }
        boolean tracking = this.shouldUseProceduralHeadTracking();
        class_243 root = inWater
            ? this.method_19538().method_1031(0.0, nadder ? -0.22 : -0.28, 0.0)
            : this.method_19538();
        if (tracking && this.hasNightFuryRider()) {
            NightFuryMountedLook.Aim aim = this.mountedHeadAim();
            return DragonMouthLocator.worldPosition(
                profile,
                this.getDragonLifeStage(),
                root,
                bodyToWorld,
                aim.headYaw(),
                aim.headPitch(),
                this.method_55693(),
                aim.neckYaw(),
                aim.neckPitch()
            );
        }
        return DragonMouthLocator.worldPosition(
            profile,
            this.getDragonLifeStage(),
            root,
            bodyToWorld,
            tracking ? class_3532.method_15393(this.field_6283 - this.field_6241) : 0.0F,
            tracking ? this.proceduralHeadPitchDegrees(-this.method_36455()) : 0.0F,
            this.method_55693()
        );
    }

    private void faceAerialShot(class_243 pAimPoint) {
        this.faceCombatPoint(pAimPoint, 60.0F);
    }

    /**
     * Body, head and entity yaw are all snapped to the aim at once. Pitch is clamped to ±maximum,
     * where a positive value means looking down, matching the game's pitch sign. For example, a
     * target 1 block up and 1 block away gives a pitch of -45.
     */
    private void faceCombatPoint(class_243 pAimPoint, float pMaximumPitch) {
        double x = pAimPoint.field_1352 - this.method_23317();
        double y = pAimPoint.field_1351 - this.method_23320();
        double z = pAimPoint.field_1350 - this.method_23321();
        double horizontalDistance = Math.sqrt(x * x + z * z);
        // The atan2 result is shifted by 90 degrees to convert from math angle to the game's yaw,
        // where 0 faces +z.
        float yaw = (float) (Math.atan2(z, x) * (180.0 / Math.PI)) - 90.0F;
        float pitch = class_3532.method_15363(
            (float) -(Math.atan2(y, horizontalDistance) * (180.0 / Math.PI)),
            -pMaximumPitch,
            pMaximumPitch
        );
        this.method_5988().method_6230(
            pAimPoint.field_1352,
            pAimPoint.field_1351,
            pAimPoint.field_1350,
            180.0F,
            pMaximumPitch
        );
        this.method_36456(yaw);
        this.field_6283 = yaw;
        this.field_6241 = yaw;
        this.method_36457(pitch);
    }

    @Override
    public boolean tryStartMountedBite(class_3222 pRider) {
        return this.tryStartMountedBite(pRider, null);
    }

    @Override
    public boolean tryStartMountedBite(class_3222 pRider, @Nullable DragonFlightInput pAttackInput) {
        // A bite cannot start while a plasma charge is in progress, which is marked by
        // mountedPlasmaChargeTicks being zero or more.
        if (pRider == null
            || this.mountedPlasmaChargeTicks >= 0
            || !MountedDragonControlRules.canStartBite(
                this.mountedRiderState(pRider),
                this.isGenuinelySittingPose(),
                this.getAction() == ActionState.NONE,
                this.mountedBiteCooldownTicks
            )) {
            return false;
        }
        // The cooldown is set before the target search, so a missed bite still costs the full
        // cooldown.
        this.mountedBiteCooldownTicks = DragonConfigValues.mountedBiteCooldownTicks();
        class_1309 target = this.findMountedBiteTarget(pRider, pAttackInput);
        if (target == null) {
            // No target: turn toward the rider's look and play the bite as a miss.
            class_243 missDirection = this.mountedAuthoritativeLook(pRider, pAttackInput);
            this.snapMountedRangedAttackReleaseHeading(missDirection);
            this.beginMountedBitePresentation();
            return true;
        }

        class_243 bitePoint = this.mountedBiteImpactPoint == null
            ? target.method_33571()
            : this.mountedBiteImpactPoint;
        class_243 biteDirection = bitePoint.method_1020(this.method_19538());
        this.snapMountedRangedAttackReleaseHeading(biteDirection);
        // In mounted flight, a target outside the shot yaw reach gets only the bite animation and
        // no damage; the call still returns true because the bite was used.
        if (this.isMountedFlightActive()
            && !DragonMountedGroundTravelRules.groundAttackAligned(
                this.method_36454(),
                biteDirection.field_1352,
                biteDirection.field_1350,
                this.mountedShotYawReach()
            )) {
            this.beginMountedBitePresentation();
            return true;
        }
        this.method_6121(target);
        return true;
    }

    protected void beginMountedBitePresentation() {
        this.setAction(ActionState.BITE, 18);
    }

}
