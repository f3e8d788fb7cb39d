package com.vallerel.core.api;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

import org.jetbrains.annotations.NotNull;

/**
 * Builds text components from plain strings.
 */
public final class Text {

	/**
	 * Only static helpers live here, so no instance is ever created.
	 */
	private Text() {
	}

	/**
	 * The string is taken as literal text, not as a translation key.
	 */
	@NotNull
	public static class_5250 toMutableComponent(@NotNull String pText) {
		return class_2561.method_43470(pText);
	}

}
