/*
 * Latches a climbing state from each tick's rise and horizontal distance, with hysteresis. Entry
 * needs 24 consecutive ticks under strict thresholds, exit needs 8 consecutive failing ticks under
 * looser ones, and re-entry then waits 40 ticks.
 */
package com.vallerel.common.entity.boss;

/** Latches the climbing flight pose used by vertical lifts. */
final class RedDeathFlightPose {
  private static final double ENTER_RISE = 0.65;
  private static final double CONTINUE_RISE = 0.45;
  /**
   * Entry needs a rise above about 1.73 times the horizontal distance, while staying needs only
   * about 1.19 times. For example, a rise of 0.6 over 0.4 cannot enter (0.6 is below 0.65) but
   * keeps a climb going.
   */
  private static final double ENTER_SLOPE = Math.tan(Math.toRadians(60.0));
  private static final double CONTINUE_SLOPE = Math.tan(Math.toRadians(50.0));
  private static final int ENTER_TICKS = 24;
  private static final int LEAVE_TICKS = 8;
  private static final int REENTER_DELAY_TICKS = 40;

  private boolean climbing;
  private int enteringTicks;
  private int leavingTicks;
  private int reenterDelayTicks;

  boolean tick(boolean powered, double rise, double horizontal) {
    /* Unpowered, invalid or out-of-range input (more than 16 blocks) resets the pose completely. */
    if (!powered || !Double.isFinite(rise) || !Double.isFinite(horizontal)
        || horizontal < 0.0
        || Math.hypot(rise, horizontal) > 16.0) {
      this.climbing = false;
      this.reenterDelayTicks = 0;
      this.leavingTicks = 0;
      this.enteringTicks = 0;
      return false;
    }

    if (this.reenterDelayTicks > 0) {
      // While the delay runs, qualifying ticks do not count toward entry.
      this.reenterDelayTicks--;
      this.enteringTicks = 0;
      return false;
    }

    boolean qualifies = qualifies(rise, horizontal, this.climbing);
    if (this.climbing) {
      this.enteringTicks = 0;
      this.leavingTicks = qualifies ? 0 : this.leavingTicks + 1;
      if (this.leavingTicks >= LEAVE_TICKS) {
        this.climbing = false;
        this.leavingTicks = 0;
        // Leaving starts a 40-tick delay during which tick returns false.
        this.reenterDelayTicks = REENTER_DELAY_TICKS;
      }
    } else {
      this.leavingTicks = 0;
      this.enteringTicks = qualifies ? this.enteringTicks + 1 : 0;
      if (this.enteringTicks >= ENTER_TICKS) {
        this.climbing = true;
      }
    }
    return this.climbing;
  }

  static boolean qualifies(double rise, double horizontal, boolean continuing) {
    return Double.isFinite(rise) && Double.isFinite(horizontal)
        && horizontal >= 0.0
        && rise > (continuing ? CONTINUE_RISE : ENTER_RISE)
        && rise > horizontal * (continuing ? CONTINUE_SLOPE : ENTER_SLOPE);
  }
}
