/*
 * Boots a server whose context class loader also sees a temporary directory holding a
 * fabric.mod.json that lists two nested plugin classes under the "bda" entrypoint. It then checks
 * the order in which plugin init methods and the BDA_INIT event ran, and how SideModManager sorted
 * the plugins. Plugin, BrokenPlugin and the BDA_INIT listener all append to the shared CALLS list,
 * so one list records the whole sequence. boot runs once before the test and stop once after it,
 * so the test only ticks a server that is already running.
 */
package com.vallerel.common.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vallerel.common.api.contract.BDACommonApi;
import com.vallerel.common.api.contract.BDAPlugin;
import com.vallerel.common.api.contract.server.BDAServerApi;
import com.vallerel.common.api.events.BDAEvents;
import com.vallerel.common.api_contract_impl.BDACommonApiImpl;
import com.vallerel.common.api_contract_impl.server.BDAServerApiImpl;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Another mod plugs in through a "bda" entrypoint and the BDA_INIT event. */
class PluginApiJobTest {
    /**
     * Static and never cleared, so the expected list in the test counts every call made from boot
     * onward.
     */
    static final List<String> CALLS = new ArrayList<>();

    /** The other mod's plugin. */
    public static class Plugin implements BDAPlugin {
        @Override
        public String getModId() {
            return "bda_addon";
        }

        @Override
        public void initializeCommon(BDACommonApi api) {
            // Comparing by identity with the INSTANCE singletons records whether the loader passed
            // the shared api object; any other object shows up as a different string.
            CALLS.add(api == BDACommonApiImpl.INSTANCE ? "common" : "common with another api");
        }

        @Override
        public void initializeServer(BDAServerApi api) {
            CALLS.add(api == BDAServerApiImpl.INSTANCE ? "server" : "server with another api");
        }
    }

    /** A second plugin of that mod, whose common init fails. */
    public static class BrokenPlugin extends Plugin {
        @Override
        public void initializeCommon(BDACommonApi api) {
            // Throws before anything is added to CALLS, so the two plugins leave only one "common"
            // entry.
            throw new IllegalStateException("broken");
        }
    }

    @BeforeAll
    static void boot() throws Exception {
        // The other mod's jar: a fabric.mod.json naming its two plugins under the "bda" entrypoint.
        Path jar = Files.createTempDirectory("bda-addon");
        Files.writeString(jar.resolve("fabric.mod.json"), "{\"id\": \"bda_addon\", \"entrypoints\": {\"bda\": [\""
                + Plugin.class.getName() + "\", \"" + BrokenPlugin.class.getName() + "\"]}}");
        // The new loader delegates to the test's own loader, so the class names in the JSON
        // resolve to these nested classes while the temp directory supplies fabric.mod.json.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {jar.toUri().toURL()}, PluginApiJobTest.class.getClassLoader()));
        var subscription = BDAEvents.BDA_INIT.subscribe(signal -> CALLS.add("BDA_INIT"));
        FabricServerLauncher.boot();
    }

    @AfterAll
    static void stop() throws Exception {
        FabricServerLauncher.shutdown();
    }

    @Test
    void pluginsRunOncePerSideAndAFailingPluginIsLeftOutOfThatSideOnly() {
        FabricServerLauncher.tickServer(1);
        // Plugin's common init runs first, then BDA_INIT fires, then server init runs for both
        // plugins, including BrokenPlugin, whose failure was on the common side only.
        assertEquals(List.of("common", "BDA_INIT", "server", "server"), CALLS);
        assertEquals(2, SideModManager.INSTANCE.getAllSideMods().size());
        // BrokenPlugin is dropped from the common side alone; the server side still counts two
        // plugins.
        assertEquals(List.of(Plugin.class), SideModManager.INSTANCE.getCommonSideMods().stream().map(Object::getClass).toList());
        assertEquals(2, SideModManager.INSTANCE.getServerSideMods().size());
        assertEquals(List.of(), SideModManager.INSTANCE.getClientSideMods());
    }
}
