/*
 * Asks for a dragon to be called by its profile UUID. Decoding goes through the record's compact
 * constructor, so a null or all-zero id from the wire is rejected there rather than reaching
 * handlers.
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

public record CallDragonPayload(UUID profileId) implements NetworkPacket<CallDragonPayload> {

    public static final class_2960 ID = BDAResource.resource("call_dragon");
    public static final class_8710.class_9154<CallDragonPayload> TYPE = new class_8710.class_9154<>(ID);
    /**
     * The lambda forwards to the instance encode; decoding uses the private static decode below.
     */
    public static final class_9139<class_9129, CallDragonPayload> CODEC = class_9139.method_56438(
            (pPayload, pBuffer) -> pPayload.encode(pBuffer), CallDragonPayload::decode);

    /**
     * Runs for both local construction and network decoding, so every instance holds an id
     * accepted by requireDragonId.
     */
    public CallDragonPayload {
        profileId = DragonProfileNetworkLimits.requireDragonId(profileId, "profileId");
    }

    private static CallDragonPayload decode(class_9129 pBuffer) {
        return new CallDragonPayload(pBuffer.method_10790());
    }

    @Override
    public void encode(@NotNull class_9129 pBuffer) {
        pBuffer.method_10797(profileId);
    }

    @Override
    public @NotNull class_2960 getId() {
        return ID;
    }
}
