package com.vallerel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.vallerel.common.data.BDAJsonDataRegistry;
import com.vallerel.common.integration.jei.BDAJeiPlugin;
import com.vallerel.core.api.reactive.BasicObservable;
import java.util.List;
import java.util.Map;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.runtime.IJeiRuntime;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 8: a data registry of another mod is filled on each server data reload; JEI gets the mod's plugin. */
class DataProviderJobTest {
    /** Another mod's registry: every academy advancement file, by file name. */
    static final class AcademyFiles implements BDAJsonDataRegistry<JsonObject> {
        Map<class_2960, JsonObject> data = Map.of();

        @Override
        public class_2960 getId() {
            return class_2960.method_60655("bda_addon", "academy_files");
        }

        @Override
        public class_3264 getType() {
            return class_3264.field_14190;
        }

        @Override
        public BasicObservable<AcademyFiles> getObservable() {
            return new BasicObservable<>();
        }

        @Override
        public void sync(class_3222 player) {
        }

        @Override
        public TypeToken<JsonObject> getTypeToken() {
            return TypeToken.get(JsonObject.class);
        }

        @Override
        public String getResourcePath() {
            return "advancement/academy";
        }

        @Override
        public void reload(Map<class_2960, JsonObject> data) {
            this.data = data;
        }
    }

    private static final AcademyFiles FILES = BDADataProvider.INSTANCE.register(new AcademyFiles(), true);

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
        assertEquals(24, FILES.data.size());
        assertTrue(FILES.data.get(class_2960.method_60655("bda", "root")).getAsJsonObject("criteria").has("done"));
        assertSame(FILES, BDADataProvider.INSTANCE.findRegistry(FILES.getId()));

        List<IModPlugin> plugins = FabricLoader.getInstance().getEntrypoints("jei_mod_plugin", IModPlugin.class);
        assertEquals(1, plugins.size());
        assertEquals(class_2960.method_60655("bda", "jei_plugin"), plugins.get(0).getPluginUid());
        IJeiRuntime runtime = new IJeiRuntime() { };
        plugins.get(0).onRuntimeAvailable(runtime);
        assertSame(runtime, BDAJeiPlugin.jeiRuntime);
        plugins.get(0).onRuntimeUnavailable();
        assertNull(BDAJeiPlugin.jeiRuntime);
    }
}
