package com.vallerel.fabric.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vallerel.common.client.book.BDAKeyMappings;
import com.vallerel.common.client.book.BookOfDragonsScreen;
import com.vallerel.common.client.render.entity.MountedRigResourceValidation;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_1299;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 3: the client starts: resources validated, renderers and keys registered, the client tick handles keys. */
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
    void reloadValidatesTheRigEveryEntityHasARendererAndTheBookKeyOpensTheBook() {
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

        FabricClientLauncher.tickClient(1);
        assertNull(client.field_1755);
        class_304.method_1420(class_3675.method_15985(GLFW.GLFW_KEY_B, 0));
        FabricClientLauncher.tickClient(1);
        assertInstanceOf(BookOfDragonsScreen.class, client.field_1755);
        FabricClientLauncher.renderFrame(0.5F);
    }
}
