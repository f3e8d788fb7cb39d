/*
 * Solves for four bounded joint angles with a damped Gauss-Newton search over a caller-supplied
 * forward function that maps angles to a posed point and outward normal. solveFrom builds a
 * finite-difference Jacobian of a six-part residual (position error, then weighted orientation
 * error). It solves the damped normal equations with eliminate, freezes joints pushed past their
 * limits, and backtracks until the cost falls. solve runs this from three starting poses and picks
 * one through feasible, violation and cost. solveOffering aims for a point held 0.281 away rather
 * than on the target. Each public entry point makes its last forward call with the returned
 * angles.
 */
package com.vallerel.common.entity.dragon;

import java.util.function.Function;

/**
 * Solves four bounded joint angles so that the posed point reaches a target
 * while its outward normal faces a desired direction.
 */
public final class NaturalTamingContactPose {
    /**
     * Per-joint bounds in radians, symmetric about zero; every solver step clamps to them, and
     * solveContinuous discards previous angles that lie outside them.
     */
    private static final double[] LIMITS = {
        Math.toRadians(55D), Math.toRadians(38D), Math.toRadians(40D), Math.toRadians(45D)
    };
    /** Minimum alignment between the posed and the desired outward normal. */
    public static final double MINIMUM_OUTWARD_DOT = 0.55D;
    /** Largest distance from the target still counted as reachable. */
    public static final double MAXIMUM_POSITION_ERROR = 0.20D;

    /** Posed point and its outward normal. */
    public record Frame(FlightVector point, FlightVector outward) {
    }

    /**
     * error is the unshrunk distance from the point to the target, and outwardDot is the cosine
     * between the normalized normals. This holds for offering solves too, whose feasibility is
     * judged separately.
     */
    public record Result(double[] angles, double error, double outwardDot) {
        public boolean reachable() {
            return error <= MAXIMUM_POSITION_ERROR && outwardDot >= MINIMUM_OUTWARD_DOT;
        }
    }

    private NaturalTamingContactPose() {
    }

    public static Result solve(FlightVector target, FlightVector desiredOutward, Function<double[], Frame> forward) {
        return solve(target, desiredOutward, forward, 0D);
    }

    /**
     * Continues from the previous angles when they are valid and still reach
     * the target, so the pose does not jump between solution branches;
     * otherwise solves afresh.
     */
    public static Result solveContinuous(FlightVector target, FlightVector desiredOutward,
                                         Function<double[], Frame> forward, double[] previousAngles) {
        // Previous angles are reused only when there are exactly four, all finite and inside the
        // limits. They are cloned because solveFrom writes into the array it is given.
        if (previousAngles != null && previousAngles.length == 4) {
            boolean finite = true;
            for (int index = 0; index < 4; index++) {
                finite &= Double.isFinite(previousAngles[index]) && Math.abs(previousAngles[index]) <= LIMITS[index];
            }
            if (finite) {
                Result continuous = solveFrom(target, desiredOutward, forward,
                    previousAngles.clone(), 0D);
                if (continuous.reachable()) {
                    // Reapplying leaves forward last evaluated at the returned angles, matching
                    // what solve does.
                    forward.apply(continuous.angles());
                    return continuous;
                }
            }
        }
        return solve(target, desiredOutward, forward);
    }

    /**
     * Solves for a pose whose point rests a fixed distance from the target
     * instead of on it.
     */
    public static Result solveOffering(FlightVector target, FlightVector desiredOutward,
                                       Function<double[], Frame> forward) {
        return solve(target, desiredOutward, forward, 0.281D);
    }

    private static Result solve(FlightVector target, FlightVector desiredOutward,
                                Function<double[], Frame> forward, double glancingDepth) {
        // Also try two oppositely bent starting poses and keep the better result.
        Result best = solveFrom(target, desiredOutward, forward, new double[4], glancingDepth);
        // These starts bend the second and fourth joints by 0.45 radians in opposite directions,
        // which stays within their 38 and 45 degree limits.
        for (double alternate : new double[]{0.45D, -0.45D}) {
            Result candidate = solveFrom(target, desiredOutward, forward,
                new double[]{0D, alternate, 0D, -alternate}, glancingDepth);
            if (better(candidate, best, target, desiredOutward, forward, glancingDepth)) {
                best = candidate;
            }
        }
        // better() evaluates forward at other angles, so the winning angles are applied again
        // last.
        forward.apply(best.angles);
        return best;
    }

    private static boolean better(Result candidate, Result best, FlightVector target, FlightVector desiredOutward,
                                  Function<double[], Frame> forward, double glancingDepth) {
        // A feasible result beats an infeasible one. Between two infeasible results, the smaller
        // violation wins unless the two differ by 1.0E-9 or less; otherwise the lower cost wins.
        if (feasible(candidate, glancingDepth) != feasible(best, glancingDepth)) {
            return feasible(candidate, glancingDepth);
        }
        if (!feasible(candidate, glancingDepth)) {
            double candidateViolation = violation(candidate, glancingDepth);
            double bestViolation = violation(best, glancingDepth);
            if (Math.abs(candidateViolation - bestViolation) > 1.0E-9D) {
                return candidateViolation < bestViolation;
            }
        }
        return cost(residual(forward.apply(candidate.angles), target, desiredOutward, glancingDepth), candidate.angles)
            < cost(residual(forward.apply(best.angles), target, desiredOutward, glancingDepth), best.angles);
    }

    private static boolean feasible(Result result, double glancingDepth) {
        // For offering solves, feasible means ending 0.28 to 0.34 from the target rather than
        // within MAXIMUM_POSITION_ERROR.
        return glancingDepth == 0D ? result.reachable()
            : result.error >= 0.28D
                && result.error <= 0.34D
                && result.outwardDot >= MINIMUM_OUTWARD_DOT;
    }

    private static double violation(Result result, double glancingDepth) {
        if (glancingDepth == 0D) {
            // Relative overshoot plus dot shortfall: error 0.3 and dot 0.5 give 0.5 + 0.05 = 0.55.
            return Math.max(0D, result.error / MAXIMUM_POSITION_ERROR - 1D)
                + Math.max(0D, MINIMUM_OUTWARD_DOT - result.outwardDot);
        }
        return Math.max(0D, 0.28D - result.error) + Math.max(0D, result.error - 0.28D - 0.06D)
            + Math.max(0D, MINIMUM_OUTWARD_DOT - result.outwardDot);
    }

    private static Result solveFrom(FlightVector target, FlightVector desiredOutward,
                                    Function<double[], Frame> forward, double[] angles, double glancingDepth) {
        Frame frame = forward.apply(angles);
        double[] residual = residual(frame, target, desiredOutward, glancingDepth);
        // At most 36 iterations run. The loop stops earlier on a tiny or non-finite step, or when
        // no backtracked step lowers the cost.
        for (int iteration = 0; iteration < 36; iteration++) {
            double[][] jacobian = new double[6][4];
            for (int column = 0; column < 4; column++) {
                // Central differences with a 0.003 radian step. Each angle is restored before the
                // next column, so the array is unchanged after the Jacobian is built.
                double original = angles[column];
                angles[column] = original + 0.003D;
                double[] plus = residual(forward.apply(angles), target, desiredOutward, glancingDepth);
                angles[column] = original - 0.003D;
                double[] minus = residual(forward.apply(angles), target, desiredOutward, glancingDepth);
                angles[column] = original;
                for (int row = 0; row < 6; row++) {
                    jacobian[row][column] = (plus[row] - minus[row]) / 0.006D;
                }
            }
            // The augmented 4x5 system holds J^T J with 0.002 added to the diagonal for damping.
            // Its right-hand side is -J^T r minus a small pull of each angle toward zero.
            double[][] normal = new double[4][5];
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++) {
                    for (int k = 0; k < 6; k++) {
                        normal[row][column] += jacobian[k][row] * jacobian[k][column];
                    }
                }
                normal[row][row] += 0.002D;
                for (int k = 0; k < 6; k++) {
                    normal[row][4] -= jacobian[k][row] * residual[k];
                }
                normal[row][4] -= angles[row] * 0.00002D;
            }
            double[] step = eliminate(copy(normal));
            boolean[] saturated = new boolean[4];
            // A joint at its limit whose step points outward is frozen: its row and column become
            // identity with a zero right-hand side, forcing its step to 0, and the system is
            // solved again. There are at most four rounds, since each joint freezes once.
            for (int settle = 0; settle < 4; settle++) {
                boolean changed = false;
                for (int column = 0; column < 4; column++) {
                    if (!saturated[column] && (angles[column] >= LIMITS[column] - 1.0E-7D && step[column] > 0D
                        || angles[column] <= -LIMITS[column] + 1.0E-7D && step[column] < 0D)) {
                        saturated[column] = true;
                        changed = true;
                        for (int k = 0; k < 4; k++) {
                            normal[column][k] = 0D;
                            normal[k][column] = 0D;
                        }
                        normal[column][column] = 1D;
                        normal[column][4] = 0D;
                    }
                }
                if (!changed) {
                    break;
                }
                step = eliminate(copy(normal));
            }
            double largestStep = 0D;
            for (double value : step) {
                largestStep = Math.max(largestStep, Math.abs(value));
            }
            if (!Double.isFinite(largestStep) || largestStep < 1.0E-7D) {
                break;
            }
            // The step is capped so no joint moves more than 0.25 radians; a largest component of
            // 1.0 is scaled to 0.25.
            double scale = Math.min(1D, 0.25D / largestStep);
            boolean accepted = false;
            // Tries the scaled step, then halves it up to four times, accepting the first clamped
            // candidate whose cost is strictly lower. If none is lower, the search ends.
            for (int backtrack = 0; backtrack < 5; backtrack++) {
                double[] candidate = angles.clone();
                for (int index = 0; index < 4; index++) {
                    candidate[index] = Math.clamp(
                        angles[index] + step[index] * scale, -LIMITS[index], LIMITS[index]);
                }
                Frame candidateFrame = forward.apply(candidate);
                double[] candidateResidual = residual(candidateFrame, target, desiredOutward, glancingDepth);
                if (cost(candidateResidual, candidate) < cost(residual, angles)) {
                    angles = candidate;
                    frame = candidateFrame;
                    residual = candidateResidual;
                    accepted = true;
                    break;
                }
                scale *= 0.5D;
            }
            if (!accepted) {
                break;
            }
        }
        frame = forward.apply(angles);
        // Error is measured to the target itself, not to the glancing offset, so offering solves
        // report about 0.281.
        return new Result(angles, frame.point.subtract(target).length(),
            frame.outward.normalizedOrZero().dot(desiredOutward.normalizedOrZero()));
    }

    private static double[] residual(Frame frame, FlightVector target, FlightVector desiredOutward,
                                     double glancingDepth) {
        FlightVector position = frame.point.subtract(target);
        // Shrinks the offset by glancingDepth so the residual vanishes when the point is
        // glancingDepth away; a length of 0.5 becomes 0.219. The 1.0E-9 floor avoids division by
        // zero at the target.
        if (glancingDepth != 0D) {
            position = position.scale(1D - glancingDepth
                / Math.max(1.0E-9D, position.length()));
        }
        FlightVector outward = frame.outward.normalizedOrZero();
        FlightVector wanted = desiredOutward.normalizedOrZero();
        double dot = outward.dot(wanted);
        // Orientation contributes only while the dot is below 0.72: a dot of 0.5 gives weight
        // 0.121, and from 0.72 up the orientation residual is zero.
        double orientationWeight = Math.max(0D, 0.72D - dot) * 0.55D;
        FlightVector wristError = outward.subtract(wanted).scale(orientationWeight);
        return new double[]{
            position.x(), position.y(), position.z(), wristError.x(), wristError.y(), wristError.z()
        };
    }

    /**
     * Sum of squared residuals plus 2.0E-5 times the squared angles, a mild preference for poses
     * near zero. It is used both by the line search and to rank results.
     */
    private static double cost(double[] residual, double[] angles) {
        double result = 0D;
        for (double value : residual) {
            result += value * value;
        }
        for (double value : angles) {
            result += value * value * 0.00002D;
        }
        return result;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting on the 4x5 augmented matrix. It works in
     * place, so callers pass a copy. A pivot below 1.0E-12 returns a zero step, which ends the
     * loop in solveFrom.
     */
    private static double[] eliminate(double[][] matrix) {
        for (int pivot = 0; pivot < 4; pivot++) {
            int best = pivot;
            for (int row = pivot + 1; row < 4; row++) {
                if (Math.abs(matrix[row][pivot]) > Math.abs(matrix[best][pivot])) {
                    best = row;
                }
            }
            double[] swap = matrix[pivot];
            matrix[pivot] = matrix[best];
            matrix[best] = swap;
            double divisor = matrix[pivot][pivot];
            if (Math.abs(divisor) < 1.0E-12D) {
                return new double[4];
            }
            for (int column = pivot; column < 5; column++) {
                matrix[pivot][column] /= divisor;
            }
            for (int row = 0; row < 4; row++) {
                if (row == pivot) {
                    continue;
                }
                double factor = matrix[row][pivot];
                for (int column = pivot; column < 5; column++) {
                    matrix[row][column] -= factor * matrix[pivot][column];
                }
            }
        }
        return new double[]{matrix[0][4], matrix[1][4], matrix[2][4], matrix[3][4]};
    }

    private static double[][] copy(double[][] source) {
        double[][] result = new double[source.length][];
        for (int row = 0; row < source.length; row++) {
            result[row] = source[row].clone();
        }
        return result;
    }
}
