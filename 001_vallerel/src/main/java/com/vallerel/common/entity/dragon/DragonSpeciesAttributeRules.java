/*
 * Validates a species' base attack damage, ground speed and flight speed, rejecting NaN, infinite,
 * zero and negative values.
 */
package com.vallerel.common.entity.dragon;

/** Validated immutable species attribute bases. */
public final class DragonSpeciesAttributeRules {
  private DragonSpeciesAttributeRules() {}

  /**
   * Runs the check with its own message, and the Values constructor then repeats it; for example,
   * refresh(4.0, 0.0, 1.0) throws because ground speed is not positive.
   */
  public static Values refresh(
      final double attackDamage, final double groundSpeed, final double flightSpeed) {
    if (!Double.isFinite(attackDamage)
        || !Double.isFinite(groundSpeed)
        || !Double.isFinite(flightSpeed)
        || attackDamage <= 0.0
        || groundSpeed <= 0.0
        || flightSpeed <= 0.0) {
      throw new IllegalArgumentException("Species attribute bases must be finite and positive");
    }
    return new Values(attackDamage, groundSpeed, flightSpeed);
  }

  public record Values(double attackDamage, double groundSpeed, double flightSpeed) {
    /**
     * Direct construction goes through the same check, so every Values instance holds finite,
     * positive numbers.
     */
    public Values {
      if (!Double.isFinite(attackDamage)
          || !Double.isFinite(groundSpeed)
          || !Double.isFinite(flightSpeed)
          || attackDamage <= 0.0
          || groundSpeed <= 0.0
          || flightSpeed <= 0.0) {
        throw new IllegalArgumentException(
            "Refreshed species attributes must be finite and positive");
      }
    }
  }
}
