/*
 * Reports the progress of a recall for one dragon as a UUID followed by a status ordinal, with
 * decode checking the ordinal's range before building the record.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

/** Status of a dragon recall request. */
public record DragonRecallStatusPayload(UUID dragonId,
                                        Status status) implements NetworkPacket<DragonRecallStatusPayload> {
    public static final class_2960 ID = BDAResource.resource("dragon_recall_status");
    public static final class_8710.class_9154<DragonRecallStatusPayload> TYPE = new class_8710.class_9154<>(ID);
    public static final class_9139<class_9129, DragonRecallStatusPayload> CODEC =
            class_9139.method_56437((b, p) -> p.encode(b), DragonRecallStatusPayload::decode);

    public DragonRecallStatusPayload {
        // The UUID goes through DragonProfileNetworkLimits.requireDragonId and its returned value
        // is kept.
        dragonId = DragonProfileNetworkLimits.requireDragonId(dragonId, "dragonId");
        Objects.requireNonNull(status, "status");
    }

    private static DragonRecallStatusPayload decode(class_9129 b) {
        UUID id = b.method_10790();
        int index = b.method_10816();
        Status[] values = Status.values();
        // Any index outside the Status values, negative or too large, is rejected instead of
        // falling back to a default.
        if (index < 0 || index >= values.length) {
            throw new IllegalArgumentException("Unknown dragon recall status: " + index);
        }
        return new DragonRecallStatusPayload(id, values[index]);
    }

    @Override
    public void encode(@NotNull class_9129 b) {
        b.method_10797(dragonId);
        // The status is sent by ordinal, so the order of the enum constants is part of the wire
        // format.
        b.method_10804(status.ordinal());
    }

    @Override
    @NotNull
    public class_2960 getId() {
        return ID;
    }

    public enum Status {
        SEARCHING,
        COMING,
        ARRIVED,
        FAILED;

        /**
         * SEARCHING and COMING count as pending; ARRIVED and FAILED do not.
         */
        public boolean pending() {
            return this == SEARCHING || this == COMING;
        }
    }
}
