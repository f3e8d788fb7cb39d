package com.vallerel.common.entity.dragon;

/** Per-species rise of the mounted camera, scaled by the given scale. */
public final class MountedSpeciesCameraClearance {
  private MountedSpeciesCameraClearance() {}

  public static double rise(
      final DragonRigAssets.Species species,
      final boolean airborne,
      final double eyeScale) {
    // Only the Deadly Nadder rises; every other species gets 0.
    if (species != DragonRigAssets.Species.DEADLY_NADDER) {
      return 0.0D;
    }
    // A non-finite scale counts as 1 and the rest are held to 0.1..4, so airborne rise ranges from
    // 0.11 to 4.4.
    final double scale = Double.isFinite(eyeScale)
        ? Math.clamp(eyeScale, 0.1D, 4.0D)
        : 1.0D;
    return (airborne ? 1.1D : 0.2D) * scale;
  }
}
