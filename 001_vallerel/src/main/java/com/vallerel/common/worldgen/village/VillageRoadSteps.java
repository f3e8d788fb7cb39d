package com.vallerel.common.worldgen.village;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3341;
import net.minecraft.class_5281;

/**
 * Stair decisions for the village roads. A road column becomes a stair only
 * when it sits exactly one block above a single cardinal neighbor while the
 * opposite neighbor is level or higher, and no horizontal neighbor rises
 * above it.
 */
final class VillageRoadSteps {
    private VillageRoadSteps() {
    }

    /** The single horizontal direction climbed by this stair, when unique. */
    static Optional<class_2350> ascent(Map<Long, Integer> roads, long key) {
        Integer y = roads.get(key);
        if (y == null) {
            return Optional.empty();
        }
        // Keys pack x and z into one long; road heights are looked up by the same packing through
        // columnKey.
        int x = VillagePathRaster.unpackX(key);
        int z = VillagePathRaster.unpackZ(key);
        class_2350 result = null;
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            Integer front = roads.get(VillageLotGrading.columnKey(
                    x + direction.method_10148(), z + direction.method_10165()));
            Integer back = roads.get(VillageLotGrading.columnKey(
                    x - direction.method_10148(), z - direction.method_10165()));
            // The column must step down exactly one block toward front and have back at or above
            // its own height; a missing neighbor on either side disqualifies the direction.
            if (front == null || front != y - 1 || back == null || back < y) {
                continue;
            }
            // A second qualifying direction makes the climb ambiguous, so no stair direction is
            // reported at all.
            if (result != null) {
                return Optional.empty();
            }
            // The stair faces the opposite of the lower neighbor, so the result points up the
            // slope.
            result = direction.method_10153();
        }
        return Optional.ofNullable(result);
    }

    /**
     * A staircase is safe only when it has a unique ascent and every
     * horizontal neighbor has a known height no higher than the stair itself.
     * Road heights take precedence over terrain heights.
     */
    static boolean safeHalfLanding(
            Map<Long, Integer> roads,
            Map<Long, Integer> terrain,
            long key) {
        Integer y = roads.get(key);
        if (y == null || ascent(roads, key).isEmpty()) {
            return false;
        }
        int x = VillagePathRaster.unpackX(key);
        int z = VillagePathRaster.unpackZ(key);
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            long other = VillageLotGrading.columnKey(
                    x + direction.method_10148(), z + direction.method_10165());
            // A road height overrides terrain at the same column even when the road is lower than
            // the ground there.
            Integer neighbor = roads.containsKey(other)
                    ? roads.get(other)
                    : terrain.get(other);
            // An unknown neighbor height counts as unsafe, as does any neighbor rising above the
            // stair.
            if (neighbor == null || neighbor > y) {
                return false;
            }
        }
        return true;
    }

    static void place(class_5281 level, Map<Long, Integer> roads,
            Map<Long, Integer> terrain, Set<Long> deck, class_3341 chunk) {
        for (Map.Entry<Long, Integer> road : roads.entrySet()) {
            // Deck columns are skipped outright and never turned into stairs.
            if (deck.contains(road.getKey())) {
                continue;
            }
            class_2338 pos = new class_2338(VillagePathRaster.unpackX(road.getKey()),
                    road.getValue(), VillagePathRaster.unpackZ(road.getKey()));
            // Only positions inside the chunk being generated are touched, and any position
            // holding a block entity is left alone.
            if (!chunk.method_14662(pos) || level.method_8321(pos) != null) {
                continue;
            }
            // Replacement needs the existing block to match one specific block type and the block
            // above to be air, so a stair never caps a filled space.
            if (level.method_8320(pos).method_27852(class_2246.field_10194)
                    && level.method_8320(pos.method_10084()).method_26215()
                    && safeHalfLanding(roads, terrain, road.getKey())) {
                // Flag 2 sends the change to clients without triggering neighbor block updates.
                level.method_8652(pos, class_2246.field_10016.method_9564(), 2);
            }
        }
    }
}
