/*
 * Generates a fixed broken-ship layout as block placements at absolute positions taken from an
 * anchor waypoint and a base Y. layout runs four builders in order into one Builder keyed by
 * position: hull, deck and debris, sail and rigging, then mast. A later add at a position replaces
 * the earlier state, and every field_10020 block is then connected to its neighbors before the
 * list is frozen. On submerged sites, states with the field_12508 property at local Y 3 or lower
 * get it set to true. Layout exposes the placements, views filtered by Part, and derived points
 * such as the waterline and the mast ends.
 */
package com.vallerel.common.worldgen.volcano;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2465;
import net.minecraft.class_2482;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2741;
import net.minecraft.class_2771;

/**
 * Fully procedural shipwreck terrain. Every entry is relative to a route anchor and a base Y.
 */
public final class RedDeathWreckLandmark {
    /**
     * Local extents reached by the builders: x -7..6, y 0..13 (the mast top) and z -5..5 (the
     * debris rows).
     */
    public static final int MIN_RELATIVE_X = -7;
    public static final int MAX_RELATIVE_X = 6;
    public static final int MIN_RELATIVE_Z = -5;
    public static final int MAX_RELATIVE_Z = 5;
    public static final int MIN_RELATIVE_Y = 0;
    public static final int MAX_RELATIVE_Y = 13;
    /**
     * On submerged sites, local Y 0 to 3 counts as underwater both for the field_12508 flag and
     * for waterlineY.
     */
    public static final int SUBMERGED_WATERLINE_OFFSET = 3;

    private RedDeathWreckLandmark() {
    }

    public enum SiteKind {
        SUBMERGED,
        BEACHED;

        public String serializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Matches only the lowercase form from serializedName, so "SUBMERGED" or an unknown name
         * gives an empty Optional.
         */
        public static Optional<SiteKind> parse(String name) {
            for (SiteKind value : values()) {
                if (value.serializedName().equals(name)) {
                    return Optional.of(value);
                }
            }
            return Optional.empty();
        }
    }

    public enum Part {
        HULL,
        DECK,
        MAST,
        RIGGING,
        SAIL,
        DETAIL,
        DEBRIS
    }

    public record Placement(class_2338 position, class_2680 state, Part part) {
        public Placement {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(part, "part");
        }
    }

    public record Layout(
            RedDeathMapRoute.Waypoint anchor,
            int baseY,
            SiteKind siteKind,
            List<Placement> placements
    ) {
        public Layout {
            Objects.requireNonNull(anchor, "anchor");
            Objects.requireNonNull(siteKind, "site kind");
            // List.copyOf gives an unmodifiable list and throws on a null list or a null element.
            placements = List.copyOf(placements);
        }

        public int waterlineY() {
            // Submerged sites put the waterline three above base (base 40 gives 43). Beached sites
            // put it one below base, under every placement.
            return siteKind == SiteKind.SUBMERGED ? baseY + SUBMERGED_WATERLINE_OFFSET : baseY - 1;
        }

        public class_2338 anchorPosition() {
            return new class_2338(anchor.x(), baseY, anchor.z());
        }

        public List<Placement> placements(Part part) {
            // Keeps the order of the placements list.
            return placements.stream().filter(placement -> placement.part() == part).toList();
        }

        public class_2338 mastRoot() {
            // Lowest block of the vertical mast column, at local (0, 1, 0).
            return new class_2338(anchor.x(), baseY + 1, anchor.z());
        }

        public class_2338 mastBreak() {
            // Last fallen spar block added by buildBrokenMast, at local (3, 12, 0).
            return new class_2338(anchor.x() + 3, baseY + 12, anchor.z());
        }
    }

    public static Layout layout(RedDeathMapRoute.Waypoint anchor, int baseY, SiteKind siteKind) {
        Objects.requireNonNull(anchor, "anchor");
        Objects.requireNonNull(siteKind, "site kind");
        Builder builder = new Builder(anchor, baseY, siteKind);
        // Order matters: the mast runs last, so its column replaces the hull rib at local (0, 1,
        // 0) and the yard at (0, 9, 0).
        buildHull(builder);
        buildBrokenDeckAndDebris(builder);
        buildSailAndRigging(builder);
        buildBrokenMast(builder);
        return builder.build();
    }

    private static void buildHull(Builder builder) {
        class_2680 keel = axis(class_2246.field_10010.method_9564(), class_2350.class_2351.field_11048);
        class_2680 rib = axis(class_2246.field_10244.method_9564(), class_2350.class_2351.field_11051);
        class_2680 portFence = class_2246.field_10569.method_9564()
                .method_11657(class_2741.field_12481, class_2350.field_11043);
        class_2680 starboardFence = class_2246.field_10569.method_9564()
                .method_11657(class_2741.field_12481, class_2350.field_11035);
        class_2680 deckSlab = class_2246.field_10071.method_9564()
                .method_11657(class_2482.field_11501, class_2771.field_12679);

        for (int x = MIN_RELATIVE_X; x <= MAX_RELATIVE_X; x++) {
            int halfWidth = hullHalfWidth(x);
            // Leaves local (0, 0, 0) empty, and the mast column starts one block higher.
            if (x != 0) {
                builder.add(x, 0, 0, keel, Part.HULL);
            }
            for (int y = 1; y <= 2; y++) {
                builder.add(x, y, -halfWidth, portFence, Part.HULL);
                builder.add(x, y, halfWidth, starboardFence, Part.HULL);
            }
            // Ribs fall every third x: -6, -3, 0, 3 and 6.
            if (Math.floorMod(x, 3) == 0) {
                for (int z = -halfWidth; z <= halfWidth; z++) {
                    builder.add(x, 1, z, rib, Part.HULL);
                }
            }
            if (Math.abs(x) <= 5) {
                // The deck fills only between the two fence walls, so z = ±halfWidth stays open.
                for (int z = -halfWidth + 1; z < halfWidth; z++) {
                    // Leaves holes where 3x + 5z is a multiple of 9, e.g. at (0, 3, 0) and (3, 3,
                    // 0).
                    if (Math.floorMod(x * 3 + z * 5, 9) != 0) {
                        builder.add(x, 3, z, deckSlab, Part.DECK);
                    }
                }
            }
            // The port rail has gaps at x = -2 and 3, and the starboard rail has only three posts,
            // at x = -4, 4 and 6. All of them get connected in connectFences.
            if (Math.abs(x) <= 4 && x != -2 && x != 3) {
                builder.add(x, 4, -halfWidth, class_2246.field_10020.method_9564(), Part.HULL);
            }
            if (x == -4 || x == 4 || x == 6) {
                builder.add(x, 4, halfWidth, class_2246.field_10020.method_9564(), Part.HULL);
            }
        }

        class_2680 strippedPillar = axis(class_2246.field_10244.method_9564(), class_2350.class_2351.field_11052);
        // The end posts come after the keel and ribs, so they replace the keel at (-7, 0, 0) and
        // (6, 0, 0) and the rib at (6, 1, 0).
        for (int y = 0; y <= 4; y++) {
            builder.add(-7, y, 0, strippedPillar, Part.HULL);
        }
        for (int y = 0; y <= 3; y++) {
            builder.add(6, y, 0, strippedPillar, Part.HULL);
        }
    }

    private static void buildBrokenDeckAndDebris(Builder builder) {
        class_2680 planks = class_2246.field_10075.method_9564();
        // Raised planks at y 4 over x 4..6 and z -1..1, with one detail block above at (5, 5, 0).
        for (int x = 4; x <= 6; x++) {
            for (int z = -1; z <= 1; z++) {
                builder.add(x, 4, z, planks, Part.DECK);
            }
        }
        builder.add(5, 5, 0, class_2246.field_22110.method_9564(), Part.DETAIL);

        class_2680 floatingSpar = axis(class_2246.field_10436.method_9564(), class_2350.class_2351.field_11048);
        // The two debris rows sit on the z = -5 and z = 5 edges, which set MIN_RELATIVE_Z and
        // MAX_RELATIVE_Z.
        for (int x = 2; x <= 6; x++) {
            builder.add(x, 3, -5, floatingSpar, Part.DEBRIS);
        }

        class_2680 fallingDeck = class_2246.field_10071.method_9564()
                .method_11657(class_2482.field_11501, class_2771.field_12679);
        for (int x = -7; x <= -4; x++) {
            builder.add(x, 3, 5, fallingDeck, Part.DEBRIS);
        }
    }

    private static void buildSailAndRigging(Builder builder) {
        class_2680 horizontalYard = axis(class_2246.field_10244.method_9564(), class_2350.class_2351.field_11051);
        // The yard runs along z -4..2 at y 9 and drops to (0, 8, 3). A three-block column hangs
        // under its z = -4 end.
        for (int z = -4; z <= 2; z++) {
            builder.add(0, 9, z, horizontalYard, Part.RIGGING);
        }
        builder.add(0, 8, 3, horizontalYard, Part.RIGGING);

        class_2680 mast = class_2246.field_23985.method_9564();
        for (int y = 6; y <= 8; y++) {
            builder.add(0, y, -4, mast, Part.RIGGING);
        }

        // Sail rows at y 5 and 6 are 5 wide and rows at y 7 and 8 are 7 wide. Each row skips z = 0
        // and the three torn gaps.
        for (int y = 5; y <= 8; y++) {
            int bellyWidth = y >= 7 ? 3 : 2;
            for (int z = -bellyWidth; z <= bellyWidth; z++) {
                if (z == 0 || tornSailGap(y, z)) {
                    continue;
                }
                class_2680 sail;
                // The first test that holds picks the block. For example, (y 7, z 3) gives 10 mod
                // 5 = 0, so field_10146. (5, -2) gives 3, then 8 mod 4 = 0, so field_10490. (6, 2)
                // falls through to field_10113.
                if (Math.floorMod(y + z, 5) == 0) {
                    sail = class_2246.field_10146.method_9564();
                } else if (Math.floorMod(y * 2 + z, 4) == 0) {
                    sail = class_2246.field_10490.method_9564();
                } else {
                    sail = class_2246.field_10113.method_9564();
                }
                builder.add(0, y, z, sail, Part.SAIL);
            }
        }
    }

    private static void buildBrokenMast(Builder builder) {
        class_2680 verticalMast = axis(class_2246.field_10244.method_9564(), class_2350.class_2351.field_11052);
        // Column from local y 1 to 13, whose top sets MAX_RELATIVE_Y. As the last builder it
        // overwrites anything already at x = 0, z = 0.
        for (int y = 1; y <= 13; y++) {
            builder.add(0, y, 0, verticalMast, Part.MAST);
        }
        class_2680 fallenSpar = axis(class_2246.field_10244.method_9564(), class_2350.class_2351.field_11048);
        // The spar steps down from (1, 13, 0) to (2, 12, 0) and (3, 12, 0), which is where
        // Layout.mastBreak points.
        builder.add(1, 13, 0, fallenSpar, Part.MAST);
        builder.add(2, 12, 0, fallenSpar, Part.MAST);
        builder.add(3, 12, 0, fallenSpar, Part.MAST);
    }

    /**
     * Narrows toward the ends: |x| up to 4 gives 3, 5 or 6 gives 2, and anything else gives 1
     * (only x = -7 within range).
     */
    private static int hullHalfWidth(int x) {
        int distanceFromCenter = Math.abs(x);
        if (distanceFromCenter <= 4) {
            return 3;
        }
        if (distanceFromCenter <= 6) {
            return 2;
        }
        return 1;
    }

    private static boolean tornSailGap(int y, int z) {
        return (y == 8 && z == 2) || (y == 7 && z == -2) || (y == 6 && z == 1);
    }

    private static class_2680 axis(class_2680 state, class_2350.class_2351 axis) {
        return state.method_11657(class_2465.field_11459, axis);
    }

    private static final class Builder {
        private final RedDeathMapRoute.Waypoint anchor;
        private final int baseY;
        private final SiteKind siteKind;
        /**
         * Keyed by absolute position, so a repeated add replaces the state. The entry keeps the
         * slot of its first insertion, so list order follows first placement.
         */
        private final Map<class_2338, Placement> placements = new LinkedHashMap<>();

        private Builder(RedDeathMapRoute.Waypoint anchor, int baseY, SiteKind siteKind) {
            this.anchor = anchor;
            this.baseY = baseY;
            this.siteKind = siteKind;
        }

        private void add(int localX, int localY, int localZ, class_2680 state, Part part) {
            class_2338 position = new class_2338(
                    anchor.x() + localX,
                    baseY + localY,
                    anchor.z() + localZ
            );
            class_2680 placement = state;
            // Only states that have the field_12508 property are changed, and all others pass
            // through as given.
            if (siteKind == SiteKind.SUBMERGED && localY <= SUBMERGED_WATERLINE_OFFSET
                    && placement.method_28498(class_2741.field_12508)) {
                placement = placement.method_11657(class_2741.field_12508, true);
            }
            placements.put(position, new Placement(position, placement, part));
        }

        private Layout build() {
            // Runs on the complete map so that every neighbor is present before connections are
            // computed.
            connectFences();
            return new Layout(anchor, baseY, siteKind, new ArrayList<>(placements.values()));
        }

        private void connectFences() {
            // Walks a snapshot while put replaces values in the live map. Neighbor checks read the
            // live map, but only connection properties change, never which block a placement is.
            for (Map.Entry<class_2338, Placement> entry : new ArrayList<>(placements.entrySet())) {
                Placement placement = entry.getValue();
                if (!placement.state().method_27852(class_2246.field_10020)) {
                    continue;
                }
                class_2338 position = entry.getKey();
                class_2680 connected = placement.state()
                        .method_11657(class_2741.field_12489, fenceConnects(position, class_2350.field_11043))
                        .method_11657(class_2741.field_12487, fenceConnects(position, class_2350.field_11034))
                        .method_11657(class_2741.field_12540, fenceConnects(position, class_2350.field_11035))
                        .method_11657(class_2741.field_12527, fenceConnects(position, class_2350.field_11039));
                placements.put(position, new Placement(position, connected, placement.part()));
            }
        }

        private boolean fenceConnects(class_2338 position, class_2350 direction) {
            // Only placements in this layout count, so edge fences never connect to world blocks.
            // A neighbor connects if it is also field_10020 or passes method_26206 on the face
            // pointing back.
            Placement neighbor = placements.get(position.method_10093(direction));
            if (neighbor == null) {
                return false;
            }
            return neighbor.state().method_27852(class_2246.field_10020)
                    || neighbor.state().method_26206(class_2682.field_12294, neighbor.position(), direction.method_10153());
        }
    }
}
