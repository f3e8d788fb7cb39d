/*
 * Static logging methods, one per level, each forwarding a text component to BaseLogger at a fixed
 * level, with an optional throwable for warn and error.
 */
package com.vallerel.core.api;

import com.vallerel.core.api.logger.BaseLogLevel;
import com.vallerel.core.api.logger.BaseLogger;

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;

/**
 * The static facade the mod logs through; {@link BaseLogger} skips its frames when it names the
 * caller.
 */
public final class Logger {

	private Logger() {
	}

	public static void info(@NotNull class_2561 pMessage) {
		BaseLogger.log(BaseLogLevel.INFO, pMessage);
	}

	/**
	 * SUCCESS is level 810, above INFO's 800, so a handler filtering at INFO still lets it
	 * through.
	 */
	public static void success(@NotNull class_2561 pMessage) {
		BaseLogger.log(BaseLogLevel.SUCCESS, pMessage);
	}

	public static void warn(@NotNull class_2561 pMessage) {
		BaseLogger.log(BaseLogLevel.WARNING, pMessage);
	}

	/**
	 * The throwable overloads pass it on with the message at the same level as their message-only
	 * twins.
	 */
	public static void warn(@NotNull class_2561 pMessage, @NotNull Throwable pThrowable) {
		BaseLogger.log(BaseLogLevel.WARNING, pMessage, pThrowable);
	}

	public static void error(@NotNull class_2561 pMessage) {
		BaseLogger.log(BaseLogLevel.ERROR, pMessage);
	}

	public static void error(@NotNull class_2561 pMessage, @NotNull Throwable pThrowable) {
		BaseLogger.log(BaseLogLevel.ERROR, pMessage, pThrowable);
	}

}
