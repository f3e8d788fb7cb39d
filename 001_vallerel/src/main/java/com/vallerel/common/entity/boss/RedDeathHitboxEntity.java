/*
 * Places a proxy entity on one node of a Red Death and forwards damage, interaction, pick and
 * stack queries to that parent. bind validates the node id and level, writes both ids to synced
 * data and places the box once. Each tick the proxy re-resolves its parent through a revalidated
 * cache and places the box again, or, on the server, discards itself once the parent or node is
 * gone. Most other entity hooks return fixed false values, and save and load write and read
 * nothing.
 */
package com.vallerel.common.entity.boss;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3611;
import net.minecraft.class_3619;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_6862;

import org.jetbrains.annotations.Nullable;

/** Proxy hitbox that forwards damage, interaction and pick results to its Red Death parent. */
public final class RedDeathHitboxEntity extends class_1297 {
  /**
   * Both ids default to -1, meaning unbound; parent() returns null for any negative parent id.
   */
  private static final class_2940<Integer> PARENT_ID =
      class_2945.method_12791(RedDeathHitboxEntity.class, class_2943.field_13327);
  private static final class_2940<Integer> NODE_ID =
      class_2945.method_12791(RedDeathHitboxEntity.class, class_2943.field_13327);
  /**
   * Used for sizing whenever the node id does not name a known node, including the -1 default.
   */
  private static final class_4048 DEFAULT_DIMENSIONS = class_4048.method_18385(5.5F, 5.5F);
  /** Revalidated before returning so a reused entity id cannot route damage to an unrelated boss. */
  @Nullable private RedDeathEntity cachedParent;

  public RedDeathHitboxEntity(class_1299<? extends RedDeathHitboxEntity> pEntityType, class_1937 pLevel) {
    super(pEntityType, pLevel);
    // These flags are set again each tick in method_5773, so the values hold even if something
    // changes them in between.
    this.field_5960 = true;
    this.method_5875(true);
  }

  @Override
  protected void method_5693(class_2945.class_9222 pBuilder) {
    pBuilder.method_56912(PARENT_ID, -1);
    pBuilder.method_56912(NODE_ID, -1);
  }

  public void bind(RedDeathEntity pParent, int pNodeId) {
    RedDeathHitboxLayout.Node node = RedDeathHitboxLayout.node(pNodeId);
    // Both checks run before any data is written, so a rejected bind leaves the proxy unchanged.
    if (node == null) {
      throw new IllegalArgumentException("Unknown Red Death hitbox node " + pNodeId);
    }
    if (pParent.method_37908() != this.method_37908()) {
      throw new IllegalArgumentException("A Red Death hitbox proxy must share its parent's level");
    }
    this.field_6011.method_12778(PARENT_ID, pParent.method_5628());
    this.field_6011.method_12778(NODE_ID, pNodeId);
    this.cachedParent = pParent;
    // Mirrors method_5674, which also calls this when NODE_ID changes.
    this.method_18382();
    this.syncToParent(pParent, node);
  }

  @Nullable public RedDeathEntity parent() {
    int parentId = this.field_6011.method_12789(PARENT_ID);
    if (parentId < 0) {
      return null;
    }
    // A cache hit needs a matching id and a parent that is still usable. Otherwise the level is
    // searched by id, and an unusable or non-Red Death result caches null, so the search repeats
    // on each later call.
    if (this.cachedParent != null && this.cachedParent.method_5628() == parentId
        && isUsableParent(this.cachedParent)) {
      return this.cachedParent;
    }
    class_1297 candidate = this.method_37908().method_8469(parentId);
    this.cachedParent = candidate instanceof RedDeathEntity redDeath && isUsableParent(redDeath)
        ? redDeath
        : null;
    return this.cachedParent;
  }

  /** Removed, dead or quarantined parents are not used. */
  private static boolean isUsableParent(RedDeathEntity pParent) {
    return !pParent.method_31481() && pParent.method_5805() && !pParent.isIslandReadinessQuarantined();
  }

  public int nodeId() {
    return this.field_6011.method_12789(NODE_ID);
  }

  @Nullable public RedDeathHitboxLayout.Node node() {
    return RedDeathHitboxLayout.node(nodeId());
  }

  @Override
  public void method_5773() {
    super.method_5773();
    /* Re-assert the proxy flags every tick; a proxy without a parent or node is discarded on the server. */
    this.field_5960 = true;
    this.method_5875(true);
    // Velocity is zeroed every tick; position comes only from syncToParent.
    this.method_18799(class_243.field_1353);
    RedDeathEntity parent = parent();
    RedDeathHitboxLayout.Node node = node();
    if (parent != null && node != null) {
      this.syncToParent(parent, node);
    } else if (!this.method_37908().field_9236) {
      // Only the server discards; a client proxy whose parent is not yet resolved stays and
      // retries next tick.
      this.method_31472();
    }
  }

  /** Places the proxy on its parent's node; on the server the box also covers the previous melee frame. */
  void syncToParent(RedDeathEntity pParent, RedDeathHitboxLayout.Node pNode) {
    this.cachedParent = pParent;
    // Registers this proxy with the parent under its node id on every sync.
    pParent.trackHitboxPart(pNode.id(), this);
    boolean groundedSleeping = pParent.usesSleepingCombatPose();
    class_243 center = RedDeathHitboxLayout.worldPosition(pParent, pNode, groundedSleeping);
    // Position is the node center lowered by half the node height; for example, a height of 4 puts
    // the base 2 below the center.
    this.method_5814(center.field_1352, center.field_1351 - pNode.height() * 0.5, center.field_1350);
    class_238 bounds = RedDeathCombatMesh.worldBounds(pParent, pNode.id(), 1.0F);
    RedDeathModelPose.WorldFrame previous =
        pParent.method_37908().field_9236 ? null : pParent.previousMeleeFrame();
    if (previous != null) {
      // On the server the box is widened to also enclose the node's cube from the previous melee
      // frame; clients keep only the current bounds.
      bounds = bounds.method_991(previous.cubeBounds(pNode.id()));
    }
    // Set after positioning, so these explicit bounds replace any box derived from the new
    // position.
    this.method_5857(bounds);
    this.method_36456(pParent.field_6283);
    this.method_36457(0.0F);
  }

  @Override
  public class_4048 method_18377(class_4050 pPose) {
    RedDeathHitboxLayout.Node node = RedDeathHitboxLayout.node(nodeId());
    return node == null ? DEFAULT_DIMENSIONS : class_4048.method_18385(node.width(), node.height());
  }

  @Override
  public void method_5674(class_2940<?> pKey) {
    super.method_5674(pKey);
    if (pKey == NODE_ID) {
      this.method_18382();
    }
    if (pKey == PARENT_ID) {
      // Clearing the cache forces the next parent() call to look up the new id.
      this.cachedParent = null;
    }
  }

  @Override
  public boolean method_5643(class_1282 pSource, float pAmount) {
    RedDeathEntity parent = parent();
    // Returns false when no usable parent exists; otherwise the parent decides.
    return parent != null && parent.hurtFromHitbox(pSource, pAmount);
  }

  @Override
  public class_1269 method_5688(class_1657 pPlayer, class_1268 pHand) {
    RedDeathEntity parent = parent();
    return parent == null ? class_1269.field_5811 : parent.method_5992(pPlayer, pHand);
  }

  @Override
  public boolean method_5863() {
    // True only while a usable parent resolves; method_49108 and method_5732 reuse this result.
    return parent() != null;
  }

  @Override
  public boolean method_30948() {
    return false;
  }

  @Override
  public boolean method_49108() {
    return method_5863();
  }

  @Override
  public boolean method_5732() {
    return method_5863();
  }

  @Override
  public boolean method_5810() {
    return false;
  }

  @Override
  public boolean method_30949(class_1297 pOther) {
    return false;
  }

  @Override
  public boolean method_5675() {
    return false;
  }

  @Override
  protected boolean method_5876() {
    return false;
  }

  @Override
  public boolean method_5692(class_6862<class_3611> pFluid, double pFlowScale) {
    return false;
  }

  @Override
  public class_3619 method_5657() {
    return class_3619.field_15975;
  }

  @Override
  public class_1799 method_31480() {
    RedDeathEntity parent = parent();
    // Falls back to the empty stack when unbound.
    return parent == null ? class_1799.field_8037 : parent.method_31480();
  }

  @Override
  public boolean method_31746() {
    return false;
  }

  /**
   * Nothing is stored, so a reloaded proxy starts with the -1 ids and is discarded on its first
   * server tick.
   */
  @Override
  protected void method_5749(class_2487 pCompound) {}

  @Override
  protected void method_5652(class_2487 pCompound) {}
}
