/*
 * Describes a dragon shot's impact: shot UUID, dimension, impact kind, position, strength from 0
 * to 1, a surface normal and whether a block was hit. The compact constructor validates every
 * numeric field, and the codec builds instances through it, so malformed packets fail with
 * IllegalArgumentException while decoding.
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

public record DragonImpactPayload(UUID shot,
                                  class_2960 dimension,
                                  int kind,
                                  double x,
                                  double y,
                                  double z,
                                  float strength,
                                  float normalX,
                                  float normalY,
                                  float normalZ,
                                  boolean blockContact) implements NetworkPacket<DragonImpactPayload> {

    public static final class_2960 ID = BDAResource.resource("dragon_impact");
    /**
     * Highest accepted kind; the constructor allows kinds 0 through 4 inclusive.
     */
    public static final int RED_DEATH = 4;
    public static final class_8710.class_9154<DragonImpactPayload> TYPE =
            new class_8710.class_9154<>(ID);
    public static final class_9139<class_9129, DragonImpactPayload> CODEC =
            class_9139.method_56438(
                    DragonImpactPayload::encode,
                    buffer -> new DragonImpactPayload(
                            buffer.method_10790(),
                            buffer.method_10810(),
                            buffer.readUnsignedByte(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readDouble(),
                            buffer.readFloat(),
                            buffer.readFloat(),
                            buffer.readFloat(),
                            buffer.readFloat(),
                            buffer.readBoolean()));

    /**
     * Shorthand for impacts without surface data: the normal defaults to (0, 1, 0), squared length
     * 1, and blockContact is false.
     */
    public DragonImpactPayload(UUID shot, class_2960 dimension, int kind, double x, double y, double z, float strength) {
        this(shot, dimension, kind, x, y, z, strength, 0F, 1F, 0F, false);
    }

    public DragonImpactPayload {
        // The normal need not be exactly unit length: its squared length must lie in [0.5, 1.5].
        // For example (0.8, 0.8, 0) gives 1.28 and passes, while (0.5, 0.5, 0) gives 0.5 and
        // passes at the edge, and (0, 0, 0) fails. NaN and infinite values are rejected
        // explicitly, since a NaN would make every comparison false and slip past the range
        // checks.
        if (kind < 0 || kind > RED_DEATH || !Double.isFinite(x) || !Double.isFinite(y)
            || !Double.isFinite(z) || !Float.isFinite(strength) || strength < 0F || strength > 1F
            || !Float.isFinite(normalX) || !Float.isFinite(normalY) || !Float.isFinite(normalZ)
            || normalX * normalX + normalY * normalY + normalZ * normalZ < 0.5F
            || normalX * normalX + normalY * normalY + normalZ * normalZ > 1.5F) {
            throw new IllegalArgumentException("Invalid dragon impact");
        }
    }

    @Override
    public void encode(@NotNull class_9129 buffer) {
        // Field order here must match the decoder in CODEC: shot, dimension, kind, x, y, z,
        // strength, the three normal components, then blockContact.
        buffer.method_10797(shot);
        buffer.method_10812(dimension);
        buffer.method_52997(kind);
        buffer.method_52940(x);
        buffer.method_52940(y);
        buffer.method_52940(z);
        buffer.method_52941(strength);
        buffer.method_52941(normalX);
        buffer.method_52941(normalY);
        buffer.method_52941(normalZ);
        buffer.method_52964(blockContact);
    }

    @Override
    public @NotNull class_2960 getId() {
        return ID;
    }
}
