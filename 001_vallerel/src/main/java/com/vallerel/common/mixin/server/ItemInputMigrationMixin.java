/*
 * Post-processes createItemStack on class_2290. The returned stack is run through
 * RoundShieldVariants.migrate, and the return value is replaced only when migrate gives back a
 * different object.
 */
package com.vallerel.common.mixin.server;

import com.vallerel.common.item.RoundShieldVariants;

import net.minecraft.class_1799;
import net.minecraft.class_2290;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2290.class)
public abstract class ItemInputMigrationMixin {
	// Applies the round shield migration to stacks created from command item input.
	@Inject(method = "createItemStack", at = @At("RETURN"), cancellable = true)
	private void bda$migrateCompleteCommandStack(int pCount, boolean pCheckOverstack,
			CallbackInfoReturnable<class_1799> pCallback) {
		class_1799 original = pCallback.getReturnValue();
		class_1799 migrated = RoundShieldVariants.migrate(original);
		// The identity check means migrate must return the same instance for an unchanged stack. A
		// new but equal stack still replaces the original, and if migrate returns null, that null
		// becomes the result.
		if (migrated != original) pCallback.setReturnValue(migrated);
	}
}
