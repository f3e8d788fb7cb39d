/*
 * Steers a flying mob toward a wanted point each tick by writing its velocity directly, while
 * turning yaw and pitch toward either that point or a facing point that the Red Death supplies.
 * setFlightTarget records whether the point is terminal and stores it. method_6240 then does one
 * of four things: yields to the boss navigator, lets velocity decay when no fresh target is
 * pending, brakes inside the stop distance, or blends the current velocity toward a turn-scaled
 * travel velocity. Alongside steering it samples position each tick and raises a stall flag, which
 * the owner reads and clears through consumeStallSignal.
 */
package com.vallerel.common.entity.boss;

import net.minecraft.class_1308;
import net.minecraft.class_1335;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_5134;

/** Moves toward a routed navigation waypoint and warns the owner when the waypoint does not advance. */
final class RedDeathFlightMoveControl extends class_1335 {
  private static final double ARRIVAL_STOP_DISTANCE = 8.0;
  private static final double MINIMUM_DIRECTION_COMPONENT = 1.0E-5;
  private static final float MINIMUM_YAW_CHANGE = 8.0F;
  private static final float MAXIMUM_YAW_CHANGE = 18.0F;
  private static final float MAXIMUM_PITCH_CHANGE = 12.0F;
  private static final double IDLE_VELOCITY_RETENTION = 0.82;
  private static final double ARRIVAL_VELOCITY_RETENTION = 0.58;

  /** Stall detection only applies while the wanted position is at least this far away. */
  private static final double STALL_SAMPLE_DISTANCE = 24.0;
  /**
   * A tick whose directed progress is below this counts as stalled, and 36 such ticks in a row
   * raise the signal.
   */
  private static final double STALL_MINIMUM_DIRECTED_PROGRESS = 0.05;
  private static final int STALL_SIGNAL_TICKS = 36;

  private class_243 lastPosition;
  private class_243 lastWantedPosition;
  private boolean hasStallSample;
  private int stalledTicks;
  private boolean stallSignal;
  /**
   * Defaults to true until setFlightTarget supplies a value, which gives the 8-block stop and
   * arrival slowing.
   */
  private boolean terminalWaypoint = true;

  RedDeathFlightMoveControl(class_1308 pMob) {
    super(pMob);
    // Both samples are seeded with the current position so that neither is null before the first
    // update.
    lastPosition = pMob.method_19538();
    lastWantedPosition = pMob.method_19538();
  }

  /**
   * pTerminal decides the stop distance (8 blocks versus 0.45) and whether arrival slowing applies
   * to this point.
   */
  void setFlightTarget(class_243 pPoint, double pSpeed, boolean pTerminal) {
    terminalWaypoint = pTerminal;
    method_6239(pPoint.field_1352, pPoint.field_1351, pPoint.field_1350, pSpeed);
  }

  /** Returns whether the currently tracked waypoint has stopped making progress. */
  boolean consumeStallSignal() {
    // Reading also clears the flag, so each signal is reported to one read only; a stall that
    // persists raises it again after another 36 ticks.
    boolean signalled = stallSignal;
    stallSignal = false;
    return signalled;
  }

  @Override
  public void method_6240() {
    /* The navigator has already integrated this tick's motion, so no further correction is applied here. */
    if (this.field_6371 instanceof RedDeathEntity boss && boss.dragonNavigation().hasIntegratedMotionThisTick()) {
      // The pending state is consumed without steering, so apart from the zeroed inputs this
      // control leaves velocity as the navigator set it.
      this.field_6374 = class_1335.class_1336.field_6377;
      this.field_6371.method_5976(0.0F);
      this.field_6371.method_5930(0.0F);
      return;
    }

    if (this.field_6374 != class_1335.class_1336.field_6378) {
      // Any state other than field_6378 counts as idle: stall counters restart and velocity keeps
      // 82% per tick, so a speed of 1.0 falls to about 0.55 after three ticks.
      resetStallTracking();
      this.field_6371.method_5976(0.0F);
      this.field_6371.method_5930(0.0F);
      applyRetainedVelocity(IDLE_VELOCITY_RETENTION);
      return;
    }

    // Dropping back to field_6377 means steering lasts one tick unless the state is set to
    // field_6378 again before the next call.
    this.field_6374 = class_1335.class_1336.field_6377;
    double xOffset = this.field_6370 - this.field_6371.method_23317();
    double yOffset = this.field_6369 - this.field_6371.method_23318();
    double zOffset = this.field_6367 - this.field_6371.method_23321();
    double distanceSquared = xOffset * xOffset + yOffset * yOffset + zOffset * zOffset;
    // Stall tracking is updated before any early return, so it also runs inside the stop distance,
    // where expectsTravel is false.
    updateStallTracking(distanceSquared);

    class_243 facingPoint = this.field_6371 instanceof RedDeathEntity boss ? boss.flightFacingPoint() : null;
    double facingX = facingPoint == null ? xOffset : facingPoint.field_1352 - this.field_6371.method_23317();
    double facingY = facingPoint == null ? yOffset : facingPoint.field_1351 - this.field_6371.method_23318();
    double facingZ = facingPoint == null ? zOffset : facingPoint.field_1350 - this.field_6371.method_23321();
    double facingHorizontalDistance = Math.sqrt(facingX * facingX + facingZ * facingZ);

    boolean targetFacing = facingPoint != null;
    // A facing point uses the 42-block horizontal dead zone, so the body stops turning when it is
    // near that point horizontally. Without a facing point, facing follows the travel offset
    // whenever it has any horizontal length.
    boolean shouldUpdateFacing = targetFacing
        ? RedDeathFlightRules.shouldUpdateTargetFacing(facingHorizontalDistance)
        : facingHorizontalDistance > MINIMUM_DIRECTION_COMPONENT;

    if (shouldUpdateFacing) {
      // atan2 of z over x, converted to degrees and reduced by 90, gives the yaw that points along
      // the offset.
      float targetYaw = (float) (class_3532.method_15349(facingZ, facingX) * 57.2957763671875) - 90.0F;
      float absoluteYawError = Math.abs(class_3532.method_15393(targetYaw - this.field_6371.method_36454()));
      // The allowed turn per tick scales with the wrapped yaw error up to 120 degrees: an error of
      // 0 gives 8, 60 gives 13, and 120 or more gives 18.
      float yawAuthority = class_3532.method_16439(
          class_3532.method_15363(absoluteYawError / 120.0F, 0.0F, 1.0F),
          MINIMUM_YAW_CHANGE,
          MAXIMUM_YAW_CHANGE);
      this.field_6371.method_36456(method_6238(this.field_6371.method_36454(), targetYaw, yawAuthority));
      // field_6283 is kept equal to the new yaw.
      this.field_6371.field_6283 = this.field_6371.method_36454();
    }
    if (shouldUpdateFacing
        && (Math.abs(facingY) > MINIMUM_DIRECTION_COMPONENT
        || facingHorizontalDistance > MINIMUM_DIRECTION_COMPONENT)) {
      // Pitch is the negated elevation angle of the facing offset, so a point straight above gives
      // -90; pitch moves toward it at most 12 degrees per tick.
      float targetPitch = (float) -(class_3532.method_15349(facingY, facingHorizontalDistance) * 57.2957763671875);
      this.field_6371.method_36457(method_6238(this.field_6371.method_36455(), targetPitch, MAXIMUM_PITCH_CHANGE));
    }

    /* Terminal waypoints stop well before the point and keep part of their velocity; routed points only stop when very close. */
    double stopDistance = this.terminalWaypoint ? ARRIVAL_STOP_DISTANCE : 0.45;
    // For a terminal point this means a distance under 8 (squared 64), and for a routed point
    // under 0.45 (squared 0.2025); inside it, velocity keeps 58% per tick.
    if (distanceSquared < stopDistance * stopDistance) {
      this.field_6371.method_5976(0.0F);
      this.field_6371.method_5930(0.0F);
      applyRetainedVelocity(ARRIVAL_VELOCITY_RETENTION);
      return;
    }

    double distance = Math.sqrt(distanceSquared);
    // For the Red Death, the navigator's integration velocity is the starting value rather than
    // the entity's own velocity.
    class_243 currentVelocity = this.field_6371 instanceof RedDeathEntity boss
        ? boss.dragonNavigation().integrationVelocity()
        : this.field_6371.method_18798();
    /* Full travel-speed direction; its length is scaled separately by the cruise, arrival and turning factors. */
    class_243 fullSpeedVelocity = RedDeathCombatRules.directedTravelVelocity(
        this.field_6371.method_19538(), new class_243(this.field_6370, this.field_6369, this.field_6367), 1.0);
    /* Sharper turns lower the wanted speed and raise the response used to approach it. */
    double travelTurnRadians = currentVelocity.method_1027() < 1.0E-5 || fullSpeedVelocity.method_1027() < 1.0E-5
        ? 0.0
        : Math.acos(Math.clamp(currentVelocity.method_1029().method_1026(fullSpeedVelocity), -1.0, 1.0));
    double arrivalFactor = this.terminalWaypoint ? RedDeathFlightRules.arrivalSpeedFactor(distance) : 1.0;
    // A near-zero velocity counts as no turn, giving a factor of 1 and a response of 0.18. A
    // 90-degree turn gives progress (90-25)/125 = 0.52, a speed factor of 1 - 0.52*0.88 ≈ 0.54 and
    // a response of 0.18 + 0.46*0.22 ≈ 0.28.
    double turningFactor = RedDeathFlightRules.turningSpeedFactor(travelTurnRadians);
    float speed = (float) (this.field_6372
        * this.field_6371.method_45325(class_5134.field_23720)
        * arrivalFactor
        * turningFactor);

    /* Velocity is set directly; the ordinary movement inputs stay zero. */
    this.field_6371.method_6125(0.0F);
    this.field_6371.method_5976(0.0F);
    this.field_6371.method_5930(0.0F);

    class_243 wantedVelocity = fullSpeedVelocity.method_1021(speed);
    double velocityResponse = RedDeathFlightRules.turningVelocityResponse(travelTurnRadians);
    // Each axis closes the response fraction of its gap to the wanted velocity; for example,
    // current 0, wanted 1 and response 0.28 give 0.28.
    class_243 interpolatedVelocity = new class_243(
        RedDeathFlightRules.approachTargetSpeed(currentVelocity.field_1352, wantedVelocity.field_1352, velocityResponse),
        RedDeathFlightRules.approachTargetSpeed(currentVelocity.field_1351, wantedVelocity.field_1351, velocityResponse),
        RedDeathFlightRules.approachTargetSpeed(currentVelocity.field_1350, wantedVelocity.field_1350, velocityResponse));
    if (this.field_6371 instanceof RedDeathEntity boss) {
      // The root constraint runs before the navigator's, so the navigator's constraint is the last
      // one applied to the velocity that is written.
      interpolatedVelocity = boss.constrainRootVelocity(interpolatedVelocity);
      interpolatedVelocity = boss.dragonNavigation().constrainVelocity(interpolatedVelocity, true);
    }
    this.field_6371.method_18799(interpolatedVelocity);
  }

  private void applyRetainedVelocity(double pRetention) {
    class_243 velocity = this.field_6371 instanceof RedDeathEntity boss
        ? boss.dragonNavigation().integrationVelocity()
        : this.field_6371.method_18798();
    class_243 retained = velocity.method_1021(pRetention);
    if (this.field_6371 instanceof RedDeathEntity boss) {
      // The same two constraints run in the same order as on the steering path, so idle and
      // braking velocities obey the same limits.
      retained = boss.dragonNavigation().constrainVelocity(boss.constrainRootVelocity(retained), true);
    }
    this.field_6371.method_18799(retained);
  }

  private void updateStallTracking(double pDistanceSquared) {
    class_243 position = this.field_6371.method_19538();
    class_243 wantedPosition = new class_243(this.field_6370, this.field_6369, this.field_6367);
    // A tick only counts as a stall when the wanted point is at least 24 blocks away (squared
    // 576); a closer target resets the count.
    boolean expectsTravel = pDistanceSquared >= STALL_SAMPLE_DISTANCE * STALL_SAMPLE_DISTANCE;
    double directedProgress = RedDeathCombatRules.directedProgress(
        this.lastPosition, position, this.lastWantedPosition);
    // Progress is measured from the previous position toward the previous wanted point, so a
    // target that has just moved is judged against where it was.
    if (expectsTravel && this.hasStallSample && directedProgress < STALL_MINIMUM_DIRECTED_PROGRESS) {
      this.stalledTicks++;
      if (this.stalledTicks >= STALL_SIGNAL_TICKS) {
        this.stallSignal = true;
        // Resetting after the signal makes a continuing stall signal again every 36 ticks rather
        // than every tick.
        this.stalledTicks = 0;
      }
    } else {
      this.stalledTicks = 0;
    }
    this.lastPosition = position;
    this.lastWantedPosition = wantedPosition;
    this.hasStallSample = true;
  }

  private void resetStallTracking() {
    this.lastPosition = this.field_6371.method_19538();
    this.lastWantedPosition = this.field_6371.method_19538();
    // Without a sample, the next update skips the stall test, because the stored position does not
    // come from a steering tick.
    this.hasStallSample = false;
    this.stalledTicks = 0;
  }
}
