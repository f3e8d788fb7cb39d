/*
 * Decides how far a grounded dragon's body may be raised to stand on a low obstacle, and whether a
 * purely upward step is clear. The DragonEntity overloads check DragonGroundCollision.applies, the
 * region's loaded state and the world queries. They then gather obstacle boxes from the collision
 * shapes and lower-body parts from occupied, and pass both to the package-private overloads, which
 * work only on boxes. rise calls clearStep for the sweep check before it tests headroom.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.navigation.DragonBodyPassage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;

/** Computes small upward stance lifts over low obstacles for grounded dragons. */
public final class DragonStanceLift {
  /**
   * A small margin used to widen boxes through method_1011; it is also added to the rise, so the
   * result ends EPSILON above the obstacle's field_1325.
   */
  private static final double EPSILON = 1.0E-6;

  private DragonStanceLift() {}

  public static double rise(final DragonEntity dragon) {
    if (!DragonGroundCollision.applies(dragon)) {
      return 0.0;
    }

    final var body = dragon.method_5829().method_1011(EPSILON);
    // The query region reaches method_49476() plus 3.0 in y, which covers the largest accepted
    // step and the 3.0 headroom passed below.
    final var region = body.method_1012(0.0, dragon.method_49476() + 3.0, 0.0);
    // An unloaded region, a true method_22345 or a non-empty method_20743 result means no lift.
    if (!DragonBodyPassage.loaded(dragon, region)
        || dragon.method_37908().method_22345(region)
        || !dragon.method_37908().method_20743(dragon, region).isEmpty()) {
      return 0.0;
    }

    final List<class_238> obstacles = new ArrayList<>();
    for (final class_265 shape : dragon.method_37908().method_20812(dragon, region)) {
      obstacles.addAll(shape.method_1090());
    }
    return rise(
        body,
        occupied(dragon),
        obstacles,
        dragon.method_49476(),
        3.0);
  }

  static double rise(
      final class_238 body,
      final List<class_238> occupied,
      final List<class_238> obstacles,
      final double maximumStep,
      final double headroom) {
    var rise = 0.0;
    // Obstacles that method_994 does not report against body are ignored.
    for (final var obstacle : obstacles) {
      if (!body.method_994(obstacle)) {
        continue;
      }
      // If a lower-body part, widened by EPSILON, touches any obstacle the body overlaps, the
      // whole lift is refused rather than just that obstacle being skipped.
      for (final var part : occupied) {
        if (part.method_1011(EPSILON).method_994(obstacle)) {
          return 0.0;
        }
      }
      // The tallest obstacle wins; for example, a body field_1322 of 64.0 with obstacles at 64.3
      // and 64.5 gives 0.500001.
      rise = Math.max(rise, obstacle.field_1325 - body.field_1322 + EPSILON);
    }
    // With maximumStep 0.6, a rise of 0.500001 passes while an obstacle at 65.0 (rise 1.000001)
    // gives 0; with no overlapping obstacle the rise stays 0.
    if (rise <= EPSILON || rise > maximumStep + EPSILON) {
      return 0.0;
    }

    // The lifted body must sweep clear and keep headroom above the raised position.
    final var movement = new class_243(0.0, rise, 0.0);
    if (!clearStep(body, occupied, obstacles, movement)) {
      return 0.0;
    }
    // Any obstacle in the column from the raised body up by headroom cancels the lift.
    final var column = body.method_997(movement).method_1012(0.0, headroom, 0.0);
    return obstacles.stream().anyMatch(column::method_994) ? 0.0 : rise;
  }

  public static boolean clearStep(final DragonEntity dragon, final class_243 step) {
    if (!DragonGroundCollision.applies(dragon)) {
      return false;
    }
    final var body = dragon.method_5829().method_1011(EPSILON);
    // The region covers the body plus its sweep along step.
    final var region = body.method_18804(step);
    if (!DragonBodyPassage.loaded(dragon, region)
        || dragon.method_37908().method_22345(region)
        || !dragon.method_37908().method_20743(dragon, region).isEmpty()) {
      return false;
    }
    final List<class_238> obstacles = new ArrayList<>();
    for (final class_265 shape : dragon.method_37908().method_20812(dragon, region)) {
      obstacles.addAll(shape.method_1090());
    }
    return clearStep(body, occupied(dragon), obstacles, step);
  }

  static boolean clearStep(
      final class_238 body,
      final List<class_238> occupied,
      final List<class_238> obstacles,
      final class_243 step) {
    // Only finite, purely upward steps are accepted.
    if (!Double.isFinite(step.method_1027())
        || step.field_1352 != 0.0
        || step.field_1350 != 0.0
        || step.field_1351 < 0.0) {
      return false;
    }
    // Each obstacle the swept box reaches must already overlap the unswept body and sit no higher
    // than its field_1325; an obstacle that is new or taller blocks the step.
    final var swept = body.method_18804(step);
    for (final var obstacle : obstacles) {
      if (!swept.method_994(obstacle)) {
        continue;
      }
      if (!body.method_994(obstacle) || obstacle.field_1325 > body.field_1325) {
        return false;
      }
      // Lower-body parts swept along step must not reach the obstacle at all.
      for (final var part : occupied) {
        if (part.method_1011(EPSILON).method_18804(step).method_994(obstacle)) {
          return false;
        }
      }
    }
    // An empty obstacle list passes any finite upward step.
    return true;
  }

  /**
   * Lower-body parts come from DragonGroundCollision.lowerBody, using field_6283 and method_55693
   * times the life stage's width and height render scales.
   */
  private static List<class_238> occupied(final DragonEntity dragon) {
    return DragonGroundCollision.lowerBody(
        dragon.method_5829(),
        dragon.field_6283,
        dragon.method_55693() * dragon.getDragonLifeStage().renderWidthScale(),
        dragon.method_55693() * dragon.getDragonLifeStage().renderHeightScale());
  }
}
