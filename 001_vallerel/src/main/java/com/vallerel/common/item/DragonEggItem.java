/*
 * Places a species-bound dragon egg while a lifecycle ledger and a persistence coordinator keep
 * track of each egg's identity. A stack marked with a generated source binding is settled first
 * and may be consumed as an alias. Otherwise the stack takes one of two paths: a payload that
 * DragonEggData can read goes through method_7712 itself, and any other payload is wrapped in an
 * opaque custody record by placeOpaque. Both paths run the same steps in order: check that the
 * player is a registered source, ask the ledger for a transfer disposition, and optionally bind
 * and persist a generated source identity. They then reserve the position, register a pending
 * placement, write a reservation WAL, and run the inherited placement, aborting the pending record
 * on any failure. The stack's payload is rewritten along the way and is restored or replaced on
 * each exit.
 */
package com.vallerel.common.item;

import com.vallerel.common.BDABlockEntities;
import com.vallerel.common.entity.dragon.DragonBreedingRules;
import com.vallerel.common.entity.dragon.DragonEggData;
import com.vallerel.common.server.dragon.DragonEggLifecycleLedger;
import com.vallerel.common.server.dragon.DragonEggPersistenceCoordinator;
import com.vallerel.common.server.dragon.OpaqueDragonEggCustody;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2248;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public final class DragonEggItem extends class_1747 {
    /**
     * Species that every egg written or read through this item is forced to, whatever the payload
     * says.
     */
    private final DragonBreedingRules.Species species;

    public DragonEggItem(class_2248 block, DragonBreedingRules.Species species, class_1792.class_1793 properties) {
        super(block, properties);
        this.species = species;
    }

    public DragonBreedingRules.Species species() {
        return species;
    }

    /**
     * Stamps this item's species before saving, so data from another species still yields an egg
     * of this item's species.
     */
    public class_1799 createStack(DragonEggData data) {
        class_1799 stack = new class_1799(this);
        writeData(stack, data.withSpecies(species));
        return stack;
    }

    /**
     * Unlike the other overload, writes the compound without reading it or setting a species, so a
     * payload that DragonEggData cannot read is kept and later takes the opaque placement path.
     */
    public class_1799 createStack(class_2487 data) {
        class_1799 stack = new class_1799(this);
        class_1747.method_57338(stack, BDABlockEntities.DRAGON_EGG.get(), data.method_10553());
        return stack;
    }

    public void writeData(class_1799 stack, DragonEggData data) {
        class_1747.method_57338(stack, BDABlockEntities.DRAGON_EGG.get(), data.withSpecies(species).save());
    }

    /**
     * A payload without its own values falls back to a fresh random UUID and the given seed, so
     * two reads of one identityless stack can differ; species is applied both as the load default
     * and afterwards.
     */
    public DragonEggData readData(class_1799 stack, long fallbackSeed) {
        return DragonEggData.load(payload(stack), species, UUID.randomUUID(), fallbackSeed)
                .withSpecies(species);
    }

    /**
     * Chooses between the readable placement path and placeOpaque, and between the two tooltip
     * forms.
     */
    public boolean supportsPayload(class_1799 stack) {
        return DragonEggData.supportsPayload(payload(stack));
    }

    @Override
    public class_1269 method_7712(class_1750 context) {
        if (!(context.method_8045() instanceof class_3218 level)) {
            return super.method_7712(context);
        }
        // Marked source stacks are settled first; null means the stack is unmarked, or is marked
        // and its disposition lets normal placement continue.
        class_1269 markedSourceResult = interceptMarkedSource(level, context);
        if (markedSourceResult != null) {
            return markedSourceResult;
        }
        // These checks, and the placement context and state computed below, only validate; they
        // run before any payload is read or written, so a rejection leaves the stack unchanged.
        // The inherited call further down places again from the original context.
        if (!method_7711().method_45382(level.method_45162()) || !context.method_7716())
            return class_1269.field_5814;
        class_1750 placeContext = method_16356(context);
        if (placeContext == null) {
            return class_1269.field_5814;
        }
        class_2680 state = method_7707(placeContext);
        if (state == null || !method_7709(placeContext, state)) {
            return class_1269.field_5814;
        }

        class_1799 stack = placeContext.method_8041();
        int originalCount = stack.method_7947();
        // Captured before any rewrite so restorePayload can put the stack back exactly, removing
        // the component if it was absent.
        boolean hadPayload = stack.method_57826(class_9334.field_49611);
        class_2487 originalPayload = payload(stack);
        if (!supportsPayload(stack)) {
            return placeOpaque(context, placeContext, level, stack, originalCount, hadPayload, originalPayload);
        }
        boolean sourceBindingPending = DragonEggPersistenceCoordinator.hasGeneratedSourceBinding(stack);
        boolean originalIdentityless = !originalPayload.method_25928("DragonEggId");
        // An identity counts as generated when the payload has no DragonEggId, or when an earlier
        // attempt left a source binding on the stack.
        boolean generatedIdentity = originalIdentityless || sourceBindingPending;
        // originalData keeps the pre-placement owner and is what the ledger judges as the source;
        // data adds the placing player as owner and is what gets reserved and placed.
        DragonEggData originalData = readData(stack, level.field_9229.method_43055()).withSpecies(species);
        DragonEggData data = originalData;
        class_1657 player = placeContext.method_8036();
        if (player != null) {
            data = data.withOwner(player.method_5667());
        }
        // Template case: a player whose field_7477 ability flag is set holds an egg with no
        // DragonEggId and no pending binding. Such a stack skips the ledger's source check and
        // gets its payload back after placement, so it can be used again.
        boolean creativeTemplate = player != null
                && player.method_31549().field_7477
                && originalIdentityless
                && !sourceBindingPending;
        // Always equal to creativeTemplate, since creativeTemplate requires originalIdentityless,
        // which on its own makes generatedIdentity true.
        boolean discardGeneratedIdentity = generatedIdentity && creativeTemplate;
        // Placement by anything other than a server player, or from a source the coordinator has
        // not registered for this context, fails before the stack is touched.
        if (!(player instanceof class_3222 serverPlayer)
                || !DragonEggPersistenceCoordinator.isRegisteredPlacementSource(
                        level, serverPlayer, stack, placeContext.method_20287())) {
            return class_1269.field_5814;
        }

        // Templates get UNBOUND without asking the ledger; every other stack is judged from
        // originalData, so the placer's ownership has no effect on the disposition.
        DragonEggLifecycleLedger.SourceTransferDisposition sourceDisposition = creativeTemplate
                ? DragonEggLifecycleLedger.SourceTransferDisposition.UNBOUND
                : DragonEggLifecycleLedger.get(level.method_8503())
                        .sourceTransferDisposition(originalData, sourceBindingPending);
        if (sourceDisposition == DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED) {
            return class_1269.field_5814;
        }
        if (sourceDisposition == DragonEggLifecycleLedger.SourceTransferDisposition.ALIAS) {
            // ALIAS settles the click without a block: one egg leaves the stack, floored at zero,
            // and a checkpoint is requested; for example, a count of 1 becomes 0.
            stack.method_7939(Math.max(0, originalCount - 1));
            DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
            return class_1269.field_21466;
        }
        boolean boundGeneratedSource = !creativeTemplate
                && sourceDisposition == DragonEggLifecycleLedger.SourceTransferDisposition.BIND;
        // The binding is made from originalData before the owner is added, so the persisted source
        // identity describes the egg as held. If persisting fails, the stack keeps that data and
        // its marker, and nothing is reserved.
        if (boundGeneratedSource) {
            writePlacementData(stack, originalData, false);
            DragonEggPersistenceCoordinator.markGeneratedSourceBinding(stack);
            if (!DragonEggPersistenceCoordinator.persistGeneratedSourceIdentity(
                    level, serverPlayer, this, stack, placeContext.method_20287())) {
                return class_1269.field_5814;
            }
        }
        // From here the stack carries the owned data, flagged BdaPlacementIdentityGenerated only
        // for templates, and the inherited placement works from it.
        writePlacementData(stack, data, discardGeneratedIdentity);

        // Reserves the identity at this dimension and block position; the last argument tells the
        // ledger that the identity was just bound above.
        DragonEggLifecycleLedger.ReservationResult reservation =
                DragonEggLifecycleLedger.get(level.method_8503()).reserve(
                        data, level.method_27983(), placeContext.method_8037(), boundGeneratedSource);
        if (!reservation.authorized()) {
            // On refusal, a bound source gets its original data back with the binding marker left
            // on, while any other stack gets its original payload, or lack of one, back.
            if (boundGeneratedSource) {
                writePlacementData(stack, originalData, false);
            } else {
                restorePayload(stack, hadPayload, originalPayload);
            }
            return class_1269.field_5814;
        }
        // The pending record is registered before the WAL write, so the abort on a WAL failure,
        // and every later abort, has the full original state to roll back from.
        DragonEggPersistenceCoordinator.registerPendingSupportedPlacement(
                level, placeContext.method_8037(), data, originalData, originalPayload,
                discardGeneratedIdentity, boundGeneratedSource, stack, originalCount, hadPayload,
                player, placeContext.method_20287());
        if (!DragonEggPersistenceCoordinator.persistReservationWal(
                level, data, placeContext.method_8037(), false)) {
            DragonEggPersistenceCoordinator.abortPendingSupportedPlacement(
                    level, placeContext.method_8037(), data, originalData, originalPayload,
                    discardGeneratedIdentity, boundGeneratedSource, stack, originalCount, hadPayload,
                    player, placeContext.method_20287());
            return class_1269.field_5814;
        }

        // Any throwable from the inherited placement first rolls back the pending record; a
        // failure during that rollback is attached as suppressed, so the placement failure is the
        // one that propagates.
        class_1269 result;
        try {
            result = super.method_7712(context);
        } catch (RuntimeException | Error placementFailure) {
            try {
                DragonEggPersistenceCoordinator.abortPendingSupportedPlacement(
                        level, placeContext.method_8037(), data, originalData, originalPayload,
                        discardGeneratedIdentity, boundGeneratedSource, stack, originalCount, hadPayload,
                        player, placeContext.method_20287());
            } catch (RuntimeException | Error rollbackFailure) {
                placementFailure.addSuppressed(rollbackFailure);
            }
            throw placementFailure;
        }
        // A result that is not accepted needs the same rollback, because the reservation and the
        // WAL entry already exist.
        if (!result.method_23665()) {
            DragonEggPersistenceCoordinator.abortPendingSupportedPlacement(
                    level, placeContext.method_8037(), data, originalData, originalPayload,
                    discardGeneratedIdentity, boundGeneratedSource, stack, originalCount, hadPayload,
                    player, placeContext.method_20287());
            return result;
        }
        // A successful template gets its original payload back and loses the marker. A
        // non-template stack held by a player with that flag has its count set to one below the
        // count seen before placement, so 3 becomes 2 whether or not the inherited placement
        // already shrank it.
        if (result.method_23665() && creativeTemplate) {
            restorePayload(stack, hadPayload, originalPayload);
            DragonEggPersistenceCoordinator.clearGeneratedSourceBinding(stack);
        } else if (result.method_23665() && player != null && player.method_31549().field_7477)
            stack.method_7939(Math.max(0, originalCount - 1));

        // The checkpoint is requested only after the stack is in its final state.
        DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
        return result;
    }

    /**
     * Opaque counterpart of the readable path: the payload stays unread inside an
     * OpaqueDragonEggCustody keyed by a custody id, and the ledger and coordinator take the
     * custody instead of DragonEggData. Placement runs from the caller's original context after
     * the validation shared with method_7712.
     */
    private class_1269 placeOpaque(class_1750 originalContext, class_1750 placeContext,
            class_3218 level, class_1799 stack, int originalCount, boolean hadPayload, class_2487 originalPayload) {
        boolean sourceBindingPending = DragonEggPersistenceCoordinator.hasGeneratedSourceBinding(stack);
        // Identity here is a custody id found in the payload; without one a random id is made, and
        // originalCustody reuses that same id so rollback refers to the same identity.
        boolean originalIdentityless = OpaqueDragonEggCustody.custodyId(originalPayload).isEmpty();
        boolean generatedIdentity = originalIdentityless || sourceBindingPending;
        UUID custodyId = OpaqueDragonEggCustody.custodyId(originalPayload)
                .orElseGet(UUID::randomUUID);
        OpaqueDragonEggCustody custody = OpaqueDragonEggCustody.create(originalPayload, species, custodyId);
        OpaqueDragonEggCustody originalCustody = OpaqueDragonEggCustody.create(
                originalPayload, species, custody.custodyId());
        // Unlike the readable path, the stack is rewritten with the custody payload before the
        // source check, which is why a failed check restores the original payload.
        class_1747.method_57338(stack, BDABlockEntities.DRAGON_EGG.get(), custody.payload());

        class_1657 opaquePlayer = placeContext.method_8036();
        // Same template rule as the readable path, with the custody id standing in for
        // DragonEggId.
        boolean creativeTemplate = opaquePlayer != null
                && opaquePlayer.method_31549().field_7477
                && originalIdentityless
                && !sourceBindingPending;
        boolean discardGeneratedIdentity = generatedIdentity && creativeTemplate;
        if (!(opaquePlayer instanceof class_3222 serverPlayer)
                || !DragonEggPersistenceCoordinator.isRegisteredPlacementSource(
                        level, serverPlayer, stack, placeContext.method_20287())) {
            restorePayload(stack, hadPayload, originalPayload);
            return class_1269.field_5814;
        }
        DragonEggLifecycleLedger.SourceTransferDisposition sourceDisposition = creativeTemplate
                ? DragonEggLifecycleLedger.SourceTransferDisposition.UNBOUND
                : DragonEggLifecycleLedger.get(level.method_8503())
                        .opaqueSourceTransferDisposition(custody, sourceBindingPending);
        if (sourceDisposition == DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED) {
            return class_1269.field_5814;
        }
        if (sourceDisposition == DragonEggLifecycleLedger.SourceTransferDisposition.ALIAS) {
            stack.method_7939(Math.max(0, originalCount - 1));
            DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
            return class_1269.field_21466;
        }

        boolean boundGeneratedSource = !creativeTemplate
                && sourceDisposition == DragonEggLifecycleLedger.SourceTransferDisposition.BIND;
        // No data rewrite comes before binding, because the custody payload is already on the
        // stack.
        if (boundGeneratedSource) {
            DragonEggPersistenceCoordinator.markGeneratedSourceBinding(stack);
            if (!DragonEggPersistenceCoordinator.persistGeneratedSourceIdentity(
                    level, serverPlayer, this, stack, placeContext.method_20287())) {
                return class_1269.field_5814;
            }
        }
        DragonEggLifecycleLedger.ReservationResult reservation =
                DragonEggLifecycleLedger.get(level.method_8503()).reserveOpaque(
                        custody, level.method_27983(), placeContext.method_8037(), boundGeneratedSource);
        if (!reservation.authorized()) {
            // Only an unbound stack is restored on refusal; a bound one keeps the custody payload
            // and its marker.
            if (!boundGeneratedSource) {
                restorePayload(stack, hadPayload, originalPayload);
            }
            return class_1269.field_5814;
        }
        DragonEggPersistenceCoordinator.registerPendingOpaquePlacement(
                level, placeContext.method_8037(), custody, originalCustody, originalPayload,
                discardGeneratedIdentity, boundGeneratedSource, stack, originalCount, hadPayload,
                placeContext.method_8036(), placeContext.method_20287());
        if (!DragonEggPersistenceCoordinator.persistOpaqueReservationWal(
                level, custody, placeContext.method_8037())) {
            DragonEggPersistenceCoordinator.abortPendingOpaquePlacement(
                    level, placeContext.method_8037(), custody, originalCustody, originalPayload,
                    discardGeneratedIdentity, boundGeneratedSource, stack, originalCount, hadPayload,
                    placeContext.method_8036(), placeContext.method_20287());
            return class_1269.field_5814;
        }

        class_1269 result;
        try {
            result = super.method_7712(originalContext);
        } catch (RuntimeException | Error placementFailure) {
            try {
                DragonEggPersistenceCoordinator.abortPendingOpaquePlacement(
                        level, placeContext.method_8037(), custody, originalCustody, originalPayload,
                        discardGeneratedIdentity, boundGeneratedSource, stack, originalCount, hadPayload,
                        placeContext.method_8036(), placeContext.method_20287());
            } catch (RuntimeException | Error rollbackFailure) {
                placementFailure.addSuppressed(rollbackFailure);
            }
            throw placementFailure;
        }
        if (!result.method_23665()) {
            DragonEggPersistenceCoordinator.abortPendingOpaquePlacement(
                    level, placeContext.method_8037(), custody, originalCustody, originalPayload,
                    discardGeneratedIdentity, boundGeneratedSource, stack, originalCount, hadPayload,
                    placeContext.method_8036(), placeContext.method_20287());
            return result;
        }
        // Same ending as the readable path: a template is restored for reuse, and any other stack
        // held by a player with the flag ends one below its starting count.
        if (creativeTemplate) {
            restorePayload(stack, hadPayload, originalPayload);
            DragonEggPersistenceCoordinator.clearGeneratedSourceBinding(stack);
        } else if (opaquePlayer != null && opaquePlayer.method_31549().field_7477) {
            stack.method_7939(Math.max(0, originalCount - 1));
        }
        DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
        return result;
    }

    /**
     * Returns null to let normal placement go on, for an unmarked stack or for a marked one whose
     * disposition is neither BLOCKED nor ALIAS. A marked stack must come from a registered source
     * and carry an identity (DragonEggId when readable, a custody id otherwise), or placement
     * fails.
     */
    private class_1269 interceptMarkedSource(class_3218 level, class_1750 context) {
        class_1799 stack = context.method_8041();
        if (!DragonEggPersistenceCoordinator.hasGeneratedSourceBinding(stack)) {
            return null;
        }
        if (!(context.method_8036() instanceof class_3222 player)
                || !DragonEggPersistenceCoordinator.isRegisteredPlacementSource(
                        level, player, stack, context.method_20287())) {
            return class_1269.field_5814;
        }
        class_2487 sourcePayload = payload(stack);
        DragonEggLifecycleLedger.SourceTransferDisposition disposition;
        if (DragonEggData.supportsPayload(sourcePayload)) {
            if (!sourcePayload.method_25928("DragonEggId")) {
                return class_1269.field_5814;
            }
            // The zero seed only fills missing values; the check above guarantees that the
            // DragonEggId the ledger looks up is present.
            DragonEggData source = readData(stack, 0L).withSpecies(species);
            disposition = DragonEggLifecycleLedger.get(level.method_8503())
                    .sourceTransferDisposition(source, true);
        } else {
            Optional<UUID> custodyId = OpaqueDragonEggCustody.custodyId(sourcePayload);
            if (custodyId.isEmpty()) {
                return class_1269.field_5814;
            }
            OpaqueDragonEggCustody source = OpaqueDragonEggCustody.create(
                    sourcePayload, species, custodyId.get());
            disposition = DragonEggLifecycleLedger.get(level.method_8503())
                    .opaqueSourceTransferDisposition(source, true);
        }
        if (disposition == DragonEggLifecycleLedger.SourceTransferDisposition.BLOCKED) {
            return class_1269.field_5814;
        }
        if (disposition != DragonEggLifecycleLedger.SourceTransferDisposition.ALIAS) {
            return null;
        }
        // Uses the live count, floored at zero.
        stack.method_7939(Math.max(0, stack.method_7947() - 1));
        DragonEggPersistenceCoordinator.requestCheckpoint(level.method_8503());
        return class_1269.field_21466;
    }

    /**
     * Unreadable payloads show one warning line and nothing else; readable ones show progress,
     * placement notes and a species-specific line.
     */
    @Override
    public void method_7851(
            class_1799 stack,
            class_1792.class_9635 context,
            List<class_2561> tooltip,
            class_1836 flag) {
        super.method_7851(stack, context, tooltip, flag);
        if (!supportsPayload(stack)) {
            tooltip.add(class_2561.method_43471("item.bda.dragon_egg.unsupported_data")
                    .method_27692(class_124.field_1061));
            return;
        }
        // The zero seed and the random fallback id only fill values the payload lacks, and nothing
        // is written back.
        DragonEggData data = readData(stack, 0L);
        if (data.incubationTicks() > 0) {
            // Integer percentage of 72000 ticks, rounded down: 36000 shows 50, 500 shows 0, and
            // more than 72000 shows over 100; zero or negative ticks hide the line.
            int percent = data.incubationTicks() * 100 / 72000;
            tooltip.add(class_2561.method_43469("item.bda.dragon_egg.incubation", percent)
                    .method_27692(class_124.field_1080));
        }
        tooltip.add(class_2561.method_43471("item.bda.dragon_egg.placed_only").method_27692(class_124.field_1063));
        // Only GRONCKLE gets the extra hatch line.
        if (species == DragonBreedingRules.Species.GRONCKLE) {
            tooltip.add(class_2561.method_43471("item.bda.dragon_egg.explosive_hatch")
                    .method_27692(class_124.field_1065));
        }
        tooltip.add(class_2561.method_43471("item.bda.dragon_egg.placer_owns_hatchling").method_27692(class_124.field_1063));
    }

    private static class_2487 payload(class_1799 stack) {
        // A missing component falls back to the default passed here instead of failing.
        class_9279 data = stack.method_57825(class_9334.field_49611, class_9279.field_49302);
        return data.method_57461();
    }

    /**
     * When there was no component it is removed, so a restored stack does not gain an empty
     * payload.
     */
    private static void restorePayload(class_1799 stack, boolean hadPayload, class_2487 originalPayload) {
        if (!hadPayload) {
            stack.method_57381(class_9334.field_49611);
        } else {
            class_1747.method_57338(stack, BDABlockEntities.DRAGON_EGG.get(), originalPayload.method_10553());
        }
    }

    /**
     * The flag only adds the BdaPlacementIdentityGenerated marker; species is forced as in
     * writeData.
     */
    private void writePlacementData(
            class_1799 stack, DragonEggData data, boolean generatedIdentity) {
        class_2487 tag = data.withSpecies(species).save();
        if (generatedIdentity) {
            tag.method_10556("BdaPlacementIdentityGenerated", true);
        }
        class_1747.method_57338(stack, BDABlockEntities.DRAGON_EGG.get(), tag);
    }
}
