/*
 * Checks, without a running server, the ordering and parsing of chart stages, the route geometry
 * derived from an island chunk, and compass bearings. It also checks how RedDeathMapSavedData
 * binds, unlocks, advances and round-trips its records, and how it treats a save with a newer
 * schema version. Each test builds its own route or data object; only the two constants are
 * shared.
 */
package com.vallerel.common.server.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.map.RedDeathMapStage;
import com.vallerel.common.worldgen.volcano.RedDeathMapRoute;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import org.junit.jupiter.api.Test;

/** Chart stages, the route's waypoints and bearings, and the chart records kept for each world. */
class RedDeathMapRulesTest {
    /**
     * A fixed dimension id and player UUID, reused as record keys across the saved-data tests.
     */
    private static final class_2960 OVERWORLD = class_2960.method_60656("overworld");
    private static final UUID PLAYER = new UUID(3L, 3L);

    @Test
    void stagesOnlyMoveForwardAndParseWithoutCase() {
        // canAdvanceTo is strict, so a stage cannot advance to itself. furthest returns the later
        // of two stages, and ISLAND_FOUND, having no next stage, is the last.
        assertTrue(RedDeathMapStage.CHART_REVEALED.canAdvanceTo(RedDeathMapStage.GATE_FOUND));
        assertFalse(RedDeathMapStage.GATE_FOUND.canAdvanceTo(RedDeathMapStage.GATE_FOUND));
        assertEquals(RedDeathMapStage.ISLAND_FOUND, RedDeathMapStage.GATE_FOUND.furthest(RedDeathMapStage.ISLAND_FOUND));
        // parse accepts lower-case names and returns empty for blank or unknown text.
        assertEquals(Optional.of(RedDeathMapStage.WRECK_FOUND), RedDeathMapStage.parse("wreck_found"));
        assertEquals(Optional.empty(), RedDeathMapStage.parse(" "));
        assertEquals(Optional.empty(), RedDeathMapStage.parse("volcano"));
        assertEquals(Optional.empty(), RedDeathMapStage.ISLAND_FOUND.next());
    }

    @Test
    void progressFollowsDistanceToTheIslandAndNeverGoesBack() {
        // Chunk (100, 0) starts at block x 1600, so its centre is (1608, 8). The gate lies 848
        // blocks east at 2456, and the wreck 960 blocks east at 2568.
        RedDeathMapRoute route = new RedDeathMapRoute(new class_1923(100, 0));
        assertEquals(new RedDeathMapRoute.Waypoint(2456, 8), route.gate());
        assertEquals(new RedDeathMapRoute.Waypoint(2568, 8), route.wreck());
        // x 2458, two blocks from the gate, counts as finding it; x 2459, three blocks away, does
        // not.
        assertEquals(RedDeathMapStage.CHART_REVEALED, route.progressFor(RedDeathMapStage.CHART_REVEALED, 2459.0, 8.0, false, false));
        assertEquals(RedDeathMapStage.GATE_FOUND, route.progressFor(RedDeathMapStage.CHART_REVEALED, 2458.0, 8.0, false, false));
        // x 1908 is 300 blocks from the island centre at 1608 and gives GATE_FOUND. With the last
        // flag true, the same spot gives ISLAND_FOUND. x 1886 below is 278 blocks from the centre.
        assertEquals(RedDeathMapStage.GATE_FOUND, route.progressFor(RedDeathMapStage.CHART_REVEALED, 1908.0, 8.0, false, false));
        assertEquals(RedDeathMapStage.ISLAND_FOUND, route.progressFor(RedDeathMapStage.CHART_REVEALED, 1908.0, 8.0, false, true));
        // Within 278 blocks landfall is taken for granted.
        assertEquals(RedDeathMapStage.ISLAND_FOUND, route.progressFor(RedDeathMapStage.WRECK_FOUND, 1886.0, 8.0));
        // A record already at ISLAND_FOUND stays there even at the origin, far from every
        // waypoint.
        assertEquals(RedDeathMapStage.ISLAND_FOUND, route.progressFor(RedDeathMapStage.ISLAND_FOUND, 0.0, 0.0));
        // From GATE_FOUND, guidance points at the island landing.
        assertEquals(route.islandLanding(), route.guidanceFrom(RedDeathMapStage.GATE_FOUND, 0.0, 0.0).target());
    }

    @Test
    void bearingsAreCompassAzimuths() {
        RedDeathMapRoute.Waypoint origin = new RedDeathMapRoute.Waypoint(0, 0);
        // The bearing is taken from the given position to the waypoint. From (-10, 0) the target
        // lies toward +x and reads 90; from (0, 10) it lies toward -z and reads 0; from (10, 0) it
        // lies toward -x and reads 270.
        assertEquals(90.0, RedDeathMapRoute.bearingDegrees(-10.0, 0.0, origin));
        assertEquals(0.0, RedDeathMapRoute.bearingDegrees(0.0, 10.0, origin));
        assertEquals(270.0, RedDeathMapRoute.bearingDegrees(10.0, 0.0, origin));
        // 337.5 falls into NORTH, -45 maps to NORTH_WEST as 315 would, and NaN is rejected.
        assertEquals(RedDeathMapRoute.CardinalDirection.NORTH, RedDeathMapRoute.cardinal(337.5));
        assertEquals(RedDeathMapRoute.CardinalDirection.NORTH_WEST, RedDeathMapRoute.cardinal(-45.0));
        assertThrows(IllegalArgumentException.class, () -> RedDeathMapRoute.cardinal(Double.NaN));
        // A negative radius contains nothing, not even the waypoint's own position.
        assertFalse(origin.within(0.0, 0.0, -1.0));
    }

    @Test
    void theDestinationBindsOnceAndRecordsOnlyAdvance() {
        RedDeathMapSavedData data = new RedDeathMapSavedData();
        // A destination binds once per dimension. Binding the same chunk again is UNCHANGED, and a
        // different chunk is a CONFLICT. Chunk x 2,000,000 is rejected with an exception.
        assertEquals(RedDeathMapSavedData.BindingResult.BOUND, data.bindDestination(OVERWORLD, new class_1923(100, 0)));
        assertEquals(RedDeathMapSavedData.BindingResult.UNCHANGED, data.bindDestination(OVERWORLD, new class_1923(100, 0)));
        assertEquals(RedDeathMapSavedData.BindingResult.CONFLICT, data.bindDestination(OVERWORLD, new class_1923(101, 0)));
        assertThrows(IllegalArgumentException.class, () -> data.bindDestination(OVERWORLD, new class_1923(2_000_000, 0)));
        // Advancing before unlock is refused. After unlocking with -5 and then again with 0, the
        // stored unlock time reads 0.
        assertEquals(RedDeathMapSavedData.AdvanceResult.NOT_UNLOCKED, data.advance(PLAYER, RedDeathMapStage.GATE_FOUND));
        assertEquals(RedDeathMapSavedData.UnlockResult.UNLOCKED, data.unlock(PLAYER, -5L, null));
        assertEquals(RedDeathMapSavedData.UnlockResult.ALREADY_UNLOCKED, data.unlock(PLAYER, 0L, null));
        assertEquals(0L, data.player(PLAYER).orElseThrow().unlockedAtGameTime());
        assertEquals(RedDeathMapSavedData.AdvanceResult.ADVANCED, data.advance(PLAYER, RedDeathMapStage.GATE_FOUND));
        // A further advance to WRECK_FOUND from GATE_FOUND is reported as UNCHANGED.
        assertEquals(RedDeathMapSavedData.AdvanceResult.UNCHANGED, data.advance(PLAYER, RedDeathMapStage.WRECK_FOUND));
        // Marking the physical map reports true only the first time.
        assertTrue(data.markPhysicalMapReceived(PLAYER));
        assertFalse(data.markPhysicalMapReceived(PLAYER));

        // Saves into a fresh compound and loads it back; the destination and the player record
        // must come through equal.
        RedDeathMapSavedData loaded = RedDeathMapSavedData.load(data.method_75(new class_2487(), class_5455.create()), class_5455.create());
        assertEquals(data.destination(), loaded.destination());
        assertEquals(data.player(PLAYER), loaded.player(PLAYER));
    }

    @Test
    void aSaveFromANewerSchemaIsKeptReadOnly() {
        // A save claiming a schema version one above the current one, carrying a key this code
        // does not use.
        class_2487 newer = new class_2487();
        newer.method_10569("SchemaVersion", RedDeathMapSavedData.SCHEMA_VERSION + 1);
        newer.method_10582("Future", "kept");
        RedDeathMapSavedData data = RedDeathMapSavedData.load(newer, class_5455.create());
        // The loaded data is read-only. Writes report READ_ONLY, and saving gives back a compound
        // equal to the one loaded, unknown key included.
        assertFalse(data.isWritable());
        assertEquals(RedDeathMapSavedData.BindingResult.READ_ONLY, data.bindDestination(OVERWORLD, new class_1923(1, 1)));
        assertEquals(RedDeathMapSavedData.UnlockResult.READ_ONLY, data.unlock(PLAYER, 0L, null));
        assertEquals(newer, data.method_75(new class_2487(), class_5455.create()));
    }
}
