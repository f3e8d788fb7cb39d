/*
 * Tracks whether a run has been earned and which movement is active between started and stopped
 * calls. select downgrades RUN to WALK until a qualifying walk sets the flag. started clears the
 * flag when a run begins, and stopped checks the finished movement before clearing it.
 */
package com.vallerel.common.entity.dragon;

import java.util.Objects;

/** Allows a Night Fury to run only after it has finished a long enough walk. */
final class NightFuryGroundPace {

    private boolean runEarned;
    private NightFuryBehaviorRules.GroundMovement active;

    NightFuryBehaviorRules.GroundMovement select(NightFuryBehaviorRules.GroundMovement pCandidate) {
        Objects.requireNonNull(pCandidate);
        // A null candidate throws, and any candidate other than RUN passes through unchanged.
        return pCandidate == NightFuryBehaviorRules.GroundMovement.RUN && !runEarned
                ? NightFuryBehaviorRules.GroundMovement.WALK : pCandidate;
    }

    void started(NightFuryBehaviorRules.GroundMovement pMovement) {
        this.active = Objects.requireNonNull(pMovement);
        if (pMovement == NightFuryBehaviorRules.GroundMovement.RUN) {
            // A new run must be earned by walking again.
            runEarned = false;
        }
    }

    void stopped(
            boolean pOwnsPath,
            boolean pReached,
            boolean pInterrupted,
            boolean pExhausted,
            double pPhysicalTravel
    ) {
        // A walk earns a run only if the path was owned and reached without interruption or
        // exhaustion over at least 10 of finite travel; if started was not called first, active is
        // null and nothing is earned.
        if (active == NightFuryBehaviorRules.GroundMovement.WALK
                && pOwnsPath
                && pReached
                && !pInterrupted
                && !pExhausted
                && Double.isFinite(pPhysicalTravel)
                && pPhysicalTravel >= 10.0D) {
            runEarned = true;
        }
        active = null;
    }
}
