package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.vallerel.common.server.dragon.MountedCameraAimServerService;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1432;
import net.minecraft.class_1471;
import net.minecraft.class_1603;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import software.bluelib.loader.animatable.entity.BlueEntity;

public class DragonEntity extends class_1471 implements BlueEntity, DragonThreat, class_1432, class_1603, DragonProfileHost, DragonLifeStageHost, HatchableDragon, MountedDragonHost, DragonSoundHost, DragonAnimationDiagnosticSource, DragonBreathSource, BolaRecoveryHost, DragonNavigationAccess, DragonAwarenessAccess, NaturalDragonTamingHost, DragonTerritorialRetreatHost {
    private final DragonMountedRest mountedRest = new DragonMountedRest();

    private static final class_2940<Boolean> MOUNTED_RESTING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);
    private static final class_2940<Float> MOUNTED_AIM_YAW =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Float> MOUNTED_AIM_PITCH =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> MOUNTED_PLASMA_CHARGE_TICKS =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13327);
    private static final class_2940<Vector3f> FIRING_AIM =
            class_2945.method_12791(DragonEntity.class, class_2943.field_42237);
    private static final class_2940<Boolean> MOUNTED_RANGED_ALIGNING =
            class_2945.method_12791(DragonEntity.class, class_2943.field_13323);

    private int crowdBreathCooldownTicks;
    private int mountedPlasmaCooldownTicks;
    private int mountedPlasmaReleaseTicks;
    private boolean mountedSecondaryRangedPending;
    private long lastMountedGroundShotTurnTick = Long.MIN_VALUE;
    private boolean mountedPlasmaPresentationPending;
    private int mountedPlasmaAlignmentWaitTicks;
    private int mountedPlasmaChargeTicks = -1;
    private float mountedPlasmaReleaseChargeStrength;
    private double previousGroundTravelDistance;
    private class_243 mountedPlasmaAimPoint = class_243.field_1353;
    private class_243 mountedRangedReleaseAimDirection = class_243.field_1353;
    private long mountedRangedAimInputSequence;
    @Nullable
    private UUID mountedPlasmaChargingRider;
    private DragonFlightState mountedFlightPhysicsState = DragonFlightState.fromMotion(0.0D, 0.0D, 0.0D, 0.0F);
    private DragonFlightTelemetry mountedFlightTelemetry = DragonFlightTelemetry.idle();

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
}
