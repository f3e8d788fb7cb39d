// Stand-in for BlueLib's IRenderContext: what one render pass of an animatable carries.
package software.bluelib.loader.renderer.context;

import net.minecraft.class_4587;
import net.minecraft.class_4597;

import software.bluelib.loader.cache.model.ModelCache;

public interface IRenderContext<T> {
    class_4587 poseStack();

    T animatable();

    ModelCache model();

    class_4597 bufferSource();

    boolean isReRender();

    float partialTick();

    int packedLight();

    int packedOverlay();

    int color();
}
