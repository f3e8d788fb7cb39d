/*
 * Remembers one fire shot that was refused because its ray fell outside head reach, keyed by
 * target, ranged sequence and action sequence. rejectedAdmission or rejectedMouth record it;
 * observeContext and availableFor drop it once the target, action or sequence moves on. consume
 * then swaps that same shot for spines, but only while the normal lane is blocked.
 */
package com.vallerel.common.entity.dragon;

import java.util.UUID;

/**
 * Remembers a fire shot rejected for mouth reach so the same sequence can fall back to spines.
 */
final class DeadlyNadderWeaponRetry {
    private UUID target;
    private int rangedSequence;
    private int actionSequence;

    void rejectedAdmission(
            final UUID candidate,
            final DeadlyNadderRules.RangedShot shot,
            final int currentActionSequence,
            final String rejectionReason
    ) {
        // Only this exact reason string records a rejection; any other reason leaves the current
        // memory untouched.
        if ("fire ray outside head reach".equals(rejectionReason)) {
            rejectedMouth(candidate, shot, currentActionSequence);
        }
    }

    void rejectedMouth(
            final UUID candidate,
            final DeadlyNadderRules.RangedShot shot,
            final int currentActionSequence
    ) {
        // Clearing first means a null candidate or a spine shot leaves nothing remembered, not an
        // older record.
        clear();
        if (candidate == null || shot.attack() != DeadlyNadderRules.RangedAttack.FIRE_BREATH) {
            return;
        }
        target = candidate;
        rangedSequence = shot.sequence();
        actionSequence = currentActionSequence;
    }

    /** Clears a remembered rejection as soon as the target or action changes. */
    void observeContext(final UUID currentTarget, final int currentActionSequence) {
        if (target != null && (!target.equals(currentTarget) || actionSequence != currentActionSequence)) {
            clear();
        }
    }

    boolean availableFor(final UUID candidate, final DeadlyNadderRules.RangedShot normalShot) {
        if (target != null && (!target.equals(candidate) || rangedSequence != normalShot.sequence())) {
            clear();
        }
        return target != null;
    }

    DeadlyNadderRules.RangedShot consume(
            final UUID candidate,
            final DeadlyNadderRules.RangedShot normalShot,
            final boolean normalLaneClear
    ) {
        // Example: remembered sequence 7 for this target, normal shot sequence 7, lane blocked, so
        // the result is spines with sequence 7 at SPINE_SPEED.
        final boolean alternate = availableFor(candidate, normalShot) && !normalLaneClear;
        // The memory is single use and is cleared whether or not the alternate shot was chosen.
        clear();
        return alternate
                ? new DeadlyNadderRules.RangedShot(
                normalShot.sequence(),
                DeadlyNadderRules.RangedAttack.TAIL_SPINES,
                DeadlyNadderRules.SPINE_SPEED)
                : normalShot;
    }

    void clear() {
        target = null;
        actionSequence = 0;
        rangedSequence = 0;
    }

    String diagnostic() {
        return "target=" + target + " ranged=" + rangedSequence + " action=" + actionSequence;
    }
}
