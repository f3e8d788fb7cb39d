package com.vallerel.core.api.net;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for serializing an object to a {@link RegistryFriendlyByteBuf}.
 */
public interface Encodable {

    /**
     * Serializes this object to the given buffer.
     *
     * @param buf the buffer to write to
     */
    void encode(@NotNull RegistryFriendlyByteBuf buf);
}
