package com.vallerel.common.worldgen.volcano;

import net.minecraft.class_3443;

public final class RedDeathVolcanoPiece extends class_3443 {

    private enum TowerProfile {
        TAPERED,
        CROOKED,
        SLAB
    }

    /**
     * seaStack is null for columns built with the three-argument constructor.
     */
    record TerrainColumn(int surfaceY, SurfaceKind kind, boolean lava, SeaStackSample seaStack) {
        private TerrainColumn(int surfaceY, SurfaceKind kind, boolean lava) {
            this(surfaceY, kind, lava, null);
        }

        /**
         * Shoal and ocean-floor columns are the ones cleared to water.
         */
        private boolean clearsToWater() {
            return kind == SurfaceKind.SHOAL || kind == SurfaceKind.OCEAN_FLOOR;
        }
    }

    private static SeaStackSample groundedInwardSpurSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            double height,
            long seed,
            boolean reinforced
    ) {
        double radialLength = Math.hypot(centerX, centerZ);
        // If the center is within 1 block of the origin, its direction is unreliable. The inward
        // direction then comes from the rotation angle instead, as (-sin, cos).
        double inwardX = radialLength > 1.0 ? -centerX / radialLength : -Math.sin(radians);
        double inwardZ = radialLength > 1.0 ? -centerZ / radialLength : Math.cos(radians);
        // The spur body sits 0.47 of the long axis inward from the center. The basin shelf uses
        // 0.24, so the pieces overlap toward the origin.
        double spurCenterX = centerX + inwardX * longAxis * 0.47;
        double spurCenterZ = centerZ + inwardZ * longAxis * 0.47;
        double spurRadians = Math.atan2(inwardZ, inwardX);
        // The spur is three pieces (body, upper ridge, basin shelf), each derived from its own
        // mixed seed. They are merged into one sample.
        SeaStackSample body = fusedBoulderClusterSample(
                deltaX,
                deltaZ,
                spurCenterX,
                spurCenterZ,
                longAxis * (reinforced ? 0.52 : 0.47),
                shortAxis * (reinforced ? 0.72 : 0.66),
                spurRadians,
                height * 0.48,
                mix(seed ^ 0x19e7b3L)
        );
        SeaStackSample upperRidge = slantedSlabSample(
                deltaX,
                deltaZ,
                spurCenterX,
                spurCenterZ,
                longAxis * (reinforced ? 0.59 : 0.53),
                shortAxis * (reinforced ? 0.67 : 0.61),
                spurRadians + 0.18,
                36,
                42 + (int) Math.round(height * 0.61),
                mix(seed ^ 0x63ba21L),
                10.0
        );
        SeaStackSample basinShelf = slantedSlabSample(
                deltaX,
                deltaZ,
                centerX + inwardX * longAxis * 0.24,
                centerZ + inwardZ * longAxis * 0.24,
                longAxis * (reinforced ? 0.58 : 0.52),
                shortAxis * (reinforced ? 0.74 : 0.68),
                radians - 0.13,
                42 + (int) Math.round(height * 0.30),
                42 + (int) Math.round(height * 0.58),
                mix(seed ^ 0x4c71d9L),
                -9.0
        );
        return mergeSeaStackSamples(body, mergeSeaStackSamples(upperRidge, basinShelf));
    }

    private static SeaStackSample groundedApronSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            int supportY,
            long seed
    ) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double relativeX = deltaX - centerX;
        double relativeZ = deltaZ - centerZ;
        double localX = relativeX * cosine + relativeZ * sine;
        double localZ = -relativeX * sine + relativeZ * cosine;
        double distance = erodedFootprintMetric(deltaX, deltaZ, localX, localZ, longAxis, shortAxis, seed);
        if (distance > 1.0) {
            return null;
        }
        // The apron top falls by up to 2 blocks toward its outline, plus noise. It is then kept
        // within 42..294.
        int maximumY = supportY - (int) Math.round(distance * 2.0)
                + (int) Math.round(coherentNoise(deltaX, deltaZ, seed ^ 0x4ab71L, 9.0));
        return SeaStackSample.span(42, Math.max(42, Math.min(294, maximumY)));
    }

    private static SeaStackSample continuousGroundedApronSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            int supportY,
            long seed
    ) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double relativeX = deltaX - centerX;
        double relativeZ = deltaZ - centerZ;
        double localX = relativeX * cosine + relativeZ * sine;
        double localZ = -relativeX * sine + relativeZ * cosine;
        double distance = continuousFootprintMetric(localX, localZ, longAxis, shortAxis);
        if (distance > 1.0) {
            return null;
        }
        // This is the same as groundedApronSample, but with a smooth outline and broader noise
        // (scale 16).
        int maximumY = supportY - (int) Math.round(distance * 2.0)
                + (int) Math.round(coherentNoise(deltaX, deltaZ, seed ^ 0x4ab71L, 16.0));
        return SeaStackSample.span(42, Math.max(42, Math.min(294, maximumY)));
    }

    private static SeaStackSample leaningBladeSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            double height,
            long seed,
            int slices
    ) {
        long low = 0L;
        long lowerMiddle = 0L;
        long upperMiddle = 0L;
        long high = 0L;
        // The seed chooses whether the blade leans forward or backward along its long axis.
        double leanDirection = unitDouble(mix(seed ^ 0x4f2a91L)) < 0.5 ? -1.0 : 1.0;
        double curvePhase = phase(seed, 2784657L);
        double phaseOffset = Math.sin(curvePhase);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        for (int slice = 0; slice < slices; slice++) {
            double bottom = (double) slice / slices;
            double top = (slice + 1.0) / slices;
            double center = (bottom + top) * 0.5;
            double leanProgress = smoothStep(center);
            double forwardOffset = longAxis * leanDirection * (leanProgress * 0.58
                    + Math.sin(center * Math.PI) * 0.10);
            // Subtracting sin(curvePhase) makes the sideways bend zero at height 0, so the base
            // stays on its center while the upper slices curve.
            double crossOffset = shortAxis * 0.18 * (Math.sin(curvePhase + center * Math.PI * 1.35) - phaseOffset);
            double sliceCenterX = centerX + cosine * forwardOffset - sine * crossOffset;
            double sliceCenterZ = centerZ + sine * forwardOffset + cosine * crossOffset;
            // A Gaussian around 55%... no: around 53% of the height with width 0.21 pinches the
            // waist. terminalSwell widens the slices again from about 63% upward, giving a
            // top-heavy blade.
            double notch = Math.exp(-Math.pow((center - 0.53) / 0.21, 2.0));
            double terminalSwell = smoothStep((center - 0.63) / 0.31);
            double forwardScale = 0.88 - center * 0.16 - notch * 0.15 + terminalSwell * 0.30;
            double crossScale = 0.84 - center * 0.20 - notch * 0.17 + terminalSwell * 0.24;
            double relativeX = deltaX - sliceCenterX;
            double relativeZ = deltaZ - sliceCenterZ;
            double localX = relativeX * cosine + relativeZ * sine;
            double localZ = -relativeX * sine + relativeZ * cosine;
            double distance = erodedFootprintMetric(
                    deltaX,
                    deltaZ,
                    localX,
                    localZ,
                    longAxis * forwardScale,
                    shortAxis * crossScale,
                    seed ^ 0x5d72be19c4a3f061L
            );
            if (distance > 1.0) {
                continue;
            }
            // Slices use floor for the bottom and ceil-1 for the top, so consecutive slices meet
            // with no gap. For example, height 100 with 4 slices gives slice 0 = 42..66 and slice
            // 1 = 67..91.
            int minimumY = 42 + (int) Math.floor(height * bottom);
            int maximumY = 42 + (int) Math.ceil(height * top) - 1;
            // Only the top slice gets a slanted, noisy cap. Lower slices stay flat so the stack
            // keeps a solid core.
            if (slice == slices - 1) {
                double forwardFromCenter = localX / Math.max(1.0, longAxis * forwardScale);
                double crossFromCenter = localZ / Math.max(1.0, shortAxis * crossScale);
                double noise = coherentNoise(deltaX, deltaZ, seed ^ 0x31da71L, 11.0) * 5.0;
                double slant = forwardFromCenter * height * 0.10 * leanDirection
                        - Math.abs(crossFromCenter) * height * 0.035;
                // Math.max keeps the cap at least one block tall even when the slant or noise is
                // strongly negative.
                maximumY = Math.max(minimumY, maximumY + (int) Math.round(slant + noise));
            }
            // Every sampled height is capped at 294 and floored at 42 so it stays inside the range
            // the masks cover.
            maximumY = Math.min(294, maximumY);
            // The same span is written into each of the four mask words. rangeMask picks the part
            // of the span that belongs to each word.
            low |= SeaStackSample.rangeMask(minimumY, maximumY, 0);
            lowerMiddle |= SeaStackSample.rangeMask(minimumY, maximumY, 1);
            upperMiddle |= SeaStackSample.rangeMask(minimumY, maximumY, 2);
            high |= SeaStackSample.rangeMask(minimumY, maximumY, 3);
        }
        SeaStackSample result = new SeaStackSample(low, lowerMiddle, upperMiddle, high);
        return result.isEmpty() ? null : result;
    }

    private static SeaStackSample slicedTowerSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            double height,
            long seed,
            TowerProfile profile,
            int slices
    ) {
        long low = 0L;
        long lowerMiddle = 0L;
        long upperMiddle = 0L;
        long high = 0L;
        // The lean and bend limits are seed-derived fractions of the axes. For example, the lean
        // ranges from 10% to 28% of longAxis.
        double leanDirection = unitDouble(mix(seed ^ 0x4d821L)) < 0.5 ? -1.0 : 1.0;
        double maximumLean = longAxis * (0.10 + unitDouble(mix(seed ^ 0x28cb1L)) * 0.18);
        double maximumBend = shortAxis * (0.08 + unitDouble(mix(seed ^ 0x63a91L)) * 0.17);
        double curvePhase = phase(seed, 228689L);
        double phaseOffset = Math.sin(curvePhase);
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        for (int slice = 0; slice < slices; slice++) {
            double bottom = (double) slice / slices;
            double top = (slice + 1.0) / slices;
            double center = (bottom + top) * 0.5;
            double forwardOffset = maximumLean * leanDirection * center;
            double crossOffset = maximumBend
                    * (Math.sin(curvePhase + center * Math.PI * 1.35) - phaseOffset);
            double sliceCenterX = centerX + cosine * forwardOffset - sine * crossOffset;
            double sliceCenterZ = centerZ + sine * forwardOffset + cosine * crossOffset;
            double forwardScale;
            double crossScale;
            switch (profile) {
                case TAPERED -> {
                    forwardScale = 0.98 - center * 0.33;
                    crossScale = 0.98 - center * 0.27;
                }
                case CROOKED -> {
                    forwardScale = 0.84 - center * 0.20 + Math.sin(center * Math.PI * 2.0) * 0.06;
                    crossScale = 0.88 - center * 0.23 + Math.cos(center * Math.PI * 1.5) * 0.05;
                }
                case SLAB -> {
                    forwardScale = 1.0 - center * 0.14;
                    crossScale = 0.94 - center * 0.18;
                }
                // Throws if a TowerProfile constant is added without a matching case.
                default -> throw new IllegalStateException("Unhandled tower profile " + profile);
            }
            double relativeX = deltaX - sliceCenterX;
            double relativeZ = deltaZ - sliceCenterZ;
            double localX = relativeX * cosine + relativeZ * sine;
            double localZ = -relativeX * sine + relativeZ * cosine;
            double distance = erodedFootprintMetric(
                    deltaX,
                    deltaZ,
                    localX,
                    localZ,
                    longAxis * forwardScale,
                    shortAxis * crossScale,
                    seed ^ 0x632be59bd9b4e019L
            );
            if (distance > 1.0) {
                continue;
            }
            int minimumY = 42 + (int) Math.floor(height * bottom);
            int maximumY = 42 + (int) Math.ceil(height * top) - 1;
            if (slice == slices - 1) {
                double forwardFromCenter = localX / Math.max(1.0, longAxis * forwardScale);
                double crossFromCenter = localZ / Math.max(1.0, shortAxis * crossScale);
                double noise = coherentNoise(deltaX, deltaZ, seed ^ 0x73bc1L, 8.0) * 4.0;
                double slant = forwardFromCenter * height * 0.055 * leanDirection
                        - Math.abs(crossFromCenter) * height * 0.025;
                maximumY = Math.max(minimumY, maximumY + (int) Math.round(slant + noise));
            }
            maximumY = Math.min(294, maximumY);
            low |= SeaStackSample.rangeMask(minimumY, maximumY, 0);
            lowerMiddle |= SeaStackSample.rangeMask(minimumY, maximumY, 1);
            upperMiddle |= SeaStackSample.rangeMask(minimumY, maximumY, 2);
            high |= SeaStackSample.rangeMask(minimumY, maximumY, 3);
        }
        SeaStackSample result = new SeaStackSample(low, lowerMiddle, upperMiddle, high);
        return result.isEmpty() ? null : result;
    }

    private static SeaStackSample elevatedSlabSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            int bottomY,
            int topY,
            long seed
    ) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double relativeX = deltaX - centerX;
        double relativeZ = deltaZ - centerZ;
        double localX = relativeX * cosine + relativeZ * sine;
        double localZ = -relativeX * sine + relativeZ * cosine;
        double distance = erodedFootprintMetric(deltaX, deltaZ, localX, localZ, longAxis, shortAxis, seed);
        if (distance > 1.0) {
            return null;
        }
        // The top tilts up to 7 blocks along the long axis and drops up to 3 toward the sides. The
        // top is never lower than bottomY.
        double slant = localX / Math.max(1.0, longAxis) * 7.0
                - Math.abs(localZ / Math.max(1.0, shortAxis)) * 3.0;
        int maximumY = Math.min(294, Math.max(bottomY, topY + (int) Math.round(slant)));
        return SeaStackSample.span(bottomY, maximumY);
    }

    private static SeaStackSample slantedSlabSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            int bottomY,
            int topY,
            long seed,
            double rise
    ) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double relativeX = deltaX - centerX;
        double relativeZ = deltaZ - centerZ;
        double localX = relativeX * cosine + relativeZ * sine;
        double localZ = -relativeX * sine + relativeZ * cosine;
        double distance = erodedFootprintMetric(deltaX, deltaZ, localX, localZ, longAxis, shortAxis, seed);
        if (distance > 1.0) {
            return null;
        }
        double forward = localX / Math.max(1.0, longAxis);
        double crossfall = localZ / Math.max(1.0, shortAxis);
        double slant = forward * rise + crossfall * rise * 0.16;
        // The bottom rises toward the sides. At crossfall 1 it lifts by 4 blocks, which undercuts
        // the slab edges.
        double undercut = Math.pow(Math.abs(crossfall), 1.6) * 4.0;
        // The bottom is never lower than 42. The top below is never under the bottom, so the span
        // is never inverted.
        int minimumY = Math.max(42, bottomY + (int) Math.round(slant + undercut));
        double noise = coherentNoise(deltaX, deltaZ, seed ^ 0x7a31c9L, 12.0) * 3.0;
        int maximumY = Math.min(294,
                Math.max(minimumY, topY + (int) Math.round(slant + noise - Math.abs(crossfall) * 2.0)));
        return SeaStackSample.span(minimumY, maximumY);
    }

    private static SeaStackSample continuousSlantedSlabSample(
            int deltaX,
            int deltaZ,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double radians,
            int bottomY,
            int topY,
            double rise
    ) {
        double cosine = Math.cos(radians);
        double sine = Math.sin(radians);
        double relativeX = deltaX - centerX;
        double relativeZ = deltaZ - centerZ;
        double localX = relativeX * cosine + relativeZ * sine;
        double localZ = -relativeX * sine + relativeZ * cosine;
        double distance = continuousFootprintMetric(localX, localZ, longAxis, shortAxis);
        if (distance > 1.0) {
            return null;
        }
        double forward = localX / Math.max(1.0, longAxis);
        double crossfall = localZ / Math.max(1.0, shortAxis);
        double slant = forward * rise + crossfall * rise * 0.16;
        double undercut = Math.pow(Math.abs(crossfall), 1.6) * 4.0;
        int minimumY = Math.max(42, bottomY + (int) Math.round(slant + undercut));
        int maximumY = Math.min(294,
                Math.max(minimumY, topY + (int) Math.round(slant - Math.abs(crossfall) * 2.0)));
        return SeaStackSample.span(minimumY, maximumY);
    }

    private static double continuousFootprintMetric(double localX, double localZ, double longAxis, double shortAxis) {
        // Degenerate axes return infinity, so every caller's "distance > 1.0" check rejects the
        // point. This also avoids dividing by a near-zero axis.
        if (longAxis <= 0.5 || shortAxis <= 0.5) {
            return Double.POSITIVE_INFINITY;
        }
        double forward = Math.abs(localX) / longAxis;
        double side = Math.abs(localZ) / shortAxis;
        // This blends a box metric (max) with an ellipse metric (hypot), so the value is 1.0 at
        // the boundary. On an axis, forward=1 and side=0 give 0.66+0.34=1.0. At a box corner,
        // forward=side=1 give 0.66+1.414*0.34≈1.14, so corners fall outside and come out rounded.
        return Math.max(forward, side) * 0.66 + Math.hypot(forward, side) * 0.34;
    }

    // Like continuousFootprintMetric, but with the outline warped by noise and an angular ripple.
    private static double erodedFootprintMetric(int deltaX, int deltaZ, double localX, double localZ,
            double longAxis, double shortAxis, long seed) {
        if (longAxis <= 0.5 || shortAxis <= 0.5) {
            return Double.POSITIVE_INFINITY;
        }
        double forward = Math.abs(localX) / longAxis;
        double side = Math.abs(localZ) / shortAxis;
        double footprint = Math.max(forward, side) * 0.66 + Math.hypot(forward, side) * 0.34;
        double angle = Math.atan2(localZ, localX);
        double orientationBreak = 1.0 + coherentNoise(deltaX, deltaZ, seed ^ 0x52c7dL, 8.0) * 0.10
                + Math.sin(angle * 3.0 + phase(seed, 101201L)) * 0.045;
        // The divisor is held to 0.84..1.14, so noise and ripple can grow the outline by at most
        // about 19% (1/0.84) and shrink it by at most about 12% (1/1.14). A raw noise spike
        // therefore can never erase or balloon the shape.
        return footprint / Math.clamp(orientationBreak, 0.84, 1.14);
    }

    private static SeaStackSample removeShortDetachedIntervals(
            SeaStackSample column, int groundedMinimumY, int maxLength) {
        if (column == null || column.isEmpty()) {
            return column;
        }
        SeaStackSample result = column;
        int minimumY = Math.max(42, groundedMinimumY);
        for (int y = minimumY; y <= 294; y++) {
            // Only the first solid block of a run is handled. If the block below minimumY is
            // solid, a run starting at minimumY counts as continuing from below and is kept.
            // Otherwise it is measured like any other run.
            if (!result.solidAt(y) || result.solidAt(y - 1)) {
                continue;
            }
            int top = y;
            while (top < 294 && result.solidAt(top + 1)) {
                top++;
            }
            // Runs of at most maxLength blocks are removed. Longer runs are kept whole.
            if (top - y + 1 <= maxLength) {
                result = result.without(SeaStackSample.span(y, top));
                if (result.isEmpty()) {
                    // Returns null rather than an empty sample, the same convention the other
                    // samplers use for "no solid".
                    return null;
                }
            }
            // Skips to the top of the run. The loop's y++ then lands on a non-solid block, so each
            // run is visited once.
            y = top;
        }
        return result;
    }

    private static SeaStackSample mergeSeaStackSamples(SeaStackSample first, SeaStackSample second) {
        // Null and empty are both treated as absence, so either argument may be missing.
        if (first == null || first.isEmpty()) {
            return second;
        }
        return second == null || second.isEmpty() ? first : first.merge(second);
    }

    static int surfaceHeightAt(int deltaX, int deltaZ, long shapeSeed, int maxBuildHeight) {
        TerrainColumn column = terrainColumnAt(deltaX, deltaZ, shapeSeed, maxBuildHeight);
        // Integer.MIN_VALUE marks a column with no terrain. Callers must check for it before using
        // the height.
        return column == null ? Integer.MIN_VALUE : column.surfaceY();
    }
}
