/*
 * Records fired at the start and end of a server tick, each holding the server and a
 * BooleanSupplier. The supplier is stored, not evaluated, so a listener calling getAsBoolean()
 * reads its value at that moment rather than a snapshot taken when the record was built.
 */
package com.vallerel.core.api.events.types.server;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public interface ServerTickEvent extends ServerEvent {

    @NotNull
    @Contract(pure = true)
    MinecraftServer server();

    @NotNull
    @Contract(pure = true)
    BooleanSupplier hasTimeLeft();

    record StartTick(@NotNull MinecraftServer server, @NotNull BooleanSupplier hasTimeLeft) implements ServerTickEvent {
        public StartTick(MinecraftServer server, BooleanSupplier hasTimeLeft) {
            this.server = server;
            this.hasTimeLeft = hasTimeLeft;
        }

        @NotNull
        public MinecraftServer server() {
            return server;
        }

        @NotNull
        public BooleanSupplier hasTimeLeft() {
            return hasTimeLeft;
        }
    }

    /**
     * EndTick has the same shape as StartTick; only the record type tells a listener which end of
     * the tick it is handling.
     */
    record EndTick(@NotNull MinecraftServer server, @NotNull BooleanSupplier hasTimeLeft) implements ServerTickEvent {
        public EndTick(MinecraftServer server, BooleanSupplier hasTimeLeft) {
            this.server = server;
            this.hasTimeLeft = hasTimeLeft;
        }

        @NotNull
        public MinecraftServer server() {
            return server;
        }

        @NotNull
        public BooleanSupplier hasTimeLeft() {
            return hasTimeLeft;
        }
    }
}
