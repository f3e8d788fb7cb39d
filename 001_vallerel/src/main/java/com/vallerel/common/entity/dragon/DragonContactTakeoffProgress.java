package com.vallerel.common.entity.dragon;

/**
 * Tracks one contact-driven takeoff, its 320-tick limit and a 100-tick wait after it fails.
 */
public final class DragonContactTakeoffProgress {
    private final DragonNavigationProgress progress =
            new DragonNavigationProgress(100, 320);
    private boolean active;
    private int started;
    private int failedUntil;
    private double clearanceY = Double.NaN;

    /**
     * Returns true while a contact takeoff is in progress. A takeoff fails after 320 ticks or when it stops
     * making progress towards the captured clearance height.
     */
    public boolean advance(int tick, boolean eligible, boolean cornerContact, boolean onGround, double y,
            double tolerance) {
        // Bad input or an ineligible dragon clears all state, including the failure wait.
        if (!eligible || !Double.isFinite(y) || !Double.isFinite(tolerance) || tolerance < 0.0) {
            reset();
            return false;
        }
        if (!active) {
            // A takeoff starts only on corner contact and once the wait after the last failure has
            // passed.
            if (!cornerContact || tick < failedUntil) return false;
            active = true;
            started = tick;
            clearanceY = Double.NaN;
            progress.reset();
        }
        // Reaching the captured clearance height while airborne ends the takeoff.
        if (!onGround && Double.isFinite(clearanceY) && y >= clearanceY - tolerance) {
            reset();
            return false;
        }
        // Continue while under 320 ticks and either still grounded or still closing on the
        // clearance height; remaining height is floored at zero for the progress check.
        if (tick - started < 320
                && (onGround || Double.isFinite(clearanceY)
                && !progress.tick(Math.max(0.0, clearanceY - y)))) {
            return true;
        }
        // Timeout or stalled progress ends here; unlike reset, this keeps a wait before retrying.
        active = false;
        clearanceY = Double.NaN;
        // Wait before another contact takeoff may start.
        failedUntil = tick + 100;
        return false;
    }

    /** Records the first clearance height admitted for the active takeoff. */
    public void admittedClearance(double y) {
        // Only the first finite height counts; later calls cannot move the goal.
        if (active && !Double.isFinite(clearanceY) && Double.isFinite(y)) clearanceY = y;
    }

    public void reset() {
        active = false;
        started = 0;
        failedUntil = 0;
        clearanceY = Double.NaN;
        progress.reset();
    }
}
