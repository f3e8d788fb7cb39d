/*
 * Queues entries by ResourceLocation and later passes every queued pair to a consumer. create
 * returns its entry so callers can keep it, and all returns a copy of the queued values. The
 * registry and resourceKey fields are only set by the constructor.
 */
package com.vallerel.core.api.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MinecraftRegistry<R extends @NotNull Registry<@NotNull T>, K extends @NotNull ResourceKey<R>, T> {
    @Nullable
    public R registry;
    @Nullable
    public K resourceKey;

    /**
     * Keys are unique: a second create with an equal ResourceLocation replaces the first entry.
     */
    @NotNull
    protected final Map<@NotNull ResourceLocation, @NotNull T> queue =
            new HashMap<>();

    public MinecraftRegistry() {
    }
    public MinecraftRegistry(@Nullable R pRegistry, @Nullable K pResourceKey) {
        this.registry = pRegistry;
        this.resourceKey = pResourceKey;
    }

    @NotNull
    @CheckReturnValue
    @Contract("_, _ -> param2")
    public <E extends T> E create(@NotNull String pName, @NotNull E pEntry) {
        // ResourceLocation.parse converts the name, then the call delegates, so both overloads
        // fill the same map.
        ResourceLocation resourceLocation = ResourceLocation.parse(pName);
        return this.create(resourceLocation, pEntry);
    }

    @CheckReturnValue
    @Contract("_, _ -> param2")
    @NotNull
    public <E extends T> E create(@NotNull ResourceLocation pResourceLocation, @NotNull E pEntry) {
        this.queue.put(pResourceLocation, pEntry);
        return pEntry;
    }

    /**
     * Each call replays the whole queue without clearing it, in no order HashMap defines.
     */
    public void register(@NotNull BiConsumer<@NotNull ResourceLocation, @NotNull T> pConsumer) {
        this.queue.forEach(pConsumer);
    }

    @NotNull
    public Collection<@NotNull T> all() {
        // A fresh ArrayList, so callers may change it without affecting the queue.
        return new ArrayList<>(this.queue.values());
    }
}
