/*
 * Hooks the static key-state and click entry points of key mappings. Both hooks ask
 * bda$matchingFireKey for the mappings that share the mounted fire binding's key. An empty set
 * lets vanilla handling run. Otherwise each hook updates every matching mapping itself and cancels
 * vanilla.
 */
package com.vallerel.common.mixin.client;

import com.vallerel.common.client.book.BDAKeyMappings;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When a key is bound to the mounted fire mapping, its presses and clicks are
 * applied to every mapping bound to that same key.
 */
@Mixin(class_304.class)
public abstract class MountedFireKeyMappingMixin {
    @Inject(method = "set", at = @At("HEAD"), cancellable = true)
    private static void bda$sharedFireState(class_3675.class_306 key, boolean down, CallbackInfo callback) {
        Set<class_304> matching = bda$matchingFireKey(key);
        if (matching.isEmpty()) {
            return;
        }
        for (class_304 mapping : matching) {
            mapping.method_23481(down);
        }
        // Cancelling skips vanilla handling for this key, so the loop above is the only state
        // update.
        callback.cancel();
    }

    @Inject(method = "click", at = @At("HEAD"), cancellable = true)
    private static void bda$sharedFireClick(class_3675.class_306 key, CallbackInfo callback) {
        Set<class_304> matching = bda$matchingFireKey(key);
        if (matching.isEmpty()) {
            return;
        }
        for (class_304 mapping : matching) {
            MountedKeyMappingAccessor clicks = (MountedKeyMappingAccessor) mapping;
            // Through the accessor, each matching mapping's click count goes up by exactly one for
            // each click.
            clicks.bda$setClickCount(clicks.bda$getClickCount() + 1);
        }
        callback.cancel();
    }

    private static Set<class_304> bda$matchingFireKey(class_3675.class_306 key) {
        class_310 client = class_310.method_1551();
        // An empty set is returned if the client or its options are not ready, if the key equals
        // the field_16237 constant, or if the key differs from the mounted fire binding's key.
        if (client == null || client.field_1690 == null || key.equals(class_3675.field_16237)
                || !key.equals(class_3675.method_15981(BDAKeyMappings.MOUNTED_FIRE.method_1428()))) {
            return Set.of();
        }
        // The identity-backed set compares mapping instances rather than equals. Every option
        // mapping bound to the pressed key is collected, including the fire mapping itself.
        Set<class_304> matching = Collections.newSetFromMap(new IdentityHashMap<>());
        for (class_304 mapping : client.field_1690.field_1839) {
            if (key.equals(class_3675.method_15981(mapping.method_1428()))) {
                matching.add(mapping);
            }
        }
        return matching;
    }
}
