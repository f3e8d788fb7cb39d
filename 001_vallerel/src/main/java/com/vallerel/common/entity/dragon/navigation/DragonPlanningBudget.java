/*
 * Rations path-planning cells among entities, per world and per game tick. Each world gets a
 * weakly keyed WorldBudget. On the first request of a new tick it drops requests unseen for over
 * 40 ticks. It then grants up to 12 slots within 12 slices of cells, departures first and at most
 * three of them, and moves granted requests to the back so that waiting ones lead next tick. A
 * request succeeds at most once per tick and must keep asking to stay queued; release forgets it.
 */
package com.vallerel.common.entity.dragon.navigation;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_3218;

/**
 * Per-world, per-tick allotment of planning cells shared between entities.
 */
final class DragonPlanningBudget {
  static final int CELLS_PER_SLICE = 24576;

  private static final int SLICES_PER_TICK = 12;
  /**
   * Weak keys let a level that is no longer referenced elsewhere drop out of the map without a
   * release call; clearWorlds drops every budget at once.
   */
  private static final Map<class_3218, WorldBudget> WORLDS = new WeakHashMap<>();

  private DragonPlanningBudget() {
  }

  static boolean acquire(class_3218 pLevel, UUID pEntity) {
    return acquire(pLevel, pEntity, CELLS_PER_SLICE);
  }

  static boolean acquire(class_3218 pLevel, UUID pEntity, int pCells) {
    return WORLDS.computeIfAbsent(pLevel, unused -> new WorldBudget())
        .acquire(pEntity, pLevel.method_8510(), pCells);
  }

  static boolean acquireDeparture(class_3218 pLevel, UUID pEntity) {
    return WORLDS.computeIfAbsent(pLevel, unused -> new WorldBudget())
        .acquireDeparture(pEntity, pLevel.method_8510());
  }

  static void release(class_3218 pLevel, UUID pEntity) {
    WorldBudget budget = WORLDS.get(pLevel);
    if (budget == null) return;
    budget.release(pEntity);
  }

  static void releaseDeparture(class_3218 pLevel, UUID pEntity) {
    WorldBudget budget = WORLDS.get(pLevel);
    if (budget == null) return;
    budget.releaseDeparture(pEntity);
  }

  static void clearWorlds() {
    WORLDS.clear();
  }

  static final class WorldBudget {
    private record Request(UUID entity, boolean departure) {
    }

    private final Map<Request, Long> lastSeen = new HashMap<>();
    private final Map<Request, Integer> requestedCells = new HashMap<>();
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    private final Set<Request> granted = new HashSet<>();
    private final Set<Request> consumed = new HashSet<>();
    /**
     * Starts at Long.MIN_VALUE so that the first acquire runs the per-tick reset.
     */
    private long tick = Long.MIN_VALUE;
    private int allocatedCells;
    private int reservedCells;

    /**
     * Releases both the ordinary and the departure request of the entity.
     */
    void release(UUID pEntity) {
      release(new Request(pEntity, false));
      releaseDeparture(pEntity);
    }

    void releaseDeparture(UUID pEntity) {
      release(new Request(pEntity, true));
    }

    private void release(Request pRequest) {
      lastSeen.remove(pRequest);
      requestedCells.remove(pRequest);
      queue.remove(pRequest);
      granted.remove(pRequest);
      consumed.remove(pRequest);
    }

    boolean acquire(UUID pEntity, long pTick, int pCells) {
      return acquire(new Request(pEntity, false), pTick, pCells);
    }

    boolean acquireDeparture(UUID pEntity, long pTick) {
      return acquire(new Request(pEntity, true), pTick, CELLS_PER_SLICE);
    }

    private boolean acquire(Request pRequest, long pTick, int pCells) {
      // The cap is 12 × 24576 = 294912 cells per tick; zero, negative or larger requests fail
      // outright.
      if (pCells <= 0 || pCells > SLICES_PER_TICK * CELLS_PER_SLICE) return false;
      if (tick != pTick) {
        tick = pTick;
        granted.clear();
        consumed.clear();
        allocatedCells = 0;
        reservedCells = 0;

        int count = queue.size();
        for (int i = 0; i < count; i++) {
          Request candidate = queue.removeFirst();
          long seen = lastSeen.getOrDefault(candidate, -4611686018427387904L);
          // A request is dropped when the tick is earlier than its last sighting or more than 40
          // ticks after it.
          if (pTick < seen || pTick - seen > 40L) {
            lastSeen.remove(candidate);
            requestedCells.remove(candidate);
          } else {
            queue.addLast(candidate);
          }
        }

        // Departures reserve first, up to three slots.
        for (Request candidate : queue) {
          if (granted.size() >= 3) break;
          if (candidate.departure()) reserve(candidate, requestedCells.get(candidate));
        }
        // Reservation follows queue order and stops granting at 12 slots or when cells would
        // exceed the cap; reserve ignores requests already granted.
        for (Request candidate : queue) reserve(candidate, requestedCells.get(candidate));

        // Move serviced entities behind waiting ones for the next tick.
        ArrayDeque<Request> serviced = new ArrayDeque<>();
        count = queue.size();
        for (int i = 0; i < count; i++) {
          Request candidate = queue.removeFirst();
          if (granted.contains(candidate)) serviced.addLast(candidate);
          else queue.addLast(candidate);
        }
        queue.addAll(serviced);
      }

      // A newcomer joins the back of the queue and can be granted at once if slots and cells
      // remain this tick; once 2048 requests are tracked, new ones are refused.
      if (!lastSeen.containsKey(pRequest)) {
        if (lastSeen.size() >= 2048) return false;
        queue.addLast(pRequest);
        reserve(pRequest, pCells);
      }
      lastSeen.put(pRequest, pTick);
      requestedCells.put(pRequest, pCells);
      // Success needs a grant this tick, room in the allocated total, and a first use: a second
      // call from the same request in one tick fails because consumed.add returns false.
      if (!granted.contains(pRequest)
          || allocatedCells + pCells > SLICES_PER_TICK * CELLS_PER_SLICE
          || !consumed.add(pRequest)) {
        return false;
      }
      allocatedCells += pCells;
      return true;
    }

    private void reserve(Request pRequest, int pCells) {
      if (granted.size() >= SLICES_PER_TICK
          || granted.contains(pRequest)
          || reservedCells + pCells > SLICES_PER_TICK * CELLS_PER_SLICE) return;
      granted.add(pRequest);
      reservedCells += pCells;
    }
  }
}
