package com.vallerel.common.entity.dragon;

import java.util.UUID;

/**
 * Tracks one fire hold, either mounted by a rider or autonomous, with a per-burn cap and a
 * recovery pause that only mounted holds incur.
 */
public final class DeadlyNadderFireHold {
    /** Mount-input lease; the hold releases when input stops refreshing it. */
    public static final int INPUT_LEASE_TICKS = 16;
    /** Length of an autonomous fire burst. */
    public static final int AI_BURST_TICKS = 24;
    /** Shorter burst used to hold off a crowd. */
    public static final int CROWD_BURST_TICKS = 12;
    /** Hard cap on mounted burning, enforced even while the input lease stays alive. */
    public static final int MAX_MOUNTED_FIRE_TICKS = 100;
    /** Pause after the mounted cap before fire can be held again. */
    public static final int RECOVERY_TICKS = 30;
    public static final double RANGE_MULTIPLIER = 4.0;
    /**
     * Equals 8.954 times RANGE_MULTIPLIER; reach stops growing here after about nine ticks at
     * SPEED_PER_TICK.
     */
    public static final double RANGE = 35.815999999999995;
    public static final double SPEED_PER_TICK = 4.4;
    /** Ticks between damage hits of the continuous fire ray. */
    public static final int DAMAGE_INTERVAL_TICKS = 10;
    public static final float DAMAGE = 4.0F;

    private UUID rider;
    private long expiresAt;
    private long startedAt;
    private long emissionStartedAt = Long.MIN_VALUE;
    private long burnStartedAt = Long.MIN_VALUE;
    private long readyAt;
    private boolean active;

    /**
     * Renews the input lease; a different rider cannot take over a live hold, and a null rider is
     * always refused.
     */
    public boolean refreshMounted(final UUID candidate, final long currentTick) {
        // Runs the mounted cap check first so an overrun hold stops and sets readyAt before the
        // recovery gate below.
        final boolean live = active(currentTick);
        if (currentTick < readyAt) {
            return false;
        }
        if (candidate == null || live && !candidate.equals(rider)) {
            return false;
        }
        // A fresh hold restarts reach growth and the burn clock; a renewal keeps both so the cap
        // counts from first emission.
        if (!live) {
            startedAt = currentTick;
            emissionStartedAt = Long.MIN_VALUE;
            burnStartedAt = Long.MIN_VALUE;
        }
        active = true;
        rider = candidate;
        expiresAt = currentTick + INPUT_LEASE_TICKS;
        return true;
    }

    public void beginAutonomous(final long currentTick) {
        beginAutonomous(currentTick, AI_BURST_TICKS);
    }

    /** Starts a short autonomous burst for crowd defense. */
    public void beginCrowdBurst(final long currentTick) {
        beginAutonomous(currentTick, CROWD_BURST_TICKS);
    }

    /**
     * Clearing the rider exempts autonomous bursts from the mounted cap, and burnStartedAt is left
     * as it was.
     */
    private void beginAutonomous(final long currentTick, final int emissionTicks) {
        rider = null;
        active = true;
        startedAt = currentTick;
        emissionStartedAt = Long.MIN_VALUE;
        expiresAt = currentTick + emissionTicks;
    }

    /**
     * Has a side effect: a mounted hold that burned MAX_MOUNTED_FIRE_TICKS is stopped here, with
     * readyAt 30 ticks after the cap.
     */
    public boolean active(final long currentTick) {
        if (active && rider != null && burnStartedAt != Long.MIN_VALUE
                && currentTick >= burnStartedAt + MAX_MOUNTED_FIRE_TICKS) {
            readyAt = burnStartedAt + MAX_MOUNTED_FIRE_TICKS + RECOVERY_TICKS;
            stop();
        }
        return active && currentTick >= startedAt && currentTick < expiresAt;
    }

    public boolean mounted() {
        return active && rider != null;
    }

    public boolean ownedBy(final UUID candidate) {
        return active && candidate != null && candidate.equals(rider);
    }

    public UUID rider() {
        return rider;
    }

    public double reach(final long currentTick) {
        if (!active(currentTick) || emissionStartedAt == Long.MIN_VALUE) {
            return 0.0;
        }
        // Return the already-launched reach, never the length of the lease that may start next tick.
        return Math.min(RANGE, (currentTick - emissionStartedAt + 1L) * SPEED_PER_TICK);
    }

    /**
     * Only the first emission of a hold sets the burn clock; later emissions after a pause restart
     * reach growth only.
     */
    public void emit(final long currentTick) {
        if (!active(currentTick)) {
            return;
        }
        if (emissionStartedAt == Long.MIN_VALUE) {
            emissionStartedAt = currentTick;
        }
        if (burnStartedAt == Long.MIN_VALUE) {
            burnStartedAt = currentTick;
        }
    }

    /** Resets propagation so the next emission grows its reach from the mouth again. */
    public void pauseEmission() {
        emissionStartedAt = Long.MIN_VALUE;
    }

    /**
     * Leaves readyAt untouched so a cap-triggered recovery survives the stop.
     */
    public void stop() {
        active = false;
        rider = null;
        expiresAt = 0L;
        burnStartedAt = Long.MIN_VALUE;
        pauseEmission();
    }
}
