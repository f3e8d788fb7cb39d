/*
 * Sends a single input sequence number for a mounted plasma blast request, and the constructor
 * rejects negative sequences both when the payload is sent and when it is decoded.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public record MountedPlasmaBlastPayload(long inputSequence) implements NetworkPacket<MountedPlasmaBlastPayload> {
  public static final class_2960 ID = BDAResource.resource("mounted_plasma_blast");
  public static final class_8710.class_9154<MountedPlasmaBlastPayload> TYPE = new class_8710.class_9154<>(ID);
  /**
   * Decoding goes through the record constructor, so a negative value read from the buffer throws
   * IllegalArgumentException.
   */
  public static final class_9139<class_9129, MountedPlasmaBlastPayload> CODEC =
      class_9139.method_56437((buffer, payload) -> payload.encode(buffer),
          buffer -> new MountedPlasmaBlastPayload(buffer.method_10792()));

  public MountedPlasmaBlastPayload {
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
