/*
 * Computes one ground-height map that blends planned road and fixed lot heights into the natural
 * surface. First, every core column is checked against the cut/fill limit, and the fixed heights
 * are checked for route steps. Next, each non-core column within BLEND_RADIUS of the core's
 * exterior is given a preferred height ramped toward its nearest exterior core, and the untouched
 * four-way neighbours of all these columns are pinned at native height.
 * VillageRoadGrading.resolveSurface is then run on a growing active set until no further column
 * leaves native height, with one retry that prefers native heights. The solved core must still
 * join as a route and keep every fixed height, or the plan is empty.
 */
package com.vallerel.common.worldgen.village;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToIntBiFunction;

/** Builds one blend-stable final terrain surface from plan-time road, lot, and native evidence. */
final class VillageTerrainBlendPlan {
    /**
     * Reach of the blend disc around each exterior core column; only offsets with dx*dx+dz*dz
     * between 1 and 64 inclusive get an influence.
     */
    static final int BLEND_RADIUS = 8;
    /**
     * A shoulder with distance squared under 36 to its nearest exterior core is held to a step of
     * 1 against editable neighbours (see insideSmoothBank).
     */
    static final int SMOOTH_RADIUS = 6;

    /**
     * Shared by every call and thread and never reset, so at most 128 diagnostic lines are logged
     * for the life of the JVM.
     */
    private static final AtomicInteger DIAGNOSTIC_LINES = new AtomicInteger();

    private VillageTerrainBlendPlan() {
    }

    /**
     * The one map is used as both road and fixed ground, so every core height is held unchanged.
     */
    static Optional<Plan> plan(Map<Long, Integer> coreGround, VillageTerrainGrading.SurfaceHeight naturalSurface) {
        return plan(coreGround, coreGround, naturalSurface);
    }

    /** @param fixedGround heights the plan must keep unchanged. */
    static Optional<Plan> plan(
            Map<Long, Integer> roadGround,
            Map<Long, Integer> fixedGround,
            VillageTerrainGrading.SurfaceHeight naturalSurface) {
        // Where road and fixed ground share a column, the fixed height wins. The TreeMap gives
        // every later loop over cores a sorted, repeatable order.
        Map<Long, Integer> cores = new TreeMap<>(roadGround);
        cores.putAll(fixedGround);
        Set<Long> coreColumns = VillageColumnCollections.copySet(cores.keySet());
        Set<Long> fixedColumns = VillageColumnCollections.copySet(fixedGround.keySet());
        Map<Long, Integer> naturalGround = new HashMap<>();
        // Every core needs a natural surface within MAX_CUT_OR_FILL; for example, a core at 70
        // over natural 64 differs by 6 and rejects the whole plan. A missing surface is logged as
        // Integer.MIN_VALUE.
        for (var core : cores.entrySet()) {
            OptionalInt natural = naturalSurface.at(
                    VillagePathRaster.unpackX(core.getKey()),
                    VillagePathRaster.unpackZ(core.getKey()));
            if (natural.isEmpty()
                    || !VillageTerrainGrading.fitsGrade(natural.getAsInt(), core.getValue())) {
                return rejected("core_cut_fill_or_protected", core.getKey(),
                        natural.orElse(Integer.MIN_VALUE), core.getValue());
            }
            naturalGround.put(core.getKey(), natural.getAsInt());
        }

        // canJoinRoute with no existing cells tests only fixed ground for steps over 1. On
        // failure, all cores are scanned just to log the first stepped +x or +z pair, and the
        // result is empty either way.
        if (!VillageTerrainGrading.canJoinRoute(Map.of(), fixedGround)) {
            for (var core : cores.entrySet()) {
                int x = VillagePathRaster.unpackX(core.getKey());
                int z = VillagePathRaster.unpackZ(core.getKey());
                for (long adjacent : new long[] {pack(x + 1, z), pack(x, z + 1)}) {
                    Integer height = cores.get(adjacent);
                    if (height != null && Math.abs(height - core.getValue()) > 1) {
                        return rejected("adjacent_core_step", core.getKey(), core.getValue(), height);
                    }
                }
            }
            return Optional.empty();
        }

        // Boundary columns are cores that lack at least one of their four neighbours in the core
        // set; only these seed shoulders.
        Map<Long, Integer> boundary = VillageTerrainBoundary.exterior(cores);
        // The solver graph holds the rim of the fixed set, every non-fixed core and any remaining
        // boundary column. Interior fixed columns are left out and reach the result only through
        // the copy of cores.
        Map<Long, Integer> graphCore = new TreeMap<>(VillageTerrainBoundary.exterior(fixedGround));
        cores.forEach((column, grade) -> {
            if (!fixedColumns.contains(column)) {
                graphCore.put(column, grade);
            }
        });
        boundary.forEach(graphCore::putIfAbsent);
        Map<Long, Influence> shoulders = new HashMap<>();
        // Each non-core column in a boundary column's disc is offered that column's influence, and
        // merge keeps the nearest. On a tie the earlier proposal stays, and the sorted boundary
        // order makes that repeatable.
        for (var core : boundary.entrySet()) {
            int x = VillagePathRaster.unpackX(core.getKey());
            int z = VillagePathRaster.unpackZ(core.getKey());
            for (int dx = -BLEND_RADIUS; dx <= BLEND_RADIUS; dx++) {
                for (int dz = -BLEND_RADIUS; dz <= BLEND_RADIUS; dz++) {
                    int distanceSquared = dx * dx + dz * dz;
                    if (distanceSquared == 0 || distanceSquared > BLEND_RADIUS * BLEND_RADIUS) {
                        continue;
                    }
                    long key = pack(x + dx, z + dz);
                    if (coreColumns.contains(key)) {
                        continue;
                    }
                    Influence proposed = new Influence(
                            distanceSquared, core.getValue(), naturalGround.get(core.getKey()));
                    shoulders.merge(key, proposed,
                            (first, second) -> first.distanceSquared <= second.distanceSquared ? first : second);
                }
            }
        }
        Map<Long, Integer> preferences = new TreeMap<>(graphCore);
        Map<Long, VillageRoadGrading.Band> bands = new HashMap<>();
        // Fixed columns get a zero-width band at their height; other graph columns may move up to
        // 5 either way from natural.
        graphCore.forEach((column, height) -> bands.put(column, fixedColumns.contains(column)
                ? new VillageRoadGrading.Band(height, height)
                : new VillageRoadGrading.Band(
                naturalGround.get(column) - VillageTerrainGrading.MAX_CUT_OR_FILL,
                naturalGround.get(column) + VillageTerrainGrading.MAX_CUT_OR_FILL)));
        // A shoulder with no natural surface is dropped here, so it never becomes editable.
        for (var shoulder : shoulders.entrySet()) {
            int x = VillagePathRaster.unpackX(shoulder.getKey());
            int z = VillagePathRaster.unpackZ(shoulder.getKey());
            OptionalInt natural = naturalSurface.at(x, z);
            if (natural.isEmpty()) {
                continue;
            }
            int nativeY = natural.getAsInt();
            Influence influence = shoulder.getValue();
            // Half the distance, rounded up; for example, distance squared 20 gives sqrt 4.47,
            // halved 2.24, so the allowed rise is 3.
            int allowedRise = (int) Math.ceil(Math.sqrt(influence.distanceSquared) / 2.0D);
            // A cliff is a native height that differs from the core's natural ground by more than
            // the distance rounded up; at distance 3, a difference of 4 is a cliff.
            boolean nativeCliff = Math.abs(nativeY - influence.naturalGroundY)
                    > Math.ceil(Math.sqrt(influence.distanceSquared));
            // The shoulder stays native if its core was not regraded or the terrain is a cliff.
            // Otherwise it is clamped toward the core. Example: core 70 (natural 66), native 64,
            // distance squared 9: the rise is 2 and there is no cliff, so clamp(64, 68, 72) gives
            // 68.
            int preferred = influence.groundY == influence.naturalGroundY || nativeCliff
                    ? nativeY
                    : Math.clamp(nativeY, influence.groundY - allowedRise, influence.groundY + allowedRise);
            naturalGround.put(shoulder.getKey(), nativeY);
            preferences.put(shoulder.getKey(), preferred);
            bands.put(shoulder.getKey(), new VillageRoadGrading.Band(
                    nativeY - VillageTerrainGrading.MAX_CUT_OR_FILL,
                    nativeY + VillageTerrainGrading.MAX_CUT_OR_FILL));
        }
        // editable is fixed before rim columns are added, so rim columns get preferences and
        // zero-width bands but are never editable or written to the result.
        Set<Long> editable = new HashSet<>(preferences.keySet());
        Set<Long> sampledRim = new HashSet<>();
        // Untouched natural neighbours of the editable area are pinned to their native height.
        for (long column : editable) {
            int x = VillagePathRaster.unpackX(column);
            int z = VillagePathRaster.unpackZ(column);
            for (long adjacent : new long[] {
                    pack(x - 1, z), pack(x + 1, z), pack(x, z - 1), pack(x, z + 1)
            }) {
                // The set add skips rim columns already sampled from another editable neighbour; a
                // rim column without a natural surface is left out of the solver.
                if (coreColumns.contains(adjacent)
                        || editable.contains(adjacent)
                        || shoulders.containsKey(adjacent)
                        || !sampledRim.add(adjacent)) {
                    continue;
                }
                OptionalInt natural = naturalSurface.at(
                        VillagePathRaster.unpackX(adjacent), VillagePathRaster.unpackZ(adjacent));
                if (!natural.isEmpty()) {
                    naturalGround.put(adjacent, natural.getAsInt());
                    preferences.put(adjacent, natural.getAsInt());
                    bands.put(adjacent, new VillageRoadGrading.Band(natural.getAsInt(), natural.getAsInt()));
                }
            }
        }
        // Steps between two editable columns are limited to 1 where either one is a core or a near
        // shoulder. Elsewhere the limit is the native difference, with a minimum of 1, so the
        // graded ground may be as steep as the land. The lambda reads naturalGround for both
        // columns.
        ToIntBiFunction<Long, Long> maximumStep = (first, second) -> {
            if (editable.contains(first) && editable.contains(second)
                    && (insideSmoothBank(first, coreColumns, shoulders)
                    || insideSmoothBank(second, coreColumns, shoulders))) {
                return 1;
            }
            return Math.max(1, Math.abs(naturalGround.get(first) - naturalGround.get(second)));
        };
        // First attempt: all boundary columns start active, together with any editable column
        // whose preference is off native.
        Optional<Map<Long, Integer>> resolved = resolveShoulders(
                preferences, bands, boundary.keySet(), editable, naturalGround, maximumStep, coreColumns);
        if (resolved.isEmpty()) {
            // Fallback: every non-fixed editable column prefers native height, and only fixed
            // graph columns whose grade differs from natural start active.
            Map<Long, Integer> nativePreferences = new TreeMap<>(preferences);
            for (long column : editable) {
                if (!fixedColumns.contains(column)) {
                    nativePreferences.put(column, naturalGround.get(column));
                }
            }
            Set<Long> changedBoundary = new HashSet<>();
            graphCore.forEach((column, grade) -> {
                if (fixedColumns.contains(column) && !grade.equals(naturalGround.get(column))) {
                    changedBoundary.add(column);
                }
            });
            resolved = resolveShoulders(nativePreferences, bands, changedBoundary, editable,
                    naturalGround, maximumStep, coreColumns);
        }
        if (resolved.isEmpty()) {
            // This diagnostic reuses the height slots for the core and editable counts; an empty
            // core set logs column 0.
            return rejected("continuous_shoulder_constraints", cores.isEmpty() ? 0L : cores.keySet().iterator().next(),
                    cores.size(), editable.size());
        }
        // Starts from every core height. Non-fixed editable columns are written only when they are
        // cores or leave native height, so shoulders that end at native height are absent from the
        // map.
        Map<Long, Integer> result = new TreeMap<>(cores);
        for (long column : editable) {
            int groundY = resolved.get().get(column);
            if (!fixedColumns.contains(column)
                    && (coreColumns.contains(column) || groundY != naturalGround.get(column))) {
                result.put(column, groundY);
            }
        }

        // The solved core must still join as a route and keep every fixed height.
        Map<Long, Integer> solvedCore = new HashMap<>();
        cores.keySet().forEach(column -> solvedCore.put(column, result.get(column)));
        if (!VillageTerrainGrading.canJoinRoute(Map.of(), solvedCore)) {
            return Optional.empty();
        }
        // Failures past this point return empty without a diagnostic line.
        for (var fixed : fixedGround.entrySet()) {
            if (!fixed.getValue().equals(result.get(fixed.getKey()))) {
                return Optional.empty();
            }
        }
        // The LinkedHashMap copy keeps the TreeMap's sorted order behind the unmodifiable view.
        return Optional.of(new Plan(
                Collections.unmodifiableMap(new LinkedHashMap<>(result)),
                VillageColumnCollections.copySet(cores.keySet())));
    }

    /**
     * Solves with the current active set, adds every editable column whose solved height left
     * native, and repeats. The active set only grows, and every column in it is editable, so the
     * loop ends after at most one solve per editable column. Any failed solve returns empty.
     */
    private static Optional<Map<Long, Integer>> resolveShoulders(
            Map<Long, Integer> preferences,
            Map<Long, VillageRoadGrading.Band> bands,
            Set<Long> boundary,
            Set<Long> editable,
            Map<Long, Integer> naturalGround,
            ToIntBiFunction<Long, Long> maximumStep,
            Set<Long> coreColumns) {
        Set<Long> active = new HashSet<>(boundary);
        for (long column : editable) {
            if (!preferences.get(column).equals(naturalGround.get(column))) {
                active.add(column);
            }
        }
        while (true) {
            Optional<Map<Long, Integer>> resolved = VillageRoadGrading.resolveSurface(
                    preferences, bands, active, maximumStep, coreColumns);
            if (resolved.isEmpty()) {
                return Optional.empty();
            }
            boolean expanded = false;
            for (long column : editable) {
                if (!resolved.get().get(column).equals(naturalGround.get(column))) {
                    expanded |= active.add(column);
                }
            }
            if (!expanded) {
                return resolved;
            }
        }
    }

    /**
     * A core column always counts. Any other editable column is a shoulder key, because graph
     * columns are all cores, so the lookup finds an influence.
     */
    private static boolean insideSmoothBank(long column, Set<Long> coreColumns, Map<Long, Influence> shoulders) {
        return coreColumns.contains(column) || shoulders.get(column).distanceSquared < SMOOTH_RADIUS * SMOOTH_RADIUS;
    }

    /**
     * Logs only when the named system property is true and the shared counter is under 128; it
     * returns empty in every case.
     */
    private static Optional<Plan> rejected(String reason, long column, int firstHeight, int secondHeight) {
        if (Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly")
                && DIAGNOSTIC_LINES.getAndIncrement() < 128) {
            LogUtils.getLogger().info(
                    "Hooligan terrain blend diagnostic reason={} at {},{} heights={}/{}",
                    reason,
                    VillagePathRaster.unpackX(column),
                    VillagePathRaster.unpackZ(column),
                    firstHeight,
                    secondHeight);
        }
        return Optional.empty();
    }

    /**
     * x fills the high 32 bits and z the low 32; the mask stops a negative z from setting the high
     * bits, so pack(1, -1) is 0x00000001FFFFFFFF.
     */
    private static long pack(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    /**
     * groundHeights holds every core plus changed shoulders; coreColumns is the core key set.
     */
    record Plan(Map<Long, Integer> groundHeights, Set<Long> coreColumns) {
    }

    /**
     * Squared distance to the nearest boundary core, that core's planned height and that core's
     * natural height.
     */
    private record Influence(int distanceSquared, int groundY, int naturalGroundY) {
    }
}
