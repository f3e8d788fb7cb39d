package com.vallerel.core.api.net;

import java.util.List;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NotNull;

/**
 * Provider of packet registration info.
 */
public interface PacketProvider {

    /**
     * Provider for client-to-server (C2S) packets.
     */
    interface C2SPacketProvider {
        /**
         * Return a list of C2S packet registration infos.
         *
         * @return list of C2S packet register info
         */
        @NotNull
        @CheckReturnValue
        List<@NotNull PacketRegisterInfo<?>> getC2SPacketInfoList();
    }

    /**
     * Provider for server-to-client (S2C) packets.
     */
    interface S2CPacketProvider {
        /**
         * Return a list of S2C packet registration infos.
         *
         * @return list of S2C packet register info
         */
        @NotNull
        @CheckReturnValue
        List<@NotNull PacketRegisterInfo<?>> getS2CPacketInfoList();
    }
}
