/*
 * Carries a dragon UUID and a Purpose from client to server, asking for that dragon's profile to
 * be opened or refreshed. On the wire the UUID comes first, then the Purpose's ordinal as an int.
 * Decode reads them in that order and rebuilds the record through the canonical constructor, which
 * applies the same checks to local and received values.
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

/** Client request for a dragon's profile, either to open it or to refresh it. */
public record RequestDragonProfilePayload(UUID dragonId, Purpose purpose)
        implements NetworkPacket<RequestDragonProfilePayload> {
    /**
     * Sent by ordinal, so OPEN is 0 and REFRESH is 1; reordering or inserting constants changes
     * what existing indexes mean on both sides.
     */
    public enum Purpose {
        OPEN,
        REFRESH
    }

    public static final class_2960 ID = BDAResource.resource("request_dragon_profile");
    public static final class_8710.class_9154<RequestDragonProfilePayload> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_9129, RequestDragonProfilePayload> CODEC = class_9139.method_56437(
            (buffer, payload) -> writePayload(buffer, payload),
            buffer -> decode(buffer)
    );

    public RequestDragonProfilePayload {
        dragonId = DragonProfileNetworkLimits.requireDragonId(dragonId, "dragonId");
        if (purpose == null) {
            throw new NullPointerException("purpose");
        }
    }

    private static RequestDragonProfilePayload decode(class_9129 pBuffer) {
        UUID dragonId = pBuffer.method_10790();
        int purposeIndex = pBuffer.method_10816();
        Purpose[] purposes = Purpose.values();
        // Checked before indexing so an index such as 2 or -1 raises an IllegalArgumentException
        // naming the value rather than an array bounds error.
        if (purposeIndex < 0 || purposeIndex >= purposes.length) {
            throw new IllegalArgumentException("Unknown dragon profile request purpose: " + purposeIndex);
        }
        return new RequestDragonProfilePayload(dragonId, purposes[purposeIndex]);
    }

    @Override
    public void encode(@NotNull class_9129 pBuffer) {
        pBuffer.method_10797(dragonId);
        pBuffer.method_10804(purpose.ordinal());
    }

    @Override
    public @NotNull class_2960 getId() {
        return ID;
    }

    private static void writePayload(class_9129 pBuffer, RequestDragonProfilePayload pPayload) {
        pPayload.encode(pBuffer);
    }
}
