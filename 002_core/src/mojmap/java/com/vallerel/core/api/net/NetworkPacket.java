package com.vallerel.core.api.net;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NotNull;

/**
 * Base interface for packets.
 *
 * @param <T> self-type
 */
public interface NetworkPacket<T extends NetworkPacket<T>> extends CustomPacketPayload, Encodable {

    /**
     * Returns the identifier for this packet.
     *
     * @return the packet identifier
     */
    @NotNull
    @CheckReturnValue
    ResourceLocation getId();

    /**
     * The payload type is built from getId() on each call, so getId() must return the same
     * location the packet was registered under in PacketRegisterInfo.
     */
    @Override
    default @NotNull Type<@NotNull T> type() {
        return new Type<>(getId());
    }
}
