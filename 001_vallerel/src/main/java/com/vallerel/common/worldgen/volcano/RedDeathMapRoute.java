/*
 * Builds a fixed route of waypoints from the start chunk's coordinates and turns a map stage plus
 * a player position into guidance and stage progress. The constructor derives the island center
 * once, then places the wreck, the gate and the island landing on the same Z line at fixed
 * positive X offsets. targetFor picks the gate or the landing by stage, and guidanceFrom measures
 * distance, bearing and an eight-way direction to it. progressFor only ever promotes a stage from
 * radius tests around the island center. All state is final and set in the constructor.
 */
package com.vallerel.common.worldgen.volcano;

import com.vallerel.common.map.RedDeathMapStage;

import java.util.Objects;

import net.minecraft.class_1923;

/** Waypoints and guidance for the Red Death map route. */
public final class RedDeathMapRoute {
    /**
     * Positive X is east under the bearing convention below, so every waypoint lies due east of
     * the island center, in the order landing (300), gate (848), wreck (960).
     */
    public static final int WRECK_OFFSET_X = 960;
    public static final int GATE_OFFSET_X = 848;
    public static final int ISLAND_LANDING_OFFSET_X = 300;

    /**
     * The Helheim radius of 850 contains the gate at 848 but not the wreck at 960, which is what
     * the invariant on wreck() relies on.
     */
    public static final int WRECK_DISCOVERY_RADIUS = 96;
    public static final int HELHEIM_DISCOVERY_RADIUS = 850;
    public static final int ISLAND_DISCOVERY_RADIUS = 400;

    /** Radius around the island center that counts as landfall when no explicit landfall flag is given. */
    private static final int GUARANTEED_ISLAND_LAND_RADIUS = 278;
    /**
     * Cached in declaration order N, NE, E … NW, so index i covers the 45-degree sector centred on
     * i × 45 degrees.
     */
    private static final CardinalDirection[] DIRECTIONS = CardinalDirection.values();

    private final class_1923 startChunk;
    private final Waypoint islandCenter;
    private final Waypoint wreck;
    private final Waypoint gate;
    private final Waypoint islandLanding;

    public RedDeathMapRoute(final class_1923 startChunk) {
        this.startChunk = Objects.requireNonNull(startChunk, "start chunk");
        islandCenter = new Waypoint(startChunk.method_33940(), startChunk.method_33942());
        // offset uses addExact, so a center near the int limits throws ArithmeticException instead
        // of wrapping.
        wreck = islandCenter.offset(WRECK_OFFSET_X, 0);
        gate = islandCenter.offset(GATE_OFFSET_X, 0);
        islandLanding = islandCenter.offset(ISLAND_LANDING_OFFSET_X, 0);
    }

    public class_1923 startChunk() { return startChunk; }
    public Waypoint islandCenter() { return islandCenter; }

    /** Invariant: the voyage begins already outside Helheim's discovery radius. */
    public Waypoint wreck() { return wreck; }
    public Waypoint gate() { return gate; }
    /** The island-side destination. */
    public Waypoint islandLanding() { return islandLanding; }

    /**
     * Before the gate is found the target is the gate; from GATE_FOUND on it is the island
     * landing. A null stage throws NullPointerException.
     */
    public Waypoint targetFor(final RedDeathMapStage stage) {
        return switch (Objects.requireNonNull(stage, "stage")) {
            case CHART_REVEALED, WRECK_FOUND -> gate;
            case GATE_FOUND, ISLAND_FOUND -> islandLanding;
        };
    }

    /**
     * Example: from the island center toward the gate at (cx+848, cz), distance is 848, the
     * bearing is atan2(848, 0) = 90 degrees, and the direction is EAST.
     */
    public Guidance guidanceFrom(final RedDeathMapStage stage, final double fromX, final double fromZ) {
        final Waypoint target = targetFor(stage);
        final double bearing = bearingDegrees(fromX, fromZ, target);
        return new Guidance(target, target.distanceTo(fromX, fromZ), bearing, cardinal(bearing));
    }

    /**
     * Convenience overload: wreckMaterialized defaults to true and landfall is assumed whenever
     * the player is within 278 blocks of the island center.
     */
    public RedDeathMapStage progressFor(final RedDeathMapStage current, final double playerX, final double playerZ) {
        return progressFor(current, playerX, playerZ, true, islandCenter.within(
                playerX, playerZ, GUARANTEED_ISLAND_LAND_RADIUS));
    }

    public RedDeathMapStage progressFor(final RedDeathMapStage current, final double playerX, final double playerZ,
                                        final boolean wreckMaterialized) {
        return progressFor(current, playerX, playerZ, wreckMaterialized,
                islandCenter.within(playerX, playerZ, GUARANTEED_ISLAND_LAND_RADIUS));
    }

    /**
     * Advances the stage from the player's position relative to the island center.
     */
    public RedDeathMapStage progressFor(final RedDeathMapStage current, final double playerX,
                                        final double playerZ, final boolean wreckMaterialized,
                                        final boolean islandLandfall) {
        RedDeathMapStage progress = Objects.requireNonNull(current, "current stage");
        // Anywhere inside the 850-block Helheim radius, the stage is combined with GATE_FOUND
        // through furthest.
        if (islandCenter.within(playerX, playerZ, HELHEIM_DISCOVERY_RADIUS))
            progress = progress.furthest(RedDeathMapStage.GATE_FOUND);
        // Requires both landfall and a distance of at most 400. Because 400 is inside 850, this
        // overrides the gate result with ISLAND_FOUND.
        if (islandLandfall && islandCenter.within(playerX, playerZ, ISLAND_DISCOVERY_RADIUS))
            progress = RedDeathMapStage.ISLAND_FOUND;
        return progress;
    }

    /** Minecraft azimuth: north is 0 degrees, east is 90 degrees, south is 180 degrees. */
    public static double bearingDegrees(final double fromX, final double fromZ, final Waypoint target) {
        // North is -Z, so the second atan2 argument is fromZ - targetZ. A target straight north
        // gives atan2(0, positive) = 0.
        final double degrees = Math.toDegrees(Math.atan2(target.x() - fromX, fromZ - target.z()));
        // Rounds to millionths of a degree, then wraps into [0, 360). For example -90 becomes 270,
        // and 359.9999996 rounds to 360000000, which wraps to 0. This keeps Guidance's bearing <
        // 360 check satisfied.
        return Math.floorMod(Math.round(degrees * 1_000_000.0D), 360_000_000L) / 1_000_000.0D;
    }

    public static CardinalDirection cardinal(final double bearingDegrees) {
        if (!Double.isFinite(bearingDegrees)) throw new IllegalArgumentException("Bearing must be finite");
        final double normalized = ((bearingDegrees % 360.0D) + 360.0D) % 360.0D;
        // The +22.5 centres each sector on its direction. For example, 22.4 gives floor(44.9/45) =
        // 0 (NORTH), 22.5 gives 1 (NORTH_EAST), and 337.5 gives 8, which floorMod wraps to 0
        // (NORTH).
        final int index = Math.floorMod((int) Math.floor((normalized + 22.5D) / 45.0D), DIRECTIONS.length);
        return DIRECTIONS[index];
    }

    public record Waypoint(int x, int z) {
        public Waypoint offset(final int deltaX, final int deltaZ) {
            return new Waypoint(Math.addExact(x, deltaX), Math.addExact(z, deltaZ));
        }

        public double distanceTo(final double fromX, final double fromZ) {
            return Math.hypot(x - fromX, z - fromZ);
        }

        /**
         * Returns false instead of throwing for non-finite coordinates or a negative radius. It
         * compares squared distances, so the boundary counts as inside.
         */
        public boolean within(final double fromX, final double fromZ, final double radius) {
            if (!Double.isFinite(fromX) || !Double.isFinite(fromZ)
                    || !Double.isFinite(radius) || radius < 0.0D) return false;
            final double deltaX = x - fromX;
            final double deltaZ = z - fromZ;
            return deltaX * deltaX + deltaZ * deltaZ <= radius * radius;
        }
    }

    public record Guidance(Waypoint target, double distanceBlocks, double bearingDegrees,
                           CardinalDirection direction) {
        /**
         * Rejects a null target or direction, a negative or non-finite distance, and any bearing
         * outside [0, 360), with IllegalArgumentException for the numeric cases.
         */
        public Guidance {
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(direction, "direction");
            if (!Double.isFinite(distanceBlocks) || distanceBlocks < 0.0D)
                throw new IllegalArgumentException("Distance must be finite and non-negative");
            if (!Double.isFinite(bearingDegrees) || bearingDegrees < 0.0D || bearingDegrees >= 360.0D)
                throw new IllegalArgumentException("Bearing must be normalized");
        }
    }

    public enum CardinalDirection {
        NORTH("N"), NORTH_EAST("NE"), EAST("E"), SOUTH_EAST("SE"),
        SOUTH("S"), SOUTH_WEST("SW"), WEST("W"), NORTH_WEST("NW");

        private final String abbreviation;
        CardinalDirection(final String abbreviation) { this.abbreviation = abbreviation; }
        public String abbreviation() { return abbreviation; }
    }
}
