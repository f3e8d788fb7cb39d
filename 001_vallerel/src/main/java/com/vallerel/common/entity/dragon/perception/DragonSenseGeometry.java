/*
 * Pure vector tests used by sensing: a field-of-view check, a check for keeping the same ground
 * direction, coarsening of positions into 4-block cells, and a finiteness guard.
 */
package com.vallerel.common.entity.dragon.perception;

import net.minecraft.class_243;

/** Pure limits that separate inspection from reaction. */
public final class DragonSenseGeometry {
  private DragonSenseGeometry() {}

  /**
   * Anything within nearSightRange passes whatever its direction. Farther targets need both angle
   * offsets within half of each field of view, so a horizontal field of 220 allows 110 degrees
   * either side.
   */
  public static boolean inView(class_243 look, class_243 toTarget, DragonSenseProfile profile) {
    if (!finite(look) || !finite(toTarget) || toTarget.method_1027() > profile.sightRange()
        * profile.sightRange()) return false;
    if (toTarget.method_1027() < 1.0E-8) return true;
    if (toTarget.method_1027() <= profile.nearSightRange() * profile.nearSightRange()) return true;
    double horizontal = Math.atan2(toTarget.field_1350, toTarget.field_1352)
        - Math.atan2(look.field_1350, look.field_1352);
    // Wraps the difference into -pi..pi so that directions on either side of the atan2 seam
    // compare correctly.
    horizontal = Math.atan2(Math.sin(horizontal), Math.cos(horizontal));
    double vertical = Math.atan2(toTarget.field_1351, toTarget.method_37267())
        - Math.atan2(look.field_1351, look.method_37267());
    return Math.abs(horizontal) <= Math.toRadians(profile.horizontalFovDegrees() * .5)
        && Math.abs(vertical) <= Math.toRadians(profile.verticalFovDegrees() * .5);
  }

  /**
   * Ignores height. True when both flattened vectors are non-zero and the angle between them is at
   * most 60 degrees, that is when the cosine is at least 0.5.
   */
  public static boolean continuesGroundHeading(class_243 heading, class_243 toArea) {
    if (!finite(heading) || !finite(toArea)) return false;
    class_243 headingFlat = heading.method_18805(1, 0, 1);
    class_243 areaFlat = toArea.method_18805(1, 0, 1);
    return headingFlat.method_1027() > 1.0E-6 && areaFlat.method_1027() > 1.0E-6
        && headingFlat.method_1029().method_1026(areaFlat.method_1029()) >= .5;
  }

  /** Coarsen auditory precision into a shared 4x4x4 X/Y/Z area symmetrically. */
  public static class_243 heardArea(class_243 position) {
    // Floor rounds toward negative infinity, so 5.3 maps to 6 and -0.5 maps to -2. Each value
    // lands on the centre of its cell, and no cell around zero is wider than the rest.
    return new class_243(Math.floor(position.field_1352 / 4.) * 4. + 2.,
        Math.floor(position.field_1351 / 4.) * 4. + 2.,
        Math.floor(position.field_1350 / 4.) * 4. + 2.);
  }

  public static boolean finite(class_243 vector) {
    return vector != null && Double.isFinite(vector.field_1352) && Double.isFinite(vector.field_1351)
        && Double.isFinite(vector.field_1350);
  }
}
