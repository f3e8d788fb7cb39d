/*
 * Solves joint angles so that a caller-supplied forward function puts a limb's end point on a
 * target, using a damped least-squares Jacobian step that respects per-joint limits. The three
 * entry points differ only in how they seed and retry the shared core solver. solve starts from
 * the baseline. solveTerrain tries the previous pose, then a zero pose, then two mirrored seeds.
 * solveFood compares a warm start with a cold start. Every entry ends by calling the forward
 * function once more with the angles it returns, so that function's last call matches the result.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.FlightVector;

import java.util.function.Function;

public final class DragonLimbIk {
    /**
     * error is the final distance from the forward point to the target, and evaluations counts
     * every forward call made, including the closing one.
     */
    public record Result(double[] angles, double error, int evaluations) {
    }

    private DragonLimbIk() {
    }

    public static Result solve(double[] pBaseline, double[] pLimits, FlightVector pTarget,
            Function<double[], FlightVector> pForward, int pIterations) {
        return solveFrom(pBaseline, pLimits, pBaseline, pTarget, pForward, pIterations);
    }

    public static Result solveTerrain(double[] pLimits, double[] pPrevious, FlightVector pTarget,
            Function<double[], FlightVector> pForward, int pIterations) {
        // Limits come two per joint, so only six or eight entries are accepted; the seed indices
        // below rely on this layout.
        if (pLimits.length != 6 && pLimits.length != 8) {
            throw new IllegalArgumentException("Three or four X/Z joints required");
        }
        // The baseline is all zeros, so each joint is bounded to plus or minus its limit around
        // zero.
        double[] baseline = new double[pLimits.length];
        Result result = solveFrom(baseline, pLimits, pPrevious == null ? baseline : pPrevious, pTarget, pForward,
                pIterations);
        int total = result.evaluations;
        // If a warm start from the previous pose ends more than 0.045 from the target, the solve
        // is retried from zero and the closer result is kept.
        if (result.error > 0.045D && pPrevious != null) {
            Result neutral = solveFrom(baseline, pLimits, baseline, pTarget, pForward, pIterations);
            total += neutral.evaluations;
            if (neutral.error < result.error) {
                result = neutral;
            }
        }
        if (result.error > 0.045D) {
            // If the target is still missed, two mirrored seeds are tried. With side 1 and six
            // entries, indices 0, 2 and 4 start at -0.225, 0.45 and -0.225 before clamping to the
            // limits; side -1 flips the signs.
            for (int side : new int[]{1, -1}) {
                double[] initial = new double[pLimits.length];
                initial[0] = -0.225D * side;
                initial[2] = 0.45D * side;
                initial[initial.length - 2] = -0.225D * side;
                Result candidate = solveFrom(baseline, pLimits, initial, pTarget, pForward, pIterations);
                total += candidate.evaluations;
                if (candidate.error < result.error) {
                    result = candidate;
                }
            }
        }
        // The candidate solves leave the forward function last called with their own angles, so it
        // is re-run with the chosen ones; this is the extra +1 evaluation.
        pForward.apply(result.angles);
        return new Result(result.angles, result.error, total + 1);
    }

    static Result solveFood(double[] pPrevious, double[] pLimits, FlightVector pTarget,
            Function<double[], FlightVector> pForward) {
        if (pLimits.length != 4) {
            throw new IllegalArgumentException("Four food joints required");
        }
        double[] neutral = new double[4];
        // Food reach uses a fixed eight iterations and warm-starts from the previous pose when one
        // exists.
        Result seeded = solveFrom(neutral, pLimits, pPrevious == null ? neutral : pPrevious, pTarget, pForward, 8);
        int evaluations = seeded.evaluations();
        Result selected = seeded;
        // sqrt(1e-7), about 3.2e-4, matches the core solver's squared-distance tolerance, so only
        // a pose that did not converge triggers the cold retry.
        if (pPrevious != null && seeded.error() > Math.sqrt(1.0E-7D)) {
            Result cold = solveFrom(neutral, pLimits, neutral, pTarget, pForward, 8);
            evaluations += cold.evaluations();
            // The cold result must be better by more than 1e-4 to replace the warm one, which
            // keeps the limb on its previous solution when the two are nearly equal.
            if (cold.error() + 1.0E-4D < seeded.error()) {
                selected = cold;
            }
        }
        pForward.apply(selected.angles());
        return new Result(selected.angles(), selected.error(), evaluations + 1);
    }

    private static Result solveFrom(double[] pBaseline, double[] pLimits, double[] pInitial,
            FlightVector pTarget, Function<double[], FlightVector> pForward, int pIterations) {
        // Allows one to twelve joints and one to twelve iterations. Each limit must be finite and
        // within [0, π], and a zero limit locks that joint to its baseline.
        if (pBaseline.length == 0 || pBaseline.length != pLimits.length || pBaseline.length > 12
                || pInitial.length != pBaseline.length || pIterations < 1 || pIterations > 12) {
            throw new IllegalArgumentException("Bounded joint dimensions required");
        }
        double[] angles = pBaseline.clone();
        for (int i = 0; i < angles.length; i++) {
            if (!Double.isFinite(angles[i]) || !Double.isFinite(pInitial[i]) || !Double.isFinite(pLimits[i])
                    || pLimits[i] < 0.0D || pLimits[i] > Math.PI) {
                throw new IllegalArgumentException("Finite bounded joint limits required");
            }
            // Start angles are the seed clamped into baseline ± limit.
            angles[i] = Math.clamp(pInitial[i], pBaseline[i] - pLimits[i], pBaseline[i] + pLimits[i]);
        }
        FlightVector current = pForward.apply(angles);
        int evaluations = 1;
        for (int iteration = 0; iteration < pIterations; iteration++) {
            FlightVector delta = pTarget.subtract(current);
            // A squared error below 1e-7 (a distance of about 3.2e-4) counts as reached.
            if (delta.lengthSquared() < 1.0E-7D) {
                break;
            }
            // This is a forward-difference Jacobian. Each joint is nudged by 0.004 rad, the change
            // is multiplied by 250 (1/0.004), and the angle is restored before the next column.
            // Locked joints get a zero column so they never move.
            FlightVector[] jacobian = new FlightVector[angles.length];
            for (int i = 0; i < angles.length; i++) {
                double original = angles[i];
                angles[i] = original + 0.004D;
                FlightVector derivative = pForward.apply(angles).subtract(current).scale(250.0D);
                angles[i] = original;
                evaluations++;
                jacobian[i] = pLimits[i] == 0.0D ? FlightVector.ZERO : derivative;
            }
            double[] numerators = new double[angles.length];
            // Damped least-squares step; joints pushing past a limit are dropped and the step is solved again.
            for (int projection = 0; projection <= angles.length; projection++) {
                // This accumulates J·Jᵀ, a symmetric 3×3 matrix, with 0.001 added to each diagonal
                // term.
                double xx = 0.001D, yy = 0.001D, zz = 0.001D, xy = 0.0D, xz = 0.0D, yz = 0.0D;
                for (FlightVector column : jacobian) {
                    xx += column.x() * column.x();
                    yy += column.y() * column.y();
                    zz += column.z() * column.z();
                    xy += column.x() * column.y();
                    xz += column.x() * column.z();
                    yz += column.y() * column.z();
                }
                FlightVector cx = new FlightVector(xx, xy, xz);
                FlightVector cy = new FlightVector(xy, yy, yz);
                FlightVector cz = new FlightVector(xz, yz, zz);
                // The determinant is the triple product of the rows. The cross-product sum below
                // is the adjugate applied to delta, so dividing by the determinant gives (J·Jᵀ +
                // 0.001·I)⁻¹·delta.
                double determinant = cx.dot(cy.cross(cz));
                if (Math.abs(determinant) < 1.0E-15D) {
                    break;
                }
                FlightVector inverseDelta = cy.cross(cz).scale(delta.x())
                        .add(cz.cross(cx).scale(delta.y()))
                        .add(cx.cross(cy).scale(delta.z()))
                        .scale(1.0D / determinant);
                // Each pass that changes something zeroes at least one nonzero column, since a
                // zero column yields a zero step. The number of joints plus one passes is
                // therefore enough.
                boolean changed = false;
                for (int i = 0; i < angles.length; i++) {
                    numerators[i] = jacobian[i].dot(inverseDelta);
                    boolean limited = angles[i] >= pBaseline[i] + pLimits[i] - 1.0E-7D && numerators[i] > 0.0D
                            || angles[i] <= pBaseline[i] - pLimits[i] + 1.0E-7D && numerators[i] < 0.0D;
                    if (limited) {
                        jacobian[i] = FlightVector.ZERO;
                        changed = true;
                    }
                }
                if (!changed) {
                    break;
                }
            }
            // If the largest joint change is below 1e-9, nothing can move, so iteration stops.
            double largest = 0.0D;
            for (int i = 0; i < angles.length; i++) {
                largest = Math.max(largest, Math.abs(numerators[i]));
            }
            if (largest < 1.0E-9D) {
                break;
            }
            double[] previous = angles.clone();
            // The step is scaled so no joint moves more than 0.3 rad on the first trial; a largest
            // change of 1.2 gives a step of 0.25.
            double step = Math.min(1.0D, 0.3D / largest);
            boolean solved = false;
            // Up to four trials halve the step each time, for example 0.25, 0.125, 0.0625 and
            // 0.03125. A trial is accepted when it is no farther from the target than the current
            // point.
            for (int retry = 0; retry < 4; retry++) {
                for (int i = 0; i < angles.length; i++) {
                    angles[i] = Math.clamp(previous[i] + numerators[i] * step, pBaseline[i] - pLimits[i],
                            pBaseline[i] + pLimits[i]);
                }
                FlightVector trial = pForward.apply(angles);
                evaluations++;
                if (trial.subtract(pTarget).lengthSquared() <= delta.lengthSquared()) {
                    current = trial;
                    solved = true;
                    break;
                }
                step *= 0.5D;
            }
            // If no trial helped, the angles from before the step are restored and the solver
            // stops instead of keeping a worse pose.
            if (!solved) {
                angles = previous;
                break;
            }
        }
        // The forward function is re-evaluated so that its last call and the returned error both
        // correspond to the returned angles.
        current = pForward.apply(angles);
        return new Result(angles, current.subtract(pTarget).length(), evaluations + 1);
    }
}
