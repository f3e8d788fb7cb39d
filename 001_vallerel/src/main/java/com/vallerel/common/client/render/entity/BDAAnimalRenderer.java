/*
 * Base renderer for animal entities that draws nothing until the model reports render resources
 * for the entity. Before a first render pass it scales the pose stack. Dragon life-stage hosts use
 * their stage's width and height scales. Other animals are halved when method_6109 returns true.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.DragonLifeStageHost;

import net.minecraft.class_1296;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.renderer.context.IRenderContext;
import software.bluelib.loader.renderer.entity.BlueEntityRenderer;

abstract class BDAAnimalRenderer<T extends class_1296 & BlueAnimatable> extends BlueEntityRenderer<T> {
    private final BDAAnimalModel<T> animalModel;

    protected BDAAnimalRenderer(class_5617.class_5618 context, BDAAnimalModel<T> model) {
        super(context, model);
        this.animalModel = model;
    }

    @Override
    public void method_3936(
            T animatable,
            float entityYaw,
            float partialTick,
            class_4587 poseStack,
            class_4597 bufferSource,
            int packedLight
    ) {
        // Returning before the super call skips the whole render for this frame.
        if (!this.animalModel.hasRenderResources(animatable)) {
            return;
        }

        super.method_3936(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void preRender(IRenderContext<T> ctx) {
        super.preRender(ctx);
        // Scaling happens only on the first pass; re-render passes keep the stack unchanged here.
        if (ctx.isReRender()) {
            return;
        }

        if (ctx.animatable() instanceof DragonLifeStageHost lifeStage) {
            DragonLifeStage stage = lifeStage.getDragonLifeStage();
            // The width scale is applied to both X and Z and the height scale to Y.
            ctx.poseStack().method_22905(stage.renderWidthScale(), stage.renderHeightScale(), stage.renderWidthScale());
        } else if (ctx.animatable().method_6109()) {
            ctx.poseStack().method_22905(0.5F, 0.5F, 0.5F);
        }
    }
}
