/*
 * Declares the sending side of the packet system: one method sends a packet from the client to the
 * server, and three send from the server to one player, to every player tracking an entity, or to
 * every player tracking a block position in a given level. Any packet type is accepted.
 */
package com.vallerel.core.api.net;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public interface NetworkManager {
    /**
     * <p>   向某玩家发送一个自定义数据包。</p>
     * <p>仅在服务端可用。</p>
     *
     * <br /><p>[向某玩家发送一个自定义数据包。
     */
    void sendPacketToPlayer(@NotNull class_3222 pPlayer, @NotNull NetworkPacket<?> pPacket);

    /**
     * <p>   向服务端发送一个自定义数据包。</p>
     * <p>仅在客户端可用。</p>
     *
     * <br /><p>[向服务端发送一个自定义数据包。
     */
    void sendToServer(@NotNull NetworkPacket<?> pPacket);

    /**
     * <p>   向所有正在追踪实体的玩家发送数据包。</p>
     * <p>仅在服务端可用。</p>
     *
     * <br /><p>[向所有正在追踪实体的玩家发送数据包。
     */
    void sendToAllPlayersTrackingEntity(@NotNull class_1297 pEntity, @NotNull NetworkPacket<?> pPacket);

    /**
     * <p>   向所有正在追踪方块的玩家发送数据包。</p>
     * <p>仅在服务端可用。</p>
     *
     * <br /><p>[向所有正在追踪方块的玩家发送数据包。
     */
    void sendToAllPlayersTrackingBlock(@NotNull class_3218 pLevel, @NotNull class_2338 pPos,
                                       @NotNull NetworkPacket<?> pPacket);
}
