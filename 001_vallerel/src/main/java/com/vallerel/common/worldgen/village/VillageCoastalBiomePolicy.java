/*
 * Groups the biome rules for placing settlements: biome holders are classified by tag, and
 * footprints are checked by sampling a caller's land predicate once per quart cell. Tags resolve
 * through BDAResource.resource. sampleLandBiome picks which height to read a column's land biome
 * from. The two footprint checks differ in coverage: one covers a whole expanded box, the other
 * only the cells touched by listed columns.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.internal.BDAResource;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.minecraft.class_1959;
import net.minecraft.class_3341;
import net.minecraft.class_5742;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/**
 * Shared biome checks for land, ocean and underground village hosts.
 */
final class VillageCoastalBiomePolicy {
    /**
     * Tag keys are built once at class load and shared by the predicates below.
     */
    static final class_6862<class_1959> LAND =
        tag("has_structure/hooligan_village");
    static final class_6862<class_1959> EXCLUDED_LAND =
        tag("has_structure/hooligan_village_excluded");
    static final class_6862<class_1959> OPEN_OCEAN =
        tag("has_structure/hooligan_open_ocean");
    static final class_6862<class_1959> FROZEN_OCEAN =
        tag("has_structure/hooligan_frozen_ocean");
    static final class_6862<class_1959> UNDERGROUND = tag("is_underground");

    private VillageCoastalBiomePolicy() {
    }

    /**
     * A grassy host must carry LAND and must not carry EXCLUDED_LAND; the exclusion wins when both
     * are present.
     */
    static boolean isGrassyLand(class_6880<class_1959> biome) {
        return biome.method_40220(LAND) && !biome.method_40220(EXCLUDED_LAND);
    }

    /**
     * Frozen oceans are excluded even when also tagged as open ocean.
     */
    static boolean isOpenOcean(class_6880<class_1959> biome) {
        return biome.method_40220(OPEN_OCEAN) && !biome.method_40220(FROZEN_OCEAN);
    }

    static boolean isUnderground(class_6880<class_1959> biome) {
        return biome.method_40220(UNDERGROUND);
    }

    private static class_6862<class_1959> tag(String path) {
        return class_6862.method_40092(
            class_7924.field_41236, BDAResource.resource(path)
        );
    }

    /**
     * Samples at sea level first; the supplier for the exposed surface is called only when that
     * biome is underground, so its cost is paid only then.
     */
    static <B> B sampleLandBiome(
        int seaLevel, IntSupplier exposedSurfaceY,
        IntFunction<B> biomeAt,
        Predicate<B> underground
    ) {
        B atSea = biomeAt.apply(seaLevel);
        return underground.test(atSea)
            ? biomeAt.apply(exposedSurfaceY.getAsInt())
            : atSea;
    }

    @FunctionalInterface
    interface LandBiomeSampler {
        boolean isAllowed(int blockX, int blockZ);
    }

    /** Coarse but uniform biome sampling for *land* hosts only. */
    static boolean fitsLandFootprint(
        class_3341 box, int margin, LandBiomeSampler sampler
    ) {
        // A negative margin would shrink the box, so it is rejected outright.
        if (margin < 0) {
            throw new IllegalArgumentException(
                "Land biome margin must not be negative"
            );
        }
        // The margin widens the block box before conversion to quart coordinates, and each covered
        // cell is sampled once at its block coordinate. The first refused cell ends the scan.
        int minX = class_5742.method_33100(box.method_35415() - margin);
        int maxX = class_5742.method_33100(box.method_35418() + margin);
        int minZ = class_5742.method_33100(box.method_35417() - margin);
        int maxZ = class_5742.method_33100(box.method_35420() + margin);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!sampler.isAllowed(
                    class_5742.method_33101(x), class_5742.method_33101(z)
                )) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Checks each quart cell touched by the given columns once. */
    static boolean fitsLandColumns(
        Set<Long> columns, LandBiomeSampler sampler
    ) {
        // Remembers which cells were already sampled, so several columns in one cell cost one
        // sampler call.
        Set<Long> cells = new HashSet<>();
        for (long column : columns) {
            int x = class_5742.method_33100(VillagePathRaster.unpackX(column));
            int z = class_5742.method_33100(VillagePathRaster.unpackZ(column));
            // Packs cell x into the high 32 bits and z into the low 32; the mask stops a negative
            // z from sign-extending over x.
            long cell = ((long) x << 32) | (z & 0xffff_ffffL);
            // add returns false for a seen cell, which skips the sampler call; an empty column set
            // passes.
            if (cells.add(cell) && !sampler.isAllowed(
                class_5742.method_33101(x), class_5742.method_33101(z)
            )) {
                return false;
            }
        }
        return true;
    }

}
