/*
 * Keeps the mounted dragon's anatomy state for one tick interval as an immutable snapshot,
 * starting from `initial`. Each later frame is built by `next` or `replay` from telemetry, rider
 * input and clip choices. Render-side queries (`pose`, `authored`, `localGaze`, `requestedAim`,
 * `cameraEye`) read a frame at a partial tick, mostly clamped to 0..1, so values run from this
 * frame's start state toward the state `next` has already stored as targets. Successive frames
 * must share an epoch and advance by 1 to 10 ticks; `withInterval` or `withEpoch` rebases a frame
 * when that chain breaks. The rig and the terrain-bone index table are static and shared by all
 * frames.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.client.dragon.MountedRiderPose;
import com.vallerel.common.entity.dragon.NightFuryFlightAnimationRules.Route;

import java.util.stream.IntStream;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Mounted Night Fury anatomy state for one tick interval. Rendering interpolates inside the interval
 * and never mutates the frame.
 */
public final class MountedAnatomyFrame {
    /**
     * Bound in degrees for both the current and target rest pitch checked by the constructor.
     */
    public static final double REST_GAZE_DEGREES = 30.0D;
    /**
     * Bound for neck raise and its target, and the neck target `next` picks whenever rest gaze
     * applies.
     */
    public static final double REST_NECK_DEGREES = 10.0D;
    public static final double POSTURE_TRANSITION_TICKS = 4.0D;
    private static final MountedAuthoredRig RIG = MountedAuthoredRig.nightFury();
    /**
     * Indices of every rig bone whose name starts with "terrain_", in rig order; pose arrays hold
     * 9 doubles per bone, so bone i starts at i * 9.
     */
    private static final int[] SUPPORT = IntStream.range(0, RIG.boneCount())
        .filter(index -> RIG.boneNames().get(index).startsWith("terrain_")).toArray();
    /**
     * Each terrain bone carries four floats: pose slots 0 to 2 and slot 4 of that bone.
     */
    public static final int SUPPORT_VALUES = SUPPORT.length * 4;
    private final long tick;
    private final long epoch;
    private final MountedAuthoredAnimationClock base;
    private final MountedAuthoredAnimationClock action;
    private final int actionSequence;
    private final int blinkSequence;
    private final double blinkPhase;
    private final boolean blinking;
    private final boolean airborne;
    private final Route route;
    private final MountedRiderIntent intent;
    private final FlightVector rawGaze;
    /**
     * Not final only so `withGazeStart` can set it on a fresh copy; the constructor starts it
     * equal to `rawGaze`, which makes `localGaze` return a fixed vector.
     */
    private FlightVector rawGazeStart;
    private final double stageCadence;
    private final double restPitch;
    private final double restTarget;
    private final double neckRaise;
    private final double neckTarget;
    private final double yaw;
    private final double pitch;
    private final double targetYaw;
    private final double targetPitch;
    /**
     * Four spring channels: 0 adds to neck_base slot 2, 1 and 2 are seat angles about body right
     * and body forward, 3 drives the seat's slot 4 offset.
     */
    private final double[] motion;
    private final double[] velocity;
    private final double[] target;
    /**
     * Terrain support values at the start and end of the interval; `support` blends between them.
     */
    private final float[] supportStart;
    private final float[] supportEnd;

    /**
     * Rejects any incomplete or out-of-range state, so every stored value fits the bounds later
     * math relies on; `action` may be null and means no action clip.
     */
    public MountedAnatomyFrame(long tick, long epoch, MountedAuthoredAnimationClock base,
            MountedAuthoredAnimationClock action, int actionSequence, int blinkSequence,
            double blinkPhase, boolean blinking, boolean airborne, Route route, MountedRiderIntent intent,
            FlightVector rawGaze, double stageCadence, double restPitch, double restTarget,
            double neckRaise, double neckTarget, double yaw, double pitch, double targetYaw,
            double targetPitch, double[] motion, double[] velocity, double[] target,
            float[] supportStart, float[] supportEnd) {
        // Cadence must lie in (0, 4], and the ticks and epoch must be non-negative.
        if (!Double.isFinite(stageCadence) || stageCadence <= 0.0D || stageCadence > 4.0D || tick < 0L
                || epoch < 0L || base == null || route == null || intent == null || rawGaze == null
                || motion == null || velocity == null || target == null || supportStart == null
                || supportEnd == null || motion.length != 4 || velocity.length != 4 || target.length != 4
                || supportStart.length != SUPPORT_VALUES || supportEnd.length != SUPPORT_VALUES) {
            throw new IllegalArgumentException("Complete bounded mounted anatomy interval required");
        }
        for (double value : new double[] {blinkPhase, restPitch, restTarget, neckRaise, neckTarget,
                yaw, pitch, targetYaw, targetPitch }) {
            if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite mounted anatomy");
        }
        // Look yaw stays within ±95 degrees and pitch within ±55; the raw gaze must have unit
        // length within 1e-5.
        if (blinkPhase < 0.0D || blinkPhase > 1_000_000_000.0D
                || Math.abs(restPitch) > REST_GAZE_DEGREES || Math.abs(restTarget) > REST_GAZE_DEGREES
                || Math.abs(neckRaise) > REST_NECK_DEGREES || Math.abs(neckTarget) > REST_NECK_DEGREES
                || Math.abs(yaw) > 95.0D || Math.abs(pitch) > 55.0D
                || Math.abs(targetYaw) > 95.0D || Math.abs(targetPitch) > 55.0D
                || Math.abs(rawGaze.length() - 1.0D) > 0.00001D) {
            throw new IllegalArgumentException("Unbounded mounted anatomy");
        }
        for (double[] array : new double[][] { motion, velocity, target }) for (double value : array) {
            if (!Double.isFinite(value) || Math.abs(value) > 32.0D) throw new IllegalArgumentException("Unbounded anatomy response");
        }
        for (float[] array : new float[][] { supportStart, supportEnd }) for (float value : array) {
            if (!Float.isFinite(value) || Math.abs(value) > 16.0F) throw new IllegalArgumentException("Unbounded terrain support");
        }
        this.tick = tick; this.epoch = epoch; this.base = base; this.action = action;
        this.actionSequence = actionSequence; this.blinkSequence = blinkSequence;
        this.blinkPhase = blinkPhase; this.blinking = blinking; this.airborne = airborne;
        this.route = route; this.intent = intent; this.rawGaze = rawGaze; this.rawGazeStart = rawGaze; this.stageCadence = stageCadence;
        this.restPitch = restPitch; this.restTarget = restTarget; this.neckRaise = neckRaise;
        this.neckTarget = neckTarget; this.yaw = yaw; this.pitch = pitch; this.targetYaw = targetYaw;
        // Arrays are cloned on the way in, and the accessors clone on the way out, so callers
        // cannot alter a frame's state.
        this.targetPitch = targetPitch; this.motion = motion.clone(); this.velocity = velocity.clone();
        this.target = target.clone(); this.supportStart = supportStart.clone();
        this.supportEnd = supportEnd.clone();
    }

    /**
     * Builds the first frame: the base clock is restored at the startup clip, advanced by max(0,
     * startupTicks), with no action, the glide route, forward gaze, and all response and support
     * arrays zeroed.
     */
    public static MountedAnatomyFrame initial(long tick, long epoch, String startupClip, double stageCadence,
                                              double startupTicks) {
        var clock = MountedAuthoredAnimationClock.restore(RIG, startupClip, Math.max(0.0D, startupTicks),
            stageCadence, null, 0.0D, 0.0D);
        return new MountedAnatomyFrame(tick, epoch, clock, null, 0, 0, 0.0D, false, false,
            Route.GLIDE, MountedRiderIntent.NONE, FlightVector.BODY_FORWARD, stageCadence,
            0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D,
            new double[4], new double[4], new double[4], new float[SUPPORT_VALUES], new float[SUPPORT_VALUES]);
    }

    /**
     * Same as the full overload, using the airborne cadence as the ground cadence too.
     */
    public MountedAnatomyFrame next(long nextTick, long epoch, boolean airborne, String groundClip,
                                    double airborneCadence, DragonFlightTelemetry telemetry,
                                    NightFuryFlightAnimationRules.FlightHints hints,
                                    DragonFlightInput input, FlightVector groundGaze,
                                    String action, int actionSequence, double actionCadence,
                                    boolean blinking, int blinkSequence) {
        return next(nextTick, epoch, airborne, groundClip, airborneCadence, telemetry, hints, input,
            groundGaze, action, actionSequence, actionCadence, blinking, blinkSequence, airborneCadence);
    }

    /**
     * Advances to `nextTick`: picks and advances the base and action clocks, moves the rest pitch,
     * neck and look toward their targets, picks a new gaze target, steps the springs, and carries
     * terrain support forward.
     */
    public MountedAnatomyFrame next(long nextTick, long epoch, boolean airborne, String groundClip,
                                    double airborneCadence, DragonFlightTelemetry telemetry,
                                    NightFuryFlightAnimationRules.FlightHints hints,
                                    DragonFlightInput input, FlightVector groundGaze,
                                    String action, int actionSequence, double actionCadence,
                                    boolean blinking, int blinkSequence, double groundCadence) {
        // For example, from tick 5 only ticks 6 to 15 are accepted, and only in the same epoch.
        if (nextTick <= tick || nextTick - tick > 10L || epoch != this.epoch) {
            throw new IllegalArgumentException("Mounted interval needs an explicit lifecycle reset");
        }
        // An older action sequence keeps the current action running.
        if (this.actionSequence != 0 && actionSequence != this.actionSequence
                && actionSequence - this.actionSequence < 0) {
            actionSequence = this.actionSequence;
            action = this.action == null ? null : this.action.clip();
            if (this.action != null) actionCadence = this.action.cadence();
        }
        // An overlay clip that arrives under the current sequence is dropped when no action is
        // running or the running one is not an overlay, so an overlay starts only under a new
        // sequence.
        if (action != null && relativeAction(action)
                && (this.action == null || !relativeAction(this.action.clip()))
                && this.actionSequence != 0 && actionSequence == this.actionSequence) action = null;
        double ticks = nextTick - tick;
        MountedRiderIntent intent = input.riderIntent();
        // The route carried by this frame feeds the flight rules, which return the next route,
        // clip, cadence and transition length.
        var selection = NightFuryFlightAnimationRules.select(telemetry, hints, route, intent.reducedMotion());
        String nextClip = airborne ? selection.clipName() : groundClip;
        // Airborne cadence is the caller's cadence scaled by the rule's factor; on the ground the
        // ground cadence is used unscaled.
        double clipCadence = airborne ? airborneCadence * selection.cadence() : groundCadence;
        var advancedBase = base.advance(ticks);
        var advancedAction = this.action == null ? null : this.action.advance(ticks);
        boolean baseChanged = !advancedBase.clip().equals(nextClip);
        // An action is entered when none was running, its sequence changed, or its clip differs
        // from the running one.
        boolean enteringAction = action != null && (advancedAction == null
                || this.actionSequence != actionSequence || !advancedAction.clip().equals(action));
        // The pose at the end of the elapsed ticks is sampled only when a new base clip or action
        // needs it as its blend source or overlay reference.
        MountedAuthoredPose exactBase = baseChanged || enteringAction
                ? advancedBase.sampleOnto(RIG.restPose()) : null;
        // A new base clip blends in from that exact pose over the rule's transition ticks in the
        // air or 5 ticks on the ground; the same clip is only re-requested with the new cadence.
        advancedBase = baseChanged
                ? MountedAuthoredAnimationClock.enter(RIG, nextClip, clipCadence,
                airborne ? selection.transitionTicks() : 5.0D, exactBase)
                : advancedBase.request(nextClip, clipCadence, 0.0D, RIG.restPose());
        // A newly entered action blends over 3 ticks, except eat_overlay and plasma_blast_overlay,
        // which start at once. Its start pose is this frame's full authored pose at the end of the
        // interval, taken relative to the exact base pose for overlay clips.
        advancedAction = action == null ? null : !enteringAction
                ? advancedAction.request(action, actionCadence, 0.0D, RIG.restPose())
                : MountedAuthoredAnimationClock.enter(RIG, action, actionCadence,
                action.equals("eat_overlay") || action.equals("plasma_blast_overlay") ? 0.0D : 3.0D,
                relativeAction(action) ? RIG.relativeActionPose(
                        authored(ticks, false), exactBase) : authored(ticks, false));

        // Moves at most 7.5 degrees per tick: from 0 toward -20 over 2 ticks it reaches -15. The
        // new frame stores a rest target of 0.
        double nextRestPitch = approach(restPitch, restTarget, 7.5D * ticks);
        double nextNeck = approach(neckRaise, neckTarget, 2.5D * ticks);
        // Rest gaze holds on the ground or in first person and sets the next neck target to
        // REST_NECK_DEGREES; otherwise the target is 0.
        boolean restGaze = !airborne || intent.firstPerson();
        boolean saddleReturn = airborne && intent.firstPerson()
                && !input.freeLook() && !intent.returningGaze() && input.sequence() > 0L;
        // In the air the rider's local aim is used once input has a sequence or the ground gaze is
        // not a valid local aim; otherwise the normalized ground gaze is used.
        FlightVector aim = airborne && (input.sequence() != 0L
                || !DragonFlightInput.validLocalAim(groundGaze, true))
                ? input.localAimDirection() : groundGaze.normalizedOrZero();
        if (saddleReturn) aim = MountedSaddleView.returnTarget(true);
        boolean aiming = airborne && input.freeLook() && intent.deliberateGaze();
        // Airborne look follows the aim only during deliberate free look and otherwise faces body
        // forward; on the ground it follows the aim unless the sit rule below applies.
        FlightVector gazeTarget = aiming ? aim : airborne ? FlightVector.BODY_FORWARD : aim;
        if (!airborne && groundClip.equals("sit") && !intent.aiming()) gazeTarget = FlightVector.BODY_FORWARD;
        if (intent.aiming() && !aiming) gazeTarget = aim;
        // Yaw is measured from +z toward +x and pitch from the horizontal: gaze (1, 0, 0) gives
        // yaw 90 and pitch 0, and (0, 1, 1)/√2 gives yaw 0 and pitch 45.
        double nextTargetYaw = Math.toDegrees(Math.atan2(gazeTarget.x(), gazeTarget.z()));
        double nextTargetPitch = Math.toDegrees(Math.atan2(gazeTarget.y(), Math.hypot(gazeTarget.x(), gazeTarget.z())));
        // When aiming, the target becomes the angle between the gaze and the mouth's current
        // direction. The pose used for that holds the end-of-interval clips, terrain support and
        // neck raise, without the look response or blink.
        if (intent.aiming()) {
            var pose = advancedBase.sampleOnto(RIG.restPose());
            if (advancedAction != null) pose = sampleAction(advancedAction, pose, false);
            double[] values = pose.copyValues();
            values[RIG.index("neck_base") * 9] += Math.toRadians(nextNeck);
            float[] support = support(ticks);
            for (int index = 0; index < SUPPORT.length; index++) {
                int bone = SUPPORT[index] * 9;
                for (int axis = 0; axis < 3; axis++) values[bone + axis] = support[index * 4 + axis];
                values[bone + 4] = support[index * 4 + 3];
            }
            FlightVector mouth = mouthForward(MountedAuthoredPose.owned(RIG, values));
            nextTargetYaw = NightFuryMountedLook.wrap((float)(nextTargetYaw - Math.toDegrees(Math.atan2(mouth.x(), mouth.z()))));
            nextTargetPitch -= Math.toDegrees(Math.atan2(mouth.y(), Math.hypot(mouth.x(), mouth.z())));
        }
        double[] nextMotion = new double[4];
        double[] nextVelocity = new double[4];
        for (int index = 0; index < 4; index++) spring(index, ticks, nextMotion, nextVelocity);
        // Since at least one tick has passed, this equals supportEnd, so the new frame starts
        // where this one ended.
        float[] nextSupport = support(ticks);
        var endSupport = nextSupport.clone();
        // In the air, end support is scaled by (r - 1) / r, where r is the base transition's
        // remaining length divided by its cadence. If r drops by one each tick, starting at r = 4
        // the support runs 1, 0.75, 0.5, 0.25, 0, a linear fade. With no transition r is 0 and
        // support clears within one interval.
        if (airborne) {
            double remaining = advancedBase.transitioning()
                ? (advancedBase.transitionLengthTicks() - advancedBase.transitionAgeTicks())
                / Math.max(0.001D, advancedBase.cadence()) : 0.0D;
            double fade = remaining > 0.0D ? Math.max(0.0D, 1.0D - 1.0D / remaining) : 0.0D;
            for (int index = 0; index < endSupport.length; index++) endSupport[index] *= (float)fade;
        }
        // The blink phase restarts at 0 when the blink sequence changes. Yaw and pitch respond
        // toward this frame's targets at rates 12 and 10, the new yaw target is made continuous
        // within ±95, and pitch is clamped to ±55. The gaze start is the previous raw gaze only
        // for an airborne gaze return, so the gaze sweeps across the interval; otherwise it equals
        // the aim and the gaze does not change within the interval.
        return new MountedAnatomyFrame(nextTick, epoch, advancedBase, advancedAction, actionSequence,
            blinkSequence, blinkSequence == this.blinkSequence ? blinkPhase + ticks : 0.0D, blinking,
            airborne, selection.route(), intent, aim, airborneCadence,
            nextRestPitch, 0.0D, nextNeck, restGaze ? REST_NECK_DEGREES : 0.0D,
            NightFuryMountedLook.respond(yaw, targetYaw, ticks, 12.0D),
            NightFuryMountedLook.respond(pitch, targetPitch, ticks, 10.0D),
            NightFuryMountedLook.continuousYaw(targetYaw, nextTargetYaw, 95.0D),
            Math.clamp(nextTargetPitch, -55.0D, 55.0D),
            nextMotion, nextVelocity, motionTargets(telemetry, airborne && !intent.reducedMotion(), nextTick),
            nextSupport, endSupport).withGazeStart(
            airborne && (intent.returningGaze() || this.intent.returningGaze() || saddleReturn) ? rawGaze : aim);
    }

    /**
     * Replaces only the end-of-interval terrain support with the terrain bone values of `pose`,
     * keeping the start values and gaze start.
     */
    public MountedAnatomyFrame withGroundSupport(MountedAuthoredPose pose) {
        float[] support = new float[SUPPORT_VALUES];
        for (int index = 0; index < SUPPORT.length; index++) {
            int bone = SUPPORT[index] * 9;
            for (int axis = 0; axis < 3; axis++) support[index * 4 + axis] = (float)pose.value(bone + axis);
            support[index * 4 + 3] = (float)pose.value(bone + 4);
        }
        return new MountedAnatomyFrame(tick, epoch, base, action, actionSequence, blinkSequence,
            blinkPhase, blinking, airborne, route, intent, rawGaze, stageCadence, restPitch, restTarget, neckRaise, neckTarget,
            yaw, pitch, targetYaw, targetPitch, motion, velocity, target, supportStart, support).withGazeStart(rawGazeStart);
    }

    /**
     * Clips are advanced by partialTick without an upper clamp, so `next` can sample several ticks
     * ahead. In source-channel mode a settled clip samples only the locator ancestor channels and
     * the blink overlay is skipped.
     */
    public MountedAuthoredPose authored(double partialTick, boolean sourceChannelsOnly) {
        double ticks = Math.max(0.0D, partialTick);
        var basePose = base.advance(ticks);
        var pose = sourceChannelsOnly && !basePose.transitioning()
            ? RIG.sampleLocatorAncestors(RIG.restPose(), basePose.clip(), basePose.phaseTicks())
            : basePose.sampleOnto(RIG.restPose());
        if (action != null) {
            var actionPose = action.advance(ticks);
            pose = sampleAction(actionPose, pose, sourceChannelsOnly);
        }
        if (blinking && !sourceChannelsOnly) pose = RIG.overlay(pose, "blink", blinkPhase + ticks);
        return pose;
    }

    /**
     * Clips ending in "_overlay" are applied additively on top of the underlying pose.
     */
    private static boolean relativeAction(String clip) {
        return clip.endsWith("_overlay");
    }

    /**
     * Overlay clips add onto the given pose; other actions are sampled over it the same way the
     * base clip is.
     */
    private static MountedAuthoredPose sampleAction(MountedAuthoredAnimationClock clock,
            MountedAuthoredPose pose, boolean sourceChannelsOnly) {
        if (relativeAction(clock.clip())) return clock.sampleAdditiveOnto(pose, sourceChannelsOnly);
        return sourceChannelsOnly && !clock.transitioning()
                ? RIG.sampleLocatorAncestors(pose, clock.clip(), clock.phaseTicks())
                : clock.sampleOnto(pose);
    }

    /**
     * Builds the render pose in a fixed order, each step overwriting or adding to the one before
     * it. Clip pose, then terrain support overwrites, then the interpolated neck raise, then the
     * look response replacing head_ai and neck_ai slots 0 and 1, then the springs.
     */
    public MountedAuthoredPose pose(double partialTick, boolean sourceChannelsOnly) {
        double ticks = Math.clamp(partialTick, 0.0D, 1.0D);
        var pose = authored(ticks, sourceChannelsOnly).copyValues();
        float[] support = support(ticks);
        for (int index = 0; index < SUPPORT.length; index++) {
            int bone = SUPPORT[index] * 9;
            for (int axis = 0; axis < 3; axis++) pose[bone + axis] = support[index * 4 + axis];
            pose[bone + 4] = support[index * 4 + 3];
        }
        pose[RIG.index("neck_base") * 9] += Math.toRadians(
                approach(neckRaise, neckTarget, 2.5D * ticks));
        var response = DragonLookPose.fromTotal((float)NightFuryMountedLook.respond(yaw, targetYaw, ticks, 12.0D),
                (float)NightFuryMountedLook.respond(pitch, targetPitch, ticks, 10.0D));
        int head = RIG.index("head_ai") * 9;
        int neck = RIG.index("neck_ai") * 9;
        pose[head] = Math.toRadians(response.headPitch());
        pose[head + 1] = Math.toRadians(response.headYaw());
        pose[neck] = Math.toRadians(response.neckPitch());
        pose[neck + 1] = Math.toRadians(response.neckYaw());
        double[] animatedMotion = new double[4];
        double[] unusedVelocity = new double[4];
        // Springs are stepped from the stored state by the partial tick alone; velocity is not
        // kept. Channel 3 at its 0.055 limit moves the seat's slot 4 by -0.88.
        for (int index = 0; index < 4; index++) spring(index, ticks, animatedMotion, unusedVelocity);
        pose[RIG.index("neck_base") * 9 + 2] += animatedMotion[0];
        int seat = RIG.index("locator_seat") * 9;
        var rotation = FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT, animatedMotion[1])
                .multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_FORWARD, animatedMotion[2]));
        var euler = euler(rotation);
        MountedAuthoredPose.write(pose, seat, euler);
        pose[seat + 4] = -animatedMotion[3] * 16.0D;
        return MountedAuthoredPose.owned(RIG, pose);
    }

    /**
     * Blends linearly, then normalizes: start (1, 0, 0), end (0, 0, 1) at 0.5 gives (0.707, 0,
     * 0.707). A non-finite partial tick counts as 0.
     */
    public FlightVector localGaze(double partialTick) {
        if (rawGazeStart.equals(rawGaze)) return rawGaze;
        double ticks = Double.isFinite(partialTick) ? Math.clamp(partialTick, 0.0D, 1.0D) : 0.0D;
        return rawGazeStart.scale(1.0D - ticks).add(rawGaze.scale(ticks)).normalizedOrZero();
    }

    /**
     * Applies gaze yaw about body up, then pitch about body right; y is negated so an upward gaze
     * gives a negative pitch about right.
     */
    public FlightQuaternion gazeToWorld(FlightQuaternion body, double partialTick) {
        FlightVector gaze = localGaze(partialTick);
        return body
            .multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_UP, Math.atan2(gaze.x(), gaze.z())))
            .multiply(FlightQuaternion.fromAxisAngle(FlightVector.BODY_RIGHT,
                Math.atan2(-gaze.y(), Math.hypot(gaze.x(), gaze.z()))));
    }

    /**
     * The rest pitch part of `next`'s step, taken at a partial tick within 0..1.
     */
    public double restPitch(double partialTick) {
        return approach(restPitch, restTarget, 7.5D * Math.clamp(partialTick, 0.0D, 1.0D));
    }

    /**
     * Returns how far, in degrees, the look must turn for the mouth to face the gaze. The pose
     * used holds source channels, terrain support and neck raise but no look response. Yaw is
     * wrapped; pitch is not.
     */
    public NightFuryMountedLook.Aim requestedAim(double partialTick) {
        double ticks = Math.clamp(partialTick, 0.0D, 1.0D);
        var gaze = localGaze(ticks);
        var pose = authored(ticks, true).copyValues();
        float[] support = support(ticks);
        for (int index = 0; index < SUPPORT.length; index++) {
            int bone = SUPPORT[index] * 9;
            for (int axis = 0; axis < 3; axis++) pose[bone + axis] = support[index * 4 + axis];
            pose[bone + 4] = support[index * 4 + 3];
        }
        pose[RIG.index("neck_base") * 9] += Math.toRadians(
                approach(neckRaise, neckTarget, 2.5D * ticks));
        var mouth = mouthForward(MountedAuthoredPose.owned(RIG, pose));
        return new NightFuryMountedLook.Aim(
            NightFuryMountedLook.wrap((float)Math.toDegrees(Math.atan2(gaze.x(), gaze.z())
                - Math.atan2(mouth.x(), mouth.z()))),
            (float)Math.toDegrees(Math.atan2(gaze.y(), Math.hypot(gaze.x(), gaze.z()))
                - Math.atan2(mouth.y(), Math.hypot(mouth.x(), mouth.z()))));
    }

    /**
     * Takes the mouth locator's -z direction and turns it half a turn about Y by negating x and z,
     * matching the rotateY(PI) in `worldFrame`.
     */
    public static FlightVector mouthForward(MountedAuthoredPose pose) {
        Vector3d local = RIG.locatorFrame(pose, "locator_mouth")
            .transformDirection(new Vector3d(0.0D, 0.0D, -1.0D));
        return new FlightVector(-local.x, local.y, -local.z).normalizedOrZero();
    }

    /**
     * Order matters: translate, scale (width on x and z, height on y), rotate by the body, half
     * turn about Y, then lift 0.01 in that scaled, rotated space.
     */
    public static Matrix4d worldFrame(FlightVector position, FlightQuaternion rotation,
                                      double width, double height) {
        return new Matrix4d().translation(position.x(), position.y(),
            position.z()).scale(width, height, width)
            .rotate(new Quaterniond(rotation.x(), rotation.y(),
                rotation.z(), rotation.w()))
            .rotateY(Math.PI)
            .translate(0.0D, 0.01D, 0.0D);
    }

    public static FlightVector point(Matrix4d frame) {
        Vector3d point = frame.getTranslation(new Vector3d());
        return new FlightVector(point.x, point.y, point.z);
    }

    /**
     * Solves the rider pose from the seat's orientation, with the model's half turn applied, plus
     * body and gaze, and throws when no pose fits. The eye offset from the pelvis is scaled by
     * 0.9375 × playerScale / 16 (0.05859375 at scale 1). x and y are negated before it goes
     * through the frame.
     */
    public static FlightVector eye(Matrix4d modelViewFrame, FlightQuaternion body,
                                   FlightQuaternion gaze, double playerScale) {
        var seatRotation = modelViewFrame.getUnnormalizedRotation(new Quaterniond()).normalize();
        seatRotation.rotateY(Math.PI);
        var pose = MountedRiderPose.solve(new FlightQuaternion(seatRotation.w, seatRotation.x,
                seatRotation.y, seatRotation.z), body, gaze,
            new FlightVector(0.0D, 12.0D, 0.0D), FlightVector.ZERO, new FlightVector(0.0D, -3.5D, -4.0D));
        if (pose == null) throw new IllegalArgumentException("Rider gaze exceeds anatomical bounds");
        var relative = pose.skinEye().subtract(pose.pelvis());
        double scale = 0.9375D * playerScale / 16.0D;
        Vector3d eye = modelViewFrame.transformPosition(
            new Vector3d(-relative.x() * scale, -relative.y() * scale, relative.z() * scale));
        return new FlightVector(eye.x, eye.y, eye.z);
    }

    /**
     * Places the eye above the seat by an amount that depends on the world's up in body space.
     * Level (up = (0, 1, 0)) gives 0.22; up z 0.5 and y 0.866 gives 0.115, clamped to 0.12. The
     * divisor floor of 0.4 and the clamp keep it within 0.12 to 0.7, all scaled by playerScale
     * with a floor of 0.1.
     */
    public static FlightVector cameraEye(Matrix4d modelViewFrame, FlightQuaternion body, double playerScale) {
        double scale = Math.max(0.1D, playerScale);
        Vector3d worldUp = modelViewFrame.transformDirection(new Vector3d(0.0D, 1.0D, 0.0D)).normalize();
        FlightVector localUp = body.inverseRotate(new FlightVector(worldUp.x, worldUp.y, worldUp.z));
        double above = Math.clamp((0.22D - 0.24D * localUp.z()) / Math.max(0.4D, localUp.y()), 0.12D, 0.7D);
        return point(modelViewFrame).add(body.rotate(new FlightVector(0.0D, above * scale, 0.24D * scale)));
    }

    /**
     * Raises the camera as head_pose folds from 30 to 53 degrees, with smoothstep easing: a 41.5
     * degree fold gives progress 0.5 and a lift of 0.325 × scale.
     */
    public FlightVector cameraEye(Matrix4d modelViewFrame, FlightQuaternion body,
                                  double playerScale, double partialTick) {
        var clock = base.advance(Math.clamp(partialTick, 0.0D, 1.0D));
        var pose = clock.sampleOnto(RIG.restPose());
        double fold = -Math.toDegrees(pose.bone("head_pose").rotation().x());
        double progress = Math.clamp((fold - 30.0D) / 23.0D, 0.0D, 1.0D);
        progress = progress * progress * (3.0D - 2.0D * progress);
        return cameraEye(modelViewFrame, body, playerScale)
            .add(body.rotate(new FlightVector(0.0D, 0.65D * Math.max(0.1D, playerScale) * progress, 0.0D)));
    }

    /**
     * Blend is clamped to 0..1, so calls of one tick or more yield the end values.
     */
    private float[] support(double partialTick) {
        float[] support = new float[SUPPORT_VALUES];
        double blend = Math.clamp(partialTick, 0.0D, 1.0D);
        for (int index = 0; index < support.length; index++) {
            support[index] = (float)(supportStart[index]
                + (supportEnd[index] - supportStart[index]) * blend);
        }
        return support;
    }

    /**
     * Closed-form critically damped spring: x = target + (x0 + (v0 + ω·x0)·dt)·e^(-ω·dt). dt is
     * ticks / 20, capped at 0.5. Example: channel 1 at 0.1 with target 0, velocity 0, and 1 tick
     * gives dt 0.05, decay 0.387, value 0.0754. A clamped result zeroes the velocity, and channel
     * 3 never goes below 0.
     */
    private void spring(int channel, double ticks, double[] nextMotion, double[] nextVelocity) {
        double dt = Math.min(0.5D, Math.max(0.0D, ticks / 20.0D));
        double frequency = channel == 0 ? 30.0D : 19.0D;
        double decay = Math.exp(-frequency * dt);
        double relative = motion[channel] - target[channel];
        double preservedVelocity = velocity[channel] + frequency * relative;
        double bound = channel == 0 ? 0.05D : channel == 1 ? 0.20D : channel == 2 ? 0.27D : 0.055D;
        double value = target[channel] + (relative + preservedVelocity * dt) * decay;
        nextMotion[channel] = Math.clamp(value, channel == 3 ? 0.0D : -bound, bound);
        nextVelocity[channel] = nextMotion[channel] == value
            ? (velocity[channel] - frequency * preservedVelocity * dt) * decay : 0.0D;
    }

    /**
     * Maps telemetry to the four spring targets with the same bounds `spring` clamps to. All
     * targets are 0 when deflection is off, which `next` does on the ground or under reduced
     * motion. The flap term adds a stall-scaled |sin(tick × 0.92)| ripple of up to 0.01 on channel
     * 3.
     */
    private static double[] motionTargets(DragonFlightTelemetry telemetry, boolean allowDeflection, long tick) {
        if (!allowDeflection) return new double[4];
        double turn = Math.clamp(telemetry.normalizedTurnRate(), -1.0D, 1.0D);
        double slip = Math.clamp(telemetry.sideslipRadians() / 0.55D, -1.0D, 1.0D);
        double lift = Math.clamp(telemetry.liftDemand(), 0.0D, 1.0D);
        double acceleration = Math.clamp(telemetry.normalizedAcceleration(), 0.0D, 1.0D);
        double load = Math.clamp((telemetry.loadFactor() - 1.0D) / 3.0D, -1.0D, 1.0D);
        double dive = Math.clamp(telemetry.dive(), 0.0D, 1.0D);
        double angularPitch = Math.clamp(telemetry.bodyAngularVelocity().x(), -0.35D, 0.35D);
        double angularYaw = Math.clamp(telemetry.bodyAngularVelocity().y(), -0.35D, 0.35D);
        double angularRoll = Math.clamp(telemetry.bodyAngularVelocity().z(), -0.35D, 0.35D);
        double flap = Math.abs(Math.sin(tick * 0.92D) * Math.clamp(telemetry.stall(), 0.0D, 1.0D)) * 0.010D;
        return new double[] {
            Math.clamp(turn * 0.025D + angularYaw * 0.055D, -0.05D, 0.05D),
            Math.clamp(dive * 0.11D - lift * 0.04D - acceleration * 0.04D
                - angularPitch * 0.16D, -0.20D, 0.20D),
            Math.clamp(-turn * 0.16D - slip * 0.055D - angularRoll * 0.18D, -0.27D, 0.27D),
            Math.clamp(Math.max(0.0D, load) * 0.032D + lift * 0.018D + flap, 0.0D, 0.055D)
        };
    }

    /**
     * Steps toward the target by at most maximumStep: approach(0, 10, 2.5) is 2.5, approach(9, 10,
     * 2.5) is 10.
     */
    private static double approach(double current, double target, double maximumStep) {
        return current + Math.clamp(target - current, -maximumStep, maximumStep);
    }

    /**
     * Derives x, y, z angles from the rotated basis vectors. When right has almost no x or y part,
     * x is fixed at 0 and z is taken from up instead.
     */
    private static FlightVector euler(FlightQuaternion rotation) {
        FlightVector right = rotation.right(), up = rotation.up(), forward = rotation.forward();
        double side = Math.hypot(right.x(), right.y());
        return new FlightVector(side > 0.0000001D ? Math.atan2(up.z(), forward.z()) : 0.0D,
            Math.atan2(-right.z(), side), side > 0.0000001D ? Math.atan2(right.y(), right.x())
            : Math.atan2(-up.x(), up.y()));
    }

    /**
     * Order: restPitch, restTarget, neckRaise, neckTarget, yaw, pitch, targetYaw, targetPitch.
     */
    public double[] response() { return new double[]{restPitch, restTarget, neckRaise, neckTarget, yaw, pitch, targetYaw, targetPitch}; }
    public long tick() { return tick; } public long epoch() { return epoch; }
    public MountedAuthoredAnimationClock base() { return base; }
    public MountedAuthoredAnimationClock action() { return action; }
    public int actionSequence() { return actionSequence; }
    public int blinkSequence() { return blinkSequence; }
    public double blinkPhase() { return blinkPhase; }
    public boolean blinking() { return blinking; } public boolean airborne() { return airborne; }
    public Route route() { return route; } public MountedRiderIntent intent() { return intent; }
    public FlightVector rawGaze() { return rawGaze; }
    public FlightVector rawGazeStart() { return rawGazeStart; }
    /**
     * Gives a copy with a new interpolation start for `localGaze`; the length tolerance of 1e-6 is
     * tighter than the constructor's 1e-5 for `rawGaze`.
     */
    public MountedAnatomyFrame withGazeStart(FlightVector start) {
        if (start == null || Math.abs(start.length() - 1.0D) > 0.000001D) {
            throw new IllegalArgumentException("A normalized gaze boundary is required");
        }
        MountedAnatomyFrame copy = new MountedAnatomyFrame(tick, epoch, base, action, actionSequence,
            blinkSequence, blinkPhase, blinking, airborne, route, intent, rawGaze, stageCadence,
            restPitch, restTarget, neckRaise, neckTarget, yaw, pitch, targetYaw, targetPitch,
            motion, velocity, target, supportStart, supportEnd);
        copy.rawGazeStart = start;
        return copy;
    }
    public double stageCadence() { return stageCadence; }
    public MountedAnatomyFrame withEpoch(long epoch) { return withInterval(tick, epoch); }
    /**
     * Rebases the frame onto a new tick and epoch with all other state unchanged, so `next` can be
     * called again after its interval check would fail.
     */
    public MountedAnatomyFrame withInterval(long tick, long epoch) {
        return new MountedAnatomyFrame(tick, epoch, base, action, actionSequence, blinkSequence,
            blinkPhase, blinking, airborne, route, intent, rawGaze, stageCadence, restPitch,
            restTarget, neckRaise, neckTarget, yaw, pitch, targetYaw, targetPitch, motion,
            velocity, target, supportStart, supportEnd).withGazeStart(rawGazeStart);
    }

    /**
     * Only for airborne frames exactly one tick after `previous` in the same epoch. Rest pitch,
     * neck raise, yaw and pitch become `previous`'s values advanced one full tick, while this
     * frame's targets stay. The gaze start takes `previous`'s raw gaze if either frame is
     * returning gaze.
     */
    public MountedAnatomyFrame continueLocalResponseFrom(MountedAnatomyFrame previous) {
        if (previous == null || previous.epoch != epoch || previous.tick + 1L != tick
                || !previous.airborne || !airborne) return this;
        return new MountedAnatomyFrame(tick, epoch, base, action, actionSequence, blinkSequence,
            blinkPhase, blinking, airborne, route, intent, rawGaze, stageCadence,
            previous.restPitch(1.0D), restTarget,
            approach(previous.neckRaise, previous.neckTarget, 2.5D),
            neckTarget, NightFuryMountedLook.respond(previous.yaw, previous.targetYaw, 1.0D, 12.0D),
            NightFuryMountedLook.respond(previous.pitch, previous.targetPitch, 1.0D, 10.0D),
            targetYaw, targetPitch, motion, velocity, target, supportStart, supportEnd)
            .withGazeStart(intent.returningGaze() || previous.intent.returningGaze()
                ? previous.rawGaze : rawGazeStart);
    }
    /**
     * Steps one airborne tick with the idle ground clip and a forward ground gaze, reusing the
     * stage cadence. A non-looping action that would have finished its clip after that tick is
     * dropped. Flight hints come from the environment and the current route.
     */
    public MountedAnatomyFrame replay(DragonFlightInput input, DragonFlightTelemetry telemetry,
                                      DragonFlightEnvironment environment, boolean hovering) {
        String continuedAction = action == null ? null : action.clip();
        if (action != null) {
            var clock = action.advance(1.0D);
            var clip = RIG.clip(clock.clip());
            if (!clip.looping() && !clock.transitioning() && clock.phaseTicks() >= clip.lengthTicks()) {
                continuedAction = null;
            }
        }
        return next(tick + 1L, epoch, true, "idle", stageCadence, telemetry,
            new NightFuryFlightAnimationRules.FlightHints(environment.takeoffActive()
                    || environment.launchHoverActive(), route == Route.LANDING,
                route == Route.FLARE, false, route == Route.RECOVERY_GLIDE, hovering),
            input, FlightVector.BODY_FORWARD, continuedAction, actionSequence,
            action == null ? 1.0D : action.cadence(), blinking, blinkSequence);
    }
    public double[] motion() { return motion.clone(); } public double[] velocity() { return velocity.clone(); }
    public double[] target() { return target.clone(); }
    public float[] supportStart() { return supportStart.clone(); } public float[] supportEnd() { return supportEnd.clone(); }
}
