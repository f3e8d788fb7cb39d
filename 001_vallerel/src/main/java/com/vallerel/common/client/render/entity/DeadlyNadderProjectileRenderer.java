/*
 * Renders both Deadly Nadder projectile kinds. A spike is drawn as a spine mesh turned along its
 * spine direction, with the level's light and the spine's opacity. Any other entity type falls
 * into the fire branch, which draws a flat quad tinted 255, 184, 68 at full light. Each branch
 * pushes the pose stack, shifts from the interpolated entity position to a visual position, draws,
 * pops, and then calls the superclass render.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.projectile.DeadlyNadderFireProjectile;
import com.vallerel.common.entity.projectile.DeadlyNadderSpikeProjectile;
import com.vallerel.common.entity.projectile.DragonBreathVisuals;

import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_897;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class DeadlyNadderProjectileRenderer<T extends class_1297> extends class_897<T> {
    private static final class_2960 FIRE_TEXTURE =
            class_2960.method_60656("textures/item/fire_charge.png");
    private static final class_2960 SPINE_TEXTURE =
            class_2960.method_60655("bda", "textures/particle/nadder_spine.png");
    /**
     * Render types are built once from the two textures and reused for every frame.
     */
    private static final class_1921 FIRE_RENDER_TYPE =
            class_1921.method_23578(FIRE_TEXTURE);
    private static final class_1921 SPINE_RENDER_TYPE =
            class_1921.method_23580(SPINE_TEXTURE);

    public DeadlyNadderProjectileRenderer(class_5617.class_5618 pContext) {
        super(pContext);
        this.field_4673 = 0.1F;
    }

    @Override
    protected int method_24087(T pEntity, class_2338 pPos) {
        // Spines use the level's block light; fire is always drawn at full block light.
        return pEntity instanceof DeadlyNadderSpikeProjectile
                ? super.method_24087(pEntity, pPos)
                : 15;
    }

    @Override
    public void method_3936(T pEntity, float pYaw, float pPartialTick, class_4587 pPoseStack,
                       class_4597 pBuffer, int pLight) {
        // Computed once so the later branch and the embedded-spine check agree on the kind.
        boolean spine = pEntity instanceof DeadlyNadderSpikeProjectile;
        // An embedded spine whose target is handled by the spine layer is not drawn here.
        if (pEntity instanceof DeadlyNadderSpikeProjectile attachedSpike
                && attachedSpike.isEmbedded()
                && DragonSpineLayer.owns(attachedSpike.attachedTarget())) {
            return;
        }
        pPoseStack.method_22903();
        if (pEntity instanceof DeadlyNadderFireProjectile fire) {
            // The offset is the breath visual position minus the interpolated entity position,
            // moving the quad to where the breath is drawn.
            class_243 offset = DragonBreathVisuals.position(fire, pPartialTick)
                    .method_1020(fire.method_30950(pPartialTick));
            pPoseStack.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);
        }
        if (spine) {
            DeadlyNadderSpikeProjectile spineSpike = (DeadlyNadderSpikeProjectile) pEntity;
            class_243 renderOffset = spineSpike.spinePosition(pPartialTick)
                    .method_1020(spineSpike.method_30950(pPartialTick));
            pPoseStack.method_22904(renderOffset.field_1352, renderOffset.field_1351, renderOffset.field_1350);

            class_243 motion = spineSpike.spineDirection(pPartialTick);
            // Rotation is skipped when the checked value is non-finite or at most 1e-8, so a zero
            // or invalid direction leaves the mesh unrotated.
            if (Double.isFinite(motion.method_1027()) && motion.method_1027() > 1.0E-8) {
                // Turns the mesh's normalized (-1, -1, 0) axis onto the normalized spine
                // direction.
                pPoseStack.method_22907(new Quaternionf().rotationTo(
                        new Vector3f(-1.0F, -1.0F, 0.0F).normalize(),
                        motion.method_46409().normalize()));
            }
            NadderSpineMesh.square(
                    pBuffer.getBuffer(SPINE_RENDER_TYPE),
                    pPoseStack.method_23760(),
                    pLight,
                    spineSpike.spineOpacity(pPartialTick));
            // The pop comes before the superclass call, and the return skips the fire quad
            // entirely.
            pPoseStack.method_22909();
            super.method_3936(pEntity, pYaw, pPartialTick, pPoseStack, pBuffer, pLight);
            return;
        } else {
            // The fire branch applies the rotation from field_4676 before drawing its flat quad.
            pPoseStack.method_22907(this.field_4676.method_24197());
        }
        // Half extents of 0.38 give a 0.76 by 0.76 square centred on the pose origin.
        float halfWidth = 0.38F;
        float halfHeight = 0.38F;

        class_4587.class_4665 last = pPoseStack.method_23760();
        class_4588 consumer = pBuffer.getBuffer(FIRE_RENDER_TYPE);

        int red = 0xFF;
        int green = 0xB8;
        int blue = 0x44;

        // Corners go counter-clockwise from the lower left; V is 1 at the bottom edge and 0 at the
        // top.
        vertex(consumer, last, -halfWidth, -halfHeight, 0.0F, 1.0F, red, green, blue);
        vertex(consumer, last, halfWidth, -halfHeight, 1.0F, 1.0F, red, green, blue);
        vertex(consumer, last, halfWidth, halfHeight, 1.0F, 0.0F, red, green, blue);
        vertex(consumer, last, -halfWidth, halfHeight, 0.0F, 0.0F, red, green, blue);

        pPoseStack.method_22909();
        super.method_3936(pEntity, pYaw, pPartialTick, pPoseStack, pBuffer, pLight);
    }

    private static void vertex(class_4588 pConsumer, class_4587.class_4665 pPose,
                               float pX, float pY, float pU, float pV,
                               int pRed, int pGreen, int pBlue) {
        pConsumer.method_56824(pPose, pX, pY, 0.0F)
                .method_1336(pRed, pGreen, pBlue, 255)
                .method_22913(pU, pV)
                .method_22922(class_4608.field_21444)
                .method_60803(15 << 20 | 15 << 4)
                .method_60831(pPose, 0.0F, 1.0F, 0.0F);
    }

    @Override
    public class_2960 method_3931(T pEntity) {
        // Texture choice uses the same instanceof test as rendering, so any non-spike entity
        // reports the fire texture.
        return pEntity instanceof DeadlyNadderSpikeProjectile ? SPINE_TEXTURE : FIRE_TEXTURE;
    }
}
