/*
 * Decides when a grounded dragon following a route has stalled long enough to probe whether its
 * body can reach a pocket position. Two anchors track progress: one resets whenever the dragon
 * moves 0.75 blocks, and a regional one stays put within a 6-block radius while recording the
 * furthest distance reached. needsRouteCheck updates both anchors on every call and gates
 * shouldRecover, which then checks that the corridor is loaded and runs a budgeted ground-passage
 * probe. reset clears all state.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.navigation.DragonBodyPassage;
import com.vallerel.common.entity.dragon.navigation.DragonGroundNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationSnapshot;

import net.minecraft.class_1308;
import net.minecraft.class_243;

final class DragonGroundFollowRecovery {
    private static final int NO_PROGRESS_TICKS = 80;
    private static final int PENDING_SEARCH_GRACE_TICKS = 40;
    private static final int PROBE_INTERVAL_TICKS = 20;
    private static final int LOCAL_PACING_TICKS = 240;
    private static final double LOCAL_REGION_RADIUS = 6.0D;
    private static final double PROGRESS_DISTANCE = 0.75D;
    /**
     * The square of PROGRESS_DISTANCE, compared against squared distances so no square root is
     * needed.
     */
    private static final double PROGRESS_DISTANCE_SQUARED = 0.5625D;

    private class_243 progressAnchor;
    private class_243 regionAnchor;
    private double regionFurthestDistance;
    private int regionProgressTick;
    private int progressTick;
    private int nextProbeTick;

    void reset() {
        progressAnchor = null;
        regionAnchor = null;
        regionFurthestDistance = 0.0D;
        regionProgressTick = 0;
        progressTick = 0;
        nextProbeTick = 0;
    }

    boolean shouldRecover(class_1308 pDragon, class_243 pPocket) {
        boolean pending = pDragon.method_5942() instanceof DragonGroundNavigation ground
                && ground.isAwaitingGroundRoute();
        // The cheap tick check comes first. Because it also updates the anchors, it must run each
        // tick before any early return.
        if (!needsRouteCheck(pDragon.field_6012, pDragon.method_19538(), pending)) {
            return false;
        }
        if (!DragonBodyPassage.loaded(pDragon, pDragon.method_5829().method_18804(
                pPocket.method_1020(pDragon.method_19538())))) {
            return false;
        }
        DragonNavigationSnapshot.Rejection rejection = DragonGroundNavigation.groundPassage(
                pDragon, pDragon.method_19538(), pPocket, new DragonBodyPassage.ProbeBudget(8192L));
        // Only a blocked body or missing support triggers recovery. Any other rejection, or no
        // rejection at all, returns false.
        return rejection == DragonNavigationSnapshot.Rejection.BLOCKED_BODY
                || rejection == DragonNavigationSnapshot.Rejection.UNSUPPORTED;
    }

    boolean needsRouteCheck(int pTick, class_243 pPosition, boolean pPendingSearch) {
        double regionDistance = regionAnchor == null ? 0.0D :
                pPosition.method_1020(regionAnchor).method_37267();
        // Re-anchors on the first call, when the tick goes backwards, or on leaving the 6-block
        // radius.
        if (regionAnchor == null || pTick < regionProgressTick
                || regionDistance >= LOCAL_REGION_RADIUS) {
            regionAnchor = pPosition;
            regionFurthestDistance = 0.0D;
            regionProgressTick = pTick;
        } else if (regionDistance >= regionFurthestDistance + PROGRESS_DISTANCE) {
            regionFurthestDistance = regionDistance;
            regionProgressTick = pTick;
        }
        if (progressAnchor == null || pTick < progressTick
                || pPosition.method_1020(progressAnchor).method_37268() >= PROGRESS_DISTANCE_SQUARED) {
            progressAnchor = pPosition;
            progressTick = pTick;
        }
        // Triggers after 80 ticks without 0.75-block progress (120 while a route search is
        // pending), or 240 ticks of pacing inside one region. Checks are then throttled to one per
        // 20 ticks. Example: with progressTick 100 and no pending search, tick 180 returns true
        // and sets the next probe to 200.
        int allowance = NO_PROGRESS_TICKS + (pPendingSearch ? PENDING_SEARCH_GRACE_TICKS : 0);
        if ((pTick - progressTick < allowance && pTick - regionProgressTick < LOCAL_PACING_TICKS)
                || pTick < nextProbeTick) {
            return false;
        }
        nextProbeTick = pTick + PROBE_INTERVAL_TICKS;
        return true;
    }
}
