// Stand-in for BlueLib's InstancedAnimatableInstanceCache: one manager for the one animatable it belongs to.
package software.bluelib.loader.animatable.cache;

import software.bluelib.loader.animatable.base.AnimatableManager;
import software.bluelib.loader.animatable.base.BlueAnimatable;

public class InstancedAnimatableInstanceCache<T extends BlueAnimatable> extends AnimatableInstanceCache<T> {
    private AnimatableManager<?> manager;

    public InstancedAnimatableInstanceCache(T animatable) {
        super(animatable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A extends BlueAnimatable> AnimatableManager<A> getManagerForId(long uniqueId) {
        if (manager == null) manager = new AnimatableManager<>(animatable);
        return (AnimatableManager<A>) manager;
    }
}
