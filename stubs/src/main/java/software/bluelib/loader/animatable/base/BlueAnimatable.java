// Stand-in for BlueLib's BlueAnimatable: something with animation controllers and an instance cache holding them.
package software.bluelib.loader.animatable.base;

import net.minecraft.class_1297;

import software.bluelib.loader.animatable.cache.AnimatableInstanceCache;

public interface BlueAnimatable {
    AnimatableInstanceCache<?> getAnimatableInstanceCache();

    <T extends BlueAnimatable> void registerControllers(AnimatableManager.ControllerRegistrar<T> registrar);

    /** Animation time in ticks: an entity's age, otherwise 0. */
    default double getTick(Object object) {
        return object instanceof class_1297 entity ? entity.field_6012 : 0.0D;
    }
}
