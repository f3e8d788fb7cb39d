/*
 * Picks at most pLimit candidates from a nearby list. Up to pPrioritySlots priority matches come
 * first, in list order, and the rest are taken from a rotating offset. The returned offset is
 * where the next scan resumes, so entries far down the list are reached over successive scans.
 */
package com.vallerel.common.entity.dragon.perception;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Bounds each periodic candidate scan without abandoning far valid targets. */
final class DragonSenseCandidates {
  private DragonSenseCandidates() {}

  record Selection<T>(List<T> candidates, int nextOffset) {}

  static <T> Selection<T> select(List<T> pNearby, Predicate<T> pPriority,
      int pLimit, int pPrioritySlots, int pOffset) {
    if (pLimit < 1 || pPrioritySlots < 0 || pPrioritySlots > pLimit) {
      throw new IllegalArgumentException("Invalid sensing candidate budget");
    }
    List<T> selected = new ArrayList<>(Math.min(pLimit, pNearby.size()));
    List<T> rotating = new ArrayList<>(pNearby.size());
    for (T candidate : pNearby) {
      // Priority matches beyond the slot count join the rotation.
      if (selected.size() < pPrioritySlots && pPriority.test(candidate)) selected.add(candidate);
      else rotating.add(candidate);
    }
    int inspected = Math.min(pLimit - selected.size(), rotating.size());
    // Example: with 9 rotating entries, a limit of 4 with one priority pick and an offset of 7,
    // indexes 7, 8 and 0 are taken and nextOffset is 1.
    int start = rotating.isEmpty() ? 0 : Math.floorMod(pOffset, rotating.size());
    for (int index = 0; index < inspected; index++) selected.add(rotating.get((start + index) % rotating.size()));
    int nextOffset = rotating.isEmpty() ? 0 : (start + inspected) % rotating.size();
    return new Selection<>(List.copyOf(selected), nextOffset);
  }
}
