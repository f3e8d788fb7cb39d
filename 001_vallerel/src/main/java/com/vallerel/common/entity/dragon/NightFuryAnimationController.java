/*
 * Lets a new animation request first trigger recoverAnimationPipeline, labelled by cause, before
 * the parent setAnimation runs. Recovery happens when the same animation is asked for again after
 * it stopped with nothing queued, when a reload is pending while something plays, or when the
 * request neither owns the active stage nor continues a flight crossfade. The static helpers
 * compare only stage names and treat names ending in .fly, .glide, .hover or .dive as flight.
 */
package com.vallerel.common.entity.dragon;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationController;

/**
 * Night Fury animation delivery policy.
 */
class NightFuryAnimationController<T extends BlueAnimatable> extends DragonAnimationController<T> {
    NightFuryAnimationController(T pAnimatable, String pName, int pTransitionTicks,
            AnimationController.AnimationStateHandler<T> pAnimationHandler) {
        super(pAnimatable, pName, pTransitionTicks, pAnimationHandler);
    }

    @Override
    public void setAnimation(Animation pAnimation) {
        var activeStage = currentAnimation == null ? null : currentAnimation.animationCache().name();
        // Catches a finished request: the same animation asked for again once playback stopped
        // with no current stage and an empty queue.
        boolean exhaustedRequestedAnimation = pAnimation != null
                && currentAnimation == null
                && animationQueue.isEmpty()
                && animationState == AnimationController.State.STOPPED
                && pAnimation.equals(currentRawAnimation);
        if (exhaustedRequestedAnimation
                || (currentAnimation != null && (needsAnimationReload
                || shouldEvictActiveStage(pAnimation, currentRawAnimation, activeStage)))) {
            // Label precedence is exhausted first, then resource reload, else route change.
            recoverAnimationPipeline(exhaustedRequestedAnimation ? "exhausted-request" :
                    needsAnimationReload ? "resource-reload" : "route-change");
        }
        // Runs on every call, after any recovery.
        super.setAnimation(pAnimation);
    }

    /** A request for the already-active clip is ownership, not a route change. */
    static boolean shouldEvictActiveStage(
            Animation pRequestedAnimation,
            Animation pCurrentRawAnimation,
            String pActiveStageName) {
        // With active stage x.fly, a different single-stage request x.glide keeps the stage,
        // x.idle evicts it, and any other multi-stage request evicts it.
        if (requestedClipOwnsActiveStage(pRequestedAnimation, pCurrentRawAnimation, pActiveStageName)) {
            return false;
        }
        return !continuesFlightCrossfade(pRequestedAnimation, pActiveStageName);
    }

    private static boolean requestedClipOwnsActiveStage(
            Animation pRequestedAnimation,
            Animation pCurrentRawAnimation,
            String pActiveStageName) {
        // Ownership needs the same animation as the current raw one, plus one of its stages named
        // exactly like the active stage.
        return pRequestedAnimation != null
                && pRequestedAnimation.equals(pCurrentRawAnimation)
                && pActiveStageName != null
                && pRequestedAnimation.getAnimationStages().stream()
                        .anyMatch(stage -> stage.animationName().equals(pActiveStageName));
    }

    /** A single-stage flight request that follows an active flight stage keeps the crossfade. */
    private static boolean continuesFlightCrossfade(
            Animation pRequestedAnimation,
            String pActiveStageName) {
        if (pRequestedAnimation == null || pRequestedAnimation.getAnimationStages().size() != 1
                || pActiveStageName == null) {
            return false;
        }
        String requestedStageName = pRequestedAnimation.getAnimationStages().getFirst().animationName();

        return isFlightStage(pActiveStageName) && isFlightStage(requestedStageName);
    }

    /** Whether a single-stage request switches between flight and non-flight stages. */
    static boolean crossesFlightBoundary(Animation pRequestedAnimation, String pActiveStageName) {
        if (pRequestedAnimation == null || pRequestedAnimation.getAnimationStages().size() != 1
                || pActiveStageName == null) {
            return false;
        }
        final String requestedStageName = pRequestedAnimation.getAnimationStages().getFirst().animationName();
        // True when exactly one of the two names is a flight stage, as from x.fly to x.idle.
        return isFlightStage(pActiveStageName) != isFlightStage(requestedStageName);
    }

    private static boolean isFlightStage(String pStageName) {
        // A null name would throw here, so every caller checks for null first.
        return pStageName.endsWith(".fly") || pStageName.endsWith(".glide")
                || pStageName.endsWith(".hover") || pStageName.endsWith(".dive");
    }
}
