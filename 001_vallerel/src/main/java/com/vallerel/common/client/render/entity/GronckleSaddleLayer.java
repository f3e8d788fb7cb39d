/*
 * Draws the saddle, for saddled dragons only, as a second pass of the whole model with the saddle
 * texture. It reuses the current pose stack, buffer source, light, overlay and color through the
 * renderer's reRender.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.GronckleEntity;
import com.vallerel.common.internal.BDAResource;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4588;

import software.bluelib.loader.renderer.base.BlueRenderLayer;
import software.bluelib.loader.renderer.base.BlueRenderer;
import software.bluelib.loader.renderer.context.FullRenderContext;
import software.bluelib.loader.renderer.context.IRenderContext;

final class GronckleSaddleLayer extends BlueRenderLayer<GronckleEntity> {

    private static final class_2960 SADDLE_TEXTURE =
            BDAResource.resource("textures/entity/gronckle/gronckle_saddle.png");

    GronckleSaddleLayer(BlueRenderer<GronckleEntity> pRenderer) {
        super(pRenderer);
    }

    @Override
    public void render(IRenderContext<GronckleEntity> pContext) {
        // Skipped during re-render passes, so the saddle is drawn only from a primary pass.
        if (pContext.isReRender()) return;
        if (!pContext.animatable().isSaddled()) return;
        class_1921 layer =
                getRenderer().getRenderType(SADDLE_TEXTURE, pContext);
        // If no render type exists for the saddle texture, nothing is drawn.
        if (layer == null) return;
        class_4588 buffer = pContext.bufferSource().getBuffer(layer);
        getRenderer().reRender(new FullRenderContext<>(
                pContext.poseStack(), pContext.animatable(),
                pContext.model(), layer, pContext.bufferSource(), buffer, true,
                pContext.partialTick(), pContext.packedLight(),
                pContext.packedOverlay(), pContext.color()));
    }
}
