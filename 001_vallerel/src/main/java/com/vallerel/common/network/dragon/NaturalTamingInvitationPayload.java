/*
 * Carries a dragon's entity id and a held flag for a natural taming invitation. handle looks the
 * id up through the given player and, when it finds a NaturalDragonTamingHost, passes that player
 * and the flag to it.
 */
package com.vallerel.common.network.dragon;

import com.vallerel.common.entity.dragon.NaturalDragonTamingHost;
import com.vallerel.common.internal.BDAResource;
import com.vallerel.core.api.net.NetworkPacket;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

import org.jetbrains.annotations.NotNull;

public record NaturalTamingInvitationPayload(int dragonId, boolean held) implements NetworkPacket<NaturalTamingInvitationPayload> {
  public static final class_2960 ID = BDAResource.resource("natural_taming_invitation");
  public static final class_8710.class_9154<NaturalTamingInvitationPayload> TYPE = new class_8710.class_9154<>(ID);
  public static final class_9139<class_9129, NaturalTamingInvitationPayload> CODEC =
      class_9139.method_56437((buffer, payload) -> payload.encode(buffer),
          buffer -> new NaturalTamingInvitationPayload(buffer.method_10816(), buffer.readBoolean()));

  @Override
  public void encode(@NotNull class_9129 buffer) {
    buffer.method_10804(dragonId);
    buffer.method_52964(held);
  }

  @Override
  public @NotNull class_2960 getId() {
    return ID;
  }

  public void handle(class_3222 player) {
    // Nothing happens when the id matches no entity or matches an entity that is not a
    // NaturalDragonTamingHost. The id itself is not range-checked, so a stale or wrong id is
    // simply ignored.
    if (player.method_37908().method_8469(dragonId) instanceof NaturalDragonTamingHost dragon) {
      dragon.setTamingInvitation(player, held);
    }
  }
}
