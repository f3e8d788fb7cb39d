/*
 * Default color table for log levels, matched by reference against BaseLogLevel constants. SUCCESS
 * and LIBRARY share green, and any other Level object falls through to white, 0xFFFFFF.
 */
package com.vallerel.core.api.logger;

import java.util.logging.Level;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class DefaultLogColorProvider implements ILogColorProvider {

    @NotNull
    @Contract(pure = true)
    public Integer getColor(@NotNull Level pLevel) {
        if (pLevel == BaseLogLevel.ERROR) return 0xFF0000;
        if (pLevel == BaseLogLevel.WARNING) return 0xFFA500;
        if (pLevel == BaseLogLevel.INFO) return 0x5DADE2;
        if (pLevel == BaseLogLevel.SUCCESS) return 0x00FF00;
        if (pLevel == BaseLogLevel.LIBRARY) return 0x00FF00;
        return 0xFFFFFF;
    }
}
