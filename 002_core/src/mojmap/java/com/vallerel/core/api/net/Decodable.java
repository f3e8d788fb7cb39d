package com.vallerel.core.api.net;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for deserializing an object from a {@link RegistryFriendlyByteBuf}.
 */
public interface Decodable {

    /**
     * Deserializes this object from the given buffer.
     *
     * @param buf the buffer to read from
     */
    void decode(@NotNull RegistryFriendlyByteBuf buf);
}
