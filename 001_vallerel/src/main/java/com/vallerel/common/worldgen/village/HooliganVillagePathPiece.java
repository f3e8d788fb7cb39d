/*
 * Builds one stretch of village route as a structure piece, in one of two modes. A normal piece
 * rasterizes a two-segment route (start to bend to end) of a given width, clipped to each chunk it
 * is placed in. A decoration piece made by `decorations` instead replays stored road and ground
 * columns through the step and decoration helpers. `resolvedGroundHeights` is the shared state:
 * callers may overwrite it through `useTerrainPlan` or `useGroundHeights` before placement, and
 * `pathCells` merges it over the raster. The tag constructor and `method_14943` round-trip every
 * persisted field, so a reloaded piece places the same blocks.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.worldgen.BDAWorldgenTypes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2794;
import net.minecraft.class_2902;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3481;
import net.minecraft.class_5138;
import net.minecraft.class_5281;
import net.minecraft.class_5819;
import net.minecraft.class_6625;

public final class HooliganVillagePathPiece extends class_3443 {
  private static final String START_X_TAG = "StartX";
  private static final String START_Y_TAG = "StartY";
  private static final String START_Z_TAG = "StartZ";
  private static final String BEND_X_TAG = "BendX";
  private static final String BEND_Y_TAG = "BendY";
  private static final String BEND_Z_TAG = "BendZ";
  private static final String END_X_TAG = "EndX";
  private static final String END_Y_TAG = "EndY";
  private static final String END_Z_TAG = "EndZ";
  private static final String WIDTH_TAG = "Width";
  private static final String GRADED_TAG = "Graded";
  private static final String SOIL_GRADE_TAG = "SoilGrade";
  /**
   * Added to the route width in `bounds`, so the box reaches ten columns past the outermost route
   * point on each side.
   */
  private static final int PATH_MARGIN = 10;
  /**
   * Added to the route width to get the guaranteed clearing band. For width 3 this gives 13, and
   * FEATHERED_CLEARING_WIDTH gives 21 for the feathered band.
   */
  private static final int GUARANTEED_CLEARING_WIDTH = 10;
  private static final int FEATHERED_CLEARING_WIDTH = 18;

  private final int startX;
  private final int startY;
  private final int startZ;
  private final int bendX;
  private final int bendY;
  private final int bendZ;
  private final int endX;
  private final int endY;
  private final int endZ;
  private final int width;
  private final boolean graded;
  private final boolean soilGrade;
  /**
   * Maps packed column keys to the ground height to use there. It starts empty and is replaced as
   * a whole, never edited in place. In decoration mode it holds the road columns themselves.
   */
  private Map<Long, Integer> resolvedGroundHeights = Map.of();
  private boolean decorationOnly;
  private Map<Long, Integer> decorationGround = Map.of();
  private Set<Long> decorationProtection = Set.of();
  /**
   * Lazily built crop columns used by `protectsDecorationAt`. It is null until that method's first
   * decoration-mode call, and it is neither saved nor loaded.
   */
  private Set<Long> cropProtection;

  /**
   * The roads map must not be empty, because its first key is read unconditionally and an empty
   * map makes `next()` throw.
   */
  static HooliganVillagePathPiece decorations(Map<Long, Integer> roads,
                                              Map<Long, Integer> ground,
                                              Set<Long> protection,
                                              int minBuildHeight,
                                              int maxBuildHeight) {
    // Whichever key the map iterates first seeds a degenerate route in which start, bend and end
    // are the same point. Placement in decoration mode never reads those coordinates.
    long first = roads.keySet().iterator().next();
    int x = VillagePathRaster.unpackX(first);
    int z = VillagePathRaster.unpackZ(first);
    int y = roads.get(first);
    HooliganVillagePathPiece piece = new HooliganVillagePathPiece(
        x, y, z, x, y, z, x, y, z, 1, minBuildHeight, maxBuildHeight);
    piece.decorationOnly = true;
    piece.resolvedGroundHeights = VillageColumnCollections.copyMap(roads);
    piece.decorationGround = VillageColumnCollections.copyMap(ground);
    piece.decorationProtection = VillageColumnCollections.copySet(protection);
    int minX = Integer.MAX_VALUE;
    int minZ = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxZ = Integer.MIN_VALUE;
    for (long column : ground.keySet()) {
      minX = Math.min(minX, VillagePathRaster.unpackX(column));
      maxX = Math.max(maxX, VillagePathRaster.unpackX(column));
      minZ = Math.min(minZ, VillagePathRaster.unpackZ(column));
      maxZ = Math.max(maxZ, VillagePathRaster.unpackZ(column));
    }
    // Replaces the inherited field_15315 box, which the constructor padded around the single seed
    // point. The new box spans the X/Z extent of the ground columns, not the road columns, and the
    // full build height with an inclusive top of maxBuildHeight - 1.
    piece.field_15315 = new class_3341(
        minX, minBuildHeight, minZ, maxX, maxBuildHeight - 1, maxZ);
    return piece;
  }

  public HooliganVillagePathPiece(
      int startX,
      int startY,
      int startZ,
      int bendX,
      int bendY,
      int bendZ,
      int endX,
      int endY,
      int endZ,
      int width,
      int minBuildHeight,
      int maxBuildHeight) {
    // The box is computed from the raw arguments before any field is set. `bounds` clamps the
    // width itself for that reason.
    super(BDAWorldgenTypes.HOOLIGAN_VILLAGE_PATH_PIECE.get(), 0, bounds(
        startX, startZ, bendX, bendZ, endX, endZ, width, minBuildHeight, maxBuildHeight));
    this.startX = startX;
    this.startY = startY;
    this.startZ = startZ;
    this.bendX = bendX;
    this.bendY = bendY;
    this.bendZ = bendZ;
    this.endX = endX;
    this.endY = endY;
    this.endZ = endZ;
    // A width of zero or less becomes 1, so the raster always covers at least one column across.
    this.width = Math.max(1, width);
    // Both flags are always true for pieces built here, including decoration pieces. Only a
    // tag-loaded piece can carry false and reach the clearing, graded or surface branches in
    // method_14931.
    this.graded = true;
    this.soilGrade = true;
  }

  /**
   * Rebuilds a piece from the keys written by method_14943.
   */
  public HooliganVillagePathPiece(class_2487 tag) {
    super(BDAWorldgenTypes.HOOLIGAN_VILLAGE_PATH_PIECE.get(), tag);
    this.startX = tag.method_10550(START_X_TAG);
    this.startY = tag.method_10550(START_Y_TAG);
    this.startZ = tag.method_10550(START_Z_TAG);
    this.bendX = tag.method_10550(BEND_X_TAG);
    this.bendY = tag.method_10550(BEND_Y_TAG);
    this.bendZ = tag.method_10550(BEND_Z_TAG);
    this.endX = tag.method_10550(END_X_TAG);
    this.endY = tag.method_10550(END_Y_TAG);
    this.endZ = tag.method_10550(END_Z_TAG);
    this.width = Math.max(1, tag.method_10550(WIDTH_TAG));
    this.graded = tag.method_10577(GRADED_TAG);
    this.soilGrade = tag.method_10577(SOIL_GRADE_TAG);
    // The column keys and heights are parallel arrays, with the entry at each index forming one
    // pair. If their lengths differ, loading fails with IllegalArgumentException instead of
    // pairing columns wrongly.
    long[] columns = tag.method_10565("ResolvedColumns");
    int[] resolvedHeights = tag.method_10561("ResolvedHeights");
    if (columns.length != resolvedHeights.length) {
      throw new IllegalArgumentException("Mismatched village route columns");
    }
    Map<Long, Integer> resolved = new HashMap<>();
    for (int index = 0; index < columns.length; index++) {
      resolved.put(columns[index], resolvedHeights[index]);
    }
    this.resolvedGroundHeights = VillageColumnCollections.copyMap(resolved);
    // The decoration arrays are written only for decoration pieces. For other pieces these reads
    // depend on how the tag answers keys it does not hold.
    this.decorationOnly = tag.method_10577("DecorationOnly");
    long[] groundColumns = tag.method_10565("DecorationColumns");
    int[] groundHeights = tag.method_10561("DecorationHeights");
    if (groundColumns.length != groundHeights.length) {
      throw new IllegalArgumentException("Mismatched village decoration columns");
    }
    Map<Long, Integer> ground = new HashMap<>();
    for (int index = 0; index < groundColumns.length; index++) {
      ground.put(groundColumns[index], groundHeights[index]);
    }
    this.decorationGround = VillageColumnCollections.copyMap(ground);
    // Protection columns are stored as one long array and rebuilt as a set, so any duplicates
    // collapse.
    this.decorationProtection = VillageColumnCollections.copySet(Arrays.stream(tag.method_10565("DecorationProtection"))
        .boxed()
        .collect(Collectors.toSet()));
  }

  /**
   * Keys are sorted before writing so the arrays do not depend on hash iteration order. Each
   * heights array is filled in the same sorted order, keeping the pairs aligned for the tag
   * constructor.
   */
  @Override
  protected void method_14943(class_6625 context, class_2487 tag) {
    tag.method_10569(START_X_TAG, this.startX);
    tag.method_10569(START_Y_TAG, this.startY);
    tag.method_10569(START_Z_TAG, this.startZ);
    tag.method_10569(BEND_X_TAG, this.bendX);
    tag.method_10569(BEND_Y_TAG, this.bendY);
    tag.method_10569(BEND_Z_TAG, this.bendZ);
    tag.method_10569(END_X_TAG, this.endX);
    tag.method_10569(END_Y_TAG, this.endY);
    tag.method_10569(END_Z_TAG, this.endZ);
    tag.method_10569(WIDTH_TAG, this.width);
    tag.method_10556(GRADED_TAG, this.graded);
    tag.method_10556(SOIL_GRADE_TAG, this.soilGrade);
    long[] columns = resolvedGroundHeights.keySet()
        .stream()
        .sorted()
        .mapToLong(Long::longValue)
        .toArray();
    int[] heights = new int[columns.length];
    for (int index = 0; index < columns.length; index++) {
      heights[index] = resolvedGroundHeights.get(columns[index]);
    }
    tag.method_10564("ResolvedColumns", columns);
    tag.method_10539("ResolvedHeights", heights);
    if (decorationOnly) {
      tag.method_10556("DecorationOnly", true);
      long[] groundColumns = decorationGround.keySet()
          .stream()
          .sorted()
          .mapToLong(Long::longValue)
          .toArray();
      int[] groundHeights = new int[groundColumns.length];
      for (int index = 0; index < groundColumns.length; index++) {
        groundHeights[index] = decorationGround.get(groundColumns[index]);
      }
      tag.method_10564("DecorationColumns", groundColumns);
      tag.method_10539("DecorationHeights", groundHeights);
      tag.method_10564("DecorationProtection", decorationProtection.stream()
          .sorted()
          .mapToLong(Long::longValue)
          .toArray());
    }
  }

  /**
   * Runs once per chunk that the piece touches, with chunkBounds limiting where it works.
   */
  @Override
  public void method_14931(
      class_5281 level,
      class_5138 structureManager,
      class_2794 generator,
      class_5819 random,
      class_3341 chunkBounds,
      class_1923 chunkPos,
      class_2338 pivot) {
    // Decoration pieces place steps first and then decorations, both limited to chunkBounds, and
    // skip all rasterizing.
    if (decorationOnly) {
      VillageRoadSteps.place(level, resolvedGroundHeights,
          decorationGround, decorationProtection, chunkBounds);
      VillagePathDecoration.decorate(level, resolvedGroundHeights,
          decorationGround, decorationProtection, chunkBounds);
      return;
    }
    // Rasterizes three nested bands around the route: the path itself, the guaranteed clearing
    // band and the wider feathered band. Each is clipped to the four chunkBounds extents passed
    // last, so only this chunk's columns come back.
    VillagePathRaster.ClippedLayers layers = VillagePathRaster.clippedLayers(
        startX,
        startY,
        startZ,
        bendX,
        bendY,
        bendZ,
        endX,
        endY,
        endZ,
        width,
        width + GUARANTEED_CLEARING_WIDTH,
        width + FEATHERED_CLEARING_WIDTH,
        chunkBounds.method_35415(),
        chunkBounds.method_35418(),
        chunkBounds.method_35417(),
        chunkBounds.method_35420());
    // Clearing runs only without soil grading, and it runs before any path cell is placed.
    if (!soilGrade) {
      this.clearPathInfluence(level, layers);
    }
    for (Map.Entry<Long, Integer> pathCell : layers.pathCells().entrySet()) {
      long packedCell = pathCell.getKey();
      int x = VillagePathRaster.unpackX(packedCell);
      int z = VillagePathRaster.unpackZ(packedCell);
      // Soil grading prefers the resolved height for the column and falls back to the raster
      // height. The graded branch uses the raster height directly, and surface paths find their
      // own height.
      if (soilGrade) {
        VillageTerrainGrading.gradePlannedRoad(level,
            x,
            resolvedGroundHeights.getOrDefault(packedCell, pathCell.getValue()),
            z);
      } else if (graded) {
        placeGradedPath(level, x, pathCell.getValue(), z);
      } else {
        placeSurfacePath(level, x, z);
      }
    }
  }

  /**
   * Removes vegetation above the route. Every guaranteed cell is cleared, while a feathered cell
   * outside that band is cleared only when `keepFeatherCell` accepts it, which roughens the edge.
   */
  private void clearPathInfluence(class_5281 level,
                                  VillagePathRaster.ClippedLayers layers) {
    class_2338.class_2339 cursor = new class_2338.class_2339();
    for (Map.Entry<Long, Integer> clearingCell : layers.featheredClearingCells().entrySet()) {
      long packed = clearingCell.getKey();
      int x = VillagePathRaster.unpackX(packed);
      int z = VillagePathRaster.unpackZ(packed);
      if (!layers.guaranteedClearingCells().contains(packed)
          && !keepFeatherCell(x, z)) {
        continue;
      }
      // Scans from 6 below to 36 above the cell's height, clamped to the level's limits. For
      // height 64 that is Y 58 through 100.
      int minY = Math.max(level.method_31607(), clearingCell.getValue() - 6);
      int maxY = Math.min(level.method_31600() - 1,
          clearingCell.getValue() + 36);
      for (int y = minY; y <= maxY; y++) {
        cursor.method_10103(x, y, z);
        class_2680 state = level.method_8320(cursor);
        // Only settlement vegetation with no method_8321 result is replaced, using flag 2 rather
        // than the flag 3 used elsewhere.
        if (HooliganVillageClearingPiece.isSettlementVegetation(state)
            && level.method_8321(cursor) == null) {
          level.method_8652(cursor, class_2246.field_10124.method_9564(), 2);
        }
      }
    }
  }

  // Deterministic per-column hash, seeded by the path start, that keeps about three quarters of the feathered cells.
  private boolean keepFeatherCell(int x, int z) {
    // Each coordinate is promoted to long before multiplying, so the products cannot overflow int.
    long value = x * 341873128712L ^ z * 132897987541L;
    // startX goes into the high 32 bits and startZ, masked, into the low 32 bits. The mask stops a
    // negative startZ from sign-extending over startX's bits, and mixing in the start point gives
    // different routes different edge patterns.
    value ^= (long) this.startX << 32 ^ (this.startZ & 0xffffffffL);
    // Folds the high bits down and multiplies so the low two bits depend on the whole value. A
    // cell is dropped only when both of those bits are zero.
    value ^= value >>> 33;
    value *= -49064778989728563L;
    return (value & 3L) != 0L;
  }

  /**
   * Decoration pieces return their stored road map as is.
   */
  Map<Long, Integer> pathCells() {
    if (decorationOnly) {
      return resolvedGroundHeights;
    }
    // Rasterizes the whole route, unclipped, at the piece's width.
    Map<Long, Integer> cells = new HashMap<>(VillagePathRaster.cells(startX,
        startY,
        startZ,
        bendX,
        bendY,
        bendZ,
        endX,
        endY,
        endZ,
        width));
    // `replaceAll` only rewrites raster columns, so a resolved height for a column the raster does
    // not produce is not added.
    cells.replaceAll((column, height) -> resolvedGroundHeights.getOrDefault(column, height));
    return VillageColumnCollections.copyMap(cells);
  }

  /**
   * True only for decoration pieces, and only for blocks from the column's ground height up to
   * three above it in a crop column. For ground 70, Y 70 through 73 are protected.
   */
  boolean protectsDecorationAt(class_2338 position) {
    if (!decorationOnly) {
      return false;
    }
    if (cropProtection == null) {
      // Lamp columns feed the crop-field search, and the resulting fields give the crop columns.
      // The chain runs once and its result is cached.
      cropProtection = VillagePathDecoration.cropColumns(VillagePathDecoration.cropFields(
          resolvedGroundHeights,
          decorationGround,
          decorationProtection,
          Set.copyOf(VillagePathDecoration.lampColumns(
              resolvedGroundHeights,
              decorationGround,
              decorationProtection).values())));
    }
    // This key must pack columns the same way as the keys in `decorationGround`, or every lookup
    // misses.
    long column = VillageLotGrading.columnKey(position.method_10263(), position.method_10260());
    Integer ground = decorationGround.get(column);
    return ground != null
        && cropProtection.contains(column)
        && position.method_10264() >= ground
        && position.method_10264() <= ground + 3;
  }

  /**
   * Non-decoration pieces plan no verge details.
   */
  Map<class_2338, class_2680> plannedVergeDetails() {
    return decorationOnly
        ? VillagePathDecoration.vergeDetails(resolvedGroundHeights,
        decorationGround,
        decorationProtection)
        : Map.of();
  }

  void useTerrainPlan(VillageTerrainBlendPlan.Plan plan) {
    this.useGroundHeights(plan.groundHeights());
  }

  /**
   * Each column returned by `pathCells` takes the height from the given map, or otherwise keeps
   * its current height. Heights from an earlier call carry over, and columns outside the route are
   * ignored.
   */
  void useGroundHeights(Map<Long, Integer> groundHeights) {
    Map<Long, Integer> resolved = new HashMap<>();
    this.pathCells().forEach((column, height) -> resolved.put(
        column, groundHeights.getOrDefault(column, height)));
    this.resolvedGroundHeights = VillageColumnCollections.copyMap(resolved);
  }

  private static void placeGradedPath(
      class_5281 level,
      int x,
      int groundY,
      int z) {
    // Grades the column to groundY with the default state of class_2246.field_10194 as its
    // surface.
    VillageTerrainGrading.gradeColumn(
        level, x, groundY, z, class_2246.field_10194.method_9564());
  }

  private static void placeSurfacePath(
      class_5281 level,
      int x,
      int z) {
    // The search starts one block below the method_8624 height for field_13194.
    int topY = level.method_8624(
        class_2902.class_2903.field_13194, x, z)
        - 1;
    class_2338.class_2339 cursor = new class_2338.class_2339(x, topY, z);
    // Walks down at most 20 blocks and stops above method_31607. If no usable block is found in
    // that range, the column is left unchanged.
    for (int depth = 0; depth < 20 && cursor.method_10264() > level.method_31607(); depth++) {
      class_2680 ground = level.method_8320(cursor);
      // The walk stops at the first block whose method_26227 state fails method_15769, and no path
      // is placed below it.
      if (!ground.method_26227().method_15769()) {
        return;
      }
      class_2680 pathState = pathState(ground);
      if (pathState != null) {
        class_2338 above = cursor.method_10084();
        class_2680 aboveState = level.method_8320(above);
        if (!aboveState.method_26227().method_15769()) {
          return;
        }
        // Clears up to three blocks starting directly above the chosen block. The path block
        // itself is then written with flag 3.
        clearNaturalObstruction(level, above);
        level.method_8652(cursor, pathState, 3);
        return;
      }
      cursor.method_10100(0, -1, 0);
    }
  }

  /**
   * Returns the state to place, or null to keep descending. A block that is already field_10194 is
   * returned unchanged, keeping its state.
   */
  private static class_2680 pathState(class_2680 ground) {
    if (ground.method_27852(class_2246.field_10194)) {
      return ground;
    }
    // This check comes before the field_29822 tag test, so field_10402 yields null even if it
    // carries that tag.
    if (ground.method_27852(class_2246.field_10402)) {
      return null;
    }
    if (ground.method_26164(class_3481.field_29822)) {
      return class_2246.field_10194.method_9564();
    }
    if (ground.method_26164(class_3481.field_25806)
        || ground.method_27852(class_2246.field_10255)
        || ground.method_27852(class_2246.field_10102)
        || ground.method_27852(class_2246.field_10534)
        || ground.method_27852(class_2246.field_10491)) {
      return class_2246.field_10194.method_9564();
    }
    return null;
  }

  /**
   * Checks the target position and the two blocks above it.
   */
  private static void clearNaturalObstruction(class_5281 level, class_2338 position) {
    for (int height = 0; height < 3; height++) {
      class_2338 obstruction = position.method_10086(height);
      class_2680 state = level.method_8320(obstruction);
      // Blocks tagged field_29822 or field_25806 pass `isNaturalPathReplaceable` but are kept
      // here, as are any blocks that have a method_8321 result.
      if (isNaturalPathReplaceable(state)
          && level.method_8321(obstruction) == null
          && !state.method_26164(class_3481.field_29822)
          && !state.method_26164(class_3481.field_25806)) {
        level.method_8652(obstruction, class_2246.field_10124.method_9564(), 3);
      }
    }
  }

  /**
   * A block that fails the fluid check is never replaceable, whatever its tags.
   */
  private static boolean isNaturalPathReplaceable(class_2680 state) {
    if (!state.method_26227().method_15769()) {
      return false;
    }
    return state.method_26215()
        || state.method_26164(class_3481.field_29822)
        || state.method_26164(class_3481.field_15466)
        || state.method_26164(class_3481.field_25806)
        || state.method_26164(class_3481.field_15503)
        || state.method_26164(class_3481.field_39030)
        || state.method_26164(class_3481.field_44470)
        || state.method_26164(class_3481.field_29823)
        || state.method_27852(class_2246.field_10255)
        || state.method_27852(class_2246.field_10460)
        || state.method_27852(class_2246.field_27879);
  }

  private static class_3341 bounds(
      int startX,
      int startZ,
      int bendX,
      int bendZ,
      int endX,
      int endZ,
      int width,
      int minBuildHeight,
      int maxBuildHeight) {
    // The margin is the clamped width plus PATH_MARGIN. With start (0,0), bend (20,5), end
    // (30,-10) and width 3, the margin is 13, giving X -13 to 43 and Z -23 to 18.
    int margin = Math.max(1, width) + PATH_MARGIN;
    int minX = Math.min(startX, Math.min(bendX, endX)) - margin;
    int maxX = Math.max(startX, Math.max(bendX, endX)) + margin;
    int minZ = Math.min(startZ, Math.min(bendZ, endZ)) - margin;
    int maxZ = Math.max(startZ, Math.max(bendZ, endZ)) + margin;
    return new class_3341(minX, minBuildHeight, minZ, maxX, maxBuildHeight - 1, maxZ);
  }
}
