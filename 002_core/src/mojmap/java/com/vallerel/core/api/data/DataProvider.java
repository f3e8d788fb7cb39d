package com.vallerel.core.api.data;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns data registries and drives their synchronization for both sides: overloads taking a
 * ServerPlayer serve the server, those taking an AbstractClientPlayer serve the client.
 */
public interface DataProvider {
    /**
     * Registers a new {@link DataRegistry} managed by this {@link DataProvider}.
     *
     * @param pRegistry  the {@link DataRegistry} to register.
     * @param pOverwrite whether to overwrite an existing registry.
     * @param <T>        the type of the {@link DataRegistry}.
     * @return the registered {@link DataRegistry}.
     */
    @NotNull @CheckReturnValue
    <T extends DataRegistry> T register(@NotNull T pRegistry, boolean pOverwrite);

    /**
     * Finds a {@link DataRegistry} by its id.
     *
     * @param pId the id of the {@link DataRegistry} to find.
     * @return the found {@link DataRegistry} or null.
     */
    @Nullable @CheckReturnValue
    DataRegistry findRegistry(@NotNull ResourceLocation pId);

    /**
     * Synchronizes data with the server player.
     *
     * @param pPlayer the {@link ServerPlayer} to synchronize with.
     */
    void sync(@NotNull ServerPlayer pPlayer);

    /**
     * Performs an action after synchronization with the server player.
     *
     * @param pPlayer the {@link ServerPlayer} to perform the action on.
     * @param pAction the action to perform.
     */
    void doAfterSync(@NotNull ServerPlayer pPlayer, @NotNull Runnable pAction);

    /**
     * Synchronizes data with the client player.
     *
     * @param pPlayer the {@link AbstractClientPlayer} to synchronize with.
     */
    void sync(@NotNull AbstractClientPlayer pPlayer);

    /**
     * Performs an action after synchronization with the client player.
     *
     * @param pPlayer the {@link AbstractClientPlayer} to perform the action on.
     * @param pAction the action to perform.
     */
    void doAfterSync(@NotNull AbstractClientPlayer pPlayer, @NotNull Runnable pAction);
}
