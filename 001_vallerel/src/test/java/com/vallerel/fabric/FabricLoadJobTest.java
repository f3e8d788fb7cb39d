/*
 * Boots a Fabric dedicated server once for the class and checks that every id the content
 * definitions list is registered under the bda namespace, with no extra bda entries. It also
 * checks that the Fabric entry point became the common code's implementation and returns the
 * booted server. assertContentRegistered is public and static and depends only on the booted
 * registries.
 */
package com.vallerel.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.BDAConstants;
import com.vallerel.common.BDAContentDefinitions;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod loads on Fabric and registers its content. */
public class FabricLoadJobTest {
    /**
     * Booting in BeforeAll shares one server across the class's tests; AfterAll shuts it down
     * after the last one.
     */
    @BeforeAll
    static void boot() throws Exception {
        FabricServerLauncher.boot();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricServerLauncher.shutdown();
    }

    /** Every id the content definitions list, under bda, in the registry it belongs to. */
    public static void assertContentRegistered() {
        assertAll(class_7923.field_41178, BDAContentDefinitions.ITEM_IDS);
        assertAll(class_7923.field_41175, BDAContentDefinitions.BLOCK_IDS);
        // These entity ids are named here, the animal and hooligan ids come from the definitions,
        // and together they must match every bda entity exactly.
        List<String> entities = new ArrayList<>(List.of("dragon", "deadly_nadder", "red_death", "red_death_hitbox", "gronckle",
                "gronckle_lava", "red_death_lava", "bolas_projectile", "night_fury_plasma", "deadly_nadder_fire", "deadly_nadder_spike"));
        entities.addAll(BDAContentDefinitions.ANIMAL_ENTITY_IDS);
        entities.addAll(BDAContentDefinitions.HOOLIGAN_ENTITY_IDS);
        assertAll(class_7923.field_41177, entities);
        assertAll(class_7923.field_41174, List.of("entrapment"));
        assertAll(class_7923.field_41181, List.of("dragon_egg", "red_death_wreck_anchor"));
        assertAll(class_7923.field_41187, List.of("dragon_saddle", "dragon_cargo", "hooligan_merchant"));
        assertAll(class_7923.field_44687, List.of("bda_items"));
        assertAll(class_7923.field_49658, List.of("int_range"));
    }

    private static void assertAll(class_2378<?> registry, List<String> paths) {
        for (String path : paths) {
            // Each id is looked up as bda:path; a missing one fails with the registry's key and
            // the id in the message.
            assertTrue(registry.method_17966(class_2960.method_60655("bda", path)).isPresent(), registry.method_30517() + " lacks bda:" + path);
        }
        // Counting the entries whose namespace is bda and comparing with paths.size() catches
        // registered entries absent from the list; a duplicated path would also make the counts
        // differ.
        assertEquals(paths.size(), registry.method_40270().filter(e -> e.method_40237().method_29177().method_12836().equals("bda")).count(),
                "bda entries in " + registry.method_30517());
    }

    @Test
    void contentIsRegisteredAndTheFabricSideIsTheImplementation() {
        assertContentRegistered();
        // 41 is 8 weapons, 14 shields, 4 other items, 12 spawn eggs and 3 dragon eggs, as the
        // content rules test lays them out.
        assertEquals(41, BDAContentDefinitions.ITEM_IDS.size());
        assertTrue(BDAConstants.implementation instanceof BDAFabric);
        // The implementation must hand back the very server the launcher booted.
        assertEquals(FabricServerLauncher.server(), BDAConstants.implementation.getServer());
    }
}
