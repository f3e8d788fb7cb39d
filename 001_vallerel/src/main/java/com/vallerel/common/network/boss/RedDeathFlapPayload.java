/*
 * Carries a boss's wing-flap state to clients: the boss UUID, entity id, dimension, position and
 * whether the sound or animation is playing. The codec reads the fields back in exactly the order
 * encode writes them, so the two must change together.
 */
package com.vallerel.common.network.boss;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public record RedDeathFlapPayload(UUID bossId,
                                  int entityId,
                                  class_2960 dimension,
                                  double x,
                                  double y,
                                  double z,
                                  boolean playing) implements NetworkPacket<RedDeathFlapPayload> {

    public static final class_2960 ID = BDAResource.resource("red_death_flap");
    public static final class_8710.class_9154<RedDeathFlapPayload> TYPE = new class_8710.class_9154<>(ID);
    /**
     * Reads UUID, entity id, dimension id, three doubles and a boolean, matching encode field for
     * field. Adding, removing or reordering a field on one side only would shift every later read.
     */
    public static final class_9139<class_9129, RedDeathFlapPayload> CODEC = class_9139.method_56438(
            RedDeathFlapPayload::encode,
            buffer -> new RedDeathFlapPayload(
                    buffer.method_10790(),
                    buffer.method_10816(),
                    buffer.method_10810(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readBoolean()));

    @Override
    public void encode(@NotNull class_9129 pBuffer) {
        // Write order is bossId, entityId, dimension, x, y, z, playing, which the decoder above
        // expects.
        pBuffer.method_10797(bossId);
        pBuffer.method_10804(entityId);
        pBuffer.method_10812(dimension);
        pBuffer.method_52940(x);
        pBuffer.method_52940(y);
        pBuffer.method_52940(z);
        pBuffer.method_52964(playing);
    }

    @Override
    public @NotNull class_2960 getId() {
        return ID;
    }
}
