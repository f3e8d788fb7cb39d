package com.vallerel.core.api.data;

import com.vallerel.core.api.reactive.BasicObservable;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * One loadable data set, identified by id and bound to a single pack type, which tells whether it
 * reloads from data packs or resource packs.
 */
public interface DataRegistry {
    /**
     * Retrieves the internally used id for this {@link DataRegistry}.
     *
     * @return the id for this {@link DataRegistry}.
     */
    @NotNull @Contract(pure = true)
    ResourceLocation getId();

    /**
     * Retrieves the type of Minecraft Pack this {@link DataRegistry} represents.
     *
     * @return {@link PackType#SERVER_DATA} for data packs, and {@link PackType#CLIENT_RESOURCES} for resource packs.
     */
    @NotNull @Contract(pure = true)
    PackType getType();

    /**
     * Retrieves the associated {@link BasicObservable}.
     *
     * @return the {@link BasicObservable}
     */
    @NotNull @CheckReturnValue
    BasicObservable<? extends @NotNull DataRegistry> getObservable();

    /**
     * Reloads this data.
     *
     * @param pManager the current {@link ResourceManager}
     */
    void reload(@NotNull ResourceManager pManager);

    /**
     * Synchronizes data with the server side cache to a specific player.
     *
     * <p>Certain {@link DataRegistry DataRegistries} will need to synchronize data to players who join the server.  It
     * is this method's responsibility to provide the {@link DataProvider} with a {@code CustomPacketPayload} containing
     * the data necessary for clients to stay in sync with the server.</p>
     *
     * <p>Valid values for pPlayer can be either a {@link ServerPlayer}.</p>
     *
     * @param pPlayer the recipient of this sync event.
     */
    void sync(@NotNull ServerPlayer pPlayer);

    /**
     * Synchronizes data with the client side cache to a specific player.
     *
     * <p>Certain {@link DataRegistry DataRegistries} will need to synchronize data to players who join the server.  It
     * is this method's responsibility to provide the {@link DataProvider} with a {@code CustomPacketPayload} containing
     * the data necessary for clients to stay in sync with the server.</p>
     *
     * <p>Valid values for pPlayer are {@link AbstractClientPlayer} instances.</p>
     *
     * @param pPlayer the recipient of this sync event.
     */
    void sync(@NotNull AbstractClientPlayer pPlayer);
}
