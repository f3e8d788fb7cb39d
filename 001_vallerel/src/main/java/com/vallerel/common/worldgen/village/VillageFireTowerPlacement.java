/*
 * Picks up to three fire-tower sites near the average position of the road cells and adds one
 * template piece for each site whose template exists. `sites` scans known ground columns in up to
 * three passes, loosening the search radius, clearance margin and spacing as passes go on. It then
 * picks candidates nearest three points spaced evenly around that centre. `add` turns each chosen
 * column into a piece and grows the shared `protectedCells` set around it, so later placements
 * that read the set avoid the tower.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.internal.BDAResource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2470;
import net.minecraft.class_2960;
import net.minecraft.class_3443;
import net.minecraft.class_3485;

/**
 * Chooses up to three fire-tower sites around the centre of the settlement's roads and places
 * their template pieces, protecting the ground around each placed tower.
 */
final class VillageFireTowerPlacement {
    private VillageFireTowerPlacement() { }

    /**
     * The site's list index picks the template, so the first site uses fire_tower_0, the second
     * fire_tower_1, and so on. A site whose template cannot be loaded is skipped and its ground is
     * not protected.
     */
    static void add(
            class_3485 templates,
            List<class_3443> pieces,
            Map<Long, Integer> roadCells,
            Map<Long, Integer> groundHeights,
            Set<Long> protectedCells
    ) {
        List<Long> sites = sites(roadCells, groundHeights, protectedCells);
        for (int index = 0; index < sites.size(); index++) {
            long key = sites.get(index);
            int originX = VillagePathRaster.unpackX(key);
            int originZ = VillagePathRaster.unpackZ(key);
            class_2960 templateId = BDAResource.resource("hooligan_village/props/fire_tower_" + index);
            if (templates.method_15094(templateId).isEmpty()) {
                continue;
            }
            // The piece origin sits two columns toward negative X and Z from the site and one
            // block above the site's recorded ground height.
            pieces.add(new HooliganVillagePiece(
                    templates,
                    templateId,
                    new class_2338(originX - 2, groundHeights.get(key) + 1, originZ - 2),
                    class_2470.field_11467,
                    false
            ));
            // Protects a 7×7 square (49 columns) centred on the site, which is wider than the 5×5
            // grading check in `sites`.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    protectedCells.add(key(originX + dx, originZ + dz));
                }
            }
        }
    }

    /**
     * Returns an empty list when there are no road cells; otherwise at most three columns, in the
     * order they were chosen.
     */
    static List<Long> sites(Map<Long, Integer> roadCells, Map<Long, Integer> groundHeights, Set<Long> protectedCells) {
        if (roadCells.isEmpty()) {
            return List.of();
        }
        // The centre is the plain mean of road-cell coordinates, so it can be fractional and need
        // not lie on a road.
        double centerX = roadCells.keySet().stream().mapToInt(VillagePathRaster::unpackX).average().orElse(0.0);
        double centerZ = roadCells.keySet().stream().mapToInt(VillagePathRaster::unpackZ).average().orElse(0.0);
        List<Long> selected = new ArrayList<>();
        for (int attempt = 0; attempt < 3 && selected.size() < 3; attempt++) {
            // Pass 0 uses margin 3, radius 60 and spacing 22; pass 1 uses margin 2, radius 84 and
            // spacing 22; pass 2 keeps margin 2 and radius 84 but drops spacing to 14. Sites
            // chosen in earlier passes stay selected.
            int margin = attempt == 0 ? 3 : 2;
            int searchRadius = attempt == 0 ? 60 : 84;
            int spacing = attempt >= 2 ? 14 : 22;
            List<Long> candidates = new ArrayList<>();
            for (Map.Entry<Long, Integer> candidate : groundHeights.entrySet()) {
                int x = VillagePathRaster.unpackX(candidate.getKey());
                int z = VillagePathRaster.unpackZ(candidate.getKey());
                if (Math.hypot(x - centerX, z - centerZ) > searchRadius) {
                    continue;
                }
                boolean clear = true;
                for (int dx = -margin; dx <= margin && clear; dx++) {
                    for (int dz = -margin; dz <= margin; dz++) {
                        long halo = key(x + dx, z + dz);
                        Integer ground = groundHeights.get(halo);
                        // Since && binds tighter than ||, protected or road columns anywhere in
                        // the margin square reject the candidate. The ground test applies only to
                        // the inner 5×5. With candidate height 70, a halo column at 64 passes,
                        // while 63, 71 or an unknown height reject it.
                        if (protectedCells.contains(halo)
                                || roadCells.containsKey(halo)
                                || Math.abs(dx) <= 2 && Math.abs(dz) <= 2
                                && (ground == null || ground > candidate.getValue() || ground < candidate.getValue() - 6)) {
                            clear = false;
                            // This break leaves only the inner loop; the `&& clear` in the outer
                            // loop condition ends the outer one.
                            break;
                        }
                    }
                }
                if (clear) {
                    candidates.add(candidate.getKey());
                }
            }
            while (selected.size() < 3 && !candidates.isEmpty()) {
                // Targets lie 28 blocks from the centre at −90°, 30° and 150°, so the first target
                // is straight toward negative Z (sin(−π/2) = −1).
                double angle = -Math.PI / 2.0 + selected.size() * Math.PI * 2.0 / 3.0;
                double targetX = centerX + Math.cos(angle) * 28.0;
                double targetZ = centerZ + Math.sin(angle) * 28.0;
                // Ties in distance are broken by the packed key, which keeps the choice the same
                // regardless of map iteration order.
                candidates.sort(Comparator.comparingDouble((Long key) -> Math.hypot(
                        VillagePathRaster.unpackX(key) - targetX,
                        VillagePathRaster.unpackZ(key) - targetZ
                )).thenComparingLong(Long::longValue));
                // Takes the nearest candidate at least `spacing` from every site already chosen. A
                // candidate chosen in an earlier pass is 0 from itself and so is never picked
                // twice.
                Long chosen = candidates.stream()
                        .filter(candidate -> selected.stream().allMatch(existing -> Math.hypot(
                                VillagePathRaster.unpackX(candidate) - VillagePathRaster.unpackX(existing),
                                VillagePathRaster.unpackZ(candidate) - VillagePathRaster.unpackZ(existing)
                        ) >= spacing))
                        .findFirst()
                        .orElse(null);
                // With no candidate far enough from the chosen sites, this pass stops and the next
                // pass, if any, rescans with looser limits.
                if (chosen == null) {
                    break;
                }
                selected.add(chosen);
                candidates.remove(chosen);
            }
        }
        return List.copyOf(selected);
    }

    /**
     * Uses the same packing as `VillageLotGrading.columnKey`, so keys match those in the shared
     * maps built with it.
     */
    private static long key(int x, int z) {
        return VillageLotGrading.columnKey(x, z);
    }
}
