/*
 * Poses a four-joint chain so its tip offers itself beside a hand while staying at least HAND_GAP
 * away from it. Offers come either from a solved pose that is then checked for gap, alignment and
 * a steady approach, or from a bisection along the joint arc towards a contact pose. The forward
 * function is treated as a stateful model: failure paths apply the baseline again and success
 * paths leave it at the returned joints, so callers see the pose that was last applied. Helpers
 * move frames to and from a hand-local horizontal basis, and Window times phase blends between
 * frames.
 */
package com.vallerel.common.entity.dragon;

import java.util.function.Function;

/**
 * Reach-limited taming-offer kinematics. The tip is kept at least
 * {@link #HAND_GAP} away from the hand, so an offer that cannot reach the
 * authored frame stops just outside the hand instead of entering it.
 */
public final class NaturalTamingOfferPose {

    /**
     * Minimum tip-to-hand distance, used as the radius of the sphere around the hand that offers
     * must not enter.
     */
    public static final double HAND_GAP = 0.28;
    /**
     * Largest accepted distance beyond HAND_GAP; fitsTransportedOffer also uses it as a position
     * tolerance.
     */
    public static final double MAXIMUM_OFFER_FIT_ERROR = 0.06;
    /**
     * Symmetric per-joint bounds, indexed like the angle arrays: joint i must stay within
     * ±LIMITS[i] radians.
     */
    private static final double[] LIMITS = {
        Math.toRadians(55.0), Math.toRadians(38.0), Math.toRadians(40.0), Math.toRadians(45.0)};

    private NaturalTamingOfferPose() {
    }

    /**
     * A solved offer: the four joint angles, the frame they produce and how far
     * the tip sits beyond {@link #HAND_GAP}.
     */
    public record Offer(double[] angles, NaturalTamingContactPose.Frame frame,
            double gapError) {
    }

    /**
     * Returns null on any invalid input or failed check; otherwise the forward model is left at
     * the returned angles.
     */
    public static Offer directOffering(double[] baseline, FlightVector hand,
            FlightVector outward, Function<double[], NaturalTamingContactPose.Frame> forward) {
        if (baseline == null || baseline.length != 4 || !bounded(hand)
                || !direction(outward) || forward == null) {
            return null;
        }
        for (int index = 0; index < 4; index++) {
            if (!Double.isFinite(baseline[index])
                    || Math.abs(baseline[index]) > LIMITS[index]) {
                return null;
            }
        }

        // A baseline tip already inside the gap cannot approach from outside, so it is rejected
        // before solving.
        NaturalTamingContactPose.Frame start = forward.apply(baseline);
        if (!finiteFrame(start)) {
            return null;
        }
        double startGap = start.point().subtract(hand).length();
        if (!Double.isFinite(startGap) || startGap < HAND_GAP) {
            return null;
        }

        NaturalTamingContactPose.Result solved =
            NaturalTamingContactPose.solveOffering(hand, outward, forward);
        NaturalTamingContactPose.Frame frame = forward.apply(solved.angles());
        if (!finiteFrame(frame)) {
            // Puts the forward model back at the baseline before reporting failure.
            forward.apply(baseline);
            return null;
        }
        // Gap error is the tip's distance beyond HAND_GAP: 0.31 gives 0.03 and is accepted, 0.35
        // gives 0.07 and is rejected, 0.27 gives -0.01 and is rejected. The orientation check
        // needs a cosine of at least 0.55, about 56.6 degrees, and the negated form also rejects a
        // NaN dot product.
        double error = frame.point().subtract(hand).length() - HAND_GAP;
        if (!Double.isFinite(error) || error < 0.0 || error > MAXIMUM_OFFER_FIT_ERROR
                || !(frame.outward().normalizedOrZero().dot(outward.normalizedOrZero()) >= 0.55)
                || !safeApproach(baseline, solved.angles(), hand, forward)) {
            forward.apply(baseline);
            return null;
        }
        // safeApproach last applied the offered angles, but applying them again makes the model's
        // state match the returned offer explicitly.
        forward.apply(solved.angles());
        return new Offer(solved.angles(), frame, error);
    }

    /**
     * Samples eight evenly spaced poses along the straight joint arc, ending at offered. Each
     * sample must stay outside HAND_GAP, remain on the baseline's side of the hand, and never move
     * farther away than the closest earlier sample by more than 0.00001. So distances 0.5, 0.45,
     * 0.4 pass, while 0.5, 0.45, 0.47 fail.
     */
    static boolean safeApproach(double[] baseline, double[] offered, FlightVector hand,
            Function<double[], NaturalTamingContactPose.Frame> forward) {
        if (!legalAngles(baseline) || !legalAngles(offered) || !bounded(hand)
                || forward == null) {
            return false;
        }
        NaturalTamingContactPose.Frame start = forward.apply(baseline);
        if (!finiteFrame(start)) {
            return false;
        }
        FlightVector approach = start.point().subtract(hand);
        double bestDistance = approach.length();
        if (!Double.isFinite(bestDistance) || bestDistance < HAND_GAP) {
            return false;
        }
        for (int step = 1; step <= 8; step++) {
            NaturalTamingContactPose.Frame frame = forward.apply(
                arc(baseline, offered, step / 8.0));
            if (!finiteFrame(frame)) {
                return false;
            }
            FlightVector relative = frame.point().subtract(hand);
            double distance = relative.length();
            // A positive projection on the starting approach vector means the tip has not swung
            // past the plane through the hand that faces the baseline.
            double component = relative.dot(approach);
            if (!Double.isFinite(distance) || !Double.isFinite(component)
                    || distance < HAND_GAP || component <= 0.0
                    || distance > bestDistance + 0.00001) {
                return false;
            }
            bestDistance = distance;
        }
        return true;
    }

    /**
     * Offer found by bisecting the joint arc from the baseline towards a
     * reachable contact pose until the tip meets {@link #HAND_GAP}.
     */
    public static Offer reachableOffering(double[] baseline, NaturalTamingContactPose.Result contact,
            FlightVector hand, FlightVector outward,
            Function<double[], NaturalTamingContactPose.Frame> forward) {
        if (baseline == null || baseline.length != 4 || contact == null
                || !contact.reachable() || contact.angles().length != 4 || !finite(hand)
                || !finite(outward) || outward.lengthSquared() < 1.0e-9) {
            return null;
        }
        for (int index = 0; index < 4; index++) {
            if (!Double.isFinite(baseline[index])
                    || Math.abs(baseline[index]) > LIMITS[index]
                    || !Double.isFinite(contact.angles()[index])
                    || Math.abs(contact.angles()[index]) > LIMITS[index]) {
                return null;
            }
        }
        // Unlike directOffering, this path does not null-check the frame; it relies on forward
        // producing a frame for legal angles.
        if (forward.apply(baseline).point().subtract(hand).length() < HAND_GAP) {
            return null;
        }
        // Coarse scan: low is the last blend still outside the gap and high is the first blend at
        // or inside it. If steps 1 to 3 are outside and step 4 is inside, the bracket is 0.375 to
        // 0.5.
        double low = 0.0;
        double high = Double.NaN;
        for (int step = 1; step <= 8; step++) {
            double blend = step / 8.0;
            NaturalTamingContactPose.Frame frame = forward.apply(
                arc(baseline, contact.angles(), blend));
            if (frame.point().subtract(hand).length() <= HAND_GAP) {
                high = blend;
                break;
            }
            low = blend;
        }
        // Even the full contact pose stays outside the gap, so there is nothing to bisect.
        if (!Double.isFinite(high)) {
            forward.apply(baseline);
            return null;
        }
        // Eight halvings shrink the 1/8 bracket to 1/2048 of the arc.
        for (int refine = 0; refine < 8; refine++) {
            double blend = (low + high) * 0.5;
            NaturalTamingContactPose.Frame frame = forward.apply(
                arc(baseline, contact.angles(), blend));
            if (frame.point().subtract(hand).length() <= HAND_GAP) {
                high = blend;
            } else {
                low = blend;
            }
        }
        // Taking low keeps the tip on the outside of the gap, which keeps the error at or above
        // zero. If even the first step was inside, low can remain 0, which is the baseline itself.
        double[] offered = arc(baseline, contact.angles(), low);
        NaturalTamingContactPose.Frame frame = forward.apply(offered);
        double error = frame.point().subtract(hand).length() - HAND_GAP;
        boolean accepted = finite(frame.point()) && finite(frame.outward())
                && !(error < 0.0) && !(error > MAXIMUM_OFFER_FIT_ERROR)
                && !(frame.outward().normalizedOrZero().dot(outward.normalizedOrZero()) < 0.55);
        if (!accepted) {
            forward.apply(baseline);
            return null;
        }
        return new Offer(offered, frame, error);
    }

    /**
     * Linear per-joint interpolation: blend 0 gives from and 1 gives to. Because every joint range
     * is symmetric and convex, blends in [0,1] of two legal poses stay legal.
     */
    private static double[] arc(double[] from, double[] to, double blend) {
        double[] result = new double[4];
        for (int index = 0; index < 4; index++) {
            result[index] = from[index] + (to[index] - from[index]) * blend;
        }
        return result;
    }

    private static boolean finite(FlightVector vector) {
        return vector != null && Double.isFinite(vector.x()) && Double.isFinite(vector.y())
            && Double.isFinite(vector.z());
    }

    /**
     * Also rejects vectors whose squared length overflows, for example components near 1e200.
     */
    private static boolean bounded(FlightVector vector) {
        return finite(vector) && Double.isFinite(vector.lengthSquared());
    }

    /**
     * Requires a length of at least about 3.2e-5, that is, a squared length of at least 1e-9.
     */
    private static boolean direction(FlightVector vector) {
        return bounded(vector) && vector.lengthSquared() >= 1.0e-9;
    }

    private static boolean finiteFrame(NaturalTamingContactPose.Frame frame) {
        return frame != null && bounded(frame.point()) && direction(frame.outward());
    }

    private static boolean legalAngles(double[] angles) {
        if (angles == null || angles.length != 4) {
            return false;
        }
        for (int index = 0; index < 4; index++) {
            if (!Double.isFinite(angles[index])
                    || Math.abs(angles[index]) > LIMITS[index]) {
                return false;
            }
        }
        return true;
    }

    /** Express an absolute frame in the hand-local horizontal basis. */
    public static NaturalTamingContactPose.Frame relativeToHand(
            NaturalTamingContactPose.Frame frame, FlightVector hand, FlightVector outward) {
        // The basis is right, world up and forward, where forward is outward flattened to the
        // horizontal plane. With outward (1,0,0), right is (0,0,-1), so an offset of (0.3,0.1,0.2)
        // becomes (-0.2,0.1,0.3). An outward vector that is purely vertical yields null.
        FlightVector forward = horizontalApproach(outward);
        if (frame == null || hand == null || forward == null) {
            return null;
        }
        FlightVector right = new FlightVector(forward.z(), 0.0, -forward.x());
        FlightVector offset = frame.point().subtract(hand);
        FlightVector relativeOutward = frame.outward();
        return new NaturalTamingContactPose.Frame(new FlightVector(offset.dot(right),
            offset.y(), offset.dot(forward)), new FlightVector(relativeOutward.dot(right),
            relativeOutward.y(), relativeOutward.dot(forward)));
    }

    /** Restore a hand-relative frame to absolute coordinates, at least HAND_GAP from the hand. */
    public static NaturalTamingContactPose.Frame atHand(
            NaturalTamingContactPose.Frame relative, FlightVector hand,
            FlightVector outward) {
        FlightVector forward = horizontalApproach(outward);
        if (relative == null || hand == null || forward == null) {
            return null;
        }
        FlightVector right = new FlightVector(forward.z(), 0.0, -forward.x());
        FlightVector offset = relative.point();
        FlightVector relativeOutward = relative.outward();
        double radius = offset.length();
        if (radius < 1.0e-9 || relativeOutward.lengthSquared() < 1.0e-9) {
            return null;
        }
        if (radius < HAND_GAP) {
            offset = offset.scale(HAND_GAP / radius);
        }
        FlightVector point = hand.add(right.scale(offset.x()))
            .add(new FlightVector(0.0, offset.y(), 0.0))
            .add(forward.scale(offset.z()));
        FlightVector orientation = right.scale(relativeOutward.x())
            .add(new FlightVector(0.0, relativeOutward.y(), 0.0))
            .add(forward.scale(relativeOutward.z()));
        return new NaturalTamingContactPose.Frame(point, orientation.normalizedOrZero());
    }

    private static FlightVector horizontalApproach(FlightVector outward) {
        if (outward == null) {
            return null;
        }
        FlightVector forward = new FlightVector(outward.x(), 0.0, outward.z());
        // Uses the same squared-length threshold as direction; below it the flattened vector is
        // treated as vertical.
        return forward.lengthSquared() < 1.0e-9 ? null : forward.normalizedOrZero();
    }

    /** Accept a transported pose only if it lies close enough to the target offer. */
    public static boolean fitsTransportedOffer(NaturalTamingContactPose.Frame actual,
            NaturalTamingContactPose.Frame target, FlightVector handOutward,
            boolean approachComplete) {
        if (actual == null || target == null || handOutward == null
                || handOutward.lengthSquared() < 1.0e-9) {
            return false;
        }
        boolean inside = actual.point().subtract(target.point()).length()
            <= MAXIMUM_OFFER_FIT_ERROR;
        if (!approachComplete) {
            return inside;
        }
        // Once entry is complete the pose must also still face along the hand's outward direction.
        return inside && actual.outward().normalizedOrZero()
            .dot(handOutward.normalizedOrZero()) >= 0.55;
    }

    /**
     * Accepts an endpoint whose tip is between 0.28 and 0.34 from the hand, which is HAND_GAP plus
     * MAXIMUM_OFFER_FIT_ERROR. It must lie on the same side of the hand as the direct baseline,
     * and its orientation must be within the usual 0.55 cosine of outward.
     */
    public static boolean validOfferEnd(NaturalTamingContactPose.Frame endpoint,
            NaturalTamingContactPose.Frame directBaseline, FlightVector hand,
            FlightVector outward) {
        if (!finiteFrame(endpoint) || !finiteFrame(directBaseline) || !bounded(hand)
                || !direction(outward)) {
            return false;
        }
        FlightVector relative = endpoint.point().subtract(hand);
        double radius = relative.length();
        double side = relative.dot(directBaseline.point().subtract(hand));
        return Double.isFinite(radius)
            && Double.isFinite(side) && radius >= NaturalTamingOfferPose.HAND_GAP
            && radius <= 0.34 && side > 0.0
            && endpoint.outward().normalizedOrZero().dot(outward.normalizedOrZero()) >= 0.55;
    }

    /** Smoothstep blend of the joints from one pose to another over an age of 12. */
    public static double[] jointEntry(double[] baseline, double[] target, double age) {
        // For example, age 3 gives smooth(0.25), which is 0.15625; age 6 gives 0.5; any age of 12
        // or more yields target.
        return arc(baseline, target, smooth(age / 12.0));
    }

    /**
     * Tracks the phase of the offering pose over time. A phase change restarts
     * the blend from the frame that was last drawn.
     */
    public static final class Window {

        /**
         * NaN makes the first advance non-continuous, so it starts from the baseline.
         */
        private double time = Double.NaN;
        /**
         * Time at which the current phase, or the restart after a gap, began.
         */
        private double entered;
        private Mode mode;
        /**
         * Frame that the current phase blends away from.
         */
        private NaturalTamingContactPose.Frame source;
        private NaturalTamingContactPose.Frame drawn;

        public boolean continuous(double now) {
            // Updates count as continuous when time does not run backwards and consecutive calls
            // are at most 2.0 apart.
            return Double.isFinite(time) && now >= time && now - time <= 2.0;
        }

        /**
         * After a time gap, everything restarts from the baseline. A phase change within
         * continuous time instead starts blending from the last recorded frame, so the drawn pose
         * does not jump.
         */
        public void advance(double now, Mode next,
                NaturalTamingContactPose.Frame baseline) {
            if (!continuous(now)) {
                source = baseline;
                drawn = baseline;
                entered = now;
                mode = next;
            } else if (mode != next) {
                source = drawn;
                entered = now;
                mode = next;
            }
            time = now;
        }

        /**
         * RELEASE blends over 8 time units and the other phases over 12. At 4 units into CONTACT,
         * the weight is smooth(1/3), about 0.259.
         */
        public NaturalTamingContactPose.Frame target(
                NaturalTamingContactPose.Frame desired) {
            return blend(source, desired,
                smooth((time - entered) / (mode == Mode.RELEASE ? 8.0 : 12.0)));
        }

        /**
         * The caller supplies the blend weight directly; it is neither smoothed nor clamped here.
         */
        public NaturalTamingContactPose.Frame contactEntry(
                NaturalTamingContactPose.Frame desired, double entry) {
            return blend(source, desired, entry);
        }

        public boolean released() {
            // True once the RELEASE blend in target has reached its full weight.
            return mode == Mode.RELEASE && time - entered >= 8.0;
        }

        public double elapsed() {
            return time - entered;
        }

        public NaturalTamingContactPose.Frame drawnFrame() {
            return drawn;
        }

        /**
         * The frame stored here is what a later phase change blends from, so it should be the
         * frame actually shown.
         */
        public void record(NaturalTamingContactPose.Frame frame) {
            drawn = frame;
        }
    }

    /** Phases of the offering pose. */
    public enum Mode {
        READY,
        CONTACT,
        RELEASE
    }

    /** Frame HAND_GAP back from the hand along the outward direction. */
    public static NaturalTamingContactPose.Frame offering(
            FlightVector origin, FlightVector outward) {
        // The tip is placed at origin minus 0.28 times the unit outward direction.
        FlightVector direction = outward.normalizedOrZero();
        return new NaturalTamingContactPose.Frame(
            origin.subtract(direction.scale(HAND_GAP)), direction);
    }

    /** Linearly blend two frames, renormalizing the outward direction. */
    public static NaturalTamingContactPose.Frame blend(
            NaturalTamingContactPose.Frame from,
            NaturalTamingContactPose.Frame to, double blend) {
        return new NaturalTamingContactPose.Frame(
            FlightVector.lerp(from.point(), to.point(), blend),
            FlightVector.lerp(from.outward(), to.outward(), blend).normalizedOrZero());
    }

    public static double smooth(double value) {
        // Cubic 3t² − 2t³ on the clamped input. It has zero slope at both ends, maps 0.5 to 0.5,
        // and maps everything at or above 1 to 1.
        double clamped = Math.clamp(value, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /** Damped least-squares fit of the joints to a target frame within the joint limits. */
    public static double[] fit(NaturalTamingContactPose.Frame target, double[] seed,
            Function<double[], NaturalTamingContactPose.Frame> forward) {
        return fit(target, seed, forward, false);
    }

    /**
     * Fit the joints so the tip stays just outside the hand, only penalizing
     * orientation once it strays too far from the outward direction.
     */
    public static double[] trackOffering(FlightVector hand, FlightVector outward,
            double[] seed, Function<double[], NaturalTamingContactPose.Frame> forward) {
        if (!bounded(hand) || !direction(outward) || !legalAngles(seed) || forward == null) {
            throw new IllegalArgumentException("READY tracking requires finite legal joints and hand frame");
        }
        return fit(new NaturalTamingContactPose.Frame(hand, outward),
            seed, forward, true);
    }

    /**
     * Damped Gauss-Newton with box limits: it clamps the seed, then for up to 16 iterations builds
     * a numeric Jacobian, solves the damped normal equations, freezes joints blocked by a limit,
     * and backtracks the step. It stops early when the cost falls below 1e-10.
     */
    private static double[] fit(NaturalTamingContactPose.Frame target, double[] seed,
            Function<double[], NaturalTamingContactPose.Frame> forward, boolean offering) {
        // Cloning keeps the caller's seed array unchanged.
        double[] joints = seed.clone();
        for (int index = 0; index < 4; index++) {
            joints[index] = Math.clamp(joints[index], -LIMITS[index], LIMITS[index]);
        }
        double[] residual = residual(forward.apply(joints), target, offering);
        for (int iteration = 0; iteration < 16 && !(cost(residual) < 1.0E-10);
                iteration++) {
            // Central differences of ±0.002 rad, clamped to the limits. span is the real width, so
            // a joint at its limit gets a one-sided difference of width 0.002 instead of 0.004.
            double[][] jacobian = new double[residual.length][4];
            for (int joint = 0; joint < 4; joint++) {
                double original = joints[joint];
                joints[joint] = Math.min(LIMITS[joint], original + 0.002);
                double positiveJoint = joints[joint];
                double[] positive = residual(forward.apply(joints), target, offering);
                joints[joint] = Math.max(-LIMITS[joint], original - 0.002);
                double span = positiveJoint - joints[joint];
                double[] negative = residual(forward.apply(joints), target, offering);
                joints[joint] = original;
                for (int row = 0; row < residual.length; row++) {
                    jacobian[row][joint] = (positive[row] - negative[row]) / span;
                }
            }

            // Augmented matrix for (JᵀJ + 0.0005·I)·step = −Jᵀr; column 4 holds the right-hand
            // side. The diagonal damping keeps the system solvable when a joint barely moves the
            // tip.
            double[][] system = new double[4][5];
            for (int left = 0; left < 4; left++) {
                for (int right = 0; right < 4; right++) {
                    for (int row = 0; row < residual.length; row++) {
                        system[left][right] += jacobian[row][left] * jacobian[row][right];
                    }
                }
                system[left][left] += 0.0005;
                for (int row = 0; row < residual.length; row++) {
                    system[left][4] -= jacobian[row][left] * residual[row];
                }
            }
            // eliminate works in place, so it gets a copy, and system stays available for
            // freezing.
            double[] step = eliminate(copy(system));
            // Freeze joints that sit at a limit the step would push past, and
            // re-solve the step over the remaining joints.
            boolean[] exhausted = new boolean[4];
            // A frozen joint's row and column become an identity entry with a zero right-hand
            // side, which forces its step to zero. At most four passes are needed, because each
            // pass that changes anything freezes another joint.
            for (int pass = 0; pass < 4; pass++) {
                boolean changed = false;
                for (int row = 0; row < 4; row++) {
                    if (!exhausted[row] && ((joints[row] >= LIMITS[row] - 1.0E-7
                        && step[row] > 0.0) || (joints[row] <= -LIMITS[row] + 1.0E-7
                        && step[row] < 0.0))) {
                        exhausted[row] = true;
                        changed = true;
                        for (int column = 0; column < 4; column++) {
                            system[row][column] = 0.0;
                            system[column][row] = 0.0;
                        }
                        system[row][row] = 1.0;
                        system[row][4] = 0.0;
                    }
                }
                if (!changed) {
                    break;
                }
                step = eliminate(copy(system));
            }
            double largest = 0.0;
            for (double value : step) {
                largest = Math.max(largest, Math.abs(value));
            }
            // A zero step, which eliminate also returns for a singular system, or a non-finite one
            // ends the fit.
            if (!Double.isFinite(largest) || largest < 1.0E-8) {
                break;
            }
            // Caps the largest joint change at 0.18 rad; for example, a largest component of 0.36
            // gives alpha 0.5.
            double alpha = Math.min(1.0, 0.18 / largest);
            boolean improved = false;
            // Tries the step at 1, 1/2, 1/4, 1/8 and 1/16 of alpha, and accepts the first that
            // lowers the cost. If none does, the fit stops at the current joints.
            for (int retry = 0; retry < 5; retry++, alpha *= 0.5) {
                double[] candidate = joints.clone();
                for (int index = 0; index < 4; index++) {
                    candidate[index] = Math.clamp(
                        joints[index] + step[index] * alpha, -LIMITS[index], LIMITS[index]);
                }
                double[] candidateResidual = residual(forward.apply(candidate), target, offering);
                if (cost(candidateResidual) < cost(residual)) {
                    joints = candidate;
                    residual = candidateResidual;
                    improved = true;
                    break;
                }
            }
            if (!improved) {
                break;
            }
        }

        // Leave the forward model at the chosen joints rather than the last trial.
        forward.apply(joints);
        return joints;
    }

    /**
     * Six residual rows: three for position error, then three for weighted orientation error.
     */
    private static double[] residual(NaturalTamingContactPose.Frame current,
            NaturalTamingContactPose.Frame target, boolean offering) {
        if (offering && !finiteFrame(current)) {
            throw new IllegalArgumentException("READY forward frame must be finite and oriented");
        }
        FlightVector point = current.point().subtract(target.point());
        if (offering) {
            // Rescales the offset so its length becomes |d| − 0.281, pulling the tip towards a
            // sphere 0.001 beyond HAND_GAP. At |d| = 0.4 the residual is 0.119 away from the hand;
            // at 0.2 the factor is negative, giving 0.081 pointing towards the hand.
            point = point.scale(
                1.0 - 0.281 / Math.max(1.0E-9, point.length()));
        }
        FlightVector normal = current.outward().normalizedOrZero();
        FlightVector targetNormal = target.outward().normalizedOrZero();
        // Offering weight is 0.55·max(0, 0.72 − cos), so orientation is free once the cosine
        // reaches 0.72. Plain fits always weight orientation by 0.4.
        FlightVector orientation = normal.subtract(targetNormal).scale(
            offering ? Math.max(0.0, 0.72 - normal.dot(targetNormal)) * 0.55 : 0.4);
        return new double[]{point.x(), point.y(), point.z(),
            orientation.x(), orientation.y(), orientation.z()};
    }

    private static double cost(double[] residual) {
        double result = 0.0;
        for (double value : residual) {
            result += value * value;
        }
        return result;
    }

    private static double[][] copy(double[][] value) {
        double[][] result = new double[value.length][];
        for (int row = 0; row < value.length; row++) {
            result[row] = value[row].clone();
        }
        return result;
    }

    /**
     * Gauss-Jordan elimination with partial pivoting on an n×(n+1) augmented matrix, modifying its
     * input. A pivot below 1e-12 returns an all-zero step.
     */
    private static double[] eliminate(double[][] system) {
        int size = system.length;
        for (int column = 0; column < size; column++) {
            int pivot = column;
            for (int row = column + 1; row < size; row++) {
                if (Math.abs(system[row][column]) > Math.abs(system[pivot][column])) {
                    pivot = row;
                }
            }
            double[] swap = system[column];
            system[column] = system[pivot];
            system[pivot] = swap;
            double divisor = system[column][column];
            if (Math.abs(divisor) < 1.0E-12) {
                return new double[4];
            }
            for (int right = column; right <= size; right++) {
                system[column][right] /= divisor;
            }
            for (int row = 0; row < size; row++) {
                if (row != column) {
                    double factor = system[row][column];
                    for (int right = column; right <= size; right++) {
                        system[row][right] -= factor * system[column][right];
                    }
                }
            }
        }
        return new double[]{system[0][4], system[1][4], system[2][4], system[3][4]};
    }
}
