package com.vallerel.common.client.render.entity;

import java.util.function.DoubleUnaryOperator;

public final class DragonTerrainBodySupport {

    /** One bounded per-tick quota; once any quota runs out, every later request fails. */
    public static final class PlanningBudget {
        private int endpoints;
        private int rays;
        private int ikCalls;
        private int fkEvaluations;
        private boolean exhausted;

        /**
         * Must run once per tick; exhaustion is sticky until this clears it.
         */
        public void reset() {
            this.endpoints = 0;
            this.rays = 0;
            this.ikCalls = 0;
            this.fkEvaluations = 0;
            this.exhausted = false;
        }

        /**
         * Allows at most 4 endpoints per reset; the failing call also sets the shared exhausted
         * flag, so ray and ik fail from then on too.
         */
        public boolean endpoint() {
            if (this.exhausted || this.endpoints >= 4) {
                this.exhausted = true;
                return false;
            }
            this.endpoints++;
            return true;
        }

        /**
         * Allows at most 16 rays per reset; failing here exhausts every quota.
         */
        public boolean ray() {
            if (this.exhausted || this.rays >= 16) {
                this.exhausted = true;
                return false;
            }
            this.rays++;
            return true;
        }

        /**
         * Allows at most 72 IK calls per reset; failing here exhausts every quota.
         */
        public boolean ik() {
            if (this.exhausted || this.ikCalls >= 72) {
                this.exhausted = true;
                return false;
            }
            this.ikCalls++;
            return true;
        }

        /**
         * FK evaluations are only counted, never limited, and never set the exhausted flag.
         */
        public void evaluated(int count) {
            this.fkEvaluations += count;
        }

        public int endpoints() { return this.endpoints; }

        public int rays() { return this.rays; }

        public int ikCalls() { return this.ikCalls; }

        public int fkEvaluations() { return this.fkEvaluations; }

        public boolean exhausted() { return this.exhausted; }
    }

    /** Higher of two lifts, lowered by 0.12 for the second profile, never below the minimum. */
    public static double pairedLift(double firstLift, double secondLift, int profile, double minimumLift) {
        // Only profiles 0 and 1 are accepted, so the lowering is either 0 or 0.12.
        if (profile < 0 || profile > 1) {
            throw new IllegalArgumentException("Two common-height profiles required");
        }
        // Example: lifts 0.3 and 0.5 with profile 1 and minimum 0.2 give max(0.2, 0.5 - 0.12) =
        // 0.38.
        return Math.max(minimumLift, Math.max(firstLift, secondLift) - profile * 0.12);
    }

    public record StepCandidate(double forwardOffset, double bodyLift) {
    }

    private static final StepCandidate[] ORDINARY_STEPS = {
            new StepCandidate(0.0, 0.0), new StepCandidate(0.25, 0.20),
            new StepCandidate(0.25, 0.40), new StepCandidate(-0.25, 0.40)
    };
    private static final StepCandidate RAISED_TRANSFER = new StepCandidate(0.75, 0.20);

    /**
     * Attempts run 0 to 3; the array length fixes the count at four.
     */
    public static StepCandidate stepCandidate(int attempt, boolean raisedShoulder) {
        if (attempt < 0 || attempt >= ORDINARY_STEPS.length) {
            throw new IllegalArgumentException("Four step candidates required");
        }
        // Raised support replaces the last attempt with one longer transfer.
        return raisedShoulder && attempt == 3 ? RAISED_TRANSFER : ORDINARY_STEPS[attempt];
    }

    /** Either translation or rotation may deliver the minimum 0.12-unit result. */
    public static boolean retryAfterMovement(double displacement, double yawRadians,
            double forwardReach, double scale) {
        // Turning contributes arc length, yaw times reach; e.g. displacement 0.05 plus 0.1 rad
        // times 1.0 reach is 0.15, which passes 0.12 at scale 1.
        return displacement + Math.abs(yawRadians) * forwardReach >= 0.12 * scale;
    }

    /** Predict without overshoot, then add bounded continuation past the planned settle time. */
    public static double yawOffset(double remainingYaw, double plannedTicks, double continuationRate,
            double futureTicks) {
        // A negative plan is treated as zero, and the 0.001 floor below prevents division by zero,
        // so the full remaining yaw is predicted at once.
        final double settleTicks = Math.max(0.0, plannedTicks);
        final double planned = remainingYaw * Math.clamp(
                futureTicks / Math.max(0.001, settleTicks), 0.0, 1.0);
        // Example: remaining 0.4, planned 4, rate 0.05, future 6 gives 0.4 + 0.05 * 2 = 0.5.
        return planned + continuationRate * Math.max(0.0, futureTicks - settleTicks);
    }

    public static double predictedHeight(double current, double target, double phase, double supportLift,
            double minimum) {
        return predictedHeight(current, target, phase, supportLift, minimum, false);
    }

    public static double predictedHeight(double current, double target, double phase, double supportLift,
            double minimum, boolean rising) {
        // The upper clamp of 0.28 matches the height cap used by the height searches below.
        return Math.clamp(current + target * transferProgress(phase, rising) - supportLift,
                minimum, 0.28);
    }

    /** Smoothstep of the phase; a rising transfer completes within the first 35% of it. */
    public static double transferProgress(double phase, boolean rising) {
        // Example: rising at phase 0.175 gives linear 0.5 and progress 0.5; any phase at or past
        // 0.35 gives 1.
        final double timeline = rising ? 0.35 : 1.0;
        final double linear = Math.clamp(phase / timeline, 0.0, 1.0);
        return linear * linear * (3.0 - 2.0 * linear);
    }

    /** Mean of the weighted contact error minus the tilt displacement, for at least two contacts. */
    public static double height(double contactError, int contactCount, double projectedPelvisError) {
        // A single contact or none gives no height correction.
        if (contactCount < 2) {
            return 0.0;
        }
        final double preferred = contactError * 0.55;
        // Example: error 1.0, pelvis error 0.15, two contacts give (0.55 - 0.15) / 2 = 0.2.
        return Math.clamp((preferred - projectedPelvisError) / contactCount, -0.28, 0.28);
    }

    /**
     * Lowest allowed body height: the stricter of the ordinary height and the mean contact
     * height less 0.1, but never below the anatomical minimum.
     */
    public static double verticalMinimum(double ordinaryContained, double preferredHeight, int contactCount,
            double projectedPelvisError, double anatomicalMinimum) {
        // With no contacts the ordinary height is returned unchecked, even when below the
        // anatomical minimum.
        if (contactCount <= 0) {
            return ordinaryContained;
        }
        // Example: preferred 0.6, pelvis 0.2, two contacts give 0.2 - 0.1 = 0.1.
        final double preferredMinimum = (preferredHeight - projectedPelvisError) / contactCount - 0.10;
        return Math.max(anatomicalMinimum, Math.min(ordinaryContained, preferredMinimum));
    }

    /**
     * Keeps the ordinary height when its joint error is acceptable; otherwise tries three
     * evenly spaced heights towards the lower bound and keeps the best improvement.
     */
    public static double reachableHeight(double ordinaryContained, double lowerBound,
            DoubleUnaryOperator actualJointError) {
        double best = ordinaryContained;
        double residual = actualJointError.applyAsDouble(best);
        // A lower bound at or above the current height leaves nothing to search downward.
        if (residual <= 0.045 || lowerBound >= best) {
            return best;
        }
        for (int i = 1; i <= 3; ++i) {
            // Example: from 0.2 towards -0.1 the candidates are 0.1, 0.0 and -0.1.
            final double candidate = ordinaryContained
                    + (lowerBound - ordinaryContained) * i / 3.0;
            final double candidateResidual = actualJointError.applyAsDouble(candidate);
            // The 1.0e-6 margin stops rounding noise from counting as an improvement.
            if (candidateResidual + 1.0e-6 < residual) {
                best = candidate;
                residual = candidateResidual;
            }
            if (residual <= 0.045) {
                break;
            }
        }
        return best;
    }

    /**
     * Searches a body height around the current one when its joint error is too large;
     * falls back to the current height if nothing improves.
     */
    public static double transferHeight(double staying, double lowerBound,
            DoubleUnaryOperator actualJointError) {
        return transferHeight(staying, staying, lowerBound, actualJointError);
    }

    public static double transferHeight(double staying, double currentTransferHeight, double lowerBound,
            DoubleUnaryOperator actualJointError) {
        double best = staying;
        double bestResidual = actualJointError.applyAsDouble(best);
        if (bestResidual <= 0.045) {
            return best;
        }
        // Probe both directions first, then refine along the more promising one.
        double candidateDirection = 0.0;
        double candidateResidual = Double.POSITIVE_INFINITY;
        for (final double adjustment : new double[]{-0.12, 0.12}) {
            double candidate = staying + adjustment;
            // When a transfer height is already moving in this probe's direction, the probe goes
            // straight to it, limited to 0.24 from staying.
            if (Double.isFinite(currentTransferHeight)
                    && Math.signum(currentTransferHeight - staying) == Math.signum(adjustment)) {
                // On continued ascent/descent, search up to the proposed height within 0.24.
                candidate = staying + Math.clamp(currentTransferHeight - staying, -0.24, 0.24);
            }
            candidate = Math.clamp(candidate, lowerBound, 0.28);
            final double residual = actualJointError.applyAsDouble(candidate);
            // A probe clamped back onto the staying height gives no direction.
            if (residual < candidateResidual && candidate != staying) {
                candidateResidual = residual;
                candidateDirection = candidate - staying;
            }
            if (residual + 1.0e-6 < bestResidual) {
                best = candidate;
                bestResidual = residual;
            }
            if (bestResidual <= 0.045) {
                break;
            }
        }
        if (bestResidual > 0.045 && candidateDirection != 0.0) {
            // Without an accepted probe, a small 0.02 nudge is tried along the best direction;
            // otherwise one more 0.12 step is taken past the accepted one.
            double candidate = best == staying
                    ? staying + Math.copySign(0.02, candidateDirection)
                    : best + Math.copySign(0.12, best - staying);
            candidate = Math.clamp(candidate, lowerBound, 0.28);
            final double residual = actualJointError.applyAsDouble(candidate);
            if (residual + 1.0e-6 < bestResidual) {
                best = candidate;
            }
        }
        return best;
    }

    /** Small first-order response: fast when lowering, slow when rising. */
    public static double follow(double current, double desired, double elapsedTicks) {
        // Rates per tick: 3.0 lowering covers about 95% of the gap in one tick, 0.35 rising about
        // 30%.
        final double rate = desired < current ? 3.0 : 0.35;
        // Negative elapsed time is treated as zero, so the value stays unchanged.
        return current + (desired - current) * (1.0 - Math.exp(-Math.max(0.0, elapsedTicks) * rate));
    }

    /**
     * Step duration for linear speed plus the tangential speed of the turn at the given radius;
     * the angular speed is the larger of the remaining yaw rate and the continuation rate.
     */
    public static double angularStepDuration(double forwardSpeed, double planarRadius,
            double remainingYawRadians, double remainingSteps,
            double continuationRadians, double radiusScale) {
        // The 0.25 floor keeps few remaining steps from inflating the yaw rate without bound.
        final double angularSpeed = Math.max(
                Math.abs(remainingYawRadians) / Math.max(0.25, remainingSteps),
                Math.abs(continuationRadians));
        return DragonFootContact.stepDuration(
                forwardSpeed + Math.max(0.0, planarRadius) * angularSpeed, radiusScale);
    }

    private DragonTerrainBodySupport() {
    }
}
