package com.vallerel.common.entity.hooligan;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;

/** Bounded preference rules for Hooligan meetings. */
public final class HooliganMeetingRules {
	public static final int TRAVEL_TIMEOUT_TICKS = 400;
	public static final int STALL_TIMEOUT_TICKS = 80;
	public static final int VISIT_TICKS = 180;
	public static final int RETRY_TICKS = 300;
	public static final int MAXIMUM_ROUTE_ATTEMPTS = 3;

	private HooliganMeetingRules() {}

	/**
	 * Returns the grid of candidate positions around the centre, in an order
	 * that depends deterministically on the resident and the attempt number.
	 */
	public static List<class_2338> candidates(class_2338 pCenter, UUID pResident, int pAttempt) {
		List<class_2338> deterministic = new ArrayList<>();
		// A 7 by 7 grid with spacing 2 gives 48 candidate positions, since the centre is excluded.
		for (int x = -6; x <= 6; x += 2) {
			for (int z = -6; z <= 6; z += 2) {
				if (x != 0 || z != 0) {
					deterministic.add(pCenter.method_10069(x, 0, z));
				}
			}
		}
		int start = Math.floorMod(pResident.hashCode() + pAttempt * 17, deterministic.size());
		List<class_2338> rotated = new ArrayList<>(deterministic.size());
		for (int index = 0; index < deterministic.size(); index++) {
			// Because 17 and 48 share no factor, stepping by 17 visits every index once; for
			// example, start 5 gives 5, 22, 39, 8 and so on.
			rotated.add(deterministic.get((start + index * 17) % deterministic.size()));
		}
		return List.copyOf(rotated);
	}
}
