package com.vallerel.common.worldgen.volcano;
import java.util.List;
import net.minecraft.class_3443;

public final class RedDeathVolcanoPiece extends class_3443 {

    private enum StackScale {
        HERO,
        MAJOR,
        MINOR,
        REEF
    }

    private record StackPlacement(
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double maximumDimension,
            double rotation,
            double peakHeight,
            double footprintRadius,
            double queryMargin,
            long hash,
            int templateIndex
    ) {
    }

    record SeaStackPlacementProbe(
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double maximumDimension,
            double footprintRadius,
            double queryMargin
    ) {
    }

    record SeaStackPlacementStats(
            int totalCount,
            int visibleCount,
            int submergedCount,
            int shallowCount,
            int readableCount,
            int toweringCount,
            int giantCount,
            int protectedSilhouetteCount,
            int islandCenteredCount,
            int deepLargeOverlapPairCount,
            int occludingSmallStackCount,
            double minimumLargeSeparationRatio,
            int distinctRotationBuckets,
            double minimumDimension,
            double maximumDimension,
            double minimumRelief,
            double maximumRelief,
            long fingerprint,
            int[] templateCounts,
            int[] radialBands,
            int[] angularSectors
    ) {
        // Defensive copies so the stats stay immutable.
        SeaStackPlacementStats {
            templateCounts = (int[]) templateCounts.clone();
            radialBands = (int[]) radialBands.clone();
            angularSectors = (int[]) angularSectors.clone();
        }

        public int[] templateCounts() {
            return (int[]) templateCounts.clone();
        }

        public int[] radialBands() {
            return (int[]) radialBands.clone();
        }

        public int[] angularSectors() {
            return (int[]) angularSectors.clone();
        }
    }

    private static int compareLargeStackPriority(StackPlacement first, StackPlacement second) {
        int maximumDimensionOrder = Double.compare(first.maximumDimension(), second.maximumDimension());
        if (maximumDimensionOrder != 0) {
            return maximumDimensionOrder;
        }

        // Ties on size are broken by a salted hash of each stack's own hash, so equal-size stacks
        // still get a fixed, seed-dependent order that does not follow raw hash order.
        long firstPriority = mix(first.hash() ^ 0x63D8F2AL);
        long secondPriority = mix(second.hash() ^ 0x63D8F2AL);
        // Unsigned comparison keeps the order total across the full 64-bit range of mixed values,
        // so negative longs do not all sort below positive ones.
        return Long.compareUnsigned(firstPriority, secondPriority);
    }

    private static StackPlacement stackPlacementCandidateForCell(int cellX, int cellZ, long shapeSeed, int cellSize, StackScale scale) {
        long scaleSalt = switch (scale) {
            case HERO -> 79598289L;
            case MAJOR -> 108778129L;
            case MINOR -> 52086231L;
            case REEF -> 94969011L;
        };

        // Each scale has its own salt, so the same cell coordinates roll independently for hero,
        // major, minor and reef stacks.
        long hash = mix(shapeSeed ^ scaleSalt ^ cellX * 341873128712L ^ cellZ * 132897987541L);
        int probeX = cellX * cellSize + cellSize / 2;
        int probeZ = cellZ * cellSize + cellSize / 2;

        double localDensity = coherentNoise(
                probeX,
                probeZ,
                shapeSeed ^ 0x21F8B3L,
                scale == StackScale.HERO ? 430.0D : 285.0D
        );
        double density = switch (scale) {
            case HERO -> Math.clamp(0.68D + localDensity * 0.10D, 0.52D, 0.78D);
            case MAJOR -> Math.clamp(0.78D + localDensity * 0.12D, 0.62D, 0.90D);
            case MINOR -> Math.clamp(0.84D + localDensity * 0.10D, 0.70D, 0.96D);
            case REEF -> Math.clamp(0.72D + localDensity * 0.12D, 0.54D, 0.90D);
        };

        // The smaller absolute coordinate is the distance to the nearer of the two axes through
        // the origin, not only the north-south one.
        double distanceFromNorthSouthAxis = Math.min(Math.abs(probeX), Math.abs(probeZ));
        // Squared fade: at 48 blocks from an axis the fade is (1 - 0.5)^2 = 0.25, which adds 0.06
        // to reef density; from 96 blocks on it adds nothing.
        double axisFade = 1.0D - Math.clamp(distanceFromNorthSouthAxis / 96.0D, 0.0D, 1.0D);
        axisFade *= axisFade;
        density += switch (scale) {
            case HERO -> 0.0D;
            case MAJOR -> 0.0D;
            case MINOR -> axisFade * 0.10D;
            case REEF -> axisFade * 0.24D;
        };
        // The cap at 0.985 keeps every cell able to come up empty, even right on an axis.
        density = Math.clamp(density, 0.0D, 0.985D);
        // A roll above the density leaves the cell empty, so density is the chance of a candidate
        // before the spacing and coastline checks.
        if (unitDouble(hash) > density) {
            return null;
        }

        // The hero spacing test runs only after the density roll passes, so a cell can lose to a
        // neighbour that is itself rejected later and leave both cells empty.
        if (scale == StackScale.HERO
                && !winsTangentialHeroSpacing(cellX, cellZ, shapeSeed, hash)) {
            return null;
        }

        double jitterRadius = cellSize * switch (scale) {
            case HERO -> 0.40D;
            case MAJOR -> 0.38D;
            case MINOR -> 0.40D;
            case REEF -> 0.42D;
        };
        // The jitter stays within 0.40 to 0.42 of the cell size on each side of the centre, so a
        // centre never leaves its own cell.
        double centerX = cellX * (double) cellSize + cellSize * 0.50D
                + (unitDouble(mix(hash ^ 0x52B91L)) * 2.0D - 1.0D) * jitterRadius;
        double centerZ = cellZ * (double) cellSize + cellSize * 0.50D
                + (unitDouble(mix(hash ^ 0x7DA31L)) * 2.0D - 1.0D) * jitterRadius;

        // unitDouble is taken to lie in [0, 1), so floor of six times it gives a template index
        // from 0 to 5, matching the six template counters.
        int archetype = (int) Math.floor(unitDouble(mix(hash ^ 0x7C21A9L)) * 6.0D);
        double sizeRoll = unitDouble(mix(hash ^ 0x7CB219L));
        // An exponent below one pushes rolls toward large sizes; the reef exponent above one
        // favours small reefs. For example, a roll of 0.5 gives about 0.53 for most scales and
        // 0.45 for reefs.
        double skewedSizeRoll = Math.pow(sizeRoll, scale == StackScale.REEF ? 1.15D : 0.92D);
        double maximumDimension = switch (scale) {
            // Hero stacks span 115 to 230 across the full roll, so the 190 giant threshold in the
            // stats can be met only by heroes.
            case HERO -> 115.0D + skewedSizeRoll * 115.0D;
            case MAJOR -> 68.0D + skewedSizeRoll * 77.0D;
            case MINOR -> 44.0D + skewedSizeRoll * 48.0D;
            case REEF -> 18.0D + skewedSizeRoll * 34.0D;
        };

        HeroSeaStackTemplates.ScaledDimensions dimensions =
                HeroSeaStackTemplates.scaledDimensions(archetype, maximumDimension);
        double footprintRadius = Math.hypot(dimensions.longAxisRadius(), dimensions.shortAxisRadius());
        // The query margin is the footprint plus a border of 10 for heroes or 5 for the others.
        // The outer-boundary test uses this margin, so the whole margin has to fit at sea.
        double queryMargin = footprintRadius + (scale == StackScale.HERO ? 10.0D : 5.0D);

        double centerRadius = Math.hypot(centerX, centerZ);
        double innerCoast = coastlineRadius((int) Math.round(centerX), (int) Math.round(centerZ), shapeSeed);
        // Large footprints may reach up to 20 blocks toward the coast before being refused; small
        // ones still keep at least 4 blocks of clearance.
        double clearance = Math.max(4.0D, footprintRadius - 20.0D);
        // This is a quick centre-only check; the 32-point ring check after it tests the footprint
        // edge.
        if (centerRadius < innerCoast + clearance) {
            return null;
        }
        if (!placementRespectsCoastline(centerX, centerZ, footprintRadius, shapeSeed)) {
            return null;
        }
        if (!placementFitsOuterBoundary(centerX, centerZ, queryMargin, shapeSeed)) {
            return null;
        }

        double rotation = phase(hash, 185631L);
        return new StackPlacement(
                centerX,
                centerZ,
                dimensions.longAxisRadius(),
                dimensions.shortAxisRadius(),
                maximumDimension,
                rotation,
                dimensions.height(),
            footprintRadius,
            queryMargin,
                hash,
                archetype
        );
    }

    private static boolean placementRespectsCoastline(double centerX, double centerZ, double footprintRadius, long shapeSeed) {
        for (int sample = 0; sample < 32; sample++) {
            double theta = sample * 6.283185307179586D / 32.0D;
            double sampleX = centerX + Math.cos(theta) * footprintRadius;
            double sampleZ = centerZ + Math.sin(theta) * footprintRadius;
            double radius = Math.hypot(sampleX, sampleZ);
            double coast = coastlineRadius((int) Math.round(sampleX), (int) Math.round(sampleZ), shapeSeed);
            // The edge may cut up to 20 blocks inside the local coast, which matches the clearance
            // slack used for the centre.
            if (radius < coast - 20.0D) {
                return false;
            }
        }
        return true;
    }

    private static boolean placementFitsOuterBoundary(double centerX, double centerZ, double queryMargin, long shapeSeed) {
        for (int sample = 0; sample < 32; sample++) {
            double theta = sample * 6.283185307179586D / 32.0D;
            double sampleX = centerX + Math.cos(theta) * queryMargin;
            double sampleZ = centerZ + Math.sin(theta) * queryMargin;
            double distance = Math.hypot(sampleX, sampleZ);
            double outerBoundary = seaStackOuterBoundary((int) Math.round(sampleX), (int) Math.round(sampleZ), shapeSeed);
            // Any one of the 32 sampled rim points beyond the outer boundary rejects the whole
            // stack.
            if (distance > outerBoundary) {
                return false;
            }
        }
        return true;
    }

    static SeaStackPlacementStats seaStackPlacementStats(long shapeSeed) {
        int total = 0;
        int visible = 0;
        int submerged = 0;
        int shallow = 0;
        int readable = 0;
        int towering = 0;
        int giant = 0;
        int protectedSilhouette = 0;
        int[] templateCounts = new int[6];
        int[] radialBands = new int[4];
        int[] angularSectors = new int[8];
        boolean[] rotationBuckets = new boolean[24];
        double minimumDimension = Double.POSITIVE_INFINITY;
        double maximumDimension = Double.NEGATIVE_INFINITY;
        double minimumRelief = Double.POSITIVE_INFINITY;
        double maximumRelief = Double.NEGATIVE_INFINITY;
        long fingerprint = 7640891576956012809L;

        List<StackPlacement> placements = seaStackField(shapeSeed).placements();
        for (StackPlacement placement : placements) {
            total++;
            // This relies on templateIndex being 0 to 5, as set from the archetype roll.
            templateCounts[placement.templateIndex()]++;
            // Stacks rise from a base of 42, so a peak height under 21 leaves the top below 63 and
            // counts as submerged.
            double surfaceY = 42.0D + placement.peakHeight();
            if (surfaceY < 63.0D) {
                submerged++;
            } else {
                visible++;
                if (surfaceY < 75.0D) {
                    shallow++;
                } else if (surfaceY < 100.0D) {
                    readable++;
                } else {
                    towering++;
                }
            }

            if (placement.maximumDimension() >= 190.0D) {
                giant++;
            }
            if (placement.maximumDimension() >= 90.0D) {
                protectedSilhouette++;
            }

            minimumDimension = Math.min(minimumDimension, placement.maximumDimension());
            maximumDimension = Math.max(maximumDimension, placement.maximumDimension());
            minimumRelief = Math.min(minimumRelief, placement.peakHeight());
            maximumRelief = Math.max(maximumRelief, placement.peakHeight());

            double radialDistance = Math.hypot(placement.centerX(), placement.centerZ());
            // The bands are 125 blocks wide starting at 455; anything from 705 outward is counted
            // in the last band.
            int radialBand = radialDistance < 455.0D ? 0
                    : radialDistance < 580.0D ? 1
                    : radialDistance < 705.0D ? 2
                    : 3;
            radialBands[radialBand]++;

            // Adding pi shifts atan2's range from -pi..pi to 0..2pi; the clamp catches the value 8
            // produced exactly at 2pi.
            int angularSector = (int) Math.floor((Math.atan2(placement.centerZ(), placement.centerX()) + Math.PI)
                    / 6.283185307179586D * angularSectors.length);
            angularSectors[Math.clamp(angularSector, 0, angularSectors.length - 1)]++;

            // The clamp keeps a rotation of exactly 2pi, or any value out of range, inside the 24
            // buckets.
            int rotationBucket = (int) Math.floor(placement.rotation() / 6.283185307179586D * rotationBuckets.length);
            rotationBuckets[Math.clamp(rotationBucket, 0, rotationBuckets.length - 1)] = true;

            // Rotating each double by a different amount keeps equal X and Z values from
            // cancelling in the XOR.
            long placementBits = placement.hash()
                    ^ Double.doubleToLongBits(placement.centerX())
                    ^ Long.rotateLeft(Double.doubleToLongBits(placement.centerZ()), 11)
                    ^ Long.rotateLeft(Double.doubleToLongBits(placement.maximumDimension()), 23)
                    ^ Long.rotateLeft(Double.doubleToLongBits(placement.peakHeight()), 37)
                    ^ ((long) placement.templateIndex() * -7046029254386353131L);
            // Rotating and multiplying after each stack makes the fingerprint depend on placement
            // order, not only on which stacks are in the set.
            fingerprint = Long.rotateLeft(fingerprint ^ mix(placementBits), 9) * -7723592293110705685L;
        }

        int islandCentered = 0;
        int deepLargeOverlap = 0;
        int occludingSmall = 0;
        // This stays positive infinity when there are fewer than two large stacks.
        double minimumLargeSeparation = Double.POSITIVE_INFINITY;
        // Pairs are taken only as left before right, so each large pair is measured once. Stacks
        // under 68 are skipped here but still count toward islandCentered.
        for (int leftIndex = 0; leftIndex < placements.size(); leftIndex++) {
            StackPlacement left = placements.get(leftIndex);
            if (isIslandLandAt((int) Math.round(left.centerX()), (int) Math.round(left.centerZ()), shapeSeed)) {
                islandCentered++;
            }
            if (left.maximumDimension() < 68.0D) {
                continue;
            }
            for (int rightIndex = leftIndex + 1; rightIndex < placements.size(); rightIndex++) {
                StackPlacement right = placements.get(rightIndex);
                if (right.maximumDimension() < 68.0D) {
                    continue;
                }
                double separation = largeStackSeparationRatio(left, right);
                minimumLargeSeparation = Math.min(minimumLargeSeparation, separation);
                if (separation < 0.72D) {
                    deepLargeOverlap++;
                }
            }
        }

        for (StackPlacement small : placements) {
            if (small.maximumDimension() >= 68.0D) {
                continue;
            }
            for (StackPlacement large : placements) {
                if (large.maximumDimension() < 90.0D) {
                    continue;
                }
                if (smallStackObscuresProtectedCore(small, large)) {
                    occludingSmall++;
                    // Each small stack is counted once, however many protected cores it hides.
                    break;
                }
            }
        }

        int distinctRotationBuckets = 0;
        for (boolean occupied : rotationBuckets) {
            if (occupied) {
                distinctRotationBuckets++;
            }
        }

        return new SeaStackPlacementStats(
                total,
                visible,
                submerged,
                shallow,
                readable,
                towering,
                giant,
                protectedSilhouette,
                islandCentered,
                deepLargeOverlap,
                occludingSmall,
                minimumLargeSeparation,
                distinctRotationBuckets,
                minimumDimension,
                maximumDimension,
                minimumRelief,
                maximumRelief,
                fingerprint,
                templateCounts,
                radialBands,
                angularSectors
        );
    }

    static List<SeaStackPlacementProbe> seaStackPlacementProbes(long shapeSeed) {
        return seaStackField(shapeSeed).placements().stream()
                .map(placement -> new SeaStackPlacementProbe(
                        placement.centerX(),
                        placement.centerZ(),
                        placement.longAxis(),
                        placement.shortAxis(),
                        placement.maximumDimension(),
                        placement.footprintRadius(),
                        placement.queryMargin()
                ))
                .toList();
    }

    private static int cellSize(StackScale scale) {
        return switch (scale) {
            case HERO -> 245;
            case MAJOR -> 108;
            case MINOR -> 38;
            case REEF -> 32;
        };
    }

    private static boolean winsTangentialHeroSpacing(int cellX, int cellZ, long shapeSeed, long hash) {
        final double rank = unitDouble(mix(hash ^ 0x592CB1L));
        return winsTangentialHeroPair(cellX, cellZ, -1, 0, shapeSeed, rank)
                && winsTangentialHeroPair(cellX, cellZ, 1, 0, shapeSeed, rank)
                && winsTangentialHeroPair(cellX, cellZ, 0, -1, shapeSeed, rank)
                && winsTangentialHeroPair(cellX, cellZ, 0, 1, shapeSeed, rank);
    }

    private static boolean winsTangentialHeroPair(
            int cellX,
            int cellZ,
            int offsetX,
            int offsetZ,
            long shapeSeed,
            double rank
    ) {
        // 245 and 122.5 match the hero cell size and its half, so this is the midpoint between the
        // two cell centres; changing the hero cell size without these constants breaks the
        // pairing.
        final double midpointX = (cellX + offsetX * 0.50D) * 245.0D + 122.5D;
        final double midpointZ = (cellZ + offsetZ * 0.50D) * 245.0D + 122.5D;
        // A horizontal neighbour pair counts as tangential when the midpoint lies more north-south
        // than east-west of the origin, that is, when the pair runs around the island rather than
        // outward from it.
        final boolean tangentialPair = offsetX != 0
                ? Math.abs(midpointZ) >= Math.abs(midpointX)
                : Math.abs(midpointX) >= Math.abs(midpointZ);
        // Radial neighbours are not contested here, so heroes can still line up one behind another
        // going outward.
        if (!tangentialPair) {
            return true;
        }

        final int neighborX = cellX + offsetX;
        final int neighborZ = cellZ + offsetZ;
        // The neighbour's rank is rebuilt from the neighbour's cell alone with a fixed salt, not
        // the hero scale salt, so both cells of a pair compute the same two ranks and at most one
        // of them wins.
        final long neighborHash = mix(shapeSeed ^ 0x4BE92D1L
                ^ neighborX * 341873128712L ^ neighborZ * 132897987541L);
        // Strict comparison means that on an exact tie neither cell wins the pair, so both are
        // dropped and none are kept twice.
        return rank > unitDouble(mix(neighborHash ^ 0x592CB1L));
    }

    static SeaStackSample heroStackArchetypeSample(
            int x,
            int z,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double rotation,
            double peakHeight,
            long hash,
            int archetype
    ) {
        return HeroSeaStackTemplates.sample(
                x,
                z,
                centerX,
                centerZ,
                longAxis,
                shortAxis,
                rotation,
                peakHeight,
                hash,
                archetype
        );
    }

    private static SeaStackSample carveExteriorHeroCove(
            SeaStackSample source,
            int x,
            int z,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double rotation,
            double peakHeight,
            long hash
    ) {
        if (source == null) {
            return null;
        }

        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double originX = x - centerX;
        double originZ = z - centerZ;
        double alongAxis = originX * cos + originZ * sin;
        double shortAxisLocal = -originX * sin + originZ * cos;
        double mouthCenter = (unitDouble(mix(hash ^ 0x2F8B1L)) * 2.0D - 1.0D) * longAxis * 0.16D;
        double mouthHalf = Math.clamp(
                longAxis * (0.095D + unitDouble(mix(hash ^ 0x63D19L)) * 0.030D),
                8.0D,
                15.0D
        );

        // Outside the cove mouth along the long axis the column is left unchanged.
        if (Math.abs(alongAxis - mouthCenter) > mouthHalf) {
            return source;
        }
        // The cove cuts in from one side only: from 1.30 short radii on the negative side to 0.22
        // on the positive side.
        if (shortAxisLocal < -shortAxis * 1.30D || shortAxisLocal > shortAxis * 0.22D) {
            return source;
        }

        double mouthArc = (alongAxis - mouthCenter) / mouthHalf;
        // The arch height falls off as a half ellipse: full rise at the mouth centre and none at
        // its edges.
        double arc = Math.sqrt(Math.max(0.0D, 1.0D - mouthArc * mouthArc));
        int floorTop = 47 + (int) Math.floor(unitDouble(mix(hash ^ 0x4C731L)) * 8.0D);
        int mouthRise = 8 + (int) Math.floor(unitDouble(mix(hash ^ 0x1AD59L)) * 9.0D);
        // The top is capped at 42 + 50 = 92. For example, floorTop 50, rise 12, arc 1 and peak 200
        // give 42 + round(50 + 12 + 2.4) = 106.
        int mouthTop = 42 + Math.min(50, (int) Math.round(
                floorTop + mouthRise * arc + Math.min(3.0D, peakHeight * 0.012D)
        ));

        // Cut the cove opening from y 40 up to the arch top; a fully cut column yields no sample.
        SeaStackSample carved = source.without(SeaStackSample.span(40, mouthTop));
        return carved.isEmpty() ? null : carved;
    }

    private static SeaStackSample doubleArchComplexSample(
            int x,
            int z,
            double centerX,
            double centerZ,
            double longAxis,
            double shortAxis,
            double rotation,
            double peakHeight,
            long hash
    ) {
        // Two offset arched masses joined by two slanted roof slabs.
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        SeaStackSample leftArch = archedMassSample(
                x,
                z,
                centerX - cos * longAxis * 0.18D,
                centerZ - sin * longAxis * 0.18D,
                longAxis * 0.78D,
                shortAxis * 0.94D,
                rotation - 0.09D,
                peakHeight * 0.88D,
                mix(hash ^ 0x3A71D9L),
                true
        );
        SeaStackSample rearArch = archedMassSample(
                x,
                z,
                centerX + cos * longAxis * 0.56D,
                centerZ + sin * longAxis * 0.56D,
                longAxis * 0.60D,
                shortAxis * 0.72D,
                rotation + 0.28D,
                peakHeight * 0.67D,
                mix(hash ^ 0x62CB51L),
                false
        );
        SeaStackSample leftRoof = slantedSlabSample(
                x,
                z,
                centerX - cos * longAxis * 0.24D,
                centerZ - sin * longAxis * 0.24D,
                longAxis * 0.56D,
                shortAxis * 0.82D,
                rotation - 0.13D,
                42 + (int) Math.round(peakHeight * 0.65D),
                42 + (int) Math.round(peakHeight * 0.78D),
                mix(hash ^ 0x19D7B3L),
                12.0D
        );
        SeaStackSample rightRoof = slantedSlabSample(
                x,
                z,
                centerX + cos * longAxis * 0.33D,
                centerZ + sin * longAxis * 0.33D,
                longAxis * 0.59D,
                shortAxis * 0.76D,
                rotation + 0.16D,
                42 + (int) Math.round(peakHeight * 0.61D),
                42 + (int) Math.round(peakHeight * 0.75D),
                mix(hash ^ 0x74C2A1L),
                -15.0D
        );
        // The merge order only groups the parts; the result is the union of both arches and both
        // roofs.
        return mergeSeaStackSamples(
                mergeSeaStackSamples(leftArch, rearArch),
                mergeSeaStackSamples(leftRoof, rightRoof)
        );
    }

}
