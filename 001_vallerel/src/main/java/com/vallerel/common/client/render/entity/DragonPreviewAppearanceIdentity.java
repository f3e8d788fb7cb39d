/*
 * Lets preview dragons carry an appearance identity hash that overrides their own: apply records
 * it in a weakly keyed map, and resolve returns that value or falls back to the dragon's profile
 * hash.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonProfileHost;

import java.util.Map;
import java.util.WeakHashMap;

public final class DragonPreviewAppearanceIdentity {
    private static final Map<DragonProfileHost, Integer> PREVIEW_IDENTITIES = new WeakHashMap<>();

    private DragonPreviewAppearanceIdentity() {
    }

    public static void apply(DragonProfileHost previewDragon, int appearanceIdentityHash) {
        // Both methods lock the same map, because WeakHashMap is not thread-safe.
        synchronized (PREVIEW_IDENTITIES) {
            PREVIEW_IDENTITIES.put(previewDragon, appearanceIdentityHash);
        }
    }

    public static int resolve(DragonProfileHost dragon) {
        synchronized (PREVIEW_IDENTITIES) {
            Integer preview = PREVIEW_IDENTITIES.get(dragon);
            return preview != null ? preview : dragon.profileAppearanceIdentityHash();
        }
    }
}
