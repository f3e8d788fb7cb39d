/*
 * Exercises the static state of MountedFlightMouseAccumulator and the MountedDiveFov functions.
 * The accumulator keeps its state between calls, so the test resets it at both ends, and each
 * steering assertion builds on the steps before it.
 */
package com.vallerel.common.client.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Mouse steering and the dive field-of-view kick. */
class MountedFlightViewRulesTest {

    @Test
    void mouseSteeringMovesAtHalfTheCappedSampleAndStopsAtThirtyDegrees() {
        MountedFlightMouseAccumulator.reset();
        // A 200-pixel sample at 100 percent turns the steering by 6 degrees.
        MountedFlightMouseAccumulator.accumulate(200.0, 0.0, false, 100);
        MountedFlightMouseAccumulator.Intent first = MountedFlightMouseAccumulator.consumeIntent();
        assertEquals(6.0, first.steeringYawDegrees(), 1.0E-9);
        // Sensitivity above 200 percent counts as 200.
        MountedFlightMouseAccumulator.accumulate(40.0, -20.0, false, 300);
        // Steering adds up: a second 6 degrees gives 12 in total, and reading an intent does not
        // clear it, as the pitch read on the next line shows.
        assertEquals(12.0, MountedFlightMouseAccumulator.consumeIntent().steeringYawDegrees(), 1.0E-9);
        assertEquals(-3.0, MountedFlightMouseAccumulator.consumeIntent().steeringPitchDegrees(), 1.0E-9);
        for (int i = 0; i < 5; i++) MountedFlightMouseAccumulator.accumulate(200.0, 0.0, false, 100);
        // Five more 6-degree samples would reach 42 degrees, but steering stops at 30.
        assertEquals(30.0, MountedFlightMouseAccumulator.consumeIntent().steeringYawDegrees(), 1.0E-9);
        long sequence = MountedFlightMouseAccumulator.consumeIntent().sequence();
        MountedFlightMouseAccumulator.accumulate(Double.NaN, 1.0, false, 100);
        assertEquals(sequence, MountedFlightMouseAccumulator.consumeIntent().sequence(), "a NaN sample is ignored");
        // Free look leaves steering alone.
        MountedFlightMouseAccumulator.accumulate(100.0, 0.0, true, 100);
        assertEquals(30.0, MountedFlightMouseAccumulator.consumeIntent().steeringYawDegrees(), 1.0E-9);
        MountedFlightMouseAccumulator.centerSteering();
        assertEquals(0.0, MountedFlightMouseAccumulator.consumeIntent().steeringYawDegrees());
        MountedFlightMouseAccumulator.reset();
    }

    @Test
    void diveFovEasesInToFourteenDegreesAndIsCappedAtEighteen() {
        // Half progress gives half of 14, which is 7; a quarter gives 2.1875, or 14 × 0.15625,
        // which is less than a quarter.
        assertEquals(7.0, MountedDiveFov.additionalDegreesForProgress(0.5F, 1.0, 100), 1.0E-6);
        assertEquals(2.1875, MountedDiveFov.additionalDegreesForProgress(0.25F, 1.0, 100), 1.0E-6);
        // At 150 percent, full progress would give 14 × 1.5 = 21, which is capped at 18.
        assertEquals(18.0, MountedDiveFov.additionalDegreesForProgress(1.0F, 1.0, 150), 1.0E-6);
        assertEquals(7.0, MountedDiveFov.additionalDegreesForProgress(1.0F, 0.5, 100), 1.0E-6);
        // Progress above 1 with a negative intensity gives 0.
        assertEquals(0.0, MountedDiveFov.additionalDegreesForProgress(2.0F, -1.0, 100), 1.0E-6);
        assertEquals(1.2, MountedDiveFov.multiplierForProgress(1.0F, 1.0), 1.0E-6);
        assertThrows(IllegalArgumentException.class, () -> MountedDiveFov.multiplierForProgress(Float.NaN, 1.0));
        // Rising from 0 toward 1 steps by 0.22, while falling from 1 toward 0 drops to 0.88;
        // 0.9995 snaps exactly to 1, with no tolerance allowed.
        assertEquals(0.22F, MountedDiveFov.nextIntensity(0.0F, 1.0F), 1.0E-6F);
        assertEquals(0.88F, MountedDiveFov.nextIntensity(1.0F, 0.0F), 1.0E-6F);
        assertEquals(1.0F, MountedDiveFov.nextIntensity(0.9995F, 1.0F));
    }
}
