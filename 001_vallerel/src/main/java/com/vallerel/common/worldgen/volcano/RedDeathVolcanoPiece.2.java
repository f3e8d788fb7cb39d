package com.vallerel.common.worldgen.volcano;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1922;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3443;
import net.minecraft.class_3481;
import net.minecraft.class_5281;

public final class RedDeathVolcanoPiece extends class_3443 {

    enum SurfaceKind {
        BEACH,
        SHOAL,
        OCEAN_FLOOR,
        ROCK,
        HOT_ROCK,
        FISSURE,
        RIDGE,
        GULLY,
        SEA_STACK
    }

    record RestingSite(int offsetX, int rootY, int offsetZ) {
    }

    private record MountainSample(int height, SurfaceKind kind, boolean lava) {
    }

    record TerrainColumn(int surfaceY, SurfaceKind kind, boolean lava, SeaStackSample seaStack) {
        private TerrainColumn(int pSurfaceY, SurfaceKind pKind, boolean pLava) {
            this(pSurfaceY, pKind, pLava, null);
        }

        private boolean clearsToWater() {
            return this.kind == SurfaceKind.SHOAL || this.kind == SurfaceKind.OCEAN_FLOOR;
        }
    }

    static List<class_2680> generationReadinessMarkerStates(int pVersion) {
        // Only versions 0..255 fit, since the marker stores exactly eight bits, one block each.
        if (pVersion < 0 || pVersion >= 256) {
            throw new IllegalArgumentException("Helheim generation version does not fit its marker");
        }
        // Layout is four fixed magic blocks followed by eight version bits, least significant
        // first; version 5 (binary 00000101) puts field_23151 at offsets 4 and 6 and field_29032
        // at the other six.
        List<class_2680> states = new ArrayList<>(12);
        states.add(class_2246.field_23874.method_9564());
        states.add(class_2246.field_23876.method_9564());
        states.add(class_2246.field_23875.method_9564());
        states.add(class_2246.field_23880.method_9564());
        for (int bit = 0; bit < 8; bit++) {
            states.add((pVersion >>> bit & 1) == 0
                    ? class_2246.field_29032.method_9564()
                    : class_2246.field_23151.method_9564());
        }
        // The returned list cannot be modified.
        return List.copyOf(states);
    }

    private static int markerSafeGenerationVersion(int pVersion) {
        // Anything negative or 255 and above reads as 255, so a stored version always fits the
        // eight-bit marker; 300 becomes 255, and 254 stays 254.
        return pVersion >= 0 && pVersion < 255 ? pVersion : 255;
    }

    static int generationVersionFromTag(class_2487 pTag) {
        // Type id 3 is an int tag; a missing or differently typed entry counts as version 0.
        return pTag.method_10573("GenerationVersion", 3)
                ? markerSafeGenerationVersion(pTag.method_10550("GenerationVersion"))
                : 0;
    }

    static GenerationReadinessMarker inspectGenerationReadinessMarker(class_1922 pLevel, class_2338 pAnchor,
            int pMinBuildHeight, int pMaxBuildHeight) {
        // Twelve blocks are read straight upward from the base, in the same order the encoder
        // writes them.
        class_2338 base = generationReadinessMarkerBase(pAnchor, pMinBuildHeight, pMaxBuildHeight);
        List<class_2680> states = new ArrayList<>(12);
        for (int offset = 0; offset < 12; offset++) {
            states.add(pLevel.method_8320(base.method_10086(offset)));
        }
        return decodeGenerationReadinessMarker(states);
    }

    static GenerationReadinessMarker decodeGenerationReadinessMarker(List<class_2680> pStates) {
        // Any size other than twelve is treated as corrupt rather than absent.
        if (pStates.size() != 12) {
            return GenerationReadinessMarker.corrupt();
        }

        class_2680[] magic = new class_2680[]{
                class_2246.field_23874.method_9564(),
                class_2246.field_23876.method_9564(),
                class_2246.field_23875.method_9564(),
                class_2246.field_23880.method_9564()
        };

        int matchingMagic = 0;
        for (int index = 0; index < magic.length; index++) {
            // Only the block type is compared, so block properties on a magic position do not
            // matter.
            if (pStates.get(index).method_27852(magic[index].method_26204())) {
                matchingMagic++;
            }
        }
        // No magic block at all means no marker was written here; a partial match means one was
        // written and later damaged.
        if (matchingMagic == 0) {
            return GenerationReadinessMarker.absent();
        }
        if (matchingMagic != magic.length) {
            return GenerationReadinessMarker.corrupt();
        }

        int version = 0;
        for (int bit = 0; bit < 8; bit++) {
            class_2680 state = pStates.get(4 + bit);
            if (state.method_27852(class_2246.field_23151)) {
                version |= 1 << bit;
            } else if (!state.method_27852(class_2246.field_29032)) {
                return GenerationReadinessMarker.corrupt();
            }
        }
        return GenerationReadinessMarker.versioned(version);
    }

    record GenerationReadinessMarker(GenerationReadinessMarkerKind kind, int version) {
        private static GenerationReadinessMarker absent() {
            // Absent and corrupt both carry version -1, so callers must check the kind before
            // using the version.
            return new GenerationReadinessMarker(GenerationReadinessMarkerKind.ABSENT, -1);
        }

        private static GenerationReadinessMarker corrupt() {
            return new GenerationReadinessMarker(GenerationReadinessMarkerKind.CORRUPT, -1);
        }

        private static GenerationReadinessMarker versioned(int pVersion) {
            return new GenerationReadinessMarker(GenerationReadinessMarkerKind.VERSIONED, pVersion);
        }
    }

    enum GenerationReadinessMarkerKind {
        ABSENT,
        CORRUPT,
        VERSIONED
    }

    static int waterSurfaceY(int pSeaLevel) {
        // With sea level 63 the top water block sits at Y 62.
        return pSeaLevel - 1;
    }

    static boolean shouldPreserveNativeOcean(int pExistingSurface, int pExistingFloor, int pWaterSurface,
            int pAuthoredFloor) {
        // All three must hold: the column is at or below water, at least eight blocks deep (floor
        // at most 54 for water surface 62), and no more than six blocks below the authored floor.
        return pExistingSurface <= pWaterSurface
                && pExistingFloor <= pWaterSurface - 8
                && pExistingFloor <= pAuthoredFloor + 6;
    }

    static int blendedOceanFloorY(int pAuthoredFloor, int pExistingFloor, int pWaterSurface,
            double pNativeBlend) {
        // The native floor used in the blend is always at least four blocks under the water
        // surface, so blending never lifts the floor to the surface.
        int submergedNativeFloor = Math.min(pExistingFloor, pWaterSurface - 4);
        // Blend 0 gives the authored floor and blend 1 the submerged native floor; values in
        // between are eased by smoothStep.
        return (int) Math.round(lerp(pAuthoredFloor, submergedNativeFloor, smoothStep(pNativeBlend)));
    }

    static int blendedOuterTerrainY(int pAuthoredFloor, int pExistingSurface, int pExistingFloor,
            int pWaterSurface, double pNativeBlend) {
        int submergedFloor = blendedOceanFloorY(pAuthoredFloor, pExistingFloor, pWaterSurface, pNativeBlend);
        // Water columns stop at the blended sea floor and never rise to a land surface.
        if (pExistingSurface <= pWaterSurface) {
            return submergedFloor;
        }

        // Land starts blending in only once pNativeBlend passes 0.18 and is fully native at 1.0;
        // 0.59 maps to progress 0.5 before easing.
        double landProgress = smoothStep(Math.clamp((pNativeBlend - 0.18) / 0.8200000000000001, 0.0, 1.0));
        return (int) Math.round(lerp(submergedFloor, pExistingSurface, landProgress));
    }

    static int sealedFoundationBottomY(int pFillFrom, int pSurfaceY, int pMinBuildHeight) {
        // The foundation reaches at least 14 blocks under the surface and is never cut off below
        // the minimum build height; fill 40 with surface 70 gives 40, fill 60 gives 56.
        return Math.max(pMinBuildHeight, Math.min(pFillFrom, pSurfaceY - 14));
    }

    static boolean usesNativeLandMaterialAt(int pDeltaX, int pDeltaZ, long pShapeSeed, double pNativeBlend) {
        // The noise shifts the threshold by up to 0.16 around 0.42, so the switch to native
        // material follows a ragged line rather than a ring.
        double threshold = 0.42 + coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x5C81DL, 21.0) * 0.16;
        return pNativeBlend >= threshold;
    }

    static boolean preservesNativeLandColumnAt(int pDeltaX, int pDeltaZ, long pShapeSeed, double pNativeBlend) {
        // This threshold stays near 0.945, so whole native columns are kept only right at the
        // outer edge of the blend.
        double threshold = 0.945 + coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x1AF39L, 29.0) * 0.025;
        return pNativeBlend >= threshold;
    }

    // Natural ground blocks are kept as they are; anything else takes the authored state.
    static class_2680 nativeTransitionState(class_2680 pExisting, class_2680 pAuthored) {
        return pExisting.method_27852(class_2246.field_10219)
                || pExisting.method_27852(class_2246.field_10566)
                || pExisting.method_27852(class_2246.field_10253)
                || pExisting.method_27852(class_2246.field_10520)
                || pExisting.method_27852(class_2246.field_28685)
                || pExisting.method_27852(class_2246.field_10402)
                || pExisting.method_26164(class_3481.field_29822)
                || pExisting.method_26164(class_3481.field_15466)
                || pExisting.method_26164(class_3481.field_25806)
                || pExisting.method_26164(class_3481.field_29823)
                || pExisting.method_27852(class_2246.field_10255)
                || pExisting.method_27852(class_2246.field_10460)
                || pExisting.method_27852(class_2246.field_10295)
                || pExisting.method_27852(class_2246.field_10225)
                || pExisting.method_27852(class_2246.field_10384)
                ? pExisting
                : pAuthored;
    }

    private static int nativeGroundSurfaceY(class_5281 pLevel, int pX, int pZ, int pMinBuildHeight,
            class_2338.class_2339 pCursor) {
        // The heightmap gives the first free Y above the top block, so one is subtracted to land
        // on the block itself.
        int surface = pLevel.method_8624(class_2902.class_2903.field_13203, pX, pZ) - 1;
        pCursor.method_10103(pX, surface, pZ);
        class_2680 top = pLevel.method_8320(pCursor);
        if (!top.method_26164(class_3481.field_15475) && !top.method_26164(class_3481.field_15503)) {
            return surface;
        }
        // A leaf canopy is not the ground the rooted base should sit on. Find the first
        // non-canopy, non-log block beneath the tree stack before settling.
        int minimumProbeY = Math.max(pMinBuildHeight, surface - 64);
        for (int y = surface - 1; y >= minimumProbeY; y--) {
            pCursor.method_10103(pX, y, pZ);
            class_2680 state = pLevel.method_8320(pCursor);
            // Air inside the canopy is skipped too, so the first solid non-leaf, non-log block is
            // returned.
            if (!state.method_26215()
                    && !state.method_26164(class_3481.field_15475)
                    && !state.method_26164(class_3481.field_15503)) {
                return y;
            }
        }
        return surface;
    }

    private static TerrainColumn terrainColumnAt(int pDeltaX, int pDeltaZ, long pShapeSeed, int pMaxBuildHeight) {
        TerrainColumn natural = naturalTerrainColumn(pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight);
        // Null means the column lies outside the ocean clearing and is left untouched.
        if (natural == null) {
            return null;
        }
        // Footprint coordinates are relative to the resting site, so both axes are shifted by its
        // offset.
        RestingSite site = restingSite(pShapeSeed, pMaxBuildHeight);
        // Only island land and columns of the resting footprint are reshaped.
        if (!isIslandLandAt(pDeltaX, pDeltaZ, pShapeSeed)
                && !RedDeathRestingFootprint.containsOccupiedColumn(pDeltaX - site.offsetX(), pDeltaZ - site.offsetZ())) {
            return natural;
        }
        int surface = RedDeathRestingFootprint.surface(pDeltaX - site.offsetX(), pDeltaZ - site.offsetZ(),
                natural.surfaceY(), site.rootY());
        // Close to the shoreline the surface never rises above the natural terrain and is not dug
        // below the water surface.
        if (coastlineRadius(pDeltaX, pDeltaZ, pShapeSeed) - Math.hypot(pDeltaX, pDeltaZ) < 8.0) {
            surface = Math.min(natural.surfaceY(), Math.max(waterSurfaceY(63), surface));
        }
        // The natural column object is returned as is when nothing changed, keeping its kind and
        // sea stack.
        return surface == natural.surfaceY() ? natural : excavateRestingColumn(natural, surface);
    }

    static TerrainColumn excavateRestingColumn(TerrainColumn pNatural, int pSurfaceY) {
        // Excavation only ever lowers the surface.
        int surface = Math.min(pNatural.surfaceY(), pSurfaceY);
        SeaStackSample stack = pNatural.seaStack();
        if (stack != null) {
            // Stack blocks above the new surface, up to Y 295, are removed.
            stack = stack.without(SeaStackSample.span(surface + 1, 295));
            if (!stack.isEmpty()) {
                surface = Math.min(surface, stack.surfaceY());
            }
        }
        return new TerrainColumn(surface,
                stack != null ? SurfaceKind.SEA_STACK
                        : surface >= waterSurfaceY(63) && surface <= 65 ? SurfaceKind.BEACH : SurfaceKind.ROCK,
                false, stack);
    }

    private static TerrainColumn naturalTerrainColumn(int pDeltaX, int pDeltaZ, long pShapeSeed, int pMaxBuildHeight) {
        double radius = Math.hypot(pDeltaX, pDeltaZ);
        double coast = coastlineRadius(pDeltaX, pDeltaZ, pShapeSeed);
        // Sea stacks are only sampled within 20 blocks inside the coast and outward, so the
        // interior skips that work.
        SeaStackSample stack = radius < coast - 20.0 ? null : seaStackSample(pDeltaX, pDeltaZ, pShapeSeed);
        return naturalTerrainColumn(pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight, stack);
    }

    private static TerrainColumn naturalTerrainColumn(int pDeltaX, int pDeltaZ, long pShapeSeed,
            int pMaxBuildHeight, SeaStackSample pStack) {
        double radius = Math.hypot(pDeltaX, pDeltaZ);
        // Land and water are decided by a two-dimensional distance field before any height is computed.
        double coast = coastlineRadius(pDeltaX, pDeltaZ, pShapeSeed);
        SeaStackSample stack = pStack;
        if (radius <= coast) {
            double angle = Math.atan2(pDeltaZ, pDeltaX);
            double cove = coveCut(angle, pShapeSeed);
            double beachWidth = beachWidth(pDeltaX, pDeltaZ, angle, cove, pShapeSeed);
            double coastalDepth = coast - radius;

            if (coastalDepth <= beachWidth) {
                // Progress runs from 0 at the waterline to 1 at the rock toe.
                double beachProgress = Math.clamp(coastalDepth / beachWidth, 0.0, 1.0);
                double beachNoise = coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x44BC91L, 29.0) * 0.78
                        + coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x2AD17L, 9.0) * 0.30;
                // The noise fades to zero both at the waterline and at the rock toe, so the beach
                // meets its neighbours level.
                double edgeSafeNoise = beachNoise * Math.sin(Math.PI * beachProgress);
                // Beach height stays within 62..65 whatever the noise adds.
                int beachHeight = Math.clamp(
                        (int) Math.round(62.0 + smoothStep(beachProgress) * 2.8 + edgeSafeNoise),
                        62,
                        65
                );
                return overlayCoastalSeaStack(new TerrainColumn(beachHeight, SurfaceKind.BEACH, false), stack);
            }

            // The toe is an 18-block ramp from 65 to 73 between the beach and the mountain.
            double toeProgress = Math.clamp((coastalDepth - beachWidth) / 18.0, 0.0, 1.0);
            // The mountain edge never comes closer than 135 blocks to the centre.
            double mountainEdge = Math.max(135.0, coast - beachWidth - 18.0);
            if (toeProgress < 1.0) {
                int toeHeight = (int) Math.round(lerp(65.0, 73.0, smoothStep(toeProgress)));
                return overlayCoastalSeaStack(new TerrainColumn(toeHeight, SurfaceKind.ROCK, false), stack);
            }

            MountainSample mountain = mountainSample(radius, pDeltaX, pDeltaZ, pShapeSeed, pMaxBuildHeight,
                    mountainEdge);
            return overlayCoastalSeaStack(
                    new TerrainColumn(mountain.height(), mountain.kind(), mountain.lava()), stack);
        }

        double shelfWidth = underwaterShelfWidth(pDeltaX, pDeltaZ, pShapeSeed);
        if (radius <= coast + shelfWidth) {
            double shelfProgress = Math.clamp((radius - coast) / shelfWidth, 0.0, 1.0);
            double shelfNoise = coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x7B391L, 17.0) * 1.3;
            // The shelf falls from 61 at the coast by about 17 blocks toward its outer edge and is
            // held to 43..61.
            int shelfHeight = Math.clamp(
                    (int) Math.round(61.0 - 17.0 * Math.pow(shelfProgress, 1.15) + shelfNoise),
                    43,
                    61
            );
            return overlayCoastalSeaStack(new TerrainColumn(shelfHeight, SurfaceKind.SHOAL, false), stack);
        }

        // Past the shelf a sea stack takes priority over the open ocean floor.
        if (stack != null) {
            return new TerrainColumn(stack.surfaceY(), SurfaceKind.SEA_STACK, false, stack);
        }

        double oceanBoundary = oceanClearingOuterBoundary(pDeltaX, pDeltaZ, pShapeSeed);
        if (radius > oceanBoundary) {
            return null;
        }

        double feather = oceanClearingBlendAt(pDeltaX, pDeltaZ, pShapeSeed);
        double bedNoise = coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x4E2A71L, 54.0) * 3.2
                + coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x17CC9L, 19.0) * 1.1;
        // Ocean floor is held to 38..60, so it stays below the water surface of 62.
        int oceanFloor = Math.clamp(
                (int) Math.round(43.0 + bedNoise + smoothStep(feather) * 14.0),
                38,
                60
        );
        return new TerrainColumn(oceanFloor, SurfaceKind.OCEAN_FLOOR, false);
    }

    private static TerrainColumn overlayCoastalSeaStack(TerrainColumn pBase, SeaStackSample pStack) {
        // A stack no taller than the base surface leaves the base column unchanged.
        if (pStack == null || pStack.surfaceY() <= pBase.surfaceY()) {
            return pBase;
        }
        // The stack is joined to the ground with a solid span from Y 42 up to the base surface.
        SeaStackSample combined = pStack.merge(SeaStackSample.span(42, pBase.surfaceY()));
        return new TerrainColumn(combined.surfaceY(), SurfaceKind.SEA_STACK, false, combined);
    }

    static double coastlineRadius(int pDeltaX, int pDeltaZ, long pShapeSeed) {
        double angle = Math.atan2(pDeltaZ, pDeltaX);
        // Noise is sampled on a fixed ring of radius 290 by angle, so the coastline depends only
        // on direction, not on distance.
        int noiseX = (int) Math.round(Math.cos(angle) * 290.0);
        int noiseZ = (int) Math.round(Math.sin(angle) * 290.0);
        double phaseA = phase(pShapeSeed, 0x4C11DB7L);
        double phaseB = phase(pShapeSeed, 128269201L);
        double angularShape = Math.sin(angle * 3.0 + phaseA) * 13.5
                + Math.sin(angle * 5.0 + phaseB) * 8.5;
        double broadNoise = coherentNoise(noiseX, noiseZ, pShapeSeed ^ 0x173AC9L, 105.0) * 13.0;
        double detailNoise = coherentNoise(noiseX, noiseZ, pShapeSeed ^ 0x6B512DL, 39.0) * 5.5;
        // A broad shoulder pushes the coast outward toward the east.
        double easternBeachShoulder = 16.0 * Math.exp(-Math.pow(angleDifference(angle, 0.0) / 0.62, 2.0));
        double coast = 290.0 + angularShape + broadNoise + detailNoise + easternBeachShoulder
                - coveCut(angle, pShapeSeed);
        // The eastern beach radius is a lower bound for the coastline; the result stays within fixed limits.
        return Math.clamp(Math.max(coast, easternBeachCoastRadius(angle, pShapeSeed)), 278.0, 390.0);
    }

    public static boolean isIslandLandAt(int pDeltaX, int pDeltaZ, long pShapeSeed) {
        return Math.hypot(pDeltaX, pDeltaZ) <= coastlineRadius(pDeltaX, pDeltaZ, pShapeSeed);
    }

    private static double easternBeachCoastRadius(double pAngle, long pShapeSeed) {
        double easternDifference = angleDifference(pAngle, 0.0);
        double easternEnvelope = Math.exp(-0.5 * Math.pow(easternDifference / 0.43, 2.0));
        double seventhPhase = phase(pShapeSeed, 334893L);
        double eleventhPhase = phase(pShapeSeed, 473745L);
        double harmonicBreakup = easternEnvelope
                * ((Math.sin(easternDifference * 7.0 + seventhPhase) - Math.sin(seventhPhase)) * 10.0
                + (Math.sin(easternDifference * 11.0 + eleventhPhase) - Math.sin(eleventhPhase)) * 6.0);

        // Two narrow coves cut into the eastern shoulder at slightly seeded angles.
        double firstCoveCenter = 0.28 + (unitDouble(mix(pShapeSeed ^ 0x391CDL)) * 2.0 - 1.0) * 0.035;
        double secondCoveCenter = -0.38 + (unitDouble(mix(pShapeSeed ^ 0x5A12FL)) * 2.0 - 1.0) * 0.045;
        double coveCuts = 22.0 * angularPeak(pAngle, firstCoveCenter, 0.09)
                + 19.0 * angularPeak(pAngle, secondCoveCenter, 0.11);

        // The envelope adds up to 100 blocks due east and fades with angle, widening the island on
        // that side.
        double shapedCoast = 285.0 + 100.0 * easternEnvelope + harmonicBreakup - coveCuts;
        // A narrow nose due east that the harmonics and coves cannot cut below.
        double protectedNose = 285.0
                + 80.0 * easternEnvelope
                + 20.0 * Math.exp(-0.5 * Math.pow(easternDifference / 0.12, 2.0));
        // The harmonic terms are zero exactly due east, so the nose there reaches 385.
        return Math.max(shapedCoast, protectedNose);
    }

    private static double mountainEdge(int pDeltaX, int pDeltaZ, long pShapeSeed) {
        double angle = Math.atan2(pDeltaZ, pDeltaX);
        double coast = coastlineRadius(pDeltaX, pDeltaZ, pShapeSeed);
        // Uses the same formula as the inline edge in the terrain column, so both agree for the
        // same column.
        return Math.max(135.0, coast - beachWidth(pDeltaX, pDeltaZ, angle, coveCut(angle, pShapeSeed), pShapeSeed) - 18.0);
    }

    private static double beachWidth(int pDeltaX, int pDeltaZ, double pAngle, double pCove, long pShapeSeed) {
        double easternDifference = angleDifference(pAngle, 0.0);
        double easternEnvelope = Math.exp(-Math.pow(easternDifference / 0.38, 2.0));
        // A narrow apron due east widens the beach further.
        double protectedSpawnApron = Math.exp(-Math.pow(easternDifference / 0.14, 2.0));
        double globalAngularShape = Math.sin(pAngle * 2.0 + phase(pShapeSeed, 400355L)) * 11.0
                + Math.sin(pAngle * 4.0 + phase(pShapeSeed, 182225L)) * 8.0
                + Math.sin(pAngle * 7.0 + phase(pShapeSeed, 324241L)) * 6.0;
        double tongueWave = Math.max(0.0, Math.cos(pAngle * 8.0 + phase(pShapeSeed, 380209L)));
        // Raising to the seventh power keeps only narrow peaks of the wave, giving eight thin
        // rocky tongues that pinch the beach.
        double rockTongues = 34.0 * Math.pow(tongueWave, 7.0);
        double broadBreakup = coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x68DB3L, 83.0) * 12.0;
        double shapedWidth = 62.0
                + Math.min(18.0, pCove * 0.65)
                + globalAngularShape
                + easternEnvelope * 52.0
                + protectedSpawnApron * 92.0
                - rockTongues
                + broadBreakup
                + coherentNoise(pDeltaX, pDeltaZ, pShapeSeed ^ 0x2D91A7L, 31.0) * 5.0;
        // Toward the east the beach never narrows below this width.
        double spawnSafetyWidth = 164.0 * Math.exp(-Math.pow(easternDifference / 0.24, 2.0));
        // The beach is always between 28 and 165 blocks wide.
        return Math.clamp(Math.max(shapedWidth, spawnSafetyWidth), 28.0, 165.0);
    }

}
