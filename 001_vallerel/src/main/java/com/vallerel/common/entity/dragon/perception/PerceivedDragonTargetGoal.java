/*
 * Target goal that chooses from the dragon's memory rather than searching the world. It filters
 * remembered actors by visibility or a recent hostile sighting and by range or encounter
 * admission, prefers visible ones and then the nearest, and resolves them to live entities of the
 * target class. It keeps a target only while it is still the dragon's target and its known
 * position is within the retention range. On stop, a dead target's last remembered location goes
 * to the encounter memory.
 */
package com.vallerel.common.entity.dragon.perception;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_3218;

/** Targets only actors currently inspected or within recent location memory. */
public class PerceivedDragonTargetGoal<T extends class_1309> extends class_1352 {
  private final class_1308 dragon;
  private final Class<T> targetClass;
  private final Predicate<class_1309> eligibility;
  private final double acquisitionRange;
  private final double retentionRange;
  private class_1309 selected;

  public PerceivedDragonTargetGoal(class_1308 pDragon, Class<T> pTargetClass,
      Predicate<class_1309> pEligibility, double pAcquisitionRange, double pRetentionRange) {
    dragon = pDragon;
    targetClass = pTargetClass;
    eligibility = pEligibility;
    acquisitionRange = pAcquisitionRange;
    retentionRange = pRetentionRange;
    method_6265(EnumSet.of(class_1352.class_4134.field_18408));
  }

  /**
   * Returns false unless the dragon exposes awareness and its level is a class_3218.
   */
  @Override public boolean method_6264() {
    if (!(dragon instanceof DragonAwarenessAccess access)
        || !(dragon.method_37908() instanceof class_3218 level)) return false;
    long now = level.method_8510();
    // Because && binds tighter than ||, an actor qualifies if it is visible now, or if it is
    // hostile and was seen within locationMemoryTicks. A hostile actor never seen still has
    // lastSeenTick at Long.MIN_VALUE and fails. Beyond the acquisition range the encounter memory
    // may still admit an actor, up to the smaller of the retention and sight ranges. Ids that
    // resolve to nothing or to another class drop out.
    selected = access.dragonAwareness().memory().actors().stream()
        .filter(a -> (access.dragonAwareness().memory().isVisible(a.id(), now)
            || a.hostile() && a.lastSeenTick() != Long.MIN_VALUE && now >= a.lastSeenTick()
            && now - a.lastSeenTick() <= access.dragonAwareness().profile().locationMemoryTicks())
            && (a.position().method_1025(dragon.method_19538()) <= acquisitionRange * acquisitionRange
                || access.dragonAwareness().memory().encounter().admits(a, dragon.method_19538(), now,
                    access.dragonAwareness().profile().locationMemoryTicks(),
                    Math.min(retentionRange, access.dragonAwareness().profile().sightRange()))))
        .sorted(Comparator.comparingInt((DragonMemory.Actor a) ->
                access.dragonAwareness().memory().isVisible(a.id(), now) ? 0 : 1)
            .thenComparingDouble(a -> a.position().method_1025(dragon.method_19538())))
        .map(a -> level.method_14190(a.id()))
        .filter(targetClass::isInstance)
        .map(targetClass::cast)
        .filter(e -> e.method_5805() && eligibility.test(e)
            && dragon.method_18395(e) && !dragon.method_5722(e))
        .findFirst().orElse(null);
    return selected != null;
  }

  /**
   * The target must be both this goal's choice and the dragon's current target, so another goal
   * setting a different target ends this one. The remembered position, not the live one, decides
   * the retention range.
   */
  @Override public boolean method_6266() {
    class_1309 target = dragon.method_5968();
    return target != null && target == selected && target.method_5805() && !target.method_31481()
        && target.method_37908() == dragon.method_37908() && eligibility.test(target)
        && dragon.method_18395(target) && !dragon.method_5722(target)
        && dragon instanceof DragonAwarenessAccess access && access.dragonAwareness()
            .knownPosition(target, dragon.method_37908().method_8510())
            .filter(p -> p.method_1025(dragon.method_19538()) <= retentionRange * retentionRange)
            .isPresent();
  }

  @Override public void method_6269() { dragon.method_5980(selected); }
  protected class_1309 selectedTarget() { return selected; }
  public double retentionRange() { return retentionRange; }
  /**
   * A defeat is recorded only when the chosen target is no longer alive; null is passed if its
   * remembered location has aged past locationMemoryTicks. The dragon's target is cleared only if
   * it is still the one this goal set.
   */
  @Override public void method_6270() {
    if (selected != null && !selected.method_5805() && dragon instanceof DragonAwarenessAccess access) {
      long now = dragon.method_37908().method_8510();
      int memoryTicks = access.dragonAwareness().profile().locationMemoryTicks();
      access.dragonAwareness().memory().encounter()
          .rememberDefeated(access.dragonAwareness().memory().location(selected.method_5667(), now, memoryTicks)
              .orElse(null), now, memoryTicks);
    }
    if (dragon.method_5968() == selected) dragon.method_5980(null);
    selected = null;
  }
}
