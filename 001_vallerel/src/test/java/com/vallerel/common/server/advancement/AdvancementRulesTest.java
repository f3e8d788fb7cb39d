/*
 * Feeds DragonFlightJourney hand-made samples of one dragon flying along z at height 100. It
 * checks how the continuous distance builds up and resets, and when a barrel roll counts as
 * completed. It also calls VanillaAdvancementTabs.visibleRoot with chosen ids and flags.
 */
package com.vallerel.common.server.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.FlightQuaternion;
import com.vallerel.common.entity.dragon.FlightVector;
import java.util.UUID;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;

/** Unbroken flights and barrel rolls for the flight advancements, and which vanilla tabs stay visible. */
class AdvancementRulesTest {
    private static final UUID DRAGON = new UUID(4L, 4L);

    /**
     * Every field except tick, z, attitude and roll intent is fixed; the speed of 1.0 sets the
     * teleport threshold the distance test depends on.
     */
    private static DragonFlightJourney.Sample sample(long tick, double z, FlightQuaternion attitude, double rollIntent) {
        return new DragonFlightJourney.Sample(DRAGON, "night_fury", "minecraft:overworld", tick, 0L,
                new FlightVector(0.0, 100.0, z), attitude, 1.0, 3.0, 0.6, rollIntent);
    }

    @Test
    void distanceAddsUpOverConsecutiveTicksAndTeleportsOrGapsStartAgain() {
        DragonFlightJourney journey = new DragonFlightJourney();
        assertEquals(0.0, journey.observe(sample(1L, 0.0, FlightQuaternion.IDENTITY, 0.0)).continuousDistance());
        journey.observe(sample(2L, 1.0, FlightQuaternion.IDENTITY, 0.0));
        // Samples at ticks 1, 2 and 3, at z 0, 1 and 2, make two one-block steps, so the total is
        // 2.0.
        assertEquals(2.0, journey.observe(sample(3L, 2.0, FlightQuaternion.IDENTITY, 0.0)).continuousDistance(), 1.0E-9);
        // A step over 1.5 blocks (speed 1 x 1.25 + 0.25) is a teleport.
        assertEquals(0.0, journey.observe(sample(4L, 3.6, FlightQuaternion.IDENTITY, 0.0)).continuousDistance());
        journey.observe(sample(5L, 4.6, FlightQuaternion.IDENTITY, 0.0));
        // From tick 5 to tick 7 the step is only one block, so the reset comes from skipping tick
        // 6 alone.
        assertEquals(0.0, journey.observe(sample(7L, 5.6, FlightQuaternion.IDENTITY, 0.0)).continuousDistance());
    }

    @Test
    void aHeldRollOfAFullTurnCompletesABarrelRollAndAReleasedOneDoesNot() {
        DragonFlightJourney journey = new DragonFlightJourney();
        FlightQuaternion attitude = FlightQuaternion.IDENTITY;
        journey.observe(sample(0L, 0.0, attitude, 1.0));
        int completedAt = -1;
        // The loop stops at the first tick that reports a completed roll; completedAt stays -1 if
        // none does.
        for (int tick = 1; tick <= 14 && completedAt < 0; tick++) {
            attitude = attitude.integrateBodyLocal(new FlightVector(0.0, 0.0, 0.5), 1.0);
            if (journey.observe(sample(tick, tick, attitude, 1.0)).completedRoll()) completedAt = tick;
        }
        // 0.5 radians a tick passes 2 pi on the thirteenth tick.
        assertEquals(13, completedAt);
        // One step of 0.5 about the body z axis reads back as a local roll of 0.5, so the roll
        // angle is measured about that axis.
        assertEquals(0.5, DragonFlightJourney.localRoll(FlightQuaternion.IDENTITY,
                FlightQuaternion.IDENTITY.integrateBodyLocal(new FlightVector(0.0, 0.0, 0.5), 1.0)), 1.0E-9);

        // The same turning with roll intent 0.0 never completes a roll within 14 ticks (7
        // radians), so the held intent is required.
        DragonFlightJourney released = new DragonFlightJourney();
        attitude = FlightQuaternion.IDENTITY;
        released.observe(sample(0L, 0.0, attitude, 0.0));
        for (int tick = 1; tick <= 14; tick++) {
            attitude = attitude.integrateBodyLocal(new FlightVector(0.0, 0.0, 0.5), 1.0);
            assertFalse(released.observe(sample(tick, tick, attitude, 0.0)).completedRoll());
        }
    }

    @Test
    void onlyDisplayedVisibleVanillaRootsKeepTheirTab() {
        // Only this case passes; setting the last flag, clearing the first flag on a non-root
        // path, or using the bda namespace each gives false.
        assertTrue(VanillaAdvancementTabs.visibleRoot(class_2960.method_60656("story/root"), true, true, false));
        assertFalse(VanillaAdvancementTabs.visibleRoot(class_2960.method_60656("story/root"), true, true, true));
        assertFalse(VanillaAdvancementTabs.visibleRoot(class_2960.method_60656("story/mine_stone"), false, true, false));
        assertFalse(VanillaAdvancementTabs.visibleRoot(class_2960.method_60655("bda", "story/root"), true, true, false));
    }
}
