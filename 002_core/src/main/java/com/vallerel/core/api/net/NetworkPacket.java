package com.vallerel.core.api.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NotNull;

/**
 * A packet type names itself through getId; T is the packet's own type so method_56479 yields a
 * typed class_9154 without casts.
 */
@SuppressWarnings("unused")
public interface NetworkPacket<T extends NetworkPacket<T>> extends class_8710, Encodable {
    /**
     * <p>   获取此网络包的{@link class_2960}。</p>
     * <p>此方法用于其他需要ID的地方，如{@link NetworkPacket#method_56479}。
     * <p>你可以在此处缓存ID，如此做将提升性能。
     * <p><strong>注意：此方法的返回值必须保证{@link class_2960}的值不会更改。</strong></p>
     *
     * <br /><p>[获取此网络包的ID。
     */
    @NotNull
    @CheckReturnValue
    class_2960 getId();

    /**
     * <p>   根据{@link NetworkPacket#getId()}返回数据包类型，不要重写。</p>
     * <p>注意：当你重写{@link NetworkPacket#getId()}时，{@link NetworkPacket#method_56479}将自动变为新ID。</p>
     *
     * <br /><p>[根据{@link NetworkPacket#getId()}返回数据包类型。</p>
     */
    @NotNull
    @Override
    default class_8710.class_9154<@NotNull T> method_56479() {
        // Built fresh on each call from getId, so overriding getId changes the type, and the id
        // must stay stable for equal types to match.
        return new class_8710.class_9154<>(this.getId());
    }
}
