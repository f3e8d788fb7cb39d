/*
 * Splits a requested motion into two slides, each keeping the vertical part and one horizontal
 * axis, and returns the first one the caller's check accepts.
 */
package com.vallerel.common.entity.dragon.navigation;

import java.util.function.Predicate;

import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

/** Selects an axis-aligned slide from a requested motion that passes the clearance check. */
final class DragonTangentialMotion {
  private DragonTangentialMotion() {
  }

  @Nullable
  static class_243 select(class_243 pRequested, Predicate<class_243> pFullMotionClear) {
    class_243 alongX = new class_243(pRequested.field_1352, pRequested.field_1351, 0.0D);
    class_243 alongZ = new class_243(0.0D, pRequested.field_1351, pRequested.field_1350);
    // The larger horizontal axis goes first, X on ties: (0.3, -0.1, 0.5) tries (0, -0.1, 0.5)
    // before (0.3, -0.1, 0). Slides with almost no horizontal part are skipped.
    class_243 first = Math.abs(pRequested.field_1352) >= Math.abs(pRequested.field_1350)
        ? alongX : alongZ;
    class_243 second = first == alongX ? alongZ : alongX;
    if (first.method_37268() > 1.0E-10D && pFullMotionClear.test(first)) return first;
    if (second.method_37268() > 1.0E-10D && pFullMotionClear.test(second)) return second;
    return null;
  }
}
