package com.vallerel.common.entity.dragon;

/** Seeds launch attitude from the rider's deliberate gaze without turning look into steering. */
public final class MountedLaunchOrientation {
  private MountedLaunchOrientation() {}

  public static FlightQuaternion departure(
      final DragonFlightState state, final DragonFlightInput input) {
    // Fresh takeoff needs throttle above 0.05, no ascend, deliberate free look, no spooled thrust,
    // and either no processed input yet or positive hover progress.
    final boolean freshTakeoff =
        !input.ascending()
            && !(input.throttle() <= 0.05D)
            && input.freeLook()
            && input.riderIntent().deliberateGaze()
            && !(state.thrustSpool() > 0.0D)
            && (state.lastProcessedInputSequence() <= 0L
                || !(state.hoverProgress() <= 0.0D));
    if (!freshTakeoff) {
      // Without a deliberate free-look gaze on a fresh takeoff, keep the current attitude.
      return state.bodyToWorld();
    }

    // Aim the body along the rider's world look direction.
    final FlightVector look = input.worldAimDirection(state.bodyToWorld());
    final double yaw = Math.toDegrees(
        Math.atan2(-look.x(), look.z()));
    // Looking down gives positive pitch, matching the landing convention of nose-down as positive.
    final double pitch =
        Math.atan2(-look.y(), Math.hypot(look.x(), look.z()));
    return FlightQuaternion.fromHeadingDegrees(yaw)
        .multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT, pitch));
  }
}
