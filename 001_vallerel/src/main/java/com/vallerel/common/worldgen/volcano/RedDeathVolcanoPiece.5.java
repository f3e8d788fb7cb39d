package com.vallerel.common.worldgen.volcano;
import net.minecraft.class_3443;

// Sea-stack shape builders that combine several sampled slabs, towers and arches into composite
// stack samples, plus the archetype dispatcher that picks one of them.
public final class RedDeathVolcanoPiece extends class_3443 {

    private enum TowerProfile {
        TAPERED,
        CROOKED,
        SLAB
    }

    private static SeaStackSample hookedCrownComplexSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash) {
        // The hook side is fixed per stack by its hash. Every offset and slant below is multiplied
        // by it, so the whole complex mirrors along the long axis.
        double direction = unitDouble(mix(pHash ^ 0x27d13L)) < 0.5D ? -1.0D : 1.0D;
        double cos = Math.cos(pRotation);
        double sin = Math.sin(pRotation);
        SeaStackSample trunk = slicedTowerSample(
                pDeltaX,
                pDeltaZ,
                pCenterX - cos * pLongAxis * 0.28D * direction,
                pCenterZ - sin * pLongAxis * 0.28D * direction,
                pLongAxis * 0.68D,
                pShortAxis * 0.82D,
                pRotation,
                pPeakHeight * 0.88D,
                mix(pHash ^ 0x4a83c1L),
                TowerProfile.CROOKED,
                9);
        SeaStackSample lowerCrown = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.12D * direction,
                pCenterZ + sin * pLongAxis * 0.12D * direction,
                pLongAxis * 0.76D,
                pShortAxis * 0.74D,
                pRotation + direction * 0.07D,
                42 + (int) Math.round(pPeakHeight * 0.42D),
                42 + (int) Math.round(pPeakHeight * 0.62D),
                mix(pHash ^ 0x35b971L),
                18.0D * direction);
        SeaStackSample upperHook = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.54D * direction - sin * pShortAxis * 0.12D,
                pCenterZ + sin * pLongAxis * 0.54D * direction + cos * pShortAxis * 0.12D,
                pLongAxis * 0.68D,
                pShortAxis * 0.7D,
                pRotation + direction * 0.15D,
                42 + (int) Math.round(pPeakHeight * 0.52D),
                42 + (int) Math.round(pPeakHeight * 0.79D),
                mix(pHash ^ 0x714bc9L),
                14.0D * direction);
        SeaStackSample hookTip = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.86D * direction - sin * pShortAxis * 0.18D,
                pCenterZ + sin * pLongAxis * 0.86D * direction + cos * pShortAxis * 0.18D,
                pLongAxis * 0.4D,
                pShortAxis * 0.5D,
                pRotation + direction * 0.26D,
                42 + (int) Math.round(pPeakHeight * 0.64D),
                42 + (int) Math.round(pPeakHeight * 0.84D),
                mix(pHash ^ 0x5dc12bL),
                8.0D * direction);
        SeaStackSample buttress = slicedTowerSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.35D * direction,
                pCenterZ + sin * pLongAxis * 0.35D * direction,
                pLongAxis * 0.46D,
                pShortAxis * 0.62D,
                pRotation - direction * 0.2D,
                pPeakHeight * 0.6D,
                mix(pHash ^ 0x2e69d1L),
                TowerProfile.SLAB,
                6);
        // The pieces are merged pairwise. The result is the union of all five at this column, so
        // any single piece may return null.
        return mergeSeaStackSamples(
                mergeSeaStackSamples(trunk, buttress),
                mergeSeaStackSamples(lowerCrown, mergeSeaStackSamples(upperHook, hookTip)));
    }

    private static SeaStackSample doubleWindowMassSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash) {
        SeaStackSample mass = slicedTowerSample(
                pDeltaX,
                pDeltaZ,
                pCenterX,
                pCenterZ,
                pLongAxis * 0.94D,
                pShortAxis * 0.88D,
                pRotation,
                pPeakHeight * 0.9D,
                mix(pHash ^ 0x6a2d31L),
                TowerProfile.SLAB,
                9);
        // Without the tower at this column, no apron or roof is built. The double-window shape
        // stays within the tower's footprint.
        if (mass == null) {
            return null;
        }
        SeaStackSample apron = continuousGroundedApronSample(
                pDeltaX,
                pDeltaZ,
                pCenterX,
                pCenterZ,
                pLongAxis * 1.02D,
                pShortAxis * 0.97D,
                pRotation,
                42 + (int) Math.ceil(pPeakHeight * 0.9D / 9.0D) + 2,
                pHash ^ 0x5c7ab31dL);
        mass = mergeSeaStackSamples(mass, apron);
        double cos = Math.cos(pRotation);
        double sin = Math.sin(pRotation);
        // Converts the column into the stack's own frame: rotatedX runs along the long axis and
        // rotatedZ across it, so the windows and edge tests below hold for any rotation.
        double localX = pDeltaX - pCenterX;
        double localZ = pDeltaZ - pCenterZ;
        double rotatedX = localX * cos + localZ * sin;
        double rotatedZ = -localX * sin + localZ * cos;
        // The cross-axis distance is normalised against 56% of the short axis, floored at 1 so a
        // very thin stack cannot divide by a tiny number. Columns with cross above 1 keep both
        // windows closed.
        double cross = Math.abs(rotatedZ) / Math.max(1.0D, pShortAxis * 0.56D);
        if (cross <= 1.0D) {
            // The elliptical profile gives 1 on the centre line and 0 at the window's side, so
            // each opening is tallest in the middle and closes toward its edges. With peak 40, the
            // first window top is 42 + round(40 * 0.70) = 70 at the centre and 42 + round(40 *
            // 0.48) = 61 at the side.
            double archCurve = Math.sqrt(Math.max(0.0D, 1.0D - cross * cross));
            double firstDistance = Math.abs(rotatedX + pLongAxis * 0.38D);
            double secondDistance = Math.abs(rotatedX - pLongAxis * 0.34D);
            // The two windows sit on opposite sides of the centre, at -0.38 and +0.34 of the long
            // axis. The else-if means a column is carved by at most one window, and the first
            // takes priority where they overlap.
            if (firstDistance <= pLongAxis * 0.24D) {
                int openingTop = 42
                        + (int) Math.round(pPeakHeight * (0.48D + archCurve * 0.22D));
                // Starting the cut at 40, below the base level 42, opens the first window right
                // down to the water.
                mass = mass.without(SeaStackSample.span(40, openingTop));
            } else if (secondDistance <= pLongAxis * 0.21D) {
                // The second window starts 8% of the peak above base, so a sill of rock stays
                // beneath it.
                int openingBottom = 42 + (int) Math.round(pPeakHeight * 0.08D);
                int openingTop = 42
                        + (int) Math.round(pPeakHeight * (0.5D + archCurve * 0.2D));
                mass = mass.without(SeaStackSample.span(openingBottom, openingTop));
            }
        }
        // Carving can leave short floating pieces under the roof. Intervals detached above 54% of
        // the peak and shorter than 6 are removed before the roof slabs are added, so the roofs
        // themselves are never trimmed.
        mass = removeShortDetachedIntervals(mass,
                42 + (int) Math.round(pPeakHeight * 0.54D), 6);
        double roofLeftCenterX = pCenterX - cos * pLongAxis * 0.3D;
        double roofLeftCenterZ = pCenterZ - sin * pLongAxis * 0.3D;
        SeaStackSample roofLeft = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                roofLeftCenterX,
                roofLeftCenterZ,
                pLongAxis * 0.58D,
                pShortAxis * 0.94D,
                pRotation - 0.12D,
                42 + (int) Math.round(pPeakHeight * 0.69D),
                42 + (int) Math.round(pPeakHeight * 0.84D),
                mix(pHash ^ 0x41c7d9L),
                15.0D);
        // The connector shares the left roof's centre and rotation but has no hash, so it stays
        // continuous where the sampled left roof may break up. It merges with the left roof to
        // keep it joined to the mass.
        SeaStackSample roofConnector = continuousSlantedSlabSample(
                pDeltaX,
                pDeltaZ,
                roofLeftCenterX,
                roofLeftCenterZ,
                pLongAxis * 0.56D,
                pShortAxis * 0.88D,
                pRotation - 0.12D,
                42 + (int) Math.round(pPeakHeight * 0.68D),
                42 + (int) Math.round(pPeakHeight * 0.82D),
                15.0D);
        SeaStackSample roofRight = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.34D,
                pCenterZ + sin * pLongAxis * 0.34D,
                pLongAxis * 0.56D,
                pShortAxis * 0.88D,
                pRotation + 0.14D,
                42 + (int) Math.round(pPeakHeight * 0.65D),
                42 + (int) Math.round(pPeakHeight * 0.81D),
                mix(pHash ^ 0x26ba51L),
                -18.0D);
        SeaStackSample brokenFin = shelvedMassSample(
                pDeltaX,
                pDeltaZ,
                pCenterX - cos * pLongAxis * 0.34D + sin * pShortAxis * 0.12D,
                pCenterZ - sin * pLongAxis * 0.34D - cos * pShortAxis * 0.12D,
                pLongAxis * 0.52D,
                pShortAxis * 0.58D,
                pRotation + 0.22D,
                pPeakHeight * 0.82D,
                mix(pHash ^ 0x783ab1L));
        SeaStackSample result = mergeSeaStackSamples(
                mass,
                mergeSeaStackSamples(
                        mergeSeaStackSamples(
                                mergeSeaStackSamples(roofLeft, roofConnector),
                                roofRight),
                        brokenFin));
        // Both thresholds use ceil, so a small positive peak still puts them at least one block
        // above base.
        int firstSliceJoinY = 42 + (int) Math.ceil(pPeakHeight * 0.14D);
        int lowEdgeCapY = 42 + (int) Math.ceil(pPeakHeight * 0.22D);
        double detachedEdgeMetric = continuousFootprintMetric(rotatedX, rotatedZ, pLongAxis * 0.9D,
                pShortAxis * 0.78D);
        // Drop low, isolated remnants at the far ends of the footprint.
        boolean lowExtremeEdgeRemnant = result != null
                && result.solidAt(42)
                && result.surfaceY() <= lowEdgeCapY
                && detachedEdgeMetric > 1.0D
                && (rotatedX < -pLongAxis * 0.86D
                || rotatedX > pLongAxis * 0.82D && rotatedZ < -pShortAxis * 0.68D);
        if (lowExtremeEdgeRemnant) {
            return null;
        }
        // A column that is solid at base but empty at the first slice join, on the left side
        // beyond 30% of the long axis and outside the footprint, is a stub cut off from the main
        // mass. It is dropped.
        if (result != null
                && result.solidAt(42)
                && !result.solidAt(firstSliceJoinY)
                && rotatedX < -pLongAxis * 0.30D
                && detachedEdgeMetric > 1.0D) {
            return null;
        }
        return result;
    }

    private static SeaStackSample fusedBridgeComplexSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash) {
        double cos = Math.cos(pRotation);
        double sin = Math.sin(pRotation);
        SeaStackSample bridge = bridgeStackSample(
                pDeltaX,
                pDeltaZ,
                pCenterX - cos * pLongAxis * 0.14D,
                pCenterZ - sin * pLongAxis * 0.14D,
                pLongAxis * 0.88D,
                pShortAxis * 0.94D,
                pRotation - 0.05D,
                pPeakHeight * 0.92D,
                mix(pHash ^ 0x283fd1L),
                true);
        SeaStackSample crown = cantileverStackSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.63D - sin * pShortAxis * 0.16D,
                pCenterZ + sin * pLongAxis * 0.63D + cos * pShortAxis * 0.16D,
                pLongAxis * 0.56D,
                pShortAxis * 0.72D,
                pRotation + 0.24D,
                pPeakHeight * 0.72D,
                mix(pHash ^ 0x6d15b9L),
                true);
        SeaStackSample backplate = shelvedMassSample(
                pDeltaX,
                pDeltaZ,
                pCenterX - cos * pLongAxis * 0.22D + sin * pShortAxis * 0.24D,
                pCenterZ - sin * pLongAxis * 0.22D - cos * pShortAxis * 0.24D,
                pLongAxis * 0.66D,
                pShortAxis * 0.76D,
                pRotation - 0.18D,
                pPeakHeight * 0.90D,
                mix(pHash ^ 0x3b92e1L));
        return mergeSeaStackSamples(mergeSeaStackSamples(bridge, crown), backplate);
    }

    private static SeaStackSample leaningBladeComplexSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash) {
        SeaStackSample blade = leaningBladeSample(
                pDeltaX,
                pDeltaZ,
                pCenterX,
                pCenterZ,
                pLongAxis * 0.82D,
                pShortAxis * 0.82D,
                pRotation,
                pPeakHeight * 0.94D,
                mix(pHash ^ 0x52a9d1L),
                11);
        double cos = Math.cos(pRotation);
        double sin = Math.sin(pRotation);
        double companionCenterX = pCenterX - cos * pLongAxis * 0.50D - sin * pShortAxis * 0.16D;
        double companionCenterZ = pCenterZ - sin * pLongAxis * 0.50D + cos * pShortAxis * 0.16D;
        SeaStackSample companion = leaningBladeSample(
                pDeltaX,
                pDeltaZ,
                companionCenterX,
                companionCenterZ,
                pLongAxis * 0.56D,
                pShortAxis * 0.72D,
                pRotation - 0.31D,
                pPeakHeight * 0.64D,
                mix(pHash ^ 0x19c7b3L),
                8);
        // This is the bottom of the blade's top slice. The blade is built from 11 slices of its
        // own height, peak * 0.94, so 10/11 of that height is its start. With peak 55 the height
        // is 51.7, and floor(47.0) gives 42 + 47 = 89.
        int bladeCrownBottom = 42
                + (int) Math.floor(pPeakHeight * 0.94D * 10.0D / 11.0D);
        // A minimum length of 1 trims only single-block leftovers detached above the blade's
        // crown.
        blade = removeShortDetachedIntervals(blade, bladeCrownBottom, 1);
        SeaStackSample companionButtress = continuousSlantedSlabSample(
                pDeltaX,
                pDeltaZ,
                companionCenterX,
                companionCenterZ,
                pLongAxis * 0.59D,
                pShortAxis * 0.68D,
                pRotation - 0.31D,
                38,
                42 + (int) Math.round(pPeakHeight * 0.47D),
                7.0D);
        SeaStackSample lowShelf = tableStackSample(
                pDeltaX,
                pDeltaZ,
                pCenterX + cos * pLongAxis * 0.42D,
                pCenterZ + sin * pLongAxis * 0.42D,
                pLongAxis * 0.62D,
                pShortAxis * 0.80D,
                pRotation + 0.17D,
                pPeakHeight * 0.52D,
                mix(pHash ^ 0x7482d1L));
        SeaStackSample upperConnector = slantedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX - cos * pLongAxis * 0.10D + sin * pShortAxis * 0.10D,
                pCenterZ - sin * pLongAxis * 0.10D - cos * pShortAxis * 0.10D,
                pLongAxis * 0.78D,
                pShortAxis * 0.72D,
                pRotation - 0.11D,
                42 + (int) Math.round(pPeakHeight * 0.50D),
                42 + (int) Math.round(pPeakHeight * 0.79D),
                mix(pHash ^ 0x43bd21L),
                -13.0D);
        SeaStackSample mass = mergeSeaStackSamples(
                mergeSeaStackSamples(blade, mergeSeaStackSamples(companion, companionButtress)),
                mergeSeaStackSamples(lowShelf, upperConnector));
        if (mass == null) {
            return null;
        }
        double localX = pDeltaX - pCenterX;
        double localZ = pDeltaZ - pCenterZ;
        double rotatedX = localX * cos + localZ * sin;
        double rotatedZ = -localX * sin + localZ * cos;
        double openingHalfWidth = pShortAxis * 0.36D;
        // The opening is off-centre, running from -0.24 to +0.30 of the long axis. Its bottom at
        // 40 is below base, so it makes a sea arch through the merged mass.
        if (rotatedX >= -pLongAxis * 0.24D
                && rotatedX <= pLongAxis * 0.30D
                && Math.abs(rotatedZ) <= openingHalfWidth) {
            double cross = Math.abs(rotatedZ) / openingHalfWidth;
            double archCurve = Math.sqrt(Math.max(0.0D, 1.0D - cross * cross));
            int openingTop = 42
                    + (int) Math.round(pPeakHeight * (0.43D + archCurve * 0.18D));
            mass = mass.without(SeaStackSample.span(
                    40,
                    openingTop));
        }
        // Carving can empty a column entirely. That case is reported as null, the same as no stack
        // at this column.
        return mass.isEmpty() ? null : mass;
    }

    // Picks one of seven major stack shapes; the split, cantilever, branch and table shapes get an extra shoulder.
    static SeaStackSample majorStackArchetypeSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash,
            int pArchetype) {
        // floorMod maps negative archetype values into 0..6 as well. Index 6, and anything
        // congruent to it, goes to the table shape through the default branch.
        int archetype = Math.floorMod(pArchetype, 7);
        SeaStackSample sample = switch (archetype) {
            case 0 -> archedMassSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash, true);
            case 1 -> archedMassSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash, false);
            case 2 -> splitStackSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash, true);
            case 3 -> cantileverStackSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash, false);
            case 4 -> bridgeStackSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash, false);
            case 5 -> crookedBranchSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash);
            default -> tableStackSample(
                    pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                    pRotation, pPeakHeight, pHash);
        };
        SeaStackSample mass = sample;
        if (archetype == 2 || archetype == 3 || archetype == 5 || archetype == 6) {
            // The shoulder's side comes from its own salted hash. It is fixed for a given pHash
            // but independent of the choices made inside the archetype builders.
            double direction = unitDouble(mix(pHash ^ 0x6c31d9L)) < 0.5D ? -1.0D : 1.0D;
            double cos = Math.cos(pRotation);
            double sin = Math.sin(pRotation);
            SeaStackSample shoulder = shelvedMassSample(
                    pDeltaX,
                    pDeltaZ,
                    pCenterX + cos * pLongAxis * 0.15D * direction - sin * pShortAxis * 0.20D,
                    pCenterZ + sin * pLongAxis * 0.15D * direction + cos * pShortAxis * 0.20D,
                    pLongAxis * 0.72D,
                    pShortAxis * 0.82D,
                    pRotation + direction * 0.16D,
                    pPeakHeight * 0.88D,
                    mix(pHash ^ 0x24bd71L));
            // The shoulder is merged after the switch. It therefore fills in columns where the
            // archetype returned null, as far as mergeSeaStackSamples allows.
            mass = mergeSeaStackSamples(mass, shoulder);
        }
        return mass;
    }

    private static SeaStackSample archedMassSample(
            int pDeltaX,
            int pDeltaZ,
            double pCenterX,
            double pCenterZ,
            double pLongAxis,
            double pShortAxis,
            double pRotation,
            double pPeakHeight,
            long pHash,
            boolean pWaterArch) {
        // The tower uses the full axes and peak with 9 slices. Null means the column lies outside
        // the stack, and the whole archetype is skipped there.
        SeaStackSample mass = slicedTowerSample(
                pDeltaX, pDeltaZ, pCenterX, pCenterZ, pLongAxis, pShortAxis,
                pRotation, pPeakHeight, pHash, TowerProfile.SLAB, 9);
        if (mass == null) {
            return null;
        }
        SeaStackSample apron = groundedApronSample(
                pDeltaX, pDeltaZ, pCenterX, pCenterZ,
                pLongAxis * 1.12D, pShortAxis * 1.10D, pRotation,
                42 + (int) Math.ceil(pPeakHeight / 9.0D) + 2,
                pHash ^ 0x632be59bd9b4e019L);
        mass = mergeSeaStackSamples(mass, apron);
        double cos = Math.cos(pRotation);
        double sin = Math.sin(pRotation);
        double localX = pDeltaX - pCenterX;
        double localZ = pDeltaZ - pCenterZ;
        double rotatedX = localX * cos + localZ * sin;
        double rotatedZ = -localX * sin + localZ * cos;
        // The water arch cuts a wider tunnel than the dry arch: 38% against 27% of the short axis.
        double tunnelHalfWidth = pShortAxis * (pWaterArch ? 0.38D : 0.27D);
        if (Math.abs(rotatedX) <= pLongAxis * 1.18D && Math.abs(rotatedZ) <= tunnelHalfWidth) {
            double cross = Math.abs(rotatedZ) / tunnelHalfWidth;
            double archCurve = Math.sqrt(Math.max(0.0D, 1.0D - cross * cross));
            // A water arch opens from 40, below base, so the sea runs through it. A dry arch keeps
            // a floor 17% of the peak above base.
            int openingBottom = pWaterArch
                    ? 40
                    : 42 + (int) Math.round(pPeakHeight * 0.17D);
            int openingTop = 42 + (int) Math.round(
                    pPeakHeight * (pWaterArch ? 0.40D : 0.42D)
                            + pPeakHeight * (pWaterArch ? 0.30D : 0.23D) * archCurve);
            mass = mass.without(SeaStackSample.span(openingBottom, openingTop));
        }
        // The band from 0.84 to 1.30 tunnel half-widths overlaps the tunnel's own edge. Refilling
        // it from base up gives solid walls beside the opening, even where the tower was thin. The
        // refill runs after the carve, so it wins inside the overlap.
        double abutmentDistance = Math.abs(rotatedZ) / tunnelHalfWidth;
        if (Math.abs(rotatedX) <= pLongAxis * 1.12D && abutmentDistance >= 0.84D && abutmentDistance <= 1.30D) {
            int abutmentTop = 42
                    + (int) Math.round(pPeakHeight * (pWaterArch ? 0.52D : 0.62D));
            mass = mass.merge(SeaStackSample.span(
                    42,
                    abutmentTop));
        }
        int beamBottom = 42
                + (int) Math.round(pPeakHeight * (pWaterArch ? 0.48D : 0.56D));
        int beamTop = 42
                + (int) Math.round(pPeakHeight * (pWaterArch ? 0.72D : 0.67D));
        // The crown beam is added last and spans the tunnel. Its bottom, at 48% or 56% of the
        // peak, lies above the top of the opening's side edges.
        SeaStackSample crownBeam = elevatedSlabSample(
                pDeltaX,
                pDeltaZ,
                pCenterX,
                pCenterZ,
                pLongAxis * 1.01D,
                pShortAxis * 0.96D,
                pRotation,
                beamBottom,
                beamTop,
                pHash ^ 0x71db3L);
        mass = mergeSeaStackSamples(mass, crownBeam);
        return mass != null && !mass.isEmpty() ? mass : null;
    }

}
