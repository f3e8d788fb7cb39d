/*
 * Maps world X/Z coordinates onto a normalized chart square anchored at the start chunk, and picks
 * which landmarks each map stage reveals. project returns chart coordinates clamped to 0..1 plus a
 * flag saying whether the point really fell on the chart. forStage turns a stage into a StageInk
 * for the drawing code.
 */
package com.vallerel.common.client.map;

import com.vallerel.common.map.RedDeathMapStage;
import com.vallerel.common.worldgen.volcano.RedDeathMapRoute;

import java.util.Objects;

import net.minecraft.class_1923;

public final class RedDeathChartLayout {
    private static final int WESTERN_MARGIN = 890;
    private static final int EASTERN_MARGIN = 80;
    private static final int NORTH_SOUTH_RADIUS = 890;

    private RedDeathChartLayout() {
    }

    public static ChartPoint project(
            final class_1923 startChunk,
            final double worldX,
            final double worldZ) {
        Objects.requireNonNull(startChunk, "start chunk");
        final int centerX = startChunk.method_33940();
        final int centerZ = startChunk.method_33942();
        final double minimumX = centerX - WESTERN_MARGIN;
        // The chart is lopsided in X: it runs from 890 west of center to 928 east (848 plus the 80
        // margin), 1818 blocks wide, while Z spans a symmetric 1780.
        final double maximumX = centerX + 848 + EASTERN_MARGIN;
        final double minimumZ = centerZ - NORTH_SOUTH_RADIUS;
        final double maximumZ = centerZ + NORTH_SOUTH_RADIUS;

        // Example: worldX equal to centerX gives 890 / 1818 ≈ 0.49, slightly left of middle;
        // worldZ equal to centerZ gives exactly 0.5.
        final double normalizedX = (worldX - minimumX) / (maximumX - minimumX);
        final double normalizedY = (worldZ - minimumZ) / (maximumZ - minimumZ);
        final boolean inside = Double.isFinite(normalizedX)
            && Double.isFinite(normalizedY)
            && normalizedX >= 0.0
            && normalizedX <= 1.0
            && normalizedY >= 0.0
            && normalizedY <= 1.0;
        // inside is judged before clamping, so off-chart points are pinned to the nearest edge
        // while callers can still tell that they lie outside.
        return new ChartPoint(
            clamp(normalizedX),
            clamp(normalizedY),
            inside);
    }

    public static ChartPoint project(
            final class_1923 startChunk,
            final RedDeathMapRoute.Waypoint waypoint) {
        Objects.requireNonNull(waypoint, "waypoint");
        return project(startChunk, waypoint.x(), waypoint.z());
    }

    public static StageInk forStage(final RedDeathMapStage stage) {
        // The switch covers every stage; the first two stages differ only in wreckDiscovered, and
        // ISLAND_FOUND clears the active landmark.
        return switch (Objects.requireNonNull(stage, "stage")) {
            case CHART_REVEALED, WRECK_FOUND -> new StageInk(
                stage == RedDeathMapStage.WRECK_FOUND,
                true,
                false,
                Landmark.HELHEIM);
            case GATE_FOUND -> new StageInk(
                true,
                true,
                true,
                Landmark.ISLAND);
            case ISLAND_FOUND -> new StageInk(
                true,
                true,
                true,
                Landmark.NONE);
        };
    }

    private static float clamp(final double value) {
        // The spans are fixed and nonzero, so only non-finite world coordinates get here, and they
        // land in the chart center.
        if (!Double.isFinite(value)) {
            return 0.5F;
        }
        return (float) Math.max(0.0, Math.min(1.0, value));
    }

    public record ChartPoint(
            float x,
            float y,
            boolean inside) {
    }

    public record StageInk(
            boolean wreckDiscovered,
            boolean helheimRevealed,
            boolean islandRevealed,
            Landmark activeLandmark) {
        public StageInk {
            Objects.requireNonNull(activeLandmark, "active landmark");
        }
    }

    public enum Landmark {
        WRECK,
        HELHEIM,
        ISLAND,
        NONE
    }
}
