/*
 * Contract for a data registry with an id and type that reloads from a resource manager, syncs to
 * a player and exposes an observable.
 */
package com.vallerel.common.data;

import com.vallerel.core.api.reactive.BasicObservable;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

public interface BDADataRegistry {
   class_2960 getId();

   class_3264 getType();

   BasicObservable<? extends BDADataRegistry> getObservable();

   void reload(class_3300 resourceManager);

   void sync(class_3222 player);
}
