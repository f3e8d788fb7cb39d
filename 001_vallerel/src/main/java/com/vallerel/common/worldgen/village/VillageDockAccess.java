/*
 * Plans a three-wide walkway from a shore start toward the nearest village road tile, or toward
 * level inland ground when there are no roads. The result maps packed column keys to each walkway
 * cell's height and footing. The static find overloads build a Search, which caches column heights
 * and blocked flags and memoizes one result per start, sea direction and boardwalk flag. Search
 * runs a best-first search over single steps, and cells expands each goal path into its strip,
 * rejecting the whole strip on any conflict. fitFooting later adjusts single cells against real
 * bed blocks.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.IntPredicate;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3443;

/**
 * Searches a three-wide access route from a shore start to the village roads,
 * or to solid inland ground when there are no roads, optionally crossing water
 * on a boardwalk.
 */
final class VillageDockAccess {
    /**
     * Manhattan distance limit from the start, applied both to road targets and to every expanded
     * position.
     */
    private static final int MAX_RADIUS = 160;
    /**
     * Counts polls, including stale entries that are skipped, so a failing search stops after
     * 16,000 polls.
     */
    private static final int MAX_VISITS = 16_000;
    /**
     * A walkway cell may sit at most three blocks below its column's ground.
     */
    private static final int MAX_CUT = 3;
    /**
     * Zero means a dry cell can never sit above its column's ground; only boardwalk cells over
     * water may be raised.
     */
    private static final int MAX_FILL = 0;
    /**
     * Number of consecutive boardwalk steps allowed. The next constant is how far above water
     * level a deck may rise.
     */
    static final int MAX_WATER_SPAN = 12;
    static final int MAX_WATER_DECK_RISE = 2;
    private static final WaterLimits HARBOR_WATER_LIMITS =
        new WaterLimits(MAX_WATER_SPAN, MAX_WATER_DECK_RISE);

    private VillageDockAccess() {
    }

    /**
     * Merges the ground heights of every HooliganVillageTerrainPiece. A later piece overwrites an
     * earlier one on shared keys, and the returned map is an immutable copy.
     */
    static Map<Long, Integer> settlementGround(List<class_3443> pPieces) {
        Map<Long, Integer> ground = new HashMap<>();
        pPieces.stream()
            .filter(HooliganVillageTerrainPiece.class::isInstance)
            .map(HooliganVillageTerrainPiece.class::cast)
            .forEach(piece -> ground.putAll(piece.groundHeights()));
        return Map.copyOf(ground);
    }

    static Map<Long, Cell> find(
        VillageSurfaceHeightCache pHeights,
        class_2338 pStartGround,
        class_2350 pSea,
        int pWaterY,
        Map<Long, Integer> pRoads,
        BiPredicate<Integer, Integer> pBlocked
    ) {
        return find(pHeights, pStartGround, pSea, pWaterY, pRoads, pBlocked, false);
    }

    static Map<Long, Cell> find(
        VillageSurfaceHeightCache pHeights,
        class_2338 pStartGround,
        class_2350 pSea,
        int pWaterY,
        Map<Long, Integer> pRoads,
        BiPredicate<Integer, Integer> pBlocked,
        boolean pAllowBoardwalk
    ) {
        return new Search(pHeights, pWaterY, pRoads, pBlocked)
            .find(pStartGround, pSea, pAllowBoardwalk);
    }

    static Map<Long, Cell> find(
        VillageSurfaceHeightCache pHeights,
        class_2338 pStartGround,
        class_2350 pSea,
        int pWaterY,
        Map<Long, Integer> pRoads,
        Map<Long, Integer> pSettlementGround,
        BiPredicate<Integer, Integer> pBlocked,
        boolean pAllowBoardwalk
    ) {
        return new Search(pHeights, pWaterY, pRoads, pSettlementGround, pBlocked)
            .find(pStartGround, pSea, pAllowBoardwalk);
    }

    /**
     * Same search, but boardwalks are always allowed and the water limits are much wider: 48
     * boardwalk steps and a deck up to 24 above water.
     */
    static Map<Long, Cell> findCatapult(
        VillageSurfaceHeightCache pHeights,
        class_2338 pStartGround,
        class_2350 pSea,
        int pWaterY,
        Map<Long, Integer> pRoads,
        Map<Long, Integer> pSettlementGround,
        BiPredicate<Integer, Integer> pBlocked
    ) {
        WaterLimits limits = new WaterLimits(48, 24);
        return new Search(pHeights, pWaterY, pRoads, pSettlementGround, pBlocked, limits)
            .find(pStartGround, pSea, true);
    }

    /**
     * An instance is meant to be reused. Its column cache and result memo persist across calls, so
     * heights and the blocked predicate must not change between finds on one instance.
     */
    static final class Search {
        private final VillageSurfaceHeightCache heights;
        private final int waterY;
        private final BiPredicate<Integer, Integer> blocked;
        private final Map<Long, Column> columns = new HashMap<>();
        private final List<class_2338> roads;
        private final Map<Long, Integer> plannedGround;
        private final boolean roadsRequired;
        private final WaterLimits waterLimits;
        private final Map<Entry, Map<Long, Cell>> results = new HashMap<>();
        private int searches;
        private int expanded;
        private int rejectedRoutes;

        Search(
            VillageSurfaceHeightCache pHeights,
            int pWaterY,
            Map<Long, Integer> pRoads,
            BiPredicate<Integer, Integer> pBlocked
        ) {
            this(pHeights, pWaterY, pRoads, Map.of(), pBlocked);
        }

        Search(
            VillageSurfaceHeightCache pHeights,
            int pWaterY,
            Map<Long, Integer> pRoads,
            Map<Long, Integer> pSettlementGround,
            BiPredicate<Integer, Integer> pBlocked
        ) {
            this(
                pHeights,
                pWaterY,
                pRoads,
                pSettlementGround,
                pBlocked,
                HARBOR_WATER_LIMITS
            );
        }

        private Search(
            VillageSurfaceHeightCache pHeights,
            int pWaterY,
            Map<Long, Integer> pRoads,
            Map<Long, Integer> pSettlementGround,
            BiPredicate<Integer, Integer> pBlocked,
            WaterLimits pWaterLimits
        ) {
            this.heights = pHeights;
            this.waterY = pWaterY;
            this.blocked = pBlocked;
            this.waterLimits = pWaterLimits;
            // Road heights override settlement ground on shared keys. Both then stand in for
            // natural ground wherever they exist.
            Map<Long, Integer> ground = new HashMap<>(pSettlementGround);
            ground.putAll(pRoads);
            this.plannedGround = Map.copyOf(ground);
            // With roads present the route must end on a road tile; an empty road map switches the
            // goal to reaching inland ground.
            this.roadsRequired = !pRoads.isEmpty();
            // Road tiles whose footprint touches a blocked column are dropped as targets. If every
            // tile is dropped, roadsRequired stays true and every search returns an empty route.
            this.roads = pRoads.entrySet().stream()
                .map(entry -> new class_2338(
                    VillagePathRaster.unpackX(entry.getKey()),
                    entry.getValue(),
                    VillagePathRaster.unpackZ(entry.getKey())
                ))
                .filter(pos -> !blockedFootprint(pos, this::blocked))
                .toList();
        }

        /**
         * Gives an estimate, not a path length: the Manhattan distance plus the vertical gap to
         * the nearest usable road tile, or 0 when there is none.
         */
        int distanceToRoad(class_2338 pStart) {
            return remaining(pStart, roads);
        }

        String statistics() {
            return "searches=" + searches
                + " expanded=" + expanded
                + " cachedColumns=" + columns.size()
                + " rejectedRoutes=" + rejectedRoutes;
        }

        int expandedNodes() {
            return expanded;
        }

        Map<Long, Cell> find(class_2338 pStartGround, class_2350 pSea, boolean pAllowBoardwalk) {
        // A repeated request returns the stored map without searching again, so searches counts
        // only real searches.
        return results.computeIfAbsent(
            new Entry(pStartGround, pSea, pAllowBoardwalk),
            ignored -> search(pStartGround, pSea, pAllowBoardwalk)
        );
    }

    private Map<Long, Cell> search(
        class_2338 pStartGround,
        class_2350 pSea,
        boolean pAllowBoardwalk
    ) {
        searches++;
        List<class_2338> admissibleTargets = roads.stream()
            .filter(pos -> horizontalDistance(pos, pStartGround) <= MAX_RADIUS)
            .toList();
        if (roadsRequired && admissibleTargets.isEmpty()) {
            return Map.of();
        }
        List<class_2338> targets = admissibleTargets;
        Set<class_2338> targetSet = Set.copyOf(admissibleTargets);
        Map<class_2338, Integer> remainingDistances = new HashMap<>();
        // Ties are broken by steps, then x, z and y, which makes the poll order, and so the chosen
        // route, deterministic.
        PriorityQueue<Node> open = new PriorityQueue<>(
            Comparator.comparingDouble(Node::score)
                .thenComparingInt(Node::steps)
                .thenComparingInt(node -> node.pos().method_10263())
                .thenComparingInt(node -> node.pos().method_10260())
                .thenComparingInt(node -> node.pos().method_10264())
        );
        Map<State, Double> best = new HashMap<>();
        // The start heads inland, away from pSea. A start over a submerged column already counts
        // one water step toward the span limit.
        Node start = new Node(
            pStartGround,
            null,
            0,
            0.0,
            0.0,
            pSea.method_10153(),
            false,
            column(pStartGround.method_10263(), pStartGround.method_10260())
                    .ground() < waterY
                ? 1
                : 0
        );
        open.add(start);
        best.put(start.state(), 0.0);
        int visited = 0;
        while (!open.isEmpty() && visited++ < MAX_VISITS) {
            Node current = open.poll();
            // A node whose state was later reached more cheaply is stale and is skipped without
            // expanding.
            if (current.cost() > best.getOrDefault(current.state(), Double.POSITIVE_INFINITY)) {
                continue;
            }
            expanded++;
            // A goal is only accepted after four steps, so a route has at least five positions.
            // With roads, a goal must match a road tile exactly, including its y.
            if (current.steps() >= 4 && (targets.isEmpty()
                ? reachesInland(heights, current.pos(), pStartGround, pSea, waterY)
                : targetSet.contains(current.pos()))) {
                // A goal whose strip fails the cell checks is counted as rejected, and the search
                // keeps going in case another goal succeeds.
                Map<Long, Cell> route = cells(
                    current,
                    heights,
                    this::blocked,
                    waterY,
                    pAllowBoardwalk,
                    plannedGround,
                    waterLimits
                );
                if (!route.isEmpty()) {
                    return route;
                }
                rejectedRoutes++;
            }
            // Nodes 256 steps deep are not expanded further.
            if (current.steps() >= 256) {
                continue;
            }
            for (class_2350 direction : class_2350.class_2353.field_11062) {
                // The first step must head inland, and no step may reverse the current heading.
                if ((current.steps() == 0 && direction != pSea.method_10153())
                    || direction == current.heading().method_10153()) {
                    continue;
                }
                // Flat steps are tried first. Together with the rule below, a turn is only allowed
                // on a flat step from a node that did not itself rise.
                for (int rise : new int[]{0, 1, -1}) {
                    // A step up or down must continue straight and cannot directly follow another one.
                    if ((rise != 0 && current.rose())
                        || (direction != current.heading()
                            && (current.rose() || rise != 0))) {
                        continue;
                    }
                    class_2338 next = current.pos()
                        .method_10093(direction)
                        .method_10086(rise);
                    // Keeps every position at least one block inland of the start line. Example:
                    // with pSea east, a position one block west of the start has inland distance 1
                    // and passes.
                    if (inlandDistance(next, pStartGround, pSea) < 1
                        || horizontalDistance(next, pStartGround) > MAX_RADIUS
                        || blockedFootprint(next, this::blocked)) {
                        continue;
                    }
                    int natural = column(next.method_10263(), next.method_10260()).ground();
                    // A boardwalk step sits over ground below water level with its deck at least
                    // one block above the water.
                    boolean boardwalk = pAllowBoardwalk
                        && natural < waterY
                        && next.method_10264() >= waterY + 1;
                    // Leaving the water resets the consecutive boardwalk count to zero.
                    int waterSpan = boardwalk ? current.waterSpan() + 1 : 0;
                    if (boardwalk
                        && (waterSpan > waterLimits.maxSpan()
                            || next.method_10264() > waterY + waterLimits.maxRise())) {
                        continue;
                    }
                    // Submerged columns without a deck are only tolerated within three blocks of
                    // the start, which lets the walkway leave a wet shoreline.
                    if (natural < waterY
                        && horizontalDistance(next, pStartGround) > 3
                        && !boardwalk) {
                        continue;
                    }
                    // Example: natural ground 64 with path y 62 gives -2, which is allowed; y 60
                    // gives -4 and is cut too deep; y 65 on dry land is rejected as fill. Both
                    // this step's strip and the current position's strip, taken along the new
                    // direction, must fit.
                    int difference = next.method_10264() - natural;
                    if (difference < -MAX_CUT || (difference > MAX_FILL && !boardwalk)
                        || !stripFits(next, direction, pAllowBoardwalk)
                        || !stripFits(current.pos(), direction, pAllowBoardwalk)) {
                        continue;
                    }
                    // Example: a dry step cut two blocks costs 1 + 2.8 = 3.8, a boardwalk step
                    // costs 3.0, and a rise adds 0.3 to either.
                    double cost = current.cost()
                        + 1.0
                        + (boardwalk ? 2.0 : Math.abs(difference) * 1.4)
                        + Math.abs(rise) * 0.3;
                    State state = new State(next, direction, rise != 0, waterSpan);
                    if (cost >= best.getOrDefault(state, Double.POSITIVE_INFINITY)) {
                        continue;
                    }
                    best.put(state, cost);
                    // Without roads the heuristic is 16 minus the inland distance, floored at 0.
                    // It is weighted by 3 below, so the search favours progress over the cheapest
                    // route.
                    double remaining = targets.isEmpty()
                        ? Math.max(
                            0,
                            16 - inlandDistance(next, pStartGround, pSea)
                        )
                        : remainingDistances.computeIfAbsent(
                            next,
                            pos -> remaining(pos, targets)
                        );
                    open.add(new Node(
                        next,
                        current,
                        current.steps() + 1,
                        cost,
                        cost + remaining * 3.0,
                        direction,
                        rise != 0,
                        waterSpan
                    ));
                }
            }
        }
        return Map.of();
    }

        private Column column(int pX, int pZ) {
            // Packs x into the high 32 bits and z's 32 bits into the low half. stripFits and cells
            // build keys the same way, so plannedGround must be keyed with this packing.
            long key = (long) pX << 32 | pZ & 0xffff_ffffL;
            return columns.computeIfAbsent(
                key,
                ignored -> new Column(
                    plannedGround.containsKey(key)
                        ? plannedGround.get(key)
                        : heights.firstOccupiedOceanFloor(pX, pZ),
                    blocked.test(pX, pZ)
                )
            );
        }

        private boolean blocked(int pX, int pZ) {
            return column(pX, pZ).blocked();
        }

        /**
         * Checks the position and its left and right neighbours across the heading. A column with
         * a planned height must match the path height exactly, so a strip can only meet a road at
         * that road's level.
         */
        private boolean stripFits(class_2338 pAt, class_2350 pAlong, boolean pAllowBoardwalk) {
            for (int offset = -1; offset <= 1; offset++) {
                class_2338 cell = pAt.method_10079(pAlong.method_10170(), offset);
                Column column = column(cell.method_10263(), cell.method_10260());
                Integer plannedY = plannedGround.get(
                    (long) cell.method_10263() << 32 | cell.method_10260() & 0xffff_ffffL
                );
                if (plannedY != null && plannedY != pAt.method_10264()) {
                    return false;
                }
                boolean boardwalk = pAllowBoardwalk
                    && column.ground() < waterY
                    && pAt.method_10264() >= waterY + 1;
                if (boardwalk
                    && pAt.method_10264() > waterY + waterLimits.maxRise()) {
                    return false;
                }
                int difference = pAt.method_10264() - column.ground();
                if (column.blocked()
                    || difference < -MAX_CUT
                    || (difference > MAX_FILL && !boardwalk)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns 0 for an empty target list, so with no usable roads distanceToRoad reports 0.
     */
    private static int remaining(class_2338 pAt, List<class_2338> pTargets) {
        int nearest = Integer.MAX_VALUE;
        for (class_2338 target : pTargets) {
            nearest = Math.min(
                nearest,
                horizontalDistance(pAt, target)
                    + Math.abs(pAt.method_10264() - target.method_10264())
            );
        }
        return nearest == Integer.MAX_VALUE ? 0 : nearest;
    }

    private static boolean reachesInland(
        VillageSurfaceHeightCache pHeights,
        class_2338 pAt,
        class_2338 pStart,
        class_2350 pSea,
        int pWaterY
    ) {
        // Inland ground must be at least 12 blocks from the start line. The five columns from here
        // inward must lie above water and within one block of this height, and this column must
        // sit exactly at the path height.
        if (inlandDistance(pAt, pStart, pSea) < 12) {
            return false;
        }
        for (int forward = 0; forward <= 4; forward++) {
            class_2338 pos = pAt.method_10079(pSea.method_10153(), forward);
            int height = pHeights.firstOccupiedOceanFloor(pos.method_10263(), pos.method_10260());
            if (height < pWaterY + 1 || Math.abs(height - pAt.method_10264()) > 1) {
                return false;
            }
        }
        return pHeights.firstOccupiedOceanFloor(pAt.method_10263(), pAt.method_10260())
            == pAt.method_10264();
    }

    /**
     * Dot product of the offset with the inland direction. For pSea north (z -1), a position three
     * blocks south of the start gives 3.
     */
    private static int inlandDistance(class_2338 pAt, class_2338 pStart, class_2350 pSea) {
        return -(pAt.method_10263() - pStart.method_10263()) * pSea.method_10148()
            - (pAt.method_10260() - pStart.method_10260()) * pSea.method_10165();
    }

    private static int horizontalDistance(class_2338 pFirst, class_2338 pSecond) {
        return Math.abs(pFirst.method_10263() - pSecond.method_10263())
            + Math.abs(pFirst.method_10260() - pSecond.method_10260());
    }

    /**
     * Covers the column and its four side neighbours; diagonals are not tested.
     */
    private static boolean blockedFootprint(class_2338 pAt, BiPredicate<Integer, Integer> pBlocked) {
        if (pBlocked.test(pAt.method_10263(), pAt.method_10260())) {
            return true;
        }
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            if (pBlocked.test(
                pAt.method_10263() + direction.method_10148(),
                pAt.method_10260() + direction.method_10165()
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows previous links back to the start, so positions run from start to goal. The last
     * position takes its direction from the one before it, which only reverses the sideways axis
     * of a symmetric strip.
     */
    private static Map<Long, Cell> cells(
        Node pEnd,
        VillageSurfaceHeightCache pHeights,
        BiPredicate<Integer, Integer> pBlocked,
        int pWaterY,
        boolean pAllowBoardwalk,
        Map<Long, Integer> pPlannedGround,
        WaterLimits pWaterLimits
    ) {
        List<class_2338> line = new ArrayList<>();
        for (Node node = pEnd; node != null; node = node.previous()) {
            line.addFirst(node.pos());
        }
        Map<Long, Cell> result = new LinkedHashMap<>();
        for (int i = 0; i < line.size(); i++) {
            class_2338 pos = line.get(i);
            class_2338 neighbor = i + 1 < line.size()
                ? line.get(i + 1)
                : line.get(i - 1);
            class_2350 along = class_2350.method_50026(
                neighbor.method_10263() - pos.method_10263(),
                0,
                neighbor.method_10260() - pos.method_10260()
            );
            // Records the side toward a higher neighbour. A higher previous position overrides a
            // higher next one.
            class_2350 up = null;
            if (neighbor.method_10264() > pos.method_10264()) {
                up = along;
            }
            if (i > 0 && line.get(i - 1).method_10264() > pos.method_10264()) {
                class_2338 before = line.get(i - 1);
                up = class_2350.method_50026(
                    before.method_10263() - pos.method_10263(),
                    0,
                    before.method_10260() - pos.method_10260()
                );
            }
            // Each strip cell is checked with the same planned-height, deck, cut and fill rules as
            // the search, using surface heights directly, and any failure discards the whole
            // route.
            for (int width = -1; width <= 1; width++) {
                class_2338 cell = pos.method_10079(along.method_10170(), width);
                long key = (long) cell.method_10263() << 32
                    | cell.method_10260() & 0xffff_ffffL;
                Integer planned = pPlannedGround.get(key);
                if (planned != null && planned != pos.method_10264()) {
                    return Map.of();
                }
                int natural = planned != null
                    ? planned
                    : pHeights.firstOccupiedOceanFloor(cell.method_10263(), cell.method_10260());
                boolean boardwalk = pAllowBoardwalk
                    && natural < pWaterY
                    && pos.method_10264() >= pWaterY + 1;
                if (boardwalk
                    && pos.method_10264() > pWaterY + pWaterLimits.maxRise()) {
                    return Map.of();
                }
                if (pBlocked.test(cell.method_10263(), cell.method_10260())
                    || pos.method_10264() - natural < -MAX_CUT
                    || pos.method_10264() - natural > MAX_FILL && !boardwalk) {
                    return Map.of();
                }
                // A boardwalk cell's bottom is its deck height. Other cells use natural + 1 capped
                // at the path height; for example, a path at 62 over ground at 64 gives 62.
                Cell value = new Cell(
                    pos.method_10264(),
                    boardwalk
                        ? pos.method_10264()
                        : Math.min(natural + 1, pos.method_10264()),
                    up,
                    boardwalk
                );
                // Strips of neighbouring positions overlap. The shared cells must agree on height,
                // and a cell that carries a rise direction replaces an earlier flat one.
                Cell previous = result.get(key);
                if (previous != null && previous.groundY() != value.groundY()) {
                    return Map.of();
                }
                if (previous == null || value.up() != null) {
                    result.put(key, value);
                }
            }
        }
        return Map.copyOf(result);
    }

    record Cell(int groundY, int bottomY, class_2350 up, boolean boardwalk) {
        Cell(int pGroundY, int pBottomY, class_2350 pUp) {
            this(pGroundY, pBottomY, pUp, false);
        }
    }

    /**
     * A cell whose bed at groundY fails pDrySolidBed becomes a boardwalk cell at its own height.
     * Otherwise VillageCoastalSupportFit chooses a bottom, and the cell falls back to a boardwalk
     * cell when it finds none or the bottom lies below the cell's current bottomY.
     */
    static Cell fitFooting(
        Cell pCell,
        int pMinimumY,
        IntPredicate pDrySolidBed,
        IntPredicate pReplaceable
    ) {
        if (pCell.boardwalk()) {
            return pCell;
        }
        if (!pDrySolidBed.test(pCell.groundY())) {
            return new Cell(pCell.groundY(), pCell.groundY(), pCell.up(), true);
        }
        OptionalInt bottom = VillageCoastalSupportFit.bottom(
            pCell.bottomY(),
            pCell.groundY(),
            pMinimumY,
            pDrySolidBed,
            pReplaceable
        );
        return bottom.isEmpty() || bottom.getAsInt() < pCell.bottomY()
            ? new Cell(pCell.groundY(), pCell.groundY(), pCell.up(), true)
            : pCell;
    }

    private record WaterLimits(int maxSpan, int maxRise) {
    }

    private record Entry(class_2338 pos, class_2350 sea, boolean boardwalk) {
    }

    private record Column(int ground, boolean blocked) {
    }

    /**
     * The same position may be reached with a different heading, rise flag or water span. Each of
     * these changes which moves follow, so each combination keeps its own best cost.
     */
    private record State(class_2338 pos, class_2350 heading, boolean rose, int waterSpan) {
    }

    /**
     * Previous links form the route. The score is the cost plus the heuristic times three, and it
     * orders the open queue.
     */
    private record Node(
        class_2338 pos,
        Node previous,
        int steps,
        double cost,
        double score,
        class_2350 heading,
        boolean rose,
        int waterSpan
    ) {
        State state() {
            return new State(pos, heading, rose, waterSpan);
        }
    }
}
