/*
 * Pure geometry rules for a boss's combat movement, computed on three-component vectors with no
 * world access: target lead, approach and pass directions, step limits, annulus and crater
 * constraints, chunk corridors and mouth facing. Nearly everything works in the horizontal x/z
 * plane and carries or clamps Y separately. Methods reuse a few shared helpers:
 * clampHorizontalAnnulus, limitHorizontalStep, horizontalSegmentDistanceToPoint and the orbit
 * tangent (-z, x) times the orbit sign. The class holds no mutable state, so values that persist
 * between ticks are passed in and returned by the caller: the previous direction, the active flag
 * and the orbit direction. Most entry points throw IllegalArgumentException on non-finite or
 * out-of-range input, while the facing checks answer false instead.
 */
package com.vallerel.common.entity.boss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_243;

/** World-free target-prediction, routing and facing rules for The Red Death combat. */
final class RedDeathCombatRules {
  /**
   * Threshold below which a length, or a squared length, counts as zero, so that normalizing or
   * dividing by a vanishing vector is avoided.
   */
  private static final double EPSILON = 1.0E-7;
  /**
   * Block width of one chunk, used to convert block coordinates into chunk indices and to space
   * boundary crossings in the chunk walk.
   */
  private static final double CHUNK_WIDTH = 16.0;

  /**
   * Per-chunk test used by allCrossedChunksMatch; a false result ends the walk at once.
   * boundedChunkCorridor also uses it as a visitor that collects chunks.
   */
  @FunctionalInterface
  interface ChunkPredicate {
    boolean test(int chunkX, int chunkZ);
  }

  /**
   * Integer chunk indices along x and z, as produced by chunkCoordinate.
   */
  record ChunkCoordinate(int x, int z) {}

  /**
   * Prevents instantiation; every member is static.
   */
  private RedDeathCombatRules() {}

  /** Scales the velocity by the lead ticks and caps the resulting lead at the maximum distance. */
  static class_243 clampedLead(class_243 targetVelocity, double leadTicks, double maximumDistance) {
    // Negative lead ticks or a negative cap would flip or break the scaling, so they are rejected
    // before any arithmetic.
    if (!isFinite(targetVelocity)
        || !Double.isFinite(leadTicks)
        || !Double.isFinite(maximumDistance)
        || leadTicks < 0.0
        || maximumDistance < 0.0) {
      throw new IllegalArgumentException("Lead inputs must be finite and non-negative");
    }

    class_243 lead = targetVelocity.method_1021(leadTicks);
    double leadDistance = lead.method_1033();
    // Example: a velocity of 0.5 per tick along x over 20 ticks gives a lead of length 10. With a
    // maximum of 6, the lead is multiplied by 6/10 and becomes length 6. A near-zero lead is
    // returned as is, which avoids dividing by its length.
    return leadDistance <= maximumDistance || leadDistance < EPSILON
        ? lead
        : lead.method_1021(maximumDistance / leadDistance);
  }

  /**
   * Places the root so the mouth sits one mouth reach short of the target along the approach, at the
   * requested height above it.
   */
  static class_243 pursuitStagingRoot(
      class_243 targetEye, class_243 approachDirection, class_243 localMouthOrigin, double mouthHeightAboveTarget) {
    // The approach only supplies a horizontal heading and the mouth origin only supplies its
    // horizontal reach and its height above the root, so the result depends on those parts alone.
    if (!isFinite(targetEye)
        || !isFinite(approachDirection)
        || !isFinite(localMouthOrigin)
        || !Double.isFinite(mouthHeightAboveTarget)) {
      throw new IllegalArgumentException("Pursuit staging inputs must be finite");
    }

    // The vertical component of the approach is dropped. A purely vertical approach therefore has
    // no heading and is rejected just below.
    class_243 approach = new class_243(approachDirection.field_1352, 0.0, approachDirection.field_1350);
    if (approach.method_1027() < EPSILON) {
      throw new IllegalArgumentException("Pursuit staging requires a horizontal approach");
    }
    approach = approach.method_1029();

    // Root Y is set so that root Y plus the mouth's local Y equals the eye height plus the
    // requested height. Example: eye Y 70, height 2, local mouth Y 3 gives root Y 69.
    // Horizontally, the root sits mouthReach back from the eye along the normalized approach.
    double mouthReach = Math.hypot(localMouthOrigin.field_1352, localMouthOrigin.field_1350);
    return new class_243(
        targetEye.field_1352 - approach.field_1352 * mouthReach,
        targetEye.field_1351 + mouthHeightAboveTarget - localMouthOrigin.field_1351,
        targetEye.field_1350 - approach.field_1350 * mouthReach);
  }

  /**
   * Turns the previous horizontal approach toward the hunter-to-target direction by at most the given
   * angle.
   */
  static class_243 stablePursuitApproachDirection(
      class_243 hunterPosition, class_243 targetEye, class_243 previousApproachDirection, double maximumTurnRadians) {
    // The previous direction is passed back by the caller each tick, so the result is meant to be
    // stored and fed in again. The turn limit is capped at PI because the wrapped angle difference
    // never exceeds that.
    if (!isFinite(hunterPosition)
        || !isFinite(targetEye)
        || !isFinite(previousApproachDirection)
        || !Double.isFinite(maximumTurnRadians)
        || maximumTurnRadians < 0.0
        || maximumTurnRadians > Math.PI) {
      throw new IllegalArgumentException("Pursuit approach inputs must be finite and valid");
    }

    class_243 desired = horizontalDirection(hunterPosition, targetEye);
    class_243 previous = new class_243(previousApproachDirection.field_1352, 0.0, previousApproachDirection.field_1350);
    // With no usable previous heading there is nothing to turn from, so the desired heading is
    // adopted directly. If the target is also straight above or below, +Z is used.
    if (previous.method_1027() < EPSILON) {
      return desired.method_1027() < EPSILON ? new class_243(0.0, 0.0, 1.0) : desired;
    }
    previous = previous.method_1029();
    // The hunter is horizontally on top of the target, so no new heading exists and the previous
    // one is kept.
    if (desired.method_1027() < EPSILON) {
      return previous;
    }

    double previousAngle = Math.atan2(previous.field_1350, previous.field_1352);
    double desiredAngle = Math.atan2(desired.field_1350, desired.field_1352);
    // Rebuilding the difference through sin and cos wraps it into [-PI, PI], so the turn takes the
    // short way round. Example: previous 170 degrees and desired -170 degrees give +20 degrees,
    // not -340 degrees.
    double delta = Math.atan2(Math.sin(desiredAngle - previousAngle), Math.cos(desiredAngle - previousAngle));
    // Example: from angle 0 toward desired PI/2 with a 0.3 limit, the heading moves to 0.3
    // radians. The result is rebuilt as a unit vector from the angle.
    double appliedDelta = Math.clamp(delta, -maximumTurnRadians, maximumTurnRadians);
    double updatedAngle = previousAngle + appliedDelta;
    return new class_243(Math.cos(updatedAngle), 0.0, Math.sin(updatedAngle));
  }

  /** Returns the direction to the requested position scaled to the speed; zero when already there. */
  static class_243 directedTravelVelocity(class_243 hunterPosition, class_243 requestedPosition, double horizontalSpeed) {
    // The displacement is taken between the full positions with no component zeroed, so any height
    // difference also tilts the returned velocity.
    if (!isFinite(hunterPosition)
        || !isFinite(requestedPosition)
        || !Double.isFinite(horizontalSpeed)
        || horizontalSpeed < 0.0) {
      throw new IllegalArgumentException("Directed travel inputs must be finite and non-negative");
    }

    class_243 displacement = requestedPosition.method_1020(hunterPosition);
    // Inside the threshold the hunter counts as arrived and gets the constant result instead of a
    // normalized near-zero vector.
    return displacement.method_1027() < EPSILON
        ? class_243.field_1353
        : displacement.method_1029().method_1021(horizontalSpeed);
  }

  /**
   * Measures the displacement along the requested travel direction, or its full length when no
   * direction exists.
   */
  static double directedProgress(class_243 previousPosition, class_243 currentPosition, class_243 requestedPosition) {
    // Used to tell whether a tick's movement actually advanced toward the requested point. The
    // result is negative when the body moved away.
    if (!isFinite(previousPosition) || !isFinite(currentPosition) || !isFinite(requestedPosition)) {
      throw new IllegalArgumentException("Progress inputs must be finite");
    }

    class_243 displacement = currentPosition.method_1020(previousPosition);
    class_243 travelDirection = requestedPosition.method_1020(previousPosition);
    // Example: previous (0,0,0), requested (10,0,0), current (3,4,0) gives progress 3; the
    // sideways 4 does not count. When the requested point coincides with the previous position,
    // the full distance moved is returned instead.
    return travelDirection.method_1027() < EPSILON
        ? displacement.method_1033()
        : displacement.method_1026(travelDirection.method_1029());
  }

  /**
   * Chooses a horizontal pass direction. The previous direction is bent toward the target when that
   * pass stays clear of the protected core; otherwise it is rotated along the orbit, with an exterior
   * direction as the alternative. Without a previous direction, the approach or the orbit tangent is used.
   */
  static class_243 pursuitPassDirection(
      class_243 hunterPosition,
      class_243 targetPosition,
      class_243 arenaCenter,
      class_243 previousDirection,
      int orbitDirection,
      double passDistance,
      double protectedCoreRadius) {
    // A zero orbit direction is rejected because its sign chooses the side of every tangent and
    // rotation below. A zero pass distance would leave no pass to test.
    if (!isFinite(hunterPosition)
        || !isFinite(targetPosition)
        || !isFinite(arenaCenter)
        || !isFinite(previousDirection)
        || orbitDirection == 0
        || !Double.isFinite(passDistance)
        || !Double.isFinite(protectedCoreRadius)
        || passDistance <= 0.0
        || protectedCoreRadius < 0.0) {
      throw new IllegalArgumentException("Pursuit-pass inputs must be finite and valid");
    }

    class_243 approach = horizontalDirection(hunterPosition, targetPosition);
    class_243 previous = new class_243(previousDirection.field_1352, 0.0, previousDirection.field_1350);
    // No previous pass exists. The straight approach is used when its pass clears the core;
    // otherwise the orbit tangent at the target's radial is used.
    if (previous.method_1027() < EPSILON) {
      if (approach.method_1027() >= EPSILON
          && isSafePursuitPass(hunterPosition, targetPosition, arenaCenter, approach, passDistance, protectedCoreRadius)) {
        return approach;
      }

      // Radial fallbacks: target offset from the center, then hunter offset, then +X. The tangent
      // is therefore always defined, even with both of them at the center.
      class_243 targetRadial = new class_243(
          targetPosition.field_1352 - arenaCenter.field_1352,
          0.0,
          targetPosition.field_1350 - arenaCenter.field_1350);
      if (targetRadial.method_1027() < EPSILON) {
        targetRadial = new class_243(
            hunterPosition.field_1352 - arenaCenter.field_1352, 0.0, hunterPosition.field_1350 - arenaCenter.field_1350);
      }
      if (targetRadial.method_1027() < EPSILON) {
        targetRadial = new class_243(1.0, 0.0, 0.0);
      }

      targetRadial = targetRadial.method_1029();
      double lateralSign = Math.signum(orbitDirection);
      // The tangent is the radial turned a quarter turn in the x/z plane. Example: radial (1,0,0)
      // with orbit +1 gives (0,0,1); with orbit -1 it gives (0,0,-1).
      return new class_243(-targetRadial.field_1350 * lateralSign, 0.0, targetRadial.field_1352 * lateralSign);
    }
    previous = previous.method_1029();

    // Steering is only tried when the target lies in the forward half of the previous heading
    // (positive projection). The blend keeps 65 percent of the old heading so the pass bends
    // gradually.
    if (approach.method_1027() >= EPSILON && approach.method_1026(previous) > 0.0) {
      class_243 steered = previous.method_1021(0.65).method_1019(approach.method_1021(0.35)).method_1029();
      if (isSafePursuitPass(hunterPosition, targetPosition, arenaCenter, steered, passDistance, protectedCoreRadius)) {
        return steered;
      }
    }

    // The fallback rotates the previous heading by 0.7 radians in the orbit direction.
    class_243 biased = rotateHorizontal(previous, Math.signum(orbitDirection) * 0.7);
    double targetRadius = Math.hypot(
        targetPosition.field_1352 - arenaCenter.field_1352, targetPosition.field_1350 - arenaCenter.field_1350);
    // With the target inside the protected core, no pass can be judged safe, so the rotated
    // heading is returned without testing.
    if (targetRadius < protectedCoreRadius
        || isSafePursuitPass(hunterPosition, targetPosition, arenaCenter, biased, passDistance, protectedCoreRadius)) {
      return biased;
    }

    // Last resort: a heading halfway between outward and the orbit tangent. If even that is
    // unsafe, the rotated heading is still returned, so the method never returns zero in this
    // branch.
    class_243 exterior = exteriorPassDirection(hunterPosition, targetPosition, arenaCenter, orbitDirection);
    return isSafePursuitPass(hunterPosition, targetPosition, arenaCenter, exterior, passDistance, protectedCoreRadius)
        ? exterior
        : biased;
  }

  /** Keeps a destination within a horizontal radius of the center while preserving its Y. */
  static class_243 clampHorizontalRadius(class_243 requested, class_243 center, double allowedRadius) {
    // Only x and z are clamped; Y always comes from the requested point.
    if (!isFinite(requested)
        || !isFinite(center)
        || !Double.isFinite(allowedRadius)
        || allowedRadius < 0.0) {
      throw new IllegalArgumentException("Horizontal-radius inputs must be finite and valid");
    }
    double x = requested.field_1352 - center.field_1352;
    double z = requested.field_1350 - center.field_1350;
    double radius = Math.hypot(x, z);
    // Points within the radius are kept unchanged. A point at the center is also returned as is,
    // since no direction exists to scale along.
    if (radius <= allowedRadius || radius < EPSILON) {
      return requested;
    }
    // Example: center (0,_,0), requested (30,70,40) is at radius 50; with an allowed radius of 25
    // the scale is 0.5, giving (15,70,20).
    double scale = allowedRadius / radius;
    return new class_243(center.field_1352 + x * scale, requested.field_1351, center.field_1350 + z * scale);
  }

  /**
   * Clamps the desired point to the arena radius and altitude bounds, then limits the horizontal step
   * from the hunter toward it.
   */
  static class_243 boundedPursuitStep(
      class_243 hunterPosition,
      class_243 desiredPosition,
      class_243 arenaCenter,
      double maximumRadius,
      double maximumHorizontalStep,
      double minimumY,
      double maximumY) {
    // The arena radius is not validated here; clampHorizontalRadius throws for a negative or
    // non-finite radius.
    if (!isFinite(hunterPosition)
        || !isFinite(desiredPosition)
        || !isFinite(arenaCenter)
        || !Double.isFinite(maximumHorizontalStep)
        || maximumHorizontalStep <= 0.0
        || !Double.isFinite(minimumY)
        || !Double.isFinite(maximumY)
        || maximumY < minimumY) {
      throw new IllegalArgumentException("Pursuit-step inputs must be finite and valid");
    }

    // Y is clamped to the altitude band first, then x/z are pulled inside the arena radius. The
    // destination is therefore inside both bounds before any step limit applies.
    class_243 radiallyBounded = clampHorizontalRadius(
        new class_243(desiredPosition.field_1352, Math.clamp(desiredPosition.field_1351, minimumY, maximumY),
            desiredPosition.field_1350),
        arenaCenter,
        maximumRadius);
    // The start point gets the bounded Y, so the step limit scales only the horizontal offset and
    // the target height is reached in the same step. Example: hunter (0,_,0), bounded (30,80,40),
    // step 10 gives (6,80,8).
    class_243 movementDestination = limitHorizontalStep(
        new class_243(hunterPosition.field_1352, radiallyBounded.field_1351, hunterPosition.field_1350),
        radiallyBounded,
        maximumHorizontalStep);
    // Y is taken again from the bounded point so the returned height never depends on the step
    // interpolation.
    return new class_243(movementDestination.field_1352, radiallyBounded.field_1351, movementDestination.field_1350);
  }

  /**
   * Selects the recovery waypoint: an orbit tangent blended with the direction to the target, rising
   * from the initial recovery height toward the maximum as recovery time grows.
   */
  static class_243 progressivePursuitRecoveryDestination(
      class_243 hunterPosition,
      class_243 targetPosition,
      class_243 arenaCenter,
      int orbitDirection,
      double maximumHorizontalStep,
      int recoveryAge,
      int fullEscalationTicks,
      double initialRecoveryY,
      double maximumY,
      double maximumRadius) {
    // The caller advances recoveryAge, so the route changes over successive calls. The arena
    // radius is required to be non-negative here because it clamps the final result.
    if (!isFinite(hunterPosition)
        || !isFinite(targetPosition)
        || !isFinite(arenaCenter)
        || orbitDirection == 0
        || !Double.isFinite(maximumHorizontalStep)
        || maximumHorizontalStep <= 0.0
        || recoveryAge < 0
        || fullEscalationTicks <= 0
        || !Double.isFinite(initialRecoveryY)
        || !Double.isFinite(maximumY)
        || maximumY < initialRecoveryY
        || !Double.isFinite(maximumRadius)
        || maximumRadius < 0.0) {
      throw new IllegalArgumentException("Pursuit-recovery inputs must be finite and valid");
    }

    // Caution rises linearly from 0 to 1 over fullEscalationTicks and is then held at 1. Example:
    // age 10 with 20 ticks gives 0.5.
    double caution = Math.clamp((double) recoveryAge / fullEscalationTicks, 0.0, 1.0);
    class_243 radial = new class_243(
        hunterPosition.field_1352 - arenaCenter.field_1352, 0.0, hunterPosition.field_1350 - arenaCenter.field_1350);
    // The orbit is measured around the hunter's own radial. It falls back to the target's radial
    // and then to +X when those are at the center.
    if (radial.method_1027() < EPSILON) {
      radial = new class_243(
          targetPosition.field_1352 - arenaCenter.field_1352, 0.0, targetPosition.field_1350 - arenaCenter.field_1350);
    }
    if (radial.method_1027() < EPSILON) {
      radial = new class_243(1.0, 0.0, 0.0);
    }
    radial = radial.method_1029();
    double lateralSign = Math.signum(orbitDirection);
    // The tangent is the radial turned a quarter turn, with the side chosen by the sign of
    // orbitDirection.
    class_243 tangent = new class_243(-radial.field_1350 * lateralSign, 0.0, radial.field_1352 * lateralSign);

    class_243 toward = new class_243(
        targetPosition.field_1352 - hunterPosition.field_1352,
        0.0,
        targetPosition.field_1350 - hunterPosition.field_1350);
    double approachDistance = toward.method_1033();
    if (approachDistance >= EPSILON) {
      toward = toward.method_1021(1.0 / approachDistance);
      // Remove any tangent component that leads away from the target.
      double retreat = tangent.method_1026(toward);
      // A negative projection means the tangent leads away from the target. Subtracting that share
      // of the target direction removes it, leaving the tangent perpendicular to the target
      // direction.
      if (retreat < 0.0) {
        tangent = tangent.method_1020(toward.method_1021(retreat));
      }
      // A tangent that pointed straight away from the target becomes zero after the removal. It is
      // then replaced by the perpendicular of the target direction on the same orbit side.
      if (tangent.method_1027() < EPSILON) {
        tangent = new class_243(-toward.field_1350 * lateralSign, 0.0, toward.field_1352 * lateralSign);
      } else {
        tangent = tangent.method_1029();
      }
    }

    // Example: caution 0.5 gives a tangent weight of 0.775 and an approach weight of 0.7. At
    // caution 1 the weights are 0.55 and 1.0, so the route leans toward the target.
    double tangentWeight = 1.0 - 0.45 * caution;
    double approachWeight = 0.4 + 0.6 * caution;
    class_243 escapeDirection;
    if (approachDistance < EPSILON) {
      escapeDirection = tangent;
    } else {
      escapeDirection = tangent.method_1021(tangentWeight).method_1019(toward.method_1021(approachWeight)).method_1029();
    }

    // The route starts mostly tangential and blends toward the target as recovery time grows.
    double horizontalMove = approachDistance < EPSILON
        ? maximumHorizontalStep
        : Math.min(maximumHorizontalStep, approachDistance * 0.5);
    // The horizontal move is the smaller of one step and half the remaining distance, or a full
    // step when the target is horizontally on top of the hunter. Y rises linearly from the initial
    // recovery height to maximumY with caution; at caution 0.5 it is halfway.
    double recoveryY = initialRecoveryY + (maximumY - initialRecoveryY) * caution;
    class_243 requested = new class_243(
        hunterPosition.field_1352 + escapeDirection.field_1352 * horizontalMove,
        recoveryY,
        hunterPosition.field_1350 + escapeDirection.field_1350 * horizontalMove);
    // Only x and z are clamped to the arena radius, so the recovery height computed above is kept.
    return clampHorizontalRadius(requested, arenaCenter, maximumRadius);
  }

  /**
   * Hysteresis: egress starts inside the trap radius and stays active until the release radius is
   * reached.
   */
  static boolean craterEgressActive(
      boolean wasActive, double horizontalRadius, double trapRadius, double releaseRadius) {
    // The release radius must exceed the trap radius; otherwise no band exists between them and
    // the flag could flip every tick.
    if (!Double.isFinite(horizontalRadius)
        || !Double.isFinite(trapRadius)
        || !Double.isFinite(releaseRadius)
        || horizontalRadius < 0.0
        || trapRadius < 0.0
        || releaseRadius <= trapRadius) {
      throw new IllegalArgumentException("Crater-egress radii must be finite and ordered");
    }
    // Example: trap 10, release 14. At radius 12 an inactive flag stays inactive and an active one
    // stays active. An active flag only clears once the radius reaches 14.
    return wasActive ? horizontalRadius < releaseRadius : horizontalRadius < trapRadius;
  }

  /** Gives the horizontal direction away from the crater center, falling back when at the center. */
  static class_243 craterEgressDirection(class_243 entityPosition, class_243 arenaCenter, class_243 fallbackDirection) {
    // Only the horizontal offset is used, so height above or below the crater does not change the
    // direction.
    if (!isFinite(entityPosition) || !isFinite(arenaCenter) || !isFinite(fallbackDirection)) {
      throw new IllegalArgumentException("Crater-egress direction inputs must be finite");
    }

    class_243 outward = new class_243(
        entityPosition.field_1352 - arenaCenter.field_1352,
        0.0,
        entityPosition.field_1350 - arenaCenter.field_1350);
    // At the center the fallback's horizontal part is used, and then +X. The returned direction is
    // therefore always a unit horizontal vector.
    if (outward.method_1027() < EPSILON) {
      outward = new class_243(fallbackDirection.field_1352, 0.0, fallbackDirection.field_1350);
    }
    if (outward.method_1027() < EPSILON) {
      outward = new class_243(1.0, 0.0, 0.0);
    }
    return outward.method_1029();
  }

  /**
   * While below the clearance height, the destination is straight up to clearance. Otherwise it heads
   * outward past the rim radius, limited to one horizontal step.
   */
  static class_243 craterEgressDestination(
      class_243 entityPosition,
      class_243 arenaCenter,
      class_243 outwardDirection,
      double rimClearanceY,
      double rimRadius,
      double maximumHorizontalStep,
      double climbTolerance,
      double maximumY) {
    // The outward direction must have a horizontal part, and the clearance must not exceed
    // maximumY; otherwise the clamp of the lifted Y below would get inverted bounds.
    if (!isFinite(entityPosition)
        || !isFinite(arenaCenter)
        || !isFinite(outwardDirection)
        || !Double.isFinite(rimClearanceY)
        || !Double.isFinite(rimRadius)
        || !Double.isFinite(maximumHorizontalStep)
        || !Double.isFinite(climbTolerance)
        || !Double.isFinite(maximumY)
        || outwardDirection.field_1352 * outwardDirection.field_1352
            + outwardDirection.field_1350 * outwardDirection.field_1350 < EPSILON
        || rimRadius <= 0.0
        || maximumHorizontalStep <= 0.0
        || climbTolerance < 0.0
        || rimClearanceY > maximumY) {
      throw new IllegalArgumentException("Crater-egress destination inputs must be valid");
    }

    class_243 outward = new class_243(outwardDirection.field_1352, 0.0, outwardDirection.field_1350).method_1029();
    // The lifted Y is the current height raised to at least the clearance, capped at maximumY. It
    // is only used once the body is at clearance.
    double liftedRimY =
        Math.clamp(Math.max(entityPosition.field_1351, rimClearanceY), rimClearanceY, maximumY);
    // Below clearance by more than the tolerance, x and z are held and only the height changes.
    // This keeps the body from sliding into the rim while still inside the crater.
    if (entityPosition.field_1351 + climbTolerance < rimClearanceY) {
      return new class_243(
          entityPosition.field_1352,
          rimClearanceY,
          entityPosition.field_1350);
    }

    // The committed point lies one step beyond the rim along the outward direction. Example: rim
    // 30 and step 4 give a point 34 blocks from the center.
    double rimStep = rimRadius + maximumHorizontalStep;
    class_243 committedRim = new class_243(
        arenaCenter.field_1352 + outward.field_1352 * rimStep,
        liftedRimY,
        arenaCenter.field_1350 + outward.field_1350 * rimStep);
    // The start point uses the lifted Y, so the step limit caps only horizontal travel toward the
    // rim point.
    return limitHorizontalStep(
        new class_243(entityPosition.field_1352, liftedRimY, entityPosition.field_1350),
        committedRim,
        maximumHorizontalStep);
  }

  /**
   * While below clearance, only upward velocity is kept. Once clear, horizontal velocity is reduced to
   * its non-negative crater-outward component.
   */
  static class_243 constrainCraterEgressVelocity(
      class_243 entityPosition,
      class_243 velocity,
      class_243 outwardDirection,
      double rimClearanceY,
      double climbTolerance) {
    // Uses the same clearance test as craterEgressDestination, so the position and the velocity
    // constraints switch phase together.
    if (!isFinite(entityPosition)
        || !isFinite(velocity)
        || !isFinite(outwardDirection)
        || !Double.isFinite(rimClearanceY)
        || !Double.isFinite(climbTolerance)
        || outwardDirection.field_1352 * outwardDirection.field_1352
            + outwardDirection.field_1350 * outwardDirection.field_1350 < EPSILON
        || climbTolerance < 0.0) {
      throw new IllegalArgumentException("Crater-egress velocity inputs must be valid");
    }
    // Below clearance, horizontal motion and any downward motion are removed; only climbing
    // survives.
    if (entityPosition.field_1351 + climbTolerance < rimClearanceY) {
      return new class_243(0.0, Math.max(0.0, velocity.field_1351), 0.0);
    }

    class_243 outward = new class_243(outwardDirection.field_1352, 0.0, outwardDirection.field_1350).method_1029();
    // Only the outward horizontal speed is kept and Y is untouched. Example: outward (1,0,0) and
    // velocity (-0.2,0.1,0.3) give (0,0.1,0); velocity (0.4,0.1,0.3) gives (0.4,0.1,0).
    double outwardVelocity =
        Math.max(0.0, velocity.field_1352 * outward.field_1352 + velocity.field_1350 * outward.field_1350);
    return new class_243(
        outward.field_1352 * outwardVelocity,
        velocity.field_1351,
        outward.field_1350 * outwardVelocity);
  }

  /** Reverses the recovery direction on a stall, but only once. */
  static int committedRecoveryDirection(
      int currentDirection, boolean directionReversedThisEpoch, boolean sameEdgeStalled) {
    // A zero direction has no sign to flip and would mean no orbit side.
    if (currentDirection == 0) {
      throw new IllegalArgumentException("Recovery direction cannot be zero");
    }
    // The direction flips only when a stall happened and no flip was made in this epoch. The
    // caller must record the flip so that later stalls in the same epoch keep the direction.
    return sameEdgeStalled && !directionReversedThisEpoch ? -currentDirection : currentDirection;
  }

  /** Clamps a point to a horizontal ring around the center, preserving its Y. */
  static class_243 clampHorizontalAnnulus(
      class_243 requested, class_243 center, double minimumRadius, double maximumRadius) {
    // The annulus is inclusive at both radii, and Y always comes from the requested point.
    if (!isFinite(requested)
        || !isFinite(center)
        || !Double.isFinite(minimumRadius)
        || !Double.isFinite(maximumRadius)
        || minimumRadius < 0.0
        || maximumRadius < minimumRadius) {
      throw new IllegalArgumentException("Horizontal-annulus inputs must be finite and valid");
    }
    double x = requested.field_1352 - center.field_1352;
    double z = requested.field_1350 - center.field_1350;
    double radius = Math.hypot(x, z);
    // Outside the ring the point is pulled in along its own radial by clampHorizontalRadius.
    if (radius > maximumRadius) {
      return clampHorizontalRadius(requested, center, maximumRadius);
    }
    if (radius >= minimumRadius) {
      return requested;
    }
    // Inside the inner radius the point is pushed out along its radial, or along +X from the exact
    // center. Example: center (0,_,0), min 10, requested (3,_,4) at radius 5 gives (6,_,8).
    class_243 outward = radius < EPSILON ? new class_243(1.0, 0.0, 0.0) : new class_243(x / radius, 0.0, z / radius);
    return new class_243(
        center.field_1352 + outward.field_1352 * minimumRadius,
        requested.field_1351,
        center.field_1350 + outward.field_1350 * minimumRadius);
  }

  /**
   * Never allows a horizontal chord through the core: the desired point is kept when the straight path
   * clears it, otherwise the hunter moves out to a safe shell or steps along the orbit at the maximum
   * radius.
   */
  static class_243 routeAroundCore(
      class_243 hunterPosition,
      class_243 desiredPosition,
      class_243 arenaCenter,
      int orbitDirection,
      double minimumRadius,
      double maximumRadius,
      double angularStep) {
    // The minimum and maximum radius are checked inside clampHorizontalAnnulus, which throws when
    // they are invalid. The angular step is limited to PI so the half-angle cosine below stays
    // non-negative.
    if (!isFinite(hunterPosition)
        || !isFinite(desiredPosition)
        || !isFinite(arenaCenter)
        || orbitDirection == 0
        || !Double.isFinite(angularStep)
        || angularStep <= 0.0
        || angularStep > Math.PI) {
      throw new IllegalArgumentException("Core-route inputs must be finite and valid");
    }

    // The desired point is first forced into the ring, so any endpoint kept below is never inside
    // the core or beyond the maximum.
    class_243 boundedDesired = clampHorizontalAnnulus(desiredPosition, arenaCenter, minimumRadius, maximumRadius);
    double offsetX = hunterPosition.field_1352 - arenaCenter.field_1352;
    double offsetZ = hunterPosition.field_1350 - arenaCenter.field_1350;
    double currentRadius = Math.hypot(offsetX, offsetZ);
    // From the exact center the angle defaults to 0, so the hunter is sent out along +X.
    double currentAngle = currentRadius < EPSILON ? 0.0 : Math.atan2(offsetZ, offsetX);
    // Radius at which a chord spanning one angular step stays outside the minimum radius, plus a margin.
    double safeArcRadius =
        Math.min(maximumRadius, minimumRadius / Math.cos(angularStep * 0.5) + 2.0);
    // Only the whole horizontal segment clearing the core counts, since a straight line between
    // two points outside the core can still pass through it.
    if (currentRadius >= minimumRadius
        && horizontalSegmentDistanceToPoint(hunterPosition, boundedDesired, arenaCenter)
            >= minimumRadius) {
      return boundedDesired;
    }
    // The 0.5 tolerance keeps a hunter already close to the shell from being sent out again on
    // every tick. Below that, it moves radially out at its current angle.
    if (currentRadius < safeArcRadius - 0.5) {
      return new class_243(
          arenaCenter.field_1352 + Math.cos(currentAngle) * safeArcRadius,
          boundedDesired.field_1351,
          arenaCenter.field_1350 + Math.sin(currentAngle) * safeArcRadius);
    }

    // On or beyond the shell, the hunter advances one angular step around the center at the
    // maximum radius instead of at the shell radius.
    double mirrorRadius = maximumRadius;
    double mirrorAngle = currentAngle + Math.signum(orbitDirection) * angularStep;
    return new class_243(
        arenaCenter.field_1352 + Math.cos(mirrorAngle) * mirrorRadius,
        boundedDesired.field_1351,
        arenaCenter.field_1350 + Math.sin(mirrorAngle) * mirrorRadius);
  }

  /**
   * Tests the actual horizontal route rather than only its endpoint. A safe endpoint is retained;
   * otherwise the hunter first restores core clearance and then steps along the safe shell.
   */
  static class_243 routeAroundCraterCore(
      class_243 hunterPosition,
      class_243 desiredPosition,
      class_243 arenaCenter,
      int orbitDirection,
      double minimumRadius,
      double maximumRadius,
      double angularStep) {
    // Same decision order as routeAroundCore, but it validates the radii itself and both fallback
    // points use the computed arc radius.
    if (!isFinite(hunterPosition)
        || !isFinite(desiredPosition)
        || !isFinite(arenaCenter)
        || orbitDirection == 0
        || !Double.isFinite(minimumRadius)
        || !Double.isFinite(maximumRadius)
        || minimumRadius < 0.0
        || maximumRadius < minimumRadius
        || !Double.isFinite(angularStep)
        || angularStep <= 0.0
        || angularStep > Math.PI) {
      throw new IllegalArgumentException("Crater-route inputs must be finite and valid");
    }

    class_243 boundedDesired = clampHorizontalAnnulus(desiredPosition, arenaCenter, minimumRadius, maximumRadius);
    double offsetX = hunterPosition.field_1352 - arenaCenter.field_1352;
    double offsetZ = hunterPosition.field_1350 - arenaCenter.field_1350;
    double currentRadius = Math.hypot(offsetX, offsetZ);
    // The endpoint is only accepted when the hunter is outside the core and the straight segment
    // to it stays at least minimumRadius from the center.
    if (currentRadius >= minimumRadius
        && horizontalSegmentDistanceToPoint(hunterPosition, boundedDesired, arenaCenter) >= minimumRadius) {
      return boundedDesired;
    }

    double currentAngle = currentRadius < EPSILON ? 0.0 : Math.atan2(offsetZ, offsetX);
    // A chord spanning the angle step between two points at radius R comes closest to the center
    // at R times cos(step/2). Dividing by that cosine keeps the chord outside minimumRadius, plus
    // a 2-block margin. Example: min 20 and step PI/3 give 20/0.866 + 2, about 25.1.
    double arcRadius = Math.min(maximumRadius, minimumRadius / Math.cos(angularStep * 0.5) + 2.0);
    if (currentRadius < arcRadius - 0.5) {
      return new class_243(
          arenaCenter.field_1352 + Math.cos(currentAngle) * arcRadius,
          boundedDesired.field_1351,
          arenaCenter.field_1350 + Math.sin(currentAngle) * arcRadius);
    }

    // Moving by one angular step at the arc radius keeps each chord outside the core by the
    // construction above.
    double mirrorAngle = currentAngle + Math.signum(orbitDirection) * angularStep;
    return new class_243(
        arenaCenter.field_1352 + Math.cos(mirrorAngle) * arcRadius,
        boundedDesired.field_1351,
        arenaCenter.field_1350 + Math.sin(mirrorAngle) * arcRadius);
  }

  /** Limits movement toward a path point so its horizontal part is at most one step. */
  static class_243 limitHorizontalStep(class_243 from, class_243 desired, double maximumHorizontalStep) {
    // Y is interpolated with the same ratio as x and z, so a capped step covers the same fraction
    // of the height change.
    if (!isFinite(from) || !isFinite(desired) || !Double.isFinite(maximumHorizontalStep) || maximumHorizontalStep <= 0.0) {
      throw new IllegalArgumentException("Route-step inputs must be finite and valid");
    }
    double horizontalX = desired.field_1352 - from.field_1352;
    double horizontalZ = desired.field_1350 - from.field_1350;
    double horizontalDistance = Math.hypot(horizontalX, horizontalZ);
    // Horizontally close targets are returned exactly, including a target straight above or below,
    // which would otherwise divide by zero.
    if (horizontalDistance <= maximumHorizontalStep || horizontalDistance < EPSILON) {
      return desired;
    }
    // Example: from (0,60,0) toward (30,80,40), with a horizontal distance of 50 and a step of 10,
    // the ratio is 0.2 and the result is (6,64,8).
    double ratio = maximumHorizontalStep / horizontalDistance;
    return new class_243(
        from.field_1352 + (desired.field_1352 - from.field_1352) * ratio,
        from.field_1351 + (desired.field_1351 - from.field_1351) * ratio,
        from.field_1350 + (desired.field_1350 - from.field_1350) * ratio);
  }

  /** Removes only movement away from the center once the body is already beyond its soft arena radius. */
  static class_243 stripOutwardRadialVelocity(
      class_243 position, class_243 velocity, class_243 center, double softRadius) {
    // Acts like a one-way wall at the soft radius: inward, tangential and vertical motion pass
    // through unchanged.
    if (!isFinite(position)
        || !isFinite(velocity)
        || !isFinite(center)
        || !Double.isFinite(softRadius)
        || softRadius < 0.0) {
      throw new IllegalArgumentException("Radial-velocity inputs must be finite and valid");
    }
    class_243 outward = new class_243(position.field_1352 - center.field_1352, 0.0, position.field_1350 - center.field_1350);
    double radius = outward.method_1033();
    // Inside the soft radius, or at the center where there is no outward direction, velocity is
    // returned unchanged.
    if (radius < softRadius || radius < EPSILON) {
      return velocity;
    }
    outward = outward.method_1021(1.0 / radius);
    double outwardSpeed = velocity.method_1026(outward);
    // Only a positive outward part is removed. Example: outward (1,0,0) and velocity (0.3,0.1,0.2)
    // give (0,0.1,0.2); (-0.3,0.1,0.2) is returned as is.
    return outwardSpeed <= 0.0 ? velocity : velocity.method_1020(outward.method_1021(outwardSpeed));
  }

  /** Local takeoff moves outward from the center instead of crossing it, rising up to the maximum Y. */
  static class_243 localTakeoffDestination(
      class_243 bodyPosition, class_243 center, double lateralDistance, double verticalRise, double maximumY) {
    // A negative lateral distance or rise would reverse the takeoff, so both are rejected.
    if (!isFinite(bodyPosition)
        || !isFinite(center)
        || !Double.isFinite(lateralDistance)
        || !Double.isFinite(verticalRise)
        || !Double.isFinite(maximumY)
        || lateralDistance < 0.0
        || verticalRise < 0.0) {
      throw new IllegalArgumentException("Local-takeoff inputs must be finite and valid");
    }
    class_243 outward = new class_243(
        bodyPosition.field_1352 - center.field_1352, 0.0, bodyPosition.field_1350 - center.field_1350);
    // From the exact center, +X is used as the outward direction.
    if (outward.method_1027() < EPSILON) {
      outward = new class_243(1.0, 0.0, 0.0);
    }
    outward = outward.method_1029();
    // Y is the raised height capped at maximumY. A body already above maximumY therefore gets a
    // lower destination height.
    return new class_243(
        bodyPosition.field_1352 + outward.field_1352 * lateralDistance,
        Math.min(bodyPosition.field_1351 + verticalRise, maximumY),
        bodyPosition.field_1350 + outward.field_1350 * lateralDistance);
  }

  /** Whether the height above terrain at the endpoint exceeds the current one by the required amount. */
  static boolean improvesTerrainClearance(
      double currentY, double currentTerrainY, double endpointY, double endpointTerrainY, double requiredImprovement) {
    // Heights are compared as clearance above the terrain under each point, not as absolute Y.
    if (!Double.isFinite(currentY)
        || !Double.isFinite(currentTerrainY)
        || !Double.isFinite(endpointY)
        || !Double.isFinite(endpointTerrainY)
        || !Double.isFinite(requiredImprovement)
        || requiredImprovement < 0.0) {
      throw new IllegalArgumentException("Terrain-clearance inputs must be finite and valid");
    }
    // Example: current 70 over terrain 64 is 6 clear; the endpoint 72 over terrain 60 is 12 clear.
    // With a required improvement of 4, 12 >= 10 and the result is true.
    return endpointY - endpointTerrainY >= currentY - currentTerrainY + requiredImprovement;
  }

  /**
   * Walks every chunk the horizontal segment crosses and tests each one. Where the segment passes
   * exactly through a chunk corner, both side chunks and the diagonal chunk must pass.
   */
  static boolean allCrossedChunksMatch(
      double fromX, double fromZ, double toX, double toZ, ChunkPredicate requirement) {
    // The walk is a grid traversal over 16-block cells that advances by the parameter t along the
    // segment, from 0 at the start to 1 at the end.
    if (!Double.isFinite(fromX)
        || !Double.isFinite(fromZ)
        || !Double.isFinite(toX)
        || !Double.isFinite(toZ)
        || requirement == null) {
      throw new IllegalArgumentException("Chunk traversal inputs must be finite and valid");
    }

    // Both ends are converted with floor division, so negative coordinates land in the correct
    // chunk.
    int cellX = chunkCoordinate(fromX);
    int cellZ = chunkCoordinate(fromZ);
    int finalX = chunkCoordinate(toX);
    int finalZ = chunkCoordinate(toZ);
    // The starting chunk is always tested, even when the segment has zero length.
    if (!requirement.test(cellX, cellZ)) {
      return false;
    }
    // A segment inside one chunk needs no crossing work.
    if (cellX == finalX && cellZ == finalZ) {
      return true;
    }

    double horizontalX = toX - fromX;
    double horizontalZ = toZ - fromZ;
    int stepX = traversalDirection(horizontalX);
    int stepZ = traversalDirection(horizontalZ);
    // The amount of t consumed by crossing one full chunk on each axis. It is infinite when the
    // axis does not move, so that axis never wins a comparison.
    double perCrossingX =
        stepX == 0 ? Double.POSITIVE_INFINITY : CHUNK_WIDTH / Math.abs(horizontalX);
    double perCrossingZ =
        stepZ == 0 ? Double.POSITIVE_INFINITY : CHUNK_WIDTH / Math.abs(horizontalZ);
    // The first boundary ahead is the upper edge of the cell when moving positive and the lower
    // edge when moving negative.
    double nextBoundaryX = (cellX + (stepX > 0 ? 1.0 : 0.0)) * CHUNK_WIDTH;
    double nextBoundaryZ = (cellZ + (stepZ > 0 ? 1.0 : 0.0)) * CHUNK_WIDTH;
    // The t at which the segment first reaches that boundary. Example: from x=8 to x=40, the
    // boundary is at 16, so t = 8/32 = 0.25, with 0.5 per later crossing.
    double nextX =
        stepX == 0 ? Double.POSITIVE_INFINITY : (nextBoundaryX - fromX) / horizontalX;
    double nextZ =
        stepZ == 0 ? Double.POSITIVE_INFINITY : (nextBoundaryZ - fromZ) / horizontalZ;

    // Each branch moves one axis toward its final chunk and sets that axis's next t to infinity on
    // arrival, so the loop ends once both axes match.
    while (cellX != finalX || cellZ != finalZ) {
      if (sameBoundaryProgress(nextX, nextZ)) {
        // The segment crosses a chunk corner: both side chunks and the diagonal chunk must pass.
        int diagonalX = cellX + stepX;
        int diagonalZ = cellZ + stepZ;
        // Example: from (8,8) to (24,24), both next t values are 0.5. Chunks (1,0), (0,1) and
        // (1,1) are tested before moving diagonally.
        if (!requirement.test(diagonalX, cellZ)
            || !requirement.test(cellX, diagonalZ)
            || !requirement.test(diagonalX, diagonalZ)) {
          return false;
        }
        cellX = diagonalX;
        cellZ = diagonalZ;
        // Both axes advance at the corner, and each stops scheduling crossings once it has reached
        // its final chunk.
        nextX = cellX == finalX ? Double.POSITIVE_INFINITY : nextX + perCrossingX;
        nextZ = cellZ == finalZ ? Double.POSITIVE_INFINITY : nextZ + perCrossingZ;
      } else if (nextX < nextZ) {
        // Crossing x first: the segment enters the neighbouring chunk along x.
        cellX += stepX;
        if (!requirement.test(cellX, cellZ)) {
          return false;
        }
        // Once the final x chunk is reached, no further x crossing is scheduled.
        nextX = cellX == finalX ? Double.POSITIVE_INFINITY : nextX + perCrossingX;
      } else {
        // The z crossing comes first here; a tie within the tolerance was already handled as a
        // corner.
        cellZ += stepZ;
        if (!requirement.test(cellX, cellZ)) {
          return false;
        }
        nextZ = cellZ == finalZ ? Double.POSITIVE_INFINITY : nextZ + perCrossingZ;
      }
    }
    // Every chunk reached was tested and passed.
    return true;
  }

  /**
   * Lists the chunks crossed between two points. Empty when the points are farther apart than allowed
   * or the corridor needs more than the chunk limit.
   */
  static List<ChunkCoordinate> boundedChunkCorridor(
      class_243 from, class_243 to, double maximumHorizontalDistance, int maximumChunks) {
    // Null points are rejected before isFinite, which reads their components.
    if (from == null
        || to == null
        || !isFinite(from)
        || !isFinite(to)
        || !Double.isFinite(maximumHorizontalDistance)
        || maximumHorizontalDistance < 0.0
        || maximumChunks <= 0) {
      throw new IllegalArgumentException("Chunk corridor inputs must be finite and valid");
    }
    // Points too far apart give an empty list without any walk; the EPSILON slack accepts
    // distances that exceed the limit only by rounding.
    if (from.method_1022(to) > maximumHorizontalDistance + EPSILON) {
      return List.of();
    }
    // Filled by the predicate during the walk, so the chunks appear in crossing order. At a corner
    // both side chunks are listed before the diagonal.
    List<ChunkCoordinate> coordinates = new ArrayList<>();
    // The predicate refuses once the limit is full, which stops the walk. Side chunks tested at
    // corners also count toward the limit.
    boolean complete = allCrossedChunksMatch(from.field_1352, from.field_1350, to.field_1352, to.field_1350,
        (chunkX, chunkZ) -> {
          if (coordinates.size() >= maximumChunks) {
            return false;
          }
          coordinates.add(new ChunkCoordinate(chunkX, chunkZ));
          return true;
        });
    // An interrupted walk yields an empty list rather than a partial corridor, so callers never
    // receive a corridor that stops short of the end point.
    return complete ? List.copyOf(coordinates) : List.of();
  }

  /** Offsets the target along the orbit tangent by the flank distance, kept within the annulus. */
  static class_243 localFlankDestination(
      class_243 bodyPosition,
      class_243 targetPosition,
      class_243 arenaCenter,
      int orbitDirection,
      double flankDistance,
      double minimumRadius,
      double maximumRadius) {
    // The flank side follows the sign of orbitDirection, so callers pick the side by passing +1 or
    // -1.
    if (!isFinite(bodyPosition)
        || !isFinite(targetPosition)
        || !isFinite(arenaCenter)
        || orbitDirection == 0
        || !Double.isFinite(flankDistance)
        || flankDistance <= 0.0
        || !Double.isFinite(minimumRadius)
        || minimumRadius < 0.0
        || !Double.isFinite(maximumRadius)
        || maximumRadius < minimumRadius) {
      throw new IllegalArgumentException("Local-flank inputs must be finite and valid");
    }
    // The tangent is taken at the target's radial, falling back to the body's radial and then to
    // +X when those are at the center.
    class_243 outward = new class_243(
        targetPosition.field_1352 - arenaCenter.field_1352, 0.0, targetPosition.field_1350 - arenaCenter.field_1350);
    if (outward.method_1027() < EPSILON) {
      outward = new class_243(
          bodyPosition.field_1352 - arenaCenter.field_1352, 0.0, bodyPosition.field_1350 - arenaCenter.field_1350);
    }
    if (outward.method_1027() < EPSILON) {
      outward = new class_243(1.0, 0.0, 0.0);
    }
    outward = outward.method_1029();
    double sideSign = Math.signum(orbitDirection);
    // A quarter turn of the radial. Example: radial (0,0,1) with orbit +1 gives (-1,0,0).
    class_243 tangent = new class_243(-outward.field_1350 * sideSign, 0.0, outward.field_1352 * sideSign);
    class_243 requested = targetPosition.method_1019(tangent.method_1021(flankDistance));
    // The flank point keeps the target's Y and is pushed into the ring; a flank inside the core is
    // moved out to the minimum radius.
    return clampHorizontalAnnulus(requested, arenaCenter, minimumRadius, maximumRadius);
  }

  /**
   * Flies away from the sampled player and sideways in the given direction, kept within the arena
   * radius and rising by up to 16 blocks.
   */
  static class_243 coverEscapeDestination(
      class_243 bodyPosition, class_243 sampledPlayer, class_243 arenaCenter, int orbitDirection, double maximumFlight,
      double maximumY) {
    // The maximum flight distance is used as the outer radius around the arena center, not as a
    // limit on the distance travelled from the body.
    if (!isFinite(bodyPosition)
        || !isFinite(sampledPlayer)
        || !isFinite(arenaCenter)
        || orbitDirection == 0
        || !Double.isFinite(maximumFlight)
        || maximumFlight <= 0.0
        || !Double.isFinite(maximumY)) {
      throw new IllegalArgumentException("Cover escape inputs must be finite and valid");
    }

    // The away direction falls back to the arena radial when the player is horizontally on the
    // body, and then to +X.
    class_243 horizontalAwayFromPlayer = new class_243(
        bodyPosition.field_1352 - sampledPlayer.field_1352, 0.0, bodyPosition.field_1350 - sampledPlayer.field_1350);
    if (horizontalAwayFromPlayer.method_1027() < EPSILON) {
      horizontalAwayFromPlayer = new class_243(
          bodyPosition.field_1352 - arenaCenter.field_1352, 0.0, bodyPosition.field_1350 - arenaCenter.field_1350);
    }
    if (horizontalAwayFromPlayer.method_1027() < EPSILON) {
      horizontalAwayFromPlayer = new class_243(1.0, 0.0, 0.0);
    }

    horizontalAwayFromPlayer = horizontalAwayFromPlayer.method_1029();
    // The lateral direction is the away direction turned a quarter turn toward the orbit side.
    class_243 lateral =
        new class_243(-horizontalAwayFromPlayer.field_1350, 0.0, horizontalAwayFromPlayer.field_1352)
            .method_1021(Math.signum(orbitDirection));
    // The raw flight point lies 40 blocks away from the player and 64 blocks sideways. The
    // horizontal offset is therefore about 75.5 blocks before clamping.
    class_243 flight = bodyPosition.method_1019(horizontalAwayFromPlayer.method_1021(40.0))
        .method_1019(lateral.method_1021(64.0));
    // A minimum radius of 0 makes the annulus a disc, so only the outer limit applies.
    class_243 clamped =
        clampHorizontalAnnulus(flight, arenaCenter, 0.0, maximumFlight);
    // Height is the body's Y plus 16, capped at maximumY, independent of the clamped point's Y.
    return new class_243(clamped.field_1352, Math.min(maximumY, bodyPosition.field_1351 + 16.0), clamped.field_1350);
  }

  /**
   * Prefers the alternate rail when only the primary is blocked, or when the primary stays within 40
   * blocks while the alternate reaches at least 40.
   */
  static boolean preferAlternateCoverEscape(
      class_243 bodyPosition, class_243 primaryDestination, class_243 alternateDestination,
      boolean primaryBlocked, boolean alternateBlocked) {
    // When exactly one rail is blocked, the clear one wins outright.
    if (primaryBlocked && !alternateBlocked) {
      return true;
    }
    if (!primaryBlocked && alternateBlocked) {
      return false;
    }
    // With both rails blocked or both clear, the distance rule decides. 1600.0 is 40 squared, so
    // both comparisons are made on squared lengths.
    return primaryDestination.method_1020(bodyPosition).method_37268()
            < 1600.0
        && alternateDestination.method_1020(bodyPosition).method_37268()
            >= 1600.0;
  }

  /**
   * Complete when time runs out, or after 30 ticks once 40 blocks of horizontal travel were made and the
   * predicted exit is within 12 blocks.
   */
  static boolean coverEscapeComplete(
      int age, int bodyRemovalRemaining, class_243 start, class_243 position, class_243 predictedExit) {
    // The removal countdown finishing ends the escape on its own. Otherwise all three conditions
    // must hold; 1600.0 and 144.0 are the squares of 40 and 12.
    return bodyRemovalRemaining <= 0
        || (age >= 30
            && position.method_1020(start).method_37268() >= 1600.0
            && position.method_1025(predictedExit) <= 144.0);
  }

  /** Steps along the orbit tangent and upward, kept within the annulus and altitude bounds. */
  static class_243 localRecoveryDestination(
      class_243 bodyPosition,
      class_243 arenaCenter,
      int orbitDirection,
      double horizontalDistance,
      double upwardStep,
      double minimumRadius,
      double maximumRadius,
      double minimumY,
      double maximumY) {
    // A positive horizontal distance is required because the orbit step is the whole point of the
    // recovery destination.
    if (!isFinite(bodyPosition)
        || !isFinite(arenaCenter)
        || orbitDirection == 0
        || !Double.isFinite(horizontalDistance)
        || horizontalDistance <= 0.0
        || !Double.isFinite(upwardStep)
        || upwardStep < 0.0
        || !Double.isFinite(minimumRadius)
        || minimumRadius < 0.0
        || !Double.isFinite(maximumRadius)
        || maximumRadius < minimumRadius
        || !Double.isFinite(minimumY)
        || !Double.isFinite(maximumY)) {
      throw new IllegalArgumentException("Local-recovery inputs must be finite and valid");
    }
    // Reported separately so that inverted altitude bounds can be told apart from non-finite
    // values.
    if (maximumY < minimumY) {
      throw new IllegalArgumentException("Local-recovery altitude bounds are inverted");
    }

    // The radial falls back to +X only when the body is at the center.
    class_243 outward = new class_243(
        bodyPosition.field_1352 - arenaCenter.field_1352, 0.0, bodyPosition.field_1350 - arenaCenter.field_1350);
    if (outward.method_1027() < EPSILON) {
      outward = new class_243(1.0, 0.0, 0.0);
    }
    outward = outward.method_1029();
    double sideSign = Math.signum(orbitDirection);
    class_243 tangent = new class_243(-outward.field_1350 * sideSign, 0.0, outward.field_1352 * sideSign);
    // The Y offset is computed as the clamped target height minus the current height, so the
    // destination height equals the current Y plus upwardStep clamped to the band, even if the
    // body is currently outside the band.
    class_243 requested =
        bodyPosition.method_1031(
            tangent.field_1352 * horizontalDistance,
            Math.clamp(bodyPosition.field_1351 + upwardStep, minimumY, maximumY) - bodyPosition.field_1351,
            tangent.field_1350 * horizontalDistance);
    // The step is taken along the tangent from the body, then forced into the ring; Y is preserved
    // by the clamp.
    return clampHorizontalAnnulus(requested, arenaCenter, minimumRadius, maximumRadius);
  }

  /**
   * Uses the requested flank when it is far enough away; otherwise falls back to a point along the
   * orbit tangent, both kept within the annulus.
   */
  static class_243 boundedFireRunDestination(
      class_243 bodyPosition,
      class_243 requestedFlank,
      class_243 arenaCenter,
      int orbitDirection,
      double minimumRadius,
      double maximumRadius,
      double minimumHorizontalDistance,
      double fallbackDistance) {
    // A minimum horizontal distance of 0 always accepts the requested flank once it has been
    // clamped.
    if (!isFinite(bodyPosition)
        || !isFinite(requestedFlank)
        || !isFinite(arenaCenter)
        || orbitDirection == 0
        || !Double.isFinite(minimumRadius)
        || !Double.isFinite(maximumRadius)
        || !Double.isFinite(minimumHorizontalDistance)
        || !Double.isFinite(fallbackDistance)
        || minimumRadius < 0.0
        || maximumRadius < minimumRadius
        || minimumHorizontalDistance < 0.0
        || fallbackDistance <= 0.0) {
      throw new IllegalArgumentException("Fire-run inputs must be finite and valid");
    }

    // The flank is pushed into the ring before its distance from the body is measured.
    class_243 requested =
        clampHorizontalAnnulus(requestedFlank, arenaCenter, minimumRadius, maximumRadius);
    // Distance is measured horizontally only, so a flank directly above or below the body counts
    // as too close.
    if (horizontalDistance(bodyPosition, requested) >= minimumHorizontalDistance) {
      return requested;
    }

    // The fallback tangent is taken at the body's own radial, or +X from the center.
    class_243 outward = new class_243(
        bodyPosition.field_1352 - arenaCenter.field_1352, 0.0, bodyPosition.field_1350 - arenaCenter.field_1350);
    if (outward.method_1027() < EPSILON) {
      outward = new class_243(1.0, 0.0, 0.0);
    }
    outward = outward.method_1029();
    double sideSign = Math.signum(orbitDirection);
    class_243 tangent = new class_243(-outward.field_1350 * sideSign, 0.0, outward.field_1352 * sideSign);
    // The fallback keeps the requested flank's Y and only replaces x and z.
    class_243 fallback =
        new class_243(
            bodyPosition.field_1352 + tangent.field_1352 * fallbackDistance,
            requestedFlank.field_1351,
            bodyPosition.field_1350 + tangent.field_1350 * fallbackDistance);
    return clampHorizontalAnnulus(fallback, arenaCenter, minimumRadius, maximumRadius);
  }

  /**
   * Returns the same constant that directedTravelVelocity uses for arrival when both points share
   * x and z; callers detect it by its near-zero length.
   */
  private static class_243 horizontalDirection(class_243 from, class_243 to) {
    class_243 direction = new class_243(to.field_1352 - from.field_1352, 0.0, to.field_1350 - from.field_1350);
    return direction.method_1027() < EPSILON ? class_243.field_1353 : direction.method_1029();
  }

  /**
   * Rotates in the x/z plane so that positive angles turn +X toward +Z. Example: (1,0,0) by PI/2
   * gives (0,0,1). The result is re-normalized and its Y is always 0.
   */
  private static class_243 rotateHorizontal(class_243 direction, double radians) {
    double cosine = Math.cos(radians);
    double sine = Math.sin(radians);
    return new class_243(
            direction.field_1352 * cosine - direction.field_1350 * sine,
            0.0,
            direction.field_1352 * sine + direction.field_1350 * cosine)
        .method_1029();
  }

  /**
   * The result is outward plus tangent, normalized. Example: outward (1,0,0) with orbit +1 gives
   * about (0.707,0,0.707).
   */
  private static class_243 exteriorPassDirection(
      class_243 hunterPosition, class_243 targetPosition, class_243 arenaCenter, int orbitDirection) {
    class_243 outward = new class_243(
        targetPosition.field_1352 - arenaCenter.field_1352, 0.0, targetPosition.field_1350 - arenaCenter.field_1350);
    if (outward.method_1027() < EPSILON) {
      outward = new class_243(
          hunterPosition.field_1352 - arenaCenter.field_1352, 0.0, hunterPosition.field_1350 - arenaCenter.field_1350);
    }
    if (outward.method_1027() < EPSILON) {
      outward = new class_243(1.0, 0.0, 0.0);
    }

    outward = outward.method_1029();
    double lateralSign = Math.signum(orbitDirection);
    class_243 tangent = new class_243(-outward.field_1350 * lateralSign, 0.0, outward.field_1352 * lateralSign);
    // Both inputs are unit vectors at right angles, so their sum normalized points 45 degrees
    // between them.
    return outward.method_1019(tangent).method_1029();
  }

  private static boolean isSafePursuitPass(
      class_243 hunterPosition,
      class_243 targetPosition,
      class_243 arenaCenter,
      class_243 direction,
      double passDistance,
      double protectedCoreRadius) {
    double targetRadius = Math.hypot(
        targetPosition.field_1352 - arenaCenter.field_1352, targetPosition.field_1350 - arenaCenter.field_1350);
    // A target inside the protected core makes every pass unsafe, whatever the direction.
    if (targetRadius < protectedCoreRadius) {
      return false;
    }
    // The pass runs from the hunter through to a point passDistance beyond the target. The whole
    // horizontal segment must stay at least the core radius from the center.
    class_243 destination = targetPosition.method_1019(direction.method_1021(passDistance));
    return horizontalSegmentDistanceToPoint(hunterPosition, destination, arenaCenter)
            >= protectedCoreRadius;
  }

  /**
   * Distance in x and z only; Y is ignored.
   */
  private static double horizontalDistance(class_243 first, class_243 second) {
    return Math.hypot(second.field_1352 - first.field_1352, second.field_1350 - first.field_1350);
  }

  /** Scales speed down linearly toward the minimum factor inside the slowdown distance. */
  static double arrivalSpeedFactor(
      double distance, double slowdownDistance, double minimumFactor) {
    // The minimum factor is a fraction in [0,1], and a zero slowdown distance is rejected because
    // it divides below.
    if (!Double.isFinite(distance)
        || !Double.isFinite(slowdownDistance)
        || !Double.isFinite(minimumFactor)
        || distance < 0.0
        || slowdownDistance <= 0.0
        || minimumFactor < 0.0
        || minimumFactor > 1.0) {
      throw new IllegalArgumentException("Arrival inputs must be finite and valid");
    }
    // At or beyond the slowdown distance, full speed applies.
    if (distance >= slowdownDistance) {
      return 1.0;
    }
    // Linear ramp: example distance 5, slowdown 10 and minimum 0.2 give 0.2 + 0.8 * 0.5 = 0.6. At
    // distance 0 the factor is exactly the minimum.
    double progress = distance / slowdownDistance;
    return minimumFactor + (1.0 - minimumFactor) * progress;
  }

  /**
   * Horizontal distance from a point to the closest point of a segment; Y is ignored for all three
   * inputs.
   */
  private static double horizontalSegmentDistanceToPoint(
      class_243 start, class_243 end, class_243 point) {
    double segmentX = end.field_1352 - start.field_1352;
    double segmentZ = end.field_1350 - start.field_1350;
    double lengthSquared = segmentX * segmentX + segmentZ * segmentZ;
    // A degenerate segment has no direction to project on, so the distance to its start is used.
    if (lengthSquared < EPSILON) {
      return Math.hypot(start.field_1352 - point.field_1352, start.field_1350 - point.field_1350);
    }
    // The ratio is the point's projection onto the segment, measured in segment lengths, where 0
    // is the start and 1 is the end.
    double ratio =
        ((point.field_1352 - start.field_1352) * segmentX + (point.field_1350 - start.field_1350) * segmentZ)
            / lengthSquared;
    // Clamping keeps the closest point on the segment. Example: start (0,0), end (10,0), point
    // (5,3) gives ratio 0.5 and distance 3; point (-4,3) clamps to 0 and gives distance 5.
    double clampedRatio = Math.clamp(ratio, 0.0, 1.0);
    double closestX = start.field_1352 + segmentX * clampedRatio;
    double closestZ = start.field_1350 + segmentZ * clampedRatio;
    return Math.hypot(closestX - point.field_1352, closestZ - point.field_1350);
  }

  /**
   * Floor division maps a block coordinate to its chunk: -0.5 gives -1, 15.9 gives 0 and 16 gives
   * 1.
   */
  private static int chunkCoordinate(double blockCoordinate) {
    double floorDiv = Math.floor(blockCoordinate / CHUNK_WIDTH);
    // The range check comes before the cast, since a narrowing cast of an out-of-range double
    // would saturate to the int limits.
    if (floorDiv < Integer.MIN_VALUE || floorDiv > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Chunk traversal coordinate is outside the integer grid");
    }
    return (int) floorDiv;
  }

  /**
   * Sign of the movement along one axis; 0 marks an axis the segment does not move along.
   */
  private static int traversalDirection(double delta) {
    return delta > 0.0 ? 1 : delta < 0.0 ? -1 : 0;
  }

  /**
   * Repeated additions accumulate rounding error, so boundary crossings are compared with a small
   * tolerance instead of exact equality.
   */
  private static boolean sameBoundaryProgress(double first, double second) {
    // Infinite values mark an axis with no further crossing, and such an axis must never be
    // treated as a corner.
    if (!Double.isFinite(first) || !Double.isFinite(second)) {
      return false;
    }
    // The tolerance is four ulps of the larger value, which scales with the magnitude of the
    // accumulated t values.
    double tolerance = Math.max(Math.ulp(first), Math.ulp(second)) * 4.0;
    return Math.abs(first - second) <= tolerance;
  }

  /**
   * Rotates the current direction toward the requested one by at most the given angle; if the request
   * is outside that budget, the result lies exactly on the limit.
   */
  static class_243 rotateDirectionToward(
      class_243 currentDirection, class_243 desiredDirection, double maximumRadians) {
    // Unlike the horizontal helpers, this steers full three-dimensional directions and keeps their
    // Y.
    if (!isFinite(currentDirection)
        || !isFinite(desiredDirection)
        || !Double.isFinite(maximumRadians)
        || maximumRadians < 0.0) {
      throw new IllegalArgumentException("Direction steering inputs must be finite and non-negative");
    }
    // Zero vectors have no direction to turn from or toward.
    if (currentDirection.method_1027() < EPSILON || desiredDirection.method_1027() < EPSILON) {
      throw new IllegalArgumentException("Direction steering requires non-zero vectors");
    }

    class_243 current = currentDirection.method_1029();
    class_243 desired = desiredDirection.method_1029();
    double dot = Math.clamp(current.method_1026(desired), -1.0, 1.0);
    double angleBetween = Math.acos(dot);
    // A request within the budget is returned exactly, normalized.
    if (angleBetween <= maximumRadians) {
      return desired;
    }
    // A zero budget with a remaining angle keeps the current heading and avoids building a
    // tangent.
    if (maximumRadians == 0.0) {
      return current;
    }

    // The tangent is the part of the desired direction perpendicular to the current one, which
    // gives the plane of the turn.
    class_243 tangent = desired.method_1020(current.method_1021(dot));
    // Exactly opposite directions leave no tangent. A perpendicular is then built from world up,
    // or from +X when the current direction is nearly vertical, so the turn still goes in a fixed
    // plane.
    if (tangent.method_1027() < EPSILON) {
      class_243 fallback = Math.abs(current.field_1351) < 0.9
          ? new class_243(0.0, 1.0, 0.0)
          : new class_243(1.0, 0.0, 0.0);
      tangent = fallback.method_1020(current.method_1021(fallback.method_1026(current)));
    }
    tangent = tangent.method_1029();
    // The result is placed exactly at the limit. Example: current (1,0,0), desired (0,1,0) with a
    // PI/6 budget gives about (0.866,0.5,0).
    return current.method_1021(Math.cos(maximumRadians))
        .method_1019(tangent.method_1021(Math.sin(maximumRadians)))
        .method_1029();
  }

  /**
   * Whether the mouth's forward direction points at the target within the given angle. Invalid input
   * never counts as facing.
   */
  static boolean mouthFacesTarget(
      class_243 mouthOrigin, class_243 mouthForward, class_243 target, double maximumAngleRadians) {
    // Null checks come before isFinite, which reads components; any invalid input yields false
    // instead of throwing.
    if (mouthOrigin == null
        || mouthForward == null
        || target == null
        || !isFinite(mouthOrigin)
        || !isFinite(mouthForward)
        || !isFinite(target)
        || !Double.isFinite(maximumAngleRadians)
        || maximumAngleRadians < 0.0
        || mouthForward.method_1027() < EPSILON) {
      return false;
    }

    class_243 toTarget = target.method_1020(mouthOrigin);
    // A target at the mouth origin counts as faced, since no angle exists to measure.
    if (toTarget.method_1027() < EPSILON) {
      return true;
    }
    return isWithinFacingAngle(mouthForward, toTarget, maximumAngleRadians);
  }

  /** Returns whether the finite angular error between two directions is within the supplied cone. */
  static boolean isWithinFacingAngle(
      class_243 currentDirection, class_243 desiredDirection, double maximumAngleRadians) {
    // Compares cosines so no acos is needed. Invalid input and zero vectors count as not within
    // the angle.
    if (!isFinite(currentDirection)
        || !isFinite(desiredDirection)
        || !Double.isFinite(maximumAngleRadians)
        || maximumAngleRadians < 0.0
        || currentDirection.method_1027() < EPSILON
        || desiredDirection.method_1027() < EPSILON) {
      return false;
    }
    double dot =
        Math.clamp(currentDirection.method_1029().method_1026(desiredDirection.method_1029()), -1.0, 1.0);
    // Example: a limit of PI/4 needs a normalized dot of at least about 0.707; a dot of 0.8
    // passes.
    return dot >= Math.cos(maximumAngleRadians);
  }

  /**
   * Checks all three components; it reads the fields directly, so callers that accept null test
   * for it first.
   */
  private static boolean isFinite(class_243 vector) {
    return Double.isFinite(vector.field_1352) && Double.isFinite(vector.field_1351) && Double.isFinite(vector.field_1350);
  }
}
