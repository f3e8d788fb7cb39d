/*
 * Holds a fixed copy of a dragon's navigation state, with enums naming owners, modes, phases,
 * statuses, replan reasons and rejection causes, plus a one-line text summary of the main fields.
 */
package com.vallerel.common.entity.dragon.navigation;

import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_243;

/** Immutable view of the navigation state; the route and rejected passages are copied and capped. */
public record DragonNavigationSnapshot(long routeId, long destinationVersion,
    DragonNavigationSnapshot.Owner owner, DragonNavigationSnapshot.Mode mode,
    DragonNavigationSnapshot.Phase phase, DragonNavigationSnapshot.Status status,
    DragonNavigationSnapshot.Status searchOutcome,
    DragonNavigationSnapshot.ReplanReason replanReason,
    class_243 destination, List<class_243> route, int routeIndex, double remainingDistance,
    class_238 mandatoryBody, double desiredMargin,
    List<DragonNavigationSnapshot.RejectedPassage> rejectedPassages,
    class_243 requestedVelocity, class_243 actualVelocity, long nodeVisits, long bodyProbes,
    long replans, long planningNanos, long maximumPlanningNanos,
    int lastValidationTick, int stalledTicks, int recoveryAttempts,
    int pendingBudgetTicks)
{
    public DragonNavigationSnapshot
    {
        // Keeps the first 96 route points and the first 12 rejected passages; a null list or a
        // null element throws.
        route = List.copyOf(route.subList(0, Math.min(96, route.size())));
        rejectedPassages = List.copyOf(rejectedPassages.subList(0, Math.min(
            12, rejectedPassages.size())));
    }

    public enum Owner
    {
        /**
         * Priorities rise by 10 in declared order, from NONE at 0 to MOUNTED at 100.
         */
        NONE(0), ROAM(10), FOLLOW(20), TAMING(30), COMBAT(40), RETREAT(50),
        COMMAND_LAND(60), WATER_ESCAPE(70), RECALL(80), DISABLED(90), MOUNTED(100);

        private final int priority;

        Owner(int priority)
        {
            this.priority = priority;
        }

        public int priority()
        {
            return this.priority;
        }
    }

    public enum Mode { GROUND, AIR, WATER }
    public enum Phase
    {
        IDLE, GROUND_ROUTE, DEPARTURE, CRUISE, APPROACH, DESCENT, ARRIVAL, RECOVERY, SUSPENDED
    }
    public enum Status
    {
        IDLE, PLANNING, FOLLOWING, COMPLETE, PARTIAL, NO_ROUTE_IN_REGION,
        BUDGET_EXHAUSTED, UNAVAILABLE_TERRAIN, INVALIDATED
    }
    public enum ReplanReason
    {
        NONE, NEW_DESTINATION, OWNER_CHANGED, MODE_CHANGED, BODY_CHANGED,
        BLOCKED_PASSAGE, TERRAIN_CHANGED, NO_PROGRESS, ROUTE_END, MOVING_BODY,
        INTENT_HOLD, EXPIRED
    }
    public enum Rejection
    {
        BLOCKED_BODY, MOVING_BODY, SOFT_CLEARANCE, UNSUPPORTED, FLUID,
        UNAVAILABLE_TERRAIN, BUDGET_EXHAUSTED, OUTSIDE_REGION
    }

    public String summary()
    {
        // Next shows none once routeIndex reaches the end of the capped route, and the shown
        // rejection is the last of the kept twelve, not the newest when more were passed in.
        return this.owner + "/" + this.mode + "/" + this.phase + "/" + this.status
            + " search=" + this.searchOutcome
            + " route=" + this.routeId + ":" + this.routeIndex + "/" + this.route.size()
            + " reason=" + this.replanReason + " target=" + this.destination
            + " next=" + (this.routeIndex < this.route.size() ? this.route.get(this.routeIndex) : "none")
            + " nodes=" + this.nodeVisits + " replans=" + this.replans
            + " stalls=" + this.stalledTicks + " recovery=" + this.recoveryAttempts
            + " deferred=" + this.pendingBudgetTicks
            + " rejected="
            + (this.rejectedPassages.isEmpty() ? "none" : this.rejectedPassages.getLast());
    }

    /**
     * One rejected step between two points, with its cause.
     */
    public record RejectedPassage(class_243 from, class_243 to, Rejection reason) {}
}
