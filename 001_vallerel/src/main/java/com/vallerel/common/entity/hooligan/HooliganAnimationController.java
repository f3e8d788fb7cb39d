package com.vallerel.common.entity.hooligan;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationController;

/**
 * Wraps the library controller so re-requesting the single-stage clip that is already playing,
 * during a reload, switches with no blend, then puts the normal blend back on a later request.
 */
class HooliganAnimationController<T extends BlueAnimatable> extends AnimationController<T> {
    /**
     * True between zeroing the transition for a reloaded clip and restoring it; while set,
     * ordinaryTransitionLength holds the length to restore.
     */
    private boolean restoringReloadedClip;
    private double ordinaryTransitionLength;

    HooliganAnimationController(
            final T animatable,
            final String name,
            final int transitionTicks,
            final AnimationStateHandler<T> animationHandler
    ) {
        super(animatable, name, transitionTicks, animationHandler);
    }

    @Override
    public void setAnimation(final Animation animation) {
        // Restore the normal blend once the instant switch of a reloaded clip is no longer transitioning.
        if (this.restoringReloadedClip && this.animationState != State.TRANSITIONING) {
            this.transitionLength = this.ordinaryTransitionLength;
            this.restoringReloadedClip = false;
        }

        final String activeStage = this.currentAnimation == null
                ? null
                : this.currentAnimation.animationCache().name();

        // A reload that re-requests the clip already playing switches instantly; keep the normal
        // transition length so it can be restored afterwards.
        if (this.needsAnimationReload
                && requestedClipOwnsActiveStage(animation, this.currentRawAnimation, activeStage)) {
            // Saved only on the first zeroing, so two reloads in a row do not store 0 as the
            // normal length.
            if (!this.restoringReloadedClip) this.ordinaryTransitionLength = this.transitionLength;
            this.transitionLength = 0.0D;
            this.restoringReloadedClip = true;
        }

        // Drop the active stage and everything queued when a reload is pending, when nothing is
        // playing or queued, or when a different clip is requested, so the request starts cleanly.
        final boolean emptyPipeline = this.currentAnimation == null && this.animationQueue.isEmpty();
        if (this.needsAnimationReload
                || emptyPipeline
                || this.currentAnimation != null
                && !requestedClipOwnsActiveStage(animation, this.currentRawAnimation, activeStage)) {
            // Clearing the queue, bone state and poll time here makes the base controller treat
            // the request as a fresh start rather than a continuation.
            this.evictActiveStage();
        }

        super.setAnimation(animation);
    }

    /**
     * Package-visible and static so the match can be checked without a controller; a null active
     * stage name never matches.
     */
    static boolean requestedClipOwnsActiveStage(
            final Animation requestedAnimation,
            final Animation currentRawAnimation,
            final String activeStageName
    ) {
        // The request matches the current animation, which has a single stage that is the one now playing.
        return requestedAnimation.equals(currentRawAnimation)
                && requestedAnimation.getAnimationStages().size() == 1
                && activeStageName != null
                && requestedAnimation.getAnimationStages().getFirst().animationName().equals(activeStageName);
    }

    private void evictActiveStage() {
        this.currentAnimation = null;
        this.currentRawAnimation = null;
        this.animationQueue.clear();
        this.boneAnimationQueues.clear();
        this.boneSnapshots.clear();
        // A negative poll time marks that no poll has happened yet for the new clip.
        this.lastPollTime = -1.0D;
        this.forceAnimationReset();
    }
}
