package com.vallerel.common.entity.dragon;

import java.util.function.Predicate;

import net.minecraft.class_238;
import net.minecraft.class_243;

/** Selects the nearest clear exit offset for a blocked launch. */
public final class MountedLaunchEscape {
  /** Vertical rise of the escape hop. */
  public static final double HOP_RISE = 0.35D;
  /** Per-tick horizontal drive. */
  public static final double STEP = 0.28D;
  /** Upper bound on the escape, in ticks. */
  public static final int TIMEOUT_TICKS = 60;

  /** Farthest exit distance searched, in blocks. */
  private static final double MAX_DISTANCE = 12.0D;
  /** Bearings tried at each distance, in degrees relative to the yaw. */
  private static final int[] BEARINGS = {0, 30, -30, 60, -60, 90, -90, 135, -135, 180};

  private MountedLaunchEscape() {}

  /**
   * Returns the first offset whose hop rise, horizontal path and landing column all test clear,
   * or null when none is found.
   */
  public static class_243 exitOffset(
      final class_238 body, final double yaw, final Predicate<class_238> clear) {
    if (!Double.isFinite(yaw) || body == null || clear == null) {
      return null;
    }
    // The slight inflation makes touching faces count as contact for the clear test.
    final class_238 now = body.method_1011(1.0E-6D);
    // The hop rise must be free, or no exit is attempted.
    if (!clear.test(now.method_1012(0.0D, HOP_RISE, 0.0D))) {
      return null;
    }
    final class_238 rising = now.method_989(0.0D, HOP_RISE, 0.0D);
    // Nearer distances win over bearing order: every bearing is tried at 1 block before any at 2,
    // up to 12.
    for (int distance = 1; distance <= MAX_DISTANCE; distance++) {
      for (final int bearing : BEARINGS) {
        final double radians = Math.toRadians(yaw + bearing);
        final class_243 delta =
            new class_243(-Math.sin(radians) * distance, HOP_RISE, Math.cos(radians) * distance);
        // Swept from the risen box to the horizontal target at hop height.
        if (!clear.test(rising.method_1012(delta.field_1352, 0.0D, delta.field_1350))) {
          continue;
        }
        final class_238 settled = now.method_997(delta);
        // The landing column needs 3 blocks of headroom above the moved box.
        if (clear.test(settled.method_1012(0.0D, 3.0D, 0.0D))) {
          return delta;
        }
      }
    }
    return null;
  }
}
