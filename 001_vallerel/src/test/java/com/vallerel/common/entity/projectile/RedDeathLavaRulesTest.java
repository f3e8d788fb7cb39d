/*
 * Checks the numeric rules for the lava projectile and the collision audit as static calls and one
 * small object, with no server involved. Damage depends on travel and on distance from the impact,
 * aim is raised to make up for gravity, and the audit budget hands out a fixed number of numbered
 * claims.
 */
package com.vallerel.common.entity.projectile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Red Death's lava loses strength with travel and with distance from the impact; the collision audit's budget. */
class RedDeathLavaRulesTest {

    @Test
    void lavaDamageFallsWithTravelAndWithDistanceFromTheImpact() {
        // The first argument is travel and the second is distance from the impact: damage steps
        // down from 18 to 13.5 to 9 as travel grows, 5.5 from the impact still gives 5.4, 5.6
        // gives nothing, and negative travel gives nothing.
        assertEquals(18.0F, RedDeathLavaRules.impactDamage(80.0, 0.0), 1.0E-4F);
        assertEquals(13.5F, RedDeathLavaRules.impactDamage(350.0, 0.0), 1.0E-4F);
        assertEquals(9.0F, RedDeathLavaRules.impactDamage(5000.0, 0.0), 1.0E-4F);
        assertEquals(5.4F, RedDeathLavaRules.impactDamage(0.0, 5.5), 1.0E-4F);
        assertEquals(0.0F, RedDeathLavaRules.impactDamage(0.0, 5.6));
        assertEquals(0.0F, RedDeathLavaRules.impactDamage(-1.0, 0.0));
        // For the same value, flame damage is 32 with the flag set and 11.7 without it.
        assertEquals(32.0F, RedDeathLavaRules.flameDamage(10.0, true), 1.0E-4F);
        assertEquals(11.7F, RedDeathLavaRules.flameDamage(10.0, false), 1.0E-4F);
    }

    @Test
    void aimIsRaisedByTheGravityDropOverTheFlight() {
        // The expected 2.5 matches half of 0.05 times the square of 10 / 1; zero distance needs no
        // lift, and a zero second argument is refused.
        assertEquals(2.5, RedDeathLavaRules.gravityCompensation(10.0, 1.0, 0.05), 1.0E-9);
        assertEquals(0.0, RedDeathLavaRules.gravityCompensation(0.0, 3.5, 0.0025));
        assertThrows(IllegalArgumentException.class, () -> RedDeathLavaRules.gravityCompensation(10.0, 0.0, 0.05));
    }

    @Test
    void theCollisionAuditClaimsAtMostItsQuotaAndCapturesEarlyAges() {
        // A budget of 2 hands out claims 1 and 2, then -1 once it is spent; a quota of 33 is
        // refused when the budget is built.
        SpineCollisionAuditBudget budget = new SpineCollisionAuditBudget(2);
        assertEquals(1, budget.claim());
        assertEquals(2, budget.claim());
        assertEquals(-1, budget.claim());
        assertThrows(IllegalArgumentException.class, () -> new SpineCollisionAuditBudget(33));
        // captures accepts 32 with 2 but not 1 with 1, capturesLava accepts 16 but not 17 with 1,
        // and recordsCandidate refuses 32.
        assertTrue(SpineCollisionAuditBudget.captures(32, 2));
        assertFalse(SpineCollisionAuditBudget.captures(1, 1));
        assertTrue(SpineCollisionAuditBudget.capturesLava(16, 1));
        assertFalse(SpineCollisionAuditBudget.capturesLava(17, 1));
        assertFalse(SpineCollisionAuditBudget.recordsCandidate(32));
    }
}
