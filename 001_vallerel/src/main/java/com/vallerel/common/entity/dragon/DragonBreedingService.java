/*
 * Turns two eligible companions into a bred dragon egg placed near their midpoint. tryCreateEgg
 * validates both parents, claims the unordered pair in a shared set of in-flight attempts,
 * searches for an egg site and asks the platform implementation to authorize it. It then validates
 * and searches again before staging a reservation in the lifecycle ledger, writing it through the
 * persistence coordinator, placing the block and putting both parents on cooldown. validate and
 * findEggSite only read state; every exit path releases the claimed pair.
 */
package com.vallerel.common.entity.dragon;

import com.vallerel.common.BDABlocks;
import com.vallerel.common.BDAConstants;
import com.vallerel.common.block.entity.DragonEggBlockEntity;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.dragon.DragonEggLifecycleLedger;
import com.vallerel.common.server.dragon.DragonEggPersistenceCoordinator;
import com.vallerel.common.server.dragon.DragonRecallServerService;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1321;
import net.minecraft.class_1429;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3726;

import org.jetbrains.annotations.Nullable;

/** Creates dragon eggs from two eligible companions that share an owner. */
public final class DragonBreedingService {
	private static final int MAX_EGG_SITE_RADIUS = 4;
	private static final int[] EGG_SITE_VERTICAL_OFFSETS = new int[] {0, 1, -1};
	private static final int VANILLA_BREEDING_COOLDOWN_TICKS = 6_000;

	/**
	 * Holds parent pairs whose egg creation is in progress, per level, with UUIDs ordered by
	 * BreedingAttempt.of, so a re-entrant or concurrent call for the same two dragons in either
	 * order is refused while the first runs.
	 */
	private static final Set<BreedingAttempt> ACTIVE_ATTEMPTS = ConcurrentHashMap.newKeySet();

	private DragonBreedingService() {}

	public static boolean tryCreateEgg(class_3218 pLevel, class_1429 pFirst, class_1429 pSecond) {
		Eligibility eligibility = validate(pLevel, pFirst, pSecond);
		if (eligibility == null) {
			return false;
		}
		BreedingAttempt attempt = BreedingAttempt.of(pLevel, pFirst.method_5667(), pSecond.method_5667());
		if (!ACTIVE_ATTEMPTS.add(attempt)) {
			return false;
		}
		try {
			// Checked again after the pair is claimed, so state that changed between the first
			// check and the claim is not acted on.
			eligibility = validate(pLevel, pFirst, pSecond);
			if (eligibility == null) {
				return false;
			}
			final class_2338 target;
			// The site search starts from the block containing the point halfway between the two
			// parents.
			net.minecraft.class_243 midpoint = pFirst.method_19538().method_1019(pSecond.method_19538()).method_1021(0.5);
			target = findEggSite(pLevel, net.minecraft.class_2338.method_49638(midpoint), eligibility.first.dragonEggSpecies());
			if (target == null) {
				return false;
			}
			if (!BDAConstants.implementation.authorizeDragonEggBreeding(pLevel, pFirst, pSecond, target)) {
				// A denied authorization still sets both parents' cooldown and calls method_6477
				// on them, so validate rejects the pair until method_5618 is back to zero.
				finalizeCancelledBreeding(pFirst, pSecond);
				return false;
			}
			// Authorization may run external code, so eligibility and the egg site are checked again.
			eligibility = validate(pLevel, pFirst, pSecond);
			if (eligibility == null) {
				return false;
			}
			net.minecraft.class_243 confirmedMidpoint = pFirst.method_19538()
				.method_1019(pSecond.method_19538())
				.method_1021(0.5);
			final class_2338 confirmedTarget = findEggSite(
				pLevel, net.minecraft.class_2338.method_49638(confirmedMidpoint), eligibility.first.dragonEggSpecies());
			// The egg is created only at the authorized site; if the parents moved or the area
			// changed so the search now finds another block, or none, the attempt ends.
			if (!target.equals(confirmedTarget)) {
				return false;
			}

			// The egg is bound to the owner shared by both parents.
			DragonEggData data = DragonEggData.bred(
				eligibility.first.dragonEggSpecies(), eligibility.owner,
				pFirst.method_5667(), pSecond.method_5667(), pLevel.field_9229.method_43055());
			DragonEggLifecycleLedger ledger = DragonEggLifecycleLedger.get(pLevel.method_8503());
			// The ledger decides whether this parent pair may get an egg now, given the dimension,
			// site, game time and the breeding cooldown length.
			DragonEggLifecycleLedger.IssuanceResult issuance = ledger.tryStageBredReservation(
				data, pLevel.method_27983(), target, pLevel.method_8510(), VANILLA_BREEDING_COOLDOWN_TICKS);
			// A pair lock held by the ledger is copied onto the parents' cooldown so the entities
			// agree with it, and a checkpoint is requested before refusing.
			if (issuance.status() == DragonEggLifecycleLedger.IssuanceStatus.PARENT_PAIR_LOCKED) {
				reconcilePersistedParentLock(pFirst, pSecond, issuance.remainingLockTicks());
				DragonEggPersistenceCoordinator.requestCheckpoint(pLevel.method_8503());
				return false;
			}
			if (issuance.status() != DragonEggLifecycleLedger.IssuanceStatus.ISSUED) {
				return false;
			}
			BDAAdvancements.breedingStaged(pLevel.method_8503(), data.eggId(), eligibility.owner);
			// The reservation is written before the block is placed; if writing fails, no block is
			// placed and the parents' cooldown is left unchanged.
			if (!DragonEggPersistenceCoordinator.persistReservationWal(pLevel, data, target, true)) {
				return false;
			}
			// From here the method returns true even when placement fails; only the materialized
			// advancement depends on the block being placed.
			boolean materialized = materializeStagedEgg(pLevel, target, data);
			if (materialized) {
				BDAAdvancements.breedingMaterialized(pLevel.method_8503(), data.eggId());
			}
			DragonEggPersistenceCoordinator.requestCheckpoint(pLevel.method_8503());
			try {
				pFirst.method_49794(pLevel, pSecond, null);
			} finally {
				pFirst.method_5614(VANILLA_BREEDING_COOLDOWN_TICKS);
				pSecond.method_5614(VANILLA_BREEDING_COOLDOWN_TICKS);
				pFirst.method_6477();
				pSecond.method_6477();
			}
			return true;
		} finally {
			// Releasing the pair here covers every return and exception path, so a failed attempt
			// never blocks later ones for the same pair.
			ACTIVE_ATTEMPTS.remove(attempt);
		}
	}

	private static void reconcilePersistedParentLock(class_1429 pFirst, class_1429 pSecond, int pRemainingLockTicks) {
		// At least one tick, so a parent is never left at zero, which validate treats as ready,
		// and an existing longer value is never shortened; for example a current 3000 with 1200
		// remaining stays 3000, and 0 remaining becomes 1.
		int lockTicks = Math.max(1, pRemainingLockTicks);
		pFirst.method_5614(Math.max(pFirst.method_5618(), lockTicks));
		pSecond.method_5614(Math.max(pSecond.method_5618(), lockTicks));
		pFirst.method_6477();
		pSecond.method_6477();
	}

	private static void finalizeCancelledBreeding(class_1429 pFirst, class_1429 pSecond) {
		pFirst.method_5614(VANILLA_BREEDING_COOLDOWN_TICKS);
		pSecond.method_5614(VANILLA_BREEDING_COOLDOWN_TICKS);
		pFirst.method_6477();
		pSecond.method_6477();
	}

	/**
	 * Returns null on the first failed condition. Besides the config, species and life-stage
	 * rules, each parent must be the entity this level holds under its UUID, read zero from
	 * method_5618, not be commanded to SIT or be recalling, be within mating reach, and pass
	 * method_6474 toward the other.
	 */
	private static Eligibility validate(class_3218 pLevel, class_1429 pFirst, class_1429 pSecond) {
		if (!pLevel.method_8503().method_18854() || !DragonConfigValues.enableDragonBreeding()
			|| pFirst == pSecond
			|| !(pFirst instanceof HatchableDragon first)
			|| !(pSecond instanceof HatchableDragon second)
			|| pFirst.method_37908() != pLevel || pSecond.method_37908() != pLevel
			|| pLevel.method_14190(pFirst.method_5667()) != pFirst
			|| pLevel.method_14190(pSecond.method_5667()) != pSecond
			|| !pFirst.method_5805() || !pSecond.method_5805()
			|| pFirst.method_31481() || pSecond.method_31481()
			|| first.dragonEggSpecies() != second.dragonEggSpecies()
			|| !DragonLifeStageRules.canBreed(first.getDragonLifeStage())
			|| !DragonLifeStageRules.canBreed(second.getDragonLifeStage())
			|| pFirst.method_5618() != 0 || pSecond.method_5618() != 0
			|| !pFirst.method_6479() || !pSecond.method_6479()
			|| first.getCommand() == DragonCommand.SIT || second.getCommand() == DragonCommand.SIT
			|| DragonRecallServerService.isRecalling(first)
			|| DragonRecallServerService.isRecalling(second)
			|| first.profileEntity().method_24345() || second.profileEntity().method_24345()
			|| pFirst.method_5782() || pSecond.method_5782() || pFirst.method_5765() || pSecond.method_5765()
			|| pFirst.method_5968() != null || pSecond.method_5968() != null
			|| pFirst.method_5799() || pSecond.method_5799()
			|| !pFirst.method_24828() || !pSecond.method_24828()
			|| !DragonBreedGoal.withinMatingReach(pFirst, pSecond)
			|| !pFirst.method_6474(pSecond) || !pSecond.method_6474(pFirst)) {
			return null;
		}
		// Both profile entities must be the parents themselves, tame, and share one owner.
		class_1321 firstEntity = first.profileEntity();
		class_1321 secondEntity = second.profileEntity();
		// Owners are compared from the first parent's side, so a null owner rejects the pair even
		// when the second owner is also null.
		UUID owner = firstEntity.method_6139();
		if (firstEntity != pFirst || secondEntity != pSecond
			|| !firstEntity.method_6181() || !secondEntity.method_6181()
			|| owner == null || !owner.equals(secondEntity.method_6139())) {
			return null;
		}
		return new Eligibility(first, owner);
	}

	@Nullable
	private static class_2338 findEggSite(class_3218 pLevel, class_2338 pOrigin, DragonBreedingRules.Species pSpecies) {
		class_2680 eggState = BDABlocks.dragonEgg(pSpecies).get().method_9564();
		// Vertical offsets form the outer loop, so every ring up to radius 4 at the midpoint's
		// level is tried before any block one higher, then one lower.
		for (int yOffset : EGG_SITE_VERTICAL_OFFSETS) {
			for (int radius = 0; radius <= MAX_EGG_SITE_RADIUS; radius++) {
				for (int xOffset = -radius; xOffset <= radius; xOffset++) {
					for (int zOffset = -radius; zOffset <= radius; zOffset++) {
						// Only cells on the square ring at Chebyshev distance radius are tested,
						// so each cell is visited once: radius 0 is the origin, radius 1 its 8
						// neighbours, radius 4 the outer 32, 81 cells per level in all.
						if (Math.max(Math.abs(xOffset), Math.abs(zOffset)) != radius) {
							continue;
						}
						class_2338 candidate = pOrigin.method_10069(xOffset, yOffset, zOffset);
						// Skips candidates outside the level's height bounds, not empty, failing
						// the face check on the block beneath, or where the egg state fails its
						// own placement and collision checks.
						if (candidate.method_10264() <= pLevel.method_31607()
							|| candidate.method_10264() >= pLevel.method_31600()
							|| !pLevel.method_8320(candidate).method_26215()
							|| !pLevel.method_8320(candidate.method_10074()).method_26206(pLevel, candidate.method_10074(), class_2350.field_11036)
							|| !eggState.method_26184(pLevel, candidate)
							|| !pLevel.method_8628(eggState, candidate, class_3726.method_16194())) {
							continue;
						}
						return candidate.method_10062();
					}
				}
			}
		}
		return null;
	}

	private static boolean materializeStagedEgg(class_3218 pLevel, class_2338 pPosition, DragonEggData pData) {
		class_2680 eggState = BDABlocks.dragonEgg(pData.species()).get().method_9564();
		// Re-check the site right before placing the egg.
		if (!pLevel.method_8320(pPosition).method_26215()
			|| !eggState.method_26184(pLevel, pPosition)
			|| !pLevel.method_8628(eggState, pPosition, class_3726.method_16194())
			|| !pLevel.method_8652(pPosition, eggState, 3)) {
			return false;
		}
		// Egg data is attached only when the placed block has a DragonEggBlockEntity; otherwise
		// method_8650 is called on the position and false is returned.
		if (pLevel.method_8321(pPosition) instanceof DragonEggBlockEntity eggBlockEntity) {
			eggBlockEntity.initialize(pData);
			playLayFeedback(pLevel, net.minecraft.class_243.method_24953(pPosition));
			return true;
		}
		pLevel.method_8650(pPosition, false);
		return false;
	}

	private static void playLayFeedback(class_3218 pLevel, net.minecraft.class_243 pPosition) {
		pLevel.method_8396(null, net.minecraft.class_2338.method_49638(pPosition),
			net.minecraft.class_3417.field_14634, net.minecraft.class_3419.field_15254,
			0.9F, 0.85F + pLevel.field_9229.method_43057() * 0.1F);
		pLevel.method_14199(net.minecraft.class_2398.field_11201, pPosition.field_1352,
			pPosition.field_1351 + 0.45D, pPosition.field_1350,
			8, 0.35D, 0.25D, 0.35D, 0.03D);
	}

	/**
	 * Carries the first parent, whose egg species validate has matched to the second's, and the
	 * owner both share.
	 */
	private record Eligibility(HatchableDragon first, UUID owner) {}
	private record BreedingAttempt(class_3218 level, UUID firstParent, UUID secondParent) {
		private static BreedingAttempt of(class_3218 pLevel, UUID pFirstParent, UUID pSecondParent) {
			// Ordering the two UUIDs makes (A, B) and (B, A) equal keys in ACTIVE_ATTEMPTS.
			return pFirstParent.compareTo(pSecondParent) <= 0
				? new BreedingAttempt(pLevel, pFirstParent, pSecondParent)
				: new BreedingAttempt(pLevel, pSecondParent, pFirstParent);
		}
	}
}
