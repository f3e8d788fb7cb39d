/*
 * Installs a console handler on a java.util.logging Logger. Its formatter writes each record as
 * "[HH:mm:ss] [LEVEL]: message", appends any throwable with a compact stack trace, stores that
 * plain line in LogCache and prints it wrapped in a 24-bit ANSI color from the color provider. The
 * other helpers test a level against a fixed set and turn reflected methods into JVM descriptor
 * strings.
 */
package com.vallerel.core.api.logger;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class LoggerConfig {

    /**
     * Written after every colored line so the next console output starts uncolored.
     */
    @NotNull
    private static final String RESET = "\u001B[0m";
    @NotNull
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    public static void configureLogger(@NotNull Logger pLogger, @NotNull ILogColorProvider pColorProvider) {
        ConsoleHandler consoleHandler = new ConsoleHandler();
        // The formatter method is synchronized, so threads sharing this handler format one record
        // at a time.
        consoleHandler.setFormatter(new SimpleFormatter() {
            @Override
            public synchronized String format(LogRecord logRecord) {
                // Uses the wall-clock time at formatting rather than the record's own timestamp,
                // for example 14:03:05.
                String time = LocalDateTime.now().format(TIME_FORMATTER);
                // getColor returns an Integer that is unboxed here, so a provider returning null
                // would make formatting throw.
                int hexColor = pColorProvider.getColor(logRecord.getLevel());

                StringBuilder plain = new StringBuilder();
                // The line reads, for example, "[14:03:05] [INFO]: [Foo#bar] Loaded". getMessage()
                // is taken raw, so {0}-style parameters are not substituted.
                plain.append('[').append(time).append("] [")
                        .append(logRecord.getLevel()).append("]: ")
                        .append(logRecord.getMessage());
                if (logRecord.getThrown() != null)
                    appendThrowable(plain, logRecord.getThrown());
                // The cache receives the line without escape codes or the trailing newline, and
                // only records this handler actually formats reach LogCache.
                LogCache.addLog(plain.toString(), hexColor);
                
                StringBuilder message = new StringBuilder();
                // Writes the color, the text, the reset and a newline in that order; for example,
                // 0xFFA500 opens with ESC[38;2;255;165;0m.
                message.append(toAnsiColor(hexColor)).append(plain).append(RESET).append('\n');
                return message.toString();
            }
        });

        // Without this the record would also travel to the parent handlers and could be printed a
        // second time, uncolored.
        pLogger.setUseParentHandlers(false);
        // Each call adds a new handler, so configuring the same logger twice prints every record
        // twice.
        pLogger.addHandler(consoleHandler);
    }

    @NotNull
    @Contract(pure = true)
    private static String toAnsiColor(int hexColor) {
        // Splits 0xRRGGBB into channels, so 0x5DADE2 gives 93, 173 and 226; any bits above 24 are
        // masked away.
        int red = (hexColor >> 16) & 0xFF;
        int green = (hexColor >> 8) & 0xFF;
        int blue = hexColor & 0xFF;
        return "\u001B[38;2;" + red + ";" + green + ";" + blue + "m";
    }

    private static void appendThrowable(@NotNull StringBuilder pStringBuilder, @NotNull Throwable pThrowable) {
        // Falls back to the class name when the message is null. Only this throwable's own frames
        // are written, not its cause chain.
        pStringBuilder.append("\nException: ")
                .append(pThrowable.getMessage() != null
                        ? pThrowable.getMessage()
                        : pThrowable.getClass().getName());

        for (StackTraceElement traceElement : pThrowable.getStackTrace())
            pStringBuilder.append("\n\tat ").append(toCompactLogLine(traceElement));
    }

    @NotNull
    @Contract(pure = true)
    private static String toCompactLogLine(@NotNull StackTraceElement pStackTraceElement) {
        String className = pStackTraceElement.getClassName();
        int splitIndex = className.lastIndexOf('.');
        String packageName = splitIndex >= 0 ? className.substring(0, splitIndex) : "";
        String classOnly = splitIndex >= 0 ? className.substring(splitIndex + 1) : className;
        String owner = packageName.isEmpty() ? classOnly : packageName + "." + classOnly;

        return owner + "." + pStackTraceElement.getMethodName()
                + "(Line: " + pStackTraceElement.getLineNumber() + ")";
    }

    @Contract(pure = true)
    private static boolean isAlwaysEnabled(@NotNull Level pLevel) {
        return pLevel == BaseLogLevel.ERROR || pLevel == BaseLogLevel.WARNING || pLevel == BaseLogLevel.LIBRARY;
    }

    @NotNull
    @Contract(pure = true)
    private static String toMethodDescriptor(@NotNull Method pMethod) {
        // Builds a JVM method descriptor; for example, void m(int, String) gives
        // "(ILjava/lang/String;)V".
        StringBuilder sb = new StringBuilder();

        sb.append('(');
        for (Class<?> param : pMethod.getParameterTypes())
            sb.append(toJvmTypeDescriptor(param));
        sb.append(')');

        sb.append(toJvmTypeDescriptor(pMethod.getReturnType()));

        return sb.toString();
    }

    @NotNull
    @Contract(pure = true)
    private static String toJvmTypeDescriptor(@NotNull Class<?> pType) {
        // Each of the nine primitive classes, void included, maps to its one-letter JVM code.
        if (pType.isPrimitive()) {
            if (pType == void.class) return "V";
            if (pType == boolean.class) return "Z";
            if (pType == byte.class) return "B";
            if (pType == char.class) return "C";
            if (pType == short.class) return "S";
            if (pType == int.class) return "I";
            if (pType == float.class) return "F";
            if (pType == long.class) return "J";
            if (pType == double.class) return "D";
            throw new IllegalStateException("Unsupported primitive: " + pType.getName());
        }

        // Array class names are already in descriptor form apart from the dots: String[] is
        // "[Ljava.lang.String;" and becomes "[Ljava/lang/String;", while int[] stays "[I".
        if (pType.isArray())
            return pType.getName().replace('.', '/');

        // Any other class becomes L, its slash-separated name and a semicolon, so java.lang.String
        // gives "Ljava/lang/String;" and nested classes keep their $ names.
        return "L" + pType.getName().replace('.', '/') + ";";
    }
}
