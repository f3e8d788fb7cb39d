/*
 * Process-wide, in-memory list of formatted log lines and their colors, filled by the console
 * formatter and read as copies. Entries accumulate until clearLogs is called.
 */
package com.vallerel.core.api.logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Range;

public final class LogCache {
    @NotNull
    private static final List<@NotNull LogEntry> logEntries = Collections.synchronizedList(new ArrayList<>());

    public static void addLog(@NotNull String pMessage, int pColor) {
        logEntries.add(new LogEntry(pMessage, pColor));
    }

    @NotNull
    @CheckReturnValue
    @Contract("-> new")
    public static List<LogEntry> getLogs() {
        // Copying while holding the list's own lock keeps a concurrent addLog from interleaving
        // with the copy.
        synchronized (logEntries) {
            return new ArrayList<>(logEntries);
        }
    }

    public static void clearLogs() {
        logEntries.clear();
    }

    public record LogEntry(@NotNull String message, @Range(from = 0x0, to = 0xFFFFFF) int color) {
        public LogEntry(@NotNull String message, @Range(from = 0x0, to = 0xFFFFFF) int color) {
            this.message = message;
            this.color = color;
        }

        @NotNull
        public String message() {
            return message;
        }
    }
}
