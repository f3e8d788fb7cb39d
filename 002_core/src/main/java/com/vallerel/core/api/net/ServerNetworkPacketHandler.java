package com.vallerel.core.api.net;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>   服务端网络数据包处理器——{@link PacketHandler}的子类。</p>
 * <p>当网络数据包传输到服务端时，使用此处理器进行处理。</p>
 *
 * <br /><p>[服务端网络数据包处理器——{@link PacketHandler}的子类。
 * <p>服务端的{@link NetworkPacket}都应该被此处理器处理。
 */
@SuppressWarnings("unused")
public interface ServerNetworkPacketHandler<T extends NetworkPacket<T>> extends PacketHandler<T> {
    /**
     * <p>   服务端数据包处理函数。</p>
     * <p>将网络数据包处理逻辑放到{@code pServer.execute()}回调中，确保处理器在主线程执行。</p>
     *
     * <br /><p>[服务端的数据包处理器。
     */
    void handle(@NotNull T pPacket, @Nullable MinecraftServer pServer, @NotNull class_3222 pPlayer);
}
