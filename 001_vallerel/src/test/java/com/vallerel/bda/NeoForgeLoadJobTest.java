/*
 * Boots the mod on NeoForge once for the class. It checks the shared content registration, the
 * platform implementation type, and how two spawn eggs resolve their entity types. It also checks
 * that the egg breeding check follows a listener that cancels BabyEntitySpawnEvent.
 */
package com.vallerel.bda;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.BDAConstants;
import com.vallerel.common.BDAEntities;
import com.vallerel.common.BDAItems;
import com.vallerel.fabric.FabricLoadJobTest;
import net.minecraft.class_1299;
import net.minecraft.class_1429;
import net.minecraft.class_1799;
import net.minecraft.class_1826;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.neoforged.fml.loading.NeoForgeLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod loads on NeoForge and registers the same content. */
class NeoForgeLoadJobTest {
    /**
     * Starts false and is read by the event listener each time it fires; the test sets it to true
     * between the two breeding checks.
     */
    private static boolean veto;

    @BeforeAll
    static void boot() throws Exception {
        NeoForgeLauncher.boot(false);
    }

    @AfterAll
    static void stop() throws Exception {
        NeoForgeLauncher.shutdown();
    }

    @Test
    void contentIsRegisteredEggsResolveTheirTypesAndOtherModsCanVetoEggBreeding() {
        FabricLoadJobTest.assertContentRegistered();
        assertTrue(BDAConstants.implementation instanceof bdaNeo);
        class_1826 egg = BDAItems.NIGHT_FURY_SPAWN_EGG.get();
        assertSame(BDAEntities.DRAGON.get(), egg.method_8015(new class_1799(egg)));
        assertTrue(BDAItems.HOOLIGAN_CHILD_SPAWN_EGG.get().method_8018(new class_1799(BDAItems.HOOLIGAN_CHILD_SPAWN_EGG.get()),
                BDAEntities.HOOLIGAN_CHILD_FEMALE.get()));

        class_3218 level = NeoForgeLauncher.server().method_30002();
        class_1429 first = class_1299.field_6085.method_5883(level);
        class_1429 second = class_1299.field_6085.method_5883(level);
        // The listener is added once and reads veto at every event, so the same listener first
        // allows breeding and then cancels it. It stays on the bus after the test.
        NeoForge.EVENT_BUS.addListener(BabyEntitySpawnEvent.class, event -> event.setCanceled(veto));
        // With veto still false, breeding between two fresh entities of the same type is
        // authorized.
        assertTrue(BDAConstants.implementation.authorizeDragonEggBreeding(level, first, second, class_2338.field_10980));
        veto = true;
        assertFalse(BDAConstants.implementation.authorizeDragonEggBreeding(level, first, second, class_2338.field_10980));
    }
}
