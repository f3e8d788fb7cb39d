/*
 * Mixin accessor interface that gives read access to a model part's private cube list through
 * bda$mountedRiderCubes.
 */
package com.vallerel.common.mixin.client;

import java.util.List;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the cuboids of a model part.
 */
@Mixin(class_630.class)
public interface MountedRiderModelPartAccessor {
    @Accessor("cubes")
    List<class_630.class_628> bda$mountedRiderCubes();
}
