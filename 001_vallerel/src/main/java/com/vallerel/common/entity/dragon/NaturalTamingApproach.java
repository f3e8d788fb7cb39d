/*
 * Finds where a dragon's root should stand so that its snout meets a player's palm during taming.
 * destination() backs the snout's neutral offset out of the palm at the heading given by outward.
 * The searches then try rotated headings, then shifts along each heading, then each supported foot
 * position, and accept the first root that, together with a slightly rolled-back root, is
 * traversable and gives a snout pose with approach margin. atRendezvous and the two alignment
 * checks test arrival and facing during travel.
 */
package com.vallerel.common.entity.dragon;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_243;

/** Converts the palm rendezvous into one supported travel root. */
public final class NaturalTamingApproach {
  /**
   * ARRIVAL_DISTANCE bounds the whole palm-to-mouth gap in blocks, while FORWARD_ARRIVAL_DISTANCE
   * bounds only its component along the target yaw and is also the rollback tested before a root
   * is accepted.
   */
  public static final double FORWARD_ARRIVAL_DISTANCE = 0.05D;
  public static final double ARRIVAL_DISTANCE = 0.2D;

  private NaturalTamingApproach() {}

  public record Destination(class_243 position, float yaw) {}

  public static Destination destination(
      final DragonMouthLocator.Profile profile,
      final DragonLifeStage stage,
      final float scale,
      final double groundY,
      final class_243 palm,
      final class_243 outward) {
    // This uses the atan2(-x, z) heading convention, so an outward of (0, 0, 1) gives 0 and (-1,
    // 0, 0) gives 90, and only the horizontal part of outward matters.
    final float yaw = (float) Math.toDegrees(Math.atan2(-outward.field_1352, outward.field_1350));
    final class_243 offset = DragonSnoutLocator.neutralPosition(
        profile, stage, class_243.field_1353, yaw, scale);
    // Subtracting the snout offset, which is measured from the origin, sets the root so that the
    // neutral snout sits horizontally over the palm; the height comes from groundY, not from the
    // palm.
    return new Destination(
        new class_243(palm.field_1352 - offset.field_1352, groundY, palm.field_1350 - offset.field_1350),
        yaw);
  }

  /** Searches using each candidate root itself as its only supporting position. */
  public static Optional<Destination> reachableDestination(
      final DragonMouthLocator.Profile profile,
      final DragonLifeStage stage,
      final float scale,
      final double groundY,
      final class_243 palm,
      final class_243 outward,
      final Predicate<class_243> traversable) {
    return reachableTerrainDestination(
        profile, stage, scale, groundY, palm, outward,
        feet -> List.of(feet), traversable);
  }

  /**
   * Tries headings turned up to 60 degrees either way from the straight approach, shifting each
   * along its heading, and returns the first supported candidate that keeps arrival reach.
   */
  public static Optional<Destination> reachableTerrainDestination(
      final DragonMouthLocator.Profile profile,
      final DragonLifeStage stage,
      final float scale,
      final double groundY,
      final class_243 palm,
      final class_243 outward,
      final Function<class_243, List<class_243>> supportedFeet,
      final Predicate<class_243> traversable) {
    final Destination straight = destination(
        profile, stage, scale, groundY, palm, outward);
    // Headings are tried nearest-first, alternating sides in 15-degree steps, so the least-turned
    // heading that works wins; each heading gets a fresh neutral root computed from the rotated
    // forward.
    for (final int rotation : new int[]{0, 15, -15, 30, -30, 45, -45, 60, -60}) {
      final double radians = Math.toRadians(straight.yaw() + rotation);
      final class_243 forward = new class_243(
          -Math.sin(radians), 0.0D, Math.cos(radians));
      final Destination neutral = destination(
          profile, stage, scale, groundY, palm, forward);
      // The unrotated outward is still passed on for the pose solve; only root placement and
      // rollback use the rotated forward.
      final Optional<Destination> supported = reachableAlongHeading(
          profile, stage, scale, neutral, palm, outward, forward,
          supportedFeet, traversable);
      if (supported.isPresent()) {
        return supported;
      }
    }
    return Optional.empty();
  }

  private static Optional<Destination> reachableAlongHeading(
      final DragonMouthLocator.Profile profile,
      final DragonLifeStage stage,
      final float scale,
      final Destination neutral,
      final class_243 palm,
      final class_243 outward,
      final class_243 forward,
      final Function<class_243, List<class_243>> supportedFeet,
      final Predicate<class_243> traversable) {
    final Optional<Destination> neutralSupported = supportedDestination(
        profile, stage, scale, neutral, palm, outward, forward,
        supportedFeet, traversable);
    if (neutralSupported.isPresent()) {
      return neutralSupported;
    }
    // Each shift grows by one eighth of the render width times scale, for up to 12 steps, with
    // forward tried before backward; with renderWidthScale 1 and scale 2, a step is 0.25 and the
    // farthest shift is 3 blocks.
    for (int quarter = 1; quarter <= 12; quarter++) {
      final double distance = quarter * 0.125D *
          stage.renderWidthScale() * scale;
      for (final int direction : new int[]{1, -1}) {
        final Destination candidate = new Destination(
            neutral.position().method_1019(forward.method_1021(direction * distance)),
            neutral.yaw());
        final Optional<Destination> supported = supportedDestination(
            profile, stage, scale, candidate, palm, outward, forward,
            supportedFeet, traversable);
        if (supported.isPresent()) {
          return supported;
        }
      }
    }
    return Optional.empty();
  }

  private static Optional<Destination> supportedDestination(
      final DragonMouthLocator.Profile profile,
      final DragonLifeStage stage,
      final float scale,
      final Destination candidate,
      final class_243 palm,
      final class_243 outward,
      final class_243 forward,
      final Function<class_243, List<class_243>> supportedFeet,
      final Predicate<class_243> traversable) {
    // Support positions are tried in the order supportedFeet returns them, and an empty list
    // rejects the candidate.
    for (final class_243 support : supportedFeet.apply(candidate.position())) {
      final Destination supported = new Destination(support, candidate.yaw());
      if (hasArrivalReach(
              profile, stage, scale, supported, palm, outward, forward,
              traversable)) {
        return Optional.of(supported);
      }
    }
    return Optional.empty();
  }

  private static boolean hasArrivalReach(
      final DragonMouthLocator.Profile profile,
      final DragonLifeStage stage,
      final float scale,
      final Destination candidate,
      final class_243 palm,
      final class_243 outward,
      final class_243 forward,
      final Predicate<class_243> traversable) {
    // The root and the root moved 0.05 back against forward must both pass, so the final approach
    // step is checked as well; any failure rejects the whole candidate.
    for (final double rollbackDistance : new double[]{0.0D, -FORWARD_ARRIVAL_DISTANCE}) {
      final class_243 root = candidate.position()
          .method_1019(forward.method_1021(rollbackDistance));
      if (!traversable.test(root)) {
        return false;
      }
      final var pose = DragonSnoutLocator.solve(
          profile, stage, root, candidate.yaw(), scale, palm, outward);
      if (!NaturalTamingContact.hasApproachMargin(pose)) {
        return false;
      }
    }
    return true;
  }

  public static boolean atRendezvous(
      final class_243 palmToMouth,
      final float targetYaw) {
    // Rejects a missing or non-finite offset, a vertical gap above 0.24 or a total gap above 0.2;
    // comparing the squared length with 0.04 avoids a square root.
    if (palmToMouth == null
        || !Double.isFinite(palmToMouth.field_1352)
        || !Double.isFinite(palmToMouth.field_1351)
        || !Double.isFinite(palmToMouth.field_1350)
        || Math.abs(palmToMouth.field_1351) > ARRIVAL_DISTANCE * 1.2D
        || !Float.isFinite(targetYaw)
        || palmToMouth.method_37268() > ARRIVAL_DISTANCE * ARRIVAL_DISTANCE) {
      return false;
    }
    final double radians = Math.toRadians(targetYaw);
    // The offset is projected onto the yaw's forward (-sin, cos), and only values up to 0.05 pass,
    // so negative projections pass too; at yaw 0, (0, 0, 0.1) fails and (0, 0, -0.1) passes.
    final double forwardRemaining = -palmToMouth.field_1352 * Math.sin(radians)
        + palmToMouth.field_1350 * Math.cos(radians);
    return forwardRemaining <= FORWARD_ARRIVAL_DISTANCE;
  }

  public static boolean alignedForTravel(
      final float bodyYaw,
      final float targetYaw) {
    // Travel requires the wrapped yaw difference to be within 2 degrees, and any non-finite yaw
    // fails.
    return Float.isFinite(bodyYaw)
        && Float.isFinite(targetYaw)
        && Math.abs(NightFuryMountedLook.wrap(targetYaw - bodyYaw))
            <= 2.0F;
  }

  public static boolean aligned(
      final float bodyYaw,
      final float targetYaw) {
    // The 12-degree tolerance is looser than the travel check, so a body can pass aligned() while
    // still failing alignedForTravel().
    return Float.isFinite(bodyYaw)
        && Float.isFinite(targetYaw)
        && Math.abs(NightFuryMountedLook.wrap(targetYaw - bodyYaw))
            <= 12.0F;
  }
}
