/*
 * Removes natural vegetation from the columns around a settlement and then calls a soil restore on
 * the top of each column. A piece either covers a rectangular footprint with a seeded, ragged edge
 * or, when built with a column set, exactly those columns; `clearsColumn` picks between the two.
 * `method_14931` runs once for each chunk the piece touches and works only inside that chunk's
 * bounds. The fields are saved to and read back from a tag, so a loaded piece clears the same
 * columns. `preventsVegetationFeatureAt` lets other code ask whether a position lies in the
 * cleared region.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.worldgen.BDAWorldgenTypes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2794;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3773;
import net.minecraft.class_5138;
import net.minecraft.class_5281;
import net.minecraft.class_5819;
import net.minecraft.class_6625;

/**
 * Natural leaf/log clearing for the settlement.
 */
public final class HooliganVillageClearingPiece extends class_3443 {
    /** Distance from the footprint edge within which every column is cleared. */
    static final int GUARANTEED_BUFFER = 10;

    /** Past the buffer, a per-column deterministic radius extends clearing by up to this distance. */
    static final int FEATHER_WIDTH = 8;

    /** How far below the floor vegetation is cleared. */
    static final int BELOW_FLOOR_SCAN = 8;

    /**
     * How far above the footprint's top Y clearing and feature protection reach; with
     * BELOW_FLOOR_SCAN this fixes the vertical band both `method_14931` and
     * `preventsVegetationFeatureAt` use.
     */
    private static final int ABOVE_STRUCTURE_SCAN = 36;
    /**
     * Tag keys; the tag constructor reads the same keys `method_14943` writes, so renaming one
     * breaks loading of saved pieces.
     */
    private static final String FOOTPRINT_MIN_X_TAG = "FootprintMinX";
    private static final String FOOTPRINT_MIN_Z_TAG = "FootprintMinZ";
    private static final String FOOTPRINT_MAX_X_TAG = "FootprintMaxX";
    private static final String FOOTPRINT_MAX_Z_TAG = "FootprintMaxZ";
    private static final String FLOOR_Y_TAG = "FloorY";
    private static final String TOP_Y_TAG = "TopY";
    private static final String SEED_TAG = "Seed";
    private static final String FEATURE_PROTECTION_TAG = "ProtectFromVegetationFeatures";

    private final int footprintMinX;
    private final int footprintMinZ;
    private final int footprintMaxX;
    private final int footprintMaxZ;
    private final int floorY;
    private final int topY;
    /**
     * Mixed into `stableHash`, so the feathered edge differs between settlements but stays fixed
     * for a given seed.
     */
    private final long seed;
    /**
     * Set to true by the generating constructors and only otherwise restored from the tag.
     */
    private final boolean protectFromVegetationFeatures;
    /**
     * Null selects rectangle-plus-feather mode; non-null lists the exact packed column keys to
     * clear. It cannot be final because the column constructor assigns it after delegating to
     * `this(...)`.
     */
    private Set<Long> usableColumns;

    /**
     * Pads the box by GUARANTEED_BUFFER + FEATHER_WIDTH = 18 on each horizontal side, the farthest
     * `insideInfluence` can reach. It spans the whole build height up to maxBuildHeight - 1.
     */
    HooliganVillageClearingPiece(class_3341 footprint, long seed, int minBuildHeight, int maxBuildHeight) {
        super((class_3773) BDAWorldgenTypes.HOOLIGAN_VILLAGE_CLEARING_PIECE.get(), 0,
                new class_3341(footprint.method_35415() - GUARANTEED_BUFFER - FEATHER_WIDTH,
                        minBuildHeight, footprint.method_35417() - GUARANTEED_BUFFER - FEATHER_WIDTH,
                        footprint.method_35418() + GUARANTEED_BUFFER + FEATHER_WIDTH,
                        maxBuildHeight - 1,
                        footprint.method_35420() + GUARANTEED_BUFFER + FEATHER_WIDTH));
        this.footprintMinX = footprint.method_35415();
        this.footprintMinZ = footprint.method_35417();
        this.footprintMaxX = footprint.method_35418();
        this.footprintMaxZ = footprint.method_35420();
        this.floorY = footprint.method_35416();
        this.topY = footprint.method_35419();
        this.seed = seed;
        this.protectFromVegetationFeatures = true;
    }

    HooliganVillageClearingPiece(class_3341 footprint, long seed, int minBuildHeight, int maxBuildHeight,
                                 Set<Long> settlementColumns) {
        this(footprint, seed, minBuildHeight, maxBuildHeight);
        // The set is copied, so later changes to the caller's set do not change which columns are
        // cleared.
        this.usableColumns = VillageColumnCollections.copySet(settlementColumns);
        // An empty set is rejected because the min/max streams below would have nothing to reduce.
        if (usableColumns.isEmpty()) throw new IllegalArgumentException("Empty settlement clearing footprint");
        // The box is rebuilt from the columns' own extent, replacing the footprint-based box set
        // by the delegated constructor.
        final int minX = usableColumns.stream().mapToInt(VillagePathRaster::unpackX).min().orElseThrow();
        final int maxX = usableColumns.stream().mapToInt(VillagePathRaster::unpackX).max().orElseThrow();
        final int minZ = usableColumns.stream().mapToInt(VillagePathRaster::unpackZ).min().orElseThrow();
        final int maxZ = usableColumns.stream().mapToInt(VillagePathRaster::unpackZ).max().orElseThrow();
        final int halo = FEATHER_WIDTH;
        field_15315 = new class_3341(minX - halo, minBuildHeight, minZ - halo,
                maxX + halo, maxBuildHeight - 1, maxZ + halo);
    }

    /**
     * A tag without "UsableColumns" leaves `usableColumns` null, so the loaded piece falls back to
     * the rectangular influence test.
     */
    public HooliganVillageClearingPiece(class_2487 tag) {
        super((class_3773) BDAWorldgenTypes.HOOLIGAN_VILLAGE_CLEARING_PIECE.get(), tag);
        this.footprintMinX = tag.method_10550(FOOTPRINT_MIN_X_TAG);
        this.footprintMinZ = tag.method_10550(FOOTPRINT_MIN_Z_TAG);
        this.footprintMaxX = tag.method_10550(FOOTPRINT_MAX_X_TAG);
        this.footprintMaxZ = tag.method_10550(FOOTPRINT_MAX_Z_TAG);
        this.floorY = tag.method_10550(FLOOR_Y_TAG);
        this.topY = tag.method_10550(TOP_Y_TAG);
        this.seed = tag.method_10537(SEED_TAG);
        this.protectFromVegetationFeatures = tag.method_10577(FEATURE_PROTECTION_TAG);
        if (tag.method_10545("UsableColumns")) {
            this.usableColumns = Arrays.stream(tag.method_10565("UsableColumns"))
                    .boxed().collect(Collectors.toUnmodifiableSet());
        }
    }

    /**
     * The column keys are written sorted, so the same set always gives the same long array.
     */
    @Override
    protected void method_14943(class_6625 context, class_2487 tag) {
        tag.method_10569(FOOTPRINT_MIN_X_TAG, footprintMinX);
        tag.method_10569(FOOTPRINT_MIN_Z_TAG, footprintMinZ);
        tag.method_10569(FOOTPRINT_MAX_X_TAG, footprintMaxX);
        tag.method_10569(FOOTPRINT_MAX_Z_TAG, footprintMaxZ);
        tag.method_10569(FLOOR_Y_TAG, floorY);
        tag.method_10569(TOP_Y_TAG, topY);
        tag.method_10544(SEED_TAG, seed);
        tag.method_10556(FEATURE_PROTECTION_TAG, protectFromVegetationFeatures);
        if (usableColumns != null) tag.method_10564("UsableColumns",
                usableColumns.stream().sorted().mapToLong(Long::longValue).toArray());
    }

    /**
     * True only if protection is on, the position is inside the box, it lies within
     * BELOW_FLOOR_SCAN below the floor and ABOVE_STRUCTURE_SCAN above the top, and its column is
     * one this piece clears.
     */
    boolean preventsVegetationFeatureAt(class_2338 position) {
        return protectFromVegetationFeatures && field_15315.method_14662(position)
                && position.method_10264() >= floorY - BELOW_FLOOR_SCAN
                && position.method_10264() <= topY + ABOVE_STRUCTURE_SCAN
                && clearsColumn(position.method_10263(), position.method_10260());
    }

    /**
     * Column mode checks set membership through `VillageLotGrading.columnKey`; otherwise the
     * seeded distance test against the stored footprint decides.
     */
    boolean clearsColumn(int x, int z) {
        return usableColumns != null ?
                usableColumns.contains(VillageLotGrading.columnKey(x, z)) :
                insideInfluence(x, z, footprintMinX, footprintMinZ, footprintMaxX, footprintMaxZ, seed);
    }

    /**
     * Visits every column of the box that lies inside this chunk. Natural blocks in that column
     * are replaced, and then the topmost block that `method_26215` rejects is passed to
     * `restoreExposedSoil`.
     */
    @Override
    public void method_14931(class_5281 level, class_5138 structureManager,
                             class_2794 chunkGenerator, class_5819 random,
                             class_3341 chunkBounds, class_1923 chunkPos,
                             class_2338 pivot) {
        // Limiting x and z to the chunk bounds keeps each call inside the chunk it was given.
        final int minX = Math.max(field_15315.method_35415(), chunkBounds.method_35415());
        final int maxX = Math.min(field_15315.method_35418(), chunkBounds.method_35418());
        final int minZ = Math.max(field_15315.method_35417(), chunkBounds.method_35417());
        final int maxZ = Math.min(field_15315.method_35420(), chunkBounds.method_35420());
        // The vertical band is also limited by the level's own min and max heights, so the scan
        // never leaves the world.
        final int minY = Math.max(level.method_31607(), floorY - BELOW_FLOOR_SCAN);
        final int maxY = Math.min(level.method_31600() - 1, topY + ABOVE_STRUCTURE_SCAN);
        final class_2338.class_2339 cursor = new class_2338.class_2339();
        // Caches tree decisions across all columns of this call so `VillageNaturalTree.log` can
        // reuse earlier results.
        final Map<class_2338, Boolean> trees = new HashMap<>();
        // Boxes of pieces from every other structure in this chunk; blocks inside them are never
        // changed, while other settlement pieces are not protected.
        final List<class_3341> protectedPieces = structureManager
                .method_41035(chunkPos, structure -> !(structure instanceof HooliganVillageStructure)).stream()
                .flatMap(start -> start.method_14963().stream())
                .map(class_3443::method_14935).toList();

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!clearsColumn(x, z)) continue;
                for (int y = minY; y <= maxY; y++) {
                    cursor.method_10103(x, y, z);
                    final class_2680 state = level.method_8320(cursor);
                    if (protectedPieces.stream().anyMatch(box -> box.method_14662(cursor))) continue;
                    // Rectangle mode uses only the fixed block list. Column mode first routes
                    // log-tagged blocks through the tree check and leaf-tagged blocks through the
                    // leaf check; all other blocks go through the fixed list.
                    final boolean natural = usableColumns == null
                            ? isSettlementVegetation(state)
                            : state.method_26164(net.minecraft.class_3481.field_39030)
                                    ? VillageNaturalTree.log(cursor, level::method_8320, trees)
                                    : state.method_26164(net.minecraft.class_3481.field_15503)
                                            ? VillageNaturalTree.naturalLeaves(state)
                                            : isSettlementVegetation(state);
                    // A natural block is only replaced when it is field_20421 or when
                    // `method_8321` finds nothing at the cursor.
                    if (natural && (state.method_27852(net.minecraft.class_2246.field_20421)
                            || level.method_8321(cursor) == null)) {
                        level.method_8652(cursor, net.minecraft.class_2246.field_10124.method_9564(), 2);
                    }
                }
                // Scans down from the band's top to the first block `method_26215` rejects. Only
                // that one block is passed to `restoreExposedSoil`, and columns where every block
                // passes the test get no call.
                for (int y = maxY; y >= minY; y--) {
                    cursor.method_10103(x, y, z);
                    if (!level.method_8320(cursor).method_26215()) {
                        VillageTerrainGrading.restoreExposedSoil(level, cursor);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Distance runs from the nearest footprint edge and is 0 inside it. Example with footprint x
     * 0..20 and z inside the footprint, x = -12: dx = 12 and distanceSq = 144, which is over 100.
     * A floorMod result of 2 gives softRadius 12 and the column is cleared; a result of 1 gives 11
     * and it is not.
     */
    static boolean insideInfluence(int x, int z, int minX, int minZ, int maxX, int maxZ, long seed) {
        final int dx = x < minX ? minX - x : Math.max(0, x - maxX);
        final int dz = z < minZ ? minZ - z : Math.max(0, z - maxZ);
        // Widened to long before multiplying so large offsets cannot overflow int.
        final long distanceSq = (long) dx * dx + (long) dz * dz;
        if (distanceSq <= (long) GUARANTEED_BUFFER * GUARANTEED_BUFFER) return true;
        // floorMod keeps the added width in 0..FEATHER_WIDTH even for a negative hash, so
        // softRadius stays between 10 and 18.
        final int softRadius = GUARANTEED_BUFFER + Math.floorMod(stableHash(x, z, seed), FEATHER_WIDTH + 1);
        return distanceSq <= (long) softRadius * softRadius;
    }

    /**
     * Fixed list of block tags and blocks counted as clearable vegetation.
     */
    static boolean isSettlementVegetation(class_2680 state) {
        // A block whose `method_26227` result is not `method_15769` is rejected before any tag or
        // block check.
        if (!state.method_26227().method_15769()) return false;
        return state.method_26164(net.minecraft.class_3481.field_15503)
                || state.method_27852(net.minecraft.class_2246.field_20421)
                || state.method_26164(net.minecraft.class_3481.field_39030)
                || state.method_26164(net.minecraft.class_3481.field_44470)
                || state.method_26164(net.minecraft.class_3481.field_20339)
                || state.method_26164(net.minecraft.class_3481.field_15462)
                || state.method_26164(net.minecraft.class_3481.field_29823)
                || state.method_27852(net.minecraft.class_2246.field_10479)
                || state.method_27852(net.minecraft.class_2246.field_10214)
                || state.method_27852(net.minecraft.class_2246.field_10112)
                || state.method_27852(net.minecraft.class_2246.field_10313)
                || state.method_27852(net.minecraft.class_2246.field_10597)
                || state.method_27852(net.minecraft.class_2246.field_10428)
                || state.method_27852(net.minecraft.class_2246.field_16999)
                || state.method_27852(net.minecraft.class_2246.field_10251)
                || state.method_27852(net.minecraft.class_2246.field_10559)
                || state.method_27852(net.minecraft.class_2246.field_10580)
                || state.method_27852(net.minecraft.class_2246.field_10240)
                || state.method_27852(net.minecraft.class_2246.field_10556)
                || state.method_27852(net.minecraft.class_2246.field_10211)
                || state.method_27852(net.minecraft.class_2246.field_10108)
                || state.method_27852(net.minecraft.class_2246.field_28686)
                || state.method_27852(net.minecraft.class_2246.field_28411);
    }

    /**
     * Mixes the seed with both coordinates through shift-xor and multiply rounds, so the result
     * depends only on its three inputs and is the same on every call.
     */
    private static int stableHash(int x, int z, long seed) {
        long value = seed ^ ((long) x * 341873128712L) ^ ((long) z * 132897987541L);
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return (int) (value ^ (value >>> 31));
    }
}
