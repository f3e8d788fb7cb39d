/*
 * Structure piece that holds a plan of ground heights keyed by packed column, with x in the high
 * 32 bits and z in the low 32. It is built either from a terrain blend plan, taking bounds that
 * span the planned columns over the full build height, or from a saved tag. It saves its columns
 * sorted, with their heights in a parallel array. When a chunk is processed it regrades every
 * planned column inside that chunk, and protectsSurfaceAt reports whether a position sits exactly
 * on a planned ground height.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.worldgen.BDAWorldgenTypes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2794;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3773;
import net.minecraft.class_5138;
import net.minecraft.class_5281;
import net.minecraft.class_5819;
import net.minecraft.class_6625;

/**
 * Stores the planned ground height of each column for one village start and regrades those
 * columns during post-processing.
 */
public final class HooliganVillageTerrainPiece extends class_3443 {
    /**
     * Maps a packed column to its ground y; must not be empty, because bounds rejects an empty
     * plan.
     */
    private final Map<Long, Integer> groundHeights;

    HooliganVillageTerrainPiece(VillageTerrainBlendPlan.Plan plan, int minBuildHeight, int maxBuildHeight) {
        // super needs the bounds before anything else runs, so they are computed from the plan's
        // map here, and an empty plan throws at this point.
        super((class_3773) BDAWorldgenTypes.HOOLIGAN_VILLAGE_TERRAIN_PIECE.get(), 0,
                bounds(plan.groundHeights(), minBuildHeight, maxBuildHeight));
        this.groundHeights = VillageColumnCollections.copyMap(plan.groundHeights());
    }

    public HooliganVillageTerrainPiece(class_2487 tag) {
        super((class_3773) BDAWorldgenTypes.HOOLIGAN_VILLAGE_TERRAIN_PIECE.get(), tag);
        long[] columns = tag.method_10565("Columns");
        int[] heights = tag.method_10561("GroundHeights");
        // The two arrays pair up by index, so any difference in length makes loading fail with an
        // exception.
        if (columns.length != heights.length) {
            throw new IllegalArgumentException("Mismatched village terrain columns");
        }
        // LinkedHashMap keeps the saved column order.
        Map<Long, Integer> loaded = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i++) {
            loaded.put(columns[i], heights[i]);
        }
        this.groundHeights = VillageColumnCollections.copyMap(loaded);
    }

    @Override
    protected void method_14943(class_6625 context, class_2487 tag) {
        // Sorting the keys gives the same array layout for the same plan, and the heights are
        // filled in the matching order.
        long[] columns = groundHeights.keySet().stream().sorted().mapToLong(Long::longValue).toArray();
        int[] heights = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            heights[i] = groundHeights.get(columns[i]);
        }
        tag.method_10564("Columns", columns);
        tag.method_10539("GroundHeights", heights);
    }

    Map<Long, Integer> groundHeights() {
        return groundHeights;
    }

    boolean protectsSurfaceAt(class_2338 pos) {
        // Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
        // filling the high bits, so x=1, z=-1 gives 0x00000001FFFFFFFF.
        Integer groundY = groundHeights.get(((long) pos.method_10263() << 32) | ((long) pos.method_10260() & 0xFFFF_FFFFL));
        // True only when y equals the planned ground height exactly; a column that is not in the
        // plan returns false.
        return groundY != null && groundY == pos.method_10264();
    }

    @Override
    public void method_14931(class_5281 level, class_5138 structures, class_2794 generator,
                             class_5819 random, class_3341 chunkBounds, class_1923 chunkPos, class_2338 pivot) {
        // Intersects field_15315 with chunkBounds on x and z, so only columns inside this chunk
        // are visited; when they do not overlap, min exceeds max and the loops do not run.
        int minX = Math.max(field_15315.method_35415(), chunkBounds.method_35415());
        int maxX = Math.min(field_15315.method_35418(), chunkBounds.method_35418());
        int minZ = Math.max(field_15315.method_35417(), chunkBounds.method_35417());
        int maxZ = Math.min(field_15315.method_35420(), chunkBounds.method_35420());
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                Integer groundY = groundHeights.get(((long) x << 32) | ((long) z & 0xFFFF_FFFFL));
                // Columns inside the box that are not in the plan are left untouched.
                if (groundY != null) {
                    VillageTerrainGrading.gradeColumn(level, x, groundY, z, class_2246.field_10219.method_9564());
                }
            }
        }
    }

    private static class_3341 bounds(Map<Long, Integer> heights, int minBuildHeight, int maxBuildHeight) {
        // An empty plan would leave min above max, so it is rejected.
        if (heights.isEmpty()) {
            throw new IllegalArgumentException("Empty village terrain plan");
        }
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (long column : heights.keySet()) {
            int x = VillagePathRaster.unpackX(column);
            int z = VillagePathRaster.unpackZ(column);
            minX = Math.min(minX, x);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxZ = Math.max(maxZ, z);
        }
        // Spans every build height, with the top inclusive at maxBuildHeight - 1; a build range of
        // 0 to 256, for example, gives y 0..255.
        return new class_3341(minX, minBuildHeight, minZ, maxX, maxBuildHeight - 1, maxZ);
    }
}
