package com.vallerel.common.entity.boss;

import com.vallerel.common.entity.dragon.DragonAnimationController;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationController;

/**
 * Recovers the animation pipeline before switching animations when a reload is pending, the
 * requested stage differs from the active one, or the pipeline is empty.
 */
class RedDeathAnimationController<T extends BlueAnimatable> extends DragonAnimationController<T> {
    RedDeathAnimationController(T animatable, String name, int transitionLength,
            AnimationController.AnimationStateHandler<T> animation) {
        super(animatable, name, transitionLength, animation);
    }

    @Override
    public void setAnimation(Animation currentAnim) {
        String activeStageName = currentAnimation == null ? null : currentAnimation.animationCache().name();
        // Read these before calling super, because super replaces currentAnimation.
        boolean emptyPipeline = needsPipelineRecovery(currentAnim);
        boolean stageChange = requestsDifferentStage(currentAnim, activeStageName);
        // A pending reload takes precedence in the recovery label, then an empty pipeline, then a
        // route change.
        if (needsAnimationReload || stageChange || emptyPipeline) {
            recoverAnimationPipeline(needsAnimationReload ? "resource-reload"
                    : emptyPipeline ? "empty-pipeline" : "route-change");
        }
        super.setAnimation(currentAnim);
    }

    /**
     * A single-stage request counts as a change only when its stage name differs from the active one.
     */
    static boolean requestsDifferentStage(Animation requestedAnimation, String activeStageName) {
        // Multi-stage requests, null requests and an absent active animation never count as a
        // stage change, so they never trigger recovery on their own.
        if (requestedAnimation == null || requestedAnimation.getAnimationStages().size() != 1
                || activeStageName == null) {
            return false;
        }
        String requestedStageName = requestedAnimation.getAnimationStages().getFirst().animationName();
        return !activeStageName.equals(requestedStageName);
    }

    private boolean needsPipelineRecovery(Animation requestedAnimation) {
        // True only when something is requested while nothing is playing and nothing is queued.
        return requestedAnimation != null && currentAnimation == null && animationQueue.isEmpty();
    }
}
