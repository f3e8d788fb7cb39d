/*
 * Drives MountedFlightIntentValidator.evaluate with the last accepted sequence, the server tick
 * and an Intent carrying a client tick and a sequenced input. The tests check the Decision and the
 * counts in the Result it returns: the accepted sequence and how many sequences were skipped. They
 * also check validRawAim and the argument checks on sequences.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.MountedFlightIntentValidator.Decision;
import com.vallerel.common.entity.dragon.MountedFlightIntentValidator.Intent;
import com.vallerel.common.entity.dragon.MountedFlightIntentValidator.Result;
import org.junit.jupiter.api.Test;

/** The server's checks on each mounted-flight input packet. */
class MountedFlightIntentValidatorTest {
    /**
     * Every intent carries the same neutral-looking input, so only the sequence and the client
     * tick vary between cases.
     */
    private static Intent intent(long sequence, long clientTick) {
        return new Intent(clientTick, new DragonFlightInput(0.0F, 0.0F, 0.5, 0.0, 0.0, 0.0, 0.0, false).withSequence(sequence));
    }

    @Test
    void newerSequencesAreAcceptedCountingTheLostOnesAndOldOrFarOnesAreRefused() {
        // From last sequence 10, sequence 13 is accepted and reports 2 lost (11 and 12). Repeating
        // 10 is stale and leaves the last sequence at 10.
        assertEquals(new Result(Decision.ACCEPT, 13L, 2L), MountedFlightIntentValidator.evaluate(10L, 100L, intent(13L, 100L)));
        assertEquals(new Result(Decision.STALE_OR_REORDERED, 10L, 0L), MountedFlightIntentValidator.evaluate(10L, 100L, intent(10L, 100L)));
        // A jump from 10 to 266 (a gap of 256) is still accepted, but 267 (257) is refused and
        // keeps 10.
        assertEquals(Decision.ACCEPT, MountedFlightIntentValidator.evaluate(10L, 100L, intent(266L, 100L)).decision());
        assertEquals(new Result(Decision.EXCESSIVE_SEQUENCE_GAP, 10L, 0L), MountedFlightIntentValidator.evaluate(10L, 100L, intent(267L, 100L)));
        // With the extra true argument the same 267 jump is accepted and reports 0 lost instead of
        // 256.
        assertEquals(new Result(Decision.ACCEPT, 267L, 0L), MountedFlightIntentValidator.evaluate(10L, 100L, intent(267L, 100L), true));
    }

    @Test
    void clientTickMayTrailFourHundredButLeadOnlyForty() {
        // At server tick 100 a client tick of 140 (40 ahead) passes and 141 fails. At 500 a client
        // tick of 100 (400 behind) passes, and at 501 it fails.
        assertTrue(MountedFlightIntentValidator.evaluate(0L, 100L, intent(1L, 140L)).accepted());
        assertEquals(Decision.IMPOSSIBLE_CLIENT_TICK, MountedFlightIntentValidator.evaluate(0L, 100L, intent(1L, 141L)).decision());
        assertTrue(MountedFlightIntentValidator.evaluate(0L, 500L, intent(1L, 100L)).accepted());
        assertEquals(Decision.IMPOSSIBLE_CLIENT_TICK, MountedFlightIntentValidator.evaluate(0L, 501L, intent(1L, 100L)).decision());
    }

    @Test
    void malformedAimAndUnsequencedInputAreRefused() {
        // The fourth argument decides whether a direction of (0, 1, 0) is allowed; (0, 0, 1)
        // passes either way. A zero vector or NaN always fails.
        assertTrue(MountedFlightIntentValidator.validRawAim(0.0, 0.0, 1.0, false));
        assertFalse(MountedFlightIntentValidator.validRawAim(0.0, 1.0, 0.0, false));
        assertTrue(MountedFlightIntentValidator.validRawAim(0.0, 1.0, 0.0, true));
        assertFalse(MountedFlightIntentValidator.validRawAim(0.0, 0.0, 0.0, true));
        assertFalse(MountedFlightIntentValidator.validRawAim(Double.NaN, 0.0, 1.0, true));
        // Sequence 0 is rejected as soon as the intent is built, and a negative last sequence
        // makes evaluate throw.
        assertThrows(IllegalArgumentException.class, () -> intent(0L, 100L));
        assertThrows(IllegalArgumentException.class, () -> MountedFlightIntentValidator.evaluate(-1L, 100L, intent(1L, 100L)));
    }
}
