package com.vallerel.bda;

import com.vallerel.common.BDACreativeContents;
import com.vallerel.common.BDAItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Owns the mod's single creative tab. Entries are added to the register in the static block, so
 * they already exist by the time register is called.
 */
public final class BDACreativeModeTabs {
	private static final DeferredRegister<CreativeModeTab> TABS =
			DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "bda");

	private BDACreativeModeTabs() {
	}

	static {
		TABS.register("bda_items", () -> CreativeModeTab.builder()
				.title(Component.translatable("itemGroup.bda"))
				.icon(() -> new ItemStack(BDAItems.roundShield(1)))
				.displayItems(BDACreativeContents::populate)
				.build());
	}

	/**
	 * Hooks the tab register onto the mod event bus. It is called from registerItems after the
	 * item register, since the tab icon and contents refer to mod items.
	 */
	public static void register(IEventBus eventBus) {
		TABS.register(eventBus);
	}
}
