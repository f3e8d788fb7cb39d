package com.vallerel.core.api.data;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_742;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a provider for data that can be reloaded and synchronized to players.
 * A provider maintains a list of {@link DataRegistry} items and manages the reload and sync logic.
 */
@SuppressWarnings("unused")
public interface DataProvider {

    /**
     * Registers a new {@link DataRegistry} and returns it.
     *
     * @param registry The registry to be registered.
     * @param ignoreIfExists Whether an already existing registry should be ignored.
     * @param <T> The type of the registry.
     * @return The registered registry.
     */
    @CheckReturnValue
    <T extends DataRegistry> @NotNull T register(@NotNull T registry, boolean ignoreIfExists);

    /**
     * Finds a registry by its {@link class_2960}.
     *
     * @param id The ID of the registry to find.
     * @return The registry with the given ID, or {@code null} if not found.
     */
    @CheckReturnValue
    @Nullable DataRegistry findRegistry(@NotNull class_2960 id);

    /**
     * Synchronizes data to the given player on the server side.
     *
     * @param serverPlayer The player to synchronize data to.
     */
    void sync(@NotNull class_3222 serverPlayer);

    /**
     * Schedules a task to run after data synchronization completes on the server side.
     *
     * @param serverPlayer The player whose sync task will be scheduled.
     * @param task The task to run after synchronization.
     */
    void doAfterSync(@NotNull class_3222 serverPlayer, @NotNull Runnable task);

    /**
     * Synchronizes data to the given local player on the client side.
     *
     * @param localPlayer The local player to synchronize data to.
     */
    void sync(@NotNull class_742 localPlayer);

    /**
     * Schedules a task to run after data synchronization completes on the client side.
     *
     * @param localPlayer The local player whose sync task will be scheduled.
     * @param task The task to run after synchronization.
     */
    void doAfterSync(@NotNull class_742 localPlayer, @NotNull Runnable task);

}
