// Stand-in for BlueLib's BlueRenderLayer: a layer called before rendering, for each bone, and after.
package software.bluelib.loader.renderer.base;

import net.minecraft.class_2960;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.renderer.context.IRenderContext;

public abstract class BlueRenderLayer<T extends BlueAnimatable> {
    private final BlueRenderer<T> renderer;

    protected BlueRenderLayer(BlueRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public BlueRenderer<T> getRenderer() {
        return renderer;
    }

    protected class_2960 getTextureResource(T animatable) {
        return renderer.getTextureResource(animatable);
    }

    public void preRender(IRenderContext<T> context) {
    }

    public void renderForBone(BoneCache bone, IRenderContext<T> context) {
    }

    public void render(IRenderContext<T> context) {
    }
}
