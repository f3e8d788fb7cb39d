/*
 * Runs a weighted best-first search from start toward any of several target cells, spread over
 * calls to advance so each call expands at most 20 nodes. The current node, its neighbor list and
 * its index survive between calls. A passage probe that reports BUDGET_EXHAUSTED therefore pauses
 * at that neighbor and resumes there next time. While scoring, the search remembers the entry
 * closest to any target, so path returns a partial route to it when no target is reached. Callers
 * poll done, then read path, limited and visits.
 */
package com.vallerel.common.entity.dragon.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.class_11;
import net.minecraft.class_2338;
import net.minecraft.class_9;

/** Weighted best-first route search, advanced by a bounded number of node expansions per call. */
final class DragonGroundRouteSearch
{
    static final int NODES_PER_SLICE = 20;

    private final class_9 start;
    /**
     * Copied, so later changes to the caller's set don't affect the search.
     */
    private final Set<class_2338> targets;
    private final float range;
    private final int accuracy;
    /**
     * Added to a node's x and z before comparing it with targets.
     */
    private final int rootCellOffset;
    private final int maximumNodes;
    private final Map<class_2338, Entry> entries = new HashMap<>();
    /**
     * Lowest score first, ties broken by insertion order.
     */
    private final PriorityQueue<Queued> open = new PriorityQueue<>(
        Comparator.comparingDouble(Queued::score).thenComparingLong(Queued::sequence));
    private long sequence;
    private int visits;
    private Entry active;
    private List<class_9> neighbors = List.of();
    private int neighborIndex;
    private Entry best;
    private class_2338 bestTarget;
    /**
     * Closest distance to any target seen so far; best and bestTarget belong to it.
     */
    private float bestDistance = Float.MAX_VALUE;
    private boolean done;
    private boolean reached;
    private boolean limited;

    DragonGroundRouteSearch(class_9 pStart, Set<class_2338> pTargets, float pRange,
        int pAccuracy, int pMaximumNodes, int pRootCellOffset)
    {
        this.start = pStart;
        this.targets = Set.copyOf(pTargets);
        this.range = pRange;
        this.accuracy = pAccuracy;
        this.rootCellOffset = pRootCellOffset;
        this.maximumNodes = Math.max(1, pMaximumNodes);
        Entry first = new Entry(pStart);
        first.cost = 0.0F;
        this.entries.put(position(pStart), first);
        // The start's score is its heuristic alone, and this call also makes the start the first
        // best entry.
        this.open.add(new Queued(first, 0.0F, this.heuristic(first), this.sequence++));
    }

    void advance(Function<class_9, List<class_9>> pNeighbors,
                 BiFunction<class_9, class_9, DragonNavigationSnapshot.Rejection> pPassage)
    {
        int expanded = 0;
        while (!this.done)
        {
            if (this.active == null)
            {
                // The per-call limit is checked only between nodes, so a node's neighbors are
                // always finished first.
                if (expanded >= NODES_PER_SLICE)
                    return;
                if (this.visits >= this.maximumNodes)
                {
                    // Limited means the node cap stopped the search while candidates were still
                    // open.
                    this.limited = !this.open.isEmpty();
                    this.done = true;
                    return;
                }
                Queued queued;
                do
                    queued = this.open.poll();
                while (queued != null && (queued.entry.closed || queued.cost != queued.entry.cost));
                if (queued == null)
                {
                    this.done = true;
                    return;
                }
                this.active = queued.entry;
                this.visits++;
                expanded++;
                for (class_2338 target : this.targets)
                {
                    // A node counts as reached when its root cell is within accuracy of any target
                    // by method_19455.
                    if (this.rootCell(this.active.node).method_19455(target) <= this.accuracy)
                    {
                        this.best = this.active;
                        this.bestTarget = target;
                        this.done = true;
                        this.reached = true;
                        return;
                    }
                }
                // Nodes at method_31 distance range or more from the start get no neighbors.
                this.neighbors = this.active.node.method_31(this.start) < this.range
                    ? pNeighbors.apply(this.active.node) : List.of();
                this.neighborIndex = 0;
            }
            while (this.neighborIndex < this.neighbors.size())
            {
                class_9 node = this.neighbors.get(this.neighborIndex);
                class_2338 key = position(node);
                Entry known = this.entries.get(key);
                float distance = this.active.node.method_31(node);
                float walked = this.active.walked + distance;
                // Cost adds the node's field_43 to the step length, while walked keeps the bare
                // length, which must stay below range.
                float cost = this.active.cost + distance + node.field_43;
                // Closed entries are never reopened.
                if ((known == null || !known.closed && cost < known.cost) && walked < this.range)
                {
                    var rejection = pPassage.apply(this.active.node, node);
                    // Returns without moving neighborIndex, so this neighbor is probed again on
                    // the next call.
                    if (rejection == DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED)
                        return;
                    if (rejection == null)
                    {
                        if (known == null)
                        {
                            known = new Entry(node);
                            this.entries.put(key, known);
                        }
                        known.parent = this.active;
                        known.walked = walked;
                        known.cost = cost;
                        Entry changed = known;
                        // Drops the older queue entry for this node before adding the new one.
                        this.open.removeIf(entry -> entry.entry == changed);
                        // Score is cost plus 1.5 times the heuristic, e.g. cost 4 and heuristic 6
                        // give 13.
                        this.open.add(new Queued(known, cost, cost + 1.5F * this.heuristic(known),
                            this.sequence++));
                    }
                }
                this.neighborIndex++;
            }
            this.active.closed = true;
            this.active = null;
            this.neighbors = List.of();
        }
    }

    /**
     * Straight-line distance from the node's root cell to the nearest target; with offset 1 a node
     * at x 3, z 5 becomes 4, 6, and a target at z 10 with the same x and y gives 4.
     */
    private float heuristic(Entry pEntry)
    {
        float result = Float.MAX_VALUE;
        for (class_2338 target : this.targets)
        {
            class_2338 root = this.rootCell(pEntry.node);
            float distance = (float) Math.sqrt(root.method_10262(target));
            result = Math.min(result, distance);
            if (distance < this.bestDistance)
            {
                this.bestDistance = distance;
                this.best = pEntry;
                this.bestTarget = target;
            }
        }
        return result;
    }

    class_11 path()
    {
        List<class_9> nodes = new ArrayList<>();
        // Before done, only the start node is returned.
        for (Entry entry = this.done ? this.best : null; entry != null; entry = entry.parent)
            nodes.addFirst(entry.node);
        if (nodes.isEmpty())
            nodes.add(this.start);
        // Reached tells whether bestTarget was actually hit.
        return new class_11(nodes, this.bestTarget, this.reached);
    }

    boolean done()
    {
        return this.done;
    }

    boolean limited()
    {
        return this.limited;
    }

    int visits()
    {
        return this.visits;
    }

    private class_2338 rootCell(class_9 pNode)
    {
        return new class_2338(pNode.field_40 + this.rootCellOffset, pNode.field_39,
            pNode.field_38 + this.rootCellOffset);
    }

    private static class_2338 position(class_9 pNode)
    {
        return new class_2338(pNode.field_40, pNode.field_39, pNode.field_38);
    }

    private record Queued(Entry entry, float cost, float score, long sequence) {}

    private static final class Entry
    {
        private final class_9 node;
        private Entry parent;
        private float cost = Float.MAX_VALUE;
        private float walked;
        private boolean closed;

        private Entry(class_9 pNode)
        {
            this.node = pNode;
        }
    }
}
