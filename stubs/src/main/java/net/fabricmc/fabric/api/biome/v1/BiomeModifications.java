// Stand-in for Fabric API's BiomeModifications: holds each spawn entry added, with the biomes it selects.
package net.fabricmc.fabric.api.biome.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.class_1299;
import net.minecraft.class_1311;

public final class BiomeModifications {
    private static final List<Spawn> SPAWNS = new CopyOnWriteArrayList<>();

    private BiomeModifications() {
    }

    /**
     * Only records the entry, where Fabric API adds it to the spawns of each selected biome.
     */
    public static void addSpawn(Predicate<BiomeSelectionContext> selector, class_1311 spawnGroup, class_1299<?> entityType,
                                int weight, int minGroupSize, int maxGroupSize) {
        SPAWNS.add(new Spawn(selector, spawnGroup, entityType, weight, minGroupSize, maxGroupSize));
    }

    public static List<Spawn> getSpawns() {
        return SPAWNS;
    }

    public record Spawn(Predicate<BiomeSelectionContext> selector, class_1311 spawnGroup, class_1299<?> entityType,
                        int weight, int minGroupSize, int maxGroupSize) {
    }
}
