/*
 * Pairs two dragons as territorial rivals and routes targeting and damage bookkeeping through each
 * one's DragonTerritorialRetreatState. beginPair binds both sides when they target each other.
 * rival re-checks the pairing on every use and clears the state once it no longer holds. withdraw
 * marks one side as leaving while the other starts respecting it. permitsTarget, targetChanged and
 * acceptedDamage tie targeting and damage into that state, mostly through rival, so stale bindings
 * are cleared as a side effect.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.perception.DragonCombatKnowledge;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_3218;

/** Rivalry pairing and withdrawal rules between two fighting dragons. */
public final class DragonTerritorialRetreat {
  private DragonTerritorialRetreat() {
  }

  /**
   * All three checks must pass: wild BdaDragon, a retreat-prone UUID and a host that allows
   * retreat.
   */
  public static boolean mayWithdraw(final class_1308 actor) {
    return BdaDragonTargeting.isWildBdaDragon(actor)
        && DragonRivalryRules.retreatProne(actor.method_5667())
        && actor instanceof DragonTerritorialRetreatHost host
        && host.canUseTerritorialRetreat();
  }

  /**
   * Alive, not removed, a BdaDragon at a combat-capable life stage, and either tamed or owned or
   * allowed to retreat.
   */
  private static boolean eligible(final class_1308 actor) {
    return actor.method_5805() && !actor.method_31481()
        && BdaDragonTargeting.isBdaDragon(actor)
        && actor instanceof DragonLifeStageHost stage
        && DragonLifeStageRules.canUseCombat(stage.getDragonLifeStage())
        && actor instanceof DragonTerritorialRetreatHost host
        && (BdaDragonTargeting.isTamedOrOwned(actor)
            || host.canUseTerritorialRetreat());
  }

  /** Binds both dragons as rivals when they target each other. */
  public static void beginPair(final class_1308 actor, final class_1309 target) {
    if (!(target instanceof final class_1308 other)) {
      return;
    }
    // Binds only when method_5722 is false between them, the actor targets the other, and the
    // other targets the actor or nothing; both sides get the same tick.
    if (!eligible(actor) || !eligible(other) || actor.method_5722(other)
        || actor.method_5968() != other
        || other.method_5968() != null && other.method_5968() != actor) {
      return;
    }
    final long tick = actor.method_37908().method_8510();
    ((DragonTerritorialRetreatHost) actor).territorialRetreat().bind(other.method_5667(), tick);
    ((DragonTerritorialRetreatHost) other).territorialRetreat().bind(actor.method_5667(), tick);
  }

  public static class_1308 rival(final class_1308 actor) {
    if (!(actor instanceof final DragonTerritorialRetreatHost host)) {
      return null;
    }
    final DragonTerritorialRetreatState state = host.territorialRetreat();
    if (state == null) {
      return null;
    }
    final long tick = actor.method_37908().method_8510();
    // Any broken condition, including the rival no longer naming this actor or either dragon
    // targeting a third party, clears only this actor's state.
    if (!eligible(actor) || !state.bound(tick)
        || !(actor.method_37908() instanceof final class_3218 level)
        || !(level.method_14190(state.rival()) instanceof final class_1308 other)
        || !eligible(other) || actor.method_5722(other)
        || !(other instanceof final DragonTerritorialRetreatHost rivalHost)
        || !actor.method_5667().equals(rivalHost.territorialRetreat().rival())
        || actor.method_5968() != null && actor.method_5968() != other
        || other.method_5968() != null && other.method_5968() != actor) {
      state.clear();
      return null;
    }
    // Active pursuit in either direction refreshes lastEncounter, keeping the binding past its
    // 1200-tick idle limit.
    if (knownPursuit(actor, other) || knownPursuit(other, actor)) {
      state.observeEncounter(tick);
    }
    return other;
  }

  /** True when the pursuer targets the other and knows its position within 80 blocks. */
  public static boolean knownPursuit(final class_1308 pursuer, final class_1308 target) {
    // 6400 is 80 squared, matching the 80-block limit.
    return pursuer.method_5968() == target && target.method_5805()
        && DragonCombatKnowledge.position(pursuer, target)
            .filter(position -> position.method_1025(pursuer.method_19538()) <= 6400.0)
            .isPresent();
  }

  /** Blocks targeting the rival while its withdrawal is respected; other targets stay allowed. */
  public static boolean permitsTarget(final class_1308 actor, final class_1309 candidate) {
    if (candidate == null) {
      return true;
    }
    // Called even for a non-rival candidate, so it can clear a stale binding first.
    final class_1308 rival = rival(actor);
    if (!(actor instanceof DragonTerritorialRetreatHost host)
        || host.territorialRetreat() == null) {
      return true;
    }
    // Only the bound rival is refused, and only while respects() holds; with no rival every
    // candidate is allowed.
    return (rival != null && candidate != rival)
        || rival == null || !host.territorialRetreat().respects(
            candidate.method_5667(), actor.method_37908().method_8510());
  }

  public static void targetChanged(final class_1308 actor, final class_1309 accepted) {
    if (accepted == null || !(actor instanceof DragonTerritorialRetreatHost host)
        || host.territorialRetreat() == null) {
      return;
    }
    final DragonTerritorialRetreatState state = host.territorialRetreat();
    // Switching to any other target drops the rivalry, including its damage memory.
    if (state.rival() != null && !state.rival().equals(accepted.method_5667())) {
      state.clear();
    }
  }

  /** Records damage dealt by the current rival. */
  public static void acceptedDamage(
      final class_1308 actor, final class_1282 source, final double healthLost) {
    // Ignores losses of zero or less, any call while field_9236 is true, and sources whose
    // method_5529 is not a class_1309.
    if (healthLost <= 0.0 || actor.method_37908().field_9236
        || !(source.method_5529() instanceof final class_1309 owner)) {
      return;
    }
    final class_1308 rival = rival(actor);
    // Reference check: damage from anyone but the current rival is not recorded.
    if (rival == owner) {
      ((DragonTerritorialRetreatHost) actor).territorialRetreat().recordAcceptedDamage(
          owner.method_5667(), healthLost, actor.method_37908().method_8510());
    }
  }

  public static void withdraw(final class_1308 actor) {
    final class_1308 rival = rival(actor);
    if (rival == null) {
      return;
    }
    // The actor's escape and respect start now; the rival's respect starts after a 40-tick grace
    // period, and both end on the same tick.
    final long tick = actor.method_37908().method_8510();
    ((DragonTerritorialRetreatHost) actor).territorialRetreat().withdraw(tick);
    ((DragonTerritorialRetreatHost) rival).territorialRetreat().respectWithdrawal(tick);
    // Target and method_6065 are cleared only when they point at the rival.
    if (actor.method_5968() == rival) {
      actor.method_5980(null);
    }
    if (actor.method_6065() == rival) {
      actor.method_6015(null);
    }
  }
}
