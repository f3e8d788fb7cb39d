// Stand-in for BlueLib's FullRenderContext: a render pass with its render type and vertex buffer.
package software.bluelib.loader.renderer.context;

import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import software.bluelib.loader.cache.model.ModelCache;

public record FullRenderContext<T>(class_4587 poseStack, T animatable, ModelCache model, class_1921 renderType,
                                   class_4597 bufferSource, class_4588 buffer, boolean isReRender, float partialTick,
                                   int packedLight, int packedOverlay, int color) implements IRenderContext<T> {
}
