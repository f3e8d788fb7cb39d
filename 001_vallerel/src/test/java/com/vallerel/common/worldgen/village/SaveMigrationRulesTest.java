/*
 * Checks two save-compatibility rules: the migration that folds a marine structure start into the
 * village start, and how legacy dragons resolve their appearance. The helpers build the nested
 * compounds the migration reads: a starts compound keyed by structure id, where each start has an
 * id, a references count and a Children list, and a References compound of long arrays. The
 * migration rewrites the compound it is given in place.
 */
package com.vallerel.common.worldgen.village;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallerel.common.entity.dragon.DragonAppearanceIdentity;
import java.util.UUID;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import org.junit.jupiter.api.Test;

/** Marine village starts of old chunks move under the village structure; old dragons keep a UUID look. */
class SaveMigrationRulesTest {

    /**
     * Each child carries only an id, which is all the assertions need to count merged children.
     */
    private static class_2487 start(String id, int references, String... pieces) {
        class_2487 start = new class_2487();
        start.method_10582("id", id);
        start.method_10569("references", references);
        class_2499 children = new class_2499();
        for (String piece : pieces) {
            class_2487 child = new class_2487();
            child.method_10582("id", piece);
            children.add(child);
        }
        start.method_10566("Children", children);
        return start;
    }

    /**
     * The starts are stored under "starts" and the reference arrays under "References", with a
     * capital R.
     */
    private static class_2487 structures(class_2487 starts, class_2487 references) {
        class_2487 structures = new class_2487();
        structures.method_10566("starts", starts);
        structures.method_10566("References", references);
        return structures;
    }

    @Test
    void aMarineStartMergesIntoTheVillageStartOnceAndItsReferencesFollow() {
        class_2487 starts = new class_2487();
        starts.method_10566("bda:hooligan_village", start("bda:hooligan_village", 2, "hall", "dock"));
        starts.method_10566("bda:hooligan_marine", start("bda:hooligan_marine", 5, "dock", "ship"));
        class_2487 references = new class_2487();
        references.method_10564("bda:hooligan_village", new long[] {1L, 2L});
        references.method_10564("bda:hooligan_marine", new long[] {2L, 3L});
        class_2487 structures = structures(starts, references);

        // Running twice checks the migration is idempotent: the second pass finds no marine start
        // and must not merge or double anything.
        HooliganVillageStructureMigration.migrate(structures);
        HooliganVillageStructureMigration.migrate(structures);

        class_2487 village = structures.method_10562("starts").method_10562("bda:hooligan_village");
        assertFalse(structures.method_10562("starts").method_10545("bda:hooligan_marine"));
        // 10 is the NBT compound type id; hall, dock and dock, ship merge to three children, so
        // the shared dock is kept once.
        assertEquals(3, village.method_10554("Children", 10).size());
        // The merged count is the larger of the two, 5, not their sum, 7.
        assertEquals(5, village.method_10550("references"));
        // The reference arrays merge as a set union: {1, 2} and {2, 3} give {1, 2, 3} with 2 once.
        assertArrayEquals(new long[] {1L, 2L, 3L}, structures.method_10562("References").method_10565("bda:hooligan_village"));
        assertFalse(structures.method_10562("References").method_10545("bda:hooligan_marine"));
    }

    @Test
    void aLoneMarineStartIsRenamedAndAnEmptyOneDoesNotReplaceAVillage() {
        class_2487 lone = new class_2487();
        lone.method_10566("bda:hooligan_marine", start("bda:hooligan_marine", 1, "ship"));
        class_2487 structures = structures(lone, new class_2487());
        // A marine start with no village start is moved to the village key and its id is rewritten
        // too.
        HooliganVillageStructureMigration.migrate(structures);
        assertEquals("bda:hooligan_village", structures.method_10562("starts").method_10562("bda:hooligan_village").method_10558("id"));

        class_2487 both = new class_2487();
        // Both starts carry the id "INVALID" and no children; afterwards only one key remains, so
        // the empty marine start is not kept alongside the other.
        both.method_10566("bda:hooligan_village", start("INVALID", 0));
        both.method_10566("bda:hooligan_marine", start("INVALID", 0));
        class_2487 invalid = structures(both, new class_2487());
        HooliganVillageStructureMigration.migrate(invalid);
        assertEquals(1, invalid.method_10562("starts").method_10541().size());
    }

    @Test
    void legacyDragonsWithoutASeedLookAsTheirUuidSays() {
        UUID dragon = new UUID(12L, 34L);
        // The LEGACY_UUID_FALLBACK value resolves to the UUID's hashCode, while any other synced
        // value, such as 77, passes through unchanged.
        assertEquals(dragon.hashCode(), DragonAppearanceIdentity.resolveSynced(DragonAppearanceIdentity.LEGACY_UUID_FALLBACK, dragon));
        assertEquals(77, DragonAppearanceIdentity.resolveSynced(77, dragon));
        // fromHatchSeed is Long.hashCode of the seed, the low and high 32 bits XORed, so 5 gives
        // 5.
        assertEquals(Long.hashCode(5L), DragonAppearanceIdentity.fromHatchSeed(5L));
        // A seed hashing to the sentinel is moved off it, so it is never taken for legacy data.
        assertEquals(Integer.MIN_VALUE + 45, DragonAppearanceIdentity.fromHatchSeed(Integer.MIN_VALUE & 0xFFFFFFFFL));
        // A null UUID is rejected even when the synced value is not the sentinel.
        assertThrows(IllegalArgumentException.class, () -> DragonAppearanceIdentity.resolveSynced(1, null));
    }
}
