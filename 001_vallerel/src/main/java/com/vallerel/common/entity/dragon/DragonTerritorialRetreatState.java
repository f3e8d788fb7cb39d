/*
 * Holds one dragon's side of a rivalry: the rival's UUID, the tick windows for binding, escape and
 * respect, and a 100-slot damage memory. A binding lasts while encounters are under 1200 ticks
 * apart or a respect window is still open. withdraw starts this side's escape and respect,
 * respectWithdrawal starts the other side's respect, and shouldRetreat weighs health against
 * recent damage. clear resets every field, damage memory included.
 */
package com.vallerel.common.entity.dragon;

import java.util.Arrays;
import java.util.UUID;

public final class DragonTerritorialRetreatState {
  public static final int DAMAGE_MEMORY_TICKS = 100;
  public static final int ESCAPE_TICKS = 160;
  public static final int RESPECT_TICKS = 600;
  public static final int WITHDRAWAL_PURSUIT_TICKS = 40;
  public static final double DAMAGE_MARGIN = 1.1;

  private UUID rival;
  private long began;
  private long lastEncounter;
  private long retreatUntil;
  private long respectFrom;
  private long respectUntil;
  private boolean withdrew;
  /**
   * Ring buffers indexed by tick modulo 100; damageTicks records which tick each slot holds, so
   * stale slots are ignored.
   */
  private final long[] damageTicks = new long[DAMAGE_MEMORY_TICKS];
  private final double[] damage = new double[DAMAGE_MEMORY_TICKS];

  public DragonTerritorialRetreatState() {
    // Long.MIN_VALUE marks an empty slot.
    Arrays.fill(this.damageTicks, Long.MIN_VALUE);
  }

  public UUID rival() {
    return this.rival;
  }

  /**
   * Bound while a rival is set, from began onward, and while either the last encounter is under
   * 1200 ticks old or the respect window has not ended.
   */
  public boolean bound(final long tick) {
    return this.rival != null && tick >= this.began
        && (tick - this.lastEncounter < 1_200L || tick < this.respectUntil);
  }

  /** Binds to the rival, resetting state unless the same binding is still active. */
  public void bind(final UUID candidate, final long tick) {
    if (candidate == null) {
      throw new IllegalArgumentException("Territorial rival identity required");
    }
    // The same rival, still bound, keeps its timers; a new rival, a lapsed binding or a finished
    // respect window starts fresh and wipes the damage memory.
    if (!candidate.equals(this.rival) || !bound(tick)
        || this.respectUntil != 0L && tick >= this.respectUntil) {
      clear();
      this.rival = candidate;
      this.lastEncounter = tick;
      this.began = tick;
    }
  }

  public void observeEncounter(final long tick) {
    if (bound(tick)) {
      this.lastEncounter = Math.max(this.lastEncounter, tick);
    }
  }

  /** Extends an ongoing escape while the pursuit is still known. */
  public void retainEscape(final long tick, final boolean targetKnown) {
    if (targetKnown && escaping(tick)) {
      this.retreatUntil = Math.max(this.retreatUntil, tick + WITHDRAWAL_PURSUIT_TICKS);
    }
  }

  /** Keeps the largest damage taken from the rival in each tick. */
  public void recordAcceptedDamage(final UUID attacker, final double healthLost, final long tick) {
    if (!bound(tick) || !this.rival.equals(attacker)
        || !Double.isFinite(healthLost) || healthLost <= 0.0) {
      return;
    }
    // Example: tick 1234 uses slot 34, and so does tick 1334, which overwrites it.
    final int slot = Math.floorMod(tick, DAMAGE_MEMORY_TICKS);
    this.damage[slot] = this.damageTicks[slot] == tick
        ? Math.max(this.damage[slot], healthLost) : healthLost;
    this.damageTicks[slot] = tick;
  }

  /**
   * Returns the largest single-tick loss within the last 100 ticks, not a sum.
   */
  public double recentDamage(final long tick) {
    double total = 0.0;
    for (int index = 0; index < DAMAGE_MEMORY_TICKS; index++) {
      if (tick >= this.damageTicks[index] && this.damageTicks[index] != Long.MIN_VALUE
          && tick - this.damageTicks[index] < DAMAGE_MEMORY_TICKS) {
        total = Math.max(total, this.damage[index]);
      }
    }
    return total;
  }

  /**
   * Example: a maximum of 200 gives 44; a recent hit of 50 raises the line to 55, so health 50
   * triggers a retreat. Never after withdrawing or once this side's respect has begun.
   */
  public boolean shouldRetreat(
      final double health, final double maximum, final long tick) {
    return bound(tick) && !this.withdrew && (this.respectUntil == 0L || tick < this.respectFrom)
        && health > 0.0 && Double.isFinite(health) && Double.isFinite(maximum) && maximum > 0.0
        && health <= Math.max(
            maximum * 0.22,
            recentDamage(tick) * DAMAGE_MARGIN);
  }

  /**
   * Example: at tick 1000 the escape runs to 1160 and respect covers 1000 up to 1640.
   */
  public void withdraw(final long tick) {
    if (!bound(tick) || this.withdrew) {
      return;
    }
    this.withdrew = true;
    this.retreatUntil = tick + ESCAPE_TICKS;
    this.respectFrom = tick;
    this.respectUntil = tick + WITHDRAWAL_PURSUIT_TICKS + RESPECT_TICKS;
  }

  /** Starts respecting the rival's withdrawal after the pursuit grace period. */
  public void respectWithdrawal(final long tick) {
    // Does nothing once any respect window exists, so the withdrawing side keeps its own. Example:
    // called at 1000, respect runs from 1040 to 1640.
    if (!bound(tick) || this.respectUntil > 0L) {
      return;
    }
    this.respectFrom = tick + WITHDRAWAL_PURSUIT_TICKS;
    this.respectUntil = this.respectFrom + RESPECT_TICKS;
  }

  public boolean respects(final UUID candidate, final long tick) {
    return bound(tick) && this.rival.equals(candidate)
        && tick >= this.respectFrom && tick < this.respectUntil;
  }

  public boolean escaping(final long tick) {
    return bound(tick) && this.withdrew && tick < this.retreatUntil;
  }

  /**
   * Math.min keeps an escape end that is already earlier.
   */
  public void finishEscape(final long tick) {
    // The respect interval is left unchanged.
    this.retreatUntil = Math.min(this.retreatUntil, tick);
  }

  public void clear() {
    this.rival = null;
    this.lastEncounter = this.retreatUntil = this.respectFrom = this.respectUntil = this.began = 0L;
    this.withdrew = false;
    Arrays.fill(this.damageTicks, Long.MIN_VALUE);
    Arrays.fill(this.damage, 0.0);
  }

  /**
   * recentDamage is evaluated at the given tick.
   */
  public String diagnostic(final long tick) {
    return "rival=" + this.rival + " began=" + this.began
        + " retreatUntil=" + this.retreatUntil + " respectFrom=" + this.respectFrom
        + " respectUntil=" + this.respectUntil
        + " recentDamage=" + recentDamage(tick);
  }
}
