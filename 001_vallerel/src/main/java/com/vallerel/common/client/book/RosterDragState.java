package com.vallerel.common.client.book;

import java.util.UUID;

/** Client-only press, drag and edge-dwell tracking for the roster's six-slot pages. */
public final class RosterDragState {
    public static final int PAGE_SIZE = 6;
    private UUID dragon;
    private double pressX;
    private double pressY;
    private double x;
    private double y;
    private boolean dragging;

    private int edgeDirection;
    private int edgeTicks;

    public void press(UUID dragonId, double mouseX, double mouseY) {
        clear();
        dragon = dragonId;
        pressX = x = mouseX;
        pressY = y = mouseY;
    }

    public void move(double mouseX, double mouseY) {
        x = mouseX;
        y = mouseY;
        // Movement under 4 pixels from the press is still a click, not a drag.
        if (dragon != null && Math.hypot(x - pressX, y - pressY) >= 4.0d) dragging = true;
    }

    /**
     * Returns the page step once a drag has stayed at an edge for twelve consecutive ticks, otherwise 0.
     * A change of direction restarts the count, and no step is returned past the first or last page.
     */
    public int tickEdge(int direction, int page, int rosterSize) {
        // Invalid moves reset both the count and the direction, so dwelling starts over once a
        // move is possible again.
        if (!dragging || direction == 0 || page + direction < 0 || page + direction >= pageCount(rosterSize)) {
            edgeTicks = 0;
            edgeDirection = 0;
            return 0;
        }
        if (direction != edgeDirection) {
            edgeDirection = direction;
            edgeTicks = 0;
        }
        // The count restarts after each step, so a held drag turns one page every 12 ticks.
        if (++edgeTicks < 12) return 0;
        edgeTicks = 0;
        return direction;
    }

    /**
     * Rounds up and never returns 0; for example 13 dragons give 3 pages and 0 dragons give 1.
     */
    public static int pageCount(int rosterSize) { return Math.max(1, (rosterSize + PAGE_SIZE - 1) / PAGE_SIZE); }

    public static int slotIndex(int page, int slot, int rosterSize) {
        // Clamped to the last dragon index, so slots past the end map to it and an empty roster
        // gives 0.
        return Math.clamp(page * PAGE_SIZE + slot, 0, Math.max(0, rosterSize - 1));
    }

    public UUID dragon() { return dragon; }
    public boolean pressed() { return dragon != null; }
    public boolean dragging() { return dragging; }
    public double x() { return x; }
    public double y() { return y; }
    public double pressX() { return pressX; }
    public double pressY() { return pressY; }
    public int edgeTicks() { return edgeTicks; }

    /**
     * Press coordinates and the pointer position are kept; only press, drag and edge state are
     * reset.
     */
    public void clear() {
        dragon = null;
        dragging = false;
        edgeTicks = 0;
        edgeDirection = 0;
    }
}
