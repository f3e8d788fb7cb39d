package com.vallerel.common.entity.dragon.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Consumer;

import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot.Rejection;

import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;

/**
 * Bounded A* over a lattice around the start. A coarse pass uses long cardinal steps only; when it
 * runs out of nodes or finds nothing, a fine pass restarts with unit cardinal steps added.
 */
final class DragonAirRouteSearch {
    private static final int MAXIMUM_NODES = 4096;
    private static final int MAXIMUM_STORED_NODES = 12_288;
    private static final int MAXIMUM_OPEN_NODES = 12_288;
    private static final int NODES_PER_SLICE = 20;
    private static final int COARSE_SEARCH_NODES = 256;
    private static final int COARSE_DIRECTIONS = 6;
    private static final int[][] DIRECTIONS = {
        {4, 0, 0}, {-4, 0, 0}, {0, 4, 0}, {0, -4, 0}, {0, 0, 4}, {0, 0, -4},
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    private final class_243 start;
    private final class_243 goal;
    private final class_238 body;
    private final List<class_238> nearbyBodies;
    private final double radius;
    private final double step;
    private final DragonRouteCost costs;
    private final boolean swimming;

    private final PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::priority));
    private final Map<class_2338, Node> nodes = new HashMap<>();
    private Node best;
    private Node active;
    private int directionIndex;
    private long visits;
    private boolean swimmingCeilingResolved;
    private double swimmingCeiling;
    private boolean fineSearch;
    private boolean unavailable;
    private boolean done;
    private DragonNavigationSnapshot.Status status = DragonNavigationSnapshot.Status.PLANNING;
    private DragonNavigationSnapshot.Status outcome = DragonNavigationSnapshot.Status.PLANNING;
    private List<class_243> result = List.of();

    DragonAirRouteSearch(
        class_243 start,
        class_243 goal,
        class_238 body,
        double radius,
        List<class_238> nearbyBodies,
        DragonRouteCost costs,
        boolean swimming
    ) {
        this.start = start;
        this.goal = goal;
        this.body = body;
        this.nearbyBodies = List.copyOf(nearbyBodies);
        this.radius = radius;
        this.costs = costs;
        this.swimming = swimming;
        // Bodies at least 5 wide use a 2-block lattice step. Coarse moves then span 8 blocks
        // instead of 4.
        step = body.method_17939() >= 5.0 ? 2.0 : 1.0;
        best = new Node(class_2338.field_10980, start, null, 0.0, costs.lowerBound(goal.method_1020(start)));
        open.add(best);
        nodes.put(class_2338.field_10980, best);
    }

    void advance(class_1308 mob, DragonBodyPassage.ProbeBudget budget, Consumer<DragonNavigationSnapshot.RejectedPassage> rejections) {
        if (swimming && !swimmingCeilingResolved && !resolveSwimmingCeiling(mob, budget)) {
            return;
        }
        int processed = 0;
        while (!done && processed < NODES_PER_SLICE) {
            if (active == null) {
                // Switches to the fine pass after 256 coarse visits, or earlier if the coarse
                // frontier runs dry. The fine pass restarts from the origin with all 12
                // directions.
                if (!fineSearch && (visits >= COARSE_SEARCH_NODES || open.isEmpty())) {
                    beginFineSearch();
                }
                active = open.poll();
                // Running out of open nodes or reaching 4096 visits ends the search. The best node
                // found so far may still yield a partial route.
                if (active == null || visits >= MAXIMUM_NODES) {
                    finishPartial(visits >= MAXIMUM_NODES
                        ? DragonNavigationSnapshot.Status.BUDGET_EXHAUSTED
                        : unavailable
                        ? DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN
                        : DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION);
                    return;
                }
                // Stale queue entries whose key was later improved or already expanded are skipped
                // here instead of being removed from the queue.
                if (active.closed) {
                    active = null;
                    continue;
                }
                directionIndex = -1;
            }

            if (directionIndex == -1) {
                // Near the goal the search tries a direct sweep to it. Example: with step 2, any
                // node within 8 blocks qualifies.
                double closeEnough = Math.max(8.0, step * 4.0);
                if (active.position.method_1022(goal) <= closeEnough) {
                    Rejection finalRejection = sweep(mob, active.position, goal, budget);
                    // On budget exhaustion the method returns without advancing directionIndex, so
                    // the same check is retried next tick.
                    if (finalRejection == Rejection.BUDGET_EXHAUSTED) {
                        return;
                    }
                    if (finalRejection != null) {
                        if (finalRejection == Rejection.UNAVAILABLE_TERRAIN) {
                            unavailable = true;
                        }
                        rejections.accept(new DragonNavigationSnapshot.RejectedPassage(
                            active.position,
                            goal,
                            finalRejection
                        ));
                    }
                    if (finalRejection == null) {
                        status = DragonNavigationSnapshot.Status.FOLLOWING;
                        outcome = DragonNavigationSnapshot.Status.COMPLETE;
                        result = reconstruct(active, true);
                        // reconstruct sets PARTIAL when it truncates a route longer than 96
                        // points. A truncated coarse route triggers one fine pass, which discards
                        // the coarse result.
                        if (!fineSearch && status == DragonNavigationSnapshot.Status.PARTIAL) {
                            beginFineSearch();
                            return;
                        }
                        done = true;
                        return;
                    }
                }
                directionIndex = 0;
            }

            int maximumDirections = fineSearch ? DIRECTIONS.length : COARSE_DIRECTIONS;
            while (directionIndex < maximumDirections) {
                int[] offset = DIRECTIONS[directionIndex];
                class_2338 key = active.key.method_10069(offset[0], offset[1], offset[2]);
                if (swimming) {
                    // While swimming, the key is clamped to the water-ceiling slot. Neighbours
                    // above the surface therefore collapse onto the same top-layer key.
                    key = swimmingKey(key, start.field_1351, swimmingCeiling, step);
                }
                class_243 child = start.method_1031(key.method_10263() * step, key.method_10264() * step, key.method_10260() * step);
                if (swimming) {
                    // Keep every child at or below the resolved water surface.
                    child = new class_243(child.field_1352, swimmingHeight(child.field_1351, swimmingCeiling), child.field_1350);
                }
                // Skips moves that clamping reduced to zero length, such as an upward step from a
                // node already at the ceiling.
                if (child.method_1025(active.position) < 1.0E-10) {
                    directionIndex++;
                    continue;
                }
                if (child.method_1025(start) > radius * radius) {
                    directionIndex++;
                    continue;
                }

                // This is a cheap cost bound with no softness or fluid penalty. Skipping here
                // avoids paying for sweeps when even the best case cannot beat the stored cost.
                double lowerBoundEdgeCost = active.cost + costs.edge(
                    child.method_1020(active.position),
                    false,
                    0.0
                );
                Node existing = nodes.get(key);
                if (existing != null && (existing.closed || existing.cost <= lowerBoundEdgeCost)) {
                    directionIndex++;
                    continue;
                }

                Rejection sweepRejection = sweep(mob, active.position, child, budget);
                if (sweepRejection == Rejection.BUDGET_EXHAUSTED) {
                    return;
                }
                if (sweepRejection != null) {
                    directionIndex++;
                    if (sweepRejection == Rejection.UNAVAILABLE_TERRAIN) {
                        unavailable = true;
                    }
                    rejections.accept(new DragonNavigationSnapshot.RejectedPassage(
                        active.position,
                        child,
                        sweepRejection
                    ));
                    continue;
                }

                double margin = costs.margin();
                // A margin-inflated box probed at the child itself only marks the edge as softened
                // and raises its cost. It never rejects the child.
                Rejection softRejection = DragonBodyPassage.sweep(
                    mob,
                    body.method_1009(margin, margin * 0.5, margin),
                    child,
                    child,
                    budget
                );
                if (softRejection == Rejection.BUDGET_EXHAUSTED) {
                    return;
                }
                // directionIndex only moves past this direction once both sweeps have returned a
                // definite answer. A budget return above retries the same direction next tick.
                directionIndex++;
                boolean softened = softRejection != null;
                if (softened) {
                    rejections.accept(new DragonNavigationSnapshot.RejectedPassage(
                        child,
                        child,
                        softRejection == Rejection.UNAVAILABLE_TERRAIN
                            ? softRejection
                            : Rejection.SOFT_CLEARANCE
                    ));
                }
                class_3610 fluid = mob.method_37908().method_8316(class_2338.method_49638(child));
                // Non-water fluid, probably lava, costs 40 unless the mob is fire-immune, in which
                // case it costs 8, the same as water.
                double fluidPenalty = fluid.method_15769()
                    ? 0.0
                    : fluid.method_15767(class_3486.field_15518) && !mob.method_5753() ? 40.0 : 8.0;
                double childCost = active.cost + costs.edge(
                    child.method_1020(active.position),
                    softened,
                    fluidPenalty
                );
                if (existing != null && existing.cost <= childCost) {
                    continue;
                }

                Node childNode = new Node(key, child, active, childCost, costs.lowerBound(goal.method_1020(child)));
                // Hitting a storage cap in the coarse pass falls back to the fine pass. In the
                // fine pass it ends the search with the best partial route.
                if ((existing == null && nodes.size() >= MAXIMUM_STORED_NODES)
                    || open.size() >= MAXIMUM_OPEN_NODES) {
                    if (!fineSearch) {
                        beginFineSearch();
                        return;
                    }
                    finishPartial(DragonNavigationSnapshot.Status.BUDGET_EXHAUSTED);
                    return;
                }
                nodes.put(key, childNode);
                open.add(childNode);
                // best tracks the node with the smallest heuristic, which is closest to the goal
                // by the cost model. It is the endpoint used for partial routes.
                if (childNode.heuristic < best.heuristic) {
                    best = childNode;
                }
            }

            active.closed = true;
            active = null;
            visits++;
            processed++;
        }
    }

    /**
     * Resets everything except visits. The fine pass therefore shares the 4096-visit total with
     * the coarse pass.
     */
    private void beginFineSearch() {
        fineSearch = true;
        status = DragonNavigationSnapshot.Status.PLANNING;
        outcome = DragonNavigationSnapshot.Status.PLANNING;
        result = List.of();
        open.clear();
        nodes.clear();
        active = null;
        directionIndex = -1;
        best = new Node(class_2338.field_10980, start, null, 0.0, costs.lowerBound(goal.method_1020(start)));
        open.add(best);
        nodes.put(class_2338.field_10980, best);
    }

    /**
     * Checks run in order: water support (when swimming), then terrain, then other moving bodies.
     * The first rejection found is returned.
     */
    private Rejection sweep(class_1308 mob, class_243 from, class_243 to, DragonBodyPassage.ProbeBudget budget) {
        if (swimming) {
            Rejection support = DragonSwimmingPassage.support(
                mob,
                body,
                from,
                to,
                budget
            );
            if (support != null) {
                return support;
            }
        }
        Rejection terrain = DragonBodyPassage.sweep(mob, body, from, to, budget);
        if (terrain != null) {
            return terrain;
        }
        return DragonNearbyBodies.obstructs(body, from, to, nearbyBodies) ? Rejection.MOVING_BODY : null;
    }

    static double swimmingHeight(double probeHeight, double waterSurface) {
        return Math.min(probeHeight, waterSurface);
    }

    static class_2338 swimmingKey(class_2338 candidate, double rootY, double waterSurface, double latticeStep) {
        // Highest lattice slot whose height does not exceed the surface, rounded up. Example: root
        // 60, surface 63.5, step 2 gives ceil(1.75) = 2.
        int maximumVerticalSlot = class_3532.method_15384((waterSurface - rootY) / latticeStep);
        if (candidate.method_10264() <= maximumVerticalSlot) {
            return candidate;
        }
        return new class_2338(candidate.method_10263(), maximumVerticalSlot, candidate.method_10260());
    }

    private boolean resolveSwimmingCeiling(class_1308 mob, DragonBodyPassage.ProbeBudget budget) {
        // The scan is charged a fixed 35 probes up front. That matches the 35 block positions from
        // y-2 to y+32 it may inspect.
        if (!budget.consume(35L)) {
            return false;
        }
        int x = class_3532.method_15357(start.field_1352);
        int z = class_3532.method_15357(start.field_1350);
        int y = class_3532.method_15357(start.field_1351);
        double ceiling = Double.NaN;
        boolean sawWater = false;
        for (int candidateY = y - 2; candidateY <= y + 32; candidateY++) {
            class_2338 position = new class_2338(x, candidateY, z);
            if (!mob.method_37908().method_22340(position)) {
                finishPartial(DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN);
                return false;
            }
            class_3610 fluid = mob.method_37908().method_8316(position);
            if (fluid.method_15767(class_3486.field_15517)) {
                sawWater = true;
                ceiling = candidateY + fluid.method_15763(mob.method_37908(), position);
            } else if (sawWater || candidateY > y + 1) {
                break;
            }
        }
        // A goal above the water column (or with no water found) within step height of it may
        // become the ceiling, provided it is supported and clear.
        double goalBound = Double.isFinite(ceiling) ? ceiling : start.field_1351;
        if ((!Double.isFinite(ceiling) || goal.field_1351 > ceiling)
            && goal.field_1351 <= goalBound + mob.method_49476()) {
            Rejection support = DragonBodyPassage.support(mob, body, goal, 0.1, budget);
            if (support == Rejection.BUDGET_EXHAUSTED) {
                return false;
            }
            if (support == null) {
                Rejection head = DragonBodyPassage.sweep(mob, body, goal, goal, budget);
                if (head == Rejection.BUDGET_EXHAUSTED) {
                    return false;
                }
                if (head == null) {
                    ceiling = goal.field_1351;
                }
            }
        }
        if (!Double.isFinite(ceiling)) {
            finishPartial(DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION);
            return false;
        }
        swimmingCeiling = ceiling;
        swimmingCeilingResolved = true;
        return true;
    }

    private void finishPartial(DragonNavigationSnapshot.Status failure) {
        done = true;
        status = failure;
        outcome = failure;
        // A partial route is offered only when the best node is at least 4 blocks from the start
        // (squared distance 16).
        if (best.parent != null && best.position.method_1025(start) >= 16.0) {
            result = reconstruct(best, false);
            status = DragonNavigationSnapshot.Status.PARTIAL;
        }
    }

    private List<class_243> reconstruct(Node terminal, boolean includeGoal) {
        List<class_243> forward = new ArrayList<>();
        if (includeGoal) {
            forward.add(goal);
        }
        Node scan = terminal;
        // The start node is never added, so the route holds only waypoints after the origin, plus
        // the goal when requested.
        while (scan != null && scan.parent != null) {
            forward.add(scan.position);
            scan = scan.parent;
        }
        Collections.reverse(forward);
        if (forward.size() > 96) {
            status = DragonNavigationSnapshot.Status.PARTIAL;
            return List.copyOf(forward.subList(0, 96));
        }
        return List.copyOf(forward);
    }

    boolean done() {
        return done;
    }

    DragonNavigationSnapshot.Status status() {
        return status;
    }

    DragonNavigationSnapshot.Status outcome() {
        return outcome;
    }

    List<class_243> result() {
        return result;
    }

    long visits() {
        return visits;
    }

    private static final class Node {
        private final class_2338 key;
        private final class_243 position;
        private final Node parent;
        private final double cost;
        private final double heuristic;
        private boolean closed;

        private Node(class_2338 key, class_243 position, Node parent, double cost, double heuristic) {
            this.key = key;
            this.position = position;
            this.parent = parent;
            this.cost = cost;
            this.heuristic = heuristic;
        }

        private double priority() {
            // Weighting the heuristic by 1.6 favours nodes near the goal over optimal cost,
            // trading path quality for fewer expansions.
            return cost + heuristic * 1.6;
        }
    }
}
