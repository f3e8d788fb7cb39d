/*
 * Maps a log level to a 24-bit RGB color, used for console output and for the log cache.
 */
package com.vallerel.core.api.logger;

import java.util.logging.Level;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ILogColorProvider {

    @NotNull
    @Contract(pure = true)
    Integer getColor(@NotNull Level pLevel);
}
