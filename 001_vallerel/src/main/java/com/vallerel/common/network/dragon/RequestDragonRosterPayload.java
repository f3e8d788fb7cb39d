/*
 * Represents a client's request for the dragon roster; the record has no components, so the
 * request is carried entirely by ID and TYPE.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Client request for a roster snapshot; carries no data. */
public record RequestDragonRosterPayload() implements NetworkPacket<RequestDragonRosterPayload> {
    public static final class_2960 ID = BDAResource.resource("request_dragon_roster");
    public static final class_8710.class_9154<RequestDragonRosterPayload> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_9129, RequestDragonRosterPayload> CODEC = class_9139.method_56437(
            (buffer, payload) -> writePayload(buffer, payload),
            buffer -> readPayload(buffer)
    );

    /**
     * Writes nothing: the packet's ID alone conveys the request, and readPayload correspondingly
     * reads nothing.
     */
    @Override
    public void encode(@NotNull class_9129 pBuffer) {
    }

    @Override
    public @NotNull class_2960 getId() {
        return ID;
    }

    /**
     * Ignores the buffer and returns a new empty record; since it has no components, every
     * instance is equal.
     */
    private static RequestDragonRosterPayload readPayload(class_9129 pBuffer) {
        return new RequestDragonRosterPayload();
    }

    private static void writePayload(class_9129 pBuffer, RequestDragonRosterPayload pPayload) {
    }
}
