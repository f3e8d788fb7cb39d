/*
 * Starts a controller's very first airborne clip without blending, then restores the usual blend
 * once the controller is running. setAnimation looks only at the first usable animation it
 * receives. If that animation's first stage names a clip ending in ".fly", ".glide", ".hover" or
 * ".dive", it sets the transition length to zero and raises restoreInitialBlend.
 * handleAnimationState then puts back the constructor's blend ticks on the first call that sees
 * the RUNNING state.
 */
package com.vallerel.common.entity.dragon;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.Animation;
import software.bluelib.loader.animation.AnimationController;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.animation.state.PlayState;

class AuthoredDragonAnimationController<T extends BlueAnimatable> extends NightFuryAnimationController<T> {
    /**
     * The constructor's blend length is kept here because transitionLength is overwritten with 0
     * and must be restored later.
     */
    private final int ordinaryBlendTicks;
    /**
     * This is a one-way latch, so only one animation is ever checked for an airborne first clip. A
     * null animation or one with no stages does not set it.
     */
    private boolean selectedInitialPose;
    private boolean restoreInitialBlend;

    AuthoredDragonAnimationController(
        T pAnimatable,
        String pName,
        int pBlendTicks,
        DragonRigAssets.Species pSpecies,
        AnimationController.AnimationStateHandler<T> pHandler
    ) {
        super(pAnimatable, pName, pBlendTicks, pHandler);
        this.ordinaryBlendTicks = pBlendTicks;
    }

    @Override
    protected PlayState handleAnimationState(AnimationState<T> pState) {
        // The check runs before delegating. For example, with 5 blend ticks and a first clip
        // "x.fly", transitions use 0 ticks until the first RUNNING call, then 5 ticks.
        if (this.restoreInitialBlend && this.animationState == AnimationController.State.RUNNING) {
            this.transitionLength(this.ordinaryBlendTicks);
            this.restoreInitialBlend = false;
        }
        return super.handleAnimationState(pState);
    }

    @Override
    public void setAnimation(Animation pAnimation) {
        if (!this.selectedInitialPose && pAnimation != null && !pAnimation.getAnimationStages().isEmpty()) {
            this.selectedInitialPose = true;
            String clip = pAnimation.getAnimationStages().getFirst().animationName();
            if (clip.endsWith(".fly")
                || clip.endsWith(".glide")
                || clip.endsWith(".hover")
                || clip.endsWith(".dive")) {
                this.transitionLength(0);
                this.restoreInitialBlend = true;
            }
        }

        if (this.restoreInitialBlend) {
            // An airborne first pose starts without blending until the controller is running.
            this.transitionLength(0);
        }
        super.setAnimation(pAnimation);
    }
}
