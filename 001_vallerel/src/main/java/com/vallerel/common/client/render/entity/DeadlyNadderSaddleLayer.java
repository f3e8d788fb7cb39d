/*
 * Draws a separate saddle model on the Nadder while it is saddled, hooked to the torso bone. On
 * each qualifying call it looks up the baked saddle model in the client cache and renders its
 * saddle_overlay bone recursively with the saddle's own render type and buffer. It reuses the body
 * pass's pose stack, partial tick, light, overlay and color.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.internal.BDAResource;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

import software.bluelib.loader.cache.ResourceCache;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.cache.model.ModelCache;
import software.bluelib.loader.renderer.base.BlueRenderLayer;
import software.bluelib.loader.renderer.base.BlueRenderer;
import software.bluelib.loader.renderer.context.FullRenderContext;
import software.bluelib.loader.renderer.context.IRenderContext;

final class DeadlyNadderSaddleLayer extends BlueRenderLayer<DeadlyNadderEntity> {

    private static final class_2960 MODEL =
            BDAResource.resource("model/deadly_nadder_saddle.geo.json");

    private static final class_2960 TEXTURE =
            BDAResource.resource("textures/entity/deadly_nadder/deadly_nadder_saddle.png");

    /**
     * Built once from TEXTURE and used both as the context's render type and to fetch the vertex
     * buffer from the buffer source.
     */
    private static final class_1921 SADDLE = class_1921.method_23578(TEXTURE);

    DeadlyNadderSaddleLayer(BlueRenderer<DeadlyNadderEntity> pRenderer) {
        super(pRenderer);
    }

    @Override
    public void renderForBone(BoneCache pBone, IRenderContext<DeadlyNadderEntity> pContext) {
        // Only the torso bone triggers the draw, so the saddle takes the torso's current
        // transform. Re-render passes and unsaddled dragons draw nothing.
        if (pBone == null || !"torso".equals(pBone.getName())) return;
        if (pContext.isReRender()) return;
        if (!pContext.animatable().isSaddled()) return;

        // If the saddle model is not in the baked cache or lacks a saddle_overlay bone, the layer
        // returns and draws nothing.
        ModelCache model = BDAAnimalModel.findCached(
                ResourceCache.Client.getBakedModels(), MODEL, ".geo.json");
        if (model == null) return;
        BoneCache saddle = model.getBone("saddle_overlay").orElse(null);
        if (saddle == null) return;

        // The body context is swapped for the saddle model and SADDLE's buffer, while the pose,
        // timing, lighting and color from the body pass carry over.
        FullRenderContext<DeadlyNadderEntity> context = new FullRenderContext<>(
                pContext.poseStack(),
                pContext.animatable(),
                model,
                SADDLE,
                pContext.bufferSource(),
                pContext.bufferSource().getBuffer(SADDLE),
                true,
                pContext.partialTick(),
                pContext.packedLight(),
                pContext.packedOverlay(),
                pContext.color());
        this.getRenderer().renderRecursively(saddle, context);
    }
}
