// Stand-in for BlueLib's BaseRenderContext: a render pass without a chosen render type.
package software.bluelib.loader.renderer.context;

import net.minecraft.class_4587;
import net.minecraft.class_4597;

import software.bluelib.loader.cache.model.ModelCache;

public record BaseRenderContext<T>(class_4587 poseStack, T animatable, ModelCache model, class_4597 bufferSource,
                                   boolean isReRender, float partialTick, int packedLight, int packedOverlay, int color)
        implements IRenderContext<T> {
}
