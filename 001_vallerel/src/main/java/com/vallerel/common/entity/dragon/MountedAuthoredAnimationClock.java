/*
 * Tracks playback of one clip on a MountedAuthoredRig as an immutable value: advance, request and
 * enter each return a new clock. A clock either plays its clip at a phase that grows by elapsed
 * ticks times cadence, or holds exactly one source pose and blends from it over transitionLength
 * ticks. While a blend runs, the phase stays at zero. Every state passes through the one
 * constructor, which enforces these bounds. The sample methods hand the phase or the blend
 * fraction to the rig, which builds the actual poses.
 */
package com.vallerel.common.entity.dragon;

/**
 * Immutable playback state for one cached clip played at a caller-supplied cadence.
 */
public final class MountedAuthoredAnimationClock {

    public static final double MAXIMUM_CADENCE = 8.0D;

    private final MountedAuthoredRig rig;
    private final String clip;
    private final double phase;
    private final double cadence;
    private final MountedAuthoredPose source;
    private final double transitionAge;
    private final double transitionLength;

    private MountedAuthoredAnimationClock(MountedAuthoredRig rig, String clip, double phase, double cadence,
            MountedAuthoredPose source, double transitionAge, double transitionLength) {
        if (rig == null) {
            throw new IllegalArgumentException("A cached rig is required");
        }
        rig.clip(clip);
        // Permitted values are a phase from 0 to 1e12, a cadence from 0 to 8, a transition length
        // of at most 200, and an age no greater than the length.
        if (!Double.isFinite(phase) || phase < 0.0D || phase > 1_000_000_000_000.0D
                || !Double.isFinite(cadence) || cadence < 0.0D || cadence > MAXIMUM_CADENCE
                || !Double.isFinite(transitionAge) || !Double.isFinite(transitionLength)
                || transitionAge < 0.0D || transitionLength < 0.0D || transitionLength > 200.0D
                || transitionAge > transitionLength) {
            throw new IllegalArgumentException("Invalid mounted clock");
        }
        // The check is reference identity on the rig, not equality.
        if (source != null && source.rig != rig) {
            throw new IllegalArgumentException("Transition source belongs to another rig");
        }
        // With no source, both age and length must be zero. With a source, the length must be
        // positive and the age strictly less than it. A finished blend must therefore drop its
        // source, and a blend fraction never divides by zero.
        if ((source == null && (transitionAge != 0.0D || transitionLength != 0.0D))
                || (source != null && (transitionLength <= 0.0D || transitionAge >= transitionLength))) {
            throw new IllegalArgumentException("Transition state must retain exactly one live source");
        }
        this.rig = rig;
        this.clip = clip;
        this.phase = phase;
        this.cadence = cadence;
        this.source = source;
        this.transitionAge = transitionAge;
        this.transitionLength = transitionLength;
    }

    public static MountedAuthoredAnimationClock start(MountedAuthoredRig rig, String clip, double cadence) {
        return new MountedAuthoredAnimationClock(rig, clip, 0.0D, cadence, null, 0.0D, 0.0D);
    }

    /** Rebuilds a clock from previously saved state. */
    public static MountedAuthoredAnimationClock restore(MountedAuthoredRig rig, String clip, double phaseTicks,
            double cadence, MountedAuthoredPose transitionSource, double transitionAge, double transitionLength) {
        return new MountedAuthoredAnimationClock(rig, clip, phaseTicks, cadence, transitionSource,
                transitionAge, transitionLength);
    }

    public MountedAuthoredPose transitionSource() {
        return source;
    }

    public double transitionLengthTicks() {
        return transitionLength;
    }

    public String clip() {
        return clip;
    }

    public double phaseTicks() {
        return phase;
    }

    public double cadence() {
        return cadence;
    }

    public double transitionAgeTicks() {
        return transitionAge;
    }

    public boolean transitioning() {
        return source != null;
    }

    public int retainedSourcePoseCount() {
        return source == null ? 0 : 1;
    }

    /** Advances by elapsed ticks scaled by cadence; a running transition is finished before the phase moves. */
    public MountedAuthoredAnimationClock advance(double elapsedTicks) {
        if (!Double.isFinite(elapsedTicks) || elapsedTicks < 0.0D) {
            throw new IllegalArgumentException("Elapsed ticks must be finite and nonnegative");
        }
        // For example, 2 elapsed ticks at a cadence of 1.5 advance the clock by 3 ticks.
        double progressed = elapsedTicks * cadence;
        if (!Double.isFinite(progressed)) {
            throw new IllegalArgumentException("Clock overflow");
        }
        if (source == null) {
            return new MountedAuthoredAnimationClock(rig, clip, phase + progressed, cadence, null, 0.0D, 0.0D);
        }
        double remaining = transitionLength - transitionAge;
        // Example: with a length of 10 and an age of 8, the remaining time is 2. A progress of 1
        // gives age 9 and phase 0, while a progress of 3 ends the blend with phase 1 and no
        // source.
        if (progressed < remaining) {
            return new MountedAuthoredAnimationClock(
                    rig, clip, 0.0D, cadence, source, transitionAge + progressed, transitionLength);
        }
        return new MountedAuthoredAnimationClock(rig, clip, progressed - remaining, cadence, null, 0.0D, 0.0D);
    }

    /** Same clip only updates the cadence; another clip blends from the current sample unless the blend is zero. */
    public MountedAuthoredAnimationClock request(String nextClip, double nextCadence, double blendTicks,
            MountedAuthoredPose currentEvaluated) {
        if (!Double.isFinite(blendTicks) || blendTicks < 0.0D || blendTicks > 200.0D) {
            throw new IllegalArgumentException("Bounded blend duration required");
        }
        // Asking for the same clip keeps the phase and any running blend; only the cadence
        // changes, and the constructor still validates it.
        if (clip.equals(nextClip)) {
            return new MountedAuthoredAnimationClock(
                    rig, clip, phase, nextCadence, source, transitionAge, transitionLength);
        }
        return new MountedAuthoredAnimationClock(
                rig, nextClip, 0.0D, nextCadence,
                blendTicks == 0.0D ? null : sampleOnto(currentEvaluated), 0.0D, blendTicks);
    }

    /** Enters a clip, blending from an already evaluated pose of the same rig. */
    public static MountedAuthoredAnimationClock enter(MountedAuthoredRig rig, String clip, double cadence,
            double blendTicks, MountedAuthoredPose evaluatedSource) {
        if (evaluatedSource == null) {
            throw new IllegalArgumentException("An evaluated entry pose is required");
        }
        if (evaluatedSource.rig != rig) {
            throw new IllegalArgumentException("Entry pose belongs to another rig");
        }
        // A null evaluatedSource is rejected even when the blend is zero, in which case the source
        // is then discarded.
        return new MountedAuthoredAnimationClock(
                rig, clip, 0.0D, cadence, blendTicks == 0.0D ? null : evaluatedSource, 0.0D, blendTicks);
    }

    public MountedAuthoredPose sample() {
        // Uses the rig's rest pose as the base.
        return sampleOnto(rig.restPose());
    }

    public MountedAuthoredPose sampleOnto(MountedAuthoredPose basePose) {
        return source == null
                ? rig.overlay(basePose, clip, phase)
                : rig.blendOwned(basePose, source, clip, transitionAge / transitionLength);
    }

    public MountedAuthoredPose sampleAdditiveOnto(MountedAuthoredPose basePose, boolean ancestorsOnly) {
        return source == null
                ? rig.additiveOverlay(basePose, clip, phase, ancestorsOnly)
                : rig.blendAdditiveOwned(basePose, source, clip, transitionAge / transitionLength);
    }
}
