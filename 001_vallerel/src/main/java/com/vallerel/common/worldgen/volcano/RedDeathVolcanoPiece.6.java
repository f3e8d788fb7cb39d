package com.vallerel.common.worldgen.volcano;
import net.minecraft.class_3443;

public final class RedDeathVolcanoPiece extends class_3443 {

    private enum TowerProfile { TAPERED, CROOKED, SLAB }

    /**
     * A forked pillar: two crooked lobes standing side by side over a low
     * shared shoulder. The second lobe is shorter by a random amount.
     */
    private static SeaStackSample splitStackSample(int x, int z,
                                                   double cx, double cz,
                                                   double length, double width,
                                                   double rotation,
                                                   double height,
                                                   long seed,
                                                   boolean broad) {
        // Perpendicular to the axis is (-sin, cos), so the two lobes sit side * width apart on
        // either side of the centre line.
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // Broad forks spread the lobes further apart, to 0.43 of the width instead of 0.34.
        double side = width * (broad ? 0.43D : 0.34D);
        SeaStackSample leftLobe = slicedTowerSample(x, z,
                cx - sin * side, cz + cos * side,
                length * 0.74D, width * 0.68D, rotation - 0.18D, height,
                mix(seed ^ 0x37d51L), TowerProfile.CROOKED, broad ? 8 : 6);
        // The right lobe's height factor is 0.66 + u * 0.22 for u from unitDouble. This puts it
        // between 0.66 and 0.88 of the left lobe's height.
        SeaStackSample rightLobe = slicedTowerSample(x, z,
                cx + sin * side, cz - cos * side,
                length * 0.66D, width * 0.64D, rotation + 0.23D,
                height * (0.66D + unitDouble(mix(seed ^ 0x51ca7L)) * 0.22D),
                mix(seed ^ 0x79b31L), TowerProfile.CROOKED, broad ? 8 : 6);
        // Low waist tying the halves together.
        SeaStackSample waist = slicedTowerSample(x, z, cx, cz,
                length * 0.92D, width * 0.82D, rotation, height * 0.29D,
                mix(seed ^ 0x14e73L), TowerProfile.SLAB, 4);
        // Every part is sampled at this same column and then merged. Merge order follows the call
        // tree, so any change to mergeSeaStackSamples affects every composite shape.
        return mergeSeaStackSamples(mergeSeaStackSamples(leftLobe, rightLobe), waist);
    }

    /**
     * A thick trunk that throws a slanted slab out to one side, with a
     * buttress on the opposite side.
     */
    private static SeaStackSample cantileverStackSample(int x, int z,
                                                        double cx, double cz,
                                                        double length, double width,
                                                        double rotation,
                                                        double height,
                                                        long seed,
                                                        boolean broad) {
        // A seeded coin flip picks the side. The same seed always throws the arm the same way, so
        // neighbouring columns of one landmark agree.
        double side = unitDouble(mix(seed ^ 0x4d821L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // Gnarled trunk anchoring the slab.
        SeaStackSample trunk = slicedTowerSample(x, z, cx, cz,
                length * 0.68D, width * 0.80D, rotation, height * 0.80D,
                seed, TowerProfile.CROOKED, 9);
        // The arm: a slanted slab offset along the axis to one side.
        double armOffset = length * (broad ? 0.54D : 0.58D) * side;
        // The arm is pushed along the axis by armOffset and nudged sideways by a fraction of the
        // width, so it does not line up with the trunk.
        double armX = cx + cos * armOffset - sin * width * (broad ? 0.15D : 0.18D);
        double armZ = cz + sin * armOffset + cos * width * (broad ? 0.15D : 0.18D);
        // The slab's two heights are absolute Y values, base 42 plus a fraction of height. With
        // height 40 they are 60 and 69. The last argument is the signed lean, mirrored with side.
        SeaStackSample arm = slantedSlabSample(x, z, armX, armZ,
                length * (broad ? 0.82D : 0.76D), width * (broad ? 0.92D : 0.88D),
                rotation + side * 0.20D,
                42 + (int) Math.round(height * 0.45D),
                42 + (int) Math.round(height * 0.68D),
                mix(seed ^ 0x63a91L),
                19.0D * side);
        // Buttress on the side of the trunk opposite the arm.
        SeaStackSample plinth = slicedTowerSample(x, z,
                cx - cos * length * 0.28D * side,
                cz - sin * length * 0.28D * side,
                length * 0.50D, width * 0.66D, rotation - side * 0.36D, height * 0.55D,
                mix(seed ^ 0x28cb1L), TowerProfile.CROOKED, 6);
        // The trunk uses the raw seed while the arm and plinth use mixed derivatives, so the parts
        // stay decorrelated but reproducible.
        return mergeSeaStackSamples(mergeSeaStackSamples(trunk, arm), plinth);
    }

    /**
     * Two crooked pillars along the axis joined by a lower and an upper
     * slanted slab, forming an arch.
     */
    private static SeaStackSample bridgeStackSample(int x, int z,
                                                    double cx, double cz,
                                                    double length, double width,
                                                    double rotation,
                                                    double height,
                                                    long seed,
                                                    boolean broadFeet) {
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // The legs stand at plus and minus 0.48 of the length along the axis, which leaves the
        // span between them for the slabs.
        double legGap = length * 0.48D;
        SeaStackSample leftLeg = slicedTowerSample(x, z,
                cx - cos * legGap, cz - sin * legGap,
                length * 0.44D, width * 0.72D, rotation - 0.16D, height * 0.78D,
                mix(seed ^ 0x18b51L), TowerProfile.CROOKED, 8);
        SeaStackSample rightLeg = slicedTowerSample(x, z,
                cx + cos * legGap, cz + sin * legGap,
                length * 0.47D, width * 0.76D, rotation + 0.19D, height * 0.92D,
                mix(seed ^ 0x55c73L), TowerProfile.CROOKED, 8);
        // Lower bridge slab, wider for broad bridges.
        SeaStackSample bridge = slantedSlabSample(x, z, cx, cz,
                length * 0.91D, width * (broadFeet ? 0.70D : 0.56D),
                rotation - 0.08D,
                42 + (int) Math.round(height * 0.56D),
                42 + (int) Math.round(height * 0.66D),
                mix(seed ^ 0x6b512dL), 8.0D);
        // Broad bridges also get a continuous slab across the same span.
        SeaStackSample faceConnector = broadFeet
                ? continuousSlantedSlabSample(x, z, cx, cz,
                length * 0.98D, width * 0.62D, rotation - 0.08D,
                42 + (int) Math.round(height * 0.56D),
                42 + (int) Math.round(height * 0.65D), 8.0D)
                : null;
        // Upper shelf above the lower bridge.
        SeaStackSample upperShelf = slantedSlabSample(x, z,
                cx + cos * length * 0.08D, cz + sin * length * 0.08D,
                length * 0.82D, width * 0.50D, rotation + 0.11D,
                42 + (int) Math.round(height * 0.63D),
                42 + (int) Math.round(height * 0.74D),
                mix(seed ^ 0x39a7d1L), -9.0D);
        // The lower slab is merged with the optional connector before the upper shelf, so a null
        // connector leaves only bridge and shelf.
        return mergeSeaStackSamples(mergeSeaStackSamples(leftLeg, rightLeg),
                mergeSeaStackSamples(mergeSeaStackSamples(bridge, faceConnector), upperShelf));
    }

    /**
     * A kinked gnarled tower with one slanted branch and a short tip off the
     * branch end.
     */
    private static SeaStackSample crookedBranchSample(int x, int z,
                                                      double cx, double cz,
                                                      double length, double width,
                                                      double rotation,
                                                      double height,
                                                      long seed) {
        // The seeded side flips the trunk, branch, gnarl tip and plinth together, so the whole
        // shape mirrors as a unit.
        double side = unitDouble(mix(seed ^ 0x4bd211L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        SeaStackSample trunk = slicedTowerSample(x, z,
                cx - cos * length * 0.22D * side, cz - sin * length * 0.22D * side,
                length * 0.56D, width * 0.78D, rotation, height * 0.88D, seed,
                TowerProfile.CROOKED, 9);
        SeaStackSample branch = slantedSlabSample(x, z,
                cx + cos * length * 0.35D * side, cz + sin * length * 0.35D * side,
                length * 0.64D, width * 0.62D, rotation + side * 0.18D,
                42 + (int) Math.round(height * 0.43D),
                42 + (int) Math.round(height * 0.62D),
                mix(seed ^ 0x61a29L), 11.0D * side);
        // Gnarl tip: a short kinked stub off the branch end.
        SeaStackSample gnarl = slantedSlabSample(x, z,
                cx + cos * length * 0.78D * side, cz + sin * length * 0.78D * side,
                length * 0.28D, width * 0.44D, rotation + side * 0.32D,
                42 + (int) Math.round(height * 0.54D) + 1,
                42 + (int) Math.round(height * 0.72D),
                mix(seed ^ 0x39c7d1L), 7.0D * side);
        // Low buttress under the branch.
        SeaStackSample plinth = slicedTowerSample(x, z,
                cx + cos * length * 0.30D * side, cz + sin * length * 0.30D * side,
                length * 0.26D, width * 0.48D, rotation - side * 0.12D,
                height * 0.46D, mix(seed ^ 0x72bd31L), TowerProfile.SLAB, 5);
        return mergeSeaStackSamples(mergeSeaStackSamples(trunk, plinth),
                mergeSeaStackSamples(branch, gnarl));
    }

    /**
     * A low rounded base with a slanted fin leaning off one side.
     */
    private static SeaStackSample tableStackSample(int x, int z,
                                                   double cx, double cz,
                                                   double length, double width,
                                                   double rotation,
                                                   double height,
                                                   long seed) {
        // The base takes only 0.42 of the height, leaving the fin as the tallest part.
        SeaStackSample base = boulderSample(x, z, cx, cz, length, width,
                rotation, height * 0.42D, seed);
        // Slanted slab leaning off the base, so it is not a plain cap.
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        // This hash is used both as the slab seed and as the source of the tilt coin, so tilt and
        // slab shape are tied to each other.
        long fostHash = mix(seed ^ 0x35e91L);
        double tilt = unitDouble(mix(fostHash ^ 0x4f2a91L)) < 0.5D ? -1.0D : 1.0D;
        // The low end is the fixed absolute Y 24, below the usual floor of 42, so the fin reaches
        // down under the base; the high end scales with height.
        SeaStackSample mass = slantedSlabSample(x, z,
                cx + cos * length * 0.24D * tilt + sin * width * 0.12D,
                cz + sin * length * 0.24D * tilt - cos * width * 0.12D,
                length * 0.58D, width * 0.62D, rotation + tilt * 0.31D,
                24,
                42 + (int) Math.round(height * 0.64D),
                fostHash, 9.0D * tilt);
        return mergeSeaStackSamples(base, mass);
    }

    /**
     * Asymmetric rounded boulder: an elliptical footprint whose outline is
     * eroded by noise, domed in the middle and sloping up along its long axis.
     */
    private static SeaStackSample boulderSample(int x, int z,
                                                double cx, double cz,
                                                double length, double width,
                                                double rotation,
                                                double height,
                                                long seed) {
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double dx = x - cx;
        double dz = z - cz;
        // Rotate the offset into the boulder's frame: along runs on the rotation axis and across
        // is perpendicular to it.
        double along = dx * cos + dz * sin;
        double across = -dx * sin + dz * cos;
        double metric = erodedFootprintMetric(x, z, along, across, length, width, seed);
        // A metric above 1 means the column lies outside the eroded footprint. A null result means
        // no rock here, and the merge helpers receive it like any other sample.
        if (metric > 1.0D) {
            return null;
        }
        // The 0.42 exponent flattens the dome: metric 0.5 gives about 0.75 of full dome height,
        // and only the very rim falls steeply to zero.
        double dome = Math.pow(Math.max(0.0D, 1.0D - metric), 0.42D);
        // The slope is normalised by length (at least 1, so a zero length cannot divide by zero).
        // With height 40, the far end along the axis (along = length) rises by 40 * 0.12 = 4.8
        // blocks, and the near end drops by as much.
        double slope = along / Math.max(1.0D, length) * height * 0.12D;
        // With height 40 and metric 0, the top is 42 + round(40 * 1.0 + slope) = 82 plus slope. At
        // the rim (dome 0) it is 42 + round(12.8 + slope).
        int top = 42 + (int) Math.round(height * (0.32D + dome * 0.68D) + slope);
        // A negative slope on the low end of the long axis can pull the top under the floor; such
        // columns are dropped rather than given an inverted span.
        if (top < 42) {
            return null;
        }
        // Columns always start at 42 and are capped at 294; a top below 42 was already rejected,
        // so the span is never empty or inverted.
        return SeaStackSample.span(42, Math.min(294, top));
    }

    /**
     * One landmark rendered as several overlapping boulders merged together
     * rather than one reused ellipse.
     */
    private static SeaStackSample fusedBoulderClusterSample(int x, int z,
                                                            double cx, double cz,
                                                            double length, double width,
                                                            double rotation,
                                                            double height,
                                                            long seed) {
        // The same seed drives the core and the side choice, while the lobes use mixed seeds, so
        // each landmark is repeatable but its parts differ.
        double side = unitDouble(mix(seed ^ 0x438d21L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        SeaStackSample core = boulderSample(x, z, cx, cz, length, width, rotation, height, seed);
        // The front lobe is offset along the axis toward side, and the buttress is offset across
        // it toward the same side, so the cluster leans one way.
        SeaStackSample frontLobe = boulderSample(x, z,
                cx + cos * length * 0.31D * side,
                cz + sin * length * 0.31D * side,
                length * 0.72D, width * 0.80D, rotation + side * 0.19D,
                height * 0.78D, mix(seed ^ 0x19c7b3L));
        SeaStackSample buttress = boulderSample(x, z,
                cx - sin * width * 0.29D * side,
                cz + cos * width * 0.29D * side,
                length * 0.61D, width * 0.66D, rotation - side * 0.27D,
                height * 0.64D, mix(seed ^ 0x6b31d9L));
        return mergeSeaStackSamples(core, mergeSeaStackSamples(frontLobe, buttress));
    }

    /**
     * Low but planar: a reduced fused rock base under two overlapping slanted
     * shelves.
     */
    private static SeaStackSample lowWideShelfClusterSample(int x, int z,
                                                            double cx, double cz,
                                                            double length, double width,
                                                            double rotation,
                                                            double height,
                                                            long seed) {
        // A separate salt from the nested cluster's own side flip lets the shelves lean
        // independently of the base lobes.
        double side = unitDouble(mix(seed ^ 0x5b29d1L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        SeaStackSample base = fusedBoulderClusterSample(x, z, cx, cz, length, width,
                rotation, height * 0.72D, seed);
        // This low shelf's low end is the fixed Y 38, just under the 42 floor, so it meets the
        // base even where the base is thin.
        SeaStackSample lowShelf = slantedSlabSample(x, z,
                cx + cos * length * 0.12D * side,
                cz + sin * length * 0.12D * side,
                length * 0.80D, width * 0.74D, rotation + side * 0.14D,
                38,
                42 + (int) Math.round(height * 0.48D),
                mix(seed ^ 0x2d71c9L), 7.0D * side);
        SeaStackSample highShelf = slantedSlabSample(x, z,
                cx - cos * length * 0.15D * side - sin * width * 0.08D,
                cz - sin * length * 0.15D * side + cos * width * 0.08D,
                length * 0.68D, width * 0.64D, rotation - side * 0.21D,
                42 + (int) Math.round(height * 0.27D),
                42 + (int) Math.round(height * 0.66D),
                mix(seed ^ 0x74cb31L), -8.0D * side);
        return mergeSeaStackSamples(base, mergeSeaStackSamples(lowShelf, highShelf));
    }

    /**
     * Overload for the narrow upper shelf without a connector.
     */
    private static SeaStackSample shelvedMassSample(int x, int z,
                                                    double cx, double cz,
                                                    double length, double width,
                                                    double rotation,
                                                    double height,
                                                    long seed) {
        return shelvedMassSample(x, z, cx, cz, length, width, rotation, height, seed, false);
    }

    /**
     * Multi-level tower mass: fused base, a tall crooked body, a lower and an
     * upper slanted shelf, and a buttress.
     */
    private static SeaStackSample shelvedMassSample(int x, int z,
                                                    double cx, double cz,
                                                    double length, double width,
                                                    double rotation,
                                                    double height,
                                                    long seed,
                                                    boolean broadUpperShelf) {
        // The seeded side mirrors every offset below, and the shelves lean in opposite directions
        // (+13 vs -16 times side).
        double side = unitDouble(mix(seed ^ 0x62a7d1L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        SeaStackSample base = fusedBoulderClusterSample(x, z, cx, cz,
                length * 0.86D, width * 0.94D, rotation, height * 0.45D,
                mix(seed ^ 0x71d39bL));
        SeaStackSample tower = slicedTowerSample(x, z,
                cx - cos * length * 0.10D * side,
                cz - sin * length * 0.10D * side,
                length * 0.68D, width * 0.82D, rotation + side * 0.07D,
                height * 0.80D, mix(seed ^ 0x3a95d1L),
                TowerProfile.CROOKED, 9);
        SeaStackSample lowerShelf = slantedSlabSample(x, z,
                cx + cos * length * 0.24D * side,
                cz + sin * length * 0.24D * side,
                length * 0.78D, width * 0.78D, rotation + side * 0.13D,
                42 + (int) Math.round(height * 0.34D),
                42 + (int) Math.round(height * 0.63D),
                mix(seed ^ 0x5c2ab1L), 13.0D * side);
        // The upper shelf is shifted across the axis by 0.16 of the width, so it overhangs the
        // lower shelf on the other side.
        SeaStackSample upperShelf = slantedSlabSample(x, z,
                cx - cos * length * 0.06D * side - sin * width * 0.16D,
                cz - sin * length * 0.06D * side + cos * width * 0.16D,
                length * (broadUpperShelf ? 0.82D : 0.69D),
                width * (broadUpperShelf ? 0.86D : 0.73D),
                rotation - side * 0.17D,
                42 + (int) Math.round(height * 0.58D),
                42 + (int) Math.round(height * 0.86D),
                mix(seed ^ 0x2e7d91L), -16.0D * side);
        // Broad tops also get a continuous slab under the upper shelf.
        SeaStackSample upperShelfConnector = broadUpperShelf
                ? continuousSlantedSlabSample(x, z,
                cx - cos * length * 0.06D * side - sin * width * 0.16D,
                cz - sin * length * 0.06D * side + cos * width * 0.16D,
                length * 0.82D, width * 0.86D, rotation - side * 0.17D,
                42 + (int) Math.round(height * 0.58D),
                42 + (int) Math.round(height * 0.84D),
                -16.0D * side)
                : null;
        SeaStackSample buttress = slicedTowerSample(x, z,
                cx + cos * length * 0.39D * side,
                cz + sin * length * 0.39D * side,
                length * 0.43D, width * 0.62D, rotation - side * 0.24D,
                height * 0.58D, mix(seed ^ 0x4bd231L),
                TowerProfile.SLAB, 7);
        // The base and tower are merged apart from the shelves and buttress. A null connector
        // drops out in the innermost merge.
        return mergeSeaStackSamples(mergeSeaStackSamples(base, tower),
                mergeSeaStackSamples(lowerShelf,
                        mergeSeaStackSamples(mergeSeaStackSamples(upperShelf, upperShelfConnector), buttress)));
    }

}
