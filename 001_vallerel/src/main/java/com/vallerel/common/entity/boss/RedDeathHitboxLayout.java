/*
 * Builds a fixed, immutable table of hitbox nodes, one per cube of RedDeathCombatMesh, and turns
 * node centers into world positions. At class load, createAuthoredNodes poses every cube in the
 * "fly" and "sleep" snapshots at time zero, sorts its bone name into a Region, and stores scaled
 * centers and clamped sizes. One worldPosition overload poses the cube from the entity's live
 * hitbox pose; the other reuses the stored offsets with a caller-supplied root and yaw.
 */
package com.vallerel.common.entity.boss;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_238;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

public final class RedDeathHitboxLayout {
   /**
    * Model units to blocks, so an 8-unit cube becomes 5.75 blocks.
    */
   static final double MODEL_UNIT_TO_BLOCK = 0.71875;
   /**
    * Built once during class initialisation, so RedDeathCombatMesh and RedDeathModelPose must
    * already be usable then.
    */
   private static final List<Node> NODES = createAuthoredNodes();

   private RedDeathHitboxLayout() {
   }

   public static List<Node> nodes() {
      return NODES;
   }

   public static int size() {
      return NODES.size();
   }

   @Nullable
   public static Node node(int pNodeId) {
      // Looks up by list position and returns null instead of throwing when the index is out of
      // range.
      return pNodeId >= 0 && pNodeId < NODES.size() ? NODES.get(pNodeId) : null;
   }

   public static class_243 worldPosition(RedDeathEntity pParent, Node pNode, boolean pGroundedSleeping) {
      class_243 local = animatedLocalCenter(pParent, pNode, pGroundedSleeping);
      // Lifts the entity position by RENDER_LIFT, rotates the local center by the body yaw, and
      // adds the two.
      return pParent.method_19538().method_1031(0.0, RedDeathModelPose.RENDER_LIFT, 0.0).method_1019(RedDeathModelPose.rotateBody(local, pParent.field_6283));
   }

   static class_243 animatedLocalCenter(RedDeathEntity pParent, Node pNode, boolean pGroundedSleeping) {
      // Poses the node's cube with the parent's current hitbox pose rather than a stored snapshot.
      return RedDeathCombatMesh.cube(pNode.id()).center(pParent.hitboxPose(1.0F)).method_1021(MODEL_UNIT_TO_BLOCK);
   }

   static class_243 animatedLocalCenter(
      Node pNode, boolean pGroundedSleeping, boolean pFlying, class_243 pMovement, long pGameTime
   ) {
      // Sleeping wins over flying; with neither flag set the idle animation is used.
      String animation = pGroundedSleeping ? "sleep" : pFlying ? "fly" : "idle";
      return RedDeathCombatMesh.cube(pNode.id())
         .center(RedDeathModelPose.fixed(animation, (double)Math.max(0L, pGameTime) / 20.0))
         .method_1021(MODEL_UNIT_TO_BLOCK);
   }

   public static class_243 worldPosition(class_243 pParentRoot, float pParentYaw, Node pNode, boolean pGroundedSleeping) {
      class_243 local = pNode.localCenter(pGroundedSleeping);
      // Unlike the entity overload, this adds no render lift, so pParentRoot must already include
      // any vertical offset.
      return pParentRoot.method_1019(RedDeathModelPose.rotateBody(local, pParentYaw));
   }

   private static List<Node> createAuthoredNodes() {
      RedDeathModelPose.Snapshot fly = RedDeathModelPose.fixed("fly", 0.0);
      RedDeathModelPose.Snapshot sleep = RedDeathModelPose.fixed("sleep", 0.0);
      List<Node> nodes = new ArrayList<>();
      for (RedDeathCombatMesh.Cube cube : RedDeathCombatMesh.cubes()) {
         String name = cube.bone().toLowerCase(Locale.ROOT);
         // Order matters: "wing" is tested before the left/right prefixes, so "leftwing" becomes
         // LEFT_WING rather than LEFT_LEG. "jaw" and "bone29" map to JAW, "body" to TORSO, and any
         // unmatched name falls through to HEAD.
         RedDeathHitboxLayout.Region region = name.contains("wing") ? (name.startsWith("left") ? RedDeathHitboxLayout.Region.LEFT_WING : RedDeathHitboxLayout.Region.RIGHT_WING) : (name.startsWith("tail") ? RedDeathHitboxLayout.Region.TAIL : (name.startsWith("neck") ? RedDeathHitboxLayout.Region.NECK : (!name.equals("jaw") && !name.equals("bone29") ? (name.startsWith("left") ? RedDeathHitboxLayout.Region.LEFT_LEG : (name.startsWith("right") ? RedDeathHitboxLayout.Region.RIGHT_LEG : (name.equals("body") ? RedDeathHitboxLayout.Region.TORSO : RedDeathHitboxLayout.Region.HEAD))) : RedDeathHitboxLayout.Region.JAW)));
         // Only the fly pose sets the size, and that size is used for both stored offsets.
         class_238 bounds = cube.posedBounds(fly);
         nodes.add(
            new RedDeathHitboxLayout.Node(
                    cube.id(),
                    region,
                    cube.center(fly).method_1021(MODEL_UNIT_TO_BLOCK),
                    cube.center(sleep).method_1021(MODEL_UNIT_TO_BLOCK),
                    (float)Math.clamp(Math.max(bounds.method_17939(), bounds.method_17941()) * MODEL_UNIT_TO_BLOCK, 0.05, 10.0),
                    (float)Math.clamp(bounds.method_17940() * MODEL_UNIT_TO_BLOCK, 0.05, 10.0)
                 )
         );
      }
      // Makes the table unmodifiable, so callers of nodes() cannot change it.
      return List.copyOf(nodes);
   }

   public static enum Region {
      HEAD,
      JAW,
      NECK,
      TORSO,
      TAIL,
      LEFT_WING,
      RIGHT_WING,
      LEFT_LEG,
      RIGHT_LEG;
   }

   public static record Node(
      int id,
      RedDeathHitboxLayout.Region region,
      class_243 airborneOffset,
      class_243 sleepingOffset,
      float width,
      float height
   ) {
      public Node(int id, RedDeathHitboxLayout.Region region,
                  class_243 airborneOffset, class_243 sleepingOffset,
                  float width, float height) {
         if (id < 0) {
            throw new IllegalArgumentException("A hitbox node id cannot be negative");
         } else if (region != null && airborneOffset != null && sleepingOffset != null) {
            // The negated comparisons also reject NaN, because every comparison against NaN is
            // false.
            if (!(width > 0.0F) || !(width <= 10.0F) || !(height > 0.0F) || !(height <= 10.0F)) {
               throw new IllegalArgumentException("Hitbox proxy dimensions must be in (0, 10]");
            } else {
               this.id = id;
               this.region = region;
               this.airborneOffset = airborneOffset;
               this.sleepingOffset = sleepingOffset;
               this.width = width;
               this.height = height;
            }
         } else {
            throw new IllegalArgumentException("Hitbox node metadata and offsets are required");
         }
      }

      public class_243 localCenter(boolean pGroundedSleeping) {
         // Returns the stored offset directly, without any animation applied.
         return pGroundedSleeping ? this.sleepingOffset : this.airborneOffset;
      }
   }
}
