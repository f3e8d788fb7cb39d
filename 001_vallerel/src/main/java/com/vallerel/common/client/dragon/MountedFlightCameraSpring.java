/*
 * Keeps camera state for one mount across render frames. Each update builds a target orientation
 * from the body rotation and the rider's local view, optionally mirrored and leveled toward the
 * horizon. It then either snaps to that target on a reset condition, or rate-limits rotation
 * toward it while a damped spring moves a translational offset. Fields remember the previous
 * frame's mount id, pose epoch, view, target, velocity and body origin; the next update compares
 * against them to detect resets and to carry the orientation along with body motion. reset() makes
 * the next update snap.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;

/**
 * A rate-limited rotational spring and damped translational lag solver for the mounted
 * flight camera. Render deltas are clamped so long pauses cannot launch the solver.
 * Optional roll follow blends the horizon between a level view and the physical body.
 * Third-person and retained-world-view transitions are smoothed by carrying the current
 * orientation through changes of the target and stepping it toward the new target.
 */
public final class MountedFlightCameraSpring {
    /** Reference rotation step of 10 degrees per 60 Hz frame. */
    public static final double MAXIMUM_ROTATION_STEP_RADIANS = Math.toRadians(10.0);
    /**
     * 10 degrees per 1/60 s, which is 600 degrees or about 10.47 radians per second.
     */
    private static final double MAXIMUM_ROTATION_SPEED_RADIANS =
            MAXIMUM_ROTATION_STEP_RADIANS * 60.0;
    /** Body movement beyond this distance in one update resets the camera. */
    private static final double MAXIMUM_BODY_TRANSPORT_STEP = 12.0;
    /** Vertical forward component where roll follow starts blending toward the physical body. */
    private static final double ROLL_COMFORT_POLE_BLEND_START = 0.90;
    /** Vertical forward component at which roll fully follows the physical body. */
    private static final double ROLL_COMFORT_POLE_FULL_FOLLOW = 0.995;

    /**
     * Smoothed camera orientation that persists between updates.
     */
    private FlightQuaternion orientation = FlightQuaternion.IDENTITY;
    /**
     * Last frame's target, used with previousView to isolate how far the body itself turned.
     */
    private FlightQuaternion previousTargetOrientation = FlightQuaternion.IDENTITY;
    /**
     * Null until the first update; read only on non-reset updates, after a previous update has set
     * it.
     */
    private MountedFlightMouseAccumulator.View previousView;
    /**
     * Spring position relative to the camera anchor, paired with responseVelocity.
     */
    private FlightVector responseOffset = FlightVector.ZERO;
    private FlightVector responseVelocity = FlightVector.ZERO;
    private FlightVector previousWorldVelocity = FlightVector.ZERO;
    private FlightVector previousBodyOrigin = FlightVector.ZERO;
    /**
     * The sentinels cannot force a match, because initialized being false already causes a reset.
     */
    private int mountId = Integer.MIN_VALUE;
    private long poseEpoch = Long.MIN_VALUE;
    private boolean thirdPerson;
    private boolean mirror;
    private boolean retainedWorldView;
    private boolean handoffSmoothing;
    private boolean initialized;

    /**
     * Keeps the same retained-world-view mode as before: passing false never starts a world-view
     * handoff.
     */
    public Frame update(
            final int stableMountId,
            final long stablePoseEpoch,
            final FlightQuaternion rawBodyToWorld,
            final FlightVector bodyRootWorld,
            final MountedFlightMouseAccumulator.View view,
            final FlightVector firstPersonAnchor,
            final FlightVector collisionOrigin,
            final FlightVector worldVelocity,
            final boolean thirdPerson,
            final boolean mirror,
            final double targetArmDistance,
            final double deltaSeconds,
            final int directTurnRollPercent,
            final int directTurnSpringPercent) {
        return update(
                stableMountId,
                stablePoseEpoch,
                rawBodyToWorld,
                bodyRootWorld,
                view,
                firstPersonAnchor,
                collisionOrigin,
                worldVelocity,
                thirdPerson,
                mirror,
                targetArmDistance,
                deltaSeconds,
                directTurnRollPercent,
                directTurnSpringPercent,
                false);
    }

    public Frame update(
            final int stableMountId,
            final long stablePoseEpoch,
            final FlightQuaternion rawBodyToWorld,
            final FlightVector bodyRootWorld,
            final MountedFlightMouseAccumulator.View view,
            final FlightVector firstPersonAnchor,
            final FlightVector collisionOrigin,
            final FlightVector worldVelocity,
            final boolean thirdPerson,
            final boolean mirror,
            final double targetArmDistance,
            final double deltaSeconds,
            final int directTurnRollPercent,
            final int directTurnSpringPercent,
            final boolean retainWorldLookAcrossBody) {
        // A negative deltaSeconds is accepted here and later clamped to zero.
        if (rawBodyToWorld == null
                || bodyRootWorld == null
                || view == null
                || firstPersonAnchor == null
                || collisionOrigin == null
                || worldVelocity == null
                || !Double.isFinite(targetArmDistance)
                || !Double.isFinite(deltaSeconds)) {
            throw new IllegalArgumentException("A finite mounted camera frame is required");
        }
        // Applies body rotation, then local yaw, then pitch.
        FlightQuaternion targetOrientation = withLocalView(rawBodyToWorld, view);
        // Mirror applies only in third person and turns the look 180 degrees about the body's up
        // axis.
        if (thirdPerson && mirror) {
            targetOrientation =
                    targetOrientation.multiply(
                            FlightQuaternion.fromAxisAngle(
                                    FlightVector.BODY_UP, Math.PI));
        }
        // Roll percent is clamped to 0..100, so 0 keeps a level horizon and 100 follows the body's
        // roll.
        targetOrientation =
                applyRollFollow(
                        targetOrientation, Math.clamp(directTurnRollPercent, 0, 100) / 100.0);

        // A negative arm distance puts the camera at the collision origin.
        final double distance = Math.max(0.0, targetArmDistance);
        // Per-update velocity change, passed through limited(1.5), used as the acceleration cue.
        final FlightVector worldAcceleration =
                worldVelocity.subtract(previousWorldVelocity).limited(1.5);
        // In third person the spring target leads along velocity and pulls back by 1.8 times
        // acceleration. In first person the target is zero, so the offset springs back to the
        // anchor.
        final FlightVector targetLookAhead =
                thirdPerson
                        ? worldVelocity.limited(2.5).scale(0.58)
                        : FlightVector.ZERO;
        final FlightVector acceleration =
                thirdPerson
                        ? worldAcceleration.scale(-1.8)
                        : FlightVector.ZERO;
        final FlightVector target = targetLookAhead.add(acceleration);
        // Zero on the first update, since no previous origin exists yet.
        final FlightVector bodyTransport =
                initialized
                        ? bodyRootWorld.subtract(previousBodyOrigin)
                        : FlightVector.ZERO;
        // Toggling retained world view does not reset; it starts handoff smoothing instead.
        final boolean worldViewTransition =
                initialized && retainedWorldView != retainWorldLookAcrossBody;
        // Any change of mount, pose epoch, view mode or mirror, or a body jump of more than 12
        // blocks in one update, snaps the camera.
        final boolean reset =
                !initialized
                        || mountId != stableMountId
                        || poseEpoch != stablePoseEpoch
                        || this.thirdPerson != thirdPerson
                        || this.mirror != mirror
                        || bodyTransport.length() > MAXIMUM_BODY_TRANSPORT_STEP;
        // A snap places the spring at rest on its target, so no motion follows the cut.
        if (reset) {
            handoffSmoothing = false;
            orientation = targetOrientation;
            responseOffset = target;
            responseVelocity = FlightVector.ZERO;
        } else {
            // Long pauses count as at most 0.25 s; for example, a 2 s stall steps as 0.25 s.
            final double dt = Math.clamp(deltaSeconds, 0.0, 0.25);
            if (worldViewTransition) {
                handoffSmoothing = true;
            }
            // In first person without a handoff the camera takes the target directly, so the
            // rider's look never lags.
            if (thirdPerson || handoffSmoothing) {
                FlightQuaternion compensatedOrientation = orientation;
                // carry maps last frame's target onto the old view seen from the new body, which
                // is the body's own rotation this frame. Applying it first lets the camera turn
                // with the body, so only the view change and leftover lag are rate-limited. During
                // a world-view transition carry is skipped and the whole gap is stepped.
                if (!worldViewTransition) {
                    FlightQuaternion previousTarget =
                            withLocalView(rawBodyToWorld, previousView);
                    // The mirror and roll follow are repeated so previousTarget is built the same
                    // way as targetOrientation. Otherwise carry would include those terms.
                    if (mirror) {
                        previousTarget =
                                previousTarget.multiply(
                                        FlightQuaternion.fromAxisAngle(
                                                FlightVector.BODY_UP, Math.PI));
                    }
                    previousTarget =
                            applyRollFollow(
                                    previousTarget,
                                    Math.clamp(directTurnRollPercent, 0, 100)
                                            / 100.0);
                    final FlightQuaternion carry =
                            previousTarget.multiply(previousTargetOrientation.conjugate());
                    compensatedOrientation = carry.multiply(orientation);
                }
                orientation = stepOrientation(
                        compensatedOrientation, targetOrientation, dt);
                // The handoff ends once the camera is within 1e-7 radians of the target.
                if (orientation.angularDistance(targetOrientation) < 1.0E-7) {
                    handoffSmoothing = false;
                }
            } else {
                orientation = targetOrientation;
            }

            // Lag ranges 0..2, so frequency runs from 33.3 (lag 0) through 9.86 (lag 1) to 5.79
            // (lag 2).
            final double lag = Math.clamp(directTurnSpringPercent, 0, 200) / 100.0;
            // Closed-form critically damped spring: x = target + (d + (v + ωd)dt)e^(-ωdt). It
            // stays stable for any dt; at lag 1 and dt 1/60, ωdt ≈ 0.164 and decay ≈ 0.848.
            final double frequency = 14.0 / (0.42 + lag);
            final FlightVector displacement = responseOffset.subtract(target);
            final FlightVector helper =
                    responseVelocity.add(displacement.scale(frequency));
            final double decay = Math.exp(-frequency * dt);
            responseOffset = target.add(displacement.add(helper.scale(dt)).scale(decay));
            responseVelocity =
                    responseVelocity.subtract(helper.scale(frequency * dt)).scale(decay);
        }

        // Third person sits behind the collision origin along the smoothed forward, raised 0.42
        // along the raw body's up; first person uses the anchor. The spring offset is added in
        // both cases.
        final FlightVector position =
                (thirdPerson
                                ? collisionOrigin
                                        .subtract(
                                                orientation.forward().scale(distance))
                                        .add(rawBodyToWorld.up().scale(0.42))
                                : firstPersonAnchor)
                        .add(responseOffset);
        // State is stored after use so the next update compares against this frame.
        mountId = stableMountId;
        poseEpoch = stablePoseEpoch;
        this.thirdPerson = thirdPerson;
        this.mirror = mirror;
        retainedWorldView = retainWorldLookAcrossBody;
        previousView = view;
        previousTargetOrientation = targetOrientation;
        previousWorldVelocity = worldVelocity;
        previousBodyOrigin = bodyRootWorld;
        initialized = true;
        // The reset flag lets callers know the camera snapped this frame.
        return new Frame(position, orientation, collisionOrigin, reset);
    }

    /**
     * Orientation is left as it is, because the snap on the next update overwrites it.
     */
    public void reset() {
        initialized = false;
        mountId = Integer.MIN_VALUE;
        poseEpoch = Long.MIN_VALUE;
        thirdPerson = false;
        mirror = false;
        retainedWorldView = false;
        handoffSmoothing = false;
        previousView = null;
        previousTargetOrientation = FlightQuaternion.IDENTITY;
        responseOffset = FlightVector.ZERO;
        responseVelocity = FlightVector.ZERO;
        previousWorldVelocity = FlightVector.ZERO;
        previousBodyOrigin = FlightVector.ZERO;
    }

    /** Rotates by at most 10 degrees, using the shorter hemisphere of the quaternion double cover. */
    public static FlightQuaternion stepOrientation(
            final FlightQuaternion current, final FlightQuaternion target) {
        // One 1/60 s step allows exactly 10 degrees.
        return stepOrientation(current, target, 1.0 / 60.0);
    }

    /** Rotates at a fixed 600 degrees per second, clamping only the time delta. */
    public static FlightQuaternion stepOrientation(
            final FlightQuaternion current,
            final FlightQuaternion target,
            final double deltaSeconds) {
        // q and -q are the same rotation; flipping when the dot product is negative keeps the
        // shorter arc.
        final FlightQuaternion shortestTarget =
                current.dot(target) < 0.0 ? target.negated() : target;
        final double angle = current.angularDistance(shortestTarget);
        // At dt 0.1 the limit is 60 degrees, so a 90 degree gap slerps two thirds of the way.
        final double maximumStep =
                MAXIMUM_ROTATION_SPEED_RADIANS * Math.clamp(deltaSeconds, 0.0, 0.25);
        if (angle <= maximumStep) {
            return shortestTarget;
        }
        return FlightQuaternion.slerp(
                current, shortestTarget, maximumStep / Math.max(angle, 1.0E-12));
    }

    /** Applies the view's body-local yaw and then pitch to the body orientation. */
    public static FlightQuaternion withLocalView(
            final FlightQuaternion bodyToWorld,
            final MountedFlightMouseAccumulator.View view) {
        // Right-multiplying applies yaw about the body's up axis, then pitch about the
        // already-yawed right axis.
        final FlightQuaternion yaw =
                FlightQuaternion.fromAxisAngle(
                        FlightVector.BODY_UP,
                        MountedFlightMouseAccumulator.bodyLocalYawRadians(
                                view.yawDegrees()));
        final FlightQuaternion pitch =
                FlightQuaternion.fromAxisAngle(
                        FlightVector.BODY_RIGHT, Math.toRadians(view.pitchDegrees()));
        return bodyToWorld.multiply(yaw).multiply(pitch);
    }

    /** Realizes a world-space look while preserving only the body's local roll. */
    public static FlightQuaternion withWorldLookAndBodyRoll(
            final FlightQuaternion body, final FlightVector worldLook) {
        // Stripping heading and pitch from the body leaves the bank about forward; 2·atan2(z, w)
        // reads it as an angle. The look is then rebuilt from worldLook with that roll.
        final FlightQuaternion bodyHeadingPitch = headingPitch(body.forward());
        final FlightQuaternion bank = bodyHeadingPitch.conjugate().multiply(body);
        final double roll = 2.0 * Math.atan2(bank.z(), bank.w());
        return headingPitch(worldLook).multiply(
                FlightQuaternion.fromAxisAngle(FlightVector.BODY_FORWARD, roll));
    }

    /**
     * Heading comes from atan2(-x, z) and pitch from atan2(-y, horizontal length). Forward (0, 0,
     * 1) gives zero for both; straight up gives a pitch of -π/2.
     */
    private static FlightQuaternion headingPitch(final FlightVector forward) {
        return FlightQuaternion.fromHeadingDegrees(
                        Math.toDegrees(Math.atan2(-forward.x(), forward.z())))
                .multiply(
                        FlightQuaternion.fromAxisAngle(
                                FlightVector.BODY_RIGHT,
                                Math.atan2(-forward.y(), Math.hypot(forward.x(), forward.z()))));
    }

    /**
     * Slerps from a level horizon toward the physical orientation by the given strength; as the
     * view approaches a vertical pole the strength is raised toward fully following the body.
     */
    static FlightQuaternion applyRollFollow(
            final FlightQuaternion physical, final double strength) {
        // Full strength returns the physical orientation unchanged.
        double clamped = Math.clamp(strength, 0.0, 1.0);
        if (clamped >= 1.0 - 1.0E-12) {
            return physical;
        }
        final FlightVector forward = physical.forward();
        final double vertical = Math.abs(forward.y());
        // Near a pole, heading is unstable, so strength is pushed toward following the body. For
        // example, vertical 0.9475 gives progress 0.5, and a strength of 0.2 becomes 0.6.
        if (vertical > ROLL_COMFORT_POLE_BLEND_START) {
            final double progress =
                    Math.clamp(
                            (vertical - ROLL_COMFORT_POLE_BLEND_START)
                                    / (ROLL_COMFORT_POLE_FULL_FOLLOW
                                    - ROLL_COMFORT_POLE_BLEND_START),
                            0.0,
                            1.0);
            // Smoothstep gives zero slope at both ends of the blend.
            final double smoothProgress = progress * progress * (3.0 - 2.0 * progress);
            // Interpolate the strength toward full follow by the smoothed pole progress.
            clamped = Math.fma(1.0 - clamped, smoothProgress, clamped);
            if (clamped >= 1.0 - 1.0E-12) {
                return physical;
            }
        }
        final double heading =
                Math.toDegrees(Math.atan2(-forward.x(), forward.z()));
        final double pitch =
                Math.atan2(-forward.y(), Math.hypot(forward.x(), forward.z()));
        // The same heading and pitch with zero roll form the level horizon that strength 0
        // returns.
        final FlightQuaternion comfort =
                FlightQuaternion.fromHeadingDegrees(heading)
                        .multiply(FlightQuaternion.fromAxisAngle(
                                FlightVector.BODY_RIGHT, pitch));
        return FlightQuaternion.slerp(comfort, physical, clamped);
    }

    /**
     * Bounds the frame's look relative to the physical body; third-person positions are rotated
     * about the collision origin by the same correction.
     */
    public static Frame boundRiderLook(
            final Frame frame,
            final FlightQuaternion physicalBody,
            final boolean thirdPerson,
            final boolean frontView) {
        // Getting the same instance back means the look is already within bounds.
        final FlightQuaternion bounded =
                MountedFlightMouseAccumulator.boundedOrientation(
                        physicalBody, frame.orientation(), thirdPerson && frontView);
        if (bounded == frame.orientation()) {
            return frame;
        }
        // correction turns the old look into the bounded one. In third person it swings the camera
        // about the collision origin; first-person position is kept.
        final FlightQuaternion correction =
                bounded.multiply(frame.orientation().conjugate());
        final FlightVector position =
                thirdPerson
                        ? frame.collisionOrigin().add(
                                correction.rotate(
                                        frame.position().subtract(frame.collisionOrigin())))
                        : frame.position();
        return new Frame(position, bounded, frame.collisionOrigin(), frame.reset());
    }

    /**
     * Carries the resulting position and orientation, the collision origin used for third-person
     * bounding, and whether this update snapped.
     */
    public record Frame(
            FlightVector position,
            FlightQuaternion orientation,
            FlightVector collisionOrigin,
            boolean reset) {
    }
}
