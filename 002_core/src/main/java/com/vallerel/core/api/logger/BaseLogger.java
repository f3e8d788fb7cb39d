/*
 * Static logging front end: each call checks the level and resolves the calling class and method
 * from the stack on the caller's thread. It then queues the work on one daemon thread, which
 * builds the final text and hands it to LibConstants.LOGGER. The caller frame yields both a
 * "[Class#method] " prefix and a @DisableLogging check whose result is cached per method. Loading
 * the class attaches the colored console handler from LoggerConfig, and because a single-thread
 * executor runs the tasks, messages are written in the order they were queued.
 */
package com.vallerel.core.api.logger;

import com.vallerel.core.LibConstants;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.minecraft.class_2561;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonBlocking;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Centralized logger for project-wide use.
 * <p>
 * All log events are written asynchronously on a dedicated logger thread.
 */
public final class BaseLogger {

    /**
     * One daemon worker named bda-logger runs every queued task in submission order. As a daemon
     * it does not keep the JVM alive, so tasks still queued at exit may never run.
     */
    @ApiStatus.Internal
    private static final @NotNull ExecutorService LOG_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bda-logger");
        t.setDaemon(true);

        return t;
    });

    /**
     * Frames from this fully qualified class are skipped like BaseLogger's own, so a call through
     * that wrapper is credited to the wrapper's caller.
     */
    @ApiStatus.Internal
    private static final @NotNull String LOGGER_WRAPPER_CLASS = "com.vallerel.core.api.Logger";

    @ApiStatus.Internal
    private static final @NotNull ConcurrentHashMap<@NotNull String, @NotNull Boolean> DISABLED_LOGGING_CACHE = new ConcurrentHashMap<>();

    // Configure the shared logger once at initialization.
    static {
        // Runs once when BaseLogger is initialized, before any log call can queue work.
        LoggerConfig.configureLogger(LibConstants.LOGGER, new DefaultLogColorProvider());
    }

    /**
     * Logs asynchronously and returns the same message instance.
     */
    @NonBlocking
    @CheckReturnValue
    public static @NotNull class_2561 logAndReturn(@NotNull Level level, @NotNull class_2561 message) {
        // The message is returned whether or not it was logged; a level below INFO or a disabled
        // caller still hands it back unchanged.
        log(level, message);
        return message;
    }

    /**
     * Logs asynchronously with attached throwable(s) and returns the same message instance.
     */
    @NonBlocking
    @CheckReturnValue
    public static @NotNull class_2561 logAndReturn(@NotNull Level level, @NotNull class_2561 message, @NotNull Throwable... throwable) {
        log(level, message, throwable);
        return message;
    }

    /**
     * Asynchronously logs a translatable message built from the supplier.
     */
    @NonBlocking
    public static void log(
            @NotNull Level level,
            @NotNull Supplier<@NotNull class_2561> messageSupplier,
            @NotNull Throwable... throwable
    ) {
        // Resolve caller class/method on the caller thread before scheduling work asynchronously.
        CallerContext caller = callerContextIfEnabled(level);
        // null means the level is below INFO or the caller is marked @DisableLogging. Nothing is
        // queued and the supplier is never called.
        if (caller == null) return;

        // Copying the varargs array means later changes the caller makes to that array cannot
        // alter what the worker logs.
        Throwable[] throwables = Arrays.copyOf(throwable, throwable.length);
        // The supplier runs on the logger thread, so it must tolerate being called from another
        // thread. Any exception it throws is caught and reported by runAsync.
        runAsync(() -> logInternal(level, class_2561.method_43470(caller.prefix).method_10852(messageSupplier.get()), throwables));

    }

    /**
     * Asynchronously logs a translatable message built from the supplier.
     */
    @NonBlocking
    public static void log(
            @NotNull Level level,
            @NotNull Supplier<@NotNull class_2561> messageSupplier
    ) {
        // Resolve caller class/method on the caller thread before scheduling work asynchronously.
        CallerContext caller = callerContextIfEnabled(level);
        if (caller == null) return;

        runAsync(() -> logInternal(level, class_2561.method_43470(caller.prefix).method_10852(messageSupplier.get())));

    }

    /**
     * Asynchronously logs a translatable message with optional throwable(s).
     */
    @NonBlocking
    public static void log(
            @NotNull Level level,
            @NotNull class_2561 message,
            @NotNull Throwable... throwable
    ) {
        // Resolve caller class/method on the caller thread before scheduling work asynchronously.
        CallerContext caller = callerContextIfEnabled(level);
        if (caller == null) return;

        Throwable[] throwables = Arrays.copyOf(throwable, throwable.length);
        runAsync(() -> logInternal(level, class_2561.method_43470(caller.prefix).method_10852(message), throwables));

    }

    /**
     * Asynchronously logs a translatable message.
     */
    @NonBlocking
    public static void log(@NotNull Level level, @NotNull class_2561 message) {
        // Resolve caller class/method on the caller thread before scheduling work asynchronously.
        CallerContext caller = callerContextIfEnabled(level);
        if (caller == null) return;

        runAsync(() -> logInternal(level, class_2561.method_43470(caller.prefix).method_10852(message)));

    }

    /**
     * Asynchronously logs a plain message at the library level, ignoring any disabled-logging markers.
     */
    @NonBlocking
    public static void bypassAndLog(@NotNull String message) {
        // Resolve caller class/method on the caller thread before scheduling work asynchronously.
        CallerContext caller = captureCallerContext();
        // The shouldLog threshold is skipped as well. The caller context is captured only for its
        // prefix, and the raw String is attached to that prefix component.
        runAsync(() -> logInternal(BaseLogLevel.LIBRARY, class_2561.method_43470(caller.prefix).method_27693(message)));

    }

    // Core methods for internal logging

    @Contract(pure = true)
    private static boolean shouldLog(@NotNull Level level) {
        // Levels are compared by integer value, so anything ranked below Level.INFO, such as FINE
        // or CONFIG, is dropped before the stack is walked.
        return level.intValue() >= Level.INFO.intValue();
    }

    @Nullable
    private static CallerContext callerContextIfEnabled(@NotNull Level level) {
        // The cheap level test comes first so filtered calls never pay for a stack walk.
        if (!shouldLog(level)) return null;

        CallerContext callerContext = captureCallerContext();
        if (callerContext.isLoggingDisabled) return null;

        return callerContext;
    }

    @ApiStatus.Internal
    private static void runAsync(@NotNull Runnable task) {
        // Any Throwable from the task, including one from a message supplier or from getString(),
        // is caught and reported through the logger. A RuntimeException leaves the task only when
        // that report fails too.
        LOG_EXECUTOR.execute(() -> {
            try {
                task.run();
            } catch (Throwable throwable) {
                try {
                    LibConstants.LOGGER.log(
                            BaseLogLevel.ERROR,
                            "Logger task failed",
                            throwable
                    );
                } catch (Throwable inner) {
                    throw new RuntimeException("Logger failed and could not log the failure.", inner);
                }
            }
        });
    }

    @ApiStatus.Internal
    private static void logInternal(@NotNull Level level, @NotNull class_2561 message) {
        // getString() runs on the logger thread, so the text is produced when the task runs rather
        // than when log was called.
        String translatedMessage = message.getString();
        LibConstants.LOGGER.log(level, translatedMessage);
    }

    @ApiStatus.Internal
    private static void logInternal(@NotNull Level level, @NotNull class_2561 message, @NotNull Throwable... throwable) {
        String translatedMessage = message.getString();
        // Only throwable[0] is attached to the record; with an empty array the record carries no
        // throwable.
        LibConstants.LOGGER.log(level, translatedMessage, throwable.length == 0 ? null : throwable[0]);
    }

    // Helper class and methods

    /**
     * Resolves the first non-logger frame so log prefixes point to the real caller.
     */
    @NotNull
    @ApiStatus.Internal
    private static CallerContext captureCallerContext() {
        String loggerClass = BaseLogger.class.getName();
        // RETAIN_CLASS_REFERENCE is required for getDeclaringClass(), which the annotation lookup
        // uses. The first frame outside BaseLogger and the wrapper class is the caller, so
        // com.example.Foo.bar yields the prefix "[Foo#bar] ".
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames ->
                frames
                        .filter(frame -> !frame.getClassName().equals(loggerClass)
                                && !frame.getClassName().equals(LOGGER_WRAPPER_CLASS))
                        .findFirst()
                        .map(frame -> {
                            Class<?> declaringClass = frame.getDeclaringClass();
                            String className = declaringClass.getSimpleName();
                            // Anonymous classes have an empty simple name, so the text after the
                            // last dot of the binary name is used; for example, com.example.Foo$1
                            // becomes Foo$1.
                            if (className.isEmpty()) {
                                String fullName = declaringClass.getName();
                                int idx = fullName.lastIndexOf('.');
                                className = idx >= 0 ? fullName.substring(idx + 1) : fullName;
                            }

                            // If every frame belongs to the logger classes, the orElse fallback
                            // yields "[unknown#unknown] " and leaves logging enabled.
                            return new CallerContext(
                                    "[" + className + "#" + frame.getMethodName() + "] ",
                                    isLoggingDisabled(
                                            declaringClass,
                                            frame.getMethodName(),
                                            frame.getDescriptor()
                                    )
                            );
                        })
                        .orElse(new CallerContext("[unknown#unknown] ", false))
        );
    }

    @ApiStatus.Internal
    private static boolean isLoggingDisabled(
            @NotNull Class<?> declaringClass,
            @NotNull String methodName,
            @NotNull String methodDescriptor
    ) {
        // Each overload gets its own key, for example "com.example.Foo#bar#(I)V", and is evaluated
        // once.
        String key = declaringClass.getName() + "#" + methodName + "#" + methodDescriptor;
        return DISABLED_LOGGING_CACHE.computeIfAbsent(key, k -> {
            // A class-level annotation silences every method of that class. Only
            // getDeclaredMethods() of the frame's declaring class is scanned, so a method
            // inherited from a superclass is checked against that superclass.
            if (declaringClass.isAnnotationPresent(DisableLogging.class)) return true;
            for (Method method : declaringClass.getDeclaredMethods()) {
                if (method.getName().equals(methodName)
                        && method.toString().contains(methodName)
                        && method.isAnnotationPresent(DisableLogging.class)) {
                    return true;
                }
            }
            return false;
        });
    }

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

}
