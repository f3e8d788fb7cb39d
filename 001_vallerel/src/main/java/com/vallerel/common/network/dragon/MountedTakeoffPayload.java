/*
 * Carries a single boolean for a mounted takeoff, with no validation beyond the boolean itself.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public record MountedTakeoffPayload(boolean newIntent) implements NetworkPacket<MountedTakeoffPayload> {
  public static final class_2960 ID = BDAResource.resource("mounted_takeoff");
  public static final class_8710.class_9154<MountedTakeoffPayload> TYPE = new class_8710.class_9154<>(ID);
  /**
   * The encoder writes the flag directly instead of calling encode; both write the same single
   * boolean, so either path yields identical bytes.
   */
  public static final class_9139<class_9129, MountedTakeoffPayload> CODEC =
      class_9139.method_56437((buffer, payload) -> buffer.method_52964(payload.newIntent),
          buffer -> new MountedTakeoffPayload(buffer.readBoolean()));

  @Override
  public void encode(@NotNull class_9129 buffer) {
    buffer.method_52964(newIntent);
  }

  @Override
  public @NotNull class_2960 getId() {
    return ID;
  }
}
