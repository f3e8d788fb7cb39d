package com.vallerel.common.entity.dragon;

/**
 * Render interval for a landing. The first sample after touchdown starts from the captured
 * airborne attitude, and each later tick steps toward the ground attitude by a bounded angle.
 */
public final class MountedLandingFrame {
  private FlightQuaternion airborneBody;
  private FlightVector airborneGaze;
  private FlightQuaternion previous;
  private FlightQuaternion current;
  /**
   * Long.MIN_VALUE marks no interval, so any real tick counts as later.
   */
  private long tick = Long.MIN_VALUE;
  private boolean latched;
  private boolean settled;

  /** Captures the last airborne frame while no landing is latched. */
  public void observeAirborne(
      final FlightQuaternion body, final FlightVector gaze) {
    // Once latched, the airborne source is frozen so later observations cannot overwrite the
    // attitude the landing starts from.
    if (!latched) {
      airborneBody = body;
      airborneGaze = gaze;
    }
  }

  /**
   * Starts one interval. A later request while the first remains latched is ignored,
   * preserving the airborne source of the original contact.
   */
  public FlightVector begin(
      final long startTick,
      final FlightQuaternion fallbackBody,
      final FlightVector fallbackGaze) {
    // Null tells the caller this request started nothing and the first contact's gaze still
    // applies.
    if (latched) {
      return null;
    }
    latched = true;
    tick = startTick;
    previous = airborneBody == null ? fallbackBody : airborneBody;
    // previous and current start equal, so the first sample is the captured airborne attitude for
    // any partial tick.
    current = previous;
    return airborneGaze == null ? fallbackGaze : airborneGaze;
  }

  public void advance(
      final long currentTick, final FlightQuaternion target) {
    // Repeated or older ticks are ignored so a tick never steps twice.
    if (!latched || currentTick <= tick) {
      return;
    }
    // A gap of more than 2 ticks drops the interval rather than jumping the pose.
    if (currentTick - tick > 2L) {
      clear();
      return;
    }
    tick = currentTick;
    previous = current;
    final double distance = current.angularDistance(target);
    // Once settled, the target is followed exactly so later target moves are not eased again.
    final double alpha = settled || distance <= MountedLandingAttitude.MAXIMUM_STEP_RADIANS
        ? 1.0D
        : MountedLandingAttitude.MAXIMUM_STEP_RADIANS / distance;
    current = FlightQuaternion.slerp(current, target, alpha);
    // settled is sticky until clear().
    settled |= current.angularDistance(target) < 1.0E-10D;
  }

  /** Whether a pose-epoch change of at most 8 blocks should keep the latched interval. */
  public boolean retainForCorrection(
      final MountedFlightResetGuard.Reason reason,
      final double displacement) {
    return latched
        && reason == MountedFlightResetGuard.Reason.POSE_EPOCH_CHANGE
        && Double.isFinite(displacement)
        && displacement <= 8.0D;
  }

  public boolean latched() {
    return latched;
  }

  public FlightQuaternion sample(final float partialTick) {
    if (!latched) {
      throw new IllegalStateException("No supported landing interval");
    }
    // A non-finite partial tick samples the previous attitude.
    final double alpha =
        Float.isFinite(partialTick) ? Math.clamp(partialTick, 0.0F, 1.0F) : 0.0D;
    return FlightQuaternion.slerp(previous, current, alpha);
  }

  public void clear() {
    airborneBody = null;
    airborneGaze = null;
    previous = null;
    current = null;
    tick = Long.MIN_VALUE;
    latched = false;
    settled = false;
  }
}
