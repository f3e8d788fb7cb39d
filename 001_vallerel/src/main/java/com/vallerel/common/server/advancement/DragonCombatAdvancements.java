/*
 * Decides combat awards from damage and kill events, using DragonShotCredit to find the player
 * behind a dragon's shot. The damage checks compare a target's current vitality with a pBefore
 * reading taken before the hit. Credited players are reached through BDAAdvancements.queue and so
 * may be offline, while a direct rider kill uses award.
 */
package com.vallerel.common.server.advancement;

import com.vallerel.common.entity.dragon.DragonProfileHost;
import com.vallerel.common.entity.projectile.NightFuryPlasmaProjectile;

import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1569;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class DragonCombatAdvancements {
   private DragonCombatAdvancements() {
   }

   /**
    * Sums method_6032 and method_6067 for a class_1309, and returns 0 for anything else. For
    * example, 14 plus 4 gives 18.
    */
   public static float vitality(class_1297 pTarget) {
      if (!(pTarget instanceof class_1309 living)) {
         return 0.0F;
      }
      return living.method_6032() + living.method_6067();
   }

   public static boolean damagedHostile(class_1297 pTarget, float pBefore) {
      // True only for class_1569 targets whose vitality fell below pBefore; for example, 18 before
      // and 12 now is true.
      return pTarget instanceof class_1569 && vitality(pTarget) < pBefore;
   }

   public static void nadderDamage(class_1297 pTarget, float pBefore, DragonShotCredit pCredit, String pWeapon) {
      if (pTarget.method_37908() instanceof class_3218 level
         && damagedHostile(pTarget, pBefore)
         && pCredit.creditedTo("deadly_nadder")) {
         // pWeapon becomes the criterion of fire_and_spines, so each weapon is tracked separately.
         BDAAdvancements.queue(level.method_8503(), pCredit.player(), "fire_and_spines", pWeapon);
      }
   }

   public static void artilleryImpact(class_3218 pLevel, DragonShotCredit pCredit, class_243 pImpact, Set<UUID> pDamagedHostiles) {
      // Needs artilleryRange to accept the impact and at least three distinct UUIDs in
      // pDamagedHostiles.
      if (pCredit.artilleryRange(pImpact) && pDamagedHostiles.size() >= 3) {
         BDAAdvancements.queue(pLevel.method_8503(), pCredit.player(), "gronckle_artillery", "done");
      }
   }

   public static void killed(class_1309 pVictim, class_1282 pSource) {
      // Only class_1569 victims in a class_3218 level count.
      if (!(pVictim instanceof class_1569) || !(pVictim.method_37908() instanceof class_3218 level)) {
         return;
      }
      class_1297 attacker = pSource.method_5529();
      // The killer must be a DragonProfileHost whose method_5642 is a player who is still riding
      // it.
      if (attacker instanceof DragonProfileHost
         && attacker.method_5642() instanceof class_3222 rider
         && rider.method_5854() == attacker) {
         BDAAdvancements.award(rider, "riders_of_berk");
      }
      // A plasma shot with charge of at least 1.0, credited to a night_fury, is queued for the
      // credited player.
      if (pSource.method_5526() instanceof NightFuryPlasmaProjectile plasma
         && plasma.getChargeStrength() >= 1.0F
         && plasma.shotCredit().creditedTo("night_fury")) {
         BDAAdvancements.queue(level.method_8503(), plasma.shotCredit().player(), "lightning_and_death_itself", "done");
      }
   }
}
