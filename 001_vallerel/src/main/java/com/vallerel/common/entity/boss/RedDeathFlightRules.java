package com.vallerel.common.entity.boss;

/** Pure movement rules for the Red Death's flight. */
final class RedDeathFlightRules {
  static final double RED_DEATH_SPEED_MULTIPLIER = 2.0;
  static final double BASE_FLIGHT_SPEED_ATTRIBUTE = 3.3;
  /**
   * 3.3 times this modifier is the constant returned by unboostedTargetSpeed. The two must change
   * together.
   */
  static final double UNBOOSTED_CRUISE_MODIFIER = 0.41999998688697815;
  static final double ROUTED_WAYPOINT_CRUISE_DISTANCE = 24.0;
  static final double MINIMUM_ARRIVAL_SPEED_FACTOR = 0.18;
  static final double VELOCITY_RESPONSE = 0.18;
  static final double MAXIMUM_TURNING_VELOCITY_RESPONSE = 0.4;
  static final double FULL_SPEED_TURN_RADIANS = Math.toRadians(25.0);
  static final double MAXIMUM_BRAKING_TURN_RADIANS = Math.toRadians(150.0);
  static final double MINIMUM_TURNING_SPEED_FACTOR = 0.12;
  static final double ROOT_FACING_DEAD_ZONE_BLOCKS = 42.0;

  private RedDeathFlightRules() {}

  /**
   * @return the base flight speed attribute times the unboosted cruise modifier
   */
  static double unboostedTargetSpeed() {
    // Precomputed as BASE_FLIGHT_SPEED_ATTRIBUTE times UNBOOSTED_CRUISE_MODIFIER in double
    // arithmetic.
    return 1.3859999567270278;
  }

  static double approachTargetSpeed(double pCurrentSpeed, double pTargetSpeed) {
    return approachTargetSpeed(pCurrentSpeed, pTargetSpeed, VELOCITY_RESPONSE);
  }

  /**
   * Exponential approach. A response of 0 keeps the current speed and 1 jumps straight to the
   * target. Values outside 0 to 1, or non-finite input, throw.
   */
  static double approachTargetSpeed(double pCurrentSpeed, double pTargetSpeed, double pResponse) {
    if (Double.isFinite(pCurrentSpeed) && Double.isFinite(pTargetSpeed) && Double.isFinite(pResponse)
        && !(pResponse < 0.0) && !(pResponse > 1.0)) {
      return pCurrentSpeed + pResponse * (pTargetSpeed - pCurrentSpeed);
    }
    throw new IllegalArgumentException("Velocity response inputs must be finite and bounded");
  }

  /**
   * @param pAbsoluteTurnRadians angle between current and wanted movement directions, including zero alignment
   * @return 1.0 up to 25 degrees, decreasing to 0.12 at 150 degrees and remaining there for sharper reversals
   */
  static double turningSpeedFactor(double pAbsoluteTurnRadians) {
    if (Double.isFinite(pAbsoluteTurnRadians) && !(pAbsoluteTurnRadians < 0.0)) {
      if (pAbsoluteTurnRadians <= FULL_SPEED_TURN_RADIANS) {
        return 1.0;
      }
      if (pAbsoluteTurnRadians >= MAXIMUM_BRAKING_TURN_RADIANS) {
        return MINIMUM_TURNING_SPEED_FACTOR;
      }
      double progress = (pAbsoluteTurnRadians - FULL_SPEED_TURN_RADIANS)
          / (MAXIMUM_BRAKING_TURN_RADIANS - FULL_SPEED_TURN_RADIANS);
      // Linear in between. For example, 87.5 degrees is halfway and gives 1 - 0.5 * 0.88 = 0.56.
      return 1.0 - progress * (1.0 - MINIMUM_TURNING_SPEED_FACTOR);
    }
    throw new IllegalArgumentException("Turn angle must be finite and non-negative");
  }

  /** Velocity response rises from the base response toward its maximum as the turn sharpens. */
  static double turningVelocityResponse(double pAbsoluteTurnRadians) {
    // For example, a turn past 150 degrees gives braking 0.88 and a response of 0.18 + 0.88 * 0.22
    // = 0.3736. At 25 degrees or less the response stays 0.18.
    double braking = 1.0 - turningSpeedFactor(pAbsoluteTurnRadians);
    return VELOCITY_RESPONSE + braking * (MAXIMUM_TURNING_VELOCITY_RESPONSE - VELOCITY_RESPONSE);
  }

  /** Target facing only updates beyond the horizontal dead zone around the root. */
  static boolean shouldUpdateTargetFacing(double pHorizontalDistance) {
    if (Double.isFinite(pHorizontalDistance) && !(pHorizontalDistance < 0.0)) {
      // At exactly 42 blocks the facing is held, because the check is strictly greater.
      return pHorizontalDistance > ROOT_FACING_DEAD_ZONE_BLOCKS;
    }
    throw new IllegalArgumentException("Facing distance must be finite and non-negative");
  }

  static double arrivalSpeedFactor(double pDistance) {
    return RedDeathCombatRules.arrivalSpeedFactor(
        pDistance, ROUTED_WAYPOINT_CRUISE_DISTANCE, MINIMUM_ARRIVAL_SPEED_FACTOR);
  }
}
