/*
 * Boots one client and server for both tests, then checks two pieces of shared static state: the
 * FILES registry, registered with BDADataProvider.INSTANCE when the class loads, and the runtime
 * field kept by BDAJeiPlugin. The first test reads FILES after boot and drives the JEI plugin's
 * runtime callbacks. The second queues actions around a simulated disconnect to show that each one
 * waits for a sync in the player's current connection.
 */
package com.vallerel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.data.JsonFilesRegistry;
import com.vallerel.common.integration.jei.BDAJeiPlugin;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.runtime.IJeiRuntime;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A data registry of another mod is filled on each server data reload; JEI gets the mod's plugin. */
class DataProviderJobTest {
    /** Another mod's registry: every academy advancement file. */
    private static final JsonFilesRegistry FILES = BDADataProvider.INSTANCE.register(
            new JsonFilesRegistry(class_2960.method_60655("bda_addon", "academy_files"), "advancement/academy"), true);

    /**
     * Runs once before either test, so both tests share one booted game and the data it loaded.
     */
    @BeforeAll
    static void boot() throws Exception {
        FabricClientLauncher.boot();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricClientLauncher.shutdown();
    }

    @Test
    void serverDataReloadFillsTheRegistryAndJeiRuntimeIsKeptWhileAvailable() {
        // Expects boot to have filled the registry with 24 entries; the test makes no reload call
        // of its own.
        assertEquals(24, FILES.data.size());
        // Entry keys use the bda namespace, not the bda_addon namespace of the registry's own id.
        assertTrue(FILES.data.get(class_2960.method_60655("bda", "root")).getAsJsonObject("criteria").has("done"));
        assertSame(FILES, BDADataProvider.INSTANCE.findRegistry(FILES.getId()));

        // Exactly one entrypoint under this key must be declared, so index 0 is the mod's plugin.
        List<IModPlugin> plugins = FabricLoader.getInstance().getEntrypoints("jei_mod_plugin", IModPlugin.class);
        assertEquals(1, plugins.size());
        assertEquals(class_2960.method_60655("bda", "jei_plugin"), plugins.get(0).getPluginUid());
        // An empty anonymous runtime is enough, because only its identity is checked.
        IJeiRuntime runtime = new IJeiRuntime() { };
        plugins.get(0).onRuntimeAvailable(runtime);
        assertSame(runtime, BDAJeiPlugin.jeiRuntime);
        // Clearing the field here means later code does not start with a leftover runtime.
        plugins.get(0).onRuntimeUnavailable();
        assertNull(BDAJeiPlugin.jeiRuntime);
    }

    @Test
    void anActionQueuedAfterAReconnectWaitsForTheNewSync() {
        // Takes the first entry, so at least one player must be connected after boot.
        class_3222 player = FabricClientLauncher.server().method_3760().method_14571().get(0);
        List<String> ran = new ArrayList<>();
        BDADataProvider.INSTANCE.sync(player);
        BDADataProvider.INSTANCE.doAfterSync(player, () -> ran.add("first session"));
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, FabricClientLauncher.server());

        // Queued after the disconnect and before the resync, so it must wait for the next sync
        // call.
        BDADataProvider.INSTANCE.doAfterSync(player, () -> ran.add("second session"));
        assertEquals(List.of("first session"), ran);
        BDADataProvider.INSTANCE.sync(player);
        assertEquals(List.of("first session", "second session"), ran);
    }
}
