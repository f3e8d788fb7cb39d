/*
 * Sends whether the rider requests boost as a single boolean, with no further validation.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/**
 * Deprecated but not marked for removal, so the type stays usable.
 */
@Deprecated(forRemoval = false)
public record MountedBoostPayload(boolean requested) implements NetworkPacket<MountedBoostPayload> {
    public static final class_2960 ID = BDAResource.resource("mounted_boost");
    public static final class_8710.class_9154<MountedBoostPayload> TYPE = new class_8710.class_9154<>(ID);
    /**
     * The codec writes the field directly instead of calling encode. Both produce the same single
     * boolean, so a layout change must be made in both places.
     */
    public static final class_9139<class_9129, MountedBoostPayload> CODEC = class_9139.method_56437(
            (buffer, payload) -> buffer.method_52964(payload.requested()),
            buffer -> new MountedBoostPayload(buffer.readBoolean()));

    @Override
    public void encode(final @NotNull class_9129 pBuffer) {
        pBuffer.method_52964(requested);
    }

    @Override
    public @NotNull class_2960 getId() {
        return ID;
    }
}
