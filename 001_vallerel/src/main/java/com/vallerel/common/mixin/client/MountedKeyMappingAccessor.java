/*
 * Mixin accessor pair that reads and writes a key mapping's private click count, used by the
 * shared fire click hook.
 */
package com.vallerel.common.mixin.client;

import net.minecraft.class_304;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_304.class)
public interface MountedKeyMappingAccessor {
    @Accessor("clickCount")
    int bda$getClickCount();

    @Accessor("clickCount")
    void bda$setClickCount(int value);
}
