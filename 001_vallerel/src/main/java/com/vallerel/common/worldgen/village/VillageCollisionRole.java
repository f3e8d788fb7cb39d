package com.vallerel.common.worldgen.village;

/**
 * The two collision roles a village piece can take; only these two values exist.
 */
public enum VillageCollisionRole {
    SOLID,
    GROUND_OVERLAY
}
