/*
 * Plans how a grounded body gets clear room to take off, spreading the search over many ticks.
 * Each prepare call runs up to three candidate searches in order: small contact nudges around the
 * body, raised departures that climb to a staging point and then move sideways to an exit, and
 * ground positions reached by navigation paths. Every probe draws from a per-tick ProbeBudget
 * granted by DragonPlanningBudget, and a denied budget defers the work instead of failing it.
 * Probe counts and timings are accumulated for reporting.
 */
package com.vallerel.common.entity.dragon.navigation;

import net.minecraft.class_11;
import net.minecraft.class_1308;
import net.minecraft.class_1409;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3532;

/// Bounded search for a takeoff position, including contact nudges and raised departures.
final class DragonDeparturePlanner {
    private final class_1308 mob;
    /**
     * Arrival point of the path being followed; the path is reused only while this point still
     * clears the required height.
     */
    private class_243 selected;
    /**
     * Nudge target kept across calls, so each tick yields a fresh contact step toward it until the
     * contact check stops passing.
     */
    private class_243 contactDestination;
    private class_243 contactStep;
    /**
     * Counts contact directions tried, up to 8, each 45 degrees apart.
     */
    private int contactCandidates;
    /**
     * Point directly above the start; once reached it is replaced by raisedExit, so the second leg
     * of the move targets the exit.
     */
    private class_243 raisedStaging;
    private class_243 raisedExit;
    private class_243 raisedStep;
    private int raisedCandidates;
    private class_11 path;
    /**
     * MIN_VALUE marks that no search is running; any other value is the tick the search began,
     * used for the 320-tick limit.
     */
    private int started = Integer.MIN_VALUE;
    /**
     * Tick before which no new candidates are generated, giving at most one batch every 5 ticks.
     */
    private int nextSearch;
    /**
     * Shared count of all candidates, whether contact, raised or ground; reaching 64 ends the
     * search with a cooldown.
     */
    private int candidateIndex;
    /**
     * Until this tick the planner reports failure and prepare returns false at once.
     */
    private int failedUntil;
    /**
     * Tick for which the current budget was acquired, so the budget is requested at most once per
     * tick.
     */
    private int budgetTick = Integer.MIN_VALUE;
    private DragonBodyPassage.ProbeBudget budget;
    /**
     * Result of the most recent probe; BUDGET_EXHAUSTED means the probe was skipped, not rejected.
     */
    private DragonNavigationSnapshot.Rejection lastRejection;
    private long probes;
    private long deferredTicks;
    private long planningNanos;
    private long maximumPlanningNanos;
    /**
     * Probe time spent in the current tick only, reset when a new budget is requested, so the
     * maximum is per tick.
     */
    private long tickPlanningNanos;

    DragonDeparturePlanner(class_1308 mob) {
        this.mob = mob;
    }

    /// Tests whether the body clears the given height at the current position.
    boolean clearHere(double height) {
        return clearAt(mob.method_19538(), height);
    }

    /// Returns whether a prepare call can do departure work this tick.
    boolean active() {
        // Both a running search and an expired failure cooldown are needed.
        return started != Integer.MIN_VALUE && mob.field_6012 >= failedUntil;
    }

    boolean failed() {
        return mob.field_6012 < failedUntil;
    }

    long probes() {
        return probes;
    }

    long deferredTicks() {
        return deferredTicks;
    }

    long planningNanos() {
        return planningNanos;
    }

    long maximumPlanningNanos() {
        return maximumPlanningNanos;
    }

    boolean budgetDeferred() {
        return lastRejection == DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED;
    }

    void reset() {
        selected = null;
        this.path = null;
        contactDestination = null;
        contactStep = null;
        contactCandidates = 0;
        raisedStaging = null;
        raisedExit = null;
        raisedStep = null;
        raisedCandidates = 0;
        started = Integer.MIN_VALUE;
        candidateIndex = 0;
        failedUntil = 0;
        // Returns the departure slot so other bodies can obtain budget in later ticks.
        if (mob.method_37908() instanceof class_3218 level)
            DragonPlanningBudget.releaseDeparture(level, mob.method_5667());
    }

    /// Returns the contact step proposed by the latest prepare call.
    class_243 contactStep() {
        return contactStep;
    }

    /// Returns the raised step proposed by the latest prepare call.
    class_243 raisedStep() {
        return raisedStep;
    }

    /// Returns whether the current step is part of a powered airborne departure.
    boolean powered() {
        // Only a raised departure sets raisedExit, and reset clears it.
        return raisedExit != null;
    }

    /// Prepares a departure without raised candidates.
    boolean prepare(class_1409 navigation, class_243 intent, double height,
                    boolean allowContact) {
        return prepare(navigation, intent, height, allowContact, false);
    }

    /// Advances the departure search; returns true once the body is clear here.
    boolean prepare(class_1409 navigation, class_243 intent, double height,
                    boolean allowContact, boolean allowRaised) {
        // Steps are proposals for this call only, so stale ones from earlier calls are never
        // reapplied.
        contactStep = null;
        raisedStep = null;
        if (!allowContact)
            contactDestination = null;
        if (failed())
            return false;
        // A chosen raised departure is followed on its own path and skips the other searches.
        if (raisedExit != null) {
            if (mob.field_6012 - started >= 320) {
                reset();
                return false;
            }
            // A squared distance under 0.01 means within 0.1 of staging, so the exit becomes the
            // next target.
            if (mob.method_19538().method_1025(raisedStaging) < 0.01)
                raisedStaging = raisedExit;
            if (mob.method_19538().method_1025(raisedExit) < 0.04 && clearHere(height)) {
                reset();
                return true;
            }
            class_243 remaining = raisedStaging.method_1020(mob.method_19538());
            // Steps are capped at 0.24; for example, 1.0 remaining becomes a 0.24 step in the same
            // direction, while 0.1 remaining is used as it is.
            class_243 step = remaining.method_1033() <= 0.24 ? remaining
                    : remaining.method_1029().method_1021(0.24);
            if (sweepClear(mob.method_19538(), mob.method_19538().method_1019(step)))
                raisedStep = step;
            else if (!budgetDeferred())
                reset();
            return false;
        }
        // The search waits until the body is supported; while it waits, no time or candidates are
        // counted.
        if (!mob.method_24828() && !mob.field_36331)
            return false;
        if (clearHere(height)) {
            reset();
            return true;
        }
        // clearHere may have been skipped for lack of budget; returning early avoids starting or
        // advancing the search on a result that was never measured.
        if (budgetDeferred())
            return false;
        if (started == Integer.MIN_VALUE)
            started = mob.field_6012;
        // Giving up clears all progress and blocks new attempts for 100 ticks, during which
        // failed() is true.
        if (mob.field_6012 - started >= 320 || candidateIndex >= 64) {
            path = null;
            selected = null;
            contactDestination = null;
            contactCandidates = 0;
            raisedCandidates = 0;
            navigation.method_6340();
            failedUntil = mob.field_6012 + 100;
            started = Integer.MIN_VALUE;
            candidateIndex = 0;
            return false;
        }
        if (allowContact && contactDestination != null) {
            if (contactAt(contactDestination, height)) {
                contactStep = contactDestination.method_1020(mob.method_19538());
                // Nudges are capped at 0.12 per tick even though contact targets sit 0.24 away.
                if (contactStep.method_1033() > 0.12)
                    contactStep = contactStep.method_1029().method_1021(0.12);
                return false;
            }
            contactDestination = null;
            if (budgetDeferred())
                return false;
        }
        // Keeps following a path already accepted if its arrival point still clears, so a new
        // search only starts when that fails.
        if (selected != null && path != null && !path.method_46()) {
            if (clearAt(selected, height)) {
                navigation.method_6334(path, 0.9);
                return false;
            }
            if (budgetDeferred())
                return false;
        }
        path = null;
        selected = null;
        if (mob.field_6012 < nextSearch)
            return false;
        nextSearch = mob.field_6012 + 5;
        // Tries up to 4 of the 8 contact directions per batch and stops at the first that passes;
        // raised and ground searches wait until all 8 are used.
        if (allowContact && contactCandidates < 8) {
            for (int attempt = 0; attempt < 4 && contactCandidates < 8
                    && candidateIndex < 64; attempt++) {
                int index = contactCandidates++;
                candidateIndex++;
                // Index 0 gives offset (0, 0, -0.24), and index 2 gives an angle of pi/2 and
                // offset (0.24, 0, 0).
                double angle = index * Math.PI / 4.0;
                class_243 destination = mob.method_19538().method_1031(Math.sin(angle) * 0.24, 0.0,
                        -Math.cos(angle) * 0.24);
                if (contactAt(destination, height)) {
                    contactDestination = destination;
                    contactStep = destination.method_1020(mob.method_19538()).method_1029().method_1021(0.12);
                    return false;
                }
                if (budgetDeferred())
                    return false;
            }
            return false;
        }
        // Heading toward the intent point, built from its z and x offsets; the raised and ground
        // rings start from it, so the first candidates face the intent.
        double yaw = class_3532.method_15349(intent.field_1350 - mob.method_23321(),
                intent.field_1352 - mob.method_23317());
        if (allowRaised && raisedCandidates < 32) {
            for (int attempt = 0; attempt < 4 && raisedCandidates < 32
                    && candidateIndex < 64; attempt++) {
                int index = raisedCandidates++;
                candidateIndex++;
                // Even indices rise 0.35 and odd ones 1.60, and indices from 16 on run 10 instead
                // of 6. For example, index 5 rises 1.60, runs 6, and turns yaw plus pi/2, since
                // 5/2 is 2.
                double rise = index % 2 == 0 ? 0.35 : 1.60;
                double run = index >= 16 ? 10.0 : 6.0;
                double angle = yaw + index / 2 % 8 * Math.PI / 4.0;
                class_243 staging = mob.method_19538().method_1031(0.0, rise, 0.0);
                class_243 exit = staging.method_1031(Math.cos(angle) * run, 0.0, Math.sin(angle) * run);
                if (sweepClear(mob.method_19538(), staging)
                        && sweepClear(staging, exit) && clearAt(exit, height)) {
                    navigation.method_6340();
                    raisedStaging = staging;
                    raisedExit = exit;
                    // The first step is purely vertical, at most 0.24, because staging lies
                    // straight above.
                    raisedStep = new class_243(0.0, Math.min(0.24, rise), 0.0);
                    return false;
                }
                if (budgetDeferred()) {
                    // Un-counts the candidate so the same index is probed again when budget
                    // returns.
                    raisedCandidates--;
                    candidateIndex--;
                    return false;
                }
            }
            return false;
        }
        for (int attempt = 0; attempt < 4 && candidateIndex < 64; attempt++) {
            // Removes contact and raised attempts so ground indices start at 0. Index 9 gives
            // distance 4 + 1*2 = 6 at yaw plus pi/4.
            int index = candidateIndex - contactCandidates - raisedCandidates;
            double distance = 4.0 + index / 8 * 2.0;
            double angle = yaw + index % 8 * Math.PI / 4.0;
            int x = class_3532.method_15357(mob.method_23317() + Math.cos(angle) * distance);
            int z = class_3532.method_15357(mob.method_23321() + Math.sin(angle) * distance);
            boolean found = false;
            // Scans four levels from one above the body's block down to two below, stopping at the
            // first level that clears and has support.
            for (int y = mob.method_24515().method_10264() + 1;
                 y >= mob.method_24515().method_10264() - 2; y--) {
                class_243 feet = new class_243(x + 0.5, y, z + 0.5);
                if (!clearAt(feet, height) || !supportedAt(feet)) {
                    if (budgetDeferred())
                        return false;
                    continue;
                }
                class_11 candidate = navigation.method_6348(class_2338.method_49638(feet), 0);
                // A null path caused by the shared navigation budget returns without counting, so
                // the candidate is retried.
                if (candidate == null && mob instanceof DragonNavigationAccess access
                        && access.dragonNavigation().status()
                        == DragonNavigationSnapshot.Status.BUDGET_EXHAUSTED)
                    return false;
                candidateIndex++;
                // The candidate is counted before this check, so an unusable path still uses up
                // one of the 64.
                if (candidate == null || !candidate.method_21655() || candidate.method_38() == 0)
                    return false;
                // Tests where the path's last node actually places the body, which may differ from
                // the requested feet position.
                class_243 actualArrival = candidate.method_47(mob,
                        candidate.method_38() - 1);
                if (!clearAt(actualArrival, height)) {
                    if (budgetDeferred())
                        candidateIndex--;
                    return false;
                }
                path = candidate;
                selected = actualArrival;
                navigation.method_6334(candidate, 0.9);
                found = true;
                break;
            }
            if (found)
                return false;
            // A column with no usable level still counts as one candidate.
            candidateIndex++;
        }
        return false;
    }

    /**
     * Fails whenever no budget exists; after a clean sweep it also requires an empty collision
     * query over the body box stretched from start to end, reporting MOVING_BODY otherwise.
     */
    private boolean sweepClear(class_243 from, class_243 to) {
        DragonBodyPassage.ProbeBudget probes = budget();
        if (probes == null)
            return false;
        long before = probes.probes();
        long started = System.nanoTime();
        lastRejection = DragonBodyPassage.sweep(mob, DragonBodyPassage.localBody(mob), from, to, probes);
        recordCost(probes, before, started);
        if (lastRejection == null && !mob.method_37908().method_20743(mob,
                DragonBodyPassage.localBody(mob).method_997(from)
                        .method_18804(to.method_1020(from))).isEmpty())
            lastRejection = DragonNavigationSnapshot.Rejection.MOVING_BODY;
        return lastRejection == null;
    }

    /**
     * The contact rule is checked from the current position first, and the height clearance at the
     * target is checked only if it passes.
     */
    private boolean contactAt(class_243 feet, double height) {
        DragonBodyPassage.ProbeBudget probes = budget();
        if (probes == null) return false;
        long before = probes.probes();
        long started = System.nanoTime();
        lastRejection = DragonContactDeparture.check(
                mob, mob.method_19538(), feet, probes);
        recordCost(probes, before, started);
        return lastRejection == null && clearAt(feet, height);
    }

    /**
     * Sweeps the body straight up from the feet by the given height; a budget shortage counts as
     * not clear.
     */
    private boolean clearAt(class_243 feet, double height) {
        DragonBodyPassage.ProbeBudget probes = budget();
        if (probes == null)
            return false;
        long before = probes.probes();
        long started = System.nanoTime();
        lastRejection = DragonBodyPassage.sweep(mob, DragonBodyPassage.localBody(mob), feet,
                feet.method_1031(0.0, height, 0.0), probes);
        recordCost(probes, before, started);
        return lastRejection == null;
    }

    /**
     * Checks support under the body at these feet with a 0.1 tolerance; a budget shortage counts
     * as unsupported.
     */
    private boolean supportedAt(class_243 feet) {
        DragonBodyPassage.ProbeBudget probes = budget();
        if (probes == null)
            return false;
        long before = probes.probes();
        long started = System.nanoTime();
        lastRejection = DragonBodyPassage.support(mob, DragonBodyPassage.localBody(mob), feet, 0.1, probes);
        recordCost(probes, before, started);
        return lastRejection == null;
    }

    /**
     * The first call in a tick asks for the departure slot and receives 24576 probes if granted. A
     * denied tick is counted once in deferredTicks, and every later call that tick sees null.
     */
    private DragonBodyPassage.ProbeBudget budget() {
        if (budgetTick != mob.field_6012) {
            budgetTick = mob.field_6012;
            tickPlanningNanos = 0L;
            budget = mob.method_37908() instanceof class_3218 level
                    && DragonPlanningBudget.acquireDeparture(level, mob.method_5667())
                    ? new DragonBodyPassage.ProbeBudget(24576L) : null;
            if (budget == null)
                deferredTicks++;
        }
        if (budget == null)
            lastRejection = DragonNavigationSnapshot.Rejection.BUDGET_EXHAUSTED;
        return budget;
    }

    /**
     * Adds only the probes this check used and its elapsed time, updating the peak per-tick time.
     */
    private void recordCost(DragonBodyPassage.ProbeBudget budget, long before, long started) {
        probes += budget.probes() - before;
        long elapsed = System.nanoTime() - started;
        planningNanos += elapsed;
        tickPlanningNanos += elapsed;
        maximumPlanningNanos = Math.max(maximumPlanningNanos, tickPlanningNanos);
    }
}
