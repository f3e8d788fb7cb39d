/*
 * Keeps certain advancement roots navigable for a player even before any progress exists. On the
 * first flush, every root accepted by VanillaAdvancementTabs.visibleRoot is queued for a
 * visibility update; after each tree update such a root is taken out of the removals and, if newly
 * visible, added to the additions with its progress started and marked changed.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.server.advancement.VanillaAdvancementTabs;

import java.util.Optional;
import java.util.Set;

import net.minecraft.class_163;
import net.minecraft.class_167;
import net.minecraft.class_185;
import net.minecraft.class_2960;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_8779;
import net.minecraft.class_8781;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2985.class)
public abstract class VanillaAdvancementTabsMixin {
    @Shadow private class_163 field_46073;
    @Shadow private boolean field_13396;
    @Shadow @Final private Set<class_8781> field_41736;
    @Shadow @Final private Set<class_8779> field_13390;
    @Shadow @Final private Set<class_8779> field_13388;
    @Shadow public abstract class_167 method_12882(class_8779 holder);

    @Inject(method = "flushDirty", at = @At("HEAD"))
    private void bda$includeUnstartedNavigationRoots(class_3222 player, CallbackInfo callback) {
        // The flag limits this to the first flush, when all qualifying roots are queued at once.
        if (field_13396) {
            for (class_8781 root : field_46073.method_715()) {
                if (bda$navigationRoot(root)) {
                    field_41736.add(root);
                }
            }
        }
    }

    @Inject(method = "updateTreeVisibility", at = @At("TAIL"))
    private void bda$keepRootNavigable(
            class_8781 root, Set<class_8779> additions, Set<class_2960> removals,
            CallbackInfo callback
    ) {
        if (!bda$navigationRoot(root)) return;
        class_8779 holder = root.method_53649();
        // Removing the id keeps the root from being hidden even when the normal rules would drop
        // it.
        removals.remove(holder.comp_1919());
        // add returns false for an already visible root, so additions and progress are touched
        // only once.
        if (field_13390.add(holder)) {
            additions.add(holder);
            method_12882(holder);
            field_13388.add(holder);
        }
    }

    /**
     * Passes the node's id, whether it has no parent, whether it has a display, and the display's
     * flag, which defaults to true when there is no display.
     */
    private static boolean bda$navigationRoot(class_8781 node) {
        Optional<class_185> display = node.method_53647().comp_1913();
        return VanillaAdvancementTabs.visibleRoot(
                node.method_53649().comp_1919(), node.method_53651() == null,
                display.isPresent(), display.map(class_185::method_824).orElse(true));
    }
}
