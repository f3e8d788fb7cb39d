/*
 * Grows a foundation under a contact block by copying the contact's material down its column until
 * a supporting block is found. It refuses when the contact is not an accepted material, when no
 * support lies within the allowed depth, or when something in the column must not be overwritten.
 * The fill method scans the whole column before writing anything, so a refused call leaves the
 * world unchanged. The private predicate decides which contact states count as foundation
 * material.
 */
package com.vallerel.common.worldgen.village;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_5281;
import net.minecraft.class_7923;

/** Extends a contact block's material downward until it meets solid support. */
final class VillageContactFoundations {
    private VillageContactFoundations() {}

    /**
     * Fill the column below a foundation contact with its material, stopping at the
     * first solid top face within the given depth. Only air, or fluid when not dry,
     * is replaced; block entities or other blocks in the way abort the fill.
     */
    static boolean fill(
        class_5281 pLevel,
        class_2338 pContact,
        boolean pDry,
        int pMaximumDepth
    ) {
        class_2680 contact = pLevel.method_8320(pContact);
        if (!isFoundationMaterial(contact)) {
            return false;
        }
        // One accepted contact block is not copied as itself; the fill uses another block's
        // default state instead. Every other accepted contact is copied with its full state.
        class_2680 material = contact.method_27852(class_2246.field_20422)
            ? class_2246.field_10445.method_9564()
            : contact;
        // Stays -1 unless support is found. With pMaximumDepth 3 the loop tests depths 1 to 4, so
        // at most three blocks are filled above a support found at depth 4.
        int supportDepth = -1;
        for (int depth = 1; depth <= pMaximumDepth + 1; depth++) {
            class_2338 position = pContact.method_10087(depth);
            if (position.method_10264() <= pLevel.method_31607()
                || pLevel.method_8321(position) != null) {
                return false;
            }
            class_2680 state = pLevel.method_8320(position);
            if (state.method_26227().method_15769()
                && state.method_26206(pLevel, position, class_2350.field_11036)) {
                supportDepth = depth;
                break;
            }
            // A non-air block that gives no support only passes when the fill is not dry and the
            // block carries fluid. In dry mode any non-air obstacle ends the attempt.
            if (!state.method_26215() && (pDry || state.method_26227().method_15769())) {
                return false;
            }
        }
        if (supportDepth < 0) {
            return false;
        }
        // Writes strictly above the support depth, so the support block itself is kept. A support
        // at depth 1 writes nothing and still returns true.
        for (int depth = 1; depth < supportDepth; depth++) {
            pLevel.method_8652(
                pContact.method_10087(depth),
                material,
                2
            );
        }
        return true;
    }

    private static boolean isFoundationMaterial(class_2680 pState) {
        // Air and any state carrying fluid are rejected first, so waterlogged contacts are never
        // extended.
        if (pState.method_26215() || !pState.method_26227().method_15769()) {
            return false;
        }
        // Only the path part of the registry id is kept. The substring tests below therefore match
        // blocks from any namespace whose path contains one of the words.
        String name = class_7923.field_41175
            .method_10221(pState.method_26204())
            .method_12832();
        return pState.method_27852(class_2246.field_20422)
            || pState.method_27852(class_2246.field_10056)
            || pState.method_27852(class_2246.field_10065)
            || pState.method_27852(class_2246.field_10416)
            || pState.method_26164(class_3481.field_15475)
            || pState.method_26164(class_3481.field_15471)
            || pState.method_26164(class_3481.field_25806)
            || name.contains("cobblestone")
            || name.contains("deepslate")
            || name.contains("tuff")
            || name.contains("mud_brick");
    }
}
