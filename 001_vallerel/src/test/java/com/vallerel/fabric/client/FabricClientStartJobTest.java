package com.vallerel.fabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vallerel.common.client.book.BDAKeyMappings;
import com.vallerel.common.client.render.entity.MountedRigResourceValidation;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 3: the client starts: its resources validated, a renderer for each entity type, its keys bound. */
class FabricClientStartJobTest {
    @BeforeAll
    static void boot() throws Exception {
        FabricClientLauncher.boot();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricClientLauncher.shutdown();
    }

    @Test
    void reloadValidatesTheRigEveryEntityHasARendererAndTheKeysAreBound() {
        // Throws until the reload listener has compared the shipped rig resources with the authored rig.
        MountedRigResourceValidation.INSTANCE.requireCompatible();
        Set<Object> bdaTypes = class_7923.field_41177.method_40270()
                .filter(e -> e.method_40237().method_29177().method_12836().equals("bda"))
                .map(e -> (Object) e.comp_349()).collect(Collectors.toSet());
        assertEquals(21, bdaTypes.size());
        assertEquals(bdaTypes, EntityRendererRegistry.getFactories().keySet().stream()
                .filter(bdaTypes::contains).collect(Collectors.toSet()));
        assertEquals(List.of(BDAKeyMappings.OPEN_BOOK_OF_DRAGONS, BDAKeyMappings.MOUNTED_RANGED_ATTACK, BDAKeyMappings.MOUNTED_FIRE,
                BDAKeyMappings.MOUNTED_BITE, BDAKeyMappings.MOUNTED_FREE_LOOK), KeyBindingHelper.getKeyBindings());
    }
}
