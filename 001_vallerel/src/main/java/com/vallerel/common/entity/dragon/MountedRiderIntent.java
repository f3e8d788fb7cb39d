/*
 * Carries five rider-intent booleans and converts them to and from an int whose bits 1, 2, 4, 8
 * and 16 follow the record components in order; the four-argument constructor fixes returningGaze
 * to false, so NONE packs to 0.
 */
package com.vallerel.common.entity.dragon;

/** Rider intent, packable into a five-bit flag field. */
public record MountedRiderIntent(boolean firstPerson, boolean reducedMotion,
    boolean aiming, boolean deliberateGaze, boolean returningGaze) {
  public MountedRiderIntent(
      final boolean firstPerson,
      final boolean reducedMotion,
      final boolean aiming,
      final boolean deliberateGaze) {
    this(firstPerson, reducedMotion, aiming, deliberateGaze, false);
  }

  public static final MountedRiderIntent NONE = new MountedRiderIntent(false, false, false, false);

  public int flags() {
    return (firstPerson ? 1 : 0)
        | (reducedMotion ? 2 : 0)
        | (aiming ? 4 : 0)
        | (deliberateGaze ? 8 : 0)
        | (returningGaze ? 16 : 0);
  }

  public static MountedRiderIntent fromFlags(final int flags) {
    // Any bit above 16 is rejected, so flags() and fromFlags() round-trip exactly; for example 9
    // yields firstPerson and deliberateGaze.
    if ((flags & ~0x1f) != 0) {
      throw new IllegalArgumentException("Unknown mounted rider intent flags");
    }
    return new MountedRiderIntent(
        (flags & 1) != 0,
        (flags & 2) != 0,
        (flags & 4) != 0,
        (flags & 8) != 0,
        (flags & 16) != 0);
  }
}
