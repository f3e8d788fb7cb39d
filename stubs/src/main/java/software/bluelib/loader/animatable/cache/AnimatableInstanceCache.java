// Stand-in for BlueLib's AnimatableInstanceCache: hands out the animation manager of an animatable instance.
package software.bluelib.loader.animatable.cache;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;

public abstract class AnimatableInstanceCache<T extends BlueAnimatable> {
    protected final T animatable;

    protected AnimatableInstanceCache(T animatable) {
        this.animatable = animatable;
    }

    public abstract <A extends BlueAnimatable> AnimatableManager<A> getManagerForId(long uniqueId);
}
