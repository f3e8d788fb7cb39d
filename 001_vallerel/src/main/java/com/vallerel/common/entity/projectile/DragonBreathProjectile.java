package com.vallerel.common.entity.projectile;

/**
 * A projectile produced by a dragon's breath charge.
 */
public interface DragonBreathProjectile {
    /**
     * Game time at which the breath charge was launched.
     */
    long breathLaunchGameTime();

    /**
     * Whether this is the mounted projectile chosen for the canonical pass; false by default.
     */
    default boolean canonicalMountedBirth() { return false; }
}
