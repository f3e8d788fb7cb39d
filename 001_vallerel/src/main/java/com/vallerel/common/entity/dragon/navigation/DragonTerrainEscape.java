/*
 * Pushes a mob back out of terrain its body box already overlaps, a small step per tick. The
 * entity overload rejects unsuitable mobs, charges the probe's size to a budget, and gathers block
 * collision boxes around the body. It passes them, with a world-occupancy test, to the geometric
 * overload. That overload tries six axis directions, keeps the one needing the shortest full
 * escape, checks its swept corridor, and returns at most STEP of it, so repeated calls walk the
 * body out over several ticks.
 */
package com.vallerel.common.entity.dragon.navigation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1308;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_3532;

/**
 * Computes a bounded displacement only when the dragon's current three-dimensional
 * hit volume is occupied by terrain. Motion follows the deterministic steering
 * preference and accepts only a geometry-preserving volume that is both
 * conservatively collision-free and unoccupied by another collider.
 */
public final class DragonTerrainEscape {
	private static final double MAXIMUM_OVERLAP = 0.75D;
	private static final double STEP = 0.12D;
	private static final double EPSILON = 1.0E-6D;

	private DragonTerrainEscape() {
	}

	/**
	 * Returns a small vector for one escape tick, or {@code null} when no legal
	 * axis-aligned displacement satisfies the veto criteria.
	 */
	public static class_243 step(class_1308 mob, class_243 preferred) {
		// Each call through this overload gets a fresh budget of 8192, so the cost check only
		// fails for a single oversized probe.
		return step(mob, preferred, new DragonBodyPassage.ProbeBudget(8192L));
	}

	static class_243 step(class_1308 mob, class_243 preferred, DragonBodyPassage.ProbeBudget budget) {
		// Only server-side, unridden, colliding mobs without gravity are moved out of terrain.
		if (mob.method_37908().field_9236 || mob.method_5782() || mob.field_5960 || !mob.method_5740()) {
			return null;
		}
		// Shrinking by EPSILON keeps boxes that merely touch the body from counting as overlaps.
		class_238 body = mob.method_5829().method_1011(EPSILON);
		// The probe reaches just past the largest accepted escape distance.
		class_238 probe = body.method_1014(MAXIMUM_OVERLAP + EPSILON);
		if (!DragonBodyPassage.loaded(mob, probe)) {
			return null;
		}
		// Cost is the floored cell span per axis plus two spare cells, e.g. an X span from 10.2 to
		// 13.7 gives 13 - 10 + 3 = 6; it is charged before any collision shapes are gathered.
		long cost = (long) (class_3532.method_15357(probe.field_1320) - class_3532.method_15357(probe.field_1323) + 3)
				* (class_3532.method_15357(probe.field_1325) - class_3532.method_15357(probe.field_1322) + 3)
				* (class_3532.method_15357(probe.field_1324) - class_3532.method_15357(probe.field_1321) + 3);
		if (!budget.consume(cost)) {
			return null;
		}
		List<class_238> blockers = new ArrayList<>();
		for (class_265 shape : mob.method_37908().method_20812(mob, probe)) {
			blockers.addAll(shape.method_1090());
		}
		return step(body, blockers, preferred, corridor ->
				!mob.method_37908().method_22345(corridor) && mob.method_37908().method_20743(mob, corridor).isEmpty());
	}

	/**
	 * Pure geometry: blockers must share the body's coordinates, and unoccupied decides whether a
	 * swept corridor may be entered.
	 */
	static class_243 step(class_238 body, List<class_238> blockers, class_243 preferred, Predicate<class_238> unoccupied) {
		if (preferred == null || !Double.isFinite(preferred.method_1027())) {
			return null;
		}
		List<class_238> overlaps = blockers.stream().filter(body::method_994).toList();
		if (overlaps.isEmpty()) {
			return null;
		}
		List<class_243> directions = new ArrayList<>(List.of(
				new class_243(1.0D, 0.0D, 0.0D), new class_243(-1.0D, 0.0D, 0.0D),
				new class_243(0.0D, 0.0D, 1.0D), new class_243(0.0D, 0.0D, -1.0D),
				new class_243(0.0D, 1.0D, 0.0D), new class_243(0.0D, -1.0D, 0.0D)));
		// The direction most aligned with preferred comes first; a later one replaces the best
		// only with a strictly shorter distance, so this order breaks ties.
		directions.sort(Comparator.comparingDouble((class_243 direction) -> direction.method_1026(preferred)).reversed());

		class_243 best = null;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (class_243 direction : directions) {
			int axis = direction.field_1352 != 0.0D ? 0 : direction.field_1351 != 0.0D ? 1 : 2;
			double sign = axis == 0 ? direction.field_1352 : axis == 1 ? direction.field_1351 : direction.field_1350;
			double required = 0.0D;
			// Example: with body X from 0 to 2 and blocker X from 1.5 to 3, +X needs 3 and -X
			// needs 0.5, so +X is rejected and -X requires 0.5 plus EPSILON.
			for (class_238 blocker : overlaps) {
				double outward = separation(body, blocker, axis, sign);
				if (outward > separation(body, blocker, axis, -sign) + EPSILON) {
					required = Double.POSITIVE_INFINITY;
					break;
				}
				required = Math.max(required, outward + EPSILON);
			}
			if (required <= 0.0D || required > MAXIMUM_OVERLAP || required >= bestDistance) {
				continue;
			}
			class_243 exit = direction.method_1021(required);
			class_238 corridor = body.method_18804(exit);
			if (!unoccupied.test(corridor)) {
				continue;
			}
			boolean blocked = false;
			// Overlapped blockers are skipped here because they are the ones being escaped; any
			// other blocker the sweep crosses vetoes the direction.
			for (class_238 blocker : blockers) {
				if (!body.method_994(blocker) && DragonBodyPassage.intersectsSweptBody(body, class_243.field_1353, exit, blocker)) {
					blocked = true;
					break;
				}
			}
			if (!blocked) {
				bestDistance = required;
				// bestDistance keeps the full escape, but the returned vector is capped at STEP; a
				// 0.5 escape returns 0.12 now.
				best = direction.method_1021(Math.min(STEP, required));
			}
		}
		return best;
	}

	/**
	 * For a positive sign this is the move from body minimum to blocker maximum; otherwise it is
	 * the move from blocker minimum to body maximum.
	 */
	private static double separation(class_238 body, class_238 blocker, int axis, double sign) {
		double bodyMin = axis == 0 ? body.field_1323 : axis == 1 ? body.field_1322 : body.field_1321;
		double bodyMax = axis == 0 ? body.field_1320 : axis == 1 ? body.field_1325 : body.field_1324;
		double blockerMin = axis == 0 ? blocker.field_1323 : axis == 1 ? blocker.field_1322 : blocker.field_1321;
		double blockerMax = axis == 0 ? blocker.field_1320 : axis == 1 ? blocker.field_1325 : blocker.field_1324;
		return sign > 0.0D ? blockerMax - bodyMin : bodyMax - blockerMin;
	}
}
