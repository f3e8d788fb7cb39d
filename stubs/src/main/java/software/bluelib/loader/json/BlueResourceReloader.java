// Stand-in for BlueLib's client resource reload: bakes every assets/*/model/**.geo.json and assets/*/animation/**.animation.json into ResourceCache.
package software.bluelib.loader.json;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3695;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.bluelib.loader.cache.ResourceCache;
import software.bluelib.loader.cache.animations.AnimationLibraryCache;
import software.bluelib.loader.cache.model.ModelCache;
import software.bluelib.loader.json.animation.AnimationCacheFactory;
import software.bluelib.loader.json.model.ModelCacheFactory;

public final class BlueResourceReloader implements IdentifiableResourceReloadListener {
    public static final BlueResourceReloader INSTANCE = new BlueResourceReloader();
    private static final Logger LOGGER = LoggerFactory.getLogger("BlueLib");

    private BlueResourceReloader() {}

    private record Baked(Map<class_2960, ModelCache> models, Map<class_2960, AnimationLibraryCache> animations) {
    }

    @Override
    public class_2960 getFabricId() {
        return class_2960.method_60655("bluelib", "models_and_animations");
    }

    /** Bakes on the prepare executor; the caches are swapped after the barrier, on the apply executor. */
    @Override
    public CompletableFuture<Void> method_25931(class_3302.class_4045 barrier, class_3300 manager, class_3695 prepareProfiler,
                                                class_3695 applyProfiler, Executor prepareExecutor, Executor applyExecutor) {
        return CompletableFuture.supplyAsync(() -> new Baked(bakeAll(manager, "model", ".geo.json", ModelCacheFactory::bake),
                        bakeAll(manager, "animation", ".animation.json", AnimationCacheFactory::bake)), prepareExecutor)
                .thenCompose(barrier::method_18352)
                .thenAcceptAsync(baked -> {
                    ResourceCache.Client.getBakedModels().clear();
                    ResourceCache.Client.getBakedModels().putAll(baked.models());
                    ResourceCache.Client.getBakedAnimations().clear();
                    ResourceCache.Client.getBakedAnimations().putAll(baked.animations());
                    LOGGER.info("Baked {} models and {} animation files", baked.models().size(), baked.animations().size());
                }, applyExecutor);
    }

    /** A file that does not read or bake is left out, with an error naming it. */
    private static <V> Map<class_2960, V> bakeAll(class_3300 manager, String directory, String suffix, Function<JsonObject, V> baker) {
        Map<class_2960, V> baked = new HashMap<>();
        manager.method_14488(directory, id -> id.method_12832().endsWith(suffix)).forEach((id, resource) -> {
            try (Reader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
                baked.put(id, baker.apply(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException | RuntimeException failure) {
                LOGGER.error("Cannot bake {}: {}", id, failure.toString());
            }
        });
        return baked;
    }
}
