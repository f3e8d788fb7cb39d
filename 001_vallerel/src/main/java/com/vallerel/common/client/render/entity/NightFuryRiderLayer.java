/*
 * A deprecated rider layer that subclasses DragonRiderLayer but supplies null as its translations
 * source, unlike the rider layer that NightFuryRenderer adds.
 */
package com.vallerel.common.client.render.entity;

import com.vallerel.common.entity.dragon.MountedDragonHost;

import net.minecraft.class_1309;

import software.bluelib.loader.animatable.base.BlueAnimatable;
import software.bluelib.loader.renderer.entity.BlueEntityRenderer;

@Deprecated(
   forRemoval = false
)
final class NightFuryRiderLayer<T extends class_1309 & BlueAnimatable & MountedDragonHost> extends DragonRiderLayer<T> {
   NightFuryRiderLayer(BlueEntityRenderer<T> pRenderer) {
      super(pRenderer, () -> null);
   }
}
