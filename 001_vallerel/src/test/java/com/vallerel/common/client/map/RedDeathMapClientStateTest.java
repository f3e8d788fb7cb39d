/*
 * Checks the client map view rules without booting the game: the reconcile rule between a current
 * and an incoming View, and the argument checks in the View constructor and the ready factory.
 * Every assertion builds its views directly and compares them by equality.
 */
package com.vallerel.common.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallerel.common.client.map.RedDeathMapClientState.View;
import com.vallerel.common.map.RedDeathMapStage;
import java.util.Optional;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;

/** The client's chart view never moves back for the same island. */
class RedDeathMapClientStateTest {
    private static final class_2960 OVERWORLD = class_2960.method_60656("overworld");

    @Test
    void aStaleSnapshotForTheSameIslandKeepsTheFurtherStage() {
        View gate = View.ready(OVERWORLD, 100, 0, RedDeathMapStage.GATE_FOUND);
        View revealed = View.ready(OVERWORLD, 100, 0, RedDeathMapStage.CHART_REVEALED);
        View island = View.ready(OVERWORLD, 100, 0, RedDeathMapStage.ISLAND_FOUND);
        View elsewhere = View.ready(OVERWORLD, 101, 0, RedDeathMapStage.CHART_REVEALED);
        // For the same island at 100, 0, an incoming CHART_REVEALED is stale against GATE_FOUND,
        // so the current view is kept. An incoming ISLAND_FOUND replaces it.
        assertEquals(gate, RedDeathMapClientState.reconcile(gate, revealed));
        assertEquals(island, RedDeathMapClientState.reconcile(gate, island));
        // Stage order applies only when the dimension and coordinates match. An x of 101 counts as
        // another island and wins. A locked snapshot replaces a ready view, and a pending view
        // takes whatever arrives.
        assertEquals(elsewhere, RedDeathMapClientState.reconcile(gate, elsewhere));
        assertEquals(View.locked(), RedDeathMapClientState.reconcile(gate, View.locked()));
        assertEquals(revealed, RedDeathMapClientState.reconcile(View.pending(), revealed));
    }

    @Test
    void onlyReadyViewsCarryADestination() {
        // Each case must throw: a LOCKED view that carries a coordinate, a READY view with no
        // stage, and a ready view at x 1_875_001.
        assertThrows(IllegalArgumentException.class, () -> new View(RedDeathMapClientState.Availability.LOCKED, Optional.empty(), 3, 0, Optional.empty()));
        assertThrows(IllegalArgumentException.class, () -> new View(RedDeathMapClientState.Availability.READY, Optional.of(OVERWORLD), 0, 0, Optional.empty()));
        assertThrows(IllegalArgumentException.class, () -> View.ready(OVERWORLD, 1_875_001, 0, RedDeathMapStage.GATE_FOUND));
    }
}
