/*
 * Carries one dragon profile UUID from client to server as the request to open that dragon's
 * saddle storage. The CODEC's writer hands off to encode and its reader to decode, so the wire
 * form is just the UUID. Decode rebuilds the record through the canonical constructor, so received
 * values take the same path as locally built ones.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Client request to open the saddle storage of the dragon with the given profile ID. */
public record OpenDragonSaddlePayload(UUID profileId) implements NetworkPacket<OpenDragonSaddlePayload> {
    public static final class_2960 ID = BDAResource.resource("open_dragon_saddle");
    public static final class_8710.class_9154<OpenDragonSaddlePayload> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_9129, OpenDragonSaddlePayload> CODEC = class_9139.method_56437(
            (buffer, payload) -> writePayload(buffer, payload),
            buffer -> decode(buffer)
    );

    /**
     * The ID is replaced by whatever DragonProfileNetworkLimits.requireDragonId returns; decoded
     * payloads reach this constructor too, so both directions share it.
     */
    public OpenDragonSaddlePayload {
        profileId = DragonProfileNetworkLimits.requireDragonId(profileId, "profileId");
    }

    private static OpenDragonSaddlePayload decode(class_9129 pBuffer) {
        return new OpenDragonSaddlePayload(pBuffer.method_10790());
    }

    @Override
    public void encode(@NotNull class_9129 pBuffer) {
        pBuffer.method_10797(profileId);
    }

    @Override
    public @NotNull class_2960 getId() {
        return ID;
    }

    private static void writePayload(class_9129 pBuffer, OpenDragonSaddlePayload pPayload) {
        pPayload.encode(pBuffer);
    }
}
