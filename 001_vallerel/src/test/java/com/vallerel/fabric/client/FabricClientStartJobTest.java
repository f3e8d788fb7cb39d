/*
 * Boots a Fabric client together with its server once for the class and checks the start-up
 * wiring: rig validation, one renderer per bda entity type and the bound keys. It then follows one
 * dragon from a server spawn through client tracking, ticking, drawing and removal. The static
 * client field is where both tests read the client world and renderers from.
 */
package com.vallerel.fabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.client.book.BDAKeyMappings;
import com.vallerel.common.client.render.entity.MountedRigResourceValidation;
import com.vallerel.common.client.render.entity.NightFuryRenderer;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonJobWorld;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client starts: its resources validated, a renderer for each entity type, its keys bound; it sees, ticks and draws the server's entities. */
class FabricClientStartJobTest {
    private static class_310 client;

    @BeforeAll
    static void boot() throws Exception {
        client = FabricClientLauncher.boot();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricClientLauncher.shutdown();
    }

    @Test
    void reloadValidatesTheRigEveryEntityHasARendererAndTheKeysAreBound() {
        // Throws until the reload listener has compared the shipped rig resources with the authored rig.
        MountedRigResourceValidation.INSTANCE.requireCompatible();
        // Collects the entity types registered under bda, in the same registry the load test
        // checks entity ids against.
        Set<Object> bdaTypes = class_7923.field_41177.method_40270()
                .filter(e -> e.method_40237().method_29177().method_12836().equals("bda"))
                .map(e -> (Object) e.comp_349()).collect(Collectors.toSet());
        // 21 is the load test's eleven named entity ids plus the animal and hooligan ids.
        assertEquals(21, bdaTypes.size());
        // Keeping only the renderer keys that are bda types and comparing with the full set fails
        // if any bda type lacks a renderer; entries for other types are ignored.
        assertEquals(bdaTypes, EntityRendererRegistry.getFactories().keySet().stream()
                .filter(bdaTypes::contains).collect(Collectors.toSet()));
        // The comparison is on the exact list, so binding order and the absence of extra bindings
        // both matter.
        assertEquals(List.of(BDAKeyMappings.OPEN_BOOK_OF_DRAGONS, BDAKeyMappings.MOUNTED_RANGED_ATTACK, BDAKeyMappings.MOUNTED_FIRE,
                BDAKeyMappings.MOUNTED_BITE, BDAKeyMappings.MOUNTED_FREE_LOOK), KeyBindingHelper.getKeyBindings());
    }

    @Test
    void aDragonSpawnedOnTheServerIsTrackedTickedAndDrawnByTheClient() {
        DragonEntity fury = DragonJobWorld.spawn(FabricClientLauncher.server().method_30002(), "dragon", 6.5, 2.5, 90.0F);
        fury.setDragonLifeStage(DragonLifeStage.BROAD_WING);
        // After this move the client copy is expected at x 9.5, within 0.5, rather than at the
        // spawn x of 6.5.
        fury.method_5808(9.5, 64.0, 2.5, 90.0F, 0.0F);
        FabricClientLauncher.tickClient(1);
        // The client world looks entities up by the server's numeric id; the result must be a
        // separate object carrying the same UUID and the synced life stage.
        DragonEntity copy = assertInstanceOf(DragonEntity.class, client.field_1687.method_8469(fury.method_5628()));
        assertNotSame(fury, copy);
        assertEquals(fury.method_5667(), copy.method_5667());
        assertEquals(DragonLifeStage.BROAD_WING, copy.getDragonLifeStage());
        assertEquals(fury.method_23317(), copy.method_23317(), 0.5);
        // The copy's tick counter reads 1, showing that the single client tick reached the entity.
        assertEquals(1, copy.field_6012, "ticked once by the client");

        // A frame at partial tick 0.5 records what was drawn, and the dragon type must draw with
        // NightFuryRenderer.
        FabricClientLauncher.renderFrame(0.5F);
        assertTrue(client.method_1561().renderedEntities().contains(copy));
        assertInstanceOf(NightFuryRenderer.class, client.method_1561().method_3953(copy));

        // After the server discards the dragon, one client tick is enough for the client world to
        // drop it.
        fury.method_31472();
        FabricClientLauncher.tickClient(1);
        assertNull(client.field_1687.method_8469(fury.method_5628()));
    }
}
