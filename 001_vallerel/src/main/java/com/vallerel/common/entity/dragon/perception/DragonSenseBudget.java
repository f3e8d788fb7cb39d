/*
 * Spreads dragon sensing scans over server ticks, with one first-come queue per world. Each dragon
 * calls acquire for permission and may scan only when it is at the head and the tick still has
 * scans and time left. Callers report each scan's duration through spent and leave the queue
 * through release.
 */
package com.vallerel.common.entity.dragon.perception;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1308;
import net.minecraft.class_3218;

/** Bounds authoritative sensing to a small, deterministic batch each server tick. */
final class DragonSenseBudget {
  static final int MAX_SCANS_PER_TICK = 4;
  static final long MAX_NANOS_PER_TICK = 2_000_000L;
  /**
   * Weak keys mean a world's budget does not keep that world reachable.
   */
  private static final Map<class_3218, Budget> WORLDS = new WeakHashMap<>();

  private DragonSenseBudget() {}

  /**
   * Queue heads that the level no longer resolves to a mob passing these checks are dropped, so an
   * entity that is gone cannot block those behind it.
   */
  static boolean acquire(class_3218 pLevel, UUID pId, long pTick) {
    Budget budget = WORLDS.computeIfAbsent(pLevel, ignored -> new Budget());
    return budget.acquire(pId, pTick, id -> pLevel.method_14190(id) instanceof class_1308 mob
        && mob.method_5805() && !mob.method_31481() && !mob.method_5987()
        && pLevel.method_37118(mob.method_24515()));
  }

  static void spent(class_3218 pLevel, long pNanos) {
    Budget budget = WORLDS.get(pLevel);
    if (budget != null) budget.spent(pNanos);
  }
  static void clear() { WORLDS.clear(); }
  static void release(class_3218 pLevel, UUID pId) {
    Budget budget = WORLDS.get(pLevel);
    if (budget != null) budget.pending.remove(pId);
  }

  static final class Budget {
    private final LinkedHashMap<UUID, Long> pending = new LinkedHashMap<>();
    private long tick = Long.MIN_VALUE;
    private int scans;
    private long nanos;

    /**
     * Counters reset on the first call of a new tick. A repeat caller keeps its place in the queue
     * but refreshes its stamp, and entries older than 80 ticks are dropped. New callers get no
     * place once 1024 are waiting.
     */
    boolean acquire(UUID pId, long pTick, Predicate<UUID> pCanTick) {
      if (tick != pTick) { tick = pTick; scans = 0; nanos = 0L; }
      pending.values().removeIf(t -> pTick < t || pTick - t > 80);
      while (!pending.isEmpty() && !pCanTick.test(pending.firstEntry().getKey())) pending.pollFirstEntry();
      if (pending.containsKey(pId) || pending.size() < 1024) pending.put(pId, pTick);
      // A false answer leaves the caller queued; once 4 scans are granted or 2 ms are reported in
      // a tick, the rest wait for a later tick.
      if (scans >= MAX_SCANS_PER_TICK || nanos >= MAX_NANOS_PER_TICK || pending.isEmpty()
          || !pending.firstEntry().getKey().equals(pId)) return false;
      pending.remove(pId);
      scans++;
      return true;
    }

    void spent(long pNanos) {
      // Negative reports are clamped to zero so they cannot refund budget.
      nanos += Math.max(0L, pNanos);
    }
  }
}
