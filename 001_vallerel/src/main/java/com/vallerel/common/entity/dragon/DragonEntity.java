package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.BDANetwork;
import com.vallerel.common.diagnostics.DragonExecutionTrace;
import com.vallerel.common.entity.StationaryBodyRotationControl;
import com.vallerel.common.entity.boss.RedDeathCombatVolume;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonBodyPassage;
import com.vallerel.common.entity.dragon.navigation.DragonGroundMoveControl;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonGroundPeerMotion;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;
import com.vallerel.common.entity.dragon.perception.DragonDiscretionaryActivityPolicy;
import com.vallerel.common.entity.dragon.perception.DragonInvestigateSoundGoal;
import com.vallerel.common.entity.dragon.perception.PerceivedDragonTargetGoal;
import com.vallerel.common.entity.dragon.perception.RememberedDragonRetaliationGoal;
import com.vallerel.common.entity.hooligan.HooliganEntity;
import com.vallerel.common.entity.projectile.NightFuryPlasmaProjectile;
import com.vallerel.common.item.DragonSaddleItem;
import com.vallerel.common.item.TameStaffItem;
import com.vallerel.common.network.dragon.TamingDiagnosticsPayload;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.dragon.DragonProfileServerService;
import com.vallerel.common.server.dragon.DragonRecallServerService;
import com.vallerel.common.server.dragon.MountedCameraAimServerService;
import com.vallerel.common.server.dragon.MountedDragonFlightServerService;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.class_11;
import net.minecraft.class_1266;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1315;
import net.minecraft.class_1321;
import net.minecraft.class_1330;
import net.minecraft.class_1335;
import net.minecraft.class_1352;
import net.minecraft.class_1366;
import net.minecraft.class_1376;
import net.minecraft.class_1386;
import net.minecraft.class_1399;
import net.minecraft.class_1403;
import net.minecraft.class_1406;
import net.minecraft.class_1407;
import net.minecraft.class_1408;
import net.minecraft.class_1409;
import net.minecraft.class_1428;
import net.minecraft.class_1429;
import net.minecraft.class_1430;
import net.minecraft.class_1432;
import net.minecraft.class_1452;
import net.minecraft.class_1471;
import net.minecraft.class_1472;
import net.minecraft.class_1496;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1811;
import net.minecraft.class_1819;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_1924;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3730;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5328;
import net.minecraft.class_5425;
import net.minecraft.class_5535;
import net.minecraft.class_5819;
import net.minecraft.class_7;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Vector3f;
import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;
import software.bluelib.loader.animatable.cache.InstancedAnimatableInstanceCache;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

/**
 * Wild and tamed dragon entity that combines bola restraint, ground-support sampling, life-stage
 * flight limits and player interaction. Many states are kept in per-tick counters that other tick
 * code reads and decrements.
 *
 * Entity class that implements every host and access interface listed here. All per-dragon state
 * is held in the fields below, with one separate instance of each helper object per dragon.
 *
 * Server and client share one dragon entity. Each tracked value below is synced through the
 * entity's data tracker, so the server writes it and the client only reads it for animation and
 * heading.
 *
 * Mounted-flight, barrel-roll, boost and ranged-attack state for a rideable dragon. Values the
 * client must render (resting, stamina, charge, roll progress, aligning) live in tracked data.
 * Timers only the server acts on stay in plain fields.
 */
public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private static final double AERIAL_DISMOUNT_MAX_HORIZONTAL_SPEED = 0.58D;
    private static final double AERIAL_DISMOUNT_MAX_DESCENT_SPEED = 0.11D;
    private static final double AERIAL_DISMOUNT_MAX_RISE_SPEED = 0.08D;

    /**
     * Immutable snapshot of the conditions seen at one touchdown. It records both the world game
     * time and the entity's own tick, so the two clocks can be compared later.
     */
    public record TouchdownObservation(
            long gameTime,
            int entityTick,
            boolean mounted,
            boolean belowCollision,
            boolean onGround,
            DragonGroundSupport.Snapshot support,
            float incomingPitch,
            boolean incomingNoGravity) {}

    /**
     * The helper objects below are final and created with the entity, so callers never see them as
     * null.
     */
    private final MountedLandingFrame mountedLandingFrame = new MountedLandingFrame();
    /**
     * Receives this entity while the constructor is still running, so it must not rely on subclass
     * state that is not yet set up.
     */
    private final DragonAutonomousNavigation autonomousNavigation =
            new DragonAutonomousNavigation(this);
    private final DragonAwareness awareness = new DragonAwareness();
    private final DragonTerritorialRetreatState territorialRetreat =
            new DragonTerritorialRetreatState();
    private final NaturalTamingProgress naturalTaming = new NaturalTamingProgress();
    private final NaturalTamingFeedback naturalTamingFeedback =
            new NaturalTamingFeedback();
    private final NaturalTamingInvitation tamingInvitation =
            new NaturalTamingInvitation();
    /**
     * Player with a pending invitation, if any.
     * Null when no invitation is pending. The UUID is stored instead of an entity reference.
     */
    @Nullable
    private UUID pendingInvitationPlayer;
    /**
     * Starts at class_243.field_1353 rather than null, so the field always holds a value even
     * before an invitation is recorded.
     */
    private class_243 invitationPlayerOrigin = class_243.field_1353;
    private int invitationApproachTicks;
    /**
     * Null until a player's invitation has been refused.
     */
    @Nullable
    private UUID refusedInvitationPlayer;
    /**
     * Null while no approach destination has been chosen.
     */
    @Nullable
    private NaturalTamingApproach.Destination invitationDestination;
    private final NaturalTamingTerrain.RouteSelection invitationRoutes =
            new NaturalTamingTerrain.RouteSelection();
    /**
     * This field and the next start at class_243.field_1353 rather than null, so they hold a value
     * even before a destination is chosen.
     */
    private class_243 invitationDestinationPalm = class_243.field_1353;
    private class_243 invitationDestinationOutward = class_243.field_1353;
    private final NaturalTamingContactAdmission invitationContactAdmission =
            new NaturalTamingContactAdmission();
    private boolean invitationContactAnnounced;
    /**
     * This field and the player UUID below are both null when no meal interaction is under way.
     */
    @Nullable
    private class_243 mealInteractionPosition;
    @Nullable
    private UUID mealInteractionPlayer;
    private class_243 mealInteractionPlayerOrigin = class_243.field_1353;
    private int encounterHeadLeadTicks;
    /**
     * Game time of the last stationary facing step; allows one step per tick.
     * Long.MIN_VALUE is lower than any real tick, so the first comparison behaves as if facing was
     * never recorded.
     */
    private long lastStationaryFacingTick = Long.MIN_VALUE;
    private int offeringInspectTicks;
    private int naturalRefusalTicks;
    private int feedingWarningTicks;
    private int dragonLifeStageTicks;
    private DragonJuvenilePanicGoal juvenilePanic;


    protected enum AiFlightLease {
        SPECIES_AERIAL_COMBAT,
        MANAGED_LANDING,
        TERRITORIAL_RETREAT
    }

  /**
   * Pushing the config values into synced data makes clients use the server's dive, boost and
   * water-mounting settings.
   */
  private void syncMountedFlightConfiguration() {
    field_6011.method_12778(MOUNTED_DIVE_RAMP_TICKS, DragonConfigValues.diveRampTicks());
    field_6011.method_12778(MOUNTED_DIVE_SPEED_MULTIPLIER, (float)DragonConfigValues.diveSpeedMultiplier());
    field_6011.method_12778(MOUNTED_BOOST_SPEED_PERCENT, DragonConfigValues.boostSpeedPercent());
    field_6011.method_12778(ALLOW_WATER_MOUNTING, DragonConfigValues.allowWaterMounting());
  }

  @Override
  public boolean isMountedBoostActive() {
    return field_6011.method_12789(MOUNTED_BOOST_ACTIVE).booleanValue();
  }

  @Override
  public boolean isMountedBarrelRollActive() { return DragonBarrelRollRules.isDirection(getMountedBarrelRollDirection()); }

  @Override
  public int getMountedBarrelRollDirection() { return field_6011.method_12789(MOUNTED_BARREL_ROLL_DIRECTION).byteValue(); }

  @Override
  public float getMountedBarrelRollProgress(float pPartialTick) {
    if (!isMountedBarrelRollActive()) return 0.0F;
    // The partial tick is clamped to 0 to 1 before interpolating from the previous progress to the
    // synced progress.
    return class_3532.method_16439(class_3532.method_15363(pPartialTick, 0.0F, 1.0F), this.mountedBarrelRollProgressO, field_6011.method_12789(MOUNTED_BARREL_ROLL_PROGRESS).floatValue());
  }

  /**
   * A negative cooldown is reported as 0.
   */
  public int getMountedBarrelRollCooldownTicks() { return Math.max(0, this.mountedBarrelRollCooldownTicks); }

  @Override
  public int getMountedFlightStamina() { return field_6011.method_12789(MOUNTED_FLIGHT_STAMINA).intValue(); }

  @Override
  public int getMountedFlightMaximumStamina() { return field_6011.method_12789(MOUNTED_FLIGHT_STAMINA_MAXIMUM).intValue(); }

    protected enum AutonomousFlightHandoff {
        GROUNDED,
        ENVIRONMENT,
        MANAGED_LANDING
    }

    @Nullable
    private class_243 mountedWaterBankTarget;
    @Nullable
    private UUID currentTamer;
    @Nullable
    private UUID observedPlayer;
    @Nullable
    private UUID wildAggroPlayer;
    @Nullable
    private UUID wildPreyTarget;
    private class_1352 autonomousAerialCombatGoal;
    private final DragonOwnershipCombatHandoff ownershipCombatHandoff = new DragonOwnershipCombatHandoff();
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingFeedOffering;
    @Nullable
    private UUID ignoredCanceledFeedOffering;
    @Nullable
    private UUID pendingBondPlayer;

    public BehaviorState getBehavior() {
        // The behavior is stored as a byte ordinal. An unknown ordinal reads as ROAMING, so enum
        // entries must keep their positions, and the enum must stay within a byte.
        return enumByOrdinal(BehaviorState.values(), field_6011.method_12789(BEHAVIOR).byteValue(), BehaviorState.ROAMING);
    }

    public void beginRivalObservation(class_1309 pRival) {
        // A recalling dragon ignores rival alerts.
        if (com.vallerel.common.server.dragon.DragonRecallServerService.isRecalling(this)) {
            return;
        }
        rivalWarningTarget = pRival;
        rivalObservation = true;
    }

    private void faceDistantSideGlance(class_243 pPoint) {
        // Only turn the body when the glance needs it; otherwise the eyes follow alone.
        float targetYaw = (float) Math.toDegrees(Math.atan2(method_23317() - pPoint.field_1352, pPoint.field_1350 - method_23321()));
        if (DragonCuriousLook.needsBodyTurn(field_6283, targetYaw)) {
            faceStationaryThreat(pPoint);
        }
    }

    private void faceStationaryThreat(class_243 pPoint) {
        faceStationaryPoint(pPoint, true);
    }

    /**
     * Calm social orientation (feeding/bonding): a slower look than the alarm turn.
     */
    private void faceStationaryContact(class_243 pPoint) {
        faceStationaryPoint(pPoint, false);
    }

    /**
     * Aims the look control at the point and, when standing on solid ground, steps the
     * body heading toward it at most once per tick.
     */
    private void faceStationaryPoint(class_243 pPoint, boolean pThreat) {
        // The alarm turn looks at 20 degrees per step, the calm contact look at 8.
        float lookSpeed = pThreat ? 20.0f : 8.0f;
        method_5988().method_6230(pPoint.field_1352, pPoint.field_1351, pPoint.field_1350, lookSpeed, lookSpeed);
        // Ground encounters and pending taming contacts may also turn on stable, clear taming terrain.
        boolean tamingFooting = (field_6011.method_12789(GROUND_ENCOUNTER)
                || !pThreat && (pendingFeedPlayer != null
                || pendingInvitationPlayer != null
                || pendingBondPlayer != null))
                && hasStableGroundSupport()
                && NaturalTamingTerrain.supportedAndClear(this, method_19538());
        if (!this.method_5782()
                && !isGenuinelySittingPose()
                && (hasSubstantialGroundSupport() || tamingFooting)
                && !this.method_5816()) {
            long now = method_37908().method_8510();
            // The step is limited to one per game tick, even though several callers may face
            // points in the same tick.
            if (lastStationaryFacingTick == now) {
                return;
            }
            double x = pPoint.field_1352 - method_23317();
            double z = pPoint.field_1350 - method_23321();
            // A point within 0.001 blocks horizontally gives no usable direction. It returns
            // before the tick is recorded, so it does not use up this tick's step.
            if (x * x + z * z < 1.0e-6) {
                return;
            }
            lastStationaryFacingTick = now;
            // This is the yaw convention where 0 faces +z. A point straight along +x gives
            // atan2(-1, 0), which is -90 degrees.
            float desired = (float) Math.toDegrees(Math.atan2(-x, z));
            float proposed = pThreat
                    ? DragonGroundTurning.threatHeading(method_36454(), desired)
                    : DragonGroundTurning.contactHeading(method_36454(), desired);
            // Adjust the heading so the turn does not collide with the ground around the body.
            float heading = DragonGroundCollision.clearHeading(this, proposed);
            method_36456(heading);
            // Body yaw is set together with the head yaw so the body does not lag behind the new
            // heading.
            field_6283 = heading;
            if (field_6011.method_12789(GROUND_ENCOUNTER)) {
                // The encounter yaw is stored wrapped into [-180, 180), so a heading of 190 is
                // stored as -170.
                field_6011.method_12778(ENCOUNTER_BODY_YAW, class_3532.method_15393(heading));
            }
        }
    }

    public void beginRivalWarning(class_1309 pRival) {
        // A recalling dragon ignores rival warnings.
        if (com.vallerel.common.server.dragon.DragonRecallServerService.isRecalling(this)) {
            return;
        }
        rivalWarningTarget = pRival;
        rivalObservation = false;
    }

    public void endRivalWarning() {
        // The target and observation flag are cleared before the behavior check, so nothing of the
        // rival remains afterwards.
        rivalWarningTarget = null;
        rivalObservation = false;
        endGroundEncounterPresentation();

        // Only rival-related behaviors fall back to ROAMING; others such as FEEDING or TAMED are
        // kept.
        if (getBehavior() == BehaviorState.WARNING || getBehavior() == BehaviorState.OBSERVE) {
            setBehavior(BehaviorState.ROAMING);
        }
    }

    @Override
    public DragonCommand getCommand() {
        return enumByOrdinal(DragonCommand.values(), field_6011.method_12789(COMMAND).byteValue(), DragonCommand.FOLLOW);
    }

    @Override
    public void setCommand(DragonCommand pCommand) {
        // A sit command given to a mounted, flying dragon starts a sit landing.
        field_6011.method_12778(MOUNTED_SIT_LANDING,
                this.method_5782() && this.isMountedFlightActive() && pCommand == DragonCommand.SIT);
        // Telling a mounted hovering dragon to sit cancels the launch hover.
        if (pCommand == DragonCommand.SIT && this.isMountedLaunchHoverActive()) {
            field_6011.method_12778(MOUNTED_LAUNCH_HOVER, false);
            // The takeoff countdown is zeroed with the hover so that takeoff cannot resume from a
            // half-run count.
            field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
        }
        field_6011.method_12778(COMMAND, (byte) pCommand.ordinal());
        if (pCommand == DragonCommand.SIT) {
            // Combat is cleared only after the SIT command is stored.
            clearCombatForSitCommand();
        }
        wildSitTicks = 0;
        sleepTicks = 0;
        this.method_6179(false);

        if (this.method_6181()) {
            setBehavior(BehaviorState.TAMED);
        }
        // Wake from any mounted rest, then refresh the resting and sit-pose flags for the new command.
        mountedRest.wake();
        // Because of short-circuiting, mountedRest.mount runs only for a mounted SIT. Its argument
        // says whether the dragon is on solid, dry ground outside mounted flight.
        field_6011.method_12778(MOUNTED_RESTING,
                this.method_5782() && pCommand == DragonCommand.SIT
                        && mountedRest.mount(hasSubstantialGroundSupport()
                        && !this.method_5816()
                        && !this.isMountedFlightActive()));
        // The sit pose applies only when unmounted; a mounted dragon uses the resting flag
        // instead.
        this.method_24346(!this.method_5782() && pCommand == DragonCommand.SIT
                && DragonFollowRules.canEnterSitPose(hasSubstantialGroundSupport(), this.method_5816()));
        // Leaving SIT abandons any pending sit landing.
        if (pCommand != DragonCommand.SIT) {
            clearSitLandingTransition();
        }
    }

    private boolean hasTameSitCommand() {
        return this.method_6181()
                && this.getCommand() == DragonCommand.SIT;
    }

    private void clearCombatForSitCommand() {
        this.method_5980(null);
        this.combatLostSightTicks = 0;
        this.field_6011.method_12778(AERIAL_ATTACKING, false);
        this.method_5942().method_6340();
        this.method_5728(false);
        // Recover from aerial combat first, then finish the combat lease.
        if (!this.method_5782() && this.hasAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT)) {
            this.beginAutonomousAerialRecovery(AiFlightLease.SPECIES_AERIAL_COMBAT);
            // Recovery is started before the combat lease is finished; the recovery call is keyed
            // to the same lease.
            this.finishAutonomousAerialCombat(AiFlightLease.SPECIES_AERIAL_COMBAT);
        }

        // Only combat actions are cancelled; an EAT or BONDING action keeps running under SIT.
        if (this.getAction() == ActionState.BITE || this.getAction() == ActionState.PLASMA) {
            this.setAction(ActionState.NONE, 0);
        }
    }

    private ActionState getAction() {
        return enumByOrdinal(ActionState.values(), field_6011.method_12789(ACTION).byteValue(), ActionState.NONE);
    }

    private void setAction(ActionState pAction, int pTicks) {
        // Switching to any action other than EAT clears the item being eaten.
        if (pAction != ActionState.EAT) {
            field_6011.method_12778(EATING_ITEM, class_1799.field_8037);
        }
        if (pAction != ActionState.NONE) {
            // The sequence bumps on every non-NONE action, including a repeat of the current one,
            // so a restarted action is still distinguishable. The counter wraps on integer
            // overflow.
            field_6011.method_12778(ACTION_SEQUENCE, field_6011.method_12789(ACTION_SEQUENCE) + 1);
        }
        field_6011.method_12778(ACTION, (byte) pAction.ordinal());
        // Negative durations are clamped to zero.
        actionTicks = Math.max(0, pTicks);
        if (pAction != ActionState.NONE) {
            // Any real action turns head tracking off; NONE leaves the flag as it was.
            field_6011.method_12778(HEAD_TRACKING, false);
        }
    }

    private void setBlinking(boolean pBlinking) {
        boolean wasBlinking = field_6011.method_12789(BLINKING);
        if (pBlinking && !wasBlinking) {
            // Only the rising edge counts a new blink, so repeated calls while already blinking
            // keep the sequence value.
            field_6011.method_12778(BLINK_SEQUENCE, field_6011.method_12789(BLINK_SEQUENCE) + 1);
        }
        field_6011.method_12778(BLINKING, pBlinking);
    }

    private void setBehavior(BehaviorState pBehavior) {
        field_6011.method_12778(BEHAVIOR, (byte) pBehavior.ordinal());
    }

    private void setSuspicion(float pSuspicion) {
        field_6011.method_12778(SUSPICION, (float) NightFuryTamingRules.clampSuspicion(pSuspicion));
    }

    private void setTrust(float pTrust) {
        field_6011.method_12778(TRUST, (float) NightFuryTamingRules.clampTrust(pTrust));
    }

    private static boolean canInfluenceWildNightFury(class_1657 pPlayer) {
        return NightFuryTamingRules.canInfluenceWildNightFury(
                pPlayer.method_5805(),
                pPlayer.method_7325(),
                pPlayer.method_7337());
    }

    private static boolean hasVisibleWeapon(class_1657 pPlayer) {
        return isThreateningItem(pPlayer.method_6047()) || isThreateningItem(pPlayer.method_6079());
    }

    private static boolean hasArmor(class_1657 pPlayer) {
        // Any non-empty armor slot counts; a single piece is enough.
        for (class_1799 armor : pPlayer.method_5661()) {
            if (!armor.method_7960()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isThreateningItem(class_1799 pStack) {
        // Melee and thrown weapon types count in either hand, whether or not they are being used.
        return pStack.method_7909() instanceof class_1829
                || pStack.method_7909() instanceof class_1743
                || pStack.method_7909() instanceof class_1811
                || pStack.method_7909() instanceof class_1835
                || pStack.method_7909() instanceof class_1819;
    }

    private static boolean isAimingRangedWeapon(class_1657 pPlayer) {
        // A ranged weapon counts only while it is actively being used, not merely held.
        if (!pPlayer.method_6115()) {
            return false;
        }
        return pPlayer.method_6030().method_7909() instanceof class_1753
                || pPlayer.method_6030().method_7909() instanceof class_1764
                || pPlayer.method_6030().method_7909() instanceof class_1835;
    }

    private static Animation loop(String pName) {
        // All animation names share one prefix, so pName is only the suffix. For example, "idle"
        // becomes "animation.bda.nightfury.idle".
        return Animation.begin().thenLoop("animation.bda.nightfury." + pName);
    }

    private static Animation play(String pName) {
        return Animation.begin().thenPlay("animation.bda.nightfury." + pName);
    }

    private static Animation playAndHold(String pName) {
        return Animation.begin().thenPlayAndHold("animation.bda.nightfury." + pName);
    }

    /**
     * An out-of-range ordinal returns the fallback instead of throwing. For example, BehaviorState
     * has 12 values, so ordinal 12 or -1 yields the fallback.
     */
    private static <T> T enumByOrdinal(T[] pValues, int pOrdinal, T pFallback) {
        if (pOrdinal < 0 || pOrdinal >= pValues.length) {
            return pFallback;
        }
        return pValues[pOrdinal];
    }

    public class_1924 method_48926() {
        return super.method_37908();
    }

    // ==================== AI Goals ====================

    private final class BolaRestraintGoal extends class_1352 {
        private BolaRestraintGoal() {
            // Claiming all four control flags keeps other goals from moving, looking, jumping or
            // targeting while downed.
            method_6265(EnumSet.of(
                    class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18406,
                    class_1352.class_4134.field_18407,
                    class_1352.class_4134.field_18408));
        }

        @Override
        public boolean method_6264() {
            return isVisuallyDowned();
        }

        @Override
        public boolean method_6266() {
            return isVisuallyDowned();
        }

        @Override
        public void method_6269() {
            // Navigation is stopped once on start; the controls stay blocked for as long as the
            // goal runs.
            method_5942().method_6340();
        }
    }

    private final class TameSitTargetBlockerGoal extends class_1352 {
        private TameSitTargetBlockerGoal() {
            // Only the targeting control is claimed, so a sitting tame dragon can still look and
            // move its head.
            method_6265(EnumSet.of(class_1352.class_4134.field_18408));
        }

        @Override
        public boolean method_6264() {
            return method_6181() && hasTameSitCommand();
        }

        @Override
        public boolean method_6266() {
            return method_6264();
        }

        @Override
        public void method_6269() {
            method_5980(null);
        }

        @Override
        public void method_6268() {
            // The target is cleared every tick too, since other code may set one again while
            // sitting.
            method_5980(null);
        }
    }

    private final class GuardedBreedGoal extends DragonBreedGoal {
        private GuardedBreedGoal() {
            super(DragonEntity.this, 1.0);
        }

        @Override
        public boolean method_6264() {
            return DragonBreedingRules.canUseBreedGoal(
                    DragonEntity.this.breedingSpecies(),
                    DragonEntity.this.breedingGoalState(),
                    DragonConfigValues.enableDragonBreeding()) && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            // The goal continues only while the partner is still a DragonEntity that this dragon
            // can mate with.
            return field_6406 instanceof DragonEntity partner
                    && DragonEntity.this.method_6474(partner)
                    && super.method_6266();
        }

        @Override
        protected void method_6249() {
            // The partner is checked again right before breeding, because it may have changed
            // since the last continue check.
            if (field_6406 instanceof DragonEntity partner
                    && DragonEntity.this.method_6474(partner)) {
                super.method_6249();
            }
        }
    }

    protected void firePlasmaAt(class_243 aimPoint, float chargeStrength) {
        if (!DragonLifeStageRules.canUseRangedAttack(getDragonLifeStage())
                || method_37908().field_9236 || isVisuallyDowned() || isFireSuppressed()) return;
        class_243 muzzle = getBreathOrigin();
        class_243 direction = aimPoint.method_1020(muzzle).method_1029();
        captureFiringAim(aimPoint);
        NightFuryPlasmaProjectile projectile = new NightFuryPlasmaProjectile(
                method_37908(), this, muzzle, direction, chargeStrength);
        if (getAction() != ActionState.PLASMA) setAction(ActionState.PLASMA, 18);
        method_37908().method_8649(projectile);
    }

    @Override
    public boolean method_6481(@NotNull class_1799 stack) {
        return method_6181() && getDragonLifeStage() == DragonLifeStage.BROAD_WING
                && DragonFoodRules.isBreedingFood(breedingSpecies(), stack);
    }

    @Nullable
    public class_1296 method_5613(@NotNull class_3218 level, @NotNull class_1296 otherParent) {
        if (otherParent == this) return createTinyToothFromSpawnEgg(level);
        return null;
    }

    public void method_24650(class_3218 level, class_1429 mate) {
        if (mate instanceof DragonEntity other && other.method_5864() == method_5864() && method_6474(other)) {
            DragonBreedingService.tryCreateEgg(level, this, other);
        }
    }

    @Nullable
    protected DragonEntity createTinyToothFromSpawnEgg(class_3218 level) {
        if (!DragonLifeStageRules.mayCreateTinyToothFromEgg(getDragonLifeStage(), true)) return null;
        class_1297 child = method_5864().method_5883(level);
        if (child instanceof DragonEntity dragon && dragon.method_5864() == method_5864()) {
            dragon.setDragonLifeStage(DragonLifeStage.TINY_TOOTH);
            return dragon;
        }
        return null;
    }

    @Override
    public boolean method_6474(class_1429 otherAnimal) {
        if (!(otherAnimal instanceof DragonEntity other) || other.method_5864() != method_5864()) return false;
        return DragonBreedingRules.canMate(
                breedingSpecies(), breedingGoalState(),
                other.breedingSpecies(), other.breedingGoalState(),
                other != this, method_6139(), other.method_6139(),
                DragonConfigValues.enableDragonBreeding()) && super.method_6474(otherAnimal);
    }

    private DragonBreedingRules.GoalState breedingGoalState() {
        return new DragonBreedingRules.GoalState(method_6181(),
                getDragonLifeStage() == DragonLifeStage.BROAD_WING, method_6479(),
                getCommand(), method_24345(), method_5968() != null, method_5782(),
                method_5816(), method_24828(), currentTamer != null || pendingFeedPlayer != null || pendingBondPlayer != null);
    }

    public boolean method_6581() {
        if (getBehavior() == BehaviorState.FEEDING) return false;
        if (isMountedFlightActive()) return true;
        if (method_5782()) return false;
        return !method_24828() && !method_5816();
    }

    @Override
    public void method_5875(boolean noGravity) {
        // Only stages that can fly may switch gravity off.
        super.method_5875(noGravity && (cachedLifeStage == null || DragonLifeStageRules.canFly(cachedLifeStage)));
    }

    protected boolean method_60716() {
        return canUseAutonomousFlight();
    }

    private void beginTakeoff() {
        if (!canUseAutonomousFlight() || waterExitRecoveryTicks > 0
                || !NightFuryFlightRules.shouldBeginAiTakeoff(method_24828(), method_5816())) {
            return;
        }
        if (!autonomousNavigation.departureClearHere()) {
            method_5875(false);
            return;
        }
        sustainAiFlightActivity();
        // sustainAiFlightActivity may decline to start flight; the clearance target and launch
        // impulse are set only once AI flight is actually active.
        if (!isAiFlightActive()) return;
        // The climb target is captured before launch so applyTakeoffClearance can hold the dragon
        // on a rising path until it nears this height.
        aiTakeoffClearanceY = sampleTakeoffClearanceY();
        class_243 currentMotion = method_18798();
        // The yaw is turned to radians (0.017453292 is pi/180) and the push points along the
        // facing direction: -sin(yaw) on X and +cos(yaw) on Z, at 0.1 per tick. The current
        // vertical speed is kept, with a floor of 0.1 so the dragon always leaves the ground.
        class_243 launch = new class_243(currentMotion.field_1352 - class_3532.method_15374(method_36454() * 0.017453292F) * 0.1,
                Math.max(0.1, currentMotion.field_1351), currentMotion.field_1350 + class_3532.method_15362(method_36454() * 0.017453292F) * 0.1);
        method_18799(autonomousNavigation.retainClearanceColumn(launch, 3.0));
        // A new takeoff ends any rim recovery that was still in progress.
        autonomousRimRecoveryActive = false;
        method_5875(true);
    }

    /** Climb height: twelve blocks above the dragon, raised to seven above the highest canopy sampled around it. */
    private double sampleTakeoffClearanceY() {
        // The baseline is twelve blocks above the feet. The 5x5 grid at 4-block spacing (offsets
        // -8, -4, 0, 4, 8) can only raise it. For example, at y=64 with a sampled canopy top of
        // 75, the target becomes max(76, 82) = 82.
        double required = method_23318() + 12.0;
        for (int dx = -8; dx <= 8; dx += 4) {
            for (int dz = -8; dz <= 8; dz += 4) {
                int x = method_24515().method_10263() + dx;
                int z = method_24515().method_10260() + dz;
                class_2338 column = new class_2338(x, method_24515().method_10264(), z);
                // Unloaded columns are skipped rather than loaded, so the target comes only from
                // terrain that is already in memory.
                if (!method_37908().method_22340(column)) continue;
                int canopy = method_37908().method_8624(class_2902.class_2903.field_13197, x, z);
                required = Math.max(required, canopy + 7.0);
            }
        }
        // The value is clamped to five blocks inside the world's build limits, so the climb never
        // aims outside buildable height.
        return class_3532.method_15350(required, method_37908().method_31607() + 5.0, method_37908().method_31600() - 5.0);
    }

    private boolean hasTakeoffClearance() {
        // NaN means no climb is pending. Arrival counts from one block below the target.
        return !Double.isFinite(aiTakeoffClearanceY) || method_23318() >= aiTakeoffClearanceY - 1.0;
    }

    private class_243 applyTakeoffClearance(class_243 destination) {
        if (hasTakeoffClearance()) {
            // Once the target height is reached, the stored clearance is cleared so later
            // destinations pass through unchanged.
            aiTakeoffClearanceY = Double.NaN;
            return destination;
        }
        class_243 horizontal = new class_243(destination.field_1352 - method_23317(), 0.0, destination.field_1350 - method_23321());
        // A near-zero horizontal offset would make normalising unstable, so that case climbs
        // straight up.
        if (horizontal.method_1027() > 1.0e-6) {
            double pitch = Math.toRadians(32.0);
            // Horizontal travel is capped so the path to the clearance height is no shallower than
            // 32 degrees, with a minimum of 3 blocks. For example, 10 blocks still to climb allows
            // about 10 / tan(32 degrees), roughly 16 blocks sideways.
            double maxHorizontal = Math.max(3.0, (aiTakeoffClearanceY - method_23318()) / Math.tan(pitch));
            horizontal = horizontal.method_1029().method_1021(Math.min(horizontal.method_1033(), maxHorizontal));
        }
        // The returned point is always at the clearance height, even if the real destination lies
        // lower.
        return new class_243(method_23317() + horizontal.field_1352, aiTakeoffClearanceY, method_23321() + horizontal.field_1350);
    }

    private static final int WATER_EXIT_SEARCH_RADIUS = 64;
    private static final int WATER_EXIT_SKY_CLEARANCE = 8;

    @Nullable
    private class_243 findDryShore() {
        // The starting angle is random so that repeated searches from the same spot do not always
        // favour the same direction.
        double start = field_5974.method_43058() * Math.PI * 2.0;
        class_243 nearest = null;
        double closest = Double.POSITIVE_INFINITY;
        // Rings grow outward; the nearest acceptable site of the first ring that has one is returned.
        for (int radius = 4; radius <= WATER_EXIT_SEARCH_RADIUS; radius += 4) {
            // Each ring is sampled at 32 evenly spaced angles, 11.25 degrees apart.
            for (int index = 0; index < 32; index++) {
                double angle = start + index * Math.PI * 2.0 / 32.0;
                int x = class_3532.method_15357(method_23317() + Math.cos(angle) * radius);
                int z = class_3532.method_15357(method_23321() + Math.sin(angle) * radius);
                class_2338 column = new class_2338(x, method_24515().method_10264(), z);
                if (!method_37908().method_22340(column)) continue;
                int floor = method_37908().method_8624(class_2902.class_2903.field_13203, x, z);
                if (floor > method_23318() + WATER_EXIT_SKY_CLEARANCE) continue; // too far above the dragon
                class_2338 target = new class_2338(x, floor, z);
                if (!isFollowSafeLandingSite(target)) continue;
                class_243 candidate = landingTargetAt(target);
                // The bank may pass the site checks and still be refused by isRejectedWaterBank,
                // so it is not picked again.
                if (isRejectedWaterBank(candidate)) continue;
                // Distance is measured to the block centre, not to the candidate's surface point,
                // so only horizontal nearness decides the choice.
                double distance = horizontalDistanceSquared(method_23317(), method_23321(), x + 0.5, z + 0.5);
                if (distance < closest) {
                    closest = distance;
                    nearest = candidate;
                }
            }
            if (nearest != null) return nearest;
        }
        return null;
    }

    /** A point 24 blocks ahead along the horizontal motion, else the look direction, else +X. */
    private class_243 fallbackWaterEscapePoint() {
        class_243 horizontal = method_18798().method_18805(1.0, 0, 1.0);
        if (horizontal.method_1027() < 1.0e-5) horizontal = method_5720().method_18805(1.0, 0, 1.0);
        if (horizontal.method_1027() < 1.0e-5) horizontal = new class_243(1, 0, 0);
        // WATER_EXIT_SEARCH_RADIUS * 0.375 = 24 blocks. The Y component is zeroed first, so the
        // point stays at the dragon's current height.
        return method_19538().method_1019(horizontal.method_1029().method_1021(WATER_EXIT_SEARCH_RADIUS * 0.375));
    }

    @Override
    public boolean method_60714() {
        class_1309 owner = method_35057();
        return owner != null && NightFuryBehaviorRules.shouldTeleportToOwner(method_5858(owner));
    }

    /** Landing feet for a loaded column, or null when the column is unloaded or outside the build height. */
    @Nullable private class_2338 landingFeetAt(int x, int z) {
        class_2338 column = new class_2338(x, method_24515().method_10264(), z);
        if (!method_37908().method_22340(column)) return null;
        class_2338 feet = DragonLandingSurface.feetAt(method_37908(), x, z);
        int ground = feet.method_10264();
        // Feet exactly at the world's minimum or maximum build height are rejected along with
        // anything outside that range.
        return ground > method_37908().method_31607() && ground < method_37908().method_31600() ? new class_2338(x, ground, z) : null;
    }

    private double landingSurfaceY(class_2338 feet) { return DragonLandingSurface.surfaceY(method_37908(), feet); }
    private class_243 landingTargetAt(class_2338 feet) {
        return new class_243(feet.method_10263() + 0.5, landingSurfaceY(feet), feet.method_10260() + 0.5);
    }

    /**
     * Checks a 5x5 footprint around the centre for dry, level collision support with four clear blocks above,
     * and that the dragon's body fits there.
     */
    private boolean isSubstantialLandingSite(class_2338 center) {
        class_2338 canonical = landingFeetAt(center.method_10263(), center.method_10260());
        if (canonical == null) return false;
        // From here on, the footprint is measured around the recomputed surface feet, not the
        // block that was passed in.
        center = canonical;
        int y = center.method_10264();
        double centerSurface = landingSurfaceY(center), hw = method_17681() * 0.5;
        if (!Double.isFinite(centerSurface)) return false;
        int samples = 0, supported = 0;
        boolean centerSupported = false;
        for (int sampleDx = -2; sampleDx <= 2; sampleDx++) for (int sampleDz = -2; sampleDz <= 2; sampleDz++) {
            int x = center.method_10263() + sampleDx, z = center.method_10260() + sampleDz;
            class_2338 sample = new class_2338(x, y, z);
            // Any unloaded sample fails the whole site, so a landing is never approved on partly
            // unknown terrain.
            if (!method_37908().method_22340(sample)) return false;
            samples++;
            class_2338 contact = DragonLandingSurface.feetAt(method_37908(), x, z);
            double surface = landingSurfaceY(contact);
            // A step of more than one block anywhere in the 5x5 footprint rejects the site
            // outright. Smaller differences only reduce the supported count.
            if (!Double.isFinite(surface) || Math.abs(surface - centerSurface) > 1.0) return false;
            // Tolerance is uneven: a sample may sit up to 0.24 below the centre surface but only
            // 0.18 above it to count as level support.
            boolean match = surface >= centerSurface - 0.24 && surface <= centerSurface + 0.18;
            if (match) supported++;
            if (sampleDx == 0 && sampleDz == 0) centerSupported = match;
            class_2338 support = contact.method_10074();
            class_2680 ground = method_37908().method_8320(support);
            // Support must have no fluid and a non-empty collision shape.
            if (!method_37908().method_8316(support).method_15769()
                    || ground.method_26220(method_37908(), support).method_1110()) return false;
            // Four blocks above each contact point must be free of fluid and collision.
            for (int head = 0; head < 4; head++) {
                class_2338 space = contact.method_10086(head);
                class_2680 state = method_37908().method_8320(space);
                if (!method_37908().method_8316(space).method_15769() || !state.method_26220(method_37908(), space).method_1110()) return false;
            }
        }
        if (!DragonFollowRules.hasSubstantialGroundSupport(centerSupported, supported, samples)) return false;
        class_238 body = new class_238(center.method_10263() + 0.5 - hw, centerSurface, center.method_10260() + 0.5 - hw,
                center.method_10263() + 0.5 + hw, centerSurface + method_17682(), center.method_10260() + 0.5 + hw);
        // The dragon's full hitbox must be collision-free at the centre, and no other body may
        // already be claiming that landing point.
        return method_37908().method_52569(this, body)
                && !autonomousNavigation.landingBodyOccupied(new class_243(center.method_10263() + 0.5, centerSurface, center.method_10260() + 0.5));
    }

    private boolean isFollowSafeLandingSite(class_2338 center) {
        return isDryOpenLandingSite(center, false);
    }

    /** Checks for dry support around the column and room for the dragon's body when leaving water. */
    private boolean isWaterExitSite(class_2338 centerFeet) {
        class_2338 contact = landingFeetAt(centerFeet.method_10263(), centerFeet.method_10260());
        if (contact == null) return false;
        double surface = landingSurfaceY(contact);
        if (!Double.isFinite(surface)) return false;
        int radius = 2, supported = 0;
        boolean centerSupported = false;
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // Unlike isSubstantialLandingSite, each sample here is tested at the centre's surface
            // height, not at its own ground.
            boolean ground = hasDrySupportAt(contact.method_10263() + dx + 0.5, surface, contact.method_10260() + dz + 0.5);
            if (ground) supported++;
            if (dx == 0 && dz == 0) centerSupported = ground;
        }
        int span = radius * 2 + 1;
        // A 5x5 grid, so support is judged over 25 samples.
        if (!DragonFollowRules.hasSubstantialGroundSupport(centerSupported, supported, span * span)) return false;
        double hw = method_17681() * 0.5;
        class_238 body = new class_238(contact.method_10263() + 0.5 - hw, surface, contact.method_10260() + 0.5 - hw,
                contact.method_10263() + 0.5 + hw, surface + method_17682(), contact.method_10260() + 0.5 + hw);
        return method_37908().method_52569(this, body);
    }

    private boolean isAutonomousOpenLandingSite(class_2338 center) {
        return isDryOpenLandingSite(center, true);
    }

    private boolean isWalkableGroundDestination(class_243 feet) {
        class_238 body = method_5829().method_997(feet.method_1020(method_19538()));
        if (!method_37908().method_22343(class_2338.method_49637(body.field_1323, body.field_1322 - 1.0, body.field_1321),
                class_2338.method_49637(body.field_1320, body.field_1325, body.field_1324))) return false;
        // The body box must be free of entity collision and liquid. A thin probe 0.2 below the
        // feet must hit a block, which rules out destinations standing on air.
        return method_37908().method_8587(this, body) && !method_37908().method_22345(body) && !method_37908().method_52569(this,
                new class_238(feet.field_1352 - 0.1, feet.field_1351 - 0.2, feet.field_1350 - 0.1, feet.field_1352 + 0.1, feet.field_1351, feet.field_1350 + 0.1));
    }

    private boolean isDryOpenLandingSite(class_2338 center, boolean requireBroadClearing) {
        class_2338 canonical = landingFeetAt(center.method_10263(), center.method_10260());
        if (canonical == null) return rejectLanding(center, "no loaded collision support");
        center = canonical;
        if (!isSubstantialLandingSite(center)) return rejectLanding(center, "support footprint or body clearance failed");
        // The broad check covers a 13x13 area sampled every 2 blocks, with 1 block of height
        // tolerance and 7 blocks of headroom. The follow check covers 5x5 at every block, with 2
        // blocks of tolerance and 5 blocks of headroom.
        int horizontal = requireBroadClearing ? 6 : 2, sampleStep = requireBroadClearing ? 2 : 1;
        int heightTolerance = requireBroadClearing ? 1 : 2;
        int bodyHeight = requireBroadClearing ? 7 : 5;
        int centerY = center.method_10264();
        for (int dx = -horizontal; dx <= horizontal; dx += sampleStep) {
            for (int dz = -horizontal; dz <= horizontal; dz += sampleStep) {
                int x = center.method_10263() + dx;
                int z = center.method_10260() + dz;
                class_2338 column = new class_2338(x, centerY, z);
                if (!method_37908().method_22340(column)) return rejectLanding(center, "unavailable terrain");
                int ground = DragonLandingSurface.feetAt(method_37908(), x, z).method_10264();
                int canopy = method_37908().method_8624(class_2902.class_2903.field_13197, x, z);
                // Canopy more than one block above the ground, such as leaves or overhangs,
                // disqualifies the column.
                if (Math.abs(ground - centerY) > heightTolerance || canopy > ground + 1) {
                    return rejectLanding(center, "uneven support or canopy");
                }
                class_2338 feet = new class_2338(x, ground, z);
                class_2338 support = feet.method_10074();
                class_2680 supportState = method_37908().method_8320(support);
                // Support rejects fluid, blocks in either of the two block tags, and blocks with
                // no collision shape.
                if (!method_37908().method_8316(support).method_15769() || supportState.method_26164(class_3481.field_15503)
                        || supportState.method_26164(class_3481.field_15475)
                        || supportState.method_26220(method_37908(), support).method_1110())
                    return rejectLanding(center, "wet or unsuitable support");
                for (int head = 0; head < bodyHeight; head++) {
                    class_2338 space = feet.method_10086(head);
                    class_2680 state = method_37908().method_8320(space);
                    // The headroom column rejects fluid, the two tagged block groups, and anything
                    // with collision.
                    if (!method_37908().method_8316(space).method_15769() || state.method_26164(class_3481.field_15503)
                            || state.method_26164(class_3481.field_15475)
                            || !state.method_26220(method_37908(), space).method_1110()) {
                        return rejectLanding(center, "landing column obstructed");
                    }
                }
            }
        }
        // Every outcome goes through recordLandingCheck. This call records a success, and the
        // method returns whatever recordLandingCheck returns.
        return autonomousNavigation.recordLandingCheck(landingTargetAt(center), true, "dry supported body-clear site");
    }

    private boolean rejectLanding(class_2338 center, String reason) {
        return autonomousNavigation.recordLandingCheck(class_243.method_24955(center), false, reason);
    }

    /** Tries the centre, then square rings outward from it, and returns the first safe site. */
    @Nullable
    private class_243 findSafeLandingNear(int ox, int oz, int maximumRadius, boolean requireBroadClearing) {
        // The zero vector with 0 ticks serves as the "no rejected target" argument.
        return findSafeLandingNear(ox, oz, maximumRadius, requireBroadClearing, class_243.field_1353, 0);
    }

    @Nullable
    private class_243 findSafeLandingNear(int ox, int oz, int maximumRadius, boolean requireBroadClearing,
                                          class_243 rejectedTarget, int rejectedTicks) {
        class_243 origin = trySafeLanding(ox, oz, requireBroadClearing, rejectedTarget, rejectedTicks);
        if (origin != null) return origin;
        // The broad search walks rings every 3 blocks, so it samples sparser columns. The follow
        // search checks every ring.
        int step = requireBroadClearing ? 3 : 1;
        // Corner columns are visited twice per ring, because the X and Z edges overlap. Returning
        // on the first hit keeps the order deterministic: north edge, south, west, then east.
        for (int radius = step; radius <= maximumRadius; radius += step) {
            for (int d = -radius; d <= radius; d += step) {
                class_243 safe = trySafeLanding(ox + d, oz - radius, requireBroadClearing, rejectedTarget, rejectedTicks);
                if (safe != null) return safe;
                safe = trySafeLanding(ox + d, oz + radius, requireBroadClearing, rejectedTarget, rejectedTicks);
                if (safe != null) return safe;
                safe = trySafeLanding(ox - radius, oz + d, requireBroadClearing, rejectedTarget, rejectedTicks);
                if (safe != null) return safe;
                safe = trySafeLanding(ox + radius, oz + d, requireBroadClearing, rejectedTarget, rejectedTicks);
                if (safe != null) return safe;
            }
        }
        return null;
    }

    @Nullable
    private class_243 trySafeLanding(int x, int z, boolean requireBroadClearing) {
        class_2338 feet = landingFeetAt(x, z);
        if (feet == null) return null;
        boolean safe = requireBroadClearing ? isAutonomousOpenLandingSite(feet) : isFollowSafeLandingSite(feet);
        return safe ? landingTargetAt(feet) : null;
    }
    @Nullable
    private UUID diagnosticsRecipient;
    private int feedApproachTicks;
    private final NaturalTamingTerrain.RouteSelection mealRoutes = new NaturalTamingTerrain.RouteSelection();
    private boolean pendingFeedConsumed;
    private NightFuryTamingRules.OfferingPhase feedingPhase = NightFuryTamingRules.OfferingPhase.NONE;
    private class_243 pendingFeedOrigin = class_243.field_1353;

   @Override
   public boolean canInviteTamingContact(class_1657 pPlayer) {
      NaturalDragonTamingHost.Phase phase = this.getNaturalTamingPhase();
      // On the client, a grounded dragon in an invitation phase counts as supported.
      boolean clientGroundInvitation = this.method_37908().field_9236 && !this.isFlightPresentationActive() && !this.method_5740()
         && (phase == NaturalDragonTamingHost.Phase.READY || phase == NaturalDragonTamingHost.Phase.INVITING
            || phase == NaturalDragonTamingHost.Phase.CONTACT);
      // A player refused for an unreachable hand stays refused until they release the invitation;
      // see setTamingInvitation.
      if (pPlayer != null && pPlayer.method_5667().equals(this.refusedInvitationPlayer)) {
         return false;
      }
      if (!this.method_6181() && this.method_5805() && !this.isBolaRestrained() && !this.method_5782() && !this.method_5816() && !this.method_5771()
         && this.method_5968() == null && this.pendingFeedPlayer == null && !this.isEatingPresentationActive()
         && this.getNaturalTamingPhase() != NaturalDragonTamingHost.Phase.FRIENDLY
         && canInfluenceWildNightFury(pPlayer) && !pPlayer.method_5765() && !pPlayer.method_5624()
         && !pPlayer.method_5715() && pPlayer.method_6047().method_7960() && !hasVisibleWeapon(pPlayer)
         && this.method_6057(pPlayer) && (clientGroundInvitation || this.hasSubstantialGroundSupport()
            || NaturalTamingTerrain.supportedAndClear(this, this.method_19538())
            || this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INVITING && NaturalTamingTerrain.continuingGroundStep(this))) {
         // On the client the encounter is matched by synced entity id, on the server by the tamer
         // UUID, since the client does not hold currentTamer.
         boolean participant = this.isBondable() && (this.method_37908().field_9236
            ? this.getTamingEncounterPlayerId() == pPlayer.method_5628() : pPlayer.method_5667().equals(this.currentTamer));
         // Range is measured from whichever is closer to the player: the dragon's position or its
         // snout's neutral position relative to the palm.
         return participant && NaturalTamingInvitation.withinRange(Math.min(this.method_5858(pPlayer),
            DragonSnoutLocator.neutralPosition(this).method_1025(NaturalTamingContact.handAnchor(pPlayer, 1.0F))));
      }
      return false;
   }

   @Override
   public void setTamingInvitation(class_1657 pPlayer, boolean pHeld) {
      if (!this.method_37908().field_9236) {
         // Releasing the hold clears any refusal for that player, so holding again starts a fresh
         // attempt.
         if (!pHeld) {
            if (pPlayer.method_5667().equals(this.refusedInvitationPlayer)) {
               this.refusedInvitationPlayer = null;
            }

            this.tamingInvitation.release(pPlayer.method_5667());
            if (pPlayer.method_5667().equals(this.pendingInvitationPlayer)) {
               this.finishPendingInteraction();
            }

         } else if (this.canInviteTamingContact(pPlayer) && this.tamingInvitation.renew(pPlayer.method_5667(), this.method_37908().method_8510())) {
            if (this.pendingInvitationPlayer == null) {
               this.pendingInvitationPlayer = pPlayer.method_5667();
               this.invitationPlayerOrigin = pPlayer.method_19538();
               this.invitationApproachTicks = 0;
               this.invitationDestination = null;
               this.invitationRoutes.reset();
               this.invitationContactAdmission.reset();
               this.invitationContactAnnounced = false;
               // Setup order matters: hunting and ground presentation end before ground navigation
               // and the INVITING presentation take over.
               this.cancelWildHunt();
               this.endGroundEncounterPresentation();
               this.useGroundFeedingNavigation();
               this.setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.INVITING);
            }
         }
      }
   }

   private void tickTamingInvitation() {
      class_1657 player = this.method_37908().method_18470(this.pendingInvitationPlayer);
      if (player != null
         && this.tamingInvitation.heldBy(player.method_5667(), this.method_37908().method_8510())
         && this.canInviteTamingContact(player)
         && !(player.method_19538().method_1025(this.invitationPlayerOrigin) > 1.0)) {
         // After 240 approach ticks without bonding, the hand is treated as unreachable and the
         // player is refused.
         if (++this.invitationApproachTicks > 240) {
            this.refuseUnreachableInvitation(player);
         } else {
            this.useGroundFeedingNavigation();
            this.setBehavior(DragonEntity.BehaviorState.BONDABLE);
            class_243 palm = NaturalTamingContact.handAnchor(player, 1.0F);
            class_243 outward = NaturalTamingContact.outwardTowardPlayer(player, 1.0F);
            // 0.0025 is a squared distance, so the hand frame counts as stable while palm and
            // outward vectors each move less than 0.05.
            boolean stableHandFrame = this.invitationDestination != null
               && palm.method_1025(this.invitationDestinationPalm) <= 0.0025
               && outward.method_1025(this.invitationDestinationOutward) <= 0.0025;
            boolean physicallyReachable = NaturalTamingContact.canBeginContact(this, player);
            boolean settledContact = this.invitationContactAdmission.tick(physicallyReachable);
            if (physicallyReachable) {
               this.holdStationaryPose();
               // Bonding also needs at least 8 approach ticks and a settled contact admission, so
               // one reachable tick cannot start it.
               if (settledContact && this.invitationApproachTicks >= 8) {
                  this.beginBonding(player);
               }

            } else {
               // The previous yaw is kept only if the hand is still and the dragon already stands
               // on its stored destination; otherwise NaN lets plantedHeading choose a new one.
               float retainedHeading = stableHandFrame
                     && this.invitationDestination.position().method_1025(this.method_19538()) < 0.0025
                  ? this.invitationDestination.yaw()
                  : Float.NaN;
               OptionalDouble plantedHeading = NaturalTamingContact.plantedHeading(this, player, retainedHeading);
               if (plantedHeading.isPresent()) {
                  float desiredContactYaw = (float)plantedHeading.getAsDouble();
                  this.invitationDestination = new NaturalTamingApproach.Destination(this.method_19538(), desiredContactYaw);
                  this.invitationDestinationPalm = palm;
                  this.invitationDestinationOutward = outward;
                  this.holdStationaryPose();
                  // Facing a point 4 blocks ahead along the yaw turns the dragon in place without
                  // moving it.
                  this.faceStationaryContact(this.method_19538().method_1019(class_243.method_1030(0.0F, desiredContactYaw).method_1021(4.0)));
               } else {
                  boolean handChanged = palm.method_1025(this.invitationDestinationPalm) > 0.0025
                     || outward.method_1025(this.invitationDestinationOutward) > 0.0025;
                  // A moved hand makes earlier route rejections stale, so the route selection
                  // starts over.
                  if (handChanged) {
                     this.invitationRoutes.reset();
                  }

                  // Every tenth tick (1, 11, 21, ...) the current destination is checked again and
                  // dropped if its route has failed.
                  if (this.invitationDestination != null
                     && this.invitationApproachTicks % 10 == 1
                     && this.invitationRoutes.invalidate(this, this.invitationDestination.position())) {
                     this.invitationDestination = null;
                  }

                  // A destination is chosen again whenever none exists or the hand moved; finding
                  // none refuses the invitation instead of wandering.
                  if (this.invitationDestination == null || handChanged) {
                     this.invitationDestination = NaturalTamingApproach.reachableTerrainDestination(
                           DragonSnoutLocator.profile(this),
                           this.getDragonLifeStage(),
                           this.method_55693(),
                           this.method_23318(),
                           palm,
                           outward,
                           candidate -> NaturalTamingTerrain.supportingPositions(this, candidate, player.method_23318()),
                           candidate -> this.invitationRoutes.permits(candidate) && this.safeInvitationDestination(candidate)
                        )
                        .orElse(null);
                     this.invitationRoutes.selected();
                     this.invitationDestinationPalm = palm;
                     this.invitationDestinationOutward = outward;
                     if (this.invitationDestination == null) {
                        this.refuseUnreachableInvitation(player);
                        return;
                     }
                  }

                  NaturalTamingApproach.Destination rendezvous = this.invitationDestination;
                  float contactYaw = rendezvous.yaw();
                  class_243 destinationPosition = rendezvous.position();
                  class_243 delta = destinationPosition.method_1020(this.method_19538());
                  boolean arrived = NaturalTamingApproach.atRendezvous(delta, contactYaw);
                  boolean direct = NaturalTamingTerrain.directApproach(this, destinationPosition);
                  // A short reachable step is walked straight with the move control, with path
                  // navigation stopped so the two don't fight.
                  if (!arrived && !direct && this.canWalkPreciseGroundApproach(destinationPosition)) {
                     this.method_5942().method_6340();
                     this.method_5988().method_6230(palm.field_1352, palm.field_1351, palm.field_1350, 8.0F, 8.0F);
                     this.method_5962()
                        .method_6239(
                           destinationPosition.field_1352, destinationPosition.field_1351, destinationPosition.field_1350, this.offeringGroundMovementSpeed()
                        );
                  } else {
                     if (!arrived && !direct) {
                        // Path requests are throttled to every tenth tick unless the current path
                        // has finished.
                        if (this.invitationApproachTicks % 10 == 1 || this.method_5942().method_6357()) {
                           this.method_5942()
                              .method_6334(
                                 this.method_5942().method_6348(class_2338.method_49638(destinationPosition), 0), this.offeringGroundMovementSpeed()
                              );
                           this.invitationRoutes.requested();
                        }

                        // While on a path, heading alignment and stepping are skipped for this
                        // tick.
                        return;
                     }

                     // Yaw for a delta: atan2(-dx, dz) in degrees, so a target due +Z gives 0 and
                     // due -X gives 90.
                     float routeYaw = arrived ? contactYaw : (float)Math.toDegrees(Math.atan2(-delta.field_1352, delta.field_1350));
                     // The dragon turns in place until aligned with the travel heading, so it
                     // never side-steps toward the hand.
                     if (!NaturalTamingApproach.alignedForTravel(this.field_6283, routeYaw)) {
                        this.holdStationaryPose();
                        this.faceStationaryContact(this.method_19538().method_1019(class_243.method_1030(0.0F, routeYaw).method_1021(4.0)));
                        return;
                     }

                     this.method_5988().method_6230(palm.field_1352, palm.field_1351, palm.field_1350, 8.0F, 8.0F);
                     if (!arrived) {
                        // Each direct step is at most 0.2 blocks, or the remaining distance if
                        // that is shorter.
                        double stepLength = Math.min(0.2, delta.method_37267());
                        float heading = this.method_36454() * (float) (Math.PI / 180.0);
                        class_243 step = new class_243(
                           -class_3532.method_15374(heading) * stepLength, 0.0, class_3532.method_15362(heading) * stepLength
                        );
                        boolean clear = this.method_37908().method_8587(this, this.method_5829().method_18804(step));
                        // The box is shifted down 0.15 to check that there is ground under the
                        // step.
                        boolean supported = !this.method_37908().method_52569(this, this.method_5829().method_997(step).method_989(0.0, -0.15, 0.0));
                        if (clear && supported) {
                           this.method_5942().method_6340();
                           this.method_5962()
                              .method_6239(
                                 destinationPosition.field_1352,
                                 destinationPosition.field_1351,
                                 destinationPosition.field_1350,
                                 this.offeringGroundMovementSpeed()
                              );
                        } else if (this.invitationApproachTicks % 10 == 1) {
                           this.method_5942()
                              .method_6334(
                                 this.method_5942().method_6348(class_2338.method_49638(destinationPosition), 0), this.offeringGroundMovementSpeed()
                              );
                           this.invitationRoutes.requested();
                        }
                     } else {
                        this.holdStationaryPose();
                        this.faceStationaryContact(this.method_19538().method_1019(class_243.method_1030(0.0F, contactYaw).method_1021(4.0)));
                     }
                  }
               }
            }
         }
      } else {
         // A missing player, a released hold, lost eligibility or a moved player all end the whole
         // interaction.
         this.finishPendingInteraction();
      }
   }

   private boolean safeInvitationDestination(class_243 pPosition) {
      return NaturalTamingTerrain.supportedAndClear(this, pPosition);
   }

   private void refuseUnreachableInvitation(class_1657 pPlayer) {
      // Finishing first clears the invitation state; setting the refusal afterwards keeps it from
      // being wiped.
      this.finishPendingInteraction();
      this.refusedInvitationPlayer = pPlayer.method_5667();
      this.useGroundFeedingNavigation();
      this.holdStationaryPose();
      this.setBehavior(DragonEntity.BehaviorState.BONDABLE);
      this.setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.READY);
      this.naturalTamingFeedback.send(pPlayer, "unreachable_hand");
   }

   private void beginBonding(class_1657 pPlayer) {
      this.naturalRefusalTicks = 0;
      this.setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.CONTACT);
      this.cancelWildHunt();
      this.pendingBondPlayer = pPlayer.method_5667();
      // The "bonding" message is sent once per invitation, even if contact drops back to INVITING
      // and resumes.
      if (!this.invitationContactAnnounced) {
         this.sendTamingProgress("bonding");
      }

      this.invitationContactAnnounced = true;
      this.setBehavior(DragonEntity.BehaviorState.BONDING);
      this.setAction(DragonEntity.ActionState.BONDING, this.bondingActionDurationTicks());
      this.useGroundFeedingNavigation();
      this.beginGroundEncounterPresentation(this.field_6283);
      this.holdStationaryPose();
   }

   protected int bondingActionDurationTicks() {
      return NaturalTamingInvitation.bondingDurationTicks(60);
   }

   private void tickBondingInteraction() {
      this.useGroundFeedingNavigation();
      this.holdStationaryPose();
      class_1657 player = this.method_37908().method_18470(this.pendingBondPlayer);
      if (!(player instanceof class_3222 serverPlayer)) {
         this.finishPendingInteraction();
      } else {
         // Only the wild dragon's current taming-session player can go on bonding.
         boolean sameSessionPlayer = !this.method_6181() && this.currentTamer != null && this.currentTamer.equals(player.method_5667());
         boolean valid = NightFuryTamingRules.canContinueBonding(
               player.method_5805(), player.method_7325(), player.method_7337(), sameSessionPlayer
            )
            && !hasVisibleWeapon(player)
            && NaturalTamingContact.canContact(this, player);
         if (valid && this.tamingInvitation.heldBy(player.method_5667(), this.method_37908().method_8510())) {
            // The tame completes only after the bonding action timer runs out, while the hold is
            // still valid.
            if (this.actionTicks > 0) {
               return;
            }

            this.completeSuccessfulTame(serverPlayer);
            BDAAdvancements.dragonTamed(serverPlayer, this);
         } else if (this.tamingInvitation.heldBy(player.method_5667(), this.method_37908().method_8510())
            && this.canInviteTamingContact(player)
            && player.method_19538().method_1025(this.invitationPlayerOrigin) <= 1.0) {
            this.pendingBondPlayer = null;
            this.invitationContactAdmission.reset();
            this.setAction(DragonEntity.ActionState.NONE, 0);
            this.endGroundEncounterPresentation();
            this.setNaturalTamingPresentation(player, NaturalDragonTamingHost.Phase.INVITING);
            this.setBehavior(DragonEntity.BehaviorState.BONDABLE);
         } else {
            this.finishPendingInteraction();
         }
      }
   }

   private void completeSuccessfulTame(class_3222 pPlayer) {
      this.clearTamingDiagnostics();
      class_1309 formerTarget = this.method_5968();
      // The former target and whether the dragon was airborne (not on solid ground, not in water)
      // go to the combat handoff before targets are cleared.
      this.ownershipCombatHandoff.begin(formerTarget == null ? null : formerTarget.method_5667(), !this.hasSubstantialGroundSupport() && !this.method_5816());
      // Running goals are collected into a list before stopping, so the goal set is not changed
      // while it is being streamed.
      this.field_6185.method_35115().stream().filter(goal -> goal.method_19056()).toList().forEach(goal -> goal.method_6270());
      // The target is cleared both before and after ownership changes, since stopping goals and
      // setting the owner come in between.
      this.method_5980(null);
      this.field_6201
         .method_35115()
         .stream()
         .filter(goal -> goal.method_19056() && goal.method_19058() == this.autonomousAerialCombatGoal)
         .toList()
         .forEach(goal -> goal.method_6270());
      if (this.hasAiFlightLease(DragonEntity.AiFlightLease.SPECIES_AERIAL_COMBAT)) {
         this.finishAutonomousAerialCombat(DragonEntity.AiFlightLease.SPECIES_AERIAL_COMBAT);
      }

      this.threatWarningActive = false;
      this.endRivalWarning();
      // Only attack actions are cancelled; an EAT or BONDING action is left for
      // finishPendingInteraction to reset.
      if (this.getAction() == DragonEntity.ActionState.BITE || this.getAction() == DragonEntity.ActionState.PLASMA) {
         this.setAction(DragonEntity.ActionState.NONE, 0);
      }

      this.method_6170(pPlayer);
      this.method_6015(null);
      this.awareness.clear();
      this.autonomousNavigation.clear();
      this.naturalTaming.clear();
      this.wildAggroPlayer = null;
      this.method_5971();
      this.method_35055();
      this.method_5980(null);
      this.setTrust(0.0F);
      this.setSuspicion(0.0F);
      this.currentTamer = null;
      this.tamingTicks = 0;
      this.feedCooldownTicks = 0;
      this.rejectedFeedCooldownTicks = 0;
      this.suspicionFloorActive = false;
      this.wildGroundActivityTicks = 0;
      this.wildGroundHuntLockTicks = 0;
      this.wildSitTicks = 0;
      // Wild-state counters and trust are zeroed before the profile is attached, so the tamed
      // dragon starts clean.
      this.setCommand(DragonCommand.FOLLOW);
      DragonProfileServerService.attachProfile(pPlayer, this);
      this.finishPendingInteraction();
      this.setBehavior(DragonEntity.BehaviorState.TAMED);
      this.announceSuccessfulTame(pPlayer);
      this.setNaturalTamingPresentation(pPlayer, NaturalDragonTamingHost.Phase.FRIENDLY);
   }

   public boolean tameWithStaff(class_3222 pPlayer) {
      // Fails if the dragon is dead or owned by another player.
      if (!this.method_5805() || this.method_6139() != null && !this.method_6139().equals(pPlayer.method_5667())) {
         return false;
      } else if (this.method_6181() && pPlayer.method_5667().equals(this.method_6139())) {
         return true;
      } else {
         this.completeSuccessfulTame(pPlayer);
         this.method_6015(null);
         this.wildAggroPlayer = null;
         this.awareness.clear();
         this.autonomousNavigation.clear();
         return true;
      }
   }

   private void announceSuccessfulTame(class_3222 pPlayer) {
      class_3218 serverLevel = (class_3218)this.method_37908();
      serverLevel.method_14199(
         class_2398.field_11201,
         this.method_23317(),
         this.method_23318() + (double)this.method_17682() * 0.65,
         this.method_23321(),
         24,
         (double)this.method_17681() * 0.42,
         (double)this.method_17682() * 0.35,
         (double)this.method_17681() * 0.42,
         0.08
      );
      pPlayer.method_7353(class_2561.method_43469("message.bda.dragon_tamed", new Object[]{this.method_5476()}), false);
   }

   private void finishPendingInteraction() {
      this.tamingInvitation.clear();
      this.pendingInvitationPlayer = null;
      this.invitationDestination = null;
      this.retireNaturalTamingInteractionPresentation();
      this.method_5942().method_6340();
      this.endGroundEncounterPresentation();
      // An offering cancelled during the approach is ignored for 40 ticks, along with its stack
      // size, so the same drop is not taken up again at once.
      if (this.feedingPhase == NightFuryTamingRules.OfferingPhase.APPROACH && this.pendingFeedOffering != null) {
         this.ignoredCanceledFeedOffering = this.pendingFeedOffering;
         this.ignoredCanceledFeedTicks = 40;
         if (this.method_37908() instanceof class_3218 serverLevel
            && serverLevel.method_14190(this.pendingFeedOffering) instanceof class_1542 offering) {
            this.ignoredCanceledFeedCount = offering.method_6983().method_7947();
         }

         this.sendTamingProgress("canceled");
      }

      // The meal position is kept once food has been eaten or accepted, so only an untouched
      // approach clears it.
      if (this.feedingPhase == NightFuryTamingRules.OfferingPhase.APPROACH
         && !this.pendingFeedConsumed
         && this.naturalTaming.acceptedOfferings() == 0) {
         this.mealInteractionPosition = null;
         this.mealInteractionPlayer = null;
         this.mealInteractionPlayerOrigin = class_243.field_1353;
      }

      // This must run before pendingFeedOffering is cleared, because it looks the item up by that
      // UUID.
      this.releaseClaimedCodOffering();
      this.pendingFeedPlayer = null;
      this.pendingFeedOffering = null;
      this.pendingFeedConsumed = false;
      this.feedingPhase = NightFuryTamingRules.OfferingPhase.NONE;
      this.pendingFeedOrigin = class_243.field_1353;
      this.feedApproachTicks = 0;
      this.feedReturnProgress.reset();
      this.feedReturnRecoveryAttempted = false;
      this.pendingBondPlayer = null;
      this.setAction(DragonEntity.ActionState.NONE, 0);
      this.restoreFlightNavigation();
   }

   private void retireNaturalTamingInteractionPresentation() {
      NaturalDragonTamingHost.Phase phase = this.getNaturalTamingPhase();
      // Only interaction phases are reset; READY and FRIENDLY stay as they are.
      if (phase == NaturalDragonTamingHost.Phase.CONTACT
         || phase == NaturalDragonTamingHost.Phase.INVITING
         || phase == NaturalDragonTamingHost.Phase.OFFERING
         || phase == NaturalDragonTamingHost.Phase.INSPECTING
         || phase == NaturalDragonTamingHost.Phase.EATING) {
         this.setNaturalTamingPresentation(null, NaturalDragonTamingHost.Phase.NONE);
      }
   }

   private void releaseClaimedCodOffering() {
      if (this.pendingFeedOffering == null || !(this.method_37908() instanceof class_3218 serverLevel)) {
         return;
      }

      if (serverLevel.method_14190(this.pendingFeedOffering) instanceof class_1542 item && item.method_5805()) {
         item.method_6975();
      }
   }

   private void clearStaleIgnoredCanceledFeedOffering() {
      if (this.ignoredCanceledFeedOffering != null && this.method_37908() instanceof class_3218 serverLevel) {
         class_1297 ignored = serverLevel.method_14190(this.ignoredCanceledFeedOffering);
         // The ignore entry is dropped when its timer hits zero, or the item is gone, dead or no
         // longer an acceptable offering.
         if (this.ignoredCanceledFeedTicks == 0 || !(ignored instanceof class_1542 item) || !item.method_5805() || !this.acceptsWildOffering(item.method_6983())) {
            this.ignoredCanceledFeedOffering = null;
         }
      }
   }
    private float pendingFeedOriginYaw;
    private float pendingFeedOriginPitch;
    private final class_1408 flightNavigation;
    private final class_1335 flightMoveControl;
    private final class_1409 feedingNavigation;

    /**
     * Returns true only when touchdown completes this tick; settling on nearby ground and ordinary
     * descent both return false so the caller keeps driving the landing. The navigation claim is
     * taken before any state changes, and a refused claim leaves the entity untouched.
     */
    private boolean driveControlledLanding(class_243 pLandingTarget) {
        if (!autonomousNavigation.claim(autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.DESCENT)) {
            return false;
        }
        autonomousNavigation.selectLanding(pLandingTarget);
        autonomousLandingMotionTick = field_6012;
        // The target is snapped to the canonical landing feet for its column when one exists;
        // height and horizontal checks below use the snapped point.
        class_2338 canonicalFeet = landingFeetAt(class_3532.method_15357(pLandingTarget.field_1352), class_3532.method_15357(pLandingTarget.field_1350));
        if (canonicalFeet != null) {
            pLandingTarget = landingTargetAt(canonicalFeet);
        }
        if (hasAutonomousLandingContact()) {
            finishAutonomousTouchdown();
            return true;
        }
        // Under SIT no target is passed, so any nearby dry floor is accepted instead of only one
        // near the chosen landing point.
        if (settleOnNearbyGround(getCommand() == DragonCommand.SIT ? null : pLandingTarget)) {
            return false;
        }
        class_243 horizontalOffset = new class_243(pLandingTarget.field_1352 - method_23317(), 0.0, pLandingTarget.field_1350 - method_23321());
        double horizontalDistance = horizontalOffset.method_1033();
        useLandingMovement();
        sustainAiFlightActivity();
        autonomousFlightMotionTick = field_6012;
        field_6017 = 0.0F;
        double heightAboveLanding = method_23318() - pLandingTarget.field_1351;
        // Final touchdown needs the body within 1.25 blocks above the target and horizontally
        // within the larger of 0.8 or a quarter of the width, e.g. width 4.0 allows 1.0.
        // No-gravity stays on until then.
        boolean finalTouchdown = heightAboveLanding <= 1.25 && horizontalDistance <= Math.max(0.8, method_17681() * 0.25);
        method_5875(!finalTouchdown);
        // Horizontal speed drops from 0.28 to 0.10 within 3 blocks of the target; SIT raises the
        // high-altitude limit to 0.45 for a faster diagonal descent.
        double maximumHorizontalSpeed = heightAboveLanding <= 3.0 ? 0.10 : 0.28;
        if (getCommand() == DragonCommand.SIT && heightAboveLanding > 3.0) maximumHorizontalSpeed = 0.45;
        double targetVertical = NightFuryFlightRules.landingVerticalSpeed(heightAboveLanding);
        if (getCommand() == DragonCommand.SIT) {
            targetVertical = DragonPoweredLanding.diagonalDescent(targetVertical, heightAboveLanding, horizontalDistance, maximumHorizontalSpeed);
        }
        class_243 current = autonomousNavigation.integrationVelocity();
        double vertical = NightFuryFlightRules.acceleratedLandingComponent(current.field_1351, targetVertical);
        // While still above the target the vertical speed is held at no more than -0.035, so the
        // descent never stalls into a hover.
        if (heightAboveLanding > 0.0) vertical = Math.min(vertical, -0.035);
        vertical = NightFuryFlightRules.boundedLandingVerticalSpeed(vertical, maximumHorizontalSpeed);
        DragonPoweredLanding.Horizontal horizontal = DragonPoweredLanding.horizontal(current.field_1352, current.field_1350, horizontalOffset.field_1352, horizontalOffset.field_1350, maximumHorizontalSpeed);
        class_243 next = new class_243(horizontal.x(), vertical, horizontal.z());
        next = autonomousNavigation.constrainVelocity(next, true);
        autonomousNavigation.recordSteering(new DragonAutonomousNavigation.SteeringTarget(pLandingTarget, 1.0, true, true), new DragonExecutionTrace.Limits(maximumHorizontalSpeed, 0.24, 0.0, 0.0, Math.abs(targetVertical)));
        method_18799(next);
        // Yaw turns at most 4 degrees per tick, and only when motion is large enough relative to
        // the remaining distance, avoiding spinning while hovering over the spot.
        if (DragonPoweredLanding.orientToMotion(next.method_37267(), horizontalDistance)) {
            float desiredYaw = (float) (class_3532.method_15349(next.field_1350, next.field_1352) * (180.0F / (float) Math.PI)) - 90.0F;
            method_36456(class_3532.method_15388(method_36454(), desiredYaw, 4.0F));
            field_6283 = method_36454();
        }
        float desiredPitch = NightFuryFlightRules.flightPitchDegrees(next.method_37267(), next.field_1351);
        desiredPitch = DragonLandingContact.landingPitch(class_3532.method_15363(desiredPitch, -15.0F, 20.0F), heightAboveLanding);
        method_36457(class_3532.method_16439(0.14F, method_36455(), desiredPitch));
        setFlightPresentation(heightAboveLanding <= 3.0 ? FlightPresentation.HOVER : FlightPresentation.FLY);
        return false;
    }

    private boolean settleOnNearbyGround() {
        return settleOnNearbyGround(null);
    }

    /**
     * With a target, the floor counts only once the landing approach is reached, the body is
     * within 3 blocks vertically, and the floor is within 0.5 of the target height. With no
     * target, any nearby dry floor counts.
     */
    private boolean hasNearbyLandingFloor(@Nullable class_243 pLandingTarget) {
        if (pLandingTarget != null && (!DragonFollowRules.hasReachedLandingApproach(horizontalDistanceSquared(method_23317(), method_23321(), pLandingTarget.field_1352, pLandingTarget.field_1350)) || Math.abs(method_23318() - pLandingTarget.field_1351) > 3.0)) {
            return false;
        }
        class_243 floor = DragonLandingContact.nearbyDryFloor(this);
        return floor != null && (pLandingTarget == null || Math.abs(floor.field_1351 - pLandingTarget.field_1351) <= 0.5);
    }

    /**
     * True when a Night Fury stands on ground or edge contact without center support and nothing
     * else (riding, restraint, water, lava, pending feed or bond) holds it; it must take off
     * rather than settle.
     */
    private boolean needsContactDeparture() {
        return strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                && canUseAutonomousFlight()
                && !method_5782()
                && !isBolaRestrained()
                && !method_5816()
                && !method_5771()
                && pendingFeedPlayer == null
                && pendingBondPlayer == null
                && (method_24828() || field_36331)
                && !physicalGroundSupport().centerSupported();
    }

    /**
     * Returns true only when it took control and pushed the dragon down this tick. Horizontal
     * motion is damped to 65% and vertical is forced between -0.45 and -0.20 so it always drops
     * onto the floor.
     */
    private boolean settleOnNearbyGround(@Nullable class_243 pLandingTarget) {
        if (hasAutonomousLandingContact()) return false;
        if (!hasNearbyLandingFloor(pLandingTarget)) return false;
        if (needsContactDeparture()) {
            return false;
        }
        if (!autonomousNavigation.claim(autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.DESCENT)) return false;

        useLandingMovement();
        sustainAiFlightActivity();
        autonomousLandingMotionTick = field_6012;
        autonomousFlightMotionTick = field_6012;
        method_5875(false);
        method_6100(false);
        field_6017 = 0.0F;
        class_243 motion = autonomousNavigation.integrationVelocity();
        method_18799(autonomousNavigation.constrainVelocity(new class_243(
                motion.field_1352 * 0.65,
                Math.clamp(motion.field_1351, -0.45, -0.20),
                motion.field_1350 * 0.65
        ), true));
        setFlightPresentation(FlightPresentation.FLY);
        method_36457(class_3532.method_16439(0.25F, method_36455(), 0.0F));
        return true;
    }

    private boolean snapToSitLandingIfSafe(class_243 pLandingTarget) {
        return !method_5816() && (method_24828() || field_36331);
    }

    /**
     * Does nothing unless the hold is granted. Vertical damping is clamped to the given maximum in
     * both directions.
     */
    private void holdAutonomousFlight(DragonNavigationSnapshot.Phase pPhase, double pMaximumVerticalSpeed) {
        if (!autonomousNavigation.holdPosition(autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR, pPhase)) return;
        restoreFlightNavigation();
        sustainAiFlightActivity();
        autonomousFlightMotionTick = field_6012;
        method_5875(true);
        setFlightPresentation(FlightPresentation.HOVER);
        class_243 motion = autonomousNavigation.integrationVelocity();
        class_243 damped = new class_243(
                NightFuryFlightRules.dampedHoverComponent(motion.field_1352),
                class_3532.method_15350(NightFuryFlightRules.dampedHoverComponent(motion.field_1351), -pMaximumVerticalSpeed, pMaximumVerticalSpeed),
                NightFuryFlightRules.dampedHoverComponent(motion.field_1350)
        );
        method_18799(autonomousNavigation.constrainVelocity(damped, true));
    }

    private void flyDirectlyTo(class_243 pDestination, double pMoveModifier) {
        flyDirectlyTo(pDestination, pMoveModifier, true);
    }

    private void flyDirectlyTo(class_243 pDestination, double pMoveModifier, boolean pAvoidObstacles) {
        flyDirectlyTo(pDestination, pMoveModifier, pAvoidObstacles, false);
    }

    /**
     * Ground departure is prepared first; if it is not ready, flight stops this tick and takeoff
     * progress resets, except a powered departure keeps flight presentation.
     */
    private void flyDirectlyTo(class_243 pDestination, double pMoveModifier, boolean pAvoidObstacles, boolean pPreserveTakeoffClearance) {
        if (!canUseAutonomousFlight()) {
            enforceLifeStageFlightGate();
            return;
        }
        if (!method_5782() && !method_5816()
                && (pAvoidObstacles || pPreserveTakeoffClearance)
                && (method_24828() || autonomousNavigation.departureInProgress()
                || pPreserveTakeoffClearance && !method_5740())) {
            boolean relocating = autonomousNavigation.departureInProgress();
            if (relocating || !autonomousNavigation.departureClearHere()) {
                useGroundFeedingNavigation();
                if (!autonomousNavigation.prepareDeparture(autonomousNavigationOwner(), feedingNavigation, pDestination, needsContactDeparture())) {
                    boolean poweredDeparture = autonomousNavigation.poweredDepartureInProgress();
                    setAiFlightActive(poweredDeparture);
                    method_5875(poweredDeparture);
                    setFlightPresentation(poweredDeparture ? FlightPresentation.FLY : FlightPresentation.NONE);
                    autonomousTakeoffProgress.reset();
                    return;
                }
            }
        }
        sustainAiFlightActivity();
        if (!isAiFlightActive()) {
            useGroundFeedingNavigation();
            method_5875(false);
            holdStationaryPose();
            return;
        }
        if (field_6189 != flightNavigation || field_6207 != flightMoveControl) {
            restoreFlightNavigation();
        }
        // Takeoff starts only from ground while not rising, so it is not retriggered mid-climb.
        if ((pAvoidObstacles || pPreserveTakeoffClearance) && method_24828() && method_18798().field_1351 <= 0.0) {
            beginTakeoff();
        }

        autonomousFlightMotionTick = field_6012;
        class_243 destination = pDestination;
        boolean clearanceRecovery = pPreserveTakeoffClearance;
        // Obstacle-avoiding flight raises the destination for takeoff clearance; direct flight
        // without clearance preservation drops any stored clearance height.
        if (pAvoidObstacles) {
            destination = applyTakeoffClearance(destination);
        } else if (!pPreserveTakeoffClearance) {
            aiTakeoffClearanceY = Double.NaN;
        }
        DragonNavigationSnapshot.Phase routePhase = !pPreserveTakeoffClearance && !method_24828()
                ? (pAvoidObstacles ? DragonNavigationSnapshot.Phase.CRUISE : DragonNavigationSnapshot.Phase.APPROACH)
                : DragonNavigationSnapshot.Phase.DEPARTURE;
        DragonAutonomousNavigation.SteeringTarget routeTarget = null;
        // Direct flight first tries a contact descent within 2.5 blocks; otherwise normal steering
        // is used.
        if (!pAvoidObstacles) {
            routeTarget = autonomousNavigation.contactDescent(autonomousNavigationOwner(), destination, 2.5);
        }
        if (routeTarget == null) {
            routeTarget = autonomousNavigation.steer(autonomousNavigationOwner(), DragonNavigationSnapshot.Mode.AIR, routePhase, destination, 0.35);
        }
        if (!routeTarget.accepted()) return;
        if (pAvoidObstacles || pPreserveTakeoffClearance) method_5875(true);
        // A zero speed scale means stop: the move controller holds position and velocity comes
        // from braking.
        if (routeTarget.speedScale() == 0.0) {
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            method_18799(autonomousNavigation.brakingVelocity(!pAvoidObstacles));
            return;
        }
        destination = routeTarget.point();
        // Being within 1 block of the steering point also counts as clearance recovery, which
        // affects the allowed climb angle.
        clearanceRecovery |= destination.method_1020(method_19538()).method_37268() < 1.0;
        method_5962().method_6239(destination.field_1352, destination.field_1351, destination.field_1350, pMoveModifier);

        class_243 offset = destination.method_1020(method_19538());
        double distance = offset.method_1033();
        if (distance < 1.0E-5) return;

        double effectiveMoveModifier = pMoveModifier * method_45325(class_5134.field_23720) / speciesBaseFlightSpeed();
        // Non-terminal points use at least 6 blocks for speed, so intermediate corners do not slow
        // the dragon as if arriving.
        double speedDistance = routeTarget.terminal() ? distance : Math.max(6.0, distance);
        double targetSpeed = !pAvoidObstacles && !pPreserveTakeoffClearance
                ? NightFuryFlightRules.directFlightTargetSpeed(effectiveMoveModifier, speedDistance)
                : NightFuryAutonomousSteering.cruiseTargetSpeed(strikeProfile().flight().model() == StrikeDragonSpeciesProfile.FlightModel.DEADLY_NADDER ? 1.35 : 1.55, pMoveModifier, method_45325(class_5134.field_23720), speciesBaseFlightSpeed(), speedDistance);
        boolean airborneOwnerFollow = pAvoidObstacles && !method_5816() && (autonomousNavigationOwner() == DragonNavigationSnapshot.Owner.FOLLOW || autonomousNavigationOwner() == DragonNavigationSnapshot.Owner.RECALL) && DragonAirborneFollow.isFlying(method_35057());
        if (airborneOwnerFollow) {
            targetSpeed = DragonAirborneFollow.speed(method_35057(), method_19538(), pDestination, targetSpeed);
        }
        targetSpeed *= routeTarget.speedScale();
        boolean nightFury = strikeProfile().flight().model() == StrikeDragonSpeciesProfile.FlightModel.NIGHT_FURY;
        boolean combatFlight = nightFury && hasAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT);
        // A vertical escape is a cliff escape whose point lies straight overhead, or a Night Fury
        // route allowing axial clearance.
        boolean verticalEscape = autonomousNavigation.isCliffEscapeRoute() && offset.field_1351 > 0.0 && offset.method_37268() < 1.0E-10
                || nightFury && autonomousNavigation.permitsAxialClearance(routeTarget);
        autonomousNavigation.recordSteering(routeTarget, new DragonExecutionTrace.Limits(
                targetSpeed,
                airborneOwnerFollow ? DragonFollowFlightSteering.acceleration(method_18798().method_1033()) : verticalEscape ? 0.18 : 0.10,
                combatFlight ? 9.0 : 6.0,
                (airborneOwnerFollow ? targetSpeed : verticalEscape ? Math.min(0.85, targetSpeed) : targetSpeed * Math.sin(NightFuryAutonomousSteering.maximumClimbRadians(clearanceRecovery, nightFury, offset.field_1351, offset.method_37267()))),
                airborneOwnerFollow ? targetSpeed : targetSpeed * Math.sin(Math.toRadians(60.0))
        ));
        class_243 currentVelocity = autonomousNavigation.integrationVelocity();
        // Take the roll displacement applied on the previous tick back out of the velocity baseline.
        if (autonomousRollInputTick != field_6012) {
            autonomousRollInputTick = field_6012;
            autonomousRollInputCorrection = autonomousRollAppliedTick == field_6012 - 1
                    ? autonomousRollDisplacement.method_1021(0.91)
                    : class_243.field_1353;
        }
        // Subtracting here, before steering, keeps the combat roll from being fed back into the
        // baseline and compounding tick after tick.
        currentVelocity = currentVelocity.method_1020(autonomousRollInputCorrection);
        class_243 acceleratedVelocity;
        if (airborneOwnerFollow && !verticalEscape) {
            FlightVector followed = DragonFollowFlightSteering.steer(new FlightVector(currentVelocity.field_1352, currentVelocity.field_1351, currentVelocity.field_1350), new FlightVector(offset.field_1352, offset.field_1351, offset.field_1350), method_36454(), targetSpeed, 6.0);
            acceleratedVelocity = new class_243(followed.x(), followed.y(), followed.z());
        } else if (pAvoidObstacles || pPreserveTakeoffClearance) {
            NightFuryAutonomousSteering.Velocity steered = verticalEscape
                    ? NightFuryAutonomousSteering.verticalEscape(currentVelocity.field_1352, currentVelocity.field_1351, currentVelocity.field_1350, targetSpeed)
                    : NightFuryAutonomousSteering.steer(currentVelocity.field_1352, currentVelocity.field_1351, currentVelocity.field_1350, offset.field_1352, offset.field_1351, offset.field_1350, method_36454(), targetSpeed, clearanceRecovery, nightFury, combatFlight, autonomousNavigation.isRetainedIntermediateCorner(routeTarget.point(), routeTarget.terminal()));
            acceleratedVelocity = new class_243(steered.x(), steered.y(), steered.z());
        } else {
            class_243 targetVelocity = offset.method_1021(targetSpeed / distance);
            acceleratedVelocity = new class_243(
                    NightFuryFlightRules.acceleratedFlightComponent(currentVelocity.field_1352, targetVelocity.field_1352),
                    NightFuryFlightRules.acceleratedFlightComponent(currentVelocity.field_1351, targetVelocity.field_1351),
                    NightFuryFlightRules.acceleratedFlightComponent(currentVelocity.field_1350, targetVelocity.field_1350)
            );
        }
        // Roll is added after steering and before yaw, constraint and the displacement record, so
        // the constrained result decides how much roll counts as applied.
        acceleratedVelocity = applyAutonomousCombatRoll(acceleratedVelocity);
        if (verticalEscape) acceleratedVelocity = autonomousNavigation.retainClearanceColumn(acceleratedVelocity, Math.max(3.0, offset.field_1351));
        boolean landingApproach = !pAvoidObstacles && !pPreserveTakeoffClearance;
        // Landing approaches turn at most 4 degrees per tick; other flight turns only above
        // horizontal speed 0.04 and never during a vertical escape.
        if (landingApproach ? DragonPoweredLanding.orientToMotion(acceleratedVelocity.method_37267(), offset.method_37267()) : !verticalEscape && acceleratedVelocity.method_37267() >= 0.04) {
            float desiredYaw = (float) (class_3532.method_15349(acceleratedVelocity.field_1350, acceleratedVelocity.field_1352) * (180.0F / (float) Math.PI)) - 90.0F;
            method_36456(landingApproach
                    ? class_3532.method_15388(method_36454(), desiredYaw, 4.0F)
                    : NightFuryAutonomousSteering.motionHeading(method_36454(), acceleratedVelocity.field_1352, acceleratedVelocity.field_1350, verticalEscape, combatFlight));
            field_6283 = method_36454();
        }
        class_243 unconstrained = acceleratedVelocity;
        acceleratedVelocity = autonomousNavigation.constrainVelocity(acceleratedVelocity, true);
        // Only axes left unchanged by constrainVelocity keep the prepared roll step; a clamped
        // axis records zero, so the next tick never removes roll that was not applied. A near-zero
        // velocity clears the displacement entirely.
        autonomousRollDisplacement = acceleratedVelocity.method_1027() < 1.0E-10
                ? class_243.field_1353
                : new class_243(
                acceleratedVelocity.field_1352 == unconstrained.field_1352 ? autonomousRollPreparedStep.field_1352 : 0.0,
                acceleratedVelocity.field_1351 == unconstrained.field_1351 ? autonomousRollPreparedStep.field_1351 : 0.0,
                acceleratedVelocity.field_1350 == unconstrained.field_1350 ? autonomousRollPreparedStep.field_1350 : 0.0);
        autonomousRollAppliedTick = field_6012;
        method_18799(acceleratedVelocity);
        boolean formationLift = airborneOwnerFollow && acceleratedVelocity.method_37267() < 0.28;
        float desiredPitch = !verticalEscape && !formationLift ? NightFuryFlightRules.flightPitchDegrees(acceleratedVelocity.method_37267(), acceleratedVelocity.field_1351) : 0.0F;
        method_36457(class_3532.method_16439(nightFury ? 0.35F : 0.14F, method_36455(), desiredPitch));
        if (verticalEscape || formationLift) setFlightPresentation(FlightPresentation.HOVER);
        else if (landingApproach) {
            method_36457(class_3532.method_15388(field_6004, class_3532.method_15363(desiredPitch, -15.0F, 20.0F), 3.0F));
            setFlightPresentation(acceleratedVelocity.method_37267() < 0.28 ? FlightPresentation.HOVER : FlightPresentation.FLY);
        } else if (DragonRecallServerService.isRecalling(this)) setFlightPresentation(FlightPresentation.FLY);
        else if (DragonDiveRules.isFastDescent(acceleratedVelocity.method_1033(), acceleratedVelocity.field_1351, field_6011.method_12789(DIVING)) && Math.abs(class_3532.method_15393(method_36454() - field_5982)) < 3.0F && Math.abs(field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES)) < 25.0F) setFlightPresentation(FlightPresentation.DIVE);
        else setFlightPresentation(forwardFlightPresentation(true, acceleratedVelocity));
    }
    private final class_1335 feedingMoveControl;

	private void consumeClaimedCodAndAwardTrust(class_1657 pPlayer, class_1542 pOffering) {
		// When no more food is needed, the offering is left untouched and the interaction simply
		// ends.
		if (!naturalTaming.needsFood(naturalTamingSpecies())) {
			finishPendingInteraction();
			return;
		}
		class_1799 food = pOffering.method_6983();
		// The synced eating item gets a one-item copy before the offering shrinks, so clients
		// still see the food after the stack empties.
		field_6011.method_12778(EATING_ITEM, food.method_46651(1));
		food.method_7934(1);
		if (food.method_7960()) {
			pOffering.method_31472();
		} else {
			pOffering.method_6979(food);
			// A partly eaten stack gets a pickup delay 20 ticks longer than the eating action, so
			// it can't be collected while the dragon is still eating.
			pOffering.method_6982(eatingActionDurationTicks() + 20);
		}
		pendingFeedOffering = null;
		pendingFeedConsumed = true;
		feedingPhase = NightFuryTamingRules.OfferingPhase.EATING;
		method_5942().method_6340();
		// Only the first accepted meal sets the tamer and restarts the taming timer. Later meals
		// from another player do not change the tamer.
		boolean firstFeed = currentTamer == null;
		if (firstFeed) {
			currentTamer = pPlayer.method_5667();
			tamingTicks = 0;
		}
		naturalTaming.acceptConsumedStackMeal(naturalTamingSpecies());
		if (!method_6181() && pPlayer instanceof class_3222 serverPlayer) {
			BDAAdvancements.offeringAccepted(serverPlayer, this);
		}
		setTrust(naturalTaming.trust(naturalTamingSpecies()));
		method_5971();
		// Feeding lowers suspicion by 15 but never below the floor: 10 while the suspicion floor
		// is active, otherwise 0. For example, 18 drops to 10 with the floor active and to 3
		// without it.
		setSuspicion(Math.max(suspicionFloorActive ? 10.0F : 0.0F, getSuspicion() + -15.0F));
		feedCooldownTicks = eatingActionDurationTicks();
		setBehavior(BehaviorState.FEEDING);
		setAction(ActionState.EAT, eatingActionDurationTicks());
		field_6011.method_12778(HEAD_TRACKING, false);
		beginGroundEncounterPresentation(DragonOfferingMovementRules.stationaryBodyYaw(field_6283));
		holdStationaryPose();
		method_37908().method_43129(null, this, class_3417.field_20614, class_3419.field_15254, 1.0F, 0.8F);
		sendTamingProgress("eating");
	}

	private boolean canReachOfferingWithPlantedTurn(class_1542 offering) {
		if (reachableOfferingMouth(offering, field_6283) != null) {
			return true;
		}
		class_243 food = offering.method_19538();
		class_243 neutral = DragonSnoutLocator.neutralPosition(this);
		class_243 lowered = DragonSnoutLocator.eatingPosition(mouthLocatorProfile(), getDragonLifeStage(), method_19538(), field_6283, method_55693());
		// If neither the neutral nor the lowered snout could reach the food by turning, the
		// heading search below is skipped.
		if (!NaturalTamingInteractionPosition.foodReachableByTurning(method_19538(), neutral, food) && !NaturalTamingInteractionPosition.foodReachableByTurning(method_19538(), lowered, food)) {
			return false;
		}
		// Turn toward the food, then take the nearest heading the body can actually rotate into.
		float desired = (float) Math.toDegrees(Math.atan2(method_23317() - food.field_1352, food.field_1350 - method_23321()));
		float clear = DragonGroundCollision.clearHeading(this, desired);
		return reachableOfferingMouth(offering, clear) != null;
	}

	@Nullable
	private class_243 reachableOfferingMouth(class_1542 offering, float yaw) {
		class_243 neutral = DragonSnoutLocator.neutralPosition(mouthLocatorProfile(), getDragonLifeStage(), method_19538(), yaw, method_55693());
		if (NaturalTamingInteractionPosition.foodAtSnout(method_19538(), neutral, offering.method_19538()) && NaturalTamingTerrain.offeringIntakeClear(this, offering, neutral)) {
			return neutral;
		}
		class_243 lowered = DragonSnoutLocator.eatingPosition(mouthLocatorProfile(), getDragonLifeStage(), method_19538(), yaw, method_55693());
		return NaturalTamingInteractionPosition.foodAtSnout(method_19538(), lowered, offering.method_19538()) && NaturalTamingTerrain.offeringIntakeClear(this, offering, lowered) ? lowered : null;
	}

	@Nullable
	private class_243 supportedMealAnchor(class_1542 offering) {
		class_243 food = offering.method_19538();
		class_243 snout = DragonSnoutLocator.neutralPosition(this);
		class_243 primary = NaturalTamingInteractionPosition.foodAnchor(method_19538(), food, snout.method_1020(method_19538()));
		// Food within turning range that still can't be reached by turning in place means the
		// dragon has to step away before eating.
		boolean blockedTurn = NaturalTamingInteractionPosition.foodReachableByTurning(method_19538(), snout, food) && !canReachOfferingWithPlantedTurn(offering);
		class_243 offset = primary.method_1020(food);
		// Search rings around the food at slightly varied radii and angles for a reachable standing spot.
		for (double radiusAdjustment : new double[]{0.0, -0.75, 0.75}) {
			double radius = offset.method_37267() + radiusAdjustment;
			if (!(radius <= 0.0)) {
				class_243 ringOffset = radiusAdjustment == 0.0 ? offset : offset.method_1029().method_1021(radius);
				for (int degrees : new int[]{0, -45, 45, -90, 90, 180}) {
					class_243 candidate = food.method_1019(ringOffset.method_1024((float) Math.toRadians(degrees)));
					// When turning in place is blocked, the current position is not a valid stand.
					if (!blockedTurn || !(candidate.method_1020(method_19538()).method_37268() < 0.0625)) {
						if (mealStandCanReach(candidate, offering) && isWalkableGroundDestination(candidate)) {
							return candidate;
						}
						// If the candidate point itself isn't walkable, supported positions near
						// it at the food's height are tried instead.
						for (class_243 stand : NaturalTamingTerrain.supportingPositions(this, candidate, food.field_1351)) {
							if (mealStandCanReach(stand, offering) && NaturalTamingTerrain.supportedAndClear(this, stand)) {
								return stand;
							}
						}
					}
				}
			}
		}
		return null;
	}

	private boolean canWalkPreciseGroundApproach(class_243 destination) {
		// A precise approach is allowed only within max(2, body width) blocks, and only when the
		// body passage probe finds no obstruction within an 8192-probe budget.
		return destination.method_1020(method_19538()).method_37268() <= Math.pow(Math.max(2.0, method_17681()), 2.0) && DragonGroundNavigation.groundPassage(this, method_19538(), destination, new DragonBodyPassage.ProbeBudget(8192L)) == null;
	}

	private boolean mealStandCanReach(class_243 stand, class_1542 offering) {
		if (mealRoutes.permits(stand) && !dragonNavigation().landingBodyOccupied(stand)) {
			class_243 food = offering.method_19538();
			// The yaw faces from the stand toward the food, so the snout is placed as the dragon
			// would stand there.
			float yaw = (float) Math.toDegrees(Math.atan2(stand.field_1352 - food.field_1352, food.field_1350 - stand.field_1350));
			class_243 snout = DragonSnoutLocator.neutralPosition(mouthLocatorProfile(), getDragonLifeStage(), stand, yaw, method_55693());
			return NaturalTamingInteractionPosition.foodAtSnout(stand, snout, food) && NaturalTamingTerrain.offeringIntakeClear(this, offering, snout);
		}
		return false;
	}

	private boolean tickFeedingAwareness(@Nullable class_1657 player) {
		if (feedingWarningTicks > 0) {
			feedingWarningTicks--;
		}
		// 1156 is 34 squared, so the player is only watched within 34 blocks. A player who is
		// missing, dead or farther away ends the pending interaction.
		if (player != null && player.method_5805() && !(method_5858(player) > 1156.0)) {
			boolean moving = hasDeliberateOfferingMovement(player);
			boolean threatening = player.method_5624() || hasVisibleWeapon(player) || moving && !naturalTaming.interested();
			if (threatening) {
				naturalTaming.interrupt(field_6012 % 20 == 0);
				// Sprinting or a visible weapon adds 1.2 suspicion per tick. Deliberate movement
				// alone adds 0.55, so it takes longer to reach the 50 and 100 thresholds.
				setSuspicion(getSuspicion() + (!player.method_5624() && !hasVisibleWeapon(player) ? 0.55F : 1.2F));
				// The warning and refusal timers restart only after the previous 60-tick warning
				// has fully counted down, not on every threatening tick.
				if (feedingWarningTicks == 0) {
					feedingWarningTicks = 60;
					naturalRefusalTicks = 40;
				}
				if (getSuspicion() >= 100.0) {
					latchWildAggro(player);
					return true;
				}
				// The 50 threshold does not interrupt a meal already in progress. Only the 100
				// threshold, checked above, can turn an eating dragon aggressive.
				if (getSuspicion() >= 50.0F && feedingPhase != NightFuryTamingRules.OfferingPhase.EATING) {
					finishPendingInteraction();
					setBehavior(BehaviorState.WARNING);
					holdStationaryPose();
					return true;
				}
			} else {
				// Calm ticks lower suspicion by 0.25 each but never below 10, even when the floor
				// flag is off.
				setSuspicion(Math.max(10.0F, getSuspicion() - 0.25F));
				observeNaturalCalm(player);
			}
			return false;
		}
		finishPendingInteraction();
		return true;
	}

	private void finishMealInPlace() {
		mealInteractionPosition = method_19538();
		float facing = field_6283;
		// The facing is captured before the interaction ends, so the presentation keeps the eating
		// heading.
		finishPendingInteraction();
		useGroundFeedingNavigation();
		beginGroundEncounterPresentation(facing);
		holdStationaryPose();
		setBehavior(isBondable() ? BehaviorState.BONDABLE : BehaviorState.OBSERVE);
	}

	private void beginFeedReturn() {
		endGroundEncounterPresentation();
		feedingPhase = NightFuryTamingRules.OfferingPhase.RETURNING;
		feedApproachTicks = 0;
		feedReturnProgress.reset();
		setBehavior(BehaviorState.FEEDING);
		setAction(ActionState.NONE, 0);
		useGroundFeedingNavigation();
		method_5942().method_6340();
		sendTamingProgress("returning");
	}

	private void tickFeedReturn() {
		setBehavior(BehaviorState.FEEDING);
		useGroundFeedingNavigation();
		double deltaX = method_23317() - pendingFeedOrigin.field_1352;
		double deltaZ = method_23321() - pendingFeedOrigin.field_1350;
		double horizontalReturnDistanceSquared = deltaX * deltaX + deltaZ * deltaZ;
		// Arrival needs the horizontal check, a height within 0.25 of the origin, and solid
		// ground. Otherwise the dragon could finish mid-step or in the air.
		if (NightFuryTamingRules.hasReachedOfferingReturn(horizontalReturnDistanceSquared) && Math.abs(method_23318() - pendingFeedOrigin.field_1351) <= 0.25 && hasStableGroundSupport()) {
			completeFeedReturn();
			return;
		}
		// When the progress tracker reports a stall, it is treated as an interrupted return and
		// not retried here.
		if (feedReturnProgress.tick(method_19538().method_1022(pendingFeedOrigin))) {
			recoverInterruptedFeedReturn();
			return;
		}
		class_243 finalReturnDelta = pendingFeedOrigin.method_1020(method_19538());
		// The direct step is capped at 0.35 blocks per tick toward the origin.
		DragonOfferingMovementRules.PlanarStep returnStep = DragonOfferingMovementRules.stepTowards(method_23317(), method_23321(), pendingFeedOrigin.field_1352, pendingFeedOrigin.field_1350, 0.35);
		class_243 preciseReturnStep = new class_243(returnStep.deltaX(), 0.0, returnStep.deltaZ());
		boolean finalHandoffProgress = false;
		// Once the pathfinder has stopped close to the origin, finish with a direct ground step.
		if (hasStableGroundSupport() && (method_5942().method_6357() || method_5942().method_31267()) && NightFuryTamingRules.canAttemptFinalOfferingReturnStep(horizontalReturnDistanceSquared, Math.abs(finalReturnDelta.field_1351))) {
			// Arrival is checked again right after the direct step, so the return can finish on
			// the same tick.
			finalHandoffProgress = autonomousNavigation.executeGroundStep(DragonNavigationSnapshot.Owner.TAMING, preciseReturnStep);
			double remainingX = method_23317() - pendingFeedOrigin.field_1352;
			double remainingZ = method_23321() - pendingFeedOrigin.field_1350;
			if (NightFuryTamingRules.hasReachedOfferingReturn(remainingX * remainingX + remainingZ * remainingZ) && Math.abs(method_23318() - pendingFeedOrigin.field_1351) <= 0.25 && hasStableGroundSupport()) {
				completeFeedReturn();
				return;
			}
		}
		// The path is rebuilt every 240 ticks, even if the navigator still reports an active path.
		boolean rebuildRoute = ++feedApproachTicks >= 240;
		if (rebuildRoute) {
			feedApproachTicks = 0;
		}
		boolean nextStepClear = method_37908().method_8587(this, method_5829().method_18804(preciseReturnStep));
		// After a successful direct step, all navigation and movement input is cleared and upward
		// velocity is removed, so the step isn't undone by a stale path.
		if (finalHandoffProgress) {
			method_5942().method_6340();
			method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
			clearMovementControlInputs();
			method_6100(false);
			class_243 motion = method_18798();
			// Only downward velocity is kept, so the dragon can still settle onto the ground.
			method_18800(0.0, Math.min(motion.field_1351, 0.0), 0.0);
		} else if (NightFuryTamingRules.canUseDirectOfferingReturn(horizontalReturnDistanceSquared, Math.abs(method_23318() - pendingFeedOrigin.field_1351), nextStepClear)) {
			method_5942().method_6340();
			method_6100(false);
			method_5962().method_6239(method_23317() + preciseReturnStep.field_1352, method_23318(), method_23321() + preciseReturnStep.field_1350, offeringGroundMovementSpeed());
		} else if (rebuildRoute || method_5942().method_6357() || method_5942().method_31267()) {
			method_5942().method_6340();
			method_5942().method_6337(pendingFeedOrigin.field_1352, pendingFeedOrigin.field_1351, pendingFeedOrigin.field_1350, offeringGroundMovementSpeed());
		}
		faceFeedReturnOrigin();
		method_5988().method_6230(pendingFeedOrigin.field_1352, pendingFeedOrigin.field_1351 + method_5751() * 0.5, pendingFeedOrigin.field_1350, 30.0F, 30.0F);
	}

	private void recoverInterruptedFeedReturn() {
		// A single retry toward nearby walkable ground before abandoning the return.
		if (!feedReturnRecoveryAttempted && !hasStableGroundSupport()) {
			feedReturnRecoveryAttempted = true;
			for (class_2338 candidate : class_2338.method_25996(method_24515(), 3, 2, 3)) {
				class_243 safePoint = class_243.method_24955(candidate);
				if (!isWalkableGroundDestination(safePoint)) {
					continue;
				}
				pendingFeedOrigin = safePoint;
				feedReturnProgress.reset();
				method_5942().method_6337(safePoint.field_1352, safePoint.field_1351, safePoint.field_1350, offeringGroundMovementSpeed());
				return;
			}
		}
		class_1657 player = pendingFeedPlayer == null ? null : method_37908().method_18470(pendingFeedPlayer);
		if (player != null) {
			lastObservedDistance = method_5739(player);
		}
		sendTamingProgress("recovered");
		method_5942().method_6340();
		// Horizontal motion is zeroed and only falling is kept, so the abandoned return doesn't
		// carry the dragon on.
		method_18800(0.0, Math.min(0.0, method_18798().field_1351), 0.0);
		finishPendingInteraction();
		setBehavior(isBondable() ? BehaviorState.BONDABLE : BehaviorState.OBSERVE);
	}

	private void sendTamingProgress(String pPhase) {
		// Progress goes to the feeding player first, then the bonding player, then the tamer.
		UUID playerId = pendingFeedPlayer != null ? pendingFeedPlayer : pendingBondPlayer != null ? pendingBondPlayer : currentTamer;
		class_1657 player = playerId == null ? null : method_37908().method_18470(playerId);
		naturalTamingFeedback.send(player, pPhase);
	}

	private void faceFeedReturnOrigin() {
		double deltaX = pendingFeedOrigin.field_1352 - method_23317();
		double deltaZ = pendingFeedOrigin.field_1350 - method_23321();
		// Below 0.001 blocks horizontally the heading is undefined, so the yaw is left alone.
		if (deltaX * deltaX + deltaZ * deltaZ <= 1e-06) {
			return;
		}
		// The multiplier converts radians to degrees. The -90 turns the atan2 angle into entity
		// yaw.
		float targetYaw = (float) (class_3532.method_15349(deltaZ, deltaX) * 57.2957763671875) - 90.0F;
		float returnYaw = class_3532.method_17821(0.35F, method_36454(), targetYaw);
		method_36456(returnYaw);
		field_6283 = returnYaw;
	}

	private void completeFeedReturn() {
		class_1657 player = pendingFeedPlayer == null ? null : method_37908().method_18470(pendingFeedPlayer);
		if (player != null) {
			lastObservedDistance = method_5739(player);
			lastObservedWeapon = hasVisibleWeapon(player);
		}
		// Restore the exact pose the dragon held before it went for the offering.
		method_36456(pendingFeedOriginYaw);
		// Both current and previous rotations are set so that no interpolated turn shows on the
		// client.
		field_5982 = pendingFeedOriginYaw;
		field_6283 = pendingFeedOriginYaw;
		field_6220 = pendingFeedOriginYaw;
		field_6241 = pendingFeedOriginYaw;
		field_6259 = pendingFeedOriginYaw;
		method_36457(pendingFeedOriginPitch);
		field_6004 = pendingFeedOriginPitch;
		holdStationaryPose();
		finishPendingInteraction();
	}

	private void useGroundFeedingNavigation() {
		// A managed landing is released only while some player interaction is pending.
		if (pendingFeedPlayer != null || pendingBondPlayer != null || pendingInvitationPlayer != null) {
			managedLandingRequested = false;
			releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
		}
		useGroundMovement(true);
	}

	private void useGroundWaterMovement() {
		useGroundMovement(false);
	}

	private void useGroundMovement(boolean pCancelUpwardMotion) {
		// The controllers are swapped only when they differ. Repeat calls keep the active path.
		boolean changingController = field_6189 != feedingNavigation || field_6207 != feedingMoveControl;
		setAiFlightActive(false);
		method_5875(false);
		field_6017 = 0.0F;
		class_243 motion = method_18798();
		// Upward motion is cancelled only on an actual switch to ground control, and never for
		// water movement.
		if (pCancelUpwardMotion && changingController) {
			method_6100(false);
			if (motion.field_1351 > 0.0) {
				method_18800(motion.field_1352, 0.0, motion.field_1350);
			}
		}
		if (!changingController) {
			return;
		}
		// The old controllers are stopped before the swap and the new ones after, so neither keeps
		// a stale target.
		field_6189.method_6340();
		field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
		field_6189 = feedingNavigation;
		field_6207 = feedingMoveControl;
		field_6189.method_6340();
		field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
		clearMovementControlInputs();
	}

	private boolean isGroundFeedingRouteActive() {
		// The ground feeding route counts only while the ground controllers are installed, AI
		// flight is off and gravity is enabled.
		return field_6189 == feedingNavigation && field_6207 == feedingMoveControl && !field_6011.method_12789(AI_FLIGHT_ACTIVE) && !method_5740();
	}

	private void restoreFlightNavigation() {
		field_6189.method_6340();
		field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
		field_6189 = flightNavigation;
		field_6207 = flightMoveControl;
		field_6189.method_6340();
		field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
		clearMovementControlInputs();
	}

	private void clearMovementControlInputs() {
		method_5938(0.0F);
		method_5976(0.0F);
		method_5930(0.0F);
	}
  /**
   * Flight leases are a set, so acquiring the same lease twice holds it once.
   */
  private final EnumSet<AiFlightLease> aiFlightLeases = EnumSet.noneOf(AiFlightLease.class);

    private NaturalTamingProgress.Species naturalTamingSpecies() {
        return strikeProfile() == StrikeDragonSpeciesProfile.DEADLY_NADDER
                ? NaturalTamingProgress.Species.DEADLY_NADDER
                : NaturalTamingProgress.Species.NIGHT_FURY;
    }

    private void ensureNaturalTamingFoodTarget() {
        if (!this.method_37908().field_9236 && !this.naturalTaming.hasNightFuryFoodTarget()) {
            // Runs on the server only, and only once while no food target exists; the random
            // argument is in 0 to 8.
            this.naturalTaming.initializeFoodTarget(this.naturalTamingSpecies(), this.field_5974.method_43048(9));
        }
    }

    private void tickNaturalTamingPresentation() {
        // A freshly tamed dragon keeps its friendly presentation for its first 100 ticks.
        if (this.method_6181()
                && this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.FRIENDLY
                && this.getTamingPhaseElapsedTicks() < 100) return;
        // Participant priority is bond, then invitation, then feeding, then the merely observed
        // player; the chosen phase below follows the same order.
        final var participant = this.pendingBondPlayer != null ? this.pendingBondPlayer
                : this.pendingInvitationPlayer != null ? this.pendingInvitationPlayer
                : this.pendingFeedPlayer != null ? this.pendingFeedPlayer : this.observedPlayer;
        final var player = participant == null ? null : this.method_37908().method_18470(participant);
        var phase = NaturalDragonTamingHost.Phase.NONE;
        // A tamed dragon only shows a taming phase while a bond or invitation is pending;
        // otherwise it shows NONE.
        if (player != null && (!this.method_6181() || this.pendingBondPlayer != null || this.pendingInvitationPlayer != null)) {
            if (this.pendingBondPlayer != null) {
                phase = NaturalDragonTamingHost.Phase.CONTACT;
            } else if (this.pendingInvitationPlayer != null) {
                phase = NaturalDragonTamingHost.Phase.INVITING;
            } else if (this.pendingFeedPlayer != null) {
                phase = switch (this.feedingPhase) {
                    case APPROACH -> this.offeringInspectTicks > 0
                            ? NaturalDragonTamingHost.Phase.INSPECTING
                            : NaturalDragonTamingHost.Phase.OFFERING;
                    case EATING -> NaturalDragonTamingHost.Phase.EATING;
                    case RETURNING -> NaturalDragonTamingHost.Phase.INTERESTED;
                    case NONE -> NaturalDragonTamingHost.Phase.NONE;
                };
            } else {
                // High suspicion keeps the dragon wary rather than interested.
                phase = this.isBondable()
                        ? NaturalDragonTamingHost.Phase.READY
                        : this.getSuspicion() >= 50.0F
                        ? NaturalDragonTamingHost.Phase.WARY
                        : this.naturalTaming.interested()
                        || this.acceptsWildOffering(player.method_6047())
                        ? NaturalDragonTamingHost.Phase.INTERESTED
                        : NaturalDragonTamingHost.Phase.WARY;
            }
        }
        // An active refusal forces WARY for its remaining ticks, overriding any phase chosen
        // above, and counts down one per tick.
        if (this.naturalRefusalTicks > 0) {
            this.naturalRefusalTicks--;
            phase = NaturalDragonTamingHost.Phase.WARY;
        }
        this.setNaturalTamingPresentation(player, phase);
    }

    private void setNaturalTamingPresentation(@Nullable class_1657 player,
            NaturalDragonTamingHost.Phase phase) {
        // -1 stands for no player; getTamingContactAnchor then finds no entity and falls back to
        // the breath origin.
        final var playerId = player == null ? -1 : player.method_5628();
        // Writes happen only when the phase or player changes, so TAMING_PHASE_START marks when
        // the current phase began and the "ready" feedback fires once per transition rather than
        // every tick.
        if (this.field_6011.method_12789(TAMING_PHASE) != phase.ordinal()
                || this.field_6011.method_12789(TAMING_PLAYER) != playerId) {
            this.field_6011.method_12778(TAMING_PLAYER, playerId);
            this.field_6011.method_12778(TAMING_PHASE, phase.ordinal());
            this.field_6011.method_12778(TAMING_PHASE_START, this.method_37908().method_8510());
            if (phase == NaturalDragonTamingHost.Phase.READY) {
                this.naturalTamingFeedback.send(player, "ready");
            }
        }
    }

    private void observeNaturalCalm(class_1657 player) {
        // Only the player currently taming this dragon can build calm.
        if (this.currentTamer != null && this.currentTamer.equals(player.method_5667())) {
            // Calm holds only when no feeding is pending or the dragon is already eating, no bond
            // is pending, there is no combat target, suspicion is below 40, and the player is
            // within 8 blocks and in sight.
            final var calm = (this.pendingFeedPlayer == null
                            || this.feedingPhase == NightFuryTamingRules.OfferingPhase.EATING)
                    && this.pendingBondPlayer == null && this.method_5968() == null
                    && this.getSuspicion() < 40.0F
                    && this.method_5739(player) <= 8.0F
                    && this.method_6057(player)
                    && !player.method_5624()
                    && !hasVisibleWeapon(player)
                    // The player has to stand nearly still while the dragon is on the ground.
                    && acceptedPlayerMovementSquared(player) < 0.01
                    && this.method_24828();
            // The calm result is recorded every tick it is evaluated, and trust is recomputed from
            // progress right after, so the synced TRUST value follows naturalTaming.
            this.naturalTaming.observeCalm(calm);
            this.setTrust(this.naturalTaming.trust(this.naturalTamingSpecies()));
        }
    }

    @Override
    public int getTamingEncounterPlayerId() {
        return this.field_6011.method_12789(TAMING_PLAYER);
    }

    @Override
    public NaturalDragonTamingHost.Phase getNaturalTamingPhase() {
        // The synced ordinal is clamped so an out-of-range value maps to the first or last phase
        // instead of throwing; reordering the Phase enum changes what synced ordinals mean.
        return NaturalDragonTamingHost.Phase.values()[Math.clamp(
                this.field_6011.method_12789(TAMING_PHASE), 0, NaturalDragonTamingHost.Phase.values().length - 1)];
    }
    @Override
    public int getTamingPhaseElapsedTicks() {
        // Clamped to [0, Integer.MAX_VALUE]; a phase start later than the world time reads as 0
        // and very long phases saturate rather than wrapping negative.
        return (int) Math.clamp(this.method_37908().method_8510()
                - this.field_6011.method_12789(TAMING_PHASE_START), 0L, Integer.MAX_VALUE);
    }
    @Override
    public float getTamingContactBlend(float partialTick) {
        if (this.getNaturalTamingPhase() != NaturalDragonTamingHost.Phase.CONTACT) {
            return NaturalDragonTamingHost.super.getTamingContactBlend(partialTick);
        }
        return NaturalTamingInvitation.contactBlend(this.getTamingPhaseElapsedTicks() + partialTick);
    }
    @Override
    public float getTamingHandBlend(float partialTick) {
        return this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.CONTACT
                ? 1.0F : NaturalDragonTamingHost.super.getTamingHandBlend(partialTick);
    }
    @Override
    public class_243 getTamingContactAnchor(float partialTick) {
        final var encounterPlayer = this.method_37908().method_8469(this.getTamingEncounterPlayerId());
        return encounterPlayer instanceof class_1657 player
                ? NaturalTamingContact.handAnchor(player, partialTick)
                : this.getBreathOrigin();
    }
    /** Syncs the offering position as a block position plus fractional offsets. */
    private void syncTamingOfferingAnchor(class_243 anchor) {
        // Offsets are taken from the floored block, so each lies in [0, 1); for example x = -2.3
        // gives block -3 and offset 0.7, which avoids float precision loss at large coordinates.
        final var block = class_2338.method_49638(anchor);
        this.field_6011.method_12778(TAMING_FOOD_BLOCK, block);
        this.field_6011.method_12778(TAMING_FOOD_X, (float) (anchor.field_1352 - block.method_10263()));
        this.field_6011.method_12778(TAMING_FOOD_Y, (float) (anchor.field_1351 - block.method_10264()));
        this.field_6011.method_12778(TAMING_FOOD_Z, (float) (anchor.field_1350 - block.method_10260()));
    }
    @Override
    public class_243 getTamingOfferingAnchor(float partialTick) {
        // The offering position is rebuilt from the synced block plus the three fractional offsets
        // written by syncTamingOfferingAnchor, so both sides must change together.
        return class_243.method_24954(this.field_6011.method_12789(TAMING_FOOD_BLOCK)).method_1031(
                this.field_6011.method_12789(TAMING_FOOD_X),
                this.field_6011.method_12789(TAMING_FOOD_Y),
                this.field_6011.method_12789(TAMING_FOOD_Z));
    }

    public boolean hasActiveNaturalTamingEncounter() {
        // Wild aggression or any combat target ends the encounter, even with interactions pending.
        if (this.wildAggroPlayer != null || this.method_5968() != null) return false;
        // A pending invitation keeps the encounter active even for a tamed dragon.
        if (this.pendingInvitationPlayer != null) return true;
        if (this.method_6181()) return false;
        if (this.pendingFeedPlayer != null || this.pendingBondPlayer != null) return true;
        final var last = this.currentTamer == null
                ? null : this.method_37908().method_18470(this.currentTamer);
        // 576.0 is a squared distance, so the last tamer must stay within 24 blocks, alive, in
        // sight, and neither creative nor spectator.
        return last != null && last.method_5805() && !last.method_7337() && !last.method_7325()
                && this.method_5858(last) <= 576.0
                && this.method_6057(last);
    }

    /**
     * An encounter is committed once an interaction is pending, or while it is active and
     * at least one offering has been accepted.
     */
    private boolean hasCommittedNaturalTamingEncounter() {
        // Any pending interaction commits the encounter on its own; otherwise it needs both an
        // active encounter and at least one accepted offering.
        return this.pendingInvitationPlayer != null
                || this.pendingFeedPlayer != null || this.pendingBondPlayer != null
                || this.hasActiveNaturalTamingEncounter()
                        && this.naturalTaming.acceptedOfferings() > 0;
    }
    public int getNaturalAcceptedOfferings() { return this.naturalTaming.acceptedOfferings(); }
    public int getNaturalFoodTarget() { return this.naturalTaming.foodTarget(this.naturalTamingSpecies()); }
    public int getNaturalCalmTicks() { return this.naturalTaming.calmTicks(); }
    public float getSuspicion() { return this.field_6011.method_12789(SUSPICION); }
    public float getTrust() { return this.field_6011.method_12789(TRUST); }
    public int getFeedCooldownTicks() { return this.feedCooldownTicks; }
    public int getTamingTicks() { return this.tamingTicks; }
    public int getTamingTicksRemaining() {
        // Taming has an 1800-tick budget, counted only while a tamer is set; overshoot reports 0,
        // never a negative value.
        return this.currentTamer == null ? 0 : Math.max(0, 1800 - this.tamingTicks);
    }

    public boolean isEatingPresentationActive() {
        return this.getAction() == ActionState.EAT;
    }

    @Override
    public class_1799 getEatingItem() {
        // The synced item is returned only while the EAT action is active, so a stale stack stays
        // hidden between meals.
        return this.isEatingPresentationActive() ? this.field_6011.method_12789(EATING_ITEM) : class_1799.field_8037;
    }

    public boolean isBondingPresentationActive() {
        return this.getAction() == ActionState.BONDING;
    }

    protected final int actionPresentationSequence() {
        return this.field_6011.method_12789(ACTION_SEQUENCE);
    }

    protected final boolean isBlinkingPresentationActive() {
        return this.field_6011.method_12789(BLINKING);
    }

    protected final int blinkPresentationSequence() {
        return this.field_6011.method_12789(BLINK_SEQUENCE);
    }

    public boolean isExclusiveTamingPresentationActive() {
        return this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INSPECTING
                || this.isEatingPresentationActive()
                || this.isBondingPresentationActive();
    }

    public String exclusiveActionAnimationName() {
        // Exclusive taming animations only play on supported ground, out of flight and water.
        if (this.isFlightPresentationActive() || this.method_5816() || !this.hasSubstantialGroundSupport()) return null;
        if (this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INSPECTING) {
            return "animation.bda.nightfury.taming_inspect";
        }
        if (this.isEatingPresentationActive()) return "animation.bda.nightfury.eat";
        if (this.isBondingPresentationActive()) return "animation.bda.nightfury.taming_contact";
        return null;
    }

    @Nullable
    public UUID getCurrentTamerId() {
        return this.currentTamer;
    }

    public boolean isBondable() {
        // A tamed dragon cannot be bonded again.
        if (this.method_6181()) return false;
        // On the client, readiness comes from the synced taming phase.
        if (this.method_37908().field_9236) {
            return this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.READY
                    || this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INVITING
                    || this.getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.CONTACT;
        }
        // Server readiness needs species progress complete, trust at least 100 and suspicion below
        // 35, a stricter cut than the 40 used for calm.
        return this.naturalTaming.ready(this.naturalTamingSpecies())
                && this.getTrust() >= 100.0
                && this.getSuspicion() < 35.0F;
    }

    public String getTamingPhaseName() {
        if (this.pendingFeedPlayer != null) {
            return switch (this.feedingPhase) {
                case APPROACH -> "Walking to Offering";
                case EATING -> "Eating";
                case RETURNING -> "Walking Back";
                case NONE -> "Feeding Interaction";
            };
        }
        return switch (this.getBehavior()) {
            case ROAMING -> "Roaming";
            case OBSERVE -> "Observe";
            case WARNING -> "Warning";
            case SEARCH -> "Search";
            case AGGRO -> "Aggro";
            case FEEDING -> "Feeding Interaction";
            case BONDABLE -> "Bondable";
            case BONDING -> "Bonding";
            case TAMED -> "Tamed";
            case SLEEPING -> "Sleeping";
            // The legacy defeat behavior is reported as tamed.
            case RESERVED_LEGACY_DEFEAT -> "Tamed";
            case SITTING -> "Sitting";
        };
    }

    @Override
    public class_1321 profileEntity() {
        return this;
    }
    @Override
    public void prepareRecallJourney() {
        // Recall stops running movement goals and clears pending interactions, the combat
        // target, and autonomous flight state before the dragon follows again.
        this.field_6201.method_35115().stream()
                .filter(goal -> goal.method_19056()
                        && goal.method_6271().contains(class_1352.class_4134.field_18405))
                .forEach(class_1352::method_6270);
        // State is cleared before the command changes to FOLLOW so no leftover landing, boarding,
        // interaction or target carries into the recall.
        this.pendingUnsupportedReloadRecovery = false;
        this.airborneDismountAssistTicks = 0;
        this.managedLandingRequested = false;
        this.clearGroundBoarding();
        this.finishPendingInteraction();
        this.method_6477();
        this.endRivalWarning();
        this.territorialRetreat.clear();
        this.method_5980(null);
        this.aiFlightLeases.clear();
        this.autonomousNavigation.clear();
        this.setCommand(DragonCommand.FOLLOW);
        this.setAction(ActionState.NONE, 0);
        this.field_6011.method_12778(AERIAL_ATTACKING, false);
    }
    @Override
    public boolean supportsRecallFlight() {
        return this.canUseAutonomousFlight();
    }
    @Override
    public void beginRecallFlight() {
        // Species without autonomous flight skip this entirely and keep their ground state.
        if (!this.supportsRecallFlight()) return;
        this.method_24830(false);
        this.field_36331 = false;
        this.autonomousRimRecoveryActive = false;
        // Integer.MIN_VALUE marks no recorded touchdown, as in the field's initial value.
        this.autonomousTouchdownTick = Integer.MIN_VALUE;
        this.restoreFlightNavigation();
        this.setAiFlightActive(true);
        this.method_5875(true);
        // Fall distance is reset so the takeoff does not carry accumulated fall damage.
        this.field_6017 = 0.0F;
    }
    @Override
    @Nullable
    public class_243 recallLandingAt(int x, int z) {
        final var feet = this.landingFeetAt(x, z);
        // Returns null when no landing feet are found or the site is not safe to follow onto.
        return feet != null && this.isFollowSafeLandingSite(feet) ? this.landingTargetAt(feet) : null;
    }
    @Override
    public String profileSpeciesName() {
        return this.strikeProfile().identity().displayName();
    }
    @Override
    public DragonAnimationDiagnostics.EntityContext captureAnimationDiagnosticContext() {
        final var motion = this.method_18798();
        return new DragonAnimationDiagnostics.EntityContext(
                this.method_5667(),
                this.method_5628(),
                this.profileSpeciesName(),
                this.method_5477().getString(),
                this.mountedFlightPoseEpoch(),
                this.animationDiagnosticLocomotion(),
                this.getCommand().name(),
                this.animationDiagnosticAction(),
                this.isFlightPresentationActive(),
                this.hasSubstantialGroundSupport(),
                this.method_24828(),
                this.method_5740(),
                motion.method_37267(),
                motion.field_1351);
    }
    /** Action-controller subclasses may add their precise current animation here. */
    protected String animationDiagnosticAction() {
        return this.getAction().name();
    }
    /**
     * Coarse route class used for diagnostic aggregation.
     */
    protected String animationDiagnosticLocomotion() {
        if (this.isVisuallyDowned()) return "visually-downed";
        if (this.isMountedFlightActive()) return "mounted-flight";
        if (this.method_5816()) return "water";
        if (this.isFlightPresentationActive()) {
            return this.isAiFlightActive() ? "ai-flight" : "airborne-presentation";
        }
        return this.hasSubstantialGroundSupport()
                ? "supported-ground" : "unsupported-ground-route";
    }
    protected DragonBreedingRules.Species breedingSpecies() {
        return this.strikeProfile().identity().breedingSpecies();
    }

    @Override
    public DragonBreedingRules.Species dragonEggSpecies() {
        return this.breedingSpecies();
    }

    /**
     * Whether this dragon hatched with the given appearance seed.
     */
    @Override
    public boolean matchesHatchAppearanceSeed(long appearanceSeed) {
        return this.hasHatchAppearanceSeed && this.hatchAppearanceSeed == appearanceSeed;
    }

    private void restoreHatchAppearanceSeed(boolean present, long appearanceSeed) {
        this.hasHatchAppearanceSeed = present;
        // The seed is zeroed when absent; matchesHatchAppearanceSeed checks the presence flag
        // first, so absence never matches a stored zero.
        this.hatchAppearanceSeed = present ? appearanceSeed : 0L;
        // Integer.MIN_VALUE is the synced marker for no hatch seed.
        this.field_6011.method_12778(APPEARANCE_IDENTITY_HASH, present
                ? DragonAppearanceIdentity.fromHatchSeed(appearanceSeed)
                : Integer.MIN_VALUE);
    }

    @Override
    public void initializeHatchling(UUID owner, long appearanceSeed) {
        // A null owner is rejected before any state changes, so a failed call leaves the dragon
        // untouched.
        if (owner == null) {
            throw new IllegalArgumentException("A hatched dragon requires an owner");
        }
        // The hatchling is set up tamed with the given owner, unsaddled, following and without a
        // target, at the first life stage with its stage timer at 0.
        this.restoreHatchAppearanceSeed(true, appearanceSeed);
        this.setDragonLifeStage(DragonLifeStage.TINY_TOOTH);
        this.setDragonLifeStageTicks(0);
        this.method_6174(owner);
        this.method_6173(true, true);
        this.setSaddled(false);
        this.setCommand(DragonCommand.FOLLOW);
        this.method_5980(null);
    }
    @Override
    public int profileAppearanceIdentityHash() {
        return this.appearanceIdentityHash();
    }
    @Deprecated(forRemoval = false)
    protected int appearanceIdentityHash() {
        return DragonAppearanceIdentity.resolveSynced(
                this.field_6011.method_12789(APPEARANCE_IDENTITY_HASH), this.method_5667());
    }
    @Override
    public String profileAppearanceSummary() {
        final var stageName = this.getDragonLifeStage().displayName();
        // A name matching the Toothless skin rule overrides the hashed variant.
        if (NightFuryAppearanceRules.usesToothlessSkin(this.method_5477().getString())) {
            return "Toothless " + stageName;
        }
        final var variants = this.strikeProfile().presentation().appearances();
        // floorMod keeps the index in range for negative hashes, such as the MIN_VALUE marker; for
        // example, a hash of -7 with 3 variants picks index 2.
        return variants.get(Math.floorMod(this.profileAppearanceIdentityHash(), variants.size()))
                + " " + stageName;
    }

    @Override
    public void method_5652(class_2487 pTag) {
        super.method_5652(pTag);
        // The food target is ensured before saving, so the naturally tamed state always writes a
        // valid target.
        ensureNaturalTamingFoodTarget();
        naturalTaming.save(pTag);
        bolaRecovery.save(pTag);
        pTag.method_10569("NightFuryBolaRestraintTicks", bolaRestraintTicks);
        pTag.method_10582("DragonLifeStage", getDragonLifeStage().serializedName());
        pTag.method_10569("DragonLifeStageTicks", dragonLifeStageTicks);
        if (hasHatchAppearanceSeed) {
            pTag.method_10544("DragonHatchAppearanceSeed", hatchAppearanceSeed);
        }
        if (legacyDefeatDeathPending) {
            pTag.method_10556("DragonLegacyDeathPending", true);
        }
        pTag.method_10569("NightFuryFireSuppressionTicks", fireSuppressionTicks);
        pTag.method_10569("NightFuryWaterBottleCooldownTicks", waterBottleFireCooldownTicks);
        // Wild and tamed dragons save separate field sets. Loading branches on the same tamed
        // check, so a key written in one branch is never read in the other.
        if (!method_6181()) {
            if (method_18410()) {
                pTag.method_10544("NightFuryRoamCenter", method_18412().method_10063());
            }
            pTag.method_10569("NightFuryHuntCooldown", wildHuntCooldownTicks);
            pTag.method_10569("NightFuryGroundActivity", wildGroundActivityTicks);
            pTag.method_10569("NightFuryGroundHuntLock", wildGroundHuntLockTicks);
            pTag.method_10548("NightFurySuspicion", getSuspicion());
            if (wildAggroPlayer != null) pTag.method_25927("NaturalTamingAggressor", wildAggroPlayer);
            class_2487 anchor = new class_2487();
            class_243 offeringAnchor = getTamingOfferingAnchor(1.0F);
            anchor.method_10549("X", offeringAnchor.field_1352);
            anchor.method_10549("Y", offeringAnchor.field_1351);
            anchor.method_10549("Z", offeringAnchor.field_1350);
            pTag.method_10566("NaturalTamingFoodAnchor", anchor);
            pTag.method_10548("NightFuryTrust", getTrust());
            pTag.method_10556("NightFurySuspicionFloor", suspicionFloorActive);
            if (currentTamer != null) pTag.method_25927("NightFuryTamer", currentTamer);
            pTag.method_10569("NightFuryTamingTicks", tamingTicks);
            pTag.method_10566("EatingVisualItem", ((class_1799) field_6011.method_12789(EATING_ITEM)).method_57375(method_56673()));
            pTag.method_10569("NightFuryFeedCooldown", feedCooldownTicks);
            pTag.method_10569("NightFuryRejectedFeedCooldown", rejectedFeedCooldownTicks);
            if (ignoredCanceledFeedOffering != null) {
                pTag.method_25927("NightFuryIgnoredCanceledOffering", ignoredCanceledFeedOffering);
                // The retry counter is clamped to 0..40 both on save and on load. The count is
                // kept at zero or above.
                pTag.method_10569("NightFuryCanceledOfferingRetry", class_3532.method_15340(ignoredCanceledFeedTicks, 0, 40));
                pTag.method_10569("NightFuryCanceledOfferingCount", Math.max(0, ignoredCanceledFeedCount));
            }
            savePendingTamingSession(pTag);
        } else {
            pTag.method_10556("NightFurySaddled", isSaddled());
            ownershipCombatHandoff.save(pTag);
            pTag.method_10569("NightFuryFlightStamina", getMountedFlightStamina());
            pTag.method_10569("NightFuryFlightStaminaMaximum", getMountedFlightMaximumStamina());
            pTag.method_10569("NightFuryBoostRechargeDelay", mountedBoostRechargeDelayTicks);
            pTag.method_10582("NightFuryCommand", getCommand().serializedName);
        }
    }

    @Override
    public void method_5749(class_2487 pTag) {
        super.method_5749(pTag);
        ownershipCombatHandoff.load(pTag);
        bolaRecovery.load(pTag);
        // Restraint ticks are clamped to 0..160. The synced BOLA_RESTRAINED flag is derived from
        // them, so the client sees a restraint only while ticks remain.
        bolaRestraintTicks = class_3532.method_15340(pTag.method_10550("NightFuryBolaRestraintTicks"), 0, 160);
        field_6011.method_12778(BOLA_RESTRAINED, bolaRestraintTicks > 0);
        // Flight, roll, bank and water-exit state does not survive a save. It is cleared on every
        // load before any branch-specific state is restored.
        resetTransientFlightStateAfterLoad();
        feedReturnProgress.reset();
        feedReturnRecoveryAttempted = false;
        ignoredCanceledFeedTicks = 0;
        ignoredCanceledFeedCount = 0;
        rejectedFeedOfferings.clear();

        // Age and health are captured before the life stage is restored. Restoring may change both
        // values, and the stage rules need the values as saved.
        int loadedAge = method_5618();
        float loadedHealth = method_6032();
        // Tag type 8 is a string. A missing or mistyped key passes null, and the stage is then
        // parsed using only the baby flag.
        DragonLifeStage lifeStage = DragonLifeStage.parse(
            pTag.method_10573("DragonLifeStage", 8) ? pTag.method_10558("DragonLifeStage") : null,
            method_6109()
        );
        restoreDragonLifeStage(
            lifeStage,
            pTag.method_10573("DragonLifeStageTicks", 3) ? pTag.method_10550("DragonLifeStageTicks") : 0,
            loadedAge,
            loadedHealth
        );
        // Tag type 4 is a long. The presence check is passed along so that a seed of 0 from a
        // missing key is not mistaken for a real seed.
        restoreHatchAppearanceSeed(
            pTag.method_10573("DragonHatchAppearanceSeed", 4),
            pTag.method_10537("DragonHatchAppearanceSeed")
        );
        // Flight stamina maximum always comes from the current config value, not from the save, so
        // a changed setting takes effect on the next load.
        int maximumFlightStamina = DragonConfigValues.boostMaximumStamina();
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA_MAXIMUM, maximumFlightStamina);
        // The defeated state used an older key, NightFuryDownedTicks. It is read here so that
        // older saves can still become a pending death or a bola restraint. Negative values count
        // as zero.
        int legacyDefeatTicks = pTag.method_10573("NightFuryDownedTicks", 3) ? Math.max(0, pTag.method_10550("NightFuryDownedTicks")) : 0;
        // A tamed dragon saved in the legacy defeated state dies once loaded.
        legacyDefeatDeathPending = method_6181() && (legacyDefeatTicks > 0 || pTag.method_10577("DragonLegacyDeathPending"));
        fireSuppressionTicks = NightFuryFireSuppressionRules.suppressionTicksOnLoad(
            pTag.method_10573("NightFuryFireSuppressionTicks", 3)
                ? pTag.method_10550("NightFuryFireSuppressionTicks") : 0,
            DragonConfigValues.waterFireSuppressionTicks()
        );
        waterBottleFireCooldownTicks = NightFuryFireSuppressionRules.cooldownTicksOnLoad(
            pTag.method_10573("NightFuryWaterBottleCooldownTicks", 3)
                ? pTag.method_10550("NightFuryWaterBottleCooldownTicks") : 0,
            DragonConfigValues.waterFireCooldownTicks()
        );
        naturalTaming.load(pTag);
        ensureNaturalTamingFoodTarget();

        if (!method_6181()) {
            // A wild dragon saved in the legacy defeated state is not killed. Its remaining defeat
            // ticks become a bola restraint, capped at the same 160 limit.
            if (legacyDefeatTicks > 0) {
                bolaRestraintTicks = Math.min(legacyDefeatTicks, 160);
                field_6011.method_12778(BOLA_RESTRAINED, bolaRestraintTicks > 0);
            }
            // The encounter is reset before the wild fields are read. Every value not restored
            // below therefore starts from the roaming defaults.
            resetWildEncounter();
            // If no center was saved, the current block position becomes the roam center. The roam
            // radius is always 192.
            class_2338 roamCenter = pTag.method_10573("NightFuryRoamCenter", 4) ? class_2338.method_10092(pTag.method_10537("NightFuryRoamCenter")) : method_24515();
            method_18408(roamCenter, 192);
            // A missing hunt cooldown gets a random value. nextInt(801) gives 0..800, so the
            // cooldown falls between 400 and 1200 ticks.
            wildHuntCooldownTicks = pTag.method_10573("NightFuryHuntCooldown", 3)
                ? Math.max(0, pTag.method_10550("NightFuryHuntCooldown")) : 400 + field_5974.method_43048(801);
            wildGroundActivityTicks = pTag.method_10573("NightFuryGroundActivity", 3)
                ? Math.max(0, pTag.method_10550("NightFuryGroundActivity"))
                : NightFuryBehaviorRules.groundActivityTicks(field_5974.method_43048(1201));
            wildGroundHuntLockTicks = pTag.method_10573("NightFuryGroundHuntLock", 3)
                ? Math.max(0, pTag.method_10550("NightFuryGroundHuntLock")) : 300;
            setSuspicion(pTag.method_10573("NightFurySuspicion", 5) ? pTag.method_10583("NightFurySuspicion") : 0.0F);
            setTrust(pTag.method_10573("NightFuryTrust", 5) ? pTag.method_10583("NightFuryTrust") : 0.0F);
            suspicionFloorActive = pTag.method_10577("NightFurySuspicionFloor");
            currentTamer = pTag.method_25928("NightFuryTamer") ? pTag.method_25926("NightFuryTamer") : null;
            wildAggroPlayer = pTag.method_25928("NaturalTamingAggressor") ? pTag.method_25926("NaturalTamingAggressor")
                : null;
            class_2487 anchor = pTag.method_10562("NaturalTamingFoodAnchor");
            class_243 offeringAnchor = new class_243(
                anchor.method_10574("X"), anchor.method_10574("Y"), anchor.method_10574("Z")
            );
            // The saved anchor is applied only when all three coordinates are finite. A missing
            // compound reads as zeros, which are finite, so the anchor becomes the origin.
            if (Double.isFinite(offeringAnchor.field_1352) && Double.isFinite(offeringAnchor.field_1351)
                && Double.isFinite(offeringAnchor.field_1350)) syncTamingOfferingAnchor(offeringAnchor);
            // Legacy taming data migrates only while a tamer is recorded. It uses the trust value
            // just loaded, so trust must be set before this call.
            if (currentTamer != null) naturalTaming.migrateLegacy(pTag, getTrust(), naturalTamingSpecies());
            // Taming ticks are clamped to 0..1799.
            tamingTicks = pTag.method_10573("NightFuryTamingTicks", 3) ? class_3532.method_15340(pTag.method_10550("NightFuryTamingTicks"), 0, 1799) : 0;
            feedCooldownTicks = pTag.method_10573("NightFuryFeedCooldown", 3)
                ? Math.max(0, pTag.method_10550("NightFuryFeedCooldown")) : 0;
            rejectedFeedCooldownTicks = pTag.method_10573("NightFuryRejectedFeedCooldown", 3)
                ? Math.max(0, pTag.method_10550("NightFuryRejectedFeedCooldown")) : 0;
            ignoredCanceledFeedOffering = pTag.method_25928("NightFuryIgnoredCanceledOffering")
                ? pTag.method_25926("NightFuryIgnoredCanceledOffering") : null;
            ignoredCanceledFeedTicks = class_3532.method_15340(pTag.method_10550("NightFuryCanceledOfferingRetry"), 0, 40);
            ignoredCanceledFeedCount = Math.max(0, pTag.method_10550("NightFuryCanceledOfferingCount"));
            // Trust cannot stay positive without a tamer. Any loaded trust without a saved tamer
            // is reset to zero.
            if (currentTamer == null && getTrust() > 0.0F) setTrust(0.0F);
            restorePendingTamingSession(pTag);
        } else {
            setSaddled(pTag.method_10577("NightFurySaddled"));
            // A missing maximum falls back to 100. A zero or negative maximum falls back to the
            // current config maximum. Missing stamina counts as full, equal to the persisted
            // maximum.
            int persistedFlightStaminaMaximum = pTag.method_10573("NightFuryFlightStaminaMaximum", 3)
                ? pTag.method_10550("NightFuryFlightStaminaMaximum") : 100;
            if (persistedFlightStaminaMaximum <= 0) persistedFlightStaminaMaximum = maximumFlightStamina;
            int persistedFlightStamina = pTag.method_10573("NightFuryFlightStamina", 3)
                ? pTag.method_10550("NightFuryFlightStamina") : persistedFlightStaminaMaximum;
            // Stored stamina is rescaled from the persisted maximum to the current maximum. The
            // recharge delay is then bounded by the config delay.
            MountedDragonControlRules.StaminaState boost = MountedDragonControlRules.staminaStateOnLoad(
                MountedFlightEnergyRules.staminaOnLoad(
                    persistedFlightStamina,
                    persistedFlightStaminaMaximum,
                    maximumFlightStamina
                ),
                pTag.method_10573("NightFuryBoostRechargeDelay", 3) ? pTag.method_10550("NightFuryBoostRechargeDelay") : 0,
                maximumFlightStamina,
                DragonConfigValues.boostRechargeDelayTicks()
            );
            field_6011.method_12778(MOUNTED_FLIGHT_STAMINA, boost.stamina());
            mountedBoostRechargeDelayTicks = boost.rechargeDelayTicks();
            // Boost input is transient, so it is cleared after loading. Only the stamina and
            // recharge delay carry over.
            clearMountedBoostInput();
            setCommand(DragonCommand.parse(pTag.method_10558("NightFuryCommand")));
            // A tamed dragon always loads in the TAMED behavior, whatever state it was saved in.
            setBehavior(BehaviorState.TAMED);
            // Health is set to zero only after the rest of the tamed state is restored. The death
            // then happens on a fully loaded entity.
            if (legacyDefeatDeathPending) method_6033(0.0F);
        }
    }

    private void resetTransientFlightStateAfterLoad() {
        frameworkAiFlightActive = false;
        managedLandingRequested = false;
        aiFlightLeases.clear();
        setAiFlightActive(false);
        setMountedFlightActive(false);
        field_6011.method_12778(MOUNTED_MOTION_ACTIVE, false);
        field_6011.method_12778(WATER_EXITING, false);
        mountedBoostInputCooldownTicks = 0;
        mountedBarrelRollCooldownTicks = 0;
        airborneDismountAssistTicks = 0;
        mountedBankDegrees = 0.0F;
        mountedBankDegreesO = 0.0F;
        mountedBarrelRollProgressO = 0.0F;
        autonomousRollDegreesO = 0.0F;
        field_6011.method_12778(AUTONOMOUS_ROLL_DEGREES, 0.0F);
        autonomousRollCooldown = 0;
        autonomousRollDuration = 0;
        autonomousRollElapsed = 0;
        class_243 zeroVector = class_243.field_1353;
        autonomousRollPreparedStep = zeroVector;
        autonomousRollInputCorrection = zeroVector;
        autonomousRollDisplacement = zeroVector;
        autonomousRollInputTick = Integer.MIN_VALUE;
        autonomousRollAppliedTick = Integer.MIN_VALUE;
        autonomousRollMotionTick = Integer.MIN_VALUE;
        clearMountedWaterBankExit();
        clearSitLandingTransition();
        resetMountedFlightPhysics(method_18798());
        method_5875(false);
        method_6100(false);
        method_5728(false);
        substantialSupportCheckTick = Integer.MIN_VALUE;
        // Recovery only runs on the logical server. A client copy never schedules it, because the
        // flag is set only when the world is not a client world.
        pendingUnsupportedReloadRecovery = !method_37908().field_9236;
    }

    /**
     * Runs once after a load. A dragon left in the air without ground support
     * either resumes mounted flight with its single permitted rider, or loses
     * its rider authorization and starts the airborne dismount assist.
     */
    private void recoverUnsupportedAirborneStateAfterLoad() {
        // A set flag means this is the first check after a load. Every exit path below clears it,
        // except one: the rider was kept after authorization was revoked.
        if (!pendingUnsupportedReloadRecovery) return;
        substantialSupportCheckTick = Integer.MIN_VALUE;
        // The dragon needs no recovery if it is dead, removed, resting on or near ground, or in
        // water or lava. The flag is dropped so the check never runs again.
        if (!method_5805() || method_31481() || hasSubstantialGroundSupport()
            || method_24828() || field_36331 || method_5816() || method_5771()) {
            pendingUnsupportedReloadRecovery = false;
            return;
        }
        if (method_5782()) {
            class_1297 passenger = method_31483();
            // Flight resumes only when exactly one passenger rides, that passenger is a player who
            // rides this dragon, the owner may ride, and the life stage allows mounted flight.
            // Resetting the fall distance stops the fall so far from dealing damage.
            if (method_5685().size() == 1 && passenger instanceof class_1657 rider && rider.method_5854() == this
                && canOwnerRide(rider) && DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())) {
                pendingUnsupportedReloadRecovery = false;
                setAiFlightActive(false);
                setMountedFlightActive(true);
                field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
                method_5875(true);
                field_6017 = 0.0F;
                return;
            }
            revokeMountedAuthorization(true);
            // If revoking did not remove the rider, the flag stays set and the check is tried
            // again later. The dismount assist is not started while someone is still aboard.
            if (method_5782()) return;
            pendingUnsupportedReloadRecovery = false;
            beginAirborneDismountAssist(finiteMountedMotion(method_18798()));
            return;
        }
        pendingUnsupportedReloadRecovery = false;
        beginAirborneDismountAssist(finiteMountedMotion(method_18798()));
    }

    /**
     * This clears every wild-encounter and taming-session field and returns the dragon to ROAMING.
     * Suspicion, trust and the tamer are reset as well.
     */
    private void resetWildEncounter() {
        mealInteractionPosition = null;
        mealInteractionPlayer = null;
        invitationContactAdmission.reset();
        tamingInvitation.clear();
        pendingInvitationPlayer = null;
        refusedInvitationPlayer = null;
        invitationDestination = null;
        endGroundEncounterPresentation();
        field_6011.method_12778(AERIAL_ATTACKING, false);
        setSuspicion(0.0F);
        setTrust(0.0F);
        currentTamer = null;
        pendingFeedPlayer = null;
        pendingFeedOffering = null;
        ignoredCanceledFeedOffering = null;
        pendingFeedConsumed = false;
        feedingPhase = NightFuryTamingRules.OfferingPhase.NONE;
        pendingFeedOrigin = class_243.field_1353;
        feedApproachTicks = 0;
        pendingBondPlayer = null;
        wildAggroPlayer = null;
        wildPreyTarget = null;
        observedPlayer = null;
        playerMemoryTicks = 0;
        searchTicks = 0;
        tamingTicks = 0;
        wildAttentionTicks = 0;
        wildAttentionCooldownTicks = 0;
        wildSitTicks = 0;
        suspicionFloorActive = false;
        setBehavior(BehaviorState.ROAMING);
    }

    /**
     * The animation cache is created lazily on first use, then reused.
     */
    public AnimatableInstanceCache<?> useCustomCache() { if (entityAnimationCache == null) entityAnimationCache = new InstancedAnimatableInstanceCache(this); return entityAnimationCache; }
    public class_2960 getControllerResource() { return strikeProfile().presentation().controller(); }
    private UUID pendingBoardingPlayer;
    private NightFuryBoardingHandoff pendingBoarding;

    public enum BehaviorState {
        ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING, BONDABLE, BONDING, TAMED, SLEEPING,
        /**
         * Reserved; kept so that the ordinals of the following states stay unchanged.
         */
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

    public NightFuryMountedLook.Aim mountedHeadAim() {
        if (!hasNightFuryRider()) {
            return new NightFuryMountedLook.Aim(0.0F, 0.0F);
        }
        // A sitting dragon with no action, no charge and no windup keeps its head neutral.
        if (isGenuinelySittingPose()
                && getAction() == ActionState.NONE
                && getMountedRangedChargeTicks() < 0
                && getMountedRangedWindupTicks() <= 0) {
            return new NightFuryMountedLook.Aim(0.0F, 0.0F);
        }
        MountedAnatomyFrame anatomy = mountedAnatomyFrame(1.0F);
        if (anatomy != null && anatomy.intent().aiming()) {
            return anatomy.requestedAim(1.0);
        }
        if (getAction() == ActionState.PLASMA) {
            return new NightFuryMountedLook.Aim(field_6011.method_12789(MOUNTED_AIM_YAW),
                    field_6011.method_12789(MOUNTED_AIM_PITCH));
        }
        class_1297 rider = method_31483();
        // On the ground, the aim follows the rider's look relative to the body yaw.
        if (!isMountedFlightActive()) {
            return new NightFuryMountedLook.Aim(class_3532.method_15393(field_6283 - rider.method_36454()),
                    -rider.method_36455());
        }
        // The controlling client derives the aim from its local input; everyone else uses the synced aim.
        NightFuryMountedLook.Aim gaze = method_37908().field_9236 && method_5787() ? NightFuryMountedLook.aim(
                mountedFlightPhysicsState.bodyToWorld(),
                MountedFlightSessionRegistry.localInput(this, DragonFlightInput.neutral(0L))
                        .worldAimDirection(mountedFlightPhysicsState.bodyToWorld()))
                : new NightFuryMountedLook.Aim(field_6011.method_12789(MOUNTED_AIM_YAW),
                        field_6011.method_12789(MOUNTED_AIM_PITCH));
        return gaze;
    }

    /**
     * Runs the charge tick first, then the release windup. The windup is active only while
     * mountedPlasmaReleaseTicks is positive. Any failed precondition, lost aim or over-long
     * alignment wait clears all of it through cancelMountedPlasmaWindup.
     */
    private void tickMountedPlasmaAttack() {
        this.tickMountedPlasmaCharge();
        if (this.mountedPlasmaReleaseTicks <= 0) return;
        if (this.isFireSuppressed()) {
            this.cancelMountedPlasmaWindup();
            return;
        }
        class_1297 passenger = this.method_31483();
        // The action check depends on the phase. While presentation is pending, the action may
        // still be NONE, or PLASMA left over from a previous shot. Once presenting, it must stay
        // PLASMA. If anything else replaced it, the windup is cancelled.
        if (passenger instanceof class_3222 rider
                && NightFuryMountedPlasmaRules.canStart(true, this.method_6171(rider),
                        DragonLifeStageRules.canUseCombat(this.getDragonLifeStage()), this.isSaddled(),
                        this.method_5805() && !this.method_31481(), rider.method_5805(), rider.method_7325(),
                        this.isVisuallyDowned(), this.method_6479(), this.method_5816(), this.method_5771(),
                        this.isGenuinelySittingPose(), true, 0, 0)
                && (this.mountedPlasmaPresentationPending
                        ? this.getAction() == ActionState.NONE || this.getAction() == ActionState.PLASMA
                        : this.getAction() == ActionState.PLASMA)) {
            class_243 look = this.mountedAuthoritativeLook(rider);
            // A non-finite or degenerate look vector ends the windup instead of being normalized
            // into a bad aim point.
            if (!NightFuryMountedPlasmaRules.hasValidAim(look.field_1352, look.field_1351, look.field_1350)) {
                this.cancelMountedPlasmaWindup();
                return;
            }
            class_243 aimDirection = look.method_1029();
            this.mountedPlasmaAimPoint = this.mountedRangedAimPoint(aimDirection);
            this.turnMountedGroundShotHeading(aimDirection);
            this.snapMountedRangedAttackReleaseHeading(aimDirection);
            // While aligning, nothing advances until the previous shot's cooldown has run out and
            // its PLASMA action has cleared. This keeps a new presentation from overlapping the
            // old one.
            if (this.mountedPlasmaPresentationPending
                    && (this.mountedPlasmaCooldownTicks > 0 || this.getAction() == ActionState.PLASMA)) return;
            // Release once the body faces the aim, or immediately while flying.
            if (this.isMountedFlightActive()
                    && (!this.isMountedHoverActive() || this.method_5864() == BDAEntities.DRAGON.get())
                    || DragonMountedGroundTravelRules.groundAttackAligned(this.method_36454(),
                            aimDirection.field_1352, aimDirection.field_1350, this.mountedShotYawReach())) {
                // The first aligned tick starts the attack animation and clears the synced
                // aligning flag. This happens once per shot.
                if (this.mountedPlasmaPresentationPending) {
                    this.mountedPlasmaPresentationPending = false;
                    if (this.mountedSecondaryRangedPending) {
                        this.beginMountedSecondaryRangedAttackPresentation();
                    } else {
                        this.beginMountedRangedAttackPresentation();
                    }
                    this.field_6011.method_12778(MOUNTED_RANGED_ALIGNING, false);
                }
                // Secondary ranged attacks skip capturing the firing aim. firingAimDirection
                // therefore reports the last captured value only for the primary attack.
                if (!this.mountedSecondaryRangedPending) {
                    this.captureFiringAim(this.mountedPlasmaAimPoint);
                }
                // The countdown only runs on aligned ticks, so time spent turning never uses up
                // the release delay.
                if (--this.mountedPlasmaReleaseTicks <= 0) {
                    float releaseStrength = this.mountedPlasmaReleaseChargeStrength;
                    if (this.mountedSecondaryRangedPending) {
                        this.fireMountedSecondaryRangedAttackAt(this.mountedPlasmaAimPoint);
                    } else if (this.usesHeldMountedRangedAttack()) {
                        this.firePlasmaAt(this.mountedPlasmaAimPoint, releaseStrength);
                    } else {
                        this.firePlasmaAt(this.mountedPlasmaAimPoint);
                    }
                    // The cooldown is taken from the strength captured before the reset on the
                    // next line. Reading the field afterwards would always give 0.
                    this.mountedPlasmaCooldownTicks = this.mountedRangedCooldownDurationTicks(releaseStrength);
                    this.mountedPlasmaAimPoint = class_243.field_1353;
                    this.mountedPlasmaReleaseChargeStrength = 0.0F;
                    this.mountedSecondaryRangedPending = false;
                }
                return;
            }
            // Not aligned yet: wait for the turn, giving up after 40 ticks.
            if (!this.mountedPlasmaPresentationPending) {
                // Entering the aligning phase cancels any PLASMA presentation and sets a release
                // delay of at least 1 tick. That guarantees at least one aligned tick before
                // firing.
                this.mountedPlasmaPresentationPending = true;
                this.field_6011.method_12778(MOUNTED_RANGED_ALIGNING, true);
                this.cancelMountedRangedAttackPresentation();
                this.mountedPlasmaReleaseTicks = Math.max(1,
                        this.mountedRangedReleaseDelayTicks(this.mountedPlasmaReleaseChargeStrength));
            }
            // The wait counter is reset only by cancelMountedPlasmaWindup. On the 41st unaligned
            // tick of one windup, the windup is dropped.
            if (++this.mountedPlasmaAlignmentWaitTicks > 40) {
                this.cancelMountedPlasmaWindup();
            }
            return;
        }
        this.cancelMountedPlasmaWindup();
    }

    /**
     * A charge value of -1 means no charge is running. The charge continues only while the same
     * rider, matched by UUID, stays mounted and is still allowed to begin. A rider swap cancels
     * the charge.
     */
    private void tickMountedPlasmaCharge() {
        if (this.mountedPlasmaChargeTicks < 0) return;
        class_1297 passenger = this.method_31483();
        if (passenger instanceof class_3222 rider
                && rider.method_5667().equals(this.mountedPlasmaChargingRider)
                && this.canBeginMountedPlasma(rider)) {
            // The charge is capped by boundedChargeTicks and mirrored to tracked data so clients
            // can render it.
            this.mountedPlasmaChargeTicks = NightFuryMountedPlasmaRules.boundedChargeTicks(this.mountedPlasmaChargeTicks + 1);
            this.field_6011.method_12778(MOUNTED_PLASMA_CHARGE_TICKS, this.mountedPlasmaChargeTicks);
            return;
        }
        this.cancelMountedPlasmaCharge();
    }

    private void cancelMountedPlasmaCharge() {
        this.mountedPlasmaChargingRider = null;
        this.mountedPlasmaChargeTicks = -1;
        this.field_6011.method_12778(MOUNTED_PLASMA_CHARGE_TICKS, -1);
    }

    /**
     * Resets every windup field, the synced aligning flag, the cached aim sample and any PLASMA
     * action in one step, so a cancelled shot leaves no partial state.
     */
    private void cancelMountedPlasmaWindup() {
        this.mountedPlasmaReleaseTicks = 0;
        this.mountedSecondaryRangedPending = false;
        this.mountedPlasmaAlignmentWaitTicks = 0;
        this.mountedPlasmaPresentationPending = false;
        this.field_6011.method_12778(MOUNTED_RANGED_ALIGNING, false);
        this.mountedPlasmaAimPoint = class_243.field_1353;
        this.mountedPlasmaReleaseChargeStrength = 0.0F;
        this.clearMountedRangedAimSample();
        this.cancelMountedRangedAttackPresentation();
    }

    protected class_243 mountedAuthoritativeLook(class_3222 pRider) {
        return this.mountedAuthoritativeLook(pRider, null);
    }

    /**
     * Priority order is: anatomy gaze if a frame exists, then the sequenced flight aim while
     * flying, then the rider's own look vector. The flight branch also stores the resolved
     * direction and its input sequence. A later tick can then reuse them when no newer input
     * arrives.
     */
    protected class_243 mountedAuthoritativeLook(class_3222 pRider, @Nullable DragonFlightInput pAttackInput) {
        if (this.mountedAnatomyFrame(1.0F) != null) {
            FlightVector gaze = this.mountedGazeToWorld(1.0F).forward();
            return new class_243(gaze.x(), gaze.y(), gaze.z());
        }
        if (this.isMountedFlightActive()) {
            DragonFlightInput input = pAttackInput == null
                    ? MountedFlightSessionRegistry.authoritativeAimInput(this,
                            Math.max(0L, this.method_37908().method_8510()))
                    : pAttackInput;
            MountedDragonAttackAimRules.WorldAimSample sample = MountedDragonAttackAimRules.resolveSequencedWorldAim(input,
                    this.mountedFlightPhysicsState.bodyToWorld(), this.mountedRangedAimInputSequence,
                    new FlightVector(this.mountedRangedReleaseAimDirection.field_1352,
                            this.mountedRangedReleaseAimDirection.field_1351,
                            this.mountedRangedReleaseAimDirection.field_1350));
            this.mountedRangedAimInputSequence = sample.inputSequence();
            FlightVector aim = sample.worldDirection();
            this.mountedRangedReleaseAimDirection = new class_243(aim.x(), aim.y(), aim.z());
            return new class_243(aim.x(), aim.y(), aim.z());
        }
        return pRider.method_5720();
    }

    private void clearMountedRangedAimSample() {
        this.mountedRangedReleaseAimDirection = class_243.field_1353;
        this.mountedRangedAimInputSequence = 0L;
    }

    protected int eatingActionDurationTicks() {
        return 88;
    }

    /**
     * Deadly Nadder gets a narrower yaw window (52°) than other species (95°). It is used both for
     * alignment tests and for the per-tick turn step.
     */
    protected float mountedShotYawReach() {
        return this instanceof DeadlyNadderEntity ? 52.0F : 95.0F;
    }

    @Override
    public class_243 firingAimDirection() {
        return this.getAction() == ActionState.PLASMA
                ? new class_243(this.field_6011.method_12789(FIRING_AIM))
                : class_243.field_1353;
    }

    /**
     * Stores only a unit direction from the breath origin, not the point itself. For example, a
     * target 10 blocks straight east becomes (1, 0, 0).
     */
    protected void captureFiringAim(class_243 target) {
        this.field_6011.method_12778(FIRING_AIM,
                target.method_1020(this.getBreathOrigin()).method_1029().method_46409());
    }

    /**
     * On the ground this advances the heading by at most one step per game tick. The collision
     * check then may adjust it before the body and head yaw are applied. It does nothing in
     * flight.
     */
    protected void turnMountedGroundShotHeading(class_243 pDirection) {
        if (this.isMountedFlightActive() || this.lastMountedGroundShotTurnTick == this.method_37908().method_8510()) return;
        this.lastMountedGroundShotTurnTick = this.method_37908().method_8510();
        float heading = DragonMountedGroundTravelRules.advanceGroundAttackHeading(this.method_36454(),
                pDirection.field_1352, pDirection.field_1350, this.mountedShotYawReach());
        heading = DragonGroundCollision.clearHeading(this, heading);
        this.method_36456(heading);
        this.field_6283 = heading;
        this.field_6241 = DragonMountedGroundTravelRules.groundedAttackHeading(heading,
                pDirection.field_1352, pDirection.field_1350);
    }

    /**
     * Sets current and previous yaw for rotation, body and head all at once. This keeps
     * interpolation from drawing a sweep between the old and new heading.
     */
    private void snapMountedGroundAttackHeading(class_243 pDirection) {
        if (this.isMountedFlightActive() || pDirection == null || this.shouldLockStationaryBodyRotation()) return;
        float heading = DragonMountedGroundTravelRules.groundedAttackHeading(this.method_36454(), pDirection.field_1352, pDirection.field_1350);
        this.method_36456(heading);
        this.field_5982 = heading;
        this.field_6283 = heading;
        this.field_6220 = heading;
        this.field_6241 = heading;
        this.field_6259 = heading;
    }

    /**
     * The base dragon type never rotates its body here. It only syncs the aim yaw and pitch, and
     * counter-rotates the head yaw by the head and neck share of the aim.
     */
    private void snapMountedRangedAttackReleaseHeading(class_243 pDirection) {
        if (pDirection == null) return;
        if (this.method_5864() == BDAEntities.DRAGON.get()) {
            FlightQuaternion body = this.isMountedFlightActive() ? this.mountedFlightPhysicsState.bodyToWorld()
                    : FlightQuaternion.fromHeadingDegrees(this.field_6283);
            NightFuryMountedLook.Aim aim = NightFuryMountedLook.aim(body,
                    new FlightVector(pDirection.field_1352, pDirection.field_1351, pDirection.field_1350));
            this.field_6011.method_12778(MOUNTED_AIM_YAW, aim.yaw());
            this.field_6011.method_12778(MOUNTED_AIM_PITCH, aim.pitch());
            this.field_6241 = this.field_6283 - aim.headYaw() - aim.neckYaw();
            return;
        }
        if (this.shouldLockStationaryBodyRotation()) return;
        // On the ground, the body snaps only when it is neither already turning nor within the yaw
        // window. This avoids fighting the stepwise turn.
        if (!this.isMountedFlightActive()) {
            if (this.isMountedRangedAttackTurning()
                    || DragonMountedGroundTravelRules.groundAttackAligned(this.method_36454(), pDirection.field_1352, pDirection.field_1350, this.mountedShotYawReach())) return;
            this.snapMountedGroundAttackHeading(pDirection);
            return;
        }
        if (!this.isMountedHoverActive()
                || !Double.isFinite(pDirection.field_1352)
                || !Double.isFinite(pDirection.field_1351)
                || !Double.isFinite(pDirection.field_1350)) return;
        // Turn at most once per game tick.
        if (this.lastMountedGroundShotTurnTick == this.method_37908().method_8510()) return;
        this.lastMountedGroundShotTurnTick = this.method_37908().method_8510();
        // The hover attitude is advanced by at most the yaw window. Telemetry is reconciled so the
        // flight model and reported state agree.
        this.mountedFlightPhysicsState = MountedDragonAttackAimRules.advanceHoverAttitude(
                this.mountedFlightPhysicsState, pDirection.field_1352, pDirection.field_1350, this.mountedShotYawReach());
        this.mountedFlightTelemetry = this.mountedFlightTelemetry.reconciledTo(this.mountedFlightPhysicsState);
        this.mountedRangedReleaseAimDirection = pDirection.method_1029();
        float heading = this.mountedFlightPhysicsState.headingDegrees();
        this.method_5710(heading, this.method_36455());
        this.field_5982 = heading;
        this.field_6283 = heading;
        this.field_6220 = heading;
        this.field_6241 = MountedDragonAttackAimRules.horizontalHeading(heading,
                pDirection.field_1352, pDirection.field_1350);
        this.field_6259 = this.field_6241;
    }

    protected void cancelMountedRangedAttackPresentation() {
        if (this.getAction() == ActionState.PLASMA) this.setAction(ActionState.NONE, 0);
    }

    /**
     * In anatomy mode the eye comes from the rig. Otherwise it comes from the attachment profile,
     * rotated by flight attitude or by the plain heading, plus the species clearance.
     */
    private class_243 mountedFirstPersonAimOrigin() {
        if (this.mountedAnatomyFrame(1.0F) != null) return this.mountedAnatomyEye(1.0F);
        DragonRiderAttachmentRules.AttachmentProfile profile = this.dragonRiderAttachmentProfile();
        DragonRiderAttachmentRules.WorldAnchor eye = DragonRiderAttachmentRules.firstPersonAnchor(profile,
                this.method_23317(), this.method_23318(), this.method_23321(),
                this.isMountedFlightActive() ? this.mountedFlightPhysicsState.bodyToWorld()
                        : FlightQuaternion.fromHeadingDegrees(this.method_36454()));
        return new class_243(eye.x(), eye.y(), eye.z()).method_1019(this.mountedCameraClearance());
    }

    private class_243 mountedCameraClearance() {
        if (!(this instanceof DeadlyNadderEntity)) return class_243.field_1353;
        FlightQuaternion body = this.isMountedFlightActive() ? this.mountedFlightPhysicsState.bodyToWorld()
                : FlightQuaternion.fromHeadingDegrees(this.method_36454());
        FlightVector rise = body.rotate(new FlightVector(0.0D, MountedSpeciesCameraClearance.rise(
                DragonRigAssets.Species.DEADLY_NADDER, this.isMountedFlightActive(), this.method_55693()), 0.0D));
        return new class_243(rise.x(), rise.y(), rise.z());
    }

    protected class_243 mountedRangedAimPoint(class_243 pDirection) {
        class_243 start = this.mountedFirstPersonAimOrigin();
        MountedCameraAimServerService.Ray cameraRay = MountedCameraAimServerService.ray(this, start, pDirection);
        if (cameraRay != null) {
            start = cameraRay.origin();
            pDirection = cameraRay.direction();
        }
        // Aim distance is 256 blocks. A block hit shortens the ray before entities are tested, so
        // entities behind walls are never picked.
        class_243 end = start.method_1019(pDirection.method_1021(256.0D));
        class_3965 block = this.method_37908().method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        if (block.method_17783() != class_239.class_240.field_1333) end = block.method_17784();

        double closest = start.method_1025(end);
        class_243 result = end;
        // The broad-phase box is inflated by 1 block. Each candidate's box is grown by its own
        // margin. The nearest hit wins, and a start point already inside a box counts as distance
        // 0. Passengers of this dragon and spectators are excluded.
        for (class_1297 entity : this.method_37908().method_8333(this, new class_238(start, end).method_1014(1.0D),
                candidate -> candidate.method_5863() && !candidate.method_7325() && !this.method_5626(candidate))) {
            class_238 target = entity.method_5829().method_1014(entity.method_5871());
            class_243 hit = target.method_1006(start) ? start : target.method_992(start, end).orElse(null);
            if (hit != null && start.method_1025(hit) < closest) {
                closest = start.method_1025(hit);
                result = hit;
            }
        }
        return result;
    }

    @Override
    public MountedDragonCameraPose mountedCameraPose(float pPartialTick) {
        // The partial tick is clamped to [0, 1] so positions and yaw never extrapolate past the
        // current tick.
        float pt = class_3532.method_15363(pPartialTick, 0.0f, 1.0f);
        double x = class_3532.method_16436(pt, this.field_6014, this.method_23317());
        double y = class_3532.method_16436(pt, this.field_6036, this.method_23318());
        double z = class_3532.method_16436(pt, this.field_5969, this.method_23321());
        float bodyYaw = class_3532.method_17821(pt, this.field_5982, this.method_36454());
        DragonRiderAttachmentRules.AttachmentProfile profile = this.dragonRiderAttachmentProfile();
        // The camera always uses heading-only yaw here. The clearance is added straight up in
        // world space, unlike mountedCameraClearance, which rotates it with the body.
        DragonRiderAttachmentRules.WorldAnchor anchor = DragonRiderAttachmentRules.firstPersonAnchor(profile, x, y, z, bodyYaw);
        class_243 eye = new class_243(anchor.x(), anchor.y(), anchor.z())
                .method_1031(0.0,
                        this instanceof DeadlyNadderEntity
                                ? MountedSpeciesCameraClearance.rise(DragonRigAssets.Species.DEADLY_NADDER, isMountedFlightActive(), method_55693()) : 0.0D,
                        0.0D);
        class_243 focus = new class_243(x, y + profile.cameraY(), z);
        return new MountedDragonCameraPose(eye, focus, bodyYaw);
    }

    public boolean isMountedResting() {
        // On the client, any rider movement input or recent ground travel ends the rest pose.
        if (this.method_37908().field_9236
                && this.method_5787()
                && this.method_5642() instanceof class_1657 riderPlayer
                && (Math.abs(riderPlayer.field_6212) > 0.05F
                    || Math.abs(riderPlayer.field_6250) > 0.05F
                    || this.previousGroundTravelDistance > 0.025D)) {
            return false;
        }
        return this.method_5782()
                && this.field_6011.method_12789(MOUNTED_RESTING)
                && !this.isMountedFlightActive()
                && !this.method_5816();
    }

    private boolean isGenuinelySittingPose() {
        return this.hasSubstantialGroundSupport()
                && !this.method_5816()
                && !this.isMountedFlightActive()
                && (this.method_5782()
                    ? this.isMountedResting()
                    : this.method_24345() || this.getCommand() == DragonCommand.SIT || this.getBehavior() == BehaviorState.SITTING);
    }

    /**
     * Vanilla sitting flags are always cleared. The real rest state is computed only on the server
     * by mountedRest and shared through tracked data.
     */
    private void updateMountedRest(boolean movementIntent) {
        this.method_24346(false);
        this.method_6179(false);
        if (this.method_37908().field_9236) return;

        boolean groundedPose = this.hasSubstantialGroundSupport()
                && !this.method_5816()
                && !this.isMountedFlightActive();
        this.field_6011.method_12778(MOUNTED_RESTING, this.mountedRest.tick(
                groundedPose, movementIntent, this.previousGroundTravelDistance > 0.025D, this.getCommand()));
    }

    protected void firePlasmaAt(class_243 pAimPoint) {
        firePlasmaAt(pAimPoint, 0.0F);
    }

    protected double crowdBreathSafetyRadius() {
        return 5.5D;
    }

    /**
     * Returns the presentation sequence number so the matching cancel can tell if a newer action
     * has taken over.
     */
    protected int beginCrowdBreathPresentation() {
        setAction(ActionState.PLASMA, 24);
        return actionPresentationSequence();
    }

    /**
     * Clears PLASMA only if this call's sequence still owns the action. A later presentation is
     * never cancelled by a stale owner.
     */
    protected void cancelCrowdBreathPresentation(int pOwnedSequence) {
        if (actionPresentationSequence() == pOwnedSequence
                && getAction() == ActionState.PLASMA) setAction(ActionState.NONE, 0);
    }

    protected void fireCrowdBreath(List<class_1309> pAttackers) {
        // The caller must pass a non-empty list. Only the first attacker's center is targeted.
        firePlasmaAt(pAttackers.getFirst().method_5829().method_1005());
    }

    /**
     * An empty list means no crowd breath. It also needs at least 2 attackers within 6 blocks
     * before the safe-shot filter, so the filtered list may hold just one.
     */
    private List<class_1309> crowdBreathTargets() {
        class_1309 primary = this.method_5968();
        if (this.crowdBreathCooldownTicks > 0
                || !this.hasGroundCombatContact()
                || !this.canAdmitAutonomousCombatTarget(primary)
                || !DragonLifeStageRules.canUseRangedAttack(this.getDragonLifeStage())
                || this.isFireSuppressed()
                || this.getAction() == ActionState.BITE) return List.of();
        List<class_1309> attackers = DragonCrowdCombat.closeAttackers(this, primary, 6.0D);
        if (attackers.size() < 2) return List.of();
        class_243 breathOrigin = this.getBreathOrigin();
        return attackers.stream()
                .filter(attacker -> DragonCrowdCombat.hasSafeShot(this, primary, breathOrigin, attacker.method_5829().method_1005(), this.crowdBreathSafetyRadius()))
                .toList();
    }

    private boolean hasGroundCombatContact() {
        if (this.method_5816()
                || this.method_5771()
                || !this.hasSubstantialGroundSupport()) return false;
        // Without on-ground or a step flag, contact still counts if the dragon has no gravity-off
        // state, is not rising, and has floor collision under its center.
        if (this.method_24828() || this.field_36331) return true;
        return !this.method_5740()
                && !(this.method_18798().field_1351 > 0.0D)
                && this.hasCenteredFloorContact();
    }

    private boolean hasGroundedRivalWarningContact() {
        return !this.method_5816() && !this.method_5771()
                && this.method_18798().field_1351 <= 0.0D
                && this.hasSubstantialGroundSupport()
                && this.hasCenteredFloorContact();
    }

    /**
     * Probes a 0.02 × 0.002 box at the bounding box's bottom. Collision there means a floor sits
     * directly under the center.
     */
    private boolean hasCenteredFloorContact() {
        double floorY = this.method_5829().field_1322;
        return !this.method_37908().method_52569(this, new class_238(
                this.method_23317() - 0.01D, floorY - 0.001D, this.method_23321() - 0.01D,
                this.method_23317() + 0.01D, floorY + 0.001D, this.method_23321() + 0.01D));
    }

    @Nullable
    private net.minecraft.class_1309 findMountedBiteTarget(class_3222 pRider, @Nullable DragonFlightInput pAttackInput) {
        // Cleared first so a point from an earlier bite never survives a bite that hits an
        // ordinary target or nothing.
        mountedBiteImpactPoint = null;
        class_243 look = mountedAuthoritativeLook(pRider, pAttackInput);
        // A non-finite or near-zero look vector cannot be normalized, so there is no aim cone and
        // no target.
        if (!Double.isFinite(look.field_1352) || !Double.isFinite(look.field_1351) || !Double.isFinite(look.field_1350) || look.method_1027() < 1.0E-7) return null;
        look = look.method_1029();
        class_243 origin = mountedFirstPersonAimOrigin();
        double biteRange = DragonConfigValues.mountedBiteRange();
        net.minecraft.class_1309 closest = null;
        double closestDistanceSquared = Double.POSITIVE_INFINITY;
        // The query box grows the dragon's own box by biteRange in every axis. Distance and the
        // aim cone are measured from the first-person aim origin, not from the box.
        for (net.minecraft.class_1309 candidate : method_37908().method_18467(net.minecraft.class_1309.class, method_5829().method_1014(biteRange))) {
            // The boss is skipped here because its oversized box would give a misleading centre
            // distance. It is tested below by a ray against its combat volume instead.
            if (candidate instanceof RedDeathEntity) continue;
            class_243 offset = candidate.method_33571().method_1020(origin);
            double distanceSquared = offset.method_1027();
            // A candidate sitting at the origin has no direction, so it counts as dead ahead (dot
            // 1.0) instead of dividing by zero.
            double aimDot = distanceSquared < 1.0E-7 ? 1.0 : look.method_1026(offset.method_1021(1.0 / Math.sqrt(distanceSquared)));
            boolean riderOrPassenger = candidate == pRider || method_5685().contains(candidate);
            boolean allied = method_5722(candidate);
            boolean attackable = candidate != this && method_18395(candidate);
            // "!(d >= closest)" keeps the first candidate at an equal distance. It also still
            // accepts a NaN distance, which "d < closest" would reject.
            if (MountedDragonControlRules.canHitBiteTarget(true, candidate.method_5805(), riderOrPassenger, allied, attackable, method_6057(candidate), distanceSquared, aimDot, biteRange) && !(distanceSquared >= closestDistanceSquared)) {
                closest = candidate;
                closestDistanceSquared = distanceSquared;
            }
        }
        // Boss hits are only resolved on the server, because the combat volume needs a
        // ServerLevel. On the client only ordinary targets can be chosen.
        if (method_37908() instanceof class_3218 serverLevel) {
            class_243 biteEnd = origin.method_1019(look.method_1021(biteRange));
            // Ray from the aim origin to full bite range. The 0.85 is passed through to the volume
            // test unchanged.
            RedDeathCombatVolume.Hit bossHit = RedDeathCombatVolume.firstHit(serverLevel, origin, biteEnd, 0.85);
            net.minecraft.class_1309 candidate = bossHit == null ? null : bossHit.boss();
            if (candidate == null || !candidate.method_5805()) return closest;
            double distanceSquared = bossHit.distanceSquared();
            boolean allied = method_5722(candidate);
            boolean attackable = candidate != this && method_18395(candidate);
            // The ray already follows the look, so the aim dot is fixed at 1.0. Line of sight is
            // checked to the exact hit point rather than the boss's eyes, and the boss wins only
            // if strictly closer than the best ordinary target.
            if (MountedDragonControlRules.canHitBiteTarget(true, candidate.method_5805(), false, allied, attackable, hasClearMountedBitePath(origin, bossHit.location()), distanceSquared, 1.0, biteRange) && distanceSquared < closestDistanceSquared) {
                closest = candidate;
                mountedBiteImpactPoint = bossHit.location();
            }
        }
        return closest;
    }

    private boolean hasClearMountedBitePath(class_243 pOrigin, class_243 pTarget) {
        // A collider-shape block raycast that ignores fluids. The path is clear only when nothing
        // at all is hit (a MISS result).
        return method_37908().method_17742(new class_3959(pOrigin, pTarget, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this)).method_17783() == class_239.class_240.field_1333;
    }

    @Override
    public boolean trySetMountedBoostInput(class_3222 pRider, boolean pRequested) {
        // Only the dragon's current controlling passenger may change boost input. Anyone else gets
        // false with no change.
        if (pRider == null || pRider.method_5854() != this || method_31483() != pRider) return false;
        // Releasing boost always succeeds, even during the input cooldown, so a rider can never
        // get stuck boosting.
        if (!pRequested) {
            clearMountedBoostInput();
            return true;
        }
        if (mountedBoostInputCooldownTicks > 0 || !MountedDragonControlRules.canAcceptBoostInput(mountedRiderState(pRider), isMountedFlightActive(), method_5771(), getMountedFlightStamina())) return false;
        // A request holds boost for 15 ticks unless renewed. A 2-tick cooldown limits how often
        // requests are accepted. Both fields are only set here, not counted down.
        mountedBoostInputLeaseTicks = 15;
        mountedBoostInputCooldownTicks = 2;
        return true;
    }

    @Override
    public boolean tryStartMountedBarrelRoll(class_3222 pRider, int pDirection) {
        if (!DragonBarrelRollRules.isDirection(pDirection) || pRider == null) return false;
        DragonBarrelRollRules.Profile profile = mountedBarrelRollProfile();
        MountedDragonControlRules.RiderState rider = mountedRiderState(pRider);
        class_243 motion = finiteMountedMotion(method_18798());
        // The 1.0E-6 floor keeps the speed ratio finite if the profile reports zero cruise speed.
        double cruiseSpeed = Math.max(1.0E-6, mountedFlightProfile().cruiseSpeed());
        // Speed is a fraction of cruise, capped to 0..2. For example, 0.9 blocks/tick at a cruise
        // of 0.6 gives 1.5.
        double normalizedSpeed = Math.clamp(motion.method_37267() / cruiseSpeed, 0.0, 2.0);
        boolean clearance = hasMountedBarrelRollClearance(profile, pDirection);
        // Every admission condition is evaluated before any state changes, so a refused roll
        // leaves motion, stamina and cooldowns untouched.
        if (!DragonBarrelRollRules.canStart(profile, new DragonBarrelRollRules.Admission(rider.serverSide(), rider.controllingOwner(), rider.adult(), rider.saddled(), rider.dragonAlive(), rider.riderAlive(), rider.riderSpectator(), rider.dragonDowned(), rider.dragonInLove(), isMountedFlightActive(), getCommand() == DragonCommand.SIT, field_6011.method_12789(MOUNTED_TAKEOFF_TICKS) > 0, !method_24828() && !field_36331 && !hasSubstantialGroundSupport(), method_5816(), method_5771(), boundedMountedFlightTelemetry().stall() < 0.30, mountedBarrelRollCooldownTicks <= 0 && !isMountedBarrelRollActive(), getMountedFlightStamina(), normalizedSpeed, clearance))) return false;
        DragonBarrelRollRules.Motion dodge = DragonBarrelRollRules.dodgeMotion(profile, pDirection, method_36454(), motion.field_1352, motion.field_1351, motion.field_1350, cruiseSpeed);
        method_18800(dodge.x(), dodge.y(), dodge.z());
        // The physics state must get the same dodge velocity, or the next flight tick would
        // overwrite the impulse with the old velocity.
        mountedFlightPhysicsState = mountedFlightPhysicsState.withVelocity(dodge.x(), dodge.y(), dodge.z());
        // Stamina is floored at 0, so a roll never drives it negative.
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA, Math.max(0, getMountedFlightStamina() - profile.staminaCost()));
        // Uses max so a roll can only lengthen a recharge delay that is already running, never
        // shorten it.
        mountedBoostRechargeDelayTicks = Math.max(mountedBoostRechargeDelayTicks, DragonConfigValues.boostRechargeDelayTicks());
        mountedBarrelRollDurationTicks = profile.durationTicks();
        mountedBarrelRollTicksRemaining = profile.durationTicks();
        mountedBarrelRollCooldownTicks = profile.cooldownTicks();
        // The direction is synced as a byte. Zero is reserved for "no roll" by
        // clearMountedBarrelRoll.
        field_6011.method_12778(MOUNTED_BARREL_ROLL_DIRECTION, (byte) pDirection);
        field_6011.method_12778(MOUNTED_BARREL_ROLL_PROGRESS, 0.0f);
        playSpeciesSound(DragonSoundCue.BARREL_ROLL, class_3419.field_15254, 0.70f, pDirection == -1 ? 1.08f : 1.16f);
        return true;
    }

    private boolean hasMountedBarrelRollClearance(DragonBarrelRollRules.Profile pProfile, int pDirection) {
        if (pProfile == null || !DragonBarrelRollRules.isDirection(pDirection)) return false;
        // Degrees to radians. Multiplying the yaw's -cos/-sin by the direction gives a sideways
        // unit vector, flipped for -1 versus +1.
        double yawRadians = method_36454() * 0.017453292F;
        double rightX = -Math.cos(yawRadians) * pDirection;
        double rightZ = -Math.sin(yawRadians) * pDirection;
        // The box is shifted sideways by the clearance distance and grown slightly, then tested as
        // a whole for collisions.
        class_238 sweptBody = method_5829().method_1012(rightX * pProfile.clearanceBlocks(), 0.0, rightZ * pProfile.clearanceBlocks()).method_1009(0.08, 0.12, 0.08);
        return method_37908().method_52569(this, sweptBody);
    }

    private void tickMountedBarrelRoll() {
        // The cooldown keeps counting down even when no roll is running.
        if (mountedBarrelRollCooldownTicks > 0) mountedBarrelRollCooldownTicks--;
        if (mountedBarrelRollTicksRemaining <= 0) {
            if (isMountedBarrelRollActive()) clearMountedBarrelRoll();
            return;
        }
        // Leaving flight mid-roll ends the roll at once and resets the synced direction and
        // progress.
        if (!isMountedFlightActive()) {
            clearMountedBarrelRoll();
            return;
        }
        // Elapsed is 1-based. For example, with a duration of 10 and 10 ticks remaining, the first
        // tick reports elapsed 1; the last reports 10.
        int elapsed = mountedBarrelRollDurationTicks - mountedBarrelRollTicksRemaining + 1;
        field_6011.method_12778(MOUNTED_BARREL_ROLL_PROGRESS, DragonBarrelRollRules.easedProgress(elapsed, mountedBarrelRollDurationTicks));
        mountedBarrelRollTicksRemaining--;
    }

    private void clearMountedBarrelRoll() {
        // The cooldown is deliberately left running, so cancelling a roll does not allow an
        // instant retry.
        mountedBarrelRollDurationTicks = 0;
        mountedBarrelRollTicksRemaining = 0;
        field_6011.method_12778(MOUNTED_BARREL_ROLL_DIRECTION, (byte) 0);
        field_6011.method_12778(MOUNTED_BARREL_ROLL_PROGRESS, 0.0f);
    }

    private MountedDragonControlRules.RiderState mountedRiderState(class_3222 pRider) {
        return new MountedDragonControlRules.RiderState(!method_37908().field_9236, method_31483() == pRider && pRider.method_5854() == this && method_6171(pRider), DragonLifeStageRules.canUseCombat(getDragonLifeStage()), isSaddled(), method_5805() && !method_31481(), pRider.method_5805(), pRider.method_7325(), isVisuallyDowned(), method_6479());
    }

    private void tickMountedBoostStamina() {
        int maximumStamina = DragonConfigValues.boostMaximumStamina();
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA_MAXIMUM, maximumStamina);
        // In flight, stamina mirrors the physics energy. For example, energy 0.5 with a maximum of
        // 200 gives 100. The boost lease is dropped because flight uses sprint directly.
        if (isMountedFlightActive()) {
            mountedBoostInputLeaseTicks = 0;
            int stamina = Math.clamp((int) Math.round(mountedFlightPhysicsState.energy() * maximumStamina), 0, maximumStamina);
            field_6011.method_12778(MOUNTED_FLIGHT_STAMINA, stamina);
            boolean sprintOutput = method_5624() && stamina > 0;
            field_6011.method_12778(MOUNTED_BOOST_ACTIVE, sprintOutput);
            return;
        }
        // On the ground no boost is ever active, so stamina only recharges after the delay.
        clearMountedBoostInput();
        MountedDragonControlRules.StaminaTick boost = MountedDragonControlRules.tickStamina(new MountedDragonControlRules.StaminaState(getMountedFlightStamina(), mountedBoostRechargeDelayTicks), false, false, maximumStamina, DragonConfigValues.boostDrainPerTick(), DragonConfigValues.boostRechargePerTick(), DragonConfigValues.boostRechargeDelayTicks());
        field_6011.method_12778(MOUNTED_FLIGHT_STAMINA, boost.state().stamina());
        mountedBoostRechargeDelayTicks = boost.state().rechargeDelayTicks();
        field_6011.method_12778(MOUNTED_BOOST_ACTIVE, false);
    }

    private void clearMountedBoostInput() {
        mountedBoostInputLeaseTicks = 0;
        field_6011.method_12778(MOUNTED_BOOST_ACTIVE, false);
    }

    public boolean tryStartMountedPlasmaBlast(class_3222 pRider) {
        return tryStartMountedPlasmaBlast(pRider, null);
    }

    private boolean tryStartMountedPlasmaBlast(class_3222 pRider, @Nullable DragonFlightInput pAttackInput) {
        // A held charge blocks a plain blast, so the two paths cannot overlap.
        return mountedPlasmaChargeTicks < 0 && beginMountedPlasmaWindup(pRider, 0.0f, pAttackInput);
    }

    @Override
    public boolean usesHeldMountedRangedAttack() {
        return method_5864() == BDAEntities.DRAGON.get();
    }

    @Override
    public int getMountedRangedChargeTicks() {
        return usesHeldMountedRangedAttack() ? field_6011.method_12789(MOUNTED_PLASMA_CHARGE_TICKS) : -1;
    }

    @Override
    public boolean trySetMountedRangedCharge(class_3222 pRider, boolean pCharging, boolean pFireOnRelease) {
        return trySetMountedRangedCharge(pRider, pCharging, pFireOnRelease, null);
    }

    @Override
    public boolean trySetMountedRangedCharge(class_3222 pRider, boolean pCharging, boolean pFireOnRelease, @Nullable DragonFlightInput pAttackInput) {
        if (!usesHeldMountedRangedAttack() || pRider == null) return false;
        if (pCharging) {
            // While charging, repeat charge requests succeed only for the rider who started the
            // charge.
            if (mountedPlasmaChargeTicks >= 0) return pRider.method_5667().equals(mountedPlasmaChargingRider);
            if (!canBeginMountedPlasma(pRider)) return false;
            mountedPlasmaChargingRider = pRider.method_5667();
            mountedPlasmaChargeTicks = 0;
            field_6011.method_12778(MOUNTED_PLASMA_CHARGE_TICKS, 0);
            return true;
        }
        // Only the rider who started charging can release it. The strength is read before
        // cancelling, because cancelling resets the tick count.
        if (mountedPlasmaChargeTicks < 0 || !pRider.method_5667().equals(mountedPlasmaChargingRider)) return false;
        float chargeStrength = NightFuryMountedPlasmaRules.chargeStrength(mountedPlasmaChargeTicks);
        cancelMountedPlasmaCharge();
        // Release without fire is a plain cancel and still returns true.
        return !pFireOnRelease || beginMountedPlasmaWindup(pRider, chargeStrength, pAttackInput);
    }

    private boolean beginMountedPlasmaWindup(class_3222 pRider, float pChargeStrength, @Nullable DragonFlightInput pAttackInput) {
        if (!canBeginMountedPlasma(pRider)) return false;
        class_243 look = mountedAuthoritativeLook(pRider, pAttackInput);
        if (!NightFuryMountedPlasmaRules.hasValidAim(look.field_1352, look.field_1351, look.field_1350)) return false;
        class_243 aimDirection = look.method_1029();
        // Aim along the rider's live look direction.
        mountedPlasmaAimPoint = mountedRangedAimPoint(aimDirection);
        mountedSecondaryRangedPending = false;
        // The shot waits for alignment when it is cooling down, or when it is grounded or hovering
        // for another species and the body is not yet within yaw reach of the aim.
        mountedPlasmaPresentationPending = mountedPlasmaCooldownTicks > 0 || (!isMountedFlightActive() || isMountedHoverActive() && method_5864() != BDAEntities.DRAGON.get()) && !DragonMountedGroundTravelRules.groundAttackAligned(method_36454(), aimDirection.field_1352, aimDirection.field_1350, mountedShotYawReach());
        field_6011.method_12778(MOUNTED_RANGED_ALIGNING, mountedPlasmaPresentationPending);
        snapMountedRangedAttackReleaseHeading(aimDirection);
        mountedPlasmaReleaseChargeStrength = NightFuryMountedPlasmaRules.boundedStrength(pChargeStrength);
        // At least one tick, so the release countdown is never zero.
        mountedPlasmaReleaseTicks = Math.max(1, mountedRangedReleaseDelayTicks(pChargeStrength));
        mountedPlasmaAlignmentWaitTicks = 0;
        if (!mountedPlasmaPresentationPending) beginMountedRangedAttackPresentation();
        return true;
    }

    protected boolean canBeginMountedPlasma(class_3222 pRider) {
        // Waking up and standing up happen before the admission check, even when the check then
        // refuses the shot.
        if (!method_37908().field_9236 && pRider != null && method_31483() == pRider && method_6171(pRider) && method_5805() && !isVisuallyDowned()) {
            mountedRest.wake();
            field_6011.method_12778(MOUNTED_RESTING, false);
            method_6179(false);
        }
        // The held-charge dragon is never blocked by the refire cooldown here. Only other species
        // pass their cooldown in.
        return pRider != null && !isFireSuppressed() && NightFuryMountedPlasmaRules.canStart(!method_37908().field_9236, method_31483() == pRider && method_6171(pRider), DragonLifeStageRules.canUseCombat(getDragonLifeStage()), isSaddled(), method_5805() && !method_31481(), pRider.method_5805(), pRider.method_7325(), isVisuallyDowned(), method_6479(), method_5816(), method_5771(), isGenuinelySittingPose(), getAction() == ActionState.NONE || getAction() == ActionState.PLASMA, method_5864() == BDAEntities.DRAGON.get() ? 0 : mountedPlasmaCooldownTicks, mountedPlasmaReleaseTicks);
    }

    protected int mountedRangedCooldownDurationTicks(float pChargeStrength) {
        return NightFuryMountedPlasmaRules.refireCooldownTicks(pChargeStrength);
    }

    protected int mountedRangedReleaseDelayTicks(float pChargeStrength) {
        // The held-charge dragon releases sooner than other species.
        return method_5864() == BDAEntities.DRAGON.get() ? 2 : 6;
    }

    @Override
    public int getMountedRangedCooldownTicks() {
        // Clients read the synced copy, because the plain field is only advanced on the server.
        return method_37908().field_9236 ? field_6011.method_12789(MOUNTED_RANGED_COOLDOWN_TICKS) : mountedPlasmaCooldownTicks;
    }

    @Override
    public boolean tryStartMountedRangedAttack(class_3222 pRider) {
        return tryStartMountedPlasmaBlast(pRider);
    }

    @Override
    public boolean tryStartMountedRangedAttack(class_3222 pRider, @Nullable DragonFlightInput pAttackInput) {
        return tryStartMountedPlasmaBlast(pRider, pAttackInput);
    }

    @Override
    public boolean tryStartMountedSecondaryRangedAttack(class_3222 pRider) {
        return tryStartMountedSecondaryRangedAttack(pRider, null);
    }

    @Override
    public boolean tryStartMountedSecondaryRangedAttack(class_3222 pRider, @Nullable DragonFlightInput pAttackInput) {
        if (!usesMountedSecondaryRangedAttack() || !canBeginMountedPlasma(pRider)) return false;
        class_243 look = mountedAuthoritativeLook(pRider, pAttackInput);
        if (!NightFuryMountedPlasmaRules.hasValidAim(look.field_1352, look.field_1351, look.field_1350)) return false;
        class_243 aimDirection = look.method_1029();
        class_243 aimPoint = mountedRangedAimPoint(aimDirection);
        if (!isMountedFlightActive()) {
            // On the ground, the body turns toward the aim before the shot is released.
            mountedPlasmaAimPoint = aimPoint;
            mountedSecondaryRangedPending = true;
            mountedPlasmaPresentationPending = !DragonMountedGroundTravelRules.groundAttackAligned(method_36454(), aimDirection.field_1352, aimDirection.field_1350, mountedShotYawReach());
            field_6011.method_12778(MOUNTED_RANGED_ALIGNING, mountedPlasmaPresentationPending);
            mountedPlasmaAlignmentWaitTicks = 0;
            // No charge: the shot becomes releasable after a single tick.
            mountedPlasmaReleaseChargeStrength = 0.0f;
            mountedPlasmaReleaseTicks = 1;
            if (!mountedPlasmaPresentationPending) beginMountedSecondaryRangedAttackPresentation();
            return true;
        }
        snapMountedRangedAttackReleaseHeading(aimDirection);
        beginMountedSecondaryRangedAttackPresentation();
        fireMountedSecondaryRangedAttackAt(aimPoint);
        // The flight path fires immediately and starts the uncharged refire cooldown. The ground
        // path defers both until alignment finishes.
        mountedPlasmaCooldownTicks = mountedRangedCooldownDurationTicks(0.0f);
        return true;
    }

    protected void beginMountedRangedAttackPresentation() {
        captureFiringAim(mountedPlasmaAimPoint);
        setAction(ActionState.PLASMA, 18);
    }

    protected void beginMountedSecondaryRangedAttackPresentation() {
        setAction(ActionState.PLASMA, 18);
    }

    protected void fireMountedSecondaryRangedAttackAt(class_243 pAimPoint) {
    }

    private enum FlightPresentation {
        NONE,
        FLY,
        GLIDE,
        RECOVERY_GLIDE,
        HOVER,
        DIVE
    }

    private enum AerialAttackPhase {
        WARN, TAKEOFF, STAGE, TURN, APPROACH, FIRE, REPOSITION
    }

    private final class WaterEscapeGoal extends class_1352 {
        @Nullable
        private class_243 shoreDestination;
        private int rescanTicks;

        private WaterEscapeGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return method_5816() && !isVisuallyDowned() && !method_5782();
        }

        @Override
        public boolean method_6266() {
            return !isVisuallyDowned() && !method_5782()
                    && (method_5816() || field_6011.method_12789(WATER_EXITING) && !hasSubstantialGroundSupport());
        }

        @Override
        public void method_6269() {
            // This flag marks that the goal has taken over movement. It stays set until stop
            // clears it.
            waterEscapeGoalOwnsMovement = true;
            endGroundEncounterPresentation();
            field_6011.method_12778(AERIAL_ATTACKING, false);
            setAiFlightActive(false);
            // Any plasma action in progress is cancelled on entering water escape. A non-plasma
            // action is left running.
            if (getAction() == ActionState.PLASMA) {
                setAction(ActionState.NONE, 0);
            }
            useGroundWaterMovement();
            field_6011.method_12778(WATER_EXITING, true);
            shoreDestination = findDryShore();
            if (shoreDestination == null) {
                // When no dry shore is found, a fallback point gives the swim a direction.
                // shoreDestination is never left null after start.
                shoreDestination = fallbackWaterEscapePoint();
            }
            rescanTicks = 40;
        }

        @Override
        public void method_6268() {
            method_5875(false);
            // Periodically re-check the chosen shore and look for a better one when it became unusable
            if (--rescanTicks <= 0 || shoreDestination != null && isRejectedWaterBank(shoreDestination)) {
                DragonNavigationSnapshot.Status status = autonomousNavigation.snapshot().status();
                // Search again only when the shore is gone, rejected, or no longer an exit site,
                // or when navigation reports no route or unusable terrain. Otherwise a valid
                // target is kept and the path does not thrash.
                if (shoreDestination == null || isRejectedWaterBank(shoreDestination)
                        || !isWaterExitSite(class_2338.method_49638(shoreDestination))
                        || status == DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION
                        || status == DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN) {
                    class_243 updatedShore = findDryShore();
                    // A failed search keeps the previous destination rather than clearing it, so
                    // the dragon keeps swimming somewhere.
                    if (updatedShore != null) {
                        shoreDestination = updatedShore;
                    }
                }
                rescanTicks = 40;
            }
            if (method_5816()) {
                swimTowardShore(shoreDestination);
            } else {
                tickWaterExitHandoff(shoreDestination);
            }
        }

        @Override
        public void method_6270() {
            waterEscapeGoalOwnsMovement = false;
            waterBankExitTarget = null;
            method_5875(false);
            // After leaving water there is a 100-tick recovery period.
            waterExitRecoveryTicks = 100;
            if (!method_6181()) {
                beginWildGroundActivity();
            }
            // Hand off to normal ground movement only with substantial ground support. Otherwise
            // water movement stays active so the dragon does not snag on the bank.
            if (hasSubstantialGroundSupport()) {
                completeWaterExitHandoff();
            } else {
                useGroundWaterMovement();
            }
            shoreDestination = null;
        }

        @Override
        public boolean method_38846() {
            return true;
        }
    }

    private final class CloseCrowdBreathGoal extends class_1352 {
        private int releaseTicks;
        private int recoveryTicks;
        private int presentationSequence;
        private boolean released;

        private CloseCrowdBreathGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        @Override
        public boolean method_6264() {
            // Crowd breath starts only when at least two targets qualify. With fewer, close bite
            // handles the fight.
            return !shouldPrioritizeThreatEscape()
                    && crowdBreathTargets().size() >= 2;
        }

        @Override
        public boolean method_6266() {
            return !shouldPrioritizeThreatEscape() && hasAutonomousLandingContact()
                    && canAdmitAutonomousCombatTarget(method_5968())
                    && !isFireSuppressed() && (releaseTicks > 0 || recoveryTicks > 0);
        }

        @Override
        public void method_6269() {
            useGroundFeedingNavigation();
            method_5942().method_6340();
            updateFiringAim();
            presentationSequence = beginCrowdBreathPresentation();
            released = false;
            // 12 ticks of windup come before release, then 12 ticks of recovery after it.
            releaseTicks = 12;
            recoveryTicks = 12;
        }

        @Override
        public void method_6268() {
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
            class_1309 target = method_5968();
            if (target == null) {
                return;
            }
            faceCombatPoint(target.method_5829().method_1005(), 60.0F);
            if (releaseTicks > 0) {
                updateFiringAim();
            }
            // On the release tick the crowd is checked again. With two or more attackers the
            // breath fires with an 80-tick cooldown. Otherwise a short 20-tick cooldown applies
            // and recovery is skipped, so the goal ends.
            if (releaseTicks > 0 && --releaseTicks == 0) {
                List<class_1309> attackers = crowdBreathTargets();
                if (attackers.size() >= 2) {
                    fireCrowdBreath(attackers);
                    released = true;
                    crowdBreathCooldownTicks = 80;
                } else {
                    crowdBreathCooldownTicks = 20;
                    recoveryTicks = 0;
                }
            } else if (releaseTicks == 0) {
                // Recovery only counts down after release has happened. With releaseTicks at zero,
                // this runs down the 12 recovery ticks.
                recoveryTicks--;
            }
        }

        @Override
        public void method_6270() {
            if (releaseTicks > 0) {
                // Interrupted before release, the goal gets at least a 20-tick cooldown without
                // shortening a longer one that is already set.
                crowdBreathCooldownTicks = Math.max(20, crowdBreathCooldownTicks);
            }
            // The presentation is cancelled only if the breath never fired. A fired breath is left
            // to finish.
            if (!released) {
                cancelCrowdBreathPresentation(presentationSequence);
            }
            releaseTicks = 0;
            recoveryTicks = 0;
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private void updateFiringAim() {
            // Only the NIGHT_FURY profile captures an aim point, taken from the first listed
            // attacker.
            if (strikeProfile() != StrikeDragonSpeciesProfile.NIGHT_FURY) {
                return;
            }
            var attackers = crowdBreathTargets();
            if (!attackers.isEmpty()) {
                captureFiringAim(attackers.getFirst().method_5829().method_1005());
            }
        }
    }

    private final class CloseBiteGoal extends class_1366 {
        private CloseBiteGoal() {
            super(DragonEntity.this, 1.35D, true);
        }

        @Override
        public boolean method_6264() {
            class_1309 pTarget = method_5968();
            // Close bite is excluded whenever two or more crowd targets exist, which keeps it
            // separate from crowd breath.
            return pTarget != null && crowdBreathTargets().size() < 2
                    && hasStableGroundSupport()
                    && canAdmitAutonomousCombatTarget(pTarget)
                    && !hasTameSitCommand() && !method_5782() && !method_5816()
                    && !method_5771() && !method_6479()
                    && shouldUseCloseBite(pTarget) && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            class_1309 target = method_5968();
            // The goal can continue without line of sight while a ground hunt keeps the last-seen
            // position. Its pathing then checks whether that position is reachable instead of
            // using the parent's check.
            return target != null && (DragonCombatKnowledge.canAim(DragonEntity.this, target)
                    || retainsLastSeenGroundHunt(target))
                    && !shouldPrioritizeThreatEscape()
                    && crowdBreathTargets().size() < 2
                    && (hasStableGroundSupport() || retainsSupportedGroundHuntStep(target))
                    && canAdmitAutonomousCombatTarget(target)
                    && !hasTameSitCommand() && !method_5782() && !method_5816()
                    && !method_5771() && !method_6479()
                    && (isWildPreyTarget(target) ? shouldUseCloseBite(target)
                    : method_5858(target) <= 20.25D)
                    && (DragonCombatKnowledge.canAim(DragonEntity.this, target)
                    ? super.method_6266()
                    : DragonCombatKnowledge.position(DragonEntity.this, target)
                    .map(position -> method_18407(class_2338.method_49638(position)))
                    .orElse(false));
        }

        @Override
        public void method_6269() {
            useGroundFeedingNavigation();
            if (isWildPreyTarget(method_5968())) {
                groundHuntCommitment.begin();
                method_5728(groundHuntCommitment.shouldRun(getAction() == ActionState.BITE));
            }
            super.method_6269();
        }

        @Override
        public void method_6270() {
            groundHuntCommitment.release();
            method_5728(false);
            super.method_6270();
        }

        @Override
        protected void method_6288(class_1309 pTarget) {
            // Attack only while on the ground with the body's center supported. This avoids biting
            // from a ledge edge.
            if (method_24828() && physicalGroundSupport().centerSupported()) {
                super.method_6288(pTarget);
            }
        }

        @Override
        public void method_6268() {
            class_1309 target = method_5968();
            // When the hunt commitment gives up, for example because no route progress is being
            // made, sprinting and navigation stop for this tick.
            if (isWildPreyTarget(target) && groundHuntCommitment.tick(
                    autonomousNavigation.routeProgressThisTick(),
                    autonomousNavigation.isPlanningRoute())) {
                method_5728(false);
                method_5942().method_6340();
                return;
            } else if (isWildPreyTarget(target)) {
                method_5728(groundHuntCommitment.shouldRun(getAction() == ActionState.BITE));
            }
            if (!DragonCombatKnowledge.canAim(DragonEntity.this, target)) {
                var known = DragonCombatKnowledge.position(DragonEntity.this, target);
                // Without line of sight, path to the last known position while the hunt is
                // retained. Otherwise stand still.
                if (retainsLastSeenGroundHunt(target) && known.isPresent()) {
                    class_243 destination = known.get();
                    method_5942().method_6337(destination.field_1352, destination.field_1351, destination.field_1350, 1.35D);
                    method_5988().method_20248(destination.field_1352, destination.field_1351, destination.field_1350);
                } else {
                    method_5942().method_6340();
                }
                return;
            }
            // During a bite the dragon halts and turns toward the target's eyes, up to 35 degrees
            // per tick, instead of chasing.
            if (target != null && getAction() == ActionState.BITE) {
                method_5942().method_6340();
                method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
                faceCombatPoint(target.method_33571(), 35.0F);
                return;
            }
            super.method_6268();
        }
    }

    private final class RivalOpeningPlasmaGoal extends class_1352 {
        private class_1309 opponent;
        private UUID answered;
        private int retryTick;
        private int elapsed;
        private int windup;
        private int actionSequence;
        private boolean released;

        private RivalOpeningPlasmaGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            class_1309 target = method_5968();
            return strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                    && target != null && field_6012 >= retryTick
                    && !target.method_5667().equals(answered)
                    && !isAiFlightActive() && admitted(target);
        }

        private boolean admitted(class_1309 target) {
            return target != null && canAdmitAutonomousCombatTarget(target)
                    && BdaDragonTargeting.isBdaDragon(target) && hasGroundCombatContact()
                    && !isFireSuppressed() && DragonCombatKnowledge.canAim(DragonEntity.this, target)
                    && method_5739(target) > 3.5D && method_5739(target) <= 32.0D;
        }

        @Override
        public boolean method_6266() {
            // The goal ends after firing, after 40 ticks, when the target changes, or when
            // admission fails. Since elapsed counts every unreleased tick, a shot that never
            // clears gives up after 40 ticks.
            return !released && elapsed < 40 && opponent == method_5968() && admitted(opponent);
        }

        @Override
        public void method_6269() {
            opponent = method_5968();
            elapsed = 0;
            windup = 0;
            released = false;
            actionSequence = -1;
        }

        @Override
        public void method_6268() {
            if (released) {
                return;
            }
            elapsed++;
            if (!admitted(opponent)) {
                return;
            }
            holdAutonomousGroundCombat(opponent);
            class_243 aim = opponent.method_5829().method_1005();
            faceCombatPoint(aim, 24.0F);
            class_243 mouth = getBreathOrigin();
            class_243 ray = aim.method_1020(mouth);
            // The shot is clear only when the head-relative tracking limits (42 and 30) accept the
            // ray and a block raycast from mouth to aim hits nothing.
            boolean clear = DragonWeaponAimRules.canTrack(FlightQuaternion.fromHeadingDegrees(field_6283),
                    new FlightVector(ray.field_1352, ray.field_1351, ray.field_1350), 42.0D, 30.0D)
                    && method_37908().method_17742(new class_3959(mouth, aim, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, DragonEntity.this)).method_17783()
                    == class_239.class_240.field_1333;
            // A blocked or untrackable line resets the windup, so the shot fires only after an
            // unbroken run of clear ticks.
            if (!clear) {
                windup = 0;
                return;
            }
            captureFiringAim(aim);
            // The first clear tick starts a 6-tick windup and the 18-tick PLASMA action. Each
            // later clear tick counts down, and the shot fires when the count reaches zero.
            if (windup == 0) {
                windup = 6;
                setAction(ActionState.PLASMA, 18);
                actionSequence = field_6011.method_12789(ACTION_SEQUENCE);
            } else if (--windup == 0) {
                firePlasmaAt(aim);
                released = true;
                // Remember who was answered so the same opponent never triggers this opening shot
                // twice. Only a target with a different UUID re-enables the goal.
                answered = opponent.method_5667();
            }
        }

        @Override
        public void method_6270() {
            // Clear PLASMA only if the action sequence still matches the value recorded at windup.
            // A different sequence means a later action replaced ours, and that action must not be
            // cancelled.
            if (!released && actionSequence == field_6011.method_12789(ACTION_SEQUENCE)
                    && getAction() == ActionState.PLASMA) {
                setAction(ActionState.NONE, 0);
            }
            // A released shot allows an immediate retry on the next target. An abandoned attempt
            // waits 80 ticks before the goal can start again.
            retryTick = field_6012 + (released ? 0 : 80);
            opponent = null;
        }

        @Override
        public boolean method_38846() {
            return true;
        }
    }

    /**
     * Aerial plasma pass state machine. WARN holds on the ground until danger or the warning timer
     * runs out, then TAKEOFF, STAGE outbound, TURN back, APPROACH along the pass, FIRE after a
     * short windup, and REPOSITION past the target before the next pass.
     */
    private final class AerialPlasmaAttackGoal extends class_1352 {
        private AerialAttackPhase phase = AerialAttackPhase.TAKEOFF;
        private boolean airborneOpponent;
        private int shotCooldownTicks;
        private int plasmaReleaseTicks;
        @Nullable
        private class_243 firingRunTarget;
        private int legTicks;
        private int warningTicks;
        private long lastWarningTick = Long.MIN_VALUE;
        @Nullable
        private UUID lastWarningTarget;
        @Nullable
        private class_243 escapeDestination;
        private double previousThreatDistance;
        @Nullable
        private NightFuryAttackPass attackPass;
        @Nullable
        private class_1309 passTarget;
        private class_243 recoveryDestination;
        private int blockedTicks;
        private int recoveryTicks;
        private int recoveryAttempts;
        private int retryCombatTick;

        /**
         * Leaves the warning stance and starts a takeoff. While urgent flight is active the dragon
         * climbs away from the threat before staging a pass; otherwise it departs toward the pass
         * entry.
         */
        private void launch(class_1309 pTarget) {
            threatWarningActive = false;
            phase = AerialAttackPhase.TAKEOFF;
            if (heardProjectile()) {
                // Hearing a projectile extends urgent flight to at least 80 ticks from now;
                // Math.max keeps a longer window that is already running.
                urgentFlightUntilTick = Math.max(urgentFlightUntilTick, field_6012 + 80);
            }
            if (field_6012 < urgentFlightUntilTick) {
                class_243 away = method_19538().method_1020(
                        DragonCombatKnowledge.positionOrHold(DragonEntity.this, pTarget));
                // Only the horizontal part of "away" is kept, so the escape heads sideways and the
                // 7 block lift is added separately.
                class_243 direction =
                        new class_243(away.field_1352, 0.0, away.field_1350).method_1029();
                // If the dragon stands on the threat's position, the normalized vector has no
                // usable length; a fixed +Z heading keeps the escape point from sitting on the
                // dragon.
                if (direction.method_1027() < 0.1) direction = new class_243(0.0, 0.0, 1.0);
                // The escape point is 12 blocks out and 7 up. Starting at (0,64,0) heading +X, it
                // is (12,71,0).
                escapeDestination = method_19538()
                        .method_1019(direction.method_1021(12.0))
                        .method_1031(0.0, 7.0, 0.0);
            } else {
                escapeDestination = null;
            }
            beginAutonomousAerialCombat(AiFlightLease.SPECIES_AERIAL_COMBAT);
        }

        @Override
        public void method_6268() {
            class_1309 target = method_5968();
            if (target == null) return;
            // Records which phase decided this tick, and whether the target was seen or only its
            // last known position was used.
            dragonAwareness().decisions().choose(
                    "combat/" + phase.name().toLowerCase(Locale.ROOT),
                    DragonCombatKnowledge.visible(DragonEntity.this, target)
                            ? "target visible" : "search last-known position",
                    method_37908().method_8510());
            if (phase == AerialAttackPhase.WARN) {
                double distance = method_19538()
                        .method_1022(DragonCombatKnowledge.positionOrHold(DragonEntity.this, target));
                // A closing speed above 0.25 blocks per tick counts as the threat approaching.
                // previousThreatDistance is updated after this check so the next tick compares
                // against this one.
                boolean danger = DragonThreatResponseRules.mustLeaveWarning(
                        bolaRecovery.graceTicks() > 0, heardProjectile(), distance,
                        previousThreatDistance - distance > .25);
                previousThreatDistance = distance;
                if (danger || --warningTicks <= 0) {
                    // Only a real danger starts urgent flight; a warning that simply timed out
                    // launches without an escape climb.
                    if (danger) urgentFlightUntilTick = field_6012 + 80;
                    launch(target);
                } else {
                    holdAutonomousGroundCombat(target);
                    setBehavior(BehaviorState.WARNING);
                }
                return;
            }
            // Once airborne, nothing runs unless this goal still holds the aerial combat lease.
            if (!retainAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT)) return;
            if (field_6012 < urgentFlightUntilTick) {
                dragonNavigation().requestOwner(DragonNavigationSnapshot.Owner.RETREAT, 2);
            }
            if (shotCooldownTicks > 0) shotCooldownTicks--;
            // A new target or a missing pass forces a fresh plan, which also clears any
            // half-started firing run.
            if (target != passTarget || attackPass == null) {
                planPass(target);
                phase = AerialAttackPhase.STAGE;
            }
            observeAirborneOpponent(target);
            class_243 aimPoint = predictedCombatAim(target);
            class_243 knownTarget = DragonCombatKnowledge.positionOrHold(DragonEntity.this, target);
            // While recovering, any firing windup is dropped and FIRE falls back to APPROACH, so a
            // shot never resumes on a stale run point.
            if (recoverObstructedPass(target)) {
                firingRunTarget = null;
                plasmaReleaseTicks = 0;
                if (phase == AerialAttackPhase.FIRE) {
                    phase = AerialAttackPhase.APPROACH;
                }
                return;
            }
            // A leg that lasts over 240 ticks is abandoned and replanned from STAGE, so a pass
            // that never converges cannot loop forever.
            if (++legTicks > 240) { planPass(target); phase = AerialAttackPhase.STAGE; }
            // Against a rival, the dragon can break off staging, approaching or repositioning to
            // turn back once NightFuryAttackPass says the rival is behind it.
            if (isEligibleRivalTarget(target)
                    && (phase == AerialAttackPhase.STAGE
                    || phase == AerialAttackPhase.APPROACH
                    || phase == AerialAttackPhase.REPOSITION)
                    && NightFuryAttackPass
                            .shouldTurnBackToRival(method_19538(), method_18798(), knownTarget)) {
                phase = AerialAttackPhase.TURN;
                legTicks = 0;
            }
            switch (phase) {
                case TAKEOFF -> {
                    // A pending escape point overrides the pass entry, so an urgent launch climbs
                    // away first.
                    class_243 departure = escapeDestination == null ? attackPass.entry()
                            : escapeDestination;
                    if (steerAutonomousAerialTakeoffTo(AiFlightLease.SPECIES_AERIAL_COMBAT,
                            target, departure, departure, 2.4, 12.0f, 12.0f)) {
                        phase = AerialAttackPhase.STAGE;
                        legTicks = 0;
                    }
                }
                case STAGE -> {
                    class_243 departure = attackPass.outboundWaypoint(method_19538());
                    if (!flyPassLeg(target, departure, departure)) return;
                    if (attackPass.canBeginTurn(method_19538(), method_18798())) {
                        phase = AerialAttackPhase.TURN;
                        legTicks = 0;
                    }
                }
                case TURN -> {
                    // A combat roll may only start in the first 12 ticks of the turn.
                    if (legTicks <= 12) tryStartAutonomousCombatRoll(knownTarget);
                    class_243 turnTarget =
                            NightFuryAttackPass.turnWaypoint(
                                    method_19538(), method_18798(),
                                    new class_243(knownTarget.field_1352, airborneOpponent
                                            ? NightFuryAttackPass.aerialPassHeight(
                                                            method_23318(), knownTarget.field_1351)
                                            : knownTarget.field_1351 + 9.0, knownTarget.field_1350));
                    if (!steerAutonomousAerialCombatToward(
                            AiFlightLease.SPECIES_AERIAL_COMBAT, target, turnTarget,
                            turnTarget, 1.9, 12.0f, 20.0f)) return;
                    if (NightFuryAttackPass
                            .canBeginApproach(method_19538(), method_18798(), knownTarget)) {
                        planPass(target);
                        phase = AerialAttackPhase.APPROACH;
                    } else if (method_19538().method_1020(knownTarget).method_37267() < 20.0) {
                        beginNextPass(target);
                    }
                }
                case APPROACH -> {
                    if (!flyPassLeg(target, attackPass.exit(), attackPass.exit())) return;
                    if (shotCooldownTicks == 0 && canFirePass(aimPoint, target)) {
                        beginFireWindup(aimPoint);
                    } else if (attackPass.clearedTarget(method_19538())) {
                        beginNextPass(target);
                    }
                }
                case FIRE -> {
                    // The run point is checked again every tick. If it is gone or blocked, the
                    // shot is cancelled and the dragon still flies toward the exit this tick.
                    if (firingRunTarget == null || !clearFiringRun(firingRunTarget)) {
                        firingRunTarget = null;
                        plasmaReleaseTicks = 0;
                        phase = AerialAttackPhase.APPROACH;
                        flyPassLeg(target, attackPass.exit(), attackPass.exit());
                        return;
                    }
                    if (!flyPassLeg(target, firingRunTarget, aimPoint)) return;
                    captureFiringAim(aimPoint);
                    if (--plasmaReleaseTicks <= 0) {
                        if (canFirePass(aimPoint, target)) {
                            firePlasmaAt(aimPoint);
                            // The cooldown never goes below 100 ticks, whatever the behavior rules
                            // return.
                            shotCooldownTicks = Math.max(100,
                                    NightFuryBehaviorRules
                                            .aerialCooldownTicks(isEligibleHostileTarget(target),
                                                    isWildPreyTarget(target)));
                            phase = AerialAttackPhase.REPOSITION;
                        } else {
                            phase = AerialAttackPhase.APPROACH;
                        }
                        firingRunTarget = null;
                    }
                }
                case REPOSITION -> {
                    if (!flyPassLeg(target, attackPass.exit(), attackPass.exit())) return;
                    if (attackPass.clearedTarget(method_19538())) beginNextPass(target);
                }
            }
        }

        /**
         * Returns true while recovery owns this tick, and the caller then skips the normal phase
         * logic. Recovery begins after 50 consecutive blocked ticks and ends on arrival within 3
         * blocks (squared distance 9) or after 120 ticks.
         */
        private boolean recoverObstructedPass(class_1309 pTarget) {
            // Recover only from aerial passes.
            if (phase == AerialAttackPhase.TAKEOFF || phase == AerialAttackPhase.WARN) return false;
            DragonNavigationSnapshot snapshot = navigationSnapshot();
            boolean blocked = snapshot.status() == DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION
                    || snapshot.status() == DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN
                    || (method_18798().method_1027() < .01
                    && snapshot.status() != DragonNavigationSnapshot.Status.COMPLETE);
            blockedTicks = blocked ? blockedTicks + 1 : 0;
            if (recoveryDestination == null && blockedTicks < 50) return false;

            if (recoveryDestination == null) {
                // The attempt count is passed in so later tries can look for a different point. It
                // is never reset in this class.
                recoveryDestination = findAutonomousRecoveryPoint(recoveryAttempts++);
                blockedTicks = 0;
                recoveryTicks = 0;
                if (recoveryDestination == null) {
                    // From the third failed search on, retryCombatTick is set 120 ticks ahead.
                    // Returning true still suppresses the pass this tick, and the next search
                    // waits for 50 new blocked ticks.
                    if (recoveryAttempts >= 3) retryCombatTick = field_6012 + 120;
                    dragonAwareness().decisions().choose("combat/recovery",
                            "no loaded clear escape; retry bounded",
                            method_37908().method_8510());
                    return true;
                }
            }
            dragonAwareness().decisions().choose("combat/recovery",
                    "climb through a clear escape segment", method_37908().method_8510());
            flyPassLeg(pTarget, recoveryDestination, recoveryDestination);
            if (method_19538().method_1025(recoveryDestination) < 9.0
                    || ++recoveryTicks >= 120) {
                recoveryDestination = null;
                beginNextPass(pTarget);
            }
            return true;
        }

        private boolean flyPassLeg(class_1309 pTarget, class_243 pDestination,
                                   class_243 pLookAt) {
            return steerAutonomousAerialCombatToward(AiFlightLease.SPECIES_AERIAL_COMBAT,
                    pTarget, pDestination, pLookAt, 2.4, 12.0f, 20.0f);
        }

        private boolean canFirePass(class_243 pAimPoint, class_1309 pTarget) {
            boolean visible = DragonCombatKnowledge.canAim(DragonEntity.this, pTarget);
            return airborneOpponent
                    ? attackPass.canFireAirborne(method_19538(), method_18798(), pAimPoint, visible)
                    : attackPass.canFire(method_19538(), method_18798(), pAimPoint, visible);
        }

        private void observeAirborneOpponent(class_1309 pTarget) {
            if (!DragonCombatKnowledge.canAim(DragonEntity.this, pTarget)) return;
            // Updated only while the target can be aimed at, so a hidden target keeps its last
            // airborne flag.
            airborneOpponent = pTarget instanceof DragonEntity dragon
                    && dragon.isAirbornePresentationActive()
                    || pTarget instanceof GronckleEntity gronckle && gronckle.method_6581();
        }

        private class_243 predictedCombatAim(class_1309 pTarget) {
            if (airborneOpponent && DragonCombatKnowledge.canAim(DragonEntity.this, pTarget)) {
                return NightFuryAerialIntercept.aim(
                        getBreathOrigin(), pTarget.method_5829().method_1005(),
                        pTarget.method_18798(),
                        7.949999999999999);
            }
            return predictedGroundAim(pTarget);
        }

        private void planPass(class_1309 pTarget) {
            firingRunTarget = null;
            plasmaReleaseTicks = 0;
            // The airborne flag resets only when the target changes, so replanning against the
            // same target keeps what was already observed.
            if (pTarget != passTarget) {
                airborneOpponent = false;
            }
            passTarget = pTarget;
            observeAirborneOpponent(pTarget);
            class_243 known = DragonCombatKnowledge.positionOrHold(DragonEntity.this, pTarget);
            attackPass = isEligibleRivalTarget(pTarget)
                    ? NightFuryAttackPass.towardRival(
                            method_19538(), known, method_18798(), airborneOpponent)
                    : NightFuryAttackPass.toward(
                            method_19538(), known, method_18798(), shotCooldownTicks);
            legTicks = 0;
        }

        private void beginNextPass(class_1309 pTarget) {
            planPass(pTarget);
            phase = AerialAttackPhase.STAGE;
        }

        private boolean clearFiringRun(class_243 pPoint) {
            return dragonNavigation().hasClearPassage(pPoint)
                    && !dragonNavigation().bodyOccupied(method_19538(), pPoint);
        }

        private void beginFireWindup(class_243 pAimPoint) {
            class_243 run = NightFuryAttackPass
                    .firingRunWaypoint(method_19538(), method_18798());
            // A run point under 1 block away, or one that is not clear, cancels the windup, and
            // the phase stays APPROACH.
            if (run.method_1025(method_19538()) < 1.0 || !clearFiringRun(run)) return;
            firingRunTarget = run;
            phase = AerialAttackPhase.FIRE;
            // The plasma releases 6 ticks after the windup starts; the PLASMA action is held for
            // 18 ticks.
            plasmaReleaseTicks = 6;
            method_5988().method_6230(pAimPoint.field_1352, pAimPoint.field_1351,
                    pAimPoint.field_1350, 12.0f, 20.0f);
            captureFiringAim(pAimPoint);
            setAction(ActionState.PLASMA, 18);
        }

        /**
         * Drops all pass state. A goal stopped while still in WARN never took off, so it skips
         * aerial recovery and only releases the lease.
         */
        @Override public void method_6270() {
            threatWarningActive = false;
            recoveryDestination = null;
            escapeDestination = null;
            attackPass = null;
            firingRunTarget = null;
            plasmaReleaseTicks = 0;
            passTarget = null;
            if (phase != AerialAttackPhase.WARN) {
                beginAutonomousAerialRecovery(AiFlightLease.SPECIES_AERIAL_COMBAT);
            }
            finishAutonomousAerialCombat(AiFlightLease.SPECIES_AERIAL_COMBAT);
        }
        @Override public boolean method_38846() { return true; }

        private AerialPlasmaAttackGoal() {
            method_6265(java.util.EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            return field_6012 >= retryCombatTick
                    && canUseAutonomousFlight()
                    && !hasTameSitCommand()
                    && canUseAerialPlasmaAttack(method_5968());
        }

        @Override
        public boolean method_6266() {
            // Continuing uses the same conditions as starting, so losing eligibility ends the goal
            // at once.
            return method_6264();
        }

        @Override
        public void method_6269() {
            class_1309 target = method_5968();
            if (target == null) {
                return;
            }
            blockedTicks = 0;
            recoveryTicks = 0;
            recoveryAttempts = 0;
            recoveryDestination = null;
            long now = method_37908().method_8510();
            previousThreatDistance = method_19538().method_1022(DragonCombatKnowledge.positionOrHold(DragonEntity.this, target));
            // A warning counts as recent for 400 ticks (20 × 20) against the same target. The
            // repeat is then skipped and the dragon launches instead.
            boolean recentWarning = target.method_5667().equals(lastWarningTarget)
                    && now - lastWarningTick < 20L * 20L;
            if (DragonThreatResponseRules.shouldWarn(
                    hasSubstantialGroundSupport(), !method_6181(),
                    isEligibleHostileTarget(target) || isEligibleHooliganTarget(target),
                    bolaRecovery.graceTicks() > 0, heardProjectile(),
                    previousThreatDistance, false, recentWarning)) {
                phase = AerialAttackPhase.WARN;
                warningTicks = 20;
                lastWarningTarget = target.method_5667();
                lastWarningTick = now;
                threatWarningActive = true;
                holdAutonomousGroundCombat(target);
                setBehavior(BehaviorState.WARNING);
            } else {
                launch(target);
            }
            // target is already known to be non-null here, because the method returned early
            // otherwise.
            shotCooldownTicks = NightFuryBehaviorRules.aerialInitialDelayTicks(target != null && isEligibleHostileTarget(target), target != null && isWildPreyTarget(target));
            plasmaReleaseTicks = 0;
            if (target != null) {
                planPass(target);
            }
        }

        private boolean heardProjectile() {
            return hasRecentThreateningProjectile();
        }
    }

    private enum OwnerFollowPhase {
        GROUND, DEPARTURE, FLIGHT, APPROACH, DESCEND
    }

    private final class NightFurySafeLandingGoal extends class_1352 {
        private static final int LANDING_SEARCH_RADIUS = 28;
        private static final int LANDING_RESCAN_TICKS = 30;

        // class_243.field_1353 marks "no target" for the target fields below.
        private class_243 landingTarget = class_243.field_1353;
        private class_243 approachTarget = class_243.field_1353;
        private class_243 rejectedLandingTarget = class_243.field_1353;
        private int rescanTicks;
        private int rejectedLandingTicks;
        private int noProgressTicks;
        private boolean descending;
        private double bestLandingDistance = Double.POSITIVE_INFINITY;
        private int landingPlanningTicks;
        @Nullable
        private class_243 searchTransitTarget;
        private final DragonContactTakeoffProgress contactTakeoffProgress =
                new DragonContactTakeoffProgress();
        @Nullable
        private class_243 contactTakeoffTarget;
        private int searchTransitTicks;
        private int searchAttempts;
        private float searchHeading;

        private NightFurySafeLandingGoal() {
            method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            if (interactionOwnsMovement()) {
                return false;
            }
            // A managed-landing handoff overrides the SIT command and the active-flight veto
            // below, so a landing requested while already flying can still take over.
            boolean managedHandoff = managedLandingRequested || hasAiFlightLease(AiFlightLease.MANAGED_LANDING);
            if (!canUseAutonomousFlight() || method_5782() || isVisuallyDowned()
                    || (!managedHandoff && method_6181() && getCommand() == DragonCommand.SIT)
                    || method_5816() || method_5771() || hasAutonomousLandingContact()
                    || (isAiFlightActive() && !managedHandoff)) {
                return false;
            }
            if (!managedHandoff && isControlledGroundStep()) {
                return false;
            }
            // Starts only when more than 3 blocks above the motion-blocking heightmap, when
            // falling faster than 0.08 per tick, or during rim recovery.
            int groundY = method_37908().method_8624(class_2902.class_2903.field_13203,
                    method_24515().method_10263(), method_24515().method_10260());
            return autonomousRimRecoveryActive || method_23318() - groundY > 3.0
                    || method_18798().field_1351 < -0.08;
        }

        /**
         * Continuing requires the MANAGED_LANDING lease, so releasing the lease stops this goal.
         */
        public boolean method_6266() {
            return !interactionOwnsMovement() && canUseAutonomousFlight()
                    && !method_5782() && !isVisuallyDowned()
                    && (!method_6181() || getCommand() != DragonCommand.SIT
                            || hasAiFlightLease(AiFlightLease.MANAGED_LANDING))
                    && !method_5816() && !method_5771() && !hasAutonomousLandingContact()
                    && hasAiFlightLease(AiFlightLease.MANAGED_LANDING);
        }

        @Override
        public void method_6269() {
            resetContactDeparture();
            if (interactionOwnsMovement()) {
                return;
            }
            if (!canUseAutonomousFlight()) {
                enforceLifeStageFlightGate();
                return;
            }
            landingTarget = class_243.field_1353;
            approachTarget = class_243.field_1353;
            rejectedLandingTarget = class_243.field_1353;
            rescanTicks = 0;
            searchTransitTarget = null;
            searchTransitTicks = 0;
            searchAttempts = 0;
            searchHeading = method_36454();
            rejectedLandingTicks = 0;
            descending = false;
            resetLandingProgress();
            // If the managed landing lifecycle does not begin, no target is searched and the state
            // stays as just reset.
            if (!beginManagedLandingLifecycle()) {
                return;
            }
            findLandingTarget();
        }

        @Override
        public void method_6268() {
            if (interactionOwnsMovement()) {
                resetContactDeparture();
                return;
            }
            // Recorded every tick the goal drives motion, before any early return, so other code
            // can tell that landing control was active this tick.
            autonomousLandingMotionTick = field_6012;
            if (hasAutonomousLandingContact()) {
                resetContactDeparture();
                finishAutonomousTouchdown();
                return;
            }
            // Rim recovery continues while departure is blocked here or a nearby recovery landing
            // exists; only after that is normal landing resumed.
            if (autonomousRimRecoveryActive) {
                if (!autonomousNavigation.departureClearHere() || hasNearbyRimRecoveryLanding()) {
                    recoverAutonomousRimContact();
                    return;
                }
                autonomousRimRecoveryActive = false;
            }
            // The pre-decrement clears the rejected target on the exact tick the counter reaches
            // zero, and never goes below zero.
            if (rejectedLandingTicks > 0 && --rejectedLandingTicks == 0) {
                rejectedLandingTarget = class_243.field_1353;
            }
            if (continueContactDeparture()) {
                return;
            }
            if (settleOnNearbyGround()) {
                return;
            }
            boolean broadClearing = !method_6181()
                    || getCommand() == DragonCommand.WANDER
                    || getCommand() == DragonCommand.SIT;
            // A target that is no longer a safe site is dropped with all landing progress, and
            // normal flight navigation is restored before the next search.
            if (landingTarget != class_243.field_1353
                    && !isFollowSafeLandingSite(class_2338.method_49638(landingTarget))) {
                landingTarget = class_243.field_1353;
                approachTarget = class_243.field_1353;
                descending = false;
                rescanTicks = 0;
                resetLandingProgress();
                restoreFlightNavigation();
            }
            if (landingTarget == class_243.field_1353) {
                // Post-decrement: a search runs when the counter is at or below zero, and the
                // counter then keeps going down until findLandingTarget sets it back to 30.
                if (rescanTicks-- <= 0) {
                    findLandingTarget();
                }
                if (landingTarget == class_243.field_1353) {
                    holdLandingSearchHover();
                    return;
                }
            }
            // Approach phase. For untamed, wandering or sitting dragons the approach point is
            // recomputed every tick and stall progress is measured against the landing spot
            // itself.
            if (!descending) {
                if (broadClearing) {
                    approachTarget = roamingLandingApproachTarget(landingTarget);
                }
                if (updateLandingProgress(broadClearing ? landingTarget : approachTarget)) {
                    rejectStalledLanding();
                    holdLandingSearchHover();
                    return;
                }
                restoreFlightNavigation();
                method_5875(true);
                flyDirectlyTo(approachTarget, 1.35, false);
                double horizontalDistanceSquared = horizontalDistanceSquared(
                        method_23317(), method_23321(),
                        approachTarget.field_1352, approachTarget.field_1350);
                // Broad clearing switches to descent within 8 blocks horizontally (64 squared) and
                // at most 4 above the landing spot; otherwise the follow rules decide the
                // horizontal reach and the height must be within 4 of the approach point.
                if (broadClearing
                        ? horizontalDistanceSquared <= 64.0
                                && method_23318() - landingTarget.field_1351 <= 4.0
                        : DragonFollowRules.hasReachedLandingApproach(horizontalDistanceSquared)
                                && Math.abs(method_23318() - approachTarget.field_1351) <= 4.0) {
                    descending = true;
                    resetLandingProgress();
                }
                return;
            }

            if (updateLandingProgress(landingTarget)) {
                rejectStalledLanding();
                holdLandingSearchHover();
                return;
            }
            driveControlledLanding(landingTarget);
        }

        @Override
        public void method_6270() {
            resetContactDeparture();
            landingTarget = class_243.field_1353;
            approachTarget = class_243.field_1353;
            rejectedLandingTarget = class_243.field_1353;
            rejectedLandingTicks = 0;
            descending = false;
            resetLandingProgress();
            // Interaction (feeding, bonding, invitation) takes over movement: the landing request
            // and its lease are dropped without the touchdown or lifecycle finishing steps.
            if (interactionOwnsMovement()) {
                managedLandingRequested = false;
                releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
                return;
            }
            if (hasAutonomousLandingContact()) {
                finishAutonomousTouchdown();
            } else {
                finishManagedLandingLifecycle();
            }
        }

        private void resetContactDeparture() {
            contactTakeoffProgress.reset();
            contactTakeoffTarget = null;
        }

        private boolean continueContactDeparture() {
            boolean eligible = strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                    && canUseAutonomousFlight()
                    && method_5805()
                    && !method_5782()
                    && !isVisuallyDowned()
                    && !method_5816()
                    && !method_5771()
                    && !interactionOwnsMovement()
                    && hasAiFlightLease(AiFlightLease.MANAGED_LANDING);
            // Returns true while the contact takeoff is still in progress; when it is not, any
            // stored climb target is dropped so the next takeoff starts from the current position.
            if (!contactTakeoffProgress.advance(field_6012, eligible, needsContactDeparture(),
                    method_24828(), method_23318(), 1.0)) {
                contactTakeoffTarget = null;
                return false;
            }
            class_243 start = method_19538();
            // The first ticks climb toward a point 3 blocks up; once the clearance height is
            // finite, the target is locked to that height straight above the start.
            class_243 target = contactTakeoffTarget == null
                    ? start.method_1031(0.0, 3.0, 0.0)
                    : contactTakeoffTarget;
            flyDirectlyTo(target, 1.35, true, true);
            if (contactTakeoffTarget == null && method_5740()
                    && Double.isFinite(aiTakeoffClearanceY)) {
                contactTakeoffProgress.admittedClearance(aiTakeoffClearanceY);
                contactTakeoffTarget = new class_243(start.field_1352,
                        aiTakeoffClearanceY, start.field_1350);
            }
            return true;
        }

        /**
         * Any pending feed, bond or invitation player hands movement to that interaction, and
         * every landing step gives way to it.
         */
        private boolean interactionOwnsMovement() {
            return pendingFeedPlayer != null
                    || pendingBondPlayer != null
                    || pendingInvitationPlayer != null;
        }

        @Override
        public boolean method_38846() {
            // Landing control runs every tick.
            return true;
        }

        private void findLandingTarget() {
            class_243 landing = getCommand() == DragonCommand.SIT
                    ? findSitLandingTarget()
                    : findSafeLandingNear(
                            class_3532.method_15357(method_23317()),
                            class_3532.method_15357(method_23321()),
                            12,
                            false,
                            rejectedLandingTarget,
                            rejectedLandingTicks);
            // Fallback search on rings from 16 to 128 blocks in steps of 4, with 64 samples per
            // ring at PI/32 apart (one full circle), stopping at the first safe landing; in the
            // worst case that is 29 rings, or 1856 samples.
            for (int radius = 16; landing == null && radius <= 128; radius += 4) {
                for (int sample = 0; sample < 64 && landing == null; sample++) {
                    double angle = sample * Math.PI / 32.0;
                    landing = trySafeLanding(class_3532.method_15357(method_23317() + Math.cos(angle) * radius),
                            class_3532.method_15357(method_23321() + Math.sin(angle) * radius), false,
                            rejectedLandingTarget, rejectedLandingTicks);
                }
            }
            // If every ring fails, the last dry landing spot is tried as a final option.
            class_243 home = lastDryLandingPosition;
            if (landing == null && home != null) {
                landing = trySafeLanding(class_3532.method_15357(home.field_1352),
                        class_3532.method_15357(home.field_1350), false, rejectedLandingTarget, rejectedLandingTicks);
            }
            // The next full search waits 30 ticks whether or not this one found a target, which
            // keeps repeated ring scans from running every tick.
            rescanTicks = LANDING_RESCAN_TICKS;
            if (landing == null) {
                return;
            }
            searchTransitTarget = null;
            landingTarget = landing;
            // Approach point 6.0 from the landing spot; the descent starts only once this point is
            // reached.
            approachTarget = terminalLandingApproachTarget(landing, 6.0);
            resetLandingProgress();
        }

        private boolean updateLandingProgress(class_243 pProgressTarget) {
            double distance = method_19538().method_1022(pProgressTarget);
            // Planning ticks count toward a 400-tick cap, so a route planner that never finishes
            // still ends in stall detection instead of suspending it forever.
            if (autonomousNavigation.isPlanningRoute() && ++landingPlanningTicks < 400) {
                // Route planning is still in progress; do not count it as a stall.
                return false;
            }
            // Moving more than 0.05 along the planned route clears the best distance, so a route
            // that first leads away from the target is not treated as a stall.
            if (autonomousNavigation.routeProgressThisTick() > 0.05) {
                // Progress along the route this tick resets the distance baseline.
                bestLandingDistance = Double.POSITIVE_INFINITY;
            }
            if (madeMeaningfulLandingProgress(distance, bestLandingDistance)) {
                bestLandingDistance = distance;
                noProgressTicks = 0;
                return false;
            }
            // Only called once route planning is done or has run 400 ticks; 100 consecutive ticks
            // without meaningful progress count as a stall and make the caller reject this target.
            return ++noProgressTicks >= LANDING_NO_PROGRESS_TIMEOUT_TICKS;
        }

        private void resetLandingProgress() {
            landingPlanningTicks = 0;
            noProgressTicks = 0;
            bestLandingDistance = Double.POSITIVE_INFINITY;
        }

        /**
         * The stalled target is blocked for 200 ticks and passed to the landing search so it is
         * not picked again at once; rescanTicks of 0 forces a new search on the next tick.
         */
        private void rejectStalledLanding() {
            rejectedLandingTarget = landingTarget;
            rejectedLandingTicks = FAILED_LANDING_RETRY_TICKS;
            landingTarget = class_243.field_1353;
            approachTarget = class_243.field_1353;
            descending = false;
            rescanTicks = 0;
            resetLandingProgress();
        }

        private void holdLandingSearchHover() {
            if (settleOnNearbyGround()) {
                return;
            }
            // A new transit is planned only when none is active and the post-decremented timer has
            // run out; after planning, the timer is 30 if nothing was clear or 160 as the transit
            // budget.
            if (searchTransitTarget == null && searchTransitTicks-- <= 0) {
                // Try the current heading and 30 degrees to either side for a clear
                // 32-block transit; if none is clear, try again after 30 ticks.
                for (int attempt = 0; attempt < 3 && searchTransitTarget == null; attempt++) {
                    float heading = searchHeading + (attempt == 0 ? 0 : attempt == 1 ? 30 : -30);
                    class_243 direction = class_243.method_1030(0, heading);
                    class_243 candidate = method_19538().method_1019(direction.method_1021(32));
                    if (autonomousNavigation.hasClearPassage(candidate)) {
                        searchTransitTarget = candidate;
                        searchHeading = heading;
                    }
                }
                searchTransitTicks = searchTransitTarget == null ? 30 : 160;
            }
            if (searchTransitTarget != null) {
                dragonAwareness().decisions().choose("landing/search",
                        "move to a new clearing search area", method_37908().method_8510());
                flyDirectlyTo(searchTransitTarget, 1.35);
                // The transit ends within 3 blocks (9 squared) or when its budget runs out;
                // rescanTicks of 0 makes the landing search run again from the new area.
                if (method_19538().method_1025(searchTransitTarget) < 9.0 || --searchTransitTicks <= 0) {
                    searchTransitTarget = null;
                    rescanTicks = 0;
                }
                return;
            }
            dragonAwareness().decisions().choose("landing/wait",
                    "no loaded clear search segment; retry shortly", method_37908().method_8510());
            holdAutonomousFlight(DragonNavigationSnapshot.Phase.RECOVERY, 0.03);
        }

    }

    private final class CommandFollowOwnerGoal extends class_1352 {
        private final boolean recallJourney;
        private final DragonFollowHover airborneHover =
                new DragonFollowHover();
        private final DragonGroundFollowRecovery groundRecovery =
                new DragonGroundFollowRecovery();
        @Nullable
        private class_1309 owner;

        // Samples the terrain along the straight line to the pocket to judge whether walking there is blocked.
        private boolean hasGenuineTerrainObstruction(class_243 pPocket) {
            double horizontalDistanceSquared = horizontalDistanceSquared(
                    method_23317(),
                    method_23321(),
                    pPocket.field_1352,
                    pPocket.field_1350);
            // Terrain is only sampled when the pocket is at least 8 blocks above or below or at
            // least 24 blocks away horizontally (squared distance 576); closer targets are never
            // treated as obstructed.
            if (Math.abs(pPocket.field_1351 - method_23318()) >= 8.0 || horizontalDistanceSquared >= 24.0 * 24.0) {
                double horizontalDistance = Math.sqrt(horizontalDistanceSquared);
                // One sample per 4 blocks of horizontal distance, rounded up, with at least two; a
                // pocket 30 blocks away gets 8 samples.
                int samples = Math.max(2, class_3532.method_15384(horizontalDistance / 4.0));
                int startX = method_24515().method_10263();
                int startZ = method_24515().method_10260();
                int endX = class_3532.method_15357(pPocket.field_1352);
                int endZ = class_3532.method_15357(pPocket.field_1350);
                // Both ends must be in loaded chunks at the dragon's block height; if either is
                // unloaded the route counts as unobstructed.
                if (DragonEntity.this.method_37908().method_22340(new class_2338(
                        startX,
                        DragonEntity.this.method_31478(),
                        startZ))
                        && DragonEntity.this.method_37908().method_22340(new class_2338(
                                endX,
                                DragonEntity.this.method_31478(),
                                endZ))) {
                    double startTerrainY = followTerrainHeight(startX, startZ, method_23318());
                    double endTerrainY = followTerrainHeight(endX, endZ, pPocket.field_1351);
                    // The first step is measured from whichever is higher, the dragon's feet or
                    // the terrain under it, so standing on a ledge does not count as a drop.
                    double previousTerrainY = Math.max(startTerrainY, method_23318());
                    double maximumRiseAboveRoute = 0.0;
                    double maximumTerrainStep = 0.0;
                    int consecutiveCanopySamples = 0;
                    int longestConsecutiveCanopySamples = 0;
                    // Samples start at 1, so the dragon's own column is never probed and the last
                    // sample lands on the pocket.
                    for (int sample = 1; sample <= samples; sample++) {
                        double progress = (double) sample / (double) samples;
                        int x = class_3532.method_15357(class_3532.method_16436(
                                progress,
                                method_23317(),
                                pPocket.field_1352));
                        int z = class_3532.method_15357(class_3532.method_16436(
                                progress,
                                method_23321(),
                                pPocket.field_1350));
                        class_2338 probe = new class_2338(x, method_24515().method_10264(), z);
                        // An unloaded sample breaks the canopy run, so an unloaded gap cannot join
                        // two canopy stretches into one longer run.
                        if (!DragonEntity.this.method_37908().method_22340(probe)) {
                            consecutiveCanopySamples = 0;
                            continue;
                        }
                        double terrainY = followTerrainHeight(
                                x,
                                z,
                                class_3532.method_16436(progress, method_23318(), pPocket.field_1351));
                        double obstacleY = DragonEntity.this.method_37908().method_8624(
                                class_2902.class_2903.field_13197,
                                x,
                                z);
                        // The straight line between start and end terrain heights is the baseline;
                        // rise is measured above it, so an even slope up to the pocket adds no
                        // rise.
                        double directTerrainRouteY = class_3532.method_16436(progress, startTerrainY, endTerrainY);
                        maximumRiseAboveRoute = Math.max(maximumRiseAboveRoute, terrainY - directTerrainRouteY);
                        maximumTerrainStep = Math.max(maximumTerrainStep, Math.abs(terrainY - previousTerrainY));
                        // Motion-blocking height at least two blocks above the walkable ground is
                        // counted as canopy overhead.
                        if (obstacleY - terrainY >= 2.0) {
                            consecutiveCanopySamples++;
                            longestConsecutiveCanopySamples = Math.max(
                                    longestConsecutiveCanopySamples,
                                    consecutiveCanopySamples);
                        } else {
                            consecutiveCanopySamples = 0;
                        }
                        previousTerrainY = terrainY;
                    }
                    // The Deadly Nadder judges the route without the canopy run; every other
                    // profile uses the rule that also weighs canopy length.
                    if (strikeProfile() == StrikeDragonSpeciesProfile.DEADLY_NADDER) {
                        return DragonFollowRules.isGenuineTerrainObstruction(
                                horizontalDistanceSquared,
                                maximumRiseAboveRoute,
                                maximumTerrainStep,
                                endTerrainY - startTerrainY);
                    }
                    return DragonFollowRules.isGenuineNightFuryTerrainObstruction(
                            horizontalDistanceSquared,
                            maximumRiseAboveRoute,
                            maximumTerrainStep,
                            endTerrainY - startTerrainY,
                            longestConsecutiveCanopySamples);
                }
                // Either end in an unloaded chunk reports no obstruction rather than guessing.
                return false;
            }
            return false;
        }

        // For the Deadly Nadder, a column topped by leaves is looked through to the ground below it.
        private int followTerrainHeight(int pX, int pZ, double pRouteFeetY) {
            int height = DragonEntity.this.method_37908().method_8624(
                    class_2902.class_2903.field_13203,
                    pX,
                    pZ);
            class_2338.class_2339 probe = new class_2338.class_2339(pX, height - 1, pZ);
            // Only the Deadly Nadder looks through leaves; for other profiles, or when the top
            // block is not leaves, the plain heightmap value is returned.
            if (strikeProfile() != StrikeDragonSpeciesProfile.DEADLY_NADDER
                    || !DragonEntity.this.method_37908().method_8320(probe).method_26164(class_3481.field_15475)) {
                return height;
            }
            // The probe is a mutable position reused by the lambda, which moves its Y each call
            // instead of allocating a new position per block.
            return DragonFollowRules.groundHeightBelowTreeColumn(
                    height,
                    DragonEntity.this.method_37908().method_31607(),
                    pRouteFeetY,
                    y -> {
                        probe.method_33098(y);
                        class_2680 state = DragonEntity.this.method_37908().method_8320(probe);
                        // Leaves, logs, and dry blocks with an empty collision shape count as part
                        // of the tree column to see through.
                        return state.method_26164(class_3481.field_15475)
                                || state.method_26164(class_3481.field_15503)
                                || state.method_26227().method_15769()
                                        && state.method_26220(DragonEntity.this.method_37908(), probe).method_1110();
                    });
        }

        @Nullable
        private class_243 findFollowLandingTarget() {
            class_243 pocket = followPocket();
            if (pocket == null || owner == null) return null;
            // A recall journey goes straight to the pocket with no landing search.
            if (recallJourney) return pocket;
            class_243 target = findLandingAround(
                    class_3532.method_15357(pocket.field_1352),
                    class_3532.method_15357(pocket.field_1350));
            // If nothing is usable around the pocket, the search falls back to the area around the
            // dragon itself.
            if (target != null) return target;
            return findLandingAround(
                    DragonEntity.this.method_24515().method_10263(),
                    DragonEntity.this.method_24515().method_10260());
        }

        @Nullable
        private class_243 findLandingAround(int pCenterX, int pCenterZ) {
            // A spot near the owner's height is tried first; only if none exists within range is
            // any height accepted.
            class_243 comparableHeight = findLandingAround(pCenterX, pCenterZ, true);
            return comparableHeight != null ? comparableHeight
                    : findLandingAround(pCenterX, pCenterZ, false);
        }

        // Walks square rings of growing radius around the center and returns the first usable landing spot.
        @Nullable
        private class_243 findLandingAround(int pCenterX, int pCenterZ, boolean pComparableHeight) {
            if (owner == null) return null;
            // Radius 0 tests the center alone; the outer ring is 16, so at most a 33 by 33 area is
            // searched. Rings are tried in order, so the nearest ring with a usable spot wins.
            for (int radius = 0; radius <= 16; radius++) {
                // Each ring is walked along its four edges; corners are visited more than once,
                // which only repeats a check.
                for (int offset = -radius; offset <= radius; offset++) {
                    class_243 candidate = tryFollowLanding(pCenterX + offset, pCenterZ - radius, pComparableHeight);
                    if (candidate != null) return candidate;
                    candidate = tryFollowLanding(pCenterX + offset, pCenterZ + radius, pComparableHeight);
                    if (candidate != null) return candidate;
                    candidate = tryFollowLanding(pCenterX - radius, pCenterZ + offset, pComparableHeight);
                    if (candidate != null) return candidate;
                    candidate = tryFollowLanding(pCenterX + radius, pCenterZ + offset, pComparableHeight);
                    if (candidate != null) return candidate;
                }
            }
            return null;
        }

        @Nullable
        private class_243 tryFollowLanding(int pX, int pZ, boolean pComparableHeight) {
            if (owner == null) return null;
            class_2338 probe = new class_2338(pX, DragonEntity.this.method_24515().method_10264(), pZ);
            // Unloaded columns are skipped and never read.
            if (!DragonEntity.this.method_37908().method_22340(probe)) return null;
            // Spots within 4 blocks of the owner (squared distance 16) are rejected so the dragon
            // does not land on top of them.
            if (horizontalDistanceSquared(pX + 0.5, pZ + 0.5,
                    owner.method_23317(), owner.method_23321()) < 16.0) return null;
            int groundY = DragonEntity.this.method_37908().method_8624(class_2902.class_2903.field_13203, pX, pZ);
            if (pComparableHeight
                    && !DragonFollowRules.isGroundFollowHeight(groundY - owner.method_23318())) return null;
            class_2338 feet = new class_2338(pX, groundY, pZ);
            return isFollowSafeLandingSite(feet) ? landingTargetAt(feet) : null;
        }
        private OwnerFollowPhase phase = OwnerFollowPhase.GROUND;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 landingApproachTarget = class_243.field_1353;
        private class_243 terrainCheckPocket = class_243.field_1353;
        private int groundRetargetTicks;
        private int terrainCheckTicks;
        private boolean cachedTerrainObstruction;
        private int landingSearchFailureTicks;
        private int landingNoProgressTicks;
        private boolean landingHandoffRequested;
        private boolean landedDuringThisFollow;
        private int postLandingGroundLockTicks;
        private class_243 lastOwnerPosition = class_243.field_1353;
        private float pocketYaw;
        private DragonFollowRules.FollowSlot followSlot = DragonFollowRules.followSlot(0);
        private boolean holdingPocket;
        private boolean restingNearOwner;
        private boolean yieldingToOwnerApproach;
        private int ownerMovementGraceTicks;
        private int groundPursuitTicks;
        private boolean groundRunning;
        private int groundRunMinimumTicks;
        private boolean usingDirectGroundFollow;
        private boolean approachingRecalledOwner;
        @Nullable
        private class_243 recallApproachTarget;
        private class_243 recallOwnerPosition = class_243.field_1353;
        /**
         * Integer.MIN_VALUE marks that the recall target has never been queried, which forces a
         * query on the first recalling tick instead of relying on tick arithmetic.
         */
        private int recallTargetCheckTick = Integer.MIN_VALUE;
        private double bestLandingDistance = Double.POSITIVE_INFINITY;
        private int landingPlanningTicks;

        private void tickCatchUpFlight() {
            if (owner == null) {
                return;
            }
            double horizontalOwnerDistanceSquared = DragonEntity.horizontalDistanceSquared(
                    DragonEntity.this.method_23317(), DragonEntity.this.method_23321(),
                    owner.method_23317(), owner.method_23321());
            // A grounded owner close enough ends the catch-up flight with a landing.
            if (!DragonAirborneFollow.isFlying(owner) && !shouldTakeImmediateWaterFollowFlight(owner)
                    && !DragonEntity.this.method_24828()
                    && DragonFollowRules.shouldBeginLanding(horizontalOwnerDistanceSquared)) {
                // A successful landing start clears the failure count. If no landing site is found
                // for 40 consecutive ticks, the dragon gives up and hands off to a safe landing.
                if (beginLandingNearFollowPocket()) {
                    landingSearchFailureTicks = 0;
                    return;
                }
                if (++landingSearchFailureTicks >= 40) {
                    requestSafeLandingHandoff();
                    return;
                }
            } else {
                // The failure count only accumulates over consecutive ticks in which a landing is
                // wanted.
                landingSearchFailureTicks = 0;
            }
            class_243 pocket = followPocket();
            // With no pocket available, an airborne dragon following a flying owner holds position
            // in the air rather than drifting, unless a departure is still under way.
            if (pocket == null) {
                if (DragonAirborneFollow.isFlying(owner) && !DragonEntity.this.method_24828()
                        && !DragonEntity.this.method_5816()
                        && !DragonEntity.this.autonomousNavigation.departureInProgress()) {
                    DragonEntity.this.holdAutonomousFlight(DragonNavigationSnapshot.Phase.ARRIVAL, 0.08D);
                }
                return;
            }
            // During a recall journey toward a flying owner, the pocket is raised 2 blocks.
            if (recallJourney && DragonAirborneFollow.isFlying(owner)) {
                pocket = pocket.method_1031(0.0D, 2.0D, 0.0D);
            }
            pocket = DragonAirborneFollow.target(owner, pocket);
            int targetX = class_3532.method_15357(pocket.field_1352);
            int targetZ = class_3532.method_15357(pocket.field_1350);
            int surfaceY = DragonEntity.this.method_37908()
                    .method_8624(class_2902.class_2903.field_13203, targetX, targetZ);
            // Cruise at least ten blocks above the terrain under the pocket.
            double cruiseY = Math.max(DragonAirborneFollow.isFlying(owner) ? pocket.field_1351
                    : owner.method_23318() + 10.0D, surfaceY + 10.0D);
            if (tickAirborneHover(new class_243(pocket.field_1352, cruiseY, pocket.field_1350))) {
                return;
            }
            DragonEntity.this.beginTakeoff();
            DragonEntity.this.method_5875(true);
            DragonEntity.this.flyDirectlyTo(new class_243(pocket.field_1352, cruiseY, pocket.field_1350), 1.7D);
            // If flight recovery asked for a handoff, the dragon keeps hovering only while the
            // owner is still flying and the dragon is airborne and out of water. Otherwise it
            // lands.
            if (DragonEntity.this.consumeFlightRecoveryHandoffRequest()) {
                if (DragonAirborneFollow.isFlying(owner) && !DragonEntity.this.method_24828()
                        && !DragonEntity.this.method_5816()) {
                    airborneHover.releasePocket();
                    DragonEntity.this.holdAutonomousFlight(DragonNavigationSnapshot.Phase.RECOVERY, 0.08D);
                } else {
                    requestSafeLandingHandoff();
                }
                return;
            }
            DragonEntity.this.method_5988()
                    .method_6230(pocket.field_1352, pocket.field_1351, pocket.field_1350, 30.0F, 30.0F);
        }

        private boolean tickAirborneHover(class_243 pPocket) {
            if (DragonAirborneFollow.isFlying(owner) && DragonEntity.this.canUseAutonomousFlight()
                    && !DragonEntity.this.method_24828() && !DragonEntity.this.method_5816()
                    && !DragonEntity.this.autonomousNavigation.departureInProgress()
                    && airborneHover.canSettle(DragonEntity.this.method_19538(), pPocket)) {
                // An already held pocket is only re-validated once per second.
                if (airborneHover.holdingPocket() && DragonEntity.this.field_6012 % 20 != 0
                        || DragonEntity.this.autonomousNavigation.canReachHoverPocket(pPocket)) {
                    if (!DragonEntity.this.autonomousNavigation.holdPosition(
                            DragonEntity.this.autonomousNavigationOwner(),
                            DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.ARRIVAL)) {
                        // When holdPosition refuses, the pocket is kept and the caller falls
                        // through to flying toward it.
                        return false;
                    }
                    DragonEntity.this.restoreFlightNavigation();
                    DragonEntity.this.sustainAiFlightActivity();
                    DragonEntity.this.autonomousFlightMotionTick = DragonEntity.this.field_6012;
                    DragonEntity.this.setFlightPresentation(FlightPresentation.HOVER);
                    DragonEntity.this.method_5942().method_6340();
                    DragonEntity.this.method_5962()
                            .method_6239(DragonEntity.this.method_23317(), DragonEntity.this.method_23318(),
                                    DragonEntity.this.method_23321(), 0.0D);
                    DragonEntity.this.method_5875(true);
                    // Fall distance is cleared while hovering, so the hover does not build up fall
                    // damage.
                    DragonEntity.this.field_6017 = 0.0F;
                    // Pitch is eased toward level by at most 3 degrees per tick.
                    DragonEntity.this.method_36457(
                            class_3532.method_15388(DragonEntity.this.method_36455(), 0.0F, 3.0F));
                    class_243 motion = airborneHover.settle(DragonEntity.this.method_19538(),
                            DragonEntity.this.autonomousNavigation.integrationVelocity(), pPocket);
                    DragonEntity.this.method_18799(
                            DragonEntity.this.autonomousNavigation.constrainVelocity(motion, false));
                    return true;
                }
                // Every path that does not hover releases the reserved pocket.
                airborneHover.releasePocket();
                return false;
            }
            airborneHover.releasePocket();
            return false;
        }

        private boolean beginLandingNearFollowPocket() {
            class_243 landing = findFollowLandingTarget();
            return beginLandingAt(landing);
        }

        private boolean beginLandingNearCurrentPosition() {
            class_243 landing = findLandingAround(DragonEntity.this.method_24515().method_10263(),
                    DragonEntity.this.method_24515().method_10260());
            return beginLandingAt(landing);
        }

        private boolean beginLandingAt(@Nullable class_243 pLanding) {
            if (pLanding == null) {
                return false;
            }
            landingTarget = pLanding;
            landingApproachTarget = DragonEntity.this.terminalLandingApproachTarget(pLanding, 6.0D);
            phase = OwnerFollowPhase.APPROACH;
            resetLandingProgress();
            DragonEntity.this.restoreFlightNavigation();
            DragonEntity.this.setAiFlightActive(true);
            DragonEntity.this.method_5875(true);
            return true;
        }

        private void tickLandingApproach() {
            if (!refreshRecallLandingTarget()) {
                return;
            }
            // Ground close to the target ends the approach early, before contact checks and
            // flight.
            if (DragonEntity.this.settleOnNearbyGround(landingTarget)) {
                return;
            }
            DragonEntity.this.autonomousLandingMotionTick = DragonEntity.this.field_6012;
            if (DragonEntity.this.hasAutonomousLandingContact()) {
                DragonEntity.this.finishAutonomousTouchdown();
                phase = OwnerFollowPhase.GROUND;
                landedDuringThisFollow = true;
                // Both touchdown paths lock the dragon to the ground for 100 ticks after landing.
                postLandingGroundLockTicks = 100;
                return;
            }
            if (!DragonEntity.this.isFollowSafeLandingSite(class_2338.method_49638(landingTarget))) {
                requestSafeLandingHandoff();
                return;
            }
            if (updateLandingProgress(landingApproachTarget)) {
                requestSafeLandingHandoff();
                return;
            }
            DragonEntity.this.method_5875(true);
            DragonEntity.this.flyDirectlyTo(landingApproachTarget, 1.35D, false);
            double horizontalLandingDistanceSquared = DragonEntity.horizontalDistanceSquared(
                    DragonEntity.this.method_23317(), DragonEntity.this.method_23321(),
                    landingApproachTarget.field_1352, landingApproachTarget.field_1350);
            // The descent starts only when the dragon is horizontally close to the approach point
            // and within 4 blocks of its height.
            if (DragonFollowRules.hasReachedLandingApproach(horizontalLandingDistanceSquared)
                    && Math.abs(DragonEntity.this.method_23318() - landingApproachTarget.field_1351) <= 4.0D) {
                phase = OwnerFollowPhase.DESCEND;
                resetLandingProgress();
            }
        }

        private void tickLandingDescent() {
            if (!refreshRecallLandingTarget()) {
                return;
            }
            boolean touchingDown = DragonEntity.this.hasAutonomousLandingContact()
                    || DragonEntity.this.hasNearbyLandingFloor(landingTarget);
            // Once touching down, an unsafe site or a stalled landing no longer aborts; the
            // controlled landing is allowed to finish.
            if (!touchingDown && !DragonEntity.this.isFollowSafeLandingSite(class_2338.method_49638(landingTarget))) {
                requestSafeLandingHandoff();
                return;
            }
            if (!touchingDown && updateLandingProgress(landingTarget)) {
                requestSafeLandingHandoff();
                return;
            }
            if (DragonEntity.this.driveControlledLanding(landingTarget)) {
                phase = OwnerFollowPhase.GROUND;
                landedDuringThisFollow = true;
                postLandingGroundLockTicks = 100;
            }
        }

        /**
         * During a recall journey, follows the recall service's current landing target.
         *
         * @return whether the landing may continue toward the current target this tick
         */
        private boolean refreshRecallLandingTarget() {
            if (recallJourney && owner != null) {
                class_243 current = DragonRecallServerService.recallLandingTarget(DragonEntity.this, owner);
                if (current == null) {
                    DragonEntity.this.holdAutonomousFlight(DragonNavigationSnapshot.Phase.ARRIVAL, 0.03D);
                    return false;
                }
                // The target is replaced only when the service's target has moved more than 0.2
                // blocks (0.04 squared), so tiny jitter does not restart the approach and reset
                // progress tracking.
                if (current.method_1025(landingTarget) > 0.04D) {
                    // Restarting puts the goal back into APPROACH with fresh progress counters, so
                    // this tick stops here and the new target is flown next tick.
                    beginLandingAt(current);
                    return false;
                }
                return true;
            }
            return true;
        }

        private void requestSafeLandingHandoff() {
            landingHandoffRequested = true;
            // Navigation is stopped and AI flight turned off, so that other logic takes over the
            // landing.
            DragonEntity.this.method_5942().method_6340();
            DragonEntity.this.setAiFlightActive(false);
            DragonEntity.this.method_5875(false);
        }

        /**
         * @return whether the landing has stopped making progress toward the target
         */
        private boolean updateLandingProgress(class_243 pProgressTarget) {
            double distance = DragonEntity.this.method_19538().method_1022(pProgressTarget);
            // While a route is still being planned, stalls are not counted, for at most 400
            // planning ticks in one landing. After that, planning no longer shields a stuck
            // landing.
            if (DragonEntity.this.autonomousNavigation.isPlanningRoute() && ++landingPlanningTicks < 400) {
                return false;
            }
            // Real route progress this tick clears the best distance, so a detour that briefly
            // moves away from the target is not counted as a stall.
            if (DragonEntity.this.autonomousNavigation.routeProgressThisTick() > 0.05D) {
                bestLandingDistance = Double.POSITIVE_INFINITY;
            }
            if (DragonEntity.madeMeaningfulLandingProgress(distance, bestLandingDistance)) {
                bestLandingDistance = distance;
                landingNoProgressTicks = 0;
                return false;
            }
            // One hundred consecutive ticks without meaningful progress mean the landing has
            // stalled, and the caller hands off to a safe landing.
            return ++landingNoProgressTicks >= LANDING_NO_PROGRESS_TIMEOUT_TICKS;
        }

        private void resetLandingProgress() {
            landingPlanningTicks = 0;
            landingNoProgressTicks = 0;
            bestLandingDistance = Double.POSITIVE_INFINITY;
        }

        @Nullable
        private class_243 followPocket() {
            if (owner == null) {
                return null;
            }
            boolean recalling = DragonRecallServerService.isApproachingOwner(DragonEntity.this, owner);
            // When recall starts or ends, all pocket, rest and ground-follow state is cleared, so
            // state from the other mode is not carried over.
            if (recalling != approachingRecalledOwner) {
                approachingRecalledOwner = recalling;
                holdingPocket = false;
                restingNearOwner = false;
                yieldingToOwnerApproach = false;
                usingDirectGroundFollow = false;
                groundRetargetTicks = 0;
                recallApproachTarget = null;
                recallTargetCheckTick = Integer.MIN_VALUE;
            }
            if (recalling) {
                yieldingToOwnerApproach = false;
                // Re-query the recall target once per second or when the owner moves away.
                if (recallTargetCheckTick == Integer.MIN_VALUE
                        || DragonEntity.this.field_6012 - recallTargetCheckTick >= 20
                        || owner.method_19538().method_1025(recallOwnerPosition) > 4.0D) {
                    recallTargetCheckTick = DragonEntity.this.field_6012;
                    recallOwnerPosition = owner.method_19538();
                    recallApproachTarget = findRecallApproachTarget();
                }
                return recallApproachTarget;
            }
            DragonFollowRules.HorizontalOffset offset = DragonFollowRules.followPocketOffset(pocketYaw, followSlot);
            return DragonAirborneFollow.reservePocket(owner, DragonEntity.this.autonomousNavigation,
                    new class_243(owner.method_23317() + offset.x(), owner.method_23318(),
                            owner.method_23321() + offset.z()), 10.0D,
                    phase != OwnerFollowPhase.GROUND && phase != OwnerFollowPhase.DEPARTURE);
        }

        @Nullable
        private class_243 findRecallApproachTarget() {
            return DragonRecallServerService.recallLandingTarget(DragonEntity.this, owner);
        }

        private void updatePocketHeading() {
            if (owner == null) {
                return;
            }
            class_243 currentOwnerPosition = owner.method_19538();
            double deltaX = currentOwnerPosition.field_1352 - lastOwnerPosition.field_1352;
            double deltaZ = currentOwnerPosition.field_1350 - lastOwnerPosition.field_1350;
            boolean meaningfulMovement = DragonFollowRules.hasMeaningfulOwnerMovement(deltaX, deltaZ);
            double ownerDistanceSquared = DragonEntity.this.method_5858(owner);
            yieldingToOwnerApproach = DragonFollowRules.nextOwnerApproachYield(yieldingToOwnerApproach,
                    ownerDistanceSquared, deltaX, deltaZ,
                    DragonEntity.this.method_23317() - currentOwnerPosition.field_1352,
                    DragonEntity.this.method_23321() - currentOwnerPosition.field_1350);
            if (meaningfulMovement) {
                pocketYaw = DragonFollowRules.smoothPocketYaw(pocketYaw,
                        DragonFollowRules.movementYawDegrees(deltaX, deltaZ));
            }
            ownerMovementGraceTicks = DragonFollowRules.nextOwnerMovementGraceTicks(ownerMovementGraceTicks,
                    meaningfulMovement && !yieldingToOwnerApproach);
            lastOwnerPosition = currentOwnerPosition;
        }

        private boolean hasClearDirectGroundRoute(class_243 pPocket) {
            // Direct ground following needs a target at roughly level height and a dry, open
            // straight corridor, and the body passage probe must return no blocker within its
            // budget of 8192.
            if (!DragonFollowRules.isLevelGroundFollowTarget(pPocket.field_1351 - DragonEntity.this.method_23318())) {
                return false;
            }
            class_243 planarOffset = new class_243(pPocket.field_1352 - DragonEntity.this.method_23317(), 0.0D,
                    pPocket.field_1350 - DragonEntity.this.method_23321());
            // Direct ground following is limited to 48 blocks.
            if (planarOffset.method_1027() > 2304.0D) {
                return false;
            }
            return hasDryOpenGroundCorridor(pPocket) && DragonGroundNavigation.groundPassage(DragonEntity.this,
                    DragonEntity.this.method_19538(), pPocket, new DragonBodyPassage.ProbeBudget(8192L)) == null;
        }

        /**
         * Samples the straight line to the pocket for gentle, dry, uncovered ground
         * that is neither leaves nor ice.
         */
        private boolean hasDryOpenGroundCorridor(class_243 pPocket) {
            double distance = Math.sqrt(DragonEntity.horizontalDistanceSquared(DragonEntity.this.method_23317(),
                    DragonEntity.this.method_23321(), pPocket.field_1352, pPocket.field_1350));
            // Samples are spaced at most 1.5 blocks apart, or half the entity width if that is
            // larger, with at least one sample. For example, 12 blocks at 1.5 spacing gives 8
            // samples.
            int samples = Math.max(1,
                    class_3532.method_15384(distance / Math.max(1.5D, DragonEntity.this.method_17681() * 0.5D)));
            int previousGroundY = DragonEntity.this.method_24515().method_10264();
            for (int sample = 1; sample <= samples; sample++) {
                double progress = (double) sample / samples;
                int x = class_3532.method_15357(class_3532.method_16436(progress, DragonEntity.this.method_23317(),
                        pPocket.field_1352));
                int z = class_3532.method_15357(class_3532.method_16436(progress, DragonEntity.this.method_23321(),
                        pPocket.field_1350));
                class_2338 probe = new class_2338(x, previousGroundY, z);
                // A probe in an unloaded chunk counts as blocked.
                if (!DragonEntity.this.method_37908().method_22340(probe)) {
                    return false;
                }
                int groundY = DragonEntity.this.method_37908().method_8624(class_2902.class_2903.field_13203, x, z);
                int canopyY = DragonEntity.this.method_37908().method_8624(class_2902.class_2903.field_13197, x, z);
                class_2338 feet = new class_2338(x, groundY, z);
                class_2338 support = feet.method_10074();
                class_2680 supportState = DragonEntity.this.method_37908().method_8320(support);
                // The corridor fails on a step of more than 2 blocks between samples, on
                // motion-blocking cover more than 1 block above the ground, on fluid at the feet
                // or in the support block, or on support in either of the two tags checked here.
                if (Math.abs(groundY - previousGroundY) > 2 || canopyY > groundY + 1
                        || !DragonEntity.this.method_37908().method_8316(feet).method_15769()
                        || !DragonEntity.this.method_37908().method_8316(support).method_15769()
                        || supportState.method_26164(class_3481.field_15503)
                        || supportState.method_26164(class_3481.field_15475)) {
                    return false;
                }
                previousGroundY = groundY;
            }
            return true;
        }

        /**
         * Re-checks terrain obstruction every 20 ticks, or sooner once the pocket
         * has moved at least 8 blocks.
         */
        private boolean cachedTerrainObstruction(class_243 pPocket) {
            // The zero vector is the initial sentinel and is compared by reference, so a fresh
            // goal always runs the obstruction check on its first call. A squared distance of 64
            // is a pocket shift of 8 blocks.
            boolean movedSubstantially = terrainCheckPocket == class_243.field_1353
                    || terrainCheckPocket.method_1025(pPocket) >= 64.0D;
            // A cached result is reused for up to 20 further calls while the pocket stays within 8
            // blocks of where it was last checked.
            if (terrainCheckTicks > 0 && !movedSubstantially) {
                terrainCheckTicks--;
            } else {
                cachedTerrainObstruction = hasGenuineTerrainObstruction(pPocket);
                terrainCheckPocket = pPocket;
                terrainCheckTicks = 20;
            }
            return cachedTerrainObstruction;
        }

        private CommandFollowOwnerGoal(boolean pRecallJourney) {
            recallJourney = pRecallJourney;
            method_6265(EnumSet.of(class_1352.class_4134.field_18405,
                    class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override public void method_6269() {
            airborneHover.reset();
            groundRecovery.reset();
            groundRetargetTicks = 0;
            terrainCheckTicks = 0;
            cachedTerrainObstruction = false;
            landingSearchFailureTicks = 0;
            resetLandingProgress();
            landingHandoffRequested = false;
            landedDuringThisFollow = false;
            postLandingGroundLockTicks = 0;
            lastOwnerPosition = owner == null
                    ? class_243.field_1353 : owner.method_19538();
            pocketYaw = owner == null ? method_36454() : owner.method_36454();
            followSlot = DragonFollowRules.followSlot(method_5667().hashCode());
            holdingPocket = false;
            restingNearOwner = false;
            yieldingToOwnerApproach = false;
            ownerMovementGraceTicks = 0;
            groundRunning = false;
            groundRunMinimumTicks = 0;
            groundPursuitTicks = 0;
            usingDirectGroundFollow = false;
            // Flight carried in from before this goal started counts as airborne only with no real
            // ground support, not swimming, and not exiting water; otherwise the dragon starts on
            // the ground branch.
            boolean inheritedAirborneFlight =
                    (isAiFlightActive() || recallJourney)
                            && !hasSubstantialGroundSupport() && !method_5816()
                            && !field_6011.method_12789(WATER_EXITING);
            if (inheritedAirborneFlight) {
                class_243 pocket = followPocket();
                double ownerDistanceSquared = owner == null
                        ? 0.0 : method_5858(owner);
                boolean genuineTerrainObstruction = pocket != null
                        && hasGenuineTerrainObstruction(pocket);
                // While already airborne, the dragon keeps flying toward the owner when recalling,
                // when the owner flies, when the owner is over water, or when distance or terrain
                // calls for catch-up; otherwise it tries to land in place.
                if (recallJourney || DragonAirborneFollow.isFlying(owner)
                        || shouldTakeImmediateWaterFollowFlight(owner)
                        || DragonFollowRules.shouldTakeCatchUpFlight(
                                ownerDistanceSquared, genuineTerrainObstruction)) {
                    beginCatchUpFlight();
                } else if (!beginLandingNearCurrentPosition()) {
                    requestSafeLandingHandoff();
                }
                // The airborne branch returns early so the ground navigation setup below never
                // overrides flight.
                return;
            }
            if (DragonAirborneFollow.shouldTakeOff(owner, method_23318())
                    || shouldTakeImmediateWaterFollowFlight(owner)) {
                beginCatchUpFlight();
                return;
            }
            phase = OwnerFollowPhase.GROUND;
            // Swimming or water-exiting dragons keep water movement; switching to feeding
            // navigation here would strand them mid-exit.
            if (!method_5816()
                    && !field_6011.method_12789(WATER_EXITING)) {
                useGroundFeedingNavigation();
            } else {
                useGroundWaterMovement();
            }
        }

        @Override public void method_6268() {
            if (recallJourney) {
                // Recall journeys claim navigation under the RECALL owner every tick, even when no
                // owner is present yet.
                autonomousNavigation.requestOwner(
                        DragonNavigationSnapshot.Owner.RECALL, 4);
            }
            if (owner == null) {
                return;
            }
            // The owner is re-read every tick; a null owner on entry returns before re-reading, so
            // the goal needs an owner set elsewhere before it does anything.
            owner = method_35057();
            if (owner == null) {
                return;
            }
            airborneHover.observeOwner(DragonAirborneFollow.isFlying(owner),
                    owner.method_19538(), DragonAirborneFollow.velocity(owner));
            updatePocketHeading();
            // An owner taking off mid-landing cancels the approach or descent and returns the
            // dragon to catch-up flight instead of settling where the owner no longer is.
            if (DragonAirborneFollow.isFlying(owner)
                    && (phase == OwnerFollowPhase.APPROACH
                    || phase == OwnerFollowPhase.DESCEND)) {
                beginCatchUpFlight();
            }
            switch (phase) {
                case GROUND: tickGroundFollow(); break;
                case DEPARTURE: tickGroundDeparture(); break;
                case FLIGHT: tickCatchUpFlight(); break;
                case APPROACH: tickLandingApproach(); break;
                case DESCEND: tickLandingDescent(); break;
            }
        }

        @Override public void method_6270() {
            airborneHover.reset();
            groundRecovery.reset();
            method_5942().method_6340();
            setAiFlightActive(false);
            method_5875(false);
            method_6100(false);
            method_5728(false);
            // Upward motion is cut on stop so a dragon leaving flight falls instead of drifting
            // up; horizontal motion is kept.
            if (!method_24828()) {
                class_243 motion = method_18798();
                method_18800(motion.field_1352, Math.min(motion.field_1351, 0.0),
                        motion.field_1350);
            }
            // A dragon still leaving water without solid footing stays on water movement;
            // otherwise flight navigation is restored for other goals.
            if (field_6011.method_12789(WATER_EXITING)
                    && !hasSubstantialGroundSupport()) {
                useGroundWaterMovement();
            } else {
                restoreFlightNavigation();
            }
            owner = null;
            phase = OwnerFollowPhase.GROUND;
            landingTarget = class_243.field_1353;
            landingApproachTarget = class_243.field_1353;
            terrainCheckPocket = class_243.field_1353;
            terrainCheckTicks = 0;
            cachedTerrainObstruction = false;
            landingSearchFailureTicks = 0;
            resetLandingProgress();
            landingHandoffRequested = false;
            landedDuringThisFollow = false;
            postLandingGroundLockTicks = 0;
            lastOwnerPosition = class_243.field_1353;
            holdingPocket = false;
            restingNearOwner = false;
            yieldingToOwnerApproach = false;
            ownerMovementGraceTicks = 0;
            groundRunning = false;
            groundRunMinimumTicks = 0;
            groundPursuitTicks = 0;
            usingDirectGroundFollow = false;
        }

        @Override public boolean method_38846() { return true; }

        private boolean canFollow(@Nullable class_1309 pOwner) {
            // Following requires a live, non-spectating owner, the FOLLOW command, no mount, no
            // pending feed or bond player and no attack target. Recall state must match this
            // goal's mode, so the recall and normal goals never run at once. Sitting blocks a
            // normal follow only once companion idle reports ready.
            return pOwner != null
                    && (recallJourney || !companionIdle.ready()
                    || getBehavior() != BehaviorState.SITTING)
                    && recallJourney == DragonRecallServerService
                    .isApproachingOwner(DragonEntity.this, pOwner)
                    && pOwner.method_5805()
                    && (!(pOwner instanceof class_1657 player)
                    || !player.method_7325())
                    && getCommand() == DragonCommand.FOLLOW
                    && !method_24345() && !method_5782()
                    && !isVisuallyDowned() && !method_6479()
                    && pendingFeedPlayer == null && pendingBondPlayer == null
                    && method_5968() == null;
        }

        private boolean shouldTakeImmediateWaterFollowFlight(
                @Nullable class_1309 pOwner) {
            // Water follow flight reads the blocks below and above the owner for water and is
            // further gated by the ocean-follow config value.
            return canUseAutonomousFlight() && pOwner != null
                    && DragonFollowRules.shouldTakeImmediateWaterFollowFlight(
                    pOwner.method_5816(), pOwner.method_24828(),
                    pOwner.method_37908().method_8316(pOwner.method_24515().method_10074())
                            .method_15767(class_3486.field_15517),
                    pOwner.method_37908().method_8316(pOwner.method_24515().method_10084())
                            .method_15767(class_3486.field_15517),
                    DragonConfigValues.oceanFollowFlight());
        }

        private void tickGroundFollow() {
            if (owner == null) {
                return;
            }
            // A failed autonomous departure blocks takeoff here, so a dragon that could not get
            // airborne keeps pursuing on foot.
            if (DragonAirborneFollow.shouldTakeOff(owner, method_23318())
                    && canUseAutonomousFlight()
                    && !autonomousNavigation.departureFailed()) {
                beginCatchUpFlight();
                return;
            }
            class_243 pocket = followPocket();
            if (pocket == null) {
                // With no pocket, only a dragon approaching a recalled owner is actively stopped;
                // otherwise the tick does nothing.
                if (approachingRecalledOwner) {
                    stopAtFollowPocket();
                }
                return;
            }
            if (method_5816()) {
                tickSwimmingFollow(pocket);
                return;
            }
            // Mid water exit without footing, the handoff continues; once footing exists the exit
            // is completed and normal ground follow resumes in the same tick.
            if (field_6011.method_12789(WATER_EXITING)
                    && !hasSubstantialGroundSupport()) {
                tickWaterExitHandoff(pocket);
                return;
            }
            if (field_6011.method_12789(WATER_EXITING)) {
                completeWaterExitHandoff();
            }
            // Airborne but not on the ground and not in this branch's cases: flight flags are
            // dropped and the dragon waits to land.
            if (!method_24828()) {
                setAiFlightActive(false);
                method_5875(false);
                return;
            }
            useGroundFeedingNavigation();
            // The post-landing lock counts down only while landed; when it reaches zero
            // terrain-based catch-up flight is allowed again.
            if (landedDuringThisFollow && postLandingGroundLockTicks > 0
                    && --postLandingGroundLockTicks == 0) {
                landedDuringThisFollow = false;
            }
            double ownerDistanceSquared = method_5858(owner);
            double pocketDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(), pocket.field_1352,
                    pocket.field_1350);
            if (!recallJourney && yieldingToOwnerApproach) {
                // Yield the final approach to the owner and hold the spacing point.
                stopAtFollowPocket();
                return;
            }
            boolean recalling = DragonRecallServerService
                    .isApproachingOwner(DragonEntity.this, owner);
            restingNearOwner = DragonFollowRules.shouldRestNearOwner(
                    restingNearOwner, ownerDistanceSquared,
                    owner.method_23318() - method_23318(),
                    ownerMovementGraceTicks > 0, recalling,
                    method_6057(owner));
            if (restingNearOwner) {
                stopAtFollowPocket();
                return;
            }
            // 40000 is 200 blocks squared; beyond that the terrain obstruction check is skipped
            // since distance alone decides.
            boolean beyondCatchUpRange = ownerDistanceSquared >= 40000.0;
            boolean aquaticRoute = owner.method_5816();
            boolean immediateWaterFlight =
                    shouldTakeImmediateWaterFollowFlight(owner);
            boolean recoveringFromWater = waterExitRecoveryTicks > 0;
            // Terrain obstruction is ignored over water routes, during water recovery, far away
            // and right after landing, so these cases never trigger flight from a terrain check.
            boolean terrainObstruction = !aquaticRoute && !recoveringFromWater
                    && !beyondCatchUpRange && !landedDuringThisFollow
                    && cachedTerrainObstruction(pocket);
            if (canUseAutonomousFlight()
                    && !autonomousNavigation.departureFailed()
                    && (immediateWaterFlight
                    || !aquaticRoute && !recoveringFromWater
                    && ((recallJourney
                    && DragonFollowRules.shouldTakeRecallFlight(
                            ownerDistanceSquared))
                    || DragonFollowRules.shouldTakeCatchUpFlight(
                            ownerDistanceSquared, terrainObstruction)))) {
                beginCatchUpFlight();
                return;
            }
            boolean recallArrived = recallJourney
                    && DragonRecallServerService
                    .hasReachedOwner(DragonEntity.this, owner);
            boolean pocketAtGroundHeight = DragonFollowRules
                    .isGroundFollowHeight(pocket.field_1351 - method_23318());
            if (holdingPocket) {
                // Recall holds end only on arrival; normal holds need the pocket at ground height
                // and use a separate leave threshold from the enter threshold, so the dragon does
                // not flicker between holding and moving.
                if (recallJourney
                        ? recallArrived
                        : pocketAtGroundHeight && !DragonFollowRules
                        .shouldLeaveFollowPocketHold(pocketDistanceSquared,
                                ownerMovementGraceTicks)) {
                    stopAtFollowPocket();
                    return;
                }
                holdingPocket = false;
                restingNearOwner = false;
            } else if (recallJourney
                    ? recallArrived
                    : pocketAtGroundHeight && DragonFollowRules
                    .shouldEnterFollowPocketHold(pocketDistanceSquared,
                            ownerMovementGraceTicks)) {
                holdingPocket = true;
                stopAtFollowPocket();
                return;
            }
            // Ground recovery flight needs the owner on the ground and no fresh landing, so a
            // stuck dragon can hop to the pocket without looping right after landing.
            if (canUseAutonomousFlight() && !aquaticRoute
                    && !recoveringFromWater && !landedDuringThisFollow
                    && !autonomousNavigation.departureFailed()
                    && owner.method_24828()
                    && groundRecovery.shouldRecover(DragonEntity.this, pocket)) {
                beginCatchUpFlight();
                return;
            }
            groundPursuitTicks++;
            DragonFollowRules.GroundRunIntent runIntent =
                    DragonFollowRules.nextGroundRunIntent(groundRunning,
                            groundRunMinimumTicks, owner.method_5624(),
                            ownerDistanceSquared, groundPursuitTicks);
            // Recall journeys run whenever more than 4 blocks (16 squared) from the pocket and
            // ignore the run intent's minimum-ticks hysteresis.
            groundRunning = recallJourney
                    ? pocketDistanceSquared > 16.0
                    : runIntent.running();
            groundRunMinimumTicks = runIntent.minimumTicksRemaining();
            method_5728(groundRunning);
            boolean ownerRecentlyMoved = ownerMovementGraceTicks > 0;
            // Night Fury walks at 0.1125 against 0.58 for other species; running is 0.92 for all,
            // then adjusted by the runtime modifier.
            double walkModifier = strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY ? 0.11249999999999999 : 0.58;
            double authoredSpeed = groundRunning ? 0.92 : walkModifier;
            double speed = DragonFollowRules.runtimeGroundMoveModifier(
                    authoredSpeed, groundRunning);
            // With a clear direct route, steer straight at the pocket instead of pathfinding.
            if (hasClearDirectGroundRoute(pocket)) {
                // Switching to direct steering clears the current path once so pathfinding does
                // not fight the move control.
                if (!usingDirectGroundFollow) {
                    method_5942().method_6340();
                    usingDirectGroundFollow = true;
                }
                method_5962().method_6239(pocket.field_1352, method_23318(),
                        pocket.field_1350, speed);
                groundRetargetTicks = DragonFollowRules
                        .groundPathRetargetInterval(ownerRecentlyMoved);
            } else {
                // Leaving direct steering zeroes the retarget timer so a path is requested on this
                // same tick.
                if (usingDirectGroundFollow) {
                    usingDirectGroundFollow = false;
                    groundRetargetTicks = 0;
                }
                if (--groundRetargetTicks <= 0) {
                    groundRetargetTicks = DragonFollowRules
                            .groundPathRetargetInterval(ownerRecentlyMoved);
                    method_5942().method_6337(pocket.field_1352,
                            pocket.field_1351, pocket.field_1350, speed);
                }
            }
            // Yaw toward the owner: atan2 of dz, dx in degrees minus 90, e.g. owner due +z gives
            // 90 minus 90 = 0.
            float ownerYaw = (float)(class_3532.method_15349(
                    owner.method_23321() - method_23321(),
                    owner.method_23317() - method_23317()) * (float)(180.0 / Math.PI))
                    - 90.0f;
            // Glances at the owner are gated by tick count and UUID hash so several dragons don't
            // all turn in step.
            if (DragonFollowRules.shouldGlanceAtOwner(field_6012,
                    method_5667().hashCode(),
                    ownerYaw - method_36454())) {
                method_5988().method_6226(owner, 12.0f, 12.0f);
            }
        }

        private void tickSwimmingFollow(class_243 pPocket) {
            double pocketDistanceSquared = horizontalDistanceSquared(
                    method_23317(), method_23321(), pPocket.field_1352,
                    pPocket.field_1350);
            // Swimming uses its own reach and resume thresholds; the dragon keeps heading ashore
            // until it reaches the pocket.
            if (holdingPocket) {
                if (!DragonFollowRules.shouldResumeGroundFollow(
                        pocketDistanceSquared)) {
                    stopSwimmingAtPocket();
                    return;
                }
                holdingPocket = false;
                restingNearOwner = false;
            } else if (DragonFollowRules.hasReachedFollowPocket(
                    pocketDistanceSquared)) {
                holdingPocket = true;
                stopSwimmingAtPocket();
                return;
            }
            swimTowardShore(pPocket);
            method_5988().method_6226(owner, 10.0f, 10.0f);
        }

        private void stopAtFollowPocket() {
            groundRecovery.reset();
            // Holding only applies when the navigation arbiter grants the FOLLOW ground hold;
            // otherwise this tick leaves movement untouched.
            if (!autonomousNavigation.holdPosition(
                    DragonNavigationSnapshot.Owner.FOLLOW,
                    DragonNavigationSnapshot.Mode.GROUND,
                    DragonNavigationSnapshot.Phase.ARRIVAL)) {
                return;
            }
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(),
                    method_23321(), 0.0);
            class_243 motion = autonomousNavigation.integrationVelocity();
            // Horizontal integration velocity is damped to 55% each hold tick so the dragon eases
            // to a stop; vertical is kept for gravity.
            method_18800(motion.field_1352 * 0.55,
                    motion.field_1351,
                    motion.field_1350 * 0.55);
            groundRunning = false;
            groundRunMinimumTicks = 0;
            groundPursuitTicks = 0;
            usingDirectGroundFollow = false;
            method_5728(false);
        }

        private void stopSwimmingAtPocket() {
            if (!autonomousNavigation.holdPosition(
                    DragonNavigationSnapshot.Owner.FOLLOW,
                    DragonNavigationSnapshot.Mode.WATER,
                    DragonNavigationSnapshot.Phase.ARRIVAL)) {
                return;
            }
            useGroundWaterMovement();
            method_5942().method_6340();
            method_5962().method_6239(method_23317(), method_23318(),
                    method_23321(), 0.0);
            class_243 motion = autonomousNavigation.integrationVelocity();
            // Water holds damp all axes to 62% and bound them to Night Fury water limits before
            // navigation constraints apply.
            NightFuryFlightRules.WaterVelocity bounded =
                    NightFuryFlightRules.boundedWaterVelocity(
                            motion.field_1352 * 0.62, motion.field_1351 * 0.62,
                            motion.field_1350 * 0.62);
            method_18799(autonomousNavigation.constrainVelocity(
                    new class_243(bounded.x(), bounded.y(), bounded.z()), true));
        }

        private void beginCatchUpFlight() {
            groundRecovery.reset();
            // A dragon whose life stage cannot fly stays on the ground phase and the flight gate
            // is enforced.
            if (!canUseAutonomousFlight()) {
                phase = OwnerFollowPhase.GROUND;
                enforceLifeStageFlightGate();
                return;
            }
            // From the ground without a clear departure spot, the dragon first moves to one in the
            // DEPARTURE phase instead of launching in place.
            if (!method_5816() && method_24828()
                    && !autonomousNavigation.departureClearHere()) {
                phase = OwnerFollowPhase.DEPARTURE;
                tickGroundDeparture();
                return;
            }
            restoreFlightNavigation();
            phase = OwnerFollowPhase.FLIGHT;
            // Landing search state is cleared so a new flight never reuses an earlier landing
            // target.
            landingSearchFailureTicks = 0;
            landingTarget = class_243.field_1353;
            landingApproachTarget = class_243.field_1353;
            beginTakeoff();
            setAiFlightActive(true);
            method_5875(true);
        }

        private void tickGroundDeparture() {
            class_243 pocket = followPocket();
            if (pocket == null) {
                return;
            }
            useGroundFeedingNavigation();
            // Departure prep uses feeding navigation to reach a launch spot; success re-enters
            // beginCatchUpFlight, which now finds a clear departure.
            if (autonomousNavigation.prepareDeparture(
                    DragonNavigationSnapshot.Owner.FOLLOW,
                    feedingNavigation, pocket)) {
                beginCatchUpFlight();
            } else if (autonomousNavigation.poweredDepartureInProgress()) {
                setAiFlightActive(true);
                method_5875(true);
                setFlightPresentation(FlightPresentation.FLY);
            } else if (autonomousNavigation.departureFailed()) {
                phase = OwnerFollowPhase.GROUND;
                groundRetargetTicks = 0;
            }
        }

        @Override
        public boolean method_6264() {
            class_1309 candidate = method_35057();
            if (!canFollow(candidate)) {
                return false;
            }
            boolean activeFlight = isAiFlightActive();
            boolean aquaticRoute = method_5816()
                    || field_6011.method_12789(WATER_EXITING);
            boolean immediateWaterFlight = shouldTakeImmediateWaterFollowFlight(candidate);
            // Outside a recall journey, following starts only from flight, ground contact or a
            // water route, never from a mid-air fall.
            if (!recallJourney && !activeFlight && !method_24828() && !aquaticRoute) {
                return false;
            }
            // Active flight or a water route starts the follow with no distance check; otherwise
            // takeoff, recall approach or distance and height rules must agree.
            if (activeFlight || aquaticRoute || immediateWaterFlight
                    || DragonAirborneFollow.shouldTakeOff(candidate, method_23318())
                    || DragonRecallServerService.isApproachingOwner(DragonEntity.this, candidate)
                    || DragonFollowRules.shouldStartFollow(method_5858(candidate),
                    candidate.method_23318() - method_23318(), candidate.method_24828())) {
                owner = candidate;
                return true;
            }
            return false;
        }

        public boolean method_6266() {
            // A requested landing handoff ends the follow so the landing goal can take movement.
            if (landingHandoffRequested) {
                return false;
            }
            // While in the ground phase the follow keeps going only if the owner flies, ground
            // support or water demands it, or ground-follow distance rules hold; any airborne
            // phase also needs autonomous flight.
            return canFollow(owner)
                    && (phase != OwnerFollowPhase.GROUND || DragonAirborneFollow.isFlying(owner)
                            || !hasSubstantialGroundSupport()
                            || method_5816()
                            || field_6011.method_12789(WATER_EXITING)
                            || DragonFollowRules.shouldContinueGroundFollow(method_5858(owner),
                                    DragonRecallServerService.isApproachingOwner(DragonEntity.this, owner),
                                    owner.method_23318() - method_23318(), owner.method_24828()))
                    && (phase == OwnerFollowPhase.GROUND || canUseAutonomousFlight());
        }

    }

    private final class WildPreyTargetGoal extends PerceivedDragonTargetGoal<class_1309> {
        private WildPreyTargetGoal() {
            super(DragonEntity.this, class_1309.class, DragonEntity.this::isEligibleWildPrey, 72.0, 72.0);
        }

        @Override public boolean method_6264() {
            // Only one check in ten on average goes further, and the hunt gate is checked before
            // the more costly target search in the parent class.
            return DragonEntity.this.field_5974.method_43048(10) == 0
                    && DragonEntity.this.canStartWildHunt() && super.method_6264();
        }

        @Override public boolean method_6266() {
            return DragonEntity.this.canContinueWildHunt(DragonEntity.this.method_5968()) && super.method_6266();
        }

        @Override public void method_6269() {
            super.method_6269();
            class_1309 target = DragonEntity.this.method_5968();
            // A target that is no longer eligible is not recorded, so no prey id, commitment reset
            // or cooldown is set for it.
            if (target != null && DragonEntity.this.isEligibleWildPrey(target)) {
                DragonEntity.this.wildPreyTarget = target.method_5667();
                DragonEntity.this.groundHuntCommitment.resetTarget();
                // The cooldown falls between 600 and 1800 ticks inclusive, since the random bound
                // of 1201 is exclusive.
                DragonEntity.this.wildHuntCooldownTicks = 600 + DragonEntity.this.field_5974.method_43048(1201);
            }
        }

        /**
         * Prey and commitment are cleared before the parent stop so no stale prey id outlives the
         * goal.
         */
        @Override public void method_6270() {
            DragonEntity.this.wildPreyTarget = null;
            DragonEntity.this.groundHuntCommitment.resetTarget();
            super.method_6270();
        }
    }

    private final class NightFuryGroundRoamGoal extends class_1352 {
        @Nullable
        private class_243 destination;
        private NightFuryBehaviorRules.GroundMovement movement =
                NightFuryBehaviorRules.GroundMovement.WALK;
        private final NightFuryGroundPace pace = new NightFuryGroundPace();
        private DragonNavigationProgress progress = new DragonNavigationProgress(80, 160, 400);
        private int nextRouteTick;
        private class_243 previousHeading = class_243.field_1353;
        private class_243 routeStart = class_243.field_1353;
        @Nullable private class_11 ownedPath;
        @Nullable private class_11 selectedPath;
        @Nullable private DragonGroundNavigation.GroundRouteReceipt groundReceipt;
        private boolean exhausted;

        private NightFuryGroundRoamGoal() {
            // Claims movement and look control so other goals using them cannot run at the same
            // time.
            method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
        }

        @Override public boolean method_6264() {
            // Checks run cheapest first; a failed one-in-twelve roll returns without touching the
            // retry delay.
            if (DragonEntity.this.field_6012 < nextRouteTick || !DragonEntity.this.hasStableGroundSupport()
                    || !hasGroundRoamIntent()
                    || DragonEntity.this.field_5974.method_43048(12) != 0) return false;

            // Up to six tries; the first four ask for a forward-leaning route, but only once there
            // is a usable previous heading.
            for (int attempt = 0; attempt < 6; attempt++) {
                class_243 candidate = sampleGroundDestination(
                        attempt < 4 && previousHeading.method_1027() > 0.5);
                if (candidate == null) continue;
                class_243 offset = candidate.method_1020(DragonEntity.this.method_19538())
                        .method_18805(1.0, 0.0, 1.0);
                class_2338 candidatePos = class_2338.method_49638(candidate);
                if (!DragonEntity.this.isWalkableGroundDestination(candidate)) continue;
                selectedPath = DragonEntity.this.feedingNavigation.method_6348(candidatePos, 0);
                // A path that cannot reach the target is still accepted while ground navigation
                // has it pending.
                if (selectedPath == null || !selectedPath.method_21655()
                        && !groundNavigation().isPendingGroundRoute(selectedPath)) continue;
                destination = class_243.method_24955(candidatePos);
                movement = NightFuryBehaviorRules.groundMovement(DragonEntity.this.field_5974.method_43048(5),
                        offset.method_1033());
                movement = pace.select(movement);
                return true;
            }
            // When all six tries fail, the next attempt waits 40 ticks.
            nextRouteTick = DragonEntity.this.field_6012 + 40;
            return false;
        }

        @Nullable
        private class_243 sampleGroundDestination(boolean pRequireForward) {
            return class_5535.method_31543(() -> {
                // Candidates come from up to 26 blocks away horizontally and 4 vertically.
                class_2338 direction = class_5535.method_31541(DragonEntity.this.field_5974, 26, 4);
                class_2338 candidate = class_5535.method_31537(
                        DragonEntity.this, 26, DragonEntity.this.field_5974, direction);
                // Unloaded blocks, blocks outside a home restriction, and spots more than 4 blocks
                // above or below the dragon are rejected.
                if (!DragonEntity.this.method_37908().method_22340(candidate)
                        || DragonEntity.this.method_18410()
                        && !DragonEntity.this.method_18407(candidate)
                        || Math.abs(candidate.method_10264() - DragonEntity.this.method_24515().method_10264()) > 4) return null;
                class_243 offset = class_243.method_24955(candidate)
                        .method_1020(DragonEntity.this.method_19538())
                        .method_18805(1.0, 0.0, 1.0);
                if (!NightFuryBehaviorRules.usefulGroundRoute(
                        offset.method_1027(),
                        offset.method_1029().method_1026(previousHeading),
                        pRequireForward)) return null;
                // The spot needs a solid block underneath, no fluid, and empty space at feet and
                // head height.
                return DragonEntity.this.feedingNavigation.method_6333(candidate)
                        && !DragonEntity.this.method_37908().method_8320(candidate.method_10074())
                        .method_26220(DragonEntity.this.method_37908(), candidate.method_10074()).method_1110()
                        && DragonEntity.this.method_37908().method_8316(candidate).method_15769()
                        && DragonEntity.this.method_37908().method_8320(candidate)
                        .method_26220(DragonEntity.this.method_37908(), candidate).method_1110()
                        && DragonEntity.this.method_37908().method_8320(candidate.method_10084())
                        .method_26220(DragonEntity.this.method_37908(), candidate.method_10084()).method_1110()
                        ? candidate : null;
            }, DragonEntity.this::method_6149);
        }

        @Override
        public boolean method_6266() {
            ownedPath = currentOwnedPath();
            // Keeps running only while this goal's own receipt still maps to a path; a pending
            // route counts, otherwise the path must reach its target and not be finished.
            return destination != null && !exhausted && hasGroundRoamIntent()
                    && ownedPath != null
                    && (groundNavigation().isAwaitingGroundRoute()
                            || ownedPath.method_21655() && !ownedPath.method_46());
        }

        private DragonGroundNavigation groundNavigation() {
            return (DragonGroundNavigation) DragonEntity.this.feedingNavigation;
        }

        @Nullable private class_11 currentOwnedPath() {
            // Without the ground navigator active, the goal owns no path.
            return DragonEntity.this.method_5942() == DragonEntity.this.feedingNavigation
                    ? groundNavigation().groundRouteFor(groundReceipt) : null;
        }

        @Override public void method_6269() {
            if (destination == null || selectedPath == null) return;
            exhausted = false;
            routeStart = DragonEntity.this.method_19538();
            DragonEntity.this.method_5875(false);
            boolean running = movement == NightFuryBehaviorRules.GroundMovement.RUN;
            // The non-running speed is lower for the Night Fury than for other profiles.
            double authoredSpeed = running ? 0.92
                    : DragonEntity.this.strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY ? 0.11249999999999999 : 0.58;
            // The sprint multiplier of 1.3 is taken back out of the movement attribute so
            // sprinting does not lengthen the budget estimate.
            double attributeSpeed = DragonEntity.this.method_45325(class_5134.field_23719)
                    / (DragonEntity.this.method_5624() ? 1.3 : 1.0);
            double pathLength = 0.0;
            class_243 previous = routeStart;
            // Path length adds up to 512 nodes from the current position, plus the leg from the
            // last node to the destination; this sizes the time budget.
            for (int node = 0; node < Math.min(512, selectedPath.method_38()); node++) {
                class_243 point = selectedPath.method_47(DragonEntity.this, node);
                pathLength += point.method_1022(previous);
                previous = point;
            }
            pathLength += previous.method_1022(destination);
            progress = new DragonNavigationProgress(80,
                    DragonGroundRouteAllowance.executionTicks(pathLength,
                            routeStart.method_1022(destination),
                            groundNavigation().isPendingGroundRoute(selectedPath),
                            attributeSpeed,
                            authoredSpeed), 400);
            boolean accepted = groundNavigation().moveToCompleteGroundRoute(selectedPath,
                    DragonFollowRules.runtimeGroundMoveModifier(authoredSpeed, running),
                    DragonEntity.this::useGroundFeedingNavigation);
            // The receipt is kept only if the route was accepted; without one, the owned path is
            // null and the goal stops at once as exhausted.
            groundReceipt = accepted ? groundNavigation().groundRouteReceipt() : null;
            ownedPath = currentOwnedPath();
            if (ownedPath != null) {
                DragonEntity.this.method_5728(running);
                pace.started(movement);
            } else {
                exhausted = true;
            }
        }

        @Override
        public void method_6268() {
            ownedPath = currentOwnedPath();
            if (!exhausted && destination != null) {
                // Progress decides exhaustion from movement made this tick and whether a route is
                // still being planned.
                exhausted = progress.tickRoute(
                        DragonEntity.this.autonomousNavigation.routeProgressThisTick(),
                        DragonEntity.this.autonomousNavigation.isPlanningRoute());
            }
        }

        @Override public boolean method_38846() { return true; }

        @Override public void method_6270() {
            ownedPath = currentOwnedPath();
            class_243 traveled = DragonEntity.this.method_19538()
                    .method_1020(routeStart).method_18805(1.0, 0.0, 1.0);
            // Reports to the pace whether this goal's path was still active, whether it finished,
            // whether roam intent or life ended it, whether it ran out, and the flat distance
            // traveled.
            pace.stopped(ownedPath != null
                            && DragonEntity.this.method_5942() == DragonEntity.this.feedingNavigation
                            && DragonEntity.this.method_5942().method_6345() == ownedPath,
                    ownedPath != null && ownedPath.method_21655() && ownedPath.method_46(),
                    !hasGroundRoamIntent() || !DragonEntity.this.method_5805()
                            || DragonEntity.this.method_31481(),
                    exhausted, traveled.method_1033());
            // A new heading is kept only after at least 2 blocks of flat travel, a squared
            // distance of 4, so a short stop keeps the old one.
            if (traveled.method_1027() >= 4.0) previousHeading = traveled.method_1029();
            // The next roam waits between 80 and 160 ticks.
            nextRouteTick = DragonEntity.this.field_6012 + 80 + DragonEntity.this.field_5974.method_43048(81);
            destination = null;
            selectedPath = null;
            // Navigation is stopped only when this goal's path is still active and no passenger,
            // feed or bond request would need it.
            if (ownedPath != null && !DragonEntity.this.method_5782()
                    && DragonEntity.this.pendingFeedPlayer == null
                    && DragonEntity.this.pendingBondPlayer == null
                    && DragonEntity.this.method_5942().method_6345() == ownedPath) {
                DragonEntity.this.method_5942().method_6340();
                DragonEntity.this.method_5728(false);
            } else if (groundReceipt != null
                    && DragonEntity.this.method_5942() == groundNavigation()
                    && groundNavigation().groundRouteReceipt() == null
                    && groundNavigation().method_6357()
                    && DragonEntity.this.autonomousNavigationOwner()
                            == DragonNavigationSnapshot.Owner.ROAM
                    && DragonEntity.this.pendingFeedPlayer == null
                    && DragonEntity.this.pendingBondPlayer == null) {
                DragonEntity.this.method_5728(false);
            }
            ownedPath = null;
            groundReceipt = null;
        }

        private boolean hasGroundRoamIntent() {
            // Roaming needs a wild, calm, unoccupied dragon: no target, no pending interaction, on
            // the ground, outside water and lava, and with ground activity time left.
            return !DragonEntity.this.method_6181() && DragonEntity.this.rivalWarningTarget == null
                    && !DragonEntity.this.method_5782() && !DragonEntity.this.method_5816()
                    && !DragonEntity.this.method_5771() && !DragonEntity.this.isAiFlightActive()
                    && DragonEntity.this.pendingFeedPlayer == null && DragonEntity.this.pendingBondPlayer == null
                    && DragonEntity.this.wildGroundActivityTicks > 0
                    && DragonEntity.this.method_5968() == null && DragonEntity.this.getBehavior() == BehaviorState.ROAMING
                    && DragonEntity.this.getAction() == ActionState.NONE && DragonEntity.this.observedPlayer == null
                    && !DragonEntity.this.hasActiveNaturalTamingEncounter() && DragonEntity.this.wildAggroPlayer == null
                    && DragonEntity.this.searchTicks == 0 && DragonEntity.this.wildSitTicks == 0;
        }

    }

    /**
     * Phase of an autonomous long flight.
     */
    private enum LongFlightPhase {
        TAKEOFF,
        CRUISE,
        HOVER,
        APPROACH,
        DESCEND,
        EMERGENCY_DESCEND
    }

    private final class NightFuryRandomLookGoal extends class_1376 {
        private NightFuryRandomLookGoal() {
            super(DragonEntity.this);
        }

        @Override
        public boolean method_6264() {
            return !DragonEntity.this.method_5782()
                    && DragonEntity.this.rivalWarningTarget == null
                    && !DragonEntity.this.field_6011.method_12789(HEAD_TRACKING)
                    && !DragonEntity.this.field_6011.method_12789(GROUND_ENCOUNTER)
                    && !DragonEntity.this.hasActiveNaturalTamingEncounter()
                    && !DragonEntity.this.isAerialAttacking()
                    && DragonEntity.this.method_5968() == null
                    && DragonEntity.this.getAction() == ActionState.NONE
                    && DragonEntity.this.getBehavior() != BehaviorState.SLEEPING
                    && DragonEntity.this.getBehavior() != BehaviorState.SITTING
                    && super.method_6264();
        }

        @Override
        public boolean method_6266() {
            return !DragonEntity.this.method_5782()
                    && DragonEntity.this.rivalWarningTarget == null
                    && !DragonEntity.this.field_6011.method_12789(HEAD_TRACKING)
                    && !DragonEntity.this.field_6011.method_12789(GROUND_ENCOUNTER)
                    && !DragonEntity.this.hasActiveNaturalTamingEncounter()
                    && !DragonEntity.this.isAerialAttacking()
                    && DragonEntity.this.method_5968() == null
                    && DragonEntity.this.getAction() == ActionState.NONE
                    && DragonEntity.this.getBehavior() != BehaviorState.SLEEPING
                    && DragonEntity.this.getBehavior() != BehaviorState.SITTING
                    && super.method_6266();
        }
    }

    /*
     * Wander goal that manages the landing approach, stalled landing recovery and emergency descent.
     */
    private final class NightFuryWanderGoal extends class_1352 {
        private LongFlightPhase phase = LongFlightPhase.TAKEOFF;
        private class_243 cruiseTarget = class_243.field_1353;
        private class_243 cruiseLegStart = class_243.field_1353;
        private double cruiseCurveSide;
        private class_243 landingTarget = class_243.field_1353;
        private class_243 landingApproachTarget = class_243.field_1353;
        private class_243 rejectedLandingTarget = class_243.field_1353;
        private int outingTicksRemaining;
        private int aerialActivityTicks;
        private int rejectedLandingTicks;
        private int landingNoProgressTicks;
        private double cruiseAltitude;
        private double bestLandingDistance = Double.POSITIVE_INFINITY;
        private int landingPlanningTicks;
        private boolean landingRecoveryHandoff;

        /**
         * Tamed dragons and dragons without a home are never restricted; otherwise the target must
         * pass method_18407 and lie within 176 blocks horizontally of the home, comparing block
         * centers and squared distances.
         */
        private boolean isWithinWildHomeLeash(int pTargetX, int pTargetZ) {
            if (method_6181() || !method_18410()) {
                return true;
            }
            class_2338 home = method_18412();
            class_2338 target = new class_2338(pTargetX, home.method_10264(), pTargetZ);
            double radius = 176.0D;
            return method_18407(target)
                    && horizontalDistanceSquared(pTargetX + 0.5D, pTargetZ + 0.5D, home.method_10263() + 0.5D,
                            home.method_10260() + 0.5D) <= radius * radius;
        }

        private void applyEmergencyDescent() {
            if (settleOnNearbyGround()) {
                return;
            }
            phase = LongFlightPhase.EMERGENCY_DESCEND;
            // field_1353 marks that no target is set, so the identity check skips site validation
            // when none was chosen.
            boolean validTarget = landingTarget != class_243.field_1353
                    && isAutonomousOpenLandingSite(class_2338.method_49638(landingTarget));
            // With no usable site nearby, hands off to the managed landing lifecycle and holds
            // flight in the recovery phase with no distance limit instead of approaching.
            if (!validTarget && !chooseEmergencyLandingDestination()) {
                landingRecoveryHandoff = beginManagedLandingLifecycle();
                dragonAwareness().decisions().choose("roam/recovery", "no nearby landing pad; move search area",
                        method_37908().method_8510());
                holdAutonomousFlight(DragonNavigationSnapshot.Phase.RECOVERY, Double.POSITIVE_INFINITY);
                return;
            }
            // Approaches a point 18 blocks out from the site before the final descent.
            landingApproachTarget = terminalLandingApproachTarget(landingTarget, 18.0D);
            phase = LongFlightPhase.APPROACH;
            resetLandingProgress();
        }

        private boolean updateLandingProgress(class_243 pProgressTarget) {
            double distance = method_19538().method_1022(pProgressTarget);
            // While a route is still being planned, progress is not judged, for up to 400 planning
            // ticks; after that a slow planner counts as stalled like any other.
            if (autonomousNavigation.isPlanningRoute() && ++landingPlanningTicks < 400) {
                return false;
            }
            // Route movement above 0.05 this tick resets the best distance to infinity, so the
            // next comparison counts as progress and a detour that first moves away is not taken
            // for a stall.
            if (autonomousNavigation.routeProgressThisTick() > 0.05D) {
                bestLandingDistance = Double.POSITIVE_INFINITY;
            }
            if (madeMeaningfulLandingProgress(distance, bestLandingDistance)) {
                bestLandingDistance = distance;
                landingNoProgressTicks = 0;
                return false;
            }
            // Reports a stall only after 100 consecutive ticks without meaningful progress; any
            // progress resets the count to zero.
            return ++landingNoProgressTicks >= LANDING_NO_PROGRESS_TIMEOUT_TICKS;
        }

        private void resetLandingProgress() {
            landingPlanningTicks = 0;
            landingNoProgressTicks = 0;
            bestLandingDistance = Double.POSITIVE_INFINITY;
        }

        /**
         * Sets the stalled target aside for 200 ticks, clears both landing targets and the
         * progress counters, then picks a new site through the emergency descent path.
         */
        private void rejectStalledLandingAndReplan() {
            rejectedLandingTarget = landingTarget;
            rejectedLandingTicks = FAILED_LANDING_RETRY_TICKS;
            landingTarget = class_243.field_1353;
            landingApproachTarget = class_243.field_1353;
            resetLandingProgress();
            applyEmergencyDescent();
        }

        private NightFuryWanderGoal() {
            this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406, class_1352.class_4134.field_18407));
        }

        @Override
        public boolean method_6264() {
            // Only about one tick in a hundred starts an outing (a random draw of 0 from 100), and
            // only after a destination is found, so a grounded dragon does not take off at once.
            return canUseAutonomousFlight()
                    && DragonEntity.this.method_24828()
                    && !DragonEntity.this.method_5816()
                    && waterExitRecoveryTicks == 0
                    && hasWanderIntent()
                    && (method_6181()
                    || getBehavior() == BehaviorState.SEARCH
                    || wildGroundActivityTicks == 0)
                    && DragonEntity.this.field_5974.method_43048(100) == 0
                    && chooseLongFlightDestination(true);
        }

        public boolean method_6266() {
            // A landing recovery handoff ends the goal at once. During the landing phases the goal
            // keeps running until ground contact, even with no outing time or wander intent left;
            // in the other phases it needs both.
            return !landingRecoveryHandoff
                    && canUseAutonomousFlight()
                    && !isVisuallyDowned()
                    && !method_5782()
                    && rivalWarningTarget == null
                    && method_5968() == null
                    && pendingFeedPlayer == null
                    && pendingBondPlayer == null
                    && !method_5816()
                    && (!method_6181() || getCommand() == DragonCommand.WANDER)
                    && (phase == LongFlightPhase.APPROACH || phase == LongFlightPhase.DESCEND || phase == LongFlightPhase.EMERGENCY_DESCEND
                    ? !hasAutonomousLandingContact()
                    : outingTicksRemaining > 0 && hasWanderIntent());
        }

        @Override
        public void method_6269() {
            // Takeoff is set up only when flight is allowed, the dragon is not in water and
            // water-exit recovery is over. Otherwise the dragon is just marked as not in flight,
            // and the continue check then ends the goal.
            if (canUseAutonomousFlight() && !DragonEntity.this.method_5816() && waterExitRecoveryTicks <= 0) {
                phase = LongFlightPhase.TAKEOFF;
                landingRecoveryHandoff = false;
                aerialActivityTicks = 0;
                rejectedLandingTarget = class_243.field_1353;
                rejectedLandingTicks = 0;
                resetLandingProgress();
                // The random value from 0 to 460 is turned into the outing length by the flight
                // rules.
                outingTicksRemaining = NightFuryFlightRules.longFlightDurationTicks(DragonEntity.this.field_5974.method_43048(461));
                wildLandingRestPending = false;
                DragonEntity.this.restoreFlightNavigation();
                setAiFlightActive(true);
                DragonEntity.this.method_5942().method_6340();
                beginTakeoff();
                DragonEntity.this.method_5875(true);
                return;
            }
            DragonEntity.this.method_5875(false);
        }

        @Override
        public void method_6268() {
            // A rejected landing target is forgotten only when its countdown reaches exactly zero
            // on this tick; while the countdown is above zero, emergency site selection skips that
            // spot.
            if (rejectedLandingTicks > 0 && --rejectedLandingTicks == 0) {
                rejectedLandingTarget = class_243.field_1353;
            }
            boolean landing = phase == LongFlightPhase.APPROACH
                    || phase == LongFlightPhase.DESCEND
                    || phase == LongFlightPhase.EMERGENCY_DESCEND;
            if (landing) {
                // Recording the tick on every landing-phase tick lets other code tell that an
                // autonomous landing is moving the dragon this tick.
                autonomousLandingMotionTick = field_6012;
                if (hasAutonomousLandingContact()) {
                    finishAutonomousTouchdown();
                    return;
                }
            }
            // The outing budget is checked both before and after the decrement, so a goal that
            // starts or resumes with zero ticks left descends at once rather than running one more
            // cruise tick.
            if (!landing && outingTicksRemaining <= 0) {
                applyEmergencyDescent();
                return;
            }
            if (!landing) {
                outingTicksRemaining--;
            }
            if (!landing && outingTicksRemaining <= 0) {
                applyEmergencyDescent();
                return;
            }
            // Once 80 or fewer outing ticks remain, the goal switches to a landing approach; if no
            // reachable site is found it falls back to an emergency descent instead of cruising
            // on.
            if (!landing && outingTicksRemaining <= 80 && !beginLandingApproach()) {
                applyEmergencyDescent();
                return;
            }
            switch (phase) {
                case TAKEOFF -> {
                    DragonEntity.this.method_5875(true);
                    beginTakeoff();
                    flyDirectlyTo(cruiseTarget, 1.85D);
                    // Cruise begins only once the dragon has left the ground and has clearance;
                    // until then takeoff is repeated every tick toward the cruise target.
                    if (!DragonEntity.this.method_24828() && hasTakeoffClearance()) {
                        phase = LongFlightPhase.CRUISE;
                        // The leg start is reset here so the curved path is measured from where
                        // the dragon really left takeoff, not from where the destination was
                        // chosen.
                        cruiseLegStart = DragonEntity.this.method_19538();
                    }
                }
                case CRUISE -> {
                    DragonEntity.this.method_5875(true);
                    flyDirectlyTo(curvedCruiseTarget(), 1.85D);
                    double horizontalDistance = DragonEntity.this.method_19538().method_18805(1.0D, 0.0D, 1.0D)
                            .method_1022(cruiseTarget.method_18805(1.0D, 0.0D, 1.0D));
                    // Within 14 blocks horizontally of the cruise target the leg counts as done,
                    // so the dragon need not reach the exact column. Height is ignored in this
                    // check.
                    if (horizontalDistance <= 14.0D) {
                        NightFuryFlightRules.RoamingAerialActivity activity =
                                NightFuryFlightRules.roamingAerialActivity(DragonEntity.this.field_5974.method_43048(10));
                        if (activity == NightFuryFlightRules.RoamingAerialActivity.HOVER) {
                            aerialActivityTicks = NightFuryFlightRules.roamingHoverTicks(DragonEntity.this.field_5974.method_43048(61));
                            phase = LongFlightPhase.HOVER;
                        } else if (!chooseLongFlightDestination(false) && !beginLandingApproach()) {
                            applyEmergencyDescent();
                        }
                    }
                }
                case HOVER -> {
                    // Hold position in the air until the hover pause runs out.
                    DragonEntity.this.holdAutonomousFlight(DragonNavigationSnapshot.Phase.CRUISE, Double.POSITIVE_INFINITY);
                    // When the hover ends, the dragon cruises to a new destination if one is
                    // found. Otherwise it tries to land, or makes an emergency descent.
                    if (--aerialActivityTicks <= 0 && !chooseLongFlightDestination(false)) {
                        if (!beginLandingApproach()) {
                            applyEmergencyDescent();
                        }
                    } else if (aerialActivityTicks <= 0) {
                        phase = LongFlightPhase.CRUISE;
                    }
                }
                case APPROACH -> {
                    // If usable ground is right below, the dragon settles there; this ends the
                    // tick before the landing site is checked again.
                    if (settleOnNearbyGround(landingTarget)) {
                        return;
                    }
                    // A landing site that stops being open during the approach is dropped, and the
                    // dragon makes an emergency descent instead of replanning.
                    if (!DragonEntity.this.isAutonomousOpenLandingSite(class_2338.method_49638(landingTarget))) {
                        landingTarget = class_243.field_1353;
                        resetLandingProgress();
                        applyEmergencyDescent();
                        return;
                    }
                    // When progress toward the site stalls, the site is marked rejected and a new
                    // one is chosen.
                    if (updateLandingProgress(landingTarget)) {
                        rejectStalledLandingAndReplan();
                        return;
                    }
                    landingApproachTarget = DragonEntity.this.roamingLandingApproachTarget(landingTarget);
                    DragonEntity.this.method_5875(true);
                    flyDirectlyTo(landingApproachTarget, 1.35D, false);
                    double horizontalDistance = DragonEntity.this.method_19538().method_18805(1.0D, 0.0D, 1.0D)
                            .method_1022(landingApproachTarget.method_18805(1.0D, 0.0D, 1.0D));
                    // Descent starts within 8 blocks horizontally of the approach point and no
                    // more than 4 blocks above the landing target. Progress tracking is reset so
                    // the descent starts with a fresh stall count.
                    if (horizontalDistance <= 8.0D && DragonEntity.this.method_23318() - landingTarget.field_1351 <= 4.0) {
                        phase = LongFlightPhase.DESCEND;
                        resetLandingProgress();
                    }
                }
                case DESCEND -> {
                    if (settleOnNearbyGround(landingTarget)) {
                        return;
                    }
                    if (!DragonEntity.this.isAutonomousOpenLandingSite(class_2338.method_49638(landingTarget))) {
                        landingTarget = class_243.field_1353;
                        resetLandingProgress();
                        applyEmergencyDescent();
                        return;
                    }
                    if (updateLandingProgress(landingTarget)) {
                        rejectStalledLandingAndReplan();
                        return;
                    }
                    driveControlledLanding(landingTarget);
                }
                case EMERGENCY_DESCEND -> applyEmergencyDescent();
            }
        }

        @Override
        public void method_6270() {
            outingTicksRemaining = 0;
            rejectedLandingTarget = class_243.field_1353;
            rejectedLandingTicks = 0;
            resetLandingProgress();
            // While the dragon is ridden or waiting on a feed or bond player, the flight state is
            // left alone, since that interaction now owns the dragon's movement.
            if (method_5782() || pendingFeedPlayer != null || pendingBondPlayer != null) {
                return;
            }
            DragonEntity.this.method_5942().method_6340();
            setAiFlightActive(false);
            // Flight is turned off in the entity's own state only if turning off AI flight really
            // cleared it.
            if (!isAiFlightActive()) {
                DragonEntity.this.method_5875(false);
            }
            // A wild dragon with no target, no aggro player and not in water rests after landing.
            // If it is already on the ground the rest starts now; otherwise it is left pending
            // until touchdown.
            if (!method_6181() && method_5968() == null && wildAggroPlayer == null && !method_5816()) {
                wildLandingRestPending = true;
                if (DragonEntity.this.method_24828()) {
                    wildLandingRestPending = false;
                    beginWildGroundActivity();
                }
            }
        }

        @Override
        public boolean method_38846() {
            return true;
        }

        private boolean hasWanderIntent() {
            return !isVisuallyDowned()
                    && rivalWarningTarget == null
                    && !method_5782()
                    && !method_5816()
                    && waterExitRecoveryTicks == 0
                    && method_5968() == null
                    && getBehavior() != BehaviorState.SLEEPING
                    && getBehavior() != BehaviorState.SITTING
                    && pendingFeedPlayer == null
                    && pendingBondPlayer == null
                    && (method_6181()
                    ? getCommand() == DragonCommand.WANDER
                    : observedPlayer == null
                    && !hasActiveNaturalTamingEncounter()
                    && wildAggroPlayer == null
                    && (getBehavior() == BehaviorState.ROAMING || getBehavior() == BehaviorState.SEARCH));
        }

        /**
         * Picks a random destination column with an open landing site inside loaded chunks and the
         * home leash, then sets the cruise target above it and the matching landing target.
         */
        private boolean chooseLongFlightDestination(boolean pEstablishCruiseAltitude) {
            boolean returningHome = shouldReturnTowardHome();
            for (int attempt = 0; attempt < 64; attempt++) {
                double angle;
                // A wild dragon far from home picks headings toward home with a jitter of up to
                // about ±0.35 rad, so it drifts back over a few legs.
                if (returningHome && DragonEntity.this.method_18410()) {
                    class_2338 home = DragonEntity.this.method_18412();
                    angle = Math.atan2(home.method_10260() + 0.5D - DragonEntity.this.method_23321(),
                            home.method_10263() + 0.5D - DragonEntity.this.method_23317())
                            + (DragonEntity.this.field_5974.method_43058() - 0.5D) * 0.70D;
                } else {
                    class_243 motion = DragonEntity.this.method_18798();
                    // When speed is near zero, the heading comes from body yaw; the +90° lines the
                    // yaw up with the atan2(z, x) angle used for motion.
                    double heading = motion.method_37268() > 1.0e-5D
                            ? Math.atan2(motion.field_1350, motion.field_1352)
                            : Math.toRadians(DragonEntity.this.method_36454() + 90.0D);
                    // The first attempts stay near the current heading; later ones may go any direction.
                    double spread = attempt < 16 ? 1.10D : Math.PI * 2.0D;
                    angle = heading + (DragonEntity.this.field_5974.method_43058() - 0.5D) * spread;
                }

                double distance = NightFuryFlightRules.longFlightDistance(DragonEntity.this.field_5974.method_43058());
                int targetX = class_3532.method_15357(DragonEntity.this.method_23317() + Math.cos(angle) * distance);
                int targetZ = class_3532.method_15357(DragonEntity.this.method_23321() + Math.sin(angle) * distance);
                class_2338 chunkProbe = new class_2338(targetX, DragonEntity.this.method_24515().method_10264(), targetZ);
                // Targets in unloaded chunks or outside the home leash are skipped. Height and
                // ground are read only after this check.
                if (!DragonEntity.this.method_37908().method_22340(chunkProbe) || !isWithinWildHomeLeash(targetX, targetZ)) {
                    continue;
                }

                int groundY = DragonEntity.this.method_37908().method_8624(class_2902.class_2903.field_13203, targetX, targetZ);
                // Columns whose ground lies within 1 block of the world bottom or 3 blocks of the
                // top are rejected, so the cruise altitude can fit inside the ±5 block clamp.
                if (groundY <= DragonEntity.this.method_37908().method_31607() + 1
                        || groundY >= DragonEntity.this.method_37908().method_31600() - 3) {
                    continue;
                }
                class_2338 landingFeet = new class_2338(targetX, groundY, targetZ);
                if (!DragonEntity.this.isAutonomousOpenLandingSite(landingFeet)) {
                    continue;
                }

                // The first leg climbs by a random gain above whichever is higher, the dragon or
                // the ground. Later legs drift by up to ±5 from the current altitude but stay at
                // least 14 blocks above the target ground.
                if (pEstablishCruiseAltitude) {
                    double altitudeGain = NightFuryFlightRules.longFlightAltitudeGain(DragonEntity.this.field_5974.method_43058());
                    cruiseAltitude = class_3532.method_15350(
                            Math.max(DragonEntity.this.method_23318() + altitudeGain, groundY + altitudeGain),
                            DragonEntity.this.method_37908().method_31607() + 5.0D,
                            DragonEntity.this.method_37908().method_31600() - 5.0D);
                } else {
                    cruiseAltitude = class_3532.method_15350(
                            Math.max(groundY + 14.0D, cruiseAltitude + (DragonEntity.this.field_5974.method_43058() - 0.5D) * 10.0D),
                            DragonEntity.this.method_37908().method_31607() + 5.0D,
                            DragonEntity.this.method_37908().method_31600() - 5.0D);
                }
                cruiseTarget = new class_243(targetX + 0.5D, cruiseAltitude, targetZ + 0.5D);
                cruiseLegStart = DragonEntity.this.method_19538();
                cruiseCurveSide = DragonEntity.this.field_5974.method_43056() ? 1.0D : -1.0D;
                landingTarget = DragonEntity.this.landingTargetAt(landingFeet);
                return true;
            }
            return false;
        }

        /**
         * Returns a look-ahead point on the cruise leg, bent sideways along a sine arc whose size is
         * bounded by a fraction of the leg length, with a slight rise in the middle.
         */
        private class_243 curvedCruiseTarget() {
            class_243 leg = cruiseTarget.method_1020(cruiseLegStart);
            double distance = leg.method_37267();
            // For legs under 1 block, the target is returned directly; this also avoids dividing
            // by a near-zero length.
            if (distance < 1.0D) {
                return cruiseTarget;
            }
            class_243 traveled = DragonEntity.this.method_19538().method_1020(cruiseLegStart);
            // Progress is the horizontal projection of the distance traveled onto the leg, as a
            // fraction: 50 blocks along a 100-block leg gives 0.5.
            double progress = (traveled.field_1352 * leg.field_1352 + traveled.field_1350 * leg.field_1350)
                    / (distance * distance);
            // For example, on a 100-block leg the look-ahead is 18 blocks (0.18 of it, kept
            // between 6 and 24), and the sideways bend is at most 12 blocks (0.12 of it, capped at
            // 16).
            double lookAhead = Math.min(24.0D, Math.max(6.0D, distance * 0.18D));
            double ahead = class_3532.method_15350(progress + lookAhead / distance, 0.0D, 1.0D);
            // The bend is zero at both ends of the leg and largest in the middle. It is applied
            // along the horizontal perpendicular (-z, x), on the side chosen when the destination
            // was picked.
            double bend = Math.sin(Math.PI * ahead) * Math.min(16.0D, distance * 0.12D) * cruiseCurveSide;
            return cruiseLegStart.method_1019(leg.method_1021(ahead))
                    .method_1031(-leg.field_1350 / distance * bend,
                            Math.sin(Math.PI * ahead) * 2.0D,
                            leg.field_1352 / distance * bend);
        }

        private boolean beginLandingApproach() {
            if (!chooseEmergencyLandingDestination()) {
                return false;
            }
            // The stored approach point is a first estimate only; while in APPROACH it is
            // recomputed every tick from the landing target.
            landingApproachTarget = DragonEntity.this.terminalLandingApproachTarget(landingTarget, 18.0D);
            phase = LongFlightPhase.APPROACH;
            resetLandingProgress();
            return true;
        }

        /**
         * Samples random open landing sites around the dragon in every direction and keeps the
         * nearest one that is not recently rejected and lies within the remaining reach budget.
         */
        private boolean chooseEmergencyLandingDestination() {
            class_243 nearest = null;
            double nearestDistanceSquared = Double.POSITIVE_INFINITY;
            double effectiveMoveModifier = NightFuryFlightRules.effectiveAiFlightMoveModifier(1.35D,
                    DragonEntity.this.method_45325(class_5134.field_23720));
            double reachBudget = NightFuryFlightRules.landingReachBudget(
                    effectiveMoveModifier,
                    Math.max(160, outingTicksRemaining));
            double reachBudgetSquared = reachBudget * reachBudget;
            for (int attempt = 0; attempt < 64; attempt++) {
                double angle = DragonEntity.this.field_5974.method_43058() * Math.PI * 2.0D;
                // Candidates lie 8 to 48 blocks away in any direction. The nearest site that
                // passes all checks wins, not the first one found.
                double distance = 8.0D + DragonEntity.this.field_5974.method_43058() * 40.0D;
                int targetX = class_3532.method_15357(DragonEntity.this.method_23317() + Math.cos(angle) * distance);
                int targetZ = class_3532.method_15357(DragonEntity.this.method_23321() + Math.sin(angle) * distance);
                class_2338 probe = new class_2338(targetX, DragonEntity.this.method_24515().method_10264(), targetZ);
                if (!DragonEntity.this.method_37908().method_22340(probe) || !isWithinWildHomeLeash(targetX, targetZ)) {
                    continue;
                }
                int groundY = DragonEntity.this.method_37908().method_8624(class_2902.class_2903.field_13203, targetX, targetZ);
                class_2338 landingFeet = new class_2338(targetX, groundY, targetZ);
                if (DragonEntity.this.isAutonomousOpenLandingSite(landingFeet)) {
                    class_243 candidate = DragonEntity.this.landingTargetAt(landingFeet);
                    if (isRejectedLandingTarget(candidate, rejectedLandingTarget, rejectedLandingTicks)) {
                        continue;
                    }
                    double candidateDistanceSquared = DragonEntity.this.method_19538().method_1025(candidate);
                    if (candidateDistanceSquared > reachBudgetSquared) {
                        continue;
                    }
                    if (candidateDistanceSquared < nearestDistanceSquared) {
                        nearest = candidate;
                        nearestDistanceSquared = candidateDistanceSquared;
                    }
                }
            }
            if (nearest == null) {
                return false;
            }
            landingTarget = nearest;
            return true;
        }

        private boolean shouldReturnTowardHome() {
            if (method_6181() || !DragonEntity.this.method_18410()) {
                return false;
            }
            class_2338 home = DragonEntity.this.method_18412();
            // A wild dragon with a home starts heading back once it is at least 138.24 blocks away
            // horizontally; the distances are compared squared so no square root is taken.
            double returnDistance = 138.24;
            return horizontalDistanceSquared(DragonEntity.this.method_23317(), DragonEntity.this.method_23321(),
                    home.method_10263() + 0.5D, home.method_10260() + 0.5D) >= returnDistance * returnDistance;
        }
    }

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
        airborneDismountAssistTicks = AIRBORNE_DISMOUNT_ASSIST_TICKS;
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
                field_6011.method_12789(LIFE_STAGE).byteValue(), 0, stages.length - 1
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
                    field_6011.method_12789(LIFE_STAGE).byteValue(), 0,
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

    @Override
    protected void method_49481(class_1657 pPlayer, class_243 pTravelVector) {
        // Velocity is sanitised before anything reads it, so a non-finite component left from a
        // previous tick cannot spread into physics, reconciliation or collision.
        method_18799(finiteMountedMotion(method_18798()));
        // While the departure hop is flagged, the ridden travel step is skipped entirely so the
        // hop's own motion is not overwritten by rider input or flight physics.
        if (field_6011.method_12789(MOUNTED_DEPARTURE_HOP)) return;
        super.method_49481(pPlayer, pTravelVector);
        // On the client only the locally controlled copy continues; other clients' copies keep the
        // motion they receive and never run rider physics.
        if (method_37908().field_9236 && !method_5787()) return;
        // Ridden control replaces AI steering: the target, path and move-control goal are cleared
        // each tick so they cannot pull against the rider.
        method_5980(null);
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0);
        setAiFlightActive(false);
        // Flight needs a life stage allowed to fly and no lava contact. The server also requires
        // that the rider may control the ride, while the client assumes eligibility and leaves the
        // final say to the server.
        boolean flightEligible = DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())
                && !method_5771()
                && (method_37908().field_9236 || canOwnerControlRide(pPlayer));
        // Only the server switches flight off, so the flag is never cleared by a client-side
        // eligibility guess.
        if (!method_37908().field_9236 && isMountedFlightActive() && !flightEligible) setMountedFlightActive(false);
        if (isMountedFlightActive() && flightEligible) {
            // While the plasma action is shown, the sampled release direction is kept for head
            // aim; otherwise the sample is dropped so an old shot direction cannot steer a later
            // hover.
            boolean presentingRangedRelease = getAction() == ActionState.PLASMA;
            class_243 rangedReleaseAimDirection = presentingRangedRelease
                    ? mountedRangedReleaseAimDirection
                    : class_243.field_1353;
            if (!presentingRangedRelease) clearMountedRangedAimSample();
            int takeoffTicks = field_6011.method_12789(MOUNTED_TAKEOFF_TICKS);
            DragonFlightProfile profile = mountedFlightProfile();
            class_243 motion = finiteMountedMotion(method_18798());
            mountedFlightPhysicsState = mountedFlightPhysicsState.withVelocity(
                    motion.field_1352, motion.field_1351, motion.field_1350);
            // Touchdown counts as supported on solid ground or on the contact flag field_36331, so
            // contact reported either way can end flight.
            boolean supportedTouchdown = method_24828() || field_36331;
            DragonFlightEnvironment environment = new DragonFlightEnvironment(
                    supportedTouchdown,
                    method_5816(),
                    field_5976,
                    field_5992,
                    takeoffTicks > 0,
                    mountedGroundClearance()
            ).withLaunchHover(
                    isMountedLaunchHoverActive(),
                    field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y),
                    method_23318()
            ).withWaterExitProtection(mountedWaterExitProtected());
            // The client first reconciles its predicted state with the flight session. A hard
            // reset snaps the position, and the landing frame is kept only when it is allowed to
            // survive that correction. Otherwise the move goes through the reconciliation mover
            // and its accepted state is used.
            if (method_37908().field_9236) {
                var correction = MountedFlightSessionRegistry.reconcileLocal(
                        this,
                        profile,
                        method_37908().method_27983().method_29177().toString(),
                        new FlightVector(method_23317(), method_23318(), method_23321()),
                        mountedFlightPhysicsState,
                        environment,
                        getMountedDiveEnergy(),
                        true
                );
                DragonFlightState correctedState = correction.state();
                if (correction.hardReset()) {
                    if (!mountedLandingFrame.retainForCorrection(
                            correction.resetReason(), correction.errorBeforeBlocks())) {
                        mountedAnatomy = null;
                        mountedLandingFrame.clear();
                    }
                    method_5814(correction.position().x(), correction.position().y(), correction.position().z());
                } else {
                    var accepted = MountedFlightReconciliationMover.moveTo(
                            this, correction.position(), correctedState);
                    correctedState = accepted.state();
                }
                mountedFlightPhysicsState = correctedState;
                mountedFlightTelemetry = mountedFlightTelemetry.reconciledTo(correctedState);
                motion = new class_243(
                        correctedState.velocityX(),
                        correctedState.velocityY(),
                        correctedState.velocityZ()
                );
                method_18799(motion);
            }
            // The server takes the input stamped with the current world time (never negative) as
            // the authoritative command. The client takes its local input, and both fall back to
            // neutral input.
            DragonFlightInput input = method_37908().field_9236
                    ? MountedFlightSessionRegistry.localInput(this, DragonFlightInput.neutral(0L))
                    : MountedFlightSessionRegistry.serverMovementInput(this,
                    Math.max(0L, method_37908().method_8510()),
                    DragonFlightInput.neutral(0L),
                    mountedFlightPhysicsState);
            boolean moving = input.hasControlIntent();
            // An ascend command overrides any sit-landing in progress and resets the dive ratchet,
            // so climbing never keeps descent or dive state.
            if (input.ascending()) {
                field_6011.method_12778(MOUNTED_SIT_LANDING, false);
                mountedLandingFrame.clear();
                mountedDivePeakPitch = 0.0F;
            }
            // When the launch hover no longer keeps its target height, the hover ends. Takeoff
            // ticks are also zeroed when airborne, so the takeoff grace does not linger mid-air.
            if (isMountedLaunchHoverActive() && !NightFuryLaunchHover.retainTarget(
                    true,
                    input,
                    method_23318(),
                    field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y),
                    mountedWaterExitProtected()
            )) {
                field_6011.method_12778(MOUNTED_LAUNCH_HOVER, false);
                if (!supportedTouchdown) {
                    field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, 0);
                    takeoffTicks = 0;
                }
            }
            // The environment is rebuilt because the hover and takeoff flags may have changed
            // above. The ground clearance measured earlier is reused instead of sampled again.
            environment = new DragonFlightEnvironment(
                    supportedTouchdown,
                    method_5816(),
                    field_5976,
                    field_5992,
                    takeoffTicks > 0,
                    environment.groundClearance()
            ).withLaunchHover(
                    isMountedLaunchHoverActive(),
                    field_6011.method_12789(MOUNTED_LAUNCH_HOVER_Y),
                    method_23318()
            ).withWaterExitProtection(mountedWaterExitProtected());
            field_6011.method_12778(MOUNTED_MOTION_ACTIVE, moving);
            // A sit-landing takes over the tick only once takeoff is finished, there is no control
            // intent and no launch hover. The flare starts within 4 blocks of the ground.
            if (field_6011.method_12789(MOUNTED_SIT_LANDING)) {
                method_24346(false);
                if (takeoffTicks <= 0 && !moving && !isMountedLaunchHoverActive()) {
                    sitLandingDescending = true;
                    mountedLandingFlare = environment.nearGround(4.0);
                    tickMountedSitLanding();
                    // The landing step may have ended flight, so the attitude is updated only
                    // while flight is still active. Pitch comes from the body forward vector,
                    // clamped to [-1, 1] before asin so rounding cannot give NaN.
                    if (isMountedFlightActive()) {
                        class_243 landingMotion = finiteMountedMotion(method_18798());
                        DragonFlightState landingState = mountedFlightPhysicsState.withVelocity(
                                landingMotion.field_1352,
                                landingMotion.field_1351,
                                landingMotion.field_1350);
                        landingState = MountedLandingAttitude.step(
                                landingState,
                                new FlightVector(
                                        landingMotion.field_1352,
                                        landingMotion.field_1351,
                                        landingMotion.field_1350),
                                mountedLandingFlare);
                        // Only the server acknowledges the input sequence, so the client can
                        // discard predictions the server has already applied.
                        if (!method_37908().field_9236) {
                            landingState = landingState.withAcknowledgedInputSequence(input.sequence());
                        }
                        mountedFlightPhysicsState = landingState;
                        mountedFlightTelemetry = mountedFlightTelemetry.reconciledTo(landingState);
                        FlightVector landingForward = landingState.bodyToWorld().forward();
                        method_5710(landingState.headingDegrees(), (float) Math.toDegrees(
                                Math.asin(Math.clamp(-landingForward.y(), -1.0, 1.0))));
                        field_6283 = method_36454();
                        field_6241 = method_36454();
                    }
                    return;
                }
            }
            clearSitLandingTransition();
            // Touchdown is decided only on the server and never during takeoff ticks, so launching
            // from the ground does not land again at once.
            if (!method_37908().field_9236
                    && takeoffTicks <= 0
                    && hasMountedTouchdownContact(motion)) {
                finishMountedTouchdown(false);
                return;
            }
            FlightVector physicalForward = mountedFlightPhysicsState.bodyToWorld().forward();
            float riderPitch = (float) Math.toDegrees(Math.asin(Math.clamp(-physicalForward.y(), -1.0, 1.0)));
            // A non-finite previous pitch gives a delta of 0 instead of carrying NaN into the
            // flight-state rules.
            float pitchDelta = Float.isFinite(previousMountedRiderPitch)
                    ? riderPitch - previousMountedRiderPitch
                    : 0.0F;
            var previousState = getMountedFlightState();
            // During a dive the peak pitch only ratchets up. Outside recovery glide, a pitch that
            // would start a dive re-seeds the peak from the current pitch.
            if (previousState == NightFuryFlightRules.MountedFlightState.DIVE) {
                mountedDivePeakPitch = Math.max(mountedDivePeakPitch, riderPitch);
            } else if (previousState != NightFuryFlightRules.MountedFlightState.RECOVERY_GLIDE
                    && NightFuryFlightRules.shouldEnterMountedDive(riderPitch, (float) input.throttle())) {
                mountedDivePeakPitch = riderPitch;
            }
            var flightState = input.ascending() ? NightFuryFlightRules.MountedFlightState.FLIGHT :
                    NightFuryFlightRules.nextMountedFlightState(
                            previousState,
                            riderPitch,
                            (float) input.throttle(),
                            mountedDivePeakPitch,
                            pitchDelta,
                            getMountedDiveEnergy(),
                            motion.field_1351,
                            motion.method_1033(),
                            profile.cruiseSpeed(),
                            takeoffTicks > 0
                    );
            if (flightState == NightFuryFlightRules.MountedFlightState.DIVE
                    && previousState != NightFuryFlightRules.MountedFlightState.DIVE) {
                // The ratchet must start from the downward pitch that actually triggered the dive.
                mountedDivePeakPitch = riderPitch;
            }
            // Takeoff stores a pitch of 0, so the first free-flight tick measures its pitch delta
            // from level rather than from the launch attitude.
            previousMountedRiderPitch = takeoffTicks > 0 ? 0.0F : riderPitch;
            field_6011.method_12778(MOUNTED_FLIGHT_STATE, (byte) flightState.ordinal());
            float diveEnergy = NightFuryFlightRules.nextMountedDiveEnergy(
                    getMountedDiveEnergy(),
                    flightState,
                    field_6011.method_12789(MOUNTED_DIVE_RAMP_TICKS),
                    motion.field_1351
            );
            field_6011.method_12778(MOUNTED_DIVE_ENERGY, diveEnergy);
            if (!method_37908().field_9236
                    && previousState == NightFuryFlightRules.MountedFlightState.DIVE
                    && flightState == NightFuryFlightRules.MountedFlightState.RECOVERY_GLIDE) {
                // The recovery cue plays on the server only, on the dive to recovery-glide
                // transition. Pitch rises with dive energy, for example 0.92 + 0.5 * 0.18 = 1.01.
                playSpeciesSound(
                        DragonSoundCue.DIVE_RECOVERY,
                        class_3419.field_15254,
                        0.45F,
                        0.92F + diveEnergy * 0.18F
                );
            }
            float wingTarget = NightFuryFlightRules.mountedWingOpennessTarget(riderPitch, flightState);
            field_6011.method_12778(MOUNTED_WING_OPENNESS,
                    NightFuryFlightRules.nextMountedWingOpenness(
                            field_6011.method_12789(MOUNTED_WING_OPENNESS), wingTarget));
            boolean diving = flightState == NightFuryFlightRules.MountedFlightState.DIVE;
            boolean recovering = flightState == NightFuryFlightRules.MountedFlightState.RECOVERY_GLIDE;
            boolean climbing = !recovering && NightFuryFlightRules.shouldUseMountedClimb(
                    riderPitch, (float) input.throttle());
            // Flight disables gravity and resets fall distance, so descending in flight never
            // builds up fall damage.
            method_5875(true);
            method_6100(false);
            field_6017 = 0.0F;
            method_5728(input.sprinting());
            // The heading before integration is kept so the bank can follow this tick's bounded
            // turn rate.
            float oldHeading = mountedFlightPhysicsState.headingDegrees();
            var integrated = DragonFlightIntegrator.step(
                    profile,
                    mountedFlightPhysicsState,
                    input,
                    environment,
                    diveEnergy
            );
            DragonFlightState nextState = integrated.state();
            if (method_37908().field_9236) {
                MountedFlightSessionRegistry.completeLocalGazeStep(
                        this, profile, input, environment, diveEnergy, nextState);
            }
            if (!method_37908().field_9236) nextState = nextState.withAcknowledgedInputSequence(input.sequence());
            mountedFlightPhysicsState = nextState;
            // Gaze is only synced for the base dragon type and not while a ranged release fixes
            // the head aim.
            if (method_5864() == BDAEntities.DRAGON.get() && !presentingRangedRelease) {
                NightFuryMountedLook.Aim gaze = NightFuryMountedLook.aim(
                        nextState.bodyToWorld(),
                        input.worldAimDirection(nextState.bodyToWorld())
                );
                field_6011.method_12778(MOUNTED_AIM_YAW, gaze.yaw());
                field_6011.method_12778(MOUNTED_AIM_PITCH, gaze.pitch());
            }
            mountedFlightTelemetry = integrated.telemetry().reconciledTo(nextState);
            if (takeoffTicks > 0 && !method_37908().field_9236) {
                field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, takeoffTicks - 1);
            }
            float turnRate = NightFuryFlightRules.boundedMountedHeadingDeltaDegrees(
                    oldHeading, nextState.headingDegrees());
            // Intentional hover means ascending, or brake-hover progress when the profile supports
            // it. It holds body pitch at 0, stops the bank from following the turn, and lets the
            // head aim on its own.
            boolean intentionalMountedHover = input.ascending()
                    || (profile.controlPolicy().supportsIntentionalBrakeHover()
                    && nextState.hoverProgress() > 0.0);
            // Banking is only applied after takeoff and outside intentional hover.
            updateMountedBank(turnRate, takeoffTicks <= 0 && !intentionalMountedHover);
            class_243 nextMotion = new class_243(
                    nextState.velocityX(),
                    nextState.velocityY(),
                    nextState.velocityZ()
            );
            method_18799(nextMotion);
            // Outside hover, body pitch eases toward the rider-derived target by 32% of the gap
            // each tick.
            method_5710(nextState.headingDegrees(), intentionalMountedHover ? 0.0F : class_3532.method_16439(
                    0.32F,
                    method_36455(),
                    NightFuryFlightRules.mountedBodyPitch(riderPitch)
            ));
            field_6283 = method_36454();
            if (intentionalMountedHover) {
                // A stored release direction counts only when its squared length exceeds 1e-7.
                // Otherwise the head follows the input's world aim.
                FlightVector hoverAim = rangedReleaseAimDirection.method_1027() > 1.0e-7
                        ? new FlightVector(
                                rangedReleaseAimDirection.field_1352,
                                rangedReleaseAimDirection.field_1351,
                                rangedReleaseAimDirection.field_1350)
                        : input.worldAimDirection(nextState.bodyToWorld());
                field_6259 = field_6241;
                field_6241 = DragonAirborneHandoffRules.headAimYawDegrees(
                        method_36454(), hoverAim.x(), hoverAim.z());
            } else {
                field_6241 = method_36454();
            }
            // Presentation priority: launch hover, dive, recovery, then hover (intentional, or
            // progress at least 0.62 with speed at most 1.35 times hover entry speed), then
            // powered flight, then forward flight with a horizontal flow threshold of 0.04.
            if (isMountedLaunchHoverActive()) setFlightPresentation(FlightPresentation.HOVER);
            else if (diving) setFlightPresentation(FlightPresentation.DIVE);
            else if (recovering) setFlightPresentation(FlightPresentation.RECOVERY_GLIDE);
            else if (intentionalMountedHover
                    || (nextState.hoverProgress() >= 0.62
                    && nextState.speed() <= profile.hoverEntrySpeed() * 1.35)) {
                setFlightPresentation(FlightPresentation.HOVER);
            } else if (isMountedBoostActive() || climbing
                    || nextState.stallProgress() > 0.2) {
                setFlightPresentation(FlightPresentation.FLY);
            } else {
                boolean forwardFlow = nextMotion.method_37268() >= 0.04;
                setFlightPresentation(forwardFlightPresentation(forwardFlow, nextMotion));
            }
            return;
        }
        method_5875(false);
        method_6100(false);
        // Ground input counts as intent only above 0.05 on the strafe or forward axis, so stick
        // noise does not turn or animate the dragon.
        boolean groundMotionIntent = Math.abs(pTravelVector.field_1352) > 0.05
                || Math.abs(pTravelVector.field_1350) > 0.05;
        float groundHeading = DragonMountedGroundTravelRules.groundHeading(
                method_36454(), pPlayer.method_36454(), groundMotionIntent);
        // The base dragon turns gradually toward the rider's yaw, using the previous travel
        // distance and its width, and holds its heading when there is no intent.
        if (method_5864() == BDAEntities.DRAGON.get()) {
            groundHeading = groundMotionIntent
                    ? DragonGroundTurning.heading(
                            method_36454(), pPlayer.method_36454(),
                            previousGroundTravelDistance, method_17681())
                    : method_36454();
        }
        // A stationary ranged shot turns the body toward the look direction. On the server this
        // uses the authoritative rider look instead of the rider's reported view.
        boolean turningForShot = !groundMotionIntent && isMountedRangedAttackTurning();
        groundHeading = DragonGroundCollision.clearHeading(this, groundHeading);
        method_5710(groundHeading, 0.0F);
        field_6283 = method_36454();
        field_6241 = method_5864() == BDAEntities.DRAGON.get() || turningForShot
                ? pPlayer.method_36454() : method_36454();
        if (turningForShot) {
            turnMountedGroundShotHeading(
                    !method_37908().field_9236 && pPlayer instanceof class_3222 rider
                            ? mountedAuthoritativeLook(rider) : pPlayer.method_5720());
        }
        method_5728(isMountedGroundRunning(pPlayer));
        field_6011.method_12778(MOUNTED_MOTION_ACTIVE, groundMotionIntent);
        updateMountedRest(groundMotionIntent || turningForShot);
        boolean bankExit = tryMountedWaterBankExit(pTravelVector);
        if (method_5816() && !bankExit) applyMountedWaterFloat();
        // On land, upward velocity is dropped, so ground riding cannot climb unless a bank exit
        // has taken over.
        if (!method_5816() && !bankExit) {
            class_243 motion = finiteMountedMotion(method_18798());
            if (motion.field_1351 > 0.0) method_18800(motion.field_1352, 0.0, motion.field_1350);
        }
    }

    /**
     * Steers the ridden dragon toward a detected bank when leaving water, and keeps following it
     * for a short handoff window after leaving the water. Returns whether the motion was taken over.
     */
    private boolean tryMountedWaterBankExit(class_243 pRiddenInput) {
        boolean inWater = method_5816();
        float forwardInput = (float) pRiddenInput.field_1350;
        boolean substantialSupport = hasSubstantialGroundSupport();
        // Firm ground ends any bank exit at once.
        if (substantialSupport) {
            clearMountedWaterBankExit();
            return false;
        }
        boolean hasBankIntent = inWater
                ? DragonMountedGroundTravelRules.shouldAttemptWaterBankExit(true, forwardInput)
                : DragonMountedGroundTravelRules.shouldContinueWaterBankExit(
                mountedWaterBankTarget != null,
                substantialSupport,
                mountedWaterBankHandoffTicks,
                forwardInput
        );
        if (!hasBankIntent) {
            clearMountedWaterBankExit();
            return false;
        }
        class_243 localSteering = new class_243(pRiddenInput.field_1352, 0.0, pRiddenInput.field_1350);
        // Steering input with squared length below 1e-5 has no direction to project, so the exit
        // is cancelled.
        if (localSteering.method_1027() < 1.0e-5) {
            clearMountedWaterBankExit();
            return false;
        }
        // Rider-local input is rotated into world space by the negative yaw in radians.
        class_243 worldSteering = localSteering
                .method_1029()
                .method_1024(-method_36454() * ((float) Math.PI / 180.0F));
        if (inWater) {
            // The bank is searched 12 blocks ahead along the steering direction. A new hit
            // replaces the target, and a miss keeps the earlier one.
            class_243 detectedBank = findMountedWaterBankExit(
                    method_19538().method_1019(worldSteering.method_1021(12.0)));
            if (detectedBank != null) mountedWaterBankTarget = detectedBank;
            if (mountedWaterBankTarget == null) return false;
            // While in water the handoff window resets to 60 ticks. Out of water it counts down,
            // and the continue rule decides when it runs out.
            mountedWaterBankHandoffTicks = 60;
        } else {
            mountedWaterBankHandoffTicks--;
        }
        class_243 bank = mountedWaterBankTarget;
        if (bank == null) return false;
        class_243 bankOffset = new class_243(bank.field_1352 - method_23317(), 0.0, bank.field_1350 - method_23321());
        double bankDistance = bankOffset.method_1033();
        // Abandon the exit once the bank is reached or the rider steers away from it.
        if (bankDistance < 1.0e-5 || bankOffset.method_1021(1.0 / bankDistance).method_1026(worldSteering) <= 0.0) {
            clearMountedWaterBankExit();
            return false;
        }
        // Horizontal speed aims at 0.2 toward the bank. Vertical speed aims at 0.18 when climbing
        // the bank edge and otherwise at the float target. Each axis is accelerated and then
        // bounded together.
        class_243 targetHorizontal = bankOffset.method_1021(0.2 / bankDistance);
        class_243 current = finiteMountedMotion(method_18798());
        boolean applyClimb = DragonMountedGroundTravelRules.shouldApplyWaterBankClimb(
                field_5976, inWater, bankDistance, method_17681());
        double targetVertical = applyClimb ? 0.18 : mountedWaterFloatTarget();
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1352, targetHorizontal.field_1352),
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1351, targetVertical),
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1350, targetHorizontal.field_1350)
        );
        method_18800(bounded.x(), bounded.y(), bounded.z());
        method_6100(applyClimb);
        return true;
    }

    /**
     * Only vertical speed is steered toward the float level. Horizontal components pass through
     * untouched apart from the shared bound.
     */
    private void applyMountedWaterFloat() {
        class_243 current = finiteMountedMotion(method_18798());
        double vertical = NightFuryFlightRules.acceleratedWaterComponent(
                current.field_1351, mountedWaterFloatTarget());
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                current.field_1352, vertical, current.field_1350);
        method_18800(bounded.x(), bounded.y(), bounded.z());
        method_6100(false);
    }

	@Override
	public boolean method_5787() {
		// During a departure hop only the server controls movement, and only for a player riding
		// this dragon who may control it; the mounted-flight check below is skipped.
		if (method_5841().method_12789(MOUNTED_DEPARTURE_HOP)) {
			return !method_37908().field_9236
					&& method_31483() instanceof class_1657 player
					&& player.method_5854() == this
					&& canOwnerControlRide(player);
		}
		if (!method_37908().field_9236 && isMountedFlightActive()) {
			class_1297 passenger = method_31483();
			return passenger instanceof class_1657 player
					&& player.method_5854() == this
					&& canOwnerControlRide(player);
		}
		return super.method_5787();
	}

	@Override
	public boolean tryStartMountedFlight(class_1657 player) {
		return tryStartMountedFlight(player, Double.NaN);
	}

	private boolean tryStartMountedFlight(class_1657 player, double groundedLaunchTargetY) {
		if (!DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())) return false;
		// While a hop is in progress, a repeated takeoff request only reports whether the rider is
		// authorized and does not start flight or a second hop.
		if (method_5841().method_12789(MOUNTED_DEPARTURE_HOP)) {
			return mountedTakeoffReadiness(player).authorized();
		}
		MountedTakeoffReadiness readiness = mountedTakeoffReadiness(player);
		// When an ordinary takeoff is not allowed, a short hop out of the blocking space is tried
		// instead.
		if (!readiness.ready()) return tryStartMountedDepartureHop(player);
		method_5841().method_12778(MOUNTED_SIT_LANDING, false);
		// A finite target height comes only from a finished hop, which always launches in hover; a
		// grounded dragon also launches in hover.
		boolean hover = Double.isFinite(groundedLaunchTargetY) || !readiness.airborne();
		double hoverY = hover ? clearMountedLaunchHeight() : method_23318();
		// Example: a hop started at y=64 passes a target of 71, so the hover height never exceeds
		// 71 even if more space is clear.
		if (Double.isFinite(groundedLaunchTargetY)) hoverY = Math.min(hoverY, groundedLaunchTargetY);
		// If the hover would rise less than 0.75 blocks, flight would start without room to climb,
		// so a hop is tried instead.
		if (hover && hoverY < method_23318() + 0.75D) {
			return tryStartMountedDepartureHop(player);
		}
		clearMountedWaterBankExit();
		setAiFlightActive(false);
		setMountedFlightActive(true);
		method_5841().method_12778(MOUNTED_LAUNCH_HOVER, hover);
		// The water flag is stored so mountedWaterExitProtected can keep protecting the launch
		// after the dragon leaves the water.
		method_5841().method_12778(MOUNTED_WATER_LAUNCH, hover && method_5816());
		method_5841().method_12778(MOUNTED_LAUNCH_HOVER_Y, (float) hoverY);
		if (hover) setFlightPresentation(FlightPresentation.HOVER);
		method_5841().method_12778(MOUNTED_TAKEOFF_TICKS, 8);
		method_5875(true);
		field_6017 = 0.0F;
		class_243 motion = finiteMountedMotion(method_18798());
		// Horizontal speed is cut to 35% at takeoff; a non-hover takeoff keeps the current
		// vertical speed if it is already above the profile's takeoff speed.
		method_18800(motion.field_1352 * 0.35D,
				hover
						? NightFuryLaunchHover.launchSpeed(mountedFlightProfile())
						: Math.max(mountedFlightProfile().takeoffVerticalSpeed(), motion.field_1351),
				motion.field_1350 * 0.35D);
		return true;
	}

	private boolean tryStartMountedDepartureHop(class_1657 player) {
		MountedTakeoffReadiness readiness = mountedTakeoffReadiness(player);
		// A hop starts only on a launch surface, out of water and not already flying, so it cannot
		// begin mid-air.
		if (!readiness.authorized() || readiness.alreadyFlying() || readiness.inWater()
				|| !readiness.launchSurface()) return false;
		if (readiness.verticalDepartureClear() && clearMountedLaunchHeight() >= method_23318() + 0.75D) {
			// There is already room to rise straight up, so an ordinary takeoff is used instead.
			return false;
		}
		double stanceRise = DragonStanceLift.rise(this);
		class_243 rise = stanceRise > 0.0D
				? new class_243(0.0D, stanceRise, 0.0D)
				: MountedLaunchEscape.exitOffset(method_5829(), player.method_36454(), this::mountedEscapeSpaceClear);
		if (rise == null) return false;
		mountedDepartureStanceLift = stanceRise > 0.0D;
		// Launch height for the flight that starts once the hop reaches its exit point.
		mountedDepartureLaunchTargetY = method_23318() + 7.0D;
		// The lift point is the stance rise, or 0.35 blocks when the exit offset is used, so the
		// body first clears the ground before moving toward the exit.
		mountedDepartureLift = method_19538().method_1031(0.0D, stanceRise > 0.0D ? stanceRise : 0.35D, 0.0D);
		mountedDepartureExit = method_19538().method_1019(rise);
		// The hop gives up after 60 ticks even if the exit is never reached.
		mountedDepartureTicks = 60;
		mountedRest.wake();
		method_24346(false);
		method_6179(false);
		method_5841().method_12778(MOUNTED_RESTING, false);
		method_5841().method_12778(MOUNTED_MOTION_ACTIVE, true);
		method_5841().method_12778(MOUNTED_DEPARTURE_HOP, true);
		method_5942().method_6340();
		method_5875(false);
		method_18799(class_243.field_1353);
		return true;
	}

	private boolean mountedEscapeSpaceClear(class_238 body) {
		// The body's block range must be loaded, contain no liquid and have no collisions with
		// this entity.
		return method_37908().method_22343(class_2338.method_49637(
				body.field_1323, body.field_1322, body.field_1321), class_2338.method_49637(
				body.field_1320, body.field_1325, body.field_1324))
				&& !method_37908().method_22345(body)
				&& method_37908().method_52569(this, body);
	}

	// Moves the grounded dragon in capped steps to the lift point, then to the exit
	// point, and starts mounted flight once the exit is reached.
	private void moveMountedDepartureHop() {
		if (!DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())
				|| !(method_31483() instanceof class_1657 player)
				|| !canOwnerControlRide(player) || !method_5805()
				|| mountedDepartureExit == null || mountedDepartureLift == null
				|| --mountedDepartureTicks <= 0) {
			clearMountedDepartureHop();
			return;
		}
		// The 0.005 tolerance stops small vertical errors from sending the dragon back to the lift
		// point after it has risen.
		class_243 target = method_23318() < mountedDepartureLift.field_1351 - 0.005D
				? mountedDepartureLift
				: mountedDepartureExit;
		class_243 delta = target.method_1020(method_19538());
		// Flight starts only at the exit point, never at the lift point; the target height is read
		// before clearing the hop resets it to NaN.
		if (delta.method_1027() < 0.0001D && target == mountedDepartureExit) {
			double launchTargetY = mountedDepartureLaunchTargetY;
			clearMountedDepartureHop();
			tryStartMountedFlight(player, launchTargetY);
			return;
		}
		// Each tick moves at most 0.28 blocks along the path.
		class_243 movement = delta.method_1033() <= 0.28D ? delta : delta.method_1029().method_1021(0.28D);
		boolean attemptedClear = mountedDepartureStanceLift
				? DragonStanceLift.clearStep(this, movement)
				: mountedEscapeSpaceClear(method_5829().method_1011(1.0E-6D).method_18804(movement));
		if (!attemptedClear) {
			clearMountedDepartureHop();
			return;
		}
		class_243 before = method_19538();
		method_5784(class_1313.field_6308, movement);
		// The velocity is set to the distance actually moved after collision, not the requested
		// step.
		class_243 actual = method_19538().method_1020(before);
		method_18799(actual);
		// Resetting this tick forces the next ground support check to run again after the dragon
		// has moved.
		substantialSupportCheckTick = Integer.MIN_VALUE;
		if (movement.method_37268() > 1.0E-6D) {
			float mountedDepartureYaw = (float) Math.toDegrees(Math.atan2(-movement.field_1352, movement.field_1350));
			// Yaw turns at most 6 degrees a tick toward the direction of movement.
			method_36456(class_3532.method_15388(method_36454(), mountedDepartureYaw, 6.0F));
			field_6283 = method_36454();
		}
		method_29242(true);
		// Stop the hop once the movement was blocked.
		if (actual.method_1025(movement) > 1.0E-6D) clearMountedDepartureHop();
	}

	private void clearMountedDepartureHop() {
		method_5841().method_12778(MOUNTED_DEPARTURE_HOP, false);
		mountedDepartureStanceLift = false;
		mountedDepartureLaunchTargetY = Double.NaN;
		mountedDepartureLift = null;
		mountedDepartureExit = null;
		mountedDepartureTicks = 0;
	}

	private double clearMountedLaunchHeight() {
		double desired = 7.0D;
		if (method_5816()) {
			class_2338 surface = method_24515();
			// The scan stops after 32 blocks or one below the world's top height.
			for (int i = 0; i < 32 && surface.method_10264() < method_37908().method_31600() - 1
					&& method_37908().method_8316(surface).method_15767(class_3486.field_15517); i++) {
				surface = surface.method_10084();
			}
			if (method_37908().method_8316(surface).method_15767(class_3486.field_15517)) {
				// No water surface found within the scanned column.
				return method_23318();
			}
			// In water the target rise is 7 blocks above the water surface, or 7 blocks total if
			// that is higher.
			desired = Math.max(desired, surface.method_10264() - method_23318() + 7.0D);
		}
		double clear = 0.0D;
		// The space above is probed in 0.25 block steps and stops at the first collision, so clear
		// is the last free height.
		for (double step = 0.25D; step <= desired; step += 0.25D) {
			if (!method_37908().method_52569(this, method_5829().method_989(0.0D, step, 0.0D))) break;
			clear = step;
		}
		// In water, launch only when the full requested rise is clear.
		if (method_5816() && clear + 0.25D < desired) return method_23318();
		return method_23318() + clear;
	}

	private boolean mountedWaterExitProtected() {
		if (!isMountedLaunchHoverActive() || !method_5841().method_12789(MOUNTED_WATER_LAUNCH)) {
			return false;
		}
		// The water launch stays protected while in water or until the dragon is within 5 blocks
		// of the hover height, which was set 7 blocks above the launch surface.
		return method_5816()
				|| method_23318() < method_5841().method_12789(MOUNTED_LAUNCH_HOVER_Y).floatValue()
						- 7.0D + 2.0D;
	}

	public boolean isMountedLaunchHoverActive() {
		return isMountedFlightActive() && method_5841().method_12789(MOUNTED_LAUNCH_HOVER);
	}

	public MountedTakeoffReadiness mountedTakeoffReadiness(@Nullable class_1657 player) {
		boolean playerPresent = player != null;
		MountedDepartureClearance departure = playerPresent
				? mountedDepartureClearance(player)
				: new MountedDepartureClearance(false, false);
		boolean substantialSupport = hasSubstantialGroundSupport();
		boolean launchSurface = NightFuryFlightRules.hasMountedLaunchSurface(method_24828(),
				field_36331, substantialSupport);
		boolean inWater = method_5816();
		boolean airborneLaunch = NightFuryFlightRules.isAirborneMountedLaunch(launchSurface, inWater);
		return new MountedTakeoffReadiness(
				!method_37908().field_9236,
				playerPresent,
				playerPresent && player.method_5854() == this,
				playerPresent && method_31483() == player,
				playerPresent && canOwnerControlRide(player)
						&& DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage()),
				playerPresent && player.method_5805(),
				method_5805(),
				!method_5771(),
				launchSurface,
				inWater,
				airborneLaunch,
				isMountedFlightActive(),
				method_5841().method_12789(MOUNTED_TAKEOFF_TICKS),
				departure.verticalClear(),
				departure.forwardClear());
	}

	private MountedDepartureClearance mountedDepartureClearance(class_1657 player) {
		class_238 footprint = method_5829();
		// Inset the footprint so terrain at the body's edges does not block the checks.
		double shrink = Math.min(footprint.method_17939(), footprint.method_17941()) * 0.20D;
		class_238 core = footprint.method_1009(-shrink, 0.0D, -shrink);
		// The vertical check starts 0.24 above the feet and extends 2.75 blocks upward.
		class_238 vertical = core.method_989(0.0D, 0.24D, 0.0D).method_1012(0.0D, 2.75D, 0.0D);
		boolean verticalClear = method_37908().method_52569(this, vertical);
		// Check the space ahead in the rider's facing direction.
		double yawRadians = player.method_36454() * 0.017453292F;
		class_243 forward = new class_243(
				-Math.sin(yawRadians), 0.0D, Math.cos(yawRadians)).method_1021(0.90D);
		class_238 horizontal = core.method_989(0.0D, 0.55D, 0.0D)
				.method_1012(forward.field_1352, 1.15D, forward.field_1350);
		boolean forwardClear = method_37908().method_52569(this, horizontal);
		return new MountedDepartureClearance(verticalClear, forwardClear);
	}

	private void tickMountedSitLanding() {
		clearMountedBoostInput();
		clearMountedRecoveryState();
		resetMountedBankTracking();
		method_5841().method_12778(MOUNTED_BANK_TARGET_DEGREES, 0.0F);
		method_5841().method_12778(MOUNTED_MOTION_ACTIVE, false);
		if (method_24828() || field_36331) {
			finishMountedSitLanding();
			return;
		}
		// Pick a new target when none is set or the current one is no longer a substantial site.
		if (sitLandingTarget == net.minecraft.class_243.field_1353
				|| !isSubstantialSitLandingSite(class_2338.method_49637(
				sitLandingTarget.field_1352, sitLandingTarget.field_1351, sitLandingTarget.field_1350))) {
			sitLandingTarget = findSitLandingTarget();
		}
		// With no landing target, the dragon keeps descending under forced grounding velocity
		// until touchdown.
		if (sitLandingTarget == null
				|| sitLandingTarget == net.minecraft.class_243.field_1353) {
			sitLandingTarget = net.minecraft.class_243.field_1353;
			forceSitGroundingDescent();
			return;
		}
		if (snapToSitLandingIfSafe(sitLandingTarget)
				|| driveControlledLanding(sitLandingTarget)) {
			finishMountedSitLanding();
		}
	}

	private void finishMountedSitLanding() {
		if (method_37908().field_9236) return;
		finishMountedTouchdown(true);
		clearSitLandingTransition();
	}

	private void finishMountedTouchdown(boolean allowLandingGrace) {
		if (method_37908().field_9236) return;
		class_243 touchdown = finiteMountedMotion(method_18798());
		// Without ground or water contact, nothing changes and the landing is tried again on a
		// later tick.
		if (!hasMountedTouchdownContact(touchdown)) return;
		captureMountedLandingFrame();
		recordTouchdown(true);
		// The four-tick landing animation plays only for a sit landing that allowed grace.
		boolean sitLanding = allowLandingGrace && sitLandingDescending;
		float targetYaw = MountedLandingAttitude.touchdownHeadingDegrees(
				mountedFlightPhysicsState, new FlightVector(touchdown.field_1352,
						touchdown.field_1351, touchdown.field_1350), method_36454());
		synchronizeMountedTouchdownYaw(targetYaw);
		// Flight is cleared and the landing animation ticks are set before the presentation is reset.
		setMountedFlightActive(false);
		method_5841().method_12778(MOUNTED_LANDING_ANIMATION_TICKS, sitLanding ? 4 : 0);
		setAiFlightActive(false);
		method_5875(false);
		method_6100(false);
		method_5728(false);
		field_6017 = 0.0F;
		setFlightPresentation(FlightPresentation.NONE);
		// A sit landing stops horizontal motion; any other touchdown keeps 32% of it.
		double damp = allowLandingGrace ? 0.0D : 0.32D;
		method_18800(touchdown.field_1352 * damp, 0.0D, touchdown.field_1350 * damp);
		// A ground landing settles into a neutral body pitch.
		method_36457(0.0F);
		field_6004 = 0.0F;
		useGroundFeedingNavigation();
		method_6179(false);
		// The dragon sits only when unridden; a ridden dragon rests instead, using the flag below.
		method_24346(!method_5782() && allowLandingGrace);
		// Rest only when ridden, sitting after landing and the mounted rest accepts it.
		method_5841().method_12778(MOUNTED_RESTING,
				method_5782() && allowLandingGrace && mountedRest.mount(hasSubstantialGroundSupport() && !method_5816()));
	}

	private void synchronizeMountedTouchdownYaw(float targetYaw) {
		// Every yaw field is set to one finite value so a non-finite heading never reaches the
		// body or head rotation.
		float stableYaw = Float.isFinite(targetYaw) ? targetYaw : 0.0F;
		method_36456(stableYaw);
		field_5982 = stableYaw;
		field_6283 = stableYaw;
		field_6220 = stableYaw;
		field_6241 = stableYaw;
		field_6259 = stableYaw;
	}

	private void forceSitGroundingDescent() {
		useLandingMovement();
		setAiFlightActive(false);
		method_5875(false);
		// Keep the flight presentation while descending without a landing target.
		setFlightPresentation(FlightPresentation.FLY);
		class_243 motion = finiteMountedMotion(method_18798());
		NightFuryFlightRules.WaterVelocity descent = NightFuryFlightRules.forcedSitDescentVelocity(
				motion.field_1352, motion.field_1351, motion.field_1350);
		method_18800(descent.x(), descent.y(), descent.z());
		method_36457(class_3532.method_16439(0.2F, method_36455(), 0.0F));
	}

	private double mountedGroundClearance() {
		return DragonLandingContact.mountedApproachClearance(this);
	}

	/**
	 * Touchdown needs ground support or contact with water while not rising.
	 */
	private boolean hasMountedTouchdownContact(class_243 motion) {
		boolean terrainSupport = method_24828() || field_36331;
		boolean breathableWaterContact = method_5816() && motion.field_1351 <= 0.0D;
		return terrainSupport || breathableWaterContact;
	}

	private static class_243 finiteMountedMotion(class_243 motion) {
		// A null or non-finite motion becomes zero rather than propagating NaN or infinity into
		// the velocity.
		if (motion == null || !Double.isFinite(motion.field_1352) || !Double.isFinite(motion.field_1351)
				|| !Double.isFinite(motion.field_1350)) {
			return class_243.field_1353;
		}
		double maxComponent = MAXIMUM_MOUNTED_MOTION_SPEED;
		// 11.56 is 3.4 squared, so a vector within this speed is returned unchanged without the
		// per-component clamp.
		double maxSpeedSquared = 11.559999999999999D;
		double speedSquared = motion.method_1027();
		if (Double.isFinite(speedSquared) && speedSquared <= maxSpeedSquared) return motion;
		// Clamp each component, then scale the vector down to the speed cap.
		double x = Math.clamp(motion.field_1352, -maxComponent, maxComponent);
		double y = Math.clamp(motion.field_1351, -maxComponent, maxComponent);
		double z = Math.clamp(motion.field_1350, -maxComponent, maxComponent);
		double length = Math.sqrt(x * x + y * y + z * z);
		// After clamping each component to 3.4 the length can reach about 5.9 (3.4 times the
		// square root of 3), so only a vector longer than 3.4 is scaled; a near-zero length is
		// returned as is to avoid dividing by it.
		if (length <= maxComponent || length < 1.0E-9D) return new class_243(x, y, z);
		double scale = maxComponent / length;
		return new class_243(x * scale, y * scale, z * scale);
	}

	private static class_243 boundedRiderDismountMotion(class_243 motion) {
		class_243 stable = finiteMountedMotion(motion);
		// Keep part of the horizontal motion, capped, and limit the vertical motion.
		double horizontalX = stable.field_1352 * 0.65D;
		double horizontalZ = stable.field_1350 * 0.65D;
		double horizontalSpeed = Math.hypot(horizontalX, horizontalZ);
		// Example: a stable motion of (1.0, y, 0) keeps 0.65 horizontally, which exceeds 0.58 and
		// is scaled by about 0.89 down to 0.58.
		double horizontalScale = horizontalSpeed > 0.58D ? 0.58D / horizontalSpeed : 1.0D;
		return new class_243(horizontalX * horizontalScale,
				Math.clamp(stable.field_1351, -0.08D, 0.08D),
				horizontalZ * horizontalScale);
	}

  private void setFlightPresentation(FlightPresentation pPresentation) {
    field_6011.method_12778(DIVING, (pPresentation == FlightPresentation.DIVE));
    field_6011.method_12778(GLIDING, (pPresentation == FlightPresentation.GLIDE || pPresentation == FlightPresentation.RECOVERY_GLIDE));
    field_6011.method_12778(HOVERING, (pPresentation == FlightPresentation.HOVER));
    // Any presentation other than a forward one resets the forward counter. The next forward
    // flight then starts its glide cycle from tick 0.
    if (pPresentation != FlightPresentation.FLY && pPresentation != FlightPresentation.GLIDE && pPresentation != FlightPresentation.RECOVERY_GLIDE) this.forwardFlightAnimationTicks = 0;
  }

  private FlightPresentation forwardFlightPresentation(boolean pHasForwardIntent, class_243 pMotion) {
    boolean safeToGlide = (NightFuryFlightAnimationRules.canSustainGlide(pMotion.method_1033(), pMotion.field_1351, class_3532.method_15393(method_36454() - this.field_5982), field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES).floatValue()) && NightFuryFlightRules.canUseForwardGlide(pHasForwardIntent, pMotion.method_37268(), pMotion.field_1351));
    // An unsafe glide also restarts the cycle. Forward flight shows plain flying until gliding is
    // sustainable again.
    if (!safeToGlide) { this.forwardFlightAnimationTicks = 0; return FlightPresentation.FLY; }
    int tick = this.forwardFlightAnimationTicks;
    // The counter wraps at 240, so tick 239 is followed by 0. The glide window is tested on the
    // value before the increment, so the cycle runs through ticks 0 to 239.
    this.forwardFlightAnimationTicks = (tick + 1 >= 240) ? 0 : (tick + 1);
    return NightFuryFlightRules.isForwardGlideWindow(tick) ? FlightPresentation.GLIDE : FlightPresentation.FLY;
  }

  protected final boolean isFlightPresentationActive() {
    if (!isMountedFlightActive() && !isAiFlightActive()) {
      // A controlled ground step hides the airborne presentation only when neither mounted flight
      // nor AI flight is active.
      if (field_6011.method_12789(GROUND_STEP_ACTIVE).booleanValue() && isControlledGroundStep()) return false;
    }
    // Ground or step contact counts as landed only within 0.08 of presentation clearance.
    return DragonSpeciesFlightAnimationRules.usesAirborneLocomotion(
            isMountedFlightActive(), method_5782(), isAiFlightActive(),
            (method_24828() && com.vallerel.common.entity.dragon.DragonLandingContact.presentationClearance(this) <= 0.08D),
            (this.field_36331 && com.vallerel.common.entity.dragon.DragonLandingContact.presentationClearance(this) <= 0.08D),
            hasSubstantialGroundSupport(), method_5816());
  }

  public final boolean isAirbornePresentationActive() { return isFlightPresentationActive(); }

  public final boolean isAutonomousBankPresentationActive() { return (!method_5782() && isAiFlightActive() && isAirbornePresentationActive()); }

  public boolean isDivePresentationActive() {
    if (!isFlightPresentationActive() || !field_6011.method_12789(DIVING).booleanValue()) return false;
    // Mounted dives are judged from bounded telemetry rather than from the raw velocity.
    if (isMountedFlightActive()) { DragonFlightTelemetry telemetry = boundedMountedFlightTelemetry(); return com.vallerel.common.entity.dragon.DragonDiveRules.isFastDescent(telemetry.speed(), telemetry.verticalSpeed(), true); }
    class_243 motion = method_18798();
    return DragonDiveRules.isFastDescent(motion.method_1033(), motion.field_1351, true);
  }

  public boolean isHoverPresentationActive() { return (isFlightPresentationActive() && field_6011.method_12789(HOVERING).booleanValue()); }

  @Override
  public boolean isMountedHoverActive() { return (isMountedFlightActive() && field_6011.method_12789(HOVERING).booleanValue()); }

  public float getMountedBankDegrees(float pPartialTick) {
    // Reduced motion and mounted hover both show no bank at all.
    if (DragonConfigValues.reducedMotion() || isMountedHoverActive()) return 0.0F;
    float bank = class_3532.method_16439(class_3532.method_15363(pPartialTick, 0.0F, 1.0F), this.mountedBankDegreesO, this.mountedBankDegrees);
    // The visual strength is a percentage. A bank of 30 degrees at 50 percent renders as 15
    // degrees.
    return bank * DragonConfigValues.bankVisualStrengthPercent() / 100.0F;
  }

  public float getFlightPresentationPitchDegrees(float pPartialTick) {
    float physicalPitch = getPhysicalFlightPitchDegrees(pPartialTick);
    // An unmounted dragon that is descending uses a landing pitch based on its presentation
    // clearance. It otherwise uses the physical pitch.
    if (!isMountedFlightActive()) return (!method_5782() && method_18798().field_1351 < 0.0D) ? com.vallerel.common.entity.dragon.DragonLandingContact.landingPitch(physicalPitch, com.vallerel.common.entity.dragon.DragonLandingContact.presentationClearance(this)) : physicalPitch;
    return NightFuryFlightRules.mountedVisualPitchDegrees(physicalPitch, getMountedDiveEnergy(), getMountedWingOpenness(pPartialTick), getMountedFlightState(), isMountedBoostActive(), DragonConfigValues.flightPitchVisualStrengthPercent(), DragonConfigValues.reducedMotion());
  }

  private float getPhysicalFlightPitchDegrees(float pPartialTick) {
    return class_3532.method_16439(class_3532.method_15363(pPartialTick, 0.0F, 1.0F), this.field_6004, method_36455());
  }

  private void updateMountedBank(float pTurnRateDegrees, boolean pCanBank) {
    // The bank target is computed only on the server and reaches clients through the synced value.
    if (method_37908().field_9236) return;
    float bankTarget = 0.0F;
    // A non-finite turn rate, or a state where banking is not allowed, clears the smoothed
    // tracking and sends a zero bank target.
    if (pCanBank && Float.isFinite(pTurnRateDegrees)) {
      this.mountedBankTurnRateDegrees = NightFuryFlightRules.smoothedMountedTurnRateDegrees(this.mountedBankTurnRateDegrees, pTurnRateDegrees);
      this.mountedBankTurnActive = NightFuryFlightRules.shouldUseMountedBank(this.mountedBankTurnRateDegrees, this.mountedBankTurnActive);
      bankTarget = NightFuryFlightRules.mountedBankTargetDegrees(this.mountedBankTurnRateDegrees, this.mountedBankTurnActive);
    } else {
      resetMountedBankTracking();
    }
    field_6011.method_12778(MOUNTED_BANK_TARGET_DEGREES, bankTarget);
  }

  private void resetMountedBankTracking() {
    this.mountedBankTurnRateDegrees = 0.0F;
    this.mountedBankTurnActive = false;
  }

  protected void method_5623(double pY, boolean pOnGround, class_2680 pState, class_2338 pPosition) {}

  @Override
  public float method_49476() {
    boolean waterExitActive = (method_5816() || this.waterEscapeGoalOwnsMovement || this.mountedWaterBankTarget != null);
    // The step height changes while in water, while the water-escape goal owns movement, or while
    // a mounted water bank target exists.
    return NightFuryFlightRules.waterExitStepHeight(super.method_49476(), waterExitActive);
  }

  @Override
  public boolean method_5810() { return (DragonBodyCombat.isCrowdPushable(getDragonLifeStage()) && super.method_5810()); }

  @Override
  public void method_5784(class_1313 pType, class_243 pMovement) { super.method_5784(pType, DragonGroundPeerMotion.resolve(this, pType, pMovement)); }

  @Override
  public void method_6091(class_243 pTravelVector) {
    // A departure hop overrides all other travel handling. The client does nothing here and the
    // server moves the hop.
    if (field_6011.method_12789(MOUNTED_DEPARTURE_HOP).booleanValue()) {
      if (!method_37908().field_9236) moveMountedDepartureHop();
      return;
    }
    if (method_5782() && isMountedFlightActive()) {
      class_243 flightMotion = finiteMountedMotion(method_18798());
      MountedFlightCollisionMover.Result movement = MountedFlightCollisionMover.move(this, flightMotion);
      // Resetting to the Integer.MIN_VALUE sentinel discards the last support check after the body
      // has moved.
      this.substantialSupportCheckTick = Integer.MIN_VALUE;
      class_243 resolvedMotion = finiteMountedMotion(movement.resolvedVelocity());
      // This applies while the launch hover is active and the upward motion was cut by more than
      // 1.0E-5 with the flag set. The current height then becomes the hover height and the takeoff
      // countdown ends, so the hover stops aiming above the obstruction.
      if (isMountedLaunchHoverActive() && flightMotion.field_1351 > 0.0D && resolvedMotion.field_1351 < flightMotion.field_1351 - 1.0E-5D && this.field_5992) {
        field_6011.method_12778(MOUNTED_LAUNCH_HOVER_Y, (float)method_23318());
        field_6011.method_12778(MOUNTED_TAKEOFF_TICKS, Integer.valueOf(0));
      }
      method_18799(resolvedMotion);
      this.mountedFlightPhysicsState = this.mountedFlightPhysicsState.withVelocity(resolvedMotion.field_1352, resolvedMotion.field_1351, resolvedMotion.field_1350);
      this.mountedFlightTelemetry = this.mountedFlightTelemetry.reconciledTo(this.mountedFlightPhysicsState);
      if (!method_37908().field_9236 && !hasNightFuryRider()) MountedDragonFlightServerService.broadcastSnapshot(this, this.mountedFlightPhysicsState);
      captureMountedLandingFrame();
      // Touchdown is decided only on the server and only after the takeoff ticks reach zero.
      // Without that wait, the ground contact at launch would end the flight at once.
      if (!method_37908().field_9236 && field_6011.method_12789(MOUNTED_TAKEOFF_TICKS).intValue() <= 0 && hasMountedTouchdownContact(resolvedMotion)) finishMountedTouchdown(false);
      method_29242(true);
      return;
    }
    boolean autonomousFlight = (!method_5782() && isAiFlightActive());
    class_243 attemptedMotion = method_18798();
    // Before moving, an autonomous flier outside fluids that is not rising and touches ground
    // without center support is treated as caught on a rim. The travel input is zeroed so the
    // normal move does not push it further over the edge.
    if (!method_37908().field_9236 && autonomousFlight && !method_5816() && !method_5771() && attemptedMotion.field_1351 <= 0.0D && (method_24828() || this.field_36331) && !this.autonomousNavigation.contactDepartureOwnsCurrentMotion() && !physicalGroundSupport().centerSupported()) {
      recoverAutonomousRimContact();
      pTravelVector = class_243.field_1353;
    }
    // A grounded, unmounted, non-flying dragon that is nearly still on a partly supported spot
    // gets nudged off the rim. This happens only if it has no directed ground motion this tick.
    if (!method_37908().field_9236 && !method_5782() && !autonomousFlight && method_24828() && attemptedMotion.method_37268() < 0.025D && !method_5816() && !method_5771() && !physicalGroundSupport().centerSupported() && !DragonGroundSupport.hasDirectedGroundMotion(pTravelVector.method_37268(), (method_5942() instanceof DragonGroundNavigation && !method_5942().method_6357()), this.autonomousNavigation.hasIntegratedMotionThisTick())) {
      // A dragon engaged in taming stays put while its spot is supported and clear.
      if ((this.pendingFeedPlayer != null || this.pendingInvitationPlayer != null || this.pendingBondPlayer != null || (this.currentTamer != null && this.naturalTaming.interested())) && NaturalTamingTerrain.supportedAndClear(this, method_19538())) {}
      else { settlePartialGroundSupport(); }
    }
    super.method_6091(pTravelVector);
    // Same sentinel reset after the normal move, so the touchdown checks below do not reuse a
    // result from before the move.
    this.substantialSupportCheckTick = Integer.MIN_VALUE;
    // After the move, a supported center ends autonomous flight with a touchdown. A rim contact
    // starts recovery unless a contact departure owns the motion.
    if (!method_37908().field_9236 && autonomousFlight && !method_5816() && !method_5771() && this.field_36331 && attemptedMotion.field_1351 <= 0.0D) {
      if (physicalGroundSupport().centerSupported()) finishAutonomousTouchdown();
      else if (!this.autonomousNavigation.contactDepartureOwnsCurrentMotion()) recoverAutonomousRimContact();
    }
  }

  /**
   * Every flight lease is cleared and only the managed-landing lease is taken, so other AI flight
   * owners lose control during recovery.
   */
  private void recoverAutonomousRimContact() {
    this.autonomousRimRecoveryActive = true;
    this.frameworkAiFlightActive = false;
    this.aiFlightLeases.clear();
    acquireAiFlightLease(AiFlightLease.MANAGED_LANDING);
    this.managedLandingRequested = true;
    this.autonomousFlightMotionTick = this.field_6012;
    method_5942().method_6340();
    method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
    clearMovementControlInputs();
    method_5875(false);
    setFlightPresentation(FlightPresentation.RECOVERY_GLIDE);
    // Current and previous pitch are both zeroed so the interpolated pitch does not swing on the
    // next frame.
    method_36457(0.0F);
    this.field_6004 = 0.0F;
    // A nearby lower floor is not required here, because the dragon must leave the rim even
    // without a landing spot in range.
    settlePartialGroundSupport(false);
  }

  private boolean hasNearbyRimRecoveryLanding() {
    DragonGroundSupport.Snapshot support = physicalGroundSupport();
    class_243 direction = new class_243(support.descentX(), 0.0D, support.descentZ());
    // When the support descent is below 1.0E-8 squared length, the horizontal velocity gives the
    // direction instead.
    if (direction.method_37268() < 1.0E-8D) { class_243 motion = method_18798(); direction = new class_243(motion.field_1352, 0.0D, motion.field_1350); }
    return (com.vallerel.common.entity.dragon.DragonLandingContact.nearbyLowerFloor(this, direction.field_1352, direction.field_1350, 2.5D) != null);
  }

  private void settlePartialGroundSupport() { settlePartialGroundSupport(true); }

  private void settlePartialGroundSupport(boolean pRequireNearbyFloor) {
    DragonGroundSupport.Snapshot support = physicalGroundSupport();
    // Resampling happens only when the cached snapshot has no descent direction. If the grid also
    // yields none, there is no side to step toward, so nothing moves.
    if (support.descentX() == 0.0D && support.descentZ() == 0.0D) {
      // Sample a 5x5 grid under the body to find the unsupported side.
      boolean[] rim = new boolean[25];
      // Subtracting 0.001 keeps the outer samples just inside the body edge rather than exactly on
      // it.
      double half = method_17681() * 0.5D - 0.001D;
      // The grid offsets are (ix - 2) * half / 2, which span -half to +half in quarter steps. For
      // a width of 4.0, half is 1.999 and the offsets are -1.999, -0.9995, 0, 0.9995 and 1.999.
      // Each cell is stored at index ix * 5 + iz.
      for (int ix = 0; ix < 5; ix++) for (int iz = 0; iz < 5; iz++) rim[ix * 5 + iz] = hasDrySupportAt(method_23317() + (ix - 2) * half / 2.0D, method_5829().field_1322, method_23321() + (iz - 2) * half / 2.0D);
      support = DragonGroundSupport.measure(rim);
      if (support.descentX() == 0.0D && support.descentZ() == 0.0D) return;
    }
    // There are three fallbacks and the first non-null step wins. The first is a small step at
    // 0.12 of the descent vector. The second is an outer-overlap step that must also release the
    // overlap. The last is an outer-overlap step that must cross a plateau.
    class_243 step = DragonGroundCollision.rimRecoveryStep(new class_243(support.descentX() * 0.12D, 0.0D, support.descentZ() * 0.12D), candidate -> canTakeRimRecoveryStep(candidate, pRequireNearbyFloor));
    if (step == null) step = DragonGroundCollision.outerOverlapRecoveryStep(new class_243(support.descentX(), 0.0D, support.descentZ()), candidate -> (DragonGroundCollision.canReleaseOuterOverlap(this, candidate) && canTakeRimRecoveryStep(candidate, pRequireNearbyFloor)));
    if (step == null) step = DragonGroundCollision.outerOverlapRecoveryStep(new class_243(support.descentX(), 0.0D, support.descentZ()), candidate -> canTakeRimRecoveryStep(candidate, pRequireNearbyFloor, true));
    if (step == null) return;
    method_5875(false);
    // The vertical velocity is at most -0.08. A faster existing fall is kept, and a rising or
    // resting body is pulled down as it steps off.
    method_18800(step.field_1352, Math.min(-0.08D, method_18798().field_1351), step.field_1350);
  }

  private boolean canTakeRimRecoveryStep(class_243 step, boolean requireNearbyFloor) { return canTakeRimRecoveryStep(step, requireNearbyFloor, false); }

  private boolean canTakeRimRecoveryStep(class_243 step, boolean requireNearbyFloor, boolean requirePlateauExit) {
    class_243 direction = step.method_1029();
    // When a nearby floor is required, a lower floor must lie within 2.5 blocks along the step
    // direction.
    if (requireNearbyFloor && com.vallerel.common.entity.dragon.DragonLandingContact.nearbyLowerFloor(this, direction.field_1352, direction.field_1350, 2.5D) == null) return false;
    class_238 swept = method_5829().method_18804(step);
    // Both world checks on the box swept by the step must pass before any collision rule is
    // considered.
    if (!method_37908().method_22343(class_2338.method_49637(swept.field_1323, swept.field_1322, swept.field_1321), class_2338.method_49637(swept.field_1320, swept.field_1325, swept.field_1324)) || method_37908().method_22345(swept)) return false;
    // The plateau mode uses only the plateau traversal test. Otherwise the swept box must be free
    // of collisions, or the step must release an outer overlap.
    return requirePlateauExit ? DragonGroundCollision.canTraverseOuterOverlapPlateau(this, step) : (method_37908().method_8587(this, swept) || DragonGroundCollision.canReleaseOuterOverlap(this, step));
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

    private void tryStartAutonomousCombatRoll(class_243 pTurnTarget) {
        // A roll starts only while airborne under the species aerial-combat lease, with enough
        // forward speed, and with no roll active or cooling down.
        if (autonomousRollCooldown > 0 || autonomousRollDuration > 0 || method_5782() || method_5816() || method_5771() || hasSubstantialGroundSupport() || !hasAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT) || !NightFuryCombatRoll.hasSufficientForwardSpeed(method_18798().method_37267())) {
            return;
        }
        class_243 velocity = method_18798();
        class_243 toward = pTurnTarget.method_1020(method_19538());
        // Horizontal cross product of velocity and the direction to the target; its sign gives the
        // turn side, and a near-zero value means no turn, so no roll.
        double groundTurn = velocity.field_1352 * toward.field_1350 - velocity.field_1350 * toward.field_1352;
        // Targets closer than about 4.9 blocks, since 24 is a squared length, are too near to
        // justify a roll.
        if (toward.method_37267() < 24.0 || Math.abs(groundTurn) < 1.0E-4) return;
        int direction = NightFuryCombatRoll.directionToward(groundTurn);
        class_243 ahead = velocity.method_1029().method_1021(12.0);
        // The corridor is the bounding box swept 12 blocks ahead along the current heading and
        // inflated by 1.6 on every side; it must be loaded, free of collisions and reachable
        // before the roll commits.
        class_238 corridor = method_5829().method_18804(ahead).method_1014(1.6);
        if (!method_37908().method_22343(class_2338.method_49637(corridor.field_1323, corridor.field_1322, corridor.field_1321), class_2338.method_49637(corridor.field_1320, corridor.field_1325, corridor.field_1324)) || !method_37908().method_52569(this, corridor) || !autonomousNavigation.hasClearPassage(method_19538().method_1019(ahead))) return;
        autonomousRollDuration = NightFuryCombatRoll.duration(mountedFlightProfile());
        autonomousRollElapsed = 0;
        autonomousRollHeading = method_36454();
        autonomousRollDirection = direction;
        // 180 ticks of cooldown keep rolls apart even when each one finishes early.
        autonomousRollCooldown = 180;
        dragonAwareness().decisions().choose("combat/roll", "clear turning corridor", method_37908().method_8510());
    }

    private class_243 applyAutonomousCombatRoll(class_243 pVelocity) {
        // Velocity can be adjusted more than once per tick; a second call reuses the step prepared
        // earlier this tick instead of advancing the roll again, so the displacement is never
        // applied twice for one elapsed step.
        if (autonomousRollMotionTick == field_6012) return pVelocity.method_1019(autonomousRollPreparedStep);
        autonomousRollMotionTick = field_6012;
        autonomousRollPreparedStep = class_243.field_1353;
        // Losing the combat lease, being ridden, in water or lava, on solid support, or too slow
        // for the roll cancels a roll already in progress.
        if (!hasAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT) || method_5782() || method_5816() || method_5771() || hasSubstantialGroundSupport() || !NightFuryCombatRoll.hasSufficientForwardSpeed(pVelocity.method_37267())) autonomousRollDuration = 0;
        if (autonomousRollDuration <= 0) {
            // With no roll running, a nonzero synced angle is eased back toward zero by at most
            // one roll-rate step per tick.
            if (field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES) == 0.0F) return pVelocity;
            float level = class_3532.method_15388(field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES), 0.0F, (float) Math.toDegrees(mountedFlightProfile().rollRateRadians()));
            field_6011.method_12778(AUTONOMOUS_ROLL_DEGREES, class_3532.method_15393(level));
            return pVelocity;
        }
        // The per-tick displacement is the difference between the eased offsets after and before
        // this step, so the summed steps equal the full roll offset at progress 1.
        float before = DragonBarrelRollRules.easedProgress(autonomousRollElapsed, autonomousRollDuration);
        float after = DragonBarrelRollRules.easedProgress(++autonomousRollElapsed, autonomousRollDuration);
        FlightVector step = NightFuryCombatRoll.offset(autonomousRollHeading, autonomousRollDirection, after).subtract(NightFuryCombatRoll.offset(autonomousRollHeading, autonomousRollDirection, before));
        class_243 extra = new class_243(step.x(), step.y(), step.z());
        class_243 next = pVelocity.method_1019(extra);
        // If the rolled velocity would lead into blocked space, the roll is aborted and the plain
        // velocity is kept for this tick.
        if (!autonomousNavigation.hasClearPassage(method_19538().method_1019(next))) {
            autonomousRollDuration = 0;
            return pVelocity;
        }
        autonomousRollPreparedStep = extra;
        field_6011.method_12778(AUTONOMOUS_ROLL_DEGREES, NightFuryCombatRoll.rotationDegrees(autonomousRollDirection, after));
        // Ending the roll here leaves the synced angle at its final value; later ticks ease it
        // back to zero through the no-roll branch.
        if (autonomousRollElapsed >= autonomousRollDuration) autonomousRollDuration = 0;
        return next;
    }

    public float autonomousCombatRollDegrees(float pPartialTick) {
        // The partial tick is clamped so render interpolation never overshoots between the
        // previous and synced angle.
        return class_3532.method_17821(class_3532.method_15363(pPartialTick, 0.0F, 1.0F), autonomousRollDegreesO, field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES));
    }

    /**
     * Run after motion each tick: on the ground, ridden, in fluid or dead, the roll and its synced
     * angle reset at once; otherwise a tick that did not pass through the roll motion step cancels
     * the roll and eases the angle down.
     */
    private void updateAutonomousRollLifecycle() {
        if (method_5782() || method_24828() || method_5816() || method_5771() || !method_5805()) {
            autonomousRollDuration = 0;
            autonomousRollDisplacement = class_243.field_1353;
            field_6011.method_12778(AUTONOMOUS_ROLL_DEGREES, 0.0F);
            return;
        }
        if (!hasAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT) || autonomousRollMotionTick != field_6012) {
            autonomousRollDuration = 0;
            float angle = field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES);
            if (autonomousRollMotionTick != field_6012 && Math.abs(angle) > 0.001F) {
                field_6011.method_12778(AUTONOMOUS_ROLL_DEGREES, class_3532.method_15393(class_3532.method_15388(angle, 0.0F, (float) Math.toDegrees(mountedFlightProfile().rollRateRadians()))));
            }
        }
    }

    @Nullable
    private class_243 findAutonomousRecoveryPoint(int pAttempt) { return findAutonomousRecoveryPoint(pAttempt, true); }

    @Nullable private class_243 findAutonomousRecoveryPoint(int pAttempt, boolean pClimb) {
        // Each attempt turns the search heading by another 60 degrees, so six attempts cover a
        // full circle.
        double yaw = Math.toRadians(method_36454() + pAttempt % 6 * 60.0);
        // The climb grows with the attempt number and is capped: attempt 0 rises 4 blocks, attempt
        // 4 and later rise 12.
        double rise = pClimb ? 4.0 + Math.min(8.0, pAttempt * 2.0) : 0.0;
        class_243 forward = new class_243(-Math.sin(yaw) * 16.0, rise, Math.cos(yaw) * 16.0);
        // Candidates are straight ahead, 60 degrees to one side, and then either straight up 4
        // blocks above the climb or 60 degrees to the other side when not climbing.
        for (class_243 offset : new class_243[] { forward, forward.method_1024((float) Math.toRadians(60.0)), pClimb ? new class_243(0.0, rise + 4.0, 0.0) : forward.method_1024((float) Math.toRadians(-60.0)) }) {
            class_243 point = method_19538().method_1019(offset);
            // A point whose top would reach the world height limit is rejected even if the passage
            // is clear.
            if (point.field_1351 + method_17682() < method_37908().method_31600() && autonomousNavigation.hasClearPassage(point)) return point;
        }
        return null;
    }

    /** True for a tamed, following dragon without a target once route recovery has failed three times. */
    private boolean consumeFlightRecoveryHandoffRequest() {
        return method_6181() && getCommand() == DragonCommand.FOLLOW && !method_5782() && method_5968() == null && !autonomousNavigation.isPlanningRoute() && autonomousNavigation.snapshot().recoveryAttempts() >= 3;
    }

    private void setAiFlightActive(boolean pActive) {
        // Framework flight stays off for 4 ticks after an autonomous touchdown so the dragon does
        // not take off again immediately.
        frameworkAiFlightActive = pActive && (autonomousTouchdownTick == Integer.MIN_VALUE || field_6012 - autonomousTouchdownTick >= 4);
        syncAiFlightLeaseState();
    }

    /** Framework flight is only switched on while no lease is held; leases keep the flight state themselves. */
    private void sustainAiFlightActivity() {
        if (aiFlightLeases.isEmpty()) {
            setAiFlightActive(true);
        } else {
            syncAiFlightLeaseState();
        }
    }

    /**
     * Single place where the flight flag, its synced copy and the presentation follow the leases;
     * losing the ability to fly autonomously drops every lease and the no-gravity flag together.
     */
    private void syncAiFlightLeaseState() {
        boolean active = frameworkAiFlightActive || !aiFlightLeases.isEmpty();
        if (active && !canUseAutonomousFlight()) {
            frameworkAiFlightActive = false;
            aiFlightLeases.clear();
            active = false;
            method_5875(false);
        }
        boolean wasActive = field_6011.method_12789(AI_FLIGHT_ACTIVE);
        field_6011.method_12778(AI_FLIGHT_ACTIVE, active);
        if (active) {
            // The forward-flight animation counter restarts only on a real off-to-on transition
            // that is not mounted flight.
            if (!wasActive && !isMountedFlightActive()) {
                forwardFlightAnimationTicks = 0;
            }
            setFlightPresentation(FlightPresentation.FLY);
        } else {
            if (!isMountedFlightActive()) setFlightPresentation(FlightPresentation.NONE);
            // Leaving flight clears the takeoff clearance so the next takeoff computes a new one.
            aiTakeoffClearanceY = Double.NaN;
        }
    }

    protected final boolean acquireAiFlightLease(AiFlightLease pLease) {
        // During rim recovery only the managed-landing lease can be taken, so combat and retreat
        // cannot take back control mid-recovery.
        if (autonomousRimRecoveryActive && pLease != AiFlightLease.MANAGED_LANDING) return false;
        // The same 4-tick post-touchdown hold as framework flight applies to leases.
        if (pLease == null || !canUseAutonomousFlight() || (autonomousTouchdownTick != Integer.MIN_VALUE && field_6012 - autonomousTouchdownTick < 4)) {
            return false;
        }
        aiFlightLeases.add(pLease);
        syncAiFlightLeaseState();
        // The result reflects the synced state, which can be false if the sync step just revoked
        // every lease.
        return isAiFlightActive();
    }

    protected final boolean retainAiFlightLease(AiFlightLease pLease) {
        if (!aiFlightLeases.contains(pLease) && !acquireAiFlightLease(pLease)) return false;
        if (!canUseAutonomousFlight()) {
            releaseAiFlightLease(pLease);
            return false;
        }
        // While a departure is in progress, gravity stays on and navigation is left to the
        // departure.
        if (autonomousNavigation.departureInProgress()) {
            method_5875(false);
            return true;
        }
        if (field_6189 != flightNavigation || field_6207 != flightMoveControl) {
            restoreFlightNavigation();
        }
        method_5875(true);
        // Fall distance is reset every held tick so a long flight never turns into fall damage on
        // landing.
        field_6017 = 0.0F;
        setFlightPresentation(FlightPresentation.FLY);
        return true;
    }

    protected final boolean hasAiFlightLease(AiFlightLease pLease) { return pLease != null && aiFlightLeases.contains(pLease); }

    protected final void releaseAiFlightLease(AiFlightLease pLease) {
        if (pLease == null) return;
        aiFlightLeases.remove(pLease);
        syncAiFlightLeaseState();
        if (!isAiFlightActive() && !isMountedFlightActive()) method_5875(false);
    }

    /** Acquires the lease, switches to flight navigation and starts the takeoff. */
    protected final boolean beginAutonomousAerialCombat(AiFlightLease pLease) {
        if (!acquireAiFlightLease(pLease)) return false;
        autonomousTakeoffProgress.reset();
        managedLandingRequested = false;
        // Starting combat cancels any pending managed landing so the two leases do not compete.
        releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
        endGroundEncounterPresentation();
        restoreFlightNavigation();
        method_5942().method_6340();
        field_6011.method_12778(AERIAL_ATTACKING, true);
        beginTakeoff();
        // Retaining right away applies flight navigation and no-gravity in the same tick, and
        // reports false if flight was revoked meanwhile.
        return retainAiFlightLease(pLease);
    }

    /** Climbs straight up above the known target position, at least to the takeoff clearance. */
    protected final boolean steerAutonomousAerialTakeoff(AiFlightLease pLease, @Nullable class_1309 pTarget, double pSpeedModifier) {
        if (pTarget == null) return false;
        class_243 knownTarget = DragonCombatKnowledge.positionOrHold(this, pTarget).method_1031(0.0, 1.0, 0.0);
        double clearanceY = Double.isFinite(aiTakeoffClearanceY) ? aiTakeoffClearanceY : method_23318() + 12.0;
        // The climb target is the higher of the clearance, which defaults to 12 blocks above the
        // current Y, and 3.5 blocks above the target's head, capped 2 blocks below the world
        // height limit.
        double destinationY = Math.min(method_37908().method_31600() - 2.0, Math.max(clearanceY, knownTarget.field_1351 + 3.5));
        return steerAutonomousAerialTakeoffTo(pLease, pTarget, new class_243(method_23317(), destinationY, method_23321()), knownTarget, pSpeedModifier, 70.0F, 55.0F);
    }

    /** Returns true while airborne with takeoff clearance; a stalled takeoff hands over to aerial recovery. */
    protected final boolean steerAutonomousAerialTakeoffTo(
            AiFlightLease pLease, @Nullable class_1309 pTarget, class_243 pDestination, class_243 pLookAt,
            double pSpeedModifier, float pYawSpeed, float pPitchSpeed) {
        // Non-finite points, speeds or turn rates, or a failed lease, stop steering before any
        // state changes.
        if (pTarget == null || !isFiniteAutonomousFlightPoint(pDestination) || !isFiniteAutonomousFlightPoint(pLookAt)
                || !Double.isFinite(pSpeedModifier) || pSpeedModifier <= 0.0
                || !Float.isFinite(pYawSpeed) || !Float.isFinite(pPitchSpeed)
                || !retainAiFlightLease(pLease)) { return false; }
        beginTakeoff();
        if (!autonomousNavigation.departureInProgress()) {
            method_5942().method_6340();
        }
        field_6011.method_12778(HEAD_TRACKING, false);
        setFlightPresentation(FlightPresentation.FLY);
        method_5988().method_6230(pLookAt.field_1352, pLookAt.field_1351, pLookAt.field_1350, pYawSpeed, pPitchSpeed);
        class_243 takeoffDestination = Double.isFinite(aiTakeoffClearanceY)
                ? new class_243(pDestination.field_1352, Math.max(pDestination.field_1351, aiTakeoffClearanceY), pDestination.field_1350)
                : pDestination;
        // Progress is tracked against the remaining climb; when it reports a stall, the takeoff
        // gives way to 100 ticks of aerial recovery and the combat lease ends.
        if (!autonomousNavigation.departureInProgress() && autonomousTakeoffProgress.tick(
                Math.max(0.0, takeoffDestination.field_1351 - method_23318()))) {
            autonomousAerialRecoveryTicks = 100;
            beginAutonomousAerialRecovery(pLease);
            finishAutonomousAerialCombat(pLease);
            return false;
        }
        flyDirectlyTo(takeoffDestination, pSpeedModifier, false, true);
        // Only true once off the ground and above clearance, so callers can hold the attack until
        // then.
        return !method_24828() && hasTakeoffClearance();
    }

    private void beginJuvenileEscape() {
        // Panic abandons any pending feed, bond or invitation before clearing targets and
        // behaviour.
        if (pendingFeedPlayer != null || pendingBondPlayer != null || pendingInvitationPlayer != null) finishPendingInteraction();
        endGroundEncounterPresentation();
        observedPlayer = null; rivalWarningTarget = null;
        method_24346(false); method_6179(false); method_5980(null); setBehavior(BehaviorState.ROAMING); setAction(ActionState.NONE, 0);
        // On stable ground the escape runs with ground navigation; otherwise it keeps flying under
        // the retreat lease.
        if (hasStableGroundSupport()) useGroundFeedingNavigation();
        else retainAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT);
    }

    private void steerJuvenileEscape(class_243 destination, boolean ground) {
        if (!juvenilePanic.running()) return;
        // The retreat takes navigation ownership with priority 2 on every steered tick.
        autonomousNavigation.requestOwner(DragonNavigationSnapshot.Owner.RETREAT, 2);
        method_5728(ground);
        if (ground) {
            if (field_6189 != feedingNavigation) useGroundFeedingNavigation();
            // A ground leg drops the retreat flight lease so gravity and ground pathing take over.
            releaseAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT);
            method_5942().method_6337(destination.field_1352, destination.field_1351, destination.field_1350, 1.35);
        } else if (retainAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT)) flyDirectlyTo(destination, 1.85);
        method_5988().method_6230(destination.field_1352, destination.field_1351 + 1.0, destination.field_1350, 45.0F, 35.0F);
    }

    private void endJuvenileEscape() {
        method_5728(false);
        method_5942().method_6340();
        if (hasAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT)) finishAutonomousAerialCombat(AiFlightLease.TERRITORIAL_RETREAT);
    }

    @Override public DragonTerritorialRetreatState territorialRetreat() { return territorialRetreat; }
    /**
     * Retreat is only for untamed, unridden, unleashed, standing, healthy-state dragons of a
     * combat-capable life stage with no taming or feeding encounter underway.
     */
    @Override public boolean canUseTerritorialRetreat() { return !method_5782() && !method_6181() && method_6139() == null && !isVisuallyDowned() && !method_24345() && !method_6479() && !method_5816() && !method_5771() && !BdaDragonTargeting.isBolaRestrained(this) && DragonLifeStageRules.canUseCombat(getDragonLifeStage()) && !hasActiveNaturalTamingEncounter() && pendingFeedPlayer == null && pendingBondPlayer == null; }
    @Override public boolean territorialRetreatGrounded() { return hasStableGroundSupport(); }

    @Override public void beginTerritorialRetreatMovement() {
        if (!canUseTerritorialRetreat()) return;
        if (territorialRetreatGrounded()) useGroundFeedingNavigation();
        else if (acquireAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT)) { managedLandingRequested = false; releaseAiFlightLease(AiFlightLease.MANAGED_LANDING); releaseAiFlightLease(AiFlightLease.SPECIES_AERIAL_COMBAT); }
    }

    @Override public void steerTerritorialRetreat(class_243 destination, boolean ground) {
        if (!canUseTerritorialRetreat() || !territorialRetreat.escaping(method_37908().method_8510())) return;
        autonomousNavigation.requestOwner(DragonNavigationSnapshot.Owner.RETREAT, 2);
        if (ground) {
            // A ground request while still airborne is ignored until the dragon has landed.
            if (!territorialRetreatGrounded()) return;
            if (field_6189 != feedingNavigation) useGroundFeedingNavigation();
            releaseAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT);
            method_5942().method_6337(destination.field_1352, destination.field_1351, destination.field_1350, 1.25);
        } else if (!territorialRetreatGrounded() && retainAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT)) flyDirectlyTo(destination, 1.85);
        method_5988().method_6230(destination.field_1352, destination.field_1351 + 1.0, destination.field_1350, 45.0F, 35.0F);
    }

    @Override public void endTerritorialRetreatMovement() {
        if (hasAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT)) {
            // With no target left the retreat ends through the normal aerial-combat finish;
            // otherwise the lease is only released, so other flight state stays as it is.
            if (canUseTerritorialRetreat() && method_5968() == null) finishAutonomousAerialCombat(AiFlightLease.TERRITORIAL_RETREAT);
            else releaseAiFlightLease(AiFlightLease.TERRITORIAL_RETREAT);
        } else if (canUseTerritorialRetreat() && method_5968() == null) method_5942().method_6340();
    }

    protected final void steerAutonomousGroundCombat(@Nullable class_1309 pTarget, class_243 pDestination, double pSpeed) {
        if (!canAdmitAutonomousCombatTarget(pTarget) || !hasStableGroundSupport()
                || !isFiniteAutonomousFlightPoint(pDestination) || !Double.isFinite(pSpeed) || pSpeed <= 0.0) { return; }
        useGroundFeedingNavigation();
        method_5942().method_6337(pDestination.field_1352, pDestination.field_1351, pDestination.field_1350, pSpeed);
        class_243 knownTarget = DragonCombatKnowledge.positionOrHold(this, pTarget).method_1031(0.0, 1.0, 0.0);
        method_5988().method_6230(knownTarget.field_1352, knownTarget.field_1351, knownTarget.field_1350, 45.0F, 45.0F);
    }

    // Same as trySafeLanding, but drops a candidate that matches a recently rejected target.
    @Nullable
    private class_243 trySafeLanding(int pX, int pZ, boolean pBroadClearing, class_243 pRejectedTarget,
            int pRejectedTicks) {
        // A candidate is discarded when it matches the rejected target for the given number of
        // ticks; null means no usable landing.
        class_243 candidate = trySafeLanding(pX, pZ, pBroadClearing);
        return candidate != null && !isRejectedLandingTarget(candidate, pRejectedTarget, pRejectedTicks)
                ? candidate
                : null;
    }

    private void swimTowardShore(class_243 pDestination) {
        // Sets the synced WATER_EXITING flag before steering; completeWaterExitHandoff clears it.
        field_6011.method_12778(WATER_EXITING, true);
        useGroundWaterMovement();
        method_5875(false);
        method_5942().method_6340();

        if (tryWaterBankExit(pDestination)) {
            return;
        }

        class_243 shallowBank = findShallowBankExit(pDestination);
        if (shallowBank != null) {
            pDestination = shallowBank;
        }

        DragonAutonomousNavigation.SteeringTarget route = autonomousNavigation.steer(
                DragonNavigationSnapshot.Owner.WATER_ESCAPE,
                DragonNavigationSnapshot.Mode.WATER,
                DragonNavigationSnapshot.Phase.RECOVERY,
                pDestination,
                0.4);
        if (!route.accepted()) {
            return;
        }
        if (route.speedScale() == 0.0) {
            holdWaterSurfaceWhilePlanning();
            return;
        }
        pDestination = route.point();

        // Only the horizontal offset drives speed; the vertical part is chosen separately below.
        class_243 horizontalOffset = new class_243(pDestination.field_1352 - method_23317(), 0.0,
                pDestination.field_1350 - method_23321());
        double horizontalDistance = horizontalOffset.method_1033();
        double targetSpeed = NightFuryFlightRules.waterEscapeTargetSpeed(horizontalDistance);
        targetSpeed *= route.speedScale();
        class_243 horizontalVelocity = horizontalDistance < 0.00001
                ? class_243.field_1353
                : horizontalOffset.method_1021(targetSpeed / horizontalDistance);

        boolean headSubmerged = method_37908().method_8316(class_2338.method_49637(
                method_23317(), method_23320() - 0.1, method_23321())).method_15767(class_3486.field_15517);
        boolean torsoSubmerged = method_37908().method_8316(class_2338.method_49637(
                method_23317(), method_23318() + method_17682() * 0.45, method_23321()))
                .method_15767(class_3486.field_15517);
        double targetVerticalVelocity;
        // Ordered by priority: a shallow bank climbs at 0.18 with jumping; a submerged head rises
        // at least 0.09; within 7 blocks height follows the target; with the torso out of water
        // the dragon sinks gently at -0.045.
        if (shallowBank != null) {
            targetVerticalVelocity = 0.18;
            method_6100(true);
        } else if (headSubmerged) {
            method_6100(false);
            targetVerticalVelocity = Math.max(0.09,
                    Math.min(0.16, (pDestination.field_1351 - method_23318()) * 0.12));
        } else if (horizontalDistance <= 7.0) {
            method_6100(false);
            targetVerticalVelocity = class_3532.method_15350(
                    (pDestination.field_1351 - method_23318()) * 0.12,
                    -0.045, 0.16);
        } else if (!torsoSubmerged) {
            method_6100(false);
            targetVerticalVelocity = -0.045;
        } else {
            method_6100(false);
            targetVerticalVelocity = class_3532.method_15350(
                    (pDestination.field_1351 - method_23318()) * 0.01,
                    -0.03, 0.05);
        }
        // The move target is placed four ticks of the chosen vertical speed ahead.
        method_5962().method_6239(pDestination.field_1352, method_23318() + targetVerticalVelocity * 4.0,
                pDestination.field_1350, shallowBank != null ? 0.42 : 0.3);
        class_243 currentVelocity = autonomousNavigation.integrationVelocity();
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                NightFuryFlightRules.acceleratedWaterComponent(currentVelocity.field_1352, horizontalVelocity.field_1352),
                NightFuryFlightRules.acceleratedWaterComponent(currentVelocity.field_1351, targetVerticalVelocity),
                NightFuryFlightRules.acceleratedWaterComponent(currentVelocity.field_1350, horizontalVelocity.field_1350));
        autonomousNavigation.recordSteering(route, new DragonExecutionTrace.Limits(
                0.2, 0.0, 0.0, 0.16, 0.14));
        method_18799(autonomousNavigation.constrainVelocity(
                new class_243(bounded.x(), bounded.y(), bounded.z()), true));

        if (horizontalDistance >= 0.00001) {
            // The yaw is converted from radians and offset by 90 degrees, then turned 18% of the
            // way each tick; the body yaw follows.
            float yaw = (float) (class_3532.method_15349(
                    horizontalOffset.field_1350, horizontalOffset.field_1352) * 57.2957763671875) - 90.0F;
            method_36456(class_3532.method_17821(0.18F, method_36454(), yaw));
            field_6283 = method_36454();
        }
    }

    /**
     * Abandons an exit attempt that has run more than 160 ticks (8 seconds at 20 ticks per second)
     * without ending, so a bank the body cannot reach does not hold the dragon forever; the bank
     * is then rejected for 100 ticks.
     */
    private boolean tryWaterBankExit(class_243 pDestination) {
        if (waterBankExitTarget != null && field_6012 - waterBankExitStartedTick > 160) {
            rejectWaterBankExit();
        }
        // While the destination lies within 3 blocks of a recently rejected bank, the dragon holds
        // in place instead of steering back toward it; returning true keeps the caller from
        // falling through to ordinary water steering.
        if (isRejectedWaterBank(pDestination)) {
            autonomousNavigation.holdPosition(DragonNavigationSnapshot.Owner.WATER_ESCAPE,
                    DragonNavigationSnapshot.Mode.WATER, DragonNavigationSnapshot.Phase.RECOVERY);
            if (method_5816()) {
                holdWaterSurfaceWhilePlanning();
            } else {
                method_18799(autonomousNavigation.brakingVelocity(true));
            }
            return true;
        }
        DragonAutonomousNavigation.SteeringTarget route;
        if (waterBankExitTarget == null) {
            // New bank searches run only while in water and at most once every 10 ticks, because
            // each search may spend up to 12288 probe units.
            if (!method_5816() || field_6012 < nextWaterBankSearchTick) {
                return false;
            }
            double surface = mountedWaterSurfaceY();
            // A NaN surface means no water block was found in the column around the body, so no
            // climbable bank can be measured against it.
            if (!Double.isFinite(surface)) {
                return false;
            }
            nextWaterBankSearchTick = field_6012 + 10;
            route = findCompatibleWaterBankExit(pDestination, surface);
            if (route == null) {
                return false;
            }
        } else {
            // A committed exit target is re-steered from the surface height stored when it was
            // chosen, so later bobbing does not change which banks count as climbable.
            route = autonomousNavigation.waterBankExit(waterBankExitTarget, waterBankExitSurface);
            if (route == null) {
                rejectWaterBankExit();
                return false;
            }
        }
        // An unaccepted route still returns true so the caller does not start a second, competing
        // steering plan this tick.
        if (!route.accepted()) {
            return true;
        }
        class_243 offset = route.point().method_1020(method_19538());
        double distance = offset.method_37267();
        double speed = NightFuryFlightRules.waterEscapeTargetSpeed(distance);
        class_243 horizontal = distance < 0.00001
                ? class_243.field_1353
                : offset.method_18805(1.0, 0.0, 1.0).method_1021(speed / distance);
        class_243 current = autonomousNavigation.integrationVelocity();
        // Vertical speed follows the full height offset at 0.6 per block, clamped to -0.14..0.18;
        // a target 0.5 above gives 0.3, clamped to 0.18.
        double vertical = class_3532.method_15350(offset.field_1351 * 0.6, -0.14, 0.18);
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1352, horizontal.field_1352),
                vertical,
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1350, horizontal.field_1350));
        method_6100(false);
        // A speed of 0.0 keeps the move control pointed at the bank without driving the body,
        // since velocity is set directly below.
        method_5962().method_6239(route.point().field_1352, route.point().field_1351,
                route.point().field_1350, 0.0);
        autonomousNavigation.recordSteering(route, new DragonExecutionTrace.Limits(
                0.2, 0.0, 0.0, 0.16, 0.14));
        method_18799(autonomousNavigation.constrainVelocity(
                new class_243(bounded.x(), bounded.y(), bounded.z()), true));
        if (distance > 0.01) {
            float yaw = (float) (class_3532.method_15349(offset.field_1350, offset.field_1352)
                    * 57.2957763671875) - 90.0F;
            method_36456(class_3532.method_17821(0.18F, method_36454(), yaw));
            field_6283 = method_36454();
        }
        return true;
    }

    @Nullable
    private DragonAutonomousNavigation.SteeringTarget findCompatibleWaterBankExit(
            class_243 pDestination, double pSurface) {
        // One budget is shared by the ring scan and every waterBankExit call in it, so the whole
        // search has one fixed cost cap; running out ends the search with null.
        DragonBodyPassage.ProbeBudget budget = new DragonBodyPassage.ProbeBudget(12288L);
        int centerX = class_3532.method_15357(pDestination.field_1352);
        int centerZ = class_3532.method_15357(pDestination.field_1350);
        // Scans square rings of radius 0, 1, 2 around the destination column, nearest ring first;
        // the max test skips inner cells already visited, giving 1, 8 and 16 cells.
        for (int radius = 0; radius <= 2; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    if (!budget.consume(1L)) {
                        return null;
                    }
                    class_2338 feet = landingFeetAt(centerX + dx, centerZ + dz);
                    if (feet == null) {
                        continue;
                    }
                    class_243 bank = landingTargetAt(feet);
                    if (!DragonMountedGroundTravelRules.isClimbableWaterBank(
                            bank.field_1351, pSurface)) {
                        continue;
                    }
                    // Banks more than 8 blocks away (squared distance 64) are skipped; the first
                    // reachable candidate is returned even when not accepted, and only an accepted
                    // route is stored as the committed target.
                    if (!(bank.method_1020(method_19538()).method_37268() > 64.0)
                            && !isRejectedWaterBank(bank)) {
                        DragonAutonomousNavigation.SteeringTarget route =
                                autonomousNavigation.waterBankExit(bank, pSurface, budget);
                        if (route == null) {
                            continue;
                        }
                        if (route.accepted()) {
                            waterBankExitTarget = bank;
                            waterBankExitSurface = pSurface;
                            waterBankExitStartedTick = field_6012;
                        }
                        return route;
                    }
                }
            }
        }
        return null;
    }

    private boolean isRejectedWaterBank(class_243 pCandidate) {
        // The rejection covers a 3 block radius (squared distance 9) and expires at
        // rejectedWaterBankUntil.
        return rejectedWaterBank != null && field_6012 < rejectedWaterBankUntil
                && pCandidate.method_1025(rejectedWaterBank) <= 9.0;
    }

    private void rejectWaterBankExit() {
        rejectedWaterBank = waterBankExitTarget;
        rejectedWaterBankUntil = field_6012 + 100;
        waterBankExitTarget = null;
        // Invalidating with NO_PROGRESS makes the navigator replan instead of keeping the route
        // that led to the rejected bank.
        autonomousNavigation.invalidate(DragonNavigationSnapshot.ReplanReason.NO_PROGRESS);
    }

    private void holdWaterSurfaceWhilePlanning() {
        method_6100(false);
        class_243 current = autonomousNavigation.integrationVelocity();
        double surface = mountedWaterSurfaceY();
        // Fully underwater the dragon rises at 0.09; otherwise it aims its eyes 0.25 above the
        // surface with a 0.04 bias, clamped to -0.045..0.09; eyes 1 block below the surface give
        // 0.19, clamped to 0.09. With no surface found the vertical target is 0.
        double targetY = method_5869()
                ? 0.09
                : !Double.isFinite(surface) ? 0.0
                : class_3532.method_15350(
                        (surface + 0.25 - method_23320()) * 0.12 + 0.04, -0.045, 0.09);
        // Horizontal targets are zero so the dragon only floats while planning and loses any
        // drift.
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                0.0,
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1351, targetY),
                0.0);
        class_243 buoyancy = new class_243(bounded.x(), bounded.y(), bounded.z());
        method_18799(autonomousNavigation.constrainVelocity(buoyancy, true));
    }

    @Nullable
    private class_243 findShallowBankExit(class_243 pDestination) {
        class_243 direction = new class_243(pDestination.field_1352 - method_23317(), 0.0,
                pDestination.field_1350 - method_23321());
        if (direction.method_1027() < 0.00001) {
            return null;
        }
        direction = direction.method_1029();
        // The first probe starts just beyond half the body width, at least 1 block out, so the
        // dragon's own column is not taken as a bank; probing stops 7 blocks past it in 0.75
        // steps.
        double firstProbe = Math.max(1.0, method_17681() * 0.5 + 0.5);
        for (double distance = firstProbe; distance <= firstProbe + 7.0; distance += 0.75) {
            int x = class_3532.method_15357(method_23317() + direction.field_1352 * distance);
            int z = class_3532.method_15357(method_23321() + direction.field_1350 * distance);

            class_2338 probe = new class_2338(x, method_24515().method_10264(), z);
            // Unloaded chunks are skipped so the probe never forces chunk loading.
            if (!method_37908().method_22340(probe)) {
                continue;
            }

            int groundY = method_37908().method_8624(class_2902.class_2903.field_13203, x, z);
            class_2338 feet = new class_2338(x, groundY, z);
            boolean broadDrySupport = isWaterExitSite(feet);
            if (!broadDrySupport) {
                continue;
            }
            class_243 candidate = landingTargetAt(feet);
            class_238 candidateBody = method_5829().method_997(
                    candidate.method_1020(method_19538()));
            boolean bodyClear = method_37908().method_52569(this, candidateBody);
            // Rise is measured from the bottom of the current bounding box to the landing height,
            // which is what the shallow-bank rule checks against.
            double rise = candidate.field_1351 - method_5829().field_1322;
            if (NightFuryFlightRules.canUseShallowBankExit(
                    field_5976, broadDrySupport, bodyClear, rise)) {
                return candidate;
            }
        }
        return null;
    }

    @Nullable
    private class_243 findMountedWaterBankExit(class_243 pDestination) {
        class_243 direction = new class_243(pDestination.field_1352 - method_23317(), 0.0,
                pDestination.field_1350 - method_23321());
        double waterSurfaceY = mountedWaterSurfaceY();
        if (direction.method_1027() < 0.00001 || !Double.isFinite(waterSurfaceY)) {
            return null;
        }
        direction = direction.method_1029();
        // Probes reach at least 8 blocks, and further for wider bodies, in 0.5 steps.
        double maximumProbe = Math.max(8.0, method_17681() * 0.5 + 8.0);
        for (double distance = 0.75; distance <= maximumProbe; distance += 0.5) {
            int x = class_3532.method_15357(method_23317() + direction.field_1352 * distance);
            int z = class_3532.method_15357(method_23321() + direction.field_1350 * distance);
            class_2338 feet = landingFeetAt(x, z);
            if (feet == null || !isWaterExitSite(feet)) {
                continue;
            }
            class_243 candidate = landingTargetAt(feet);
            if (!DragonMountedGroundTravelRules.isClimbableWaterBank(
                    candidate.field_1351, waterSurfaceY)) {
                continue;
            }
            class_238 candidateBody = method_5829().method_997(
                    candidate.method_1020(method_19538()));
            if (method_37908().method_52569(this, candidateBody)) {
                return candidate;
            }
        }
        return null;
    }

    private double mountedWaterSurfaceY() {
        int x = class_3532.method_15357(method_23317());
        int z = class_3532.method_15357(method_23321());
        // Scans one block below to one block above the bounding box at the body's centre column,
        // keeping the highest water surface; the result is NaN when none of those blocks holds
        // water.
        int minimumY = class_3532.method_15357(method_5829().field_1322) - 1;
        int maximumY = class_3532.method_15357(method_5829().field_1325) + 1;
        double highestSurface = Double.NaN;
        for (int y = minimumY; y <= maximumY; y++) {
            class_2338 fluidPosition = new class_2338(x, y, z);
            class_3610 fluid = method_37908().method_8316(fluidPosition);
            if (fluid.method_15767(class_3486.field_15517)) {
                // The surface is the block Y plus the fluid height within it, so a partly filled
                // block gives a fractional surface.
                double surface = y + fluid.method_15763(method_37908(), fluidPosition);
                if (!Double.isFinite(highestSurface) || surface > highestSurface) {
                    highestSurface = surface;
                }
            }
        }
        return highestSurface;
    }

    private void tickWaterExitHandoff(class_243 pDestination) {
        field_6011.method_12778(WATER_EXITING, true);
        useGroundWaterMovement();
        method_5875(false);

        // Once the body stands on substantial ground the handoff ends before any water steering,
        // so ground navigation takes over on the same tick.
        if (hasSubstantialGroundSupport()) {
            completeWaterExitHandoff();
            return;
        }

        if (tryWaterBankExit(pDestination)) {
            return;
        }

        DragonAutonomousNavigation.SteeringTarget route = autonomousNavigation.steer(
                DragonNavigationSnapshot.Owner.WATER_ESCAPE,
                DragonNavigationSnapshot.Mode.WATER,
                DragonNavigationSnapshot.Phase.RECOVERY,
                pDestination, 0.35);
        if (!route.accepted()) {
            return;
        }
        // Zero speed scale means the route is held while planning, so the dragon brakes instead of
        // moving.
        if (route.speedScale() == 0.0) {
            method_18799(autonomousNavigation.brakingVelocity(true));
            return;
        }
        pDestination = route.point();
        class_243 horizontalOffset = new class_243(pDestination.field_1352 - method_23317(), 0.0,
                pDestination.field_1350 - method_23321());
        double horizontalDistance = horizontalOffset.method_1033();

        method_5962().method_6239(pDestination.field_1352, pDestination.field_1351,
                pDestination.field_1350, 0.42);
        boolean validBankStep = NightFuryFlightRules.canUseShallowBankExit(
                field_5976,
                isFollowSafeLandingSite(class_2338.method_49637(
                        pDestination.field_1352, pDestination.field_1351, pDestination.field_1350)),
                true,
                pDestination.field_1351 - method_5829().field_1322);
        // Jumping is enabled only when the next point is a valid shallow bank step.
        method_6100(validBankStep);

        double targetSpeed = NightFuryFlightRules.waterEscapeTargetSpeed(horizontalDistance);
        class_243 targetHorizontal = horizontalDistance < 0.00001
                ? class_243.field_1353
                : horizontalOffset.method_1021(targetSpeed / horizontalDistance);
        class_243 current = autonomousNavigation.integrationVelocity();
        // A valid bank step rises at 0.18; when pressing against a wall toward a higher point it
        // rises at 0.09; otherwise height follows 0.08 per block of offset, clamped to
        // -0.14..0.16.
        double targetY = validBankStep
                ? 0.18
                : field_5976 && pDestination.field_1351 > method_23318()
                ? 0.09
                : class_3532.method_15350(
                        (pDestination.field_1351 - method_23318()) * 0.08, -0.14, 0.16);
        // The entity's own attribute value is added only while rising, helping the body over the
        // bank edge.
        double bankLift = targetY > 0.0
                ? method_45325(class_5134.field_49078)
                : 0.0;
        NightFuryFlightRules.WaterVelocity bounded = NightFuryFlightRules.boundedWaterVelocity(
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1352, targetHorizontal.field_1352),
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1351, targetY)
                        + bankLift,
                NightFuryFlightRules.acceleratedWaterComponent(current.field_1350, targetHorizontal.field_1350));
        autonomousNavigation.recordSteering(route, new DragonExecutionTrace.Limits(
                0.2, 0.0, 0.0, 0.16, 0.14));
        method_18799(autonomousNavigation.constrainVelocity(
                new class_243(bounded.x(), bounded.y(), bounded.z()), true));
    }

    /**
     * Clears the exit target and the WATER_EXITING flag, and drops the managed landing lease,
     * before switching to ground navigation.
     */
    private void completeWaterExitHandoff() {
        waterBankExitTarget = null;
        field_6011.method_12778(WATER_EXITING, false);
        managedLandingRequested = false;
        releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
        setAiFlightActive(false);
        method_5875(false);
        method_6100(false);
        useGroundFeedingNavigation();
    }

    private void useLandingMovement() {
        field_6017 = 0.0F;
        method_6100(false);
        // When the flight controllers are active, the old ones are stopped and parked at the
        // current position before being swapped out, so they leave no pending path or move target.
        if (field_6189 != feedingNavigation || field_6207 != feedingMoveControl) {
            field_6189.method_6340();
            field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
            field_6189 = feedingNavigation;
            field_6207 = feedingMoveControl;
        }
        field_6189.method_6340();
        field_6207.method_6239(method_23317(), method_23318(), method_23321(), 0.0);
        clearMovementControlInputs();
    }

    private boolean hasAutonomousLandingContact() {
        // Landing contact requires being out of water and lava, on the ground or in contact, with
        // the centre of the body supported.
        return !method_5816() && !method_5771()
                && (method_24828() || field_36331)
                && physicalGroundSupport().centerSupported();
    }

    private void finishAutonomousTouchdown() {
        autonomousRimRecoveryActive = false;
        recordTouchdown(false);
        frameworkAiFlightActive = false;
        // All flight leases are cleared together rather than one at a time, so no remaining lease
        // keeps AI flight active after touchdown.
        aiFlightLeases.clear();
        autonomousTouchdownTick = field_6012;
        managedLandingRequested = false;
        releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
        useGroundFeedingNavigation();
        method_5875(false);
        method_6100(false);
        setFlightPresentation(FlightPresentation.NONE);
        autonomousLandingMotionTick = Integer.MIN_VALUE;
        method_36457(0.0F);
        field_6004 = 0.0F;
        class_243 motion = method_18798();
        // Horizontal speed is cut to 45% and upward speed is removed, so touchdown cannot bounce
        // the body back up; downward speed is kept.
        method_18800(
                motion.field_1352 * 0.45,
                Math.min(0.0, motion.field_1351),
                motion.field_1350 * 0.45);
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

    public boolean knockDownByBolas(@Nullable class_1309 thrower) {
        // Restraint is refused on the client, when dead, or when already restrained by either flag
        // source. bolaRecovery.begin must also accept the thrower before any state changes.
        if (method_37908().field_9236 || !method_5805() || isBolaRestrained()) return false;
        if (BdaDragonTargeting.isBolaRestrained(this)
                || !bolaRecovery.begin(thrower == null ? null : thrower.method_5667())) return false;
        if (thrower != null) awareness.noticeProjectileHit(this, thrower);
        endGroundEncounterPresentation();
        field_6011.method_12778(AERIAL_ATTACKING, false);
        setAiFlightActive(false);
        finishPendingInteraction();
        // Only a thrown bola from a real thrower resets wild taming progress.
        if (!method_6181() && thrower != null) {
            clearTamingDiagnostics();
            currentTamer = null;
            tamingTicks = 0;
            setTrust(0.0F);
        }
        cancelWildHunt();
        // Restraint lasts 160 ticks. tickBolaRestraint decrements it and clears BOLA_RESTRAINED
        // when it reaches zero.
        bolaRestraintTicks = 160;
        field_6011.method_12778(BOLA_RESTRAINED, true);
        setAction(ActionState.NONE, 0);
        method_5980(null);
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        method_5875(false);
        class_243 motion = method_18798();
        // Horizontal motion is cut to 20%. When not on the ground, the vertical speed is forced to
        // at least 0.18 downward, so a restrained dragon cannot keep rising.
        method_18800(motion.field_1352 * 0.2D, method_24828() ? 0.0D : Math.min(motion.field_1351, -0.18D), motion.field_1350 * 0.2D);
        method_5772();
        return true;
    }

    @Override
    public DragonBolaRecovery bolaRecovery() {
        return bolaRecovery;
    }

    public void retaliateAfterBolas(class_1309 attacker) {
        // Retaliation applies only to a wild dragon that is not leashed, not downed, and facing an
        // attacker it may target and is not allied with.
        if (method_6181() || method_6139() != null || isVisuallyDowned() || !method_18395(attacker)
                || method_5722(attacker)) return;
        finishPendingInteraction();
        endGroundEncounterPresentation();
        sleepTicks = 0;
        wildSitTicks = 0;
        wildLandingRestPending = false;
        // A player attacker goes through the wild-aggro latch. Any other attacker clears the
        // remembered aggro player and is targeted directly.
        if (attacker instanceof class_1657 player) {
            latchWildAggro(player);
        } else {
            wildAggroPlayer = null;
            setBehavior(BehaviorState.AGGRO);
            method_5980(attacker);
        }
        method_6015(attacker);
        awareness.acknowledgeRetaliation(this);
        // Urgent flight stays allowed for 80 ticks after retaliation starts.
        urgentFlightUntilTick = field_6012 + 80;
        autonomousAerialRecoveryTicks = 0;
    }

    private void tickBolaRestraint() {
        endGroundEncounterPresentation();
        field_6011.method_12778(AERIAL_ATTACKING, false);
        setAiFlightActive(false);
        method_5980(null);
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        method_5875(false);
        class_243 restrained = method_18798();
        // This applies every restrained tick with a gentler 0.12 downward minimum than the initial
        // knock-down.
        method_18800(restrained.field_1352 * 0.2D, method_24828() ? 0.0D : Math.min(restrained.field_1351, -0.12D), restrained.field_1350 * 0.2D);
        method_5772();
        // The hold is reapplied every tick until the counter runs out. Wild ground activity
        // resumes only when the dragon is untamed, on the ground and has no target.
        if (--bolaRestraintTicks > 0) return;
        bolaRestraintTicks = 0;
        field_6011.method_12778(BOLA_RESTRAINED, false);
        if (!method_6181() && method_24828() && method_5968() == null) beginWildGroundActivity();
    }


    private boolean hasStableGroundSupport() {
        if (method_24828()) return true;
        // While not on the ground, a short presentation window still counts as stable support,
        // unless AI flight is active or the downward speed passes 0.35.
        return !isAiFlightActive() && groundSupportPresentationTicks > 0 && method_18798().field_1351 > -0.35D;
    }


    protected final boolean hasWarningGroundPresentationSupport() {
        return getBehavior() == BehaviorState.WARNING
                && !isFlightPresentationActive()
                && hasStableGroundSupport();
    }

    protected final boolean hasSubstantialGroundSupport() {
        // The support measurement is cached per entity tick, so several callers in one tick share
        // one 25-sample scan. The check tick starts at Integer.MIN_VALUE so that the first call
        // always measures.
        if (substantialSupportCheckTick == field_6012) return substantialSupportCached;
        substantialSupportCheckTick = field_6012;
        class_238 box = method_5829();
        // The sample half-width grows with method_17681() but never drops below 0.40. For example,
        // a value of 2.0 gives 0.86, and 0.5 gives 0.40.
        double halfFootprint = Math.max(0.40D, method_17681() * 0.43D);
        boolean[] supportGrid = new boolean[25];
        int samples = 5;
        // This is a 5 by 5 grid across the footprint with lerp fractions 0, 0.25, 0.5, 0.75 and 1,
        // so the edges are sampled exactly. The cell index is xIndex * 5 + zIndex, which is the
        // layout DragonGroundSupport.measure receives.
        for (int xIndex = 0; xIndex < samples; xIndex++) {
            double sampleX = class_3532.method_16436(xIndex / (double) (samples - 1),
                    method_23317() - halfFootprint, method_23317() + halfFootprint);
            for (int zIndex = 0; zIndex < samples; zIndex++) {
                double sampleZ = class_3532.method_16436(zIndex / (double) (samples - 1),
                        method_23321() - halfFootprint, method_23321() + halfFootprint);
                supportGrid[xIndex * samples + zIndex] =
                        hasDrySupportAt(sampleX, box.field_1322, sampleZ);
            }
        }
        // The snapshot and the cached flag are replaced together, so physicalGroundSupport always
        // matches the value returned for this tick.
        physicalGroundSupport = DragonGroundSupport.measure(supportGrid);
        substantialSupportCached = physicalGroundSupport.stable();
        return substantialSupportCached;
    }

    /** Current 25-sample surface measurement backing {@link #hasSubstantialGroundSupport()}. */
    public final DragonGroundSupport.Snapshot physicalGroundSupport() {
        // Called for its side effect: it refreshes the snapshot at most once per tick before
        // returning it.
        hasSubstantialGroundSupport();
        return physicalGroundSupport;
    }

    /** Last recorded touchdown, or {@code null} before any touchdown was recorded. */
    @Nullable
    public final TouchdownObservation lastTouchdownObservation() {
        return lastTouchdownObservation;
    }

    private void recordTouchdown(boolean mounted) {
        lastTouchdownObservation = new TouchdownObservation(
                method_37908().method_8510(), field_6012, mounted, field_36331, method_24828(),
                physicalGroundSupport(), method_36455(), method_5740());
    }

    /**
     * The probe starts 0.08 below the feet so that a block the dragon stands exactly on is found.
     * A sample only counts if its block top lies from 0.24 below to 0.18 above the feet.
     */
    private boolean hasDrySupportAt(double sampleX, double feetY, double sampleZ) {
        class_2338 top = class_2338.method_49637(sampleX, feetY - 0.08D, sampleZ);
        // On a server level, a sample in a chunk the chunk manager does not return (coordinates
        // shifted by 4 bits) counts as no support, so measuring never relies on that chunk.
        if (method_37908() instanceof class_3218 serverLevel
                && serverLevel.method_14178().method_21730(top.method_10263() >> 4, top.method_10260() >> 4) == null) return false;
        // Any fluid at the probe block rejects the sample. Only fluid-free blocks at the probe and
        // one block lower can give support.
        if (!method_37908().method_22340(top) || !method_37908().method_8316(top).method_15769()) return false;
        for (int offset = 0; offset <= 1; offset++) {
            class_2338 supportPos = top.method_10087(offset);
            if (!method_37908().method_8316(supportPos).method_15769()) continue;
            class_265 collision = method_37908().method_8320(supportPos).method_26220(method_37908(), supportPos);
            // Each collision part is tested on its own, so partial shapes only support samples
            // that fall inside their own x/z bounds.
            for (class_238 part : collision.method_1090()) {
                double partTop = supportPos.method_10264() + part.field_1325;
                if (sampleX >= supportPos.method_10263() + part.field_1323
                        && sampleX <= supportPos.method_10263() + part.field_1320
                        && sampleZ >= supportPos.method_10260() + part.field_1321
                        && sampleZ <= supportPos.method_10260() + part.field_1324
                        && partTop >= feetY - 0.24D && partTop <= feetY + 0.18D) return true;
            }
        }
        return false;
    }

    private boolean isControlledGroundStep() {
        // A controlled step is ruled out while ridden, flying, after more than 16 unsupported air
        // ticks, or when falling faster than 0.90 per tick.
        if (method_5782() || isAiFlightActive() || method_5740() || unsupportedAirTicks > 16
                || method_18798().field_1351 < -0.90D) return false;
        double feetY = method_5829().field_1322;
        return hasDryStepSupportBelow(method_23317(), feetY, method_23321()) || hasShallowWaterStepBelow(feetY);
    }

    private boolean hasShallowWaterStepBelow(double feetY) {
        // Accepts only water up to 1.6 blocks deep that rests on a solid surface.
        boolean water = false;
        // The scan goes downward from the feet. For feetY 64.0 it checks y 63 and then y 62. An
        // unloaded position or a non-water fluid ends the check as unsupported.
        for (int y = class_3532.method_15357(feetY - 0.08D);
                y >= class_3532.method_15357(feetY - 1.60D); y--) {
            class_2338 pos = class_2338.method_49637(method_23317(), y, method_23321());
            if (!method_37908().method_22340(pos)) return false;
            class_3610 fluid = method_37908().method_8316(pos);
            if (!fluid.method_15769() && !fluid.method_15767(class_3486.field_15517)) return false;
            water |= fluid.method_15767(class_3486.field_15517);
            class_265 collision = method_37908().method_8320(pos).method_26220(method_37908(), pos);
            // The first solid block decides the result, and it passes only if water was seen above
            // it. Dry ground directly under the feet fails here and is left to the dry-step check.
            if (!collision.method_1110())
                return water && y + collision.method_1107().field_1325 >= feetY - 1.60D;
        }
        return false;
    }

    private boolean hasDryStepSupportBelow(double sampleX, double feetY, double sampleZ) {
        // The first solid block within 2.5 blocks below the feet decides; any fluid on the way rejects.
        for (int y = class_3532.method_15357(feetY - 0.08D);
                y >= class_3532.method_15357(feetY - 2.50D); y--) {
            class_2338 pos = class_2338.method_49637(sampleX, y, sampleZ);
            if (!method_37908().method_22340(pos) || !method_37908().method_8316(pos).method_15769())
                return false;
            class_265 collision = method_37908().method_8320(pos).method_26220(method_37908(), pos);
            if (!collision.method_1110()) {
                double supportTop = pos.method_10264() + collision.method_1107().field_1325;
                return supportTop >= feetY - 2.50D && supportTop <= feetY + 0.18D;
            }
        }
        return false;
    }


    private void settleUncontrolledAirborneState() {
        if (method_24828() || method_5816() || method_5782() || isVisuallyDowned() || isAiFlightActive()) return;
        method_5875(false);
        class_243 motion = method_18798();
        // A squared speed under 0.0025 means less than 0.05 blocks per tick. Such a hovering
        // dragon is given a 0.10 downward speed so it does not float.
        if (motion.method_1027() < 0.0025D) method_18800(motion.field_1352, -0.10D, motion.field_1350);
    }

    protected boolean canUseAutonomousFlight() { return DragonLifeStageRules.canFly(getDragonLifeStage()); }

    @Override protected boolean method_5818(class_1297 passenger) {
        return DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage()) && super.method_5818(passenger);
    }

    @Override public void method_5759(double x, double y, double z, float yaw, float pitch, int steps) {
        DragonClientRelocation.receive(this, x, y, z, yaw, pitch);
        super.method_5759(x, y, z, yaw, pitch, steps);
    }

    /**
     * Riding and saddles are stripped first, then mounted flight. Stages that can fly return
     * before the motion clamp.
     */
    private void enforceLifeStageFlightGate() {
        if (!DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage()) && isSaddled())
            setSaddled(false);
        if (!DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage()) && method_5782()) method_5772();
        if (!DragonLifeStageRules.canUseMountedFlight(getDragonLifeStage())) { clearMountedDepartureHop(); if (isMountedFlightActive()) setMountedFlightActive(false); }
        if (DragonLifeStageRules.canFly(getDragonLifeStage())) return;
        if (isMountedFlightActive()) setMountedFlightActive(false);
        if (isAiFlightActive()) { setAiFlightActive(false); method_5942().method_6340(); }
        method_5875(false);
        // Fall distance is reset so that the forced descent below adds no fall damage.
        field_6017 = 0.0F;
        class_243 motion = method_18798();
        // Non-finite motion is replaced before scaling, so NaN or infinite values cannot spread.
        if (!Double.isFinite(motion.field_1352) || !Double.isFinite(motion.field_1351)
                || !Double.isFinite(motion.field_1350)) motion = class_243.field_1353;
        // Horizontal speed decays to 92% each tick, and upward speed is never allowed.
        method_18800(motion.field_1352 * 0.92D, Math.min(motion.field_1351, 0.0D), motion.field_1350 * 0.92D);
    }

    private void holdStationaryPose() {
        // A tamed dragon told to sit, but lacking substantial dry support or flagged by
        // method_5816(), drops the sit pose instead of holding still.
        if (method_6181() && (getCommand() == DragonCommand.SIT || method_24345())
                && !DragonFollowRules.canEnterSitPose(hasSubstantialGroundSupport(),
                method_5816())) {
            method_24346(false);
            method_5875(false);
            return;
        }
        // On the server, the hold is skipped when autonomous navigation refuses it. The client
        // always applies the hold.
        if (!method_37908().field_9236 && !autonomousNavigation.holdPosition(autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.GROUND,
                DragonNavigationSnapshot.Phase.IDLE)) return;
        method_5942().method_6340();
        method_5962().method_6239(method_23317(), method_23318(), method_23321(), 0.0D);
        method_6100(false);
        method_5875(false);
        double fall = Math.min(method_18798().field_1351, 0.0D);
        // Keep a slight downward pull while a feeding or bonding interaction is pending.
        if (pendingBondPlayer != null || pendingFeedPlayer != null) fall = Math.min(fall, -0.01D);
        method_18800(0.0D, fall, 0.0D);
    }

    @Override public class_1269 method_5992(class_1657 player, class_1268 hand) {
        if (!method_5805()) return class_1269.field_5814;
        // A dragon being recalled ignores all interaction.
        if (DragonRecallServerService.isRecalling(this)) return class_1269.field_5811;
        if (player.method_5998(hand).method_7909() instanceof TameStaffItem)
            return player.method_5998(hand).method_7920(player, this, hand);
        class_1799 stack = player.method_5998(hand);
        // On a Night Fury, using any item in the main hand cancels a pending invitation or bond
        // for that same player.
        if (!method_37908().field_9236 && hand == class_1268.field_5808 && !stack.method_7960()
                && strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                && (player.method_5667().equals(pendingInvitationPlayer) || player.method_5667().equals(pendingBondPlayer)))
            finishPendingInteraction();
        // Water bottles are handled before the owner checks, so owners and strangers both go
        // through the suppression rules.
        if (NightFuryFireSuppressionRules.isPlainWaterBottle(stack)) {
            if (!method_37908().field_9236)
                tryApplyWaterBottleFireSuppression(player, hand, stack);
            return class_1269.method_29236(method_37908().field_9236);
        }
        if (method_6181() && method_6171(player)) {
            if (stack.method_31574(class_1802.field_8529) || player.method_5715()) {
                if (player instanceof class_3222 profilePlayer)
                    DragonProfileServerService.openProfile(profilePlayer, this);
                return class_1269.method_29236(method_37908().field_9236);
            }
            // The saddle and the sound are consumed only when the server synchronization reports
            // success.
            if (DragonSaddleItem.isDragonSaddle(stack) && !isSaddled()
                    && DragonLifeStageRules.canRideOrSaddle(getDragonLifeStage())) {
                if (player instanceof class_3222 saddlePlayer
                        && DragonProfileServerService.synchronizeSaddleEquipment(saddlePlayer, this, true)) {
                    stack.method_57008(1, player);
                    method_37908().method_43129(null, this, class_3417.field_14704,
                            class_3419.field_15254, 1.0F, 1.0F);
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
            DragonBreedingRules.FeedOutcome feed = DragonBreedingRules.ownedFeed(breedingSpecies(),
                    method_6181(), method_6171(player), acceptsOwnedFood(stack),
                    DragonFoodRules.isBreedingFood(breedingSpecies(), stack),
                    DragonLifeStageRules.canBreed(getDragonLifeStage()), method_6482(),
                    DragonConfigValues.enableDragonBreeding());
            if (feed.accepted()) {
                // The eaten item is shown through EATING_ITEM. Love mode starts only when the
                // breeding outcome allows it.
                if (!method_37908().field_9236) {
                    field_6011.method_12778(EATING_ITEM, stack.method_46651(1));
                    stack.method_57008(feed.itemsConsumed(), player);
                    method_6025(8.0F);
                    setAction(ActionState.EAT, eatingActionDurationTicks());
                    if (feed.entersLove()) method_6480(player);
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
            if (DragonMountInteraction.canMount(player, hand) && canOwnerRide(player)) {
                if (!method_37908().field_9236) {
                    clearGroundBoarding();
                    if (player.method_5804(this)) prepareForOwnerMount();
                }
                return class_1269.method_29236(method_37908().field_9236);
            }
        }
        if (DragonBreedingRules.shouldRejectUnownedFeed(method_6181(), method_6171(player),
                acceptsOwnedFood(stack))) return class_1269.field_5814;
        // The bond invitation needs the current tamer using the main hand, with no feeding or
        // bonding already pending.
        if (!method_6181() && canInfluenceWildNightFury(player) && pendingFeedPlayer == null
                && pendingBondPlayer == null && currentTamer != null && currentTamer.equals(player.method_5667())
                && hand == class_1268.field_5808) {
            NightFuryTamingRules.BondAttempt attempt = new NightFuryTamingRules.BondAttempt(stack.method_7960());
            if (isBondable() && !hasVisibleWeapon(player) && NaturalTamingContact.canContact(this, player)
                    && NightFuryTamingRules.canBond(getTrust(), getSuspicion(), attempt)) {
                if (!method_37908().field_9236) setTamingInvitation(player, true);
                return class_1269.method_29236(method_37908().field_9236);
            }
        }
        if (!method_6181() && hand == class_1268.field_5808 && !player.method_7337() && !player.method_7325()) {
            if (!method_37908().field_9236) {
                // Phase priority: any held item is judged as food first. An empty hand from a
                // non-tamer reports "other_player" before bond readiness is checked.
                String phase = !stack.method_7960() ? (acceptsWildOffering(stack) ? "offer_food" : "wrong_food")
                        : currentTamer != null && !currentTamer.equals(player.method_5667()) ? "other_player"
                        : isBondable() ? "come_to_head" : "wait_calmly";
                if (phase.equals("wrong_food")) {
                    // Wrong food makes the dragon wary for 40 refusal ticks.
                    naturalRefusalTicks = 40;
                    setNaturalTamingPresentation(player, NaturalDragonTamingHost.Phase.WARY);
                }
                naturalTamingFeedback.send(player, phase);
            }
            return class_1269.method_29236(method_37908().field_9236);
        }
        return super.method_5992(player, hand);
    }

    private boolean tryApplyWaterBottleFireSuppression(
            class_1657 player,
            class_1268 hand,
            class_1799 stack
    ) {
        if (!NightFuryFireSuppressionRules.canApply(
                !method_37908().field_9236,
                method_5805() && !method_31481() && !isVisuallyDowned(),
                player.method_5805(),
                player.method_7325(),
                NightFuryFireSuppressionRules.isPlainWaterBottle(stack),
                fireSuppressionTicks,
                waterBottleFireCooldownTicks,
                DragonConfigValues.waterFireSuppressionTicks()
        )) {
            return false;
        }

        // Suppression and cooldown are both set before the plasma cancels and the bottle swap, so
        // a second use in the same tick fails canApply.
        fireSuppressionTicks = DragonConfigValues.waterFireSuppressionTicks();
        waterBottleFireCooldownTicks = DragonConfigValues.waterFireCooldownTicks();
        cancelMountedPlasmaCharge();
        cancelMountedPlasmaWindup();
        // The used bottle is exchanged for the new stack through class_5328.method_30012, and the
        // result is put back in the same hand.
        class_1799 remainder = class_5328.method_30012(
                stack,
                player,
                new class_1799(class_1802.field_8469)
        );
        player.method_6122(hand, remainder);
        method_37908().method_43129(
                null,
                this,
                class_3417.field_14826,
                class_3419.field_15248,
                1.0F,
                0.9F + field_5974.method_43057() * 0.2F
        );
        return true;
    }

    protected boolean isFireSuppressed() {
        return NightFuryFireSuppressionRules.isSuppressed(fireSuppressionTicks);
    }

    /**
     * An offering stays ignored only while the ignore timer runs and its stack has not grown past
     * the count recorded when it was canceled; adding items to it makes it count again.
     */
    private boolean isCanceledOfferingIgnored(class_1542 pItem) {
        return pItem.method_5667().equals(ignoredCanceledFeedOffering)
                && ignoredCanceledFeedTicks > 0
                && pItem.method_6983().method_7947() <= ignoredCanceledFeedCount;
    }

    private void tickTamingDiagnostics() {
        // Diagnostics go out at most every 10 ticks, so a client sees gate changes with up to half
        // a second of delay.
        if (field_6012 % 10 != 0) return;
        // The recipient is picked by priority: an active feed player, then a bonding player, then
        // the current tamer, then whoever is merely being observed.
        UUID recipientId = pendingFeedPlayer != null ? pendingFeedPlayer
                : pendingBondPlayer != null ? pendingBondPlayer
                : currentTamer != null ? currentTamer : observedPlayer;
        class_1657 player = recipientId == null ? null : method_37908().method_18470(recipientId);
        // Tamed dragons, offline or non-server players and players who cannot influence this
        // dragon get a clear packet instead of data, so a stale panel never lingers.
        if (method_6181() || !(player instanceof class_3222 serverPlayer) || !canInfluenceWildNightFury(player)) {
            clearTamingDiagnostics();
            return;
        }
        // When the recipient switches to another player, the previous one is sent a clear first;
        // otherwise two clients could show the same dragon.
        if (diagnosticsRecipient != null && !diagnosticsRecipient.equals(recipientId)) clearTamingDiagnostics();
        diagnosticsRecipient = recipientId;

        double distance = method_5739(player);
        boolean lineOfSight = method_5985().method_6369(player);
        boolean moving = hasDeliberateOfferingMovement(player);
        boolean activeFeed = pendingFeedPlayer != null && pendingFeedPlayer.equals(player.method_5667());
        boolean hasOffering = activeFeed || hasOwnedCodOffering(player);
        // Each gate mirrors one feeding condition; an active feed counts as both holding an
        // offering and being in range, so the panel stays green once eating has begun.
        TamingDiagnosticsPayload.FeedGates feedGates = new TamingDiagnosticsPayload.FeedGates(hasOffering,
                activeFeed || NightFuryTamingRules.isWithinOfferingRange(distance, naturalTaming.interested()
                        && player.method_5667().equals(currentTamer)),
                !player.method_5624() && hasStableGroundSupport(), !moving, !hasVisibleWeapon(player),
                getSuspicion() < 50.0F, feedCooldownTicks == 0);
        boolean ownedSession = currentTamer != null && currentTamer.equals(player.method_5667());
        // Bonding needs full trust (100), suspicion under 35 and an empty main hand, and the
        // session must belong to this player with fewer than 1800 taming ticks used.
        TamingDiagnosticsPayload.BondGates bondGates = new TamingDiagnosticsPayload.BondGates(getTrust() >= 100.0F,
                getSuspicion() < 35.0F, player.method_6047().method_7960(), ownedSession && tamingTicks < 1800);
        // The last timer field means different things by phase: action ticks while a bond is
        // pending, remaining taming ticks while bondable, otherwise -1.
        BDANetwork.sendPacketToPlayer(serverPlayer, new TamingDiagnosticsPayload(true, method_5667(), method_5628(),
                profileSpeciesName(), method_5477().getString(), getTamingPhaseName(), getSuspicion(), getTrust(),
                (float) distance, lineOfSight, feedCooldownTicks,
                ownedSession ? getTamingTicksRemaining() : -1, pendingBondPlayer != null ? actionTicks
                : isBondable() ? getTamingTicksRemaining() : -1, feedGates, bondGates));
    }

    private boolean hasOwnedCodOffering(class_1657 pPlayer) {
        // Items are searched within 21 blocks of the dragon, yet each one must also lie within 5
        // blocks of its thrower (25 is the squared distance).
        return !method_37908().method_8390(class_1542.class, method_5829().method_1014(21.0D),
                item -> item.method_5805() && acceptsWildOffering(item.method_6983())
                        && !isCanceledOfferingIgnored(item)
                        && item.method_24921() == pPlayer && item.method_5858(pPlayer) <= 25.0D).isEmpty();
    }

    private boolean acceptsWildOffering(class_1799 pStack) {
        return strikeProfile().taming().acceptsWildOffering(pStack);
    }
    private boolean acceptsOwnedFood(class_1799 pStack) {
        return DragonFoodRules.isOwnedFood(breedingSpecies(), pStack);
    }

    private static double acceptedPlayerMovementSquared(class_1657 pPlayer) {
        // Non-server players report zero movement, so they never count as moving deliberately.
        return pPlayer instanceof class_3222 serverPlayer ? serverPlayer.method_60478().method_37268() : 0.0D;
    }

    private boolean hasDeliberateOfferingMovement(class_1657 pPlayer) {
        return pPlayer instanceof class_3222 serverPlayer
                && NightFuryTamingRules.hasDeliberateOfferingMovement(acceptedPlayerMovementSquared(serverPlayer),
                serverPlayer.method_5624());
    }

    private void clearTamingDiagnostics() {
        // With no recipient there is no one to clear, which keeps repeated resets from sending
        // packets.
        if (diagnosticsRecipient == null) return;
        class_1657 previous = method_37908().method_18470(diagnosticsRecipient);
        if (previous instanceof class_3222 serverPlayer) BDANetwork.sendPacketToPlayer(serverPlayer,
                TamingDiagnosticsPayload.clear(method_5667(), method_5628()));
        diagnosticsRecipient = null;
    }

    /**
     * Rejected offerings and diagnostics are cleared together with trust and suspicion, so a fresh
     * attempt starts with no memory of earlier refusals.
     */
    private void resetTamingProgress() {
        naturalTaming.clear();
        rejectedFeedOfferings.clear();
        clearTamingDiagnostics();
        finishPendingInteraction();
        currentTamer = null;
        tamingTicks = 0;
        feedCooldownTicks = 0;
        rejectedFeedCooldownTicks = 0;
        setTrust(0.0F);
        setSuspicion(0.0F);
        suspicionFloorActive = false;
    }

    private void tickTamedState() {
        companionIdle.observe(this, getCommand());
        endGroundEncounterPresentation();
        // During a recall every pose and sit timer is dropped and nothing else runs this tick, so
        // sitting or sleeping cannot hold the dragon in place.
        if (DragonRecallServerService.isRecalling(this)) {
            wildSitTicks = 0;
            sleepTicks = 0;
            setBehavior(BehaviorState.TAMED);
            return;
        }
        // A rival warning outranks idle head tracking of nearby players; the gaze is raised to the
        // rival's eye height.
        if (!method_5782() && method_5968() == null && rivalWarningTarget != null) {
            field_6011.method_12778(HEAD_TRACKING, true);
            DragonCombatKnowledge.position(this, rivalWarningTarget)
                    .ifPresent(point -> faceStationaryThreat(point.method_1031(0.0, rivalWarningTarget.method_5751(), 0.0)));
        } else if (!method_5782() && method_5968() == null && method_24828()
                && getAction() == ActionState.NONE && getBehavior() != BehaviorState.SLEEPING) {
            class_1657 nearby = method_37908().method_18460(this, 12.0D);
            if (nearby != null && nearby.method_5805() && !nearby.method_7325() && method_6057(nearby)) {
                field_6011.method_12778(HEAD_TRACKING, true);
                if (calmHeadLookWeight(field_6012) > 0.0F) method_5988().method_6226(nearby, 12.0F, 12.0F);
            }
        }
        if (!method_5782() && getCommand() == DragonCommand.SIT) {
            // A SIT command that cannot be met on the spot, such as in water or without firm
            // ground, turns into landing or a swim to shore before the pose is set.
            if (!DragonFollowRules.canEnterSitPose(hasSubstantialGroundSupport(), method_5816())) {
                sleepTicks = 0;
                setBehavior(BehaviorState.TAMED);
                method_24346(false);
                tickLandThenSit();
                return;
            }
            // Once the dragon can sit, any water exit still running is finished before the landing
            // state is dropped.
            if (field_6011.method_12789(WATER_EXITING)) completeWaterExitHandoff();
            clearSitLandingTransition();
            method_24346(true);
        } else {
            clearSitLandingTransition();
        }

        if (!method_5782() && method_5968() == null && hasSubstantialGroundSupport() && sleepTicks == 0 && wildSitTicks == 0) {
            // Active time is capped at 2400 ticks so the counter cannot grow without bound while
            // the dragon stays busy.
            ordinaryActiveTicks = Math.min(2400, ordinaryActiveTicks + 1);
        }
        // A companion sit needs a calm, grounded dragon with nothing pending and an owner on foot;
        // in FOLLOW mode the owner must also be within 18 blocks (324 squared).
        boolean companionSit = !method_5782() && method_5968() == null && rivalWarningTarget == null
                && !method_6479() && getAction() == ActionState.NONE
                && pendingFeedPlayer == null && pendingBondPlayer == null && pendingInvitationPlayer == null
                && !juvenilePanic.running() && hasSubstantialGroundSupport() && !method_5816() && !isAiFlightActive()
                && companionIdle.ready() && method_35057() != null && !DragonAirborneFollow.isFlying(method_35057())
                && (getCommand() == DragonCommand.WANDER || getCommand() == DragonCommand.FOLLOW
                && method_5858(method_35057()) <= 324.0D);
        if (companionSit) {
            ordinaryActiveTicks = 0;
            sleepTicks = 0;
            // A value of 2 keeps the sit alive only briefly, so the pose ends within a tick or two
            // once any condition fails.
            wildSitTicks = 2;
            setBehavior(BehaviorState.SITTING);
            holdStationaryPose();
        } else {
            sleepTicks = 0;
            wildSitTicks = 0;
            setBehavior(threatWarningActive ? BehaviorState.WARNING : BehaviorState.TAMED);
            if (!method_5782() && (method_24345() || getCommand() == DragonCommand.SIT)) holdStationaryPose();
        }
    }

    private void tickLandThenSit() {
        // When flight is possible and no ground is touched, the managed landing lease takes over
        // this tick and the manual landing below is skipped.
        if (canUseAutonomousFlight() && !method_5816() && !method_5771() && !hasAutonomousLandingContact()) {
            managedLandingRequested = true;
            acquireAiFlightLease(AiFlightLease.MANAGED_LANDING);
            return;
        }
        // A running water-escape goal already steers movement; steering here too would make the
        // two fight.
        if (waterEscapeGoalOwnsMovement) return;
        if (method_5816()) {
            field_6011.method_12778(WATER_EXITING, true);
            class_243 dryShore = findDryShore();
            // If no dry shore is found, a fallback escape point keeps the dragon moving instead of
            // treading water.
            swimTowardShore(dryShore != null ? dryShore : fallbackWaterEscapePoint());
            return;
        }
        // The rejected target is forgotten only when the countdown reaches zero, so the same spot
        // may be chosen again after 200 ticks.
        if (sitLandingRejectedTicks > 0 && --sitLandingRejectedTicks == 0) {
            sitLandingRejectedTarget = class_243.field_1353;
        }
        // A target that stops being safe mid-approach is dropped and searched again instead of
        // being trusted.
        if (sitLandingTarget == class_243.field_1353 || !isFollowSafeLandingSite(class_2338.method_49637(
                sitLandingTarget.field_1352, sitLandingTarget.field_1351, sitLandingTarget.field_1350))) {
            sitLandingTarget = class_243.field_1353;
            sitLandingApproachTarget = class_243.field_1353;
            sitLandingDescending = false;
            resetSitLandingProgress();
            if (sitLandingSearchCooldownTicks > 0) {
                sitLandingSearchCooldownTicks--;
                forceSitGroundingDescent();
                return;
            }
            class_243 landing = findSitLandingTarget();
            if (landing == null) {
                // A failed search waits 20 ticks before trying again, and the dragon keeps
                // descending in the meantime.
                sitLandingSearchCooldownTicks = SIT_LANDING_RETRY_TICKS;
                forceSitGroundingDescent();
                return;
            }
            sitLandingSearchCooldownTicks = 0;
            sitLandingTarget = landing;
            // The approach point lies 6 blocks short of the landing, so the dragon arrives and
            // then drops straight down; with clear passage it descends at once.
            sitLandingApproachTarget = terminalLandingApproachTarget(landing, 6.0);
            sitLandingDescending = autonomousNavigation.hasClearPassage(
                    landing.method_1031(0.0, 0.1, 0.0));
            resetSitLandingProgress();
        }
        double distanceSquared = horizontalDistanceSquared(method_23317(), method_23321(),
                sitLandingApproachTarget.field_1352, sitLandingApproachTarget.field_1350);
        // Progress is measured toward the approach point while flying there and toward the landing
        // itself once descending, restarted when the phase changes.
        if (!sitLandingDescending && !DragonFollowRules.hasReachedLandingApproach(distanceSquared)) {
            if (updateSitLandingProgress(sitLandingApproachTarget)) {
                rejectStalledSitLanding();
                forceSitGroundingDescent();
                return;
            }
            restoreFlightNavigation();
            beginTakeoff();
            setAiFlightActive(true);
            method_5875(true);
            flyDirectlyTo(sitLandingApproachTarget, 1.35, false);
        } else {
            if (!sitLandingDescending) {
                sitLandingDescending = true;
                resetSitLandingProgress();
            }
            if (updateSitLandingProgress(sitLandingTarget)) {
                rejectStalledSitLanding();
                forceSitGroundingDescent();
                return;
            }
            if (snapToSitLandingIfSafe(sitLandingTarget)) driveControlledLanding(sitLandingTarget);
            else driveControlledLanding(sitLandingTarget);
        }
    }

    @Nullable
    private class_243 findSitLandingTarget() {
        class_2338 center = method_24515();
        class_2338 floor = landingFeetAt(center.method_10263(), center.method_10260());
        // With no floor below, height is taken as 12 so the ring search still runs.
        double height = floor == null ? 12.0 : method_23318() - floor.method_10264();
        // Only at 5 blocks or more does the dragon try the heading-based offsets first, which lets
        // it land ahead rather than straight down.
        if (height >= 5.0) {
            for (int index = 0; index < 36; index++) {
                DragonPoweredLanding.Horizontal offset = DragonPoweredLanding.sitLandingOffset(
                        method_36454(), height, index);
                class_243 candidate = trySubstantialSitLanding(
                        class_3532.method_15357(method_23317() + offset.x()),
                        class_3532.method_15357(method_23321() + offset.z()));
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        // Math.min(8, 32) always yields 8, so the strict search covers a radius of 8.
        class_243 strict = findSafeLandingNear(center.method_10263(), center.method_10260(),
                Math.min(8, SIT_LANDING_SEARCH_RADIUS), false,
                sitLandingRejectedTarget, sitLandingRejectedTicks);
        if (strict != null) return strict;
        // The fallback scans square rings out to 32 blocks; past radius 12 every second column is
        // tried, about halving the checks on outer rings.
        for (int radius = 1; radius <= SIT_LANDING_SEARCH_RADIUS; radius++) {
            int spacing = radius <= 12 ? 1 : 2;
            for (int offset = -radius; offset <= radius; offset += spacing) {
                class_243 candidate = trySubstantialSitLanding(center.method_10263() + offset,
                        center.method_10260() - radius);
                if (candidate != null) return candidate;
                candidate = trySubstantialSitLanding(center.method_10263() + offset,
                        center.method_10260() + radius);
                if (candidate != null) return candidate;
                candidate = trySubstantialSitLanding(center.method_10263() - radius,
                        center.method_10260() + offset);
                if (candidate != null) return candidate;
                candidate = trySubstantialSitLanding(center.method_10263() + radius,
                        center.method_10260() + offset);
                if (candidate != null) return candidate;
            }
        }
        return null;
    }

    @Nullable
    private class_243 trySubstantialSitLanding(int pX, int pZ) {
        class_2338 feet = landingFeetAt(pX, pZ);
        if (feet == null || !isSubstantialSitLandingSite(feet)) return null;
        class_243 candidate = landingTargetAt(feet);
        return isRejectedLandingTarget(candidate, sitLandingRejectedTarget, sitLandingRejectedTicks) ? null : candidate;
    }

    private boolean isSubstantialSitLandingSite(class_2338 pFeet) {
        // The site is rechecked at the canonical feet height for its column, so a caller's other Y
        // value cannot pass.
        class_2338 canonicalFeet = landingFeetAt(pFeet.method_10263(), pFeet.method_10260());
        if (canonicalFeet == null) return false;
        class_2338 support = canonicalFeet.method_10074();
        class_2680 supportState = method_37908().method_8320(support);
        // Fluid support and blocks in the two excluded tags are refused as footing.
        return method_37908().method_8316(support).method_15769()
                && !supportState.method_26164(class_3481.field_15503)
                && !supportState.method_26164(class_3481.field_15475)
                && isSubstantialLandingSite(canonicalFeet);
    }

    private boolean updateSitLandingProgress(class_243 pProgressTarget) {
        double distance = method_19538().method_1022(pProgressTarget);
        if (madeMeaningfulLandingProgress(distance, sitLandingBestDistance)) {
            sitLandingBestDistance = distance;
            sitLandingNoProgressTicks = 0;
            return false;
        }
        // A stall is declared after 100 ticks without meaningful gain over the best distance seen.
        return ++sitLandingNoProgressTicks >= LANDING_NO_PROGRESS_TIMEOUT_TICKS;
    }

    private void resetSitLandingProgress() {
        sitLandingNoProgressTicks = 0;
        sitLandingBestDistance = Double.POSITIVE_INFINITY;
    }

    /**
     * A stalled site is avoided for 200 ticks, and no new search starts for 40, so the dragon does
     * not loop on the same spot.
     */
    private void rejectStalledSitLanding() {
        sitLandingRejectedTarget = sitLandingTarget;
        sitLandingRejectedTicks = FAILED_LANDING_RETRY_TICKS;
        sitLandingTarget = class_243.field_1353;
        sitLandingApproachTarget = class_243.field_1353;
        sitLandingDescending = false;
        sitLandingSearchCooldownTicks = STALLED_SIT_FALLBACK_DESCENT_TICKS;
        resetSitLandingProgress();
    }

    private void clearSitLandingTransition() {
        // The early return keeps an already cleared state from releasing the lease and stopping
        // flight again every tick.
        if (sitLandingTarget == class_243.field_1353 && !sitLandingDescending
                && !mountedLandingFlare && sitLandingSearchCooldownTicks == 0
                && sitLandingRejectedTarget == class_243.field_1353
                && sitLandingNoProgressTicks == 0) return;
        sitLandingTarget = class_243.field_1353;
        sitLandingApproachTarget = class_243.field_1353;
        sitLandingDescending = false;
        mountedLandingFlare = false;
        sitLandingSearchCooldownTicks = 0;
        sitLandingRejectedTarget = class_243.field_1353;
        sitLandingRejectedTicks = 0;
        resetSitLandingProgress();
        setAiFlightActive(false);
        releaseAiFlightLease(AiFlightLease.MANAGED_LANDING);
        method_5875(false);
        field_6011.method_12778(WATER_EXITING, false);
    }

    private void tickCombatTargetLimits() {
        class_1309 target = method_5968();
        // A SIT command on an unmounted dragon drops combat before any target checks.
        if (!method_5782() && getCommand() == DragonCommand.SIT) {
            clearCombatForSitCommand();
            return;
        }
        if (target == null) {
            combatLostSightTicks = 0;
        } else if (!target.method_5805() || !method_18395(target)
                || !allowsAutonomousCombatTarget(target) || target.method_5816()
                && isWildPreyTarget(target)
                || target instanceof class_1657 player && player.method_7337() || method_5782() || method_6479()) {
            method_5980(null);
            combatLostSightTicks = 0;
        } else {
            Optional<class_243> known = DragonCombatKnowledge.position(this, target);
            if (known.isPresent()) {
                combatLostSightTicks = 0;
                // A known target more than 120 blocks away (14400 squared) is dropped.
                if (known.get().method_1025(method_19538()) > 14400.0D) method_5980(null);
            } else if (++combatLostSightTicks >= 20) {
                method_5980(null);
                combatLostSightTicks = 0;
            }
        }
    }

    private void updateCombatAttributes() {
        DragonSpeciesAttributeRules.Values values = DragonSpeciesAttributeRules.refresh(
                speciesBaseAttackDamage(), speciesBaseGroundSpeed(), speciesBaseFlightSpeed());
        method_5996(class_5134.field_23721).method_6192(values.attackDamage());
        method_5996(class_5134.field_23719).method_6192(values.groundSpeed());
        method_5996(class_5134.field_23720).method_6192(values.flightSpeed());
    }
    protected double speciesBaseAttackDamage() { return strikeProfile().attributes().attackDamage(); }
    protected double speciesBaseGroundSpeed() { return strikeProfile().attributes().groundSpeed(); }
    protected double speciesBaseFlightSpeed() { return strikeProfile().attributes().flightSpeed(); }

    public boolean knockDownByBolas() {
        return knockDownByBolas(null);
    }

    private boolean retainsSupportedGroundHuntStep(@Nullable class_1309 pTarget) {
        boolean gravityDriven = !this.isAiFlightActive() && !this.method_5740() && !this.method_5782() && !this.method_5816()
                && !this.method_5771();
        // Only a wild prey target qualifies, and the commitment must first allow the step before
        // any terrain is probed.
        if (!this.isWildPreyTarget(pTarget)
                || !this.groundHuntCommitment.retainsDryGroundStep(gravityDriven, this.unsupportedAirTicks,
                        this.method_18798().field_1351, 0.0, true)) {
            return false;
        }
        class_238 body = this.method_5829();
        class_238 search = body.method_1012(0.0, -1.25, 0.0);
        if (!DragonBodyPassage.loaded(this, search)) {
            return false;
        }
        // Support is scanned downward from just under the feet (0.08) to 1.25 blocks below, and
        // the first block shape under the dragon's centre within that range decides the result.
        for (int y = class_3532.method_15357(body.field_1322 - 0.08);
                y >= class_3532.method_15357(body.field_1322 - 1.25); y--) {
            class_2338 support = class_2338.method_49637(this.method_23317(), y, this.method_23321());
            // Any fluid in the column ends the check, because this step is kept only for dry
            // ground.
            if (!this.method_37908().method_8316(support).method_15769()) return false;
            for (class_238 part : this.method_37908().method_8320(support)
                    .method_26220(this.method_37908(), support).method_1090()) {
                // Shape parts that do not lie under the dragon's centre X/Z are skipped.
                if (this.method_23317() < support.method_10263() + part.field_1323
                        || this.method_23317() > support.method_10263() + part.field_1320
                        || this.method_23321() < support.method_10260() + part.field_1321
                        || this.method_23321() > support.method_10260() + part.field_1324) continue;
                double drop = body.field_1322 - support.method_10264() - part.field_1325;
                // Only drops from 0 to 1.25 blocks count as a step; a surface above the feet or
                // deeper than the search range is ignored.
                if (drop < 0.0 || drop > 1.25) continue;
                // The landing sweep is shrunk by 1.0E-5 so that merely touching the surface does
                // not count as a collision.
                class_238 landingSweep = body.method_1012(0.0, -drop, 0.0).method_1011(1.0E-5);
                return this.groundHuntCommitment.retainsDryGroundStep(gravityDriven, this.unsupportedAirTicks,
                        this.method_18798().field_1351, drop,
                        !this.method_37908().method_22345(landingSweep)
                                && this.method_37908().method_8621().method_11966(landingSweep)
                                && this.method_37908().method_20743(this, landingSweep).isEmpty()
                                && DragonBodyPassage.sweep(this, DragonBodyPassage.localBody(this),
                                        this.method_19538(), this.method_19538().method_1031(0.0, -drop, 0.0),
                                        new DragonBodyPassage.ProbeBudget(2048)) == null);
            }
        }
        return false;
    }

    private boolean shouldPrioritizeThreatEscape() {
        return this.strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                && this.canUseAutonomousFlight()
                && (this.field_6012 < this.urgentFlightUntilTick || this.threatWarningActive
                        || !this.method_6181() && this.method_5968() != null
                                && this.hasRecentThreateningProjectile());
    }

    private boolean hasRecentThreateningProjectile() {
        long now = this.method_37908().method_8510();
        // Only projectile sounds heard within the last 30 ticks count; a tick later than now is
        // ignored.
        return this.awareness.memory().sounds().stream().anyMatch(s -> s.kind().equals("projectile")
                && now >= s.tick() && now - s.tick() <= 30L);
    }

    /**
     * The target must be the current attack target and alive; any taming, feeding, bonding,
     * sitting, riding, downed, water or lava state blocks autonomous combat.
     */
    protected final boolean canAdmitAutonomousCombatTarget(@Nullable class_1309 pTarget) {
        return pTarget != null && pTarget == this.method_5968() && this.allowsAutonomousCombatTarget(pTarget)
                && pTarget.method_5805() && !pTarget.method_5771() && !this.hasTameSitCommand()
                && !this.method_24345() && !this.method_5782() && !this.isVisuallyDowned() && !this.method_6479()
                && !this.method_5816() && !this.method_5771() && !this.hasActiveNaturalTamingEncounter()
                && this.pendingFeedPlayer == null && this.pendingBondPlayer == null
                && !this.field_6011.method_12789(GROUND_ENCOUNTER)
                && this.getAction() != ActionState.EAT && this.getAction() != ActionState.BONDING
                && this.method_18395(pTarget);
    }

    protected final boolean canAdmitAutonomousAerialCombat(@Nullable class_1309 pTarget) {
        return this.canAdmitAutonomousCombatTarget(pTarget) && !this.autonomousRimRecoveryActive
                && this.canUseAutonomousFlight()
                && this.waterExitRecoveryTicks == 0 && this.autonomousAerialRecoveryTicks == 0
                && DragonLifeStageRules.canUseRangedAttack(this.getDragonLifeStage())
                && !this.isFireSuppressed()
                && DragonCombatKnowledge.position(this, pTarget)
                        .filter(p -> p.method_1025(this.method_19538()) <= this.strikeProfile().combat()
                                .retentionRange() * this.strikeProfile().combat().retentionRange())
                        .isPresent()
                && !this.shouldUseCloseBite(pTarget);
    }

    private boolean isEligibleRivalTarget(class_1309 pTarget) {
        return DragonRivalTargetGoal.eligible(this, pTarget,
                this.allowsAutonomousCombatTarget(pTarget)
                        && !this.isVisuallyDowned()
                        && !this.method_6479()
                        && !this.method_5816()
                        && !this.method_5771()
                        && !BdaDragonTargeting.isBolaRestrained(this)
                        && !this.hasCommittedNaturalTamingEncounter()
                        && this.pendingFeedPlayer == null
                        && this.pendingBondPlayer == null
                        && this.wildAggroPlayer == null
                        && this.getAction() != ActionState.EAT
                        && this.getAction() != ActionState.BONDING);
    }

    private boolean isEligibleControlledRivalAttention(class_1309 pTarget) {
        return DragonRivalTargetGoal.eligible(this, pTarget,
                DragonControlledRivalAttentionGoal.isControlled(this)
                        && !DragonRecallServerService.isRecalling(this)
                        && !(pTarget instanceof RedDeathEntity)
                        && this.method_18395(pTarget)
                        && !this.isVisuallyDowned()
                        && !this.method_6479()
                        && !this.method_5816()
                        && !this.method_5771()
                        && !BdaDragonTargeting.isBolaRestrained(this)
                        && !this.hasCommittedNaturalTamingEncounter()
                        && this.pendingFeedPlayer == null
                        && this.pendingBondPlayer == null
                        && this.wildAggroPlayer == null
                        && this.getAction() != ActionState.EAT
                        && this.getAction() != ActionState.BONDING);
    }

    private boolean canUseAerialPlasmaAttack(@Nullable class_1309 pTarget) {
        if (pTarget == null || !this.canAdmitAutonomousAerialCombat(pTarget)
                || !this.canUseAutonomousFlight() || !pTarget.method_5805() || this.isFireSuppressed()
                || this.method_5816() || this.waterExitRecoveryTicks > 0 || this.isVisuallyDowned()
                || this.method_5782() || this.method_6479() || !this.method_18395(pTarget)
                || this.shouldUseCloseBite(pTarget)
                || DragonCombatKnowledge.position(this, pTarget)
                        .filter(p -> p.method_1025(this.method_19538()) <= 14400.0).isEmpty()) {
            return false;
        }
        // A target that is not a hostile, hooligan or rival is allowed only for a tamed dragon, a
        // running retaliation, a continuing wild hunt, or the recorded wild aggro player.
        if (!this.isEligibleHostileTarget(pTarget) && !this.isEligibleHooliganTarget(pTarget)
                && !this.isEligibleRivalTarget(pTarget)) {
            if (this.method_6181()) return true;
            // A running retaliation goal against this non-player target admits it.
            if (!(pTarget instanceof class_1657)) {
                if (this.field_6185.method_35115().stream()
                        .filter(wrapped -> wrapped.method_19056())
                        .anyMatch(wrapped -> wrapped.method_19058() instanceof RememberedDragonRetaliationGoal retaliation
                                && retaliation.isRetaliatingAgainst(pTarget))) {
                    return true;
                }
            }
            if (this.isWildPreyTarget(pTarget)) return this.canContinueWildHunt(pTarget);
            return pTarget instanceof class_1657 player && this.wildAggroPlayer != null
                    && this.wildAggroPlayer.equals(player.method_5667()) && canInfluenceWildNightFury(player);
        }
        return true;
    }

    private void cancelWildHunt() {
        this.groundHuntCommitment.resetTarget();
        // The hunt commitment is always reset; the attack target is cleared only while it is still
        // the wild prey.
        if (this.wildPreyTarget == null) return;
        if (this.isWildPreyTarget(this.method_5968())) this.method_5980(null);
        this.wildPreyTarget = null;
    }

    private void beginFeeding(class_1657 pPlayer, class_1542 pItem) {
        // A stored meal anchor is kept only for the same player whose position still matches the
        // same encounter; otherwise the anchor is dropped and the player's origin is recorded
        // again.
        if (this.mealInteractionPosition == null
                || !pPlayer.method_5667().equals(this.mealInteractionPlayer)
                || !NaturalTamingInteractionPosition.sameEncounter(
                        this.mealInteractionPlayerOrigin, pPlayer.method_19538())) {
            this.mealInteractionPosition = null;
            this.mealInteractionPlayer = pPlayer.method_5667();
            this.mealInteractionPlayerOrigin = pPlayer.method_19538();
        }
        this.mealRoutes.reset();
        this.syncTamingOfferingAnchor(pItem.method_19538());
        this.cancelWildHunt();
        if (this.mealInteractionPosition == null) {
            this.endGroundEncounterPresentation();
        }
        // A fresh offering clears any ignored canceled offering, so the new cod is not filtered
        // out.
        this.ignoredCanceledFeedOffering = null;
        this.offeringInspectTicks = 0;
        this.pendingFeedPlayer = pPlayer.method_5667();
        this.pendingFeedOffering = pItem.method_5667();
        // The dragon's position and facing are stored when feeding starts.
        this.pendingFeedOrigin = this.method_19538();
        this.pendingFeedOriginYaw = this.method_36454();
        this.pendingFeedOriginPitch = this.method_36455();
        this.feedApproachTicks = 0;
        this.feedReturnProgress.reset(); this.feedReturnRecoveryAttempted = false;
        this.pendingFeedConsumed = false;
        this.feedingPhase = NightFuryTamingRules.OfferingPhase.APPROACH;
        this.setBehavior(BehaviorState.FEEDING);
        this.setAction(ActionState.NONE, 0);
        this.useGroundFeedingNavigation();
        // The offering's pickup delay is set to 500 ticks so the player cannot take it back while
        // the dragon approaches.
        pItem.method_6982(500);
        this.method_5942().method_6340();
    }

    protected double offeringGroundMovementSpeed() {
        return 0.55D;
    }

    private void tickFeedingInteraction() {
        class_1657 player = this.method_37908().method_18470(this.pendingFeedPlayer);
        if (this.tickFeedingAwareness(player)) return;
        if (this.feedingPhase == NightFuryTamingRules.OfferingPhase.EATING) {
            this.holdStationaryPose();
            // Eating finishes in place once the action timer runs out.
            if (this.actionTicks == 0) this.finishMealInPlace();
            return;
        }
        if (this.feedingPhase == NightFuryTamingRules.OfferingPhase.RETURNING) {
            this.finishMealInPlace();
            return;
        }
        if (this.feedingPhase != NightFuryTamingRules.OfferingPhase.APPROACH || this.pendingFeedConsumed) {
            this.finishPendingInteraction();
            return;
        }

        double currentDistance = player == null ? Double.POSITIVE_INFINITY : this.method_5739(player);
        boolean moved = player != null && this.hasDeliberateOfferingMovement(player);
        // A deliberate move by the offering player cancels the meal and blocks new offerings for
        // 10 ticks; the distance and weapon state are stored for later reactions.
        if (moved) {
            this.lastObservedDistance = currentDistance;
            this.lastObservedWeapon = hasVisibleWeapon(player);
            this.rejectedFeedCooldownTicks = 10;
            this.finishPendingInteraction();
            return;
        }

        boolean sameSessionPlayer = player != null
                && (this.currentTamer == null || this.currentTamer.equals(player.method_5667()));
        // Suspicion of 50 or more ends the approach, as do the shared taming rules.
        boolean validApproach = player != null
                && this.getSuspicion() < 50.0F
                && NightFuryTamingRules.canContinueOfferingApproach(
                        player.method_5805(), player.method_7325(), player.method_7337(),
                        sameSessionPlayer,
                        !player.method_5624() && this.isGroundFeedingRouteActive(),
                        hasVisibleWeapon(player),
                        this.feedCooldownTicks == 0);
        if (!validApproach) {
            this.finishPendingInteraction();
            return;
        }

        class_1542 offering = this.getClaimedCodOffering(player);
        // The approach gives up after 480 ticks of approach; the counter is pre-incremented so the
        // first tick counts as 1, which the modulo checks below rely on.
        if (offering == null || ++this.feedApproachTicks > 480) {
            this.finishPendingInteraction();
            return;
        }
        if (offering.method_24828() && this.hasStableGroundSupport()
                && this.canReachOfferingWithPlantedTurn(offering)) {
            this.holdStationaryPose();
            // With the body planted, the dragon turns toward the cod in place until the mouth
            // reaches it; the current spot then becomes the anchor.
            if (this.reachableOfferingMouth(offering, this.field_6283) == null) {
                this.faceStationaryContact(offering.method_19538());
                this.offeringInspectTicks = 0;
                return;
            }
            // The mouth already reaches the offering from here, so the current position is the anchor.
            this.mealInteractionPosition = this.method_19538();
        }

        // Route validity is rechecked only every 10 approach ticks (ticks 1, 11, 21, ...), not
        // every tick; an invalidated anchor also ends the ground encounter presentation.
        if (this.mealInteractionPosition != null && this.feedApproachTicks % 10 == 1
                && mealRoutes.invalidate(this, this.mealInteractionPosition)) {
            this.mealInteractionPosition = null;
            this.endGroundEncounterPresentation();
        }

        if (this.mealInteractionPosition == null) {
            // While the offering is still in the air, no anchor is chosen and the dragon waits.
            if (!offering.method_24828()) {
                this.holdStationaryPose();
                return;
            }
            class_243 candidate = this.supportedMealAnchor(offering);
            if (candidate == null) {
                this.holdStationaryPose();
                return;
            }
            this.mealInteractionPosition = candidate;
            mealRoutes.selected();
        }

        class_238 bodyBox = this.method_5829();
        double bodyClearanceX = offering.method_23317() - class_3532.method_15350(offering.method_23317(),
                bodyBox.field_1323, bodyBox.field_1320);
        double bodyClearanceZ = offering.method_23321() - class_3532.method_15350(offering.method_23321(),
                bodyBox.field_1321, bodyBox.field_1324);
        double horizontalBodyClearanceSquared = bodyClearanceX * bodyClearanceX + bodyClearanceZ * bodyClearanceZ;
        double verticalOfferingDistance = Math.abs(offering.method_23318() - this.method_23318());
        boolean reachable = this.reachableOfferingMouth(offering, this.field_6283) != null;
        class_243 destination = this.mealInteractionPosition;
        boolean anchored = mealInteractionPosition != null;
        // 0.0144 is 0.12 squared, so "at anchor" horizontally means within 0.12 blocks of the
        // anchor in the horizontal plane.
        boolean horizontallyAtAnchor = anchored && destination.method_1020(this.method_19538()).method_37268() <= 0.0144D;
        // Being at the anchor also needs the height to be within 0.25 blocks and stable ground
        // support, so a body hovering above the spot does not count.
        boolean atAnchor = horizontallyAtAnchor && Math.abs(destination.field_1351 - this.method_23318()) <= 0.25D
                && this.hasStableGroundSupport();
        // Directly above a walkable anchor but still airborne: wait for the body to settle onto it.
        if (horizontallyAtAnchor && !atAnchor && !this.method_24828()
                && destination.field_1351 < this.method_23318()
                && this.method_23318() - destination.field_1351 <= 2.05D
                && this.isWalkableGroundDestination(new class_243(
                        this.method_23317(), destination.field_1351, this.method_23321()))) {
            this.holdStationaryPose();
            this.offeringInspectTicks = 0;
            return;
        }
        if (atAnchor) {
            this.holdStationaryPose();
            if (!reachable) {
                // If the cod cannot be reached even with a planted turn, the anchor is dropped so
                // a new one is chosen next tick.
                if (offering.method_24828() && !this.canReachOfferingWithPlantedTurn(offering)) {
                    this.mealInteractionPosition = null;
                    this.endGroundEncounterPresentation();
                } else {
                    this.faceStationaryContact(offering.method_19538());
                }
                this.offeringInspectTicks = 0;
                return;
            }
        }
        // With an anchor, movement continues until the anchor is reached; without one, it
        // continues until the mouth can reach the offering.
        if (anchored ? !atAnchor : !reachable) {
            // The offering's pickup delay is refreshed to 500 ticks on every moving tick, so the
            // player cannot pick the cod back up while the dragon approaches.
            offering.method_6982(500);
            this.setBehavior(BehaviorState.FEEDING);
            this.useGroundFeedingNavigation();
            DragonOfferingMovementRules.PlanarStep directStep = DragonOfferingMovementRules.stepTowards(
                    this.method_23317(), this.method_23321(), destination.field_1352, destination.field_1350,
                    0.35D);
            class_243 directStepVector = new class_243(directStep.deltaX(), 0.0D, directStep.deltaZ());
            boolean offeringVisible = this.method_6057(offering);
            // A straight step is used only when the offering is within 1.25 blocks vertically, the
            // anchor is within 0.12 blocks of the current height, the offering is in sight, the
            // stepped box is free of collisions, and a ground passage probe to the anchor finds no
            // blocker.
            boolean nextStepClear = verticalOfferingDistance <= 1.25D
                    && Math.abs(destination.field_1351 - this.method_23318()) <= 0.12D
                    && offeringVisible
                    && this.method_37908().method_8587(this, this.method_5829().method_18804(directStepVector))
                    && DragonGroundNavigation.groundPassage(this, this.method_19538(), destination,
                            new DragonBodyPassage.ProbeBudget(8192)) == null;
            boolean preciseGroundApproach = canWalkPreciseGroundApproach(destination);
            if (preciseGroundApproach) {
                this.method_5942().method_6340();
                this.method_5962().method_6239(destination.field_1352, destination.field_1351,
                        destination.field_1350, this.offeringGroundMovementSpeed());
            } else if (NightFuryTamingRules.canUseDirectOfferingApproach(horizontalBodyClearanceSquared,
                    verticalOfferingDistance, offeringVisible, nextStepClear)) {
                this.method_5942().method_6340();
                this.method_5962().method_6239(this.method_23317() + directStep.deltaX(), this.method_23318(),
                        this.method_23321() + directStep.deltaZ(), this.offeringGroundMovementSpeed());
            } else if (this.feedApproachTicks % 240 == 1 || this.method_5942().method_6357()
                    || this.method_5942().method_31267()) {
                // Re-plan only occasionally or once the current path is done or stuck.
                if (anchored) this.method_5942().method_6334(this.method_5942().method_6348(
                        class_2338.method_49638(destination), 0), this.offeringGroundMovementSpeed());
                else this.method_5942().method_6335(offering, this.offeringGroundMovementSpeed());
                this.mealRoutes.requested();
            }
            this.method_5988().method_6226(offering, 30.0F, 30.0F);
            return;
        }

        if (this.reachableOfferingMouth(offering, this.field_6283) == null) {
            this.offeringInspectTicks = 0;
            this.holdStationaryPose();
            return;
        }
        this.beginGroundEncounterPresentation(DragonOfferingMovementRules.stationaryBodyYaw(this.field_6283));
        // Head tracking is turned off while eating so the head keeps its fixed eating pose.
        this.field_6011.method_12778(HEAD_TRACKING, false);
        this.syncTamingOfferingAnchor(offering.method_19538());
        this.method_5942().method_6340();
        // Inspection lasts 4 ticks when natural taming already shows interest and 20 otherwise,
        // before the cod is eaten and trust is awarded.
        if (++this.offeringInspectTicks < (this.naturalTaming.interested() ? 4 : 20)) return;
        this.consumeClaimedCodAndAwardTrust(player, offering);
    }

    @Nullable
    private class_1542 getClaimedCodOffering(class_1657 pPlayer) {
        if (this.pendingFeedOffering != null && this.method_37908() instanceof class_3218 serverLevel) {
            class_1297 entity = serverLevel.method_14190(this.pendingFeedOffering);
            if (entity instanceof class_1542 item && item.method_5805()) {
                // A Night Fury only accepts cod; the item must also pass the wild-offering check
                // and be thrown by the same player who started the feeding.
                if (this.strikeProfile() == StrikeDragonSpeciesProfile.NIGHT_FURY
                        && !item.method_6983().method_31574(class_1802.field_8429)) return null;
                if (!this.acceptsWildOffering(item.method_6983())) return null;
                return item.method_24921() instanceof class_1657 owner && owner.method_5667().equals(pPlayer.method_5667())
                        ? item : null;
            }
            return null;
        }
        return null;
    }

    private boolean tickWildGroundActivity() {
        // Any of these conditions ends ground activity for this tick, but sit time is dropped only
        // when support is lost or a target exists; pending interactions keep the sit so it can
        // resume afterwards.
        if (method_6181() || !hasStableGroundSupport() || wildGroundActivityTicks <= 0 || method_5968() != null
                || pendingFeedPlayer != null || pendingBondPlayer != null) {
            if (!hasStableGroundSupport() || method_5968() != null) {
                wildSitTicks = 0;
            }
            return false;
        }
        // Active time counts up only while neither sleeping nor sitting, and is capped at 2400
        // ticks.
        if (sleepTicks == 0 && wildSitTicks == 0) {
            ordinaryActiveTicks = Math.min(2_400, ordinaryActiveTicks + 1);
        }
        chooseOrdinaryGroundActivity();
        // Sleep is checked before sit; chooseOrdinaryGroundActivity always clears one of the two,
        // so both are not expected to be positive together.
        if (sleepTicks > 0) {
            ordinaryActiveTicks = 0;
            sleepTicks--;
            // Each resting tick restarts the 200-tick rest cooldown, so a wild dragon cannot
            // choose another rest until 200 ticks after this one ends.
            wildGroundRestCooldownTicks = 200;
            wildSitTicks = 0;
            setBehavior(BehaviorState.SLEEPING);
            holdStationaryPose();
            return true;
        }
        if (wildSitTicks > 0) {
            ordinaryActiveTicks = 0;
            wildSitTicks--;
            wildGroundRestCooldownTicks = 200;
            setBehavior(BehaviorState.SITTING);
            holdStationaryPose();
            return true;
        }
        setBehavior(BehaviorState.ROAMING);
        return true;
    }

    private void chooseOrdinaryGroundActivity() {
        long now = method_37908().method_8510();
        // The policy is evaluated at most once every 20 ticks, so a chosen sleep or sit is not
        // reconsidered on every tick.
        if (now < nextOrdinaryDecisionTick) return;
        nextOrdinaryDecisionTick = now + 20L;
        var current = sleepTicks > 0 ? DragonDiscretionaryActivityPolicy.Choice.SLEEP
                : wildSitTicks > 0 ? DragonDiscretionaryActivityPolicy.Choice.SIT : DragonDiscretionaryActivityPolicy.Choice.ROAM;
        boolean stimulus = awareness.memory().interestingSound(now, 0L).isPresent()
                || awareness.memory().actors().stream().anyMatch(actor -> actor.hostile() && awareness.memory().isVisible(actor.id(), now));
        var selection = DragonDiscretionaryActivityPolicy.evaluate(this instanceof DeadlyNadderEntity
                ? DragonDiscretionaryActivityPolicy.Profile.NADDER
                : DragonDiscretionaryActivityPolicy.Profile.NIGHT_FURY,
                new DragonDiscretionaryActivityPolicy.Inputs(now, true,
                        hasStableGroundSupport(), current != DragonDiscretionaryActivityPolicy.Choice.ROAM
                        || (method_6181() ? ordinaryActiveTicks >= 200 : wildGroundRestCooldownTicks == 0),
                        !method_5942().method_6357(), method_37908().method_23886(), stimulus,
                        method_6032() / Math.max(1.0, method_6063()), getMountedFlightStamina()
                                / Math.max(1.0, getMountedFlightMaximumStamina()), ordinaryActiveTicks, current,
                        now + Math.max(sleepTicks, wildSitTicks)));
        // Durations are rerolled only when the choice changes, so continuing the same activity
        // keeps the remaining ticks. The random bounds are exclusive: 0..200 for sleep, 0..80 for
        // sit.
        if (selection.selected() != current) {
            sleepTicks = selection.selected() == DragonDiscretionaryActivityPolicy.Choice.SLEEP
                    ? NightFuryBehaviorRules.groundSleepTicks(field_5974.method_43048(201)) : 0;
            wildSitTicks = selection.selected() == DragonDiscretionaryActivityPolicy.Choice.SIT
                    ? NightFuryBehaviorRules.groundSitTicks(field_5974.method_43048(81)) : 0;
        }
        // The selection is recorded on every evaluation, including when nothing changed, with the
        // expiry taken from the longer of the two remaining timers.
        awareness.decisions().recordUtility(new DragonDiscretionaryActivityPolicy.Selection(now,
                selection.selected(), selection.reason(), now + Math.max(sleepTicks, wildSitTicks), selection.candidates()));
    }

    private void beginWildGroundActivity() {
        if (method_6181()) return;
        wildLandingRestPending = false;
        wildGroundActivityTicks = NightFuryBehaviorRules.groundActivityTicks(field_5974
                .method_43048(1201));
        // The hunt lock starts equal to the activity length, so canStartWildHunt blocks hunting
        // until it has counted down.
        wildGroundHuntLockTicks = wildGroundActivityTicks;
        wildGroundRestCooldownTicks = 200;
        wildSitTicks = 0;
        sleepTicks = 0;
        // Spread decision ticks across dragons by entity id
        nextOrdinaryDecisionTick = method_37908().method_8510() + Math.floorMod(method_5628(), 20);
    }
        private void beginPassiveWildAttention() {
            // Attention lasts between 30 and 60 ticks, since the random bound of 31 is exclusive.
            wildAttentionTicks = 30 + field_5974.method_43048(31);
            wildAttentionCooldownTicks = 0;
        }

        private void holdWildApproach(class_1657 pPlayer) {
            if (isAiFlightActive() || method_5740()) finishAutonomousTouchdown();
            else useGroundFeedingNavigation();
            beginGroundEncounterPresentation(field_6283);
            method_5942().method_6340();
            method_5875(false);
            // Horizontal motion is zeroed and vertical motion is clamped to zero or below, so the
            // dragon can still fall but cannot rise.
            method_18800(0.0, Math.min(0.0, method_18798().field_1351), 0.0);
            // The head keeps tracking only for a player who is continuing an accepted meal from
            // the same spot, unarmed, not sneaking, and not during a warning; anyone else gets the
            // stationary threat facing.
            boolean retainedMeal = naturalTaming.acceptedOfferings() > 0
                    && pPlayer.method_5667().equals(mealInteractionPlayer)
                    && NaturalTamingInteractionPosition.sameEncounter(mealInteractionPlayerOrigin, pPlayer.method_19538())
                    && getBehavior() != BehaviorState.WARNING && !hasVisibleWeapon(pPlayer)
                    && !pPlayer.method_5624();
            field_6011.method_12778(HEAD_TRACKING, !retainedMeal);
            if (!retainedMeal) faceStationaryThreat(pPlayer.method_33571());
            encounterHeadLeadTicks = 0;
        }

        private void beginGroundEncounterPresentation() {
            beginGroundEncounterPresentation(method_36454());
        }

        private void beginGroundEncounterPresentation(float pAnchorYaw) {
            // Body yaw is latched only when the presentation starts; later calls do not move the
            // anchor.
            if (!field_6011.method_12789(GROUND_ENCOUNTER)) {
                field_6011.method_12778(ENCOUNTER_BODY_YAW, class_3532.method_15393(pAnchorYaw));
                field_6011.method_12778(GROUND_ENCOUNTER, true);
            }
        }

        private void endGroundEncounterPresentation() {
            field_6011.method_12778(GROUND_ENCOUNTER, false);
            field_6011.method_12778(HEAD_TRACKING, false);
            encounterHeadLeadTicks = 0;
        }

        @Nullable
        private class_1657 selectObservedPlayer() {
            // Once aggro is latched, only that player can be observed; if the player is gone or
            // can no longer influence the dragon this returns null and does not fall back to
            // scanning.
            if (wildAggroPlayer != null) {
                var aggressiveTarget = method_37908().method_18470(wildAggroPlayer);
                return aggressiveTarget != null && canInfluenceWildNightFury(aggressiveTarget) ? aggressiveTarget : null;
            }
            class_1657 selected = null;
            int selectedThreat = Integer.MIN_VALUE;
            double selectedDistance = Double.POSITIVE_INFINITY;
            for (var candidate : method_37908().method_8390(
                    class_1657.class, method_5829().method_1014(96.0), DragonEntity::canInfluenceWildNightFury)) {
                var distance = method_5739(candidate);
                var visible = method_5985().method_6369(candidate);
                if (!visible || !NightFuryTamingRules.canDetect(distance, true)) continue;
                // A candidate beyond 24 blocks counts as passive only while suspicion is under 40
                // and it is not the current tamer; the tamer is never demoted this way.
                var distantPassiveCandidate = distance > 24.0 && getSuspicion() < 40.0F
                        && (currentTamer == null || !currentTamer.equals(candidate.method_5667()));
                // Threat ranks run from 5 down to 1: aiming a ranged weapon outranks everything,
                // and a distant passive candidate drops to 0 even if it is armed or inside
                // hard-threat range, because this check comes before those.
                int threat = visible && isAimingRangedWeapon(candidate) ? 5
                        : distantPassiveCandidate ? 0
                        : NightFuryTamingRules.isWithinHardThreatDistance(distance) ? 4
                        : visible && (hasVisibleWeapon(candidate) || hasArmor(candidate)) ? 3
                        : currentTamer != null && currentTamer.equals(candidate.method_5667()) ? 2 : 1;
                // A higher threat always wins; on equal threat the closer player wins, so the
                // result depends on distance and not on the order the world lists players.
                if (threat > selectedThreat || (threat == selectedThreat && distance < selectedDistance)) {
                    selected = candidate;
                    selectedThreat = threat;
                    selectedDistance = distance;
                }
            }
            if (selected != null) return selected;
            // The remembered player is used only when no visible candidate qualified, only while
            // memory ticks remain, and only within 120 blocks, a wider range than the 96-block
            // scan box.
            if (observedPlayer != null && playerMemoryTicks > 0) {
                var rememberedPlayer = method_37908().method_18470(observedPlayer);
                if (rememberedPlayer != null && canInfluenceWildNightFury(rememberedPlayer)
                        && method_5739(rememberedPlayer) < 120.0) {
                    return rememberedPlayer;
                }
            }
            return null;
        }

        private void latchWildAggro(class_1657 pPlayer) {
            if (!canInfluenceWildNightFury(pPlayer)) return;
            clearTamingDiagnostics();
            endGroundEncounterPresentation();
            cancelWildHunt();
            wildAggroPlayer = pPlayer.method_5667();
            finishPendingInteraction();
            // The interrupt is told whether the aggressor is the current tamer, so progress is
            // handled differently for the tamer than for a bystander.
            naturalTaming.interrupt(currentTamer != null && currentTamer.equals(pPlayer.method_5667()));
            tamingTicks = 0;
            playerMemoryTicks = 1_000;
            setTrust(naturalTaming.trust(naturalTamingSpecies()));
            setSuspicion(100.0F);
            setBehavior(BehaviorState.AGGRO);
            method_5980(pPlayer);
        }

        private void releaseWildAggro() {
            endGroundEncounterPresentation();
            wildAggroPlayer = null;
            method_5980(null);
            // Suspicion is set to 39, just under the 40 threshold used for distant passive
            // candidates, and searchTicks is set to 500 so hunting stays blocked while the dragon
            // searches.
            setSuspicion(39.0F);
            setBehavior(BehaviorState.OBSERVE);
            searchTicks = 500;
        }

        private void scanForThrownCod() {
            if (!naturalTaming.needsFood(naturalTamingSpecies())) return;
            // During bola grace the dragon ignores food while its current target is still alive.
            if (bolaRecovery.graceTicks() > 0 && method_5968() != null && method_5968().method_5805()) return;
            clearStaleIgnoredCanceledFeedOffering();
            if (pendingFeedPlayer != null || feedCooldownTicks > 0
                    || rejectedFeedCooldownTicks > 0 || !hasStableGroundSupport()) return;
            // Offerings are ordered with the locked tamer's items first, then by squared distance,
            // then by UUID, so the same item is chosen on every scan when distances tie.
            List<class_1542> offerings = method_37908().method_8390(class_1542.class,
                    method_5829().method_1014(21.0), item -> item.method_5805() && acceptsWildOffering(item.method_6983())).stream()
                    .sorted(Comparator.comparingInt(this::lockedTamerOfferingPriority)
                            .thenComparingDouble(this::method_5858)
                            .thenComparing((Function<class_1542, UUID>) class_1297::method_5667))
                    .toList();
            // Rejected UUIDs are pruned to items still in range, so the set cannot grow without
            // bound and a returning item is judged afresh.
            if (!rejectedFeedOfferings.isEmpty()) {
                Set<UUID> nearbyFood = new HashSet<>();
                for (class_1542 item : offerings) nearbyFood.add(item.method_5667());
                rejectedFeedOfferings.retainAll(nearbyFood);
            }
            // At most one offering is judged per scan, because of the break after the first item
            // that passes the owner and distance checks.
            for (class_1542 item : offerings) {
                if (isCanceledOfferingIgnored(item)) continue;
                if (!(item.method_24921() instanceof class_1657 player) || !canInfluenceWildNightFury(player)
                        || (currentTamer != null && !currentTamer.equals(player.method_5667()))
                        || item.method_5858(player) > 25.0) continue;
                var attempt = new NightFuryTamingRules.FeedAttempt(method_5739(player), true,
                        !player.method_5624(), hasVisibleWeapon(player),
                        hasDeliberateOfferingMovement(player), feedCooldownTicks == 0);
                if (NightFuryTamingRules.canAcceptFeed(getSuspicion(), attempt,
                        naturalTaming.interested() && currentTamer != null
                                && currentTamer.equals(player.method_5667()),
                        getBehavior() == BehaviorState.WARNING || getBehavior() == BehaviorState.AGGRO)
                        && (currentTamer == null || currentTamer.equals(player.method_5667()))) {
                    beginFeeding(player, item);
                } else {
                    // Suspicion rises by 15 only the first time a given item is rejected; the
                    // 40-tick cooldown is restarted on every rejection.
                    if (rejectedFeedOfferings.add(item.method_5667())) {
                        setSuspicion(getSuspicion() + 15.0F);
                    }
                    rejectedFeedCooldownTicks = 40;
                }
                break;
            }
        }

        private int lockedTamerOfferingPriority(class_1542 pItem) {
            // Priority 0 sorts first; with no tamer every item ties at 0 and distance decides.
            if (currentTamer == null) return 0;
            return pItem.method_24921() instanceof class_1657 owner
                    && currentTamer.equals(owner.method_5667()) ? 0 : 1;
        }

    private boolean canStartWildHunt() {
            boolean playerEncounter = hasActiveNaturalTamingEncounter() || observedPlayer != null
                    || wildAggroPlayer != null || searchTicks > 0 || hasNearbyWildPlayer();
            boolean interactionPending = pendingFeedPlayer != null || pendingBondPlayer != null;
            return NightFuryBehaviorRules.canStartWildHunt(!method_6181(), getBehavior() == BehaviorState.ROAMING,
                    playerEncounter, interactionPending, method_5968() != null,
                    wildHuntCooldownTicks == 0 && wildGroundHuntLockTicks == 0, method_18410());
            }

            private boolean hasNearbyWildPlayer() {
                return method_37908().method_8390(
                class_1657.class, method_5829().method_1014(96.0), DragonEntity::canInfluenceWildNightFury).stream()
                .anyMatch(player -> {
                        double distance = method_5739(player);
                        return NightFuryTamingRules.canDetect(distance, method_5985().method_6369(player))
                                && (distance <= 24.0 || isAimingRangedWeapon(player));
                });
            }

            private boolean canContinueWildHunt(@Nullable class_1309 pTarget) {
            return pTarget != null && isWildPreyTarget(pTarget) && !hasActiveNaturalTamingEncounter()
                    && observedPlayer == null && wildAggroPlayer == null && pendingFeedPlayer == null
                    && pendingBondPlayer == null && searchTicks == 0 && !hasNearbyWildPlayer()
                    && isEligibleWildPrey(pTarget);
            }

            private boolean isEligibleWildPrey(class_1309 pTarget) {
                class_243 knownPosition = DragonCombatKnowledge.position(this, pTarget).orElse(null);
                // Prey with no known position is never eligible, and neither is prey that is
                // aimable but sneaking.
                if (knownPosition == null || DragonCombatKnowledge.canAim(this, pTarget) && pTarget.method_5816()) {
                    return false;
                }
                boolean supportedSpecies = pTarget instanceof class_1472 || pTarget instanceof class_1428
                        || pTarget instanceof class_1430 || (Object) pTarget instanceof class_1452;
                boolean protectedPet = pTarget instanceof DragonEntity
                        || pTarget instanceof class_1321 tamable && tamable.method_6181()
                        || (Object) pTarget instanceof class_1496 horse && horse.method_6727();
                boolean namedOrLeashed = pTarget.method_16914()
                        || pTarget instanceof class_1308 mob && mob.method_60953();
                return NightFuryBehaviorRules.isEligibleWildPrey(supportedSpecies, pTarget.method_5805(),
                        pTarget.method_6109(), protectedPet, namedOrLeashed,
                        method_19538().method_1025(knownPosition) <= 72.0 * 72.0, method_18410()
                                && method_18407(class_2338.method_49638(knownPosition)));
            }

            private boolean isEligibleHostileTarget(class_1309 pTarget) {
            // A tamed dragon may target hostiles only when the ownership handoff allows it; a wild
            // one also needs to be free of any player encounter.
            return pTarget instanceof class_1588 && (!method_6181() || ownershipCombatHandoff.canAcquire(pTarget.method_5667()))
                    && allowsAutonomousCombatTarget(pTarget)
                    && pTarget.method_5805() && !isVisuallyDowned() && !method_5782() && !method_6479()
                    && !method_5722(pTarget) && (method_6181() || (!hasActiveNaturalTamingEncounter()
                    && observedPlayer == null && wildAggroPlayer == null && pendingFeedPlayer == null
                    && pendingBondPlayer == null))
                    && method_18395(pTarget);
            }

            private boolean isEligibleHooliganTarget(class_1309 pTarget) {
                return pTarget instanceof HooliganEntity && !method_6181() && method_6139() == null
                        && allowsAutonomousCombatTarget(pTarget)
                        && pTarget.method_5805() && !pTarget.method_5771() && !method_5771()
                        && !isVisuallyDowned() && !method_5782() && !method_6479() && !method_24345()
                        && !hasActiveNaturalTamingEncounter() && pendingFeedPlayer == null
                        && pendingBondPlayer == null && wildAggroPlayer == null
                        && getAction() != ActionState.EAT && getAction() != ActionState.BONDING
                        && !method_5722(pTarget) && method_18395(pTarget);
            }

                protected boolean allowsAutonomousCombatTarget(class_1309 pTarget) {
                        return !(pTarget instanceof RedDeathEntity)
                                        && DragonFollowDefense.permits(this, pTarget);
                }

            private boolean isWildPreyTarget(@Nullable class_1309 pTarget) {
            return pTarget != null && wildPreyTarget != null && wildPreyTarget.equals(pTarget.method_5667());
            }

            private boolean shouldUseCloseBite(class_1309 pTarget) {
            if ((!hasStableGroundSupport() && !retainsSupportedGroundHuntStep(pTarget))
                            || shouldPrioritizeThreatEscape()) return false;
            if (method_5816() && !(pTarget instanceof class_1657)) return false;
            // When the target cannot be aimed at, only a committed wild-prey hunt may keep biting,
            // using its last known position.
            if (!DragonCombatKnowledge.canAim(this, pTarget)) {
                return retainsLastSeenGroundHunt(pTarget);
            }
            // A target with zero or negative max health counts as health fraction 0 instead of
            // dividing by zero.
            double healthFraction = pTarget.method_6063() <= 0.0F ? 0.0
                            : pTarget.method_6032() / pTarget.method_6063();
            boolean ordinaryBite = NightFuryBehaviorRules.shouldUseCloseBite(
                    isWildPreyTarget(pTarget), method_5739(pTarget), healthFraction);
            // Wild prey goes through the ground-hunt commitment, which is given whether the target
            // is within 3.5 blocks.
            return isWildPreyTarget(pTarget)
                    ? groundHuntCommitment.prefersGround(ordinaryBite, method_5739(pTarget) <= 3.5)
                    : ordinaryBite;
            }

                private boolean retainsLastSeenGroundHunt(@Nullable class_1309 pTarget) {
                return isWildPreyTarget(pTarget)
                                && groundHuntCommitment.retainsLastSeenPursuit(
                                DragonCombatKnowledge.position(this, pTarget).isPresent());
                }

    /**
     * Decides whether the body yaw must stay fixed this tick. Each early return ranks one rule
     * above the next: a rider on the ground always locks, and having no solid ground or being in
     * water never locks.
     */
    private boolean shouldLockStationaryBodyRotation() {
        if (method_5782() && !this.isMountedFlightActive()) {
            return true;
        }

        if (!this.hasSubstantialGroundSupport() || this.method_5816()) {
            return false;
        }
        if (this.isMountedRangedAttackTurning()) {
            // Mounted dragons lock body rotation while aligning a ranged shot or firing plasma.
            // This only applies when not in mounted flight, because the earlier ground-support
            // check already excluded water and unsupported positions.
            return true;
        }
        // Only the base dragon type counts as stationary by travel distance alone. The threshold
        // of 0.00001 blocks is effectively zero ground movement since the previous tick.
        if (this.method_5864() == BDAEntities.DRAGON.get()
                && this.previousGroundTravelDistance < 0.00001) {
            return true;
        }
        if (this.field_6011.method_12789(GROUND_ENCOUNTER)
                || this.getAction() == DragonEntity.ActionState.EAT) {
            return true;
        }
        // An untamed-by-rider tamed dragon with no target and an idle navigator locks rotation
        // once the ground-turning helper judges it stationary. This keeps it from spinning in
        // place while waiting.
        if (this.method_6181() && !this.method_5782() && this.method_5968() == null
                && this.method_5942().method_6357()
                && DragonGroundTurning.isStationary(this.previousGroundTravelDistance)) {
            return true;
        }
        // For a dragon that has passengers, sitting is judged by the actual pose. Otherwise the
        // dragon counts as sitting either through the sitting flag or through the SIT command.
        return this.getBehavior() == DragonEntity.BehaviorState.SITTING
                || this.getBehavior() == DragonEntity.BehaviorState.SLEEPING
                || (this.method_5782() ? this.isGenuinelySittingPose()
                        : this.method_24345() || this.getCommand() == DragonCommand.SIT);
    }

    /**
     * True only for a mounted, grounded dragon that is aligning a ranged shot or is mid-plasma.
     * The synced flag lets clients see the turn as well as the server.
     */
    protected boolean isMountedRangedAttackTurning() {
        return this.method_5782() && !this.isMountedFlightActive()
                && (this.field_6011.method_12789(MOUNTED_RANGED_ALIGNING)
                        || this.getAction() == DragonEntity.ActionState.PLASMA);
    }

    @Nullable
    @Override
    public class_1315 method_5943(class_5425 pLevel, class_1266 pDifficulty, class_3730 pSpawnType, @Nullable class_1315 pSpawnGroupData) {
        class_1315 spawnGroupData = super.method_5943(pLevel, pDifficulty, pSpawnType, pSpawnGroupData);
        this.setDragonLifeStage(DragonLifeStageRules.naturalSpawnStage());
        // Home position is the spawn block with a radius of 192 blocks.
        this.method_18408(this.method_24515(), 192);
        // Staggers the first wild hunt across 400 to 1200 ticks, from 400 + [0, 800], so dragons
        // spawned together do not hunt in the same tick.
        this.wildHuntCooldownTicks = 400 + this.field_5974.method_43048(801);
        this.beginWildGroundActivity();
        return spawnGroupData;
    }

    @Override
    protected void method_5958() {
        super.method_5958();
        if (this.method_6181()) {
            long now = this.method_37908().method_8510();
            // The ownership combat handoff is ticked only for tamed dragons. It is grounded only
            // when on firm ground, not flying, and not presenting as airborne. Its predicate asks
            // whether the awareness memory still holds a location for the target within the
            // profile's memory window.
            this.ownershipCombatHandoff.tick(
                    this.method_24828() && this.hasSubstantialGroundSupport() && !this.method_5740()
                            && !this.isAirbornePresentationActive(),
                    target -> this.awareness.memory().location(
                            target, now, this.awareness.profile().locationMemoryTicks()).isPresent());
        }
        this.ensureNaturalTamingFoodTarget();
        BdaDragonTargeting.tickBolaRecovery(this);
        this.tickDragonLifeStage();
        this.enforceLifeStageFlightGate();
        this.syncMountedFlightConfiguration();
        this.tickTimers();
        this.tickMountedBoostStamina();
        this.tickMountedBarrelRoll();
        if (!this.hasNightFuryRider()) this.tickMountedPlasmaAttack();
        this.tickNaturalTamingPresentation();
        // A pending ground boarding is dropped as soon as a bola restraint, feeding, bonding or
        // invitation takes over. These interactions would fight over control of the dragon.
        if (this.pendingBoarding != null && (
                this.isBolaRestrained()
                        || this.pendingFeedPlayer != null
                        || this.pendingBondPlayer != null
                        || this.pendingInvitationPlayer != null
        )) {
            this.clearGroundBoarding();
        }
        this.tickTamingDiagnostics();

        // A wild dragon that was flagged to rest after landing starts its ground activity only
        // once it actually touches non-water ground.
        if (this.wildLandingRestPending && !this.method_6181() && this.method_24828() && !this.method_5816()) {
            this.wildLandingRestPending = false;
            this.beginWildGroundActivity();
        }
        this.clearAquaticCombatTarget();
        // A bola-restrained dragon runs only the restraint logic and its attributes this tick.
        // Skipping the rest keeps AI from moving a bound dragon.
        if (this.isBolaRestrained()) {
            this.tickBolaRestraint();
            this.updateCombatAttributes();
            return;
        }
        // While juvenile panic runs it owns the dragon. Even attribute updates are skipped this
        // tick.
        if (this.juvenilePanic.running()) {
            return;
        }
        // The rival warning ends when the rival is dead, removed, in another level, or no longer
        // locatable through combat knowledge.
        if (this.rivalWarningTarget != null && (!this.rivalWarningTarget.method_5805()
                || this.rivalWarningTarget.method_31481()
                || this.rivalWarningTarget.method_37908() != this.method_37908()
                || DragonCombatKnowledge.position(this, this.rivalWarningTarget).isEmpty())) {
            this.endRivalWarning();
        }
        // Without a combat target and outside the controlled-rival goal, the dragon holds position
        // facing its rival. The move control targets its own position at speed 0 so it stops in
        // place.
        if (this.rivalWarningTarget != null && this.method_5968() == null
                && !DragonControlledRivalAttentionGoal.isControlled(this)) {
            this.method_5942().method_6340();
            this.method_5962().method_6239(
                    this.method_23317(),
                    this.method_23318(),
                    this.method_23321(),
                    0.0);
            this.setBehavior(this.rivalObservation
                    ? DragonEntity.BehaviorState.OBSERVE
                    : DragonEntity.BehaviorState.WARNING);
            this.field_6011.method_12778(HEAD_TRACKING, true);
            if (this.hasGroundedRivalWarningContact()) {
                if (this.isAiFlightActive() || this.method_5740()) {
                    this.finishAutonomousTouchdown();
                } else {
                    this.useGroundFeedingNavigation();
                }
                this.beginGroundEncounterPresentation();
                // Horizontal motion is zeroed. Vertical motion is clamped to no more than 0, so
                // the dragon can fall onto the ground but never rise while grounded in the
                // warning.
                this.method_18800(0.0,
                        Math.min(0.0, this.method_18798().field_1351),
                        0.0);
            } else if (this.canUseAutonomousFlight()) {
                this.holdAutonomousFlight(DragonNavigationSnapshot.Phase.ARRIVAL, 0.08);
            }
            // The dragon faces the rival's eye height, taken from the known position plus the
            // rival's eye offset.
            DragonCombatKnowledge.position(this, this.rivalWarningTarget).ifPresent(point ->
                    this.faceStationaryThreat(point.method_1031(
                            0.0, this.rivalWarningTarget.method_5751(), 0.0)));
            return;
        }
        // The fear system pulses every 10 ticks rather than every tick.
        if (this.field_6012 % 10 == 0) {
            DragonFearSystem.pulse(this);
        }
        // Feeding, then invitation, then bonding each own the tick while still pending. The
        // re-check after each tick lets a finished interaction fall through to the next stage in
        // the same tick.
        if (this.pendingFeedPlayer != null) {
            this.tickFeedingInteraction();
            if (this.pendingFeedPlayer != null) {
                this.updateCombatAttributes();
                return;
            }
        }
        if (this.pendingInvitationPlayer != null && this.pendingBondPlayer == null) {
            this.tickTamingInvitation();
            if (this.pendingInvitationPlayer != null && this.pendingBondPlayer == null) {
                this.updateCombatAttributes();
                return;
            }
        }
        if (this.pendingBondPlayer != null) {
            this.tickBondingInteraction();
            if (this.pendingBondPlayer != null) {
                this.updateCombatAttributes();
                return;
            }
        }
        if (this.tickGroundBoarding()) {
            this.updateCombatAttributes();
            return;
        }
        if (this.method_6181()) {
            this.tickCombatTargetLimits();
            this.tickTamedState();
        } else {
                this.tickWildTaming();
                this.scanForThrownCod();
        }
        this.updateCombatAttributes();
        this.settleUncontrolledAirborneState();
    }

    /**
     * Counts down every per-tick timer. Each counter stops at 0 and never goes negative.
     */
    private void tickTimers() {
        if (this.crowdBreathCooldownTicks > 0) this.crowdBreathCooldownTicks--;
        // The action resets to NONE only when its timer reaches 0 and no feed or bond is pending.
        // A pending interaction keeps its animation state.
        if (this.actionTicks > 0 && --actionTicks == 0
                && this.pendingFeedPlayer == null
                && this.pendingBondPlayer == null) {
            this.setAction(ActionState.NONE, 0);
        }
        if (this.feedCooldownTicks > 0) this.feedCooldownTicks--;
        if (this.rejectedFeedCooldownTicks > 0) this.rejectedFeedCooldownTicks--;
        if (this.ignoredCanceledFeedTicks > 0) this.ignoredCanceledFeedTicks--;
        if (this.autonomousAerialRecoveryTicks > 0) this.autonomousAerialRecoveryTicks--;
        if (this.mountedPlasmaCooldownTicks > 0) this.mountedPlasmaCooldownTicks--;
        // The plasma cooldown is mirrored to synced data each tick for client display.
        this.field_6011.method_12778(MOUNTED_RANGED_COOLDOWN_TICKS, this.mountedPlasmaCooldownTicks);
        if (this.mountedBiteCooldownTicks > 0) this.mountedBiteCooldownTicks--;
        if (this.mountedBoostInputCooldownTicks > 0) this.mountedBoostInputCooldownTicks--;
        if (this.mountedBoostInputLeaseTicks > 0) this.mountedBoostInputLeaseTicks--;
        // Clamps both water timers to the current config limits before decrementing. A lowered
        // config value then takes effect immediately on stored values.
        this.fireSuppressionTicks = Math.min(this.fireSuppressionTicks, DragonConfigValues.waterFireSuppressionTicks());
        this.waterBottleFireCooldownTicks = Math.min(
                this.waterBottleFireCooldownTicks, DragonConfigValues.waterFireCooldownTicks());
        if (this.fireSuppressionTicks > 0) this.fireSuppressionTicks--;
        if (this.waterBottleFireCooldownTicks > 0) this.waterBottleFireCooldownTicks--;
        if (this.searchTicks > 0) this.searchTicks--;
        if (this.playerMemoryTicks > 0) this.playerMemoryTicks--;
        // When attention expires, a cooldown of 80 to 160 ticks starts. The cooldown counts down
        // only while attention is inactive.
        if (this.wildAttentionTicks > 0) {
            if (--this.wildAttentionTicks == 0) {
                this.wildAttentionCooldownTicks = 80 + this.field_5974.method_43048(81);
            }
        } else if (this.wildAttentionCooldownTicks > 0) {
            this.wildAttentionCooldownTicks--;
        }
        // The hunt cooldown pauses while a prey target is held.
        if (this.wildHuntCooldownTicks > 0 && this.wildPreyTarget == null) this.wildHuntCooldownTicks--;
        // Being in water pins the recovery at 100 ticks. The countdown starts only after the
        // dragon leaves the water.
        if (this.method_5816()) {
            this.waterExitRecoveryTicks = 100;
        } else if (this.waterExitRecoveryTicks > 0) {
            this.waterExitRecoveryTicks--;
        }
        // Wild ground timers advance only while the dragon is idle: untamed, on stable ground,
        // with no target, no encounter, no observed player and no pending interaction.
        if (!this.method_6181() && this.hasStableGroundSupport()
                && this.method_5968() == null && !this.hasActiveNaturalTamingEncounter()
                && this.observedPlayer == null && this.pendingFeedPlayer == null
                && this.pendingBondPlayer == null) {
            if (this.wildGroundActivityTicks > 0) this.wildGroundActivityTicks--;
            if (this.wildGroundRestCooldownTicks > 0) this.wildGroundRestCooldownTicks--;
            if (this.wildGroundHuntLockTicks > 0) this.wildGroundHuntLockTicks--;
        }
        boolean mayBlink = !this.isVisuallyDowned()
                && this.getBehavior() != DragonEntity.BehaviorState.SLEEPING
                && this.pendingFeedPlayer == null && this.pendingBondPlayer == null;
        if (!mayBlink) {
            this.blinkTicks = 0;
            this.setBlinking(false);
        } else if (this.blinkTicks > 0 && --this.blinkTicks == 0) {
            this.setBlinking(false);
        } else if (this.blinkTicks == 0 && this.field_5974.method_43048(120) == 0) {
            this.blinkTicks = 20;
            this.setBlinking(true);
        }
    }

    // Drops a wild prey target once it has gone into the water.
    private void clearAquaticCombatTarget() {
        class_1309 target = this.method_5968();
        if (target == null || !DragonCombatKnowledge.canAim(this, target) || !target.method_5816()
                || !this.isWildPreyTarget(target)) return;
        if (this.isWildPreyTarget(target)) this.wildPreyTarget = null;
        this.method_5980(null);
    }

    /**
     * Wild behavior per tick: hostile-type targets override everything else. After that, player
     * observation drives suspicion and state.
     */
    private void tickWildTaming() {
        if (this.method_5968() != null && (this.isEligibleHooliganTarget(this.method_5968())
                || this.isEligibleHostileTarget(this.method_5968())
                || this.isEligibleRivalTarget(this.method_5968())
                || DragonFollowDefense.isRecentAttacker(this, this.method_5968()) && !(this.method_5968() instanceof class_1657))) {
            this.endGroundEncounterPresentation();
            this.sleepTicks = 0;
            this.wildSitTicks = 0;
            this.setBehavior(this.threatWarningActive
                    ? DragonEntity.BehaviorState.WARNING
                    : DragonEntity.BehaviorState.AGGRO);
            return;
        }
        class_1657 player = this.selectObservedPlayer();
        if (player == null) {
            this.endGroundEncounterPresentation();
            // Losing a previously observed player starts a 500-tick search, unless a search is
            // already running.
            if (this.observedPlayer != null && this.searchTicks == 0) this.searchTicks = 500;
            this.observedPlayer = null;
            this.lastObservedDistance = Double.NaN;
            if (this.wildAggroPlayer != null) {
                // Aggro on a remembered player persists while they are targeted, still
                // influence-eligible, closer than 120 blocks, and still in memory. Otherwise the
                // dragon searches while memory lasts, then releases.
                if (this.method_5968() instanceof class_1657 target
                        && target.method_5667().equals(this.wildAggroPlayer)
                        && this.canInfluenceWildNightFury(target)
                        && DragonCombatKnowledge.position(this, target)
                        .filter(position -> position.method_1022(this.method_19538()) < 120.0)
                        .isPresent()
                        && this.playerMemoryTicks > 0) {
                    this.endGroundEncounterPresentation();
                    this.setBehavior(DragonEntity.BehaviorState.AGGRO);
                    return;
                }
                if (this.playerMemoryTicks > 0 && this.method_5968() == null) {
                    this.setBehavior(DragonEntity.BehaviorState.SEARCH);
                    return;
                }
                this.releaseWildAggro();
            }
            // With nobody observed, suspicion decays by 0.25 per tick but not below the floor once
            // the floor is active.
            this.setSuspicion((float) NightFuryTamingRules.applySuspicionDelta(
                    this.getSuspicion(), -0.25, this.suspicionFloorActive));
            if (this.searchTicks == 0 && this.tickWildGroundActivity()) return;
            this.wildSitTicks = 0;
            this.sleepTicks = 0;
            this.setBehavior(this.searchTicks > 0
                    ? DragonEntity.BehaviorState.SEARCH
                    : DragonEntity.BehaviorState.ROAMING);
            return;
        }
        double distance = this.method_5739(player);
        boolean lineOfSight = this.method_5985().method_6369(player);
        boolean detected = lineOfSight && NightFuryTamingRules.canDetect(distance, true);
        boolean sessionPlayer = this.currentTamer != null && this.currentTamer.equals(player.method_5667());
        // Beyond 24 blocks, a calm dragon with suspicion below 40 ignores a non-tamer who is not
        // aiming at it. This also clears its player memory.
        boolean distantPassiveObservation = detected && distance > 24.0
                && !sessionPlayer && this.wildAggroPlayer == null
                && this.getSuspicion() < 40.0F
                && (!lineOfSight || !this.isAimingRangedWeapon(player));
        if (distantPassiveObservation) {
            this.endGroundEncounterPresentation();
            this.observedPlayer = null;
            this.playerMemoryTicks = 0;
            this.lastObservedDistance = Double.NaN;
            if (this.method_5968() == null && !this.tickWildGroundActivity()) {
                this.setBehavior(DragonEntity.BehaviorState.ROAMING);
            }
            return;
        }
        this.cancelWildHunt();
        this.wildSitTicks = 0;

        if (this.wildAggroPlayer != null && player.method_5667().equals(this.wildAggroPlayer)) {
            // Aggro holds while the player is alive, not far enough to de-aggro, and either seen
            // or remembered. Seeing the player refreshes memory to 1000 ticks.
            if (!NightFuryTamingRules.shouldDeaggro(distance) && player.method_5805()
                    && (detected || this.playerMemoryTicks != 0)) {
                if (detected) this.playerMemoryTicks = 1000;
                this.setSuspicion(100.0F);
                this.setBehavior(DragonEntity.BehaviorState.AGGRO);
                this.method_5980(player);
                this.endGroundEncounterPresentation();
                return;
            }
            this.releaseWildAggro();
        }

        if (!detected) {
            this.endGroundEncounterPresentation();
            if (this.observedPlayer != null) this.searchTicks = 500;
            this.observedPlayer = null;
            this.lastObservedDistance = Double.NaN;
            this.setSuspicion((float) NightFuryTamingRules.applySuspicionDelta(this.getSuspicion(), -0.25, this.suspicionFloorActive));
            this.setBehavior(this.searchTicks > 0
                    ? DragonEntity.BehaviorState.SEARCH
                    : DragonEntity.BehaviorState.ROAMING);
            return;
        }

        this.playerMemoryTicks = 1000;
        // A new player resets the distance baseline so the first tick yields neither advancing nor
        // backing away.
        if (!player.method_5667().equals(this.observedPlayer)) {
            this.observedPlayer = player.method_5667();
            this.lastObservedDistance = distance;
            this.lastObservedWeapon = lineOfSight && this.hasVisibleWeapon(player);
            this.beginPassiveWildAttention();
        } else if (this.wildAttentionTicks == 0 && this.wildAttentionCooldownTicks == 0) {
            this.beginPassiveWildAttention();
        }
        // The first time a player comes within the first suspicion distance, suspicion jumps to at
        // least 20. After that it can no longer decay below that floor.
        if (!this.suspicionFloorActive && NightFuryTamingRules.isWithinFirstSuspicionDistance(distance)) {
            this.suspicionFloorActive = true;
            this.setSuspicion(Math.max(20.0F, this.getSuspicion()));
        }

        boolean weapon = lineOfSight && this.hasVisibleWeapon(player);
        // A movement above 0.0025 squared, which is 0.05 blocks per tick, counts as moving.
        // Distance changes need more than 0.015 blocks to count as advancing or retreating.
        boolean moving = this.acceptedPlayerMovementSquared(player) > 0.0025;
        boolean advancing = moving
                && Double.isFinite(this.lastObservedDistance)
                && distance < this.lastObservedDistance - 0.015;
        boolean backingAway = Double.isFinite(this.lastObservedDistance)
                && distance > this.lastObservedDistance + 0.015;
        boolean reassuredPlayer = sessionPlayer
                && this.naturalTaming.interested();
        boolean hardThreat = NightFuryTamingRules.isWithinHardThreatDistance(distance)
                && !reassuredPlayer;
        boolean withinWarningDistance = NightFuryTamingRules.isWithinWarningDistance(distance);
        NightFuryTamingRules.Movement movement = withinWarningDistance && player.method_5624()
                ? NightFuryTamingRules.Movement.SPRINTING
                : withinWarningDistance && moving
                ? NightFuryTamingRules.Movement.WALKING
                : NightFuryTamingRules.Movement.STILL;
        BehaviorState previousBehavior = this.getBehavior();
        NightFuryTamingRules.PlayerObservation observation =
                new NightFuryTamingRules.PlayerObservation(movement, hardThreat, weapon,
                        lineOfSight && this.hasArmor(player) && !reassuredPlayer,
                        withinWarningDistance && advancing
                                && this.getSuspicion() >= 50.0F,
                        player.method_5715() && !hardThreat,
                        backingAway && this.getSuspicion() >= 50.0F,
                        lineOfSight && this.isAimingRangedWeapon(player),
                        false);
        this.setSuspicion((float) NightFuryTamingRules.applyObservationTick(
                this.getSuspicion(), observation, this.suspicionFloorActive));
        // For the current tamer, sprinting or advancing while suspicion is at least 50 interrupts
        // taming at most once per 20 ticks. A newly drawn weapon interrupts immediately.
        if (this.currentTamer != null && this.currentTamer.equals(player.method_5667())) {
            if (player.method_5624() && this.field_6012 % 20 == 0) {
                this.naturalTaming.interrupt(true);
            }
            if (advancing && this.getSuspicion() >= 50.0F
                    && this.field_6012 % 20 == 0) {
                this.naturalTaming.interrupt(true);
            }
            if (weapon && !this.lastObservedWeapon) this.naturalTaming.interrupt(true);
        }
        this.observeNaturalCalm(player);
        this.lastObservedDistance = distance;
        this.lastObservedWeapon = weapon;
        boolean groundEncounter = NightFuryBehaviorRules.shouldHoldGroundEncounter(
                this.hasGroundedRivalWarningContact(), distance) || (
                distance <= 24.0
                && !this.isAiFlightActive() && !this.method_5740() && !this.method_5816()
                && !this.method_5771() && this.method_18798().field_1351 <= 0.0
                && this.hasStableGroundSupport()
                && NaturalTamingTerrain.supportedAndClear(this, this.method_19538()))
                || sessionPlayer && this.naturalTaming.interested()
                && this.hasStableGroundSupport()
                && NaturalTamingTerrain.supportedAndClear(this, this.method_19538());
        boolean passiveObserve = groundEncounter;
        // Suspicion of 100 latches aggro before any bondable or warning branch is considered.
        if (this.getSuspicion() >= 100.0) {
            this.latchWildAggro(player);
        } else if (this.isBondable() && this.currentTamer != null
                && this.currentTamer.equals(player.method_5667())) {
            if (previousBehavior != DragonEntity.BehaviorState.BONDABLE) {
                this.sendTamingProgress("ready_to_bond");
            }
            this.setBehavior(DragonEntity.BehaviorState.BONDABLE);
            this.method_5980(null);
        } else if (previousBehavior == DragonEntity.BehaviorState.WARNING
                && this.getSuspicion() >= 40.0F) {
            this.setBehavior(DragonEntity.BehaviorState.WARNING);
            this.method_5980(null);
        } else {
            this.method_5980(null);
            switch (NightFuryTamingRules.classifySuspicion(this.getSuspicion())) {
                case CALM, ALERT -> this.setBehavior(passiveObserve
                        ? DragonEntity.BehaviorState.OBSERVE
                        : DragonEntity.BehaviorState.ROAMING);
                case WARNING, NEAR_AGGRESSION -> this.setBehavior(DragonEntity.BehaviorState.WARNING);
                case AGGRO -> this.setBehavior(DragonEntity.BehaviorState.AGGRO);
            }
        }
        // The dragon holds its approach only for grounded encounters in the observe, warning or
        // bondable states. Any other state ends the ground presentation.
        if (groundEncounter && (this.getBehavior() == DragonEntity.BehaviorState.OBSERVE
                || this.getBehavior() == DragonEntity.BehaviorState.WARNING
                || this.getBehavior() == DragonEntity.BehaviorState.BONDABLE)) {
            this.holdWildApproach(player);
        } else {
            this.endGroundEncounterPresentation();
        }
    }
    private class_243 pendingBoardingPlayerPosition;
    private float pendingBoardingHealth;
    private AnimatableInstanceCache<?> entityAnimationCache;


    @Override
    public DragonAutonomousNavigation dragonNavigation() {
        return autonomousNavigation;
    }


    @Override
    public DragonAwareness dragonAwareness() {
        return awareness;
    }

    @Override
    public DragonNavigationSnapshot.Owner autonomousNavigationOwner() {
        if (method_5782()) {
            return DragonNavigationSnapshot.Owner.MOUNTED;
        }
        if (juvenilePanic != null && juvenilePanic.running()) {
            return DragonNavigationSnapshot.Owner.RETREAT;
        }
        if (method_5816()) {
            return DragonNavigationSnapshot.Owner.WATER_ESCAPE;
        }
        if (method_6181() && getCommand() == DragonCommand.SIT) {
            return DragonNavigationSnapshot.Owner.COMMAND_LAND;
        }
        if (method_5968() != null) {
            return DragonNavigationSnapshot.Owner.COMBAT;
        }
        if (hasActiveNaturalTamingEncounter()) {
            return DragonNavigationSnapshot.Owner.TAMING;
        }
        // The order of these checks sets priority: the first match owns navigation. Mounting
        // outranks everything, and juvenile panic outranks water escape, commands, combat and
        // taming.
        if (territorialRetreat != null && territorialRetreat.escaping(method_37908().method_8510())) {
            return DragonNavigationSnapshot.Owner.RETREAT;
        }
        if (method_6181() && getCommand() == DragonCommand.FOLLOW) {
            return DragonNavigationSnapshot.Owner.FOLLOW;
        }
        return DragonNavigationSnapshot.Owner.ROAM;
    }

    public DragonEntity(class_1299<? extends class_1471> entityType, class_1937 level) {
        super(entityType, level);
        // The default navigation is kept for flight; ground navigation and movement start active.
        flightNavigation = field_6189;
        flightMoveControl = new NightFuryFlightMoveControl(this, false);
        field_6206 = new NightFuryLookControl(this);
        feedingNavigation = new DragonGroundNavigation(this, level);
        feedingNavigation.method_6363(false);
        feedingNavigation.method_35139(true);
        feedingNavigation.method_6354(false);
        feedingMoveControl = new DragonGroundMoveControl(this);
        field_6189 = feedingNavigation;
        field_6207 = feedingMoveControl;
        // A malus of -1 makes these path node types impassable for the ground navigator. Removing
        // a line lets ground paths cross that node type.
        method_5941(class_7.field_9, -1.0F);
        method_5941(class_7.field_3, -1.0F);
        method_5941(class_7.field_18, -1.0F);
        method_5941(class_7.field_4, -1.0F);
        method_5941(class_7.field_14, -1.0F);
        method_5941(class_7.field_6, -1.0F);
    }

    protected StrikeDragonSpeciesProfile strikeProfile() {
        return StrikeDragonSpeciesProfile.NIGHT_FURY;
    }

    @Override
    public final Optional<class_3414> soundFor(DragonSoundCue cue) {
        return strikeProfile().sounds().soundFor(cue);
    }

    @Override
    @Nullable
    protected class_3414 method_5994() {
        return soundFor(DragonSoundCue.AMBIENT).orElse(null);
    }

    @Override
    @Nullable
    protected class_3414 method_6011(class_1282 source) {
        return soundFor(DragonSoundCue.HURT).orElse(null);
    }

    @Override
    @Nullable
    protected class_3414 method_6002() {
        return soundFor(DragonSoundCue.DEATH).orElse(null);
    }

    protected final void playSpeciesSound(DragonSoundCue cue, class_3419 category, float volume, float pitch) {
        soundFor(cue).ifPresent(sound -> method_37908().method_43128(null, method_23317(), method_23318(), method_23321(),
                sound, category, volume, pitch));
    }


    public static class_5132.class_5133 createAttributes() {
        StrikeDragonSpeciesProfile.Attributes attributes = StrikeDragonSpeciesProfile.NIGHT_FURY.attributes();
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, attributes.maximumHealth())
                .method_26868(class_5134.field_23717, attributes.followRange())
                .method_26868(class_5134.field_23719, attributes.groundSpeed())
                .method_26868(class_5134.field_23720, attributes.flightSpeed())
                .method_26868(class_5134.field_47761, attributes.stepHeight())
                .method_26868(class_5134.field_23721, attributes.attackDamage())
                .method_26868(class_5134.field_23722, attributes.attackKnockback())
                .method_26868(class_5134.field_23724, attributes.armor())
                .method_26868(class_5134.field_23725, attributes.armorToughness())
                .method_26868(class_5134.field_49079, attributes.safeFallDistance());
    }

    public static boolean checkNightFurySpawnRules(class_1299<? extends class_1429> type,
                                                   class_1936 level,
                                                   class_3730 spawnType,
                                                   class_2338 pos,
                                                   class_5819 random) {
        // When the config disables natural spawns, only the two spawn types named in
        // allowsConfiguredNaturalSpawn are refused. Every other spawn reason still goes through
        // the terrain checks.
        if (!allowsConfiguredNaturalSpawn(DragonConfigValues.naturalNightFurySpawns(), spawnType)) {
            return false;
        }
        class_2338 below = pos.method_10074();
        class_2680 belowState = level.method_8320(below);
        StrikeDragonSpeciesProfile.Spawn spawn = StrikeDragonSpeciesProfile.NIGHT_FURY.spawn();
        boolean validSpawnLighting = NightFurySpawnRules.allowsSpawnLighting(
                class_3730.method_54987(spawnType), level.method_8311(pos), level.method_8401().method_217());
        // The position must be inside the profile's altitude band. The block below must be free of
        // fluid and have a non-empty collision shape. The feet and head blocks must have empty
        // collision shapes and no fluid at the feet.
        boolean validTerrain = pos.method_10264() >= spawn.minimumAltitude()
                && pos.method_10264() <= spawn.maximumAltitude()
                && validSpawnLighting
                && belowState.method_26227().method_15769()
                && !belowState.method_26220(level, below).method_1110()
                && level.method_8316(pos).method_15769()
                && level.method_8320(pos).method_26220(level, pos).method_1110()
                && level.method_8320(pos.method_10084()).method_26220(level, pos.method_10084()).method_1110();
        if (!validTerrain) {
            return false;
        }
        // Spawn reasons that don't need the natural gate return true here. They skip the rarity
        // roll, the open-site check and the separation scan.
        boolean naturalGate = NightFurySpawnRules.requiresNaturalGate(
                spawnType == class_3730.field_16459, spawnType == class_3730.field_16472);
        if (!naturalGate) {
            return true;
        }
        // The roll is taken only after the terrain checks pass, so rejected sites use no
        // randomness. method_43048(2) yields 0 or 1.
        int rarityRoll = random.method_43048(2);
        if (!NightFurySpawnRules.passesNaturalRarityRoll(rarityRoll)) {
            return false;
        }
        if (!DragonNaturalSpawnRules.hasOpenBodySite(type, level, pos)) {
            return false;
        }

        // The box is 256 blocks wide on each horizontal axis and spans the full build height. The
        // predicate then keeps only entities strictly within a 128-block horizontal circle, so
        // entities in the box corners don't count.
        double separation = 128.0;
        double centerX = pos.method_10263() + 0.5;
        double centerZ = pos.method_10260() + 0.5;
        class_238 searchArea = new class_238(
                centerX - separation, level.method_31607(), centerZ - separation,
                centerX + separation, level.method_31600(), centerZ + separation);
        // Only living, untamed dragons of the exact same entity type count. Tamed dragons and
        // other species never block a spawn here.
        boolean nearbyAliveWildNightFury = !level.method_8390(
                DragonEntity.class,
                searchArea,
                existing -> existing.method_5864() == type
                        && existing.method_5805()
                        && !existing.method_6181()
                        && horizontalDistanceSquared(
                        existing.method_23317(), existing.method_23321(), centerX, centerZ) < separation * separation)
                .isEmpty();
        return NightFurySpawnRules.allowsSpawn(true, rarityRoll, nearbyAliveWildNightFury);
    }

    /**
     * The result is false only when natural spawns are disabled and spawnType is one of these two
     * values. Every other combination returns true.
     */
    static boolean allowsConfiguredNaturalSpawn(boolean naturalSpawnsEnabled, class_3730 spawnType) {
        return naturalSpawnsEnabled || (spawnType != class_3730.field_16459 && spawnType != class_3730.field_16472);
    }

    /**
     * This samples a 7 by 7 grid of columns at a spacing of 2, covering offsets from -6 to +6,
     * which is 49 columns. Any single failing column rejects the whole site.
     */
    private static boolean isOpenNaturalSpawnSite(class_1936 level, class_2338 centerFeet) {
        int centerY = centerFeet.method_10264();
        int radius = 6;
        int step = 2;
        int requiredAirBelowDomeColumn = 7;
        for (int xOffset = -radius; xOffset <= radius; xOffset += step) {
            for (int zOffset = -radius; zOffset <= radius; zOffset += step) {
                int x = centerFeet.method_10263() + xOffset;
                int z = centerFeet.method_10260() + zOffset;
                int groundY = level.method_8624(class_2902.class_2903.field_13203, x, z);
                int canopyY = level.method_8624(class_2902.class_2903.field_13197, x, z);
                // The ground in each column must be within 1 block of the center's Y, so the site
                // is nearly flat. The second heightmap may sit at most 1 block above the ground;
                // anything higher counts as an overhang.
                if (Math.abs(groundY - centerY) > 1
                        || canopyY > groundY + 1) {
                    return false;
                }

                class_2338 feet = new class_2338(x, groundY, z);
                class_2338 support = feet.method_10074();
                class_2680 supportState = level.method_8320(support);
                // The support block must be free of fluid, must not carry either of the two tags,
                // and must have collision. Returning false on the first failure avoids reading the
                // remaining columns.
                if (!level.method_8316(support).method_15769()
                        || supportState.method_26164(class_3481.field_15503)
                        || supportState.method_26164(class_3481.field_15475)
                        || supportState.method_26220(level, support).method_1110()) {
                    return false;
                }
                // Seven blocks from the ground up, counting the feet block, must be free of fluid,
                // carry neither tag, and have empty collision shapes.
                for (int clearance = 0; clearance < requiredAirBelowDomeColumn; clearance++) {
                    class_2338 clearPosition = feet.method_10086(clearance);
                    class_2680 clearState = level.method_8320(clearPosition);
                    if (!level.method_8316(clearPosition).method_15769()
                            || clearState.method_26164(class_3481.field_15503)
                            || clearState.method_26164(class_3481.field_15475)
                            || !clearState.method_26220(level, clearPosition).method_1110()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only X and Z are used, so height differences never affect separation or landing-target
     * matching.
     */
    private static double horizontalDistanceSquared(double x, double z, double otherX, double otherZ) {
        double dx = x - otherX;
        double dz = z - otherZ;
        return dx * dx + dz * dz;
    }

    /**
     * An infinite or NaN best distance means no sample yet, so the first measurement always counts
     * as progress. After that, the distance must drop by at least 0.5, for example from 10.0 to
     * 9.5 or lower.
     */
    private static boolean madeMeaningfulLandingProgress(double distance, double bestDistance) {
        return !Double.isFinite(bestDistance)
                || distance <= bestDistance - LANDING_PROGRESS_DISTANCE;
    }

    /**
     * The rejection applies only while the countdown is positive. The zero vector acts as a "none"
     * marker and is compared by reference, so only that exact instance disables the check. The
     * value 4.0 is squared, so candidates within 2 blocks horizontally of the rejected point are
     * treated as the same target.
     */
    private static boolean isRejectedLandingTarget(class_243 candidate, class_243 rejected, int rejectedTicks) {
        return rejectedTicks > 0
                && rejected != class_243.field_1353
                && horizontalDistanceSquared(
                candidate.field_1352, candidate.field_1350, rejected.field_1352, rejected.field_1350)
                < FAILED_LANDING_EXCLUSION_RADIUS_SQUARED;
    }

    /**
     * X and Z come from the landing target unchanged. Only Y is recomputed from the current
     * height, the target height, the clearance and the horizontal distance still to go.
     */
    private class_243 terminalLandingApproachTarget(class_243 landingTarget, double clearance) {
        double horizontalDistance = Math.hypot(
                landingTarget.field_1352 - method_23317(), landingTarget.field_1350 - method_23321());
        return new class_243(
                landingTarget.field_1352,
                NightFuryFlightRules.terminalLandingApproachY(
                        method_23318(), landingTarget.field_1351, clearance, horizontalDistance),
                landingTarget.field_1350);
    }

    /**
     * The same shape as the terminal approach but without a clearance term. Y comes from the
     * roaming steering rule, while X and Z stay on the landing target.
     */
    private class_243 roamingLandingApproachTarget(class_243 landingTarget) {
        return new class_243(
                landingTarget.field_1352,
                NightFuryAutonomousSteering.roamingApproachY(
                        method_23318(), landingTarget.field_1351,
                        Math.hypot(landingTarget.field_1352 - method_23317(), landingTarget.field_1350 - method_23321())),
                landingTarget.field_1350);
    }
    /**
     * Default stage used until a value is cached. Keep it a valid DragonLifeStage so reads made
     * before the first update do not see null.
     */
    private DragonLifeStage cachedLifeStage = DragonLifeStage.BROAD_WING;
    /**
     * This value counts only when hasHatchAppearanceSeed is true. A seed of zero is valid, so the
     * flag is what separates "unset" from zero.
     */
    private long hatchAppearanceSeed;
    private boolean hasHatchAppearanceSeed;
    private boolean profilePreviewMode;

    /**
     * Base animation routes. lastBaseAnimationRoute starts at STOP, so the first real route is
     * always a change.
     */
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

        /**
         * Exactly FLY, GLIDE, RECOVERY_GLIDE, HOVER and DIVE count as flight. A new airborne route
         * must be added here, or it will be treated as non-flight.
         */
        private boolean isFlight() {
            return this == FLY
                    || this == GLIDE
                    || this == RECOVERY_GLIDE
                    || this == HOVER
                    || this == DIVE;
        }
    }

    /**
     * Behaviour animation routes. STOP is the starting value of lastBehaviorAnimationRoute.
     */
    private enum BehaviorAnimationRoute {
        STOP,
        EAT,
        BONDING,
        BITE,
        PLASMA,
        OBSERVE,
        WARNING
    }

    /**
     * Tracked-data ids are assigned in registration order, so reordering, inserting or removing
     * any of these keys shifts the ids of the keys after it.
     */

    /**
     * Tracked-data ids are assigned in registration order, so reordering, inserting or removing
     * any of these keys shifts the ids of the keys after it.
     * Static keys are created once, at class initialization, in declaration order. Adding,
     * removing or reordering them changes that order.
     */
    private static final class_2940<class_1799> EATING_ITEM = class_2945.method_12791(DragonEntity.class, class_2943.field_13322);
    private static final class_2940<class_2338> TAMING_FOOD_BLOCK =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13324
            );
    private static final class_2940<Float> TAMING_FOOD_X =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Float> TAMING_FOOD_Y =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Float> TAMING_FOOD_Z =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Integer> TAMING_PLAYER =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Integer> TAMING_PHASE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    /**
     * Long key, so the phase start can hold a full game-time value without narrowing.
     */
    private static final class_2940<Long> TAMING_PHASE_START =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_39965
            );

    /**
     * Stored as a Byte. Any code value written here must fit within -128..127.
     */
    private static final class_2940<Byte> BEHAVIOR =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );

    /**
     * This key and ACTION_SEQUENCE work together. The sequence lets a repeat of the same action be
     * told apart from the action simply continuing.
     */
    private static final class_2940<Byte> ACTION =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );

    private static final class_2940<Integer> ACTION_SEQUENCE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );

    private static final class_2940<Float> SUSPICION =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );

    private static final class_2940<Float> TRUST =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );

    private static final class_2940<Boolean> SADDLED =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> BLINKING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    /**
     * Paired with BLINKING. lastPresentedBlinkSequence starts at Integer.MIN_VALUE, so the first
     * synced sequence always reads as new.
     */
    private static final class_2940<Integer> BLINK_SEQUENCE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );

    private static final class_2940<Boolean> GROUND_ENCOUNTER =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Float> ENCOUNTER_BODY_YAW =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Boolean> HEAD_TRACKING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> AERIAL_ATTACKING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> AI_FLIGHT_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> GROUND_STEP_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> BOARDING_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> MOUNTED_FLIGHT_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    /**
     * Instance field placed among the static keys. It does not take part in the static
     * initialization order.
     */
    private final DragonMountedRest mountedRest = new DragonMountedRest();
    private static final class_2940<Boolean> MOUNTED_SIT_LANDING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> MOUNTED_RESTING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Boolean> MOUNTED_MOTION_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Boolean> MOUNTED_DEPARTURE_HOP =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    /**
     * Both vectors start as null, not field_1353. Check them before use.
     */
    private class_243 mountedDepartureLift;
    private class_243 mountedDepartureExit;
    private int mountedDepartureTicks;
    private boolean mountedDepartureStanceLift;
    /**
     * NaN marks "no launch target". Any comparison with NaN is false, so test it with
     * Double.isNaN.
     */
    private double mountedDepartureLaunchTargetY = Double.NaN;
    private static final class_2940<Boolean> MOUNTED_LAUNCH_HOVER =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Float> MOUNTED_LAUNCH_HOVER_Y =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Boolean> MOUNTED_WATER_LAUNCH =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Float> MOUNTED_AIM_YAW =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Float> MOUNTED_AIM_PITCH =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );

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
                = field_6011.method_12789(MOUNTED_BARREL_ROLL_PROGRESS);
        autonomousRollDegreesO
                = field_6011.method_12789(AUTONOMOUS_ROLL_DEGREES);
        if (!method_37908().field_9236 && autonomousRollCooldown > 0) {
            autonomousRollCooldown--;
        }
        mountedWingOpennessO
                = field_6011.method_12789(MOUNTED_WING_OPENNESS);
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
            int landingAnimationTicks = field_6011.method_12789(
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
                    mountedBankDegrees, field_6011.method_12789(MOUNTED_BANK_TARGET_DEGREES));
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
        if (field_6011.method_12789(GROUND_ENCOUNTER)) {
            float anchoredYaw = field_6011.method_12789(ENCOUNTER_BODY_YAW);
            method_36456(anchoredYaw);
            // In the client's CONTACT phase, the body turns from its previous yaw toward the
            // anchor instead of snapping to it.
            field_6283 = method_37908().field_9236 && getNaturalTamingPhase()
                    == NaturalDragonTamingHost.Phase.CONTACT
                    ? DragonGroundTurning.contactHeading(previousBodyYaw, anchoredYaw)
                    : anchoredYaw;
            if (!field_6011.method_12789(HEAD_TRACKING)) {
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
                && !field_6011.method_12789(HEAD_TRACKING)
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
        if (!method_37908().field_9236 || !field_6011.method_12789(BOARDING_ACTIVE)
                || method_5864() != BDAEntities.DRAGON.get() || method_5782()
                || method_6581() || method_5816() || method_5771()
                || !hasSubstantialGroundSupport()) {
            return false;
        }
        field_6283 = NightFuryMountedLook.followHeading(field_6283, method_36454());
        return true;
    }
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Integer> MOUNTED_FLIGHT_STAMINA_MAXIMUM =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Integer> MOUNTED_PLASMA_CHARGE_TICKS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    /**
     * Vector3f key. The stored vector holds single-precision components.
     */
    private static final class_2940<Vector3f> FIRING_AIM =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_42237
            );
    private static final class_2940<Boolean> MOUNTED_RANGED_ALIGNING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Integer> MOUNTED_RANGED_COOLDOWN_TICKS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Boolean> MOUNTED_BOOST_ACTIVE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Integer> MOUNTED_DIVE_RAMP_TICKS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Float> MOUNTED_DIVE_SPEED_MULTIPLIER =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    private static final class_2940<Integer> MOUNTED_BOOST_SPEED_PERCENT =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );
    private static final class_2940<Boolean> ALLOW_WATER_MOUNTING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );
    private static final class_2940<Float> MOUNTED_BANK_TARGET_DEGREES =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    /**
     * Byte-valued roll direction, so it only needs a small signed code.
     */
    private static final class_2940<Byte> MOUNTED_BARREL_ROLL_DIRECTION =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );
    private static final class_2940<Float> MOUNTED_BARREL_ROLL_PROGRESS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );
    /**
     * Synchronized bank angle of the autonomous combat roll, in degrees.
     * Synced combat roll used for the unmounted flight attitude.
     */
    private static final class_2940<Float> AUTONOMOUS_ROLL_DEGREES = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    /**
     * The "O" suffix marks the previous-tick value, kept next to the synced
     * AUTONOMOUS_ROLL_DEGREES.
     */
    private float autonomousRollDegreesO;
    private int autonomousRollElapsed;
    private int autonomousRollDuration;
    private int autonomousRollDirection;
    private int autonomousRollCooldown;
    private double autonomousRollHeading;
    private class_243 autonomousRollDisplacement = class_243.field_1353;
    /**
     * These three ticks start at Integer.MIN_VALUE, so no real entity tick can equal them until
     * they are set. That keeps per-tick work from being skipped on the first tick.
     */
    private int autonomousRollMotionTick = Integer.MIN_VALUE;
    private int autonomousRollAppliedTick = Integer.MIN_VALUE;
    private int autonomousRollInputTick = Integer.MIN_VALUE;
    /**
     * Both correction vectors start at field_1353 rather than null.
     */
    private class_243 autonomousRollInputCorrection = class_243.field_1353;
    /** Roll step computed for the current tick; reapplied when the velocity is adjusted again in the same tick. */
    private class_243 autonomousRollPreparedStep = class_243.field_1353;

    private static final class_2940<Byte> MOUNTED_FLIGHT_STATE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );

    private static final class_2940<Integer> MOUNTED_LANDING_ANIMATION_TICKS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13327
            );

    private static final class_2940<Float> MOUNTED_DIVE_ENERGY =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );

    private static final class_2940<Float> MOUNTED_WING_OPENNESS =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13320
            );

    private static final class_2940<Boolean> DIVING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> GLIDING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> HOVERING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> WATER_EXITING =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Boolean> BOLA_RESTRAINED =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13323
            );

    private static final class_2940<Byte> COMMAND =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );

    private static final class_2940<Byte> LIFE_STAGE =
            class_2945.method_12791(
                    DragonEntity.class,
                    class_2943.field_13319
            );
    /**
     * Synced appearance identity, derived from the hatch seed; {@link Integer#MIN_VALUE} when
     * no hatch seed is set.
     */
    private static final class_2940<Integer> APPEARANCE_IDENTITY_HASH =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);

    /**
     * Constants for sit-landing and dismount assist. The tick constants are counts of entity
     * ticks.
     */
    private static final int SIT_LANDING_SEARCH_RADIUS = 32;
    private static final int SIT_LANDING_RETRY_TICKS = 20;
    private static final int STALLED_SIT_FALLBACK_DESCENT_TICKS = 40;
    private static final int LANDING_NO_PROGRESS_TIMEOUT_TICKS = 100;
    private static final int FAILED_LANDING_RETRY_TICKS = 200;
    /**
     * A landing approach counts as progress only when it gains at least 0.50 in distance.
     */
    private static final double LANDING_PROGRESS_DISTANCE = 0.50D;
    /**
     * Squared radius, meant for comparison with squared distances without a square root. 4.0
     * equals a radius of 2.0.
     */
    private static final double FAILED_LANDING_EXCLUSION_RADIUS_SQUARED = 4.0D;
    private static final int AIRBORNE_DISMOUNT_ASSIST_TICKS = 1200;
    /**
     * A negative value is a downward speed. The ascent cap of 0.08 limits upward motion during the
     * assist.
     */
    private static final double AIRBORNE_DISMOUNT_DESCENT_SPEED = -0.11D;
    private static final double AIRBORNE_DISMOUNT_ASCENT_CAP = 0.08D;
    private static final double AIRBORNE_DISMOUNT_HORIZONTAL_CAP = 0.58D;
    /**
     * Upper bound on mounted motion speed. It is larger than the 0.58 horizontal cap used only
     * during dismount assist.
     */
    private static final double MAXIMUM_MOUNTED_MOTION_SPEED = 3.40D;

    /**
     * Looping animations repeat. The playAndHold ones play once and hold their last frame.
     */
    private static final Animation FLY = loop("fly");
    private static final Animation GLIDE = loop("glide");
    private static final Animation BLINK = playAndHold("blink_overlay");
    private static final Animation PLASMA_BLAST = playAndHold("plasma_blast_overlay");
    private static final Animation BITE = playAndHold("bite_overlay");
    private static final Animation EAT = playAndHold("eat");
    private static final Animation EAT_OVERLAY = playAndHold("eat_overlay");
    private static final Animation TAMING_INSPECT = loop("taming_inspect");
    /**
     * Instance flag placed among the static animations. It is not part of their initialization.
     */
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

    private int actionTicks;

    private int blinkTicks;
    private int feedCooldownTicks;

    /**
     * Each dragon gets its own progress tracker, built with (80, 400). The takeoff tracker uses
     * (100, 400).
     */
    private final DragonNavigationProgress feedReturnProgress =
            new DragonNavigationProgress(80, 400);
    private boolean feedReturnRecoveryAttempted;
    private final DragonNavigationProgress autonomousTakeoffProgress =
            new DragonNavigationProgress(100, 400);
    private int autonomousAerialRecoveryTicks;
    private int rejectedFeedCooldownTicks;
    /**
     * A HashSet, so offering the same UUID twice stores one entry.
     */
    private final Set<UUID> rejectedFeedOfferings =
            new HashSet<>();

    private int ignoredCanceledFeedTicks;
    private int ignoredCanceledFeedCount;
    private int searchTicks;

    private int playerMemoryTicks;

    private int tamingTicks;
    private boolean legacyDefeatDeathPending;
    private int bolaRestraintTicks;
    /**
     * Counts down a grace window after a bola; while graceTicks() is above zero, WARN is forced to
     * launch early through mustLeaveWarning.
     */
    private final DragonBolaRecovery bolaRecovery = new DragonBolaRecovery();

    private int urgentFlightUntilTick;
    private boolean threatWarningActive;
    private int crowdBreathCooldownTicks;

    private int sleepTicks;

    private int combatLostSightTicks;

    private int wildAttentionTicks;

    private int wildAttentionCooldownTicks;

    private int wildHuntCooldownTicks;

    private int wildGroundActivityTicks;

    private int ordinaryActiveTicks;
    private final DragonCompanionIdle companionIdle =
            new DragonCompanionIdle();
    private long nextOrdinaryDecisionTick;

    private int wildGroundRestCooldownTicks;
    /**
     * Integer.MIN_VALUE means no autonomous flight motion has been recorded yet; the follow goal
     * stamps the current tick here whenever it drives hover motion.
     * Starts at Integer.MIN_VALUE so it cannot match the entity's tick counter before the first
     * autonomous flight step.
     */
    private int autonomousFlightMotionTick = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means no autonomous landing motion has been recorded yet; the landing
     * approach stamps the current tick here each tick it runs.
     */
    private int autonomousLandingMotionTick = Integer.MIN_VALUE;

    private int wildGroundHuntLockTicks;
    private final DragonGroundHuntCommitment groundHuntCommitment =
            new DragonGroundHuntCommitment();

    private int wildSitTicks;

    private int waterExitRecoveryTicks;
    @Nullable
    private class_243 waterBankExitTarget;
    private double waterBankExitSurface;
    private int waterBankExitStartedTick;
    @Nullable
    private class_243 rejectedWaterBank;
    private int rejectedWaterBankUntil;
    private int nextWaterBankSearchTick;

    private int mountedWaterBankHandoffTicks;

    private int forwardFlightAnimationTicks;
    private int mountedPlasmaCooldownTicks;
    private int mountedPlasmaReleaseTicks;
    private boolean mountedSecondaryRangedPending;

    /**
     * Long.MIN_VALUE means no ground shot turn has been taken yet.
     */
    private long lastMountedGroundShotTurnTick = Long.MIN_VALUE;

    private boolean mountedPlasmaPresentationPending;
    private int mountedPlasmaAlignmentWaitTicks;
    /**
     * -1 means no held charge is in progress. Zero and above counts ticks since charging began,
     * and any value >= 0 blocks a second charge or a fresh plasma blast.
     * Starts at -1, which is outside any count that starts at zero and goes up, so it is distinct
     * from a charge that has just begun.
     */
    private int mountedPlasmaChargeTicks = -1;
    private float mountedPlasmaReleaseChargeStrength;
    private int mountedBiteCooldownTicks;
    @Nullable
    private class_243 mountedBiteImpactPoint;

    private int mountedBoostInputLeaseTicks;
    private int mountedBoostInputCooldownTicks;
    private int mountedBoostRechargeDelayTicks;

    private int mountedBarrelRollDurationTicks;

    private int mountedBarrelRollTicksRemaining;
    private int mountedBarrelRollCooldownTicks;
    private int airborneDismountAssistTicks;
    private int unsupportedAirTicks;
    private float mountedBankDegrees;
    private float mountedBankDegreesO;
    private float mountedBankTurnRateDegrees;
    private float mountedBarrelRollProgressO;
    /**
     * Starts fully open at 1.0, so the first blend from the previous value does not sweep up from
     * zero.
     */
    private float mountedWingOpennessO = 1.0F;
    private float mountedDivePeakPitch;
    private float previousMountedRiderPitch;

    private int fireSuppressionTicks;

    private int waterBottleFireCooldownTicks;
    private int groundSupportPresentationTicks;

    private int sitLandingSearchCooldownTicks;
    private int sitLandingNoProgressTicks;

    private int sitLandingRejectedTicks;

    /**
     * Integer.MIN_VALUE makes the first synced sequence always differ from the last presented one.
     */
    private int lastPresentedActionSequence = Integer.MIN_VALUE;
    private int lastPresentedBlinkSequence = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE makes the first check always run. substantialSupportCached is valid only
     * for the tick recorded here.
     */
    private int substantialSupportCheckTick = Integer.MIN_VALUE;
    private BehaviorAnimationRoute lastBehaviorAnimationRoute = BehaviorAnimationRoute.STOP;
    private BaseAnimationRoute lastBaseAnimationRoute = BaseAnimationRoute.STOP;

    /**
     * Starts at GLIDE rather than null. The selection field below starts as null.
     */
    private NightFuryFlightAnimationRules.Route lastMountedFlightAnimationRoute =
            NightFuryFlightAnimationRules.Route.GLIDE;
    private NightFuryFlightAnimationRules.Selection mountedFlightAnimationSelection;
    /**
     * Long.MIN_VALUE marks that no pose epoch has been seen yet, which forces the next animation
     * selection to be rebuilt.
     */
    private long mountedFlightAnimationPoseEpoch = Long.MIN_VALUE;
    private boolean suspicionFloorActive;
    private boolean lastObservedWeapon;
    private boolean wildLandingRestPending;
    private class_1309 rivalWarningTarget;
    private boolean rivalObservation;
    private double previousGroundTravelDistance;
    private boolean substantialSupportCached;

    /**
     * Starts as an empty snapshot (false, 0, 0.0, 0.0) rather than null.
     */
    private DragonGroundSupport.Snapshot physicalGroundSupport =
            new DragonGroundSupport.Snapshot(false, 0, 0.0D, 0.0D);
    private int autonomousTouchdownTick = Integer.MIN_VALUE;

    /**
     * Null until the first touchdown is recorded.
     */
    private TouchdownObservation lastTouchdownObservation;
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
    private boolean waterEscapeGoalOwnsMovement;
    private boolean managedLandingRequested;
    /** While set, only the managed-landing lease can be acquired. */
    private boolean autonomousRimRecoveryActive;
    private boolean mountedBankTurnActive;
    private boolean frameworkAiFlightActive;
    private boolean pendingUnsupportedReloadRecovery;
    /**
     * NaN in this field and the next means "not yet measured". Test it with Double.isNaN, because
     * ordinary comparisons with NaN are false.
     */
    private double lastObservedDistance = Double.NaN;
    /** Minimum Y the takeoff climbs to; NaN when unset. */
    private double aiTakeoffClearanceY = Double.NaN;
    private class_243 sitLandingTarget = class_243.field_1353;
    private class_243 sitLandingApproachTarget = class_243.field_1353;
    private class_243 sitLandingRejectedTarget = class_243.field_1353;
    /**
     * Null until a dry landing position is known.
     */
    @Nullable
    private class_243 lastDryLandingPosition;
    /**
     * Defaults to the zero vector until a windup or ground secondary shot records a real aim
     * point.
     */
    private class_243 mountedPlasmaAimPoint = class_243.field_1353;
    private class_243 mountedRangedReleaseAimDirection = class_243.field_1353;
    private long mountedRangedAimInputSequence;
    /**
     * Null when no rider is charging.
     */
    @Nullable
    private UUID mountedPlasmaChargingRider;
    /**
     * POSITIVE_INFINITY means any real measured distance counts as an improvement.
     */
    private double sitLandingBestDistance = Double.POSITIVE_INFINITY;
    /**
     * Starts from zero motion, not null.
     * In flight, stamina is read back from this state's energy.
     */
    private DragonFlightState mountedFlightPhysicsState =
            DragonFlightState.fromMotion(0.0D, 0.0D, 0.0D, 0.0F);

    /** Snapshot of the conditions checked before a mounted takeoff. */
    public record MountedTakeoffReadiness(boolean serverSide,
                                          boolean riderPresent,
                                          boolean correctVehicle,
                                          boolean primaryPassenger,
                                          boolean ownerControlReady,
                                          boolean riderAlive,
                                          boolean dragonAlive,
                                          boolean clearOfLava,
                                          boolean launchSurface,
                                          boolean inWater,
                                          boolean airborne,
                                          boolean alreadyFlying,
                                          int takeoffTicksRemaining,
                                          boolean verticalDepartureClear,
                                          boolean forwardDepartureClear) {
        /**
         * The ownership, control and safety part of {@link #ready()}, without the
         * departure geometry.
         */
        public boolean authorized() {
            return serverSide
                    && riderPresent
                    && correctVehicle
                    && primaryPassenger
                    && ownerControlReady
                    && riderAlive
                    && dragonAlive
                    && clearOfLava;
        }

        /**
         * Whether the authorized rider may complete takeoff now.
         */
        public boolean ready() {
            // The departure geometry is checked only after every ownership and safety condition
            // holds.
            return authorized()
                    && NightFuryFlightRules.canAcceptMountedTakeoff(
                            launchSurface,
                            inWater,
                            airborne,
                            alreadyFlying,
                            verticalDepartureClear);
        }
    }

    /**
     * Whether the vertical and forward departure paths of a mounted takeoff are clear.
     */
    private record MountedDepartureClearance(boolean verticalClear, boolean forwardClear) {}
    private DragonFlightTelemetry mountedFlightTelemetry =
            DragonFlightTelemetry.idle();

    /**
     * These pose caches start as null. NaN as the cached partial means it never equals a real
     * partial tick, so the first lookup misses the cache.
     */
    private MountedAnatomyFrame mountedAnatomy;
    private MountedTerrainSupportSolver mountedSupportSolver;
    private MountedAnatomyFrame cachedMountedPoseFrame;
    private float cachedMountedPosePartial = Float.NaN;
    private MountedAuthoredPose cachedMountedPose;

    /**
     * Advances the mounted anatomy frame by one world tick. The frame and its solver and pose
     * caches are cleared whenever there is no rider, the dragon is visually downed, or an
     * exclusive action animation is playing.
     */
    private void advanceMountedAnatomy() {
        if (!hasNightFuryRider() || isVisuallyDowned() || exclusiveActionAnimationName() != null) {
            mountedAnatomy = null;
            mountedSupportSolver = null;
            cachedMountedPose = null;
            return;
        }
        // Clients that do not control the dragon keep the anatomy they already have; on those
        // clients mountedAnatomyFrame reads the observed anatomy from the registry.
        if (method_37908().field_9236 && !method_5787()) {
            return;
        }
        // The world time is clamped to at least 1 so that the rebuilt frame, stamped now - 1,
        // never gets a negative tick.
        long now = Math.max(1L, method_37908().method_8510());
        long epoch = mountedFlightPhysicsState.poseEpoch();
        DragonFlightInput input = method_37908().field_9236
                ? MountedFlightSessionRegistry.localInput(this, DragonFlightInput.neutral(0L))
                : MountedFlightSessionRegistry.serverInput(this, now, DragonFlightInput.neutral(0L));
        // Only the client carries its previous frame forward for local response continuity; on the
        // server this stays null.
        MountedAnatomyFrame previousLocal = method_37908().field_9236 ? mountedAnatomy : null;
        MountedFlightSessionRegistry.AnatomyCorrection corrected = method_37908().field_9236
                ? MountedFlightSessionRegistry.takeReconciledAnatomy(this)
                : null;
        // A reconciled correction from the session registry replaces the local frame before it
        // advances, so the prediction restarts from corrected state.
        if (corrected != null) {
            mountedAnatomy = corrected.forSimulationTick(now, epoch, input);
        }
        String ground = mountedGroundClip();
        double stage = getDragonLifeStage().animationCadence();
        // Restart the frame when it is missing, stale or ahead of the world clock.
        if (mountedAnatomy == null || now - mountedAnatomy.tick() > 10L || now < mountedAnatomy.tick()) {
            mountedAnatomy = MountedAnatomyFrame.initial(now - 1L, epoch, ground, stage,
                    Math.max(0, field_6012 - 1) * stage);
        }
        // When the pose epoch changes, the frame is restamped rather than rebuilt, which keeps its
        // cadence and phase.
        if (mountedAnatomy.epoch() != epoch) {
            mountedAnatomy = mountedAnatomy.withEpoch(epoch);
        }
        // If the frame is already at the current tick, it is not advanced again; only local
        // response carries over, so a second call in the same tick does not double-step the
        // animation.
        if (mountedAnatomy.tick() >= now) {
            mountedAnatomy = mountedAnatomy.continueLocalResponseFrom(previousLocal);
            return;
        }
        // The rider counts as aiming while a ranged charge or windup is running, even if the input
        // does not request aim.
        boolean aiming = input.riderIntent().aiming() || getMountedRangedChargeTicks() >= 0
                || getMountedRangedWindupTicks() > 0;
        MountedRiderIntent preference = input.riderIntent();
        // Deliberate gaze is kept only while free look is held.
        input = input.withRiderIntent(new MountedRiderIntent(preference.firstPerson(), preference.reducedMotion(),
                aiming, preference.deliberateGaze() && input.freeLook(), preference.returningGaze()));
        // The rider's world look direction is rotated into the body frame with the conjugate of
        // the body orientation.
        class_243 playerLook = method_31483().method_5720();
        FlightVector localGaze = mountedAnatomyBody(1.0F).conjugate()
                .rotate(new FlightVector(playerLook.field_1352, playerLook.field_1351, playerLook.field_1350));
        String action = switch (getAction()) {
            case EAT -> "eat_overlay";
            case BITE -> "bite_overlay";
            case PLASMA -> "plasma_blast_overlay";
            default -> null;
        };
        // Idle behavior overlays play only when no action overlay is active, ground support is
        // stable and squared speed is at most 0.0025, that is, under 0.05 blocks per tick.
        if (action == null && hasStableGroundSupport() && method_18798().method_37268() <= 0.0025) {
            action = switch (getBehavior()) {
                case OBSERVE, SEARCH -> "observe";
                case WARNING, AGGRO -> "warning";
                default -> null;
            };
        }
        // With no action running, the life-stage cadence is used; otherwise the playback speed
        // comes from the rig assets, with frame counts of 18 for bite, 88 for eat and 18
        // otherwise, and a last argument of 0 for eat and plasma and 3 otherwise.
        double actionCadence = action == null || getAction() == ActionState.NONE ? stage : DragonRigAssets.playbackSpeed(
                DragonRigAssets.Species.NIGHT_FURY, action,
                getAction() == ActionState.BITE ? 18 : getAction() == ActionState.EAT ? 88 : 18,
                getAction() == ActionState.EAT || getAction() == ActionState.PLASMA ? 0 : 3);
        double groundCadence = ground.equals("walk")
                ? NightFuryGroundAnimationCadence.target(ground, 0.0, 1.0, stage)
                : stage;
        if (!isMountedFlightActive() && ground.equals("run")) {
            // On the client, the distance is the horizontal movement since the previous tick; on
            // the server it is the controlling player's own movement, and 0 when no player is in
            // control.
            double distance = method_37908().field_9236
                    ? Math.hypot(method_23317() - field_6014, method_23321() - field_5969)
                    : method_5642() instanceof class_3222 controllingRider
                    && controllingRider.method_5854() == this ? controllingRider.method_60478().method_37267() : 0.0;
            groundCadence = NightFuryGroundAnimationCadence.sample(ground, distance,
                    method_55693() * getDragonLifeStage().renderWidthScale(),
                    stage, mountedAnatomy.base().cadence());
        }
        boolean supported = hasSubstantialGroundSupport();
        // While the landing frame is latched, flight is reported as inactive so the anatomy
        // switches to ground clips during touchdown.
        mountedAnatomy = mountedAnatomy.next(now, epoch,
                isMountedFlightActive() && !mountedLandingFrame.latched(), ground, stage,
                boundedMountedFlightTelemetry(), new NightFuryFlightAnimationRules.FlightHints(
                        field_6011.method_12789(MOUNTED_TAKEOFF_TICKS) > 0
                                || isMountedLaunchHoverActive(),
                        sitLandingDescending && supported,
                        sitLandingDescending && mountedLandingFlare && !supported,
                        isDivePresentationActive(),
                        isMountedRecoveryGlideActive(),
                        field_6011.method_12789(HOVERING)),
                input, localGaze, action, actionPresentationSequence(), actionCadence, isBlinkingPresentationActive(),
                blinkPresentationSequence(), groundCadence);
        mountedAnatomy = mountedAnatomy.continueLocalResponseFrom(previousLocal);
        // Terrain support is sampled only on the ground; the solver is created lazily and
        // discarded whenever the anatomy resets.
        if (!isMountedFlightActive()) {
            if (mountedSupportSolver == null) {
                mountedSupportSolver = MountedTerrainSupportSolver.create(MountedAuthoredRig.nightFury());
            }
            mountedAnatomy = mountedAnatomy.withGroundSupport(
                    mountedSupportSolver.sample(
                            this,
                            mountedAnatomy.authored(1.0, false)));
        }
    }

    /**
     * Picks the ground clip in priority order: swim, sleep, sit, then walk, run or idle.
     */
    private String mountedGroundClip() {
        if (method_5816() || field_6011.method_12789(WATER_EXITING)) return "swim";
        boolean supported = hasSubstantialGroundSupport();
        if (supported && getBehavior() == BehaviorState.SLEEPING) return "sleep";
        if (supported && isMountedResting()) return "sit";
        // On the server, a player-controlled dragon uses the player's movement, because its own
        // velocity may not reflect the rider's input.
        class_243 motion = !method_37908().field_9236 && method_5642()
                instanceof class_3222 controllingRider && controllingRider.method_5854() == this
                ? controllingRider.method_60478() : method_18798();
        // Squared speed above 0.0009 is 0.03 blocks per tick.
        boolean moving = motion.method_37268() > 0.0009 || groundAnimationDistance() > 0.008;
        boolean running = method_5624();
        // The controlling client decides running from the rider's own input state.
        if (method_37908().field_9236 && method_5787()
                && method_31483() instanceof class_1657 rider) {
            running = isMountedGroundRunning(rider);
        }
        // When there is a target, squared speed above 0.04 (0.2 blocks per tick) turns a walk into
        // a run even without sprinting.
        return moving ? (!running && (method_5968() == null
                || !(motion.method_37268() > 0.04)) ? "walk" : "run") : "idle";
    }

    @Override
    public MountedAnatomyFrame mountedAnatomyFrame(float pPartial) {
        if (!hasNightFuryRider() || isVisuallyDowned() || exclusiveActionAnimationName() != null) return null;
        // Clients that do not control the dragon show the anatomy observed from the server.
        return method_37908().field_9236 && !method_5787()
                ? MountedFlightSessionRegistry.observedAnatomy(this) : mountedAnatomy;
    }

    public MountedAuthoredPose mountedAuthoredPose(float pPartial) {
        MountedAnatomyFrame frame = mountedAnatomyFrame(pPartial);
        if (frame == null) return null;
        float partial = class_3532.method_15363(pPartial, 0.0F, 1.0F);
        // The pose is recomputed only when the frame object or the clamped partial tick changes.
        // The NaN initial partial never compares equal, so the first call always builds the pose.
        if (cachedMountedPoseFrame != frame || cachedMountedPosePartial != partial
                || cachedMountedPose == null) {
            cachedMountedPose = frame.pose(partial, false);
            cachedMountedPoseFrame = frame;
            cachedMountedPosePartial = partial;
        }
        return cachedMountedPose;
    }

    /**
     * Latches the landing frame at the first ground or stuck contact during mounted flight. This
     * is skipped during takeoff, in water, or while a frame is already latched.
     */
    private void captureMountedLandingFrame() {
        if (!hasNightFuryRider() || !isMountedFlightActive()
                || field_6011.method_12789(MOUNTED_TAKEOFF_TICKS) > 0 || method_5816()
                || !(method_24828() || field_36331) || mountedLandingFrame.latched()) {
            return;
        }
        FlightQuaternion body = mountedFlightPhysicsState.bodyToWorld();
        MountedAnatomyFrame frame = mountedAnatomy;
        FlightVector gaze = frame == null ? body.forward() : frame.gazeToWorld(body, 1.0).forward();
        FlightVector preserved = mountedLandingFrame.begin(field_6012, body, gaze);
        // Turn the rider's view toward the gaze preserved at touchdown.
        if (preserved != null && method_31483() instanceof class_1657 rider) {
            // Converts the preserved gaze into yaw and pitch. For example, a gaze of (0, 0, 1)
            // gives yaw 0 and pitch 0. The asin argument is clamped against rounding just past ±1.
            float yaw = (float) Math.toDegrees(Math.atan2(-preserved.x(), preserved.z()));
            float pitch = (float) Math.toDegrees(
                    Math.asin(Math.clamp(-preserved.y(), -1.0, 1.0)));
            // The new yaw is taken as the shortest wrapped turn from the current yaw, so the
            // rider's accumulated yaw does not jump by 360 degrees. Previous values are set too,
            // so the view does not interpolate toward it.
            yaw = rider.method_36454() + class_3532.method_15393(yaw - rider.method_36454());
            rider.method_36456(yaw);
            rider.field_5982 = yaw;
            rider.method_36457(pitch);
            rider.field_6004 = pitch;
        }
    }

    /**
     * While the frame is latched, it advances toward the body heading. While airborne, it records
     * the latest body and gaze, so that a later touchdown has them available.
     */
    private void tickMountedLandingFrame() {
        if (!hasNightFuryRider() || isVisuallyDowned() || method_5816()) {
            mountedLandingFrame.clear();
            return;
        }
        if (mountedLandingFrame.latched()) {
            mountedLandingFrame.advance(field_6012, FlightQuaternion.fromHeadingDegrees(field_6283));
        } else if (isMountedFlightActive() && !method_24828() && !field_36331) {
            FlightQuaternion body = mountedFlightPhysicsState.bodyToWorld();
            FlightVector gaze = mountedAnatomy == null
                    ? body.forward() : mountedAnatomy.gazeToWorld(body, 1.0).forward();
            mountedLandingFrame.observeAirborne(body, gaze);
        }
    }

    public boolean hasMountedLandingFrame() { return mountedLandingFrame.latched(); }

    @Override
    public FlightQuaternion mountedBodyToWorld(float pPartial) {
        return mountedLandingFrame.latched()
                ? mountedLandingFrame.sample(pPartial) : MountedDragonHost.super.mountedBodyToWorld(pPartial);
    }

    public FlightQuaternion mountedAnatomyBody(float pPartial) {
        if (mountedLandingFrame.latched()) return mountedLandingFrame.sample(pPartial);
        if (isMountedFlightActive()) return mountedBodyToWorld(pPartial);
        FlightQuaternion body = FlightQuaternion.fromHeadingDegrees(
                class_3532.method_17821(pPartial, field_6220, field_6283));
        // When swimming, the body is tipped 9 degrees about its right axis.
        return method_5816() ? body.multiply(
                FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT, Math.toRadians(9.0))) : body;
    }

    @Override
    public FlightQuaternion mountedGazeToWorld(float pPartial) {
        // Until the first flight input has been processed, the rider's own view is used; in
        // flight, this applies only when that view is a valid local aim.
        boolean waitingForFirstFlightInput = isMountedFlightActive()
                && mountedFlightPhysicsState.lastProcessedInputSequence() == 0L;
        if ((!isMountedFlightActive() || mountedLandingFrame.latched() || waitingForFirstFlightInput)
                && method_31483() instanceof class_1657 rider) {
            FlightQuaternion worldGaze = FlightQuaternion.fromHeadingDegrees(class_3532.method_17821(pPartial,
                            rider.field_5982, rider.method_36454()))
                    .multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT,
                            Math.toRadians(class_3532.method_16439(pPartial, rider.field_6004,
                                    rider.method_36455()))));
            if (!isMountedFlightActive() || mountedLandingFrame.latched()
                    || DragonFlightInput.validLocalAim(mountedAnatomyBody(pPartial).inverseRotate(worldGaze.forward()),
                    true)) return worldGaze;
        }
        MountedAnatomyFrame frame = mountedAnatomyFrame(pPartial);
        return frame == null ? MountedDragonHost.super.mountedGazeToWorld(pPartial)
                : frame.gazeToWorld(mountedAnatomyBody(pPartial), pPartial);
    }

    private Matrix4d mountedAnatomyLocator(String pLocator, float pPartial) {
        // The origin is lowered by 0.28 blocks while swimming, the same condition as the swim tilt
        // in mountedAnatomyBody.
        FlightVector origin = new FlightVector(
                class_3532.method_16436(pPartial, field_6014, method_23317()),
                class_3532.method_16436(pPartial, field_6036, method_23318())
                        - (method_5816() ? 0.28 : 0.0),
                class_3532.method_16436(pPartial, field_5969, method_23321()));
        Matrix4d root = MountedAnatomyFrame.worldFrame(origin, mountedAnatomyBody(pPartial),
                method_55693() * getDragonLifeStage().renderWidthScale(),
                method_55693() * getDragonLifeStage().renderHeightScale());
        return root.mul(MountedAuthoredRig.nightFury().locatorFrame(mountedAuthoredPose(pPartial), pLocator));
    }

    public class_243 mountedAnatomyPoint(String pLocator, float pPartial) {
        FlightVector point = MountedAnatomyFrame.point(mountedAnatomyLocator(pLocator, pPartial));
        return new class_243(point.x(), point.y(), point.z());
    }

    public class_243 mountedAnatomyEye(float pPartial) {
        float scale = method_31483() instanceof class_1309 rider
                ? rider.method_55693() : 1.0F;
        // This assumes a mounted anatomy frame exists; mountedAnatomyFrame returns null without a
        // Night Fury rider.
        FlightVector point = mountedAnatomyFrame(pPartial)
                .cameraEye(mountedAnatomyLocator("locator_seat", pPartial),
                        mountedAnatomyBody(pPartial), scale, pPartial);
        return new class_243(point.x(), point.y(), point.z());
    }

    /**
     * Outside active flight, builds a flight state from the ground body orientation and current
     * velocity. The remaining fields are kept from the physics state, so sequence numbers and
     * epoch stay continuous.
     */
    private DragonFlightState mountedAnatomySnapshotState() {
        if (isMountedFlightActive() && !mountedLandingFrame.latched()) return mountedFlightPhysicsState;
        DragonFlightState state = mountedFlightPhysicsState;
        FlightQuaternion body = mountedAnatomyBody(1.0F);
        class_243 motion = method_18798();
        return new DragonFlightState(mountedAnatomyBody(0.0F), body, FlightVector.ZERO,
                new FlightVector(motion.field_1352, motion.field_1351, motion.field_1350),
                state.thrustSpool(),
                state.airData(), state.liftCoefficient(), state.loadFactor(), state.stallProgress(),
                state.energy(), 0.0, state.lastProcessedInputSequence(),
                state.acknowledgedInputSequence(), state.poseEpoch());
    }

    public float proceduralHeadPitchDegrees(float pFallbackModelPitch) {
        if (hasNightFuryRider()) return mountedHeadAim().headPitch();
        class_1297 passenger = method_31483();
        boolean controllingRider = passenger instanceof class_1657 rider && method_6171(rider);
        float riderPitch = controllingRider ? passenger.method_36455() : 0.0F;
        boolean renderedBodyPitch = !method_5816() && method_6581() && !isHoverPresentationActive();
        return NightFuryBehaviorRules.proceduralHeadPitchDegrees(getAction() == ActionState.PLASMA
                || isMountedHoverActive(), controllingRider, renderedBodyPitch, riderPitch, pFallbackModelPitch);
    }

    public float calmHeadLookWeight(double pTime) {
        // Full head-look weight is used whenever anything demands attention; otherwise the weight
        // follows the time-based curious look, seeded by the entity id.
        return method_5782() || getAction() != ActionState.NONE || method_5968() != null
                || rivalWarningTarget != null
                || getBehavior() == BehaviorState.OBSERVE
                || getBehavior() == BehaviorState.WARNING
                || getSuspicion() >= 40.0F
                || getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.INVITING
                || getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.CONTACT
                || isExclusiveTamingPresentationActive()
                ? 1.0F : DragonCuriousLook.attentionWeight(pTime, method_5628());
    }

    public boolean shouldReleaseCalmHeadLook() {
        return method_6181() && !method_5782() && method_24828() && !isAirbornePresentationActive()
                && !method_5816() && !isVisuallyDowned() && getAction() == ActionState.NONE
                && method_5968() == null && rivalWarningTarget == null
                && !isExclusiveTamingPresentationActive()
                && (getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.NONE
                || getNaturalTamingPhase() == NaturalDragonTamingHost.Phase.FRIENDLY)
                && (getBehavior() == BehaviorState.TAMED || getBehavior() == BehaviorState.SITTING
                || getBehavior() == BehaviorState.ROAMING);
    }

    public boolean shouldUseProceduralHeadTracking() {
        boolean presentationAllowsTracking = !isExclusiveTamingPresentationActive()
                && getNaturalTamingPhase() != NaturalDragonTamingHost.Phase.INVITING
                && !isVisuallyDowned() && !method_5816()
                && getBehavior() != BehaviorState.SLEEPING && getBehavior() != BehaviorState.FEEDING
                && getBehavior() != BehaviorState.BONDING;
        if (!presentationAllowsTracking) return false;
        // A Night Fury rider keeps head tracking on while idle or firing plasma, ahead of the
        // other rules.
        if (hasNightFuryRider() && (getAction() == ActionState.NONE
                || getAction() == ActionState.PLASMA)) return true;
        boolean actionIdle = getAction() == ActionState.NONE;
        if (actionIdle && getBehavior() == BehaviorState.WARNING && hasWarningGroundPresentationSupport()) {
            return true;
        }
        if (NightFuryBehaviorRules.shouldTrackPlasmaAim(getAction() == ActionState.PLASMA,
                method_31483() instanceof class_1657, isAerialAttacking())) {
            return true;
        }
        boolean mountedHover = isMountedFlightActive() && field_6011.method_12789(HOVERING)
                && method_31483() instanceof class_1657;
        return (mountedHover && actionIdle) || NightFuryBehaviorRules.shouldUseProceduralHeadTracking(
                field_6011.method_12789(HEAD_TRACKING), actionIdle,
                (field_6011.method_12789(GROUND_ENCOUNTER) || hasSubstantialGroundSupport())
                        && !isFlightPresentationActive(),
                method_5968() != null, isAerialAttacking());
    }

}
