/*
 * Adds an eviction step before the library controller's setAnimation, and the static ownership
 * check decides whether it runs. A pending needsAnimationReload forces eviction even for the same
 * clip.
 */
package com.vallerel.common.entity.animal;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationController;

/**
 * Animation controller that drops the active stage before switching, unless the request is the
 * same single-clip animation whose clip is already the active stage.
 */
class BirdAnimationController<T extends BlueAnimatable> extends AnimationController<T> {
    BirdAnimationController(
            T pAnimatable,
            String pName,
            int pTransitionTicks,
            AnimationStateHandler<T> pAnimationHandler
    ) {
        super(pAnimatable, pName, pTransitionTicks, pAnimationHandler);
    }

    @Override
    public void setAnimation(Animation pAnimation) {
        // The active stage name comes from the cached current animation, and is null when nothing
        // is playing.
        String activeStage = currentAnimation == null ? null : currentAnimation.animationCache().name();
        if (
                currentAnimation != null
                && (needsAnimationReload
                        || !requestedClipOwnsActiveStage(pAnimation, currentRawAnimation, activeStage))
        ) {
            evictActiveStage();
        }
        super.setAnimation(pAnimation);
    }

    static boolean requestedClipOwnsActiveStage(
            Animation pRequestedAnimation,
            Animation pCurrentRawAnimation,
            String pActiveStageName
    ) {
        // Example: requesting WALK again (one looping stage) while its stage is active returns
        // true and nothing is evicted. A play-then-loop animation has two stages, so it always
        // returns false.
        return pRequestedAnimation.equals(pCurrentRawAnimation)
                && pRequestedAnimation.getAnimationStages().size() == 1
                && pActiveStageName != null
                && pRequestedAnimation.getAnimationStages().getFirst().animationName().equals(pActiveStageName);
    }

    /**
     * Clears the current animation, the queues and the bone snapshots, then forces a reset, so
     * super.setAnimation starts from an empty controller.
     */
    private void evictActiveStage() {
        currentAnimation = null;
        currentRawAnimation = null;
        animationQueue.clear();
        boneAnimationQueues.clear();
        boneSnapshots.clear();
        lastPollTime = -1.0D;
        forceAnimationReset();
    }
}
