/*
 * Fixed limits for the collision audit plus a synchronized slot counter: each budget hands out
 * slots 1 up to its maximum, and the static checks decide which slots, ages and candidate indexes
 * get recorded.
 */
package com.vallerel.common.entity.projectile;

final class SpineCollisionAuditBudget {
    static final int PROJECTILES = 32;
    static final int FIRST_AGE = 2;
    static final int LAST_AGE = 6;
    static final int CANDIDATES = 32;
    static final int QUERIES = 4;
    static final int LAVA_PROJECTILES = 16;
    static final int LAVA_FIRST_AGE = 1;

    private final int maximumProjectiles;
    private int claimed;

    SpineCollisionAuditBudget() {
        this(PROJECTILES);
    }

    SpineCollisionAuditBudget(int maximumProjectiles) {
        // The quota must be between 1 and 32; the lava budget uses 16.
        if (maximumProjectiles <= 0 || maximumProjectiles > PROJECTILES) {
            throw new IllegalArgumentException("bounded projectile quota required");
        }
        this.maximumProjectiles = maximumProjectiles;
    }

    synchronized int claim() {
        // The pre-increment makes slots one-based; with a quota of 16, the sixteenth call returns
        // 16 and every later call returns -1.
        return claimed < maximumProjectiles ? ++claimed : -1;
    }

    static boolean captures(int slot, int age) {
        return slot > 0 && slot <= PROJECTILES
                && age >= FIRST_AGE && age <= LAST_AGE;
    }

    static boolean capturesLava(int slot, int age) {
        return slot > 0 && slot <= LAVA_PROJECTILES
                && age >= LAVA_FIRST_AGE && age <= LAST_AGE;
    }

    static boolean recordsCandidate(int observedIndex) {
        return observedIndex >= 0 && observedIndex < CANDIDATES;
    }
}
