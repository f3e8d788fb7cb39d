/*
 * Sends one input sequence number for a mounted secondary ranged attack. The constructor rejects
 * negative sequences, and it also runs when the codec decodes a received value.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public record MountedSecondaryRangedAttackPayload(long inputSequence) implements NetworkPacket<MountedSecondaryRangedAttackPayload> {
  public static final class_2960 ID = BDAResource.resource("mounted_secondary_ranged_attack");
  public static final class_8710.class_9154<MountedSecondaryRangedAttackPayload> TYPE = new class_8710.class_9154<>(ID);
  /**
   * The payload carries only the sequence, so the encoder just calls encode and the decoder reads
   * that one value back into the validating constructor.
   */
  public static final class_9139<class_9129, MountedSecondaryRangedAttackPayload> CODEC =
      class_9139.method_56437((buffer, payload) -> payload.encode(buffer),
          buffer -> new MountedSecondaryRangedAttackPayload(buffer.method_10792()));

  public MountedSecondaryRangedAttackPayload {
    if (inputSequence < 0L) {
      throw new IllegalArgumentException("Input sequence cannot be negative");
    }
  }

  @Override
  public void encode(@NotNull class_9129 buffer) {
    buffer.method_10791(inputSequence);
  }

  @Override
  public @NotNull class_2960 getId() {
    return ID;
  }
}
