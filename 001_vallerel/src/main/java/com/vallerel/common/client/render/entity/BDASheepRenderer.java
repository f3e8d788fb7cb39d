/*
 * Sheep renderer on the shared animal base with a model that, after the normal custom animations,
 * hides both wool bones and all their children when method_6629 is true. It shows them again when
 * it is false. Nothing is toggled while fallback resources are in use.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.animal.BDASheep;

import net.minecraft.class_5617;

import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.cache.model.BoneCache;

public final class BDASheepRenderer extends BDAAnimalRenderer<BDASheep> {
    public BDASheepRenderer(class_5617.class_5618 context) {
        super(context, new SheepModel());
        this.field_4673 = 0.5F;
    }

    private static final class SheepModel extends BDAAnimalModel<BDASheep> {
        private static final String BODY_WOOL_BONE = "Wool";
        private static final String LOOSE_WOOL_BONE = "loosewool (tobehiddenwhenwearingdragoncostume)";

        private SheepModel() {
            super("sheep", 22);
        }

        @Override
        public void setCustomAnimations(BDASheep animatable, long instanceId, AnimationState<BDASheep> animationState) {
            super.setCustomAnimations(animatable, instanceId, animationState);
            // Fallback resources lack the wool bones.
            if (this.isUsingFallbackResources()) {
                return;
            }

            // Both wool bones follow the same flag, so they are always shown or hidden together.
            this.setWoolHidden(BODY_WOOL_BONE, animatable.method_6629());
            this.setWoolHidden(LOOSE_WOOL_BONE, animatable.method_6629());
        }

        private void setWoolHidden(String boneName, boolean hidden) {
            // A bone missing from the model is skipped silently through the empty Optional.
            this.getBone(boneName).ifPresent(bone -> setBoneHidden(bone, hidden));
        }

        private static void setBoneHidden(BoneCache bone, boolean hidden) {
            // Hiding the bone and its children keeps any geometry attached below the wool in step
            // with it.
            bone.setHidden(hidden);
            bone.setChildrenHidden(hidden);
        }
    }
}
