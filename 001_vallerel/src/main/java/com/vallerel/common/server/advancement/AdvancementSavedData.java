/*
 * Keeps the advancement progress that must survive restarts: each player's flight distance per
 * species, who hatched each dragon, who staged each breeding egg, and criteria still waiting to be
 * granted. Each mutator calls method_80 only when its map actually changes. method_75 writes all
 * four maps as the lists "Players", "Hatched" and "Breeding". load rebuilds an instance by
 * replaying those rows through the public mutators, so loaded data passes the same clamping and
 * duplicate rules as live updates.
 */
package com.vallerel.common.server.advancement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2520;
import net.minecraft.class_4284;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class AdvancementSavedData extends class_18 {
   /**
    * get passes this to method_17924 under the name bda_advancements. It pairs the no-argument
    * constructor, which gives an empty store, with load.
    */
   private static final class_18.class_8645<AdvancementSavedData> FACTORY = new class_18.class_8645<>(
      AdvancementSavedData::new, AdvancementSavedData::load, class_4284.field_45077
   );
   /**
    * Maps player to species to distance. Every stored value lies above 0 and at most 5000, because
    * addFlight only stores positive, capped sums.
    */
   private final Map<UUID, Map<String, Double>> flight = new HashMap<>();
   /**
    * Maps each dragon to the first player recorded as hatching it.
    */
   private final Map<UUID, UUID> hatchers = new HashMap<>();
   /**
    * Maps each egg to the player who staged its breeding, until finishBreeding removes the entry.
    */
   private final Map<UUID, UUID> breeders = new HashMap<>();
   /**
    * Maps each player to "advancement/criterion" strings that are not yet granted. delivered
    * removes a player's set once it is empty.
    */
   private final Map<UUID, Set<String>> pending = new HashMap<>();

   /**
    * Every caller on the same server gets the same instance, stored under the name
    * bda_advancements.
    */
   public static AdvancementSavedData get(MinecraftServer pServer) {
      return pServer.method_30002().method_17983().method_17924(FACTORY, "bda_advancements");
   }

   /**
    * Returns the new total, or the unchanged total when nothing is added. Example: a total of 4990
    * plus 25 returns 5000, and adding 10 more returns 5000 without calling method_80.
    */
   public double addFlight(UUID pPlayer, String pSpecies, double pDistance) {
      // The player's map is created even when the distance is then rejected, so method_75 can
      // write a row with an empty Flight.
      Map<String, Double> totals = this.flight.computeIfAbsent(pPlayer, id -> new HashMap<>());
      double before = totals.getOrDefault(pSpecies, 0.0D);
      // NaN, infinite, zero and negative distances are ignored.
      if (!Double.isFinite(pDistance) || pDistance <= 0.0D) {
         return before;
      } else {
         double after = Math.min(5000.0D, before + pDistance);
         // Only a real change is saved, so distances added once the total is capped are not saved.
         if (after != before) {
            totals.put(pSpecies, after);
            this.method_80();
         }
         return after;
      }
   }

   public void recordHatch(UUID pDragon, UUID pPlayer) {
      // putIfAbsent keeps the first hatcher, so a repeated record for the same dragon changes
      // nothing and is not saved.
      if (this.hatchers.putIfAbsent(pDragon, pPlayer) == null) {
         this.method_80();
      }
   }

   @Nullable
   public UUID hatcher(UUID pDragon) {
      return this.hatchers.get(pDragon);
   }

   public void stageBreeding(UUID pEgg, UUID pParent) {
      // The first parent staged for an egg wins until finishBreeding removes it.
      if (this.breeders.putIfAbsent(pEgg, pParent) == null) {
         this.method_80();
      }
   }

   @Nullable
   public UUID breeder(UUID pEgg) {
      return this.breeders.get(pEgg);
   }

   public void finishBreeding(UUID pEgg) {
      // Removing an egg that was never staged does nothing.
      if (this.breeders.remove(pEgg) != null) {
         this.method_80();
      }
   }

   public void queue(UUID pPlayer, String pAdvancement, String pCriterion) {
      // The pair is stored as one string joined by '/'. Readers split at the last '/', so the
      // advancement part may itself contain '/'. A duplicate entry is not added again or saved.
      if (this.pending.computeIfAbsent(pPlayer, id -> new HashSet<>()).add(pAdvancement + "/" + pCriterion)) {
         this.method_80();
      }
   }

   public Set<String> pending(UUID pPlayer) {
      // Returns a copy, so callers such as BDAAdvancements.tick can call delivered while looping
      // over the result.
      return Set.copyOf(this.pending.getOrDefault(pPlayer, Set.of()));
   }

   public void delivered(UUID pPlayer, String pValue) {
      Set<String> values = this.pending.get(pPlayer);
      if (values != null && values.remove(pValue)) {
         // Dropping the emptied set means method_75 writes no row for this player unless the
         // player also has flight totals.
         if (values.isEmpty()) {
            this.pending.remove(pPlayer);
         }
         this.method_80();
      }
   }

   /**
    * Writes Version 1 and one Players row per player. Each row holds Flight as species to distance
    * and Pending as a sorted string list. Hatched and Breeding follow as lists of UUID pairs.
    */
   public class_2487 method_75(class_2487 pTag, class_7225.class_7874 pRegistries) {
      pTag.method_10569("Version", 1);
      class_2499 players = new class_2499();
      // The union of both key sets gives a row to a player who has only flight totals or only
      // pending entries.
      Set<UUID> ids = new HashSet<>(this.flight.keySet());
      ids.addAll(this.pending.keySet());
      for (UUID id : ids) {
         class_2487 row = new class_2487();
         row.method_25927("Player", id);
         class_2487 totals = new class_2487();
         this.flight.getOrDefault(id, Map.of()).forEach(totals::method_10549);
         row.method_10566("Flight", totals);
         class_2499 awards = new class_2499();
         // Sorting keeps the Pending order the same between saves, whatever order the HashSet
         // iterates in.
         this.pending.getOrDefault(id, Set.of()).stream().sorted().forEach(entry -> awards.add(class_2519.method_23256(entry)));
         row.method_10566("Pending", awards);
         players.add(row);
      }
      pTag.method_10566("Players", players);
      class_2499 hatched = new class_2499();
      this.hatchers.forEach((dragon, hatcher) -> {
         class_2487 h = new class_2487();
         h.method_25927("Dragon", dragon);
         h.method_25927("Player", hatcher);
         hatched.add(h);
      });
      pTag.method_10566("Hatched", hatched);
      class_2499 bred = new class_2499();
      this.breeders.forEach((egg, parent) -> {
         class_2487 b = new class_2487();
         b.method_25927("Egg", egg);
         b.method_25927("Player", parent);
         bred.add(b);
      });
      pTag.method_10566("Breeding", bred);
      return pTag;
   }

   /**
    * Version is not read. Replaying through the mutators drops bad distances, keeps the first of
    * duplicate hatch and breeding rows, and merges duplicate pending entries.
    */
   static AdvancementSavedData load(class_2487 pTag, class_7225.class_7874 pRegistries) {
      AdvancementSavedData data = new AdvancementSavedData();
      for (class_2520 entry : pTag.method_10554("Players", 10)) {
         class_2487 row = (class_2487)entry;
         // Rows without a Player UUID are skipped.
         if (!row.method_25928("Player")) {
            continue;
         }
         UUID player = row.method_25926("Player");
         class_2487 totals = row.method_10562("Flight");
         // Only these three species keys are read back, matching the names BDAAdvancements.species
         // can return.
         for (String species : new String[]{"night_fury", "deadly_nadder", "gronckle"}) {
            data.addFlight(player, species, totals.method_10574(species));
         }
         for (class_2520 award : row.method_10554("Pending", 8)) {
            String value = award.method_10714();
            // An entry with no '/' or with '/' first (separator <= 0) is dropped. For example,
            // "broad_wing/done" splits into broad_wing and done.
            int separator = value.lastIndexOf('/');
            if (separator > 0) {
               data.queue(player, value.substring(0, separator), value.substring(separator + 1));
            }
         }
      }
      for (class_2520 entry : pTag.method_10554("Hatched", 10)) {
         class_2487 row = (class_2487)entry;
         // Hatch rows, and the breeding rows below, are skipped unless both UUIDs are present.
         if (row.method_25928("Dragon") && row.method_25928("Player")) {
            data.recordHatch(row.method_25926("Dragon"), row.method_25926("Player"));
         }
      }
      for (class_2520 entry : pTag.method_10554("Breeding", 10)) {
         class_2487 row = (class_2487)entry;
         if (row.method_25928("Egg") && row.method_25928("Player")) {
            data.stageBreeding(row.method_25926("Egg"), row.method_25926("Player"));
         }
      }
      // This runs after the replay, whose mutator calls each invoked method_80 while rebuilding.
      data.method_78(false);
      return data;
   }
}
