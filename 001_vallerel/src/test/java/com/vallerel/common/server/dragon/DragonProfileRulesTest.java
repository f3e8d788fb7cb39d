/*
 * Drives a new DragonProfileRequestLimiter in each test through chosen tick sequences to fix its
 * waits and edge rules. It also checks DragonCommand's cycle, parsing and translation keys, and
 * the species subtitle rule in DragonProfilePresentationRules.
 */
package com.vallerel.common.server.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.client.dragon.DragonProfilePresentationRules;
import com.vallerel.common.entity.dragon.DragonCommand;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Command an owned dragon and open its profile. */
class DragonProfileRulesTest {

    @Test
    void profileRequestsWaitFiveTicksButABackwardClockNeverBlocks() {
        DragonProfileRequestLimiter limiter = new DragonProfileRequestLimiter();
        assertTrue(limiter.tryAcquireProfile(100L));
        // Tick 104 is four ticks after the grant at 100 and is refused; tick 105 is five ticks
        // after and is allowed.
        assertFalse(limiter.tryAcquireProfile(104L));
        assertTrue(limiter.tryAcquireProfile(105L));
        // Tick 50 is earlier than the last grant at 105, and this backward clock lets the request
        // through instead of blocking it.
        assertTrue(limiter.tryAcquireProfile(50L));
        // Commands have their own two-tick wait, separate from the profile timer.
        assertTrue(limiter.tryAcquireCommand(0L));
        assertFalse(limiter.tryAcquireCommand(1L));
        assertTrue(limiter.tryAcquireCommand(2L));
    }

    @Test
    void recallIsLimitedPerDragonAndToSixtyFourDragonsAtOnce() {
        DragonProfileRequestLimiter limiter = new DragonProfileRequestLimiter();
        UUID first = new UUID(0L, 0L);
        assertTrue(limiter.tryAcquireRecall(first, 0L));
        assertFalse(limiter.tryAcquireRecall(first, 19L));
        for (long id = 1; id < 64; id++) {
            // Together with the first dragon, 63 more dragons at tick 1 fill all 64 slots.
            assertTrue(limiter.tryAcquireRecall(new UUID(0L, id), 1L));
        }
        assertFalse(limiter.tryAcquireRecall(new UUID(0L, 64L), 19L));
        // At tick 20 the first dragon's entry expires, freeing one slot.
        assertTrue(limiter.tryAcquireRecall(new UUID(0L, 64L), 20L));
        // At tick 20 the set is full again with the new dragon, so the first dragon is refused; at
        // 21 the tick-1 entries expire and it gets through.
        assertFalse(limiter.tryAcquireRecall(first, 20L));
        assertTrue(limiter.tryAcquireRecall(first, 21L));
    }

    @Test
    void queuedRosterAcknowledgementIsDeliveredOnceAndRateLimited() {
        DragonProfileRequestLimiter limiter = new DragonProfileRequestLimiter();
        assertFalse(limiter.pollRosterAcknowledgement(10L));
        limiter.queueRosterAcknowledgement();
        // Two queued acknowledgements before a poll still give a single delivery.
        limiter.queueRosterAcknowledgement();
        assertTrue(limiter.pollRosterAcknowledgement(10L));
        assertFalse(limiter.pollRosterAcknowledgement(11L));
        limiter.queueRosterAcknowledgement();
        // Something is queued, but tick 11 is too soon after the delivery at 10; tick 12 is
        // allowed.
        assertFalse(limiter.pollRosterAcknowledgement(11L));
        assertTrue(limiter.pollRosterAcknowledgement(12L));
    }

    @Test
    void plasmaChargeForwardsOnlyEdgesAndThrottlesNewPresses() {
        DragonProfileRequestLimiter limiter = new DragonProfileRequestLimiter();
        // The first state is forwarded, and a repeated false at tick 1 is not; the press at 2 is
        // an edge and is forwarded.
        assertTrue(limiter.shouldForwardPlasmaCharge(false, 0L));
        assertFalse(limiter.shouldForwardPlasmaCharge(false, 1L));
        assertTrue(limiter.shouldForwardPlasmaCharge(true, 2L));
        assertFalse(limiter.shouldForwardPlasmaCharge(true, 3L));
        // The release is forwarded on the same tick as a refused repeat; the new press at 3, one
        // tick after the press at 2, waits until tick 4.
        assertTrue(limiter.shouldForwardPlasmaCharge(false, 3L));
        assertFalse(limiter.shouldForwardPlasmaCharge(true, 3L));
        assertTrue(limiter.shouldForwardPlasmaCharge(true, 4L));
    }

    @Test
    void continuousPlasmaChargeKeepsAliveEveryFourTicksAndForwardsEveryRelease() {
        DragonProfileRequestLimiter limiter = new DragonProfileRequestLimiter();
        // With continuous charging a held press sends a keepalive four ticks after the last one
        // (0, then 4, not 3).
        assertTrue(limiter.shouldForwardPlasmaCharge(true, 0L, true));
        assertFalse(limiter.shouldForwardPlasmaCharge(true, 3L, true));
        assertTrue(limiter.shouldForwardPlasmaCharge(true, 4L, true));
        // Releases at ticks 5 and 6 are both forwarded even though nothing changed between them,
        // and the press at 6 goes straight through.
        assertTrue(limiter.shouldForwardPlasmaCharge(false, 5L, true));
        assertTrue(limiter.shouldForwardPlasmaCharge(false, 6L, true));
        assertTrue(limiter.shouldForwardPlasmaCharge(true, 6L, true));
    }

    @Test
    void heldBoostSendsAKeepaliveEveryFiveTicks() {
        DragonProfileRequestLimiter limiter = new DragonProfileRequestLimiter();
        // A held boost is sent at tick 0, skipped at 4, and sent again at 5.
        assertTrue(limiter.shouldForwardBoost(true, 0L));
        assertFalse(limiter.shouldForwardBoost(true, 4L));
        assertTrue(limiter.shouldForwardBoost(true, 5L));
        assertTrue(limiter.shouldForwardBoost(false, 6L));
        // A repeated release at 7 is dropped; the press at 7 goes through, but the press at 8, one
        // tick after it, is held back even with a release in between.
        assertFalse(limiter.shouldForwardBoost(false, 7L));
        assertTrue(limiter.shouldForwardBoost(true, 7L));
        assertTrue(limiter.shouldForwardBoost(false, 8L));
        assertFalse(limiter.shouldForwardBoost(true, 8L));
    }

    @Test
    void commandCyclesAndUnknownNamesFallBackToFollow() {
        // FOLLOW advances to SIT, and WANDER wraps around to FOLLOW.
        assertEquals(DragonCommand.SIT, DragonCommand.FOLLOW.next());
        assertEquals(DragonCommand.FOLLOW, DragonCommand.WANDER.next());
        assertEquals(DragonCommand.WANDER, DragonCommand.parse("WANDER"));
        // The leading space makes " sit" unknown, so it falls back to FOLLOW, as null does.
        assertEquals(DragonCommand.FOLLOW, DragonCommand.parse(" sit"));
        assertEquals(DragonCommand.FOLLOW, DragonCommand.parse(null));
        assertEquals("bda.gui.dragon_profile.command.sit", DragonCommand.SIT.translationKey());
    }

    @Test
    void speciesSubtitleShowsOnlyWhenItDiffersFromTheName() {
        // The subtitle shows when the name differs or is missing; the match ignores case and extra
        // spaces; a blank species never shows.
        assertTrue(DragonProfilePresentationRules.showsSpeciesSubtitle("Toothless", "Night Fury"));
        assertTrue(DragonProfilePresentationRules.showsSpeciesSubtitle(null, "Gronckle"));
        assertFalse(DragonProfilePresentationRules.showsSpeciesSubtitle(" night  FURY ", "Night Fury"));
        assertFalse(DragonProfilePresentationRules.showsSpeciesSubtitle("Toothless", "  "));
    }
}
