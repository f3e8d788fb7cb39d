/*
 * Carries one dragon profile UUID from client to server as the request to open that dragon's
 * cargo. The CODEC's writer hands off to encode and its reader to decode, so the wire form is just
 * the UUID. Decode rebuilds the record through the canonical constructor, so received values take
 * the same path as locally built ones.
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

/** Client request to open the cargo of the dragon with the given profile ID. */
public record OpenDragonCargoPayload(UUID profileId) implements NetworkPacket<OpenDragonCargoPayload> {
    public static final class_2960 ID = BDAResource.resource("open_dragon_cargo");
    public static final class_8710.class_9154<OpenDragonCargoPayload> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_9129, OpenDragonCargoPayload> CODEC = class_9139.method_56437(
            (buffer, payload) -> writePayload(buffer, payload),
            buffer -> decode(buffer)
    );

    /**
     * The ID is passed through DragonProfileNetworkLimits.requireDragonId, and the value it
     * returns is what the record stores; payloads built by decode come through here as well.
     */
    public OpenDragonCargoPayload {
        profileId = DragonProfileNetworkLimits.requireDragonId(profileId, "profileId");
    }

    private static OpenDragonCargoPayload decode(class_9129 pBuffer) {
        return new OpenDragonCargoPayload(pBuffer.method_10790());
    }

    @Override
    public void encode(@NotNull class_9129 pBuffer) {
        pBuffer.method_10797(profileId);
    }

    @Override
    public @NotNull class_2960 getId() {
        return ID;
    }

    private static void writePayload(class_9129 pBuffer, OpenDragonCargoPayload pPayload) {
        pPayload.encode(pBuffer);
    }
}
