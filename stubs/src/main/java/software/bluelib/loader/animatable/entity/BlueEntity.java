// Stand-in for BlueLib's BlueEntity: an animated entity with its own instance cache and controller resource.
package software.bluelib.loader.animatable.entity;

import net.minecraft.class_1297;
import net.minecraft.class_2960;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;

public interface BlueEntity extends BlueAnimatable {
    AnimatableInstanceCache<?> useCustomCache();

    class_2960 getControllerResource();

    @Override
    default AnimatableInstanceCache<?> getAnimatableInstanceCache() {
        return useCustomCache();
    }

    /** Records the trigger on the named controller of this entity. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((class_1297) this).method_5628()).tryTriggerAnimation(controllerName, animName);
    }
}
