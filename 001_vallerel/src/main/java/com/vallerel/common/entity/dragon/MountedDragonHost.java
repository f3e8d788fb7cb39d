package com.vallerel.common.entity.dragon;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Contract a dragon entity implements for mounted rider control. Most capabilities default to
 * unsupported.
 */
public interface MountedDragonHost {
    class_1297 mountedDragonEntity();

    boolean tryStartMountedFlight(class_1657 rider);

    default boolean tryToggleMountedLanding(class_1657 rider) {
        return false;
    }

    boolean trySetMountedBoostInput(class_3222 rider, boolean input);

    @Deprecated(forRemoval = true)
    boolean tryStartMountedBarrelRoll(class_3222 rider, int direction);

    boolean tryStartMountedBite(class_3222 rider);

    /**
     * The attack-input overloads ignore the input by default and fall back to the simpler call.
     */
    default boolean tryStartMountedBite(class_3222 rider, @Nullable DragonFlightInput attackInput) {
        return tryStartMountedBite(rider);
    }

    /** Starts the mount's primary ranged attack for the rider. */
    boolean tryStartMountedRangedAttack(class_3222 rider);

    default boolean tryStartMountedRangedAttack(
            class_3222 rider,
            @Nullable DragonFlightInput attackInput
    ) {
        return tryStartMountedRangedAttack(rider);
    }

    default boolean usesHeldMountedRangedAttack() {
        return false;
    }

    default boolean usesInstantMountedPrimaryAttack() {
        return false;
    }

    default boolean usesContinuousMountedFire() {
        return false;
    }

    default boolean usesMountedSecondaryRangedAttack() {
        return false;
    }

    default boolean tryStartMountedSecondaryRangedAttack(class_3222 rider) {
        return false;
    }

    default boolean tryStartMountedSecondaryRangedAttack(
            class_3222 rider,
            @Nullable DragonFlightInput attackInput
    ) {
        return tryStartMountedSecondaryRangedAttack(rider);
    }

    /**
     * Updates the rider's held ranged charge.
     *
     * @return false if the host does not accept the update.
     */
    default boolean trySetMountedRangedCharge(
            class_3222 rider,
            boolean charging,
            boolean fireOnRelease
    ) {
        return false;
    }

    default boolean trySetMountedRangedCharge(
            class_3222 rider,
            boolean charging,
            boolean fireOnRelease,
            @Nullable DragonFlightInput attackInput
    ) {
        return trySetMountedRangedCharge(rider, charging, fireOnRelease);
    }

    /** @return current ranged charge in ticks, negative when not charging. */
    default int getMountedRangedChargeTicks() {
        return -1;
    }

    /** Remaining ranged attack cooldown in ticks. */
    default int getMountedRangedCooldownTicks() {
        return 0;
    }

    /** Remaining ranged attack windup in ticks. */
    default int getMountedRangedWindupTicks() {
        return 0;
    }

    boolean isMountedFlightActive();

    /** Whether the server drives the mount's movement; defaults to active mounted flight. */
    default boolean isMountedMovementServerAuthoritative() {
        return isMountedFlightActive();
    }

    /** Optional anatomy pose; null makes the gaze follow the body attitude. */
    default MountedAnatomyFrame mountedAnatomyFrame(float partialTick) {
        return null;
    }

    /** Interpolated gaze attitude, the body attitude when no anatomy frame is given. */
    default FlightQuaternion mountedGazeToWorld(float partialTick) {
        MountedAnatomyFrame anatomy = mountedAnatomyFrame(partialTick);
        FlightQuaternion body = mountedBodyToWorld(partialTick);
        return anatomy == null ? body : anatomy.gazeToWorld(body, partialTick);
    }

    default boolean isMountedHoverActive() {
        return false;
    }

    default boolean isMountedLandingActive() {
        return false;
    }

    boolean isMountedBoostActive();

    boolean isMountedBarrelRollActive();

    default DragonFlightControlPolicy mountedFlightControlPolicy() {
        return DragonFlightControlPolicy.bankedForward();
    }

    int getMountedBarrelRollDirection();

    float getMountedBarrelRollProgress(float partialTick);

    @Deprecated(forRemoval = true)
    default float getMountedBarrelRollDegrees(float partialTick) {
        return 0.0F;
    }

    int getMountedFlightStamina();

    int getMountedFlightMaximumStamina();

    DragonFlightTelemetry getMountedFlightTelemetry();

    default DragonFlightProfile mountedFlightProfile() {
        return null;
    }

    /** Presentation telemetry, falling back to idle telemetry when none is reported. */
    default DragonFlightTelemetry boundedMountedFlightTelemetry() {
        DragonFlightTelemetry telemetry = getMountedFlightTelemetry();
        DragonFlightTelemetry bounded = telemetry == null ? DragonFlightTelemetry.idle() : telemetry;
        return MountedFlightSessionRegistry.presentationTelemetry(this, bounded);
    }

    /** Interpolated body attitude at the clamped partial tick. */
    default FlightQuaternion mountedBodyToWorld(float partialTick) {
        // A NaN or infinite partial tick is treated as 0, and any other value is clamped to [0,
        // 1].
        double clampedPartialTick = Float.isFinite(partialTick)
                ? Math.clamp(partialTick, 0.0, 1.0) : 0.0;
        DragonFlightTelemetry telemetry = getMountedFlightTelemetry();
        DragonFlightTelemetry bounded = telemetry == null ? DragonFlightTelemetry.idle() : telemetry;
        var fallback = bounded.interpolatedBodyToWorld(clampedPartialTick);
        // Session registry rendering takes precedence; the value interpolated from telemetry is
        // only the fallback.
        return MountedFlightSessionRegistry.renderAttitude(this, (float) clampedPartialTick, fallback);
    }

    /** Pose epoch of the current flight telemetry. */
    default long mountedFlightPoseEpoch() {
        DragonFlightTelemetry telemetry = getMountedFlightTelemetry();
        return MountedFlightSessionRegistry.poseEpoch(this, telemetry == null ? 0L : telemetry.poseEpoch());
    }

    default double mountedPredictionErrorBlocks() {
        return MountedFlightSessionRegistry.predictionErrorBlocks(this);
    }

    /** World aim direction of the input under the current body attitude; a null input aims neutrally. */
    default FlightVector mountedWorldAim(DragonFlightInput frameInput) {
        // A null input becomes a neutral input with sequence 0, so the aim always resolves against
        // the current attitude.
        DragonFlightInput input = frameInput == null ? DragonFlightInput.neutral(0L) : frameInput;
        return input.worldAimDirection(boundedMountedFlightTelemetry().bodyToWorld());
    }

    MountedDragonCameraPose mountedCameraPose(float partialTick);

    /** Third-person camera distance scale, clamped by the bounded variant. */
    default float mountedThirdPersonCameraDistanceScale() {
        return 1.0F;
    }

    default float boundedMountedThirdPersonCameraDistanceScale() {
        float scale = mountedThirdPersonCameraDistanceScale();
        // A non-finite scale resets to 1; other values are limited to [0.25, 3].
        return Float.isFinite(scale) ? Math.clamp(scale, 0.25F, 3.0F) : 1.0F;
    }

    /** Host of the vehicle, only when the vehicle is the host's own dragon entity. */
    @Nullable
    static MountedDragonHost fromVehicle(@Nullable class_1297 vehicle) {
        // The host must report this same vehicle as its dragon entity, so a delegating wrapper
        // does not count.
        return vehicle instanceof MountedDragonHost host
                && host.mountedDragonEntity() == vehicle
                ? host
                : null;
    }

    /** Host of the rider's vehicle, only when the rider is its controlling passenger. */
    @Nullable
    static MountedDragonHost controlledMount(@Nullable class_1657 rider) {
        MountedDragonHost host = rider == null ? null : fromVehicle(rider.method_5854());
        // method_5642 is compared with the rider, so a passenger who is not controlling the mount
        // gets null.
        return host != null && host.mountedDragonEntity().method_5642() == rider
                ? host
                : null;
    }
}
