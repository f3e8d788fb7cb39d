/*
 * Common contract for server events: each one exposes the MinecraftServer it concerns.
 */
package com.vallerel.core.api.events.types.server;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public interface ServerEvent {
    @NotNull
    @Contract(pure = true)
    MinecraftServer server();
}
