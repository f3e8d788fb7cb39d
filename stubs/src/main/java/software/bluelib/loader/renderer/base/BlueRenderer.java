// Stand-in for BlueLib's BlueRenderer: a renderer of animated models, as its render layers use it.
package software.bluelib.loader.renderer.base;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.model.BlueModel;
import software.bluelib.loader.renderer.context.IRenderContext;

public interface BlueRenderer<T extends BlueAnimatable> {
    BlueModel<T> getBlueModel();

    class_2960 getTextureResource(T animatable);

    class_1921 getRenderType(class_2960 texture, IRenderContext<T> context);

    /** Walks a bone and its visible children, handing each to the render layers. */
    void renderRecursively(BoneCache bone, IRenderContext<T> context);

    /** Walks the context's whole model again, e.g. for an overlay texture. */
    void reRender(IRenderContext<T> context);
}
