package com.vallerel.common.entity.dragon;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import java.util.EnumSet;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1819;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_1924;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;
import org.jetbrains.annotations.Nullable;
import software.bluelib.loader.animatable.entity.BlueEntity;
import software.bluelib.loader.animation.Animation;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat,
        class_1432, class_1603, DragonProfileHost, DragonLifeStageHost,
        HatchableDragon, MountedDragonHost, DragonSoundHost,
        DragonAnimationDiagnosticSource, DragonBreathSource,
        BolaRecoveryHost, DragonNavigationAccess,
        DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {

    // Player with a pending invitation, if any.
    @Nullable
    private UUID pendingInvitationPlayer;
    // Game time of the last stationary facing step; allows one step per tick.
    private long lastStationaryFacingTick = Long.MIN_VALUE;

    /**
     * Tracked-data ids are assigned in registration order, so reordering, inserting or removing
     * any of these keys shifts the ids of the keys after it.
     */
    private static final class_2940<class_1799> EATING_ITEM = class_2945.method_12791(DragonEntity.class, class_2943.field_13322);
    private static final class_2940<Byte> BEHAVIOR = class_2945.method_12791(DragonEntity.class, class_2943.field_13319);
    private static final class_2940<Byte> ACTION = class_2945.method_12791(DragonEntity.class, class_2943.field_13319);
    private static final class_2940<Integer> ACTION_SEQUENCE = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Float> SUSPICION = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> TRUST = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> BLINKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> BLINK_SEQUENCE = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> GROUND_ENCOUNTER = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Float> ENCOUNTER_BODY_YAW = class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HEAD_TRACKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> AERIAL_ATTACKING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private final DragonMountedRest mountedRest = new DragonMountedRest();
    private static final class_2940<Boolean> MOUNTED_SIT_LANDING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> MOUNTED_RESTING = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> MOUNTED_TAKEOFF_TICKS = class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> MOUNTED_LAUNCH_HOVER = class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Byte> COMMAND = class_2945.method_12791(DragonEntity.class, class_2943.field_13319);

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

    private int actionTicks;
    private int sleepTicks;
    private int combatLostSightTicks;
    private int wildSitTicks;
    private class_1309 rivalWarningTarget;
    private boolean rivalObservation;
    @Nullable
    private UUID pendingFeedPlayer;
    @Nullable
    private UUID pendingBondPlayer;

    public BehaviorState getBehavior() {
        // The behavior is stored as a byte ordinal. An unknown ordinal reads as ROAMING, so enum
        // entries must keep their positions, and the enum must stay within a byte.
        return enumByOrdinal(BehaviorState.values(), ((Byte) field_6011.method_12789(BEHAVIOR)).byteValue(), BehaviorState.ROAMING);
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
        return enumByOrdinal(DragonCommand.values(), ((Byte) field_6011.method_12789(COMMAND)).byteValue(), DragonCommand.FOLLOW);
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
        return enumByOrdinal(ActionState.values(), ((Byte) field_6011.method_12789(ACTION)).byteValue(), ActionState.NONE);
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
            field_6011.method_12778(ACTION_SEQUENCE, (Integer) field_6011.method_12789(ACTION_SEQUENCE) + 1);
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
        boolean wasBlinking = (Boolean) field_6011.method_12789(BLINKING);
        if (pBlinking && !wasBlinking) {
            // Only the rising edge counts a new blink, so repeated calls while already blinking
            // keep the sequence value.
            field_6011.method_12778(BLINK_SEQUENCE, (Integer) field_6011.method_12789(BLINK_SEQUENCE) + 1);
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

    public enum BehaviorState {
        ROAMING, OBSERVE, WARNING, SEARCH, AGGRO, FEEDING, BONDABLE, BONDING, TAMED, SLEEPING,
        /**
         * Reserved; kept so that the ordinals of the following states stay unchanged.
         */
        RESERVED_LEGACY_DEFEAT,
        SITTING
    }

    protected enum AiFlightLease {
        SPECIES_AERIAL_COMBAT, MANAGED_LANDING, TERRITORIAL_RETREAT
    }

    protected enum AutonomousFlightHandoff {
        GROUNDED, ENVIRONMENT, MANAGED_LANDING
    }

    private enum ActionState {
        NONE, EAT, BONDING, BITE, PLASMA
    }

    private enum BaseAnimationRoute {
        STOP, DOWNED, SLEEP, SWIM, WALK, RUN, FLY, GLIDE, RECOVERY_GLIDE, HOVER, DIVE, SIT, IDLE;

        private boolean isFlight() {
            return this == FLY || this == GLIDE || this == RECOVERY_GLIDE || this == HOVER || this == DIVE;
        }
    }

    private enum BehaviorAnimationRoute {
        STOP, EAT, BONDING, BITE, PLASMA, OBSERVE, WARNING
    }

    private enum FlightPresentation {
        NONE, FLY, GLIDE, RECOVERY_GLIDE, HOVER, DIVE
    }

    private enum AerialAttackPhase {
        WARN, TAKEOFF, STAGE, TURN, APPROACH, FIRE, REPOSITION
    }

    private enum OwnerFollowPhase {
        GROUND, DEPARTURE, FLIGHT, APPROACH, DESCEND
    }

    private enum LongFlightPhase {
        TAKEOFF, CRUISE, HOVER, APPROACH, DESCEND, EMERGENCY_DESCEND
    }

    public record TouchdownObservation(
            long gameTime,
            int entityTick,
            boolean mounted,
            boolean belowCollision,
            boolean onGround,
            DragonGroundSupport.Snapshot support,
            float incomingPitch,
            boolean incomingNoGravity
    ) {}

}
