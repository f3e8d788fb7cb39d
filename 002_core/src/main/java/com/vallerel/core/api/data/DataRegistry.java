package com.vallerel.core.api.data;

import com.vallerel.core.api.reactive.BasicObservable;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_742;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Represents a data registry with an identifier, a type (resource or data),
 * and an observable for changes.
 */
public interface DataRegistry {

    /**
     * Gets the unique identifier (resource location) of this registry.
     *
     * @return The resource location of this registry.
     */
    @Contract(pure = true)
    @NotNull class_2960 getId();

    /**
     * Gets the type of the registry (either resources or data).
     *
     * @return The pack type of the registry.
     */
    @Contract(pure = true)
    @NotNull class_3264 getType();

    /**
     * Gets a {@link BasicObservable} that notifies about changes in the registry.
     *
     * @return A basic observable of the registry.
     */
    @CheckReturnValue
    @NotNull BasicObservable<? extends @NotNull DataRegistry> getObservable();

    /**
     * Reloads the registry from the provided {@link class_3300}.
     *
     * @param manager The resource manager to reload from.
     */
    void reload(@NotNull class_3300 manager);

    /**
     * Synchronizes this registry for a specific {@link class_3222}.
     *
     * @param player The player to synchronize for.
     */
    void sync(@NotNull class_3222 player);

    /**
     * Synchronizes this registry for a specific {@link class_742}.
     *
     * @param player The local player to synchronize for.
     */
    void sync(@NotNull class_742 player);

}
