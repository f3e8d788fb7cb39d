/*
 * Grants the bda academy advancements from game events and from a per-tick pass. award grants a
 * criterion to an online player when the advancement and criterion exist. queue stores the entry
 * in AdvancementSavedData when the player is offline or the grant fails, and tick retries stored
 * entries on every call for each online player. Hatch and breeding events record the player in
 * AdvancementSavedData so later events can credit them. tick ends by running
 * DragonFlightAdvancements.tick.
 */
package com.vallerel.common.server.advancement;

import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.DragonLifeStageHost;
import com.vallerel.common.entity.dragon.DragonProfileHost;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1321;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.class_8779;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class BDAAdvancements {
   private BDAAdvancements() {
   }

   /**
    * Single-criterion advancements use the criterion name done.
    */
   public static boolean award(class_3222 pPlayer, String pAdvancement) {
      return award(pPlayer, pAdvancement, "done");
   }

   public static boolean award(class_3222 pPlayer, String pAdvancement, String pCriterion) {
      // Builds the id under namespace bda with path "academy/" plus the name, so "root" becomes
      // bda:academy/root.
      class_8779 holder = pPlayer.field_13995.method_3851().method_12896(class_2960.method_60655("bda", "academy/" + pAdvancement));
      // Returns false without granting when the advancement is absent or lacks pCriterion, so
      // queue keeps the entry for a later retry.
      if (holder == null || !holder.comp_1920().comp_1915().containsKey(pCriterion)) {
         return false;
      }
      pPlayer.method_14236().method_12878(holder, pCriterion);
      return true;
   }

   /**
    * A null player id is ignored. An offline player, or an award that returns false, leaves the
    * entry stored for tick to retry.
    */
   public static void queue(MinecraftServer pServer, @Nullable UUID pPlayer, String pAdvancement, String pCriterion) {
      if (pPlayer == null) {
         return;
      }
      class_3222 player = pServer.method_3760().method_14602(pPlayer);
      if (player == null || !award(player, pAdvancement, pCriterion)) {
         AdvancementSavedData.get(pServer).queue(pPlayer, pAdvancement, pCriterion);
      }
   }

   public static void tick(MinecraftServer pServer) {
      AdvancementSavedData data = AdvancementSavedData.get(pServer);
      for (class_3222 player : pServer.method_3760().method_14571()) {
         // root is requested on every tick for each online player, even when the player already
         // holds it.
         award(player, "root");
         // pending returns a copy, so delivered can remove entries during this loop.
         for (String value : data.pending(player.method_5667())) {
            // Every stored entry contains '/', because queue always inserts one and load keeps
            // only entries with separator > 0.
            int separator = value.lastIndexOf('/');
            // Only a successful grant removes the entry, so an entry for an unknown advancement
            // stays queued.
            if (award(player, value.substring(0, separator), value.substring(separator + 1))) {
               data.delivered(player.method_5667(), value);
            }
         }
         // Granted while the player rides a saddled dragon in the BROAD_WING life stage.
         if (player.method_5854() instanceof DragonProfileHost dragon
            && dragon.isSaddled()
            && dragon.profileLifeStage() == DragonLifeStage.BROAD_WING) {
            award(player, "dragon_rider");
         }
      }
      DragonFlightAdvancements.tick(pServer);
   }

   @Nullable
   public static String species(class_1297 pEntity) {
      // Only bda entity types map to a species. The path dragon becomes night_fury, deadly_nadder
      // and gronckle keep their paths, and anything else gives null.
      class_2960 id = class_7923.field_41177.method_10221(pEntity.method_5864());
      if (!id.method_12836().equals("bda")) {
         return null;
      }
      return switch (id.method_12832()) {
         case "deadly_nadder" -> "deadly_nadder";
         case "dragon" -> "night_fury";
         case "gronckle" -> "gronckle";
         default -> null;
      };
   }

   public static void offeringAccepted(class_3222 pPlayer, class_1297 pDragon) {
      // Counts only while method_6181 is false on the dragon.
      if (species(pDragon) != null && pDragon instanceof class_1321 tameable && !tameable.method_6181()) {
         award(pPlayer, "dragon_training");
      }
   }

   public static void dragonTamed(class_3222 pPlayer, class_1297 pDragon) {
      String species = species(pDragon);
      // The class advancement follows the species, and gronckle takes the default branch.
      // we_have_dragons uses the species as its criterion.
      if (species != null && pDragon instanceof class_1321 animal && animal.method_6171(pPlayer)) {
         award(pPlayer, "forbidden_friendship");
         award(pPlayer, switch (species) {
            case "night_fury" -> "strike_class";
            case "deadly_nadder" -> "tracker_class";
            default -> "boulder_class";
         });
         award(pPlayer, "we_have_dragons", species);
      }
   }

   public static void hatched(class_3218 pLevel, @Nullable UUID pPlayer, class_1297 pDragon) {
      String species = species(pDragon);
      // Nothing is recorded for an unknown player or a non-bda dragon.
      if (pPlayer == null || species == null) {
         return;
      }
      // The hatcher is stored so that grewUp can later compare it with the grown dragon's
      // method_6139 value.
      AdvancementSavedData.get(pLevel.method_8503()).recordHatch(pDragon.method_5667(), pPlayer);
      queue(pLevel.method_8503(), pPlayer, "tiny_tooth", "done");
      queue(pLevel.method_8503(), pPlayer, "a_full_clutch", species);
   }

   /**
    * Records only the player who staged the egg. The award itself waits for breedingMaterialized.
    */
   public static void breedingStaged(MinecraftServer pServer, UUID pEgg, @Nullable UUID pPlayer) {
      if (pPlayer != null) {
         AdvancementSavedData.get(pServer).stageBreeding(pEgg, pPlayer);
      }
   }

   public static void breedingMaterialized(MinecraftServer pServer, UUID pEgg) {
      AdvancementSavedData data = AdvancementSavedData.get(pServer);
      UUID recipient = data.breeder(pEgg);
      // An unstaged egg does nothing. Clearing the entry means a second call for the same egg
      // grants nothing.
      if (recipient != null) {
         queue(pServer, recipient, "a_new_generation", "done");
         data.finishBreeding(pEgg);
      }
   }

   public static void grewUp(class_1297 pDragon) {
      // Runs only in a class_3218 level, for a class_1321 that is a DragonLifeStageHost now at
      // BROAD_WING.
      if (!(pDragon.method_37908() instanceof class_3218 level) || !(pDragon instanceof class_1321 animal)) {
         return;
      }
      if (!(pDragon instanceof DragonLifeStageHost age) || age.getDragonLifeStage() != DragonLifeStage.BROAD_WING) {
         return;
      }
      UUID hatcher = AdvancementSavedData.get(level.method_8503()).hatcher(pDragon.method_5667());
      // broad_wing goes to the recorded hatcher only while that UUID equals the dragon's
      // method_6139 value.
      if (hatcher != null && hatcher.equals(animal.method_6139())) {
         queue(level.method_8503(), hatcher, "broad_wing", "done");
      }
   }
}
