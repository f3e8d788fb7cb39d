/*
 * Requests moving one dragon within a roster, optionally placed relative to another dragon given
 * by beforeId. The dragon to move is required, while beforeId may be null.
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
import org.jetbrains.annotations.Nullable;

public record MoveDragonRosterPayload(UUID dragonId, @Nullable UUID beforeId)
    implements NetworkPacket<MoveDragonRosterPayload> {

  public static final class_2960 ID = BDAResource.resource("move_dragon_roster");
  public static final class_8710.class_9154<MoveDragonRosterPayload> TYPE =
      new class_8710.class_9154<>(ID);
  /**
   * Decoding reads the required UUID, then a presence flag, and reads a second UUID only when the
   * flag is true, mirroring encode.
   */
  public static final class_9139<class_9129, MoveDragonRosterPayload> CODEC =
      class_9139.method_56437(
          (buffer, payload) -> payload.encode(buffer), buffer -> new MoveDragonRosterPayload(
          buffer.method_10790(),
          buffer.readBoolean() ? buffer.method_10790() : null));

  public MoveDragonRosterPayload {
    Objects.requireNonNull(dragonId);
  }

  @Override
  public void encode(@NotNull class_9129 buffer) {
    buffer.method_10797(dragonId);
    // The presence flag written first lets the decoder tell a null beforeId from a present one,
    // since a UUID written alone has no null form.
    buffer.method_52964(beforeId != null);
    if (beforeId != null) {
      buffer.method_10797(beforeId);
    }
  }

  @Override
  public @NotNull class_2960 getId() {
    return ID;
  }
}
