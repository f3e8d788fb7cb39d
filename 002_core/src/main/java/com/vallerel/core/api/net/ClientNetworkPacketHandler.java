package com.vallerel.core.api.net;

import net.minecraft.class_310;

import org.jetbrains.annotations.NotNull;

/**
 * <p>   客户端网络数据包处理器——{@link PacketHandler}的子类。</p>
 * <p>当网络数据包传输到客户端时，使用此处理器进行处理。</p>
 *
 * <br /><p>[Client网络数据包处理器——{@link PacketHandler}的子类。
 * <p>客户端的{@link NetworkPacket}都应该被此处理器处理。
 */
@SuppressWarnings("unused")
public interface ClientNetworkPacketHandler<T extends NetworkPacket<T>> extends PacketHandler<T> {
    /**
     * <p>   客户端数据包处理函数。</p>
     * <p>将网络数据包处理逻辑放到{@code pClient.execute()}回调中，确保处理器在主线程执行。</p>
     *
     * <br /><p>[客户端的数据包处理器。
     */
    void handle(@NotNull T pPacket, @NotNull class_310 pClient);
}
