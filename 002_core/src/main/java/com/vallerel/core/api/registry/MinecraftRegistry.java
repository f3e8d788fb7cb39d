/*
 * Collects named entries in a map before anything is registered, then hands them all to a
 * caller-supplied consumer in one call. create stores an entry under a key, given directly or
 * parsed from a string, and returns that same entry so it can be kept in a field. register replays
 * the map, and all copies its values. The registry and resourceKey fields are only set by the
 * constructor; none of these methods read them.
 */
package com.vallerel.core.api.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>   Minecraft注册表。</p>
 * <p>该类是Minecraft内置有{@link class_2378}的基类。</p>
 *
 * <br /><p>[Minecraft注册表。]
 * <p>[该类是Minecraft内置有{@link class_2378}的基类。]</p>
 */
@SuppressWarnings("unused")
public abstract class MinecraftRegistry<R extends @NotNull class_2378<@NotNull T>, K extends @NotNull class_5321<R>, T> {
    /**
     * <p>   注册表。</p>
     *
     * <br /><p>[注册表。]</p>
     */
    @Nullable
    public R registry;

    /**
     * Public and nullable like registry; the no-argument constructor leaves both null.
     */
    @Nullable
    public K resourceKey;

    public MinecraftRegistry() {
    }

    public MinecraftRegistry(@Nullable R pRegistry, @Nullable K pResourceKey) {
        this.registry = pRegistry;
        this.resourceKey = pResourceKey;
    }

    /**
     * <p>   注册表的队列。</p>
     *
     * <br /><p>[注册表的队列。]</p>
     */
    @NotNull
    protected final Map<@NotNull class_2960, @NotNull T> queue = new HashMap<>();

    /**
     * <p>   根据传入的名称，创建一个Entry并放入注册表的队列中。</p>
     * <p><strong>注意：</strong>创建后，你必须调用{@link MinecraftRegistry#register(BiConsumer)}
     * 才能将条目注册进原版注册表。</p>
     *
     * <br /><p>[根据传入的名称，创建一个条目并放入注册表的队列中。]</p>
     */
    @NotNull
    @CheckReturnValue
    @Contract("_, _ -> param2")
    public <E extends T> E create(@NotNull String pName, @NotNull E pEntry) {
        // Only converts the name through class_2960.method_60654 and delegates, so both overloads
        // fill one map.
        class_2960 resourceLocation = class_2960.method_60654(pName);
        return this.create(resourceLocation, pEntry);
    }

    /**
     * <p>   根据传入的名称，创建一个Entry并放入注册表的队列中。</p>
     * <p><strong>注意：</strong>创建后，你必须调用{@link MinecraftRegistry#register(BiConsumer)}
     * 才能将条目注册进原版注册表。</p>
     *
     * <br /><p>[根据传入的名称，创建一个条目并放入注册表的队列中。]</p>
     *
     * @param pName Entry名称。
     * @param pEntry 传入的条目。
     * @param <E> 传入的支持类型。可以是T本身或其子类。
     * @return pEntry
     */
    @CheckReturnValue
    @Contract("_, _ -> param2")
    @NotNull
    public <E extends T> E create(@NotNull class_2960 pName, @NotNull E pEntry) {
        // HashMap.put replaces any entry already queued under an equal key, so creating the same
        // name twice keeps only the second entry.
        this.queue.put(pName, pEntry);
        return pEntry;
    }

    /**
     * <p>   从队列注册条目至原版注册表。</p>
     * <p>你应该在合适的调用位置调用此方法。
     * <p><strong>不注册条目将不会使它在游戏中可用。</strong>
     *
     * <br /><p>[将队列中的条目注册进原版注册表。]</p>
     */
    @SuppressWarnings("JavadocReference")
    public void register(@NotNull BiConsumer<@NotNull class_2960, @NotNull T> pConsumer) {
        // The queue is not cleared, so a second call hands every entry to the consumer again.
        // HashMap defines no order in which entries reach the consumer.
        this.queue.forEach(pConsumer);
    }

    /**
     * <p>   获取所有已添加进队列的条目实例。</p>
     * <p>此方法不论条目是否已在原版注册表中注册。</p>
     *
     * <br /><p>[获取所有已经添加进队列的条目实例。]</p>
     */
    @NotNull
    public Collection<@NotNull T> all() {
        // Returns a new list, so changing it does not touch the queue, and later create calls are
        // not reflected in it.
        return new ArrayList<>(this.queue.values());
    }
}
