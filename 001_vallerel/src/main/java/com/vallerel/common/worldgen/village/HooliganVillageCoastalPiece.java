/*
 * Builds and places one coastal structure piece of a hooligan village: a rotated template, support
 * columns beneath it, dock access columns leading to it and, for the harbor template only, ship
 * departure lanes. A piece is made either for generation and then configured through the with...
 * methods, or rebuilt from a saved tag whose keys mirror those written by method_14943. For each
 * chunk, placement fills support columns first, then lets the superclass place the template, then
 * lays dock access cells. Supports and dock cells may be lowered to meet real ground, and those
 * changes are written back into the shared maps. The piece bounds are rebuilt from the template
 * box, lanes, supports and dock cells after each such change, and protectsAt uses the same data to
 * answer whether a position belongs to the piece.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.vallerel.common.worldgen.GeneratedContainerLootProcessor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_2350;
import net.minecraft.class_2470;
import net.minecraft.class_2482;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2680;
import net.minecraft.class_2771;
import net.minecraft.class_2794;
import net.minecraft.class_2960;
import net.minecraft.class_3341;
import net.minecraft.class_3470;
import net.minecraft.class_3481;
import net.minecraft.class_3485;
import net.minecraft.class_3486;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3793;
import net.minecraft.class_5138;
import net.minecraft.class_5281;
import net.minecraft.class_5425;
import net.minecraft.class_5819;
import net.minecraft.class_6625;
import net.minecraft.class_7923;
import net.minecraft.class_9822;

/**
 * Both constructors derive the harbor lanes from the stored id text, so isHarbor must give the
 * same answer for a piece rebuilt from a tag as for the one that was saved.
 */
public final class HooliganVillageCoastalPiece extends class_3470 {

    /**
     * A vertical support column: bottom and top are inclusive block heights, and material is a
     * registry id string restricted to MATERIALS.
     */
    public record Support(int bottom, int top, String material) {

        /**
         * Allowed material ids. supportState looks the id up in the block registry, so only these
         * entries ever reach that lookup.
         */
        private static final Set<String> MATERIALS = Set.of(
                "minecraft:stone",
                "minecraft:stripped_oak_log",
                "minecraft:stripped_spruce_log",
                "minecraft:stripped_dark_oak_log",
                "minecraft:stripped_oak_wood",
                "minecraft:stripped_spruce_wood");

        /**
         * Runs on every construction path, including tag loading, so a saved support with an
         * unknown material makes the load fail with IllegalArgumentException.
         */
        public Support {
            if (!MATERIALS.contains(material)) {
                throw new IllegalArgumentException("Invalid coastal support material: " + material);
            }
        }

        /**
         * Shorthand for a plain stone column.
         */
        public Support(int bottom, int top) {
            this(bottom, top, "minecraft:stone");
        }
    }

    /**
     * Water surface height. Shore anchors store it as their y, harbor lanes are derived from it,
     * and dockBounds keeps template blocks only up to five above it.
     */
    private final int waterY;
    private final List<HooliganVillageHarborDeparture.Lane> departureLanes;
    /**
     * Keyed by column, with x in the high 32 bits and z in the low 32 bits. It is a concurrent map
     * because placement writes lowered supports back into it while iterating its entries.
     */
    private final Map<Long, Support> supports;
    /**
     * Lazily built cache of world positions, as packed longs, that are occupied by template
     * blocks. It stays null until protectsAt first needs it.
     */
    private Set<Long> protectedCells;
    /**
     * Chunk positions linking a satellite copy to its village. They are null for pieces made
     * directly and are saved only when set.
     */
    private class_1923 parentVillageChunk;
    private class_1923 marineStartChunk;
    private boolean naturalRockSupports;
    /**
     * A negative value means unset, and in that case it is neither saved nor restored.
     */
    private double offshoreDistance = -1.0;
    /**
     * Empty until withOffshoreDistance sets it to x, waterY, z. Empty arrays are not saved.
     */
    private int[] shoreAnchor = new int[0];
    /**
     * Empty until withOceanFacing stores two components of the rotated facing direction.
     */
    private int[] oceanFacing = new int[0];
    /**
     * Dock access cells, keyed like supports. withDockAccess may replace the whole map, and
     * placement may lower single cells in it.
     */
    private Map<Long, VillageDockAccess.Cell> dockAccess = new ConcurrentHashMap<>();

    /**
     * Generation constructor. expandSupportBounds runs last because it reads lanes, supports and
     * dockAccess, which is still empty at this point.
     */
    HooliganVillageCoastalPiece(
            class_3485 pTemplates, class_2960 pId, class_2338 pOrigin,
            class_2470 pRotation, int pWaterY, Map<Long, Support> pSupports) {
        super(BDAWorldgenTypes.HOOLIGAN_VILLAGE_COASTAL_PIECE.get(), 0,
                pTemplates, pId, pId.toString(),
                settings(pRotation).method_16184(
                        GeneratedContainerLootProcessor.forTemplate(pId)),
                pOrigin);
        waterY = pWaterY;
        // Only the dock_with_ships template gets departure lanes. Every other template keeps an
        // empty immutable list.
        departureLanes = isHarbor()
                ? HooliganVillageHarborDeparture.lanes(pOrigin, pRotation, pWaterY)
                : List.of();
        // Copies the caller's map, so lowering during placement never writes into the map that was
        // passed in.
        supports = new ConcurrentHashMap<>(pSupports);
        expandSupportBounds();
    }

    /**
     * Loads a piece from a saved tag. The rotation is read back from CoastalRotation to rebuild
     * the same placement settings, with the loot processor for the loaded id.
     */
    public HooliganVillageCoastalPiece(
            class_3485 pTemplates, class_2487 pTag) {
        super(BDAWorldgenTypes.HOOLIGAN_VILLAGE_COASTAL_PIECE.get(), pTag,
                pTemplates,
                id -> settings(class_2470.valueOf(pTag.method_10558(
                        "CoastalRotation")))
                        .method_16184(GeneratedContainerLootProcessor
                                .forTemplate(id)));
        waterY = pTag.method_10550("WaterY");
        // For a harbor, the lanes are read from the tag rather than recomputed.
        departureLanes = isHarbor()
                ? HooliganVillageHarborDeparture.lanes(pTag)
                : List.of();
        parentVillageChunk = pTag.method_10545("ParentVillageChunk")
                ? new class_1923(pTag.method_10537("ParentVillageChunk"))
                : null;
        marineStartChunk = pTag.method_10545("MarineStartChunk")
                ? new class_1923(pTag.method_10537("MarineStartChunk"))
                : null;
        naturalRockSupports = pTag.method_10577("NaturalRockSupports");
        // Falls back to the unset marker -1.0 when the key was not saved.
        offshoreDistance = pTag.method_10545("OffshoreDistance")
                ? pTag.method_10574("OffshoreDistance") : -1.0;
        shoreAnchor = pTag.method_10561("ShoreAnchor");
        oceanFacing = pTag.method_10561("OceanFacing");
        // Five ints per cell: x, z, groundY, bottomY, up direction (-1 for none).
        int[] access = pTag.method_10561("DockAccess");
        // Columns whose dock cell is a boardwalk. They are stored apart from the five-int records.
        Set<Long> boardwalkColumns = Arrays.stream(
                        pTag.method_10565("DockBoardwalkColumns"))
                .boxed()
                .collect(Collectors.toSet());
        // Rejects a partial record and caps the array at 8,192 ints, which is at most 1,638 cells.
        if (access.length % 5 != 0 || access.length > 8_192) {
            throw new IllegalArgumentException("Invalid dock access cells");
        }
        Map<Long, VillageDockAccess.Cell> loadedAccess =
                new LinkedHashMap<>();
        // Example: the record {3, -2, 64, 61, -1} gives column (3 << 32) | 0xFFFFFFFE, a cell with
        // groundY 64, bottomY 61 and no up direction.
        for (int i = 0; i < access.length; i += 5) {
            class_2350 direction = access[i + 4] < 0
                    ? null : class_2350.method_10139(access[i + 4]);
            // The mask stops a negative z from sign-extending over the x half of the key.
            long column = ((long) access[i] << 32)
                    | (access[i + 1] & 0xffff_ffffL);
            loadedAccess.put(column, new VillageDockAccess.Cell(
                    access[i + 2], access[i + 3], direction,
                    boardwalkColumns.contains(column)));
        }
        // The loaded cells replace the empty concurrent map set by the field initializer.
        dockAccess = new ConcurrentHashMap<>(loadedAccess);
        long[] columns = pTag.method_10565("SupportColumns");
        int[] bottoms = pTag.method_10561("SupportBottoms");
        int[] tops = pTag.method_10561("SupportTops");
        class_2499 materials = pTag.method_10554("SupportMaterials", 8);
        // All three support arrays must line up index for index and hold at most 4,096 columns.
        // Otherwise the load fails at the final throw.
        if (columns.length == bottoms.length && columns.length == tops.length
                && columns.length <= 4_096) {
            Map<Long, Support> loaded = new LinkedHashMap<>();
            for (int i = 0; i < columns.length; i++) {
                // Each bottom and top pair must pass HooliganVillageCoastalPlacement.supportFits,
                // or the whole load fails.
                if (!HooliganVillageCoastalPlacement.supportFits(
                        bottoms[i], tops[i])) {
                    throw new IllegalArgumentException(
                            "Invalid coastal support depth");
                }
                // If the material list is shorter than the column array, the remaining indexes
                // fall back to stone.
                String material = i < materials.size()
                        ? materials.method_10608(i) : "minecraft:stone";
                loaded.put(columns[i], new Support(bottoms[i], tops[i], material));
            }
            // supports is final and is assigned only on this path, so the mismatched case below
            // has to throw.
            supports = new ConcurrentHashMap<>(loaded);
            expandSupportBounds();
            return;
        }
        throw new IllegalArgumentException("Invalid coastal support columns");
    }

    /**
     * Empty unless the piece was made by forSatellite or loaded from a tag holding the key.
     */
    public Optional<class_1923> parentVillageChunk() {
        return Optional.ofNullable(parentVillageChunk);
    }

    public Optional<class_1923> marineStartChunk() {
        return Optional.ofNullable(marineStartChunk);
    }

    /**
     * The template kind comes from the stored id text. Any id containing /sea_stack_statue_ counts
     * as a statue, while the harbor and catapult tower checks need exact matches.
     */
    boolean isStatue() {
        return field_31664.contains("/sea_stack_statue_");
    }

    boolean isHarbor() {
        return field_31664.equals("bda:hooligan_village/coastal/dock_with_ships");
    }

    boolean isCatapultTower() {
        return field_31664.equals("bda:hooligan_village/coastal/catapult_tower");
    }

    public List<HooliganVillageHarborDeparture.Lane> departureLanes() {
        return departureLanes;
    }

    /**
     * Combines the rotated template box with the lanes and the support and dock columns, so
     * collision checks cover everything this piece may build, not just the template.
     */
    List<VillageSettlementSeparation.Footprint> foreignCollisionFootprints() {
        return HooliganVillageHarborPlacement.collisionFootprints(
                field_15433.method_16187(field_15434, field_15432),
                departureLanes,
                supports.keySet(), dockAccess.keySet());
    }

    /**
     * Builds a copy tied to a parent village chunk and a start chunk. Supports and dock cells go
     * into new maps and the arrays are cloned, so lowering or edits on one piece never change the
     * other. protectedCells is left null and rebuilt on demand.
     */
    HooliganVillageCoastalPiece forSatellite(
            class_3485 pTemplates, class_1923 pParent,
            class_1923 pStart) {
        HooliganVillageCoastalPiece copy = new HooliganVillageCoastalPiece(
                pTemplates, class_2960.method_60654(field_31664),
                field_15432, field_15434.method_15113(), waterY, supports);
        copy.parentVillageChunk = pParent;
        copy.marineStartChunk = pStart;
        copy.naturalRockSupports = naturalRockSupports;
        copy.offshoreDistance = offshoreDistance;
        copy.shoreAnchor = shoreAnchor.clone();
        copy.oceanFacing = oceanFacing.clone();
        copy.withDockAccess(dockAccess);
        return copy;
    }

    /**
     * Replaces the dock cells with a copy of pAccess and recomputes the bounds, because each dock
     * column extends the box from bottomY to groundY + 3.
     */
    HooliganVillageCoastalPiece withDockAccess(
            Map<Long, VillageDockAccess.Cell> pAccess) {
        dockAccess = new ConcurrentHashMap<>(pAccess);
        expandSupportBounds();
        return this;
    }

    /**
     * Stores the horizontal distance from the piece center to a shore point; the y of pCenter is
     * ignored. Example: center x 10, z 8 and shore 4, 0 give hypot(6, 8) = 10.0.
     */
    HooliganVillageCoastalPiece withOffshoreDistance(
            class_2338 pCenter, int pShoreX, int pShoreZ) {
        offshoreDistance = Math.hypot(pCenter.method_10263() - pShoreX,
                pCenter.method_10260() - pShoreZ);
        shoreAnchor = new int[] { pShoreX, waterY, pShoreZ };
        return this;
    }

    /**
     * Index 1 picks field_11035 and any other index picks field_11034. The choice is rotated by
     * pRotation, and two components of the result are kept as a two-int array.
     */
    HooliganVillageCoastalPiece withOceanFacing(class_2470 pRotation, int pIndex) {
        class_2350 face = pRotation.method_10503(
                pIndex == 1 ? class_2350.field_11035 : class_2350.field_11034);
        oceanFacing = new int[] { face.method_10148(), face.method_10165() };
        return this;
    }

    HooliganVillageCoastalPiece withNaturalRockSupports() {
        naturalRockSupports = true;
        return this;
    }

    /**
     * Chooses the block for one support cell, or null to leave a gap. Non-stone supports, and
     * every support when natural rock is off, use the plain material. Natural stone columns get
     * holes on exposed faces and mixed strata, both driven by rockHash, so the pattern is the same
     * whichever chunk asks.
     */
    public class_2680 supportState(
            int pX, int pY, int pZ, Support pSupport) {
        class_2680 material = class_7923.field_41175
                .method_10223(class_2960.method_60654(pSupport.material()))
                .method_9564();
        if (!naturalRockSupports || !pSupport.material().equals("minecraft:stone")) {
            return material;
        }
        boolean exposed = false;
        // A cell counts as exposed when any of the four horizontal neighbours has no support, a
        // non-stone one, or one whose top is below this y.
        for (int[] offset : new int[][] {{-1,0},{1,0},{0,-1},{0,1}}) {
            Support neighbor = supports.get(((long) (pX + offset[0]) << 32)
                    | ((pZ + offset[1]) & 0xFFFF_FFFFL));
            if (neighbor == null
                    || !neighbor.material().equals("minecraft:stone")
                    || pY > neighbor.top()) {
                exposed = true;
            }
        }
        // Holes are decided per 3x3x3 group of cells. floorDiv keeps negative coordinates grouped
        // correctly, so x = -1 falls in group -1 rather than 0.
        long band = rockHash(Math.floorDiv(pX, 3), Math.floorDiv(pY, 3),
                Math.floorDiv(pZ, 3));
        // About 2 in 7 groups are cut out, and only on exposed cells at least three blocks in from
        // both ends. A column with bottom 40 and top 50 can lose only y 43 through 47.
        if (exposed && pY > pSupport.bottom() + 2
                && pY < pSupport.top() - 2 && Math.floorMod(band, 7) < 2) {
            return null;
        }
        // Strata use larger 5x4x5 groups. Hash residues 0 and 1 give field_10115, 2 gives
        // field_27165, and the other six keep stone.
        long strata = rockHash(Math.floorDiv(pX, 5), Math.floorDiv(pY, 4),
                Math.floorDiv(pZ, 5));
        class_2680 strataState = switch (Math.floorMod(strata, 9)) {
            case 0, 1 -> class_2246.field_10115.method_9564();
            case 2 -> class_2246.field_27165.method_9564();
            default -> material;
        };
        return strataState;
    }

    /**
     * Deterministic mix of three grid coordinates. Each int is promoted to long before
     * multiplying, so the products do not wrap at 32 bits, and the shift, xor and multiply steps
     * carry high bits into the low bits that floorMod reads.
     */
    private static long rockHash(int pX, int pY, int pZ) {
        long value = pX * 341_873_128_712L
                ^ pY * 132_897_987_541L
                ^ pZ * 42_317_861L;
        value = (value ^ (value >>> 30)) * -4_658_895_280_553_007_687L;
        return value ^ (value >>> 27);
    }

    /**
     * Base placement settings used by both constructors. Each caller appends the loot processor
     * for its own template id.
     */
    static class_3492 settings(class_2470 pRotation) {
        return new class_3492()
                .method_15123(pRotation)
                .method_16184(class_3793.field_16718)
                .method_61020(class_9822.field_52237)
                .method_15131(true);
    }

    /**
     * Saves everything the tag constructor reads back. Optional values are written only when set:
     * chunks when non-null, OffshoreDistance when non-negative, and the arrays when non-empty.
     */
    @Override
    protected void method_14943(class_6625 pContext, class_2487 pTag) {
        super.method_14943(pContext, pTag);
        // The rotation is saved by enum name, to match class_2470.valueOf in the loader.
        pTag.method_10582("CoastalRotation", field_15434.method_15113().name());
        pTag.method_10569("WaterY", waterY);
        if (parentVillageChunk != null) {
            pTag.method_10544("ParentVillageChunk",
                    parentVillageChunk.method_8324());
        }
        if (marineStartChunk != null) {
            pTag.method_10544("MarineStartChunk",
                    marineStartChunk.method_8324());
        }
        pTag.method_10556("NaturalRockSupports", naturalRockSupports);
        if (offshoreDistance >= 0) {
            pTag.method_10549("OffshoreDistance", offshoreDistance);
        }
        if (shoreAnchor.length > 0) {
            pTag.method_10539("ShoreAnchor", shoreAnchor);
        }
        if (oceanFacing.length > 0) {
            pTag.method_10539("OceanFacing", oceanFacing);
        }
        // Five ints per dock cell, in the order the loader expects. An absent up direction is
        // written as -1.
        int[] access = new int[dockAccess.size() * 5];
        int a = 0;
        // Columns are sorted so the saved arrays come out in a stable order, whatever the map's
        // iteration order.
        for (long column : dockAccess.keySet().stream().sorted().toList()) {
            VillageDockAccess.Cell cell = dockAccess.get(column);
            access[a++] = VillagePathRaster.unpackX(column);
            access[a++] = VillagePathRaster.unpackZ(column);
            access[a++] = cell.groundY();
            access[a++] = cell.bottomY();
            access[a++] = cell.up() == null
                    ? -1 : cell.up().method_10161();
        }
        pTag.method_10539("DockAccess", access);
        // The boardwalk flag is not part of the five-int record, so boardwalk columns are saved as
        // a separate long array.
        pTag.method_10564("DockBoardwalkColumns",
                dockAccess.entrySet().stream()
                        .filter(entry -> entry.getValue().boardwalk())
                        .mapToLong(Map.Entry::getKey).sorted().toArray());
        // One sorted column array drives materials, bottoms and tops, so index i in each list
        // describes the same support, as the loader assumes.
        long[] columns = supports.keySet().stream().sorted()
                .mapToLong(Long::longValue).toArray();
        pTag.method_10564("SupportColumns", columns);
        class_2499 materials = new class_2499();
        for (long column : columns) {
            materials.add(class_2519.method_23256(supports.get(column).material()));
        }
        pTag.method_10566("SupportMaterials", materials);
        pTag.method_10539("SupportBottoms", Arrays.stream(columns)
                .mapToInt(column -> supports.get(column).bottom()).toArray());
        pTag.method_10539("SupportTops", Arrays.stream(columns)
                .mapToInt(column -> supports.get(column).top()).toArray());
    }

    /**
     * Template data markers produce nothing for this piece.
     */
    protected void method_15026(
            String pMarker, class_2338 pPos, class_5425 pLevel,
            class_5819 pRandom, class_3341 pBounds) {
    }

    /**
     * Places the part of the piece inside one chunk: supports first, then the template through the
     * superclass, then dock access cells.
     */
    @Override
    public void method_14931(
            class_5281 pLevel, class_5138 pManager, class_2794 pGenerator,
            class_5819 pRandom, class_3341 pChunkBounds, class_1923 pChunk,
            class_2338 pPosition) {
        try {
        // Writing supports during this loop does not throw, because ConcurrentHashMap iterators
        // are weakly consistent.
        for (var entry : supports.entrySet()) {
            int x = VillagePathRaster.unpackX(entry.getKey());
            int z = VillagePathRaster.unpackZ(entry.getKey());
            Support support = entry.getValue();
            // Columns outside this chunk's x and z range are left to the chunk that contains them.
            if (x < pChunkBounds.method_35415() || x > pChunkBounds.method_35418()
                    || z < pChunkBounds.method_35417()
                    || z > pChunkBounds.method_35420()) {
                continue;
            }
            // Searches for real ground below the planned bottom, starting no lower than the world
            // floor or the chunk's minimum y. The three tests describe a bed cell (no block
            // entity, no fluid, non-empty collision shape), a cell the support may replace, and a
            // cell holding a class_2346 block.
            OptionalInt actualBottom = VillageCoastalSupportFit.bottom(
                    support.bottom(), support.top(),
                    Math.max(pLevel.method_31607(), pChunkBounds.method_35416()),
                    y -> {
                        class_2338 bed = new class_2338(x, y, z);
                        class_2680 state = pLevel.method_8320(bed);
                        return pLevel.method_8321(bed) == null
                                && state.method_26227().method_15769()
                                && !state.method_26220(pLevel, bed).method_1110();
                    },
                    y -> {
                        class_2338 cell = new class_2338(x, y, z);
                        return pLevel.method_8321(cell) == null
                                && replaceableSupportCell(pLevel, cell);
                    },
                    y -> {
                        class_2338 cell = new class_2338(x, y, z);
                        return pLevel.method_8321(cell) == null
                                && pLevel.method_8320(cell).method_26204()
                                instanceof class_2346;
                    });
            // A support is only ever lowered, never raised. The lowered record is stored back so
            // later chunks and the bounds see the deeper column.
            if (actualBottom.isPresent()
                    && actualBottom.getAsInt() < support.bottom()) {
                support = new Support(actualBottom.getAsInt(), support.top(),
                        support.material());
                supports.put(entry.getKey(), support);
            }
            // Clamped to the world's height range, so a support reaching past the floor or ceiling
            // is cut off rather than failing.
            for (int y = Math.max(support.bottom(), pLevel.method_31607());
                    y <= Math.min(support.top(), pLevel.method_31600() - 1); y++) {
                class_2338 pos = new class_2338(x, y, z);
                if (!pChunkBounds.method_14662(pos)) {
                    continue;
                }
                class_2680 state = supportState(x, y, z, support);
                // Gaps from supportState, cells that are not replaceable and cells with block
                // entities are all skipped, so existing blocks there are kept.
                if (state == null || !replaceableSupportCell(pLevel, pos)
                        || pLevel.method_8321(pos) != null) {
                    continue;
                }
                pLevel.method_8652(pos, state, 2);
            }
        }
        super.method_14931(pLevel, pManager, pGenerator, pRandom,
                pChunkBounds, pChunk, pPosition);
        // Runs after the template, so the accessReplaceable tests see the blocks the template has
        // just placed.
        placeDockAccess(pLevel, pChunkBounds);
        } finally {
            // Supports and dock cells may have been extended downward; recompute
            // the piece bounds so they cover them.
            expandSupportBounds();
        }
    }

    /**
     * Fits each dock cell in this chunk to the ground, then builds its column from bottomY to
     * groundY + 3. Example: groundY 64 and bottomY 61 fill 61 to 63 with field_10566, put the
     * surface at 64, put a step at 65 when up is set, and write field_10124 at 66 and 67 (and at
     * 65 without up).
     */
    private void placeDockAccess(class_5281 pLevel, class_3341 pBounds) {
        for (var entry : dockAccess.entrySet()) {
            int x = VillagePathRaster.unpackX(entry.getKey());
            int z = VillagePathRaster.unpackZ(entry.getKey());
            if (x < pBounds.method_35415() || x > pBounds.method_35418()
                    || z < pBounds.method_35417()
                    || z > pBounds.method_35420()) {
                continue;
            }
            VillageDockAccess.Cell cell = VillageDockAccess.fitFooting(
                    entry.getValue(),
                    Math.max(pLevel.method_31607(), pBounds.method_35416()),
                    y -> {
                        class_2338 bed = new class_2338(x, y, z);
                        class_2680 state = pLevel.method_8320(bed);
                        return pLevel.method_8321(bed) == null
                                && state.method_26227().method_15769()
                                && !state.method_26220(pLevel, bed).method_1110();
                    },
                    y -> {
                        class_2338 pos = new class_2338(x, y, z);
                        return pLevel.method_8321(pos) == null
                                && replaceableSupportCell(pLevel, pos);
                    });
            // Only changed cells are written back into the map.
            if (!cell.equals(entry.getValue())) {
                dockAccess.put(entry.getKey(), cell);
            }
            for (int y = cell.bottomY(); y <= cell.groundY() + 3; y++) {
                class_2338 pos = new class_2338(x, y, z);
                if (!pBounds.method_14662(pos)
                        || pLevel.method_8321(pos) != null) {
                    continue;
                }
                class_2680 old = pLevel.method_8320(pos);
                // Cells holding anything outside accessReplaceable keep their block.
                if (!accessReplaceable(old)) {
                    continue;
                }
                class_2680 state = class_2246.field_10124.method_9564();
                if (y < cell.groundY()) {
                    state = class_2246.field_10566.method_9564();
                } else if (y == cell.groundY()) {
                    // A boardwalk, or a cell with no up direction, gets accessSurface. A
                    // non-boardwalk cell with an up direction gets field_10566 under its step.
                    state = cell.boardwalk() || cell.up() == null
                            ? accessSurface(cell.boardwalk())
                            : class_2246.field_10566.method_9564();
                } else if (y == cell.groundY() + 1 && cell.up() != null) {
                    // The up direction only decides whether a step block is placed; nothing here
                    // orients the block by it.
                    state = (cell.boardwalk()
                            ? class_2246.field_10071
                            : class_2246.field_10016).method_9564();
                }
                pLevel.method_8652(pos, state, 2);
            }
        }
    }

    /**
     * Boardwalk surfaces use field_10071 with field_11501 set to field_12679. Other cells use
     * field_10194.
     */
    static class_2680 accessSurface(boolean pBoardwalk) {
        return pBoardwalk
                ? class_2246.field_10071.method_9564()
                        .method_11657(class_2482.field_11501,
                                class_2771.field_12679)
                : class_2246.field_10194.method_9564();
    }

    /**
     * Cells that dock access may overwrite: empty or replaceable states, water, three block tags,
     * field_10255, field_10194 and settlement vegetation. Because field_10194 is also the
     * non-boardwalk surface, a later pass can rewrite that surface.
     */
    private static boolean accessReplaceable(class_2680 pState) {
        return pState.method_26215() || pState.method_45474()
                || pState.method_26227()
                        .method_15767(class_3486.field_15517)
                || pState.method_26164(class_3481.field_29822)
                || pState.method_26164(class_3481.field_25806)
                || pState.method_26164(class_3481.field_15466)
                || pState.method_27852(class_2246.field_10255)
                || pState.method_27852(class_2246.field_10194)
                || HooliganVillageClearingPiece
                        .isSettlementVegetation(pState);
    }

    /**
     * && binds before ||, so a cell qualifies when it is empty, holds a class_2346 block, or holds
     * water and has an empty collision shape.
     */
    private static boolean replaceableSupportCell(
            class_5281 pLevel, class_2338 pPos) {
        class_2680 state = pLevel.method_8320(pPos);
        return state.method_26215()
                || state.method_26204() instanceof class_2346
                || state.method_26227().method_15767(class_3486.field_15517)
                        && state.method_26220(pLevel, pPos).method_1110();
    }

    /**
     * Rebuilds field_15315 from scratch each time: the rotated template box, then both boxes of
     * each lane, then the end points of every support and dock column. It is synchronized so that
     * two concurrent calls cannot interleave one call's reset with the other's expansion.
     */
    private synchronized void expandSupportBounds() {
        field_15315 = field_15433.method_16187(field_15434, field_15432);
        for (HooliganVillageHarborDeparture.Lane lane : departureLanes) {
            field_15315.method_35412(lane.berthManeuver());
            field_15315.method_35412(lane.outward());
        }
        supports.forEach((column, support) -> {
            field_15315.method_34389(new class_2338(
                    VillagePathRaster.unpackX(column), support.bottom(),
                    VillagePathRaster.unpackZ(column)));
            field_15315.method_34389(new class_2338(
                    VillagePathRaster.unpackX(column), support.top(),
                    VillagePathRaster.unpackZ(column)));
        });
        dockAccess.forEach((column, cell) -> {
            field_15315.method_34389(new class_2338(
                    VillagePathRaster.unpackX(column), cell.bottomY(),
                    VillagePathRaster.unpackZ(column)));
            field_15315.method_34389(new class_2338(
                    VillagePathRaster.unpackX(column), cell.groundY() + 3,
                    VillagePathRaster.unpackZ(column)));
        });
    }

    /**
     * Collects the template's field_10119 blocks at or below waterY + 5 into one box, and is empty
     * when none qualify. Example: with waterY 62, a block at y 67 is kept and one at y 68 is
     * ignored.
     */
    Optional<class_3341> dockBounds() {
        class_3341 dock = null;
        for (class_3499.class_3501 info : field_15433.method_15165(field_15432, field_15434,
                class_2246.field_10119, true)) {
            if (info.comp_1341().method_10264() > waterY + 5) {
                continue;
            }
            if (dock == null) {
                dock = new class_3341(info.comp_1341());
            } else {
                dock.method_34389(info.comp_1341());
            }
        }
        return Optional.ofNullable(dock);
    }

    /**
     * Runs the cheap checks first: lane boxes, then the dock and support column bands, then the
     * bounds, and only then the exact template cells.
     */
    boolean protectsAt(class_2338 pPosition) {
        for (HooliganVillageHarborDeparture.Lane lane : departureLanes) {
            if (lane.berthManeuver().method_14662(pPosition)
                    || lane.outward().method_14662(pPosition)) {
                return true;
            }
        }
        // Uses the same column packing as the maps, so an exact key lookup finds the support or
        // dock cell at this x and z.
        long column = ((long) pPosition.method_10263() << 32)
                | (pPosition.method_10260() & 0xFFFF_FFFFL);
        Support support = supports.get(column);
        VillageDockAccess.Cell access = dockAccess.get(column);
        if (access != null && pPosition.method_10264() >= access.bottomY()
                && pPosition.method_10264() <= access.groundY() + 3) {
            return true;
        }
        if (support != null && pPosition.method_10264() >= support.bottom()
                && pPosition.method_10264() <= support.top()) {
            return true;
        }
        // No template cell can lie outside the expanded bounds, so the cache build is skipped
        // here.
        if (!field_15315.method_14662(pPosition)) {
            return false;
        }
        // Built once from the template's saved block list. Each entry's pos is transformed by the
        // piece origin and rotation and stored as a packed long. The list type ids 10 and 3 select
        // compound and int entries.
        if (protectedCells == null) {
            Set<Long> cells = new HashSet<>();
            class_2487 data = field_15433.method_15175(new class_2487());
            class_2499 blocks = data.method_10554("blocks", 10);
            for (int i = 0; i < blocks.size(); i++) {
                class_2499 pos = blocks.method_10602(i).method_10554("pos", 3);
                cells.add(VillageTemplateMetadata.transform(
                        new class_2338(pos.method_10600(0), pos.method_10600(1),
                                pos.method_10600(2)), field_15432,
                        field_15434.method_15113()).method_10063());
            }
            // Cached as an immutable set and not rebuilt on later calls.
            protectedCells = Set.copyOf(cells);
        }
        return protectedCells.contains(pPosition.method_10063());
    }
}
