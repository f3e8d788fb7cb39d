/*
 * Checks the three static rules in MountedCameraAimRules that vet a camera aim sample: a direction
 * must be a unit vector, an eye offset must lie near the expected one within a bound that scales
 * with the mount, and a sample is fresh only within an epoch and a tick window.
 */
package com.vallerel.common.entity.dragon;

import static com.vallerel.common.entity.dragon.MountedCameraAimRules.fresh;
import static com.vallerel.common.entity.dragon.MountedCameraAimRules.unitDirection;
import static com.vallerel.common.entity.dragon.MountedCameraAimRules.validOffset;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MountedCameraAimRulesTest {

    @Test
    void directionsMustBeUnitWithinTheFloatTolerance() {
        // Here (0.6, 0, 0.8) has length exactly 1.
        assertTrue(unitDirection(new FlightVector(0.6, 0.0, 0.8)));
        // The unit-length tolerance lies between 0.0009 and 0.0011 on either side of 1. Zero and
        // null both fail.
        assertTrue(unitDirection(new FlightVector(0.0, 1.0009, 0.0)));
        assertFalse(unitDirection(new FlightVector(0.0, 1.0011, 0.0)));
        assertFalse(unitDirection(new FlightVector(0.0, 0.9989, 0.0)));
        assertFalse(unitDirection(FlightVector.ZERO));
        assertFalse(unitDirection(null));
    }

    @Test
    void theEyeOffsetToleranceGrowsWithTheScale() {
        FlightVector expected = new FlightVector(0.0, 2.0, 1.0);
        // At scale 1, a Y error of 0.74 passes and 0.76 fails. At scale 2, a Z error of 1.49
        // passes and 1.51 fails. At scale 0.25, an error of 0.3 fails. These cases bracket a bound
        // of about 0.75 times the scale.
        assertTrue(validOffset(new FlightVector(0.0, 2.74, 1.0), expected, 1.0F));
        assertFalse(validOffset(new FlightVector(0.0, 2.76, 1.0), expected, 1.0F));
        assertTrue(validOffset(new FlightVector(0.0, 2.0, -0.49), expected, 2.0F));
        assertFalse(validOffset(new FlightVector(0.0, 2.0, -0.51), expected, 2.0F));
        assertFalse(validOffset(new FlightVector(0.0, 2.3, 1.0), expected, 0.25F));
        // A non-positive, NaN or infinite scale rejects even an offset equal to the expected one.
        for (float scale : new float[] {0.0F, -1.0F, Float.NaN, Float.POSITIVE_INFINITY})
            assertFalse(validOffset(expected, expected, scale), "scale " + scale);
        assertFalse(validOffset(null, expected, 1.0F));
        assertFalse(validOffset(expected, null, 1.0F));
    }

    @Test
    void samplesAreFreshOnlyUnderTheCurrentEpochAndForTenTicks() {
        // Equal first two arguments with matching epochs are fresh, and so is a first argument 10
        // ahead of the second. At 11 ahead, with the first argument behind the second, or with the
        // third and fourth arguments unequal, the sample is not fresh.
        assertTrue(fresh(100L, 100L, 3L, 3L));
        assertTrue(fresh(110L, 100L, 3L, 3L));
        assertFalse(fresh(111L, 100L, 3L, 3L));
        assertFalse(fresh(100L, 101L, 3L, 3L));
        assertFalse(fresh(100L, 100L, 4L, 3L));
    }

}
