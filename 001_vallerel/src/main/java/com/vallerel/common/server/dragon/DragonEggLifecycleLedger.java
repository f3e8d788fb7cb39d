/*
 * Keeps a per-world saved record of dragon egg identities and where each stands in its lifecycle
 * (ISSUED, RESERVED, MOVING, UNLOCKING, COMMITTING, HATCHED). It covers decodable eggs as Entry
 * records and opaque custody payloads as OpaqueEntry records, plus per-parent breeding locks
 * derived from the entries. Mutators are synchronized, refuse work once the ledger is
 * non-operational, swap in a new immutable record and call method_80. Besides the primary file, it
 * writes generation-stamped journals into two alternating slots; the first get() reconciles
 * primary and journals, copies the winner or quarantines. The flush helpers write a journal, call
 * method_125, then re-read the primary file to confirm the expected record.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.entity.dragon.DragonBreedingRules;
import com.vallerel.common.entity.dragon.DragonEggData;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_155;
import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2512;
import net.minecraft.class_2520;
import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Instances come only from FACTORY through get(). The static flush and acknowledge helpers lock
 * the same instance that get() returns, so their checks and journal writes cannot interleave with
 * the synchronized mutators.
 */
public final class DragonEggLifecycleLedger extends class_18 {
   /**
    * load accepts exactly these four schema values. Schema 1 may omit IncubationTicks and may not
    * hold MOVING, UNLOCKING or COMMITTING entries. Schema 3 and up requires an OpaqueEntries list.
    * Schema 4 also requires both alias flags on every record.
    */
   private static final int LEGACY_SCHEMA_VERSION = 1;
   private static final int TRANSITION_SCHEMA_VERSION = 2;
   private static final int OPAQUE_SCHEMA_VERSION = 3;
   /**
    * Package-private so other classes in this package can see the version that method_75 writes
    * and quarantineDurability stamps into its marker tag.
    */
   static final int SCHEMA_VERSION = 4;
   private static final String FILE_ID = "bda_dragon_egg_lifecycle";
   private static final String SCHEMA_TAG = "SchemaVersion";
   private static final String ENTRIES_TAG = "Entries";
   private static final String OPAQUE_ENTRIES_TAG = "OpaqueEntries";
   private static final String DURABILITY_GENERATION_TAG = "DurabilityGeneration";
   private static final String WAL_GENERATION_TAG = "WalGeneration";
   /**
    * The writer picks the slot by the parity of the next generation: even generations go to wal-a
    * and odd ones to wal-b. For example, a ledger at generation 6 writes generation 7 into wal-b
    * and leaves generation 6 in wal-a untouched.
    */
   private static final String WAL_A_FILE = "bda_dragon_egg_lifecycle.wal-a.dat";
   private static final String WAL_B_FILE = "bda_dragon_egg_lifecycle.wal-b.dat";
   /**
    * Bit flags for Entry.unreconciledParentMask. Bit 1 marks the first parent and bit 2 the
    * second, so BOTH_PARENTS_UNRECONCILED is 3. Entry.load rejects any mask outside 0..3.
    */
   private static final int FIRST_PARENT_UNRECONCILED = 1;
   private static final int SECOND_PARENT_UNRECONCILED = 2;
   private static final int BOTH_PARENTS_UNRECONCILED = 3;
   /**
    * New ledgers use the no-argument constructor and saved ones go through load. The same
    * class_4284.field_45077 value is passed when bootstrap and the flush helpers re-read the
    * primary file with method_17923.
    */
   private static final class_18.class_8645<DragonEggLifecycleLedger> FACTORY = new class_18.class_8645<>(
      DragonEggLifecycleLedger::new, DragonEggLifecycleLedger::load, class_4284.field_45077
   );
   /**
    * Keyed by egg id. Entry is an immutable record, so every change puts a replacement under the
    * same key instead of mutating in place.
    */
   private final Map<UUID, DragonEggLifecycleLedger.Entry> entries = new HashMap<>();
   /**
    * Keyed by custody id. Neither these keys nor the egg ids embedded in the payloads may overlap
    * with entries keys or with each other. load enforces this through identitiesAreDisjoint, and
    * the mutators through opaqueClaimsSupportedIdentity and opaqueIdentityCollides.
    */
   private final Map<UUID, DragonEggLifecycleLedger.OpaqueEntry> opaqueEntries = new HashMap<>();
   /**
    * Parent UUID to the strongest lock held on that parent. method_75 never writes this map. It is
    * derived from entries by lockEntryParents, both during load and when an egg is issued or
    * staged.
    */
   private final Map<UUID, DragonEggLifecycleLedger.ParentLock> breedingLocks = new HashMap<>();
   /**
    * Non-null means non-operational. It holds the tag that could not be accepted, or a quarantine
    * marker, and method_75 writes it back instead of the maps, so saving never replaces unreadable
    * data with an empty ledger.
    */
   @Nullable
   private class_2487 unsupportedSource;
   /**
    * Counts successful journal writes. It is saved as DurabilityGeneration; load treats a negative
    * value as unsupported, and at Long.MAX_VALUE writeDurabilityJournal refuses to write.
    */
   private long durabilityGeneration;
   /**
    * Set before any bootstrap work, so reconciliation runs at most once per instance even if it
    * ends in quarantine. Being transient, it is not carried over by copyFrom.
    */
   private transient boolean durabilityBootstrapAttempted;

   /**
    * method_17924 returns the existing instance or builds one through FACTORY. The bootstrap call
    * on every get() returns at once after the first, so whichever caller touches the ledger first
    * triggers primary/journal reconciliation before it can read or change anything.
    */
   public static DragonEggLifecycleLedger get(MinecraftServer pServer) {
      DragonEggLifecycleLedger ledger = pServer.method_30002().method_17983().method_17924(FACTORY, "bda_dragon_egg_lifecycle");
      ledger.bootstrapDurabilityJournal(pServer);
      return ledger;
   }

   public boolean isOperational() {
      return this.unsupportedSource == null;
   }

   /**
    * Reads the primary file and both journal slots, ranks them by generation and content, and then
    * copies the winner into this instance or quarantines it. Quarantine clears every map and makes
    * isOperational false. When no file exists at all, the empty ledger stays operational.
    */
   private synchronized void bootstrapDurabilityJournal(MinecraftServer server) {
      if (!this.durabilityBootstrapAttempted) {
         this.durabilityBootstrapAttempted = true;
         Path dataDirectory = durabilityDataDirectory(server);
         Path primaryPath = dataDirectory.resolve("bda_dragon_egg_lifecycle.dat");
         boolean walAExists = Files.isRegularFile(dataDirectory.resolve("bda_dragon_egg_lifecycle.wal-a.dat"));
         boolean walBExists = Files.isRegularFile(dataDirectory.resolve("bda_dragon_egg_lifecycle.wal-b.dat"));
         DragonEggLifecycleLedger primary = null;
         boolean primaryHasFutureSchema = false;
         boolean primaryIsUnrankedFuture = false;
         boolean primaryExists = Files.isRegularFile(primaryPath);
         if (primaryExists) {
            try {
               // Re-reads the primary file directly instead of relying on the instance that
               // method_17924 built, so the raw data tag can be inspected before load turns
               // unknown content into unsupportedSource.
               class_2487 root = server.method_30002()
                  .method_17983()
                  .method_17923(
                     "bda_dragon_egg_lifecycle",
                     class_4284.field_45077,
                     class_155.method_16673().method_37912().method_38494()
                  );
               class_2487 primaryData = root.method_10562("data");
               // Both flags are computed from the raw tag because load gives the same
               // non-operational result for a corrupt record and for one with a newer schema. Only
               // these flags tell the two apart.
               primaryHasFutureSchema = hasUnknownSchema(primaryData);
               primaryIsUnrankedFuture = isUnrankedFutureAuthority(primaryData);
               primary = load(primaryData, server.method_30611());
            } catch (IOException ignored) {
            } catch (RuntimeException ignored) {
            }
         }

         // A primary with an unknown schema and no positive generation cannot be ranked against
         // any journal, so it is adopted as-is. It stays non-operational and its raw tag is
         // preserved for saving.
         if (primary != null && !primary.isOperational() && primaryIsUnrankedFuture) {
            this.copyFrom(primary);
         } else {
            // A primary that failed to load for a known schema is dropped so a journal can win. A
            // future-schema primary that carries a generation stays in contention as a
            // non-operational candidate.
            if (primary != null && !primary.isOperational() && !primaryHasFutureSchema) {
               primary = null;
            }

            JournalSelection journals = selectJournalCandidate(server, dataDirectory);
            // Quarantines when a journal holds an unknown schema without a generation, or when an
            // undecodable journal's WalGeneration is not below every generation that did decode.
            // For example, a barrier of 9 against a primary at generation 8 and no decoded
            // journals gives newest 8 <= 9, so the ledger quarantines; a primary at generation 10
            // would pass.
            if (journalBarriersRequireQuarantine(
               journals.unrankedFutureJournalPresent(),
               journals.undecodableBarrierGeneration(),
               primary,
               journals.first() == null ? null : journals.first().ledger(),
               journals.second() == null ? null : journals.second().ledger()
            )) {
               this.quarantineDurability("UnrankedOrUndecodableJournalGenerationBarrier");
            } else if (journals.divergentSameGeneration()) {
               long divergentGeneration = journals.first().generation();
               // Picks the one journal that decoded as non-operational, meaning a newer schema,
               // while the other is operational. If both or neither are operational, futureJournal
               // is null.
               DragonEggLifecycleLedger.DurableCandidate futureJournal = !journals.first().ledger().isOperational() && journals.second().ledger().isOperational()
                  ? journals.first()
                  : (
                     journals.first().ledger().isOperational() && !journals.second().ledger().isOperational()
                        ? journals.second()
                        : null
                  );
               if (futureJournal != null) {
                  // The divergent generation is passed in separately because the two journals
                  // share it while the primary may be older or newer.
                  BootstrapAuthority futureAuthority = selectFutureJournalAgainstDivergentPair(primary, futureJournal.ledger(), divergentGeneration);
                  if (futureAuthority == BootstrapAuthority.JOURNAL) {
                     this.copyFrom(futureJournal.ledger());
                  } else if (futureAuthority == BootstrapAuthority.PRIMARY) {
                     this.copyFrom(primary);
                  } else {
                     this.quarantineDurability("DivergentFuturePrimaryAndJournals");
                  }
               } else {
                  // Without a single future journal, the primary settles the split only if it is
                  // newer than both, or if at the same generation it equals one of them. For
                  // example, a split at generation 5 with a primary at generation 5 matching wal-b
                  // copies the primary.
                  boolean primaryResolvesDivergence = primary != null
                     && (
                        primary.durabilityGeneration > divergentGeneration
                           || primary.durabilityGeneration == divergentGeneration
                              && (sameAuthority(primary, journals.first().ledger()) || sameAuthority(primary, journals.second().ledger()))
                     );
                  if (primaryResolvesDivergence) {
                     this.copyFrom(primary);
                  } else {
                     this.quarantineDurability("DivergentSameGenerationJournals");
                  }
               }
            } else {
               // Normal case: candidate is the newer journal, or the only one that decoded.
               DragonEggLifecycleLedger.DurableCandidate journal = journals.candidate();
               BootstrapAuthority authority = selectBootstrapAuthority(primary, journal == null ? null : journal.ledger());
               if (authority == BootstrapAuthority.PRIMARY) {
                  this.copyFrom(primary);
               } else if (authority == BootstrapAuthority.JOURNAL) {
                  this.copyFrom(journal.ledger());
                  // Adopting a journal calls method_80 here, while adopting the primary does not.
                  // The primary may lag behind the journal, so it gets rewritten from the
                  // journal's content on the next save.
                  this.method_80();
               } else if (authority == BootstrapAuthority.QUARANTINE) {
                  this.quarantineDurability("DivergentSameGenerationPrimaryAndJournal");
               } else if (primaryExists || walAExists || walBExists) {
                  this.quarantineDurability("CorruptPrimaryWithoutValidJournal");
               }
            }
         }
      }
   }

   /**
    * Ranks primary against journal. A missing side loses and a higher generation wins. At equal
    * generation the non-operational side wins, because it carries a schema this code cannot read.
    * Otherwise the primary wins when its content is identical, or when it only advanced RESERVED
    * progress; any other difference quarantines. For example, with both at generation 4 and the
    * primary differing only by a RESERVED egg at 120 ticks against the journal's 100, the result
    * is PRIMARY.
    */
   static BootstrapAuthority selectBootstrapAuthority(@Nullable DragonEggLifecycleLedger pPrimary, @Nullable DragonEggLifecycleLedger pJournal) {
      if (pPrimary == null) {
         return pJournal == null ? BootstrapAuthority.NONE : BootstrapAuthority.JOURNAL;
      } else if (pJournal == null) {
         return BootstrapAuthority.PRIMARY;
      } else if (pPrimary.durabilityGeneration > pJournal.durabilityGeneration) {
         return BootstrapAuthority.PRIMARY;
      } else if (pPrimary.durabilityGeneration < pJournal.durabilityGeneration) {
         return BootstrapAuthority.JOURNAL;
      } else if (pPrimary.isOperational() != pJournal.isOperational()) {
         return pPrimary.isOperational() ? BootstrapAuthority.JOURNAL : BootstrapAuthority.PRIMARY;
      } else {
         return !sameAuthority(pPrimary, pJournal) && !onlyReservedProgressAdvanced(pPrimary, pJournal)
            ? BootstrapAuthority.QUARANTINE
            : BootstrapAuthority.PRIMARY;
      }
   }

   /**
    * True only when both are operational, hold the same egg ids and equal opaque maps, and at
    * least one entry differs. Every differing entry must be RESERVED on both sides, with the
    * primary strictly further along and otherwise identical.
    */
   private static boolean onlyReservedProgressAdvanced(DragonEggLifecycleLedger pPrimary, DragonEggLifecycleLedger pJournal) {
      if (pPrimary.isOperational()
         && pJournal.isOperational()
         && pPrimary.entries.keySet().equals(pJournal.entries.keySet())
         && pPrimary.opaqueEntries.equals(pJournal.opaqueEntries)) {
         boolean advanced = false;

         for (Map.Entry<UUID, DragonEggLifecycleLedger.Entry> record : pPrimary.entries.entrySet()) {
            DragonEggLifecycleLedger.Entry primary = record.getValue();
            DragonEggLifecycleLedger.Entry journal = pJournal.entries.get(record.getKey());
            if (!primary.equals(journal)) {
               // Order matters here: withProgress throws when ticks go backwards, so the tick
               // comparison must short-circuit before the withProgress check runs.
               if (primary.state != DragonEggLifecycleLedger.LifetimeState.RESERVED
                  || journal.state != DragonEggLifecycleLedger.LifetimeState.RESERVED
                  || primary.incubationTicks <= journal.incubationTicks
                  || !journal.withProgress(primary.incubationTicks).equals(primary)) {
                  return false;
               }

               advanced = true;
            }
         }

         return advanced;
      } else {
         return false;
      }
   }

   /**
    * A future journal is one this code cannot read, so it beats an operational primary at the same
    * generation. A non-operational primary at that generation wins only if its content equals the
    * journal's. Otherwise neither can be preferred, and the caller quarantines.
    */
   static BootstrapAuthority selectFutureJournalAgainstDivergentPair(
      @Nullable DragonEggLifecycleLedger pPrimary, DragonEggLifecycleLedger pFutureJournal, long pJournalGeneration
   ) {
      if (pPrimary == null) {
         return BootstrapAuthority.JOURNAL;
      } else if (pPrimary.durabilityGeneration > pJournalGeneration) {
         return BootstrapAuthority.PRIMARY;
      } else if (pPrimary.durabilityGeneration < pJournalGeneration || pPrimary.isOperational()) {
         return BootstrapAuthority.JOURNAL;
      } else {
         return sameAuthority(pPrimary, pFutureJournal) ? BootstrapAuthority.PRIMARY : BootstrapAuthority.QUARANTINE;
      }
   }

   /**
    * The marker tag holds only SchemaVersion plus the reason as a boolean key. It has no Entries
    * list, so if method_75 saves it, a later load cannot accept it and the ledger stays
    * non-operational. durabilityGeneration is left as it was.
    */
   private void quarantineDurability(String pReason) {
      class_2487 quarantine = new class_2487();
      quarantine.method_10569("SchemaVersion", SCHEMA_VERSION);
      quarantine.method_10556(pReason, true);
      this.entries.clear();
      this.opaqueEntries.clear();
      this.breedingLocks.clear();
      this.unsupportedSource = quarantine;
   }

   /**
    * Entry and OpaqueEntry are immutable records, so copying the map contents shares no mutable
    * state with the source. The generation is copied so that later journal writes continue past
    * the adopted one.
    */
   private synchronized void copyFrom(DragonEggLifecycleLedger pSource) {
      this.entries.clear();
      this.entries.putAll(pSource.entries);
      this.opaqueEntries.clear();
      this.opaqueEntries.putAll(pSource.opaqueEntries);
      this.breedingLocks.clear();
      this.breedingLocks.putAll(pSource.breedingLocks);
      this.unsupportedSource = pSource.unsupportedSource == null ? null : pSource.unsupportedSource.method_10553();
      this.durabilityGeneration = pSource.durabilityGeneration;
   }

   /**
    * A decoded slot beats a missing or undecodable one. When both decode, the higher generation
    * wins, and ties with equal content prefer wal-a. Equal generations with different content
    * yield no candidate and set divergentSameGeneration. For example, generations 7 in wal-a and 6
    * in wal-b select wal-a. Barrier data is merged from both reads either way.
    */
   private static JournalSelection selectJournalCandidate(MinecraftServer server, Path dataDirectory) {
      DragonEggLifecycleLedger.JournalRead firstRead = readJournal(server, dataDirectory.resolve("bda_dragon_egg_lifecycle.wal-a.dat"));
      DragonEggLifecycleLedger.JournalRead secondRead = readJournal(server, dataDirectory.resolve("bda_dragon_egg_lifecycle.wal-b.dat"));
      DragonEggLifecycleLedger.DurableCandidate first = firstRead.candidate();
      DragonEggLifecycleLedger.DurableCandidate second = secondRead.candidate();
      long barrierGeneration = Math.max(firstRead.undecodableBarrierGeneration(), secondRead.undecodableBarrierGeneration());
      boolean unrankedFutureJournal = firstRead.unrankedFutureJournalPresent() || secondRead.unrankedFutureJournalPresent();
      if (first == null) {
         return new JournalSelection(second, null, second, false, barrierGeneration, unrankedFutureJournal);
      } else if (second == null) {
         return new JournalSelection(first, first, null, false, barrierGeneration, unrankedFutureJournal);
      } else if (first.generation() == second.generation() && !sameAuthority(first.ledger(), second.ledger())) {
         return new JournalSelection(null, first, second, true, barrierGeneration, unrankedFutureJournal);
      } else {
         return new JournalSelection(
            first.generation() >= second.generation() ? first : second, first, second, false, barrierGeneration, unrankedFutureJournal
         );
      }
   }

   /**
    * Compares content only. Generation is left out, and breedingLocks is derived from entries, so
    * equal entries imply equal locks.
    */
   private static boolean sameAuthority(DragonEggLifecycleLedger pFirst, DragonEggLifecycleLedger pSecond) {
      return pFirst.entries.equals(pSecond.entries)
         && pFirst.opaqueEntries.equals(pSecond.opaqueEntries)
         && Objects.equals(pFirst.unsupportedSource, pSecond.unsupportedSource);
   }

   /**
    * False when SchemaVersion is absent or has another type. True for any other integer, such as 0
    * or 5.
    */
   private static boolean hasUnknownSchema(class_2487 pData) {
      if (!pData.method_10573("SchemaVersion", 3)) {
         return false;
      } else {
         int schemaVersion = pData.method_10550("SchemaVersion");
         return schemaVersion != LEGACY_SCHEMA_VERSION && schemaVersion != TRANSITION_SCHEMA_VERSION && schemaVersion != OPAQUE_SCHEMA_VERSION && schemaVersion != SCHEMA_VERSION;
      }
   }

   private static boolean hasComparableGeneration(class_2487 pData) {
      return pData.method_10573("DurabilityGeneration", 4) && pData.method_10537("DurabilityGeneration") > 0L;
   }

   /**
    * An unknown schema that carries no positive DurabilityGeneration cannot be ordered against
    * other candidates.
    */
   static boolean isUnrankedFutureAuthority(class_2487 pData) {
      return hasUnknownSchema(pData) && !hasComparableGeneration(pData);
   }

   /**
    * A barrier of zero or less means no undecodable journal exists. Otherwise the newest decoded
    * generation must strictly exceed the barrier, or the undecodable journal could hold newer
    * state than anything that did decode.
    */
   static boolean undecodableJournalBarrierRequiresQuarantine(
      long pBarrierGeneration,
      @Nullable DragonEggLifecycleLedger pPrimary,
      @Nullable DragonEggLifecycleLedger pFirstJournal,
      @Nullable DragonEggLifecycleLedger pSecondJournal
   ) {
      if (pBarrierGeneration <= 0L) {
         return false;
      } else {
         long newestAuthority = 0L;
         if (pPrimary != null) {
            newestAuthority = Math.max(newestAuthority, pPrimary.durabilityGeneration);
         }

         if (pFirstJournal != null) {
            newestAuthority = Math.max(newestAuthority, pFirstJournal.durabilityGeneration);
         }

         if (pSecondJournal != null) {
            newestAuthority = Math.max(newestAuthority, pSecondJournal.durabilityGeneration);
         }

         return newestAuthority <= pBarrierGeneration;
      }
   }

   /**
    * Joins both reasons the bootstrap treats as blocking before it compares any candidates.
    */
   static boolean journalBarriersRequireQuarantine(
      boolean pUnrankedFutureJournalPresent,
      long pBarrierGeneration,
      @Nullable DragonEggLifecycleLedger pPrimary,
      @Nullable DragonEggLifecycleLedger pFirstJournal,
      @Nullable DragonEggLifecycleLedger pSecondJournal
   ) {
      return pUnrankedFutureJournalPresent || undecodableJournalBarrierRequiresQuarantine(pBarrierGeneration, pPrimary, pFirstJournal, pSecondJournal);
   }

   @Nullable
   private static DragonEggLifecycleLedger.DurableCandidate readJournalCandidate(class_7225.class_7874 pRegistries, Path pPath) {
      return readJournal(pRegistries, pPath).candidate();
   }

   private static DragonEggLifecycleLedger.JournalRead readJournal(MinecraftServer pServer, Path pPath) {
      return readJournal(pServer.method_30611(), pPath);
   }

   /**
    * Has three outcomes. A file that is missing or unreadable gives no candidate and no barrier,
    * since its WalGeneration cannot be seen. A readable envelope that fails to decode gives its
    * WalGeneration as a barrier, plus the unranked-future flag. A decoded ledger gives a candidate
    * with barrier 0.
    */
   private static DragonEggLifecycleLedger.JournalRead readJournal(class_7225.class_7874 pRegistries, Path pPath) {
      if (!Files.isRegularFile(pPath)) {
         return new DragonEggLifecycleLedger.JournalRead(null, 0L, false);
      } else {
         class_2487 root;
         try {
            root = class_2507.method_30613(pPath, class_2505.method_53898());
         } catch (IOException ignored) {
            return new DragonEggLifecycleLedger.JournalRead(null, 0L, false);
         } catch (RuntimeException ignored) {
            return new DragonEggLifecycleLedger.JournalRead(null, 0L, false);
         }

         long rejectedGeneration = rejectedJournalBarrierGeneration(root);
         boolean unrankedFutureJournal = isUnrankedFutureJournalEnvelope(root);

         try {
            DragonEggLifecycleLedger candidate = decodeJournalLedger(root, pRegistries);
            return candidate == null
               ? new DragonEggLifecycleLedger.JournalRead(null, rejectedGeneration, unrankedFutureJournal)
               : new DragonEggLifecycleLedger.JournalRead(
                  new DragonEggLifecycleLedger.DurableCandidate(candidate, candidate.durabilityGeneration), 0L, false
               );
         } catch (RuntimeException ignored) {
            return new DragonEggLifecycleLedger.JournalRead(null, rejectedGeneration, unrankedFutureJournal);
         }
      }
   }

   /**
    * A missing or negative WalGeneration becomes 0, and the barrier check ignores 0.
    */
   static long rejectedJournalBarrierGeneration(class_2487 pRoot) {
      return !pRoot.method_10573("WalGeneration", 4) ? 0L : Math.max(0L, pRoot.method_10537("WalGeneration"));
   }

   /**
    * True when the envelope's data has an unknown schema and the envelope lacks a positive
    * WalGeneration, so the journal can neither be read nor ranked.
    */
   static boolean isUnrankedFutureJournalEnvelope(class_2487 pRoot) {
      if (!pRoot.method_10573("data", 10)) {
         return false;
      } else {
         class_2487 data = pRoot.method_10562("data");
         return hasUnknownSchema(data) && (!pRoot.method_10573("WalGeneration", 4) || pRoot.method_10537("WalGeneration") <= 0L);
      }
   }

   @Nullable
   static DragonEggLifecycleLedger decodeJournalLedger(class_2487 pRoot, class_7225.class_7874 pRegistries) {
      if (pRoot.method_10573("WalGeneration", 4) && pRoot.method_10573("data", 10)) {
         long generation = pRoot.method_10537("WalGeneration");
         class_2487 data = pRoot.method_10562("data");
         if (generation > 0L && data.method_10573("DurabilityGeneration", 4) && data.method_10537("DurabilityGeneration") == generation) {
            DragonEggLifecycleLedger candidate = load(data, pRegistries);
            return candidate.durabilityGeneration == generation && (candidate.isOperational() || hasUnknownSchema(data)) ? candidate : null;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   private synchronized boolean writeDurabilityJournal(MinecraftServer pServer) {
      return this.writeDurabilityJournal(durabilityDataDirectory(pServer), pServer.method_30611());
   }

   /**
    * Builds the journal from the current maps, writes it to a staging file, reads it back, moves
    * it into the slot chosen by parity, and reads it back again. durabilityGeneration advances
    * only after both reads match, so a failure leaves the generation unchanged and the next
    * attempt targets the same slot.
    */
   synchronized boolean writeDurabilityJournal(Path pDataDirectory, class_7225.class_7874 pRegistries) {
      if (!this.isOperational()) {
         return false;
      } else if (this.durabilityGeneration == Long.MAX_VALUE) {
         return false;
      } else {
         // The Long.MAX_VALUE check above keeps this increment from overflowing into a negative
         // generation, which load would reject.
         long nextGeneration = this.durabilityGeneration + 1L;
         // Generations alternate between the two journal slots so the previous one survives a torn write.
         Path target = pDataDirectory.resolve((nextGeneration & 1L) == 0L ? "bda_dragon_egg_lifecycle.wal-a.dat" : "bda_dragon_egg_lifecycle.wal-b.dat");
         Path stagingDirectory = durabilityStagingDirectory(pDataDirectory);
         Path temporary = stagingDirectory.resolve(target.getFileName() + ".tmp");
         boolean journalWritten = false;

         boolean result;
         try {
            Files.createDirectories(stagingDirectory);
            // Clears a temporary file left by an earlier interrupted attempt before writing a
            // fresh one.
            Files.deleteIfExists(temporary);
            // The ledger is operational here, so method_75 writes the real maps rather than
            // unsupportedSource. The generation it writes is then overwritten with the next one.
            class_2487 data = this.method_75(new class_2487(), pRegistries);
            data.method_10544("DurabilityGeneration", nextGeneration);
            class_2487 root = new class_2487();
            root.method_10566("data", data);
            // The envelope repeats the generation outside the data. decodeJournalLedger requires
            // the two to match, and a reader can still see it when the data itself fails to
            // decode.
            root.method_10544("WalGeneration", nextGeneration);
            class_2512.method_48310(root);
            class_2507.method_30614(root, temporary);
            // Checking the staged copy first means a bad write never replaces the older journal in
            // the target slot.
            DragonEggLifecycleLedger.DurableCandidate temporaryCandidate = readJournalCandidate(pRegistries, temporary);
            if (temporaryCandidate != null
               && temporaryCandidate.generation() == nextGeneration
               && temporaryCandidate.ledger().entries.equals(this.entries)
               && temporaryCandidate.ledger().opaqueEntries.equals(this.opaqueEntries)) {
               try {
                  // Falls back to a plain replacing move where the file system cannot move
                  // atomically.
                  Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
               } catch (AtomicMoveNotSupportedException ignored) {
                  Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
               }

               // Reads back what is actually in the slot after the move, because the staged check
               // alone does not prove the moved file decodes.
               DragonEggLifecycleLedger.DurableCandidate written = readJournalCandidate(pRegistries, target);
               if (written == null
                  || written.generation() != nextGeneration
                  || !written.ledger().entries.equals(this.entries)
                  || !written.ledger().opaqueEntries.equals(this.opaqueEntries)) {
                  // Returns without calling method_80 and without advancing the generation. The
                  // finally block still runs.
                  return false;
               }

               // Advances only after the slot holds a verified copy. The following method_80 lets
               // the primary save pick up the new generation.
               this.durabilityGeneration = nextGeneration;
               this.method_80();
               journalWritten = true;
               return journalWritten;
            }

            return false;
         } catch (IOException ignored) {
            this.method_80();
            result = false;
         } catch (RuntimeException ignored) {
            this.method_80();
            return false;
         } finally {
            // Runs on every exit path, so a staging file never survives a call.
            try {
               Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
            }
         }

         return result;
      }
   }

   static Path durabilityStagingDirectory(Path pDataDirectory) {
      return pDataDirectory.resolve("bda_dragon_egg_lifecycle.staging");
   }

   /**
    * Same directory that bootstrap uses to look for the primary file and both journal slots.
    */
   private static Path durabilityDataDirectory(MinecraftServer pServer) {
      return pServer.method_27050(class_5218.field_24188).resolve("data");
   }

   /**
    * Repeatable: an existing ISSUED entry that matches exactly returns true without changes, and
    * any other existing record returns false. A new entry gets no parent lock and mask 0, even
    * when the data names parents.
    */
   public synchronized boolean issue(DragonEggData pData) {
      Objects.requireNonNull(pData, "data");
      if (!this.isOperational()) {
         return false;
      } else if (this.opaqueClaimsSupportedIdentity(pData.eggId())) {
         return false;
      } else {
         DragonEggLifecycleLedger.Entry existing = this.entries.get(pData.eggId());
         if (existing != null) {
            return existing.state == DragonEggLifecycleLedger.LifetimeState.ISSUED && existing.matchesExactly(pData);
         } else {
            this.entries.put(pData.eggId(), DragonEggLifecycleLedger.Entry.issued(pData, 0L));
            this.method_80();
            return true;
         }
      }
   }

   /**
    * Requires an owner, two distinct parents and a positive lock length. While either parent holds
    * an active lock it reports PARENT_PAIR_LOCKED with the ticks left, and for a lock still
    * awaiting reconciliation it reports the full pLockTicks. For example, a lock until 1200 at
    * game time 1000 reports 200, and at time 1200 the lock has expired.
    */
   public synchronized DragonEggLifecycleLedger.IssuanceResult tryIssueBred(DragonEggData pData, long pGameTime, int pLockTicks) {
      Objects.requireNonNull(pData, "data");
      if (!this.isOperational()) {
         return DragonEggLifecycleLedger.IssuanceResult.denied();
      } else if (pData.owner() != null && pData.firstParent() != null && pData.secondParent() != null) {
         if (pData.firstParent().equals(pData.secondParent())) {
            return DragonEggLifecycleLedger.IssuanceResult.denied();
         } else if (pLockTicks <= 0) {
            return DragonEggLifecycleLedger.IssuanceResult.denied();
         } else {
            long gameTime = Math.max(0L, pGameTime);
            DragonEggLifecycleLedger.ParentLock lock = this.activeParentLock(pData, gameTime);
            if (lock != null) {
               long remaining = lock.reconciliationPending ? pLockTicks : Math.max(1L, lock.untilGameTime - gameTime);
               return DragonEggLifecycleLedger.IssuanceResult.pairLocked((int)Math.min(Integer.MAX_VALUE, remaining));
            } else if (!this.entries.containsKey(pData.eggId()) && !this.opaqueClaimsSupportedIdentity(pData.eggId())) {
               // Saturating add. A game time within pLockTicks of Long.MAX_VALUE pins the deadline
               // at Long.MAX_VALUE instead of wrapping negative.
               long lockedUntil = gameTime > Long.MAX_VALUE - pLockTicks ? Long.MAX_VALUE : gameTime + pLockTicks;
               // Both parent bits start unreconciled, so the locks stay pending, without expiry,
               // until acknowledgeSavedParentReset clears each bit.
               DragonEggLifecycleLedger.Entry issued = DragonEggLifecycleLedger.Entry.issued(pData, lockedUntil, BOTH_PARENTS_UNRECONCILED);
               this.entries.put(pData.eggId(), issued);
               // Installs the parent locks at once, so a second request for the same pair in the
               // same tick sees them.
               this.lockEntryParents(issued);
               this.method_80();
               return DragonEggLifecycleLedger.IssuanceResult.issued();
            } else {
               return DragonEggLifecycleLedger.IssuanceResult.denied();
            }
         }
      } else {
         return DragonEggLifecycleLedger.IssuanceResult.denied();
      }
   }

   /**
    * Same gates and locking as tryIssueBred, but the new entry starts RESERVED at the given
    * dimension and position, with its alias pending flag false.
    */
   public synchronized DragonEggLifecycleLedger.IssuanceResult tryStageBredReservation(
      DragonEggData pData, class_5321<class_1937> pDimension, class_2338 pPosition, long pGameTime, int pLockTicks
   ) {
      Objects.requireNonNull(pData, "data");
      Objects.requireNonNull(pDimension, "dimension");
      Objects.requireNonNull(pPosition, "position");
      if (!this.isOperational()) {
         return DragonEggLifecycleLedger.IssuanceResult.denied();
      } else if (pData.owner() != null && pData.firstParent() != null && pData.secondParent() != null) {
         if (pData.firstParent().equals(pData.secondParent())) {
            return DragonEggLifecycleLedger.IssuanceResult.denied();
         } else if (pLockTicks <= 0) {
            return DragonEggLifecycleLedger.IssuanceResult.denied();
         } else {
            long gameTime = Math.max(0L, pGameTime);
            DragonEggLifecycleLedger.ParentLock lock = this.activeParentLock(pData, gameTime);
            if (lock != null) {
               long remaining = lock.reconciliationPending ? pLockTicks : Math.max(1L, lock.untilGameTime - gameTime);
               return DragonEggLifecycleLedger.IssuanceResult.pairLocked((int)Math.min(Integer.MAX_VALUE, remaining));
            } else if (!this.entries.containsKey(pData.eggId()) && !this.opaqueClaimsSupportedIdentity(pData.eggId())) {
               long lockedUntil = gameTime > Long.MAX_VALUE - pLockTicks ? Long.MAX_VALUE : gameTime + pLockTicks;
               DragonEggLifecycleLedger.Entry staged = DragonEggLifecycleLedger.Entry.reserved(pData, pDimension, pPosition.method_10062(), lockedUntil, BOTH_PARENTS_UNRECONCILED);
               this.entries.put(pData.eggId(), staged);
               this.lockEntryParents(staged);
               this.method_80();
               return DragonEggLifecycleLedger.IssuanceResult.issued();
            } else {
               return DragonEggLifecycleLedger.IssuanceResult.denied();
            }
         }
      } else {
         return DragonEggLifecycleLedger.IssuanceResult.denied();
      }
   }

   /**
    * Confirms the expected record under the ledger lock and writes a journal there, then calls
    * method_125 outside the lock and re-reads the primary file. It returns false only when the
    * pre-check or the journal write fails. Once the journal is written it returns true, and a
    * failed re-read only calls method_80 again.
    */
   static boolean flushAndVerify(
      MinecraftServer pServer,
      DragonEggData pData,
      DragonEggLifecycleLedger.LifetimeState pExpectedState,
      @Nullable class_5321<class_1937> pDimension,
      @Nullable class_2338 pPosition,
      boolean pRequireActiveParentLock
   ) {
      DragonEggLifecycleLedger current = get(pServer);
      boolean durable;
      synchronized (current) {
         // A non-operational ledger is not marked, because its saved form would only be
         // unsupportedSource.
         if (!current.matchesExpected(pData, pExpectedState, pDimension, pPosition, pRequireActiveParentLock)) {
            if (current.isOperational()) {
               current.method_80();
            }

            return false;
         }

         durable = current.writeDurabilityJournal(pServer);
         if (!durable) {
            current.method_80();
            return false;
         }
      }

      // Runs outside the synchronized block, so other mutations may land before the re-read. That
      // is why the check below accepts any generation at or above the one just journaled.
      pServer.method_30002().method_17983().method_125();

      // The journal is already durable; a mismatching primary file is only re-marked dirty.
      boolean verified = false;
      try {
         class_2487 root = pServer.method_30002()
            .method_17983()
            .method_17923("bda_dragon_egg_lifecycle", class_4284.field_45077, class_155.method_16673().method_37912().method_38494());
         DragonEggLifecycleLedger data = load(root.method_10562("data"), pServer.method_30611());
         DragonEggLifecycleLedger.Entry entry = data.entries.get(pData.eggId());
         // The re-read uses at, which requires the stored location to equal the arguments exactly,
         // whereas matchesExpected accepted null arguments for ISSUED or HATCHED entries.
         verified = data.isOperational()
            && data.durabilityGeneration >= current.durabilityGeneration
            && entry != null
            && entry.state == pExpectedState
            && entry.toData().equals(pData)
            && entry.at(pDimension, pPosition)
            && (!pRequireActiveParentLock || data.hasExactParentLocks(entry));
      } catch (IOException ignored) {
      } catch (RuntimeException ignored) {
      }

      if (!verified) {
         current.method_80();
      }

      return true;
   }

   /**
    * Null dimension and position match an ISSUED or HATCHED entry wherever it is. For any other
    * state the location must be equal.
    */
   private synchronized boolean matchesExpected(
      DragonEggData pData,
      DragonEggLifecycleLedger.LifetimeState pExpectedState,
      @Nullable class_5321<class_1937> pDimension,
      @Nullable class_2338 pPosition,
      boolean pRequireActiveParentLock
   ) {
      DragonEggLifecycleLedger.Entry entry = this.entries.get(pData.eggId());
      return !this.isOperational()
         ? false
         : entry != null
            && entry.state == pExpectedState
            && entry.toData().equals(pData)
            && entry.matchesVerificationLocation(pDimension, pPosition)
            && (!pRequireActiveParentLock || this.hasExactParentLocks(entry));
   }

   /**
    * Plain reservation without a bound generated source.
    */
   public synchronized DragonEggLifecycleLedger.ReservationResult reserve(DragonEggData pData, class_5321<class_1937> pDimension, class_2338 pPosition) {
      return this.reserve(pData, pDimension, pPosition, false);
   }

   /**
    * Decision by the current state. A new id is CLAIMED as RESERVED. HATCHED yields
    * ALREADY_HATCHED for matching lineage. COMMITTING and RESERVED resume only with an exact
    * match, no lost progress and the same location. MOVING and UNLOCKING are always DENIED. An
    * ISSUED entry can be claimed again only when its alias provenance is known.
    */
   public synchronized DragonEggLifecycleLedger.ReservationResult reserve(
      DragonEggData pData, class_5321<class_1937> pDimension, class_2338 pPosition, boolean pBoundGeneratedSource
   ) {
      Objects.requireNonNull(pData, "data");
      Objects.requireNonNull(pDimension, "dimension");
      Objects.requireNonNull(pPosition, "position");
      if (!this.isOperational()) {
         return DragonEggLifecycleLedger.ReservationResult.DENIED;
      } else if (this.opaqueClaimsSupportedIdentity(pData.eggId())) {
         return DragonEggLifecycleLedger.ReservationResult.DENIED;
      } else {
         DragonEggLifecycleLedger.Entry existing = this.entries.get(pData.eggId());
         // A new reservation carries no parent lock and mask 0, and its alias pending flag follows
         // pBoundGeneratedSource.
         if (existing == null) {
            this.entries
               .put(pData.eggId(), DragonEggLifecycleLedger.Entry.reserved(pData, pDimension, pPosition.method_10062(), 0L, 0, pBoundGeneratedSource));
            this.method_80();
            return DragonEggLifecycleLedger.ReservationResult.CLAIMED;
         } else if (existing.state == DragonEggLifecycleLedger.LifetimeState.HATCHED) {
            return existing.matchesLineage(pData)
               ? DragonEggLifecycleLedger.ReservationResult.ALREADY_HATCHED
               : DragonEggLifecycleLedger.ReservationResult.DENIED;
         } else if (existing.state == DragonEggLifecycleLedger.LifetimeState.COMMITTING) {
            if (!existing.matchesExactly(pData) || pData.incubationTicks() < existing.incubationTicks || !existing.at(pDimension, pPosition)) {
               return existing.matchesLineage(pData) ? DragonEggLifecycleLedger.ReservationResult.ALREADY_HATCHED : DragonEggLifecycleLedger.ReservationResult.DENIED;
            } else {
               if (pData.incubationTicks() > existing.incubationTicks) {
                  this.entries.put(existing.eggId, existing.withProgress(pData.incubationTicks()));
                  this.method_80();
               }

               return DragonEggLifecycleLedger.ReservationResult.RESUMED;
            }
         } else if (existing.state != DragonEggLifecycleLedger.LifetimeState.MOVING && existing.state != DragonEggLifecycleLedger.LifetimeState.UNLOCKING) {
            if (!existing.matchesLineage(pData)) {
               return DragonEggLifecycleLedger.ReservationResult.DENIED;
            } else if (existing.state == DragonEggLifecycleLedger.LifetimeState.RESERVED) {
               if (!existing.matchesExactly(pData) || pData.incubationTicks() < existing.incubationTicks || !existing.at(pDimension, pPosition)) {
                  return DragonEggLifecycleLedger.ReservationResult.DENIED;
               } else {
                  // Rewrites the entry only when something changes: more ticks, or a bound source
                  // setting the pending flag for the first time. A repeat call therefore does not
                  // call method_80.
                  if (pData.incubationTicks() > existing.incubationTicks || pBoundGeneratedSource && !existing.generatedSourceAliasPending) {
                     DragonEggLifecycleLedger.Entry resumed = existing.withProgress(pData.incubationTicks());
                     if (pBoundGeneratedSource) {
                        resumed = resumed.withGeneratedSourceAliasPending();
                     }

                     this.entries.put(existing.eggId, resumed);
                     this.method_80();
                  }

                  return DragonEggLifecycleLedger.ReservationResult.RESUMED;
               }
            } else if (!existing.generatedSourceAliasKnown) {
               return DragonEggLifecycleLedger.ReservationResult.DENIED;
            } else if (pData.incubationTicks() < existing.incubationTicks) {
               return DragonEggLifecycleLedger.ReservationResult.DENIED;
            } else {
               // Rebuilds the entry from pData, taking owner and ticks from the caller, while
               // keeping the stored lock deadline and mask. An alias pending flag already set
               // stays set.
               this.entries
                  .put(
                     pData.eggId(),
                     DragonEggLifecycleLedger.Entry.reserved(
                        pData,
                        pDimension,
                        pPosition.method_10062(),
                        existing.parentPairLockedUntilGameTime,
                        existing.unreconciledParentMask,
                        existing.generatedSourceAliasPending || pBoundGeneratedSource
                     )
                  );
               this.method_80();
               return DragonEggLifecycleLedger.ReservationResult.CLAIMED;
            }
         } else {
            return DragonEggLifecycleLedger.ReservationResult.DENIED;
         }
      }
   }

   /**
    * Fills in the owner only on an ownerless RESERVED entry at the same place, and never lowers
    * the stored ticks.
    */
   public synchronized boolean claimReservedOwner(DragonEggData pData, class_5321<class_1937> pDimension, class_2338 pPosition) {
      Objects.requireNonNull(pData, "data");
      if (!this.isOperational()) {
         return false;
      } else if (pData.owner() == null) {
         return false;
      } else {
         DragonEggLifecycleLedger.Entry existing = this.entries.get(pData.eggId());
         if (existing != null
            && existing.state == DragonEggLifecycleLedger.LifetimeState.RESERVED
            && existing.owner == null
            && existing.matchesLineage(pData)
            && pData.incubationTicks() >= existing.incubationTicks
            && existing.at(pDimension, pPosition)) {
            this.entries.put(pData.eggId(), existing.withOwnerAndProgress(pData.owner(), pData.incubationTicks()));
            this.method_80();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Requires an exact match including owner. asMoving takes owner and ticks from pData while
    * keeping the reservation location, which the unlock and rollback steps read back.
    */
   public synchronized boolean release(DragonEggData pData, class_5321<class_1937> pDimension, class_2338 pPosition) {
      if (!this.isOperational()) {
         return false;
      } else if (this.opaqueClaimsSupportedIdentity(pData.eggId())) {
         return false;
      } else {
         DragonEggLifecycleLedger.Entry existing = this.entries.get(Objects.requireNonNull(pData, "data").eggId());
         if (existing != null
            && existing.state == DragonEggLifecycleLedger.LifetimeState.RESERVED
            && existing.matchesExactly(pData)
            && pData.incubationTicks() >= existing.incubationTicks
            && existing.at(pDimension, pPosition)) {
            this.entries.put(pData.eggId(), existing.asMoving(pData));
            this.method_80();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Like release but more lenient for recovery: only lineage has to match, and a null stored
    * owner may be filled from pData.
    */
   synchronized boolean adoptInterruptedRelease(DragonEggData pData, class_5321<class_1937> pDimension, class_2338 pPosition) {
      if (!this.isOperational()) {
         return false;
      } else if (this.opaqueClaimsSupportedIdentity(pData.eggId())) {
         return false;
      } else {
         DragonEggLifecycleLedger.Entry existing = this.entries.get(Objects.requireNonNull(pData, "data").eggId());
         if (existing != null
            && existing.state == DragonEggLifecycleLedger.LifetimeState.RESERVED
            && existing.matchesLineage(pData)
            && (Objects.equals(existing.owner, pData.owner()) || existing.owner == null && pData.owner() != null)
            && pData.incubationTicks() >= existing.incubationTicks
            && existing.at(pDimension, pPosition)) {
            this.entries.put(pData.eggId(), existing.asMoving(pData));
            this.method_80();
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * For an existing ISSUED entry, updates owner and progress under the same rules as
    * adoptInterruptedRelease. For an unknown id it issues a new entry. If both parents are named,
    * that needs an owner, distinct parents, a positive lock length and no active lock on either
    * parent.
    */
   synchronized boolean adoptMarkedIssuedCustody(DragonEggData pData, long pGameTime, int pParentLockTicks) {
      Objects.requireNonNull(pData, "data");
      if (!this.isOperational()) {
         return false;
      } else if (this.opaqueClaimsSupportedIdentity(pData.eggId())) {
         return false;
      } else {
         DragonEggLifecycleLedger.Entry existing = this.entries.get(pData.eggId());
         if (existing != null) {
            if (existing.state == DragonEggLifecycleLedger.LifetimeState.ISSUED
               && existing.matchesLineage(pData)
               && (Objects.equals(existing.owner, pData.owner()) || existing.owner == null && pData.owner() != null)
               && pData.incubationTicks() >= existing.incubationTicks) {
               this.entries.put(pData.eggId(), existing.withOwnerAndProgress(pData.owner(), pData.incubationTicks()));
               this.method_80();
               return true;
            } else {
               return false;
            }
         } else {
            long lockedUntil = 0L;
            if (pData.firstParent() != null && pData.secondParent() != null) {
               if (pData.owner() == null || pData.firstParent().equals(pData.secondParent()) || pParentLockTicks <= 0) {
                  return false;
               }

               long gameTime = Math.max(0L, pGameTime);
               DragonEggLifecycleLedger.ParentLock lock = this.activeParentLock(pData, gameTime);
               if (lock != null) {
                  return false;
               }

               lockedUntil = gameTime > Long.MAX_VALUE - pParentLockTicks ? Long.MAX_VALUE : gameTime + pParentLockTicks;
            }

            // Mask 3 only when a deadline was computed. pParentLockTicks is positive on that path,
            // so lockedUntil is above zero exactly when both parents were named.
            DragonEggLifecycleLedger.Entry adopted = DragonEggLifecycleLedger.Entry.issued(pData, lockedUntil, lockedUntil > 0L ? BOTH_PARENTS_UNRECONCILED : 0);
            this.entries.put(pData.eggId(), adopted);
            this.lockEntryParents(adopted);
            this.method_80();
            return true;
         }
      }
   }

   /**
    * First step of the release unlock: MOVING becomes UNLOCKING. The returned location lets the
    * caller act on the block and later roll back.
    */
   synchronized Optional<DragonEggLifecycleLedger.CommitLocation> beginDurableReleaseUnlock(UUID pEggId) {
      DragonEggLifecycleLedger.Entry existing = this.entries.get(Objects.requireNonNull(pEggId, "eggId"));
      if (this.isOperational() && existing != null && existing.state == DragonEggLifecycleLedger.LifetimeState.MOVING) {
         DragonEggLifecycleLedger.CommitLocation location = new DragonEggLifecycleLedger.CommitLocation(
            existing.eggId, existing.reservationDimension, existing.reservationPosition
         );
         this.entries.put(existing.eggId, existing.asUnlocking());
         this.method_80();
         return Optional.of(location);
      } else {
         return Optional.empty();
      }
   }

   /**
    * UNLOCKING becomes ISSUED. asIssued keeps the reservation location, which makes it visible to
    * supportedRecoveryAtLocation's location pass.
    */
   synchronized Optional<DragonEggLifecycleLedger.CommitLocation> acknowledgeDurableRelease(UUID pEggId) {
      DragonEggLifecycleLedger.Entry existing = this.entries.get(Objects.requireNonNull(pEggId, "eggId"));
      if (this.isOperational() && existing != null && existing.state == DragonEggLifecycleLedger.LifetimeState.UNLOCKING) {
         DragonEggLifecycleLedger.CommitLocation location = new DragonEggLifecycleLedger.CommitLocation(
            existing.eggId, existing.reservationDimension, existing.reservationPosition
         );
         this.entries.put(existing.eggId, existing.asIssued());
         this.method_80();
         return Optional.of(location);
      } else {
         return Optional.empty();
      }
   }

   /**
    * Puts an ISSUED entry back into UNLOCKING at the recorded location. It checks only the ISSUED
    * state, not where that state came from.
    */
   synchronized boolean rollbackAcknowledgedRelease(DragonEggLifecycleLedger.CommitLocation pLocation) {
      DragonEggLifecycleLedger.Entry existing = this.entries.get(Objects.requireNonNull(pLocation, "location").eggId());
      if (this.isOperational() && existing != null && existing.state == DragonEggLifecycleLedger.LifetimeState.ISSUED) {
         this.entries
            .put(existing.eggId, existing.restoreAt(DragonEggLifecycleLedger.LifetimeState.UNLOCKING, pLocation.dimension(), pLocation.position()));
         this.method_80();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Undoes release: MOVING goes back to RESERVED with its location unchanged.
    */
   synchronized boolean rollbackInterruptedRelease(UUID pEggId) {
      DragonEggLifecycleLedger.Entry existing = this.entries.get(Objects.requireNonNull(pEggId, "eggId"));
      if (this.isOperational() && existing != null && existing.state == DragonEggLifecycleLedger.LifetimeState.MOVING) {
         this.entries.put(existing.eggId, existing.asReserved());
         this.method_80();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Needs an exact match and no lost progress. HATCHED reports ALREADY_HATCHED wherever it is.
    * COMMITTING at the same place reports ALREADY_COMMITTING and may advance ticks. RESERVED at
    * the same place becomes COMMITTING with the caller's ticks. Everything else is DENIED.
    */
   public synchronized DragonEggLifecycleLedger.CommitResult commit(DragonEggData pData, class_5321<class_1937> pDimension, class_2338 pPosition) {
      Objects.requireNonNull(pData, "data");
      if (!this.isOperational()) {
         return DragonEggLifecycleLedger.CommitResult.DENIED;
      } else if (this.opaqueClaimsSupportedIdentity(pData.eggId())) {
         return DragonEggLifecycleLedger.CommitResult.DENIED;
      } else {
         DragonEggLifecycleLedger.Entry existing = this.entries.get(pData.eggId());
         if (existing != null && existing.matchesExactly(pData) && pData.incubationTicks() >= existing.incubationTicks) {
            if (existing.state == DragonEggLifecycleLedger.LifetimeState.HATCHED) {
               return DragonEggLifecycleLedger.CommitResult.ALREADY_HATCHED;
            } else if (existing.state == DragonEggLifecycleLedger.LifetimeState.COMMITTING) {
               if (!existing.at(pDimension, pPosition)) {
                  return DragonEggLifecycleLedger.CommitResult.DENIED;
               } else {
                  if (pData.incubationTicks() > existing.incubationTicks) {
                     this.entries.put(existing.eggId, existing.withProgress(pData.incubationTicks()));
                     this.method_80();
                  }

                  return DragonEggLifecycleLedger.CommitResult.ALREADY_COMMITTING;
               }
            } else if (existing.state == DragonEggLifecycleLedger.LifetimeState.RESERVED && existing.at(pDimension, pPosition)) {
               this.entries.put(pData.eggId(), existing.asCommitting(pData));
               this.method_80();
               return DragonEggLifecycleLedger.CommitResult.COMMITTED;
            } else {
               return DragonEggLifecycleLedger.CommitResult.DENIED;
            }
         } else {
            return DragonEggLifecycleLedger.CommitResult.DENIED;
         }
      }
   }

   /**
    * Placed and original data are the same here, and no bound source is involved.
    */
   synchronized boolean cancelPlacement(DragonEggData pData, class_5321<class_1937> pDimension, class_2338 pPosition, boolean pDiscardGeneratedIdentity) {
      return this.cancelPlacement(pData, pData, pDimension, pPosition, pDiscardGeneratedIdentity, false);
   }

   synchronized boolean cancelPlacement(
      DragonEggData pPlacedData, DragonEggData pOriginalData, class_5321<class_1937> pDimension, class_2338 pPosition, boolean pDiscardGeneratedIdentity
   ) {
      return this.cancelPlacement(pPlacedData, pOriginalData, pDimension, pPosition, pDiscardGeneratedIdentity, false);
   }

   /**
    * Only a RESERVED or MOVING entry at the same place, matching the placed data exactly with no
    * lost progress, can be cancelled. Discarding removes the identity and every breeding lock held
    * by it. Otherwise the original data must share lineage and id, a bound source needs a known
    * and pending alias, and the entry returns to ISSUED.
    */
   synchronized boolean cancelPlacement(
      DragonEggData pPlacedData,
      DragonEggData pOriginalData,
      class_5321<class_1937> pDimension,
      class_2338 pPosition,
      boolean pDiscardGeneratedIdentity,
      boolean pBoundGeneratedSource
   ) {
      Objects.requireNonNull(pOriginalData, "originalData");
      DragonEggLifecycleLedger.Entry existing = this.entries.get(Objects.requireNonNull(pPlacedData, "placedData").eggId());
      if (!this.isOperational()) {
         return false;
      } else if (existing == null) {
         return false;
      } else if (existing.state != DragonEggLifecycleLedger.LifetimeState.RESERVED && existing.state != DragonEggLifecycleLedger.LifetimeState.MOVING) {
         return false;
      } else if (!existing.matchesExactly(pPlacedData) || pPlacedData.incubationTicks() < existing.incubationTicks) {
         return false;
      } else if (!existing.at(pDimension, pPosition)) {
         return false;
      } else {
         if (pDiscardGeneratedIdentity) {
            this.entries.remove(existing.eggId);
            // Removes locks by owning egg id rather than by parent key, so locks held on either
            // parent by this egg go away together.
            this.breedingLocks.entrySet().removeIf(pLock -> pLock.getValue().eggId.equals(existing.eggId));
         } else {
            if (!existing.matchesLineage(pOriginalData)
               || !existing.eggId.equals(pOriginalData.eggId())
               || pBoundGeneratedSource && (!existing.generatedSourceAliasKnown || !existing.generatedSourceAliasPending)) {
               return false;
            }

            // Owner and ticks come from the original data as given, and the location is kept. For
            // a bound source the pending flag is cleared and provenance is marked known.
            this.entries.put(existing.eggId, existing.asCancelledIssued(pOriginalData, pBoundGeneratedSource));
         }

         this.method_80();
         return true;
      }
   }

   /**
    * Counterpart of flushAndVerify for a removed identity: the id must be absent from both maps
    * before the journal write and again in the re-read primary. It returns false only when the
    * pre-check or the journal write fails.
    */
   static boolean flushAndVerifyAbsent(MinecraftServer pServer, UUID pEggId) {
      DragonEggLifecycleLedger current = get(pServer);
      synchronized (current) {
         if (!current.isOperational() || current.entries.containsKey(pEggId) || current.opaqueEntries.containsKey(pEggId)) {
            if (current.isOperational()) {
               current.method_80();
            }

            return false;
         }

         if (!current.writeDurabilityJournal(pServer)) {
            current.method_80();
            return false;
         }
      }

      pServer.method_30002().method_17983().method_125();

      try {
         class_2487 root = pServer.method_30002()
            .method_17983()
            .method_17923("bda_dragon_egg_lifecycle", class_4284.field_45077, class_155.method_16673().method_37912().method_38494());
         DragonEggLifecycleLedger data = load(root.method_10562("data"), pServer.method_30611());
         if (!data.isOperational()
            || data.durabilityGeneration < current.durabilityGeneration
            || data.entries.containsKey(pEggId)
            || data.opaqueEntries.containsKey(pEggId)) {
            current.method_80();
         }
      } catch (IOException ignored) {
         current.method_80();
      } catch (RuntimeException ignored) {
         current.method_80();
      }

      return true;
   }

   /**
    * COMMITTING becomes HATCHED. The location is returned so the caller can undo with
    * rollbackAcknowledgedCommit.
    */
   synchronized Optional<DragonEggLifecycleLedger.CommitLocation> acknowledgeDurableCommit(UUID pEggId) {
      DragonEggLifecycleLedger.Entry existing = this.entries.get(Objects.requireNonNull(pEggId, "eggId"));
      if (this.isOperational() && existing != null && existing.state == DragonEggLifecycleLedger.LifetimeState.COMMITTING) {
         DragonEggLifecycleLedger.CommitLocation location = new DragonEggLifecycleLedger.CommitLocation(
            existing.eggId, existing.reservationDimension, existing.reservationPosition
         );
         this.entries.put(existing.eggId, existing.asHatched());
         this.method_80();
         return Optional.of(location);
      } else {
         return Optional.empty();
      }
   }

   /**
    * HATCHED goes back to COMMITTING at the given location. Only the state is checked.
    */
   synchronized boolean rollbackAcknowledgedCommit(DragonEggLifecycleLedger.CommitLocation pLocation) {
      DragonEggLifecycleLedger.Entry existing = this.entries.get(Objects.requireNonNull(pLocation, "location").eggId());
      if (this.isOperational() && existing != null && existing.state == DragonEggLifecycleLedger.LifetimeState.HATCHED) {
         this.entries
            .put(existing.eggId, existing.restoreAt(DragonEggLifecycleLedger.LifetimeState.COMMITTING, pLocation.dimension(), pLocation.position()));
         this.method_80();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the stored RESERVED data when the ledger is ahead of the observed copy: an owner the
    * observed copy lacks, or more ticks under the same owner. For example, observed owner null at
    * 100 ticks against a stored owner at 80 ticks returns the stored data, because the owners
    * differ.
    */
   public synchronized Optional<DragonEggData> newerReservedSnapshot(DragonEggData pObserved, class_5321<class_1937> pDimension, class_2338 pPosition) {
      if (!this.isOperational()) {
         return Optional.empty();
      } else if (this.opaqueClaimsSupportedIdentity(pObserved.eggId())) {
         return Optional.empty();
      } else {
         DragonEggLifecycleLedger.Entry entry = this.entries.get(pObserved.eggId());
         return entry == null
               || entry.state != DragonEggLifecycleLedger.LifetimeState.RESERVED
               || !entry.at(pDimension, pPosition)
               || !entry.matchesLineage(pObserved)
               || pObserved.owner() != null && !Objects.equals(pObserved.owner(), entry.owner)
               || pObserved.incubationTicks() >= entry.incubationTicks && Objects.equals(pObserved.owner(), entry.owner)
            ? Optional.empty()
            : Optional.of(entry.toData());
      }
   }

   /**
    * Covers every in-flight state: RESERVED, MOVING, UNLOCKING and COMMITTING. Sorting by egg id
    * string gives a stable order for recovery runs.
    */
   public synchronized List<DragonEggLifecycleLedger.RecoverySnapshot> recoverySnapshots() {
      return !this.isOperational()
         ? List.of()
         : this.entries
            .values()
            .stream()
            .filter(
               entry -> entry.state == DragonEggLifecycleLedger.LifetimeState.RESERVED
                  || entry.state == DragonEggLifecycleLedger.LifetimeState.MOVING
                  || entry.state == DragonEggLifecycleLedger.LifetimeState.UNLOCKING
                  || entry.state == DragonEggLifecycleLedger.LifetimeState.COMMITTING
            )
            .sorted(Comparator.comparing(entry -> entry.eggId.toString()))
            .map(
               entry -> new DragonEggLifecycleLedger.RecoverySnapshot(
                  entry.state, entry.toData(), entry.reservationDimension, entry.reservationPosition
               )
            )
            .toList();
   }

   /**
    * Makes three passes. Any opaque record at the location means conflict. Supported entries at
    * the location must be unique and compatible. Then compatible ISSUED or HATCHED entries without
    * any location also count as candidates. More than one candidate overall is a conflict, and
    * none means UNOWNED.
    */
   public synchronized DragonEggLifecycleLedger.SupportedLocationRecovery supportedRecoveryAtLocation(
      DragonEggData pObserved, class_5321<class_1937> pDimension, class_2338 pPosition
   ) {
      DragonEggLifecycleLedger.Entry match = null;

      for (DragonEggLifecycleLedger.OpaqueEntry opaque : this.opaqueEntries.values()) {
         if (isRecoverableAt(opaque.state) && opaque.at(pDimension, pPosition)) {
            return DragonEggLifecycleLedger.SupportedLocationRecovery.conflict();
         }
      }

      for (DragonEggLifecycleLedger.Entry entry : this.entries.values()) {
         if (isRecoverableAt(entry.state) && entry.at(pDimension, pPosition)) {
            if (match != null || !compatibleLocationRecovery(pObserved, entry)) {
               return DragonEggLifecycleLedger.SupportedLocationRecovery.conflict();
            }

            match = entry;
         }
      }

      for (DragonEggLifecycleLedger.Entry entry : this.entries.values()) {
         if ((entry.state == DragonEggLifecycleLedger.LifetimeState.HATCHED || entry.state == DragonEggLifecycleLedger.LifetimeState.ISSUED)
            && entry.reservationDimension == null
            && compatibleLocationRecovery(pObserved, entry)) {
            if (match != null) {
               return DragonEggLifecycleLedger.SupportedLocationRecovery.conflict();
            }

            match = entry;
         }
      }

      return match == null
         ? DragonEggLifecycleLedger.SupportedLocationRecovery.unowned()
         : DragonEggLifecycleLedger.SupportedLocationRecovery.unique(match.toData(), match.state);
   }

   /**
    * Lists all six LifetimeState values, so it is currently true for every state.
    */
   private static boolean isRecoverableAt(DragonEggLifecycleLedger.LifetimeState pState) {
      return pState == DragonEggLifecycleLedger.LifetimeState.ISSUED
         || pState == DragonEggLifecycleLedger.LifetimeState.RESERVED
         || pState == DragonEggLifecycleLedger.LifetimeState.MOVING
         || pState == DragonEggLifecycleLedger.LifetimeState.UNLOCKING
         || pState == DragonEggLifecycleLedger.LifetimeState.COMMITTING
         || pState == DragonEggLifecycleLedger.LifetimeState.HATCHED;
   }

   /**
    * Compares lineage without the egg id. Owner is checked only when the observed copy has one.
    */
   private static boolean compatibleLocationRecovery(DragonEggData pObserved, DragonEggLifecycleLedger.Entry pAuthority) {
      return pObserved.species() == pAuthority.species
         && pObserved.appearanceSeed() == pAuthority.appearanceSeed
         && Objects.equals(pObserved.firstParent(), pAuthority.firstParent)
         && Objects.equals(pObserved.secondParent(), pAuthority.secondParent)
         && (pObserved.owner() == null || Objects.equals(pObserved.owner(), pAuthority.owner));
   }

   /**
    * Removes an exactly matching ISSUED entry and any lock this egg holds on either of its
    * parents.
    */
   public synchronized boolean revokeIssued(DragonEggData pData) {
      if (!this.isOperational()) {
         return false;
      } else {
         DragonEggLifecycleLedger.Entry existing = this.entries.get(Objects.requireNonNull(pData, "data").eggId());
         if (existing != null && existing.state == DragonEggLifecycleLedger.LifetimeState.ISSUED && existing.matchesExactly(pData)) {
            this.entries.remove(pData.eggId());
            if (existing.firstParent != null && existing.secondParent != null) {
               this.breedingLocks
                  .entrySet()
                  .removeIf(
                     pLock -> (pLock.getKey().equals(existing.firstParent) || pLock.getKey().equals(existing.secondParent))
                        && pLock.getValue().eggId.equals(pData.eggId())
                  );
            }

            this.method_80();
            return true;
         } else {
            return false;
         }
      }
   }

   public synchronized Optional<DragonEggLifecycleLedger.LifetimeState> lifetimeState(UUID pEggId) {
      DragonEggLifecycleLedger.Entry entry = this.entries.get(pEggId);
      return entry == null ? Optional.empty() : Optional.of(entry.state);
   }

   /**
    * Decides how a source transfer treats this egg. An unknown id may BIND; a lineage mismatch or
    * unknown alias provenance blocks. For a marked source, an ISSUED entry with no pending alias
    * can BIND and anything else becomes ALIAS. An unmarked source needs ISSUED, and becomes
    * UNBOUND while an alias is pending. For example, ISSUED with pending false and a marked source
    * gives BIND.
    */
   public synchronized DragonEggLifecycleLedger.SourceTransferDisposition sourceTransferDisposition(DragonEggData pData, boolean pMarkedSource) {
      Objects.requireNonNull(pData, "data");
      if (!this.isOperational()) {
         return DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED;
      } else if (this.opaqueClaimsSupportedIdentity(pData.eggId())) {
         return DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED;
      } else {
         DragonEggLifecycleLedger.Entry existing = this.entries.get(pData.eggId());
         if (existing == null) {
            return DragonEggLifecycleLedger.SourceTransferDisposition.BIND;
         } else if (!existing.matchesLineage(pData) || !existing.generatedSourceAliasKnown) {
            return DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED;
         } else if (pMarkedSource) {
            return existing.state == DragonEggLifecycleLedger.LifetimeState.ISSUED && !existing.generatedSourceAliasPending
               ? DragonEggLifecycleLedger.SourceTransferDisposition.BIND
               : DragonEggLifecycleLedger.SourceTransferDisposition.ALIAS;
         } else if (existing.state != DragonEggLifecycleLedger.LifetimeState.ISSUED) {
            return DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED;
         } else {
            return existing.generatedSourceAliasPending
               ? DragonEggLifecycleLedger.SourceTransferDisposition.UNBOUND
               : DragonEggLifecycleLedger.SourceTransferDisposition.BIND;
         }
      }
   }

   /**
    * Same decision table as sourceTransferDisposition. A payload that
    * DragonEggData.supportsPayload accepts belongs on the supported path, and any identity
    * collision blocks.
    */
   public synchronized DragonEggLifecycleLedger.SourceTransferDisposition opaqueSourceTransferDisposition(
      OpaqueDragonEggCustody pCustody, boolean pMarkedSource
   ) {
      Objects.requireNonNull(pCustody, "custody");
      if (!this.isOperational()) {
         return DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED;
      } else if (DragonEggData.supportsPayload(pCustody.storedPayload())) {
         return DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED;
      } else if (this.opaqueIdentityCollides(pCustody, pCustody.custodyId())) {
         return DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED;
      } else {
         DragonEggLifecycleLedger.OpaqueEntry existing = this.opaqueEntries.get(pCustody.custodyId());
         if (existing == null) {
            return DragonEggLifecycleLedger.SourceTransferDisposition.BIND;
         } else if (!existing.matchesExactly(pCustody) || !existing.generatedSourceAliasKnown) {
            return DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED;
         } else if (pMarkedSource) {
            return existing.state == DragonEggLifecycleLedger.LifetimeState.ISSUED && !existing.generatedSourceAliasPending
               ? DragonEggLifecycleLedger.SourceTransferDisposition.BIND
               : DragonEggLifecycleLedger.SourceTransferDisposition.ALIAS;
         } else if (existing.state != DragonEggLifecycleLedger.LifetimeState.ISSUED) {
            return DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED;
         } else {
            return existing.generatedSourceAliasPending
               ? DragonEggLifecycleLedger.SourceTransferDisposition.UNBOUND
               : DragonEggLifecycleLedger.SourceTransferDisposition.BIND;
         }
      }
   }

   synchronized long parentLockUntil(UUID pEggId) {
      DragonEggLifecycleLedger.Entry entry = this.entries.get(Objects.requireNonNull(pEggId, "eggId"));
      // Returns 0 for unknown eggs, the same value as an egg with no deadline.
      return entry == null ? 0L : entry.parentPairLockedUntilGameTime;
   }

   /**
    * Pending means the parent's strongest lock still awaits reconciliation. Such a lock never
    * expires by game time.
    */
   synchronized boolean hasPendingParentReset(UUID pParentId) {
      DragonEggLifecycleLedger.ParentLock lock = this.breedingLocks.get(Objects.requireNonNull(pParentId, "parentId"));
      return this.isOperational() && lock != null && lock.reconciliationPending;
   }

   /**
    * One item per unreconciled bit, so an egg with mask 3 contributes both parents. The order
    * follows HashMap iteration and is not stable.
    */
   synchronized List<DragonEggLifecycleLedger.PendingParentReset> pendingParentResets() {
      if (!this.isOperational()) {
         return List.of();
      } else {
         List<DragonEggLifecycleLedger.PendingParentReset> pending = new ArrayList<>();

         for (DragonEggLifecycleLedger.Entry entry : this.entries.values()) {
            if (entry.firstParent != null && (entry.unreconciledParentMask & FIRST_PARENT_UNRECONCILED) != 0) {
               pending.add(new DragonEggLifecycleLedger.PendingParentReset(entry.eggId, entry.firstParent));
            }

            if (entry.secondParent != null && (entry.unreconciledParentMask & SECOND_PARENT_UNRECONCILED) != 0) {
               pending.add(new DragonEggLifecycleLedger.PendingParentReset(entry.eggId, entry.secondParent));
            }
         }

         return List.copyOf(pending);
      }
   }

   /**
    * Clears one parent's bit, rebuilds the locks, and makes the change durable with a journal
    * write. If the write fails, the old entry and locks are restored and it returns false. For
    * example, with mask 3, acknowledging the first parent leaves mask 2; acknowledging the second
    * then starts the normal deadline.
    */
   static boolean acknowledgeSavedParentReset(MinecraftServer pServer, UUID pEggId, UUID pParentId, long pGameTime, int pLockTicks) {
      if (pLockTicks <= 0) {
         return false;
      } else {
         DragonEggLifecycleLedger ledger = get(pServer);
         synchronized (ledger) {
            DragonEggLifecycleLedger.Entry before = ledger.entries.get(Objects.requireNonNull(pEggId, "eggId"));
            if (ledger.isOperational() && before != null && before.hasUnreconciledParent(Objects.requireNonNull(pParentId, "parentId"))) {
               DragonEggLifecycleLedger.Entry after = before.acknowledgeParentReset(pParentId, pGameTime, pLockTicks);
               ledger.entries.put(pEggId, after);
               // Rebuilt from scratch rather than merged, because mergeParentLock always keeps a
               // pending lock and would never let the cleared bit take effect.
               ledger.rebuildBreedingLocks();
               ledger.method_80();
               if (ledger.writeDurabilityJournal(pServer)) {
                  return true;
               } else {
                  ledger.entries.put(pEggId, before);
                  ledger.rebuildBreedingLocks();
                  ledger.method_80();
                  return false;
               }
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Same transition as acknowledgeSavedParentReset without the journal write, so nothing is
    * rolled back.
    */
   synchronized boolean acknowledgeSavedParentResetForTest(UUID pEggId, UUID pParentId, long pGameTime, int pLockTicks) {
      DragonEggLifecycleLedger.Entry before = this.entries.get(Objects.requireNonNull(pEggId, "eggId"));
      if (this.isOperational() && pLockTicks > 0 && before != null && before.hasUnreconciledParent(Objects.requireNonNull(pParentId, "parentId"))) {
         this.entries.put(pEggId, before.acknowledgeParentReset(pParentId, pGameTime, pLockTicks));
         this.rebuildBreedingLocks();
         this.method_80();
         return true;
      } else {
         return false;
      }
   }

   synchronized Optional<DragonEggLifecycleLedger.IdentitySnapshot> identitySnapshot(UUID pEggId) {
      DragonEggLifecycleLedger.Entry entry = this.entries.get(Objects.requireNonNull(pEggId, "eggId"));
      return this.isOperational() && entry != null
         ? Optional.of(new DragonEggLifecycleLedger.IdentitySnapshot(entry.state, entry.toData(), entry.reservationDimension, entry.reservationPosition))
         : Optional.empty();
   }

   /**
    * Plain opaque reservation without a bound generated source.
    */
   public synchronized DragonEggLifecycleLedger.ReservationResult reserveOpaque(
      OpaqueDragonEggCustody pCustody, class_5321<class_1937> pDimension, class_2338 pPosition
   ) {
      return this.reserveOpaque(pCustody, pDimension, pPosition, false);
   }

   /**
    * A new custody id is CLAIMED as RESERVED. An exact match RESERVED at the same place RESUMES,
    * setting the pending flag when a bound source first arrives. An ISSUED record with known
    * provenance is CLAIMED again at the new place. Everything else is DENIED.
    */
   public synchronized DragonEggLifecycleLedger.ReservationResult reserveOpaque(
      OpaqueDragonEggCustody pCustody, class_5321<class_1937> pDimension, class_2338 pPosition, boolean pBoundGeneratedSource
   ) {
      Objects.requireNonNull(pCustody, "custody");
      Objects.requireNonNull(pDimension, "dimension");
      Objects.requireNonNull(pPosition, "position");
      if (!this.isOperational()) {
         return DragonEggLifecycleLedger.ReservationResult.DENIED;
      } else if (DragonEggData.supportsPayload(pCustody.storedPayload())) {
         return DragonEggLifecycleLedger.ReservationResult.DENIED;
      } else if (this.opaqueIdentityCollides(pCustody, pCustody.custodyId())) {
         return DragonEggLifecycleLedger.ReservationResult.DENIED;
      } else {
         DragonEggLifecycleLedger.OpaqueEntry existing = this.opaqueEntries.get(pCustody.custodyId());
         if (existing == null) {
            this.opaqueEntries
               .put(
                  pCustody.custodyId(),
                  DragonEggLifecycleLedger.OpaqueEntry.reserved(pCustody, pDimension, pPosition.method_10062(), pBoundGeneratedSource)
               );
            this.method_80();
            return DragonEggLifecycleLedger.ReservationResult.CLAIMED;
         } else if (!existing.matchesExactly(pCustody)) {
            return DragonEggLifecycleLedger.ReservationResult.DENIED;
         } else if (existing.state == DragonEggLifecycleLedger.LifetimeState.RESERVED && existing.at(pDimension, pPosition)) {
            if (pBoundGeneratedSource && !existing.generatedSourceAliasPending) {
               this.opaqueEntries.put(existing.custodyId, existing.withGeneratedSourceAliasPending());
               this.method_80();
            }

            return DragonEggLifecycleLedger.ReservationResult.RESUMED;
         } else if (existing.state != DragonEggLifecycleLedger.LifetimeState.ISSUED) {
            return DragonEggLifecycleLedger.ReservationResult.DENIED;
         } else if (!existing.generatedSourceAliasKnown) {
            return DragonEggLifecycleLedger.ReservationResult.DENIED;
         } else {
            // Re-reservation keeps the stored custody content. Only state, location and the
            // pending alias flag change.
            this.opaqueEntries
               .put(
                  existing.custodyId,
                  existing.restoreAt(
                     DragonEggLifecycleLedger.LifetimeState.RESERVED,
                     pDimension,
                     pPosition,
                     existing.generatedSourceAliasPending || pBoundGeneratedSource
                  )
               );
            this.method_80();
            return DragonEggLifecycleLedger.ReservationResult.CLAIMED;
         }
      }
   }

   /**
    * RESERVED becomes MOVING for an exact custody match at the same place. Unlike release,
    * progress and owner are not part of opaque records.
    */
   synchronized boolean releaseOpaque(OpaqueDragonEggCustody pCustody, class_5321<class_1937> pDimension, class_2338 pPosition) {
      DragonEggLifecycleLedger.OpaqueEntry existing = this.opaqueEntries.get(Objects.requireNonNull(pCustody, "custody").custodyId());
      if (this.isOperational()
         && existing != null
         && existing.state == DragonEggLifecycleLedger.LifetimeState.RESERVED
         && existing.matchesExactly(pCustody)
         && existing.at(pDimension, pPosition)) {
         this.opaqueEntries.put(existing.custodyId, existing.withState(DragonEggLifecycleLedger.LifetimeState.MOVING));
         this.method_80();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Opaque records have no owner to fill in, so adopting an interrupted release uses the same
    * conditions as releaseOpaque.
    */
   synchronized boolean adoptInterruptedOpaqueRelease(OpaqueDragonEggCustody pCustody, class_5321<class_1937> pDimension, class_2338 pPosition) {
      return this.releaseOpaque(pCustody, pDimension, pPosition);
   }

   /**
    * Repeatable: an existing ISSUED exact match returns true, still calling method_80. Any other
    * existing state returns false.
    */
   synchronized boolean adoptMarkedOpaqueIssuedCustody(OpaqueDragonEggCustody pCustody) {
      Objects.requireNonNull(pCustody, "custody");
      if (!this.isOperational()) {
         return false;
      } else if (DragonEggData.supportsPayload(pCustody.storedPayload())) {
         return false;
      } else if (this.opaqueIdentityCollides(pCustody, pCustody.custodyId())) {
         return false;
      } else {
         DragonEggLifecycleLedger.OpaqueEntry existing = this.opaqueEntries.get(pCustody.custodyId());
         if (existing != null && (existing.state != DragonEggLifecycleLedger.LifetimeState.ISSUED || !existing.matchesExactly(pCustody))) {
            return false;
         } else {
            if (existing == null) {
               this.opaqueEntries.put(pCustody.custodyId(), DragonEggLifecycleLedger.OpaqueEntry.issued(pCustody));
            }

            this.method_80();
            return true;
         }
      }
   }

   /**
    * MOVING becomes UNLOCKING; the location is captured for a possible rollback.
    */
   synchronized Optional<DragonEggLifecycleLedger.CommitLocation> beginDurableOpaqueReleaseUnlock(UUID pCustodyId) {
      DragonEggLifecycleLedger.OpaqueEntry existing = this.opaqueEntries.get(Objects.requireNonNull(pCustodyId, "custodyId"));
      if (this.isOperational() && existing != null && existing.state == DragonEggLifecycleLedger.LifetimeState.MOVING) {
         DragonEggLifecycleLedger.CommitLocation location = new DragonEggLifecycleLedger.CommitLocation(
            existing.custodyId, existing.reservationDimension, existing.reservationPosition
         );
         this.opaqueEntries.put(existing.custodyId, existing.withState(DragonEggLifecycleLedger.LifetimeState.UNLOCKING));
         this.method_80();
         return Optional.of(location);
      } else {
         return Optional.empty();
      }
   }

   /**
    * asIssued(false) keeps any pending alias flag while returning the record to ISSUED with its
    * location.
    */
   synchronized Optional<DragonEggLifecycleLedger.CommitLocation> acknowledgeDurableOpaqueRelease(UUID pCustodyId) {
      DragonEggLifecycleLedger.OpaqueEntry existing = this.opaqueEntries.get(Objects.requireNonNull(pCustodyId, "custodyId"));
      if (this.isOperational() && existing != null && existing.state == DragonEggLifecycleLedger.LifetimeState.UNLOCKING) {
         DragonEggLifecycleLedger.CommitLocation location = new DragonEggLifecycleLedger.CommitLocation(
            existing.custodyId, existing.reservationDimension, existing.reservationPosition
         );
         this.opaqueEntries.put(existing.custodyId, existing.asIssued(false));
         this.method_80();
         return Optional.of(location);
      } else {
         return Optional.empty();
      }
   }

   /**
    * CommitLocation.eggId carries the custody id on this path.
    */
   synchronized boolean rollbackAcknowledgedOpaqueRelease(DragonEggLifecycleLedger.CommitLocation pLocation) {
      DragonEggLifecycleLedger.OpaqueEntry existing = this.opaqueEntries.get(Objects.requireNonNull(pLocation, "location").eggId());
      if (this.isOperational() && existing != null && existing.state == DragonEggLifecycleLedger.LifetimeState.ISSUED) {
         this.opaqueEntries
            .put(existing.custodyId, existing.restoreAt(DragonEggLifecycleLedger.LifetimeState.UNLOCKING, pLocation.dimension(), pLocation.position()));
         this.method_80();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Undoes releaseOpaque by returning MOVING to RESERVED.
    */
   synchronized boolean rollbackInterruptedOpaqueRelease(UUID pCustodyId) {
      DragonEggLifecycleLedger.OpaqueEntry existing = this.opaqueEntries.get(Objects.requireNonNull(pCustodyId, "custodyId"));
      if (this.isOperational() && existing != null && existing.state == DragonEggLifecycleLedger.LifetimeState.MOVING) {
         this.opaqueEntries.put(existing.custodyId, existing.withState(DragonEggLifecycleLedger.LifetimeState.RESERVED));
         this.method_80();
         return true;
      } else {
         return false;
      }
   }

   synchronized boolean cancelOpaquePlacement(
      OpaqueDragonEggCustody pPlacedCustody,
      OpaqueDragonEggCustody pOriginalCustody,
      class_5321<class_1937> pDimension,
      class_2338 pPosition,
      boolean pDiscardGeneratedIdentity
   ) {
      return this.cancelOpaquePlacement(pPlacedCustody, pOriginalCustody, pDimension, pPosition, pDiscardGeneratedIdentity, false);
   }

   /**
    * Mirrors cancelPlacement for opaque custody. Discarding removes the record; otherwise the
    * original must match exactly and, for a bound source, have a known and pending alias. The
    * record then returns to ISSUED with its location kept.
    */
   synchronized boolean cancelOpaquePlacement(
      OpaqueDragonEggCustody pPlacedCustody,
      OpaqueDragonEggCustody pOriginalCustody,
      class_5321<class_1937> pDimension,
      class_2338 pPosition,
      boolean pDiscardGeneratedIdentity,
      boolean pBoundGeneratedSource
   ) {
      Objects.requireNonNull(pOriginalCustody, "originalCustody");
      DragonEggLifecycleLedger.OpaqueEntry existing = this.opaqueEntries.get(Objects.requireNonNull(pPlacedCustody, "placedCustody").custodyId());
      if (!this.isOperational()) {
         return false;
      } else if (existing == null) {
         return false;
      } else if (existing.state != DragonEggLifecycleLedger.LifetimeState.RESERVED && existing.state != DragonEggLifecycleLedger.LifetimeState.MOVING) {
         return false;
      } else if (!existing.matchesExactly(pPlacedCustody)) {
         return false;
      } else if (!existing.at(pDimension, pPosition)) {
         return false;
      } else {
         if (pDiscardGeneratedIdentity) {
            this.opaqueEntries.remove(existing.custodyId);
         } else {
            if (!existing.custodyId.equals(pOriginalCustody.custodyId())
               || existing.species != pOriginalCustody.species()
               || !existing.matchesExactly(pOriginalCustody)
               || pBoundGeneratedSource && (!existing.generatedSourceAliasKnown || !existing.generatedSourceAliasPending)) {
               return false;
            }

            this.opaqueEntries.put(existing.custodyId, existing.asIssued(pBoundGeneratedSource));
         }

         this.method_80();
         return true;
      }
   }

   /**
    * Opaque records cannot be COMMITTING or HATCHED, so only the three in-flight release states
    * are listed. Sorting by custody id string gives a stable order.
    */
   public synchronized List<DragonEggLifecycleLedger.OpaqueRecoverySnapshot> opaqueRecoverySnapshots() {
      return !this.isOperational()
         ? List.of()
         : this.opaqueEntries
            .values()
            .stream()
            .filter(
               entry -> entry.state == DragonEggLifecycleLedger.LifetimeState.RESERVED
                  || entry.state == DragonEggLifecycleLedger.LifetimeState.MOVING
                  || entry.state == DragonEggLifecycleLedger.LifetimeState.UNLOCKING
            )
            .sorted(Comparator.comparing(entry -> entry.custodyId.toString()))
            .map(
               entry -> new DragonEggLifecycleLedger.OpaqueRecoverySnapshot(
                  entry.state, entry.toCustody(), entry.reservationDimension, entry.reservationPosition
               )
            )
            .toList();
   }

   synchronized Optional<DragonEggLifecycleLedger.OpaqueIdentitySnapshot> opaqueIdentitySnapshot(UUID pCustodyId) {
      DragonEggLifecycleLedger.OpaqueEntry entry = this.opaqueEntries.get(Objects.requireNonNull(pCustodyId, "custodyId"));
      return this.isOperational() && entry != null
         ? Optional.of(
            new DragonEggLifecycleLedger.OpaqueIdentitySnapshot(entry.state, entry.toCustody(), entry.reservationDimension, entry.reservationPosition)
         )
         : Optional.empty();
   }

   /**
    * An opaque record at the location must have the same species and unknown content, and must be
    * the only one. Any supported entry at that location turns the result into a conflict, even
    * when an opaque match was found.
    */
   public synchronized DragonEggLifecycleLedger.OpaqueLocationRecovery opaqueRecoveryAtLocation(
      DragonBreedingRules.Species pSpecies, class_5321<class_1937> pDimension, class_2338 pPosition, class_2487 pPayload
   ) {
      OpaqueDragonEggCustody match = null;

      for (DragonEggLifecycleLedger.OpaqueEntry entry : this.opaqueEntries.values()) {
         if ((
               entry.state == DragonEggLifecycleLedger.LifetimeState.ISSUED
                  || entry.state == DragonEggLifecycleLedger.LifetimeState.RESERVED
                  || entry.state == DragonEggLifecycleLedger.LifetimeState.MOVING
                  || entry.state == DragonEggLifecycleLedger.LifetimeState.UNLOCKING
            )
            && entry.at(pDimension, pPosition)) {
            if (entry.species != pSpecies || !entry.toCustody().sameUnknownContent(pPayload) || match != null) {
               return DragonEggLifecycleLedger.OpaqueLocationRecovery.conflict();
            }

            match = entry.toCustody();
         }
      }

      for (DragonEggLifecycleLedger.Entry entry : this.entries.values()) {
         if (isRecoverableAt(entry.state) && entry.at(pDimension, pPosition)) {
            return DragonEggLifecycleLedger.OpaqueLocationRecovery.conflict();
         }
      }

      return match == null
         ? DragonEggLifecycleLedger.OpaqueLocationRecovery.unowned()
         : DragonEggLifecycleLedger.OpaqueLocationRecovery.unique(match, this.opaqueEntries.get(match.custodyId()).state);
   }

   public synchronized Optional<DragonEggLifecycleLedger.LifetimeState> opaqueLifetimeState(UUID pCustodyId) {
      DragonEggLifecycleLedger.OpaqueEntry entry = this.opaqueEntries.get(pCustodyId);
      return entry == null ? Optional.empty() : Optional.of(entry.state);
   }

   /**
    * Same flow as flushAndVerify for opaque custody. It returns true once the journal is written,
    * and a mismatching or older re-read only calls method_80.
    */
   static boolean flushOpaqueAndVerify(
      MinecraftServer pServer,
      OpaqueDragonEggCustody pCustody,
      DragonEggLifecycleLedger.LifetimeState pExpectedState,
      @Nullable class_5321<class_1937> pDimension,
      @Nullable class_2338 pPosition
   ) {
      DragonEggLifecycleLedger current = get(pServer);
      synchronized (current) {
         if (!current.matchesOpaqueExpected(pCustody, pExpectedState, pDimension, pPosition)) {
            if (current.isOperational()) {
               current.method_80();
            }

            return false;
         }

         if (!current.writeDurabilityJournal(pServer)) {
            current.method_80();
            return false;
         }
      }

      pServer.method_30002().method_17983().method_125();

      try {
         class_2487 root = pServer.method_30002()
            .method_17983()
            .method_17923("bda_dragon_egg_lifecycle", class_4284.field_45077, class_155.method_16673().method_37912().method_38494());
         DragonEggLifecycleLedger data = load(root.method_10562("data"), pServer.method_30611());
         if (!data.matchesOpaqueExpected(pCustody, pExpectedState, pDimension, pPosition) || data.durabilityGeneration < current.durabilityGeneration) {
            current.method_80();
         }
      } catch (IOException ignored) {
         current.method_80();
      } catch (RuntimeException ignored) {
         current.method_80();
      }

      return true;
   }

   /**
    * Null dimension and position match an ISSUED record wherever it is; any other state needs the
    * same location.
    */
   private synchronized boolean matchesOpaqueExpected(
      OpaqueDragonEggCustody pCustody,
      DragonEggLifecycleLedger.LifetimeState pExpectedState,
      @Nullable class_5321<class_1937> pDimension,
      @Nullable class_2338 pPosition
   ) {
      DragonEggLifecycleLedger.OpaqueEntry entry = this.opaqueEntries.get(pCustody.custodyId());
      return !this.isOperational()
         ? false
         : entry != null && entry.state == pExpectedState && entry.matchesExactly(pCustody) && entry.matchesVerificationLocation(pDimension, pPosition);
   }

   /**
    * A non-operational ledger returns its preserved source tag and ignores pTag. Otherwise both
    * lists are sorted by id string, so the same content always serializes in the same order.
    * breedingLocks is not written; load rebuilds it from the entries.
    */
   public synchronized class_2487 method_75(class_2487 pTag, class_7225.class_7874 pRegistries) {
      if (this.unsupportedSource != null) {
         return this.unsupportedSource.method_10553();
      } else {
         pTag.method_10569("SchemaVersion", SCHEMA_VERSION);
         pTag.method_10544("DurabilityGeneration", this.durabilityGeneration);
         class_2499 list = new class_2499();
         this.entries
            .values()
            .stream()
            .sorted(Comparator.comparing(entry -> entry.eggId.toString()))
            .map(DragonEggLifecycleLedger.Entry::save)
            .forEach(list::add);
         pTag.method_10566("Entries", list);
         class_2499 opaqueList = new class_2499();
         this.opaqueEntries
            .values()
            .stream()
            .sorted(Comparator.comparing(entry -> entry.custodyId.toString()))
            .map(DragonEggLifecycleLedger.OpaqueEntry::save)
            .forEach(opaqueList::add);
         pTag.method_10566("OpaqueEntries", opaqueList);
         return pTag;
      }
   }

   /**
    * Validates in stages and stops at the first failure with the ledger non-operational and a copy
    * of pTag kept. Those stages are a negative generation, a missing or mistyped SchemaVersion or
    * DurabilityGeneration, a non-compound Entries list, an unknown version, a malformed
    * OpaqueEntries list, an undecodable or duplicate record, and overlapping identities.
    */
   static DragonEggLifecycleLedger load(class_2487 pTag, class_7225.class_7874 pRegistries) {
      DragonEggLifecycleLedger ledger = new DragonEggLifecycleLedger();
      if (pTag.method_10573("DurabilityGeneration", 4)) {
         ledger.durabilityGeneration = pTag.method_10537("DurabilityGeneration");
      }

      if (ledger.durabilityGeneration < 0L) {
         ledger.unsupportedSource = pTag.method_10553();
         return ledger;
      } else if (pTag.method_10573("SchemaVersion", 3)
         && (!pTag.method_10545("DurabilityGeneration") || pTag.method_10573("DurabilityGeneration", 4))
         && isCompoundList(pTag.method_10580("Entries"))) {
         int schemaVersion = pTag.method_10550("SchemaVersion");
         if (schemaVersion == LEGACY_SCHEMA_VERSION || schemaVersion == TRANSITION_SCHEMA_VERSION || schemaVersion == OPAQUE_SCHEMA_VERSION || schemaVersion == SCHEMA_VERSION) {
            if (schemaVersion >= OPAQUE_SCHEMA_VERSION && !isCompoundList(pTag.method_10580("OpaqueEntries"))) {
               ledger.unsupportedSource = pTag.method_10553();
               return ledger;
            } else {
               // Schemas before opaque support accept only a present-but-empty OpaqueEntries list.
               // Anything in it would be lost, so the whole tag is preserved instead.
               if (schemaVersion < OPAQUE_SCHEMA_VERSION && pTag.method_10545("OpaqueEntries")) {
                  class_2520 opaqueTag = pTag.method_10580("OpaqueEntries");
                  if (!isCompoundList(opaqueTag) || !((class_2499)opaqueTag).isEmpty()) {
                     ledger.unsupportedSource = pTag.method_10553();
                     return ledger;
                  }
               }

               class_2499 list = pTag.method_10554("Entries", 10);

               for (int index = 0; index < list.size(); index++) {
                  Optional<DragonEggLifecycleLedger.Entry> decoded = DragonEggLifecycleLedger.Entry.load(list.method_10602(index), schemaVersion);
                  // putIfAbsent returning non-null means two records share an egg id. The whole
                  // ledger is rejected rather than keeping either copy.
                  if (decoded.isEmpty() || ledger.entries.putIfAbsent(decoded.get().eggId, decoded.get()) != null) {
                     ledger.entries.clear();
                     ledger.breedingLocks.clear();
                     ledger.unsupportedSource = pTag.method_10553();
                     return ledger;
                  }

                  DragonEggLifecycleLedger.Entry entry = decoded.get();
                  // Locks are rebuilt record by record here, which is the only way breedingLocks
                  // gets filled after a load.
                  ledger.lockEntryParents(entry);
               }

               if (schemaVersion >= OPAQUE_SCHEMA_VERSION) {
                  class_2499 opaqueList = pTag.method_10554("OpaqueEntries", 10);

                  for (int index = 0; index < opaqueList.size(); index++) {
                     Optional<DragonEggLifecycleLedger.OpaqueEntry> decoded = DragonEggLifecycleLedger.OpaqueEntry.load(
                        opaqueList.method_10602(index), schemaVersion
                     );
                     if (decoded.isEmpty() || ledger.opaqueEntries.putIfAbsent(decoded.get().custodyId, decoded.get()) != null) {
                        ledger.quarantine(pTag);
                        return ledger;
                     }
                  }
               }

               // Runs after both lists decode, because a clash can exist between an egg id and an
               // opaque custody id, or an id embedded in an opaque payload.
               if (!ledger.identitiesAreDisjoint()) {
                  ledger.quarantine(pTag);
               }

               return ledger;
            }
         } else {
            ledger.unsupportedSource = pTag.method_10553();
            return ledger;
         }
      } else {
         ledger.unsupportedSource = pTag.method_10553();
         return ledger;
      }
   }

   /**
    * Unlike quarantineDurability, this keeps the loaded tag itself, so saving writes the original
    * data back unchanged.
    */
   private void quarantine(class_2487 pSource) {
      this.entries.clear();
      this.opaqueEntries.clear();
      this.breedingLocks.clear();
      this.unsupportedSource = pSource.method_10553();
   }

   /**
    * Every custody id and every embedded egg id must be new across the egg ids and all earlier
    * opaque ids. For example, an opaque record embedding an egg id that is already a key in
    * entries fails.
    */
   private boolean identitiesAreDisjoint() {
      Set<UUID> claimed = new HashSet<>(this.entries.keySet());

      for (DragonEggLifecycleLedger.OpaqueEntry opaque : this.opaqueEntries.values()) {
         if (!claimed.add(opaque.custodyId)) {
            return false;
         }

         Optional<UUID> embedded = opaque.toCustody().embeddedSupportedEggId();
         if (embedded.isPresent() && !claimed.add(embedded.get())) {
            return false;
         }
      }

      return true;
   }

   /**
    * A supported operation on an egg id is refused when an opaque record owns that id, as custody
    * id or as an embedded id.
    */
   private boolean opaqueClaimsSupportedIdentity(UUID pEggId) {
      if (this.opaqueEntries.containsKey(pEggId)) {
         return true;
      } else {
         for (DragonEggLifecycleLedger.OpaqueEntry opaque : this.opaqueEntries.values()) {
            if (opaque.toCustody().embeddedSupportedEggId().filter(pEggId::equals).isPresent()) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * A candidate whose embedded id equals its own custody id is rejected outright. Otherwise
    * neither of its ids may be an egg key, or an id of another opaque record. Skipping
    * pOwnCustodyId lets a record be reserved again without clashing with itself.
    */
   private boolean opaqueIdentityCollides(OpaqueDragonEggCustody pCandidate, UUID pOwnCustodyId) {
      if (pCandidate.embeddedSupportedEggId().filter(pCandidate.custodyId()::equals).isPresent()) {
         return true;
      } else {
         Set<UUID> candidateIds = new HashSet<>();
         candidateIds.add(pCandidate.custodyId());
         pCandidate.embeddedSupportedEggId().ifPresent(candidateIds::add);

         for (UUID candidateId : candidateIds) {
            if (this.entries.containsKey(candidateId)) {
               return true;
            }
         }

         for (DragonEggLifecycleLedger.OpaqueEntry existing : this.opaqueEntries.values()) {
            if (!existing.custodyId.equals(pOwnCustodyId)) {
               Set<UUID> existingIds = new HashSet<>();
               existingIds.add(existing.custodyId);
               existing.toCustody().embeddedSupportedEggId().ifPresent(existingIds::add);

               for (UUID candidateId : candidateIds) {
                  if (existingIds.contains(candidateId)) {
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   /**
    * An empty list passes whatever element type it reports, since it holds nothing to misread.
    */
   private static boolean isCompoundList(@Nullable class_2520 pTag) {
      return pTag instanceof class_2499 list && (list.isEmpty() || list.method_10601() == 10);
   }

   @Nullable
   private DragonEggLifecycleLedger.ParentLock activeParentLock(DragonEggData pData, long pGameTime) {
      DragonEggLifecycleLedger.ParentLock first = this.breedingLocks.get(pData.firstParent());
      DragonEggLifecycleLedger.ParentLock second = this.breedingLocks.get(pData.secondParent());
      if (first != null && !first.reconciliationPending && pGameTime >= first.untilGameTime) {
         first = null;
      }

      if (second != null && !second.reconciliationPending && pGameTime >= second.untilGameTime) {
         second = null;
      }

      if (first == null) {
         return second;
      } else if (second == null) {
         return first;
      } else if (first.reconciliationPending != second.reconciliationPending) {
         return first.reconciliationPending ? first : second;
      } else if (first.untilGameTime != second.untilGameTime) {
         return first.untilGameTime > second.untilGameTime ? first : second;
      } else {
         return first.eggId.compareTo(second.eggId) >= 0 ? first : second;
      }
   }

   /**
    * Needs a deadline or a pending bit to lock anything. Only firstParent is tested because
    * Entry.load rejects records with just one parent, and the issuing paths require both.
    */
   private void lockEntryParents(DragonEggLifecycleLedger.Entry pEntry) {
      if (pEntry.firstParent != null && (pEntry.parentPairLockedUntilGameTime > 0L || pEntry.unreconciledParentMask != 0)) {
         this.mergeParentLock(
            pEntry.firstParent,
            new DragonEggLifecycleLedger.ParentLock(pEntry.eggId, pEntry.parentPairLockedUntilGameTime, (pEntry.unreconciledParentMask & FIRST_PARENT_UNRECONCILED) != 0)
         );
         this.mergeParentLock(
            pEntry.secondParent,
            new DragonEggLifecycleLedger.ParentLock(pEntry.eggId, pEntry.parentPairLockedUntilGameTime, (pEntry.unreconciledParentMask & SECOND_PARENT_UNRECONCILED) != 0)
         );
      }
   }

   private void rebuildBreedingLocks() {
      this.breedingLocks.clear();

      for (DragonEggLifecycleLedger.Entry entry : this.entries.values()) {
         this.lockEntryParents(entry);
      }
   }

   /**
    * Keeps the stronger lock using the same order as activeParentLock, so the result does not
    * depend on the order entries are visited.
    */
   private void mergeParentLock(UUID pParent, DragonEggLifecycleLedger.ParentLock pCandidate) {
      this.breedingLocks.merge(pParent, pCandidate, (pFirst, pSecond) -> {
         if (pFirst.reconciliationPending != pSecond.reconciliationPending) {
            return pFirst.reconciliationPending ? pFirst : pSecond;
         } else if (pFirst.untilGameTime != pSecond.untilGameTime) {
            return pFirst.untilGameTime > pSecond.untilGameTime ? pFirst : pSecond;
         } else {
            return pFirst.eggId.compareTo(pSecond.eggId) >= 0 ? pFirst : pSecond;
         }
      });
   }

   /**
    * True only when both parents' winning locks belong to this egg, with its exact deadline and
    * bits. It is false when another egg's stronger lock won the merge, and for eggs without any
    * lock.
    */
   private boolean hasExactParentLocks(DragonEggLifecycleLedger.Entry pEntry) {
      if (pEntry.firstParent != null && pEntry.secondParent != null && (pEntry.parentPairLockedUntilGameTime > 0L || pEntry.unreconciledParentMask != 0)) {
         DragonEggLifecycleLedger.ParentLock first = this.breedingLocks.get(pEntry.firstParent);
         DragonEggLifecycleLedger.ParentLock second = this.breedingLocks.get(pEntry.secondParent);
         return first != null
            && second != null
            && first.eggId.equals(pEntry.eggId)
            && second.eggId.equals(pEntry.eggId)
            && first.untilGameTime == pEntry.parentPairLockedUntilGameTime
            && second.untilGameTime == pEntry.parentPairLockedUntilGameTime
            && first.reconciliationPending == ((pEntry.unreconciledParentMask & FIRST_PARENT_UNRECONCILED) != 0)
            && second.reconciliationPending == ((pEntry.unreconciledParentMask & SECOND_PARENT_UNRECONCILED) != 0);
      } else {
         return false;
      }
   }

   /**
    * Saved as the lower-case name, such as "reserved". parseStrict accepts only that exact form,
    * so "RESERVED" is rejected.
    */
   public static enum LifetimeState {
      ISSUED,
      RESERVED,
      MOVING,
      UNLOCKING,
      COMMITTING,
      HATCHED;

      private String serializedName() {
         return this.name().toLowerCase(Locale.ROOT);
      }

      private static Optional<DragonEggLifecycleLedger.LifetimeState> parseStrict(String pName) {
         for (DragonEggLifecycleLedger.LifetimeState state : values()) {
            if (state.serializedName().equals(pName)) {
               return Optional.of(state);
            }
         }

         return Optional.empty();
      }
   }

   /**
    * Only CLAIMED and RESUMED let the caller proceed with placement. ALREADY_HATCHED is reported
    * but not authorized.
    */
   public static enum ReservationResult {
      CLAIMED,
      RESUMED,
      ALREADY_HATCHED,
      DENIED;

      public boolean authorized() {
         return this == CLAIMED || this == RESUMED;
      }
   }

   /**
    * BIND and ALIAS come from the alias flags as decided in sourceTransferDisposition. UNBOUND
    * appears only for an unmarked source while an ISSUED record has an alias pending.
    */
   public static enum SourceTransferDisposition {
      BIND,
      UNBOUND,
      ALIAS,
      BLOCKED;
   }

   public static enum CommitResult {
      COMMITTED,
      ALREADY_COMMITTING,
      ALREADY_HATCHED,
      DENIED;
   }

   /**
    * Used for both ledgers, so eggId also carries custody ids for opaque rollbacks.
    */
   public static record CommitLocation(UUID eggId, class_5321<class_1937> dimension, class_2338 position) {
   }

   public static record RecoverySnapshot(
      DragonEggLifecycleLedger.LifetimeState state,
      DragonEggData data,
      class_5321<class_1937> dimension,
      class_2338 position
   ) {
   }

   public static record OpaqueRecoverySnapshot(
      DragonEggLifecycleLedger.LifetimeState state,
      OpaqueDragonEggCustody custody,
      class_5321<class_1937> dimension,
      class_2338 position
   ) {
   }

   /**
    * NONE means neither side decoded. QUARANTINE means both decoded but conflict at the same
    * generation.
    */
   static enum BootstrapAuthority {
      NONE,
      PRIMARY,
      JOURNAL,
      QUARANTINE;
   }

   public static enum LocationAuthority {
      UNOWNED,
      UNIQUE_COMPATIBLE,
      CONFLICT;
   }

   /**
    * Built only through unowned, unique and conflict. Data and state are null except for
    * UNIQUE_COMPATIBLE.
    */
   public static record SupportedLocationRecovery(
      DragonEggLifecycleLedger.LocationAuthority authority, @Nullable DragonEggData data, @Nullable DragonEggLifecycleLedger.LifetimeState state
   ) {
      private static DragonEggLifecycleLedger.SupportedLocationRecovery unowned() {
         return new DragonEggLifecycleLedger.SupportedLocationRecovery(
            DragonEggLifecycleLedger.LocationAuthority.UNOWNED, null, null
         );
      }

      private static DragonEggLifecycleLedger.SupportedLocationRecovery unique(
         DragonEggData pData, DragonEggLifecycleLedger.LifetimeState pState
      ) {
         return new DragonEggLifecycleLedger.SupportedLocationRecovery(
            DragonEggLifecycleLedger.LocationAuthority.UNIQUE_COMPATIBLE, pData, pState
         );
      }

      private static DragonEggLifecycleLedger.SupportedLocationRecovery conflict() {
         return new DragonEggLifecycleLedger.SupportedLocationRecovery(
            DragonEggLifecycleLedger.LocationAuthority.CONFLICT, null, null
         );
      }

      @Nullable
      public DragonEggData data() {
         return this.data;
      }

      @Nullable
      public DragonEggLifecycleLedger.LifetimeState state() {
         return this.state;
      }
   }

   /**
    * Same shape as SupportedLocationRecovery, with custody in place of egg data.
    */
   public static record OpaqueLocationRecovery(
      DragonEggLifecycleLedger.LocationAuthority authority,
      @Nullable OpaqueDragonEggCustody custody,
      @Nullable DragonEggLifecycleLedger.LifetimeState state
   ) {
      private static DragonEggLifecycleLedger.OpaqueLocationRecovery unowned() {
         return new DragonEggLifecycleLedger.OpaqueLocationRecovery(
            DragonEggLifecycleLedger.LocationAuthority.UNOWNED, null, null
         );
      }

      private static DragonEggLifecycleLedger.OpaqueLocationRecovery unique(
         OpaqueDragonEggCustody pCustody, DragonEggLifecycleLedger.LifetimeState pState
      ) {
         return new DragonEggLifecycleLedger.OpaqueLocationRecovery(
            DragonEggLifecycleLedger.LocationAuthority.UNIQUE_COMPATIBLE, pCustody, pState
         );
      }

      private static DragonEggLifecycleLedger.OpaqueLocationRecovery conflict() {
         return new DragonEggLifecycleLedger.OpaqueLocationRecovery(
            DragonEggLifecycleLedger.LocationAuthority.CONFLICT, null, null
         );
      }

      @Nullable
      public OpaqueDragonEggCustody custody() {
         return this.custody;
      }

      @Nullable
      public DragonEggLifecycleLedger.LifetimeState state() {
         return this.state;
      }
   }

   /**
    * generation duplicates the ledger's durabilityGeneration at decode time.
    */
   private static record DurableCandidate(DragonEggLifecycleLedger ledger, long generation) {
   }

   /**
    * A decoded read has barrier 0 and no unranked flag. Only reads that failed to decode carry
    * barrier data.
    */
   private static record JournalRead(
      @Nullable DragonEggLifecycleLedger.DurableCandidate candidate, long undecodableBarrierGeneration, boolean unrankedFutureJournalPresent
   ) {
   }

   /**
    * candidate is null when the two slots diverge at the same generation. first and second keep
    * both reads for the divergence and barrier checks.
    */
   private static record JournalSelection(
      @Nullable DragonEggLifecycleLedger.DurableCandidate candidate,
      @Nullable DragonEggLifecycleLedger.DurableCandidate first,
      @Nullable DragonEggLifecycleLedger.DurableCandidate second,
      boolean divergentSameGeneration,
      long undecodableBarrierGeneration,
      boolean unrankedFutureJournalPresent
   ) {
   }

   static record IdentitySnapshot(
      DragonEggLifecycleLedger.LifetimeState state,
      DragonEggData data,
      @Nullable class_5321<class_1937> dimension,
      @Nullable class_2338 position
   ) {
   }

   static record OpaqueIdentitySnapshot(
      DragonEggLifecycleLedger.LifetimeState state,
      OpaqueDragonEggCustody custody,
      @Nullable class_5321<class_1937> dimension,
      @Nullable class_2338 position
   ) {
   }

   public static enum IssuanceStatus {
      ISSUED,
      PARENT_PAIR_LOCKED,
      DENIED;
   }

   /**
    * remainingLockTicks is 0 unless status is PARENT_PAIR_LOCKED, where pairLocked raises it to at
    * least 1.
    */
   public static record IssuanceResult(DragonEggLifecycleLedger.IssuanceStatus status, int remainingLockTicks) {
      private static DragonEggLifecycleLedger.IssuanceResult issued() {
         return new DragonEggLifecycleLedger.IssuanceResult(DragonEggLifecycleLedger.IssuanceStatus.ISSUED, 0);
      }

      private static DragonEggLifecycleLedger.IssuanceResult pairLocked(int pRemainingLockTicks) {
         return new DragonEggLifecycleLedger.IssuanceResult(
            DragonEggLifecycleLedger.IssuanceStatus.PARENT_PAIR_LOCKED, Math.max(1, pRemainingLockTicks)
         );
      }

      private static DragonEggLifecycleLedger.IssuanceResult denied() {
         return new DragonEggLifecycleLedger.IssuanceResult(DragonEggLifecycleLedger.IssuanceStatus.DENIED, 0);
      }
   }

   public static record PendingParentReset(UUID eggId, UUID parentId) {
   }

   /**
    * untilGameTime is the egg's pair deadline. A pending lock ignores it until its parent is
    * reconciled.
    */
   private static record ParentLock(UUID eggId, long untilGameTime, boolean reconciliationPending) {
   }

   /**
    * Opaque custody carries no owner, parents or progress. Identity is the custody id, species and
    * payload, and only the ISSUED, RESERVED, MOVING and UNLOCKING states are used.
    */
   private static record OpaqueEntry(
      UUID custodyId,
      DragonEggLifecycleLedger.LifetimeState state,
      DragonBreedingRules.Species species,
      class_2487 payload,
      boolean generatedSourceAliasKnown,
      boolean generatedSourceAliasPending,
      @Nullable class_5321<class_1937> reservationDimension,
      @Nullable class_2338 reservationPosition
   ) {
      private static final String CUSTODY_ID_TAG = "CustodyId";
      private static final String STATE_TAG = "State";
      private static final String SPECIES_TAG = "Species";
      private static final String PAYLOAD_TAG = "Payload";
      private static final String ALIAS_KNOWN_TAG = "GeneratedSourceAliasKnown";
      private static final String ALIAS_PENDING_TAG = "GeneratedSourceAliasPending";
      private static final String DIMENSION_TAG = "ReservationDimension";
      private static final String POSITION_TAG = "ReservationPosition";

      /**
       * Writes the custody id into the canonical payload under BdaOpaqueDragonEggCustodyId, which
       * OpaqueEntry.load requires to equal the record's id. A pending alias without known
       * provenance is rejected here as in Entry.
       */
      private OpaqueEntry {
         Objects.requireNonNull(custodyId, "custodyId");
         Objects.requireNonNull(state, "state");
         Objects.requireNonNull(species, "species");
         payload = OpaqueDragonEggCustody.canonicalPayload(Objects.requireNonNull(payload, "payload"));
         if (!generatedSourceAliasKnown && generatedSourceAliasPending) {
            throw new IllegalArgumentException("unknown alias provenance cannot be pending");
         } else {
            payload.method_25927("BdaOpaqueDragonEggCustodyId", custodyId);
            if (reservationPosition != null) {
               reservationPosition = reservationPosition.method_10062();
            }
         }
      }

      private static DragonEggLifecycleLedger.OpaqueEntry issued(OpaqueDragonEggCustody pCustody) {
         return new DragonEggLifecycleLedger.OpaqueEntry(
            pCustody.custodyId(),
            DragonEggLifecycleLedger.LifetimeState.ISSUED,
            pCustody.species(),
            pCustody.storedPayload(),
            true,
            false,
            null,
            null
         );
      }

      private static DragonEggLifecycleLedger.OpaqueEntry reserved(
         OpaqueDragonEggCustody pCustody, class_5321<class_1937> pDimension, class_2338 pPosition, boolean pGeneratedSourceAliasPending
      ) {
         return new DragonEggLifecycleLedger.OpaqueEntry(
            pCustody.custodyId(),
            DragonEggLifecycleLedger.LifetimeState.RESERVED,
            pCustody.species(),
            pCustody.storedPayload(),
            true,
            pGeneratedSourceAliasPending,
            pDimension,
            pPosition
         );
      }

      /**
       * Compares against the stored payload, which already holds the embedded custody id written
       * by the constructor.
       */
      private boolean matchesExactly(OpaqueDragonEggCustody pCustody) {
         return this.custodyId.equals(pCustody.custodyId())
            && this.species == pCustody.species()
            && this.payload.equals(pCustody.storedPayload());
      }

      private boolean at(@Nullable class_5321<class_1937> pDimension, @Nullable class_2338 pPosition) {
         return Objects.equals(this.reservationDimension, pDimension) && Objects.equals(this.reservationPosition, pPosition);
      }

      private boolean matchesVerificationLocation(@Nullable class_5321<class_1937> pDimension, @Nullable class_2338 pPosition) {
         return pDimension == null && pPosition == null && this.state == DragonEggLifecycleLedger.LifetimeState.ISSUED ? true : this.at(pDimension, pPosition);
      }

      private OpaqueDragonEggCustody toCustody() {
         return new OpaqueDragonEggCustody(this.custodyId, this.species, this.payload);
      }

      /**
       * ISSUED is reached only through asIssued, so the alias flags get handled. COMMITTING and
       * HATCHED are rejected for opaque records.
       */
      private DragonEggLifecycleLedger.OpaqueEntry withState(DragonEggLifecycleLedger.LifetimeState pState) {
         if (pState != DragonEggLifecycleLedger.LifetimeState.RESERVED
            && pState != DragonEggLifecycleLedger.LifetimeState.MOVING
            && pState != DragonEggLifecycleLedger.LifetimeState.UNLOCKING) {
            throw new IllegalArgumentException("opaque custody cannot enter " + pState);
         } else {
            return new DragonEggLifecycleLedger.OpaqueEntry(
               this.custodyId,
               pState,
               this.species,
               this.payload,
               this.generatedSourceAliasKnown,
               this.generatedSourceAliasPending,
               this.reservationDimension,
               this.reservationPosition
            );
         }
      }

      /**
       * Always marks provenance known. pClearGeneratedSourceAlias drops a pending flag, as
       * cancelOpaquePlacement does for a bound source.
       */
      private DragonEggLifecycleLedger.OpaqueEntry asIssued(boolean pClearGeneratedSourceAlias) {
         return new DragonEggLifecycleLedger.OpaqueEntry(
            this.custodyId,
            DragonEggLifecycleLedger.LifetimeState.ISSUED,
            this.species,
            this.payload,
            true,
            this.generatedSourceAliasPending && !pClearGeneratedSourceAlias,
            this.reservationDimension,
            this.reservationPosition
         );
      }

      /**
       * Setting pending also sets known, keeping the constructor's rule that a pending alias must
       * have known provenance.
       */
      private DragonEggLifecycleLedger.OpaqueEntry withGeneratedSourceAliasPending() {
         return new DragonEggLifecycleLedger.OpaqueEntry(
            this.custodyId, this.state, this.species, this.payload, true, true, this.reservationDimension, this.reservationPosition
         );
      }

      private DragonEggLifecycleLedger.OpaqueEntry restoreAt(
         DragonEggLifecycleLedger.LifetimeState pState, class_5321<class_1937> pDimension, class_2338 pPosition
      ) {
         return this.restoreAt(pState, pDimension, pPosition, this.generatedSourceAliasPending);
      }

      private DragonEggLifecycleLedger.OpaqueEntry restoreAt(
         DragonEggLifecycleLedger.LifetimeState pState,
         class_5321<class_1937> pDimension,
         class_2338 pPosition,
         boolean pGeneratedSourceAliasPending
      ) {
         return new DragonEggLifecycleLedger.OpaqueEntry(
            this.custodyId,
            pState,
            this.species,
            this.payload,
            this.generatedSourceAliasKnown,
            pGeneratedSourceAliasPending,
            pDimension,
            pPosition
         );
      }

      /**
       * Location is written for every non-ISSUED state, and for ISSUED only when one is kept,
       * matching what OpaqueEntry.load expects.
       */
      private class_2487 save() {
         class_2487 tag = new class_2487();
         tag.method_25927("CustodyId", this.custodyId);
         tag.method_10582("State", this.state.serializedName());
         tag.method_10582("Species", this.species.serializedName());
         tag.method_10566("Payload", this.payload.method_10553());
         tag.method_10556("GeneratedSourceAliasKnown", this.generatedSourceAliasKnown);
         tag.method_10556("GeneratedSourceAliasPending", this.generatedSourceAliasPending);
         if (this.state != DragonEggLifecycleLedger.LifetimeState.ISSUED || this.reservationDimension != null) {
            tag.method_10582("ReservationDimension", this.reservationDimension.method_29177().toString());
            tag.method_10544("ReservationPosition", this.reservationPosition.method_10063());
         }

         return tag;
      }

      /**
       * Needs id, state, species and payload. Schema 4 also needs both alias flags, while older
       * schemas load them as false. COMMITTING or HATCHED records, a payload that supports regular
       * egg data, or an embedded id that differs are all rejected. Non-ISSUED states and any
       * ISSUED record with location keys need both keys well formed.
       */
      private static Optional<DragonEggLifecycleLedger.OpaqueEntry> load(class_2487 pTag, int pSchemaVersion) {
         if (pTag.method_25928("CustodyId")
            && pTag.method_10573("State", 8)
            && pTag.method_10573("Species", 8)
            && pTag.method_10573("Payload", 10)) {
            if (pSchemaVersion >= SCHEMA_VERSION
               && (!pTag.method_10573("GeneratedSourceAliasKnown", 1) || !pTag.method_10573("GeneratedSourceAliasPending", 1))) {
               return Optional.empty();
            } else {
               Optional<DragonEggLifecycleLedger.LifetimeState> state = DragonEggLifecycleLedger.LifetimeState.parseStrict(pTag.method_10558("State"));
               Optional<DragonBreedingRules.Species> species = DragonBreedingRules.Species.parseStrict(pTag.method_10558("Species"));
               if (state.isEmpty()
                  || species.isEmpty()
                  || state.get() == DragonEggLifecycleLedger.LifetimeState.COMMITTING
                  || state.get() == DragonEggLifecycleLedger.LifetimeState.HATCHED) {
                  return Optional.empty();
               } else {
                  UUID custodyId = pTag.method_25926("CustodyId");
                  class_2487 payload = OpaqueDragonEggCustody.canonicalPayload(pTag.method_10562("Payload"));
                  boolean aliasKnown = pSchemaVersion >= SCHEMA_VERSION && pTag.method_10577("GeneratedSourceAliasKnown");
                  boolean aliasPending = pSchemaVersion >= SCHEMA_VERSION && pTag.method_10577("GeneratedSourceAliasPending");
                  if (!payload.method_25928("BdaOpaqueDragonEggCustodyId")
                     || !custodyId.equals(payload.method_25926("BdaOpaqueDragonEggCustodyId"))
                     || DragonEggData.supportsPayload(payload)
                     || !aliasKnown && aliasPending) {
                     return Optional.empty();
                  } else {
                     class_5321<class_1937> dimension = null;
                     class_2338 position = null;
                     boolean locationPresent = pTag.method_10545("ReservationDimension") || pTag.method_10545("ReservationPosition");
                     if (state.get() != DragonEggLifecycleLedger.LifetimeState.ISSUED || locationPresent) {
                        if (!pTag.method_10573("ReservationDimension", 8) || !pTag.method_10573("ReservationPosition", 4)) {
                           return Optional.empty();
                        }

                        // An unparsable identifier gives null and rejects the record, rather than
                        // producing an invalid dimension key.
                        class_2960 dimensionId = class_2960.method_12829(pTag.method_10558("ReservationDimension"));
                        if (dimensionId == null) {
                           return Optional.empty();
                        }

                        dimension = class_5321.method_29179(class_7924.field_41223, dimensionId);
                        position = class_2338.method_10092(pTag.method_10537("ReservationPosition"));
                     }

                     return Optional.of(
                        new DragonEggLifecycleLedger.OpaqueEntry(
                           custodyId, state.get(), species.get(), payload, aliasKnown, aliasPending, dimension, position
                        )
                     );
                  }
               }
            }
         } else {
            return Optional.empty();
         }
      }
   }

   /**
    * One egg's lineage plus its lifecycle state, parent-pair lock deadline, unreconciled parent
    * bits, alias flags and optional reservation location.
    */
   private static record Entry(
      UUID eggId,
      DragonEggLifecycleLedger.LifetimeState state,
      DragonBreedingRules.Species species,
      @Nullable UUID owner,
      @Nullable UUID firstParent,
      @Nullable UUID secondParent,
      long appearanceSeed,
      int incubationTicks,
      long parentPairLockedUntilGameTime,
      int unreconciledParentMask,
      boolean generatedSourceAliasKnown,
      boolean generatedSourceAliasPending,
      @Nullable class_5321<class_1937> reservationDimension,
      @Nullable class_2338 reservationPosition
   ) {
      private static final String EGG_ID_TAG = "EggId";
      private static final String STATE_TAG = "State";
      private static final String SPECIES_TAG = "Species";
      private static final String OWNER_TAG = "Owner";
      private static final String FIRST_PARENT_TAG = "FirstParent";
      private static final String SECOND_PARENT_TAG = "SecondParent";
      private static final String SEED_TAG = "AppearanceSeed";
      private static final String INCUBATION_TICKS_TAG = "IncubationTicks";
      private static final String PARENT_PAIR_LOCK_UNTIL_TAG = "ParentPairLockedUntilGameTime";
      private static final String UNRECONCILED_PARENT_MASK_TAG = "UnreconciledParentMask";
      private static final String ALIAS_KNOWN_TAG = "GeneratedSourceAliasKnown";
      private static final String ALIAS_PENDING_TAG = "GeneratedSourceAliasPending";
      private static final String DIMENSION_TAG = "ReservationDimension";
      private static final String POSITION_TAG = "ReservationPosition";

      /**
       * A pending alias without known provenance is rejected in every construction path, load
       * included, where the same combination yields an empty result first.
       */
      private Entry {
         if (!generatedSourceAliasKnown && generatedSourceAliasPending) {
            throw new IllegalArgumentException("unknown alias provenance cannot be pending");
         }
      }

      private static DragonEggLifecycleLedger.Entry issued(DragonEggData pData, long pParentPairLockedUntilGameTime) {
         return issued(pData, pParentPairLockedUntilGameTime, 0);
      }

      /**
       * Issued records always have known alias provenance, no pending alias and no location.
       */
      private static DragonEggLifecycleLedger.Entry issued(DragonEggData pData, long pParentPairLockedUntilGameTime, int pUnreconciledParentMask) {
         return fromData(
            pData,
            DragonEggLifecycleLedger.LifetimeState.ISSUED,
            pParentPairLockedUntilGameTime,
            pUnreconciledParentMask,
            true,
            false,
            null,
            null
         );
      }

      /**
       * Defaults to mask 0 and no pending alias.
       */
      private static DragonEggLifecycleLedger.Entry reserved(
         DragonEggData pData, class_5321<class_1937> pDimension, class_2338 pPosition, long pParentPairLockedUntilGameTime
      ) {
         return reserved(pData, pDimension, pPosition, pParentPairLockedUntilGameTime, 0, false);
      }

      private static DragonEggLifecycleLedger.Entry reserved(
         DragonEggData pData,
         class_5321<class_1937> pDimension,
         class_2338 pPosition,
         long pParentPairLockedUntilGameTime,
         int pUnreconciledParentMask
      ) {
         return reserved(pData, pDimension, pPosition, pParentPairLockedUntilGameTime, pUnreconciledParentMask, false);
      }

      private static DragonEggLifecycleLedger.Entry reserved(
         DragonEggData pData,
         class_5321<class_1937> pDimension,
         class_2338 pPosition,
         long pParentPairLockedUntilGameTime,
         int pUnreconciledParentMask,
         boolean pGeneratedSourceAliasPending
      ) {
         return fromData(
            pData,
            DragonEggLifecycleLedger.LifetimeState.RESERVED,
            pParentPairLockedUntilGameTime,
            pUnreconciledParentMask,
            true,
            pGeneratedSourceAliasPending,
            pDimension,
            pPosition
         );
      }

      /**
       * Copies every lineage field from the data. State, lock, mask, alias flags and location come
       * from the caller.
       */
      private static DragonEggLifecycleLedger.Entry fromData(
         DragonEggData pData,
         DragonEggLifecycleLedger.LifetimeState pState,
         long pParentPairLockedUntilGameTime,
         int pUnreconciledParentMask,
         boolean pGeneratedSourceAliasKnown,
         boolean pGeneratedSourceAliasPending,
         @Nullable class_5321<class_1937> pDimension,
         @Nullable class_2338 pPosition
      ) {
         return new DragonEggLifecycleLedger.Entry(
            pData.eggId(),
            pState,
            pData.species(),
            pData.owner(),
            pData.firstParent(),
            pData.secondParent(),
            pData.appearanceSeed(),
            pData.incubationTicks(),
            pParentPairLockedUntilGameTime,
            pUnreconciledParentMask,
            pGeneratedSourceAliasKnown,
            pGeneratedSourceAliasPending,
            pDimension,
            pPosition
         );
      }

      /**
       * Identity without owner or progress. matchesExactly adds the owner, and neither compares
       * ticks, which callers check on their own.
       */
      private boolean matchesLineage(DragonEggData pData) {
         return this.eggId.equals(pData.eggId())
            && this.species == pData.species()
            && this.appearanceSeed == pData.appearanceSeed()
            && Objects.equals(this.firstParent, pData.firstParent())
            && Objects.equals(this.secondParent, pData.secondParent());
      }

      private boolean matchesExactly(DragonEggData pData) {
         return this.matchesLineage(pData) && Objects.equals(this.owner, pData.owner());
      }

      private boolean at(class_5321<class_1937> pDimension, class_2338 pPosition) {
         return Objects.equals(this.reservationDimension, pDimension) && Objects.equals(this.reservationPosition, pPosition);
      }

      /**
       * Lets ISSUED and HATCHED records pass a check with no location, and otherwise requires
       * exact equality.
       */
      private boolean matchesVerificationLocation(@Nullable class_5321<class_1937> pDimension, @Nullable class_2338 pPosition) {
         return pDimension == null
               && pPosition == null
               && (this.state == DragonEggLifecycleLedger.LifetimeState.ISSUED || this.state == DragonEggLifecycleLedger.LifetimeState.HATCHED)
            ? true
            : this.at(pDimension, pPosition);
      }

      /**
       * Copy with only the owner replaced.
       */
      private DragonEggLifecycleLedger.Entry withOwner(UUID pOwner) {
         return new DragonEggLifecycleLedger.Entry(
            this.eggId,
            this.state,
            this.species,
            pOwner,
            this.firstParent,
            this.secondParent,
            this.appearanceSeed,
            this.incubationTicks,
            this.parentPairLockedUntilGameTime,
            this.unreconciledParentMask,
            this.generatedSourceAliasKnown,
            this.generatedSourceAliasPending,
            this.reservationDimension,
            this.reservationPosition
         );
      }

      /**
       * Throws when ticks decrease. Callers compare ticks first so this stays a safeguard.
       */
      private DragonEggLifecycleLedger.Entry withProgress(int pIncubationTicks) {
         if (pIncubationTicks < this.incubationTicks) {
            throw new IllegalArgumentException("incubation progress cannot move backwards");
         } else {
            return new DragonEggLifecycleLedger.Entry(
               this.eggId,
               this.state,
               this.species,
               this.owner,
               this.firstParent,
               this.secondParent,
               this.appearanceSeed,
               pIncubationTicks,
               this.parentPairLockedUntilGameTime,
               this.unreconciledParentMask,
               this.generatedSourceAliasKnown,
               this.generatedSourceAliasPending,
               this.reservationDimension,
               this.reservationPosition
            );
         }
      }

      /**
       * Same backwards check as withProgress, with the owner replaced in the same step.
       */
      private DragonEggLifecycleLedger.Entry withOwnerAndProgress(UUID pOwner, int pIncubationTicks) {
         if (pIncubationTicks < this.incubationTicks) {
            throw new IllegalArgumentException("incubation progress cannot move backwards");
         } else {
            return new DragonEggLifecycleLedger.Entry(
               this.eggId,
               this.state,
               this.species,
               pOwner,
               this.firstParent,
               this.secondParent,
               this.appearanceSeed,
               pIncubationTicks,
               this.parentPairLockedUntilGameTime,
               this.unreconciledParentMask,
               this.generatedSourceAliasKnown,
               this.generatedSourceAliasPending,
               this.reservationDimension,
               this.reservationPosition
            );
         }
      }

      /**
       * Sets both flags, since a pending alias implies known provenance.
       */
      private DragonEggLifecycleLedger.Entry withGeneratedSourceAliasPending() {
         return new DragonEggLifecycleLedger.Entry(
            this.eggId,
            this.state,
            this.species,
            this.owner,
            this.firstParent,
            this.secondParent,
            this.appearanceSeed,
            this.incubationTicks,
            this.parentPairLockedUntilGameTime,
            this.unreconciledParentMask,
            true,
            true,
            this.reservationDimension,
            this.reservationPosition
         );
      }

      /**
       * Owner and ticks come from the original data as given, with lock, mask and location kept. A
       * cleared bound source becomes known and not pending.
       */
      private DragonEggLifecycleLedger.Entry asCancelledIssued(DragonEggData pOriginalData, boolean pClearGeneratedSourceAlias) {
         return new DragonEggLifecycleLedger.Entry(
            this.eggId,
            DragonEggLifecycleLedger.LifetimeState.ISSUED,
            this.species,
            pOriginalData.owner(),
            this.firstParent,
            this.secondParent,
            this.appearanceSeed,
            pOriginalData.incubationTicks(),
            this.parentPairLockedUntilGameTime,
            this.unreconciledParentMask,
            this.generatedSourceAliasKnown || pClearGeneratedSourceAlias,
            this.generatedSourceAliasPending && !pClearGeneratedSourceAlias,
            this.reservationDimension,
            this.reservationPosition
         );
      }

      /**
       * Keeps the reservation location, so a released egg returns to ISSUED still tied to its last
       * place.
       */
      private DragonEggLifecycleLedger.Entry asIssued() {
         return new DragonEggLifecycleLedger.Entry(
            this.eggId,
            DragonEggLifecycleLedger.LifetimeState.ISSUED,
            this.species,
            this.owner,
            this.firstParent,
            this.secondParent,
            this.appearanceSeed,
            this.incubationTicks,
            this.parentPairLockedUntilGameTime,
            this.unreconciledParentMask,
            this.generatedSourceAliasKnown,
            this.generatedSourceAliasPending,
            this.reservationDimension,
            this.reservationPosition
         );
      }

      /**
       * Takes owner and ticks from the caller's data while keeping the lineage already on record.
       */
      private DragonEggLifecycleLedger.Entry asMoving(DragonEggData pData) {
         return new DragonEggLifecycleLedger.Entry(
            this.eggId,
            DragonEggLifecycleLedger.LifetimeState.MOVING,
            this.species,
            pData.owner(),
            this.firstParent,
            this.secondParent,
            this.appearanceSeed,
            pData.incubationTicks(),
            this.parentPairLockedUntilGameTime,
            this.unreconciledParentMask,
            this.generatedSourceAliasKnown,
            this.generatedSourceAliasPending,
            this.reservationDimension,
            this.reservationPosition
         );
      }

      private DragonEggLifecycleLedger.Entry asReserved() {
         return new DragonEggLifecycleLedger.Entry(
            this.eggId,
            DragonEggLifecycleLedger.LifetimeState.RESERVED,
            this.species,
            this.owner,
            this.firstParent,
            this.secondParent,
            this.appearanceSeed,
            this.incubationTicks,
            this.parentPairLockedUntilGameTime,
            this.unreconciledParentMask,
            this.generatedSourceAliasKnown,
            this.generatedSourceAliasPending,
            this.reservationDimension,
            this.reservationPosition
         );
      }

      private DragonEggLifecycleLedger.Entry asUnlocking() {
         return new DragonEggLifecycleLedger.Entry(
            this.eggId,
            DragonEggLifecycleLedger.LifetimeState.UNLOCKING,
            this.species,
            this.owner,
            this.firstParent,
            this.secondParent,
            this.appearanceSeed,
            this.incubationTicks,
            this.parentPairLockedUntilGameTime,
            this.unreconciledParentMask,
            this.generatedSourceAliasKnown,
            this.generatedSourceAliasPending,
            this.reservationDimension,
            this.reservationPosition
         );
      }

      /**
       * Only ticks come from the caller; the owner on record is kept.
       */
      private DragonEggLifecycleLedger.Entry asCommitting(DragonEggData pData) {
         return new DragonEggLifecycleLedger.Entry(
            this.eggId,
            DragonEggLifecycleLedger.LifetimeState.COMMITTING,
            this.species,
            this.owner,
            this.firstParent,
            this.secondParent,
            this.appearanceSeed,
            pData.incubationTicks(),
            this.parentPairLockedUntilGameTime,
            this.unreconciledParentMask,
            this.generatedSourceAliasKnown,
            this.generatedSourceAliasPending,
            this.reservationDimension,
            this.reservationPosition
         );
      }

      private DragonEggLifecycleLedger.Entry asHatched() {
         return new DragonEggLifecycleLedger.Entry(
            this.eggId,
            DragonEggLifecycleLedger.LifetimeState.HATCHED,
            this.species,
            this.owner,
            this.firstParent,
            this.secondParent,
            this.appearanceSeed,
            this.incubationTicks,
            this.parentPairLockedUntilGameTime,
            this.unreconciledParentMask,
            this.generatedSourceAliasKnown,
            this.generatedSourceAliasPending,
            this.reservationDimension,
            this.reservationPosition
         );
      }

      /**
       * Used by the rollback paths to put back a state and location from a CommitLocation.
       */
      private DragonEggLifecycleLedger.Entry restoreAt(
         DragonEggLifecycleLedger.LifetimeState pState, class_5321<class_1937> pDimension, class_2338 pPosition
      ) {
         return new DragonEggLifecycleLedger.Entry(
            this.eggId,
            pState,
            this.species,
            this.owner,
            this.firstParent,
            this.secondParent,
            this.appearanceSeed,
            this.incubationTicks,
            this.parentPairLockedUntilGameTime,
            this.unreconciledParentMask,
            this.generatedSourceAliasKnown,
            this.generatedSourceAliasPending,
            pDimension,
            pPosition.method_10062()
         );
      }

      /**
       * Relies on load's rule that both parents are present or both absent, so secondParent is
       * non-null once firstParent is.
       */
      private boolean hasUnreconciledParent(UUID pParentId) {
         return this.firstParent != null
            && (
               this.firstParent.equals(pParentId) && (this.unreconciledParentMask & FIRST_PARENT_UNRECONCILED) != 0
                  || this.secondParent.equals(pParentId) && (this.unreconciledParentMask & SECOND_PARENT_UNRECONCILED) != 0
            );
      }

      /**
       * Clears the bit for the matching parent; an unknown parent or an already-cleared bit
       * returns the same record. When the last bit clears, the deadline becomes the later of the
       * old one and now plus pLockTicks. For example, mask 2 and deadline 0, acknowledged at time
       * 500 with 200 ticks, gives mask 0 and deadline 700.
       */
      private DragonEggLifecycleLedger.Entry acknowledgeParentReset(UUID pParentId, long pGameTime, int pLockTicks) {
         int bit;
         if (Objects.equals(this.firstParent, pParentId)) {
            bit = FIRST_PARENT_UNRECONCILED;
         } else {
            if (!Objects.equals(this.secondParent, pParentId)) {
               return this;
            }

            bit = SECOND_PARENT_UNRECONCILED;
         }

         if ((this.unreconciledParentMask & bit) == 0) {
            return this;
         } else {
            int remainingMask = this.unreconciledParentMask & ~bit;
            long lockedUntil = this.parentPairLockedUntilGameTime;
            if (remainingMask == 0) {
               long normalizedTime = Math.max(0L, pGameTime);
               long normalDeadline = normalizedTime > Long.MAX_VALUE - pLockTicks ? Long.MAX_VALUE : normalizedTime + pLockTicks;
               lockedUntil = Math.max(lockedUntil, normalDeadline);
            }

            return new DragonEggLifecycleLedger.Entry(
               this.eggId,
               this.state,
               this.species,
               this.owner,
               this.firstParent,
               this.secondParent,
               this.appearanceSeed,
               this.incubationTicks,
               lockedUntil,
               remainingMask,
               this.generatedSourceAliasKnown,
               this.generatedSourceAliasPending,
               this.reservationDimension,
               this.reservationPosition
            );
         }
      }

      /**
       * Drops state, lock, mask, alias flags and location, keeping only what DragonEggData holds.
       */
      private DragonEggData toData() {
         return new DragonEggData(
            this.species,
            this.eggId,
            this.owner,
            this.firstParent,
            this.secondParent,
            this.appearanceSeed,
            this.incubationTicks
         );
      }

      /**
       * Optional values are omitted rather than written as defaults. The lock is written only when
       * positive, and the mask only when parents exist, matching load's defaults.
       */
      private class_2487 save() {
         class_2487 tag = new class_2487();
         tag.method_25927("EggId", this.eggId);
         tag.method_10582("State", this.state.serializedName());
         tag.method_10582("Species", this.species.serializedName());
         if (this.owner != null) {
            tag.method_25927("Owner", this.owner);
         }

         if (this.firstParent != null) {
            tag.method_25927("FirstParent", this.firstParent);
         }

         if (this.secondParent != null) {
            tag.method_25927("SecondParent", this.secondParent);
         }

         tag.method_10544("AppearanceSeed", this.appearanceSeed);
         tag.method_10569("IncubationTicks", this.incubationTicks);
         if (this.parentPairLockedUntilGameTime > 0L) {
            tag.method_10544("ParentPairLockedUntilGameTime", this.parentPairLockedUntilGameTime);
         }

         if (this.firstParent != null) {
            tag.method_10569("UnreconciledParentMask", this.unreconciledParentMask);
         }

         tag.method_10556("GeneratedSourceAliasKnown", this.generatedSourceAliasKnown);
         tag.method_10556("GeneratedSourceAliasPending", this.generatedSourceAliasPending);
         if (this.state == DragonEggLifecycleLedger.LifetimeState.RESERVED
            || this.state == DragonEggLifecycleLedger.LifetimeState.MOVING
            || this.state == DragonEggLifecycleLedger.LifetimeState.UNLOCKING
            || this.state == DragonEggLifecycleLedger.LifetimeState.COMMITTING
            || (
                  this.state == DragonEggLifecycleLedger.LifetimeState.HATCHED || this.state == DragonEggLifecycleLedger.LifetimeState.ISSUED
               )
               && this.reservationDimension != null) {
            tag.method_10582("ReservationDimension", this.reservationDimension.method_29177().toString());
            tag.method_10544("ReservationPosition", this.reservationPosition.method_10063());
         }

         return tag;
      }

      /**
       * Checks tag presence and types first, then parses state and species strictly. Schema 1 may
       * not hold MOVING, UNLOCKING or COMMITTING. Value checks follow, then the location rules,
       * and any failure gives an empty result that fails the whole ledger load.
       */
      private static Optional<DragonEggLifecycleLedger.Entry> load(class_2487 pTag, int pSchemaVersion) {
         if (pTag.method_25928("EggId")
            && pTag.method_10573("State", 8)
            && pTag.method_10573("Species", 8)
            && pTag.method_10573("AppearanceSeed", 4)
            && (pSchemaVersion < TRANSITION_SCHEMA_VERSION || pTag.method_10573("IncubationTicks", 3))
            && !malformedOptionalUuid(pTag, "Owner")
            && !malformedOptionalUuid(pTag, "FirstParent")
            && !malformedOptionalUuid(pTag, "SecondParent")
            && (!pTag.method_10545("ParentPairLockedUntilGameTime") || pTag.method_10573("ParentPairLockedUntilGameTime", 4))
            && (!pTag.method_10545("UnreconciledParentMask") || pTag.method_10573("UnreconciledParentMask", 3))
            && (
               pSchemaVersion < SCHEMA_VERSION
                  || pTag.method_10573("GeneratedSourceAliasKnown", 1) && pTag.method_10573("GeneratedSourceAliasPending", 1)
            )) {
            Optional<DragonEggLifecycleLedger.LifetimeState> state = DragonEggLifecycleLedger.LifetimeState.parseStrict(pTag.method_10558("State"));
            Optional<DragonBreedingRules.Species> species = DragonBreedingRules.Species.parseStrict(pTag.method_10558("Species"));
            if (!state.isEmpty() && !species.isEmpty()) {
               if (pSchemaVersion == LEGACY_SCHEMA_VERSION
                  && (
                     state.get() == DragonEggLifecycleLedger.LifetimeState.MOVING
                        || state.get() == DragonEggLifecycleLedger.LifetimeState.UNLOCKING
                        || state.get() == DragonEggLifecycleLedger.LifetimeState.COMMITTING
                  )) {
                  return Optional.empty();
               } else {
                  UUID owner = pTag.method_25928("Owner") ? pTag.method_25926("Owner") : null;
                  UUID firstParent = pTag.method_25928("FirstParent") ? pTag.method_25926("FirstParent") : null;
                  UUID secondParent = pTag.method_25928("SecondParent") ? pTag.method_25926("SecondParent") : null;
                  long parentPairLockedUntil = pTag.method_10573("ParentPairLockedUntilGameTime", 4)
                     ? pTag.method_10537("ParentPairLockedUntilGameTime")
                     : 0L;
                  // Schema 1 records may lack progress and start at 0.
                  int incubationTicks = pTag.method_10573("IncubationTicks", 3) ? pTag.method_10550("IncubationTicks") : 0;
                  // A parented record without a saved mask is read as both parents unreconciled,
                  // so its parents stay locked until each reset is acknowledged.
                  int unreconciledParentMask = firstParent == null
                     ? 0
                     : (pTag.method_10573("UnreconciledParentMask", 3) ? pTag.method_10550("UnreconciledParentMask") : BOTH_PARENTS_UNRECONCILED);
                  boolean aliasKnown = pSchemaVersion >= SCHEMA_VERSION && pTag.method_10577("GeneratedSourceAliasKnown");
                  boolean aliasPending = pSchemaVersion >= SCHEMA_VERSION && pTag.method_10577("GeneratedSourceAliasPending");
                  // Rejects a single parent, and a COMMITTING or HATCHED record without an owner.
                  // It also rejects ticks outside 0..72000, a negative deadline, a pending alias
                  // of unknown provenance and a mask outside 0..3. A mask or deadline without an
                  // owner and two distinct parents fails too.
                  if ((firstParent == null) != (secondParent == null)
                     || (state.get() == DragonEggLifecycleLedger.LifetimeState.COMMITTING || state.get() == DragonEggLifecycleLedger.LifetimeState.HATCHED)
                        && owner == null
                     || incubationTicks < 0
                     || incubationTicks > 72000
                     || parentPairLockedUntil < 0L
                     || !aliasKnown && aliasPending
                     || unreconciledParentMask < 0
                     || unreconciledParentMask > BOTH_PARENTS_UNRECONCILED
                     || firstParent == null && unreconciledParentMask != 0
                     || unreconciledParentMask != 0 && (owner == null || firstParent == null || firstParent.equals(secondParent))
                     || parentPairLockedUntil > 0L && (owner == null || firstParent == null || firstParent.equals(secondParent))) {
                     return Optional.empty();
                  } else {
                     class_5321<class_1937> dimension = null;
                     class_2338 position = null;
                     // In-flight states need a location. ISSUED and HATCHED may carry one, and
                     // when either key is present both must be well formed.
                     boolean locationRequired = state.get() == DragonEggLifecycleLedger.LifetimeState.RESERVED
                        || state.get() == DragonEggLifecycleLedger.LifetimeState.MOVING
                        || state.get() == DragonEggLifecycleLedger.LifetimeState.UNLOCKING
                        || state.get() == DragonEggLifecycleLedger.LifetimeState.COMMITTING;
                     boolean terminalLocationPresent = (
                           state.get() == DragonEggLifecycleLedger.LifetimeState.HATCHED || state.get() == DragonEggLifecycleLedger.LifetimeState.ISSUED
                        )
                        && (pTag.method_10545("ReservationDimension") || pTag.method_10545("ReservationPosition"));
                     if (!locationRequired && !terminalLocationPresent) {
                        // States that allow no location reject stray location keys instead of
                        // ignoring them.
                        if (pTag.method_10545("ReservationDimension") || pTag.method_10545("ReservationPosition")) {
                           return Optional.empty();
                        }
                     } else {
                        if (!pTag.method_10573("ReservationDimension", 8) || !pTag.method_10573("ReservationPosition", 4)) {
                           return Optional.empty();
                        }

                        class_2960 dimensionId = class_2960.method_12829(pTag.method_10558("ReservationDimension"));
                        if (dimensionId == null) {
                           return Optional.empty();
                        }

                        dimension = class_5321.method_29179(class_7924.field_41223, dimensionId);
                        position = class_2338.method_10092(pTag.method_10537("ReservationPosition"));
                     }

                     return Optional.of(
                        new DragonEggLifecycleLedger.Entry(
                           pTag.method_25926("EggId"),
                           state.get(),
                           species.get(),
                           owner,
                           firstParent,
                           secondParent,
                           pTag.method_10537("AppearanceSeed"),
                           incubationTicks,
                           parentPairLockedUntil,
                           unreconciledParentMask,
                           aliasKnown,
                           aliasPending,
                           dimension,
                           position
                        )
                     );
                  }
               }
            } else {
               return Optional.empty();
            }
         } else {
            return Optional.empty();
         }
      }

      /**
       * A present key that cannot be read as a UUID is malformed. A missing key is allowed.
       */
      private static boolean malformedOptionalUuid(class_2487 pTag, String pName) {
         return pTag.method_10545(pName) && !pTag.method_25928(pName);
      }

      @Nullable
      public UUID owner() {
         return this.owner;
      }

      @Nullable
      public UUID firstParent() {
         return this.firstParent;
      }

      @Nullable
      public UUID secondParent() {
         return this.secondParent;
      }

      @Nullable
      public class_5321<class_1937> reservationDimension() {
         return this.reservationDimension;
      }

      @Nullable
      public class_2338 reservationPosition() {
         return this.reservationPosition;
      }
   }
}
