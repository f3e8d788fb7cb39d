/*
 * Drives RosterDragState directly: the distance at which a press turns into a drag, the ticks
 * spent at a page edge before a page turn, and the static page count and slot index for a roster
 * of 13 dragons.
 */
package com.vallerel.common.client.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

/** Dragging a roster card. */
class RosterDragStateTest {

    @Test
    void aPressBecomesADragFromFourPixelsAndDwellingAtAnEdgeTurnsAPageEveryTwelveTicks() {
        RosterDragState drag = new RosterDragState();
        drag.press(new UUID(0, 1), 10.0, 10.0);
        // From the press at (10, 10), the move to (12, 12) covers about 2.83 pixels and stays a
        // click; the move to (13, 14) covers exactly 5 pixels and starts a drag.
        drag.move(12.0, 12.0);
        assertFalse(drag.dragging(), "under 4 pixels is still a click");
        drag.move(13.0, 14.0);
        assertTrue(drag.dragging());
        // tickEdge returns 0 for the first eleven ticks in the same direction and 1 on the
        // twelfth.
        for (int tick = 1; tick < 12; tick++) assertEquals(0, drag.tickEdge(1, 0, 13));
        assertEquals(1, drag.tickEdge(1, 0, 13));
        // A change of direction restarts the count; no turn past the first page.
        assertEquals(0, drag.tickEdge(-1, 1, 13));
        assertEquals(1, drag.edgeTicks());
        for (int tick = 0; tick < 20; tick++) assertEquals(0, drag.tickEdge(-1, 0, 13));
        assertEquals(0, drag.edgeTicks());
    }

    @Test
    void pagesRoundUpAndSlotsClampToTheLastDragon() {
        // The counts fit six slots a page: 13 dragons round up to 3 pages, and page 1 slot 1 is 6
        // + 1 = 7.
        assertEquals(3, RosterDragState.pageCount(13));
        assertEquals(1, RosterDragState.pageCount(0));
        assertEquals(7, RosterDragState.slotIndex(1, 1, 13));
        // Page 2 slot 5 would be 17, so it clamps to 12, the last of 13 dragons; an empty roster
        // still has one page and slot 0.
        assertEquals(12, RosterDragState.slotIndex(2, 5, 13));
        assertEquals(0, RosterDragState.slotIndex(0, 3, 0));
    }
}
