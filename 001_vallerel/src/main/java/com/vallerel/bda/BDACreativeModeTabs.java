/*
 * Builds one creative tab, "bda_items", in a static initializer and offers a hook that binds its
 * deferred register to a mod event bus.
 */
package com.vallerel.bda;

import com.vallerel.common.BDACreativeContents;
import com.vallerel.common.BDAItems;

import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_7924;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BDACreativeModeTabs {
	private static final DeferredRegister<class_1761> TABS =
			DeferredRegister.create(class_7924.field_44688, "bda");

	private BDACreativeModeTabs() {
	}

	static {
		// The entry is added when the class loads, before register can bind TABS. The icon
		// supplier and populate run only when the tab is built, so BDAItems is not read here.
		TABS.register("bda_items", () -> class_1761.builder()
				.method_47321(class_2561.method_43471("itemGroup.bda"))
				.method_47320(() -> new class_1799(BDAItems.roundShield(1)))
				.method_47317(BDACreativeContents::populate)
				.method_47324());
	}

	public static void register(IEventBus eventBus) {
		TABS.register(eventBus);
	}
}
