package com.vallerel.common.entity.dragon;

/** Rules for when a grounded wild dragon warns a hostile threat. */
public final class DragonThreatResponseRules {
  public static final int WARNING_TICKS = 20;
  public static final int WARNING_COOLDOWN_TICKS = 400;
  public static final int ESCAPE_TICKS = 80;

  private DragonThreatResponseRules() {
  }

  /** Warns only at a distance, with no recent bola, heard projectile or closing approach. */
  public static boolean shouldWarn(
      final boolean dragonGrounded,
      final boolean dragonWild,
      final boolean targetHostile,
      final boolean recentBola,
      final boolean projectileHeard,
      final double distance,
      final boolean closing,
      final boolean recentlyWarned
  ) {
    // Strictly beyond 12 blocks; mustLeaveWarning uses 12 or less, so the two never hold at the
    // same distance.
    return dragonGrounded && dragonWild && targetHostile && !recentBola && !projectileHeard
        && !closing && !recentlyWarned && distance > 12.0;
  }

  /** Ends a warning once the threat attacks, closes in or comes near. */
  public static boolean mustLeaveWarning(
      final boolean recentBola,
      final boolean projectileHeard,
      final double distance,
      final boolean closing
  ) {
    return recentBola || projectileHeard || distance <= 12.0 || closing;
  }
}
