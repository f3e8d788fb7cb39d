package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.FlightVector;

/**
 * Stateful sole/terrain contact tracking: planted world anchors, free swing
 * toward the sampled ground, and timed step transfers between planted soles.
 */
public final class DragonFootContact {
    public record Contact(FlightVector target, boolean planted, double weight) {}
    /** Fixed absolute pose clock for the two feet known to share a body phase. */
    public record SharedStepClock(double startTime, double duration, double scale,
            double bodyStartY, double bodyTargetY, boolean rising) {
        /**
         * The compact constructor rejects non-finite fields, a duration outside 1.5 to 2.5 and a
         * non-positive scale, so height never divides by zero.
         */
        public SharedStepClock {
            if (!Double.isFinite(startTime) || !Double.isFinite(duration)
                    || duration < 1.5 || duration > 2.5 || !Double.isFinite(scale)
                    || scale <= 0 || !Double.isFinite(bodyStartY)
                    || !Double.isFinite(bodyTargetY)) {
                throw new IllegalArgumentException("Finite bounded shared step clock required");
            }
        }

        /** Uses the supplied ground plane; never samples live terrain. */
        public double height(double time, double groundY, double scale) {
            // Result is in scale units above groundY; a body going from 2.0 to 3.0 over ground 1.0
            // at scale 2 reads 0.5 at the start and 1.0 at the end.
            return (bodyStartY + (bodyTargetY - bodyStartY)
                    * DragonTerrainBodySupport.transferProgress(
                            (time - startTime) / duration, rising) - groundY) / scale;
        }
    }
    private FlightVector anchor, stepStart, stepTarget, previousLocal;
    private double lastTime = Double.NaN, weight, stepTime, stepScale;
    private double stepDuration = 4.0;
    private double stepBodyStart, stepBodyTarget;
    private boolean predictedStep;
    private SharedStepClock sharedClock;
    private double landingWeight;

    /** Planted world sole, or the step target while transferring. */
    public FlightVector anchor() { return anchor != null ? anchor : stepTarget; }
    /** True while a step transfer is in progress. */
    public boolean stepping() { return stepTarget != null; }
    /** Landing blend computed from the local sole's rates in the last sample. */
    public double landingWeight() { return landingWeight; }
    /** Shared clock of a paired step, or null when not stepping. */
    public SharedStepClock sharedClock() {
        // A clock left over after a transfer ends is hidden once stepTarget is cleared.
        return stepTarget == null ? null : sharedClock;
    }

    /** Current step point while transferring, otherwise the planted anchor. */
    public FlightVector plannedTarget(double now) {
        if (stepTarget == null) return anchor;
        // Progress is clamped so a query before the start or after the end holds the first or last
        // step point.
        double t = Math.clamp((now - stepTime) / stepDuration, 0, 1);
        return predictedStep ? movingStepPoint(stepStart, stepTarget, stepScale, t)
                : stepPoint(stepStart, stepTarget, stepScale, t);
    }

    /** Body height along the current predicted step relative to groundY, or negative infinity. */
    public double bodyHeight(double now, double groundY, double scale) {
        // A shared clock takes priority over this foot's own predicted body excursion.
        if (sharedClock() != null) return sharedClock.height(now, groundY, scale);
        // Plain steps and planted feet carry no body height, so negative infinity marks "no
        // constraint".
        if (stepTarget == null || !predictedStep) return Double.NEGATIVE_INFINITY;
        double eased = DragonTerrainBodySupport.transferProgress(
                (now - stepTime) / stepDuration,
                risingStep(stepStart, stepTarget, stepScale));
        return (stepBodyStart + (stepBodyTarget - stepBodyStart) * eased
                - groundY) / scale;
    }

    public void beginStep(double now, FlightVector start, FlightVector target, double scale) {
        // A running transfer is never replaced.
        if (stepTarget != null) return;
        stepStart = start; stepTarget = target; stepTime = now; stepScale = scale;
        // Every plain step resets to four time units, undoing any shortened predicted duration.
        stepDuration = 4.0;
        predictedStep = false;
        landingWeight = 0;
        sharedClock = null;
        // Clearing the anchor makes anchor() return the step target for the whole transfer.
        anchor = null;
    }

    /** Begins a step with a bounded duration and a body height excursion. */
    public void beginPredictedStep(double now, FlightVector start, FlightVector target,
            double scale, double duration, double bodyStart, double bodyTarget) {
        // A running transfer is never retargeted.
        if (stepTarget != null) return;
        beginStep(now, start, target, scale);
        // The clamp keeps predicted steps within the same 1.5 to 2.5 window the shared clock
        // enforces.
        stepDuration = Math.clamp(duration, 1.5, 2.5);
        stepBodyStart = bodyStart; stepBodyTarget = bodyTarget;
        predictedStep = true;
    }

    /** Starts two predicted steps sharing one clock; returns false if they cannot both start. */
    public static boolean beginPairedStep(DragonFootContact first, DragonFootContact second,
            FlightVector firstStart, FlightVector firstTarget, FlightVector secondStart,
            FlightVector secondTarget, double now, double duration, double scale,
            double bodyStart, double bodyTarget) {
        // Both feet must be distinct, planted, idle and agree on rising, so both
        // beginPredictedStep calls below start and neither returns early.
        if (first == second || first.anchor == null || second.anchor == null
                || first.stepping() || second.stepping() || !finite(firstStart)
                || !finite(firstTarget) || !finite(secondStart) || !finite(secondTarget)
                || !Double.isFinite(now) || !Double.isFinite(duration)
                || duration < 1.5 || duration > 2.5 || !Double.isFinite(scale) || scale <= 0
                || !Double.isFinite(bodyStart) || !Double.isFinite(bodyTarget)
                || risingStep(firstStart, firstTarget, scale)
                        != risingStep(secondStart, secondTarget, scale)) return false;
        SharedStepClock clock = new SharedStepClock(now, duration, scale, bodyStart,
                bodyTarget, risingStep(firstStart, firstTarget, scale));
        first.beginPredictedStep(now, firstStart, firstTarget, scale, duration,
                bodyStart, bodyTarget);
        second.beginPredictedStep(now, secondStart, secondTarget, scale, duration,
                bodyStart, bodyTarget);
        // Assigned after beginStep, which clears sharedClock, so both feet end up holding the same
        // instance.
        first.sharedClock = clock; second.sharedClock = clock;
        return true;
    }

    private static boolean finite(FlightVector value) {
        return value != null && Double.isFinite(value.x()) && Double.isFinite(value.y())
                && Double.isFinite(value.z());
    }

    /** Speed-proportional bounded transfer time for an explicitly captured scale. */
    public static double stepDuration(double speed, double scale) {
        // Faster motion shortens the step; the 0.01*scale floor avoids division by zero. At scale
        // 1 and speed 0.3, 0.55/0.3 is about 1.83.
        return Math.clamp(0.55 * scale / Math.max(0.01 * scale, speed), 1.5, 2.5);
    }

    /**
     * @param localSole model/frame sole whose displacement is thresholded
     * @param worldTarget free policy sole used while not planted
     * @param groundSole sampled terrain sole, or null when unknown/no support
     * @param plantedGroundSole terrain under the planted anchor, or null
     */
    public Contact sample(double now, FlightVector localSole, FlightVector worldTarget,
            FlightVector groundSole, FlightVector plantedGroundSole,
            double groundY, double scale, double reach, boolean moving) {
        // Only the frame scalars are checked; the vectors are assumed non-null except where
        // documented.
        if (!Double.isFinite(now) || !Double.isFinite(groundY) || !Double.isFinite(scale)
                || scale <= 0 || !Double.isFinite(reach) || reach <= 0) {
            throw new IllegalArgumentException("Finite foot frame required");
        }
        // The first sample after construction or reset uses a nominal one-unit step.
        double dt = Double.isNaN(lastTime) ? 1.0 : now - lastTime;
        // A backwards clock or a gap over five units discards all contact state rather than
        // integrating a huge dt.
        if (dt < 0 || dt > 5) { reset(); dt = 1.0; }
        // The one-unit grace period lets a fresh transfer run before its target is checked against
        // the planted ground.
        if (stepTarget != null && now - stepTime >= 1.0) {
            // Abandon a transfer whose target no longer matches the planted ground.
            if (plantedGroundSole == null
                    || Math.abs(stepTarget.y() - plantedGroundSole.y()) > 0.08 * scale) {
                stepStart = null;
                stepTarget = null;
                sharedClock = null;
            }
        }
        if (stepTarget != null) {
            double t = Math.clamp((now - stepTime) / stepDuration, 0, 1);
            FlightVector p = predictedStep ? movingStepPoint(stepStart, stepTarget, stepScale, t)
                    : stepPoint(stepStart, stepTarget, stepScale, t);
            // During a transfer the local-sole history is still advanced so rise and descent rates
            // stay continuous afterwards.
            lastTime = now; previousLocal = localSole; weight = 1;
            if (t < 1) return new Contact(p, false, 1);
            // On completion the target becomes the planted anchor and all step state is cleared in
            // one step.
            anchor = stepTarget; stepStart = null; stepTarget = null; sharedClock = null;
            return new Contact(anchor, true, 1);
        }
        // A repeated or near-identical timestamp skips the rate update to avoid dividing by a tiny
        // dt.
        if (dt > 1.0e-6) {
            double rise = previousLocal == null ? 0 : (localSole.y()-previousLocal.y())/dt;
            double descent = previousLocal == null ? 0 : (previousLocal.z()-localSole.z())/dt;
            // Lift-off thresholds are absolute, unlike the scale-relative ground tolerance further
            // down.
            boolean airborne = moving && (localSole.y() > groundY + 0.14
                    || rise > 0.025 || descent > 0.055);
            // Only a descending, moving sole gets a landing blend, rising from 0 at 0.35 above
            // ground to 1 at 0.14 above.
            landingWeight = groundSole != null && moving && rise < -0.005
                    ? smooth((groundY+.35-localSole.y())/.21) : 0;
            // An anchor also drops when no terrain is found under it.
            if (airborne || (plantedGroundSole == null && anchor != null)) anchor = null;
            if (!airborne && anchor == null && groundSole != null
                    && localSole.y() < groundY + 0.23) anchor = groundSole;
            // A planted anchor more than 0.08 scale above or below the ground now under it is
            // released.
            if (anchor != null && plantedGroundSole != null
                    && Math.abs(anchor.y() - plantedGroundSole.y()) > 0.08 * scale) anchor = null;
            double target = anchor != null ? 1 : 0;
            if (anchor != null) {
                weight = 1;
                landingWeight = 0;
            } else {
                // Unplanted weight changes at most 0.65 per unit falling and 0.45 per unit rising,
                // so it stays in 0 to 1.
                weight += Math.clamp(target - weight, -dt*0.65, dt*0.45);
            }
            lastTime = now; previousLocal = localSole;
        }
        FlightVector target = anchor != null ? anchor
                : swingTarget(worldTarget, groundSole, landingWeight);
        // A swing target pushed above the free target by the ground reports full weight.
        double postThreshold = anchor == null && target.y() > worldTarget.y() ? 1 : weight;
        if (landingWeight > 0) postThreshold = 1;
        return new Contact(target, anchor != null, postThreshold);
    }

    /** Blends the free swing toward the ground by the landing weight, never below the ground. */
    public static FlightVector swingTarget(FlightVector world, FlightVector groundSole,
            double landingWeight) {
        if (groundSole == null) return world;
        double eased = world.y() + (groundSole.y() - world.y())
                * Math.clamp(landingWeight, 0, 1);
        // The max keeps the target from dropping below the sampled ground even when the free
        // target lies beneath it.
        return new FlightVector(world.x(), Math.max(groundSole.y(), eased), world.z());
    }

    public void reset() { anchor = null; stepStart = null; stepTarget = null;
        sharedClock = null;
        previousLocal = null; lastTime = Double.NaN; weight = 0; landingWeight = 0; }

    public static boolean risingStep(FlightVector a, FlightVector b, double scale) {
        // Only a climb of at least 0.12 scale counts; an equal drop counts as not rising.
        return b.y() - a.y() >= 0.12 * scale;
    }

    /** Progress at each of the four collision knots of a moving step. */
    public static double movingStepPhase(boolean rising, int knot) {
        if (knot < 1 || knot > 4) throw new IllegalArgumentException("Four collision knots required");
        // Rising steps place knots at 0.20, 0.50, 0.80 and 1, matching the horizontal window in
        // movingStepPoint; others are evenly spaced.
        return rising ? knot == 1 ? 0.20 : knot == 2 ? 0.50 : knot == 3 ? 0.80 : 1 : knot * 0.25;
    }

    /** Lifted step point for predicted moving steps. */
    public static FlightVector movingStepPoint(FlightVector a, FlightVector b,
            double scale, double progress) {
        // Any height change of 0.12 scale counts as a side step here, including drops, unlike
        // risingStep.
        boolean side = Math.abs(b.y() - a.y()) >= 0.12 * scale;
        // Rising steps travel horizontally during 0.20 to 0.80, other level-change steps during
        // 0.12 to 0.88, flat steps throughout.
        double t = smooth(risingStep(a,b,scale) ? (progress-.20)/.60
                : side ? (progress-.12)/.76 : progress);
        FlightVector xz=FlightVector.lerp(a,b,t);
        double clearance=Math.max(a.y(),b.y())+0.12*scale;
        // Lift rises to clearance in the first fifth and descends to b in the last fifth; the
        // middle holds clearance.
        double liftY=a.y()+(clearance-a.y())*smooth(progress/.20)
                +(b.y()-clearance)*smooth((progress-.80)/.20);
        return new FlightVector(xz.x(),liftY,xz.z());
    }

    /** Lifted step point with horizontal travel during the middle half. */
    public static FlightVector stepPoint(FlightVector a, FlightVector b,
            double scale, double progress) {
        // Horizontal travel happens only during progress 0.25 to 0.75, while the foot is fully
        // lifted.
        FlightVector xz = FlightVector.lerp(a, b, smooth((progress - 0.25) / 0.50));
        double clearance = Math.max(a.y(), b.y()) + 0.16 * scale;
        double liftY = a.y() + (clearance - a.y()) * smooth(progress / 0.25)
                + (b.y() - clearance) * smooth((progress - 0.75) / 0.25);
        return new FlightVector(xz.x(), liftY, xz.z());
    }

    /**
     * Clamped smoothstep: 0 below 0, 1 above 1, 0.5 at 0.5, with zero slope at both ends.
     */
    private static double smooth(double value) {
        value = Math.clamp(value, 0, 1);
        return value * value * (3 - 2 * value);
    }
}
