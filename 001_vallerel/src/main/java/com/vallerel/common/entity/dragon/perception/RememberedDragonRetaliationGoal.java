/*
 * Wraps another goal that decides when to retaliate, adding gating and its own test for whether to
 * continue. The wrapped goal's start, tick, per-tick flag and stop are delegated to it. After the
 * wrapped goal starts, the dragon's current target is captured as the one held. For owner defense,
 * the target is also recorded as an encounter and a decision is logged.
 */
package com.vallerel.common.entity.dragon.perception;

import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.DragonProfileHost;
import com.vallerel.common.server.dragon.DragonRecallServerService;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1352;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/** Wraps a retaliation goal, held back while the dragon is told to sit or is being recalled. */
public final class RememberedDragonRetaliationGoal extends class_1352 {
  private final class_1308 dragon;
  private final class_1352 admission;
  private final double retentionRange;
  private final boolean ownerDefense;
  @Nullable private class_1309 selected;

  public RememberedDragonRetaliationGoal(class_1308 pDragon, class_1352 pAdmission,
      double pRetentionRange, boolean pOwnerDefense) {
    dragon = pDragon;
    admission = pAdmission;
    retentionRange = pRetentionRange;
    ownerDefense = pOwnerDefense;
    // Claims the same control flags as the wrapped goal so that both are scheduled as one.
    method_6265(pAdmission.method_6271());
  }

  /**
   * Dragons that are not a DragonProfileHost are never held back. A host is blocked while a recall
   * is in progress, or while its command is SIT and method_6181 on its profile entity returns
   * true.
   */
  private boolean permitsRetaliation() {
    return !(dragon instanceof DragonProfileHost host)
        || (!host.profileEntity().method_6181()
            || host.getCommand() != DragonCommand.SIT)
            && !DragonRecallServerService.isRecalling(host);
  }

  @Override public boolean method_6264() { return permitsRetaliation() && admission.method_6264(); }

  @Override public void method_6269() {
    if (!permitsRetaliation()) return;
    admission.method_6269();
    // Depends on the wrapped goal having set the dragon's target during its start; a null capture
    // makes the continue test fail.
    selected = dragon.method_5968();
    if (ownerDefense && selected != null
        && dragon instanceof DragonAwarenessAccess access) {
      access.dragonAwareness().memory().encounter(selected.method_5667(), selected.method_5628(),
          class_7923.field_41177.method_10221(selected.method_5864()).toString(),
          selected.method_19538(), dragon.method_37908().method_8510());
      access.dragonAwareness().decisions().choose("defend owner", "owner combat event",
          dragon.method_37908().method_8510());
    }
  }

  /**
   * The position comes from DragonCombatKnowledge rather than from the target itself, and it must
   * lie within retentionRange.
   */
  @Override public boolean method_6266() {
    return permitsRetaliation() && selected != null && dragon.method_5968() == selected && selected.method_5805()
        && !selected.method_31481() && selected.method_37908() == dragon.method_37908()
        && dragon.method_18395(selected) && !dragon.method_5722(selected)
        && DragonCombatKnowledge.position(dragon, selected)
            .filter(p -> p.method_1025(dragon.method_19538()) <= retentionRange * retentionRange)
            .isPresent();
  }

  /** True while a retaliation that is not owner defense is still held against the target. */
  public boolean isRetaliatingAgainst(class_1309 pTarget) {
    // Owner defense always answers false here.
    return !ownerDefense && selected == pTarget && method_6266();
  }

  @Override public void method_6268() { admission.method_6268(); }
  @Override public boolean method_38846() { return admission.method_38846(); }
  @Override public void method_6270() { admission.method_6270(); selected = null; }
}
