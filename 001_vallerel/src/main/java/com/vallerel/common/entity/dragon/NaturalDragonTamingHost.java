/*
 * Lets a dragon entity expose its taming phase, the ticks spent in that phase and its anchor
 * points, while the default methods turn phase and ticks into 0-to-1 animation blends.
 */
package com.vallerel.common.entity.dragon;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;

/** Entity hooks for the natural taming encounter. */
public interface NaturalDragonTamingHost {
  int CONTACT_TICKS = 60;
  int INSPECT_TICKS = 20;

  int getTamingEncounterPlayerId();

  enum Phase {
    NONE,
    WARY,
    INTERESTED,
    OFFERING,
    INSPECTING,
    EATING,
    READY,
    CONTACT,
    FRIENDLY,
    INVITING
  }

  Phase getNaturalTamingPhase();

  int getTamingPhaseElapsedTicks();

  class_243 getTamingContactAnchor(float partialTick);

  class_243 getTamingOfferingAnchor(float partialTick);

  default boolean canInviteTamingContact(final class_1657 player) {
    return false;
  }

  default void setTamingInvitation(
      final class_1657 player,
      final boolean held) {}

  default class_1799 getEatingItem() {
    return class_1799.field_8037;
  }

  default float getTamingHandBlend(final float partialTick) {
    if (getNaturalTamingPhase() != Phase.INVITING) {
      return getTamingContactBlend(partialTick);
    }
    // In INVITING the hand blend ramps over 8 ticks and is then smoothstepped; at 4 elapsed ticks
    // u is 0.5 and the result is 0.5.
    final float u = Math.clamp(
        (getTamingPhaseElapsedTicks() + partialTick) / 8.0F,
        0.0F,
        1.0F);
    return u * u * (3.0F - 2.0F * u);
  }

  default float getTamingContactBlend(final float partialTick) {
    if (getNaturalTamingPhase() != Phase.CONTACT) {
      return 0.0F;
    }
    final float elapsed = getTamingPhaseElapsedTicks() + partialTick;
    // The contact blend rises over the first 12 ticks and falls over the last 12 of the 60-tick
    // contact; at 54.0 elapsed the falling side gives 0.5, and outside CONTACT it stays 0.
    final float blend = Math.clamp(
        Math.min(elapsed / 12.0F, (CONTACT_TICKS - elapsed) / 12.0F),
        0.0F,
        1.0F);
    return blend * blend * (3.0F - 2.0F * blend);
  }
}
