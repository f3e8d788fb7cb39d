/*
 * Keeps a bounded diagnostic record of a dragon's latest steering command, its chosen landing
 * point, recent landing checks, departure state and recent ownership decisions, and hands it out
 * as an immutable Snapshot. Each record method validates its input and throws
 * IllegalArgumentException rather than storing bad values. Steering, landing selection and
 * departure keep only their latest values, with null points and -1 ticks meaning "none". Landing
 * checks and ownership receipts live in deques trimmed to eight entries each. The clear methods
 * reset one part, and reset clears everything.
 */
package com.vallerel.common.diagnostics;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_243;

public final class DragonExecutionTrace {
    /**
     * Once either deque exceeds its limit, the oldest entries are dropped first.
     */
    public static final int MAX_LANDING_CHECKS = 8;
    public static final int MAX_OWNERSHIP_CHANGES = 8;

    public record Limits(double maxSpeed, double maxAcceleration, double maxTurnDegrees, double maxClimbSpeed,
                         double maxDescentSpeed) {
        /**
         * All-zero limits mark that no steering is recorded; clearSteering restores this value.
         */
        public static final Limits UNAVAILABLE = new Limits(0, 0, 0, 0, 0);

        /**
         * Rejects NaN, infinities and negatives in any of the five limits, so every Limits
         * instance holds finite non-negative values.
         */
        public Limits {
            for (double value : new double[] {maxSpeed, maxAcceleration, maxTurnDegrees, maxClimbSpeed, maxDescentSpeed})
                if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Invalid steering limit");
        }
    }

    public record LandingCheck(class_243 position, boolean accepted, String reason, long tick) {}
    public record Ownership(String requestedOwner, String currentOwner, int requestedPriority, int currentPriority,
                            boolean granted, String reason, long tick) {}
    /**
     * Tick fields are -1 when that part was never recorded or has been cleared; the two lists are
     * immutable and ordered oldest first.
     */
    public record Snapshot(class_243 steeringTarget, double speedScale, boolean terminal, Limits limits, long steeringTick,
                           class_243 selectedLanding, long landingSelectionTick, List<LandingCheck> landingChecks,
                           boolean departureActive, boolean departureFailed, long departureTick,
                           List<Ownership> ownership) {}

    private class_243 steeringTarget;
    private double speedScale;
    private boolean terminal;
    /**
     * Starts as UNAVAILABLE rather than null, and recordSteering rejects null, so snapshots never
     * carry a null Limits.
     */
    private Limits limits = Limits.UNAVAILABLE;
    /**
     * -1 means no steering is recorded; recordSteering rejects negative ticks, so -1 never
     * collides with a real tick.
     */
    private long steeringTick = -1L;
    private class_243 selectedLanding;
    private long landingSelectionTick = -1L;
    private final ArrayDeque<LandingCheck> landingChecks = new ArrayDeque<>();
    private final ArrayDeque<Ownership> ownership = new ArrayDeque<>();
    private boolean departureActive;
    private boolean departureFailed;
    private long departureTick = -1L;

    /**
     * Owner names must be 1 to 32 non-blank characters, priorities must be 0 to 1000, the reason
     * must be 1 to 96 non-blank characters, and the tick must be non-negative.
     */
    public void recordOwnership(String requestedOwner, String currentOwner, int requestedPriority, int currentPriority,
                                boolean granted, String reason, long tick) {
        if (requestedOwner == null || requestedOwner.isBlank() || requestedOwner.length() > 32
                || currentOwner == null || currentOwner.isBlank() || currentOwner.length() > 32
                || requestedPriority < 0 || requestedPriority > 1000 || currentPriority < 0 || currentPriority > 1000
                || reason == null || reason.isBlank() || reason.length() > 96 || tick < 0) {
            throw new IllegalArgumentException("Invalid ownership receipt");
        }
        // Skip the entry if it repeats the latest receipt for the same requester
        Iterator<Ownership> iterator = ownership.descendingIterator();
        // Only the newest receipt from the same requester is compared, and ticks are ignored, so a
        // repeated identical decision keeps its first tick. A changed outcome is stored even if an
        // older receipt from that requester matched it.
        while (iterator.hasNext()) {
            Ownership previous = iterator.next();
            if (!previous.requestedOwner().equals(requestedOwner)) continue;
            if (previous.currentOwner().equals(currentOwner)
                    && previous.requestedPriority() == requestedPriority
                    && previous.currentPriority() == currentPriority
                    && previous.granted() == granted
                    && previous.reason().equals(reason)) return;
            break;
        }
        ownership.addLast(new Ownership(requestedOwner, currentOwner, requestedPriority, currentPriority, granted,
                reason, tick));
        while (ownership.size() > MAX_OWNERSHIP_CHANGES) ownership.removeFirst();
    }

    /**
     * Replaces all steering fields together, keeping only the latest command; a scale of zero is
     * allowed.
     */
    public void recordSteering(class_243 target, double scale, boolean terminal, Limits limits, long tick) {
        requirePoint(target);
        if (!Double.isFinite(scale) || scale < 0 || tick < 0 || limits == null) {
            throw new IllegalArgumentException("Invalid steering receipt");
        }
        this.steeringTarget = target;
        this.speedScale = scale;
        this.terminal = terminal;
        this.limits = limits;
        this.steeringTick = tick;
    }

    public void recordLanding(class_243 candidate, boolean accepted, String reason, long tick) {
        requirePoint(candidate);
        if (reason == null || reason.isBlank() || reason.length() > 96 || tick < 0) {
            throw new IllegalArgumentException("Invalid landing receipt");
        }
        // An identical consecutive check (same position, verdict and reason) is removed and
        // re-added, so it uses one slot but carries the newest tick. E.g. checking one point at
        // ticks 10 and 12 leaves a single entry at tick 12.
        LandingCheck previous = landingChecks.peekLast();
        if (previous != null && previous.position().equals(candidate)
                && previous.accepted() == accepted
                && previous.reason().equals(reason)) {
            landingChecks.removeLast();
        }
        landingChecks.addLast(new LandingCheck(candidate, accepted, reason, tick));
        while (landingChecks.size() > MAX_LANDING_CHECKS) landingChecks.removeFirst();
    }

    /**
     * Independent of the check list, so the point does not need to have been recorded by
     * recordLanding first.
     */
    public void selectLanding(class_243 point, long tick) {
        requirePoint(point);
        if (tick < 0) throw new IllegalArgumentException("Invalid selection tick");
        selectedLanding = point;
        landingSelectionTick = tick;
    }

    public void clearLanding() {
        selectedLanding = null;
        landingSelectionTick = -1L;
    }

    /**
     * Both flags are stored exactly as given, so active and failed may both be true.
     */
    public void recordDeparture(boolean active, boolean failed, long tick) {
        if (tick < 0) throw new IllegalArgumentException("Invalid departure tick");
        departureActive = active;
        departureFailed = failed;
        departureTick = tick;
    }

    public void clearSteering() {
        steeringTarget = null;
        speedScale = 0;
        terminal = false;
        limits = Limits.UNAVAILABLE;
        steeringTick = -1L;
    }

    public void clearDeparture() {
        departureActive = false;
        departureFailed = false;
        departureTick = -1L;
    }

    public void reset() {
        clearSteering();
        clearLanding();
        landingChecks.clear();
        ownership.clear();
        clearDeparture();
    }

    /**
     * Copies both deques into immutable lists, so later recording does not change the lists of a
     * snapshot already taken.
     */
    public Snapshot snapshot() {
        return new Snapshot(steeringTarget, speedScale, terminal, limits, steeringTick, selectedLanding,
                landingSelectionTick, List.copyOf(landingChecks), departureActive, departureFailed, departureTick,
                List.copyOf(ownership));
    }

    /**
     * Checks only for null and for non-finite field_1352, field_1351 and field_1350; unlike the
     * frame check, it applies no range bound.
     */
    private static void requirePoint(class_243 point) {
        if (point == null || !Double.isFinite(point.field_1352) || !Double.isFinite(point.field_1351) || !Double.isFinite(point.field_1350)) {
            throw new IllegalArgumentException("Invalid receipt position");
        }
    }
}
