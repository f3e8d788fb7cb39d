/*
 * Keeps dragon eggs consistent between the world and a lifecycle ledger. In the world an egg can
 * be an egg block, a dropped item entity, a hatchling or a held stack; in the ledger it has a
 * state (RESERVED, MOVING, UNLOCKING, ISSUED, COMMITTING, HATCHED) that is flushed and verified on
 * disk before the world is changed to match. Placements run inside per-thread boundary frames, so
 * a failed placement can cancel its ledger entry, remove exactly the placed block and restore the
 * source stack, or else keep the reservation. onEntityLoaded reconciles loaded items and
 * hatchlings, tick walks recovery snapshots a few at a time, and afterSuccessfulLevelSave advances
 * records only for entities whose chunk writes the parent-save-proof frames proved. Any durable
 * change asks for a coalesced checkpoint that saves the server on a later tick; per-server state
 * sits in weak maps guarded by synchronized blocks.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.BDABlockEntities;
import com.vallerel.common.BDABlocks;
import com.vallerel.common.BDAItems;
import com.vallerel.common.block.DragonEggBlock;
import com.vallerel.common.block.entity.DragonEggBlockEntity;
import com.vallerel.common.entity.dragon.DragonBreedingRules;
import com.vallerel.common.entity.dragon.DragonEggData;
import com.vallerel.common.entity.dragon.HatchableDragon;
import com.vallerel.common.item.DragonEggItem;
import com.vallerel.common.server.advancement.BDAAdvancements;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1321;
import net.minecraft.class_1429;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3738;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class DragonEggPersistenceCoordinator {
    /**
     * Recovery runs only on ticks whose count is a multiple of this value, tested with floorMod in
     * tick; for example tick 40 runs a pass and tick 41 returns at once.
     */
    private static final int RECOVERY_INTERVAL_TICKS = 20;
    /**
     * Caps how many ledger snapshots each of the two recovery walks inspects per pass. With 20
     * snapshots a pass sees 8, and the stored cursor carries the walk around the list over later
     * passes.
     */
    private static final int MAX_RECOVERY_RECORDS_PER_PASS = 8;
    /**
     * Custom-data key whose UUID value must equal the item entity's own UUID. lockCustodyItem
     * writes it and hasCustodyMarker compares it, so a marked stack that ends up inside a
     * different item entity no longer counts as marked.
     */
    private static final String CUSTODY_MARKER_TAG = "BdaDragonEggCustody";
    /**
     * Entity tag carried by a hatchling while its hatch commit is not yet acknowledged;
     * reconcileLoadedHatchling returns its presence for hatchlings the ledger cannot match.
     */
    private static final String HATCH_COMMIT_TAG = "bda.hatch_commit";
    /**
     * Boolean custom-data flag tying a held stack to a generated egg identity. Cancellation
     * reapplies it when it restores a bound source and clears it when one egg of the source is
     * consumed.
     */
    private static final String GENERATED_SOURCE_BINDING_TAG = "BdaGeneratedEggSourceBinding";
    /**
     * The three checkpoint sets are guarded together by locking CHECKPOINT_SCHEDULED: scheduled
     * means a task is queued, running means runCheckpoint is inside its loop, and followup asks a
     * running checkpoint to save once more. Weak keys let a server's entries go away once the
     * server itself is unreachable.
     */
    private static final Set<MinecraftServer> CHECKPOINT_SCHEDULED =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<MinecraftServer> CHECKPOINT_RUNNING =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<MinecraftServer> CHECKPOINT_FOLLOWUP =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Round-robin positions into the supported and opaque recovery snapshot lists, one per server,
     * each read and written under its own map's lock.
     */
    private static final Map<MinecraftServer, Integer> RECOVERY_CURSORS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Integer> OPAQUE_RECOVERY_CURSORS = new WeakHashMap<>();
    /**
     * Egg ids whose RESERVED record was written but did not verify, with the parent-lock settings
     * that reservationMayRecover uses when it retries the write.
     */
    private static final Map<MinecraftServer, Map<UUID, PendingReservation>> UNVERIFIED_RESERVATIONS =
            new WeakHashMap<>();
    /**
     * Custody ids whose ISSUED record could not be verified; their item stays locked and
     * retryPendingIssuedUnlocks tries again on each recovery pass.
     */
    private static final Map<MinecraftServer, Set<UUID>> PENDING_ISSUED_UNLOCKS = new WeakHashMap<>();
    /**
     * Per-thread stack of placement frames; each frame maps server, dimension and block position
     * to the transaction that can undo that placement. Nested boundaries push new frames and only
     * the top frame is used.
     */
    private static final ThreadLocal<Deque<Map<PlacementKey, PendingPlacementTransaction>>>
            PENDING_PLACEMENT_FRAMES = new ThreadLocal<>();
    /**
     * Per-thread stack of save-proof frames, one per level save in progress, each collecting the
     * chunk-write futures recorded during that save.
     */
    private static final ThreadLocal<Deque<ParentSaveProofFrame>> PARENT_SAVE_PROOF_FRAMES =
            new ThreadLocal<>();

    private DragonEggPersistenceCoordinator() {}

    public static void beginPlacementBoundary() {
        // Creates the thread's frame stack on first use and pushes an empty frame, so
        // registrations made until the matching end or abort go to this frame and not to an outer
        // one.
        Deque<Map<PlacementKey, PendingPlacementTransaction>> frames = PENDING_PLACEMENT_FRAMES.get();
        if (frames == null) {
            frames = new ArrayDeque<>();
            PENDING_PLACEMENT_FRAMES.set(frames);
        }
        frames.push(new HashMap<>());
    }

    /** Normal exit: clear the frame and stop observing. Rollback must use abortPlacementBoundary(). */
    public static void endPlacementBoundary() {
        Deque<Map<PlacementKey, PendingPlacementTransaction>> frames = PENDING_PLACEMENT_FRAMES.get();
        if (frames == null) {
            return;
        }
        // Pops only when a frame exists, so an unmatched end is ignored; transactions still in the
        // frame are dropped without any rollback.
        if (!frames.isEmpty()) {
            frames.pop().clear();
        }
        // The thread-local is removed once the last frame is gone, so the next begin starts with a
        // fresh deque.
        if (frames.isEmpty()) {
            PENDING_PLACEMENT_FRAMES.remove();
        }
    }

    /**
     * Rolls back every placement pending in the current frame. The frame is drained before any
     * cancellation runs; the first failure is rethrown with later ones suppressed.
     */
    public static boolean abortPlacementBoundary() {
        // This method empties the top frame but does not pop it; the frame stays on the stack.
        Map<PlacementKey, PendingPlacementTransaction> frame = currentPlacementFrame();
        if (frame == null || frame.isEmpty()) {
            return true;
        }
        // The entries are copied and the frame cleared before any rollback runs, so a later
        // cancelPendingPlacement for one of these positions finds nothing and reports NOT_PENDING.
        List<Map.Entry<PlacementKey, PendingPlacementTransaction>> pending = List.copyOf(frame.entrySet());
        frame.clear();
        Throwable failure = null;
        boolean allRolledBack = true;
        for (Map.Entry<PlacementKey, PendingPlacementTransaction> entry : pending) {
            PlacementKey key = entry.getKey();
            class_3218 level = key.server().method_3847(key.dimension());
            // When the dimension's level cannot be found the placement cannot be checked, so the
            // reserved egg is kept: the source stack loses one egg and the overall result becomes
            // false.
            if (level == null) {
                entry.getValue().retainReservedPlacementStack();
                allRolledBack = false;
                continue;
            }
            try {
                // Any outcome other than ROLLED_BACK, RETAINED included, makes the result false
                // while the loop goes on to the next entry.
                if (finishPlacementCancellation(level, key.position(), entry.getValue())
                        != PlacementCancellationOutcome.ROLLED_BACK) {
                    allRolledBack = false;
                }
            } catch (RuntimeException | Error rollbackFailure) {
                // Every entry is still attempted after a failure; only the first throwable is
                // rethrown, with later ones attached as suppressed. Example: failures A then B
                // rethrow A with B suppressed.
                if (failure == null) {
                    failure = rollbackFailure;
                } else {
                    failure.addSuppressed(rollbackFailure);
                }
            }
        }
        if (failure instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        // True only when every entry rolled back; also true when there was no frame or it was
        // empty.
        return allRolledBack;
    }

    public static void registerPendingSupportedPlacement(class_3218 level, class_2338 position,
            DragonEggData placedData, DragonEggData originalData, class_2487 originalPayload,
            boolean discardGeneratedIdentity, boolean boundGeneratedSource, class_1799 liveStack,
            int originalCount, boolean hadOriginalPayload, @Nullable class_1657 player, class_1268 hand) {
        // Without an open boundary the registration is dropped, so a later cancelPendingPlacement
        // reports NOT_PENDING. A second registration at the same key replaces the first.
        Map<PlacementKey, PendingPlacementTransaction> frame = currentPlacementFrame();
        if (frame == null) {
            return;
        }
        frame.put(PlacementKey.of(level, position), PendingPlacementTransaction.supported(
                placedData, originalData, originalPayload, discardGeneratedIdentity, boundGeneratedSource,
                liveStack, originalCount, hadOriginalPayload, player, hand));
    }

    public static void registerPendingOpaquePlacement(class_3218 level, class_2338 position,
            OpaqueDragonEggCustody placedCustody, OpaqueDragonEggCustody originalCustody,
            class_2487 originalPayload, boolean discardGeneratedIdentity, boolean boundGeneratedSource,
            class_1799 liveStack, int originalCount, boolean hadOriginalPayload, @Nullable class_1657 player,
            class_1268 hand) {
        // Same as the supported form but records opaque custody, whose payload is not parsed as
        // DragonEggData anywhere in this class.
        Map<PlacementKey, PendingPlacementTransaction> frame = currentPlacementFrame();
        if (frame == null) {
            return;
        }
        frame.put(PlacementKey.of(level, position), PendingPlacementTransaction.opaque(
                placedCustody, originalCustody, originalPayload, discardGeneratedIdentity, boundGeneratedSource,
                liveStack, originalCount, hadOriginalPayload, player, hand));
    }

    public static PlacementCancellationOutcome cancelPendingPlacement(class_3218 level, class_2338 position) {
        Map<PlacementKey, PendingPlacementTransaction> frame = currentPlacementFrame();
        if (frame == null) {
            return PlacementCancellationOutcome.NOT_PENDING;
        }
        // The transaction is removed before it is finished, so a repeated call for the same
        // position returns NOT_PENDING instead of undoing twice.
        PendingPlacementTransaction pending = frame.remove(PlacementKey.of(level, position));
        if (pending == null) {
            return PlacementCancellationOutcome.NOT_PENDING;
        }
        return finishPlacementCancellation(level, position, pending);
    }

    public static PlacementCancellationOutcome abortPendingSupportedPlacement(class_3218 level,
            class_2338 position, DragonEggData placedData, DragonEggData originalData,
            class_2487 originalPayload, boolean discardGeneratedIdentity, boolean boundGeneratedSource,
            class_1799 liveStack, int originalCount, boolean hadOriginalPayload, @Nullable class_1657 player,
            class_1268 hand) {
        // Builds the transaction from the arguments rather than from the frame, and drops any
        // frame entry at this position so an outer abortPlacementBoundary will not undo it again.
        Map<PlacementKey, PendingPlacementTransaction> frame = currentPlacementFrame();
        if (frame != null) {
            frame.remove(PlacementKey.of(level, position));
        }
        return finishPlacementCancellation(level, position, PendingPlacementTransaction.supported(placedData,
                originalData, originalPayload, discardGeneratedIdentity, boundGeneratedSource, liveStack,
                originalCount, hadOriginalPayload, player, hand));
    }

    /** Durable verification first, source restoration second. */
    public static PlacementCancellationOutcome abortPendingOpaquePlacement(class_3218 level,
            class_2338 position, OpaqueDragonEggCustody placedCustody, OpaqueDragonEggCustody originalCustody,
            class_2487 originalPayload, boolean discardGeneratedIdentity, boolean boundGeneratedSource,
            class_1799 liveStack, int originalCount, boolean hadOriginalPayload, @Nullable class_1657 player,
            class_1268 hand) {
        // Same as abortPendingSupportedPlacement, for opaque custody.
        Map<PlacementKey, PendingPlacementTransaction> frame = currentPlacementFrame();
        if (frame != null) {
            frame.remove(PlacementKey.of(level, position));
        }
        return finishPlacementCancellation(level, position, PendingPlacementTransaction.opaque(placedCustody,
                originalCustody, originalPayload, discardGeneratedIdentity, boundGeneratedSource, liveStack,
                originalCount, hadOriginalPayload, player, hand));
    }

    private static @Nullable Map<PlacementKey, PendingPlacementTransaction> currentPlacementFrame() {
        Deque<Map<PlacementKey, PendingPlacementTransaction>> frames = PENDING_PLACEMENT_FRAMES.get();
        // Null when no boundary is open on this thread; otherwise the innermost frame.
        return frames == null ? null : frames.peek();
    }

    /** Saves players and verifies that both the primary and backup data hold the exact bound stack. */
    public static boolean persistGeneratedSourceIdentity(class_3218 level, class_3222 player,
            DragonEggItem item, class_1799 stack, class_1268 hand) {
        // Every precondition is checked on live objects: same server, the player list returns this
        // very player for its UUID, the hand holds this exact stack instance, the count is 1, the
        // item matches and the binding flag is set. Any miss returns false before anything is
        // saved.
        if (player.method_5682() != level.method_8503()
                || level.method_8503().method_3760().method_14602(player.method_5667()) != player
                || player.method_5998(hand) != stack || stack.method_7947() != 1
                || stack.method_7909() != item || !hasGeneratedSourceBinding(stack)) {
            return false;
        }
        MinecraftServer server = level.method_8503();
        // The saved inventory is searched for this Slot value: the player's selected slot index
        // for the main hand, the fixed number 150 for any other hand.
        int persistedSlot = hand == class_1268.field_5808 ? player.method_31548().field_7545 : 150;
        // Both save calls must report success; the checks below then require the exact stack in
        // two files each, the current one and the backup.
        if (!server.method_39218(true, true, true) || !server.method_39218(true, true, true)) {
            return false;
        }
        // For a player accepted by method_19466 the inventory is read from the level-data stream
        // rather than a per-player file, and both of its paths must hold the stack.
        if (server.method_19466(player.method_7334())) {
            return levelDataContainsExactOwnerStack(server.method_27050(class_5218.field_24184),
                    server.method_30611(), stack, persistedSlot)
                    && levelDataContainsExactOwnerStack(server.method_27050(class_5218.field_38978),
                    server.method_30611(), stack, persistedSlot);
        }
        // Other players are checked in the per-player .dat file and its .dat_old sibling; a
        // missing or unreadable file counts as failure.
        Path playerData = server.method_27050(class_5218.field_24182)
                .resolve(player.method_5667().toString() + ".dat");
        return playerDataContainsExactStack(playerData, server.method_30611(), stack, persistedSlot)
                && playerDataContainsExactStack(playerData.resolveSibling(
                player.method_5667().toString() + ".dat_old"), server.method_30611(), stack, persistedSlot);
    }

    public static boolean isRegisteredPlacementSource(class_3218 level, class_3222 player,
            class_1799 stack, class_1268 hand) {
        // The identity checks of persistGeneratedSourceIdentity without the count, item and
        // binding checks and without any save.
        return player.method_5682() == level.method_8503()
                && level.method_8503().method_3760().method_14602(player.method_5667()) == player
                && player.method_5998(hand) == stack;
    }

    static boolean playerDataContainsExactStack(Path path, class_7225.class_7874 registries,
            class_1799 expected, int expectedSlot) {
        // Fails closed: an entry without a Slot tag of the required type, a second entry for the
        // expected slot, no entry for it, a non-matching stack, or any IO or runtime failure while
        // reading all yield false. Example: slots 0, 5, 5 with 5 expected return false at the
        // second 5.
        try {
            class_2487 root = class_2507.method_30613(path, class_2505.method_53898());
            class_2499 inventory = root.method_10554("Inventory", 10);
            int slotEntries = 0;
            boolean exact = false;
            for (int i = 0; i < inventory.size(); i++) {
                class_2487 serialized = inventory.method_10602(i);
                if (!serialized.method_10573("Slot", 1)) {
                    return false;
                }
                // Slot is read as a signed byte and widened unsigned, so a stored -106 is compared
                // as 150.
                if (Byte.toUnsignedInt(serialized.method_10571("Slot")) != expectedSlot) {
                    continue;
                }
                slotEntries++;
                if (slotEntries > 1) {
                    return false;
                }
                class_1799 persisted = class_1799.method_57359(registries, serialized);
                // Equality is judged by class_1799.method_7973 on the whole stack, not on item
                // type or egg id alone.
                exact = class_1799.method_7973(expected, persisted);
            }
            return slotEntries == 1 && exact;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /** Same fail-closed contract for the singleplayer integrated owner’s disjoint level-data stream. */
    static boolean levelDataContainsExactOwnerStack(Path path, class_7225.class_7874 registries,
            class_1799 expected, int expectedSlot) {
        try {
            // The inventory list is found under Data then Player in the level file; the scan that
            // follows is the same as in playerDataContainsExactStack.
            class_2487 root = class_2507.method_30613(path, class_2505.method_53898());
            class_2487 data = root.method_10562("Data");
            class_2487 player = data.method_10562("Player");
            class_2499 inventory = player.method_10554("Inventory", 10);
            int slotEntries = 0;
            boolean exact = false;
            for (int i = 0; i < inventory.size(); i++) {
                class_2487 serialized = inventory.method_10602(i);
                if (!serialized.method_10573("Slot", 1)) {
                    return false;
                }
                if (Byte.toUnsignedInt(serialized.method_10571("Slot")) != expectedSlot) {
                    continue;
                }
                slotEntries++;
                if (slotEntries > 1) {
                    return false;
                }
                class_1799 persisted = class_1799.method_57359(registries, serialized);
                exact = class_1799.method_7973(expected, persisted);
            }
            return slotEntries == 1 && exact;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    public static void markGeneratedSourceBinding(class_1799 stack) {
        // Sets the flag inside the stack's custom-data component through class_9279.method_57452
        // with a tag editor.
        class_9279.method_57452(class_9334.field_49628, stack,
                tag -> tag.method_10556(GENERATED_SOURCE_BINDING_TAG, true));
    }

    public static boolean hasGeneratedSourceBinding(class_1799 stack) {
        // Reads the custom-data component with class_9279.field_49302 as the default, so a stack
        // without the component is still read without failing.
        return stack.method_57825(class_9334.field_49628, class_9279.field_49302).method_57461()
                .method_10577(GENERATED_SOURCE_BINDING_TAG);
    }

    public static void clearGeneratedSourceBinding(class_1799 stack) {
        // Removes only the binding key and leaves other custom-data entries in place.
        class_9279.method_57452(class_9334.field_49628, stack,
                tag -> tag.method_10551(GENERATED_SOURCE_BINDING_TAG));
    }

    public static boolean persistReservationWal(class_3218 level, DragonEggData data, class_2338 position,
            boolean lockLatestParent) {
        // The WAL write comes first, outside the lock; only its verification result decides how
        // the unverified set changes.
        boolean verified = DragonEggLifecycleLedger.flushAndVerify(level.method_8503(), data,
                DragonEggLifecycleLedger.LifetimeState.RESERVED, level.method_27983(), position,
                lockLatestParent);
        synchronized (UNVERIFIED_RESERVATIONS) {
            Map<UUID, PendingReservation> pending = UNVERIFIED_RESERVATIONS.computeIfAbsent(level.method_8503(),
                    ignored -> new HashMap<>());
            // Success forgets the egg; failure records it once with the lock flag and the ledger's
            // current parentLockUntil, and putIfAbsent keeps the first record across repeated
            // failures. The server's map is dropped when it becomes empty.
            if (verified) {
                pending.remove(data.eggId());
            } else {
                pending.putIfAbsent(data.eggId(), new PendingReservation(lockLatestParent,
                        DragonEggLifecycleLedger.get(level.method_8503()).parentLockUntil(data.eggId())));
            }
            if (pending.isEmpty()) {
                UNVERIFIED_RESERVATIONS.remove(level.method_8503());
            }
        }
        return verified;
    }

    public static boolean persistOpaqueReservationWal(class_3218 level, OpaqueDragonEggCustody custody,
            class_2338 position) {
        // Opaque reservations are not tracked in UNVERIFIED_RESERVATIONS; the caller only gets the
        // verification result.
        return DragonEggLifecycleLedger.flushOpaqueAndVerify(level.method_8503(), custody,
                DragonEggLifecycleLedger.LifetimeState.RESERVED, level.method_27983(), position);
    }

    public static boolean beginReleaseWal(class_3218 level, DragonEggData data, class_2338 position) {
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(level.method_8503());
        // The ledger must accept the release before anything is written; a refusal returns false
        // with no flush.
        if (!ledger.release(data, level.method_27983(), position)) {
            return false;
        }
        if (DragonEggLifecycleLedger.flushAndVerify(level.method_8503(), data,
                DragonEggLifecycleLedger.LifetimeState.MOVING, level.method_27983(), position, false)) {
            return true;
        }
        // A MOVING record that does not verify is undone in memory, and a checkpoint is requested
        // to save that state; false is returned.
        ledger.rollbackInterruptedRelease(data.eggId());
        requestCheckpoint(level.method_8503());
        return false;
    }

    public static boolean beginOpaqueReleaseWal(class_3218 level, OpaqueDragonEggCustody custody,
            class_2338 position) {
        // Same order as beginReleaseWal: in-memory release, MOVING flush and verify, and rollback
        // plus checkpoint on failure.
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(level.method_8503());
        if (!ledger.releaseOpaque(custody, level.method_27983(), position)) {
            return false;
        }
        if (DragonEggLifecycleLedger.flushOpaqueAndVerify(level.method_8503(), custody,
                DragonEggLifecycleLedger.LifetimeState.MOVING, level.method_27983(), position)) {
            return true;
        }
        ledger.rollbackInterruptedOpaqueRelease(custody.custodyId());
        requestCheckpoint(level.method_8503());
        return false;
    }

    public static boolean persistHatchCommitWal(class_3218 level, DragonEggData data, class_2338 position) {
        // Writes and verifies COMMITTING. The callers in this class continue either way, since
        // afterSuccessfulLevelSave flushes COMMITTING again before it acknowledges a commit.
        return DragonEggLifecycleLedger.flushAndVerify(level.method_8503(), data,
                DragonEggLifecycleLedger.LifetimeState.COMMITTING, level.method_27983(), position, false);
    }

    public static void cancelPlacementWal(class_3218 level, DragonEggData data, class_2338 position,
            boolean discardGeneratedIdentity) {
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(level.method_8503());
        // A flush happens only when the ledger accepts the cancellation: a discarded identity must
        // verify absent, otherwise the egg must be back in ISSUED with no dimension or position.
        // Verification results are not returned.
        if (!ledger.cancelPlacement(data, level.method_27983(), position, discardGeneratedIdentity)) {
            return;
        }
        if (discardGeneratedIdentity) {
            DragonEggLifecycleLedger.flushAndVerifyAbsent(level.method_8503(), data.eggId());
        } else {
            DragonEggLifecycleLedger.flushAndVerify(level.method_8503(), data,
                    DragonEggLifecycleLedger.LifetimeState.ISSUED, null, null, false);
        }
    }

    private static PlacementCancellationOutcome finishPlacementCancellation(class_3218 level,
            class_2338 position, PendingPlacementTransaction pending) {
        // If the player's hand now holds some other stack the source cannot be put back, so the
        // egg stays reserved.
        if (!pending.canRestoreSourceAfterDurableRollback()) {
            settleRetainedPlacement(level, position, pending);
            return PlacementCancellationOutcome.RETAINED;
        }
        // A bound generated source must first be restored to the hand and saved in the player's
        // data; if that cannot be verified the placement is kept and the ledger is not touched.
        if (pending.boundGeneratedSource && !persistBoundSourceBeforeCancellation(level, pending)) {
            settleRetainedPlacement(level, position, pending);
            return PlacementCancellationOutcome.RETAINED;
        }
        boolean rolledBack;
        try {
            // A throw from the ledger step settles the placement as retained before it propagates,
            // so the source stack is left in a defined state.
            rolledBack = cancelPlacementTransaction(level, position, pending);
        } catch (RuntimeException | Error failure) {
            settleRetainedPlacement(level, position, pending);
            throw failure;
        }
        if (!rolledBack) {
            settleRetainedPlacement(level, position, pending);
            return PlacementCancellationOutcome.RETAINED;
        }
        // Only after the ledger rollback is durable is the block removed; if the exact egg is
        // still there, settleRetainedPlacement reserves it again.
        rolledBack = rollbackExactPlacedBlock(level, position, pending);
        if (!rolledBack) {
            settleRetainedPlacement(level, position, pending);
        }
        // rolledBack is still true here only when the source could not be restored; the
        // reservation is then taken again so the placed egg stays recorded.
        if (!rolledBack || !pending.restoreSourceAfterDurableRollback()) {
            if (rolledBack) {
                settleRetainedPlacement(level, position, pending);
            }
            return PlacementCancellationOutcome.RETAINED;
        }
        return PlacementCancellationOutcome.ROLLED_BACK;
    }

    /** The bound source stack must be saved to player data before the placement is cancelled. */
    private static boolean persistBoundSourceBeforeCancellation(class_3218 level,
            PendingPlacementTransaction pending) {
        // Short-circuit order matters: the source is first put back in the hand with its original
        // count and payload, and only then saved and verified. An unbound source or a creative
        // template returns false at the first step.
        return pending.prepareBoundSourceForDurableCancellation()
                && pending.player instanceof class_3222 player
                && pending.liveStack.method_7909() instanceof DragonEggItem item
                && persistGeneratedSourceIdentity(level, player, item, pending.liveStack, pending.hand);
    }

    /**
     * Keeps the reservation. Only a durably retained reservation consumes the placed egg from the source
     * stack; otherwise the source stack is restored.
     */
    private static void settleRetainedPlacement(class_3218 level, class_2338 position,
            PendingPlacementTransaction pending) {
        // A verified reservation consumes one egg from the source; an unverified one puts back the
        // bound source or the original stack, while UNVERIFIED_RESERVATIONS keeps the egg for a
        // retry.
        if (retainPlacementReservationDurably(level, position, pending)) {
            pending.retainReservedPlacementStack();
        } else {
            pending.retainBoundSourceAfterUnverifiedReservation();
        }
    }

    private static boolean cancelPlacementTransaction(class_3218 level, class_2338 position,
            PendingPlacementTransaction pending) {
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(level.method_8503());
        UUID custodyId;
        boolean verified;
        // Supported and opaque transactions take parallel paths that differ only in ledger calls.
        // The verification target depends on discardGeneratedIdentity: the placed id must be gone,
        // or the original data must be ISSUED with no position.
        if (pending.placedData != null) {
            custodyId = pending.placedData.eggId();
            ledger.cancelPlacement(pending.placedData, pending.originalData, level.method_27983(), position,
                    pending.discardGeneratedIdentity, pending.boundGeneratedSource);
            verified = pending.discardGeneratedIdentity
                    ? DragonEggLifecycleLedger.flushAndVerifyAbsent(level.method_8503(), custodyId)
                    : DragonEggLifecycleLedger.flushAndVerify(level.method_8503(), pending.originalData,
                    DragonEggLifecycleLedger.LifetimeState.ISSUED, null, null, false);
        } else {
            custodyId = pending.placedOpaque.custodyId();
            ledger.cancelOpaquePlacement(pending.placedOpaque, pending.originalOpaque, level.method_27983(),
                    position, pending.discardGeneratedIdentity, pending.boundGeneratedSource);
            verified = pending.discardGeneratedIdentity
                    ? DragonEggLifecycleLedger.flushAndVerifyAbsent(level.method_8503(), custodyId)
                    : DragonEggLifecycleLedger.flushOpaqueAndVerify(level.method_8503(), pending.originalOpaque,
                    DragonEggLifecycleLedger.LifetimeState.ISSUED, null, null);
        }
        // On a failed verification the reservation is restored in memory and a checkpoint
        // requested; making it durable is left to settleRetainedPlacement.
        if (!verified) {
            retainPlacementReservation(level, position, pending);
            requestCheckpoint(level.method_8503());
            return false;
        }
        // On success the id leaves the unverified set and any frozen custody item carrying exactly
        // the placed egg is discarded, since the source stack will hold the egg again.
        removeUnverifiedReservation(level.method_8503(), custodyId);
        discardExactFrozenCustodyEntity(level.method_8503(), custodyId, pending);
        requestCheckpoint(level.method_8503());
        return true;
    }

    private static void retainPlacementReservation(class_3218 level, class_2338 position,
            PendingPlacementTransaction pending) {
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(level.method_8503());
        // Re-reserves in memory only; no WAL flush happens here.
        if (pending.placedData != null) {
            ledger.reserve(pending.placedData, level.method_27983(), position, pending.boundGeneratedSource);
        } else {
            ledger.reserveOpaque(pending.placedOpaque, level.method_27983(), position,
                    pending.boundGeneratedSource);
        }
    }

    private static boolean retainPlacementReservationDurably(class_3218 level, class_2338 position,
            PendingPlacementTransaction pending) {
        // Re-reserves, then writes the RESERVED record; a checkpoint is requested whether or not
        // the write verifies.
        retainPlacementReservation(level, position, pending);
        if (pending.placedData != null) {
            boolean verified = persistReservationWal(level, pending.placedData, position, false);
            requestCheckpoint(level.method_8503());
            return verified;
        }
        boolean verified = persistOpaqueReservationWal(level, pending.placedOpaque, position);
        requestCheckpoint(level.method_8503());
        return verified;
    }

    /** A placed block is removed only when it is exactly the pending one; any other block stays. */
    private static boolean rollbackExactPlacedBlock(class_3218 level, class_2338 position,
            PendingPlacementTransaction pending) {
        // True means nothing of this placement remains: no egg block, another species, or another
        // egg id; such a block is left untouched. False comes back when a same-species egg block
        // has no DragonEggBlockEntity, or the exact egg is still present after removal.
        if (!(level.method_8320(position).method_26204() instanceof DragonEggBlock current)) {
            return true;
        }
        DragonBreedingRules.Species placedSpecies = pending.placedData != null
                ? pending.placedData.species() : pending.placedOpaque.species();
        if (current.species() != placedSpecies) {
            return true;
        }
        if (level.method_8321(position) instanceof DragonEggBlockEntity egg) {
            boolean exact = pending.placedData != null
                    ? egg.snapshot().eggId().equals(pending.placedData.eggId())
                    : opaqueBlockCarries(egg, pending.placedOpaque);
            if (!exact) {
                return true;
            }
            // Removes the block with the false flag, then reads the position again, so a
            // replacement that reappears is detected rather than assumed gone.
            level.method_8650(position, false);
            if (!(level.method_8320(position).method_26204() instanceof DragonEggBlock remaining)) {
                return true;
            }
            if (remaining.species() != placedSpecies) {
                return true;
            }
            if (level.method_8321(position) instanceof DragonEggBlockEntity remainingEgg) {
                return pending.placedData != null
                        ? !remainingEgg.snapshot().eggId().equals(pending.placedData.eggId())
                        : !opaqueBlockCarries(remainingEgg, pending.placedOpaque);
            }
            return false;
        }
        return false;
    }

    private static void removeUnverifiedReservation(MinecraftServer server, UUID eggId) {
        // Same locking and empty-map cleanup as persistReservationWal, for the success case only.
        synchronized (UNVERIFIED_RESERVATIONS) {
            Map<UUID, PendingReservation> pending = UNVERIFIED_RESERVATIONS.get(server);
            if (pending == null) {
                return;
            }
            pending.remove(eggId);
            if (pending.isEmpty()) {
                UNVERIFIED_RESERVATIONS.remove(server);
            }
        }
    }

    private static void discardExactFrozenCustodyEntity(MinecraftServer server, UUID eggId,
            PendingPlacementTransaction pending) {
        // Looks up the egg's UUID in every loaded level; only an item entity with its own marker
        // and an exact payload match is removed with method_31472.
        for (class_3218 candidate : server.method_3738()) {
            class_1297 found = candidate.method_14190(eggId);
            if (found instanceof class_1542 item && hasCustodyMarker(item)) {
                boolean exact = pending.placedData != null ? itemCarries(item, pending.placedData)
                        : opaqueItemCarries(item, pending.placedOpaque);
                if (exact) {
                    item.method_31472();
                }
            }
        }
    }

    public static void requestCheckpoint(MinecraftServer server) {
        // Requests are coalesced: while a checkpoint runs a request only sets the follow-up flag,
        // while one is queued it is ignored, otherwise a task is queued. Example: three requests
        // in one tick queue a single task.
        synchronized (CHECKPOINT_SCHEDULED) {
            if (CHECKPOINT_RUNNING.contains(server)) {
                CHECKPOINT_FOLLOWUP.add(server);
                return;
            }
            if (!CHECKPOINT_SCHEDULED.add(server)) {
                return;
            }
        }
        // Queued outside the lock; the scheduled flag is already set, so a racing request cannot
        // queue a second task.
        server.method_18858(new class_3738(server.method_3780() + 1, () -> runCheckpoint(server)));
    }

    private static void runCheckpoint(MinecraftServer server) {
        // The server moves from scheduled to running in one locked step, so requests made from now
        // on become follow-ups.
        synchronized (CHECKPOINT_SCHEDULED) {
            CHECKPOINT_SCHEDULED.remove(server);
            CHECKPOINT_RUNNING.add(server);
        }
        try {
            // Each round runs the server save and then method_14617 on the player list; the loop
            // also ends once method_3750 returns true.
            while (!server.method_3750()) {
                server.method_3723(true, true, true);
                server.method_3760().method_14617();
                synchronized (CHECKPOINT_SCHEDULED) {
                    // Taking the follow-up flag and clearing running happen under one lock, so a
                    // request that arrives just after finds running cleared and queues a new task
                    // instead of being lost.
                    if (!CHECKPOINT_FOLLOWUP.remove(server)) {
                        CHECKPOINT_RUNNING.remove(server);
                        return;
                    }
                }
            }
        } finally {
            // Clears running even when a save throws, so later requests can schedule again.
            synchronized (CHECKPOINT_SCHEDULED) {
                CHECKPOINT_RUNNING.remove(server);
            }
        }
    }

    public static void afterSuccessfulLevelSave(class_3218 level, Set<UUID> persistedEntityIds) {
        // Advances records only for entities in persistedEntityIds, the set from
        // completeParentSaveProof of entities whose chunk writes completed. Each step flushes and
        // verifies the current state before taking the next one, and a failed flush of the next
        // state rolls the acknowledgement back.
        MinecraftServer server = level.method_8503();
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(server);
        boolean checkpointRequired = false;
        for (DragonEggLifecycleLedger.RecoverySnapshot snapshot : ledger.recoverySnapshots()) {
            if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.MOVING
                    || snapshot.state() == DragonEggLifecycleLedger.LifetimeState.UNLOCKING) {
                // An entity not proven saved is left for a later save.
                if (!persistedEntityIds.contains(snapshot.data().eggId())) {
                    continue;
                }
                class_1297 entity = level.method_14190(snapshot.data().eggId());
                // The entity found in this level must also be the only loaded entity with that
                // UUID; a duplicate elsewhere or a different instance skips the record.
                EntityLookup lookup = findLoadedEntity(server, snapshot.data().eggId());
                if (lookup.conflicting() || lookup.entity() != entity) {
                    continue;
                }
                if (entity instanceof class_1542 item) {
                    // The item must carry exactly the ledger data, the egg block at the recorded
                    // position must be gone, and the current state must verify on disk before the
                    // record moves on.
                    if (itemCarries(item, snapshot.data()) && clearExactRecoveryEgg(server, snapshot)
                            && DragonEggLifecycleLedger.flushAndVerify(server, snapshot.data(),
                            snapshot.state(), snapshot.dimension(), snapshot.position(), false)) {
                        // MOVING enters the durable-release unlock step; the item stays locked and
                        // a checkpoint is needed so a later save can confirm it.
                        if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.MOVING
                                && ledger.beginDurableReleaseUnlock(snapshot.data().eggId()).isPresent()) {
                            lockCustodyItem(item);
                            checkpointRequired = true;
                        } else if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.UNLOCKING) {
                            DragonEggLifecycleLedger.CommitLocation location = ledger
                                    .acknowledgeDurableRelease(snapshot.data().eggId()).orElse(null);
                            if (location != null) {
                                if (DragonEggLifecycleLedger.flushAndVerify(server, snapshot.data(),
                                        DragonEggLifecycleLedger.LifetimeState.ISSUED, null, null, false)) {
                                    unlockCustodyItem(item);
                                } else {
                                    ledger.rollbackAcknowledgedRelease(location);
                                    lockCustodyItem(item);
                                }
                                checkpointRequired = true;
                            }
                        }
                    }
                }
                continue;
            }
            // Only COMMITTING records of saved entities reach the hatch-commit path.
            if (snapshot.state() != DragonEggLifecycleLedger.LifetimeState.COMMITTING
                    || !persistedEntityIds.contains(snapshot.data().eggId())) {
                continue;
            }
            class_1297 entity = level.method_14190(snapshot.data().eggId());
            EntityLookup lookup = findLoadedEntity(server, snapshot.data().eggId());
            // The saved entity must be a live tamed hatchling matching species, appearance seed
            // and owner, and COMMITTING must verify again before the commit is acknowledged.
            if (lookup.conflicting() || lookup.entity() != entity || !matches(snapshot, entity)
                    || !DragonEggLifecycleLedger.flushAndVerify(server, snapshot.data(),
                    DragonEggLifecycleLedger.LifetimeState.COMMITTING, snapshot.dimension(),
                    snapshot.position(), false)) {
                continue;
            }
            DragonEggLifecycleLedger.CommitLocation location = ledger
                    .acknowledgeDurableCommit(snapshot.data().eggId()).orElse(null);
            if (location != null) {
                // Once HATCHED is durable the commit tag is removed, the egg block at the commit
                // location is removed if it still holds this id, the profile is attached, and the
                // hatch advancement is granted only if a profile for this dragon and owner is
                // found.
                if (DragonEggLifecycleLedger.flushAndVerify(server, snapshot.data(),
                        DragonEggLifecycleLedger.LifetimeState.HATCHED, null, null, false)) {
                    unlockCommittingHatchling(entity);
                    removeExactRecoveryEgg(server, snapshot.data().eggId(), location);
                    DragonProfileServerService.attachLoadedProfile(level, (HatchableDragon) entity);
                    if (DragonProfilesSavedData.get(server)
                            .findDragon(entity.method_5667(), snapshot.data().owner()).isPresent()) {
                        BDAAdvancements.hatched(level, snapshot.data().owner(), entity);
                    }
                } else {
                    // A failed HATCHED flush restores the commit and re-tags the hatchling, so a
                    // later save retries.
                    ledger.rollbackAcknowledgedCommit(location);
                    lockCommittingHatchling(entity);
                }
                checkpointRequired = true;
            }
        }
        for (DragonEggLifecycleLedger.OpaqueRecoverySnapshot snapshot :
                ledger.opaqueRecoverySnapshots()) {
            // Opaque records have no hatch path; only MOVING and UNLOCKING of saved items are
            // advanced, with the same rules as the supported loop.
            if ((snapshot.state() != DragonEggLifecycleLedger.LifetimeState.MOVING
                    && snapshot.state() != DragonEggLifecycleLedger.LifetimeState.UNLOCKING)
                    || !persistedEntityIds.contains(snapshot.custody().custodyId())) {
                continue;
            }
            class_1297 entity = level.method_14190(snapshot.custody().custodyId());
            EntityLookup lookup = findLoadedEntity(server, snapshot.custody().custodyId());
            if (lookup.conflicting() || lookup.entity() != entity || !(entity instanceof class_1542 item)
                    || !opaqueItemCarries(item, snapshot.custody())
                    || !clearExactOpaqueRecoveryEgg(server, snapshot)
                    || !DragonEggLifecycleLedger.flushOpaqueAndVerify(server, snapshot.custody(),
                    snapshot.state(), snapshot.dimension(), snapshot.position())) {
                continue;
            }
            if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.MOVING
                    && ledger.beginDurableOpaqueReleaseUnlock(snapshot.custody().custodyId()).isPresent()) {
                lockCustodyItem(item);
                checkpointRequired = true;
            } else if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.UNLOCKING) {
                DragonEggLifecycleLedger.CommitLocation location = ledger
                        .acknowledgeDurableOpaqueRelease(snapshot.custody().custodyId()).orElse(null);
                if (location != null) {
                    if (DragonEggLifecycleLedger.flushOpaqueAndVerify(server, snapshot.custody(),
                            DragonEggLifecycleLedger.LifetimeState.ISSUED, null, null)) {
                        unlockCustodyItem(item);
                    } else {
                        ledger.rollbackAcknowledgedOpaqueRelease(location);
                        lockCustodyItem(item);
                    }
                    checkpointRequired = true;
                }
            }
        }
        // One checkpoint covers every record advanced in this call.
        if (checkpointRequired) {
            requestCheckpoint(server);
        }
    }

    /** Opens a parent-reset proof frame that wraps one level save. */
    public static void beginParentSaveProof(class_3218 level) {
        // Frames nest; recordParentSaveProof and completeParentSaveProof act only when the top
        // frame belongs to the same level.
        Deque<ParentSaveProofFrame> frames = PARENT_SAVE_PROOF_FRAMES.get();
        if (frames == null) {
            frames = new ArrayDeque<>();
            PARENT_SAVE_PROOF_FRAMES.set(frames);
        }
        frames.push(new ParentSaveProofFrame(level));
    }

    /** Records which entities and parent resets a serialized chunk proves once its write completes. */
    public static void recordParentSaveProof(class_3218 level,
            @Nullable class_2487 serializedChunk, CompletableFuture<Void> write) {
        Deque<ParentSaveProofFrame> frames = PARENT_SAVE_PROOF_FRAMES.get();
        // Ignored without an open frame, for a null chunk, or when the top frame is for another
        // level.
        if (frames == null || frames.isEmpty() || serializedChunk == null) {
            return;
        }
        ParentSaveProofFrame frame = frames.peek();
        if (frame.level != level) {
            return;
        }
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(level.method_8503());
        Set<DragonEggLifecycleLedger.PendingParentReset> parentProofs = new HashSet<>();
        // The proof is computed now from the chunk as serialized, but counts only once its write
        // completes.
        for (DragonEggLifecycleLedger.PendingParentReset pending : ledger.pendingParentResets()) {
            if (serializedParentResetProof(serializedChunk, pending.parentId())) {
                parentProofs.add(pending);
            }
        }
        Set<UUID> entityIds = serializedEntityIds(serializedChunk);
        // thenApply ties the proof to the write, so a failed write yields an exceptional future
        // and no proof.
        frame.writes.add(write.thenApply(ignored -> new SerializedChunkProof(entityIds, parentProofs)));
    }

    /** Waits for the recorded chunk writes and acknowledges the parent resets they prove. */
    public static Set<UUID> completeParentSaveProof(class_3218 level) {
        Deque<ParentSaveProofFrame> frames = PARENT_SAVE_PROOF_FRAMES.get();
        if (frames == null || frames.isEmpty() || frames.peek().level != level) {
            return Set.of();
        }
        ParentSaveProofFrame frame = frames.peek();
        MinecraftServer server = level.method_8503();
        Set<UUID> persistedEntityIds = new HashSet<>();
        Set<DragonEggLifecycleLedger.PendingParentReset> provenParents = new HashSet<>();
        // join blocks on each write; a failed one throws a RuntimeException that is swallowed, so
        // its entities and resets are not counted.
        for (CompletableFuture<SerializedChunkProof> write : frame.writes) {
            try {
                SerializedChunkProof proof = write.join();
                persistedEntityIds.addAll(proof.entityIds());
                provenParents.addAll(proof.parentResets());
            } catch (RuntimeException ignored) {}
        }
        boolean checkpointRequired = false;
        for (DragonEggLifecycleLedger.PendingParentReset pending : provenParents) {
            EntityLookup lookup = findLoadedEntity(server, pending.parentId());
            // A proven reset is acknowledged only when the parent UUID has no conflicting
            // instances and is either unloaded or loaded in this level; game time and 6000 go to
            // the ledger.
            if (!lookup.conflicting() && (lookup.entity() == null || lookup.entity().method_37908() == level)
                    && DragonEggLifecycleLedger.acknowledgeSavedParentReset(server, pending.eggId(),
                    pending.parentId(), level.method_8510(), 6000)) {
                checkpointRequired = true;
            }
        }
        if (checkpointRequired) {
            requestCheckpoint(server);
        }
        // Returns an immutable copy; the frame itself stays until endParentSaveProof.
        return Set.copyOf(persistedEntityIds);
    }

    public static void endParentSaveProof(class_3218 level) {
        Deque<ParentSaveProofFrame> frames = PARENT_SAVE_PROOF_FRAMES.get();
        // Pops the top frame whatever its level and drops its futures; the thread-local is removed
        // when the stack empties.
        if (frames != null && !frames.isEmpty()) {
            ParentSaveProofFrame frame = frames.pop();
            frame.writes.clear();
            if (frames.isEmpty()) {
                PARENT_SAVE_PROOF_FRAMES.remove();
            }
        }
    }

    static boolean serializedParentResetProof(class_2487 serializedChunk, UUID parentId) {
        // Needs an Entities list. The parent must appear exactly once across the entity tree, and
        // that entry must have a positive int Age and an int InLove of at most 0. Example: two
        // copies of the parent, or one with Age 0, give no proof.
        if (!serializedChunk.method_10573("Entities", 9)) {
            return false;
        }
        SerializedResetProof proof = inspectSerializedEntities(serializedChunk.method_10554("Entities", 10),
                parentId, 0);
        return proof.matches() == 1 && proof.valid();
    }

    private static Set<UUID> serializedEntityIds(class_2487 serializedChunk) {
        if (!serializedChunk.method_10573("Entities", 9)) {
            return Set.of();
        }
        // Counts every UUID across entities and their passengers and keeps only those seen once,
        // so an id appearing twice in one chunk is not treated as saved.
        Map<UUID, Integer> counts = new HashMap<>();
        collectSerializedEntityIds(serializedChunk.method_10554("Entities", 10), counts, 0);
        Set<UUID> unique = new HashSet<>();
        counts.forEach((id, count) -> {
            if (count == 1) {
                unique.add(id);
            }
        });
        return Set.copyOf(unique);
    }

    private static void collectSerializedEntityIds(class_2499 entities, Map<UUID, Integer> counts, int depth) {
        // Recursion stops past depth 32; deeper passengers are not counted.
        if (depth > 32) {
            return;
        }
        for (int i = 0; i < entities.size(); i++) {
            class_2487 entity = entities.method_10602(i);
            if (entity.method_25928("UUID")) {
                counts.merge(entity.method_25926("UUID"), 1, Integer::sum);
            }
            if (entity.method_10573("Passengers", 9)) {
                collectSerializedEntityIds(entity.method_10554("Passengers", 10), counts, depth + 1);
            }
        }
    }

    private static SerializedResetProof inspectSerializedEntities(class_2499 entities, UUID parentId, int depth) {
        // Past depth 32 the whole result is invalid, so a chain that deep can never prove a reset.
        if (depth > 32) {
            return SerializedResetProof.invalid();
        }
        int matches = 0;
        boolean valid = true;
        for (int i = 0; i < entities.size(); i++) {
            class_2487 entity = entities.method_10602(i);
            if (entity.method_25928("UUID") && entity.method_25926("UUID").equals(parentId)) {
                matches++;
                // valid is ANDed over every match, so one bad copy spoils the proof even if
                // another copy is fine.
                valid &= entity.method_10573("Age", 3) && entity.method_10550("Age") > 0
                        && entity.method_10573("InLove", 3) && entity.method_10550("InLove") <= 0;
            }
            if (entity.method_10573("Passengers", 9)) {
                SerializedResetProof nested = inspectSerializedEntities(
                        entity.method_10554("Passengers", 10), parentId, depth + 1);
                matches += nested.matches();
                valid &= nested.valid();
            }
        }
        return new SerializedResetProof(matches, valid);
    }

    public static boolean onEntityLoaded(class_3218 level, class_1297 entity) {
        // Only item entities and hatchlings are considered; everything else returns false. A UUID
        // conflict returns true before any ledger change.
        if (!(entity instanceof class_1542) && !(entity instanceof HatchableDragon)) {
            return false;
        }
        if (hasLoadedIdentityConflict(level.method_8503(), entity)) {
            return true;
        }
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(level.method_8503());
        // A parent with a pending reset has it applied on load: the value from method_5618 is
        // raised to at least 6000 and method_6477 is called, then a checkpoint is asked for. The
        // saved-chunk proof later looks for a positive Age and a non-positive InLove.
        if (entity instanceof HatchableDragon && entity instanceof class_1429 parent
                && ledger.hasPendingParentReset(entity.method_5667())) {
            parent.method_5614(Math.max(parent.method_5618(), 6000));
            parent.method_6477();
            requestCheckpoint(level.method_8503());
        }
        DragonEggLifecycleLedger.IdentitySnapshot snapshot = ledger
                .identitySnapshot(entity.method_5667()).orElse(null);
        if (entity instanceof HatchableDragon) {
            return reconcileLoadedHatchling(level, entity, ledger, snapshot);
        }
        class_1542 item = (class_1542) entity;
        DragonEggLifecycleLedger.OpaqueIdentitySnapshot opaqueSnapshot = ledger
                .opaqueIdentitySnapshot(entity.method_5667()).orElse(null);
        // An item with an opaque record takes the opaque path even if a supported record also
        // exists.
        if (opaqueSnapshot != null) {
            return reconcileLoadedOpaqueCustody(level, item, ledger, opaqueSnapshot);
        }
        // No ledger record: an item carrying its own marker is adopted as ISSUED custody, trying
        // the supported payload first and the opaque one second.
        if (snapshot == null) {
            DragonEggData orphan = markedCustodyData(item);
            if (orphan != null && ledger.adoptMarkedIssuedCustody(orphan, level.method_8510(), 6000)) {
                finishIssuedCustodyHealing(level.method_8503(), item, orphan);
                return false;
            }
            OpaqueDragonEggCustody opaqueOrphan = markedOpaqueCustody(item);
            if (opaqueOrphan != null && ledger.adoptMarkedOpaqueIssuedCustody(opaqueOrphan)) {
                finishOpaqueIssuedCustodyHealing(level.method_8503(), item, opaqueOrphan);
            }
            return false;
        }
        // RESERVED accepts an item that is ahead of the ledger. An incompatible item is locked. A
        // frozen item at the reserved spot with no egg block is adopted as an interrupted release
        // and MOVING is written; otherwise true is returned.
        if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.RESERVED) {
            DragonEggData custodyData = compatibleForwardCustodyData(item, snapshot.data());
            if (custodyData == null) {
                lockCustodyItem(item);
                return false;
            }
            if (isPreWalReleaseCandidate(level, item, snapshot)
                    && ledger.adoptInterruptedRelease(custodyData, snapshot.dimension(), snapshot.position())) {
                lockCustodyItem(item);
                DragonEggLifecycleLedger.flushAndVerify(level.method_8503(), custodyData,
                        DragonEggLifecycleLedger.LifetimeState.MOVING, snapshot.dimension(),
                        snapshot.position(), false);
                requestCheckpoint(level.method_8503());
                return false;
            }
            return true;
        }
        // An ISSUED record with a marked compatible item is adopted again and unlocked only once
        // ISSUED verifies.
        if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.ISSUED && hasCustodyMarker(item)) {
            DragonEggData custodyData = compatibleForwardCustodyData(item, snapshot.data());
            if (custodyData != null && ledger.adoptMarkedIssuedCustody(custodyData, level.method_8510(), 6000)) {
                finishIssuedCustodyHealing(level.method_8503(), item, custodyData);
                return false;
            }
        }
        // From here the item must carry exactly the ledger data; otherwise it is locked and left.
        if (!itemCarries(item, snapshot.data())) {
            lockCustodyItem(item);
            return false;
        }
        return switch (snapshot.state()) {
            // Unreachable, since RESERVED returned above; the arm keeps the switch exhaustive.
            case RESERVED -> throw new IllegalStateException("RESERVED handled before strict custody comparison");
            // MOVING and UNLOCKING keep the item frozen and remove a matching egg block still at
            // the recorded position.
            case MOVING, UNLOCKING -> {
                lockCustodyItem(item);
                clearExactRecoveryEgg(level.method_8503(),
                        new DragonEggLifecycleLedger.RecoverySnapshot(snapshot.state(), snapshot.data(),
                                snapshot.dimension(), snapshot.position()));
                requestCheckpoint(level.method_8503());
                yield false;
            }
            // ISSUED without a marker, or after a failed adoption, simply unlocks the item.
            case ISSUED -> {
                unlockCustodyItem(item);
                requestCheckpoint(level.method_8503());
                yield false;
            }
            case COMMITTING, HATCHED -> true;
        };
    }

    private static boolean reconcileLoadedOpaqueCustody(class_3218 level, class_1542 item,
            DragonEggLifecycleLedger ledger, DragonEggLifecycleLedger.OpaqueIdentitySnapshot snapshot) {
        // Mirrors the supported path for opaque custody, but only with exact payload comparison,
        // no forward-compatible variant, and ISSUED healing inside the switch.
        if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.RESERVED) {
            if (!opaqueItemCarries(item, snapshot.custody())) {
                lockCustodyItem(item);
                return false;
            }
            if (isPreWalOpaqueReleaseCandidate(level, item, snapshot)
                    && ledger.adoptInterruptedOpaqueRelease(snapshot.custody(), snapshot.dimension(),
                    snapshot.position())) {
                lockCustodyItem(item);
                DragonEggLifecycleLedger.flushOpaqueAndVerify(level.method_8503(), snapshot.custody(),
                        DragonEggLifecycleLedger.LifetimeState.MOVING, snapshot.dimension(), snapshot.position());
                requestCheckpoint(level.method_8503());
                return false;
            }
            return true;
        }
        if (!opaqueItemCarries(item, snapshot.custody())) {
            lockCustodyItem(item);
            return false;
        }
        return switch (snapshot.state()) {
            case RESERVED -> throw new IllegalStateException("RESERVED handled above");
            case MOVING, UNLOCKING -> {
                lockCustodyItem(item);
                clearExactOpaqueRecoveryEgg(level.method_8503(), new DragonEggLifecycleLedger
                        .OpaqueRecoverySnapshot(snapshot.state(), snapshot.custody(), snapshot.dimension(),
                        snapshot.position()));
                requestCheckpoint(level.method_8503());
                yield false;
            }
            case ISSUED -> {
                if (hasCustodyMarker(item) && ledger.adoptMarkedOpaqueIssuedCustody(snapshot.custody())) {
                    finishOpaqueIssuedCustodyHealing(level.method_8503(), item, snapshot.custody());
                } else {
                    unlockCustodyItem(item);
                    requestCheckpoint(level.method_8503());
                }
                yield false;
            }
            case COMMITTING, HATCHED -> true;
        };
    }

    private static boolean reconcileLoadedHatchling(class_3218 level, class_1297 entity,
            DragonEggLifecycleLedger ledger, DragonEggLifecycleLedger.IdentitySnapshot snapshot) {
        // A hatchling the ledger cannot match returns whether it carries the commit tag. For a
        // match, MOVING, UNLOCKING and ISSUED return true, and the other states tag or untag it
        // and return false.
        boolean custodyTagged = entity.method_5752().contains(HATCH_COMMIT_TAG);
        if (snapshot == null || !matches(snapshot.data(), entity)) {
            return custodyTagged;
        }
        switch (snapshot.state()) {
            case MOVING, UNLOCKING, ISSUED -> {
                return true;
            }
            case RESERVED -> {
                // COMMITTED writes the COMMITTING WAL; ALREADY_COMMITTING only re-tags, since the
                // record already exists. Any other result returns the tag state.
                DragonEggLifecycleLedger.CommitResult result = ledger.commit(snapshot.data(),
                        snapshot.dimension(), snapshot.position());
                if (result == DragonEggLifecycleLedger.CommitResult.COMMITTED
                        || result == DragonEggLifecycleLedger.CommitResult.ALREADY_COMMITTING) {
                    lockCommittingHatchling(entity);
                    if (result == DragonEggLifecycleLedger.CommitResult.COMMITTED) {
                        persistHatchCommitWal(level, snapshot.data(), snapshot.position());
                    }
                    requestCheckpoint(level.method_8503());
                    return false;
                }
                return custodyTagged;
            }
            case COMMITTING -> {
                lockCommittingHatchling(entity);
                requestCheckpoint(level.method_8503());
                return false;
            }
            case HATCHED -> {
                // Only a tagged HATCHED hatchling needs an untag and checkpoint; an untagged one
                // is already settled.
                if (custodyTagged) {
                    unlockCommittingHatchling(entity);
                    requestCheckpoint(level.method_8503());
                }
                return false;
            }
        }
        return custodyTagged;
    }

    /** Marks a freshly created custody item as locked. */
    public static void prepareNewCustodyItem(class_1542 item) {
        // Locking sets the marker to the item's own UUID before any ledger record exists, so
        // onEntityLoaded can adopt it as orphan custody.
        lockCustodyItem(item);
    }

    public static void prepareNewHatchling(class_1297 entity) {
        // The commit tag is present from creation until afterSuccessfulLevelSave sees HATCHED
        // verified.
        lockCommittingHatchling(entity);
    }

    public static boolean isFrozenCustodyItem(class_3218 level, class_1542 item) {
        // True for an item that carries its own marker and a parsable payload, or that exactly
        // carries a ledger record in MOVING, UNLOCKING, or ISSUED while still marked. && binds
        // tighter than ||, so the marker only matters for ISSUED.
        if (hasCustodyMarker(item) && (markedCustodyData(item) != null
                || markedOpaqueCustody(item) != null)) {
            return true;
        }
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(level.method_8503());
        DragonEggLifecycleLedger.IdentitySnapshot snapshot = ledger.identitySnapshot(item.method_5667()).orElse(null);
        if (snapshot != null && itemCarries(item, snapshot.data()) && (snapshot.state()
                == DragonEggLifecycleLedger.LifetimeState.MOVING || snapshot.state()
                == DragonEggLifecycleLedger.LifetimeState.UNLOCKING || snapshot.state()
                == DragonEggLifecycleLedger.LifetimeState.ISSUED && hasCustodyMarker(item))) {
            return true;
        }
        DragonEggLifecycleLedger.OpaqueIdentitySnapshot opaque = ledger.opaqueIdentitySnapshot(item.method_5667())
                .orElse(null);
        return opaque != null && opaqueItemCarries(item, opaque.custody()) && (opaque.state()
                == DragonEggLifecycleLedger.LifetimeState.MOVING || opaque.state()
                == DragonEggLifecycleLedger.LifetimeState.UNLOCKING || opaque.state()
                == DragonEggLifecycleLedger.LifetimeState.ISSUED && hasCustodyMarker(item));
    }

    public static void tick(MinecraftServer server) {
        // floorMod keeps the test correct even for a negative tick count.
        if (Math.floorMod(server.method_3780(), RECOVERY_INTERVAL_TICKS) != 0) {
            return;
        }
        // Pending unlocks and opaque recovery run before the supported walk on every pass, even
        // when the supported list is empty.
        retryPendingIssuedUnlocks(server);
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(server);
        tickOpaqueRecovery(server, ledger);
        List<DragonEggLifecycleLedger.RecoverySnapshot> snapshots = ledger.recoverySnapshots();
        // An empty list drops the cursor so the walk restarts at index 0 later.
        if (snapshots.isEmpty()) {
            synchronized (RECOVERY_CURSORS) {
                RECOVERY_CURSORS.remove(server);
            }
            return;
        }
        int cursor;
        synchronized (RECOVERY_CURSORS) {
            // floorMod wraps a stored cursor that exceeds a shrunken list; for example cursor 10
            // with 6 snapshots starts at 4.
            cursor = Math.floorMod(RECOVERY_CURSORS.getOrDefault(server, 0), snapshots.size());
        }
        // Example: 20 snapshots from cursor 16 inspect indices 16 to 19 and 0 to 3, then store (16
        // + 8) % 20 = 4. With 5 snapshots all are seen and the cursor stays put.
        int inspected = Math.min(MAX_RECOVERY_RECORDS_PER_PASS, snapshots.size());
        for (int offset = 0; offset < inspected; offset++) {
            DragonEggLifecycleLedger.RecoverySnapshot snapshot = snapshots.get((cursor + offset) % snapshots.size());
            class_3218 level = server.method_3847(snapshot.dimension());
            if (level == null) {
                continue;
            }
            if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.MOVING
                    || snapshot.state() == DragonEggLifecycleLedger.LifetimeState.UNLOCKING) {
                EntityLookup custody = findLoadedEntity(server, snapshot.data().eggId());
                // A conflicting UUID, or a loaded entity that is not an item exactly carrying the
                // data, stops recovery for this record.
                if (custody.conflicting() || (custody.entity() != null
                        && !(custody.entity() instanceof class_1542 item
                        && itemCarries(item, snapshot.data())))) {
                    continue;
                }
                // A loaded exact item is frozen and the egg block it came from is cleared.
                if (custody.entity() != null) {
                    lockCustodyItem((class_1542) custody.entity());
                    if (clearExactRecoveryEgg(server, snapshot)) {
                        requestCheckpoint(server);
                    }
                } else if (snapshot.state() != DragonEggLifecycleLedger.LifetimeState.UNLOCKING
                        && level.method_22340(snapshot.position())) {
                    if (level.method_8321(snapshot.position()) instanceof DragonEggBlockEntity egg
                            && egg.snapshot().eggId().equals(snapshot.data().eggId())) {
                        egg.reconcileRecoverySnapshot(snapshot.data(), false);
                        // The ledger rollback runs only if reconcile made the block data equal the
                        // snapshot.
                        if (egg.snapshot().equals(snapshot.data())
                                && ledger.rollbackInterruptedRelease(snapshot.data().eggId())) {
                            requestCheckpoint(server);
                        }
                    } else if (!(level.method_8320(snapshot.position()).method_26204()
                            instanceof DragonEggBlock)
                            && DragonEggLifecycleLedger.flushAndVerify(server, snapshot.data(),
                            DragonEggLifecycleLedger.LifetimeState.MOVING, snapshot.dimension(),
                            snapshot.position(), false)) {
                        synthesizeFrozenCustodyItem(level, snapshot);
                    }
                }
                continue;
            }
            // Other states look for a hatchling: a conflict or a non-matching loaded entity skips
            // the record.
            EntityLookup lookup = findLoadedEntity(server, snapshot.data().eggId());
            if (lookup.conflicting() || (lookup.entity() != null && !matches(snapshot, lookup.entity()))) {
                continue;
            }
            // matches returns false for a null entity, so these arms need an actual hatchling.
            if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.COMMITTING
                    && matches(snapshot, lookup.entity())) {
                lockCommittingHatchling(lookup.entity());
                requestCheckpoint(server);
            } else if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.RESERVED
                    && matches(snapshot, lookup.entity())) {
                DragonEggLifecycleLedger.CommitResult result = ledger.commit(snapshot.data(),
                        snapshot.dimension(), snapshot.position());
                if (result == DragonEggLifecycleLedger.CommitResult.COMMITTED
                        || result == DragonEggLifecycleLedger.CommitResult.ALREADY_COMMITTING) {
                    lockCommittingHatchling(lookup.entity());
                    if (result == DragonEggLifecycleLedger.CommitResult.COMMITTED) {
                        persistHatchCommitWal(level, snapshot.data(), snapshot.position());
                    }
                    requestCheckpoint(server);
                }
            } else if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.RESERVED) {
                // RESERVED without a hatchling restores the egg block, or falls back to a frozen
                // item when the block cannot be placed.
                recoverReservedRepresentation(level, snapshot, ledger);
            } else {
                // Remaining states put back or reconcile the egg block at the recorded position.
                restoreRecoveryEgg(level, snapshot);
            }
        }
        synchronized (RECOVERY_CURSORS) {
            // Stored modulo the current list size, so the next pass continues where this one
            // stopped.
            RECOVERY_CURSORS.put(server, (cursor + inspected) % snapshots.size());
        }
    }

    private static void tickOpaqueRecovery(MinecraftServer server, DragonEggLifecycleLedger ledger) {
        // Same cursor handling as tick, over opaque snapshots, with its own cursor map.
        List<DragonEggLifecycleLedger.OpaqueRecoverySnapshot> snapshots = ledger.opaqueRecoverySnapshots();
        if (snapshots.isEmpty()) {
            synchronized (OPAQUE_RECOVERY_CURSORS) {
                OPAQUE_RECOVERY_CURSORS.remove(server);
            }
            return;
        }
        int cursor;
        synchronized (OPAQUE_RECOVERY_CURSORS) {
            cursor = Math.floorMod(OPAQUE_RECOVERY_CURSORS.getOrDefault(server, 0), snapshots.size());
        }
        int inspected = Math.min(MAX_RECOVERY_RECORDS_PER_PASS, snapshots.size());
        for (int offset = 0; offset < inspected; offset++) {
            DragonEggLifecycleLedger.OpaqueRecoverySnapshot snapshot = snapshots.get((cursor + offset)
                    % snapshots.size());
            class_3218 level = server.method_3847(snapshot.dimension());
            if (level == null) {
                continue;
            }
            EntityLookup custody = findLoadedEntity(server, snapshot.custody().custodyId());
            // Same checks as the supported MOVING branch, but here they are applied to every
            // state.
            if (custody.conflicting() || (custody.entity() != null
                    && !(custody.entity() instanceof class_1542 item
                    && opaqueItemCarries(item, snapshot.custody())))) {
                continue;
            }
            if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.MOVING
                    || snapshot.state() == DragonEggLifecycleLedger.LifetimeState.UNLOCKING) {
                if (custody.entity() != null) {
                    lockCustodyItem((class_1542) custody.entity());
                    if (clearExactOpaqueRecoveryEgg(server, snapshot)) {
                        requestCheckpoint(server);
                    }
                } else if (snapshot.state() != DragonEggLifecycleLedger.LifetimeState.UNLOCKING
                        && level.method_22340(snapshot.position())) {
                    if (level.method_8321(snapshot.position()) instanceof DragonEggBlockEntity egg
                            && opaqueBlockCarries(egg, snapshot.custody())) {
                        egg.reconcileOpaqueRecoverySnapshot(snapshot.custody());
                        if (ledger.rollbackInterruptedOpaqueRelease(snapshot.custody().custodyId())) {
                            requestCheckpoint(server);
                        }
                    } else if (!(level.method_8320(snapshot.position()).method_26204()
                            instanceof DragonEggBlock)
                            && DragonEggLifecycleLedger.flushOpaqueAndVerify(server, snapshot.custody(),
                            DragonEggLifecycleLedger.LifetimeState.MOVING, snapshot.dimension(),
                            snapshot.position())) {
                        synthesizeFrozenOpaqueCustodyItem(level, snapshot);
                    }
                }
            } else if (snapshot.state() == DragonEggLifecycleLedger.LifetimeState.RESERVED) {
                // A loaded exact item under RESERVED is just frozen; without one the reserved
                // block is recovered.
                if (custody.entity() != null) {
                    lockCustodyItem((class_1542) custody.entity());
                } else {
                    recoverReservedOpaqueRepresentation(level, snapshot, ledger);
                }
            }
        }
        synchronized (OPAQUE_RECOVERY_CURSORS) {
            OPAQUE_RECOVERY_CURSORS.put(server, (cursor + inspected) % snapshots.size());
        }
    }

    public static boolean isPendingHatchCommit(class_3218 level, UUID eggId) {
        // True only for COMMITTING; an unknown id gives an empty Optional and false.
        return DragonEggLifecycleLedger.get(level.method_8503()).lifetimeState(eggId)
                .filter(DragonEggLifecycleLedger.LifetimeState.COMMITTING::equals).isPresent();
    }

    private static boolean matches(DragonEggLifecycleLedger.RecoverySnapshot snapshot, class_1297 entity) {
        return matches(snapshot.data(), entity);
    }

    private static boolean matches(DragonEggData data, class_1297 entity) {
        // Requires a live, not removed, tamed HatchableDragon with the data's species, appearance
        // seed and owner; a null owner in the data never matches.
        return entity != null && entity.method_5805() && !entity.method_31481()
                && entity instanceof HatchableDragon dragon
                && dragon.dragonEggSpecies() == data.species()
                && dragon.matchesHatchAppearanceSeed(data.appearanceSeed())
                && entity instanceof class_1321 tamed
                && tamed.method_6181()
                && data.owner() != null && data.owner().equals(tamed.method_6139());
    }

    /** Finds a loaded entity by UUID, reporting a conflict if several loaded levels hold different ones. */
    private static EntityLookup findLoadedEntity(MinecraftServer server, UUID entityId) {
        // Removed entities are skipped. Example: two different instances with the same UUID in two
        // levels give a conflict with no entity; the same instance seen twice is fine.
        class_1297 found = null;
        for (class_3218 level : server.method_3738()) {
            class_1297 candidate = level.method_14190(entityId);
            if (candidate == null || candidate.method_31481()) {
                continue;
            }
            if (found != null && found != candidate) {
                return new EntityLookup(null, true);
            }
            found = candidate;
        }
        return new EntityLookup(found, false);
    }

    private static boolean hasLoadedIdentityConflict(MinecraftServer server, class_1297 incoming) {
        EntityLookup canonical = findLoadedEntity(server, incoming.method_5667());
        // Also a conflict when another instance already holds the UUID, even if no level holds
        // two.
        return canonical.conflicting() || canonical.entity() != null && canonical.entity() != incoming;
    }

    /** Unlocks the item once ISSUED is durable; otherwise keeps it locked and queues a retry. */
    private static void finishIssuedCustodyHealing(MinecraftServer server, class_1542 item,
            DragonEggData data) {
        // The verification result decides the unlock set, the lock state and nothing else; a
        // checkpoint is requested either way.
        boolean verified = DragonEggLifecycleLedger.flushAndVerify(server, data,
                DragonEggLifecycleLedger.LifetimeState.ISSUED, null, null, false);
        synchronized (PENDING_ISSUED_UNLOCKS) {
            Set<UUID> pending = PENDING_ISSUED_UNLOCKS.computeIfAbsent(server,
                    ignored -> new HashSet<>());
            if (verified) {
                pending.remove(data.eggId());
            } else {
                pending.add(data.eggId());
            }
            if (pending.isEmpty()) {
                PENDING_ISSUED_UNLOCKS.remove(server);
            }
        }
        if (verified) {
            unlockCustodyItem(item);
        } else {
            lockCustodyItem(item);
        }
        requestCheckpoint(server);
    }

    private static void finishOpaqueIssuedCustodyHealing(MinecraftServer server, class_1542 item,
            OpaqueDragonEggCustody custody) {
        // Same as finishIssuedCustodyHealing for opaque custody, sharing the same pending set.
        boolean verified = DragonEggLifecycleLedger.flushOpaqueAndVerify(server, custody,
                DragonEggLifecycleLedger.LifetimeState.ISSUED, null, null);
        synchronized (PENDING_ISSUED_UNLOCKS) {
            Set<UUID> pending = PENDING_ISSUED_UNLOCKS.computeIfAbsent(server, ignored -> new HashSet<>());
            if (verified) {
                pending.remove(custody.custodyId());
            } else {
                pending.add(custody.custodyId());
            }
            if (pending.isEmpty()) {
                PENDING_ISSUED_UNLOCKS.remove(server);
            }
        }
        if (verified) {
            unlockCustodyItem(item);
        } else {
            lockCustodyItem(item);
        }
        requestCheckpoint(server);
    }

    private static void retryPendingIssuedUnlocks(MinecraftServer server) {
        Set<UUID> pending;
        synchronized (PENDING_ISSUED_UNLOCKS) {
            // Works on a copy so healing can change the live set during the loop. Ids whose item
            // is not loaded, or has a conflict, stay pending.
            pending = new HashSet<>(PENDING_ISSUED_UNLOCKS.getOrDefault(server, Set.of()));
        }
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(server);
        for (UUID eggId : pending) {
            EntityLookup lookup = findLoadedEntity(server, eggId);
            if (lookup.conflicting() || !(lookup.entity() instanceof class_1542 item)) {
                continue;
            }
            DragonEggLifecycleLedger.IdentitySnapshot snapshot = ledger.identitySnapshot(eggId).orElse(null);
            if (snapshot != null && snapshot.state() == DragonEggLifecycleLedger.LifetimeState.ISSUED) {
                DragonEggData custodyData = compatibleForwardCustodyData(item, snapshot.data());
                // Adoption must succeed again before the ISSUED flush is retried.
                if (custodyData != null && ledger.adoptMarkedIssuedCustody(custodyData,
                        item.method_37908().method_8510(), 6000)) {
                    finishIssuedCustodyHealing(server, item, custodyData);
                }
                continue;
            }
            DragonEggLifecycleLedger.OpaqueIdentitySnapshot opaque = ledger.opaqueIdentitySnapshot(eggId)
                    .orElse(null);
            if (opaque != null && opaque.state() == DragonEggLifecycleLedger.LifetimeState.ISSUED
                    && opaqueItemCarries(item, opaque.custody())
                    && ledger.adoptMarkedOpaqueIssuedCustody(opaque.custody())) {
                finishOpaqueIssuedCustodyHealing(server, item, opaque.custody());
            }
        }
    }

    private static boolean itemCarries(class_1542 item, DragonEggData data) {
        // Exact check: matching item species, a supported payload whose DragonEggId equals the egg
        // id, and full equality of the loaded data with species forced to the ledger's.
        if (!(item.method_6983().method_7909() instanceof DragonEggItem dragonItem)
                || dragonItem.species() != data.species()) {
            return false;
        }
        class_2487 payload = item.method_6983().method_57825(class_9334.field_49611, class_9279.field_49302)
                .method_57461();
        if (!DragonEggData.supportsPayload(payload) || !payload.method_25928("DragonEggId")
                || !data.eggId().equals(payload.method_25926("DragonEggId"))) {
            return false;
        }
        DragonEggData itemData = DragonEggData.load(payload, data.species(), data.eggId(), data.appearanceSeed())
                .withSpecies(data.species());
        return itemData.equals(data);
    }

    private static boolean opaqueItemCarries(class_1542 item, OpaqueDragonEggCustody custody) {
        if (!(item.method_6983().method_7909() instanceof DragonEggItem dragonItem)
                || dragonItem.species() != custody.species()) {
            return false;
        }
        class_2487 payload = item.method_6983().method_57825(class_9334.field_49611, class_9279.field_49302)
                .method_57461();
        // The payload must not be in the supported format, its custody id must match, and its
        // canonical form must equal the recorded payload.
        return !DragonEggData.supportsPayload(payload)
                && OpaqueDragonEggCustody.custodyId(payload).filter(custody.custodyId()::equals).isPresent()
                && OpaqueDragonEggCustody.canonicalPayload(payload).equals(custody.payload());
    }

    private static boolean hasCustodyMarker(class_1542 item) {
        class_2487 custom = item.method_6983().method_57825(class_9334.field_49628, class_9279.field_49302)
                .method_57461();
        // A marker holding another UUID does not count, so a marked stack copied into a different
        // entity reads as unmarked.
        return custom.method_25928(CUSTODY_MARKER_TAG)
                && item.method_5667().equals(custom.method_25926(CUSTODY_MARKER_TAG));
    }

    private static @Nullable DragonEggData markedCustodyData(class_1542 item) {
        // Only an item carrying its own marker and a payload whose DragonEggId equals the entity
        // UUID is rebuilt; 0L goes in for the appearance-seed argument since no ledger record
        // exists.
        if (!hasCustodyMarker(item) || !(item.method_6983().method_7909() instanceof DragonEggItem dragonItem)) {
            return null;
        }
        class_2487 payload = item.method_6983().method_57825(class_9334.field_49611, class_9279.field_49302)
                .method_57461();
        if (!DragonEggData.supportsPayload(payload) || !payload.method_25928("DragonEggId")
                || !item.method_5667().equals(payload.method_25926("DragonEggId"))) {
            return null;
        }
        DragonEggData data = DragonEggData.load(payload, dragonItem.species(), item.method_5667(), 0L)
                .withSpecies(dragonItem.species());
        // The loaded id is checked once more, so a payload that loads under another id is not
        // adopted.
        return data.eggId().equals(item.method_5667()) ? data : null;
    }

    private static @Nullable OpaqueDragonEggCustody markedOpaqueCustody(class_1542 item) {
        if (!hasCustodyMarker(item) || !(item.method_6983().method_7909() instanceof DragonEggItem dragonItem)) {
            return null;
        }
        class_2487 payload = item.method_6983().method_57825(class_9334.field_49611, class_9279.field_49302)
                .method_57461();
        // A supported payload belongs to markedCustodyData, so it is refused here.
        if (DragonEggData.supportsPayload(payload)) {
            return null;
        }
        UUID custodyId = OpaqueDragonEggCustody.custodyId(payload).orElse(null);
        return custodyId != null && custodyId.equals(item.method_5667())
                ? OpaqueDragonEggCustody.create(payload, dragonItem.species(), custodyId) : null;
    }

    private static @Nullable DragonEggData compatibleForwardCustodyData(class_1542 item,
            DragonEggData ledgerData) {
        // Accepts an item that is ahead of the ledger. The owner may be newly set when the ledger
        // owner is null, and incubation may only grow; every other field must equal. Example:
        // ledger 100 incubation ticks, item 140 passes, item 90 returns null.
        if (!(item.method_6983().method_7909() instanceof DragonEggItem dragonItem)
                || dragonItem.species() != ledgerData.species()) {
            return null;
        }
        class_2487 payload = item.method_6983().method_57825(class_9334.field_49611, class_9279.field_49302)
                .method_57461();
        if (!DragonEggData.supportsPayload(payload) || !payload.method_25928("DragonEggId")
                || !ledgerData.eggId().equals(payload.method_25926("DragonEggId"))) {
            return null;
        }
        DragonEggData itemData = DragonEggData.load(payload, ledgerData.species(), ledgerData.eggId(),
                ledgerData.appearanceSeed()).withSpecies(ledgerData.species());
        return itemData.eggId().equals(ledgerData.eggId())
                && itemData.species() == ledgerData.species()
                && (Objects.equals(itemData.owner(), ledgerData.owner())
                || ledgerData.owner() == null && itemData.owner() != null)
                && Objects.equals(itemData.firstParent(), ledgerData.firstParent())
                && Objects.equals(itemData.secondParent(), ledgerData.secondParent())
                && itemData.appearanceSeed() == ledgerData.appearanceSeed()
                && itemData.incubationTicks() >= ledgerData.incubationTicks() ? itemData : null;
    }

    private static void lockCustodyItem(class_1542 item) {
        // Writes the marker as the item's own UUID, sets the two entity flags to true, calls
        // method_35190 and method_6989, and passes 0, 0, 0 to method_18800.
        class_9279.method_57452(class_9334.field_49628, item.method_6983(),
                tag -> tag.method_25927(CUSTODY_MARKER_TAG, item.method_5667()));
        item.method_5875(true);
        item.method_5684(true);
        item.method_35190();
        item.method_6989();
        item.method_18800(0D, 0D, 0D);
    }

    private static void unlockCustodyItem(class_1542 item) {
        // Removes only the marker; an empty custom-data compound removes the component, otherwise
        // the edited compound is written back. The flags go false and method_6976 and method_6988
        // are called.
        class_2487 custom = item.method_6983().method_57825(class_9334.field_49628, class_9279.field_49302)
                .method_57461();
        custom.method_10551(CUSTODY_MARKER_TAG);
        if (custom.method_33133()) {
            item.method_6983().method_57381(class_9334.field_49628);
        } else {
            item.method_6983().method_57379(class_9334.field_49628, class_9279.method_57456(custom));
        }
        item.method_5875(false);
        item.method_5684(false);
        item.method_6976();
        item.method_6988();
    }

    private static void lockCommittingHatchling(class_1297 entity) {
        // Adds the commit tag and sets the method_5684 flag; unlockCommittingHatchling reverses
        // both.
        entity.method_5780(HATCH_COMMIT_TAG);
        entity.method_5684(true);
    }

    private static void unlockCommittingHatchling(class_1297 entity) {
        entity.method_5738(HATCH_COMMIT_TAG);
        entity.method_5684(false);
    }

    /**
     * A locked custody item still at its reserved position, with no egg block there, counts as an
     * interrupted release.
     */
    private static boolean isPreWalReleaseCandidate(class_3218 level, class_1542 item,
            DragonEggLifecycleLedger.IdentitySnapshot snapshot) {
        // Needs a record with dimension and position in this level, both entity flags tested by
        // method_5740 and method_5655, and the item's own marker.
        if (snapshot.dimension() == null || snapshot.position() == null
                || !snapshot.dimension().equals(level.method_27983())
                || !item.method_5740() || !item.method_5655()) {
            return false;
        }
        class_2487 custom = item.method_6983().method_57825(class_9334.field_49628, class_9279.field_49302)
                .method_57461();
        if (!custom.method_25928(CUSTODY_MARKER_TAG)
                || !item.method_5667().equals(custom.method_25926(CUSTODY_MARKER_TAG))) {
            return false;
        }
        class_2338 position = snapshot.position();
        // An egg block at the position means nothing was released yet, so the item is not a
        // candidate.
        if (level.method_8320(position).method_26204() instanceof DragonEggBlock) {
            return false;
        }
        // The value from method_5649 to the block centre (corner plus 0.5 on each axis) must be at
        // most 0.0625.
        return item.method_5649(position.method_10263() + 0.5D, position.method_10264() + 0.5D,
                position.method_10260() + 0.5D) <= 0.0625D;
    }

    private static boolean isPreWalOpaqueReleaseCandidate(class_3218 level, class_1542 item,
            DragonEggLifecycleLedger.OpaqueIdentitySnapshot snapshot) {
        if (snapshot.dimension() == null || snapshot.position() == null
                || !snapshot.dimension().equals(level.method_27983())
                || !item.method_5740() || !item.method_5655() || !hasCustodyMarker(item)) {
            return false;
        }
        class_2338 position = snapshot.position();
        if (level.method_8320(position).method_26204() instanceof DragonEggBlock) {
            return false;
        }
        return item.method_5649(position.method_10263() + 0.5D, position.method_10264() + 0.5D,
                position.method_10260() + 0.5D) <= 0.0625D;
    }

    private static void synthesizeFrozenCustodyItem(class_3218 level,
            DragonEggLifecycleLedger.RecoverySnapshot snapshot) {
        // Spawns at the block centre with the egg id as the entity UUID, so lookups by egg id find
        // it, and locks it before adding it to the level.
        DragonEggItem item = BDAItems.dragonEgg(snapshot.data().species()).get();
        class_2338 position = snapshot.position();
        class_1542 custody = new class_1542(level, position.method_10263() + 0.5D,
                position.method_10264() + 0.5D, position.method_10260() + 0.5D,
                item.createStack(snapshot.data()));
        custody.method_5826(snapshot.data().eggId());
        lockCustodyItem(custody);
        level.method_8649(custody);
    }

    private static void synthesizeFrozenOpaqueCustodyItem(class_3218 level,
            DragonEggLifecycleLedger.OpaqueRecoverySnapshot snapshot) {
        // Opaque form: the stack is built from the recorded payload and takes the custody id as
        // UUID.
        DragonEggItem item = BDAItems.dragonEgg(snapshot.custody().species()).get();
        class_2338 position = snapshot.position();
        class_1542 custody = new class_1542(level, position.method_10263() + 0.5D,
                position.method_10264() + 0.5D, position.method_10260() + 0.5D,
                item.createStack(snapshot.custody().payload()));
        custody.method_5826(snapshot.custody().custodyId());
        lockCustodyItem(custody);
        level.method_8649(custody);
    }

    private static void recoverReservedRepresentation(class_3218 level,
            DragonEggLifecycleLedger.RecoverySnapshot snapshot, DragonEggLifecycleLedger ledger) {
        // An unverified reservation must first verify on retry; otherwise nothing is restored this
        // pass.
        if (!reservationMayRecover(level, snapshot)) {
            return;
        }
        class_2338 position = snapshot.position();
        if (!level.method_22340(position)) {
            return;
        }
        // An egg block still holding this id is reconciled in place.
        if (level.method_8321(position) instanceof DragonEggBlockEntity egg
                && egg.snapshot().eggId().equals(snapshot.data().eggId())) {
            restoreRecoveryEgg(level, snapshot);
            return;
        }
        class_2680 current = level.method_8320(position);
        // Another egg block at the position is left as it is.
        if (current.method_26204() instanceof DragonEggBlock) {
            return;
        }
        class_2680 recoverable = BDABlocks.dragonEgg(snapshot.data().species()).get().method_9564();
        // Recreates the block only in air where the state can stay and nothing collides.
        if (current.method_26215() && recoverable.method_26184(level, position)
                && level.method_8628(recoverable, position, class_3726.method_16194())) {
            restoreRecoveryEgg(level, snapshot);
            return;
        }
        // The block cannot be restored: treat it as an interrupted release and drop a locked custody item.
        if (ledger.adoptInterruptedRelease(snapshot.data(), snapshot.dimension(), snapshot.position())) {
            if (DragonEggLifecycleLedger.flushAndVerify(level.method_8503(), snapshot.data(),
                    DragonEggLifecycleLedger.LifetimeState.MOVING, snapshot.dimension(), snapshot.position(),
                    false)) {
                synthesizeFrozenCustodyItem(level, snapshot);
            }
            requestCheckpoint(level.method_8503());
        }
    }

    private static void recoverReservedOpaqueRepresentation(class_3218 level,
            DragonEggLifecycleLedger.OpaqueRecoverySnapshot snapshot, DragonEggLifecycleLedger ledger) {
        // Unlike the supported path, opaque reservations have no unverified-retry check before
        // recovery.
        class_2338 position = snapshot.position();
        if (!level.method_22340(position)) {
            return;
        }
        if (level.method_8321(position) instanceof DragonEggBlockEntity egg
                && opaqueBlockCarries(egg, snapshot.custody())) {
            egg.reconcileOpaqueRecoverySnapshot(snapshot.custody());
            return;
        }
        class_2680 current = level.method_8320(position);
        if (current.method_26204() instanceof DragonEggBlock) {
            return;
        }
        class_2680 recoverable = BDABlocks.dragonEgg(snapshot.custody().species()).get()
                .method_9564();
        if (current.method_26215() && recoverable.method_26184(level, position)
                && level.method_8628(recoverable, position, class_3726.method_16194())) {
            restoreOpaqueRecoveryEgg(level, snapshot);
            return;
        }
        if (ledger.adoptInterruptedOpaqueRelease(snapshot.custody(), snapshot.dimension(),
                snapshot.position())) {
            if (DragonEggLifecycleLedger.flushOpaqueAndVerify(level.method_8503(), snapshot.custody(),
                    DragonEggLifecycleLedger.LifetimeState.MOVING, snapshot.dimension(), snapshot.position())) {
                synthesizeFrozenOpaqueCustodyItem(level, snapshot);
            }
            requestCheckpoint(level.method_8503());
        }
    }

    private static boolean reservationMayRecover(class_3218 level,
            DragonEggLifecycleLedger.RecoverySnapshot snapshot) {
        PendingReservation pending;
        synchronized (UNVERIFIED_RESERVATIONS) {
            pending = UNVERIFIED_RESERVATIONS.getOrDefault(level.method_8503(), Map.of())
                    .get(snapshot.data().eggId());
        }
        // Parent proof is requested only while game time is before the recorded lock end. Example:
        // lock until 12000, time 11000 gives true; at 12000 it gives false.
        boolean requireParentProof = pending != null && pending.requireParentProof()
                && level.method_8510() < pending.parentLockUntilGameTime();
        return pending == null || persistReservationWal(level, snapshot.data(), snapshot.position(),
                requireParentProof);
    }

    private static void restoreRecoveryEgg(class_3218 level,
            DragonEggLifecycleLedger.RecoverySnapshot snapshot) {
        class_2338 position = snapshot.position();
        if (!level.method_22340(position)) {
            return;
        }
        if (level.method_8321(position) instanceof DragonEggBlockEntity egg) {
            // Reconciles only a block holding this id, with the COMMITTING flag passed when the
            // record is in that state, and requests a checkpoint if reconcile reports a change.
            if (egg.snapshot().eggId().equals(snapshot.data().eggId())
                    && egg.reconcileRecoverySnapshot(snapshot.data(),
                    snapshot.state() == DragonEggLifecycleLedger.LifetimeState.COMMITTING)) {
                requestCheckpoint(level.method_8503());
            }
            // The advancement is granted when the block equals the record except for incubation
            // ticks.
            if (egg.snapshot().withIncubationTicks(snapshot.data().incubationTicks())
                    .equals(snapshot.data())) {
                BDAAdvancements.breedingMaterialized(level.method_8503(), snapshot.data().eggId());
            }
            return;
        }
        // Only an air position gets a new block; anything else is left alone.
        if (!level.method_8320(position).method_26215()) {
            return;
        }
        class_2680 eggState = BDABlocks.dragonEgg(snapshot.data().species()).get().method_9564();
        // The egg is placed only when the state can stay there, nothing collides, and method_8652
        // with flag 3 succeeds.
        if (!eggState.method_26184(level, position)
                || !level.method_8628(eggState, position, class_3726.method_16194())
                || !level.method_8652(position, eggState, 3)) {
            return;
        }
        if (level.method_8321(position) instanceof DragonEggBlockEntity restored) {
            restored.initialize(snapshot.data());
            BDAAdvancements.breedingMaterialized(level.method_8503(), snapshot.data().eggId());
            requestCheckpoint(level.method_8503());
        } else {
            // A placed block without an egg block entity is removed again, so no egg block remains
            // without data.
            level.method_8650(position, false);
        }
    }

    private static void restoreOpaqueRecoveryEgg(class_3218 level,
            DragonEggLifecycleLedger.OpaqueRecoverySnapshot snapshot) {
        class_2338 position = snapshot.position();
        if (!level.method_22340(position)) {
            return;
        }
        if (level.method_8321(position) instanceof DragonEggBlockEntity egg) {
            // Reconciles only a block carrying this custody; no advancement exists on the opaque
            // path.
            if (opaqueBlockCarries(egg, snapshot.custody()) && egg.reconcileOpaqueRecoverySnapshot(
                    snapshot.custody())) {
                requestCheckpoint(level.method_8503());
            }
            return;
        }
        if (!level.method_8320(position).method_26215()) {
            return;
        }
        class_2680 eggState = BDABlocks.dragonEgg(snapshot.custody().species()).get()
                .method_9564();
        if (!eggState.method_26184(level, position)
                || !level.method_8628(eggState, position, class_3726.method_16194())
                || !level.method_8652(position, eggState, 3)) {
            return;
        }
        if (level.method_8321(position) instanceof DragonEggBlockEntity restored) {
            restored.initializeOpaque(snapshot.custody());
            requestCheckpoint(level.method_8503());
        } else {
            level.method_8650(position, false);
        }
    }

    private static void removeExactRecoveryEgg(MinecraftServer server, UUID eggId,
            DragonEggLifecycleLedger.CommitLocation location) {
        class_3218 level = server.method_3847(location.dimension());
        // Missing level or unloaded position returns quietly.
        if (level == null || !level.method_22340(location.position())) {
            return;
        }
        if (level.method_8321(location.position()) instanceof DragonEggBlockEntity egg
                && egg.snapshot().eggId().equals(eggId)) {
            level.method_8650(location.position(), false);
        }
    }

    private static boolean clearExactRecoveryEgg(MinecraftServer server,
            DragonEggLifecycleLedger.RecoverySnapshot snapshot) {
        // True means no matching egg remains: no egg block, another species, or the exact egg
        // removed. False for a missing dimension, position or level, an unloaded chunk, a
        // same-species block of another egg, or an egg that stays after removal.
        if (snapshot.dimension() == null || snapshot.position() == null) {
            return false;
        }
        class_3218 level = server.method_3847(snapshot.dimension());
        if (level == null || !level.method_22340(snapshot.position())) {
            return false;
        }
        if (!(level.method_8320(snapshot.position()).method_26204() instanceof DragonEggBlock currentEgg)) {
            return true; // already absent
        }
        if (currentEgg.species() != snapshot.data().species()) {
            return true;
        }
        if (level.method_8321(snapshot.position()) instanceof DragonEggBlockEntity egg
                && egg.snapshot().eggId().equals(snapshot.data().eggId())) {
            level.method_8650(snapshot.position(), false);
            return !(level.method_8320(snapshot.position()).method_26204() instanceof DragonEggBlock);
        }
        return false;
    }

    private static boolean clearExactOpaqueRecoveryEgg(MinecraftServer server,
            DragonEggLifecycleLedger.OpaqueRecoverySnapshot snapshot) {
        // Same contract as clearExactRecoveryEgg, matching by opaque custody.
        if (snapshot.dimension() == null || snapshot.position() == null) {
            return false;
        }
        class_3218 level = server.method_3847(snapshot.dimension());
        if (level == null || !level.method_22340(snapshot.position())) {
            return false;
        }
        if (!(level.method_8320(snapshot.position()).method_26204() instanceof DragonEggBlock current)) {
            return true;
        }
        if (current.species() != snapshot.custody().species()) {
            return true;
        }
        if (level.method_8321(snapshot.position()) instanceof DragonEggBlockEntity egg
                && opaqueBlockCarries(egg, snapshot.custody())) {
            level.method_8650(snapshot.position(), false);
            return !(level.method_8320(snapshot.position()).method_26204() instanceof DragonEggBlock);
        }
        return false;
    }

    private static boolean opaqueBlockCarries(DragonEggBlockEntity egg, OpaqueDragonEggCustody custody) {
        // A block payload without an embedded custody id still matches when sameUnknownContent
        // accepts it.
        class_2487 payload = egg.itemPayload();
        Optional<UUID> embeddedCustodyId = OpaqueDragonEggCustody.custodyId(payload);
        return !DragonEggData.supportsPayload(payload)
                && (embeddedCustodyId.isEmpty()
                || embeddedCustodyId.filter(custody.custodyId()::equals).isPresent())
                && custody.sameUnknownContent(payload);
    }

    /**
     * conflicting is true only when two different loaded instances share the UUID, and entity is
     * then null.
     */
    private record EntityLookup(@Nullable class_1297 entity, boolean conflicting) {}

    /**
     * NOT_PENDING: no transaction was found; ROLLED_BACK: ledger, block and source were all
     * restored; RETAINED: the reservation was kept.
     */
    public enum PlacementCancellationOutcome {
        NOT_PENDING,
        ROLLED_BACK,
        RETAINED
    }

    /**
     * Server, dimension and position together, so the same block position in two dimensions or
     * servers gives separate entries.
     */
    private record PlacementKey(MinecraftServer server, class_5321<class_1937> dimension,
            class_2338 position) {
        private static PlacementKey of(class_3218 level, class_2338 position) {
            return new PlacementKey(level.method_8503(), level.method_27983(), position.method_10062());
        }
    }

    /** Everything needed to undo one pending egg placement and restore its source stack. */
    private record PendingPlacementTransaction(@Nullable DragonEggData placedData,
            @Nullable DragonEggData originalData, @Nullable OpaqueDragonEggCustody placedOpaque,
            @Nullable OpaqueDragonEggCustody originalOpaque, class_2487 originalPayload,
            boolean discardGeneratedIdentity, boolean boundGeneratedSource, class_1799 liveStack,
            int originalCount, boolean hadOriginalPayload, @Nullable class_1657 player,
            class_1268 hand, boolean creativeTemplate) {
        private PendingPlacementTransaction {
            // originalCount below 1 throws IllegalArgumentException, so
            // retainReservedPlacementStack never starts from zero.
            originalPayload = originalPayload.method_10553();
            if (originalCount < 1) {
                throw new IllegalArgumentException("originalCount");
            }
        }

        /**
         * creativeTemplate is set to discardGeneratedIdentity here and in the opaque factory.
         */
        private static PendingPlacementTransaction supported(DragonEggData placedData,
                DragonEggData originalData, class_2487 originalPayload, boolean discardGeneratedIdentity,
                boolean boundGeneratedSource, class_1799 liveStack, int originalCount,
                boolean hadOriginalPayload, @Nullable class_1657 player, class_1268 hand) {
            return new PendingPlacementTransaction(placedData, originalData, null, null, originalPayload,
                    discardGeneratedIdentity, boundGeneratedSource, liveStack, originalCount,
                    hadOriginalPayload, player, hand, discardGeneratedIdentity);
        }

        private static PendingPlacementTransaction opaque(OpaqueDragonEggCustody placedCustody,
                OpaqueDragonEggCustody originalCustody, class_2487 originalPayload,
                boolean discardGeneratedIdentity, boolean boundGeneratedSource, class_1799 liveStack,
                int originalCount, boolean hadOriginalPayload, @Nullable class_1657 player,
                class_1268 hand) {
            return new PendingPlacementTransaction(null, null, placedCustody, originalCustody,
                    originalPayload, discardGeneratedIdentity, boundGeneratedSource, liveStack, originalCount,
                    hadOriginalPayload, player, hand, discardGeneratedIdentity);
        }

        private boolean restoreSourceAfterDurableRollback() {
            // A bound non-template source gets its count, original identity payload and binding
            // back; any other source gets its original payload, with the binding cleared for
            // templates.
            if (boundGeneratedSource && !creativeTemplate) {
                if (!reattachConsumedHandStackIfSafe()) {
                    return false;
                }
                liveStack.method_7939(originalCount);
                applyBoundSourcePayload();
                markGeneratedSourceBinding(liveStack);
                return true;
            }
            return restoreOriginalStackIfStillHeld();
        }

        private boolean prepareBoundSourceForDurableCancellation() {
            // False for unbound sources and templates; the caller then keeps the placement.
            if (!boundGeneratedSource || creativeTemplate) {
                return false;
            }
            if (!reattachConsumedHandStackIfSafe()) {
                return false;
            }
            liveStack.method_7939(originalCount);
            applyBoundSourcePayload();
            markGeneratedSourceBinding(liveStack);
            return true;
        }

        private void retainBoundSourceAfterUnverifiedReservation() {
            // Same restoration as restoreSourceAfterDurableRollback with the result discarded.
            if (boundGeneratedSource && !creativeTemplate) {
                if (!reattachConsumedHandStackIfSafe()) {
                    return;
                }
                liveStack.method_7939(originalCount);
                applyBoundSourcePayload();
                markGeneratedSourceBinding(liveStack);
            } else {
                restoreOriginalStackIfStillHeld();
            }
        }

        private boolean canRestoreSourceAfterDurableRollback() {
            // With no player nothing is checked. Otherwise the hand must hold this stack instance,
            // or both the hand and the stack must be empty.
            if (player == null) {
                return true;
            }
            class_1799 held = player.method_5998(hand);
            return held == liveStack || held.method_7960() && liveStack.method_7960();
        }

        private boolean restoreOriginalStackIfStillHeld() {
            // The original count is restored even if the placement had used up the stack.
            if (!reattachConsumedHandStackIfSafe()) {
                return false;
            }
            liveStack.method_7939(originalCount);
            restoreOriginalPayload();
            if (creativeTemplate) {
                clearGeneratedSourceBinding(liveStack);
            }
            return true;
        }

        private boolean reattachConsumedHandStackIfSafe() {
            // A hand that differs is refilled with liveStack only when both are empty; any other
            // held stack refuses, so a new item in the hand is never overwritten.
            if (player != null) {
                class_1799 held = player.method_5998(hand);
                if (held != liveStack) {
                    if (!held.method_7960() || !liveStack.method_7960()) {
                        return false;
                    }
                    player.method_6122(hand, liveStack);
                }
            }
            return true;
        }

        private void restoreOriginalPayload() {
            // Without an original payload the block-entity data component is removed rather than
            // left as written by the placement.
            if (hadOriginalPayload) {
                class_1747.method_57338(liveStack,
                        BDABlockEntities.DRAGON_EGG.get(), originalPayload.method_10553());
            } else {
                liveStack.method_57381(class_9334.field_49611);
            }
        }

        private void retainReservedPlacementStack() {
            // Consumes exactly one egg, floored at 0; for example count 3 becomes 2 and count 1
            // becomes 0.
            liveStack.method_7939(Math.max(0, originalCount - 1));
            clearGeneratedSourceBinding(liveStack);
        }

        private void applyBoundSourcePayload() {
            class_2487 payload;
            // The identity payload comes from the original supported data or the original opaque
            // payload, whichever the transaction holds.
            if (originalData != null) {
                payload = originalData.save();
            } else {
                payload = originalOpaque.payload();
            }
            class_1747.method_57338(liveStack,
                    BDABlockEntities.DRAGON_EGG.get(), payload);
        }

        public @Nullable DragonEggData placedData() { return placedData; }

        public @Nullable DragonEggData originalData() { return originalData; }

        public @Nullable OpaqueDragonEggCustody placedOpaque() { return placedOpaque; }

        public @Nullable OpaqueDragonEggCustody originalOpaque() { return originalOpaque; }

        public @Nullable class_1657 player() { return player; }
    }

    /**
     * requireParentProof applies only while game time is below parentLockUntilGameTime.
     */
    private record PendingReservation(boolean requireParentProof, long parentLockUntilGameTime) {}

    /**
     * Ties the chunk writes recorded during one level save to that level.
     */
    private static final class ParentSaveProofFrame {
        private final class_3218 level;
        private final List<CompletableFuture<SerializedChunkProof>> writes = new ArrayList<>();

        private ParentSaveProofFrame(class_3218 level) { this.level = level; }
    }

    /**
     * matches counts occurrences of the parent; valid holds only if every occurrence qualified.
     */
    private record SerializedResetProof(int matches, boolean valid) {
        private static SerializedResetProof invalid() { return new SerializedResetProof(0, false); }
    }

    /**
     * Entities seen once in the written chunk and the parent resets it proves.
     */
    private record SerializedChunkProof(Set<UUID> entityIds,
            Set<DragonEggLifecycleLedger.PendingParentReset> parentResets) {}
}
