/*
 * Checks logging through LogCache: lines logged via the Logger facade and BaseLogger must appear
 * there with a time stamp, the level name, the calling class and method, and a colour chosen by
 * level. A line may reach the cache after the call returns, so each check first polls for its
 * marker. The second test checks that a method marked @DisableLogging logs nothing but what it
 * passes to bypassAndLog.
 */
package com.vallerel.core.api.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.vallerel.core.api.Logger;

import java.util.logging.Level;

import net.minecraft.class_2561;

import org.junit.jupiter.api.Test;

class BaseLoggerTest {

	private static LogCache.LogEntry awaitLine(String marker) throws InterruptedException {
		// Waits at most five seconds (5e9 ns), rescanning the cache every 10 ms; fail throws, so
		// its return value only satisfies the compiler.
		long deadline = System.nanoTime() + 5_000_000_000L;
		while (System.nanoTime() < deadline) {
			for (LogCache.LogEntry entry : LogCache.getLogs())
				if (entry.message().contains(marker)) return entry;
			Thread.sleep(10);
		}
		return fail("no cached line with " + marker);
	}

	private static void assertLine(String level, String caller, String marker, int color, LogCache.LogEntry entry) {
		// matches needs the whole line to fit the pattern, so nothing may follow the marker.
		assertTrue(entry.message().matches("\\[\\d\\d:\\d\\d:\\d\\d] \\[" + level + "]: \\[BaseLoggerTest#" + caller + "] "
				+ marker), entry.message());
		assertEquals(color, entry.color(), entry.message());
	}

	@Test
	void facadeLinesAreCachedInTheLevelColourUnderTheRealCaller() throws InterruptedException {
		Logger.info(class_2561.method_43470("info-line"));
		Logger.warn(class_2561.method_43470("warn-line"));
		Logger.success(class_2561.method_43470("success-line"));
		Logger.error(class_2561.method_43470("error-line"), new IllegalStateException("boom"));
		// Colours go by identity: a JDK level of the same weight as ERROR falls back to white.
		BaseLogger.log(Level.SEVERE, class_2561.method_43470("severe-line"));

		String caller = "facadeLinesAreCachedInTheLevelColourUnderTheRealCaller";
		assertLine("INFO", caller, "info-line", 0x5DADE2, awaitLine("info-line"));
		assertLine("WARNING", caller, "warn-line", 0xFFA500, awaitLine("warn-line"));
		assertLine("SUCCESS", caller, "success-line", 0x00FF00, awaitLine("success-line"));
		assertLine("SEVERE", caller, "severe-line", 0xFFFFFF, awaitLine("severe-line"));
		// Checked apart because exception text follows the marker: a newline, Exception: boom,
		// another newline and then a tab-indented at frame.
		LogCache.LogEntry error = awaitLine("error-line");
		assertEquals(0xFF0000, error.color());
		assertTrue(error.message().contains("error-line\nException: boom\n\tat "), error.message());
	}

	@DisableLogging
	private static void quiet() {
		Logger.error(class_2561.method_43470("quiet-line"));
		BaseLogger.bypassAndLog("bypass-line");
	}

	@Test
	void disabledCallersAreSilentUnlessTheyBypass() throws InterruptedException {
		quiet();
		// One logger thread keeps the order, so once the bypass line is cached the quiet one would be too.
		assertLine("LIBRARY", "quiet", "bypass-line", 0x00FF00, awaitLine("bypass-line"));
		assertTrue(LogCache.getLogs().stream().noneMatch(entry -> entry.message().contains("quiet-line")));
	}

}
