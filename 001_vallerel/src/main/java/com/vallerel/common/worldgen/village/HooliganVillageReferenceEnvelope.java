/*
 * Two checks that a village footprint stays inside an 8-chunk radius around its start: one works
 * in chunk coordinates taken from a bounds box, the other in block offsets measured from the start
 * chunk's center.
 */
package com.vallerel.common.worldgen.village;

import net.minecraft.class_1923;
import net.minecraft.class_3341;

/**
 * Checks whether a village footprint stays within the chunk radius around its start chunk.
 */
final class HooliganVillageReferenceEnvelope {
    static final int REFERENCE_RADIUS_CHUNKS = 8;

    // Block range relative to the start chunk's center covered by the reference radius.
    static final int MIN_RELATIVE_TO_START_CENTER = -8 * 16 - 8;  // -136
    static final int MAX_RELATIVE_TO_START_CENTER = 8 * 16 + 7;   // 135

    private HooliganVillageReferenceEnvelope() {
    }

    static boolean contains(class_1923 startChunk, class_3341 authoredBounds) {
        // floorDiv rounds negative coordinates down, so block -1 falls in chunk -1 and not chunk
        // 0.
        int minChunkX = Math.floorDiv(authoredBounds.method_35415(), 16);
        int maxChunkX = Math.floorDiv(authoredBounds.method_35418(), 16);
        int minChunkZ = Math.floorDiv(authoredBounds.method_35417(), 16);
        int maxChunkZ = Math.floorDiv(authoredBounds.method_35420(), 16);
        // Both limits are inclusive, so a footprint may span up to 17 chunks on each axis.
        return minChunkX >= startChunk.field_9181 - REFERENCE_RADIUS_CHUNKS
                && maxChunkX <= startChunk.field_9181 + REFERENCE_RADIUS_CHUNKS
                && minChunkZ >= startChunk.field_9180 - REFERENCE_RADIUS_CHUNKS
                && maxChunkZ <= startChunk.field_9180 + REFERENCE_RADIUS_CHUNKS;
    }

    static boolean containsRelativeToStartCenter(int minX, int minZ, int maxX, int maxZ) {
        // Inclusive limits; for example, a minX of -136 passes and -137 fails.
        return minX >= MIN_RELATIVE_TO_START_CENTER
                && minZ >= MIN_RELATIVE_TO_START_CENTER
                && maxX <= MAX_RELATIVE_TO_START_CENTER
                && maxZ <= MAX_RELATIVE_TO_START_CENTER;
    }
}
