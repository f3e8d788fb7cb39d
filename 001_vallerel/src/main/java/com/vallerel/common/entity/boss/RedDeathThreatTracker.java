/*
 * Tracks recent damage per player and picks a target among visible players by a score mixing
 * proximity and decaying damage. select prunes entries older than DAMAGE_MEMORY_TICKS and keeps
 * the current target unless another scores over 12% higher, or always during a committed attack.
 */
package com.vallerel.common.entity.boss;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

final class RedDeathThreatTracker {
    static final int DAMAGE_MEMORY_TICKS = 200;

    private record Damage(double amount, long tick) {}
    private final Map<UUID, Damage> damage = new HashMap<>();

    record Candidate(UUID id, double distance) {}

    void recordDamage(UUID pPlayer, double pAmount, long pTick) {
        if (pPlayer == null || !Double.isFinite(pAmount) || pAmount <= 0.0D) return;
        // Adds to the decayed total and restarts decay; e.g. 10 at tick 0, then 4 at tick 100,
        // stores 9.
        damage.put(pPlayer, new Damage(recentDamage(pPlayer, pTick) + pAmount, pTick));
    }

    double recentDamage(UUID pPlayer, long pTick) {
        Damage hit = damage.get(pPlayer);
        if (hit == null || pTick < hit.tick()) return 0.0D;
        // Decays linearly to zero over 200 ticks; a hit stamped after pTick counts as zero.
        return hit.amount() * Math.max(0.0D, 1.0D - (pTick - hit.tick()) / (double) DAMAGE_MEMORY_TICKS);
    }

    @Nullable
    UUID select(List<Candidate> pVisiblePlayers, @Nullable UUID pCurrent, long pTick,
            boolean pCommittedAttack) {
        damage.entrySet().removeIf(entry -> pTick - entry.getValue().tick() >= DAMAGE_MEMORY_TICKS);
        Candidate current = pVisiblePlayers.stream()
                .filter(c -> c.id().equals(pCurrent)).findFirst().orElse(null);
        if (pCommittedAttack && current != null) return current.id();

        Candidate best = current;
        // With no visible current target, any candidate's positive score beats -1.
        double bestScore = current == null ? -1.0D : score(current, pTick) * 1.12D;
        for (Candidate candidate : pVisiblePlayers) {
            double score = score(candidate, pTick);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best == null ? null : best.id();
    }

    private double score(Candidate pCandidate, long pTick) {
        // 64/(32+d) gives 2 at distance 0 and 1 at 32, plus a quarter of recent damage.
        return 64.0D / (32.0D + Math.max(0.0D, pCandidate.distance()))
                + recentDamage(pCandidate.id(), pTick) * 0.25D;
    }

    void clear() { damage.clear(); }
}
