/*
 * Decides whether a BDA village start survives, and answers related conflict queries for marine
 * structures, statues and water surveys. Each check finds candidate chunks of nearby structure
 * sets, skips far ones with a square envelope test, predicts the survivors' pieces, and compares
 * footprints with a block gap. Predictions are cached per world and per structure and chunk, with
 * least-recently-used eviction, so geometry stays consistent across checks. A thread-local flag
 * makes any resolve call made during a prediction return its start unchanged, which keeps
 * predictions from recursing into arbitration.
 */
package com.vallerel.common.worldgen.village;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1923;
import net.minecraft.class_2919;
import net.minecraft.class_3170;
import net.minecraft.class_3195;
import net.minecraft.class_3341;
import net.minecraft.class_3411;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_5183;
import net.minecraft.class_5820;
import net.minecraft.class_6872;
import net.minecraft.class_6880;
import net.minecraft.class_7045;
import net.minecraft.class_7059;
import net.minecraft.class_7869;
import net.minecraft.class_7924;

/**
 * Rejects a BDA village against the footprints that neighboring settlements
 * and protected foreign structures would generate.  Neighbors are predicted
 * once per structure and chunk and cached per world; a broad-phase envelope
 * test skips neighbors that cannot reach the village before predicting them.
 * Between two BDA villages a seeded priority decides which one yields.
 */
public final class VillageSettlementSeparation {
	/** Keeps independently generated settlement footprints from touching. */
	public static final int SETTLEMENT_GAP = 16;
	/** Minimum block distance between the centers of two BDA villages. */
	static final int MINIMUM_BDA_CENTER_DISTANCE = 768;

	/**
	 * Used only to widen the candidate search in marineObstacles beyond the survey radius.
	 */
	private static final int FOREIGN_SEARCH_RADIUS = 128;
	/** Margin added around every piece box of a foreign structure. */
	private static final int FOREIGN_TERRAIN_MARGIN = 12;
	/**
	 * Per-world cap on cached plans; the least recently used plan is evicted first.
	 */
	private static final int MAXIMUM_CACHED_PLANS = 2048;
	/**
	 * True on this thread while predict is running a nested generation.
	 */
	private static final ThreadLocal<Boolean> PREDICTING = ThreadLocal.withInitial(() -> false);
	/**
	 * Access-ordered, so the first key is the least recently used world; at most four worlds are
	 * kept, and access is guarded by the synchronized plans method.
	 */
	private static final Map<WorldKey, WorldPlans> WORLDS = new LinkedHashMap<>(4, 0.75F, true);
	/**
	 * Set only while a diagnostic resolve runs on this thread; all counters are skipped when it is
	 * null.
	 */
	private static final ThreadLocal<AuditProfile> AUDIT_PROFILE = new ThreadLocal<>();
	/**
	 * Shared across threads to cap the diagnostic log at 4096 lines in total.
	 */
	private static final AtomicInteger AUDIT_LINES = new AtomicInteger();

	private VillageSettlementSeparation() {}

	/**
	 * Wraps resolveUnprofiled with timing and counters only for top-level BDA starts when the
	 * system property bda.hooliganVillageCensus.diagnoseAssembly is true; otherwise it delegates
	 * directly.
	 */
	public static class_3449 resolve(class_3195.class_7149 pContext, class_3449 pStart) {
		if (!PREDICTING.get()
				&& pStart.method_16656() instanceof HooliganVillageStructure
				&& Boolean.getBoolean("bda.hooliganVillageCensus.diagnoseAssembly")) {
			AuditProfile previous = AUDIT_PROFILE.get();
			AuditProfile profile = new AuditProfile();
			AUDIT_PROFILE.set(profile);
			long started = System.nanoTime();
			try {
				return resolveUnprofiled(pContext, pStart);
			} finally {
				// The counter grows on every profiled call, so after 4096 lines profiling still
				// runs but nothing more is logged.
				if (AUDIT_LINES.getAndIncrement() < 4096) {
					LogUtils.getLogger().info(
							"Hooligan arbitration profile at {} totalMillis={} bdaPredictionMillis={} "
									+ "foreignPredictionMillis={} bdaPredictions={} foreignPredictions={} "
									+ "bdaBroadPhaseSkips={} foreignBroadPhaseSkips={} cacheHits={}",
							pContext.comp_568(), (System.nanoTime() - started) / 1_000_000L,
							profile.bdaNanos / 1_000_000L, profile.foreignNanos / 1_000_000L,
							profile.bdaPredictions, profile.foreignPredictions,
							profile.bdaBroadPhaseSkips, profile.foreignBroadPhaseSkips,
							profile.cacheHits);
				}
				// Restores any outer profile instead of clearing it, so a nested profiled call
				// cannot drop the caller's counters.
				if (previous == null) AUDIT_PROFILE.remove();
				else AUDIT_PROFILE.set(previous);
			}
		}
		return resolveUnprofiled(pContext, pStart);
	}

	private static class_3449 resolveUnprofiled(
			class_3195.class_7149 pContext,
			class_3449 pStart) {
		// Starts created inside predict, and starts for which method_16657 is false, pass through
		// untouched.
		if (PREDICTING.get() || !pStart.method_16657()) return pStart;
		if (HooliganVillageStructure.isMarineStart(pStart)) return pStart;

		class_3195 structure = pStart.method_16656();
		boolean bda = structure instanceof HooliganVillageStructure;
		// Only BDA villages and protected foreign structures are cached; anything else is returned
		// without further work.
		if (!bda && !isProtectedForeign(pContext, structure)) return pStart;

		WorldPlans plans = plans(pContext);
		Plan own = geometry(pStart, bda);
		// The real geometry is cached even if this village is rejected below, so later neighbor
		// predictions for this chunk reuse it instead of generating it again.
		plans.remember(new PlanKey(
				structure, pStart.method_34000().method_8324()), own);
		// Foreign starts are only recorded; arbitration applies to BDA villages alone.
		if (!bda) return pStart;
		// Returning field_16713 is how this method rejects the village.
		if (conflictsWithForeign(pContext, plans, own)) {
			return class_3449.field_16713;
		}
		for (class_6880<class_7059> holder : plans.state.method_46697()) {
			class_7059 set = holder.comp_349();
			if (!(set.comp_511() instanceof HooliganVillagePlacement placement)) continue;
			// Always 768, so candidates within 48 chunks on each axis are considered.
			int reach = Math.max(MINIMUM_BDA_CENTER_DISTANCE, 544);
			// Skips the village's own chunk and every neighbor whose priority is not below this
			// chunk's. A village therefore yields only to lower-ranked neighbors, and each pair is
			// settled the same way from either side.
			for (class_1923 neighbor : candidates(pContext, plans, placement, reach)) {
				if (neighbor.equals(pContext.comp_568())
						|| priority(pContext.comp_567(), neighbor, pContext.comp_568()) >= 0) {
					continue;
				}
				// Centers closer than the minimum force a prediction and a rejection whenever the
				// neighbor produces any boxes, even if the footprints are far apart.
				boolean centersTooClose = centersTooClose(
						pContext.comp_568(), neighbor);
				// The neighbor's pieces are assumed to stay within 264 blocks of its chunk center.
				// Neighbors whose envelope cannot touch this village's boxes plus the gap are
				// skipped without being predicted.
				if (!centersTooClose
						&& !couldIntersectCandidateEnvelope(
						own.boxes(),
						neighbor,
						264,
						SETTLEMENT_GAP)) {
					recordBroadPhaseSkip(true);
					continue;
				}
				Plan other = predictSet(pContext, plans, set, neighbor);
				// The neighbor wins only if it would generate, conflicts, and would not itself be
				// rejected by a foreign structure. The foreign test runs from the neighbor's chunk
				// through at.
				if (!other.boxes().isEmpty()
						&& (centersTooClose || conflicts(
						own.boxes(), other.boxes(), SETTLEMENT_GAP))
						&& !conflictsWithForeign(
								at(pContext, neighbor, structure), plans, other)) {
					return class_3449.field_16713;
				}
			}
		}
		return pStart;
	}

	/**
	 * Works in blocks by multiplying chunk deltas by 16, and compares squares to avoid a square
	 * root. For example, 40 and 30 chunks apart give 640 and 480 blocks; 640² + 480² = 800², which
	 * is not below 768², so the result is false.
	 */
	static boolean centersTooClose(class_1923 pFirst, class_1923 pSecond) {
		long dx = ((long) pFirst.field_9181 - pSecond.field_9181) * 16L;
		long dz = ((long) pFirst.field_9180 - pSecond.field_9180) * 16L;
		long required = MINIMUM_BDA_CENTER_DISTANCE;
		return dx * dx + dz * dz < required * required;
	}

	/**
	 * Checks only structure sets with a class_6872 placement that contain at least one protected
	 * foreign entry that is not a BDA village. Candidates are searched within 408 blocks and
	 * assumed to reach 140 blocks from their chunk center.
	 */
	private static boolean conflictsWithForeign(class_3195.class_7149 pContext,
			WorldPlans pPlans, Plan pOwn) {
		for (class_6880<class_7059> holder : pPlans.state.method_46697()) {
			class_7059 set = holder.comp_349();
			if (!(set.comp_511() instanceof class_6872 placement)) continue;
			if (set.comp_510().stream().noneMatch(entry ->
					isProtectedForeign(pContext, entry.comp_512().comp_349())
							&& !(entry.comp_512().comp_349() instanceof HooliganVillageStructure))) {
				continue;
			}
			int reach = 408;
			for (class_1923 neighbor : candidates(pContext, pPlans, placement, reach)) {
				if (!couldIntersectCandidateEnvelope(
						pOwn.boxes(),
						neighbor,
						140,
						SETTLEMENT_GAP)) {
					recordBroadPhaseSkip(false);
					continue;
				}
				Plan foreign = predictSet(pContext, pPlans, set, neighbor);
				// Own land boxes exclude the harbor and are tested with the settlement gap; water
				// footprints are tested with no gap.
				if (foreignFootprintsConflict(
						pOwn.landBoxes(), pOwn.marineBoxes(),
						foreign.boxes(), foreign.marineBoxes())) return true;
			}
		}
		return false;
	}

	/**
	 * Tests the bounds of a marine structure against the predicted water
	 * footprints of protected foreign structures around its owning village.
	 * Bounds without an owner always count as a conflict.
	 */
	static boolean marineConflictsWithForeign(class_3195.class_7149 pContext,
			class_3341 pBounds) {
		Optional<class_1923> owner = HooliganMarineStructure.owner(
				pContext.comp_568(), pBounds);
		if (owner.isEmpty()) return true;
		// Copies the context with the owning village's chunk in place of the current chunk, so the
		// candidate search is centered on the village; all other fields are kept.
		class_3195.class_7149 context = new class_3195.class_7149(
				pContext.comp_561(), pContext.comp_562(), pContext.comp_563(),
				pContext.comp_564(), pContext.comp_565(), pContext.comp_567(),
				owner.orElseThrow(), pContext.comp_569(),
				pContext.comp_570());
		List<Footprint> own = List.of(footprint(pBounds));
		WorldPlans plans = plans(context);
		for (class_6880<class_7059> holder : plans.state.method_46697()) {
			class_7059 set = holder.comp_349();
			if (!(set.comp_511() instanceof class_6872 placement)) continue;
			if (set.comp_510().stream().noneMatch(entry ->
					isProtectedForeign(context, entry.comp_512().comp_349())
							&& !(entry.comp_512().comp_349() instanceof HooliganVillageStructure))) {
				continue;
			}
			for (class_1923 candidate : candidates(context, plans, placement,
					280)) {
				if (!couldIntersectCandidateEnvelope(
						own,
						candidate,
						140,
						SETTLEMENT_GAP)) {
					continue;
				}
				Plan other = predictSet(context, plans, set, candidate);
				// Only the foreign marine boxes matter here, compared without a gap.
				if (conflicts(own, other.marineBoxes(), 0)) return true;
			}
		}
		return false;
	}

	/**
	 * Tests a statue's bounds against the land footprints of nearby BDA and
	 * vanilla villages.  A statue also conflicts when it lies clearly closer
	 * to another village center than to its own.
	 */
	static boolean statueConflictsWithVillage(class_3195.class_7149 pContext,
			class_3341 pBounds) {
		WorldPlans plans = plans(pContext);
		List<Footprint> own = List.of(footprint(pBounds));
		for (class_6880<class_7059> holder : plans.state.method_46697()) {
			class_7059 set = holder.comp_349();
			if (!(set.comp_511() instanceof class_6872 placement)) continue;
			if (set.comp_510().stream().noneMatch(entry ->
					entry.comp_512().comp_349() instanceof HooliganVillageStructure
							|| isVillage(pContext,
							entry.comp_512().comp_349()))) continue;
			// Searches within 896 blocks and never compares against the statue's own chunk.
			for (class_1923 neighbor : candidates(pContext, plans, placement,
					896)) {
				if (neighbor.equals(pContext.comp_568())) {
					continue;
				}
				// A statue assigned to the wrong village is rejected once that neighbor predicts
				// any land boxes, so its prediction cannot be skipped by the envelope test.
				boolean wrongOwner = !landmarkBelongsTo(
						pContext.comp_568(), neighbor, pBounds);
				// Uses a 128-block envelope and the wider 96-block gap that the exact test below
				// also uses.
				if (!wrongOwner && !couldIntersectCandidateEnvelope(
						own,
						neighbor,
						128,
						96)) {
					continue;
				}
				Plan other = predictSet(pContext, plans, set, neighbor);
				if (!other.landBoxes().isEmpty()
						&& (wrongOwner || conflicts(
						own, other.landBoxes(),
						96))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares distances from the middle of the bounds to both chunks' block positions. The owner
	 * keeps the landmark unless the neighbor is more than 64 blocks closer: own 200 and neighbor
	 * 150 still belongs, since 150 > 136, but a neighbor at 130 does not.
	 */
	static boolean landmarkBelongsTo(class_1923 pOwner, class_1923 pNeighbor,
			class_3341 pBounds) {
		double x = (pBounds.method_35415() + pBounds.method_35418()) * 0.5;
		double z = (pBounds.method_35417() + pBounds.method_35420()) * 0.5;
		double own = Math.hypot(x - pOwner.method_33940(),
				z - pOwner.method_33942());
		double other = Math.hypot(x - pNeighbor.method_33940(),
				z - pNeighbor.method_33942());
		return other > own - 64.0;
	}

	/** Collects foreign water footprints within a fixed square around the chunk. */
	static MarineObstacles marineObstacles(class_3195.class_7149 pContext) {
		// Gives a square of 529 blocks per side centered on the chunk's block position; Y is
		// irrelevant because footprint keeps only X and Z.
		int radius = 264;
		int x = pContext.comp_568().method_33940();
		int z = pContext.comp_568().method_33942();
		return marineObstacles(pContext,
				new class_3341(x - radius, 0, z - radius,
						x + radius, 0, z + radius));
	}

	/**
	 * Collects every predicted water footprint of a protected foreign
	 * structure that intersects the supplied survey area.
	 */
	static MarineObstacles marineObstacles(class_3195.class_7149 pContext,
			class_3341 pSurveyBounds) {
		int x = pContext.comp_568().method_33940();
		int z = pContext.comp_568().method_33942();
		// Largest axis offset from the chunk center to any survey edge, so candidate search covers
		// the whole survey area; the foreign search radius and the settlement gap widen it further.
		int radius = Math.max(
				Math.max(Math.abs(pSurveyBounds.method_35415() - x),
						Math.abs(pSurveyBounds.method_35418() - x)),
				Math.max(Math.abs(pSurveyBounds.method_35417() - z),
						Math.abs(pSurveyBounds.method_35420() - z)));
		// The survey area becomes a single footprint, used both for the broad phase and for the
		// exact test of each marine box.
		List<Footprint> envelope = List.of(footprint(pSurveyBounds));
		WorldPlans plans = plans(pContext);
		List<Footprint> blocked = new ArrayList<>();
		for (class_6880<class_7059> holder : plans.state.method_46697()) {
			class_7059 set = holder.comp_349();
			if (!(set.comp_511() instanceof class_6872 placement)) continue;
			if (set.comp_510().stream().noneMatch(entry ->
					isProtectedForeign(pContext, entry.comp_512().comp_349())
							&& !(entry.comp_512().comp_349() instanceof HooliganVillageStructure))) {
				continue;
			}
			for (class_1923 candidate : candidates(pContext, plans, placement,
					radius + FOREIGN_SEARCH_RADIUS + SETTLEMENT_GAP)) {
				if (!couldIntersectCandidateEnvelope(
						envelope, candidate, 140,
						SETTLEMENT_GAP)) continue;
				for (Footprint box : predictSet(pContext, plans, set, candidate)
						.marineBoxes()) {
					// Each predicted marine box that touches the survey area is kept whole, not
					// clipped to it.
					if (conflicts(envelope, List.of(box), 0)) blocked.add(box);
				}
			}
		}
		return new MarineObstacles(blocked);
	}

	/** Foreign water footprints that intersect a surveyed area. */
	record MarineObstacles(List<Footprint> boxes) {
		/**
		 * Copies the list, so later changes to the caller's list do not affect the obstacles.
		 */
		MarineObstacles { boxes = List.copyOf(boxes); }

		/**
		 * Bounds are inclusive on both ends.
		 */
		boolean blocksColumn(int pX, int pZ) {
			return boxes.stream().anyMatch(box ->
					pX >= box.minX() && pX <= box.maxX()
							&& pZ >= box.minZ() && pZ <= box.maxZ());
		}

		boolean conflictsWith(List<Footprint> pOccupied) {
			return conflicts(pOccupied, boxes, 0);
		}
	}

	/**
	 * For each spacing-sized grid cell that can hold a chunk within the reach, method_40169 yields
	 * one candidate, kept only if it lies within the reach on both axes and method_41639 accepts
	 * it. For example, reach 768 gives 48 chunks; with spacing 34 and center x 10, the cells run
	 * from floorDiv(-38, 34) = -2 to floorDiv(58, 34) = 1.
	 */
	private static List<class_1923> candidates(class_3195.class_7149 pContext,
			WorldPlans pPlans, class_6872 pPlacement, int pReach) {
		int chunkReach = Math.ceilDiv(pReach, 16);
		int spacing = pPlacement.method_41632();
		List<class_1923> result = new ArrayList<>();
		for (int x = Math.floorDiv(pContext.comp_568().field_9181 - chunkReach, spacing);
				x <= Math.floorDiv(pContext.comp_568().field_9181 + chunkReach, spacing); x++) {
			for (int z = Math.floorDiv(pContext.comp_568().field_9180 - chunkReach, spacing);
					z <= Math.floorDiv(pContext.comp_568().field_9180 + chunkReach, spacing); z++) {
				class_1923 candidate = pPlacement.method_40169(pContext.comp_567(), x * spacing, z * spacing);
				if (Math.abs(candidate.field_9181 - pContext.comp_568().field_9181) <= chunkReach
						&& Math.abs(candidate.field_9180 - pContext.comp_568().field_9180) <= chunkReach
						&& pPlacement.method_41639(pPlans.state, candidate.field_9181, candidate.field_9180)) {
					result.add(candidate);
				}
			}
		}
		return result;
	}

	/**
	 * Picks entries by weight without replacement, seeded from the world seed and chunk through
	 * method_12663, so every caller repeats the same order. It returns the first entry whose
	 * prediction has boxes, or EMPTY once all entries fail.
	 */
	private static Plan predictSet(class_3195.class_7149 pContext, WorldPlans pPlans,
			class_7059 pSet, class_1923 pChunk) {
		List<class_7059.class_7060> remaining = new ArrayList<>(pSet.comp_510());
		class_2919 random = new class_2919(new class_5820(0L));
		random.method_12663(pContext.comp_567(), pChunk.field_9181, pChunk.field_9180);
		int weight = remaining.stream().mapToInt(class_7059.class_7060::comp_513).sum();
		while (!remaining.isEmpty()) {
			int selected = 0;
			// With a single entry left, no draw is made. With weights 3 and 1, a draw of 2 selects
			// index 0 (2 - 3 < 0), and a draw of 3 selects index 1 (3 - 3 = 0, then 0 - 1 < 0).
			if (remaining.size() > 1) {
				int draw = random.method_43048(weight);
				while ((draw -= remaining.get(selected).comp_513()) >= 0) selected++;
			}
			class_7059.class_7060 entry = remaining.remove(selected);
			weight -= entry.comp_513();
			Plan plan = predict(pContext, pPlans, entry.comp_512().comp_349(), pChunk);
			if (!plan.boxes().isEmpty()) return plan;
		}
		return Plan.EMPTY;
	}

	/**
	 * Cached plans, including EMPTY, are returned directly, so a chunk that failed to generate is
	 * not generated again.
	 */
	private static Plan predict(class_3195.class_7149 pContext, WorldPlans pPlans,
			class_3195 pStructure, class_1923 pChunk) {
		PlanKey key = new PlanKey(pStructure, pChunk.method_8324());
		Plan cached = pPlans.get(key);
		AuditProfile profile = AUDIT_PROFILE.get();
		if (cached != null) {
			if (profile != null) profile.cacheHits++;
			return cached;
		}
		long started = profile == null ? 0L : System.nanoTime();

		boolean previousPrediction = PREDICTING.get();
		PREDICTING.set(Boolean.TRUE);
		// The surface scope is opened in the mode for protected non-BDA foreign structures only
		// when that is what is being predicted.
		try (var surfaceScope = VillagePredictionSurfaceScope.open(
				pContext, pChunk,
				!(pStructure instanceof HooliganVillageStructure)
						&& isProtectedForeign(pContext, pStructure))) {
			class_3449 raw = pStructure.method_41614(
					pContext.comp_561(), pContext.comp_562(), pContext.comp_563(),
					pContext.comp_564(), pContext.comp_565(), pContext.comp_567(),
					pChunk, 0, pContext.comp_569(), pStructure.method_41607()::method_40241);
			// Failed starts are cached as EMPTY. If the nested call throws, nothing is cached.
			Plan result = raw.method_16657()
					? geometry(raw, pStructure instanceof HooliganVillageStructure) : Plan.EMPTY;
			pPlans.remember(key, result);
			return result;
		} finally {
			// Removing the entry reads back as false through withInitial. An outer prediction on
			// the same thread keeps its flag.
			if (previousPrediction) PREDICTING.set(Boolean.TRUE);
			else PREDICTING.remove();
			if (profile != null) {
				if (pStructure instanceof HooliganVillageStructure) {
					profile.bdaPredictions++;
					profile.bdaNanos += System.nanoTime() - started;
				} else {
					profile.foreignPredictions++;
					profile.foreignNanos += System.nanoTime() - started;
				}
			}
		}
	}

	/**
	 * Copies the context at another chunk, with the last argument built from pStructure's
	 * method_41607 result, so foreign checks can run from a neighbor's position.
	 */
	private static class_3195.class_7149 at(class_3195.class_7149 pContext,
			class_1923 pChunk, class_3195 pStructure) {
		return new class_3195.class_7149(pContext.comp_561(), pContext.comp_562(), pContext.comp_563(),
				pContext.comp_564(), pContext.comp_565(), pContext.comp_567(), pChunk,
				pContext.comp_569(), pStructure.method_41607()::method_40241);
	}

	/**
	 * False when the structure has no key in the field_41246 registry; otherwise true only if its
	 * holder has the field_37045 tag.
	 */
	private static boolean isVillage(class_3195.class_7149 pContext, class_3195 pStructure) {
		return pContext.comp_561().method_30530(class_7924.field_41246).method_29113(pStructure)
				.flatMap(key -> pContext.comp_561().method_30530(class_7924.field_41246).method_40264(key))
				.map(holder -> holder.method_40220(class_7045.field_37045)).orElse(false);
	}

	private static boolean isProtectedForeign(class_3195.class_7149 pContext,
			class_3195 pStructure) {
		return pStructure instanceof class_3170 || pStructure instanceof class_5183
				|| pStructure instanceof class_3411 || isVillage(pContext, pStructure);
	}

	/**
	 * Land boxes are piece boxes, widened by 12 blocks for foreign structures. For a BDA village,
	 * boxes also gains the harbor box, and marine boxes come from the harbor. class_3411 pieces
	 * get their raw boxes widened by 2, and other foreign structures get their widened boxes
	 * widened by 16 more. For example, a foreign piece with minX 100 gives land minX 88 and marine
	 * minX 72.
	 */
	private static Plan geometry(class_3449 pStart, boolean pBda) {
		int margin = pBda ? 0 : FOREIGN_TERRAIN_MARGIN;
		List<Footprint> boxes = new ArrayList<>(pStart.method_14963().stream().map(piece -> {
			class_3341 box = piece.method_14935();
			return new Footprint(box.method_35415() - margin, box.method_35417() - margin,
					box.method_35418() + margin, box.method_35420() + margin);
		}).toList());
		// Copied before the harbor is added, so land boxes never include it.
		List<Footprint> landBoxes = List.copyOf(boxes);
		List<Footprint> marineBoxes = new ArrayList<>();
		if (pBda) {
			VillageHarborReservation.find(pStart.method_14963()).ifPresent(reservation -> {
				boxes.add(footprint(reservation.harbor().method_14935()));
				marineBoxes.addAll(reservation.harbor().foreignCollisionFootprints());
			});
		} else if (pStart.method_16656() instanceof class_3411) {
			for (class_3443 piece : pStart.method_14963()) {
				marineBoxes.add(expand(footprint(piece.method_14935()), 2));
			}
		} else {
			for (Footprint box : boxes) marineBoxes.add(expand(box, 16));
		}
		return new Plan(List.copyOf(boxes), landBoxes, List.copyOf(marineBoxes));
	}

	static Footprint footprint(class_3341 pBox) {
		return new Footprint(pBox.method_35415(), pBox.method_35417(),
				pBox.method_35418(), pBox.method_35420());
	}

	static boolean foreignFootprintsConflict(List<Footprint> pLand, List<Footprint> pMarine,
			List<Footprint> pForeignLand, List<Footprint> pForeignMarine) {
		return conflicts(pLand, pForeignLand, SETTLEMENT_GAP)
				|| conflicts(pMarine, pForeignMarine, 0);
	}

	private static Footprint expand(Footprint pBox, int pMargin) {
		return new Footprint(pBox.minX() - pMargin, pBox.minZ() - pMargin,
				pBox.maxX() + pMargin, pBox.maxZ() + pMargin);
	}

	/**
	 * Inclusive overlap after widening one side by the gap, using long arithmetic so large
	 * coordinates do not overflow int. For example, maxX 100 against minX 116 with gap 16 still
	 * conflicts. Either list being empty gives false.
	 */
	static boolean conflicts(List<Footprint> pFirst, List<Footprint> pSecond, int pGap) {
		for (Footprint first : pFirst) for (Footprint second : pSecond) {
			if (first.minX() <= (long) second.maxX() + pGap
					&& (long) first.maxX() + pGap >= second.minX()
					&& first.minZ() <= (long) second.maxZ() + pGap
					&& (long) first.maxZ() + pGap >= second.minZ()) return true;
		}
		return false;
	}

	/**
	 * Broad phase: tells whether any of the owner's footprints, widened by the
	 * gap, can reach the square of the given radius around the candidate's
	 * chunk center.  Touching counts as reaching.  Callers still run the exact
	 * {@link #conflicts} test on the predicted candidate.
	 */
	static boolean couldIntersectCandidateEnvelope(List<Footprint> pOwn,
			class_1923 pCandidate, int pRadius, int pGap) {
		// For example, a center X of 8 with radius 140 spans -132 to 148; with gap 16, a piece
		// starting at X 164 still counts as reaching.
		long centerX = pCandidate.method_33940();
		long centerZ = pCandidate.method_33942();
		long minimumX = centerX - pRadius;
		long maximumX = centerX + pRadius;
		long minimumZ = centerZ - pRadius;
		long maximumZ = centerZ + pRadius;
		for (Footprint piece : pOwn) {
			if (piece.minX() <= maximumX + pGap
					&& (long) piece.maxX() + pGap >= minimumX
					&& piece.minZ() <= maximumZ + pGap
					&& (long) piece.maxZ() + pGap >= minimumZ) return true;
		}
		return false;
	}

	private static void recordBroadPhaseSkip(boolean pBda) {
		AuditProfile profile = AUDIT_PROFILE.get();
		if (profile == null) return;
		if (pBda) profile.bdaBroadPhaseSkips++;
		else profile.foreignBroadPhaseSkips++;
	}

	/**
	 * Compares ranks as unsigned values and breaks ties by the chunks' method_8324 longs, so only
	 * a chunk compared with itself gives 0.
	 */
	static int priority(long pSeed, class_1923 pFirst, class_1923 pSecond) {
		int compared = Long.compareUnsigned(rank(pSeed, pFirst), rank(pSeed, pSecond));
		return compared != 0 ? compared : Long.compare(
				pFirst.method_8324(), pSecond.method_8324());
	}

	/**
	 * Combines the seed with both coordinates scaled by separate multipliers, then mixes the bits
	 * with xor-shifts and multiplies, so the order depends on the seed as well as the position.
	 */
	private static long rank(long pSeed, class_1923 pChunk) {
		long value = pSeed ^ pChunk.field_9181 * 341873128712L
				^ pChunk.field_9180 * 132897987541L;
		value = (value ^ value >>> 30) * -4658895280553007687L;
		value = (value ^ value >>> 27) * -7723592293110705685L;
		return value ^ value >>> 31;
	}

	/**
	 * Contexts that agree on every WorldKey field share one cache and one state. The fifth oldest
	 * world is dropped whenever a new one is added beyond four.
	 */
	private static synchronized WorldPlans plans(class_3195.class_7149 pContext) {
		WorldKey key = new WorldKey(pContext.comp_561(), pContext.comp_562(),
				pContext.comp_564(), pContext.comp_565(), pContext.comp_567(),
				pContext.comp_569().method_31607(), pContext.comp_569().method_31600());
		WorldPlans result = WORLDS.get(key);
		if (result == null) {
			result = new WorldPlans(pContext.comp_562().method_46696(
					pContext.comp_561().method_46762(class_7924.field_41248),
					pContext.comp_564(), pContext.comp_567()));
			WORLDS.put(key, result);
			while (WORLDS.size() > 4) WORLDS.remove(WORLDS.keySet().iterator().next());
		}
		return result;
	}

	record Footprint(int minX, int minZ, int maxX, int maxZ) {}

	/**
	 * boxes is the full footprint, including any harbor; landBoxes excludes the harbor;
	 * marineBoxes is tested only against other water footprints.
	 */
	private record Plan(List<Footprint> boxes, List<Footprint> landBoxes,
			List<Footprint> marineBoxes) {
		private static final Plan EMPTY = new Plan(List.of(), List.of(), List.of());
	}

	/**
	 * Chunk is the method_8324 long of the chunk position.
	 */
	private record PlanKey(class_3195 structure, long chunk) {}

	private record WorldKey(Object registries, Object generator, Object random,
			Object templates, long seed, int minY, int maxY) {}

	/**
	 * state supplies the structure sets and placement checks; every plans access is synchronized
	 * because reads also reorder an access-ordered map.
	 */
	private static final class WorldPlans {
		private final class_7869 state;
		private final Map<PlanKey, Plan> plans = new LinkedHashMap<>(256, 0.75F, true);

		private WorldPlans(class_7869 pState) { state = pState; }

		private synchronized Plan get(PlanKey pKey) { return plans.get(pKey); }

		private synchronized void remember(PlanKey pKey, Plan pPlan) {
			plans.put(pKey, pPlan);
			while (plans.size() > MAXIMUM_CACHED_PLANS) {
				plans.remove(plans.keySet().iterator().next());
			}
		}
	}

	/**
	 * Thread-local counters, so they are updated without locking.
	 */
	private static final class AuditProfile {
		private int bdaPredictions;
		private int foreignPredictions;
		private int bdaBroadPhaseSkips;
		private int foreignBroadPhaseSkips;
		private int cacheHits;
		private long bdaNanos;
		private long foreignNanos;
	}
}
