/*
 * Checks DragonRosterOrder.reconcile and move on small lists of fixed UUIDs.
 */
package com.vallerel.common.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/** The saved roster order. */
class DragonRosterOrderTest {
    private static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3), X = new UUID(0, 9);

    @Test
    void savedOrderKeepsAvailableDragonsFirstThenTheRestAndDropsGoneOnes() {
        // Saved B, X, A, B against available A, B, C gives B, A, C. The second B and the gone X
        // are dropped, and C, absent from the saved order, is added at the end.
        assertEquals(List.of(B, A, C), DragonRosterOrder.reconcile(List.of(B, X, A, B), List.of(A, B, C)));
        assertEquals(List.of(A, B, C), DragonRosterOrder.reconcile(List.of(), List.of(A, B, C)));
    }

    @Test
    void moveClampsTheTargetIndexAndIgnoresUnknownDragons() {
        List<UUID> order = List.of(A, B, C);
        // Moving A to 2 and to 99 gives the same result because the index is clamped to the last
        // slot. -5 clamps to 0, and an unknown X gets the very same list back.
        assertEquals(List.of(B, C, A), DragonRosterOrder.move(order, A, 2));
        assertEquals(List.of(C, A, B), DragonRosterOrder.move(order, C, -5));
        assertEquals(List.of(B, C, A), DragonRosterOrder.move(order, A, 99));
        assertSame(order, DragonRosterOrder.move(order, X, 0));
    }
}
