/*
 * Wraps the library AnimationController so each handleAnimationState call records the stage
 * requested through setAnimation, the resulting PlayState, and the reset and recovery counts. It
 * then hands a snapshot to DragonAnimationDiagnostics when diagnostics are enabled and the
 * animatable implements DragonAnimationDiagnosticSource. A fingerprint of the controller state
 * throttles publishing: a changed state publishes at once, and an unchanged one publishes at most
 * once per heartbeat.
 */
package com.vallerel.common.entity.dragon;

import java.util.List;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationController;
import software.bluelib.loader.animation.AnimationProcessor;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

/**
 * Dragon-local controller that publishes animation diagnostics and can reset its animation pipeline.
 */
public class DragonAnimationController<T extends BlueAnimatable> extends AnimationController<T> {
    /**
     * 500,000,000 ns is half a second; an unchanged fingerprint is republished only after this
     * long since the last publish.
     */
    static final long DIAGNOSTIC_HEARTBEAT_NANOS = 500_000_000L;

    private String requestedStage = "STOP";
    private PlayState lastPlayState = PlayState.STOP;
    private long resetCount;
    private long recoveryCount;
    private String lastResetCause = "none";
    private long lastDiagnosticFingerprint = Long.MIN_VALUE;
    /**
     * Both fields start at Long.MIN_VALUE so that the first check publishes. For any realistic
     * System.nanoTime value, now minus MIN_VALUE overflows to a negative or very large elapsed
     * value, and either one fails the throttle test.
     */
    private long lastDiagnosticPublishNanos = Long.MIN_VALUE;

    protected DragonAnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> animationHandler) {
        super(animatable, name, transitionTicks, animationHandler);
    }

    @Override
    protected PlayState handleAnimationState(AnimationState<T> animationState) {
        // The stage is cleared before the superclass runs, so it reflects only a setAnimation call
        // made during this handling. A STOP result then forces it back to STOP even if such a call
        // was made.
        this.requestedStage = "STOP";
        this.lastPlayState = super.handleAnimationState(animationState);
        if (this.lastPlayState == PlayState.STOP) {
            this.requestedStage = "STOP";
        }
        this.publishDiagnosticsIfNeeded(System.nanoTime());
        return this.lastPlayState;
    }

    @Override
    public void setAnimation(Animation animation) {
        this.requestedStage = describeAnimation(animation);
        super.setAnimation(animation);
    }

    @Override
    public void forceAnimationReset() {
        this.resetCount++;
        this.lastResetCause = "predicate-reset";
        super.forceAnimationReset();
    }

    /**
     * This calls super.forceAnimationReset rather than the override, so the reset is counted once
     * and the given cause is not replaced by predicate-reset. A null or blank cause is stored as
     * pipeline-recovery.
     */
    protected final void recoverAnimationPipeline(String cause) {
        this.currentAnimation = null;
        this.currentRawAnimation = null;
        this.animationQueue.clear();
        this.boneAnimationQueues.clear();
        this.boneSnapshots.clear();
        this.lastPollTime = -1D;
        this.resetCount++;
        this.recoveryCount++;
        this.lastResetCause = cause == null || cause.isBlank() ? "pipeline-recovery" : cause;
        super.forceAnimationReset();
    }

    final void publishDiagnosticsIfNeeded(long nowNanos) {
        if (!DragonAnimationDiagnostics.enabled()
                || !(this.animatable instanceof DragonAnimationDiagnosticSource source)) {
            return;
        }
        String activeStage = stageName(this.currentAnimation);
        AnimationProcessor.QueuedAnimation queued = this.animationQueue.peek();
        String queuedStage = stageName(queued);
        // The animation time and the clock are left out of the fingerprint, so a playing animation
        // alone never triggers a publish.
        long fingerprint = fingerprint(
                this.requestedStage,
                activeStage,
                queuedStage,
                this.animationState.name(),
                this.lastPlayState.name(),
                this.animationQueue.size(),
                this.needsAnimationReload,
                this.resetCount,
                this.recoveryCount,
                this.lastResetCause
        );
        long elapsed = nowNanos - this.lastDiagnosticPublishNanos;
        // Example: with an unchanged fingerprint and the last publish at 1.0e9 ns, a call at 1.4e9
        // gives an elapsed 4.0e8, below the heartbeat, so nothing is recorded; a call at 1.5e9
        // publishes. A negative elapsed value also publishes.
        if (fingerprint == this.lastDiagnosticFingerprint && elapsed >= 0L && elapsed < DIAGNOSTIC_HEARTBEAT_NANOS) {
            return;
        }
        this.lastDiagnosticFingerprint = fingerprint;
        this.lastDiagnosticPublishNanos = nowNanos;
        DragonAnimationDiagnostics.record(source.captureAnimationDiagnosticContext(),
                new DragonAnimationDiagnostics.ControllerSnapshot(
                        this.name,
                        this.requestedStage,
                        activeStage,
                        queuedStage,
                        this.animationState.name(),
                        this.lastPlayState.name(),
                        this.animationQueue.size(),
                        this.needsAnimationReload,
                        this.resetCount,
                        this.recoveryCount,
                        this.lastResetCause,
                        this.getAnimTime(),
                        nowNanos
                ));
    }

    static String describeAnimation(Animation animation) {
        if (animation == null) {
            return "<none>";
        }
        List<Animation.Stage> stages = animation.getAnimationStages();
        if (stages.isEmpty()) {
            return "<empty>";
        }
        if (stages.size() == 1) {
            return stages.getFirst().animationName();
        }
        return stages.getFirst().animationName() + " +" + (stages.size() - 1);
    }

    private static String stageName(AnimationProcessor.QueuedAnimation animation) {
        return animation != null && animation.animationCache() != null ? animation.animationCache().name() : "<none>";
    }

    /**
     * Folds each value's hash, with null counted as zero, into a running 64-bit value by xor and
     * then multiply, so the order of values matters. Two different states can share a result, and
     * such a change then shows only at the next heartbeat.
     */
    private static long fingerprint(Object... values) {
        long value = 0xcbf29ce484222325L;
        for (Object field : values) {
            value ^= field == null ? 0L : field.hashCode();
            value *= 0x100000001b3L;
        }
        return value;
    }
}
