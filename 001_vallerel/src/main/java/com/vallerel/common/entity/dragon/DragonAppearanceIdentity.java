/*
 * Maps a hatch seed to an int appearance identity. Integer.MIN_VALUE is reserved as the synced
 * marker that makes the identity come from the dragon UUID's hash instead.
 */
package com.vallerel.common.entity.dragon;

import java.util.UUID;

/**
 * Appearance identity derived from a hatch seed, falling back to the dragon's UUID for legacy data.
 */
public final class DragonAppearanceIdentity {
    public static final int LEGACY_UUID_FALLBACK = Integer.MIN_VALUE;
    /**
     * A seed that hashes to the marker is remapped to MIN_VALUE + 45, so a seeded dragon never
     * takes the UUID path.
     */
    private static final int SEEDED_SENTINEL_REMAP = LEGACY_UUID_FALLBACK + 45;

    private DragonAppearanceIdentity() {
    }

    public static int fromHatchSeed(long appearanceSeed) {
        int identity = Long.hashCode(appearanceSeed);
        return identity == LEGACY_UUID_FALLBACK ? SEEDED_SENTINEL_REMAP : identity;
    }

    public static int resolveSynced(int syncedIdentity, UUID dragonId) {
        if (dragonId == null) {
            throw new IllegalArgumentException("Dragon identity requires a UUID");
        }
        return syncedIdentity == LEGACY_UUID_FALLBACK ? dragonId.hashCode() : syncedIdentity;
    }
}
