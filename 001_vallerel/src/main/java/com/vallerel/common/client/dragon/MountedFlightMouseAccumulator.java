/*
 * Keeps one process-wide, synchronized state for mounted flight mouse input. Each sample from
 * accumulate moves either the body steering offsets or, in free-look, the camera view offsets, and
 * both are clamped to fixed bounds. consumeIntent reads steering and the cached view together with
 * a sequence counter, which accumulate, centerSteering, reset, beginFlightView and each return
 * step advance so callers can detect new input. Outside calls seed the view (prepareGaze,
 * beginFlightView, rebaseFlightView), rotate it (applyFrameCorrection), or ease it back to rest
 * one step per returnViewTowardRest call. In direction, positive yaw turns toward negative x and
 * positive pitch looks down.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;
import com.vallerel.common.entity.dragon.MountedSaddleView;

/** Owns the mouse body steering intent and the decoupled camera view for a controlled flight mount. */
public final class MountedFlightMouseAccumulator {
    /**
     * Degrees of turn per raw mouse unit before sensitivity: 40 units at 100% sensitivity give 6
     * degrees.
     */
    public static final double VANILLA_TURN_DEGREES_PER_UNIT = 0.15D;
    public static final double STEERING_MOUSE_GAIN = 0.5D;
    public static final double MAXIMUM_STEERING_DELTA_DEGREES = 30.0D;
    /**
     * Caps what a single accumulate call can add on each axis, after sensitivity.
     */
    public static final double MAXIMUM_SAMPLE_DEGREES = 12.0D;
    /**
     * Limits the total angle between the view direction and the local +z axis, which clampViewCone
     * checks on top of the per-axis limits.
     */
    public static final double MAXIMUM_FREE_LOOK_CONE_DEGREES = 90.0D;
    public static final double MAXIMUM_FREE_LOOK_YAW_DEGREES = 90.0D;
    public static final double MAXIMUM_FREE_LOOK_PITCH_DEGREES = 90.0D;
    /**
     * Zero offsets looking along BODY_FORWARD; reused whenever the view is reset to center.
     */
    private static final View CENTERED_VIEW = new View(0.0D, 0.0D, FlightVector.BODY_FORWARD);

    /**
     * Steering offsets in degrees, each kept within plus or minus MAXIMUM_STEERING_DELTA_DEGREES.
     */
    private static double steeringYawDegrees;
    private static double steeringPitchDegrees;
    /**
     * Free-look offsets in degrees, converted to a direction by direction().
     */
    private static double viewYawDegrees;
    private static double viewPitchDegrees;
    private static long sequence;
    /**
     * Snapshot returned by view() without recomputation, so every change to the view offsets must
     * also refresh it.
     */
    private static View cachedView = CENTERED_VIEW;
    /**
     * True while the view holds an intended target; it blocks reseeding in accumulate,
     * beginFlightView and prepareGaze.
     */
    private static boolean deliberateGaze;
    /**
     * When false, returnViewTowardRest snaps straight to rest instead of easing.
     */
    private static boolean viewEstablished;
    /**
     * Steps left in an eased return; zero means no return is in progress.
     */
    private static int returnTicks;
    public static final int VIEW_RETURN_TICKS = 8;
    /**
     * Yaw and pitch the view jumps to on the first nonzero free-look sample taken while no
     * deliberate gaze is held.
     */
    private static double gazeSeedYaw;
    private static double gazeSeedPitch;

    private MountedFlightMouseAccumulator() {
    }

    public static synchronized void accumulate(
        double yawTurn,
        double pitchTurn,
        boolean freelook,
        int mouseSensitivityPercent) {
        // Non-finite input is dropped whole, leaving state and sequence unchanged.
        if (!Double.isFinite(yawTurn) || !Double.isFinite(pitchTurn)) return;

        // The percent is clamped to 25..200 and turned into a factor: at 150, 40 yaw units give 40
        // * 0.15 * 1.5 = 9 degrees, and 80 units would give 18, cut to 12.
        double sensitivity = Math.clamp(mouseSensitivityPercent, 25, 200) / 100.0D;
        double yawSample = Math.clamp(yawTurn * VANILLA_TURN_DEGREES_PER_UNIT * sensitivity,
            -MAXIMUM_SAMPLE_DEGREES, MAXIMUM_SAMPLE_DEGREES);
        double pitchSample = Math.clamp(pitchTurn * VANILLA_TURN_DEGREES_PER_UNIT * sensitivity,
            -MAXIMUM_SAMPLE_DEGREES, MAXIMUM_SAMPLE_DEGREES);

        if (freelook) {
            viewEstablished = true;
            returnTicks = 0;
            // A zero sample does not reseed, so merely entering free-look keeps the stored offsets
            // until the mouse actually moves.
            if (!deliberateGaze && (yawSample != 0.0D || pitchSample != 0.0D)) {
                viewYawDegrees = gazeSeedYaw;
                viewPitchDegrees = gazeSeedPitch;
                deliberateGaze = true;
            }
            viewYawDegrees = Math.clamp(viewYawDegrees + yawSample,
                -MAXIMUM_FREE_LOOK_YAW_DEGREES, MAXIMUM_FREE_LOOK_YAW_DEGREES);
            viewPitchDegrees = Math.clamp(viewPitchDegrees + pitchSample,
                -MAXIMUM_FREE_LOOK_PITCH_DEGREES, MAXIMUM_FREE_LOOK_PITCH_DEGREES);
            // The per-axis clamps allow corners such as 90 yaw with 90 pitch, so the combined
            // direction is also checked against the cone.
            clampViewCone();
        } else {
            // Leaving free-look drops the deliberate gaze so the next free-look motion reseeds;
            // steering gets half the sample, so 12 degrees adds 6 and saturates at 30.
            deliberateGaze = false;
            steeringYawDegrees = Math.clamp(
                steeringYawDegrees + yawSample * STEERING_MOUSE_GAIN,
                -MAXIMUM_STEERING_DELTA_DEGREES, MAXIMUM_STEERING_DELTA_DEGREES);
            steeringPitchDegrees = Math.clamp(
                steeringPitchDegrees + pitchSample * STEERING_MOUSE_GAIN,
                -MAXIMUM_STEERING_DELTA_DEGREES, MAXIMUM_STEERING_DELTA_DEGREES);
        }
        // Runs on both branches and for zero samples, so every finite call advances the sequence.
        cachedView = createView();
        sequence++;
    }

    /**
     * Reads without clearing anything; steering persists until centerSteering or reset.
     */
    public static synchronized Intent consumeIntent() {
        View view = view();
        return new Intent(steeringYawDegrees, steeringPitchDegrees,
            view.yawDegrees(), view.pitchDegrees(), view.localDirection(), sequence);
    }

    public static synchronized void centerSteering() {
        // The sequence only advances when there was an offset to clear.
        if (steeringYawDegrees == 0.0D && steeringPitchDegrees == 0.0D) return;
        steeringYawDegrees = 0.0D;
        steeringPitchDegrees = 0.0D;
        sequence++;
    }

    public static synchronized View view() {
        return cachedView;
    }

    /** Releases the free-look target and snaps the view back to center. */
    public static synchronized void releaseFreeLook() {
        returnTicks = 0;
        viewEstablished = false;
        deliberateGaze = false;
        // Already centered: cachedView is left as it is.
        if (viewYawDegrees == 0.0D && viewPitchDegrees == 0.0D) return;
        viewYawDegrees = 0.0D;
        viewPitchDegrees = 0.0D;
        cachedView = CENTERED_VIEW;
    }

    /** Commands a shortest-arc return to the mounted forward view over a fixed tick count. */
    public static synchronized void returnViewTowardForward() {
        returnViewTowardRest(false);
    }

    /** Returns the gaze to the current perspective's mounted rest position. */
    public static synchronized void returnViewTowardRest(boolean firstPerson) {
        // Each call advances the return by one step, so the caller keeps calling until
        // returningGaze is false.
        deliberateGaze = false;
        double targetPitch = firstPerson ? 0.0D : 0.0D;
        // No free-look target exists, so there is nothing to ease from; the view jumps to rest.
        if (!viewEstablished) {
            viewYawDegrees = 0.0D;
            viewPitchDegrees = targetPitch;
            cachedView = createView();
            returnTicks = 0;
            return;
        }
        if (viewYawDegrees == 0.0D && Math.abs(viewPitchDegrees - targetPitch) < 1.0e-9D) {
            returnTicks = 0;
            return;
        }
        // A new return starts an eight-step countdown; later calls continue the existing one.
        if (returnTicks == 0) returnTicks = VIEW_RETURN_TICKS;

        // Each step covers 1/returnTicks of the remaining arc (1/8 with 8 left, 1/2 with 2 left,
        // all of it with 1 left), so the last step lands on the target direction.
        double fraction = (double) (returnTicks - 1) / (double) returnTicks;
        FlightVector target = MountedSaddleView.returnTarget(firstPerson);
        FlightVector next =
            returnDirection(cachedView.localDirection(), target, 1.0D - fraction);
        // Converts the interpolated vector back to yaw and pitch with the same sign convention as
        // boundedView.
        viewYawDegrees = -Math.toDegrees(Math.atan2(next.x(), next.z()));
        viewPitchDegrees = Math.toDegrees(Math.atan2(-next.y(), Math.hypot(next.x(), next.z())));
        returnTicks--;
        // The finished return also clears the target, so later calls snap to rest instead of
        // easing.
        if (returnTicks == 0) {
            viewEstablished = false;
        }
        clampViewCone();
        cachedView = createView();
        sequence++;
    }

    public static synchronized boolean returningGaze() {
        return returnTicks > 0;
    }

    /** Immediately stops an automatic return and keeps the current target. */
    public static synchronized void retainFreeView() {
        returnTicks = 0;
    }

    public static synchronized void reset() {
        returnTicks = 0;
        viewEstablished = false;
        deliberateGaze = false;
        gazeSeedYaw = 0.0D;
        gazeSeedPitch = 0.0D;
        boolean changed = steeringYawDegrees != 0.0D
            || steeringPitchDegrees != 0.0D
            || viewYawDegrees != 0.0D
            || viewPitchDegrees != 0.0D;
        steeringYawDegrees = 0.0D;
        steeringPitchDegrees = 0.0D;
        viewYawDegrees = 0.0D;
        viewPitchDegrees = 0.0D;
        cachedView = CENTERED_VIEW;
        if (changed) sequence++;
    }

    /**
     * Establishes a controlled body-local look target unless a deliberate gaze is already held,
     * and seeds later free-look motion from it.
     */
    public static synchronized boolean beginFlightView(FlightVector localLook) {
        // Refused while a deliberate gaze is held or the direction is degenerate or non-finite;
        // the return value tells the caller whether it took.
        if (deliberateGaze || localLook == null
            || localLook.lengthSquared() < 1.0e-12D
            || !Double.isFinite(localLook.lengthSquared())) {
            return false;
        }
        setFlightView(localLook);
        deliberateGaze = true;
        viewEstablished = true;
        // The seed mirrors the new view so the first free-look sample continues from it instead of
        // jumping.
        gazeSeedYaw = viewYawDegrees;
        gazeSeedPitch = viewPitchDegrees;
        sequence++;
        return true;
    }

    /** Replaces the retained target with a caller-supplied look direction and stops any return. */
    public static synchronized void rebaseFlightView(FlightVector localLook) {
        // Unlike beginFlightView, this overrides an existing deliberate gaze and does not advance
        // the sequence.
        if (localLook == null || localLook.lengthSquared() < 1.0e-12D) return;
        setFlightView(localLook);
        deliberateGaze = true;
        viewEstablished = true;
        returnTicks = 0;
    }

    public static synchronized void applyFrameCorrection(FlightQuaternion localCorrection) {
        if (localCorrection == null) return;
        // Rotating the seed and the current view by the same correction keeps them aligned after
        // the body frame changes; the seed's yaw is bounded but its pitch is taken straight from
        // the vector.
        FlightVector seed = localCorrection.rotate(direction(gazeSeedYaw, gazeSeedPitch));
        gazeSeedYaw = boundedView(seed).yawDegrees();
        gazeSeedPitch = Math.toDegrees(Math.atan2(-seed.y(),
            Math.hypot(seed.x(), seed.z())));
        setFlightView(localCorrection.rotate(cachedView.localDirection()));
    }

    /**
     * Writes the offsets and cachedView together so they stay consistent.
     */
    private static void setFlightView(FlightVector localLook) {
        View bounded = boundedView(localLook);
        viewYawDegrees = bounded.yawDegrees();
        viewPitchDegrees = bounded.pitchDegrees();
        cachedView = bounded;
    }

    public static View boundedView(FlightVector localLook) {
        // Yaw is clamped and pitch is not, so a look behind the body swings to the nearest side:
        // (1, 0, -1) has yaw -135, clamped to -90, which rebuilds as (1, 0, 0).
        if (localLook == null || localLook.lengthSquared() < 1.0e-12D) return CENTERED_VIEW;
        FlightVector local = localLook.normalizedOrZero();
        double yaw = -Math.toDegrees(Math.atan2(local.x(), local.z()));
        yaw = Math.clamp(yaw, -MAXIMUM_FREE_LOOK_YAW_DEGREES,
            MAXIMUM_FREE_LOOK_YAW_DEGREES);
        double pitch = Math.toDegrees(Math.atan2(-local.y(),
            Math.hypot(local.x(), local.z())));
        return new View(yaw, pitch, direction(yaw, pitch));
    }

    /** Clamps a world-space camera direction to the free-look yaw bounds in body coordinates. */
    public static FlightVector boundedWorldLook(
        FlightQuaternion body,
        FlightVector worldLook) {
        // The yaw bound is applied in body coordinates, then the result is rotated back to world
        // space.
        return body.rotate(boundedView(body.inverseRotate(worldLook)).localDirection());
    }

    /**
     * Applies the same yaw bound as {@link #boundedWorldLook(FlightQuaternion, FlightVector)}
     * to a complete gaze orientation by rotating it about the body's up axis.
     */
    public static FlightQuaternion boundedOrientation(
        FlightQuaternion body,
        FlightQuaternion orientation,
        boolean backward) {
        FlightVector unboundedWorldLook = backward
            ? orientation.forward().scale(-1.0D)
            : orientation.forward();
        FlightVector unbounded = body.inverseRotate(unboundedWorldLook);
        // A near-vertical look has no defined yaw, so the orientation is returned unchanged.
        if (Math.hypot(unbounded.x(), unbounded.z()) < 1.0e-10D) return orientation;
        double unboundedYaw = -Math.toDegrees(Math.atan2(unbounded.x(), unbounded.z()));
        double yaw = Math.clamp(unboundedYaw,
            -MAXIMUM_FREE_LOOK_YAW_DEGREES, MAXIMUM_FREE_LOOK_YAW_DEGREES);
        if (Math.abs(unboundedYaw - yaw) < 1.0e-9D) return orientation;
        // Rotates the whole orientation about body up by the overshoot, so pitch and roll relative
        // to the look are kept; an unbounded yaw of 120 gives a 30 degree correction.
        return FlightQuaternion.fromAxisAngle(body.up(), Math.toRadians(unboundedYaw - yaw))
            .multiply(orientation);
    }

    /**
     * Spherical interpolation of unit directions by fraction in 0..1.
     */
    private static FlightVector returnDirection(FlightVector from, FlightVector to, double fraction) {
        double cosine = Math.clamp(from.dot(to), -1.0D, 1.0D);
        // Nearly parallel: the slerp weights would divide by a sine near zero, so a normalized
        // linear blend is used instead.
        if (cosine > 0.999999D) {
            return from.scale(1.0D - fraction).add(to.scale(fraction)).normalizedOrZero();
        }
        if (cosine < -0.999999D) {
            // Nearly opposite: any perpendicular axis works, so this takes up cross from, or right
            // when from lies along up, and rotates by half a turn times fraction.
            FlightVector axis = FlightVector.BODY_UP.cross(from).normalizedOrZero();
            if (axis.lengthSquared() < 1.0e-8D) axis = FlightVector.BODY_RIGHT;
            return FlightQuaternion
                .fromAxisAngle(axis, Math.PI * fraction).rotate(from);
        }

        double angle = Math.acos(cosine);
        double sine = Math.sin(angle);
        // Standard slerp weights: at 90 degrees apart and fraction 0.5, both weights are sin 45 /
        // sin 90, about 0.707.
        return from.scale(Math.sin((1.0D - fraction) * angle) / sine)
            .add(to.scale(Math.sin(fraction * angle) / sine))
            .normalizedOrZero();
    }

    /** Captures the visible camera orientation as the seed while no deliberate gaze is held. */
    public static synchronized void prepareGaze(FlightVector visibleGaze) {
        // Ignored while a deliberate gaze is held, so the seed keeps the held target.
        if (deliberateGaze || visibleGaze == null) return;
        gazeSeedYaw = boundedView(visibleGaze).yawDegrees();
        gazeSeedPitch = Math.toDegrees(Math.atan2(-visibleGaze.y(),
            Math.hypot(visibleGaze.x(), visibleGaze.z())));
    }

    public static synchronized boolean deliberateGaze() {
        return deliberateGaze;
    }

    private static View createView() {
        return new View(viewYawDegrees, viewPitchDegrees,
            direction(viewYawDegrees, viewPitchDegrees));
    }

    static FlightVector direction(double yawDegrees, double pitchDegrees) {
        // Signed controller yaw is negated into body-local radians before the trigonometry.
        double yaw = bodyLocalYawRadians(yawDegrees);
        // Pitch is clamped to a quarter turn so horizontal stays non-negative.
        double pitch = Math.toRadians(Math.clamp(pitchDegrees, -90.0D, 90.0D));
        double horizontal = Math.cos(pitch);
        return new FlightVector(
            Math.sin(yaw) * horizontal,
            -Math.sin(pitch),
            Math.cos(yaw) * horizontal).normalizedOrZero();
    }

    static double bodyLocalYawRadians(double yawDegrees) {
        return -Math.toRadians(yawDegrees);
    }

    /**
     * Clamps yaw first, then measures the view's angle from local +z through acos of z, which is
     * valid because direction returns a unit vector.
     */
    private static void clampViewCone() {
        viewYawDegrees = Math.clamp(viewYawDegrees,
            -MAXIMUM_FREE_LOOK_YAW_DEGREES, MAXIMUM_FREE_LOOK_YAW_DEGREES);
        FlightVector raw = direction(viewYawDegrees, viewPitchDegrees);
        double angle = Math.toDegrees(Math.acos(Math.clamp(raw.z(), -1.0D, 1.0D)));
        if (angle <= MAXIMUM_FREE_LOOK_CONE_DEGREES) return;

        double rawYaw = viewYawDegrees;
        double rawPitch = viewPitchDegrees;
        double low = 0.0D;
        double high = 1.0D;
        // Scales yaw and pitch together by a factor in 0..1, and 32 halvings keep the largest
        // factor found inside the cone; low starts at 0, so the result never leaves the cone.
        for (int i = 0; i < 32; i++) {
            double middle = (low + high) * 0.5D;
            FlightVector candidate = direction(rawYaw * middle, rawPitch * middle);
            double candidateAngle = Math.toDegrees(Math.acos(
                Math.clamp(candidate.z(), -1.0D, 1.0D)));
            if (candidateAngle <= MAXIMUM_FREE_LOOK_CONE_DEGREES) {
                low = middle;
            } else {
                high = middle;
            }
        }
        viewYawDegrees = rawYaw * low;
        viewPitchDegrees = rawPitch * low;
    }

    public record View(double yawDegrees, double pitchDegrees, FlightVector localDirection) {
    }

    public record Intent(
        double steeringYawDegrees,
        double steeringPitchDegrees,
        double viewYawDegrees,
        double viewPitchDegrees,
        FlightVector localViewDirection,
        long sequence) {
    }
}
