/*
 * Validated sense settings for a dragon kind, with named presets. Derived ranges such as smell and
 * near sight are chosen by record equality with a preset, so any profile holding the same six
 * values as RED_DEATH gets its larger ranges.
 */
package com.vallerel.common.entity.dragon.perception;

/** Canonical dragon inspection capabilities. */
public record DragonSenseProfile(double sightRange, double hearingScale, double horizontalFovDegrees,
    double verticalFovDegrees, int scanIntervalTicks, int locationMemoryTicks) {
  public static final DragonSenseProfile NIGHT_FURY =
      new DragonSenseProfile(96, 1.5, 220, 140, 6, 600);
  public static final DragonSenseProfile NADDER =
      new DragonSenseProfile(72, 1.0, 240, 130, 8, 400);
  public static final DragonSenseProfile GRONCKLE =
      new DragonSenseProfile(56, 1.0, 200, 120, 10, 320);
  public static final DragonSenseProfile RED_DEATH =
      new DragonSenseProfile(384, 2.0, 240, 150, 16, 480);

  /**
   * Rejects non-positive ranges, fields of view above 360 degrees horizontally or 180 vertically,
   * and intervals or memory spans under one tick.
   */
  public DragonSenseProfile {
    if (sightRange <= 0 || hearingScale <= 0 || horizontalFovDegrees <= 0
        || horizontalFovDegrees > 360 || verticalFovDegrees <= 0 || verticalFovDegrees > 180
        || scanIntervalTicks < 1 || locationMemoryTicks < 1) {
      throw new IllegalArgumentException("Invalid dragon sense profile");
    }
  }

  public double smellRange() { return equals(RED_DEATH) ? 24 : equals(GRONCKLE) ? 12 : 16; }
  public double nearSightRange() { return equals(RED_DEATH) ? 12 : 8; }
  public double passiveNoticeRange() { return equals(RED_DEATH) ? 48 : equals(GRONCKLE) ? 16 : 32; }
  public int smellIntervalTicks() { return 40; }
  /**
   * Example: NIGHT_FURY's scale of 1.5 gives 96 blocks.
   */
  public double maximumHearingRange() { return 64 * hearingScale; }
}
