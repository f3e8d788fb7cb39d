/*
 * Decides whether a block at a position may be cut away as native terrain during village
 * generation. isNativeStratum and isNativeSurfaceDecoration classify the state. canCut requires
 * one of them to match and the level to be a region. It then gathers every structure start held by
 * the position's chunk, plus those reached through the chunk's references, and refuses the cut
 * when an active start has a piece whose box contains the position, unless that start is a
 * HooliganVillageStructure and the piece authors no block of this kind there. Any unavailable
 * chunk or missing start also refuses the cut.
 */
package com.vallerel.common.worldgen.village;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3195;
import net.minecraft.class_3233;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_3481;
import net.minecraft.class_5281;

final class VillageNaturalTerrain {
    private VillageNaturalTerrain() {}

    /**
     * True when the state is one of two fixed blocks or passes any of eight group checks; a state
     * passing neither this nor isNativeSurfaceDecoration is never cut.
     */
    static boolean isNativeStratum(class_2680 pState) {
        return pState.method_27852(class_2246.field_9979)
                || pState.method_27852(class_2246.field_10344)
                || pState.method_26164(class_3481.field_29193)
                || pState.method_26164(class_3481.field_28988)
                || pState.method_26164(class_3481.field_29195)
                || pState.method_26164(class_3481.field_23062)
                || pState.method_26164(class_3481.field_28990)
                || pState.method_26164(class_3481.field_28991)
                || pState.method_26164(class_3481.field_28989)
                || pState.method_26164(class_3481.field_29194);
    }

    /**
     * Second cuttable class: exactly two fixed blocks, compared by identity rather than by a group
     * check.
     */
    static boolean isNativeSurfaceDecoration(class_2680 pState) {
        return pState.method_27852(class_2246.field_46282)
                || pState.method_27852(class_2246.field_46283);
    }

    /**
     * Native terrain may be cut unless a foreign structure piece covers the position
     * or a village piece places its own block of that kind there.
     */
    static boolean canCut(class_5281 pLevel, class_2338 pPosition, class_2680 pState) {
        // Non-native states, and any level that is not a region, return false before any chunk
        // lookup, since the lookups below need the region.
        if ((!isNativeStratum(pState) && !isNativeSurfaceDecoration(pState))
                || !(pLevel instanceof class_3233 region)) {
            return false;
        }
        class_1923 positionChunk = new class_1923(pPosition);
        // A position whose own chunk is not available in the region is kept.
        if (!region.method_8393(positionChunk.field_9181, positionChunk.field_9180)) {
            return false;
        }

        class_2791 chunk = region.method_8402(positionChunk.field_9181, positionChunk.field_9180,
                class_2806.field_12798, false);
        // A null chunk means its structure data can't be read, so the block is kept.
        if (chunk == null) {
            return false;
        }

        // Starts stored in the chunk itself seed the set; the HashSet drops a start that is
        // reached again through a reference below.
        Set<class_3449> starts = new HashSet<>(chunk.method_12016().values());

        // Each reference is a packed chunk position of the chunk holding that structure's start;
        // every one must resolve, or the whole check returns false.
        for (Map.Entry<class_3195, LongSet> entry : chunk.method_12179().entrySet()) {
            LongIterator iterator = entry.getValue().iterator();
            while (iterator.hasNext()) {
                long reference = iterator.nextLong();
                class_1923 startChunk = new class_1923(reference);
                if (!region.method_8393(startChunk.field_9181, startChunk.field_9180)) {
                    return false;
                }
                class_2791 access = region.method_8402(
                        startChunk.field_9181,
                        startChunk.field_9180,
                        class_2806.field_12798,
                        false
                );
                if (access == null) {
                    return false;
                }
                class_3449 start = access.method_12181(entry.getKey());
                // A referenced chunk without a start for this key also blocks the cut, since a
                // covering piece can't be ruled out.
                if (start == null) {
                    return false;
                }
                starts.add(start);
            }
        }

        for (class_3449 start : starts) {
            // Starts failing method_16657 are skipped and can never block the cut.
            if (!start.method_16657()) {
                continue;
            }
            for (class_3443 piece : start.method_14963()) {
                // Only pieces whose bounding box contains the position count; when no piece of any
                // start does, the loops fall through to true.
                if (!piece.method_14935().method_14662(pPosition)) {
                    continue;
                }

                // Only hooligan village pieces earn this exception; any other
                // structure keeps its bounding-box interior.
                if (!(start.method_16656() instanceof HooliganVillageStructure)) {
                    return false;
                }
                // Keep blocks the template itself places at this position.
                if (piece instanceof HooliganVillagePiece template
                        && template.hasAuthoredBlockAt(pPosition, pState.method_26204())) {
                    return false;
                }
            }
        }
        // Reached when every covering piece belongs to a hooligan village start and none is a
        // template placing this kind of block here.
        return true;
    }
}
