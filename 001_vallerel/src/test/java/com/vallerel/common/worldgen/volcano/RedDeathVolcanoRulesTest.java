/*
 * Checks the volcano's rules: ring selection of the start chunk, sea stack template scaling, the
 * resting footprint's terrain limits, and the island saved data's state machine. The saved-data
 * tests plan against the shared ISLAND context; a copy with a different beach stands for a moved
 * island.
 */
package com.vallerel.common.worldgen.volcano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.worldgen.volcano.RedDeathIslandGenerationSavedData.Probe;
import com.vallerel.common.worldgen.volcano.RedDeathIslandGenerationSavedData.State;
import com.vallerel.common.worldgen.volcano.RedDeathVolcanoRingSelector.OceanKind;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_5455;
import org.junit.jupiter.api.Test;

/** Where the volcano goes, its sea stacks and resting site, and when the generated island counts as ready. */
class RedDeathVolcanoRulesTest {
    /**
     * The centre x 4008 is chunk 250's centre (250 * 16 + 8); the beach lies 300 blocks east and
     * one block higher.
     */
    private static final RedDeathVolcanoBiomeOverlay.IslandContext ISLAND = new RedDeathVolcanoBiomeOverlay.IslandContext(
            class_1937.field_25179, new class_1923(250, 0), new class_2338(4008, 65, 8), new class_2338(4308, 66, 8));

    @Test
    void anOceanRingedCandidateBeatsEveryOtherAndStartsStayInTheRing() {
        // Even with no ocean anywhere, the selector returns a chunk inside the annulus, and the
        // same one again for the same seed.
        class_1923 landOnly = RedDeathVolcanoRingSelector.select(11L, (x, z) -> OceanKind.LAND);
        assertTrue(RedDeathVolcanoRingSelector.insideAnnulus(landOnly));
        assertEquals(landOnly, RedDeathVolcanoRingSelector.select(11L, (x, z) -> OceanKind.LAND));
        // Another grid point, eight chunks over, surrounded by deep ocean out to 1300 blocks.
        class_1923 ringed = java.util.stream.Stream.of(new class_1923(landOnly.field_9181 + 8, landOnly.field_9180),
                        new class_1923(landOnly.field_9181 - 8, landOnly.field_9180), new class_1923(landOnly.field_9181, landOnly.field_9180 + 8))
                .filter(RedDeathVolcanoRingSelector::insideAnnulus).findFirst().orElseThrow();
        int cx = ringed.method_33940();
        int cz = ringed.method_33942();
        // Squares are taken as long because a coordinate difference above 46340 overflows int when
        // squared.
        assertEquals(ringed, RedDeathVolcanoRingSelector.select(11L, (x, z) ->
                (long) (x - cx) * (x - cx) + (long) (z - cz) * (z - cz) <= 1300L * 1300L ? OceanKind.DEEP_OCEAN : OceanKind.LAND));
        assertFalse(RedDeathVolcanoRingSelector.insideAnnulus(new class_1923(0, 0)));
        // Three interior rings of 32 probes and four buffer rings of 48.
        assertEquals(288, RedDeathVolcanoRingSelector.oceanProbeOffsets().size());
    }

    @Test
    void seaStackTemplatesScaleTheirLongestSideAndWrapTheirIndex() {
        assertEquals("sentinel_of_the_sea", HeroSeaStackTemplates.id(0));
        // Index -1 wraps to the same template as index 5.
        assertEquals(HeroSeaStackTemplates.id(5), HeroSeaStackTemplates.id(-1));
        for (int index = 0; index < HeroSeaStackTemplates.COUNT; index++) {
            HeroSeaStackTemplates.ScaledDimensions size = HeroSeaStackTemplates.scaledDimensions(index, 60.0);
            // For every template, the larger of the height and twice the larger radius is scaled
            // to exactly 60.
            assertEquals(60.0, Math.max(size.height(), 2.0 * Math.max(size.longAxisRadius(), size.shortAxisRadius())), 1.0E-9);
        }
        assertNull(HeroSeaStackTemplates.sampleUniform(500, 0, 0.0, 0.0, 0.0, 60.0, 3L, 2));
    }

    @Test
    void theRestingSiteCapsOnlyItsOwnColumnsAndNeverRaisesTheGround() {
        RedDeathRestingFootprint.Contact paw = RedDeathRestingFootprint.contacts().getFirst();
        // The first contact's minimum corner is an occupied column, and its surface never exceeds
        // the ground passed in, here 200.
        assertTrue(RedDeathRestingFootprint.containsOccupiedColumn(paw.minX(), paw.minZ()));
        assertTrue(RedDeathRestingFootprint.surface(paw.minX(), paw.minZ(), 200, 60) <= 200);
        // A column 100000 blocks away is outside the envelope, so it keeps its height of 80.
        assertEquals(80, RedDeathRestingFootprint.surface(100_000, 0, 80, 60));
        assertFalse(RedDeathRestingFootprint.containsEnvelope(100_000, 0));
        // The minimum root rises by exactly one when the value passed in rises from 63 to 64.
        assertEquals(RedDeathRestingFootprint.minimumRootForDryContacts(63) + 1, RedDeathRestingFootprint.minimumRootForDryContacts(64));
    }

    @Test
    void theIslandIsReadyOnceCoreAndBeachShowTheSameLayoutAndStaysLandableAfterDefeat() {
        RedDeathIslandGenerationSavedData data = new RedDeathIslandGenerationSavedData();
        assertTrue(data.plan(ISLAND));
        // Observing the core with layout 5 leaves the island PARTIAL until the beach reports.
        assertTrue(data.observe(Probe.CORE, 5));
        assertEquals(State.PARTIAL, data.state());
        assertFalse(data.needsObservation(Probe.CORE));
        // The beach reporting the same layout, 5, makes the island READY.
        assertTrue(data.observe(Probe.BEACH, 5));
        assertEquals(State.READY, data.state());
        assertTrue(data.permitsEncounter(ISLAND));
        // The data is written with method_75 into a new compound and read back, and the READY
        // state survives.
        RedDeathIslandGenerationSavedData loaded = RedDeathIslandGenerationSavedData.load(
                data.method_75(new class_2487(), class_5455.create()), class_5455.create());
        assertEquals(State.READY, loaded.state());
        // Defeat ends encounters, but landfall stays allowed at the planned chunk (250, 0) and is
        // refused at (251, 0).
        loaded.markDefeated();
        assertEquals(State.DEFEATED, loaded.state());
        assertFalse(loaded.permitsEncounter(ISLAND));
        assertTrue(loaded.permitsLandfall(class_1937.field_25179, new class_1923(250, 0)));
        assertFalse(loaded.permitsLandfall(class_1937.field_25179, new class_1923(251, 0)));
    }

    @Test
    void disagreeingOrUnknownLayoutsAndAMovedIslandFailClosed() {
        RedDeathIslandGenerationSavedData mixed = new RedDeathIslandGenerationSavedData();
        mixed.plan(ISLAND);
        mixed.observe(Probe.CORE, 5);
        // The beach reporting the legacy layout disagrees with the core's 5, so observe returns
        // false and the island becomes INCOMPATIBLE.
        assertFalse(mixed.observe(Probe.BEACH, RedDeathIslandGenerationSavedData.LEGACY_LAYOUT_VERSION));
        assertEquals(State.INCOMPATIBLE, mixed.state());
        // The incompatibility warning can be claimed only once.
        assertTrue(mixed.claimIncompatibilityWarning());
        assertFalse(mixed.claimIncompatibilityWarning());
        // markDefeated leaves an INCOMPATIBLE island in that state.
        mixed.markDefeated();
        assertEquals(State.INCOMPATIBLE, mixed.state());

        RedDeathIslandGenerationSavedData unknown = new RedDeathIslandGenerationSavedData();
        unknown.plan(ISLAND);
        // Layout version 4 is not accepted, so the first observation alone makes the island
        // INCOMPATIBLE.
        assertFalse(unknown.observe(Probe.CORE, 4));
        assertEquals(State.INCOMPATIBLE, unknown.state());

        RedDeathIslandGenerationSavedData moved = new RedDeathIslandGenerationSavedData();
        moved.plan(ISLAND);
        // Replanning with the beach at x 4300 instead of 4308 is refused and marks the island
        // INCOMPATIBLE.
        assertFalse(moved.plan(new RedDeathVolcanoBiomeOverlay.IslandContext(class_1937.field_25179, new class_1923(250, 0),
                new class_2338(4008, 65, 8), new class_2338(4300, 66, 8))));
        assertEquals(State.INCOMPATIBLE, moved.state());
    }
}
