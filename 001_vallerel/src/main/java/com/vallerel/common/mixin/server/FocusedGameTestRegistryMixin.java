/*
 * Filters the result of getAllTestFunctions on class_4519. On return, the full collection is
 * passed to FocusedGameTestSelection.select together with the bda.gametest.focused system property
 * and comp_2219 as the key for each entry, and the selection replaces the returned collection.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.testing.FocusedGameTestSelection;

import java.util.Collection;

import net.minecraft.class_4519;
import net.minecraft.class_4529;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_4519.class)
public abstract class FocusedGameTestRegistryMixin {
	@Inject(method = "getAllTestFunctions", at = @At("RETURN"), cancellable = true)
	private static void bda$selectExactDiagnosticTests(
			CallbackInfoReturnable<Collection<class_4529>> callback) {
		Collection<class_4529> selected = FocusedGameTestSelection
				.select(callback.getReturnValue(), System.getProperty("bda.gametest.focused"),
						class_4529::comp_2219);
		// The count and the comp_2219 value of each kept entry are printed to standard output on
		// every call. An unset property reaches select as null, and select decides what that
		// means.
		System.out.println("BDA_FOCUSED_TEST_SELECTION count=" + selected.size()
				+ " tests=" + selected.stream().map(class_4529::comp_2219).toList());
		callback.setReturnValue(selected);
	}
}
