/*
 * Keeps patience counters for one encounter, keyed by target UUID and command: calls without a
 * released shot and failed flight legs, both saturating at their limits. begin activates the
 * encounter, tick and recordFailedFlightLeg report when a limit is reached, and recordSafeShot
 * resets both. pause marks it inactive with an expiry game time, and a matching begin before
 * expiry resumes the counters.
 */
package com.vallerel.common.entity.dragon;

import java.util.Objects;
import java.util.UUID;

/**
 * Tracks shot and flight-leg patience for one Nadder encounter and keeps it for a limited time
 * across goal stops.
 */
final class DeadlyNadderEncounterProgress {
    private final int maximumTicksWithoutShot;
    private final int maximumFailedFlightLegs;
    private final int retentionTicks;

    private UUID targetId;
    private DragonCommand command;
    private boolean active;
    private long expiresAt;
    private int ticksWithoutShot;
    private int failedFlightLegs;

    /**
     * A zero no-shot limit would make tick return true on its first call.
     */
    DeadlyNadderEncounterProgress(int maximumTicksWithoutShot, int maximumFailedFlightLegs,
            int retentionTicks) {
        if (maximumTicksWithoutShot <= 0 || maximumFailedFlightLegs <= 0 || retentionTicks <= 0) {
            throw new IllegalArgumentException("Encounter limits must be positive");
        }
        this.maximumTicksWithoutShot = maximumTicksWithoutShot;
        this.maximumFailedFlightLegs = maximumFailedFlightLegs;
        this.retentionTicks = retentionTicks;
    }

    /**
     * Null arguments throw. Context is checked first, so an expired pause or changed command
     * clears before the target test; a matching target then resumes, for example at 40 calls
     * without a shot.
     */
    void begin(UUID targetId, DragonCommand command, long gameTime) {
        final UUID activeTarget = Objects.requireNonNull(targetId);
        final DragonCommand activeCommand = Objects.requireNonNull(command);
        this.observeContext(activeCommand, false, gameTime);
        if (!activeTarget.equals(this.targetId)) {
            this.clear();
            this.targetId = activeTarget;
            this.command = activeCommand;
        }
        this.active = true;
    }

    /** Returns {@code true} once the encounter has gone the maximum number of ticks without a shot. */
    boolean tick() {
        if (!this.active) {
            throw new IllegalStateException("An encounter must begin before advancing");
        }
        // Saturates at the limit, so later calls keep returning true without overflow.
        if (this.ticksWithoutShot < this.maximumTicksWithoutShot) {
            this.ticksWithoutShot++;
        }
        return this.ticksWithoutShot >= this.maximumTicksWithoutShot;
    }

    /**
     * Unlike tick, this works while the encounter is inactive.
     */
    boolean recordFailedFlightLeg() {
        if (this.failedFlightLegs < this.maximumFailedFlightLegs) {
            this.failedFlightLegs++;
        }
        return this.failedFlightLegs >= this.maximumFailedFlightLegs;
    }

    void recordSafeShot() {
        this.ticksWithoutShot = 0;
        this.failedFlightLegs = 0;
    }

    void pauseAfterGoalStop(DragonCommand command, UUID selectedTarget, boolean encounterTargetAlive,
            boolean encounterSuperseded, long gameTime) {
        // A null selected target counts as the same encounter.
        final boolean sameEncounter = encounterTargetAlive
                && !encounterSuperseded
                && (selectedTarget == null || selectedTarget.equals(this.targetId));
        this.pause(command, sameEncounter, gameTime);
    }

    void pause(DragonCommand command, boolean sameEncounter, long gameTime) {
        this.observeContext(command, !sameEncounter, gameTime);
        // An inactive or empty encounter keeps its existing expiry.
        if (this.targetId == null || !this.active) {
            return;
        }
        this.active = false;
        this.expiresAt = gameTime + this.retentionTicks;
    }

    /** Clears the encounter when it is superseded, the command changed, or a pause has expired. */
    void observeContext(DragonCommand command, boolean superseded, long gameTime) {
        // The test uses >=: paused at 1000 with retention 200, a begin at 1199 resumes and one at
        // 1200 starts over.
        if (this.targetId != null && (superseded || command != this.command
                || !this.active && gameTime >= this.expiresAt)) {
            this.clear();
        }
    }

    void clear() {
        this.targetId = null;
        this.command = null;
        this.active = false;
        this.expiresAt = 0L;
        this.ticksWithoutShot = 0;
        this.failedFlightLegs = 0;
    }

    UUID targetId() { return this.targetId; }
    int ticksWithoutShot() { return this.ticksWithoutShot; }
    int failedFlightLegs() { return this.failedFlightLegs; }
}
