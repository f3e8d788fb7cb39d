package com.vallerel.common.entity.dragon;

import java.util.UUID;

import net.minecraft.class_243;

/** Restores vanilla vehicle handling only after a ground correction is acknowledged. */
public final class MountedVehiclePacketHandoff {
  public enum Decision {
    VANILLA,
    SEND_CORRECTION,
    RETRY_CORRECTION,
    WAIT,
    ACKNOWLEDGED
  }

  private UUID vehicle;
  private class_243 correction;
  /**
   * Only meaningful while correction is non-null.
   */
  private long correctionTick;

  /** Declares that mounted flight owns this vehicle and drops any pending correction. */
  public void authoritative(final UUID current) {
    vehicle = current;
    // Switching ownership clears any unacknowledged correction.
    correction = null;
  }

  public void reset() {
    vehicle = null;
    correction = null;
  }

  /**
   * Keeps the state when the given vehicle is the tracked one; otherwise resets it.
   * Returns whether a reset happened.
   */
  public boolean retainOnly(final UUID current) {
    // Throws if current is null.
    if (current.equals(vehicle)) {
      return false;
    }
    reset();
    return true;
  }

  public Decision groundPacket(
      final UUID current,
      final class_243 expected,
      final class_243 received,
      final long tick) {
    // A packet for an untracked vehicle ends ownership and hands back to vanilla handling.
    if (!current.equals(vehicle)) {
      reset();
      return Decision.VANILLA;
    }
    // The correction counts as acknowledged only when the received position matches within a
    // squared distance of 1e-12.
    if (correction != null
        && correction.method_1025(received) <= 1.0E-12D) {
      reset();
      return Decision.ACKNOWLEDGED;
    }
    if (correction == null) {
      correction = expected;
      correctionTick = tick;
      return Decision.SEND_CORRECTION;
    }
    // Resends every 20 ticks until acknowledged; the first expected position sticks.
    if (tick - correctionTick >= 20L) {
      correctionTick = tick;
      return Decision.RETRY_CORRECTION;
    }
    return Decision.WAIT;
  }
}
