package com.vallerel.common.entity.dragon;

/** Saddle view direction with pitch bounded to 30 degrees either way. */
public final class MountedSaddleView {
  public static final double REST_PITCH_DEGREES = 0.0D;
  private MountedSaddleView() {}

  public static FlightVector rest(final double pitchDegrees) {
    // Values beyond 30 degrees or non-finite throw instead of being clamped.
    if (!Double.isFinite(pitchDegrees) || Math.abs(pitchDegrees) > 30.0D) {
      throw new IllegalArgumentException("Bounded saddle pitch required");
    }
    final double pitch = Math.toRadians(pitchDegrees);
    // Positive pitch tilts the view downward; 30 degrees gives y = -0.5 and z of about 0.866.
    return new FlightVector(0.0D, -Math.sin(pitch), Math.cos(pitch));
  }

  /** First person returns to the level rest view; otherwise to the body forward. */
  public static FlightVector returnTarget(final boolean firstPerson) {
    return firstPerson ? rest(REST_PITCH_DEGREES) : FlightVector.BODY_FORWARD;
  }
}
