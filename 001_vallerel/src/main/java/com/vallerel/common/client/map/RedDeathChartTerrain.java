/*
 * Builds a fixed grid of chart cells for the Red Death map from the start chunk, giving each cell
 * a Feature such as parchment margin, water, stack islet or volcanic island. create seeds all
 * noise from the start chunk. It places the island and a ring of stacks through
 * RedDeathChartLayout.project so they line up with the chart projection. Each cell is layered as
 * water, then stacks, then island, and a second pass turns water that touches land into shoals.
 * featureAt reads back the finished, unchanging grid.
 */
package com.vallerel.common.client.map;

import com.vallerel.common.worldgen.volcano.RedDeathMapRoute;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_1923;

public final class RedDeathChartTerrain {
    private static final int STACK_COUNT = 46;
    private static final double ISLAND_CHART_RADIUS = 300.0;
    private static final long CHART_SALT = 0x5245445F43484152L;
    /**
     * Cells that lie less than this many cells inside the outline become EDGE_WASH instead of open
     * water.
     */
    private static final double EDGE_WASH_DEPTH = 2.35;

    private final int width;
    private final int height;
    /**
     * Row-major grid of width * height cells, addressed through index(x, y, width).
     */
    private final Feature[] features;

    private RedDeathChartTerrain(final int width, final int height, final Feature[] features) {
        this.width = width;
        this.height = height;
        this.features = features;
    }

    public static RedDeathChartTerrain create(
            final class_1923 startChunk,
            final int width,
            final int height) {
        Objects.requireNonNull(startChunk, "start chunk");
        if (width < 16 || height < 16) {
            throw new IllegalArgumentException(
                "A chart terrain raster must be at least 16 by 16 cells");
        }
        final RedDeathMapRoute route = new RedDeathMapRoute(startChunk);
        // The seed depends only on the start chunk, so the same chunk always yields the same
        // chart.
        final long seed = mix(CHART_SALT ^ class_1923.method_8331(startChunk.field_9181, startChunk.field_9180));
        // multiplyExact throws if the cell count overflows an int.
        final Feature[] features = new Feature[Math.multiplyExact(width, height)];
        final List<StackForm> stacks = stackForms(route, width, height, seed);
        final IslandForm island = islandForm(route, width, height, seed);
        // Layer order sets priority: the island overrides stacks, which override the water and
        // parchment base.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Feature feature = waterFeature(seed, x, y, width, height);
                // Shapes are sampled at cell centers, hence the 0.5 offsets.
                final Feature stack = stackFeature(stacks, x + 0.5, y + 0.5);
                if (stack != null) {
                    feature = stack;
                }
                final Feature islandFeature = island.featureAt(x + 0.5, y + 0.5);
                if (islandFeature != null) {
                    feature = islandFeature;
                }
                features[index(x, y, width)] = feature;
            }
        }
        // Shoals go into a copy and are tested against the unmodified grid, so the result does not
        // depend on scan order.
        final Feature[] withShoals = features.clone();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final Feature feature = features[index(x, y, width)];
                // Only EDGE_WASH, WATER and DEEP_WATER qualify, so parchment margins stay
                // untouched.
                if (feature.isWater() && nearLand(features, x, y, width, height)) {
                    withShoals[index(x, y, width)] = Feature.SHOAL;
                }
            }
        }
        return new RedDeathChartTerrain(width, height, withShoals);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public Feature featureAt(final int x, final int y) {
        // Throws rather than clamping, so callers must keep x and y within width() and height().
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IndexOutOfBoundsException(
                "Chart cell lies outside the terrain raster");
        }
        return features[index(x, y, width)];
    }

    private static Feature waterFeature(
            final long seed,
            final int x,
            final int y,
            final int width,
            final int height) {
        final double edgeDepth = organicEdgeDepth(seed, x, y, width, height);
        // A negative depth lies outside the wobbling outline and stays bare parchment; a thin band
        // just inside it becomes edge wash.
        if (edgeDepth < 0.0) {
            return Feature.PARCHMENT;
        }
        if (edgeDepth < EDGE_WASH_DEPTH) {
            return Feature.EDGE_WASH;
        }
        // The phase depends only on the seed, so every cell of one chart shares the same wave
        // offset.
        final double phase = unit(mix(seed ^ 0x534541_5F57415348L)) * Math.PI * 2.0;
        final double wash = Math.sin(x * 0.31 + phase)
            + Math.cos(y * 0.47 - phase * 0.7)
            + Math.sin((x + y) * 0.13 + phase * 1.8) * 0.55;
        // The three waves sum to at most about ±2.55, so only crests above 1.18 read as deep
        // water.
        return wash > 1.18 ? Feature.DEEP_WATER : Feature.WATER;
    }

    private static double organicEdgeDepth(
            final long seed,
            final int x,
            final int y,
            final int width,
            final int height) {
        // The radii leave an 8.75-cell margin inside the grid, with a 4-cell floor; for width 128,
        // radiusX is 63.5 - 8.75 = 54.75.
        final double radiusX = Math.max(4.0, (width - 1) * 0.5 - 8.75);
        final double radiusY = Math.max(4.0, (height - 1) * 0.5 - 8.75);
        final double normalizedX = (x - (width - 1) * 0.5) / radiusX;
        final double normalizedY = (y - (height - 1) * 0.5) / radiusY;
        final double angle = Math.atan2(normalizedY, normalizedX);
        final double primaryPhase = unit(mix(seed ^ 0x5052494D415259L)) * Math.PI * 2.0;
        final double secondaryPhase = unit(mix(seed ^ 0x534543_4F4E444152L)) * Math.PI * 2.0;
        // silhouette is the outline's relative radius at this angle: 1 plus two sine wobbles of up
        // to 7% and 3.5%.
        double silhouette = 1.0
            + Math.sin(angle * 3.0 + primaryPhase) * 0.070
            + Math.sin(angle * 7.0 + secondaryPhase) * 0.035;

        // Push the chart outline further out towards the east.
        final double eastward = Math.max(0.0, Math.cos(angle));
        // The sixth power confines the bulge to a narrow cone around angle 0 (increasing x),
        // adding at most 8.5%.
        silhouette += Math.pow(eastward, 6.0) * 0.085;
        // Returns a signed depth in cells, positive inside. Scaling by the smaller radius keeps it
        // comparable with EDGE_WASH_DEPTH; the center of a 128-wide chart gets about 54.75 times
        // the silhouette.
        return (silhouette - Math.hypot(normalizedX, normalizedY))
            * Math.min(radiusX, radiusY);
    }

    private static IslandForm islandForm(
            final RedDeathMapRoute route,
            final int width,
            final int height,
            final long seed) {
        final RedDeathMapRoute.Waypoint center = route.islandCenter();
        final RedDeathChartLayout.ChartPoint projected = RedDeathChartLayout.project(
            route.startChunk(), center);
        // Chart coordinates in 0..1 are scaled by (width - 1), so 1.0 lands on the last cell.
        final double centerX = projected.x() * (width - 1);
        final double centerY = projected.y() * (height - 1);
        // On a 128-cell grid a 300-block radius becomes about 300 / 1818 * 127 ≈ 21 cells
        // horizontally and about 21.4 vertically.
        final double radiusX = projectedRadiusX(
            route.startChunk(), center, ISLAND_CHART_RADIUS, width);
        final double radiusY = projectedRadiusY(
            route.startChunk(), center, ISLAND_CHART_RADIUS, height);
        final double phase = unit(mix(seed ^ 0x49534C414E445F50L)) * Math.PI * 2.0;
        return new IslandForm(centerX, centerY, radiusX, radiusY, phase);
    }

    private static List<StackForm> stackForms(
            final RedDeathMapRoute route,
            final int width,
            final int height,
            final long seed) {
        final List<StackForm> forms = new ArrayList<>(STACK_COUNT);
        // Stacks lie in a ring around the island between these distances.
        final double inner = 358.0;
        final double outer = 816.0;
        final RedDeathMapRoute.Waypoint island = route.islandCenter();
        for (int index = 0; index < STACK_COUNT; index++) {
            // Each stack derives its own seed by stepping with the golden-ratio constant before
            // mixing.
            final long formSeed = mix(seed + index * 0x9E3779B97F4A7C15L);
            // Because 17 and 46 share no factor, index * 17 mod 46 visits every slot exactly once,
            // scattering consecutive stacks around the ring.
            final int angularSlot = Math.floorMod(index * 17, STACK_COUNT);
            // The jitter keeps each stack center between 16% and 84% of its slot, away from the
            // slot borders.
            final double angle = (Math.PI * 2.0 * (angularSlot + 0.16 + unit(formSeed) * 0.68))
                / STACK_COUNT;
            // index * 5 mod 4 equals index mod 4, so the four radial bands repeat in order; within
            // a band the position is jittered between 32% and 68%.
            final int radialBand = Math.floorMod(index * 5, 4);
            final double radialProgress = (radialBand + 0.32
                + unit(mix(formSeed ^ 0x524144495553L)) * 0.36) / 4.0;
            // Example: band 0 with zero jitter gives progress 0.08 and radius 358 + 0.08 * 458 ≈
            // 394.6 blocks.
            final double radius = inner + radialProgress * (outer - inner);

            final double worldX = island.x() + Math.cos(angle) * radius;
            final double worldZ = island.z() + Math.sin(angle) * radius;
            final RedDeathChartLayout.ChartPoint projected = RedDeathChartLayout.project(
                route.startChunk(), worldX, worldZ);
            final double centerX = projected.x() * (width - 1);
            final double centerY = projected.y() * (height - 1);

            // Indices 0, 9, 18, 27, 36 and 45 are the six larger masses, with a major radius of 74
            // to 116 blocks instead of 30 to 75; the minor radius is 42% to 78% of the major.
            final boolean landmarkMass = Math.floorMod(index, 9) == 0;
            final double worldMajor = landmarkMass
                ? 74.0 + unit(mix(formSeed ^ 0x4D414A4F52L)) * 42.0
                : 30.0 + unit(mix(formSeed ^ 0x4D494E4F52L)) * 45.0;
            final double worldMinor = worldMajor * (0.42
                + unit(mix(formSeed ^ 0x5749445448L)) * 0.36);
            // World radii are converted to cells through the projection scale measured at the
            // island center.
            final double radiusX = projectedRadiusX(route.startChunk(), island, worldMajor, width);
            final double radiusY = projectedRadiusY(route.startChunk(), island, worldMinor, height);
            // Rotation starts from the stack's radial direction and varies by up to about ±81
            // degrees.
            final double rotation = angle + (unit(mix(formSeed ^ 0x524F54415445L)) - 0.5) * Math.PI * 0.90;
            final double lobeOffset = 0.28 + unit(mix(formSeed ^ 0x4C4F42455F4FL)) * 0.34;
            // Stacks where index mod 4 is 1, plus multiples of 11, get a bite cut from one flank.
            final boolean bitten = Math.floorMod(index, 4) == 1
                || Math.floorMod(index, 11) == 0;
            forms.add(new StackForm(
                centerX,
                centerY,
                Math.max(0.9, radiusX),
                Math.max(0.9, radiusY),
                Math.cos(rotation),
                Math.sin(rotation),
                lobeOffset,
                bitten));
        }
        return List.copyOf(forms);
    }

    private static double projectedRadiusX(
            final class_1923 startChunk,
            final RedDeathMapRoute.Waypoint center,
            final double radius,
            final int width) {
        final RedDeathChartLayout.ChartPoint centerPoint = RedDeathChartLayout.project(startChunk, center);
        final RedDeathChartLayout.ChartPoint edge = RedDeathChartLayout.project(
            startChunk, center.x() + radius, center.z());
        // Projects a point radius blocks east of center and converts the change in chart X into
        // cells; if that point falls off the chart, clamping shortens the result.
        return Math.abs(edge.x() - centerPoint.x()) * (width - 1);
    }

    private static double projectedRadiusY(
            final class_1923 startChunk,
            final RedDeathMapRoute.Waypoint center,
            final double radius,
            final int height) {
        final RedDeathChartLayout.ChartPoint centerPoint = RedDeathChartLayout.project(startChunk, center);
        final RedDeathChartLayout.ChartPoint edge = RedDeathChartLayout.project(
            startChunk, center.x(), center.z() + radius);
        return Math.abs(edge.y() - centerPoint.y()) * (height - 1);
    }

    private static Feature stackFeature(
            final List<StackForm> forms,
            final double x,
            final double y) {
        // Coverage values are squared normalized distances, so the smallest one decides; 0.32
        // means within about 57% of a form's radius.
        double best = Double.POSITIVE_INFINITY;
        for (final StackForm form : forms) {
            best = Math.min(best, form.coverageAt(x, y));
        }
        if (best <= 0.32) {
            return Feature.STACK_RIDGE;
        }
        if (best <= 1.0) {
            return Feature.STACK_COAST;
        }
        return null;
    }

    private static boolean nearLand(
            final Feature[] features,
            final int x,
            final int y,
            final int width,
            final int height) {
        for (int offsetY = -2; offsetY <= 2; offsetY++) {
            for (int offsetX = -2; offsetX <= 2; offsetX++) {
                // A squared distance up to 5 keeps the 5 by 5 block minus its four corners, 21
                // cells including this one.
                if (offsetX * offsetX + offsetY * offsetY > 5) {
                    continue;
                }
                final int nx = x + offsetX;
                final int ny = y + offsetY;
                if (nx < 0 || nx >= width || ny < 0 || ny >= height) {
                    continue;
                }
                if (features[index(nx, ny, width)].isLand()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int index(final int x, final int y, final int width) {
        return y * width + x;
    }

    /**
     * SplitMix64 finalizer: spreads every input bit across the output so nearby seeds give
     * unrelated values.
     */
    private static long mix(final long input) {
        long value = input;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    private static double unit(final long input) {
        // Keeps the top 53 bits and scales by 2^-53, giving a double in [0, 1).
        return ((input >>> 11) * 0x1.0p-53);
    }

    public enum Feature {
        PARCHMENT,
        EDGE_WASH,
        WATER,
        DEEP_WATER,
        SHOAL,
        STACK_COAST,
        STACK_RIDGE,
        ISLAND_COAST,
        ISLAND_SLOPE,
        ISLAND_RIDGE,
        CRATER;

        /**
         * PARCHMENT and SHOAL are excluded, so the shoal pass converts only real water.
         */
        private boolean isWater() {
            return this == EDGE_WASH || this == WATER || this == DEEP_WATER;
        }

        private boolean isLand() {
            // Exhaustive switch: adding a constant without classifying it fails to compile.
            return switch (this) {
                case STACK_COAST, STACK_RIDGE, ISLAND_COAST, ISLAND_SLOPE, ISLAND_RIDGE, CRATER ->
                    true;
                case PARCHMENT, EDGE_WASH, WATER, DEEP_WATER, SHOAL -> false;
            };
        }
    }

    private record IslandForm(
            double centerX,
            double centerY,
            double radiusX,
            double radiusY,
            double phase) {
        private Feature featureAt(final double x, final double y) {
            // Works in coordinates where the unwobbled island is the unit circle.
            final double normalizedX = (x - centerX) / radiusX;
            final double normalizedY = (y - centerY) / radiusY;
            final double angle = Math.atan2(normalizedY, normalizedX);
            // Three harmonics roughen the coast by up to about ±19% of the radius.
            final double coastNoise = 1.0
                + Math.sin(angle * 3.0 + phase) * 0.105
                + Math.sin(angle * 7.0 - phase * 0.61) * 0.055
                + Math.cos(angle * 11.0 + phase * 1.37) * 0.028;
            // Dividing by the noise maps the wobbly coastline to radius 1, so the bands below
            // follow its shape.
            final double radius = Math.hypot(normalizedX, normalizedY) / coastNoise;
            if (radius > 1.0) {
                return null;
            }
            // The crater center sits at normalized (-0.08, 0.025) and is stretched 1.28 times
            // along X; it is tested first, so it wins over the ridge.
            final double craterX = normalizedX + 0.08;
            final double craterY = normalizedY - 0.025;
            final double craterRadius = Math.hypot(craterX / 1.28, craterY);
            if (craterRadius < 0.22) {
                return Feature.CRATER;
            }
            // The remaining land splits into ridge below 0.49, slope below 0.76 and coast out to
            // 1.
            if (radius < 0.49) {
                return Feature.ISLAND_RIDGE;
            }
            if (radius < 0.76) {
                return Feature.ISLAND_SLOPE;
            }
            return Feature.ISLAND_COAST;
        }
    }

    private record StackForm(
            double centerX,
            double centerY,
            double radiusX,
            double radiusY,
            double cosine,
            double sine,
            double lobeOffset,
            boolean bitten) {
        private double coverageAt(final double x, final double y) {
            final double deltaX = x - centerX;
            final double deltaY = y - centerY;
            // Rotates into the stack's own frame so radiusX runs along its rotation direction.
            final double localX = deltaX * cosine + deltaY * sine;
            final double localY = -deltaX * sine + deltaY * cosine;
            // On the positive flank of a bitten stack, points inside an ellipse centered at (0.38,
            // -0.12) of the radii are cut out. Infinity makes this form lose every min in
            // stackFeature, though other forms can still cover the point.
            if (bitten && localX > radiusX * 0.05) {
                final double bite = ellipse(
                    localX - radiusX * 0.38,
                    localY + radiusY * 0.12,
                    radiusX * 0.44,
                    radiusY * 0.42);
                if (bite < 1.0) {
                    return Double.POSITIVE_INFINITY;
                }
            }
            final double body = ellipse(localX, localY, radiusX, radiusY);
            final double upperLobe = ellipse(
                localX - radiusX * lobeOffset,
                localY + radiusY * 0.18,
                radiusX * 0.66,
                radiusY * 0.61);
            final double lowerLobe = ellipse(
                localX + radiusX * lobeOffset * 0.72,
                localY - radiusY * 0.31,
                radiusX * 0.54,
                radiusY * 0.48);
            // The body and two offset lobes are joined by taking the smallest coverage.
            return Math.min(body, Math.min(upperLobe, lowerLobe));
        }

        private static double ellipse(
                final double x,
                final double y,
                final double radiusX,
                final double radiusY) {
            final double normalizedX = x / radiusX;
            final double normalizedY = y / radiusY;
            // Values below 1 are inside, and exactly 1 is on the outline.
            return normalizedX * normalizedX + normalizedY * normalizedY;
        }
    }
}
