/*
 * Fixes DragonRecallRules' numeric rules with worked values: the approach timeout, the staging
 * distance and its lower bound, when to materialize, the candidate offsets, arrival and landing
 * checks, and progress and stall checks. It also checks that DragonRecallOrigin resolves once, is
 * long-distance only in its own dimension, and records a change of dimension.
 */
package com.vallerel.common.server.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import org.junit.jupiter.api.Test;

/** The recall's timeouts, staging ring, arrival and progress rules, and where a recall started. */
class DragonRecallRulesTest {

    @Test
    void approachTimeoutIsFourTicksABlockPlusGraceWithinSixHundredAndTwelveThousand() {
        // The values fit 4 ticks a block plus 200: 100 blocks gives 400 + 200 = 600 and 1000 gives
        // 4200. 5000 gives 20200, which is capped at 12000, while 10 blocks gives 240, which is
        // raised to 600.
        assertEquals(600, DragonRecallRules.approachTimeoutTicks(100.0 * 100.0));
        assertEquals(4200, DragonRecallRules.approachTimeoutTicks(1000.0 * 1000.0));
        assertEquals(12000, DragonRecallRules.approachTimeoutTicks(5000.0 * 5000.0));
        // A negative or NaN squared distance falls to the 600 floor.
        assertEquals(600, DragonRecallRules.approachTimeoutTicks(10.0 * 10.0));
        assertEquals(600, DragonRecallRules.approachTimeoutTicks(-1.0));
        assertEquals(600, DragonRecallRules.approachTimeoutTicks(Double.NaN));
    }

    @Test
    void stagingDistanceStaysInsideTheActiveAreaBetween24And248() {
        // The values fit the smaller argument times 8 minus 12, clamped to 24..248: 10 gives 68,
        // 32 gives 244, 40 gives 308 and clamps to 248, and 2 gives 4 and clamps to 24.
        assertEquals(68, DragonRecallRules.approachDistanceBlocks(10, 12));
        assertEquals(68, DragonRecallRules.approachDistanceBlocks(12, 10));
        assertEquals(244, DragonRecallRules.approachDistanceBlocks(32, 32));
        assertEquals(248, DragonRecallRules.approachDistanceBlocks(40, 40));
        assertEquals(24, DragonRecallRules.approachDistanceBlocks(2, 10));
        assertEquals(24, DragonRecallRules.approachDistanceBlocks(0, 5));
        // Exactly 24 squared counts as safe; anything less, or an infinite distance, does not.
        assertTrue(DragonRecallRules.isSafeStagingDistance(24.0 * 24.0));
        assertFalse(DragonRecallRules.isSafeStagingDistance(24.0 * 24.0 - 0.1));
        assertFalse(DragonRecallRules.isSafeStagingDistance(Double.POSITIVE_INFINITY));
    }

    @Test
    void aDragonIsPlacedUnlessItIsAlreadyTickingBesideItsOwner() {
        // Only the first flag clear with the other two set skips materializing; clearing any other
        // flag, or setting the first, means the dragon is placed.
        assertFalse(DragonRecallRules.shouldMaterialize(false, true, true));
        assertTrue(DragonRecallRules.shouldMaterialize(true, true, true));
        assertTrue(DragonRecallRules.shouldMaterialize(false, false, true));
        assertTrue(DragonRecallRules.shouldMaterialize(false, true, false));
    }

    @Test
    void candidatesStepByTheGoldenAngleAndRingsCloseInByFourBlocks() {
        UUID zeroHash = new UUID(0L, 0L);
        // The values fit 12 candidates a ring, each turned by the golden angle (about 137.5
        // degrees) times its index within the ring, with coordinates rounded down. Index 1 at
        // radius 68 gives -51, 45. Index 14 is ring 1, slot 2, at radius 64, near 275 degrees,
        // giving 5, -64. Index 48 is ring 4 at 68 - 16 = 52.
        assertEquals(new class_2338(68, 0, 0), DragonRecallRules.candidateOffset(zeroHash, 68, 0));
        assertEquals(new class_2338(-51, 0, 45), DragonRecallRules.candidateOffset(zeroHash, 68, 1));
        assertEquals(new class_2338(5, 0, -64), DragonRecallRules.candidateOffset(zeroHash, 68, 14));
        assertEquals(new class_2338(52, 0, 0), DragonRecallRules.candidateOffset(zeroHash, 68, 48));
        // Rings never come closer than 24 blocks.
        assertEquals(new class_2338(24, 0, 0), DragonRecallRules.candidateOffset(zeroHash, 30, 48));
        // Index 60 and index -1 are refused.
        assertThrows(IllegalArgumentException.class, () -> DragonRecallRules.candidateOffset(zeroHash, 68, 60));
        assertThrows(IllegalArgumentException.class, () -> DragonRecallRules.candidateOffset(zeroHash, 68, -1));
    }

    @Test
    void arrivalNeedsGroundWithinSevenQuarterBlocksOfBodyGap() {
        // Overlapping boxes have a gap of 0; x 0..2 against 5..6 leaves 3 and z 0..2 against 3..4
        // leaves 1, so 9 + 1 = 10.
        assertEquals(0.0, DragonRecallRules.horizontalBodyGapSquared(0, 2, 0, 2, 1, 3, 1, 3));
        assertEquals(10.0, DragonRecallRules.horizontalBodyGapSquared(0, 2, 0, 2, 5, 6, 3, 4));
        // 1.75 squared is 3.0625, so 3.07 is just outside; a drop of 1.26, no ground, or a
        // negative squared gap each fail.
        assertTrue(DragonRecallRules.hasReachedOwner(1.75 * 1.75, 1.25, true));
        assertFalse(DragonRecallRules.hasReachedOwner(3.07, 0.0, true));
        assertFalse(DragonRecallRules.hasReachedOwner(0.0, -1.26, true));
        assertFalse(DragonRecallRules.hasReachedOwner(0.0, 0.0, false));
        assertFalse(DragonRecallRules.hasReachedOwner(-1.0, 0.0, true));
        assertTrue(DragonRecallRules.shouldCommitLanding(21.0 * 21.0));
        assertFalse(DragonRecallRules.shouldCommitLanding(21.0 * 21.0 + 0.1));
        // 48 blocks away on the x axis is near enough at any height; adding 1 in z moves it past
        // 48 horizontally and fails.
        assertTrue(DragonRecallRules.isNearExpectedArrival(new class_2338(48, 70, 0), class_2338.field_10980));
        assertFalse(DragonRecallRules.isNearExpectedArrival(new class_2338(48, 0, 1), class_2338.field_10980));
    }

    @Test
    void progressMustBeatTheBestByMoreThanFourAndAStallTakesItsFullTimeout() {
        // Progress needs more than 4 blocks below the best: 95.9 passes, exactly 96.0 fails, and
        // anything finite beats infinity.
        assertTrue(DragonRecallRules.madeMeaningfulProgress(100.0, 95.9));
        assertFalse(DragonRecallRules.madeMeaningfulProgress(100.0, 96.0));
        assertTrue(DragonRecallRules.madeMeaningfulProgress(Double.POSITIVE_INFINITY, 1.0E300));
        // A stall needs the full timeout: 300 - 100 = 200 passes, 199 does not, and a negative
        // timeout never stalls.
        assertTrue(DragonRecallRules.hasStalled(300L, 100L, 200));
        assertFalse(DragonRecallRules.hasStalled(299L, 100L, 200));
        assertFalse(DragonRecallRules.hasStalled(1000L, 0L, -1));
    }

    @Test
    void originResolvesOnceAndIsLongDistanceOnlyFrom256BlocksInTheSameDimension() {
        class_5321<class_1937> nether = class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("the_nether"));
        DragonRecallOrigin requested = DragonRecallOrigin.requested(class_1937.field_25179, class_243.field_1353);
        // A requested origin is not long-distance until it is resolved, and resolving it again
        // leaves it unchanged.
        assertFalse(requested.longDistance());
        DragonRecallOrigin far = requested.resolved(class_1937.field_25179, new class_243(256, 0, 0));
        assertTrue(far.longDistance());
        assertEquals(far, far.resolved(class_1937.field_25179, class_243.field_1353));
        // 256 blocks in the same dimension is long-distance, 255.9 is not, and any distance in
        // another dimension is not.
        assertFalse(requested.resolved(class_1937.field_25179, new class_243(255.9, 0, 0)).longDistance());
        assertFalse(requested.resolved(nether, new class_243(1000, 0, 0)).longDistance());
        // A transfer between different dimensions is marked as crossed; a transfer within one
        // dimension is not.
        assertTrue(far.transferred(nether, class_1937.field_25179).crossedDimension());
        assertFalse(far.transferred(nether, nether).crossedDimension());
    }
}
