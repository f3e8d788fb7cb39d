/*
 * Animated model for the boss. After the normal animation pass, handleAnimations overwrites each
 * bone named in the entity's hitbox pose with that pose's rotation, position and scale, so the
 * drawn model follows the hitbox pose. applyFiringChannels blends the root toward a sampled firing
 * pitch and sets the neck, neck2 and head outright. captureFiringFrame stores the transform
 * between two matrices, which RedDeathRenderer supplies from before and after its rotations.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.boss.RedDeathFirePose;
import com.vallerel.common.entity.boss.RedDeathModelPose;
import com.vallerel.common.internal.BDAResource;

import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

import org.joml.Matrix4f;

import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.renderer.base.BlueRenderer;

final class RedDeathModel extends BDAAnimalModel<RedDeathEntity> {
    /**
     * Holds the relative transform from the pre-rotation matrix to the post-rotation matrix. It is
     * replaced with a new matrix on every captureFiringFrame call.
     */
    private Matrix4f firingFrame = new Matrix4f();

    private static final class_2960 TEXTURE = BDAResource.resource("textures/entity/red_death/red_death.png");

    RedDeathModel() {
        super("red_death", 1);
    }

    void captureFiringFrame(Matrix4f pBefore, Matrix4f pAfter) {
        // Computes inverse(before) * after, the transform that maps the before frame onto the
        // after frame. Copying pBefore first leaves the caller's matrix untouched.
        firingFrame = new Matrix4f(pBefore).invert().mul(pAfter);
    }

    @Override
    public void handleAnimations(RedDeathEntity pDragon, long pInstanceId, AnimationState<RedDeathEntity> pState, float pPartialTick) {
        super.handleAnimations(pDragon, pInstanceId, pState, pPartialTick);
        pDragon.emitRenderedFlapCue(pPartialTick);
        // Override animated bones with the pose used for hitboxes
        for (Map.Entry<String, RedDeathModelPose.Transform> entry : pDragon.hitboxPose(pPartialTick).transforms().entrySet()) {
            BoneCache bone = getAnimationProcessor().getBone(entry.getKey());
            // Pose entries with no matching bone in this model are skipped.
            if (bone == null) {
                continue;
            }

            RedDeathModelPose.Transform t = entry.getValue();
            bone.updateRotation(
                    (float) t.rotation().field_1352,
                    (float) t.rotation().field_1351,
                    (float) t.rotation().field_1350
            );
            bone.updatePosition(
                    (float) t.position().field_1352,
                    (float) t.position().field_1351,
                    (float) t.position().field_1350
            );
            bone.updateScale(
                    (float) t.scale().field_1352,
                    (float) t.scale().field_1351,
                    (float) t.scale().field_1350
            );
            bone.resetStateChanges();
        }
    }

    static void applyFiringChannels(BoneCache root, BoneCache neck, BoneCache neck2, BoneCache head, boolean climbing, double seconds) {
        RedDeathFirePose.FiringPose pose = RedDeathFirePose.sample(climbing, seconds);
        // steady ramps linearly from 0 at 0 s to 0.75 at 0.5 s and then holds. At 0.25 s it is
        // 0.375, so the root pitch moves 37.5% of the way to the pose pitch and the root position
        // keeps 62.5% of its value.
        float steady = (float) (0.75 * Math.clamp(seconds / 0.5, 0.0, 1.0));
        root.setRotX(root.getRotX() + (pose.rootPitch() - root.getRotX()) * steady);
        root.updatePosition(root.getPosX() * (1f - steady), root.getPosY() * (1f - steady), root.getPosZ() * (1f - steady));
        // The neck, neck2 and head values are set directly rather than blended, so their animated
        // values are discarded. neck2 is held at -2.5 degrees, converted to radians.
        neck.updateRotation(pose.neckPitch(), 0f, 0f);
        neck.updatePosition(0f, -4f, 0f);
        neck2.updateRotation((float) Math.toRadians(-2.5), 0f, 0f);
        neck2.updatePosition(0f, 0f, 0f);
        head.updateRotation(pose.headPitch(), 0f, 0f);
        head.updatePosition(0f, 0f, pose.headZ());
        root.resetStateChanges();
        neck.resetStateChanges();
        neck2.resetStateChanges();
        head.resetStateChanges();
    }

    @Override
    public class_1921 getRenderType(RedDeathEntity pAnimatable, class_2960 pTexture) {
        return class_1921.method_23576(pTexture);
    }

    @Override
    public class_2960 getTextureResource(RedDeathEntity pAnimatable, BlueRenderer<RedDeathEntity> pRenderer) {
        // Uses the superclass texture while fallback resources are in use, and otherwise the fixed
        // red_death texture.
        return isUsingFallbackResources() ? super.getTextureResource(pAnimatable, pRenderer) : TEXTURE;
    }
}
