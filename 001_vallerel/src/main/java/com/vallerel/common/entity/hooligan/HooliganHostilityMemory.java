/*
 * Records, per player UUID, the tick until which hostility lasts, with each expiry capped at
 * DURATION_TICKS after the current tick and at most MAXIMUM_PLAYERS entries. rememberUntil and
 * snapshot remove expired entries first; contains and expiresAt read without pruning, so expiresAt
 * can return a tick already in the past.
 */
package com.vallerel.common.entity.hooligan;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Deterministic, bounded social memory for Hooligan hostility. */
public final class HooliganHostilityMemory {
	public static final int DURATION_TICKS = 6_000;
	private static final int MAXIMUM_PLAYERS = 16;
	private final Map<UUID, Long> players = new HashMap<>();

	public void attackedBy(UUID pPlayer, long pNow) {
		rememberUntil(pPlayer, pNow + DURATION_TICKS, pNow);
	}

	public void rememberUntil(UUID pPlayer, long pExpiry, long pNow) {
		// Pruning runs before the null and expiry checks, so even a rejected call drops expired
		// entries.
		players.entrySet().removeIf(entry -> entry.getValue() <= pNow);
		if (pPlayer == null || pExpiry <= pNow) {
			return;
		}
		// At now 100, a request for 9000 is capped to 6100; merging with an existing 5000 keeps
		// 6100 because the later expiry wins.
		long expiry = Math.min(pExpiry, pNow + DURATION_TICKS);
		players.merge(pPlayer, expiry, Math::max);
		// Eviction removes the entry that ends soonest, with ties broken by UUID order; this can
		// be the entry just added.
		if (players.size() > MAXIMUM_PLAYERS) {
			UUID oldest = players.entrySet().stream()
					.min(Comparator.<Map.Entry<UUID, Long>>comparingLong(Map.Entry::getValue)
							.thenComparing(Map.Entry::getKey))
					.orElseThrow()
					.getKey();
			players.remove(oldest);
		}
	}

	public boolean contains(UUID pPlayer, long pNow) {
		return players.getOrDefault(pPlayer, Long.MIN_VALUE) > pNow;
	}

	public long expiresAt(UUID pPlayer) {
		return players.getOrDefault(pPlayer, Long.MIN_VALUE);
	}

	public Map<UUID, Long> snapshot(long pNow) {
		players.entrySet().removeIf(entry -> entry.getValue() <= pNow);
		return Map.copyOf(players);
	}

	public void clear() {
		players.clear();
	}
}
