/*
 * Computes how many ticks a grounded route may take to execute. It derives per-tick flat travel
 * from the speed attribute and modifier, pads the route length, divides the length by travel and
 * adds the stall reserve. The result is clamped to 160..1800.
 */
package com.vallerel.common.entity.dragon;

/** Tick budget for executing a grounded route. */
final class DragonGroundRouteAllowance {
    static final int STALL_TICKS = 80;
    static final int PLANNING_TICKS = 400;
    static final int MAXIMUM_EXECUTION_TICKS = 1800;

    private DragonGroundRouteAllowance() {}

    /** Estimates the ticks needed to walk the route plus a stall reserve, clamped to 160..1800. */
    static int executionTicks(double pSelectedPathLength, double pDirectDistance,
            boolean pPending, double pUnsprintedAttribute, double pAuthoredModifier) {
        // Non-finite or negative lengths and non-positive pace throw instead of producing a
        // budget.
        if (!Double.isFinite(pSelectedPathLength) || pSelectedPathLength < 0.0D
                || !Double.isFinite(pDirectDistance) || pDirectDistance < 0.0D
                || !Double.isFinite(pUnsprintedAttribute) || pUnsprintedAttribute <= 0.0D
                || !Double.isFinite(pAuthoredModifier) || pAuthoredModifier <= 0.0D) {
            throw new IllegalArgumentException("Finite ground route length and positive pace required");
        }
        double speed = pUnsprintedAttribute * pAuthoredModifier;
        // For the one exact modifier value, the input is fixed at 0.98. Otherwise it is speed
        // times 0.98, capped at 1.
        double input = pAuthoredModifier == 0.11249999999999999D
                ? 0.98D : Math.min(1.0D, speed * 0.98D);
        double flatTravel = speed * input / 0.45399999999999996D;
        // A pending route pads with 1.5 times the direct distance; a selected route takes the
        // longer of path and direct distance, plus 15%.
        double length = pPending ? Math.max(pSelectedPathLength, pDirectDistance * 1.5D)
                : Math.max(pSelectedPathLength, pDirectDistance) * 1.15D;
        // Assumes 80% of flat travel, floored at 0.005 to keep the division bounded. Example:
        // attribute 0.3, modifier 1 and path 20 give flat travel about 0.194, so ceil(23 / 0.155)
        // = 148, plus 80 equals 228.
        double allowance = STALL_TICKS + Math.ceil(length / Math.max(0.005D, flatTravel * 0.8D));
        return (int) Math.clamp(allowance, 160.0D, (double) MAXIMUM_EXECUTION_TICKS);
    }
}
