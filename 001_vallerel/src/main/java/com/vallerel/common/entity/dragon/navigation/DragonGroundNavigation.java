/*
 * Plans and follows ground routes for a wide dragon body, checking every move against the whole
 * body volume rather than a single column. method_18416 picks the nearest target, accepts at most
 * one new request per tick, takes a share of a per-level planning budget and runs BodyPathFinder.
 * BodyPathFinder can resume an unfinished DragonGroundRouteSearch on later ticks, while
 * BodyWalkNodeEvaluator supplies neighbours and records why cells and moves were rejected.
 * method_6334 and method_6360 claim the dragon's navigation state and hand out GroundRouteReceipt
 * handles. While a search is still running, method_6360 holds the mob still and replays the stored
 * request each tick. groundPassage is the per-move check shared by the search, by method_6341 and
 * by the path follower.
 */
package com.vallerel.common.entity.dragon.navigation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_11;
import net.minecraft.class_13;
import net.minecraft.class_1308;
import net.minecraft.class_14;
import net.minecraft.class_1409;
import net.minecraft.class_1937;
import net.minecraft.class_1950;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_7;
import net.minecraft.class_9;
import net.minecraft.class_9316;

import org.jetbrains.annotations.Nullable;

public final class DragonGroundNavigation extends class_1409 {
    /**
     * One value sizes both the amount taken from DragonPlanningBudget for each planning call and
     * every evaluator ProbeBudget, so the per-level budget and the per-search probe budget stay in
     * step.
     */
    private static final int SEARCH_CELLS = 98_304;

    /**
     * Created in method_6336 and null until then, which is why method_6340 checks it before
     * cancelling.
     */
    private BodyPathFinder bodyPathFinder;
    /**
     * Starts at Integer.MIN_VALUE so that the first request can never look as if it came in the
     * same tick as an earlier one.
     */
    private int lastRequestTick = Integer.MIN_VALUE;
    private class_2338 lastRequestedTarget;
    /**
     * Insertion-ordered and capped at 12 entries by method_18416, which evicts the oldest first;
     * lookups rely on class_11's equals and hashCode.
     */
    private final Map<class_11, DragonNavigationSnapshot.Status> searchOutcomes = new LinkedHashMap<>();
    /**
     * The last accepted request, kept so that method_6360 can replay it unchanged while the body
     * search is still pending.
     */
    private Set<class_2338> pendingTargets = Set.of();
    private int pendingRegionOffset;
    private boolean pendingOffsetUp;
    private int pendingAccuracy;
    private float pendingRange;
    /**
     * The partial result returned while BodyPathFinder was still pending; isPendingGroundRoute
     * matches it by identity.
     */
    private class_11 pendingReceipt;
    /**
     * Set by method_6334 when the accepted path was pending; together with
     * bodyPathFinder.pending() it means the mob is waiting on a search.
     */
    private boolean pendingMovement;
    /**
     * True only while method_6360 replays the pending request. It lets method_18416 run the search
     * again for an unchanged target, and lets movementOwnership keep the existing receipt.
     */
    private boolean advancingPending;
    /**
     * While true, a method_6340 call made during a claim or a controller install leaves the
     * pending search and pendingReceipt in place.
     */
    private boolean acceptingPendingReceipt;
    private final GroundRouteOwnership movementOwnership = new GroundRouteOwnership();

    public DragonGroundNavigation(final class_1308 mob, final class_1937 level) {
        super(mob, level);
    }

    @Override
    protected class_13 method_6336(final int maximumVisitedNodes) {
        // field_6678 must hold the body evaluator, because method_18416 and BodyPathFinder both
        // cast it back to BodyWalkNodeEvaluator.
        this.field_6678 = new BodyWalkNodeEvaluator();
        // The node limit is capped at 512; for example a request for 1,000 nodes gets 512, and a
        // request for 300 gets 300.
        this.bodyPathFinder = new BodyPathFinder((BodyWalkNodeEvaluator) this.field_6678, Math.min(512, maximumVisitedNodes));
        return this.bodyPathFinder;
    }

    /**
     * Plans a ground route to the nearest target, continuing a pending body search when the request
     * is unchanged. At most one new request is accepted per tick.
     */
    @Override
    protected @Nullable class_11 method_18416(
        final Set<class_2338> targets, final int regionOffset, final boolean offsetUpward, final int accuracy, final float followRange
    ) {
        // Planning only runs for dragons on a server level; anything else returns null without
        // planning.
        if (!(this.field_6684 instanceof DragonNavigationAccess access) || !(this.field_6677 instanceof class_3218 serverLevel)) {
            return null;
        }
        // When method_5782 reports true, the navigation state starts its tick and no route is
        // planned.
        if (this.field_6684.method_5782()) {
            access.dragonNavigation().beginTick();
            return null;
        }
        // The target nearest to method_24515 by method_10262 is chosen; an empty set gives null.
        final class_2338 target = targets.stream()
            .min(Comparator.comparingDouble(position -> position.method_10262(this.field_6684.method_24515())))
            .orElse(null);
        if (target == null) {
            return null;
        }
        // The current path is reused for an unchanged target unless method_46 reports true for it.
        // The replay from method_6360 skips this, because it must push the search further.
        if (!this.advancingPending
            && target.equals(this.lastRequestedTarget)
            && this.field_6681 != null
            && !this.field_6681.method_46()) {
            return this.field_6681;
        }
        // Only one new request is accepted per value of field_6012; a second call in the same tick
        // returns null even for a different target.
        if (this.lastRequestTick == this.field_6684.field_6012) {
            return null;
        }
        // A pending route is being followed and the request changed, so movement stops. Because
        // acceptingPendingReceipt is false here, method_6340 also cancels the old search.
        if (this.pendingMovement
            && !this.advancingPending
            && (!this.pendingTargets.equals(targets)
                || this.pendingRegionOffset != regionOffset
                || this.pendingOffsetUp != offsetUpward
                || this.pendingAccuracy != accuracy
                || this.pendingRange != followRange)) {
            this.method_6340();
        }
        // The stored fields still hold the previous request at this point. Any difference drops
        // the old partial receipt so that it no longer counts as pending.
        if (!this.pendingTargets.equals(targets)
            || this.pendingRegionOffset != regionOffset
            || this.pendingOffsetUp != offsetUpward
            || this.pendingAccuracy != accuracy
            || this.pendingRange != followRange) {
            this.pendingReceipt = null;
        }
        // The request is recorded before the budget check, so a refused budget still uses up this
        // tick's request.
        this.lastRequestTick = this.field_6684.field_6012;
        this.lastRequestedTarget = target;
        this.pendingTargets = Set.copyOf(targets);
        this.pendingRegionOffset = regionOffset;
        this.pendingOffsetUp = offsetUpward;
        this.pendingAccuracy = accuracy;
        this.pendingRange = followRange;

        // The per-level budget is keyed by method_5667. When it refuses, the failure is recorded
        // as BUDGET_EXHAUSTED and no search runs.
        if (!DragonPlanningBudget.acquire(serverLevel, this.field_6684.method_5667(), SEARCH_CELLS)) {
            access.dragonNavigation().recordGroundFailure(DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED);
            return null;
        }
        final long started = System.nanoTime();
        final BodyWalkNodeEvaluator evaluator = (BodyWalkNodeEvaluator) this.field_6678;
        // Counters and the probe budget start from zero, so everything reported below covers only
        // this call.
        evaluator.resetReceipt();
        this.bodyPathFinder.startedNewSearch = false;
        final class_11 previous = this.field_6681;
        // During a replay, field_6681 is cleared for the superclass call and restored in the
        // finally block, so the path being followed stays in place even if the call throws.
        if (this.advancingPending) {
            this.field_6681 = null;
        }
        final class_11 result;
        try {
            // The follow range passed on is capped at 48; for example 64 becomes 48.
            result = super.method_18416(targets, regionOffset, offsetUpward, accuracy, Math.min(48.0F, followRange));
        } finally {
            if (this.advancingPending) {
                this.field_6681 = previous;
            }
        }
        // The result is kept as the pending receipt only while the search is unfinished; a
        // finished search leaves none.
        this.pendingReceipt = this.bodyPathFinder.pending() ? result : null;
        access.dragonNavigation().recordGroundPlanning(
            evaluator.visits,
            evaluator.budget.probes(),
            System.nanoTime() - started,
            this.bodyPathFinder.startedNewSearch
        );
        final DragonNavigationSnapshot.Status outcome = searchOutcome(
            result != null && result.method_21655(),
            evaluator.exhausted,
            evaluator.unavailable
        );
        if (result != null) {
            // When 12 outcomes are stored, the entry inserted first is removed before the new one
            // is put.
            if (this.searchOutcomes.size() == 12) {
                this.searchOutcomes.remove(this.searchOutcomes.keySet().iterator().next());
            }
            this.searchOutcomes.put(result, outcome);
        } else {
            // The reason is chosen in this order: budget exhaustion, then unavailable terrain,
            // then the evaluator's last recorded rejection, and BLOCKED_BODY when nothing was
            // recorded.
            access.dragonNavigation().recordGroundFailure(evaluator.exhausted
                ? DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED
                : evaluator.unavailable
                    ? DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN
                    : evaluator.lastRejection == null
                        ? DragonNavigationSnapshot.Rejection.BLOCKED_BODY
                        : evaluator.lastRejection);
        }
        return result;
    }

    @Override
    public boolean method_6334(@Nullable final class_11 path, final double speed) {
        // Whether the path is pending is decided before the claim or the superclass call can
        // change any state.
        final boolean pending = this.isPendingGroundRoute(path);
        if (!(this.field_6684 instanceof DragonNavigationAccess access)) {
            return false;
        }
        // The claim may lead to method_6340; with the flag set for a pending path, that stop
        // leaves the running search alive. The finally block always clears the flag.
        this.acceptingPendingReceipt = pending;
        try {
            if (!access.dragonNavigation().claim(
                access.autonomousNavigationOwner(),
                DragonNavigationSnapshot.Mode.GROUND,
                DragonNavigationSnapshot.Phase.GROUND_ROUTE
            )) {
                return false;
            }
        } finally {
            this.acceptingPendingReceipt = false;
        }
        // When the requested path matches the current one node for node, field_6681 already refers
        // to the requested object before the superclass call.
        this.field_6681 = retainEquivalentReceipt(this.field_6681, path);
        final boolean accepted = super.method_6334(path, speed);
        this.pendingMovement = pending;
        // Following a path that is not pending abandons any search still running, together with
        // its partial receipt.
        if (!pending && this.bodyPathFinder.pending()) {
            this.bodyPathFinder.cancel();
            this.pendingReceipt = null;
        }
        // The speed is stored directly so that method_6360 can replay with it even when the
        // superclass call did not accept the pending path.
        if (pending) {
            this.field_6668 = speed;
        }
        // A pending path counts as accepted for ownership. During a replay the existing receipt
        // carries over, and otherwise a new receipt is issued.
        if (accepted || pending) {
            this.movementOwnership.accept(this.field_6681, this.advancingPending);
        } else {
            this.movementOwnership.clear();
        }
        this.observePath(access);
        return accepted || pending;
    }

    /**
     * Installs the caller's controller and starts following a complete or still pending ground
     * route. The resulting receipt only accepts a complete route once the search finishes.
     */
    public boolean moveToCompleteGroundRoute(final class_11 path, final double speed, final Runnable installController) {
        // Only a path for which method_21655 is true, or one whose search is still running, can be
        // followed this way.
        if (!path.method_21655() && !this.isPendingGroundRoute(path)) {
            return false;
        }
        // installController may stop navigation. The flag keeps a pending search alive through
        // that stop and is cleared in the finally block.
        this.acceptingPendingReceipt = this.isPendingGroundRoute(path);
        try {
            installController.run();
        } finally {
            this.acceptingPendingReceipt = false;
        }
        final boolean accepted = this.method_6334(path, speed);
        // completeOnly makes method_6360 drop the route if the finished search yields a path for
        // which method_21655 is false.
        if (accepted && this.movementOwnership.receipt != null) {
            this.movementOwnership.receipt.completeOnly = true;
        }
        return accepted;
    }

    /** True for the partial path of a search that is still running. */
    public boolean isPendingGroundRoute(@Nullable final class_11 path) {
        // Both checks use identity. The path is pending either as the stored partial receipt or as
        // the path being followed while pendingMovement is set, and only while the search is still
        // unfinished.
        return path != null && this.bodyPathFinder.pending()
            && (path == this.pendingReceipt || this.pendingMovement && path == this.field_6681);
    }

    /** The receipt of the route currently being followed, if any. */
    public @Nullable GroundRouteReceipt groundRouteReceipt() {
        return this.movementOwnership.receipt();
    }

    /** Returns the current path only while the given receipt still owns it. */
    public @Nullable class_11 groundRouteFor(@Nullable final GroundRouteReceipt receipt) {
        return this.movementOwnership.resolve(receipt, this.field_6681);
    }

    /** Opaque handle for the active ground route. */
    public static final class GroundRouteReceipt {
        /**
         * Set by moveToCompleteGroundRoute and read by method_6360 when a replayed search
         * finishes.
         */
        private boolean completeOnly;

        private GroundRouteReceipt() {
        }
    }

    /**
     * Pairs the receipt handed out to callers with the exact path object it was issued for.
     */
    static final class GroundRouteOwnership {
        private GroundRouteReceipt receipt;
        private class_11 path;

        void accept(@Nullable final class_11 current, final boolean internalReplacement) {
            // With no current path, no receipt is kept.
            if (current == null) {
                this.clear();
                return;
            }
            // An internal continuation of a pending search keeps its receipt; any other path gets a new one.
            if (!internalReplacement || this.receipt == null) {
                this.receipt = new GroundRouteReceipt();
            }
            // The path is updated even when the receipt is kept, so resolve keeps working after a
            // continuation replaces the path object.
            this.path = current;
        }

        @Nullable GroundRouteReceipt receipt() {
            return this.receipt;
        }

        @Nullable class_11 resolve(@Nullable final GroundRouteReceipt claimed, @Nullable final class_11 current) {
            // The caller must hold the current receipt instance and field_6681 must still be the
            // same object; if another path is installed, every older receipt resolves to null.
            return claimed != null && claimed == this.receipt && this.path == current ? this.path : null;
        }

        void clear() {
            this.receipt = null;
            this.path = null;
        }
    }

    /**
     * Switches to the requested path when it matches the current one node for node but differs in
     * reachability or target; otherwise keeps the current path.
     */
    static @Nullable class_11 retainEquivalentReceipt(@Nullable final class_11 current, @Nullable final class_11 requested) {
        // Example: the same node sequence, but the requested path has a different method_21655
        // value or method_48 target, gives the requested path; identical reachability and target
        // keep current.
        if (current != null && requested != null && current.method_41(requested)
            && (current.method_21655() != requested.method_21655() || !current.method_48().equals(requested.method_48()))) {
            return requested;
        }
        return current;
    }

    public boolean isAwaitingGroundRoute() {
        // A pending search alone is not enough; a pending path must also have been accepted for
        // movement.
        return this.pendingMovement && this.bodyPathFinder.pending();
    }

    /** Stops movement and, unless a pending receipt is being accepted, cancels the pending search. */
    @Override
    public void method_6340() {
        // Flags and ownership are cleared before the superclass stop, so code reached from that
        // stop already sees no owner.
        this.pendingMovement = false;
        this.movementOwnership.clear();
        if (!this.acceptingPendingReceipt) {
            if (this.bodyPathFinder != null) {
                this.bodyPathFinder.cancel();
            }
            this.pendingReceipt = null;
        }
        super.method_6340();
    }

    /**
     * Continues a pending ground search, holding still while it runs, and otherwise follows the
     * current path after periodically rechecking the body's next step.
     */
    @Override
    public void method_6360() {
        // Nothing happens when motion was already integrated this tick, or when there is neither a
        // pending search nor an unfinished current path.
        if (this.field_6684 instanceof DragonNavigationAccess access
            && (access.dragonNavigation().hasIntegratedMotionThisTick()
                || !this.isAwaitingGroundRoute() && (this.field_6681 == null || this.field_6681.method_46()))) {
            return;
        }
        // A failed claim, or a mob that is not a dragon, falls through to method_6340 at the end.
        if (this.field_6684 instanceof DragonNavigationAccess navigation
            && navigation.dragonNavigation().claim(
            navigation.autonomousNavigationOwner(),
            DragonNavigationSnapshot.Mode.GROUND,
            DragonNavigationSnapshot.Phase.GROUND_ROUTE
        )) {
            if (this.isAwaitingGroundRoute()) {
                // Replays the stored request so the pending search advances by one step this tick.
                this.advancingPending = true;
                try {
                    final class_11 updated = this.method_18416(
                        this.pendingTargets,
                        this.pendingRegionOffset,
                        this.pendingOffsetUp,
                        this.pendingAccuracy,
                        this.pendingRange
                    );
                    // A complete-only route whose search finished without any path is abandoned.
                    if (updated == null && !this.bodyPathFinder.pending()
                        && this.movementOwnership.receipt != null && this.movementOwnership.receipt.completeOnly) {
                        this.method_6340();
                        return;
                    }
                    if (updated != null) {
                        // The update is accepted unless the receipt is complete-only and the
                        // result is both incomplete and no longer pending.
                        if (this.movementOwnership.receipt == null || !this.movementOwnership.receipt.completeOnly
                            || updated.method_21655() || this.isPendingGroundRoute(updated)) {
                            this.method_6334(updated, this.field_6668);
                        } else {
                            // The stored search outcome is mapped to a rejection. A missing
                            // outcome defaults to NO_ROUTE_IN_REGION, which is reported as
                            // BLOCKED_BODY.
                            final DragonNavigationSnapshot.Status failure =
                                this.searchOutcomes.getOrDefault(updated, DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION);
                            this.method_6340();
                            navigation.dragonNavigation().recordGroundFailure(
                                failure == DragonNavigationSnapshot.Status.BUDGET_EXHAUSTED
                                    ? DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED
                                    : failure == DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN
                                        ? DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN
                                        : DragonNavigationSnapshot.Rejection.BLOCKED_BODY
                            );
                            return;
                        }
                    }
                } finally {
                    this.advancingPending = false;
                }
                // The move target is set to the mob's own coordinates with zero speed, and
                // method_6125 gets zero, so the body waits in place for the search.
                if (this.isAwaitingGroundRoute()) {
                    // Hold position while the search is still running.
                    this.field_6684.method_5962().method_6239(
                        this.field_6684.method_23317(),
                        this.field_6684.method_23318(),
                        this.field_6684.method_23321(),
                        0.0D
                    );
                    this.field_6684.method_6125(0.0F);
                    this.observePath(navigation);
                    return;
                }
            }
            // Each dragon revalidates its next step only every fourth tick, phased by method_5628.
            // For example, a value of 7 gives floorMod 3, so checks run on ticks 3, 7, 11 and so
            // on; floorMod keeps negative values in 0 to 3.
            if (this.field_6681 != null && !this.field_6681.method_46()
                && this.field_6684.field_6012 % 4 == Math.floorMod(this.field_6684.method_5628(), 4)) {
                class_243 next = this.field_6681.method_49(this.field_6684);
                // The waypoint's Y is replaced by the body-supported height, so the check starts
                // from where the body would actually stand.
                next = new class_243(next.field_1352, this.method_38065(next), next.field_1350);
                final DragonBodyPassage.ProbeBudget budget = new DragonBodyPassage.ProbeBudget(8_192L);
                final DragonNavigationSnapshot.Rejection rejection = groundPassage(
                    this.field_6684,
                    this.field_6684.method_19538(),
                    next,
                    budget
                );
                // A blocked next step stops navigation and records the reason instead of letting
                // the follower push into it.
                if (rejection != null) {
                    this.method_6340();
                    navigation.dragonNavigation().recordGroundFailure(rejection);
                    return;
                }
            }
            super.method_6360();
            this.observePath(navigation);
            return;
        }
        this.method_6340();
    }

    /** Direct movement is allowed only where the dragon's body can pass on the ground. */
    @Override
    protected boolean method_6341(final class_243 start, final class_243 end) {
        // Each call gets its own budget of 8,192 probes.
        return groundPassage(this.field_6684, start, end, new DragonBodyPassage.ProbeBudget(8_192L)) == null;
    }

    /** Follows the path like the vanilla follower, then rechecks the body's passage to the next waypoint. */
    @Override
    protected void method_6339() {
        final class_11 activePath = this.field_6681;
        // Kept so that the node index can be rolled back if the body cannot pass to the newly
        // chosen waypoint.
        final int previousIndex = activePath.method_39();
        final class_243 position = this.method_6347();
        // The tolerance is half the width for wide mobs, and otherwise 0.75 minus half the width.
        // For example, width 3 gives 1.5 and width 0.5 gives 0.5.
        this.field_6683 = this.field_6684.method_17681() > 0.75F
            ? this.field_6684.method_17681() / 2.0F
            : 0.75F - this.field_6684.method_17681() / 2.0F;
        final class_243 waypoint = activePath.method_49(this.field_6684);
        // X and Z must be within the tolerance, and Y must be strictly less than 1 block away.
        final boolean closeEnough = Math.abs(this.field_6684.method_23317() - waypoint.field_1352) <= this.field_6683
            && Math.abs(this.field_6684.method_23321() - waypoint.field_1350) <= this.field_6683
            && Math.abs(this.field_6684.method_23318() - waypoint.field_1351) < 1.0D;
        if (closeEnough
            || this.method_48158(activePath.method_29301().field_41) && this.shouldTargetNextNodeInDirection(position)) {
            activePath.method_44();
        }
        // Runs after the index has advanced, so it sees the new waypoint.
        this.method_6346(position);
        // The body check below only runs when the same path moved forward this tick and is not
        // finished.
        if (this.field_6681 != activePath || activePath.method_46() || activePath.method_39() <= previousIndex) {
            return;
        }
        final class_243 next = activePath.method_49(this.field_6684);
        final class_243 supportedTarget = new class_243(next.field_1352, this.method_38065(next), next.field_1350);
        final DragonBodyPassage.ProbeBudget budget = new DragonBodyPassage.ProbeBudget(8_192L);
        final DragonNavigationSnapshot.Rejection rejection = groundPassage(
            this.field_6684,
            this.field_6684.method_19538(),
            supportedTarget,
            budget
        );
        // A blocked step first rolls the index back to the previous node.
        if (rejection != null) {
            activePath.method_42(previousIndex);
            final class_243 currentCorner = new class_243(waypoint.field_1352, this.method_38065(waypoint), waypoint.field_1350);
            // Only a MOVING_BODY rejection that also blocks the move from the previous corner,
            // checked with live bodies counted, stops navigation. Any other rejection just keeps
            // the old waypoint for now.
            if (rejection == DragonNavigationSnapshot.Rejection.MOVING_BODY
                && groundPassage(this.field_6684, currentCorner, supportedTarget, budget, true)
                    == DragonNavigationSnapshot.Rejection.MOVING_BODY) {
                this.method_6340();
                if (this.field_6684 instanceof DragonNavigationAccess access) {
                    access.dragonNavigation().recordGroundFailure(rejection);
                }
            }
        }
        // The probe count is recorded whether or not the step passed.
        if (this.field_6684 instanceof DragonNavigationAccess access) {
            access.dragonNavigation().recordGroundValidation(budget.probes());
        }
    }

    /** Decides whether the next node may be targeted before the current one is reached. */
    private boolean shouldTargetNextNodeInDirection(final class_243 position) {
        final int index = this.field_6681.method_39();
        // There is no next node to aim for.
        if (index + 1 >= this.field_6681.method_38()) {
            return false;
        }
        final class_243 current = this.field_6681.method_47(this.field_6684, index);
        // Skipping ahead is only considered when position and the current node pass method_24802
        // with 2.0.
        if (!position.method_24802(current, 2.0D)) {
            return false;
        }
        // When method_6341 allows direct movement from here to the current node, the next node is
        // targeted.
        if (this.method_6341(position, current)) {
            return true;
        }
        final class_243 next = this.field_6681.method_47(this.field_6684, index + 1);
        final class_243 currentDirection = current.method_1020(position);
        final class_243 nextDirection = next.method_1020(position);
        // Skipping is refused when the next node's method_1027 is not smaller than the current
        // node's, unless the current one is under 0.5.
        if (nextDirection.method_1027() >= currentDirection.method_1027()
            && currentDirection.method_1027() >= 0.5D) {
            return false;
        }
        // Otherwise the decision rests on the sign of method_1026 between the two method_1029
        // directions.
        return nextDirection.method_1029().method_1026(currentDirection.method_1029()) < 0.0D;
    }

    @Override
    protected double method_38065(final class_243 target) {
        // The superclass height becomes the support point, and the target's own Y bounds how high
        // body support may reach.
        return bodySupportedHeight(this.field_6684, new class_243(target.field_1352, super.method_38065(target), target.field_1350), target.field_1351);
    }

    /**
     * Lifts a feet position onto the highest collision top under the body that is still within
     * step height.
     */
    private static double bodySupportedHeight(final class_1308 mob, final class_243 support) {
        // The support point's own Y is used as the body height.
        return bodySupportedHeight(mob, support, support.field_1351);
    }

    private static double bodySupportedHeight(final class_1308 mob, final class_243 support, final double bodyY) {
        // The local body is placed at the support point and adjusted by method_1011 with 1.0E-6
        // before collisions are queried.
        final class_238 body = DragonBodyPassage.localBody(mob).method_997(support).method_1011(1.0E-6D);
        // Unloaded terrain leaves the height as given.
        if (!DragonBodyPassage.loaded(mob, body)) {
            return support.field_1351;
        }
        // Example: support Y 64, body Y 64 and method_49476 of 1 give a limit of 65.000001, so a
        // top at 65 can lift the body but one at 65.5 cannot.
        final double highestSupport = Math.max(support.field_1351, bodyY) + mob.method_49476() + 1.0E-6D;
        double result = support.field_1351;
        for (final class_265 shape : mob.method_37908().method_20812(mob, body)) {
            for (final class_238 obstacle : shape.method_1090()) {
                // The result is the highest top above the current result and within the limit,
                // among boxes overlapping the body in X and Z.
                if (obstacle.field_1325 > result && obstacle.field_1325 <= highestSupport
                    && obstacle.field_1320 > body.field_1323 && obstacle.field_1323 < body.field_1320
                    && obstacle.field_1324 > body.field_1321 && obstacle.field_1321 < body.field_1324) {
                    result = obstacle.field_1325;
                }
            }
        }
        return result;
    }

    /**
     * Checks whether the dragon's body can walk from one feet position to another. Returns the
     * rejection reason, or null when the move is allowed.
     */
    public static @Nullable DragonNavigationSnapshot.Rejection groundPassage(
        final class_1308 mob,
        final class_243 from,
        final class_243 to,
        final DragonBodyPassage.ProbeBudget budget
    ) {
        return groundPassage(mob, from, to, budget, false);
    }

    private static @Nullable DragonNavigationSnapshot.Rejection groundPassage(
        final class_1308 mob, final class_243 encodedFrom, class_243 to, final DragonBodyPassage.ProbeBudget budget, final boolean current
    ) {
        final class_238 body = DragonBodyPassage.localBody(mob);
        // Moves within 1.0E-5 of the mob's position (squared distance 1.0E-10) count as starting
        // from where it stands.
        final boolean actualOrigin = current || encodedFrom.method_1025(mob.method_19538()) <= 1.0E-10D;
        // The destination is only ever raised onto support, never lowered.
        final double supportedY = bodySupportedHeight(mob, to);
        if (supportedY > to.field_1351) {
            to = new class_243(to.field_1352, supportedY, to.field_1350);
        }
        final double rise = to.field_1351 - encodedFrom.field_1351;
        // Example: with method_49476 of 1, a rise of 1.04 passes and 1.06 fails; the largest drop
        // is method_5850 or 2.05, whichever is smaller.
        if (rise > mob.method_49476() + 0.05D || rise < -Math.min(2.05D, mob.method_5850())) {
            return DragonNavigationSnapshot.Rejection.UNSUPPORTED;
        }
        // The move is split into two legs: a climb first rises in the origin column, any other
        // move first crosses horizontally and then drops at the destination column.
        final class_243 horizontal = rise > 0.01D
            ? new class_243(encodedFrom.field_1352, to.field_1351, encodedFrom.field_1350)
            : new class_243(to.field_1352, encodedFrom.field_1351, to.field_1350);
        // A climb is checked with stepUp in the origin column; any other first leg is checked with
        // sweep.
        final DragonNavigationSnapshot.Rejection first = rise > 0.01D
            ? DragonBodyPassage.stepUp(mob, body, encodedFrom, horizontal, budget)
            : DragonBodyPassage.sweep(mob, body, encodedFrom, horizontal, budget);
        if (first != null) {
            return first;
        }
        DragonNavigationSnapshot.Rejection second =
            DragonBodyPassage.sweep(mob, body, horizontal, to, budget);
        if (second != null && rise < -0.01D && second == DragonNavigationSnapshot.Rejection.BLOCKED_BODY) {
            // A blocked descent still passes when the body, dropping at the corner, lands on
            // something before covering the full drop.
            final class_238 aboveLedge = body.method_997(horizontal);
            // class_259.method_1085 measures how far the above-ledge box can move along
            // field_11052 before it hits something. Example: rise -2 and actualDrop -1 means the
            // body lands after one block, so the descent passes.
            final double actualDrop = class_259.method_1085(class_2350.class_2351.field_11052, aboveLedge,
                mob.method_37908().method_20812(mob, aboveLedge.method_1012(0.0D, rise, 0.0D)), rise);
            if (actualDrop > rise && actualDrop <= 0.0D) {
                second = null;
            }
        }
        if (second != null) {
            return second;
        }
        // Live bodies nearby are only checked when the move starts at the dragon's actual position.
        if (actualOrigin && (DragonNearbyBodies.obstructsCurrent(mob, encodedFrom, horizontal)
            || DragonNearbyBodies.obstructsCurrent(mob, horizontal, to))) {
            return DragonNavigationSnapshot.Rejection.MOVING_BODY;
        }
        // Occupancy known to the navigation state is checked for every move, not only for moves
        // from the actual origin.
        if (mob instanceof DragonNavigationAccess access
            && access.dragonNavigation().bodyOccupied(encodedFrom, to)) {
            return DragonNavigationSnapshot.Rejection.MOVING_BODY;
        }
        // About one sample per 0.75 blocks, clamped to 1 to 96. For example, a 3-block move gives
        // 4 samples at 0.25, 0.5, 0.75 and 1.0; the origin itself is never sampled.
        final int samples = Math.clamp((int) Math.ceil(encodedFrom.method_1022(to) / 0.75D), 1, 96);
        for (int i = 1; i <= samples; i++) {
            // A descent checks support along its horizontal leg; other moves along the straight line.
            final class_243 sample = rise < -0.01D
                ? encodedFrom.method_35590(horizontal, (double) i / samples)
                : encodedFrom.method_35590(to, (double) i / samples);
            // Each sample must find ground support within 2.05 blocks.
            final DragonNavigationSnapshot.Rejection support = DragonBodyPassage.groundSupport(
                mob, body, sample, 2.05D, budget
            );
            if (support != null) {
                return support;
            }
        }
        return null;
    }

    /** Reports the current path and its search outcome to the dragon's navigation state. */
    private void observePath(final DragonNavigationAccess access) {
        final class_11 current = this.field_6681;
        // Waiting on a search is reported as BUDGET_EXHAUSTED. Otherwise the stored outcome is
        // used, falling back to COMPLETE or NO_ROUTE_IN_REGION by method_21655.
        final DragonNavigationSnapshot.Status outcome = this.isAwaitingGroundRoute()
            ? DragonNavigationSnapshot.Status.BUDGET_EXHAUSTED
            : current == null ? DragonNavigationSnapshot.Status.IDLE
                : this.searchOutcomes.getOrDefault(current, current.method_21655()
                    ? DragonNavigationSnapshot.Status.COMPLETE
                    : DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION);
        access.dragonNavigation().observeGroundPath(access.autonomousNavigationOwner(), this.field_6681, outcome);
    }

    static DragonNavigationSnapshot.Status searchOutcome(
        final boolean foundTarget, final boolean exhausted, final boolean unavailable
    ) {
        // Finding the target wins over every flag, and exhaustion wins over unavailable terrain;
        // with no flags set the result is NO_ROUTE_IN_REGION.
        return foundTarget ? DragonNavigationSnapshot.Status.COMPLETE
            : exhausted ? DragonNavigationSnapshot.Status.BUDGET_EXHAUSTED
                : unavailable ? DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN
                    : DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION;
    }

    /**
     * Returns the nine start cells around the body-centred root, nearest first, so wide bodies can
     * start from a neighbouring cell.
     */
    static List<class_2338> groundStartAnchors(final class_243 rootFeet, final float width, final int nodeY) {
        // Example: width 2.5 gives (int) 3.5 = 3, so center is 1.5; a root X of 10.2 gives
        // nearestX = floor(9.2) = 9 and candidate X values 8 to 10.
        final double center = (int) (width + 1.0F) * 0.5D;
        final int nearestX = class_3532.method_15357(rootFeet.field_1352 - center + 0.5D);
        final int nearestZ = class_3532.method_15357(rootFeet.field_1350 - center + 0.5D);
        final List<class_2338> candidates = new ArrayList<>(9);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                candidates.add(new class_2338(nearestX + x, nodeY, nearestZ + z));
            }
        }
        // Distances are measured from each cell's body centre, at cell plus center. List.sort is
        // stable, so ties keep the X-then-Z loop order.
        candidates.sort(
            Comparator.<class_2338>comparingDouble(position -> {
                final double dx = position.method_10263() + center - rootFeet.field_1352;
                final double dz = position.method_10260() + center - rootFeet.field_1350;
                return dx * dx + dz * dz;
            })
        );
        // The returned list cannot be modified.
        return List.copyOf(candidates);
    }

    /**
     * Reclassifies a blocked, dry cell that starts below the top of the candidate body and whose
     * collision reaches at least that top.
     */
    static class_7 partialCeilingType(
        final class_7 type,
        final @Nullable class_238 candidateBody,
        final class_2338 blockingPosition,
        final class_265 collisionShape,
        final boolean fluid
    ) {
        // Only field_22 cells are reclassified; a null body, a fluid or a method_1110 shape leaves
        // the type unchanged.
        if (type != class_7.field_22 || candidateBody == null || fluid || collisionShape.method_1110()) {
            return type;
        }
        // Example: a body top at 66.5 and a block at Y 66 whose shape reaches 1 give 67 ≥ 66.5
        // with 66 < 66.5, so field_7 is returned.
        return blockingPosition.method_10264() < candidateBody.field_1325
            && blockingPosition.method_10264() + collisionShape.method_1091(class_2350.class_2351.field_11052) >= candidateBody.field_1325
            ? class_7.field_7 : type;
    }

    /**
     * Runs the body-aware route search, resuming a pending search across ticks while the request,
     * owner and body stay the same.
     */
    private static final class BodyPathFinder extends class_13 {
        private final BodyWalkNodeEvaluator evaluator;
        /**
         * The node cap from method_6336; each search's limit is derived from it.
         */
        private final int maximumNodes;
        private DragonGroundRouteSearch search;
        private Set<class_2338> targets = Set.of();
        private class_243 origin;
        private class_238 body;
        private DragonNavigationSnapshot.Owner owner;
        private float range;
        private int accuracy;
        private int limit;
        private int startedTick;
        /**
         * Kept across resumed calls, because the evaluator's own flag is reset on every call.
         */
        private boolean unavailable;
        /**
         * Read by method_18416 to report whether this call started a fresh search.
         */
        private boolean startedNewSearch;

        private BodyPathFinder(final BodyWalkNodeEvaluator evaluator, final int maximumNodes) {
            super(evaluator, maximumNodes);
            this.evaluator = evaluator;
            this.maximumNodes = maximumNodes;
        }

        /** Advances the search, starting a new one when the previous search cannot be reused. */
        @Override
        public @Nullable class_11 method_52(
            final class_1950 region,
            final class_1308 mob,
            final Set<class_2338> searchedTargets,
            final float range,
            final int accuracy,
            final float boundMultiplier
        ) {
            this.startedNewSearch = false;
            // Example: 512 nodes with multiplier 1 give 511; multiplier 0 gives max(1, -1) = 1; a
            // multiplier above 1 is clamped to 1.
            final int nextLimit = Math.max(1, (int) (this.maximumNodes * Math.clamp(boundMultiplier, 0.0F, 1.0F)) - 1);
            final DragonNavigationSnapshot.Owner nextOwner =
                ((DragonNavigationAccess) mob).autonomousNavigationOwner();
            final class_238 nextBody = DragonBodyPassage.localBody(mob);
            // The search resumes only when the request, owner, limit and body are unchanged, the
            // mob has moved less than 0.5 blocks (squared 0.25), and the search is under 160 ticks
            // old.
            final boolean reuse = this.pending() && this.targets.equals(searchedTargets)
                && this.owner == nextOwner && this.range == range
                && this.accuracy == accuracy && this.limit == nextLimit
                && sameBody(nextBody, this.body)
                && mob.method_19538().method_1025(this.origin) < 0.25D
                && mob.field_6012 - this.startedTick < 160;
            // method_12 is always paired with method_19 in the finally block, even when no start
            // node is found.
            this.evaluator.method_12(region, mob);
            try {
                if (!reuse) {
                    this.startedNewSearch = true;
                    final class_9 start = this.evaluator.method_21();
                    // Without a start node the old search is dropped, so the next call starts
                    // over.
                    if (start == null) {
                        this.search = null;
                        return null;
                    }
                    this.search = new DragonGroundRouteSearch(
                        start, searchedTargets, range, accuracy, nextLimit,
                        (int) (mob.method_17681() + 1.0F) / 2
                    );
                    this.targets = Set.copyOf(searchedTargets);
                    this.owner = nextOwner;
                    this.origin = mob.method_19538();
                    this.body = nextBody;
                    this.range = range;
                    this.accuracy = accuracy;
                    this.limit = nextLimit;
                    this.startedTick = mob.field_6012;
                    this.unavailable = false;
                }
                final int before = this.search.visits();
                this.search.advance(this.evaluator::walkingNeighbors, this.evaluator::passage);
                // Only the visits made during this call are reported.
                this.evaluator.visits = this.search.visits() - before;
                // Still unfinished after advancing, or stopped at its limit, counts as exhausted.
                this.evaluator.exhausted |= this.pending() || this.search.limited();
                this.unavailable |= this.evaluator.unavailable;
                this.evaluator.unavailable = this.unavailable;
                // While the search is unfinished this may be a partial path, which then becomes
                // the pending receipt.
                return this.search.path();
            } finally {
                this.evaluator.method_19();
            }
        }

        private boolean pending() {
            return this.search != null && !this.search.done();
        }

        private void cancel() {
            // Clearing search makes pending() false, so the remaining fields cannot allow reuse.
            this.search = null;
            this.targets = Set.of();
            this.origin = null;
            this.body = null;
            this.owner = null;
        }

        private static boolean sameBody(final class_238 candidate, final @Nullable class_238 previous) {
            // With no earlier body there is nothing to reuse.
            if (previous == null) {
                return false;
            }
            // All six bounds must match within 1.0E-6.
            return Math.abs(candidate.field_1323 - previous.field_1323) < 1.0E-6D
                && Math.abs(candidate.field_1320 - previous.field_1320) < 1.0E-6D
                && Math.abs(candidate.field_1321 - previous.field_1321) < 1.0E-6D
                && Math.abs(candidate.field_1324 - previous.field_1324) < 1.0E-6D
                && Math.abs(candidate.field_1322 - previous.field_1322) < 1.0E-6D
                && Math.abs(candidate.field_1325 - previous.field_1325) < 1.0E-6D;
        }
    }

    /**
     * Walk node evaluator that checks the dragon's whole body and records why cells and moves were
     * rejected.
     */
    private static final class BodyWalkNodeEvaluator extends class_14 {
        /**
         * Non-null only inside method_25, so the ceiling reclassification in method_17 applies
         * only during that call.
         */
        private class_238 candidateBody;
        private DragonBodyPassage.ProbeBudget budget = new DragonBodyPassage.ProbeBudget(SEARCH_CELLS);
        private DragonNavigationSnapshot.Rejection lastRejection;
        private long visits;
        private boolean exhausted;
        private boolean unavailable;

        /**
         * Called per planning call and again in method_12; the flags and last rejection are only
         * set, never cleared, between these resets.
         */
        private void resetReceipt() {
            this.budget = new DragonBodyPassage.ProbeBudget(SEARCH_CELLS);
            this.lastRejection = null;
            this.visits = 0;
            this.exhausted = false;
            this.unavailable = false;
        }

        private void record(final DragonNavigationSnapshot.Rejection rejection) {
            this.lastRejection = rejection;
            // Both flags are sticky: one rejection of that kind keeps them set until the next
            // reset.
            this.exhausted |= rejection == DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED;
            this.unavailable |= rejection == DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN;
        }

        @Override
        public void method_12(final class_1950 region, final class_1308 mob) {
            super.method_12(region, mob);
            // The reset comes after the superclass setup, so nothing from the setup counts toward
            // this call.
            this.resetReceipt();
        }

        @Override
        public @Nullable class_9 method_21() {
            // The ordinary start node supplies the Y used for every anchor and serves as a
            // fallback.
            final class_9 ordinary = super.method_21();
            if (ordinary == null) {
                return null;
            }
            for (final class_2338 anchor : groundStartAnchors(
                this.field_33.method_19538(), this.field_33.method_17681(), ordinary.field_39
            )) {
                // Budget exhaustion while probing anchors ends the search for a start without a
                // node.
                if (this.exhausted) {
                    return null;
                }
                // Anchors that fail method_47893 are skipped.
                if (!this.method_47893(anchor)) {
                    continue;
                }
                final class_9 candidate = this.method_43415(anchor);
                if (this.reachableStart(candidate)) {
                    return candidate;
                }
            }
            // When no anchor is reachable, the ordinary node is tried last under the same
            // conditions.
            return !this.exhausted && this.reachableStart(ordinary) ? ordinary : null;
        }

        private boolean reachableStart(final class_9 candidate) {
            final double center = (int) (this.field_33.method_17681() + 1.0F) * 0.5D;
            final class_238 local = DragonBodyPassage.localBody(this.field_33);
            // The body is placed at the cell plus center and expanded with method_1009(0, 2, 0). A
            // column from two below to two above the cell must be loaded as well.
            final class_238 nominal = local.method_989(
                candidate.field_40 + center, candidate.field_39, candidate.field_38 + center
            ).method_1009(0.0D, 2.0D, 0.0D);
            if (!DragonBodyPassage.loaded(this.field_33, nominal)
                || !DragonBodyPassage.loaded(this.field_33, new class_238(
                candidate.field_40, candidate.field_39 - 2, candidate.field_38, candidate.field_40 + 1, candidate.field_39 + 2, candidate.field_38 + 1))) {
                this.record(DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN);
                return false;
            }
            final class_243 from = this.field_33.method_19538();
            final class_243 to = this.feet(candidate);
            // The corridor spans the body at both ends, so every check below covers the whole
            // move.
            final class_238 corridor = local.method_997(from).method_991(local.method_997(to)).method_1011(1.0E-6D);
            if (!DragonBodyPassage.loaded(this.field_33, corridor)) {
                this.record(DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN);
                return false;
            }
            final DragonNavigationSnapshot.Rejection rejection;
            // Checks run cheapest first: world-border containment, fluid, live bodies, then the
            // full groundPassage.
            if (!this.field_33.method_37908().method_8621().method_11966(corridor)) {
                rejection = DragonNavigationSnapshot.Rejection.BLOCKED_BODY;
            } else if (this.field_33.method_37908().method_22345(corridor)) {
                rejection = DragonNavigationSnapshot.Rejection.FLUID;
            } else if (DragonNearbyBodies.obstructsCurrent(this.field_33, from, to)) {
                rejection = DragonNavigationSnapshot.Rejection.MOVING_BODY;
            } else {
                rejection = DragonGroundNavigation.groundPassage(this.field_33, from, to, this.budget);
            }
            if (rejection != null) this.record(rejection);
            return rejection == null;
        }

        /** Treats cells whose body volume is not loaded as blocked. */
        @Override
        public class_7 method_17(final class_9316 context, final int x, final int y, final int z) {
            // Unloaded body volume is reported as UNAVAILABLE_TERRAIN and the cell is treated as
            // field_22.
            final class_238 bounds = DragonBodyPassage.localBody(this.field_33).method_997(new class_243(x + 0.5D, y, z + 0.5D))
                .method_1009(0.0D, 2.0D, 0.0D);
            if (!DragonBodyPassage.loaded(this.field_33, bounds)) {
                this.record(DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN);
                return class_7.field_22;
            }
            final class_7 type = super.method_17(context, x, y, z);
            // Only field_22 cells can be reclassified, and only while method_25 has set a
            // candidate body.
            if (type == class_7.field_22 && this.candidateBody != null) {
                final class_2338 position = new class_2338(x, y, z);
                final class_2680 state = this.field_33.method_37908().method_8320(position);
                return partialCeilingType(
                    type, this.candidateBody, position,
                    state.method_26220(this.field_33.method_37908(), position),
                    !state.method_26227().method_15769()
                );
            }
            return type;
        }

        /**
         * Classifies a node for the mob while the body standing on that node is available to the
         * per-cell check.
         */
        @Override
        public class_7 method_25(
            final class_9316 context,
            final int x,
            final int y,
            final int z,
            final class_1308 actor
        ) {
            final double center = (int) (actor.method_17681() + 1.0F) * 0.5D;
            // Same loaded-volume checks as reachableStart, using this node's footprint.
            final class_238 footprint = DragonBodyPassage.localBody(actor).method_989(x + center, y, z + center)
                .method_1009(0.0D, 2.0D, 0.0D);
            if (!DragonBodyPassage.loaded(actor, footprint)
                || !DragonBodyPassage.loaded(actor, new class_238(x, y - 2, z, x + 1, y + 2, z + 1))) {
                this.record(DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN);
                return class_7.field_22;
            }
            // The previous candidate body is restored in the finally block, so nested or failing
            // calls leave it as it was.
            final class_238 previous = this.candidateBody;
            this.candidateBody = DragonBodyPassage.localBody(actor).method_997(
                this.feet(new class_9(x, y, z))
            );
            try {
                return super.method_25(context, x, y, z, actor);
            } finally {
                this.candidateBody = previous;
            }
        }

        private List<class_9> walkingNeighbors(final class_9 node) {
            // The superclass fills up to 32 slots and returns the count; only that many entries
            // are copied.
            final class_9[] output = new class_9[32];
            final int count = super.method_18(output, node);
            return List.copyOf(Arrays.asList(output).subList(0, count));
        }

        private DragonNavigationSnapshot.Rejection passage(final class_9 from, final class_9 to) {
            final DragonNavigationSnapshot.Rejection rejection = DragonGroundNavigation.groundPassage(
                this.field_33, this.feet(from), this.feet(to), this.budget
            );
            // Every rejected move is recorded, so the last reason is available when planning
            // fails.
            if (rejection != null) this.record(rejection);
            return rejection;
        }

        private class_243 feet(final class_9 node) {
            final double center = (int) (this.field_33.method_17681() + 1.0F) * 0.5D;
            final class_2338 position = new class_2338(node.field_40, node.field_39, node.field_38);
            // When method_26215 is true for the block below, the node's own Y is the floor;
            // otherwise method_37003 provides it.
            final double floor = this.field_33.method_37908().method_8320(position.method_10074()).method_26215()
                ? node.field_39 : this.method_37003(position);
            final class_243 candidate = new class_243(node.field_40 + center, floor, node.field_38 + center);
            // The floor is then raised onto body support, capped relative to the node's Y.
            return new class_243(candidate.field_1352, bodySupportedHeight(this.field_33, candidate, node.field_39), candidate.field_1350);
        }
    }
}
