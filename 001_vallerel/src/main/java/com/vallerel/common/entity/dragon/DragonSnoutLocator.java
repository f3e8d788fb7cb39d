/*
 * Projects a dragon's authored snout contact point and outward direction into world space, and
 * also a species' lowest eating-mouth position. Rigs and eating mouths are cached per profile in
 * concurrent maps, so a model's resources are read the first time its profile is used and then
 * reused. frame does the shared work: it poses the contact and normal locators with four joint
 * angles, rotates them by heading, scales them by life stage times entity scale, and offsets them
 * by the root. neutralPosition calls frame with all-zero angles. solve hands frame to
 * NaturalTamingContactPose as the function it evaluates for candidate angles.
 */
package com.vallerel.common.entity.dragon;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1308;
import net.minecraft.class_243;

/** Authored dragon-specific snout contact point, with rigs loaded once per profile. */
public final class DragonSnoutLocator {
  public static final String CONTACT_BONE = "locator_contact_snout";
  public static final String NORMAL_BONE = "locator_contact_snout_normal";
  /**
   * Holds the contact and normal rigs for each profile, filled lazily by frame; computeIfAbsent
   * makes concurrent callers share one entry per profile.
   */
  private static final Map<DragonMouthLocator.Profile, Rig> RIGS =
      new ConcurrentHashMap<>();
  /**
   * Holds the lowest eating mouth in model space for each profile, filled by loweredEatingMouth;
   * if loading throws, no entry is stored and the next call tries again.
   */
  private static final Map<DragonMouthLocator.Profile, FlightVector>
      EATING_MOUTHS = new ConcurrentHashMap<>();

  private DragonSnoutLocator() {}

  /**
   * A source that is not a DragonEntity falls back to the GRONCKLE profile.
   */
  public static DragonMouthLocator.Profile profile(final class_1308 source) {
    return source instanceof DragonEntity dragon
        ? dragon.mouthLocatorProfile()
        : DragonMouthLocator.Profile.GRONCKLE;
  }

  /** Returns the authored snout contact origin in the neutral pose. */
  public static class_243 neutralPosition(final class_1308 source) {
    // The source must implement DragonLifeStageHost, or the cast throws ClassCastException.
    return neutralPosition(profile(source), ((DragonLifeStageHost) source).getDragonLifeStage(), source.method_19538(), source.field_6283, source.method_55693());
  }

  /** Projects the neutral snout contact point for an explicit profile, stage and root. */
  public static class_243 neutralPosition(
      final DragonMouthLocator.Profile profile,
      final DragonLifeStage stage,
      final class_243 root,
      final float yaw,
      final float scale) {
    // A fresh zeroed angle array puts every joint at 0, which gives the neutral pose.
    final var point = frame(profile, stage, root, yaw, scale, new double[4]).point();
    return new class_243(point.x(), point.y(), point.z());
  }

  /** Projects each dragon species's authored lowest eating mouth position. */
  public static class_243 eatingPosition(
      final DragonMouthLocator.Profile profile,
      final DragonLifeStage stage,
      final class_243 root,
      final float yaw,
      final float scale) {
    final var mouth =
        EATING_MOUTHS.computeIfAbsent(profile, DragonSnoutLocator::loweredEatingMouth);
    // The cached mouth is rotated by heading and scaled by renderWidthScale times scale before it
    // is added to root; for example, 0.5 and 2.0 leave it at its cached size.
    final var offset =
        FlightQuaternion.fromHeadingDegrees(yaw)
            .rotate(mouth)
            .scale(stage.renderWidthScale() * scale);
    return root.method_1031(offset.x(), offset.y(), offset.z());
  }

  /** Samples the authored eat clip once per species for its lowest mouth position. */
  private static FlightVector loweredEatingMouth(
      final DragonMouthLocator.Profile profile) {
    final var model =
        switch (profile) {
          case NIGHT_FURY -> "nightfury";
          case DEADLY_NADDER -> "deadly_nadder";
          case GRONCKLE -> "gronckle";
        };
    try (
        final var geometry =
            new InputStreamReader(
                DragonSnoutLocator.class.getResourceAsStream("/assets/bda/model/" + model + ".geo.json"),
                StandardCharsets.UTF_8);
        final var animation =
            new InputStreamReader(
                DragonSnoutLocator.class.getResourceAsStream(
                    "/assets/bda/animation/" + model + ".animation.json"),
                StandardCharsets.UTF_8)) {
      final var rig =
          MountedAuthoredRig.read(geometry, animation, "animation.bda." + model + ".", Set.of("eat"));
      FlightVector lowest = null;
      // Takes 81 evenly spaced samples, from tick 0 through the full clip length inclusive; the
      // sample with the smallest y wins, and on a tie the earlier sample is kept.
      for (var sample = 0; sample <= 80; sample++) {
        final var authored =
            rig.locator(
                rig.sample("eat", rig.clip("eat").lengthTicks() * sample / 80.0),
                "locator_mouth");
        if (lowest == null || authored.y() < lowest.y()) {
          lowest = authored;
        }
      }
      // Negating x and z turns the point a half turn about the vertical axis, as posed does; y is
      // lifted by 0.01, the same lift frame gives the contact point.
      return new FlightVector(-lowest.x(), lowest.y() + 0.01, -lowest.z());
    } catch (final IOException failure) {
      // A read failure escapes as an unchecked exception through computeIfAbsent in
      // eatingPosition.
      throw new IllegalStateException("Cannot read authored eating mouth for " + model, failure);
    }
  }

  /** Solves the snout contact pose against the given palm position and outward direction. */
  public static NaturalTamingContactPose.Result solve(
      final DragonMouthLocator.Profile profile,
      final DragonLifeStage stage,
      final class_243 root,
      final float yaw,
      final float scale,
      final class_243 palm,
      final class_243 outward) {
    // The solver supplies candidate angle arrays, and frame reprojects each one with the fixed
    // profile, stage, root, yaw and scale.
    return NaturalTamingContactPose.solve(vector(palm), vector(outward), angles -> frame(profile, stage, root, yaw, scale, angles));
  }

  static NaturalTamingContactPose.Frame frame(
      final DragonMouthLocator.Profile profile,
      final DragonLifeStage stage,
      final class_243 root,
      final float yaw,
      final float scale,
      final double[] angles) {
    final var rig =
        RIGS.computeIfAbsent(
            profile,
            key -> {
              final var model =
                  switch (key) {
                    case NIGHT_FURY -> "nightfury";
                    case DEADLY_NADDER -> "deadly_nadder";
                    case GRONCKLE -> "gronckle";
                  };
              return new Rig(
                  DragonMouthLocator.load(model, CONTACT_BONE),
                  DragonMouthLocator.load(model, NORMAL_BONE));
            });
    // Both locators are posed with the same angles, so the normal locator stays in the contact
    // point's frame.
    final var point = posed(rig.point, angles);
    final var normalPoint = posed(rig.normal, angles);
    final var heading = FlightQuaternion.fromHeadingDegrees(yaw);
    // The 0.01 lift is added before scaling, so it grows with the dragon's size.
    final var worldPoint =
        heading
            .rotate(point.add(new FlightVector(0.0, 0.01, 0.0)))
            .scale(stage.renderWidthScale() * scale)
            .add(vector(root));
    // Only the direction matters here, so the difference is rotated but not scaled or offset
    // before normalizedOrZero.
    final var outwardVector = heading.rotate(normalPoint.subtract(point)).normalizedOrZero();
    return new NaturalTamingContactPose.Frame(worldPoint, outwardVector);
  }

  private static FlightVector posed(final DragonMouthLocator.Rig rig, final double[] angles) {
    // Angles arrive in radians and are passed in reverse index order, angles[3] first, each
    // converted to degrees for the rig.
    final var baked =
        rig.posed(
            (float) Math.toDegrees(angles[3]),
            (float) Math.toDegrees(angles[2]),
            (float) Math.toDegrees(angles[1]),
            (float) Math.toDegrees(angles[0]));
    // Negating x and z turns the baked point a half turn about the vertical axis, and the 1/16
    // factor rescales model units.
    return new FlightVector(-baked.x(), baked.y(), -baked.z()).scale(1.0 / 16.0);
  }

  private static FlightVector vector(final class_243 value) {
    return new FlightVector(value.field_1352, value.field_1351, value.field_1350);
  }

  /**
   * Pairs the rig for CONTACT_BONE with the rig for NORMAL_BONE of the same model.
   */
  private record Rig(
      DragonMouthLocator.Rig point,
      DragonMouthLocator.Rig normal) {}
}
