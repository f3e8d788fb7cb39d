/*
 * Steers one mob toward destinations in ground, air or water mode, with one owning controller per
 * tick. Controller entry points such as steer, holdPosition and prepareDeparture go through claim,
 * which first runs beginTick (once per tick: progress measure, suspension under MOUNTED or
 * DISABLED, expiry of requests not renewed within four ticks), then compares priorities against
 * the tick's owner and resets state on a handoff. steer drives route travel: plan installs a cliff
 * escape, a direct segment or an incremental DragonAirRouteSearch gated by DragonPlanningBudget,
 * advanceProgress captures corners and detects stalls, and avoidNearbyBodies sidesteps predicted
 * bodies. Velocities pass through constrainVelocity, which falls back from the request to escape,
 * sliding, vertical or zero motion. snapshot exposes state and counters, and clear returns to idle
 * and releases the planning budget.
 */
package com.vallerel.common.entity.dragon.navigation;

import com.vallerel.common.diagnostics.DragonExecutionTrace;
import com.vallerel.common.entity.dragon.DragonEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1409;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

/**
 * One instance per mob. reserveFollowPoint reads other instances' reservedFollowPoint,
 * reservedFollowOwner, reservedFollowTick and body directly through DragonNavigationAccess, so
 * those four fields are shared with nearby dragons.
 */
public final class DragonAutonomousNavigation {
    private final class_1308 mob;
    /**
     * Decision log for ownership, steering, departure and landing, each entry stamped with world
     * time from method_8510(); suspend and clear reset it fully, while owner or mode handoffs
     * clear only the departure, landing or steering parts.
     */
    private final DragonExecutionTrace executionTrace = new DragonExecutionTrace();
    private final DragonDeparturePlanner departure;
    /**
     * owner persists across ticks and decides whether a claim is a handoff; tickOwner is reset in
     * beginTick and holds only the winner of the current tick, so priority is compared against
     * tickOwner, not owner.
     */
    private DragonNavigationSnapshot.Owner owner = DragonNavigationSnapshot.Owner.NONE;
    private DragonNavigationSnapshot.Owner tickOwner = DragonNavigationSnapshot.Owner.NONE;
    private DragonNavigationSnapshot.Mode mode = DragonNavigationSnapshot.Mode.GROUND;
    private DragonNavigationSnapshot.Phase phase = DragonNavigationSnapshot.Phase.IDLE;
    private DragonNavigationSnapshot.Status status = DragonNavigationSnapshot.Status.IDLE;
    /**
     * status is the live state reported by snapshot; searchOutcome is the result of the latest
     * search or direct sweep, so a horizon-limited direct segment shows searchOutcome COMPLETE
     * while status is PARTIAL.
     */
    private DragonNavigationSnapshot.Status searchOutcome = DragonNavigationSnapshot.Status.IDLE;
    private DragonNavigationSnapshot.ReplanReason reason = DragonNavigationSnapshot.ReplanReason.NONE;
    private class_243 destination = class_243.field_1353;
    /**
     * Local collision box used by every passage sweep; set in the constructor and replaced in
     * claim when its summed bound differences reach 1.0E-4, which invalidates the route.
     */
    private class_238 body;
    /**
     * route is replaced as a whole; index is the first unreached point and can equal route.size()
     * after the last point is captured, which steer turns into a ROUTE_END replan.
     */
    private List<class_243> route = List.of();
    private int index;
    /**
     * routeId changes on every install and on every changed ground path; advanceProgress and
     * avoidNearbyBodies hand it with index to bodyAvoidanceRejoin.
     */
    private long routeId;
    /**
     * Starts at 0, so the first steer call counts as a new destination; incremented when the
     * destination moves beyond tolerance and when waterBankExit installs a new target.
     */
    private long destinationVersion;
    /**
     * At most 12 recent rejected passages for snapshot; reject drops the oldest, and beginTick
     * empties the list once more than 40 ticks pass without a new rejection.
     */
    private final List<DragonNavigationSnapshot.RejectedPassage> rejected = new ArrayList<>();
    private int lastRejectionTick = Integer.MIN_VALUE;
    private DragonAirRouteSearch search;
    /**
     * routeGoal is where the direct segment or search aims: destination itself, or the point
     * horizon blocks along the line to it when the destination is farther. plannedDestination is
     * destination as it was when the current plan began, and retainDetour compares new
     * destinations against it.
     */
    private class_243 routeGoal = class_243.field_1353;
    private class_243 plannedDestination = class_243.field_1353;
    /**
     * horizonPartial marks a route that ends short of destination (horizon cut, partial search,
     * cliff escape or retained detour); steer never reports the last point of such a route as
     * terminal.
     */
    private boolean horizonPartial;
    /**
     * provisionalRoute marks a single validated prefix point installed while a search is still
     * running; steer slows toward it, and a finished search, a direct route or a cliff escape
     * clears it.
     */
    private boolean provisionalRoute;
    /**
     * Set after installing a DragonCliffEscape route and cleared by install and invalidate; steer
     * disables corner skipping for it and rebuilds its last corner.
     */
    private boolean cliffEscapeRoute;
    /**
     * Whether the provisional endpoint was body limited; advanceProgress passes it to
     * DragonProvisionalPrefix.captureReach.
     */
    private boolean bodyLimitedProvisional;
    /**
     * Value of mob.field_6012 last processed by beginTick; MIN_VALUE makes the first call run.
     */
    private int tick = Integer.MIN_VALUE;
    /**
     * Tick of the last accepted claim; beginTick expires navigation when it falls more than four
     * ticks behind.
     */
    private int lastRequestTick = Integer.MIN_VALUE;
    /**
     * Throttles segment validation in steer to every fourth tick; install and a retained direct
     * route set it, so a fresh route is not rechecked at once.
     */
    private int lastValidationTick = Integer.MIN_VALUE;
    /**
     * Limits plan to one run per tick, even when steer calls it twice.
     */
    private int lastPlanningTick = Integer.MIN_VALUE;
    /**
     * Ticks without the remaining distance improving by more than 0.04, or the sidestep stall
     * count; 50 triggers NO_PROGRESS recovery.
     */
    private int stalledTicks;
    /**
     * Only counted for snapshot; reset whenever a new destination is accepted in steer.
     */
    private int recoveryAttempts;
    /**
     * Tracks movement after an air search ends with NO_ROUTE_IN_REGION; fed each tick in beginTick
     * and cleared on success, arrival, new destination or a progress reset.
     */
    private final DragonExhaustedRouteProgress exhaustedRouteProgress = new DragonExhaustedRouteProgress();
    /**
     * Consecutive plan calls refused by DragonPlanningBudget; reset when a plan call gets the
     * budget, on invalidate and on suspension.
     */
    private int pendingBudgetTicks;
    /**
     * plan does nothing before this tick: 10 ticks after the direct sweep ran out of probes, 40
     * after a finished search left no route; invalidate sets it to 0.
     */
    private int retryAfterTick;
    /**
     * Marks a tick in which this class moved the mob or constrained its velocity, so
     * prepareDeparture does not move it a second time.
     */
    private int integratedMotionTick = Integer.MIN_VALUE;
    /**
     * Caches the first method_18798() reading in a tick, so later reads in the same tick see the
     * value from before any change.
     */
    private int integrationInputTick = Integer.MIN_VALUE;
    private class_243 integrationInput = class_243.field_1353;
    /**
     * progressPosition is where the mob stood at the previous beginTick and progressWaypoint the
     * point it was steering to; together they give routeProgressThisTick.
     */
    private class_243 progressPosition;
    private class_243 progressWaypoint;
    private double routeProgressThisTick;
    /**
     * Bounded owner intent from requestOwner: until tick requestedOwnerUntil, claims of lower
     * priority are promoted to requestedOwner.
     */
    private DragonNavigationSnapshot.Owner requestedOwner = DragonNavigationSnapshot.Owner.NONE;
    private int requestedOwnerUntil;
    /**
     * Best remaining route distance since the last corner capture, route change or sidestep.
     */
    private double bestRemaining = Double.POSITIVE_INFINITY;
    /**
     * Last velocity or step requested, reported in snapshot; zeroed when controllers are cleared
     * or holding.
     */
    private class_243 requestedVelocity = class_243.field_1353;
    /**
     * Cumulative counters for snapshot; ground planning adds to them through recordGroundPlanning
     * and recordGroundValidation, and snapshot adds the departure planner's own totals.
     */
    private long nodeVisits;
    private long bodyProbes;
    private long replans;
    private long planningNanos;
    private long maximumPlanningNanos;
    /**
     * Predicted nearby moving bodies and their bounds, refreshed at most every four ticks by
     * nearbyBodies(); bodyOccupied passes the cache age to DragonNearbyBodies.obstructsMoving.
     */
    private List<class_238> nearbyBodies = List.of();
    private List<DragonNearbyBodies.MovingBody> nearbyMovingBodies = List.of();
    private int nearbyBodiesTick = Integer.MIN_VALUE;
    /**
     * Consecutive steer calls where no sidestep was found; 20 invalidates the route.
     */
    private int blockedByBodiesTicks;
    /**
     * Sidestep point chosen by avoidNearbyBodies; while it is the progress waypoint,
     * localAvoidanceProgress replaces the distance stall measure.
     */
    private class_243 localAvoidanceTarget;
    private final DragonBodyAvoidanceProgress localAvoidanceProgress = new DragonBodyAvoidanceProgress();
    private final DragonBodyAvoidanceProgress.RouteRejoin bodyAvoidanceRejoin = new DragonBodyAvoidanceProgress.RouteRejoin();
    /**
     * World time when observeGroundPath installed a changed ground path; Long.MIN_VALUE means
     * none, and invalidate restores that.
     */
    private long groundRouteStartTick = Long.MIN_VALUE;
    private long localAvoidanceManeuvers;
    /**
     * The follow slot last chosen, the preference it was chosen for, the owner's method_5667() and
     * the tick; reserveFollowPoint reuses it for 20 ticks and other dragons avoid it for 40.
     */
    private class_243 reservedFollowPoint;
    private class_243 reservedFollowPreference;
    private UUID reservedFollowOwner;
    private int reservedFollowTick = Integer.MIN_VALUE;
    /**
     * Extra clearance used only for air cruise; zero turns off the soft clearance sweep and its
     * slowdown.
     */
    private double desiredMargin;
    private boolean softClearanceConstrained;
    /**
     * Tick of the last soft clearance sweep; softClearanceConstrained keeps its result between
     * sweeps.
     */
    private int softClearanceTick = Integer.MIN_VALUE;

    /**
     * Captures the local body and starting point; claim refreshes body later.
     */
    public DragonAutonomousNavigation(class_1308 mob) {
        this.mob = mob;
        this.departure = new DragonDeparturePlanner(mob);
        body = DragonBodyPassage.localBody(mob);
        progressPosition = mob.method_19538();
    }

    /**
     * Per-tick housekeeping, run once per mob.field_6012 value; claim and routeProgressThisTick
     * call it first, so whichever entry point comes first in a tick triggers it.
     */
    public void beginTick() {
        if (tick == mob.field_6012) {
            return;
        }
        // Projects last tick's movement onto the unit direction toward the previous waypoint.
        // Example: a waypoint straight along the first axis and a step of (0.3, 0, 0.4) give 0.3;
        // with no waypoint, or one within 1.0E-4, progress is 0.
        class_243 previousStep = mob.method_19538().method_1020(progressPosition);
        class_243 progressDirection = progressWaypoint == null
                ? class_243.field_1353
                : progressWaypoint.method_1020(progressPosition);
        routeProgressThisTick = progressDirection.method_1027() < 1.0E-8
                ? 0.0
                : previousStep.method_1026(progressDirection.method_1029());
        progressPosition = mob.method_19538();
        tick = mob.field_6012;
        exhaustedRouteProgress.observe(tick, mob.method_19538());
        if (lastRejectionTick != Integer.MIN_VALUE && tick - lastRejectionTick > 40) {
            rejected.clear();
        }
        // Ownership starts empty each tick; only the suspension branches below give it a value
        // before any claim.
        tickOwner = DragonNavigationSnapshot.Owner.NONE;
        // Suspension is checked before request expiry, so a suspended mob stays IDLE however old
        // the last request is.
        if (mob.method_5782()) {
            suspend(DragonNavigationSnapshot.Owner.MOUNTED);
            return;
        }
        if (!mob.method_5805() || mob.method_5987()) {
            suspend(DragonNavigationSnapshot.Owner.DISABLED);
            return;
        }
        // Active controllers refresh their request every tick; one not refreshed for more than
        // four ticks is cleared.
        if (lastRequestTick == Integer.MIN_VALUE
                || tick - lastRequestTick <= 4
                || status == DragonNavigationSnapshot.Status.IDLE
                || status == DragonNavigationSnapshot.Status.COMPLETE) {
            return;
        }
        // Reached only when a request exists, is more than four ticks old and status is active.
        // Example: last claim at tick 100 with status FOLLOWING expires at tick 105. Resetting
        // lastRequestTick stops this from repeating until the next claim.
        clearPriorController();
        departure.reset();
        executionTrace.clearDeparture();
        executionTrace.clearLanding();
        invalidate(DragonNavigationSnapshot.ReplanReason.EXPIRED);
        owner = DragonNavigationSnapshot.Owner.NONE;
        phase = DragonNavigationSnapshot.Phase.IDLE;
        lastRequestTick = Integer.MIN_VALUE;
    }

    /**
     * Only a change of suspension owner clears controllers, departure, trace and route; later
     * suspended ticks only restate phase, status and budget count.
     */
    private void suspend(DragonNavigationSnapshot.Owner currentOwner) {
        if (owner != currentOwner) {
            clearPriorController();
            departure.reset();
            executionTrace.reset();
            invalidate(DragonNavigationSnapshot.ReplanReason.OWNER_CHANGED);
        }
        tickOwner = currentOwner;
        owner = currentOwner;
        phase = DragonNavigationSnapshot.Phase.SUSPENDED;
        status = DragonNavigationSnapshot.Status.IDLE;
        pendingBudgetTicks = 0;
    }

    /**
     * Common entry for controllers: applies a retained owner intent, checks priority against the
     * current tick's owner, records the decision, resets state on owner or mode handoff and
     * refreshes the body. When refused it returns false without changing ownership.
     */
    public boolean claim(
            DragonNavigationSnapshot.Owner requestedOwnerIn,
            DragonNavigationSnapshot.Mode mode,
            DragonNavigationSnapshot.Phase phase
    ) {
        beginTick();
        DragonNavigationSnapshot.Owner requested = requestedOwnerIn;
        // Example: requestOwner(X, 20) at tick 100 promotes lower-priority claims to X for ticks
        // 100 to 119; the trace still logs the caller's own owner as the requested one.
        if (tick < requestedOwnerUntil && requestedOwner.priority() > requestedOwnerIn.priority()) {
            requestedOwnerIn = requestedOwner;
        }
        // When the world's field_9236 flag is set, nothing is claimed or recorded; beginTick has
        // already run.
        if (mob.method_37908().field_9236) {
            return false;
        }
        // Equal priority is accepted, so one controller can claim several times in a tick and a
        // later caller of the same priority takes over.
        boolean accepted = tickOwner.priority() <= requestedOwnerIn.priority();
        executionTrace.recordOwnership(requested.name(),
                tickOwner.name(),
                requested.priority(),
                tickOwner.priority(),
                accepted,
                !accepted ? "higher priority motion already owns this tick"
                        : requested != requestedOwnerIn ? "bounded retreat intent retained"
                        : owner != requestedOwnerIn ? "movement owner handoff"
                        : this.mode != mode ? "movement mode handoff" : "current movement owner retained",
                mob.method_37908().method_8510());
        if (!accepted) {
            return false;
        }
        // A new owner drops every trace of the previous controller and replans; a mode change
        // under the same owner does the same, except that the landing trace survives unless the
        // new mode is GROUND.
        if (owner != requestedOwnerIn) {
            clearPriorController();
            departure.reset();
            executionTrace.clearDeparture();
            executionTrace.clearLanding();
            resetProgressMeasure();
            invalidate(DragonNavigationSnapshot.ReplanReason.OWNER_CHANGED);
        } else if (this.mode != mode) {
            clearPriorController();
            departure.reset();
            executionTrace.clearDeparture();
            if (mode == DragonNavigationSnapshot.Mode.GROUND) {
                executionTrace.clearLanding();
            }
            resetProgressMeasure();
            invalidate(DragonNavigationSnapshot.ReplanReason.MODE_CHANGED);
        }
        tickOwner = requestedOwnerIn;
        owner = requestedOwnerIn;
        this.mode = mode;
        this.phase = phase;
        // Example: a method_17681() value of 3 gives 0.3; 1 is raised to 0.2 and 8 lowered to 0.6.
        // Every other mode or phase gets 0.
        desiredMargin = mode == DragonNavigationSnapshot.Mode.AIR
                && phase == DragonNavigationSnapshot.Phase.CRUISE
                ? Math.clamp(mob.method_17681() * 0.1D, 0.2D, 0.6D) : 0.0D;
        lastRequestTick = tick;
        // A changed body invalidates the route because every sweep used the old one.
        class_238 currentBody = DragonBodyPassage.localBody(mob);
        if (!sameBody(body, currentBody)) {
            body = currentBody;
            resetProgressMeasure();
            invalidate(DragonNavigationSnapshot.ReplanReason.BODY_CHANGED);
        }
        return true;
    }

    /**
     * Cancels what the previous controller left running: method_5942() gets method_6340(),
     * method_5962() is given the mob's own coordinates with 0.0, four float setters are zeroed and
     * the contact departure marker is cleared.
     */
    private void clearPriorController() {
        contactDepartureMotionTick = Integer.MIN_VALUE;
        requestedVelocity = class_243.field_1353;
        executionTrace.clearSteering();
        mob.method_5942().method_6340();
        mob.method_5962().method_6239(mob.method_23317(), mob.method_23318(), mob.method_23321(), 0.0);
        mob.method_6125(0.0F);
        mob.method_5938(0.0F);
        mob.method_5976(0.0F);
        mob.method_5930(0.0F);
    }

    /**
     * MOUNTED and DISABLED are ignored since only beginTick assigns them. Duration is clamped to 1
     * to 100 ticks from now, and a new call replaces the previous intent.
     */
    public void requestOwner(DragonNavigationSnapshot.Owner requestedOwnerIn, int ticks) {
        if (requestedOwnerIn == DragonNavigationSnapshot.Owner.MOUNTED || requestedOwnerIn == DragonNavigationSnapshot.Owner.DISABLED) {
            return;
        }
        requestedOwner = requestedOwnerIn;
        requestedOwnerUntil = mob.field_6012 + Math.clamp(ticks, 1, 100);
    }

    /**
     * Set by prepareDeparture only when its contact step actually displaced the mob.
     */
    private int contactDepartureMotionTick = Integer.MIN_VALUE;

    /**
     * True only in the tick of that displacement, while integrated motion, ground mode, the
     * DEPARTURE phase and a false method_5782() all still hold.
     */
    public boolean contactDepartureOwnsCurrentMotion() {
        return contactDepartureMotionTick == mob.field_6012
                && hasIntegratedMotionThisTick()
                && mode == DragonNavigationSnapshot.Mode.GROUND
                && phase == DragonNavigationSnapshot.Phase.DEPARTURE
                && !mob.method_5782();
    }

    /**
     * Uses the same 3.0 as prepare, so both agree on what counts as clear.
     */
    public boolean departureClearHere() {
        return departure.clearHere(3.0);
    }

    public boolean departureInProgress() {
        return departure.active();
    }

    public boolean departureFailed() {
        return departure.failed();
    }

    public boolean poweredDepartureInProgress() {
        return departure.powered();
    }

    /**
     * Claims, zeroes requested velocity, drops any route or search and records the current point
     * as destination; returns false only when the claim is refused.
     */
    public boolean holdPosition(DragonNavigationSnapshot.Owner owner, DragonNavigationSnapshot.Mode mode, DragonNavigationSnapshot.Phase phase) {
        if (!claim(owner, mode, phase)) {
            return false;
        }
        requestedVelocity = class_243.field_1353;
        pendingBudgetTicks = 0;
        if (!route.isEmpty() || search != null) {
            invalidate(DragonNavigationSnapshot.ReplanReason.INTENT_HOLD);
        }
        destination = mob.method_19538();
        status = DragonNavigationSnapshot.Status.IDLE;
        searchOutcome = DragonNavigationSnapshot.Status.IDLE;
        this.phase = phase;
        recordSteering(new SteeringTarget(mob.method_19538(), 0.0, false, true), DragonExecutionTrace.Limits.UNAVAILABLE);
        return true;
    }

    public boolean executeGroundStep(DragonNavigationSnapshot.Owner owner, class_243 step) {
        // Non-finite steps, steps longer than 0.5 (squared 0.25) and any vertical component are
        // rejected before claiming, so a rejected step takes no ownership.
        if (!finite(step) || step.method_1027() > 0.25 || Math.abs(step.field_1351) > 1.0E-8
                || !claim(owner, DragonNavigationSnapshot.Mode.GROUND, DragonNavigationSnapshot.Phase.ARRIVAL)) {
            return false;
        }
        class_243 before = mob.method_19538(), point = before.method_1019(step);
        // A ground passage rejection invalidates the route through recordGroundFailure and logs
        // it.
        DragonNavigationSnapshot.Rejection rejection = DragonGroundNavigation.groundPassage(mob, before, point,
                new DragonBodyPassage.ProbeBudget(8192L));
        if (rejection != null) {
            recordGroundFailure(rejection);
            return false;
        }
        // Clears the previous controller before moving so its inputs do not add to this step;
        // integratedMotionTick stops prepareDeparture moving again this tick.
        clearPriorController();
        integratedMotionTick = mob.field_6012;
        requestedVelocity = step;
        recordSteering(new SteeringTarget(point, 1.0, true, true), DragonExecutionTrace.Limits.UNAVAILABLE);
        mob.method_5784(class_1313.field_6308, step);
        // After the move only a downward vertical velocity is kept; the other components are
        // zeroed.
        class_243 motion = mob.method_18798();
        mob.method_18800(0.0, Math.min(motion.field_1351, 0.0), 0.0);
        // Success means the mob moved more than 1.0E-4.
        return mob.method_19538().method_1025(before) > 1.0E-8;
    }

    /**
     * Contact departure is not allowed by this overload.
     */
    public boolean prepareDeparture(DragonNavigationSnapshot.Owner owner, class_1409 ground, class_243 preferredDirection) {
        return prepareDeparture(owner, ground, preferredDirection, false);
    }

    public boolean prepareDeparture(
            DragonNavigationSnapshot.Owner owner,
            class_1409 ground,
            class_243 preferredDirection,
            boolean allowContact
    ) {
        if (!claim(owner, DragonNavigationSnapshot.Mode.GROUND, DragonNavigationSnapshot.Phase.DEPARTURE)) {
            return false;
        }
        // The last argument is true only for FOLLOW and RECALL owners.
        boolean clear = departure.prepare(ground, preferredDirection, 3.0, allowContact,
                owner == DragonNavigationSnapshot.Owner.FOLLOW || owner == DragonNavigationSnapshot.Owner.RECALL);
        // A powered departure uses the raised step, sets method_5875(true) and zero velocity;
        // otherwise the contact step is used. Either step may be null.
        class_243 departureStep = departure.powered() ? departure.raisedStep() : departure.contactStep();
        if (departure.powered()) {
            mob.method_5875(true);
            mob.method_18799(class_243.field_1353);
        }
        // Moves only when the area is not yet clear, a step exists and nothing else moved the mob
        // this tick.
        if (!clear && departureStep != null && !hasIntegratedMotionThisTick()) {
            class_243 beforeStep = mob.method_19538();
            clearPriorController();
            if (departure.powered() && departureStep.method_37268() > 1.0E-8) {
                // Heading of the step in degrees (radians times 57.2957763671875) minus 90; yaw
                // moves toward it limited by 5.0 and the body yaw field follows.
                float ownerRelativeBodyYaw = (float) (class_3532.method_15349(departureStep.field_1350, departureStep.field_1352)
                        * 57.2957763671875) - 90.0F;
                mob.method_36456(class_3532.method_15388(mob.method_36454(), ownerRelativeBodyYaw, 5.0F));
                mob.field_6283 = mob.method_36454();
            }
            integratedMotionTick = mob.field_6012;
            requestedVelocity = departureStep;
            recordSteering(new SteeringTarget(beforeStep.method_1019(departureStep), 1.0, true, true), DragonExecutionTrace.Limits.UNAVAILABLE);
            mob.method_5784(class_1313.field_6308, departureStep);
            class_243 motion = mob.method_18798();
            mob.method_18800(0.0, Math.min(motion.field_1351, 0.0), 0.0);
            // A squared threshold of 1.0E-10 is a displacement of 1.0E-5.
            if (mob.method_19538().method_1025(beforeStep) > 1.0E-10) {
                contactDepartureMotionTick = mob.field_6012;
            }
        }
        executionTrace.recordDeparture(departure.active(), departure.failed(), mob.method_37908().method_8510());
        phase = DragonNavigationSnapshot.Phase.DEPARTURE;
        // Failure outranks budget deferral; otherwise status stays as the claim left it.
        if (departure.failed()) {
            status = DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION;
        } else if (departure.budgetDeferred()) {
            status = DragonNavigationSnapshot.Status.BUDGET_EXHAUSTED;
        }
        // Reports whether the departure area is clear, not whether a step was taken.
        return clear;
    }

    /**
     * Route follower: claims, handles destination changes, arrival, planning, periodic validation,
     * corner skipping, speed shaping and body avoidance, in that order. Refusal returns the
     * current point with speed 0 and accepted false; other failures return hold(), which is
     * accepted with speed 0.
     */
    public SteeringTarget steer(DragonNavigationSnapshot.Owner owner, DragonNavigationSnapshot.Mode mode, DragonNavigationSnapshot.Phase phase, class_243 destinationIn, double arrivalDistance) {
        if (!claim(owner, mode, phase)) {
            return new SteeringTarget(mob.method_19538(), 0.0, true, false);
        }
        // A non-finite destination clears the route and holds with NO_ROUTE_IN_REGION instead of
        // planning toward it.
        if (!finite(destinationIn)) {
            invalidate(DragonNavigationSnapshot.ReplanReason.NEW_DESTINATION);
            status = DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION;
            return hold();
        }

        // A destination that moved beyond the tolerance counts as a new intent and bumps the version.
        double destinationTolerance = Math.max(2.0, Math.min(6.0, mob.method_17681()));
        // Example: a method_17681() value of 4 gives a 4-block tolerance, so a move of 5 counts as
        // new; values below 2 or above 6 clamp. destinationVersion 0 forces the first call
        // through.
        if (destinationVersion == 0L || destination.method_1025(destinationIn) > destinationTolerance * destinationTolerance) {
            // A detour is kept only for air travel in cruise, departure or recovery and when
            // DragonAirRouteContinuity accepts the remaining route; the route is then marked
            // partial instead of cleared.
            boolean retainedDetour = mode == DragonNavigationSnapshot.Mode.AIR
                    && (phase == DragonNavigationSnapshot.Phase.CRUISE
                    || phase == DragonNavigationSnapshot.Phase.DEPARTURE
                    || phase == DragonNavigationSnapshot.Phase.RECOVERY)
                    && DragonAirRouteContinuity.retainDetour(
                    plannedDestination,
                    destinationIn,
                    search != null,
                    cliffEscapeRoute,
                    provisionalRoute,
                    route.size() - index
            );
            // Keep a direct single-segment route only when it is complete and still clear to the
            // new destination.
            boolean retainedDirectRoute = mode == DragonNavigationSnapshot.Mode.AIR
                    && route.size() == 1
                    && !horizonPartial && !provisionalRoute && search == null
                    && status == DragonNavigationSnapshot.Status.FOLLOWING
                    && !bodyOccupied(mob.method_19538(), destinationIn)
                    && sweep(
                    mob.method_19538(),
                    destinationIn,
                    new DragonBodyPassage.ProbeBudget(12288L)
            ) == null;
            // Version and recovery counter change whichever of the three outcomes below follows.
            this.destination = destinationIn;
            destinationVersion++;
            recoveryAttempts = 0;
            exhaustedRouteProgress.clear();
            if (retainedDirectRoute) {
                route = List.of(destinationIn);
                routeGoal = destinationIn;
                index = 0;
                // Counts as just validated, so the next segment check waits four ticks.
                lastValidationTick = tick;
            } else if (retainedDetour) {
                horizonPartial = true;
            } else {
                invalidate(DragonNavigationSnapshot.ReplanReason.NEW_DESTINATION);
            }
        }
        // For a following direct route, every fourth tick (staggered by method_5628() mod 4) moves
        // the single point onto destination shifts larger than 0.1 that stayed within tolerance,
        // if the new segment is clear.
        if (route.size() == 1 && !horizonPartial
                && !provisionalRoute
                && !cliffEscapeRoute
                && search == null
                && status == DragonNavigationSnapshot.Status.FOLLOWING
                && this.destination.method_1025(destinationIn) > 0.01
                && tick % 4 == Math.floorMod(mob.method_5628(), 4)) {
            DragonBodyPassage.ProbeBudget adjustment = new DragonBodyPassage.ProbeBudget(8192L);
            if (!bodyOccupied(mob.method_19538(), destinationIn)
                    && routeSweep(mob.method_19538(), destinationIn, adjustment) == null) {
                this.destination = destinationIn;
                route = List.of(destinationIn);
            }
        }
        // Arrival is tested against the caller's destination, not the route end: squared distance
        // within arrivalDistance squared completes.
        if (mob.method_19538().method_1025(destinationIn) <= arrivalDistance * arrivalDistance) {
            exhaustedRouteProgress.clear();
            this.phase = DragonNavigationSnapshot.Phase.ARRIVAL;
            status = DragonNavigationSnapshot.Status.COMPLETE;
            pendingBudgetTicks = 0;
            SteeringTarget arrived = new SteeringTarget(destinationIn, 0.0, true, true);
            recordSteering(arrived, DragonExecutionTrace.Limits.UNAVAILABLE);
            return arrived;
        }
        // advanceProgress can invalidate on a stall, in which case plan rebuilds within the same
        // call.
        advanceProgress();
        // plan runs with no route or while a search is running, so an incremental search advances
        // one slice per steer call.
        if (route.isEmpty() || search != null) {
            plan();
        }
        if (route.isEmpty()) {
            return hold();
        }
        // Past the last point: wait for a running search, otherwise replan from here.
        if (index >= route.size()) {
            if (search != null) {
                return hold();
            }
            invalidate(DragonNavigationSnapshot.ReplanReason.ROUTE_END);
            plan();
            if (route.isEmpty()) {
                return hold();
            }
        }
        // On the last corner of a cliff escape, the corner keeps its field_1351 but takes the
        // mob's method_23317 and method_23321 values, leaving only the vertical gap.
        if (cliffEscapeRoute && index == route.size() - 1) {
            List<class_243> escape = new ArrayList<>(route);
            escape.set(index, new class_243(mob.method_23317(), escape.get(index).field_1351, mob.method_23321()));
            route = List.copyOf(escape);
        }
        // One 12288-probe budget is shared by validation, corner lookahead, the soft clearance
        // sweep and body avoidance in this call.
        DragonBodyPassage.ProbeBudget validation = new DragonBodyPassage.ProbeBudget(12288L);
        class_243 next = route.get(index);
        // Validation runs every fourth tick, or sooner when mob.field_5976 is set.
        if (tick - lastValidationTick >= 4 || mob.field_5976) {
            class_243 segment = next.method_1020(mob.method_19538());
            // Checks only a stopping distance ahead. Example: squared speed 0.64 and
            // method_17681() 3 give 0.64 / 0.16 + 3 + 4 = 11; results clamp to at least 8 and at
            // most 16 when body method_17939() is 5 or more, else 32.
            double stoppingLookahead = class_3532.method_15350(
                    mob.method_18798().method_1027() / 0.16 + mob.method_17681() + 4.0D,
                    8.0D,
                    body.method_17939() >= 5.0D ? 16.0D : 32.0D
            );
            // The check ends at the next point when that is nearer than the lookahead, else at the
            // lookahead distance along the segment.
            class_243 validationEnd = segment.method_1027() <= stoppingLookahead * stoppingLookahead
                    ? next
                    : mob.method_19538().method_1019(segment.method_1029().method_1021(stoppingLookahead));
                DragonNavigationSnapshot.Rejection rejection = routeSweep(mob.method_19538(), validationEnd, validation);
                lastValidationTick = tick;
                // Terrain rejections set UNAVAILABLE_TERRAIN after invalidate so status shows why;
                // the mob holds this tick even if plan installs a new route.
                if (rejection != null) {
                    invalidate(rejection == DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN
                            ? DragonNavigationSnapshot.ReplanReason.TERRAIN_CHANGED
                        : DragonNavigationSnapshot.ReplanReason.BLOCKED_PASSAGE);
                    if (rejection == DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN) {
                        status = DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN;
                    }
                    plan();
                    return hold();
                }
        }

        // Example: speed 0.5 gives 12 and speed 1.5 gives 20; limited to 12 to 24.
        double lookahead = class_3532.method_15350(mob.method_18798().method_1033() * 8.0 + 8.0, 12.0, 24.0);
        // Skip ahead to the farthest route corner that is directly reachable; cliff escapes keep every corner.
        int lookIndex = cliffEscapeRoute ? index : DragonAirRouteContinuity.visibleCorner(
                mob.method_19538(),
                route,
                index,
                lookahead,
                point -> {
                    // A corner counts as visible only when both the route sweep and the moving
                    // body check pass.
                    DragonNavigationSnapshot.Rejection terrain = routeSweep(mob.method_19538(), point, validation);
                    return terrain != null ? terrain
                            : bodyOccupied(mob.method_19538(), point)
                            ? DragonNavigationSnapshot.Rejection.MOVING_BODY : null;
                }
        );
        if (lookIndex > index) {
            index = lookIndex;
            next = route.get(index);
        }
        // Slow down when the next corner lies off the current heading.
        double speedScale = 1.0;
        // Example: a corner straight behind the heading gives alignment -1, so the floor is
        // max(0.12, 0 / 1.7) = 0.12; alignment 0 gives about 0.59. The horizontal share of the
        // displacement decides how much of that reduction applies.
        class_243 travel = DragonRouteCorner.travelHeading(mob.method_18798(), mob.method_36454());
        class_243 displacement = next.method_1020(mob.method_19538());
        class_243 toward = displacement.method_18805(1.0, 0.0, 1.0);
        if (toward.method_1027() > 1.0E-2) {
            double alignment = travel.method_1029().method_1026(toward.method_1029());
            if (alignment < 0.7) {
                double yawFraction = toward.method_1027() / displacement.method_1027();
                speedScale *= class_3532.method_16436(yawFraction, 1.0, Math.max(0.12, (alignment + 1.0) / 1.7));
            }
        }
        // Slow down ahead of sharp bends, never below twenty percent.
        if (index + 1 < route.size()) {
            // Example: a right-angle bend (bend 1) with the corner 3 away gives sqrt(0.25) / 2 =
            // 0.25; at 1 away 0.14 is raised to 0.2. Bends of 0.15 or less, or corners 12 or more
            // away, do not slow.
            class_243 inbound = next.method_1020(mob.method_19538()).method_1029();
            class_243 outbound = route.get(index + 1).method_1020(next).method_1029();
            double bend = 1.0 - inbound.method_1026(outbound);
            double distance = next.method_1022(mob.method_19538());
            if (bend > 0.15 && distance < 12.0) {
                speedScale = Math.min(speedScale, Math.max(0.2,
                        Math.min(1.0, Math.sqrt(distance / 12.0) / (1.0 + bend))));
            }
        }
        // Example: a provisional point 2 away gives a factor of 0.4; at 5 or more there is no
        // slowdown.
        if (provisionalRoute) {
            // Approach a provisional endpoint slowly.
            speedScale *= Math.min(1.0, next.method_1022(mob.method_19538()) / 5.0);
        }
        if (desiredMargin > 0.0 && (softClearanceTick == Integer.MIN_VALUE
                || tick - softClearanceTick >= 4)) {
            // At most every four ticks, sweep an inflated body over at most eight blocks of the
            // current segment.
            softClearanceTick = tick;
            // The sweep end is capped at 8 blocks (squared 64) along the segment.
            class_243 softEnd = next.method_1020(mob.method_19538());
            if (softEnd.method_1027() > 64.0) {
                softEnd = softEnd.method_1029().method_1021(8.0);
            }
            softEnd = mob.method_19538().method_1019(softEnd);
            long before = validation.probes();
            // Sweeps body grown by desiredMargin on the first and third axes and half of it on the
            // second; only BLOCKED_BODY counts as constrained and is logged as SOFT_CLEARANCE.
            DragonNavigationSnapshot.Rejection soft = DragonBodyPassage.sweep(
                    mob,
                    body.method_1009(desiredMargin, desiredMargin * 0.5, desiredMargin),
                    mob.method_19538(),
                    softEnd,
                    validation
            );
            // Probes are added by hand because DragonBodyPassage.sweep is called directly instead
            // of through sweep(), which would log other rejections too.
            bodyProbes += validation.probes() - before;
            softClearanceConstrained = soft == DragonNavigationSnapshot.Rejection.BLOCKED_BODY;
            if (softClearanceConstrained) {
                reject(new DragonNavigationSnapshot.RejectedPassage(mob.method_19538(), softEnd,
                        DragonNavigationSnapshot.Rejection.SOFT_CLEARANCE));
            }
        }
        // The 0.8 slowdown applies every tick while the last sweep found the margin blocked.
        if (desiredMargin > 0.0 && softClearanceConstrained) {
            speedScale *= 0.8;
        }
        // Terminal only at the final point of a route that is neither horizon-limited nor
        // provisional.
        SteeringTarget result = avoidNearbyBodies(new SteeringTarget(next, speedScale,
                index == route.size() - 1 && !horizonPartial && !provisionalRoute, true), validation);
        // A zero-speed result clears the progress waypoint so no progress is measured toward it.
        progressWaypoint = result.speedScale() > 0.0 ? result.point() : null;
        return result;
    }

    /**
     * Stops in place: zero requested velocity, no progress waypoint, sidestep dropped; terminal
     * false and accepted true.
     */
    private SteeringTarget hold() {
        requestedVelocity = class_243.field_1353;
        progressWaypoint = null;
        clearLocalAvoidance();
        SteeringTarget hold = new SteeringTarget(mob.method_19538(), 0.0, false, true);
        recordSteering(hold, DragonExecutionTrace.Limits.UNAVAILABLE);
        return hold;
    }

    /**
     * Captures reached corners, then applies one of three stall checks: the rejoin timeout,
     * sidestep progress, or remaining route distance.
     */
    private void advanceProgress() {
        if (route.isEmpty() || index >= route.size()) {
            return;
        }
        // Example: speed 1.0 gives 1.1; speed 0.2 gives the 0.55 floor; capped at 1.6.
        double reach = Math.max(0.55, Math.min(1.6, mob.method_18798().method_1033() * 1.1));
        reach = DragonProvisionalPrefix.captureReach(provisionalRoute && bodyLimitedProvisional, reach);
        DragonBodyPassage.ProbeBudget cornerBudget = null;
        // Several corners can be captured in one call when they all lie within reach.
        while (index < route.size() && mob.method_19538().method_1025(route.get(index)) <= reach * reach) {
            if (index + 1 < route.size()) {
                // Only advance past a reached corner while the following segment is still clear.
                if (cornerBudget == null) {
                    cornerBudget = new DragonBodyPassage.ProbeBudget(8192L);
                }
                class_243 following = route.get(index + 1);
                if (bodyOccupied(mob.method_19538(), following)
                        || routeSweep(mob.method_19538(), following, cornerBudget) != null) {
                    break;
                }
            }
            // Each capture restarts the stall measure for the new segment.
            index++;
            bestRemaining = Double.POSITIVE_INFINITY;
            stalledTicks = 0;
        }
        // When bodyAvoidanceRejoin reports expiry, the route is dropped and phase set to RECOVERY,
        // skipping the other stall checks.
        bodyAvoidanceRejoin.observeRoute(routeId, index);
        if (bodyAvoidanceRejoin.expired(tick)) {
            recoveryAttempts++;
            invalidate(DragonNavigationSnapshot.ReplanReason.MOVING_BODY);
            phase = DragonNavigationSnapshot.Phase.RECOVERY;
            return;
        }
        // While steering to the sidestep, stalls are judged by localAvoidanceProgress from
        // distance and speed; bestRemaining is reset so route distance is measured afresh
        // afterwards.
        if (localAvoidanceTarget != null && localAvoidanceTarget.equals(progressWaypoint)) {
            localAvoidanceProgress.observe(
                    tick,
                    mob.method_19538().method_1022(localAvoidanceTarget),
                    mob.method_18798().method_1033()
            );
            bestRemaining = Double.POSITIVE_INFINITY;
            stalledTicks = localAvoidanceProgress.stalledTicks();
            if (localAvoidanceProgress.stalled()) {
                recoveryAttempts++;
                invalidate(DragonNavigationSnapshot.ReplanReason.NO_PROGRESS);
                phase = DragonNavigationSnapshot.Phase.RECOVERY;
            }
            return;
        }
        // Example: with bestRemaining 20.0, a remaining 19.97 is no improvement since it must drop
        // below 19.96; 50 such calls in a row trigger recovery.
        double remaining = remainingDistance();
        if (remaining < bestRemaining - 0.04) {
            bestRemaining = remaining;
            stalledTicks = 0;
        } else {
            stalledTicks++;
        }
        if (stalledTicks >= 50) {
            recoveryAttempts++;
            invalidate(DragonNavigationSnapshot.ReplanReason.NO_PROGRESS);
            phase = DragonNavigationSnapshot.Phase.RECOVERY;
        }
    }

    /**
     * One planning slice: at most once per tick, not before retryAfterTick, only on a class_3218
     * world and only with a DragonPlanningBudget grant. A new plan tries a cliff escape, then a
     * direct segment to routeGoal, then an incremental DragonAirRouteSearch with a provisional
     * prefix; later calls only advance that search.
     */
    private void plan() {
        if (!(mob.method_37908() instanceof class_3218 world)) {
            return;
        }
        if (lastPlanningTick == tick || tick < retryAfterTick) {
            return;
        }
        lastPlanningTick = tick;
        // A refusal only counts pending ticks and marks BUDGET_EXHAUSTED; a running search is kept
        // for a later call.
        if (!DragonPlanningBudget.acquire(world, mob.method_5667())) {
            pendingBudgetTicks++;
            status = DragonNavigationSnapshot.Status.BUDGET_EXHAUSTED;
            return;
        }
        // Elapsed time is added in finally, so early returns for escapes, direct routes and
        // deferrals are timed too.
        long started = System.nanoTime();
        DragonBodyPassage.ProbeBudget budget = new DragonBodyPassage.ProbeBudget(24_576L);
        // Visits from earlier slices are subtracted so nodeVisits grows by this slice only.
        long priorVisits = search == null ? 0L : search.visits();
        try {
            pendingBudgetTicks = 0;
            if (search == null) {
                replans++;
                plannedDestination = destination;
                // The cliff escape is tried only in air mode, in cruise, departure or recovery,
                // and when method_24828() is false or method_5740() is true.
                if (mode == DragonNavigationSnapshot.Mode.AIR
                        && (!mob.method_24828() || mob.method_5740())
                        && (phase == DragonNavigationSnapshot.Phase.CRUISE
                        || phase == DragonNavigationSnapshot.Phase.DEPARTURE
                        || phase == DragonNavigationSnapshot.Phase.RECOVERY)) {
                    List<class_243> escape = DragonCliffEscape.selectRoute(
                            mob.method_19538(),
                            destination,
                            (from, candidate) -> {
                                DragonNavigationSnapshot.Rejection terrain = sweep(from, candidate, budget);
                                return terrain != null ? terrain
                                        : bodyOccupied(from, candidate)
                                        ? DragonNavigationSnapshot.Rejection.MOVING_BODY : null;
                            }
                    );
                    // cliffEscapeRoute is set after install because install clears it.
                    if (!escape.isEmpty()) {
                        horizonPartial = true;
                        provisionalRoute = false;
                        searchOutcome = DragonNavigationSnapshot.Status.PARTIAL;
                        install(escape, DragonNavigationSnapshot.Status.PARTIAL);
                        cliffEscapeRoute = true;
                        return;
                    }
                }
                class_243 offset = destination.method_1020(mob.method_19538());
                // Example: a destination 100 away with a small body gives routeGoal 56 along the
                // line and horizonPartial true; a body with method_17939() of 5 or more uses 32,
                // and RECALL caps either at 24.
                double horizon = body.method_17939() >= 5.0 ? 32.0 : 56.0;
                if (owner == DragonNavigationSnapshot.Owner.RECALL) {
                    horizon = Math.min(horizon, 24.0);
                }
                horizonPartial = offset.method_1027() > horizon * horizon;
                routeGoal = horizonPartial
                        ? mob.method_19538().method_1019(offset.method_1029().method_1021(horizon))
                        : destination;
                // A clear direct segment skips searching; the moving body check runs only after
                // the terrain sweep passes.
                DragonNavigationSnapshot.Rejection direct = routeSweep(mob.method_19538(), routeGoal, budget);
                if (direct == null && bodyOccupied(mob.method_19538(), routeGoal)) {
                    direct = DragonNavigationSnapshot.Rejection.MOVING_BODY;
                    reject(new DragonNavigationSnapshot.RejectedPassage(
                            mob.method_19538(),
                            routeGoal,
                            direct
                    ));
                }
                if (direct == null) {
                    exhaustedRouteProgress.clear();
                    searchOutcome = DragonNavigationSnapshot.Status.COMPLETE;
                    provisionalRoute = false;
                    install(List.of(routeGoal),
                            horizonPartial
                                    ? DragonNavigationSnapshot.Status.PARTIAL
                                    : DragonNavigationSnapshot.Status.FOLLOWING);
                    return;
                }
                // Running out of probes on the direct sweep defers planning 10 ticks instead of
                // starting a search.
                if (direct == DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED) {
                    status = direct == DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN
                            ? DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN
                            : DragonNavigationSnapshot.Status.BUDGET_EXHAUSTED;
                    retryAfterTick = tick + 10;
                    return;
                }
                // Search radius covers the goal distance plus 16, at least 32. Example: a goal 56
                // away gives 72.
                search = new DragonAirRouteSearch(
                        mob.method_19538(),
                        routeGoal,
                        body,
                        Math.max(32.0, mob.method_19538().method_1022(routeGoal) + 16.0),
                        nearbyBodies(),
                        DragonRouteCost.forMob(mob),
                        usesSwimmingRoutes()
                );
                // While the search runs, a validated intermediate point lets the mob start moving.
                installValidatedPrefix(budget);
            }
            status = DragonNavigationSnapshot.Status.PLANNING;
            searchOutcome = DragonNavigationSnapshot.Status.PLANNING;
            long beforeSearchProbes = budget.probes();
            // reject is passed so passages the search rejects appear in the snapshot.
            search.advance(mob, budget, this::reject);
            bodyProbes += budget.probes() - beforeSearchProbes;
            nodeVisits += search.visits() - priorVisits;
            // A finished air search with NO_ROUTE_IN_REGION starts exhausted-route tracking;
            // COMPLETE clears it.
            if (search.done()) {
                searchOutcome = search.outcome();
                if (searchOutcome == DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION
                        && mode == DragonNavigationSnapshot.Mode.AIR) {
                    exhaustedRouteProgress.exhausted(tick, mob.method_19538());
                } else if (searchOutcome == DragonNavigationSnapshot.Status.COMPLETE) {
                    exhaustedRouteProgress.clear();
                }
                provisionalRoute = false;
                // OR-ed so a horizon-cut goal stays partial even when the search itself completes.
                horizonPartial |= search.status() == DragonNavigationSnapshot.Status.PARTIAL;
                install(search.result(), search.status());
                if (route.isEmpty()) {
                    // Back off only when the finished search left no usable route.
                    retryAfterTick = tick + 40;
                    recoveryAttempts++;
                }
                // Clearing search lets the next plan call start a new one.
                search = null;
            }
        } finally {
            long elapsed = System.nanoTime() - started;
            planningNanos += elapsed;
            maximumPlanningNanos = Math.max(maximumPlanningNanos, elapsed);
        }
    }

    /**
     * Picks a validated point toward routeGoal using the same terrain plus body test and installs
     * it as a one-point PARTIAL route; the flags are set after install, which clears
     * bodyLimitedProvisional.
     */
    private void installValidatedPrefix(DragonBodyPassage.ProbeBudget budget) {
        DragonProvisionalPrefix.Endpoint prefix = DragonProvisionalPrefix.select(
                mob.method_19538(),
                routeGoal,
                candidate -> {
                    DragonNavigationSnapshot.Rejection terrain = routeSweep(mob.method_19538(), candidate, budget);
                    return terrain != null ? terrain
                            : bodyOccupied(mob.method_19538(), candidate)
                            ? DragonNavigationSnapshot.Rejection.MOVING_BODY : null;
                }
        );
        if (prefix != null) {
            install(List.of(prefix.point()), DragonNavigationSnapshot.Status.PARTIAL);
            provisionalRoute = true;
            bodyLimitedProvisional = prefix.bodyLimited();
        }
    }


    /**
     * Uses a fresh 12288-probe budget.
     */
    public SteeringTarget waterBankExit(class_243 target, double waterSurfaceY) {
        return waterBankExit(target, waterSurfaceY, new DragonBodyPassage.ProbeBudget(12_288L));
    }

    /**
     * Claims as WATER_ESCAPE. Refusal returns a non-accepted target; no swimming route, a
     * non-finite target, a failed bank exit or an occupied path returns null, so callers must
     * handle both.
     */
    public SteeringTarget waterBankExit(class_243 target, double waterSurfaceY, DragonBodyPassage.ProbeBudget budget) {
        if (!claim(DragonNavigationSnapshot.Owner.WATER_ESCAPE, DragonNavigationSnapshot.Mode.WATER,
                DragonNavigationSnapshot.Phase.RECOVERY)) {
            return new SteeringTarget(mob.method_19538(), 0.0, false, false);
        }
        if (!usesSwimmingRoutes() || !finite(target)) {
            return null;
        }
        long before = budget.probes();
        DragonNavigationSnapshot.Rejection rejection = DragonSwimmingPassage.bankExit(
                mob, body, mob.method_19538(), target, waterSurfaceY, budget);
        bodyProbes += budget.probes() - before;
        if (rejection != null || bodyOccupied(mob.method_19538(), target)) {
            return null;
        }
        // The target is reinstalled only when the route is not already this single point, keeping
        // routeId stable across repeated calls.
        if (route.size() != 1 || route.get(0).method_1025(target) > 0.01 || search != null) {
            destination = target;
            destinationVersion++;
            search = null;
            horizonPartial = false;
            provisionalRoute = false;
            install(List.of(target), DragonNavigationSnapshot.Status.FOLLOWING);
        }
        status = DragonNavigationSnapshot.Status.FOLLOWING;
        // Steering aims 0.04 above the target.
        return new SteeringTarget(target.method_1031(0.0, 0.04, 0.0), 1.0, true, true);
    }

    /**
     * Drops onto support below target. Example: target 1.0 below with maximumDrop 2 tests a box
     * extended 1.08 down; if collision stops it after 0.6, the contact is 0.6 below and steering
     * aims 0.08 under it.
     */
    public SteeringTarget contactDescent(
            DragonNavigationSnapshot.Owner owner,
            class_243 target,
            double maximumDrop
    ) {
        class_243 local = target.method_1020(mob.method_19538());
        // Accepts only targets below the mob, no deeper than maximumDrop and within 1.5
        // horizontally (squared 2.25); otherwise null without claiming.
        if (local.field_1351 >= 0.0 || local.field_1351 < -maximumDrop || local.method_37268() > 2.25) {
            return null;
        }
        // The extra 0.08 reaches slightly past the target level so support right at it is found.
        class_238 descent = mob.method_5829().method_1012(0.0, local.field_1351 - 0.08, 0.0);
        if (!DragonBodyPassage.loaded(mob, descent)) {
            return null;
        }
        double requestedDrop = local.field_1351 - 0.08;
        double collisionDrop = class_259.method_1085(
                class_2350.class_2351.field_11052,
                mob.method_5829(),
                mob.method_37908().method_20812(mob, descent),
                requestedDrop
        );
        // Drops are negative, so a collision result at or below the request means the full drop
        // was free.
        if (collisionDrop <= requestedDrop + 1.0E-6) {
            // Nothing stopped the drop, so there is no contact to descend onto.
            return null;
        }
        // Claimed only after the checks pass, so a failed descent leaves ownership alone.
        if (!claim(owner, DragonNavigationSnapshot.Mode.AIR, DragonNavigationSnapshot.Phase.DESCENT)) {
            return new SteeringTarget(mob.method_19538(), 0.0, false, false);
        }
        class_243 contact = mob.method_19538().method_1031(0.0, collisionDrop, 0.0);
        destination = target;
        install(List.of(contact), DragonNavigationSnapshot.Status.FOLLOWING);
        return new SteeringTarget(contact.method_1031(0.0, -0.08, 0.0), 1.0, true, true);
    }

    /**
     * Replaces the route and restarts progress; status becomes outcome and validation waits four
     * ticks. Callers set provisional or cliff flags after calling it.
     */
    private void install(List<class_243> points, DragonNavigationSnapshot.Status outcome) {
        cliffEscapeRoute = false;
        bodyAvoidanceRejoin.clear();
        bodyLimitedProvisional = false;
        route = List.copyOf(points);
        index = 0;
        routeId++;
        status = outcome;
        bestRemaining = Double.POSITIVE_INFINITY;
        stalledTicks = 0;
        lastValidationTick = tick;
    }

    /**
     * Drops route, search, sidestep and ground route time and records why; retryAfterTick 0 allows
     * an immediate replan, though plan still runs at most once per tick. Phase and destination are
     * untouched.
     */
    public void invalidate(DragonNavigationSnapshot.ReplanReason why) {
        cliffEscapeRoute = false;
        bodyAvoidanceRejoin.clear();
        bodyLimitedProvisional = false;
        route = List.of();
        clearLocalAvoidance();
        groundRouteStartTick = Long.MIN_VALUE;
        pendingBudgetTicks = 0;
        index = 0;
        search = null;
        status = DragonNavigationSnapshot.Status.INVALIDATED;
        searchOutcome = DragonNavigationSnapshot.Status.INVALIDATED;
        reason = why;
        bestRemaining = Double.POSITIVE_INFINITY;
        stalledTicks = 0;
        retryAfterTick = 0;
    }

    /**
     * Mirrors a ground path computed elsewhere into this state so snapshot, progress and heading
     * queries see it.
     */
    public void observeGroundPath(DragonNavigationSnapshot.Owner owner, class_11 path, DragonNavigationSnapshot.Status searchStatus) {
        if (!claim(owner, DragonNavigationSnapshot.Mode.GROUND, DragonNavigationSnapshot.Phase.GROUND_ROUTE)) {
            return;
        }
        // A missing path idles the phase; FOLLOWING or COMPLETE fall back to IDLE while failure
        // statuses stay.
        if (path == null) {
            if (status == DragonNavigationSnapshot.Status.FOLLOWING || status == DragonNavigationSnapshot.Status.COMPLETE) {
                status = DragonNavigationSnapshot.Status.IDLE;
            }
            phase = DragonNavigationSnapshot.Phase.IDLE;
            return;
        }
        List<class_243> points = new ArrayList<>();
        // At most 96 path nodes are copied.
        for (int i = 0; i < Math.min(96, path.method_38()); i++) {
            points.add(path.method_47(mob, i));
        }
        // Only a changed point list gets a new routeId and start time, so re-observing the same
        // path keeps both.
        if (!points.equals(route)) {
            routeId++;
            route = List.copyOf(points);
            groundRouteStartTick = mob.method_37908().method_8510();
        }
        // index follows the path's method_39() position, capped at the list size.
        index = Math.min(path.method_39(), points.size());
        progressWaypoint = index < points.size() ? points.get(index) : null;
        destination = class_243.method_24955(path.method_48());
        searchOutcome = searchStatus;
        // Precedence: awaiting a ground route gives PLANNING, then method_21655() false gives
        // PARTIAL, then method_46() gives COMPLETE, else FOLLOWING.
        status = mob.method_5942() instanceof DragonGroundNavigation ground && ground.isAwaitingGroundRoute()
                    ? DragonNavigationSnapshot.Status.PLANNING
                    : !path.method_21655()
                    ? DragonNavigationSnapshot.Status.PARTIAL
                    : path.method_46() ? DragonNavigationSnapshot.Status.COMPLETE
                        : DragonNavigationSnapshot.Status.FOLLOWING;
        // An active departure keeps the DEPARTURE phase over GROUND_ROUTE.
        if (departure.active()) {
            phase = DragonNavigationSnapshot.Phase.DEPARTURE;
        }
    }

    /**
     * Counts the planning as a new search.
     */
    public void recordGroundPlanning(long nodes, long probes, long nanos) {
        recordGroundPlanning(nodes, probes, nanos, true);
    }

    public void recordGroundValidation(long probes) {
        bodyProbes += probes;
    }

    /**
     * Folds ground planning costs into the counters; only newSearch counts a replan.
     */
    public void recordGroundPlanning(long nodes, long probes, long nanos, boolean newSearch) {
        nodeVisits += nodes;
        bodyProbes += probes;
        if (newSearch) {
            replans++;
        }
        planningNanos += nanos;
        maximumPlanningNanos = Math.max(maximumPlanningNanos, nanos);
    }

    /**
     * Invalidates and maps the rejection to a status: terrain, budget, or otherwise no route; logs
     * a passage toward destination.
     */
    public void recordGroundFailure(DragonNavigationSnapshot.Rejection rejection) {
        invalidate(DragonNavigationSnapshot.ReplanReason.BLOCKED_PASSAGE);
        status = rejection == DragonNavigationSnapshot.Rejection.UNAVAILABLE_TERRAIN
                ? DragonNavigationSnapshot.Status.UNAVAILABLE_TERRAIN
                : rejection == DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED
                ? DragonNavigationSnapshot.Status.BUDGET_EXHAUSTED
                : DragonNavigationSnapshot.Status.NO_ROUTE_IN_REGION;
        searchOutcome = status;
        reject(new DragonNavigationSnapshot.RejectedPassage(mob.method_19538(), destination, rejection));
    }

    /**
     * Turns a requested one-tick velocity into one whose swept path is clear. Fallbacks in order:
     * the request; a terrain escape when already embedded; a tangential slide; vertical touchdown
     * when allowed; vertical if clear; else zero. Marks integrated motion for this tick whatever
     * the result.
     */
    public class_243 constrainVelocity(class_243 requested, boolean allowTouchdown) {
        integratedMotionTick = mob.field_6012;
        requestedVelocity = requested;
        DragonBodyPassage.ProbeBudget budget = new DragonBodyPassage.ProbeBudget(8192L);
        DragonNavigationSnapshot.Rejection rejection = sweep(mob.method_19538(), mob.method_19538().method_1019(requested), budget);
        // Bodies only count when terrain passed, and then as MOVING_BODY.
        if (rejection == null && executionBodyOccupied(requested)) {
            rejection = DragonNavigationSnapshot.Rejection.MOVING_BODY;
            reject(new DragonNavigationSnapshot.RejectedPassage(
                    mob.method_19538(),
                    mob.method_19538().method_1019(requested),
                    rejection
            ));
        }
        if (rejection == null) {
            return requested;
        }
        // Sweeping from the current point to itself tests whether the body already overlaps
        // terrain.
        if (rejection == DragonNavigationSnapshot.Rejection.BLOCKED_BODY
                // Only escape when the current pose is already inside terrain.
                && sweep(mob.method_19538(), mob.method_19538(), budget) == DragonNavigationSnapshot.Rejection.BLOCKED_BODY) {
            // Step out of the terrain toward the destination before the other fallbacks.
            long probesBeforeEscape = budget.probes();
            class_243 escape = DragonTerrainEscape.step(
                    mob,
                    destination.method_1020(mob.method_19538()),
                    budget
            );
            bodyProbes += budget.probes() - probesBeforeEscape;
            // A usable escape drops the route with TERRAIN_CHANGED and becomes the requested
            // velocity.
            if (escape != null && !executionBodyOccupied(escape)) {
                invalidate(DragonNavigationSnapshot.ReplanReason.TERRAIN_CHANGED);
                requestedVelocity = escape;
                return escape;
            }
        }
        // A slide is tried only when the current pose is free; candidates must sweep clear and
        // meet no body. requestedVelocity keeps the original request here.
        if ((rejection == DragonNavigationSnapshot.Rejection.BLOCKED_BODY
                || rejection == DragonNavigationSnapshot.Rejection.MOVING_BODY)
                && sweep(mob.method_19538(), mob.method_19538(), budget) == null) {
            class_243 tangent = DragonTangentialMotion.select(
                    requested,
                    candidate -> sweep(
                            mob.method_19538(),
                            mob.method_19538().method_1019(candidate),
                            budget
                    ) == null && !executionBodyOccupied(candidate)
            );
            if (tangent != null) {
                return tangent;
            }
        }
        // With allowTouchdown, a downward or zero vertical move after a BLOCKED_BODY rejection is
        // returned without a terrain sweep when no body is in the way.
        class_243 vertical = new class_243(0.0, requested.field_1351, 0.0);
        if (allowTouchdown
                && vertical.field_1351 <= 0.0
                && rejection == DragonNavigationSnapshot.Rejection.BLOCKED_BODY
                && !executionBodyOccupied(vertical)) {
            return vertical;
        }
        // Otherwise vertical motion must sweep clear and be free of bodies, else the result is
        // zero.
        return sweep(mob.method_19538(), mob.method_19538().method_1019(vertical), budget) == null
                && !executionBodyOccupied(vertical) ? vertical : class_243.field_1353;
    }

    /**
     * Checks both bodies currently in the way and predicted moving bodies along the velocity.
     */
    private boolean executionBodyOccupied(class_243 velocity) {
        class_243 from = mob.method_19538(), to = from.method_1019(velocity);
        return DragonNearbyBodies.obstructsCurrent(mob, from, to) || bodyOccupied(from, to);
    }

    public boolean hasIntegratedMotionThisTick() {
        return integratedMotionTick == mob.field_6012;
    }

    /**
     * True only while on the final point of a cliff escape.
     */
    public boolean isCliffEscapeRoute() {
        return cliffEscapeRoute && index == route.size() - 1;
    }

    /**
     * Allows a straight vertical climb to a retained intermediate corner above the mob and within
     * 0.5 horizontally, when that column sweeps clear and holds no body.
     */
    public boolean permitsAxialClearance(SteeringTarget target) {
        class_243 local = target.point().method_1020(mob.method_19538());
        if (!target.accepted() || target.terminal() || target.speedScale() <= 0.0
                || local.field_1351 <= 0.0 || local.method_37268() > 0.25
                || !isRetainedIntermediateCorner(target.point(), false)) {
            return false;
        }
        class_243 verticalEnd = new class_243(mob.method_23317(), target.point().field_1351, mob.method_23321());
        return sweep(mob.method_19538(), verticalEnd, new DragonBodyPassage.ProbeBudget(8192L)) == null
                && !bodyOccupied(mob.method_19538(), verticalEnd);
    }

    /**
     * Keeps the horizontal part only if the body, stretched by the non-negative ascent, sweeps
     * clear along it and the world's method_20743 list for the corridor is empty; otherwise only
     * the vertical part survives. Near-zero horizontal requests return unchanged.
     */
    public class_243 retainClearanceColumn(class_243 requested, double ascent) {
        if (requested.method_37268() < 1.0E-12) {
            return requested;
        }
        class_243 horizontal = new class_243(requested.field_1352, 0.0, requested.field_1350);
        class_238 column = DragonBodyPassage.localBody(mob)
                .method_1012(0.0, Math.max(0.0, ascent), 0.0);
        class_238 corridor = column.method_997(mob.method_19538()).method_18804(horizontal);
        boolean clear = DragonBodyPassage.sweep(
                mob,
                column,
                mob.method_19538(),
                mob.method_19538().method_1019(horizontal),
                new DragonBodyPassage.ProbeBudget(8192L)
        ) == null && mob.method_37908().method_20743(mob, corridor).isEmpty();
        return clear ? requested : new class_243(0.0, requested.field_1351, 0.0);
    }

    /**
     * Runs beginTick first so the value belongs to the current tick.
     */
    public double routeProgressThisTick() {
        beginTick();
        return routeProgressThisTick;
    }

    /**
     * True while an air search is in progress or the ground navigation awaits a route.
     */
    public boolean isPlanningRoute() {
        return search != null
                || mob.method_5942() instanceof DragonGroundNavigation ground
                && ground.isAwaitingGroundRoute();
    }

    public long localAvoidanceManeuvers() {
        return localAvoidanceManeuvers;
    }

    public int bodyAvoidanceRejoinAgeTicks() {
        return bodyAvoidanceRejoin.ageTicks(mob.field_6012);
    }

    public boolean isBodyLimitedProvisionalEndpoint() {
        return provisionalRoute && bodyLimitedProvisional;
    }

    public DragonNavigationSnapshot.Status status() {
        return status;
    }

    /**
     * Restarts progress measurement from the current point with no waypoint.
     */
    private void resetProgressMeasure() {
        exhaustedRouteProgress.clear();
        routeProgressThisTick = 0.0;
        progressPosition = mob.method_19538();
        progressWaypoint = null;
    }

    /**
     * Lets ground controllers set the progress waypoint and log steering; terminal comes from
     * method_5942().method_6357().
     */
    public void recordGroundSteering(class_243 point, double speedScale) {
        progressWaypoint = point;
        executionTrace.recordSteering(point, speedScale,
                mob.method_5942().method_6357(), DragonExecutionTrace.Limits.UNAVAILABLE,
                mob.method_37908().method_8510());
    }

    /**
     * Returns the first velocity reading of the tick for every call in that tick.
     */
    public class_243 integrationVelocity() {
        if (integrationInputTick != mob.field_6012) {
            integrationInputTick = mob.field_6012;
            integrationInput = mob.method_18798();
        }
        return integrationInput;
    }

    public DragonExecutionTrace executionTrace() {
        return executionTrace;
    }

    public void recordSteering(
            SteeringTarget target,
            DragonExecutionTrace.Limits limits
    ) {
        // Only accepted targets with positive speed become the progress waypoint.
        progressWaypoint = target.accepted() && target.speedScale() > 0.0 ? target.point() : null;
        executionTrace.recordSteering(target.point(), target.speedScale(), target.terminal(), limits,
                mob.method_37908().method_8510());
    }

    /**
     * Returns accepted so callers can log and test in one expression.
     */
    public boolean recordLandingCheck(class_243 point, boolean accepted, String reason) {
        executionTrace.recordLanding(point, accepted, reason, mob.method_37908().method_8510());
        return accepted;
    }

    public boolean landingBodyOccupied(class_243 point) {
        return DragonNearbyBodies.occupiesLanding(mob, point);
    }

    public void selectLanding(class_243 point) {
        executionTrace.selectLanding(point, mob.method_37908().method_8510());
    }

    /**
     * Terrain only; moving bodies are not checked.
     */
    public boolean hasClearPassage(class_243 point) {
        return sweep(mob.method_19538(), point, new DragonBodyPassage.ProbeBudget(8192L)) == null;
    }

    /**
     * Refreshes predicted bodies every four ticks; between refreshes the older list is used and
     * its age passed on.
     */
    private List<class_238> nearbyBodies() {
        if (nearbyBodiesTick == Integer.MIN_VALUE || mob.field_6012 - nearbyBodiesTick >= 4) {
            nearbyMovingBodies = DragonNearbyBodies.predict(mob);
            nearbyBodies = nearbyMovingBodies.stream().map(DragonNearbyBodies.MovingBody::bounds).toList();
            nearbyBodiesTick = mob.field_6012;
        }
        return nearbyBodies;
    }

    /**
     * Clamps the tested segment to 12 blocks. Example: a target 30 away is tested only to the
     * point 12 along the line.
     */
    public boolean bodyOccupied(class_243 from, class_243 to) {
        nearbyBodies();
        class_243 displacement = to.method_1020(from);
        if (displacement.method_1027() > 12.0 * 12.0) {
            to = from.method_1019(displacement.method_1029().method_1021(12.0));
        }
        return DragonNearbyBodies.obstructsMoving(DragonBodyPassage.localBody(mob), from,
                to, nearbyMovingBodies, mob.method_18798().method_1033(), mob.field_6012 - nearbyBodiesTick);
    }

    /**
     * Keeps the route target when the lookahead is free of bodies, otherwise sidesteps. A FOLLOW
     * air sidestep is dropped as soon as DragonFollowBodyRejoin allows rejoining the target.
     */
    private SteeringTarget avoidNearbyBodies(SteeringTarget target, DragonBodyPassage.ProbeBudget budget) {
        if (owner == DragonNavigationSnapshot.Owner.FOLLOW
                && mode == DragonNavigationSnapshot.Mode.AIR
                && localAvoidanceTarget != null
                && DragonFollowBodyRejoin.canRejoin(
                mob.method_19538(),
                target.point(),
                mob.method_18798().method_1033(),
                mob.method_17681(),
                end -> !bodyOccupied(mob.method_19538(), end),
                end -> sweep(mob.method_19538(), end, budget) == null)) {
            clearLocalAvoidance();
            bodyAvoidanceRejoin.clear();
            blockedByBodiesTicks = 0;
            return target;
        }
        // An existing sidestep is kept until within 1 (squared 1.0), blocked or timed out; a
        // timeout forces recovery and a hold.
        if (localAvoidanceTarget != null) {
            class_243 bypass = localAvoidanceTarget;
            if (mob.method_19538().method_1025(bypass) > 1.0
                    && localAvoidanceProgress.expired(tick)) {
                recoveryAttempts++;
                invalidate(DragonNavigationSnapshot.ReplanReason.NO_PROGRESS);
                phase = DragonNavigationSnapshot.Phase.RECOVERY;
                return hold();
            }
            if (mob.method_19538().method_1025(bypass) > 1.0
                    && !bodyOccupied(mob.method_19538(), bypass)
                    && routeSweep(mob.method_19538(), bypass, budget) == null) {
                // Sidestep speed is capped at 0.55 and never terminal.
                return new SteeringTarget(bypass, Math.min(0.55, target.speedScale()), false, true);
            }
            clearLocalAvoidance();
        }
        class_243 offset = target.point().method_1020(mob.method_19538());
        class_243 end = DragonFollowBodyRejoin.lookaheadEnd(
                mob.method_19538(),
                target.point(),
                mob.method_18798().method_1033(),
                mob.method_17681()
        );
        if (!bodyOccupied(mob.method_19538(), end)) {
            blockedByBodiesTicks = 0;
            return target;
        }
        // Each new sidestep search counts a maneuver, starts the rejoin timer for this route and
        // index, and logs the blocked lookahead.
        localAvoidanceManeuvers++;
        bodyAvoidanceRejoin.begin(tick, routeId, index);
        reject(new DragonNavigationSnapshot.RejectedPassage(mob.method_19538(), end,
                DragonNavigationSnapshot.Rejection.MOVING_BODY));
        // forward is the horizontal unit direction to the target, or a fixed axis when that is too
        // short; right is forward turned a quarter turn.
        class_243 forward = offset.method_18805(1.0, 0.0, 1.0).method_1029();
        if (forward.method_1027() < 0.1) {
            forward = new class_243(0.0, 0.0, 1.0);
        }
        class_243 right = new class_243(-forward.field_1350, 0.0, forward.field_1352);
        // Six candidates 2 ahead, alternating sides with growing offsets. Example: method_17681()
        // of 3 gives offsets +4, -4, +6, -6, +8, -8 along right.
        for (int attempt = 0; attempt < 6; attempt++) {
            double side = (attempt % 2 == 0 ? 1.0 : -1.0) * (mob.method_17681() + 1.0 + (attempt / 2) * 2.0);
            class_243 candidate = mob.method_19538().method_1019(forward.method_1021(2.0)).method_1019(right.method_1021(side));
            if (!bodyOccupied(mob.method_19538(), candidate)
                    && routeSweep(mob.method_19538(), candidate, budget) == null) {
                blockedByBodiesTicks = 0;
                localAvoidanceTarget = candidate;
                localAvoidanceProgress.begin(
                        tick,
                        mob.method_19538().method_1022(candidate),
                        mob.method_18798().method_1033()
                );
                return new SteeringTarget(candidate, Math.min(0.55, target.speedScale()), false, true);
            }
        }
        // No free sidestep: hold; 20 such calls in a row invalidate with MOVING_BODY.
        blockedByBodiesTicks++;
        if (blockedByBodiesTicks >= 20) {
            blockedByBodiesTicks = 0;
            invalidate(DragonNavigationSnapshot.ReplanReason.MOVING_BODY);
            recoveryAttempts++;
        }
        return hold();
    }

    /**
     * Leaving a sidestep restarts the route stall measure.
     */
    private void clearLocalAvoidance() {
        if (localAvoidanceTarget != null) {
            bestRemaining = Double.POSITIVE_INFINITY;
            stalledTicks = 0;
        }
        localAvoidanceTarget = null;
        localAvoidanceProgress.clear();
    }

    /**
     * Delegates to DragonRouteCorner with the mode, route position and whether a sidestep is
     * active.
     */
    public boolean isRetainedIntermediateCorner(class_243 steeringPoint, boolean terminal) {
        return DragonRouteCorner.requiresCapture(
                mode == DragonNavigationSnapshot.Mode.AIR,
                provisionalRoute,
                route,
                index,
                steeringPoint,
                terminal,
                localAvoidanceTarget != null
        );
    }

    /**
     * Reports the sidestep only while it is the progress waypoint and its timer has not expired.
     */
    public class_243 activeAvoidanceTarget() {
        return localAvoidanceTarget != null && localAvoidanceTarget.equals(progressWaypoint)
                && !localAvoidanceProgress.expired(mob.field_6012)
                ? localAvoidanceTarget : null;
    }

    /**
     * True when a ground route with points left was installed before worldTime.
     */
    public boolean groundRoutePredates(long worldTime) {
        return mode == DragonNavigationSnapshot.Mode.GROUND && index < route.size()
                && groundRouteStartTick != Long.MIN_VALUE && groundRouteStartTick < worldTime;
    }

    /**
     * Direction to the first remaining ground point at least 1 away horizontally; zero in other
     * modes or when none qualifies.
     */
    public class_243 groundRouteHeading() {
        if (mode != DragonNavigationSnapshot.Mode.GROUND) {
            return class_243.field_1353;
        }
        for (int i = index; i < route.size(); i++) {
            class_243 offset = route.get(i).method_1020(mob.method_19538()).method_18805(1.0, 0.0, 1.0);
            if (offset.method_1027() >= 1.0) {
                return offset.method_1029();
            }
        }
        return class_243.field_1353;
    }

    public class_243 reservedFollowPoint() {
        return reservedFollowPoint;
    }

    public class_243 reserveFollowPoint(class_1309 guardedOwner, class_243 preferred) {
        return reserveFollowPoint(guardedOwner, preferred, false);
    }

    /**
     * Within 20 ticks of a choice for the same owner and a preference within 2, the cached result
     * is returned, null included. Otherwise up to 18 candidates are scanned and the first free of
     * entities and other dragons' reservations that passes both sweeps is kept.
     */
    public class_243 reserveFollowPoint(
            class_1309 guardedOwner,
            class_243 preferred,
            boolean preservePreviousAssignment
    ) {
        // With preservePreviousAssignment, the old point is tried first if it was for the same
        // owner and a preference within 2.
        class_243 previousAssignment = preservePreviousAssignment
                && guardedOwner.method_5667().equals(reservedFollowOwner)
                && reservedFollowPreference != null
                && preferred.method_1025(reservedFollowPreference) < 4.0
                ? reservedFollowPoint : null;
        if (guardedOwner.method_5667().equals(reservedFollowOwner)
                && mob.field_6012 - reservedFollowTick < 20
                && preferred.method_1025(reservedFollowPreference) < 4.0) {
            return reservedFollowPoint;
        }
        // Reservation is cleared and restamped before scanning, so a failed scan leaves null
        // cached for 20 ticks.
        reservedFollowPoint = null;
        reservedFollowOwner = guardedOwner.method_5667();
        reservedFollowPreference = preferred;
        reservedFollowTick = mob.field_6012;
        // Candidates are tested against all entities within 28 of the owner's box.
        List<class_1309> nearby = DragonNearbyBodies.query(mob, guardedOwner.method_5829().method_1014(28.0), entity -> true);
        DragonBodyPassage.ProbeBudget budget = new DragonBodyPassage.ProbeBudget(8192L);
        // Owner box shifted by the negative of the owner's position so, like body, it can be swept
        // from the owner to a candidate.
        class_238 ownerBody = guardedOwner.method_5829().method_997(guardedOwner.method_19538().method_1021(-1.0));
        class_243 base = preferred.method_1020(guardedOwner.method_19538());
        // Angles alternate around the preferred bearing in steps of PI/8: attempt 1 is +PI/8, 2 is
        // -PI/8, 3 is +2PI/8, up to 16 at -PI. The radius is at least method_17681() + 3, and
        // attempts above 8 add method_17681() + 1.
        for (int attempt = previousAssignment == null ? 0 : -1; attempt < 17; attempt++) {
            double angle = attempt == 0 ? 0.0
                    : (attempt % 2 == 0 ? -1.0 : 1.0) * ((attempt + 1) / 2) * Math.PI / 8.0;
            double radius = Math.max(base.method_37267(), mob.method_17681() + 3.0)
                    + (attempt > 8 ? mob.method_17681() + 1.0 : 0.0);
            double heading = Math.atan2(base.field_1350, base.field_1352) + angle;
            class_243 candidate = attempt < 0 ? previousAssignment
                    : attempt == 0 ? preferred
                    : new class_243(
                    guardedOwner.method_23317() + Math.cos(heading) * radius,
                    preferred.field_1351,
                    guardedOwner.method_23321() + Math.sin(heading) * radius
            );
            // The body at the candidate grown by 0.4 must touch no nearby entity and no
            // reservation another dragon made for the same owner within 40 ticks.
            class_238 candidateBody = body.method_997(candidate).method_1014(0.4);
            boolean occupied = false;
            for (class_1309 other : nearby) {
                if (candidateBody.method_994(other.method_5829())) {
                    occupied = true;
                    break;
                }
                if (other instanceof DragonNavigationAccess access) {
                    DragonAutonomousNavigation navigation = access.dragonNavigation();
                    if (navigation.reservedFollowPoint != null
                            && guardedOwner.method_5667().equals(navigation.reservedFollowOwner)
                            && other.field_6012 - navigation.reservedFollowTick < 40
                            && candidateBody.method_994(navigation.body.method_997(navigation.reservedFollowPoint).method_1014(0.4))) {
                        occupied = true;
                        break;
                    }
                }
            }
            if (occupied) {
                continue;
            }
            long probesBefore = budget.probes();
                // The body must fit at the candidate and the owner's body must sweep from the
                // owner to it.
                boolean blocked = DragonBodyPassage.sweep(mob, body, candidate, candidate, budget) != null
                        || DragonBodyPassage.sweep(mob, ownerBody, guardedOwner.method_19538(), candidate, budget) != null;
                bodyProbes += budget.probes() - probesBefore;
                if (blocked) {
                    continue;
                }
            reservedFollowPoint = candidate;
            return candidate;
        }
        reservedFollowPoint = null;
        return null;
    }

    /**
     * Only targets within 20 (squared 400) with a clear sweep and no moving body.
     */
    public boolean canReachHoverPocket(class_243 target) {
        if (target.method_1025(mob.method_19538()) > 400.0) {
            return false;
        }
        return sweep(mob.method_19538(), target, new DragonBodyPassage.ProbeBudget(8_192L)) == null
                && !bodyOccupied(mob.method_19538(), target);
    }

    /**
     * Example: speed 0.5 becomes 0.38 in the same direction; 0.12 or less becomes zero. The result
     * still goes through constrainVelocity.
     */
    public class_243 brakingVelocity(boolean allowTouchdown) {
        class_243 current = integrationVelocity();
        double speed = current.method_1033();
        class_243 requested = speed <= 0.12 ? class_243.field_1353 : current.method_1021((speed - 0.12D) / speed);
        return constrainVelocity(requested, allowTouchdown);
    }

    /**
     * Water routes only for a DragonEntity in WATER mode.
     */
    private boolean usesSwimmingRoutes() {
        return mode == DragonNavigationSnapshot.Mode.WATER && mob instanceof DragonEntity;
    }

    /**
     * For swimming routes the water support check runs first and its rejection is logged here; the
     * terrain sweep logs its own.
     */
    private DragonNavigationSnapshot.Rejection routeSweep(
            class_243 from,
            class_243 to,
            DragonBodyPassage.ProbeBudget budget
    ) {
        if (usesSwimmingRoutes()) {
            long before = budget.probes();
            DragonNavigationSnapshot.Rejection water =
                    DragonSwimmingPassage.support(mob, body, from, to, budget);
            bodyProbes += budget.probes() - before;
            if (water != null) {
                reject(new DragonNavigationSnapshot.RejectedPassage(from, to, water));
                return water;
            }
        }
        return sweep(from, to, budget);
    }

    /**
     * Body sweeps here add probes to bodyProbes and log rejections.
     */
    private DragonNavigationSnapshot.Rejection sweep(class_243 from, class_243 to, DragonBodyPassage.ProbeBudget budget) {
        long before = budget.probes();
        DragonNavigationSnapshot.Rejection rejection = DragonBodyPassage.sweep(mob, body, from, to, budget);
        bodyProbes += budget.probes() - before;
        if (rejection != null) {
            reject(new DragonNavigationSnapshot.RejectedPassage(from, to, rejection));
        }
        return rejection;
    }

    private void reject(DragonNavigationSnapshot.RejectedPassage rejectedPassage) {
        lastRejectionTick = mob.field_6012;
        if (rejected.size() == 12) {
            rejected.remove(0);
        }
        rejected.add(rejectedPassage);
    }

    /**
     * Example: 3 to the next point plus legs of 4 and 5 gives 12; 0 once the end is passed.
     */
    private double remainingDistance() {
        if (index >= route.size()) {
            return 0.0;
        }
        double distance = mob.method_19538().method_1022(route.get(index));
        for (int i = index + 1; i < route.size(); i++) {
            distance += route.get(i - 1).method_1022(route.get(i));
        }
        return distance;
    }

    /**
     * Probe and timing totals include the departure planner; remainingDistance is computed at call
     * time.
     */
    public DragonNavigationSnapshot snapshot() {
        return new DragonNavigationSnapshot(routeId, destinationVersion, owner, mode, phase, status, searchOutcome, reason,
                destination, route, index, remainingDistance(), body, desiredMargin, rejected, requestedVelocity, mob.method_18798(),
                nodeVisits, bodyProbes + departure.probes(), replans,
                planningNanos + departure.planningNanos(),
                Math.max(maximumPlanningNanos, departure.maximumPlanningNanos()),
                lastValidationTick, stalledTicks, recoveryAttempts, pendingBudgetTicks);
    }

    public long departureDeferredTicks() {
        return departure.deferredTicks();
    }

    /**
     * Air mode only; the stall tick count below is read without a mode check.
     */
    public boolean exhaustedRouteStalled() {
        return mode == DragonNavigationSnapshot.Mode.AIR
                && exhaustedRouteProgress.stalled(mob.field_6012);
    }

    public int exhaustedRouteStallTicks() {
        return exhaustedRouteProgress.stalledTicks(mob.field_6012);
    }

    /**
     * Full reset to idle, including owner intent, caches and follow reservation, and releases this
     * mob's DragonPlanningBudget entry on a class_3218 world.
     */
    public void clear() {
        clearPriorController();
        departure.reset();
        executionTrace.reset();
        resetProgressMeasure();
        integrationInputTick = Integer.MIN_VALUE;
        integratedMotionTick = Integer.MIN_VALUE;
        invalidate(DragonNavigationSnapshot.ReplanReason.EXPIRED);
        owner = DragonNavigationSnapshot.Owner.NONE;
        tickOwner = DragonNavigationSnapshot.Owner.NONE;
        requestedOwner = DragonNavigationSnapshot.Owner.NONE;
        requestedOwnerUntil = 0;
        nearbyBodies = List.of();
        nearbyMovingBodies = List.of();
        nearbyBodiesTick = Integer.MIN_VALUE;
        reservedFollowPoint = null;
        reservedFollowPreference = null;
        reservedFollowOwner = null;
        status = DragonNavigationSnapshot.Status.IDLE;
        searchOutcome = DragonNavigationSnapshot.Status.IDLE;
        phase = DragonNavigationSnapshot.Phase.IDLE;
        if (mob.method_37908() instanceof class_3218 world) {
            DragonPlanningBudget.release(world, mob.method_5667());
        }
    }

    /**
     * Static: clears DragonPlanningBudget state for every world.
     */
    public static void clearWorlds() {
        DragonPlanningBudget.clearWorlds();
    }

    /**
     * Equal when the summed absolute difference of the six bounds is below 1.0E-4.
     */
    private static boolean sameBody(class_238 first, class_238 second) {
        return Math.abs(first.field_1323 - second.field_1323) + Math.abs(first.field_1320 - second.field_1320)
                + Math.abs(first.field_1322 - second.field_1322) + Math.abs(first.field_1325 - second.field_1325)
                + Math.abs(first.field_1321 - second.field_1321) + Math.abs(first.field_1324 - second.field_1324) < 1.0E-4;
    }

    private static boolean finite(class_243 point) {
        return Double.isFinite(point.field_1352) && Double.isFinite(point.field_1351) && Double.isFinite(point.field_1350);
    }

    /**
     * Point to steer to, speed factor, whether it is the final stop, and whether the call held
     * ownership; accepted false means another owner has this tick.
     */
    public record SteeringTarget(class_243 point, double speedScale, boolean terminal, boolean accepted) {
    }
}
