/*
 * Records where generated dragons were placed and refuses new sites that are too close to a
 * recorded one. Sites are bucketed into 128-block grid cells, so a check scans only the
 * candidate's cell and its eight neighbours. tryAdd reserves a site before running the caller's
 * add and rolls the reservation back if that add throws. Sites are saved to a "Sites" tag list and
 * read back from it.
 */
package com.vallerel.common.worldgen;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_4284;
import net.minecraft.class_7225;

public final class DragonGenerationSpawnData extends class_18 {
    public static final String FILE_ID = "bda_dragon_generation_sites";
    public static final class_8645<DragonGenerationSpawnData> FACTORY =
            new class_8645<>(
                    DragonGenerationSpawnData::new,
                    DragonGenerationSpawnData::load,
                    class_4284.field_45077);
    /**
     * This must be at least the largest separation (128.0), so that the 3x3 cell scan in separated
     * sees every site that could be too close.
     */
    private static final int CELL_SIZE = 128;

    private final Map<Long, List<Site>> cells = new HashMap<>();

    /**
     * The site is recorded before pAddEntity runs, and the lock is held throughout, so the
     * reservation and the add act as one step; method_80 is reached only when the add does not
     * throw.
     */
    public synchronized boolean tryAdd(boolean pNightFury, double pX, double pZ, Runnable pAddEntity) {
        Site site = new Site(pNightFury, pX, pZ);
        if (!valid(site) || !separated(site)) return false;
        remember(site);
        try {
            pAddEntity.run();
        } catch (RuntimeException | Error failure) {
            long cell = class_1923.method_8331(cell(site.x()), cell(site.z()));
            // remember has just put the site in this cell, so sites is not null. Removal goes by
            // record equality, and a cell that ends up empty is dropped from the map.
            List<Site> sites = cells.get(cell);
            sites.remove(site);
            if (sites.isEmpty()) cells.remove(cell);
            throw failure;
        }
        method_80();
        return true;
    }

    public synchronized void rememberExistingNightFuryHome(double pX, double pZ) {
        Site site = new Site(true, pX, pZ);
        // Unlike tryAdd, no separation check runs here, so a loaded home is recorded even when it
        // lies close to other sites; only an exact repeat is skipped.
        if (!valid(site) || containsExact(site)) return;
        remember(site);
        method_80();
    }

    private boolean separated(Site pCandidate) {
        int cellX = cell(pCandidate.x());
        int cellZ = cell(pCandidate.z());
        for (int x = cellX - 1; x <= cellX + 1; x++) {
            for (int z = cellZ - 1; z <= cellZ + 1; z++) {
                for (Site site : cells.getOrDefault(class_1923.method_8331(x, z), List.of())) {
                    // Two nightFury sites must be 128 blocks apart, and any other pair 96. Squared
                    // distances avoid a square root, and a gap exactly equal to the separation
                    // passes.
                    double separation = site.nightFury() && pCandidate.nightFury() ? 128.0 : 96.0;
                    double dx = pCandidate.x() - site.x();
                    double dz = pCandidate.z() - site.z();
                    if (dx * dx + dz * dz < separation * separation) return false;
                }
            }
        }
        return true;
    }

    private void remember(Site pSite) {
        cells.computeIfAbsent(
                class_1923.method_8331(cell(pSite.x()), cell(pSite.z())), ignored -> new ArrayList<>()
        ).add(pSite);
    }

    private boolean containsExact(Site pSite) {
        return cells.getOrDefault(class_1923.method_8331(cell(pSite.x()), cell(pSite.z())), List.of()).contains(pSite);
    }

    private static int cell(double pCoordinate) {
        // Floor keeps negative coordinates in the right cell: -1.0 / 128 is -0.0078, which floors
        // to -1, whereas a plain int cast would give 0.
        return (int) Math.floor(pCoordinate / CELL_SIZE);
    }

    private static boolean valid(Site pSite) {
        return Double.isFinite(pSite.x()) && Double.isFinite(pSite.z())
                && Math.abs(pSite.x()) <= 3.0e7 && Math.abs(pSite.z()) <= 3.0e7;
    }

    public static DragonGenerationSpawnData load(class_2487 pTag, class_7225.class_7874 pRegistries) {
        DragonGenerationSpawnData data = new DragonGenerationSpawnData();
        // 10 is the compound tag type id
        for (class_2520 tag : pTag.method_10554("Sites", 10)) {
            class_2487 siteTag = (class_2487) tag;
            Site site = new Site(siteTag.method_10577("NightFury"), siteTag.method_10574("X"), siteTag.method_10574("Z"));
            // Invalid entries and exact duplicates in saved data are dropped instead of failing
            // the load.
            if (valid(site) && !data.containsExact(site)) data.remember(site);
        }
        return data;
    }

    /**
     * Writes the same NightFury, X and Z keys that load reads. The list order follows HashMap
     * iteration, not the order in which sites were added.
     */
    @Override
    public synchronized class_2487 method_75(class_2487 pTag, class_7225.class_7874 pRegistries) {
        class_2499 sites = new class_2499();
        for (List<Site> cell : cells.values()) {
            for (Site site : cell) {
                class_2487 tag = new class_2487();
                tag.method_10556("NightFury", site.nightFury());
                tag.method_10549("X", site.x());
                tag.method_10549("Z", site.z());
                sites.add(tag);
            }
        }
        pTag.method_10566("Sites", sites);
        return pTag;
    }

    /**
     * These overrides only add synchronized, so saving, method_79 and method_78 take the same lock
     * as tryAdd and cannot interleave with a change.
     */
    @Override
    public synchronized void method_17919(File pFile, class_7225.class_7874 pRegistries) {
        super.method_17919(pFile, pRegistries);
    }

    @Override
    public synchronized boolean method_79() {
        return super.method_79();
    }

    @Override
    public synchronized void method_78(boolean pDirty) {
        super.method_78(pDirty);
    }

    private record Site(boolean nightFury, double x, double z) {}
}
