/*
 * Checks whether a dragon's swing has room above the terrain beneath it, within a per-entity,
 * per-tick budget. footprint turns a set of centers into a bounds box. sample reserves budget,
 * confirms the chunk columns around the box are present and collects collision shapes for
 * fromShapes. fromShapes sweeps a thin plate down through those shapes to find a surface top and
 * wraps the result in an Envelope. Callers then use the Envelope to lift targets, validate
 * segments and build Receipts that copy the Budget's counters. An Envelope from sample stays
 * current only for its own tick, level and the exact chunk objects it saw.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.client.render.entity.DragonTerrainBodySupport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_247;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3532;
import net.minecraft.class_3965;

/** Per-tick terrain clearance checks for dragon swings. */
public final class DragonSwingClearance {
  /**
   * Per-tick caps: four snapshots, 384 reserved cells and 16 forecast frames; the 96-shape cap
   * applies to each fromShapes call.
   */
  private static final int MAX_SNAPSHOTS = 4;
  private static final int MAX_CELLS = 384;
  private static final int MAX_SHAPES = 96;
  private static final int FORECAST_FRAMES = 16;
  /**
   * Weak keys let a dragon's Budget go once nothing else holds the entity; access is synchronized
   * because WeakHashMap has no locking of its own.
   */
  private static final Map<class_1309, Budget> ENTITY_BUDGETS = new WeakHashMap<>();

  private DragonSwingClearance() {
  }

  /** Returns the entity-scoped budget, reset for the given tick. */
  public static Budget budgetFor(final class_1309 dragon, final int tick) {
    // Repeated calls in the same tick return the same Budget with its counters kept, so all work
    // in one tick shares one set of limits.
    synchronized (ENTITY_BUDGETS) {
      final Budget budget = ENTITY_BUDGETS.computeIfAbsent(dragon, ignored -> new Budget());
      budget.beginTick(tick);
      return budget;
    }
  }

  /** Per-tick limits on clearance snapshots, shape work and forecast frames. */
  public static final class Budget {
    private final DragonTerrainBodySupport.PlanningBudget planning =
        new DragonTerrainBodySupport.PlanningBudget();
    /**
     * Starts at Integer.MIN_VALUE so the first beginTick with any other tick resets the counters.
     */
    private int tick = Integer.MIN_VALUE;
    private int snapshots;
    private int cells;
    private int shapes;
    private int shapeTests;
    private int forecastFrames;
    private int extraCurrentIk;
    /**
     * Once set, every reserve and forecast fails for the rest of the tick; only beginTick with a
     * different tick clears it.
     */
    private boolean exhausted;

    public void beginTick(final int value) {
      // A repeat call for the current tick keeps all counters, including exhausted.
      if (this.tick == value) {
        return;
      }
      this.tick = value;
      this.snapshots = this.cells = this.shapes = this.shapeTests = 0;
      this.forecastFrames = this.extraCurrentIk = 0;
      this.exhausted = false;
      this.planning.reset();
    }

    public boolean reserve(final class_238 eligible) {
      // live starts as the padded cell count, at most 96, and then gains two layers of the
      // unpadded footprint; a -1 from paddedCells stays negative and fails below.
      int live = paddedCells(eligible);
      if (live >= 0) {
        // Also counts two layers of the block footprint.
        live += 2 * (class_3532.method_15357(eligible.field_1320)
            - class_3532.method_15357(eligible.field_1323) + 1)
            * (class_3532.method_15357(eligible.field_1324)
            - class_3532.method_15357(eligible.field_1321) + 1);
      }
      // The cell test is written as cells > MAX_CELLS - live, so no sum is formed. Example: with
      // both footprint counts at 2, live is 96 + 8 = 104; three reservations bring cells to 312,
      // and a fourth fails because 312 > 384 - 104. Any failure also sets exhausted.
      if (this.exhausted || live < 0 || this.snapshots == MAX_SNAPSHOTS
          || this.cells > MAX_CELLS - live) {
        this.exhausted = true;
        return false;
      }
      this.snapshots++;
      this.cells += live;
      return true;
    }

    /**
     * Each call spends one of 16 frames; the 17th call in a tick fails and marks the whole budget
     * exhausted, so later reserve calls fail too.
     */
    public boolean forecast() {
      if (this.exhausted || this.forecastFrames >= FORECAST_FRAMES) {
        this.exhausted = true;
        return false;
      }
      this.forecastFrames++;
      return true;
    }

    public DragonTerrainBodySupport.PlanningBudget planning() {
      return this.planning;
    }

    /**
     * Only counted; it limits nothing and is reported only in receipts.
     */
    public void extraCurrentIk() {
      this.extraCurrentIk++;
    }

    public int snapshots() {
      return this.snapshots;
    }

    public int cells() {
      return this.cells;
    }

    public int shapes() {
      return this.shapes;
    }

    public int shapeTests() {
      return this.shapeTests;
    }

    public int forecastFrames() {
      return this.forecastFrames;
    }

    public boolean exhausted() {
      return this.exhausted;
    }
  }

  /**
   * Returns the cell count of the box padded by one block on each side, or {@code -1} when the box
   * is invalid or too large.
   */
  public static int paddedCells(final class_238 box) {
    // Rejects null, non-finite or empty boxes and any box more than about 2.3 high before counting
    // anything.
    if (!finite(box) || box.field_1325 - box.field_1322 > 2.300001) {
      return -1;
    }
    final int west = class_3532.method_15357(box.field_1320 + 1.0e-7)
        - class_3532.method_15357(box.field_1323 - 1.0e-7) + 1;
    final int level = class_3532.method_15357(box.field_1325 + 1.0e-7)
        - class_3532.method_15357(box.field_1322 - 1.0e-7) + 1;
    final int north = class_3532.method_15357(box.field_1324 + 1.0e-7)
        - class_3532.method_15357(box.field_1321 - 1.0e-7) + 1;
    // Allows at most 2 by 4 by 2 before padding; any count outside these ranges returns -1.
    if (west <= 0 || west > 2 || level <= 0 || level > 4 || north <= 0 || north > 2) {
      return -1;
    }
    // Pads each count by one on both sides, so the largest accepted box gives 4 * 6 * 4 = 96 cells
    // and a 1 by 1 by 1 box gives 3 * 3 * 3 = 27.
    return (west + 2) * (level + 2) * (north + 2);
  }

  /**
   * Each maximum must also be strictly greater than its minimum, so a flat or inverted box fails.
   */
  private static boolean finite(final class_238 box) {
    return box != null && Double.isFinite(box.field_1323) && Double.isFinite(box.field_1322)
        && Double.isFinite(box.field_1321) && Double.isFinite(box.field_1320)
        && Double.isFinite(box.field_1325) && Double.isFinite(box.field_1324)
        && box.field_1320 > box.field_1323 && box.field_1325 > box.field_1322
        && box.field_1324 > box.field_1321;
  }

  public static class_238 footprint(
      final List<FlightVector> centers,
      final double scale,
      final double top,
      final double bottom) {
    // Needs at least two centers, a positive finite scale and a top strictly above the bottom;
    // otherwise null is returned.
    if (centers.size() < 2 || !Double.isFinite(scale) || scale <= 0.0 || !Double.isFinite(top)
        || !Double.isFinite(bottom) || top <= bottom) {
      return null;
    }
    double minimumX = Double.POSITIVE_INFINITY;
    double minimumZ = minimumX;
    double maximumX = Double.NEGATIVE_INFINITY;
    double maximumZ = maximumX;
    // Any null or non-finite center voids the whole footprint; y is checked but only x and z set
    // the box, while top and bottom set its height.
    for (final FlightVector center : centers) {
      if (center == null || !Double.isFinite(center.x()) || !Double.isFinite(center.y())
          || !Double.isFinite(center.z())) {
        return null;
      }
      minimumX = Math.min(minimumX, center.x());
      maximumX = Math.max(maximumX, center.x());
      minimumZ = Math.min(minimumZ, center.z());
      maximumZ = Math.max(maximumZ, center.z());
    }
    // The horizontal margin grows with scale; for scale 20 the box reaches 0.9 past the outermost
    // centers.
    final double allowance = 0.045 * scale;
    return new class_238(minimumX - allowance, bottom, minimumZ - allowance, maximumX + allowance,
        top, maximumZ + allowance);
  }

  /**
   * The weak reference keeps the envelope from holding a chunk alive; current() compares against
   * it by reference.
   */
  private record ChunkIdentity(int x, int z, WeakReference<class_2791> chunk) {
  }

  /**
   * Returns null as soon as any column fails, so a partial list is never returned.
   */
  private static List<ChunkIdentity> chunks(final class_1937 level, final class_238 eligible) {
    final List<ChunkIdentity> identities = new ArrayList<>(4);
    // Widens the bounds by 1.0 on each horizontal side and shifts right by 4, walking every
    // 16-wide column the widened box touches.
    for (int x = class_3532.method_15357(eligible.field_1323 - 1.0) >> 4;
        x <= class_3532.method_15357(eligible.field_1320 + 1.0) >> 4; x++) {
      for (int z = class_3532.method_15357(eligible.field_1321 - 1.0) >> 4;
          z <= class_3532.method_15357(eligible.field_1324 + 1.0) >> 4; z++) {
        if (!level.method_8393(x, z)) {
          return null;
        }
        final class_2791 chunk = level.method_8402(x, z, class_2806.field_12803, false);
        if (chunk == null) {
          return null;
        }
        identities.add(new ChunkIdentity(x, z, new WeakReference<>(chunk)));
      }
    }
    return List.copyOf(identities);
  }

  /** Samples block collision shapes in the bounds and builds an envelope on the surface below. */
  public static Result sample(
      final class_1309 dragon, final int tick, final class_238 eligible, final Budget budget) {
    // Checked first so oversized bounds do not spend budget.
    if (paddedCells(eligible) < 0) {
      return new Result(null, "clearance_oversized");
    }
    // Budget is spent before the chunk and shape checks, so a later failure still uses up a
    // snapshot and its cells.
    if (!budget.reserve(eligible)) {
      return new Result(null, "clearance_volume_budget");
    }
    final List<ChunkIdentity> support = chunks(dragon.method_37908(), eligible);
    if (support == null) {
      return new Result(null, "clearance_unloaded");
    }
    final Result result = fromShapes(
        tick, eligible, dragon.method_37908().method_20812(dragon, eligible), budget);
    // Failures from fromShapes are returned unchanged, without a level or chunks.
    if (result.envelope == null) {
      return result;
    }
    // The band is a 0.01-thick slab starting at the surface top across the whole footprint; if
    // method_22345 reports anything in it, the sample fails as clearance_fluid.
    final class_238 band = new class_238(
        eligible.field_1323, result.envelope.top, eligible.field_1321, eligible.field_1320,
        result.envelope.top + 0.01, eligible.field_1324);
    if (dragon.method_37908().method_22345(band)) {
      return new Result(null, "clearance_fluid");
    }
    // Remembered so current() can confirm the same level and chunks are still loaded.
    result.envelope.level = new WeakReference<>(dragon.method_37908());
    result.envelope.chunks = support;
    return result;
  }

  /** Builds the envelope from the given collision shapes. */
  public static Result fromShapes(
      final int tick, final class_238 eligible, final Iterable<class_265> source,
      final Budget budget) {
    // Repeated here because fromShapes is public and can be called without sample.
    if (paddedCells(eligible) < 0) {
      return new Result(null, "clearance_oversized");
    }
    // Thin plate at the top of the bounds, swept down to find the surface.
    final List<class_265> shapes = new ArrayList<>();
    // The plate is 0.001 thick at the top of eligible, and its bottom is where the drop is
    // measured from.
    final class_238 plate = new class_238(
        eligible.field_1323, eligible.field_1325 - 0.001, eligible.field_1321, eligible.field_1320,
        eligible.field_1325, eligible.field_1324);
    for (final class_265 shape : source) {
      // Shapes for which method_1110 is true are skipped and count toward neither limit.
      if (shape.method_1110()) {
        continue;
      }
      // The 97th kept shape fails the whole call rather than truncating the list; budget.shapes
      // keeps the running total for the tick.
      if (shapes.size() == MAX_SHAPES) {
        return new Result(null, "clearance_shape_budget");
      }
      // Counted before the overhead test, so a shape that fails as overhead is still counted.
      budget.shapes++;
      // A shape touching the plate blocks the top of the volume.
      if (class_259.method_1074(shape, class_259.method_1078(plate), class_247.field_16896)) {
        return new Result(null, "clearance_overhead");
      }
      shapes.add(shape);
    }
    // Negative: the distance from the plate bottom down to the bottom of eligible.
    final double requestedDrop = eligible.field_1322 - plate.field_1322;
    final double drop = class_259.method_1085(
        class_2350.class_2351.field_11052, plate, shapes, requestedDrop);
    // A surface is found only when the sweep stops strictly between start and the requested drop.
    if (drop <= requestedDrop || drop >= 0.0) {
      return new Result(null, "clearance_no_surface");
    }
    // Example: with eligible from y 60.0 to 62.3, the plate bottom is 62.299 and requestedDrop is
    // -2.299; a sweep result of -1.299 gives a top of 61.0. The kept shapes are stored as an
    // immutable copy.
    return new Result(
        new Envelope(tick, eligible, plate.field_1322 + drop, List.copyOf(shapes)), null);
  }

  /**
   * Each Result built here has exactly one of envelope and failure non-null.
   */
  public record Result(Envelope envelope, String failure) {
  }

  /**
   * clearanceTop is a boxed Double so failure receipts can carry null.
   */
  public record Receipt(
      int tick,
      class_238 footprint,
      Double clearanceTop,
      String status,
      class_243 hitPoint,
      class_2350 hitFace,
      int snapshots,
      int sampledCells,
      int cachedShapes,
      int shapeTests,
      int forecastFrames,
      int extraCurrentIk,
      boolean budgetExhausted) {
  }

  public static final class Envelope {
    private final int tick;
    private final class_238 bounds;
    private final double top;
    private final List<class_265> shapes;
    /**
     * Empty until sample fills it, so current() is false for an envelope made only by fromShapes.
     */
    private WeakReference<class_1937> level = new WeakReference<>(null);
    private List<ChunkIdentity> chunks = List.of();
    /**
     * Set by the latest validate call and cleared at its start; receipt reports them.
     */
    private class_243 hitPoint;
    private class_2350 hitFace;

    private Envelope(
        final int tick,
        final class_238 bounds,
        final double top,
        final List<class_265> shapes) {
      this.tick = tick;
      this.bounds = bounds;
      this.top = top;
      this.shapes = shapes;
    }

    public int tick() {
      return this.tick;
    }

    /**
     * Compares only the tick; current() also checks the level and the chunks.
     */
    public boolean validAt(final int value) {
      return this.tick == value;
    }

    public class_238 bounds() {
      return this.bounds;
    }

    public double top() {
      return this.top;
    }

    /**
     * Horizontal test only, with inclusive edges; y is checked separately in validate.
     */
    public boolean contains(final FlightVector position) {
      return position.x() >= this.bounds.field_1323 && position.x() <= this.bounds.field_1320
          && position.z() >= this.bounds.field_1321 && position.z() <= this.bounds.field_1324;
    }

    public boolean current(final class_1309 dragon, final int tick) {
      final class_1937 current = this.level.get();
      // The level is compared by reference with the dragon's present level.
      if (!validAt(tick) || current == null || current != dragon.method_37908()) {
        return false;
      }
      for (final ChunkIdentity identity : this.chunks) {
        final class_2791 exact = identity.chunk.get();
        // Each column must still be reported present and return the same chunk object it did at
        // sample time, so a reloaded column counts as changed.
        if (exact == null || !current.method_8393(identity.x, identity.z)
            || current.method_8402(identity.x, identity.z, class_2806.field_12803, false) != exact) {
          return false;
        }
      }
      return true;
    }

    public FlightVector target(final FlightVector actual, final double scale) {
      // Raises y to at least top + 0.008 * scale and never lowers it; with scale 20 and top 61.0
      // the floor is 61.16.
      return new FlightVector(actual.x(), Math.max(actual.y(), this.top + 0.008 * scale), actual.z());
    }

    /** Checks the segment and requires the end to sit at or above the surface top. */
    public String validate(
        final FlightVector start, final FlightVector end, final Budget budget) {
      return validate(start, end, budget, true);
    }

    /** Checks the segment without requiring the end to reach the surface top. */
    public String validateHold(
        final FlightVector start, final FlightVector end, final Budget budget) {
      return validate(start, end, budget, false);
    }

    private String validate(
        final FlightVector start,
        final FlightVector end,
        final Budget budget,
        final boolean requireSurfaceBearingToGoal) {
      // Cleared first so a receipt never shows a hit left over from an earlier call.
      this.hitPoint = null;
      this.hitFace = null;
      // A null start means only the end point is checked.
      if (!contains(end) || (start != null && !contains(start))) {
        return "clearance_footprint_exit";
      }
      // The 1.0e-7 tolerance lets an end resting exactly on the top pass.
      if (requireSurfaceBearingToGoal && end.y() < this.top - 1.0e-7) {
        return "clearance_below_top";
      }
      if (end.y() < this.bounds.field_1322 || end.y() > this.bounds.field_1325
          || (start != null
              && (start.y() < this.bounds.field_1322 || start.y() > this.bounds.field_1325))) {
        return "clearance_vertical_exit";
      }
      final class_243 destination = vec(end);
      // With no start, origin equals destination, so the segment test reduces to the end point.
      final class_243 origin = start == null ? destination : vec(start);
      // Shapes are tested in stored order and the first hit wins; shapeTests grows once for each
      // shape examined, including the one that hits.
      for (final class_265 shape : this.shapes) {
        budget.shapeTests++;
        // A tiny cube around the origin is tested before the segment, so a start inside a shape is
        // reported as clearance_inside_start with no face.
        final class_238 point = new class_238(
            origin.field_1352 - 1.0e-7, origin.field_1351 - 1.0e-7, origin.field_1350 - 1.0e-7,
            origin.field_1352 + 1.0e-7, origin.field_1351 + 1.0e-7, origin.field_1350 + 1.0e-7);
        if (class_259.method_1074(shape, class_259.method_1078(point), class_247.field_16896)) {
          this.hitPoint = origin;
          return "clearance_inside_start";
        }
        final class_3965 hit = shape.method_1092(origin, destination, class_2338.field_10980);
        if (hit != null) {
          this.hitPoint = hit.method_17784();
          this.hitFace = hit.method_17780();
          return "clearance_blocked_segment";
        }
      }
      // Null means the segment misses every kept shape.
      return null;
    }

    /**
     * Combines this envelope's tick, bounds and top with the budget's current counters, so the
     * receipt reflects everything spent this tick, not only this envelope.
     */
    public Receipt receipt(final String reason, final Budget budget) {
      return new Receipt(this.tick, this.bounds, this.top, reason, this.hitPoint, this.hitFace,
          budget.snapshots, budget.cells, budget.shapes, budget.shapeTests, budget.forecastFrames,
          budget.extraCurrentIk, budget.exhausted);
    }
  }

  /**
   * Same layout as Envelope.receipt but with no top and no hit, for failures that produced no
   * envelope.
   */
  public static Receipt failed(
      final int tick, final class_238 footprint, final String reason, final Budget budget) {
    return new Receipt(tick, footprint, null, reason, null, null, budget.snapshots, budget.cells,
        budget.shapes, budget.shapeTests, budget.forecastFrames, budget.extraCurrentIk,
        budget.exhausted);
  }

  private static class_243 vec(final FlightVector value) {
    return new class_243(value.x(), value.y(), value.z());
  }
}
