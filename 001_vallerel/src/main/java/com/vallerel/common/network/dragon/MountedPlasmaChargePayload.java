/*
 * Reports a change in mounted plasma charging as two flags plus an input sequence number. Each of
 * the start, release and cancel factories fixes one flag combination. The inline codec encoder and
 * encode write the same three fields in the same order, so either path produces the same bytes.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public record MountedPlasmaChargePayload(boolean charging, boolean fireOnRelease, long inputSequence)
    implements NetworkPacket<MountedPlasmaChargePayload> {

  public static final class_2960 ID = BDAResource.resource("mounted_plasma_charge");
  public static final class_8710.class_9154<MountedPlasmaChargePayload> TYPE = new class_8710.class_9154<>(ID);
  /**
   * The encoder writes charging, fireOnRelease and inputSequence inline rather than calling
   * encode. Both must keep this order, or the decoder reads the flags swapped.
   */
  public static final class_9139<class_9129, MountedPlasmaChargePayload> CODEC =
      class_9139.method_56437(
          (buffer, payload) -> {
            buffer.method_52964(payload.charging);
            buffer.method_52964(payload.fireOnRelease);
            buffer.method_10791(payload.inputSequence);
          },
          buffer -> new MountedPlasmaChargePayload(
              buffer.readBoolean(),
              buffer.readBoolean(),
              buffer.method_10792()));

  public MountedPlasmaChargePayload {
    if (inputSequence < 0L) {
      throw new IllegalArgumentException("Input sequence cannot be negative");
    }
  }

  public static MountedPlasmaChargePayload start(long inputSequence) {
    return new MountedPlasmaChargePayload(true, false, inputSequence);
  }

  /**
   * Clears charging but sets fireOnRelease, which distinguishes a release that fires from cancel,
   * where both flags are cleared.
   */
  public static MountedPlasmaChargePayload release(long inputSequence) {
    return new MountedPlasmaChargePayload(false, true, inputSequence);
  }

  public static MountedPlasmaChargePayload cancel(long inputSequence) {
    return new MountedPlasmaChargePayload(false, false, inputSequence);
  }

  @Override
  public void encode(@NotNull class_9129 buffer) {
    buffer.method_52964(charging);
    buffer.method_52964(fireOnRelease);
    buffer.method_10791(inputSequence);
  }

  @Override
  public @NotNull class_2960 getId() {
    return ID;
  }
}
