/*
 * Keeps which of four texture variants a Gronckle uses, as the int appearance identity taken
 * modulo TEXTURE_COUNT. readVariant and saveVariant move that slot through a tag under SAVE_KEY.
 * appearanceIdentity rebuilds a full identity from an original identity and a saved variant, and
 * name maps any identity to a display name.
 */
package com.vallerel.common.entity.dragon;

import java.util.List;

import net.minecraft.class_2487;

public final class GronckleAppearanceRules {
    public static final int TEXTURE_COUNT = 4;
    public static final int UNASSIGNED = -1;

    private static final String SAVE_KEY = "GronckleAppearanceVariant";
    private static final List<String> NAMES = List.of("Olive-brown", "Green", "Orange", "Purple");

    private GronckleAppearanceRules() {
    }

    public static int readVariant(final class_2487 tag, final int originalIdentity) {
        // 3 is the int tag type
        final int saved = tag.method_10573(SAVE_KEY, 3) ? tag.method_10550(SAVE_KEY) : UNASSIGNED;
        // With no valid saved variant, the fallback uses floorMod by 2, so only variants 0 and 1
        // can come from the identity; identity -3 gives 1.
        return validVariant(saved) ? saved : Math.floorMod(originalIdentity, 2);
    }

    public static void saveVariant(final class_2487 tag, final int appearanceIdentity) {
        // floorMod keeps the stored value in 0..3 even for negative identities; -1 is saved as 3.
        tag.method_10569(SAVE_KEY, Math.floorMod(appearanceIdentity, TEXTURE_COUNT));
    }

    /**
     * Replaces the texture slot of the identity with the saved variant and
     * keeps the remaining part, staying within the int range.
     */
    public static int appearanceIdentity(final int originalIdentity, final int savedVariant) {
        if (!validVariant(savedVariant)) {
            return originalIdentity;
        }
        // Swaps only the texture slot and keeps the rest of the identity. The sum is done in long,
        // so it cannot wrap. For example, identity 10 (slot 2) with variant 1 gives 10 + 1 − 2 =
        // 9.
        long identity = (long) originalIdentity + savedVariant - Math.floorMod(originalIdentity, TEXTURE_COUNT);
        if (identity > Integer.MAX_VALUE) {
            identity -= TEXTURE_COUNT;
        }
        if (identity < Integer.MIN_VALUE) {
            identity += TEXTURE_COUNT;
        }
        // Integer.MIN_VALUE is a multiple of 4, so moving it up by TEXTURE_COUNT keeps the same
        // slot.
        if (identity == Integer.MIN_VALUE) {
            identity += TEXTURE_COUNT;
        }
        return (int) identity;
    }

    public static String name(final int appearanceIdentity) {
        // floorMod maps negative identities into the list's 0..3 range.
        return NAMES.get(Math.floorMod(appearanceIdentity, TEXTURE_COUNT));
    }

    private static boolean validVariant(final int variant) {
        return variant >= 0 && variant < TEXTURE_COUNT;
    }
}
