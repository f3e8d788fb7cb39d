/*
 * Static logging front end that filters by level and captures the calling class and method on the
 * caller's thread. It then queues formatting and output on a single daemon worker, which writes to
 * LibConstants.LOGGER. A per-method cache of @DisableLogging results lets annotated callers be
 * silenced. When several throwables are passed, each produces its own log record carrying the same
 * text.
 */
package com.vallerel.core.api.logger;

import com.vallerel.core.LibConstants;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonBlocking;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BaseLogger {

    static {
        // Static initializers run in textual order, so this block runs before the executor, the
        // wrapper name and the cache further down are assigned, and it must not touch them.
        LoggerConfig.configureLogger(LibConstants.LOGGER, new DefaultLogColorProvider());
    }

    @NotNull
    @NonBlocking
    @CheckReturnValue
    public static Component logAndReturn(@NotNull Level pLogLevel, @NotNull Component pMessage) {
        // Every BaseLogger frame is skipped during the stack walk, so going through this helper
        // still credits the message to the outside caller.
        BaseLogger.log(pLogLevel, pMessage);
        return pMessage;
    }

    @NotNull
    @NonBlocking
    @CheckReturnValue
    public static Component logAndReturn(
            @NotNull Level pLogLevel,
            @NotNull Component pMessage,
            @NotNull Throwable... pThrowable
    ) {
        BaseLogger.log(pLogLevel, pMessage, pThrowable);
        return pMessage;
    }

    @NonBlocking
    public static void log(
            @NotNull Level pLogLevel,
            @NotNull Supplier<@NotNull Component> pMessageSupplier,
            @NotNull Throwable... pThrowable
    ) {
        CallerContext callerContext = callerContextIfEnabled(pLogLevel);
        // null means the level is under INFO or the caller carries @DisableLogging. The call then
        // returns without queueing, and the supplier is never invoked.
        if (callerContext == null) return;

        // The varargs array is copied so the worker logs the throwables as they were at call time,
        // even if the caller reuses the array.
        Throwable[] throwables = Arrays.copyOf(pThrowable, pThrowable.length);
        // pMessageSupplier.get() and getString() both run on the worker thread, and any exception
        // they throw is reported by runAsync instead of reaching the caller.
        runAsync(() -> logInternal(pLogLevel, Component.literal(callerContext.prefix).append(pMessageSupplier.get()), throwables));
    }

    @NonBlocking
    public static void log(@NotNull Level pLogLevel, @NotNull Supplier<@NotNull Component> pMessageSupplier) {
        CallerContext callerContext = callerContextIfEnabled(pLogLevel);
        if (callerContext == null) return;

        runAsync(() -> logInternal(pLogLevel, Component.literal(callerContext.prefix).append(pMessageSupplier.get())));
    }

    @NonBlocking
    public static void log(@NotNull Level pLogLevel, @NotNull Component pMessage, @NotNull Throwable... pThrowable) {
        CallerContext callerContext = callerContextIfEnabled(pLogLevel);
        if (callerContext == null) return;

        Throwable[] throwables = Arrays.copyOf(pThrowable, pThrowable.length);
        runAsync(() -> logInternal(pLogLevel, Component.literal(callerContext.prefix).append(pMessage), throwables));
    }

    @NonBlocking
    public static void log(@NotNull Level pLogLevel, @NotNull Component pMessage) {
        CallerContext callerContext = callerContextIfEnabled(pLogLevel);
        if (callerContext == null) return;

        runAsync(() -> logInternal(pLogLevel, Component.literal(callerContext.prefix).append(pMessage)));
    }

    @NonBlocking
    public static void bypassAndLog(@NotNull String pMessage) {
        CallerContext callerContext = captureCallerContext();
        // Skips both the INFO threshold and the @DisableLogging lookup. The caller context is
        // captured only for its prefix, and the level is fixed at BaseLogLevel.LIBRARY.
        runAsync(() -> logInternal(BaseLogLevel.LIBRARY, Component.literal(callerContext.prefix).append(pMessage)));
    }

    @Contract(pure = true)
    private static boolean shouldLog(@NotNull Level pLogLevel) {
        // An integer comparison against Level.INFO, so FINE, CONFIG and other lower levels are
        // dropped before any stack walk.
        return pLogLevel.intValue() >= Level.INFO.intValue();
    }

    @Nullable
    private static CallerContext callerContextIfEnabled(@NotNull Level pLogLevel) {
        if (!shouldLog(pLogLevel)) return null;
        CallerContext callerContext = captureCallerContext();
        return (callerContext.isLoggingDisabled) ? null : callerContext;
    }

    @ApiStatus.Internal
    private static void runAsync(@NotNull Runnable pTask) {
        // Catches every Throwable from a task and reports it through the logger. A
        // RuntimeException escapes only when that report fails too.
        LOG_EXECUTOR.execute(() -> {
            try {
                pTask.run();
            } catch (Throwable pThrowable) {
                try {
                    LibConstants.LOGGER.log(BaseLogLevel.ERROR, "Logger task failed", pThrowable);
                } catch (Throwable pIgnored) {
                    throw new RuntimeException("Logger failed and could not log the failure.", pIgnored);
                }
            }
        });
    }

    @ApiStatus.Internal
    private static void logInternal(@NotNull Level pLogLevel, @NotNull Component pMessage) {
        String translatedMessage = pMessage.getString();
        LibConstants.LOGGER.log(pLogLevel, translatedMessage);
    }

    @ApiStatus.Internal
    private static void logInternal(@NotNull Level pLogLevel, @NotNull Component pMessage, @NotNull Throwable... pThrowable) {
        String translatedMessage = pMessage.getString();
        // With no throwables the text is logged once. Otherwise one record per throwable is
        // written, each repeating the text, so two throwables give two records.
        if (pThrowable.length == 0) {
            LibConstants.LOGGER.log(pLogLevel, translatedMessage);
            return;
        }
        for (Throwable throwable : pThrowable) {
            LibConstants.LOGGER.log(pLogLevel, translatedMessage, throwable);
        }
    }

    @NotNull
    @ApiStatus.Internal
    private static CallerContext captureCallerContext() {
        final String loggerClass = BaseLogger.class.getName();

        // Walks with class references kept so getDeclaringClass() works. The first frame not in
        // BaseLogger or the wrapper class is the caller, so com.example.Foo.bar gives "[Foo#bar]
        // ". If no frame remains after filtering, the prefix falls back to "[unknown#unknown] "
        // with logging enabled.
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(stream -> stream
                        .filter(frame -> !frame.getClassName().equals(loggerClass)
                                && !frame.getClassName().equals(LOGGER_WRAPPER_CLASS)
                        )
                        .findFirst()
                        .map(frame -> {
                            Class<?> declaringClass = frame.getDeclaringClass();
                            String simpleName = declaringClass.getSimpleName();
                            // Anonymous classes have no simple name, so the part after the last
                            // dot is used; for example, com.example.Foo$1 gives Foo$1.
                            if (simpleName.isEmpty()) {
                                String fullName = declaringClass.getName();
                                int idx = fullName.lastIndexOf('.');
                                simpleName = (idx >= 0) ? fullName.substring(idx + 1) : fullName;
                            }

                            return new CallerContext("[" + simpleName + "#" + frame.getMethodName() + "] ",
                                    isLoggingDisabled(declaringClass, frame.getMethodName(), frame.getDescriptor()));
                        })
                        .orElse(new CallerContext("[unknown#unknown] ", false))
                );
    }

    @ApiStatus.Internal
    private static boolean isLoggingDisabled(@NotNull Class<?> pDeclaringClass, @NotNull String pMethodName, @NotNull String pMethodDescriptor) {
        // The key includes the JVM descriptor, for example "com.example.Foo#bar#(I)V", so each
        // overload is cached under its own entry and evaluated once.
        String key = pDeclaringClass.getName() + "#" + pMethodName + "#" + pMethodDescriptor;
        return DISABLED_LOGGING_CACHE.computeIfAbsent(key, k -> {
            // A class-level annotation wins. Otherwise only methods declared directly on the
            // frame's declaring class are scanned, by name.
            if (pDeclaringClass.isAnnotationPresent(DisableLogging.class)) return true;
            return Arrays.stream(pDeclaringClass.getDeclaredMethods())
                    .filter(method -> method.getName().equals(pMethodName))
                    .filter(method -> method.toString().contains(pMethodName))
                    .anyMatch(method -> method.isAnnotationPresent(DisableLogging.class));
        });
    }

    /**
     * Holds the prefix for one caller and whether its logging is suppressed.
     */
    private record CallerContext(@NotNull String prefix, boolean isLoggingDisabled) {
        public CallerContext(@NotNull String prefix, boolean isLoggingDisabled) {
            this.prefix = prefix;
            this.isLoggingDisabled = isLoggingDisabled;
        }

        @NotNull
        public String prefix() {
            return prefix;
        }
    }

    @NotNull
    @ApiStatus.Internal
    private static final ExecutorService LOG_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        final Thread t = new Thread(r, "bda-logger");
        t.setDaemon(true);
        return t;
    });

    @NotNull
    @ApiStatus.Internal
    private static final String LOGGER_WRAPPER_CLASS = "com.vallerel.common.utils.Logger";

    @NotNull
    @ApiStatus.Internal
    private static final ConcurrentHashMap<@NotNull String, @NotNull Boolean> DISABLED_LOGGING_CACHE = new ConcurrentHashMap<>();
}
