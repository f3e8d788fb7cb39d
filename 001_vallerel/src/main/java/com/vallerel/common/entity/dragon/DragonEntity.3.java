package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.StationaryBodyRotationControl;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonInvestigateSoundGoal;
import com.vallerel.common.entity.dragon.perception.PerceivedDragonTargetGoal;
import com.vallerel.common.entity.dragon.perception.RememberedDragonRetaliationGoal;
import com.vallerel.common.server.dragon.MountedDragonFlightServerService;
import net.minecraft.class_1330;
import net.minecraft.class_1352;
import net.minecraft.class_1386;
import net.minecraft.class_1399;
import net.minecraft.class_1403;
import net.minecraft.class_1406;
import net.minecraft.class_1407;
import net.minecraft.class_1408;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1588;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import org.joml.Vector3f;
import software.bluelib.loader.animatable.entity.BlueEntity;

/**
 * Server and client share one dragon entity. Each tracked value below is synced through the
 * entity's data tracker, so the server writes it and the client only reads it for animation and
 * heading.
 */
public class DragonEntity extends class_1471
        implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost,
        HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource,
        BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost,
        DragonTerritorialRetreatHost {
    private static final class_2940<class_1799> EATING_ITEM
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13322);
    private static final class_2940<class_2338> TAMING_FOOD_BLOCK
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13324);
    private static final class_2940<Float> TAMING_FOOD_X
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> TAMING_FOOD_Y
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> TAMING_FOOD_Z
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> TAMING_PLAYER
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> TAMING_PHASE
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Long> TAMING_PHASE_START
            = class_2945.method_12791(DragonEntity.class, class_2943.field_39965);

    private static final class_2940<Byte> BEHAVIOR
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13319);
    private static final class_2940<Byte> ACTION
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13319);
    private static final class_2940<Integer> ACTION_SEQUENCE
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Float> SUSPICION
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> TRUST
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> SADDLED
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> BLINKING
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> BLINK_SEQUENCE
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> GROUND_ENCOUNTER
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Float> ENCOUNTER_BODY_YAW
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HEAD_TRACKING
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> AERIAL_ATTACKING
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> AI_FLIGHT_ACTIVE
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> GROUND_STEP_ACTIVE
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> BOARDING_ACTIVE
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_FLIGHT_ACTIVE
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_SIT_LANDING
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_RESTING
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_MOTION_ACTIVE
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_LAUNCH_HOVER
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Float> MOUNTED_LAUNCH_HOVER_Y
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> MOUNTED_WATER_LAUNCH
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Float> MOUNTED_AIM_YAW
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> MOUNTED_AIM_PITCH
            = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);

    /**
     * The tracked keys above are registered in declaration order, but every key must get a default
     * here before first use. A key declared without a default fails when the entity is built.
     */
    @Override
    protected void method_5693(class_2945.class_9222 pBuilder) {
        super.method_5693(pBuilder);
        // -1 marks "no taming player". Any real entity id is zero or positive, so readers must
        // treat a negative value as empty.
        pBuilder.method_56912(TAMING_PLAYER, -1);
        pBuilder.method_56912(EATING_ITEM, class_1799.field_8037);
        pBuilder.method_56912(TAMING_FOOD_BLOCK, class_2338.field_10980);
        pBuilder.method_56912(TAMING_FOOD_X, 0.0F);
        pBuilder.method_56912(TAMING_FOOD_Y, 0.0F);
        pBuilder.method_56912(TAMING_FOOD_Z, 0.0F);
        pBuilder.method_56912(TAMING_PHASE, 0);
        pBuilder.method_56912(TAMING_PHASE_START, 0L);
        // Enum states are stored as ordinal bytes. Reordering or inserting constants in
        // BehaviorState or ActionState changes what the stored byte means on both sides.
        pBuilder.method_56912(BEHAVIOR, (byte) BehaviorState.ROAMING.ordinal());
        pBuilder.method_56912(ACTION, (byte) ActionState.NONE.ordinal());
        pBuilder.method_56912(ACTION_SEQUENCE, 0);
        pBuilder.method_56912(SUSPICION, 0.0F);
        pBuilder.method_56912(TRUST, 0.0F);
        pBuilder.method_56912(SADDLED, false);
        pBuilder.method_56912(BLINKING, false);
        pBuilder.method_56912(BLINK_SEQUENCE, 0);
        pBuilder.method_56912(GROUND_ENCOUNTER, false);
        pBuilder.method_56912(ENCOUNTER_BODY_YAW, 0.0F);
        pBuilder.method_56912(HEAD_TRACKING, false);
        pBuilder.method_56912(AERIAL_ATTACKING, false);
        pBuilder.method_56912(AI_FLIGHT_ACTIVE, false);
        pBuilder.method_56912(GROUND_STEP_ACTIVE, false);
        pBuilder.method_56912(MOUNTED_FLIGHT_ACTIVE, false);
        pBuilder.method_56912(BOARDING_ACTIVE, false);
        pBuilder.method_56912(MOUNTED_MOTION_ACTIVE, false);
        pBuilder.method_56912(MOUNTED_RESTING, false);
        pBuilder.method_56912(MOUNTED_SIT_LANDING, false);
        pBuilder.method_56912(MOUNTED_TAKEOFF_TICKS, 0);
        pBuilder.method_56912(MOUNTED_DEPARTURE_HOP, false);
        pBuilder.method_56912(MOUNTED_LAUNCH_HOVER, false);
        pBuilder.method_56912(MOUNTED_LAUNCH_HOVER_Y, 0.0F);
        pBuilder.method_56912(MOUNTED_WATER_LAUNCH, false);
        pBuilder.method_56912(MOUNTED_AIM_YAW, 0.0F);
        pBuilder.method_56912(MOUNTED_AIM_PITCH, 0.0F);
        // Stamina starts full: the current value and the maximum both take the configured maximum,
        // read when the entity is constructed.
        pBuilder.method_56912(MOUNTED_FLIGHT_STAMINA, DragonConfigValues.boostMaximumStamina());
        pBuilder.method_56912(MOUNTED_FLIGHT_STAMINA_MAXIMUM, DragonConfigValues.boostMaximumStamina());
        // -1 means no plasma charge is in progress. Zero would read as a charge that has just
        // begun.
        pBuilder.method_56912(MOUNTED_PLASMA_CHARGE_TICKS, -1);
        pBuilder.method_56912(MOUNTED_RANGED_ALIGNING, false);
        pBuilder.method_56912(FIRING_AIM, new Vector3f());
        pBuilder.method_56912(MOUNTED_RANGED_COOLDOWN_TICKS, 0);
        pBuilder.method_56912(MOUNTED_BOOST_ACTIVE, false);
        pBuilder.method_56912(MOUNTED_DIVE_RAMP_TICKS, DragonConfigValues.diveRampTicks());
        pBuilder.method_56912(MOUNTED_DIVE_SPEED_MULTIPLIER, (float) DragonConfigValues.diveSpeedMultiplier());
        pBuilder.method_56912(MOUNTED_BOOST_SPEED_PERCENT, DragonConfigValues.boostSpeedPercent());
        pBuilder.method_56912(ALLOW_WATER_MOUNTING, DragonConfigValues.allowWaterMounting());
        pBuilder.method_56912(MOUNTED_BANK_TARGET_DEGREES, 0.0F);
        pBuilder.method_56912(MOUNTED_BARREL_ROLL_DIRECTION, (byte) 0);
        pBuilder.method_56912(MOUNTED_BARREL_ROLL_PROGRESS, 0.0F);
        pBuilder.method_56912(AUTONOMOUS_ROLL_DEGREES, 0.0F);
        pBuilder.method_56912(MOUNTED_FLIGHT_STATE, (byte) NightFuryFlightRules.MountedFlightState.FLIGHT.ordinal());
        pBuilder.method_56912(MOUNTED_LANDING_ANIMATION_TICKS, 0);
        pBuilder.method_56912(MOUNTED_DIVE_ENERGY, 0.0F);
        // 1.0 is the fully open wing. A new dragon starts with its wings spread, not folded.
        pBuilder.method_56912(MOUNTED_WING_OPENNESS, 1.0F);
        pBuilder.method_56912(DIVING, false);
        pBuilder.method_56912(GLIDING, false);
        pBuilder.method_56912(HOVERING, false);
        pBuilder.method_56912(WATER_EXITING, false);
        pBuilder.method_56912(BOLA_RESTRAINED, false);
        pBuilder.method_56912(COMMAND, (byte) DragonCommand.FOLLOW.ordinal());
        pBuilder.method_56912(LIFE_STAGE, (byte) DragonLifeStage.BROAD_WING.ordinal());
        // Integer.MIN_VALUE marks that no appearance hash has been computed yet.
        pBuilder.method_56912(APPEARANCE_IDENTITY_HASH, Integer.MIN_VALUE);
    }

    /**
     * The per-tick order matters. Snapshots of the previous roll, bank and wing values are taken
     * before super ticks, so client interpolation lerps between this tick and the last one.
     */
    @Override
    public void method_5773() {
        // A defeat death left pending runs once, at the start of the server tick. The flag is
        // cleared first, so the death is not triggered again on the next tick.
        if (!method_37908().field_9236 && legacyDefeatDeathPending) {
            legacyDefeatDeathPending = false;
            method_6033(0.0F);
            method_6078(method_48923().method_48830());
        }
        double groundStartX = method_23317();
        double groundStartZ = method_23321();
        float previousBodyYaw = field_6283;
        // Previous-frame copies are taken before anything below changes the current values. Taking
        // them afterwards would make the interpolation step zero.
        mountedBankDegreesO = mountedBankDegrees;
        mountedBarrelRollProgressO
                = (Float) field_6011.method_12789(MOUNTED_BARREL_ROLL_PROGRESS);
        autonomousRollDegreesO
                = (Float) field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES);
        if (!method_37908().field_9236 && autonomousRollCooldown > 0) {
            autonomousRollCooldown--;
        }
        mountedWingOpennessO
                = (Float) field_6011.method_12789(MOUNTED_WING_OPENNESS);
        // This runs before super.method_5773(), so an airborne state restored from save is
        // corrected before movement and AI act on it this tick.
        if (!method_37908().field_9236) {
            recoverUnsupportedAirborneStateAfterLoad();
        }
        super.method_5773();
        if (!method_37908().field_9236) {
            updateAutonomousRollLifecycle();
            // The dry landing spot is sampled every 20 ticks. It is only stored while grounded on
            // substantial support and out of water.
            if (method_24828() && !method_5816() && field_6012 % 20 == 0 && hasSubstantialGroundSupport()) {
                lastDryLandingPosition = method_19538();
            }
            // A touchdown only finishes while no feeding or bonding handshake is pending. Either a
            // managed-landing lease, or autonomous landing motion applied this very tick, must
            // also be present.
            if (!method_5782() && pendingFeedPlayer == null
                    && pendingBondPlayer == null
                    && (hasAiFlightLease(AiFlightLease.MANAGED_LANDING)
                    || autonomousLandingMotionTick == field_6012)
                    && hasAutonomousLandingContact()) {
                finishAutonomousTouchdown();
            }
            unsupportedAirTicks = DragonAirborneHandoffRules.nextUnsupportedTicks(unsupportedAirTicks,
                    hasSubstantialGroundSupport() || method_24828() || field_36331,
                    method_5816(), method_5771());
            // Written every server tick, so the client flag always reflects the current ground
            // step.
            field_6011.method_12778(GROUND_STEP_ACTIVE, isControlledGroundStep());
            enforceMountedAdmission();
            int landingAnimationTicks = (Integer) field_6011.method_12789(
                    MOUNTED_LANDING_ANIMATION_TICKS);
            // Counts down to zero and stops there. The value is never driven negative.
            if (landingAnimationTicks > 0) {
                field_6011.method_12778(MOUNTED_LANDING_ANIMATION_TICKS, landingAnimationTicks - 1);
            }
        }
        // Mounted flight is dropped once there is no player rider, or once the rider is no longer
        // riding this dragon. The motion is captured before the flag is cleared, so an assisted
        // dismount can carry on with the old velocity.
        if (!method_37908().field_9236 && isMountedFlightActive() && (!(method_31483() instanceof class_1657 rider) || rider.method_5854() != this)) {
            class_243 inheritedMotion = finiteMountedMotion(method_18798());
            // The dismount assist is only started when the dragon would otherwise fall. That means
            // it is not a passenger, has no ground contact, and is in neither water nor lava.
            boolean airborneEmergency = !method_5782()
                    && !hasSubstantialGroundSupport() && !method_24828()
                    && !method_5816() && !method_5771();
            setMountedFlightActive(false);
            if (airborneEmergency) {
                beginAirborneDismountAssist(inheritedMotion);
            }
        }
        if (!method_37908().field_9236) {
            tickAirborneDismountAssist();
        }
        // Banking is eased toward the synced target on the client only. The server just publishes
        // the target degrees.
        if (method_37908().field_9236) {
            mountedBankDegrees = NightFuryFlightRules.nextMountedBankDegrees(
                    mountedBankDegrees, (Float) field_6011.method_12789(MOUNTED_BANK_TARGET_DEGREES));
        }
        if (method_24828() || method_5816()) {
            // Ground presentation persists for 6 ticks after contact is lost. Brief hops therefore
            // do not flip the pose to airborne.
            groundSupportPresentationTicks = 6;
        } else if (groundSupportPresentationTicks > 0) {
            groundSupportPresentationTicks--;
        }
        // During a ground encounter, the body yaw is pinned to the synced anchor. Head yaw follows
        // the anchor as well unless head tracking is on.
        if ((Boolean) field_6011.method_12789(GROUND_ENCOUNTER)) {
            float anchoredYaw = (Float) field_6011.method_12789(ENCOUNTER_BODY_YAW);
            method_36456(anchoredYaw);
            // In the client's CONTACT phase, the body turns from its previous yaw toward the
            // anchor instead of snapping to it.
            field_6283 = method_37908().field_9236 && getNaturalTamingPhase()
                    == NaturalDragonTamingHost.Phase.CONTACT
                    ? DragonGroundTurning.contactHeading(previousBodyYaw, anchoredYaw)
                    : anchoredYaw;
            if (!(Boolean) field_6011.method_12789(HEAD_TRACKING)) {
                field_6241 = anchoredYaw;
            }
        }
        tickMountedLandingFrame();
        advanceMountedAnatomy();
        // Only horizontal distance counts. For example, a move of 3 on X and 4 on Z gives 5.0.
        previousGroundTravelDistance = Math.hypot(method_23317() - groundStartX, method_23321() - groundStartZ);
        if (!method_37908().field_9236 && hasNightFuryRider()) {
            tickMountedPlasmaAttack();
            if (mountedAnatomy != null) {
                // A snapshot is sent only when mounted anatomy exists.
                MountedDragonFlightServerService.broadcastSnapshot(this, mountedAnatomySnapshotState());
            }
        }
    }

    /**
     * Goal priorities are ordered with lower numbers first. The juvenile panic goal at -1 outranks
     * every other goal, including the owner-follow goal registered at 0.
     */
    protected void method_5959() {
        juvenilePanic = new DragonJuvenilePanicGoal(this, new DragonJuvenilePanicGoal.Movement() {
            @Override public boolean available() {
                return !isVisuallyDowned() && !method_5816()
                        && !method_5771();
            }
            @Override public boolean grounded() { return hasStableGroundSupport(); }
            @Override public void begin() { beginJuvenileEscape(); }
            @Override public void steer(class_243 point, boolean ground) {
                steerJuvenileEscape(point, ground);
            }
            @Override public void end() { endJuvenileEscape(); }
        });
        field_6201.method_6277(-1, juvenilePanic);
        field_6201.method_6277(0, new BolaRestraintGoal());
        field_6201.method_6277(1, new DragonDamageReactionGoal(this,
                () -> !isAiFlightActive() && !isVisuallyDowned()
                        && !isFlightPresentationActive() && hasStableGroundSupport(),
                target -> {
                    threatWarningActive = true;
                    holdAutonomousGroundCombat(target);
                    setBehavior(BehaviorState.WARNING);
                },
                target -> threatWarningActive = false));
        field_6201.method_6277(1, new CloseCrowdBreathGoal());
        field_6201.method_6277(1, new CloseBiteGoal());
        field_6201.method_6277(2, new WaterEscapeGoal());
        // The sit goal only runs when the dragon is not a passenger and is either commanded to SIT
        // or already in the state method_24345 reports. The same test is re-checked on
        // continuation, so dropping the command ends the sit.
        field_6201.method_6277(3, new class_1386(this) {
            @Override
            public boolean method_6264() {
                return !method_5782() && (getCommand() == DragonCommand.SIT || method_24345()) && super.method_6264();
            }

            @Override
            public boolean method_6266() {
                return method_6264() && super.method_6266();
            }
        });
        field_6201.method_6277(3, new DragonRivalRetreatMovementGoal(this));
        field_6201.method_6277(3, new DragonControlledRivalAttentionGoal(
                this, this::isEligibleControlledRivalAttention));
        field_6201.method_6277(4, new RivalOpeningPlasmaGoal());
        autonomousAerialCombatGoal = createAutonomousAerialCombatGoal();
        field_6201.method_6277(4, autonomousAerialCombatGoal);
        field_6201.method_6277(5, new NightFurySafeLandingGoal());
        // Two owner-follow goals are registered. The one built with false runs at 5, and the one
        // built with true runs at 0, ahead of most behavior.
        field_6201.method_6277(5, new CommandFollowOwnerGoal(false));
        field_6201.method_6277(0, new CommandFollowOwnerGoal(true));
        field_6201.method_6277(6, new GuardedBreedGoal());
        // Sound investigation is suppressed during any rider, tamed, downed, sitting, flight,
        // water or taming-encounter state. It is also suppressed while any player is being
        // observed, fed or bonded with.
        field_6201.method_6277(6, new DragonInvestigateSoundGoal(this,
                () -> !method_5782()
                        && !method_6181() && !isVisuallyDowned()
                        && !method_24345() && !method_6479()
                        && !method_5816() && !isAiFlightActive()
                        && !hasActiveNaturalTamingEncounter()
                        && observedPlayer == null && pendingFeedPlayer == null
                        && pendingBondPlayer == null,
                this::useGroundFeedingNavigation));
        field_6201.method_6277(7, new NightFuryWanderGoal());
        field_6201.method_6277(8, new NightFuryGroundRoamGoal());
        field_6201.method_6277(9, new NightFuryRandomLookGoal());

        field_6185.method_6277(0, new TameSitTargetBlockerGoal());
        field_6185.method_6277(1, new DragonRivalDisengagementGoal(this));
        // The retaliation goals use a 120-block memory range. Only the third one is created with
        // false.
        field_6185.method_6277(1, new RememberedDragonRetaliationGoal(this, new class_1403(this), 120.0D, true));
        field_6185.method_6277(2, new RememberedDragonRetaliationGoal(this, new class_1406(this), 120.0D, true));
        field_6185.method_6277(3, new RememberedDragonRetaliationGoal(this, new class_1399(this), 120.0D, false));
        field_6185.method_6277(4, new PerceivedDragonTargetGoal<>(this, class_1588.class, this::isEligibleHostileTarget, 96.0D, 120.0D));
        field_6185.method_6277(4, new WildHooliganTargetGoal(this, this::isEligibleHooliganTarget));
        field_6185.method_6277(4, new DragonRivalTargetGoal(this, this::isEligibleRivalTarget));
        field_6185.method_6277(3, new DragonGroupDefenseGoal(this, this::isEligibleRivalTarget));
        field_6185.method_6277(5, new WildPreyTargetGoal());
    }

    protected class_1352 createAutonomousAerialCombatGoal() {
        return new AerialPlasmaAttackGoal();
    }

    /**
     * The navigation is set so it does not open doors, can float, and can enter open doors.
     */
    protected class_1408 method_5965(class_1937 pLevel) {
        class_1407 navigation = new class_1407(this, pLevel);
        navigation.method_6332(false);
        navigation.method_6331(true);
        navigation.method_6354(true);
        return navigation;
    }

    /**
     * Body rotation is locked through shouldLockStationaryBodyRotation. The client-only heading
     * hooks run boarding first, and threat heading is tried only when boarding returns false.
     */
    protected class_1330 method_5963() {
        return new StationaryBodyRotationControl(this, this::shouldLockStationaryBodyRotation,
                () -> tickClientBoardingHeading() || tickClientThreatHeading());
    }

    /**
     * Returns true only on the client, while grounded on substantial support, not a passenger and
     * not in water. One of these must also hold: observing, warning, head tracking, or the
     * INVITING taming phase. In that case the body is turned toward the current look yaw.
     */
    private boolean tickClientThreatHeading() {
        if (!method_37908().field_9236 || method_5782() || !hasSubstantialGroundSupport()
                || method_5816() || method_6581()
                || (getBehavior() != BehaviorState.OBSERVE
                && getBehavior() != BehaviorState.WARNING
                && !(Boolean) field_6011.method_12789(HEAD_TRACKING)
                && getNaturalTamingPhase() != NaturalDragonTamingHost.Phase.INVITING)) {
            return false;
        }
        field_6283 = NightFuryMountedLook.followHeading(field_6283, method_36454());
        return true;
    }

    /**
     * During autonomous flight, or while riding as a passenger outside mounted flight, the body
     * snaps to the look yaw and the usual body turning is skipped.
     */
    @Override
    protected float method_6031(float pYaw, float pAnimationStep) {
        if (controlsAutonomousFlightMotion()
                || (method_5782() && !isMountedFlightActive())) {
            field_6283 = method_36454();
            return pAnimationStep;
        }
        float previous = field_6283;
        float result = super.method_6031(pYaw, pAnimationStep);
        // The heading from super is recomputed from the pre-turn yaw, so that ground collision can
        // adjust the candidate turn.
        if (DragonGroundCollision.applies(this)) {
            float candidate = field_6283;
            field_6283 = previous;
            field_6283 = DragonGroundCollision.clearHeading(this, candidate);
        }
        return result;
    }

    /**
     * Boarding heading applies only to the base dragon entity type. It is client-only and needs
     * substantial ground support, out of water and lava.
     */
    private boolean tickClientBoardingHeading() {
        if (!method_37908().field_9236 || !(Boolean) field_6011.method_12789(BOARDING_ACTIVE)
                || method_5864() != BDAEntities.DRAGON.get() || method_5782()
                || method_6581() || method_5816() || method_5771()
                || !hasSubstantialGroundSupport()) {
            return false;
        }
        field_6283 = NightFuryMountedLook.followHeading(field_6283, method_36454());
        return true;
    }

}
