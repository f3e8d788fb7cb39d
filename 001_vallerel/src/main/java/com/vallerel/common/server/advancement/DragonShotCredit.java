/*
 * Records which player, riding which dragon of which species, fired a shot and from where, so that
 * later hits can be credited. capture builds a credit from a ridden bda dragon, and NONE means no
 * credit. save and load round-trip a credit through a class_2487 under the key BdaShotCredit.
 */
package com.vallerel.common.server.advancement;

import com.vallerel.common.entity.dragon.DragonProfileHost;

import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public record DragonShotCredit(@Nullable UUID player, @Nullable UUID dragon, String species, class_243 origin) {
   /**
    * Its null player and dragon make creditedTo false for every species.
    */
   public static final DragonShotCredit NONE = new DragonShotCredit(null, null, "", class_243.field_1353);

   public static DragonShotCredit capture(class_1309 pOwner) {
      // Credits only when the owner is a DragonProfileHost whose method_5642 is a class_3222 and
      // whose type maps to a species. Otherwise it returns NONE.
      if (pOwner instanceof DragonProfileHost && pOwner.method_5642() instanceof class_3222 rider) {
         String species = BDAAdvancements.species(pOwner);
         return species == null
            ? NONE
            : new DragonShotCredit(rider.method_5667(), pOwner.method_5667(), species, pOwner.method_19538());
      }
      return NONE;
   }

   public boolean creditedTo(String pSpecies) {
      // Requires both ids, so NONE never matches.
      return this.player != null && this.dragon != null && this.species.equals(pSpecies);
   }

   public boolean artilleryRange(class_243 pImpact) {
      // Needs a gronckle credit, finite positions, and a method_1025 value of at least 2500
      // between origin and impact.
      return this.creditedTo("gronckle") && finite(this.origin) && finite(pImpact) && this.origin.method_1025(pImpact) >= 2500.0;
   }

   public void save(class_2487 pTag) {
      // A credit without ids removes any existing BdaShotCredit entry instead of writing an empty
      // one.
      if (this.player == null || this.dragon == null) {
         pTag.method_10551("BdaShotCredit");
         return;
      }
      class_2487 credit = new class_2487();
      credit.method_25927("Player", this.player);
      credit.method_25927("Dragon", this.dragon);
      credit.method_10582("Species", this.species);
      credit.method_10549("X", this.origin.field_1352);
      credit.method_10549("Y", this.origin.field_1351);
      credit.method_10549("Z", this.origin.field_1350);
      pTag.method_10566("BdaShotCredit", credit);
   }

   public static DragonShotCredit load(class_2487 pTag) {
      class_2487 credit = pTag.method_10562("BdaShotCredit");
      // Missing ids or coordinates give NONE. Species is read without a presence check.
      if (!credit.method_25928("Player") || !credit.method_25928("Dragon") || !credit.method_10545("X")
         || !credit.method_10545("Y") || !credit.method_10545("Z")) {
         return NONE;
      }
      class_243 origin = new class_243(credit.method_10574("X"), credit.method_10574("Y"), credit.method_10574("Z"));
      // Non-finite coordinates also give NONE.
      return !finite(origin)
         ? NONE
         : new DragonShotCredit(
            credit.method_25926("Player"),
            credit.method_25926("Dragon"),
            credit.method_10558("Species"),
            origin
         );
   }

   private static boolean finite(class_243 pPosition) {
      return Double.isFinite(pPosition.field_1352) && Double.isFinite(pPosition.field_1351) && Double.isFinite(pPosition.field_1350);
   }
}
