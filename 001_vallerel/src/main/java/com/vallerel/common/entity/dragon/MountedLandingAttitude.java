package com.vallerel.common.entity.dragon;

/** Stable body-to-world guidance from an airborne attitude to dry ground. */
public final class MountedLandingAttitude {
  /**
   * Largest body rotation applied per call, shared with the landing frame so both ease at the same
   * rate; 6 degrees is about 0.105 radians.
   */
  public static final double MAXIMUM_STEP_RADIANS = Math.toRadians(6.0D);
  /** Fixed belly-down pitch held while flaring. */
  private static final double FLARE_PITCH_RADIANS = Math.toRadians(-8.0D);

  /** Minimum body-forward horizontal projection squared to trust a touchdown bearing. */
  private static final double MINIMUM_BODY_HORIZONTAL_PROJECTION_SQUARED = 0.04D;
  /** Minimum horizontal velocity magnitude squared to trust it over prior facing. */
  private static final double MINIMUM_VELOCITY_HORIZONTAL_SQUARED = 0.0025D;

  private MountedLandingAttitude() {}

  /**
   * Removes roll and eases a nose-down pitch toward level as the ground gets closer, for
   * clearances from 0 up to 4 blocks.
   */
  public static FlightQuaternion levelForContact(
      final FlightQuaternion attitude, final double groundDistance) {
    // Outside 0 to 4 blocks, or with a non-finite clearance, the attitude passes through
    // unchanged.
    if (!Double.isFinite(groundDistance) || groundDistance >= 4.0D || groundDistance < 0.0D) {
      return attitude;
    }
    final FlightVector forward = attitude.forward();
    // Only a nose-down, mostly upright body is levelled; climbing or heavily rolled attitudes are
    // left alone.
    if (forward.y() >= 0.0D || attitude.up().y() <= 0.5D) {
      return attitude;
    }
    final double heading = Math.toDegrees(Math.atan2(-forward.x(), forward.z()));
    final double pitch = Math.asin(Math.clamp(-forward.y(), -1.0D, 1.0D));
    // Maps 0.15 blocks to 0 and 4 blocks to 1, so at 2.075 blocks blend is 0.5 and the smoothstep
    // gives 0.5, keeping half the pitch.
    final double blend = Math.clamp((groundDistance - 0.15D) / 3.85D, 0.0D, 1.0D);
    final double eased = blend * blend * (3.0D - 2.0D * blend);
    final FlightQuaternion target = FlightQuaternion.fromHeadingDegrees(heading)
        .multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT, pitch * eased));
    // Rebuilding from heading and pitch alone drops roll; the step toward that target is capped at
    // MAXIMUM_STEP_RADIANS, and the floor on distance avoids dividing by zero.
    final double distance = attitude.angularDistance(target);
    return FlightQuaternion.slerp(
        attitude, target, Math.min(1.0D, MAXIMUM_STEP_RADIANS / Math.max(distance, 1.0E-12D)));
  }

  /**
   * Advances body attitude without interpreting rider look as a bank command. The body forward
   * follows the horizontal velocity while pitch follows the glide gradient, or a fixed flare pitch.
   */
  public static DragonFlightState step(
      final DragonFlightState state, final FlightVector velocity, final boolean contact) {
    if (state == null || velocity == null) {
      throw new IllegalArgumentException("A finite mounted landing frame is required");
    }
    final FlightVector forward = state.bodyToWorld().forward();
    final double speed = Math.hypot(velocity.x(), velocity.z());
    // Below a millionth of a block per tick the velocity bearing is noise, so the current body
    // bearing is kept.
    final double headingX = speed > 0.000_001D ? velocity.x() : forward.x();
    final double headingZ = speed > 0.000_001D ? velocity.z() : forward.z();
    final double heading = Math.toDegrees(Math.atan2(-headingX, headingZ));
    // On contact the pitch is fixed; in flight it is the glide angle, where descending gives
    // positive pitch, clamped to -10..35 degrees.
    final double pitch = contact
        ? FLARE_PITCH_RADIANS
        : Math.clamp(
            Math.atan2(-velocity.y(), Math.max(speed, 0.000_001D)),
            Math.toRadians(-10.0D),
            Math.toRadians(35.0D));
    final FlightQuaternion target = FlightQuaternion.fromHeadingDegrees(heading)
        .multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT, pitch));
    final double distance = state.bodyToWorld().angularDistance(target);
    // Within one step the target is reached exactly, so a settled body stops easing.
    final double alpha = distance <= MAXIMUM_STEP_RADIANS
        ? 1.0D
        : MAXIMUM_STEP_RADIANS / Math.max(distance, 1.0E-12D);
    final FlightQuaternion next = FlightQuaternion.slerp(state.bodyToWorld(), target, alpha);
    // Angular velocity is zeroed because attitude is driven directly here.
    return state.withAttitudeAndVelocity(next, FlightVector.ZERO, velocity);
  }

  /**
   * Resolves the yaw in degrees to hold at touchdown.
   *
   * <p>Bearing precedence:
   * <ol>
   *   <li>Body-forward horizontal projection, when its squared length reaches
   *       {@link #MINIMUM_BODY_HORIZONTAL_PROJECTION_SQUARED}.</li>
   *   <li>Horizontal velocity, when its squared length reaches
   *       {@link #MINIMUM_VELOCITY_HORIZONTAL_SQUARED}.</li>
   *   <li>Previous-state body-forward, under the same threshold as the first.</li>
   *   <li>The fallback heading, or zero when it is not finite.</li>
   * </ol>
   */
  public static float touchdownHeadingDegrees(
      final DragonFlightState state,
      final FlightVector velocity,
      final float fallbackHeadingDegrees) {
    if (state == null || velocity == null) {
      throw new IllegalArgumentException("A finite mounted touchdown frame is required");
    }
    final FlightVector forward = state.bodyToWorld().forward();
    // Near-vertical body forward gives an unreliable atan2 bearing, so 0.04 means at least 0.2 of
    // horizontal length.
    if (horizontalLengthSquared(forward)
        >= MINIMUM_BODY_HORIZONTAL_PROJECTION_SQUARED) {
      return horizontalHeadingDegrees(forward);
    }
    if (horizontalLengthSquared(velocity)
        >= MINIMUM_VELOCITY_HORIZONTAL_SQUARED) {
      return horizontalHeadingDegrees(velocity);
    }
    final FlightVector previousForward
        = state.previousBodyToWorld().forward();
    if (horizontalLengthSquared(previousForward)
        >= MINIMUM_BODY_HORIZONTAL_PROJECTION_SQUARED) {
      return horizontalHeadingDegrees(previousForward);
    }
    // A non-finite fallback maps to 0 so callers never receive NaN or infinity.
    return Float.isFinite(fallbackHeadingDegrees) ? fallbackHeadingDegrees : 0.0F;
  }

  private static double horizontalLengthSquared(final FlightVector vector) {
    return vector.x() * vector.x() + vector.z() * vector.z();
  }

  private static float horizontalHeadingDegrees(final FlightVector vector) {
    return (float) java.lang.Math.toDegrees(
        java.lang.Math.atan2(-vector.x(), vector.z()));
  }
}
