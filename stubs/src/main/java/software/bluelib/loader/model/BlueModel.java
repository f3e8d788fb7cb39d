// Stand-in for BlueLib's BlueModel: an animated model's resources, its baked bones and the per-frame run of its animations.
package software.bluelib.loader.model;

import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animation.AnimationProcessor;
import software.bluelib.loader.animation.AnimationState;
import software.bluelib.loader.cache.ResourceCache;
import software.bluelib.loader.cache.animations.AnimationCache;
import software.bluelib.loader.cache.animations.AnimationLibraryCache;
import software.bluelib.loader.cache.model.BoneCache;
import software.bluelib.loader.cache.model.ModelCache;
import software.bluelib.loader.geckolib.constant.DataTickets;
import software.bluelib.loader.renderer.base.BlueRenderer;

public abstract class BlueModel<T extends BlueAnimatable> {
    private final AnimationProcessor<T> animationProcessor = new AnimationProcessor<>();
    private ModelCache currentModel;

    public abstract class_2960 getModelResource(T animatable, BlueRenderer<T> renderer);

    public abstract class_2960 getTextureResource(T animatable, BlueRenderer<T> renderer);

    public abstract class_2960 getAnimationResource(T animatable);

    public class_1921 getRenderType(T animatable, class_2960 texture) {
        return class_1921.method_23578(texture);
    }

    /** The baked model under this id (or null); a different model than last time replaces the registered bones. */
    public ModelCache getBakedModel(class_2960 location) {
        ModelCache model = ResourceCache.Client.getBakedModels().get(location);
        if (model != currentModel) {
            currentModel = model;
            animationProcessor.setActiveModel(model);
        }
        return model;
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return animationProcessor;
    }

    public Optional<BoneCache> getBone(String name) {
        return Optional.ofNullable(animationProcessor.getBone(name));
    }

    public AnimationCache getAnimation(T animatable, String name) {
        AnimationLibraryCache library = ResourceCache.Client.getBakedAnimations().get(getAnimationResource(animatable));
        return library == null ? null : library.animations().get(name);
    }

    public void addAdditionalStateData(T animatable, long instanceId, BiConsumer<DataTickets.DataTicket<?>, Object> dataConsumer) {
    }

    /** Runs every controller of the instance at the state's tick plus the partial tick, then the custom animations. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState, float partialTick) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        Double tick = animationState.getData(DataTickets.TICK);
        double seekTime = (tick != null ? tick : animatable.getTick(animatable)) + partialTick;
        animationProcessor.tickAnimation(manager, seekTime, animationState, name -> getAnimation(animatable, name));
        setCustomAnimations(animatable, instanceId, animationState);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
