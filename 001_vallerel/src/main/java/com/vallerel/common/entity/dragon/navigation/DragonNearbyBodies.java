/*
 * Tests whether living entities near a mob block its body moving between two points, or occupy a
 * landing spot. The mob-based checks query the server level with capped searches and test each hit
 * against the swept body through DragonBodyPassage. predict snapshots nearby bodies with capped
 * motion so that obstructsMoving can extrapolate them later without the level. Every path check
 * lets a body that already overlaps an obstacle move away from it.
 */
package com.vallerel.common.entity.dragon.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5575;

final class DragonNearbyBodies {
  private DragonNearbyBodies() {
  }

  /**
   * Off a server level the move counts as blocked. The search box joins the body at both ends and
   * grows slightly. It skips the mob, its target, dead entities, spectators and entities linked to
   * it by riding.
   */
  static boolean obstructsCurrent(class_1308 mob, class_243 from, class_243 to) {
    if (!(mob.method_37908() instanceof class_3218 level)) return true;
    class_238 body = DragonBodyPassage.localBody(mob);
    class_238 corridor = body.method_997(from).method_991(body.method_997(to)).method_1014(0.00001D);
    List<class_1309> occupants = new ArrayList<>();
    level.method_47575(class_5575.method_31795(class_1309.class), corridor,
        candidate -> candidate != mob
            && candidate != mob.method_5968()
            && candidate.method_5805()
            && !candidate.method_7325()
            && !candidate.method_5794(mob),
        occupants, 33);
    // The search stops at 33 matches, so reaching 33 means more than 32 occupants, and the move is
    // blocked without testing them one by one.
    if (occupants.size() > 32) return true;
    for (class_1309 other : occupants) if (obstructsCurrent(body, from, to, other.method_5829())) return true;
    return false;
  }

  /**
   * An overlap at from is forgiven when to lies farther from the occupant's centre by over 0.01 in
   * squared distance, so a stuck mob can separate; otherwise the swept test decides.
   */
  static boolean obstructsCurrent(class_238 body, class_243 from, class_243 to, class_238 occupant) {
    if (body.method_997(from).method_994(occupant)
        && to.method_1025(occupant.method_1005()) > from.method_1025(occupant.method_1005()) + 0.01D) return false;
    return DragonBodyPassage.intersectsSweptBody(body, from, to, occupant);
  }

  /**
   * The body at root grows by 0.2 per side, and the search stops at the first match, so any one
   * qualifying entity counts as occupying the landing.
   */
  static boolean occupiesLanding(class_1308 mob, class_243 root) {
    class_238 body = DragonBodyPassage.localBody(mob).method_997(root).method_1009(0.2D, 0.2D, 0.2D);
    List<class_1309> occupants = new ArrayList<>();
    mob.method_37908().method_47575(class_5575.method_31795(class_1309.class), body,
        other -> other != mob && other.method_5805() && !other.method_7325() && !other.method_5794(mob),
        occupants, 1);
    return !occupants.isEmpty();
  }

  static List<class_1309> query(class_1308 pMob, class_238 pBounds,
                                Predicate<class_1309> pFilter) {
    if (!(pMob.method_37908() instanceof class_3218 pLevel)) return List.of();
    List<class_1309> result = new ArrayList<>();
    // The 32 cap applies before filtering, so rejected entities still use it up; at most 12
    // survivors are returned, in the level's search order.
    int budgetedSearch = 32;
    List<class_1309> nearby = new ArrayList<>();
    pLevel.method_47575(class_5575.method_31795(class_1309.class), pBounds,
        nearbyEntity -> true, nearby, budgetedSearch);
    for (class_1309 other : nearby) {
      if (other == pMob || !other.method_5805() || other.method_7325() || other.method_5794(pMob)) continue;
      if (!pFilter.test(other)) continue;
      result.add(other);
      if (result.size() == 12) break;
    }
    return result;
  }

  static List<MovingBody> predict(class_1308 pMob) {
    List<MovingBody> bounds = new ArrayList<>();
    for (class_1309 other : query(pMob, pMob.method_5829().method_1014(12.0D), entity -> entity != pMob.method_5968())) {
      class_243 motion = other instanceof class_3222 player ? player.method_60478() : other.method_18798();
      if (motion.method_1027() > 6.25D) motion = motion.method_1029().method_1021(2.5D);
      bounds.add(new MovingBody(other.method_5829().method_1014(0.2D), motion));
    }
    return List.copyOf(bounds);
  }

  static boolean obstructsMoving(class_238 pBody, class_243 pFrom, class_243 pTo,
                                 List<MovingBody> pBodies, double pSpeed, int pAge) {
    // Duration is the path length over pSpeed, with the speed floored at 0.3 and the result capped
    // at 12: a 6-block path at speed 0.5 gives 12, and at speed 0.1 gives 20, clamped to 12.
    double duration = Math.clamp(pFrom.method_1022(pTo) / Math.max(0.3D, pSpeed), 0.0D, 12.0D);
    for (MovingBody other : pBodies) {
      class_238 obstacle = other.bounds.method_997(other.velocity.method_1021(Math.clamp(pAge, 0, 4)));
      // Subtracting the obstacle's travel from the end point tests the path in the obstacle's
      // moving frame, while pAge (at most 4) advances the obstacle's start position.
      class_243 relativeEnd = pTo.method_1020(other.velocity.method_1021(duration));
      if (!(pBody.method_997(pFrom).method_994(obstacle)
              && relativeEnd.method_1025(obstacle.method_1005()) > pFrom.method_1025(obstacle.method_1005()) + 0.01D)
          && DragonBodyPassage.intersectsSweptBody(pBody, pFrom, relativeEnd, obstacle)) return true;
    }
    return false;
  }

  record MovingBody(class_238 bounds, class_243 velocity) {
  }

  static boolean obstructs(class_238 pBody, class_243 pFrom, class_243 pTo, List<class_238> pBodies) {
    for (class_238 obstacle : pBodies) {
      if (!(pBody.method_997(pFrom).method_994(obstacle)
          && pTo.method_1025(obstacle.method_1005()) > pFrom.method_1025(obstacle.method_1005()) + 0.01D)
          && DragonBodyPassage.intersectsSweptBody(pBody, pFrom, pTo, obstacle)) return true;
    }
    return false;
  }
}
