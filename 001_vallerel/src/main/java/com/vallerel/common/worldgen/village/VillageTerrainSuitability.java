/*
 * Decides whether a village centre or a rotated building template can sit on dry, suitable land,
 * and estimates the floor height for it. A centre passes when its biome is accepted and the
 * dry-surface check yields a height. A lot is sampled at a grid over its bounds plus any template
 * markers, and is rejected on biome, wet ground, a step between samples, or more than 10 blocks of
 * relief. `previewLot` stops after these sampled checks and returns a median-based estimate.
 * `fitLot` then passes the samples to `VillageLotGrading.fit` for the whole footprint and reports
 * failures through `traceFit`.
 */
package com.vallerel.common.worldgen.village;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2470;
import net.minecraft.class_3195;
import net.minecraft.class_3341;
import net.minecraft.class_3499;
import net.minecraft.class_6880;

final class VillageTerrainSuitability {
    private VillageTerrainSuitability() {
    }

    /**
     * Checks the biome first, so the two height reads are skipped for rejected columns. The result
     * is empty when either the biome or the dry-surface test fails.
     */
    static OptionalInt suitableCenterHeight(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heightCache,
            int centerX,
            int centerZ
    ) {
        if (!validBiomeAt(context, heightCache, centerX, centerZ)) {
            return OptionalInt.empty();
        }
        return drySurfaceHeight(context, heightCache, centerX, centerZ);
    }

    static Optional<LotFit> fitLot(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heightCache,
            class_3499 template,
            VillageTemplateMetadata metadata,
            class_2470 rotation,
            int centerX,
            int centerZ,
            VillagePieceRole role
    ) {
        return fitLot(context, heightCache, template, metadata, rotation, centerX, centerZ, role, true);
    }

    static Optional<LotFit> previewLot(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heightCache,
            class_3499 template,
            VillageTemplateMetadata metadata,
            class_2470 rotation,
            int centerX,
            int centerZ,
            VillagePieceRole role
    ) {
        return fitLot(context, heightCache, template, metadata, rotation, centerX, centerZ, role, false);
    }

    /**
     * Shared body of `fitLot` and `previewLot`. `completeFootprint` chooses between full grading
     * with traced rejections and the cheaper sampled estimate. The biome rejection at the samples
     * and the missing-marker rejection are never traced, in either mode.
     */
    private static Optional<LotFit> fitLot(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heightCache,
            class_3499 template,
            VillageTemplateMetadata metadata,
            class_2470 rotation,
            int centerX,
            int centerZ,
            VillagePieceRole role,
            boolean completeFootprint
    ) {
        // The origin is chosen so that the template's bounds midpoint, computed at a reference
        // origin, lines up with `centerX`/`centerZ`. These bounds are then rebuilt at that origin
        // for every later check.
        class_2338 zeroOrigin = centeredOrigin(template, rotation, centerX, centerZ);
        class_3341 bounds = template.method_16187(HooliganVillagePiece.placementSettings(rotation, true), zeroOrigin);
        // Uses a margin of 1 around the bounds, so a lot whose immediate surroundings leave the
        // accepted biomes fails before any heights are read.
        if (!fitsLandBiomes(context, heightCache, bounds, 1)) {
            if (completeFootprint) {
                traceFit(context, role, centerX, centerZ, "land_biome");
            }
            return Optional.empty();
        }

        // Insertion order keeps the middle point first and the markers last, and duplicates
        // collapse. On a one-block-wide lot the three x values coincide, so the 3×3 grid
        // contributes fewer points, and `samples.size()` later reports only distinct columns.
        LinkedHashSet<HorizontalPoint> samples = new LinkedHashSet<>();
        // `floorDiv` rounds toward negative infinity, so bounds from -5 to 0 give a middle of -3
        // rather than -2.
        int middleX = Math.floorDiv(bounds.method_35415() + bounds.method_35418(), 2);
        int middleZ = Math.floorDiv(bounds.method_35417() + bounds.method_35420(), 2);
        samples.add(new HorizontalPoint(middleX, middleZ));
        for (int x : new int[] {bounds.method_35415(), middleX, bounds.method_35418()}) {
            for (int z : new int[] {bounds.method_35417(), middleZ, bounds.method_35420()}) {
                samples.add(new HorizontalPoint(x, z));
            }
        }
        Optional<VillageTemplateMetadata.WorldMarkers> markers =
                metadata.transformedMarkers(zeroOrigin, rotation);
        markers.ifPresent(worldMarkers -> {
            worldMarkers.exteriorDoorways().forEach(position -> samples.add(
                    new HorizontalPoint(position.method_10263(), position.method_10260())));
            worldMarkers.entranceRoute().stream()
                    .map(position -> new HorizontalPoint(position.method_10263(), position.method_10260()))
                    .forEach(samples::add);
            // Adds one extra sample derived from the road anchor, the outward direction and a
            // distance of 3. This means the ground the road meets is checked as well as the
            // building's own footprint.
            class_2338 roadSample = worldMarkers.roadAnchor()
                    .method_10079(worldMarkers.outward(), 3);
            samples.add(new HorizontalPoint(roadSample.method_10263(), roadSample.method_10260()));
        });
        // Houses and great halls need markers because their doorways and routes must be sampled.
        // Without markers they are dropped here, without a trace.
        if ((role == VillagePieceRole.HOUSE || role == VillagePieceRole.GREAT_HALL)
                && markers.isEmpty()) {
            return Optional.empty();
        }

        List<SurfaceSample> heights = new ArrayList<>(samples.size());
        Map<Long, Integer> sampledColumns = new HashMap<>();
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (HorizontalPoint sample : samples) {
            if (!validBiomeAt(context, heightCache, sample.x(), sample.z())) {
                return Optional.empty();
            }
            OptionalInt height = drySurfaceHeight(context, heightCache, sample.x(), sample.z());
            if (height.isEmpty()) {
                if (completeFootprint) {
                    traceFit(context, role, centerX, centerZ, "wet_sample");
                }
                return Optional.empty();
            }
            heights.add(new SurfaceSample(sample, height.getAsInt()));
            // Each sample is compared only against the columns recorded before it, because the map
            // is filled after the check.
            if (VillageLotGrading.exceedsNativeStep(
                    sampledColumns, sample.x(), sample.z(), height.getAsInt())) {
                if (completeFootprint) {
                    traceFit(context, role, centerX, centerZ, "sample_native_step");
                }
                return Optional.empty();
            }
            sampledColumns.put(
                    VillageLotGrading.columnKey(sample.x(), sample.z()),
                    height.getAsInt());
            lowest = Math.min(lowest, height.getAsInt());
            highest = Math.max(highest, height.getAsInt());
            // The running minimum and maximum let a lot be rejected as soon as the spread exceeds
            // 10. For example, heights 64, 70 and 75 fail at the third sample with relief 11.
            if (highest - lowest > 10) {
                if (completeFootprint) {
                    traceFit(context, role, centerX, centerZ, "sample_relief=" + (highest - lowest));
                }
                return Optional.empty();
            }
        }

        // The list is never empty, because the middle point is always sampled and any failed
        // sample has already returned. The median is taken at index size/2, which is the upper
        // middle for an even count: 10 heights give index 5.
        List<Integer> ordered = heights.stream()
                .map(SurfaceSample::height)
                .sorted()
                .toList();
        int relief = ordered.getLast() - ordered.getFirst();
        if (relief > 10) {
            if (completeFootprint) {
                traceFit(context, role, centerX, centerZ, "sample_relief=" + relief);
            }
            return Optional.empty();
        }
        // Preview bounds come from the sampled extremes: the minimum floor is the highest sample
        // minus 5 and the maximum floor is the lowest plus 5. Heights 62..70 give a range of
        // 65..67. The minimum stays at or below the maximum only because relief is at most 10.
        if (!completeFootprint) {
            return Optional.of(new LotFit(
                    ordered.get(ordered.size() / 2),
                    relief,
                    samples.size(),
                    ordered.getLast() - 5,
                    ordered.getFirst() + 5
            ));
        }

        // Every sampled column, not only the doorways, is handed to grading as an entrance column.
        Set<Long> entrances = samples.stream()
                .map(point -> VillageLotGrading.columnKey(point.x(), point.z()))
                .collect(Collectors.toSet());
        // Grading targets the sampled median and reads further columns through the same
        // dry-surface test used for the samples.
        Optional<VillageLotGrading.Fit> fitted = VillageLotGrading.fit(
                bounds,
                entrances,
                ordered.get(ordered.size() / 2),
                (x, z) -> drySurfaceHeight(context, heightCache, x, z)
        );
        if (fitted.isEmpty()) {
            traceFit(context, role, centerX, centerZ, "full_footprint");
        }
        return fitted.map(fit -> new LotFit(
                fit.floorHeight(), fit.relief(), fit.columnCount(),
                fit.minimumFloor(), fit.maximumFloor()
        ));
    }

    static OptionalInt drySurfaceHeight(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heightCache,
            int x,
            int z
    ) {
        int terrainHeight = heightCache.firstFreeOceanFloor(x, z);
        int worldSurface = heightCache.firstFreeWorldSurface(x, z);
        return drySurfaceHeight(
                terrainHeight,
                worldSurface,
                context.comp_569().method_31607());
    }

    /**
     * Returns a height only when it lies strictly above `minimumY` and the two surface heights
     * agree. For example, 63/63 with a minimum of -64 gives 63, 60/63 gives empty, and -64/-64
     * with a minimum of -64 gives empty.
     */
    static OptionalInt drySurfaceHeight(
            int terrainHeight,
            int worldSurface,
            int minimumY
    ) {
        return terrainHeight > minimumY && terrainHeight == worldSurface
                ? OptionalInt.of(terrainHeight)
                : OptionalInt.empty();
    }

    static boolean fitsLandBiomes(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heightCache,
            class_3341 bounds,
            int margin
    ) {
        return VillageCoastalBiomePolicy.fitsLandFootprint(
                bounds,
                margin,
                (x, z) -> validBiomeAt(context, heightCache, x, z));
    }

    static boolean fitsLandBiomes(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heightCache,
            Set<Long> columns
    ) {
        return VillageCoastalBiomePolicy.fitsLandColumns(
                columns,
                (x, z) -> validBiomeAt(context, heightCache, x, z));
    }

    /**
     * A column counts only when the context's biome predicate accepts the biome and the coastal
     * policy also treats it as grassy land. The biome is sampled through `landBiomeAt`, not at a
     * fixed Y.
     */
    private static boolean validBiomeAt(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heightCache,
            int x,
            int z
    ) {
        class_6880<class_1959> biome = landBiomeAt(context, heightCache, x, z);
        return context.comp_570().test(biome)
                && VillageCoastalBiomePolicy.isGrassyLand(biome);
    }

    /**
     * The policy chooses the Y at which to read the biome. It is given the occupied ocean-floor
     * height lazily, a per-Y biome lookup from the cache, and the policy's own underground test.
     */
    static class_6880<class_1959> landBiomeAt(
            class_3195.class_7149 context,
            VillageSurfaceHeightCache heightCache,
            int x,
            int z
    ) {
        return VillageCoastalBiomePolicy.sampleLandBiome(
                context.comp_562().method_16398(),
                () -> heightCache.firstOccupiedOceanFloor(x, z),
                y -> heightCache.biomeAt(context, x, y, z),
                VillageCoastalBiomePolicy::isUnderground);
    }

    /**
     * The bounds are computed at a reference origin and their midpoint is subtracted from the
     * requested centre. For example, relative x bounds -4..6 give a midpoint of 1, so a `centerX`
     * of 100 yields an origin x of 99. Y is left at 0.
     */
    private static class_2338 centeredOrigin(
            class_3499 template,
            class_2470 rotation,
            int centerX,
            int centerZ
    ) {
        class_3341 relativeBounds = template.method_16187(
                HooliganVillagePiece.placementSettings(rotation, true), class_2338.field_10980);
        int relativeCenterX = Math.floorDiv(
                relativeBounds.method_35415() + relativeBounds.method_35418(), 2);
        int relativeCenterZ = Math.floorDiv(
                relativeBounds.method_35417() + relativeBounds.method_35420(), 2);
        return new class_2338(
                centerX - relativeCenterX, 0, centerZ - relativeCenterZ);
    }

    /**
     * Reports under the `lot_fit` category with a message shaped as "ROLE at=x,z reason=...". The
     * coordinates are the requested centre, not a sample point.
     */
    private static void traceFit(
            class_3195.class_7149 context,
            VillagePieceRole role,
            int x,
            int z,
            String reason
    ) {
        HooliganVillageStructure.traceAssemblyRejection(
                context,
                "lot_fit",
                role + " at=" + x + "," + z + " reason=" + reason);
    }

    /**
     * Result of a lot fit. In preview mode `sampleCount` is the number of distinct sample columns;
     * after full grading it carries the grader's column count.
     */
    record LotFit(
            int floorHeight,
            int relief,
            int sampleCount,
            int minimumFloor,
            int maximumFloor
    ) {
    }

    private record SurfaceSample(HorizontalPoint point, int height) {
    }

    private record HorizontalPoint(int x, int z) {
    }
}
