/*
 * Keeps a dragon egg block's incubation progress, owner and custody identity in step with the
 * lifecycle ledger, and hatches a dragon once the egg is ready. The static serverTick drives the
 * work. It first secures a ledger reservation, which is opaque or supported. It then either
 * resumes a hatch in progress, samples warmth every 20 ticks, waits out a retry, or advances
 * incubation through DragonIncubationRules. Hatching is staged: spawn a hatchling whose UUID
 * equals the egg id, admit a provisional profile, commit to the ledger, then play effects and
 * request a checkpoint. Failures roll the profile back and leave the egg READY or PAUSED.
 */
package com.vallerel.common.block.entity;

import com.vallerel.common.BDABlockEntities;
import com.vallerel.common.BDAEntities;
import com.vallerel.common.block.DragonEggBlock;
import com.vallerel.common.entity.dragon.DragonBreedingRules;
import com.vallerel.common.entity.dragon.DragonEggData;
import com.vallerel.common.entity.dragon.DragonEggWarmth;
import com.vallerel.common.entity.dragon.DragonIncubationRules;
import com.vallerel.common.entity.dragon.GronckleHatchExplosion;
import com.vallerel.common.entity.dragon.HatchableDragon;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.dragon.DragonEggLifecycleLedger;
import com.vallerel.common.server.dragon.DragonEggPersistenceCoordinator;
import com.vallerel.common.server.dragon.DragonProfileServerService;
import com.vallerel.common.server.dragon.OpaqueDragonEggCustody;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1321;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5712;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

/**
 * Owns one dragon egg's persistent identity and incubation state.
 *
 * <p>A supported egg reserves itself in the lifecycle ledger from its server tick. Placement
 * and release checkpoint through {@link DragonEggPersistenceCoordinator}. Payloads that
 * {@link DragonEggData} cannot read are kept unchanged as opaque custody.
 */
public final class DragonEggBlockEntity extends class_2586 {
    /**
     * Key for the serialized incubation state string. On load it is parsed strictly, and a wrong
     * tag type or an unknown name marks the whole state malformed.
     */
    private static final String STATE_TAG = "DragonEggState";
    /**
     * Key for the hatch breadcrumb. It is written only while a breadcrumb exists and is accepted
     * on load only if it is a UUID equal to the egg id.
     */
    private static final String HATCHLING_UUID_TAG = "DragonEggHatchlingUuid";
    /**
     * Key for the persisted test boost flag. On load it is honoured only for an owned egg with at
     * least 71280 incubation ticks.
     */
    private static final String TEST_BOOST_TAG = "DragonEggTestBoost";
    /**
     * Added to a hatched mob through method_5780. The result of that call gates the hatch sound,
     * particles and the Gronckle explosion in completeHatch.
     */
    private static final String HATCH_FEEDBACK_TAG = "bda.hatch_feedback_emitted";
    /**
     * Read on load into placementIdentityGenerated. method_11007 here does not write it.
     */
    public static final String PLACEMENT_GENERATED_TAG = "BdaPlacementIdentityGenerated";

    /**
     * The current egg record. Every change replaces it through a with* call or a load rather than
     * editing it in place.
     */
    private DragonEggData data;
    /**
     * Incubation state. A value of HATCHING always travels with hatchlingUuid equal to the egg id,
     * both on load and whenever a hatch is adopted or committed.
     */
    private DragonIncubationRules.State state;
    /**
     * When non-null, the egg is opaque. ensureReservation, claimOwnerIfMissing,
     * reconcileRecoverySnapshot and boostForTesting bail out, and data holds only an unowned
     * placeholder seeded from the position.
     */
    @Nullable private class_2487 unsupportedPayload;
    /**
     * Persisted hatch breadcrumb while committing. On load it is only accepted when it equals the
     * supported egg's identity.
     */
    @Nullable private UUID hatchlingUuid;
    /**
     * Countdown set to 20 by scheduleReadyRetry. While it is positive, a warm READY egg decrements
     * it instead of trying to hatch. It is not saved and is reset to 0 on load.
     */
    private int hatchRetryTicks;
    /**
     * Set once a release WAL has begun, so a second beginControlledRelease returns false and
     * boostForTesting refuses. It is not written on save, and load, initialization and recovery
     * reconciles clear it.
     */
    private boolean controlledReleaseStarted;
    /**
     * Loaded from PLACEMENT_GENERATED_TAG and cleared whenever an identity is adopted, initialized
     * or reconciled.
     */
    private transient boolean placementIdentityGenerated;
    /**
     * True until the ledger confirms this egg's identity at this location. While true, both saved
     * NBT and the item payload omit DragonEggId, so no copy carries an unconfirmed id.
     */
    private transient boolean supportedIdentityNeedsLocationRecovery;

    /**
     * Game time of the next warmth sample. Long.MIN_VALUE makes the next server tick sample at
     * once.
     */
    private transient long nextWarmthSample = Long.MIN_VALUE;
    /**
     * Cached warmth from the last sample. Load resets it to false, and the forced resample then
     * fills it in.
     */
    private transient boolean warm;
    /**
     * Test-only incubation acceleration, set only by {@link #boostForTesting(UUID)}. The flag is
     * persisted so a test can continue after a restart.
     */
    private boolean testHatchBoost;

    public DragonEggBlockEntity(class_2338 pos, class_2680 state) {
        super(BDABlockEntities.DRAGON_EGG.get(), pos, state);
        // The species always comes from the block. A block state whose block is not a
        // DragonEggBlock falls back to NIGHT_FURY.
        DragonBreedingRules.Species species = blockSpecies(state);
        /* The egg has no validated identity until the ledger record for this location is
         * recovered or a new reservation is made. */
        this.data = DragonEggData.unowned(species, fallbackSeed(pos));
        // The egg starts PAUSED, so no tick advances incubation before ensureReservation succeeds.
        this.state = DragonIncubationRules.State.PAUSED;
        this.supportedIdentityNeedsLocationRecovery = true;
    }

    public DragonEggData snapshot() {
        return data;
    }

    public DragonIncubationRules.State incubationState() {
        return state;
    }

    /**
     * Applies a newer ledger snapshot after this block entity loaded an older NBT snapshot.
     * Incubation progress is merged, while identity, owner and species are strictly checked.
     */
    public boolean reconcileRecoverySnapshot(DragonEggData authoritative, boolean committing) {
        // Rejects opaque eggs and any difference in id, species, appearance seed or either parent.
        // The owner is compared only when this egg already has one, so an unowned egg can take the
        // ledger's owner.
        if (unsupportedPayload != null || !data.eggId().equals(authoritative.eggId())
                || data.species() != authoritative.species()
                || data.appearanceSeed() != authoritative.appearanceSeed()
                || !Objects.equals(data.firstParent(), authoritative.firstParent())
                || !Objects.equals(data.secondParent(), authoritative.secondParent())
                || data.owner() != null && !Objects.equals(data.owner(), authoritative.owner())) {
            return false;
        }
        // Progress never goes backwards. For example, local 500 ticks and ledger 300 ticks give
        // the ledger record with 500 ticks.
        DragonEggData next = authoritative.withIncubationTicks(
                Math.max(data.incubationTicks(), authoritative.incubationTicks()));
        // A committing ledger record maps straight to HATCHING with the egg id as breadcrumb,
        // matching the invariant kept on load.
        var nextState = committing ? DragonIncubationRules.State.HATCHING : initialState(next);
        UUID nextHatchling = committing ? next.eggId() : null;
        boolean wasControlledRelease = controlledReleaseStarted;
        // Returns false without touching anything when nothing would change and no release or
        // recovery is pending. Callers such as ensureReservation use the result to mean the egg
        // changed.
        if (data.equals(next) && state == nextState && java.util.Objects.equals(hatchlingUuid, nextHatchling)
                && !wasControlledRelease && !supportedIdentityNeedsLocationRecovery) {
            return false;
        }
        data = next;
        state = nextState;
        hatchlingUuid = nextHatchling;
        hatchRetryTicks = 0;
        controlledReleaseStarted = false;
        placementIdentityGenerated = false;
        supportedIdentityNeedsLocationRecovery = false;
        // The visual stage is refreshed before the entity is marked, so the block state matches
        // the new progress.
        updateVisualStage();
        method_5431();
        return true;
    }

    /**
     * Applies an authoritative opaque custody snapshot to a parked payload with the same species
     * and unknown content. The parked payload is replaced by the authoritative one.
     */
    public boolean reconcileOpaqueRecoverySnapshot(OpaqueDragonEggCustody authoritative) {
        // Requires a parked payload, a block species equal to the custody species, and the same
        // unknown content. Any other case leaves everything untouched.
        if (unsupportedPayload == null
                || blockSpecies(method_11010()) != authoritative.species()
                || !authoritative.sameUnknownContent(unsupportedPayload)) return false;
        class_2487 next = authoritative.payload();
        // The comparison goes through itemSafeCopy, so position keys stored in the parked tag do
        // not count as a change. A pending release also counts, because it is cancelled below.
        boolean changed = !itemSafeCopy(unsupportedPayload).equals(next) || controlledReleaseStarted;
        unsupportedPayload = next;
        controlledReleaseStarted = false;
        placementIdentityGenerated = false;
        state = DragonIncubationRules.State.PAUSED;
        hatchlingUuid = null;
        hatchRetryTicks = 0;
        // The entity is marked only on a real change, and the result tells the caller the same.
        if (changed) method_5431();
        return changed;
    }

    public int incubationPercent() {
        // Integer division against 72000 ticks. For example, 36000 gives 50, 71279 gives 98, and
        // the test boost floor of 71280 gives 99.
        return data.incubationTicks() * 100 / 72000;
    }

    /**
     * Explicitly accelerate {@code owner}'s own supported or unowned fresh egg for tests. The boost
     * never runs during construction, initialization, reading, or life-stage advancement.
     */
    public boolean boostForTesting(UUID owner) {
        // Works only on a server level and for a supported egg that is not hatching or releasing.
        // It also requires an egg that is unowned or owned by the caller, and a held reservation.
        if (!(this.field_11863 instanceof class_3218 serverLevel)
                || unsupportedPayload != null
                || state == DragonIncubationRules.State.HATCHING
                || controlledReleaseStarted
                || data.owner() != null && !data.owner().equals(owner)
                || !ensureReservation(serverLevel)) return false;
        // claimOwnerIfMissing can revert to the unowned record when the ledger refuses. The owner
        // and the reservation are therefore checked again before any progress is touched.
        claimOwnerIfMissing(owner);
        if (!owner.equals(data.owner()) || !ensureReservation(serverLevel)) return false;
        // Raises progress to at least 71280 of 72000 ticks and never lowers a larger value.
        data = data.withIncubationTicks(Math.max(data.incubationTicks(), 71280));
        testHatchBoost = true;
        // Warmth is sampled now, and the next sample is scheduled 20 ticks ahead, so the new state
        // reflects current warmth rather than a stale cached flag.
        warm = DragonEggWarmth.isWarm(serverLevel, field_11867);
        nextWarmthSample = serverLevel.method_8510() + 20L;
        state = warm ? initialState(data) : DragonIncubationRules.State.PAUSED;
        hatchRetryTicks = 0;
        updateVisualStage();
        method_5431();
        // Passes the boosted record to the ledger again, ignoring the result, and then asks for a
        // checkpoint.
        ensureReservation(serverLevel);
        DragonEggPersistenceCoordinator.requestCheckpoint(serverLevel.method_8503());
        return true;
    }

    public boolean hasTestHatchBoost() {
        return testHatchBoost;
    }

    /** Creates the exact item state dropped when this block is broken. */
    public class_2487 itemPayload() {
        // Opaque payloads drop the id, x, y, z and keepPacked keys, so the item never carries
        // block placement data.
        if (unsupportedPayload != null) return itemSafeCopy(unsupportedPayload);
        class_2487 tag = data.save();
        if (supportedIdentityNeedsLocationRecovery) {
            // Never mint a custody item from a block entity that has not yet proved it is the
            // authoritative physical source. A later server tick mints and persists its identity.
            tag.method_10551("DragonEggId");
        }
        return tag;
    }

    /**
     * Returns the ledger custody id of a supported egg, or the custody id recorded in an opaque
     * payload, if any.
     */
    public Optional<UUID> controlledDropId() {
        // For an opaque egg, the id comes from the payload and is empty when the payload records
        // none.
        return unsupportedPayload == null ? Optional.of(data.eggId())
                : OpaqueDragonEggCustody.custodyId(unsupportedPayload);
    }

    /** Adopts loose custody from a validated item for a newly managed placement. */
    public void initialize(DragonEggData eggData) {
        // Clears the test boost before anything else, so an adopted item never inherits it, even
        // when adoption throws.
        testHatchBoost = false;
        DragonBreedingRules.Species species = blockSpecies(method_11010());
        // A null record throws with the message "data". The item's species is replaced by the
        // block's species.
        data = Objects.requireNonNull(eggData, "data").withSpecies(species);
        unsupportedPayload = null;
        hatchlingUuid = null;
        state = initialState(data);
        hatchRetryTicks = 0;
        controlledReleaseStarted = false;
        placementIdentityGenerated = false;
        updateVisualStage();
        method_5431();
        // Off-server nothing is reserved here, and the next server tick's ensureReservation does
        // it.
        if (this.field_11863 instanceof class_3218 serverLevel) ensureReservation(serverLevel);
    }

    /** Parks an opaque custody payload here when its species matches this block. */
    public void initializeOpaque(OpaqueDragonEggCustody custody) {
        testHatchBoost = false;
        // On a species mismatch, only the cleared boost flag changes and the payload is not
        // parked.
        if (blockSpecies(method_11010()) != custody.species()) return;
        unsupportedPayload = custody.payload();
        // A placeholder record seeded from the position keeps data non-null for code that reads it
        // while opaque.
        data = DragonEggData.unowned(custody.species(), fallbackSeed(field_11867));
        hatchlingUuid = null;
        state = DragonIncubationRules.State.PAUSED;
        hatchRetryTicks = 0;
        controlledReleaseStarted = false;
        placementIdentityGenerated = false;
        updateVisualStage();
        method_5431();
    }

    /**
     * Supported eggs adopt the placed species and the placer as owner, then reserve their ledger
     * identity. An opaque payload stays paused and only reserves its opaque custody.
     */
    public void acceptPlacement(DragonBreedingRules.Species species, @Nullable UUID placer) {
        // The opaque branch ignores both species and placer, stays paused and only reserves opaque
        // custody.
        if (unsupportedPayload != null) {
            state = DragonIncubationRules.State.PAUSED;
            hatchlingUuid = null;
            updateVisualStage();
            method_5431();
            if (this.field_11863 instanceof class_3218 serverLevel) ensureOpaqueReservation(serverLevel);
            return;
        }
        data = data.withSpecies(species);
        // A null placer keeps any existing owner.
        if (placer != null) data = data.withOwner(placer);
        hatchlingUuid = null;
        state = initialState(data);
        hatchRetryTicks = 0;
        controlledReleaseStarted = false;
        updateVisualStage();
        method_5431();
        if (this.field_11863 instanceof class_3218 serverLevel) ensureReservation(serverLevel);
    }

    public void claimOwnerIfMissing(UUID owner) {
        // No-op for opaque eggs and for eggs that already have an owner.
        if (unsupportedPayload != null || data.owner() != null) return;
        // Both the unclaimed and the requested records are kept, so a refusal can be undone only
        // when nothing else replaced data meanwhile.
        DragonEggData unclaimed = data;
        data = data.withOwner(owner);
        DragonEggData requested = data;
        boolean claimed = true;
        if (this.field_11863 instanceof class_3218 serverLevel) {
            // On a successful ledger claim, a reservation WAL is written and a checkpoint
            // requested.
            claimed = DragonEggLifecycleLedger.get(serverLevel.method_8503())
                    .claimReservedOwner(data, serverLevel.method_27983(), field_11867);
            if (claimed) {
                DragonEggPersistenceCoordinator.persistReservationWal(serverLevel, data, field_11867, false);
                DragonEggPersistenceCoordinator.requestCheckpoint(serverLevel.method_8503());
            }
            // On refusal a full reservation is tried, which may adopt a newer ledger snapshot and
            // so change data.
            if (!claimed) claimed = ensureReservation(serverLevel);
            // A refused claim leaves the egg unowned unless the ledger replaced the data.
            if (!claimed && data.equals(requested)) data = unclaimed;
        }
        // Without a ledger claim the egg stays paused; the ledger owner is the only hatch authority.
        state = claimed ? initialState(data) : DragonIncubationRules.State.PAUSED;
        updateVisualStage();
        method_5431();
    }

    public boolean beginControlledRelease(class_3218 level) {
        // Only one release may begin until something resets the flag.
        if (controlledReleaseStarted) return false;
        if (unsupportedPayload != null) {
            // An opaque egg needs a confirmed custody before its release WAL can begin. A failed
            // reservation or WAL returns false and leaves the flag clear.
            OpaqueDragonEggCustody custody = ensureOpaqueReservation(level);
            if (custody != null && DragonEggPersistenceCoordinator.beginOpaqueReleaseWal(
                    level, custody, field_11867)) {
                controlledReleaseStarted = true;
                DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
                return true;
            }
            return false;
        }
        // The flag is set and a checkpoint requested only after the WAL succeeds.
        if (DragonEggPersistenceCoordinator.beginReleaseWal(level, data, field_11867)) {
            controlledReleaseStarted = true;
            DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
            return true;
        }
        return false;
    }

    public void cancelPlacementRollback(class_3218 level) {
        // Only marks the entity and requests a checkpoint. State and identity are unchanged.
        method_5431();
        DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
    }

    public static void serverTick(class_1937 level, class_2338 pos, class_2680 state, DragonEggBlockEntity egg) {
        // Runs only on a class_3218 level and returns at once when method_11015 reports true.
        if (!(level instanceof class_3218 serverLevel) || egg.method_11015()) return;
        // Opaque eggs only keep their custody reserved and never incubate or hatch.
        if (egg.unsupportedPayload != null) {
            egg.ensureOpaqueReservation(serverLevel);
            return;
        }
        // Without a reservation nothing advances. ensureReservation has already paused the egg or
        // called method_8650 where needed.
        if (!egg.ensureReservation(serverLevel)) return;
        // A hatch in progress resumes before warmth is checked, so a committing egg finishes even
        // if it has gone cold.
        if (egg.state == DragonIncubationRules.State.HATCHING) {
            egg.resumeHatchTransaction(serverLevel);
            return;
        }

        // Warmth is sampled at most once per 20 ticks. For example, a sample at time 100 holds
        // until 120, while Long.MIN_VALUE forces an immediate sample.
        if (level.method_8510() >= egg.nextWarmthSample) {
            egg.warm = DragonEggWarmth.isWarm(serverLevel, pos);
            egg.nextWarmthSample = level.method_8510() + 20L;
        }
        // A cold egg keeps its progress and is only set PAUSED, and it is marked just on the
        // transition.
        if (!egg.warm) {
            if (egg.state != DragonIncubationRules.State.PAUSED) {
                egg.state = DragonIncubationRules.State.PAUSED;
                egg.method_5431();
            }
            return;
        }
        // Only warm ticks count down. After scheduleReadyRetry sets 20, ticks 1 to 20 decrement to
        // 0, and the 21st warm tick attempts the hatch.
        if (egg.state == DragonIncubationRules.State.READY) {
            if (egg.hatchRetryTicks > 0) {
                egg.hatchRetryTicks--;
                return;
            }
            egg.tryBeginHatch(serverLevel);
            return;
        }

        // The boosted path calls tickWithTestBoost with one extra true argument. Both paths pass
        // whether an owner exists and the cached warmth.
        DragonIncubationRules.Tick result = egg.testHatchBoost
                ? DragonIncubationRules.tickWithTestBoost(egg.data.incubationTicks(), egg.data.owner() != null,
                        false, egg.warm, true)
                : DragonIncubationRules.tick(egg.data.incubationTicks(), egg.data.owner() != null,
                false, egg.warm);
        DragonIncubationRules.State previousState = egg.state;
        // The visual stage is computed before and after the tick, so the block state and the crack
        // sound change only when the stage actually moves.
        int previousVisual = DragonIncubationRules.visualStage(egg.data.incubationTicks(), previousState);
        egg.data = egg.data.withIncubationTicks(result.incubationTicks());
        egg.state = result.state();
        int visual = DragonIncubationRules.visualStage(egg.data.incubationTicks(), egg.state);
        if (visual != previousVisual) {
            egg.updateVisualStage();
            egg.playCrackFeedback(serverLevel, visual);
        }
        // Marked only when progress advanced or the state changed, not on every tick.
        if (result.advanced() || previousState != egg.state) {
            egg.method_5431();
        }
    }

    /**
     * Returns true only when the ledger grants CLAIMED or RESUMED, or when a DENIED reservation
     * for an owned egg is rescued by claimReservedOwner.
     */
    private boolean ensureReservation(class_3218 level) {
        // Opaque payloads never enter incubation or reserve a supported identity.
        if (unsupportedPayload != null) return false;
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(level.method_8503());
        // An established identity whose lifetime is ISSUED calls method_8650 on this position and
        // stops.
        if (!supportedIdentityNeedsLocationRecovery
                && ledger.lifetimeState(data.eggId()).orElse(null) == DragonEggLifecycleLedger.LifetimeState.ISSUED) {
            level.method_8650(field_11867, false);
            return false;
        }
        if (supportedIdentityNeedsLocationRecovery) {
            // While recovery is pending, the ledger record at this location decides. CONFLICT
            // pauses, and a unique compatible record that is HATCHED or ISSUED calls method_8650.
            // Otherwise its identity is adopted, and any other authority keeps the current record.
            var recovery = ledger.supportedRecoveryAtLocation(data, level.method_27983(), field_11867);
            if (recovery.authority() == DragonEggLifecycleLedger.LocationAuthority.CONFLICT) {
                pauseForIdentityConflict();
                return false;
            }
            if (recovery.authority() == DragonEggLifecycleLedger.LocationAuthority.UNIQUE_COMPATIBLE) {
                if (recovery.state() == DragonEggLifecycleLedger.LifetimeState.HATCHED
                        || recovery.state() == DragonEggLifecycleLedger.LifetimeState.ISSUED) {
                    level.method_8650(field_11867, false);
                    return false;
                }
                adoptRecoveredIdentity(recovery);
            }
        }
        DragonEggLifecycleLedger.ReservationResult result =
                ledger.reserve(data, level.method_27983(), field_11867);
        // On DENIED, a newer ledger snapshot may be adopted. If it reconciles, warmth is forced to
        // resample and the reservation is tried once more.
        if (result == DragonEggLifecycleLedger.ReservationResult.DENIED) {
            Optional<DragonEggData> newer = ledger.newerReservedSnapshot(data, level.method_27983(), field_11867);
            if (newer.isPresent() && reconcileRecoverySnapshot(newer.get(), false)) {
                nextWarmthSample = Long.MIN_VALUE;
                result = ledger.reserve(data, level.method_27983(), field_11867);
            }
        }
        // A fresh CLAIMED ends recovery and requests a checkpoint.
        if (result == DragonEggLifecycleLedger.ReservationResult.CLAIMED) {
            finishSupportedIdentityRecovery();
            DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
            return true;
        }
        // RESUMED ends recovery without a checkpoint.
        if (result == DragonEggLifecycleLedger.ReservationResult.RESUMED) {
            finishSupportedIdentityRecovery();
            return true;
        }
        if (result == DragonEggLifecycleLedger.ReservationResult.DENIED && data.owner() != null
                && DragonEggLifecycleLedger.get(level.method_8503())
                .claimReservedOwner(data, level.method_27983(), field_11867)) {
            DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
            return true;
        }
        // ALREADY_HATCHED calls method_8650 on this position.
        if (result == DragonEggLifecycleLedger.ReservationResult.ALREADY_HATCHED) {
            level.method_8650(field_11867, false);
            return false;
        }
        // Any other outcome pauses and drops the breadcrumb, marking only when something actually
        // changed.
        if (state != DragonIncubationRules.State.PAUSED || hatchlingUuid != null) {
            state = DragonIncubationRules.State.PAUSED;
            hatchlingUuid = null;
            updateVisualStage();
            method_5431();
        }
        // No reservation was granted; stay paused rather than mint a second owned life.
        return false;
    }

    private void adoptRecoveredIdentity(DragonEggLifecycleLedger.SupportedLocationRecovery recovery) {
        // Throws when the recovery carries no record.
        DragonEggData authoritative = Objects.requireNonNull(recovery.data(), "recovery data");
        // Keeps whichever progress is larger, as in reconcileRecoverySnapshot.
        data = authoritative.withIncubationTicks(Math.max(data.incubationTicks(),
                authoritative.incubationTicks()));
        // A COMMITTING lifetime resumes as HATCHING with the egg id as breadcrumb. Any other
        // lifetime gets the canonical state for its progress and owner.
        state = recovery.state() == DragonEggLifecycleLedger.LifetimeState.COMMITTING
                ? DragonIncubationRules.State.HATCHING : initialState(data);
        hatchlingUuid = state == DragonIncubationRules.State.HATCHING ? data.eggId() : null;
        hatchRetryTicks = 0;
        controlledReleaseStarted = false;
        placementIdentityGenerated = false;
        supportedIdentityNeedsLocationRecovery = false;
        updateVisualStage();
        method_5431();
    }

    /** The exact authoritative record has just been reserved at this coordinate. */
    private void finishSupportedIdentityRecovery() {
        // Idempotent. Marking the entity makes the next save include DragonEggId again.
        if (!supportedIdentityNeedsLocationRecovery) return;
        supportedIdentityNeedsLocationRecovery = false;
        method_5431();
    }

    private void pauseForIdentityConflict() {
        // Returns early when already quiet, so a persistent conflict does not mark the entity
        // every tick. The recovery flag stays set, so each tick asks the ledger again.
        if (state == DragonIncubationRules.State.PAUSED
                && hatchlingUuid == null
                && !controlledReleaseStarted) return;
        state = DragonIncubationRules.State.PAUSED;
        hatchlingUuid = null;
        hatchRetryTicks = 0;
        controlledReleaseStarted = false;
        updateVisualStage();
        method_5431();
    }

    @Nullable
    private OpaqueDragonEggCustody ensureOpaqueReservation(class_3218 level) {
        // Returns the reserved custody, or null when nothing is reserved. null also follows
        // method_8650 on an ISSUED custody.
        if (unsupportedPayload == null) return null;
        DragonBreedingRules.Species species = blockSpecies(method_11010());
        DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(level.method_8503());
        // A custody exists up front only when the payload already records a custody id.
        OpaqueDragonEggCustody custody = opaqueCustody().orElse(null);
        if (custody != null && ledger.opaqueLifetimeState(custody.custodyId()).orElse(null)
                == DragonEggLifecycleLedger.LifetimeState.ISSUED) {
            level.method_8650(field_11867, false);
            return null;
        }
        boolean claimed = false;
        var recovery = ledger.opaqueRecoveryAtLocation(
                species, level.method_27983(), field_11867, unsupportedPayload);
        // A conflict only returns null. The opaque egg is already paused.
        if (recovery.authority() == DragonEggLifecycleLedger.LocationAuthority.CONFLICT) return null;
        if (recovery.authority() == DragonEggLifecycleLedger.LocationAuthority.UNIQUE_COMPATIBLE) {
            if (recovery.state() == DragonEggLifecycleLedger.LifetimeState.ISSUED) {
                level.method_8650(field_11867, false);
                return null;
            }
            custody = recovery.custody();
        }
        // Up to 16 random custody ids are tried until the ledger authorizes one. If all 16 are
        // refused, null is returned and the next tick tries again.
        for (int attempt = 0; custody == null && attempt < 16; attempt++) {
            OpaqueDragonEggCustody candidate = OpaqueDragonEggCustody.create(
                    unsupportedPayload, species, UUID.randomUUID());
            var generated = ledger.reserveOpaque(candidate, level.method_27983(), field_11867);
            if (generated.authorized()) {
                custody = candidate;
                claimed = generated == DragonEggLifecycleLedger.ReservationResult.CLAIMED;
            }
        }
        if (custody == null) return null;
        // The chosen custody, whether recovered, read from the payload or generated, is reserved
        // once more, and an unauthorized result returns null.
        DragonEggLifecycleLedger.ReservationResult reserved =
                ledger.reserveOpaque(custody, level.method_27983(), field_11867);
        if (!reserved.authorized()) return null;
        class_2487 canonical = custody.payload();
        // The parked payload is replaced by the custody's canonical payload when they differ,
        // ignoring position keys.
        if (!itemSafeCopy(unsupportedPayload).equals(canonical)) {
            unsupportedPayload = canonical;
            method_5431();
        }
        // A checkpoint is requested when either reservation newly claimed custody.
        if (claimed || reserved == DragonEggLifecycleLedger.ReservationResult.CLAIMED) {
            DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
        }
        return custody;
    }

    private Optional<OpaqueDragonEggCustody> opaqueCustody() {
        if (unsupportedPayload == null) return Optional.empty();
        // Builds the custody from the current payload and block species, keyed by the id recorded
        // in the payload.
        return OpaqueDragonEggCustody.custodyId(unsupportedPayload).map(id -> OpaqueDragonEggCustody.create(
                unsupportedPayload, blockSpecies(method_11010()), id));
    }

    private void tryBeginHatch(class_3218 level) {
        UUID owner = data.owner();
        // Owner and warmth are rechecked live rather than from the cache. Either failing pauses
        // the egg and schedules the next sample 20 ticks ahead.
        if (owner == null || !DragonEggWarmth.isWarm(level, field_11867)) {
            warm = false;
            nextWarmthSample = level.method_8510() + 20L;
            state = DragonIncubationRules.State.PAUSED;
            method_5431();
            return;
        }
        // An entity with the egg's id may already exist, for example a hatchling committed before
        // a reload. Two different instances count as a conflict and trigger a retry.
        EntityLookup committedLookup = findLoadedEntity(level, data.eggId());
        if (committedLookup.conflicting()) {
            scheduleReadyRetry();
            return;
        }
        class_1297 existing = committedLookup.entity();
        if (existing != null) {
            // A matching living, tamed, same-owner hatchling is adopted and completed without
            // being added again.
            if (matchesCommittedHatchling(existing, owner)) {
                hatchlingUuid = data.eggId();
                completeHatch(level, (HatchableDragon) existing, false);
            } else {
                // A foreign or mismatched entity may not consume the ledger commit; the egg
                // stays READY and retries later.
                scheduleReadyRetry();
            }
            return;
        }
        // A null result means the entity type did not produce a hatchable dragon of this species.
        HatchableDragon dragon = createHatchling(level, owner);
        if (dragon == null) {
            scheduleReadyRetry();
            return;
        }
        class_1321 mob = dragon.profileEntity();
        // The hatchling is placed at the centre of the block above the egg, with a random yaw
        // between 0 and 360 degrees.
        mob.method_5808(field_11867.method_10263() + 0.5D, field_11867.method_10264() + 1.0D,
                field_11867.method_10260() + 0.5D, level.field_9229.method_43057() * 360.0F, 0.0F);
        // A failed method_17892 check causes a retry. Nothing has been committed yet and no
        // breadcrumb is set.
        if (!level.method_17892(mob)) {
            // No ledger transaction has happened and the egg's breadcrumb remains absent, so a
            // short retry recovers from a transiently obstructed spawn position.
            scheduleReadyRetry();
            return;
        }
        // The hatchling's UUID is the egg id, so later lookups can find it. State becomes HATCHING
        // and is marked before adding, so a save in between carries the breadcrumb.
        hatchlingUuid = data.eggId();
        mob.method_5826(hatchlingUuid);
        state = DragonIncubationRules.State.HATCHING;
        method_5431();
        resumeHatchTransaction(level, dragon);
    }

    private void resumeHatchTransaction(class_3218 level) {
        UUID owner = data.owner();
        if (owner == null || hatchlingUuid == null) {
            // Impossible after a faithful load, but fail closed rather than creating an ownerless dragon.
            state = owner == null ? DragonIncubationRules.State.PAUSED : DragonIncubationRules.State.READY;
            hatchlingUuid = null;
            scheduleReadyRetry();
            return;
        }
        // Looks the breadcrumb up across every level. A conflict retries from READY.
        EntityLookup committedLookup = findLoadedEntity(level, hatchlingUuid);
        if (committedLookup.conflicting()) {
            scheduleReadyRetry();
            return;
        }
        class_1297 existing = committedLookup.entity();
        if (existing != null) {
            // A valid existing hatchling is completed. A mismatched entity clears the breadcrumb
            // and retries from READY.
            if (matchesCommittedHatchling(existing, owner)) {
                completeHatch(level, (HatchableDragon) existing, false);
            } else {
                hatchlingUuid = null;
                state = DragonIncubationRules.State.READY;
                scheduleReadyRetry();
            }
            return;
        }

        // No entity exists yet, so the hatchling is recreated under the same breadcrumb UUID and
        // placed as in tryBeginHatch.
        HatchableDragon dragon = createHatchling(level, owner);
        if (dragon == null) {
            state = DragonIncubationRules.State.READY;
            hatchlingUuid = null;
            scheduleReadyRetry();
            return;
        }
        class_1321 mob = dragon.profileEntity();
        mob.method_5826(hatchlingUuid);
        mob.method_5808(field_11867.method_10263() + 0.5D, field_11867.method_10264() + 1.0D,
                field_11867.method_10260() + 0.5D, level.field_9229.method_43057() * 360.0F, 0.0F);
        // An obstructed position or a failed creation returns to READY with a 20-tick retry.
        if (!level.method_17892(mob)) {
            // Obstructed spawn position: drop the breadcrumb and retry from READY.
            state = DragonIncubationRules.State.READY;
            hatchlingUuid = null;
            scheduleReadyRetry();
            return;
        }
        resumeHatchTransaction(level, dragon);
    }

    private void resumeHatchTransaction(class_3218 level, HatchableDragon dragon) {
        class_1321 mob = dragon.profileEntity();
        // Profile admission comes before adding the mob. A rejected profile pauses the egg and no
        // entity is added.
        DragonProfileServerService.HatchProfileAttachment profileAttachment =
                DragonProfileServerService.beginProvisionalHatchProfile(level, dragon);
        if (!profileAttachment.isAdmitted()) {
            pauseForRejectedHatchProfile();
            return;
        }
        boolean added;
        // Any exception or error while preparing or adding rolls the provisional profile back and
        // is then rethrown.
        try {
            DragonEggPersistenceCoordinator.prepareNewHatchling(mob);
            added = level.method_8649(mob);
        } catch (RuntimeException | Error failure) {
            profileAttachment.rollback();
            throw failure;
        }
        // When adding fails, the profile is rolled back. If a matching hatchling with the
        // breadcrumb UUID is already loaded, it is completed instead. Otherwise the egg retries
        // from READY.
        if (!added) {
            profileAttachment.rollback();
            EntityLookup lookup = hatchlingUuid == null
                    ? new EntityLookup(null, false)
                    : findLoadedEntity(level, hatchlingUuid);
            class_1297 fallback = lookup.conflicting() ? null : lookup.entity();
            if (fallback != null && data.owner() != null
                    && matchesCommittedHatchling(fallback, data.owner())) {
                completeHatch(level, (HatchableDragon) fallback, false);
                return;
            }
            state = DragonIncubationRules.State.READY;
            hatchlingUuid = null;
            scheduleReadyRetry();
            return;
        }
        // The attachment begun above is passed on, so completeHatch does not begin a second one.
        completeHatch(level, dragon, true, profileAttachment);
    }

    @Nullable
    private HatchableDragon createHatchling(class_3218 level, UUID owner) {
        // The switch covers every species, so each species maps to exactly one entity type.
        class_1299<?> type = switch (data.species()) {
            case NIGHT_FURY -> BDAEntities.DRAGON.get();
            case DEADLY_NADDER -> BDAEntities.DEADLY_NADDER.get();
            case GRONCKLE -> BDAEntities.GRONCKLE.get();
        };
        class_1297 created = type.method_5883(level);
        // Returns null when the type does not create a HatchableDragon whose egg species matches
        // this egg.
        if (!(created instanceof HatchableDragon dragon)
                || dragon.dragonEggSpecies() != data.species()) return null;
        // The hatchling gets the owner and the egg's appearance seed, which
        // matchesCommittedHatchling later checks.
        dragon.initializeHatchling(owner, data.appearanceSeed());
        return dragon;
    }

    private boolean matchesCommittedHatchling(class_1297 entity, UUID owner) {
        // Every condition must hold: method_5805 true, method_31481 false, same species and
        // appearance seed, a class_1321 whose method_6181 is true, and method_6139 equal to the
        // owner.
        return entity.method_5805() && !entity.method_31481() && entity instanceof HatchableDragon dragon
                && dragon.dragonEggSpecies() == data.species()
                && dragon.matchesHatchAppearanceSeed(data.appearanceSeed())
                && entity instanceof class_1321 tamable
                && tamable.method_6181() && owner.equals(tamable.method_6139());
    }

    /**
     * Scans every level returned by method_3738. The same instance seen twice is one hit, and two
     * different instances mark the lookup as conflicting.
     */
    private static EntityLookup findLoadedEntity(class_3218 origin, UUID entityId) {
        class_1297 found = null;
        for (class_3218 level : origin.method_8503().method_3738()) {
            class_1297 candidate = level.method_14190(entityId);
            if (candidate == null) continue;
            if (found != null && found != candidate) return new EntityLookup(null, true);
            found = candidate;
        }
        return new EntityLookup(found, false);
    }

    /**
     * A null entity with conflicting false means no entity with that id is loaded.
     */
    private record EntityLookup(@Nullable class_1297 entity, boolean conflicting) {}

    /**
     * Used for already existing hatchlings. The profile attachment starts in the mob's own level
     * when that is a class_3218, otherwise in the egg's level.
     */
    private void completeHatch(class_3218 level, HatchableDragon dragon, boolean newlyAdded) {
        class_1321 mob = dragon.profileEntity();
        class_3218 entityLevel = mob.method_37908() instanceof class_3218 serverMobLevel
                ? serverMobLevel
                : level;
        DragonProfileServerService.HatchProfileAttachment profileAttachment =
                DragonProfileServerService.beginProvisionalHatchProfile(entityLevel, dragon);
        completeHatch(level, dragon, newlyAdded, profileAttachment);
    }

    private void completeHatch(class_3218 level, HatchableDragon dragon, boolean newlyAdded,
            DragonProfileServerService.HatchProfileAttachment profileAttachment) {
        class_1321 mob = dragon.profileEntity();
        class_3218 entityLevel = mob.method_37908() instanceof class_3218 serverMobLevel
                ? serverMobLevel
                : level;
        // A rejected profile discards a newly added mob through method_31472 and pauses the egg.
        if (!profileAttachment.isAdmitted()) {
            if (newlyAdded) mob.method_31472();
            pauseForRejectedHatchProfile();
            return;
        }
        DragonEggLifecycleLedger.CommitResult commit;
        // An exception or error from the ledger commit rolls the profile back and is rethrown.
        try {
            commit = DragonEggLifecycleLedger.get(level.method_8503())
                    .commit(data, level.method_27983(), field_11867);
        } catch (RuntimeException | Error failure) {
            profileAttachment.rollback();
            throw failure;
        }
        if (commit == DragonEggLifecycleLedger.CommitResult.DENIED) {
            // A ledger rejection does not mean the egg hatched; drop the new dragon and pause.
            profileAttachment.rollback();
            if (newlyAdded) mob.method_31472();
            state = DragonIncubationRules.State.PAUSED;
            hatchlingUuid = null;
            updateVisualStage();
            method_5431();
            return;
        }
        // ALREADY_HATCHED rolls back, discards a newly added mob and calls method_8650 on the egg
        // position.
        if (commit == DragonEggLifecycleLedger.CommitResult.ALREADY_HATCHED) {
            profileAttachment.rollback();
            if (newlyAdded) mob.method_31472();
            level.method_8650(field_11867, false);
            return;
        }
        // Every result other than DENIED and ALREADY_HATCHED commits the profile. Only a fresh
        // COMMITTED writes the hatch commit WAL.
        profileAttachment.commit(entityLevel, dragon);
        DragonEggPersistenceCoordinator.prepareNewHatchling(mob);
        if (commit == DragonEggLifecycleLedger.CommitResult.COMMITTED) {
            DragonEggPersistenceCoordinator.persistHatchCommitWal(level, data, field_11867);
        }
        // The egg stays HATCHING with the egg id as breadcrumb, so later ticks resume the
        // transaction against the committed hatchling.
        state = DragonIncubationRules.State.HATCHING;
        hatchlingUuid = data.eggId();
        method_5431();
        BDAAdvancements.hatched(entityLevel, data.owner(), mob);

        /* Hatch effects play only for a newly added dragon after a commit, and only the first time
         * the feedback tag is added to it. */
        boolean feedbackEligible = commit == DragonEggLifecycleLedger.CommitResult.COMMITTED
                || commit == DragonEggLifecycleLedger.CommitResult.ALREADY_COMMITTING;
        if (newlyAdded && feedbackEligible
                && mob.method_5780(HATCH_FEEDBACK_TAG)) {
            if (data.species() == DragonBreedingRules.Species.GRONCKLE) {
                GronckleHatchExplosion.hatch(level, field_11867, mob);
            }
            level.method_8396(null, field_11867, class_3417.field_14902, class_3419.field_15245,
                    1.1F, 0.8F + level.field_9229.method_43057() * 0.15F);
            // Particles are centred at half the mob's height, followed by a second burst with
            // method_23320 as its height.
            entityLevel.method_14199(class_2398.field_11203, mob.method_23317(),
                    mob.method_23318() + mob.method_17682() * 0.5D, mob.method_23321(), 24, 0.45D, 0.35D, 0.45D, 0.06D);
            entityLevel.method_14199(class_2398.field_11211, mob.method_23317(), mob.method_23320(),
                    mob.method_23321(), 12, 0.35D, 0.25D, 0.35D, 0.04D);
            entityLevel.method_33596(mob, class_5712.field_28738, mob.method_24515());
        }
        // A checkpoint is requested after every commit outcome that reaches this point.
        DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
    }

    private void pauseForRejectedHatchProfile() {
        // Keeps incubation progress and only drops the breadcrumb, so the next warm tick
        // recomputes from PAUSED.
        state = DragonIncubationRules.State.PAUSED;
        hatchlingUuid = null;
        updateVisualStage();
        method_5431();
    }

    private void scheduleReadyRetry() {
        // Forces READY with a 20-tick delay. The countdown runs only on warm ticks in serverTick.
        state = DragonIncubationRules.State.READY;
        hatchRetryTicks = 20;
        updateVisualStage();
        method_5431();
    }

    private void playCrackFeedback(class_3218 level, int visualStage) {
        // Pitch and particle count grow with the stage. For example, stage 3 gives pitch 0.8 +
        // 0.24 = 1.04 and 4 + 6 = 10 particles.
        level.method_8396(null, field_11867, class_3417.field_15109, class_3419.field_15245,
                0.65F, 0.8F + visualStage * 0.08F);
        level.method_14199(class_2398.field_29643, field_11867.method_10263() + 0.5D,
                field_11867.method_10264() + 0.75D, field_11867.method_10260() + 0.5D, 4 + visualStage * 2,
                0.2D, 0.25D, 0.2D, 0.02D);
    }

    private void updateVisualStage() {
        // Does nothing before the entity has a level. It writes the block only when the block has
        // HATCH_STAGE and the value differs, which avoids redundant block updates.
        if (this.field_11863 == null) return;
        int visual = DragonIncubationRules.visualStage(data.incubationTicks(), state);
        class_2680 current = field_11863.method_8320(field_11867);
        if (current.method_28498(DragonEggBlock.HATCH_STAGE)
                && current.method_11654(DragonEggBlock.HATCH_STAGE) != visual) {
            field_11863.method_8652(field_11867, current.method_11657(
                    DragonEggBlock.HATCH_STAGE, visual), 3);
        }
    }

    @Override
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11007(tag, registries);
        // An opaque egg writes a copy of its payload and nothing else, so no state, boost or
        // breadcrumb is saved for it.
        if (unsupportedPayload != null) {
            tag.method_10543(unsupportedPayload.method_10553());
            return;
        }
        class_2487 saved = data.save();
        // The id is stripped while recovery is pending. On load its absence sets the recovery flag
        // again, so an unconfirmed identity survives a restart only as unconfirmed.
        if (supportedIdentityNeedsLocationRecovery) saved.method_10551("DragonEggId");
        tag.method_10543(saved);
        tag.method_10582(STATE_TAG, state.serializedName());
        // The boost flag and the breadcrumb are written only when present.
        if (testHatchBoost) tag.method_10556(TEST_BOOST_TAG, true);
        if (hatchlingUuid != null) tag.method_25927(HATCHLING_UUID_TAG, hatchlingUuid);
    }

    @Override
    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11014(tag, registries);
        // Transient fields and the release flag are reset, so a load never inherits cached warmth,
        // a boost or a pending release from before.
        nextWarmthSample = Long.MIN_VALUE;
        warm = false;
        testHatchBoost = false;
        controlledReleaseStarted = false;
        placementIdentityGenerated = tag.method_10577(PLACEMENT_GENERATED_TAG);
        DragonBreedingRules.Species species = blockSpecies(method_11010());
        // An unreadable payload is copied whole, including position keys, which itemSafeCopy
        // strips whenever it is compared or dropped.
        if (!DragonEggData.supportsPayload(tag)) {
            unsupportedPayload = tag.method_10553();
            supportedIdentityNeedsLocationRecovery = false;
            data = DragonEggData.unowned(species, fallbackSeed(field_11867));
            state = DragonIncubationRules.State.PAUSED;
            hatchlingUuid = null;
            hatchRetryTicks = 0;
            return;
        }
        unsupportedPayload = null;
        /* A supported payload without an egg id must first be matched against the ledger record
         * at this location before it gets an identity. */
        supportedIdentityNeedsLocationRecovery = !tag.method_25928("DragonEggId");
        // Passes the current record's egg id and a position seed as fallbacks, then forces the
        // block species.
        data = DragonEggData.load(
                tag, species, data.eggId(), fallbackSeed(field_11867)).withSpecies(species);
        var persistedState = initialState(data);
        boolean malformedState = false;
        if (tag.method_10545(STATE_TAG)) {
            if (!tag.method_10573(STATE_TAG, 8)) {
                malformedState = true;
            } else {
                var parsed = DragonIncubationRules.State.parseStrict(tag.method_10558(STATE_TAG));
                if (parsed.isPresent()) persistedState = parsed.get();
                else malformedState = true;
            }
        }
        // A breadcrumb that is present but is not a UUID, or differs from the egg id, marks the
        // state malformed.
        if (tag.method_10545(HATCHLING_UUID_TAG)
                && (!tag.method_25928(HATCHLING_UUID_TAG)
                || !data.eggId().equals(tag.method_25926(HATCHLING_UUID_TAG)))) malformedState = true;
        if (malformedState) {
            // Hostile state or breadcrumb data must collapse to a deterministic, owner-safe state.
            // Never infer hatch completion or trust a non-matching identifier after corruption.
            data = data.withIncubationTicks(0);
            persistedState = initialState(data);
        }
        // The state is always canonicalized against progress and ownership, whatever was parsed.
        state = DragonIncubationRules.canonicalStateOnLoad(
                data.incubationTicks(), data.owner() != null, persistedState);
        // The boost survives a load only when flagged, owned and at 71280 ticks or more, so a flag
        // on a fresh egg is dropped.
        testHatchBoost = tag.method_10577(TEST_BOOST_TAG)
                && data.owner() != null
                && data.incubationTicks() >= 71280;
        // The breadcrumb is derived from the state instead of being trusted from the tag.
        hatchlingUuid = state == DragonIncubationRules.State.HATCHING ? data.eggId() : null;
        hatchRetryTicks = 0;
    }

    private static DragonIncubationRules.State initialState(DragonEggData data) {
        // The canonical state for the record's progress and ownership, starting from INCUBATING.
        return DragonIncubationRules.canonicalStateOnLoad(
                data.incubationTicks(), data.owner() != null,
                DragonIncubationRules.State.INCUBATING);
    }

    private static DragonBreedingRules.Species blockSpecies(class_2680 state) {
        return state.method_26204() instanceof DragonEggBlock egg
                ? egg.species()
                : DragonBreedingRules.Species.NIGHT_FURY;
    }

    /**
     * Mixes the packed position through three xor-shift and multiply rounds, so the placeholder
     * seed depends only on the position.
     */
    private static long fallbackSeed(class_2338 pos) {
        long value = pos.method_10063() ^ 0x9E3779B97F4A7C15L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private static class_2487 itemSafeCopy(class_2487 payload) {
        // Strips the id, x, y, z and keepPacked keys from a copy, so payload comparisons and
        // dropped items ignore where the block stood.
        class_2487 copy = payload.method_10553();
        copy.method_10551("id");
        copy.method_10551("x");
        copy.method_10551("y");
        copy.method_10551("z");
        copy.method_10551("keepPacked");
        return copy;
    }
}
