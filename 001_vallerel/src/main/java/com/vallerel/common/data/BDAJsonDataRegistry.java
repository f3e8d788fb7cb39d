/*
 * Adds JSON loading to a data registry. reload(class_3300) collects every .json resource under
 * getResourcePath, parses each one with Gson into the registry's TypeToken type, and passes the
 * resulting ordered map to the implementer's reload(Map).
 */
package com.vallerel.common.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3300;

public interface BDAJsonDataRegistry<T> extends BDADataRegistry {
    default Gson createGson() {
        return this.getGson().create();
    }

    /**
     * Returns a new builder on each call, and createGson builds a fresh Gson from it for every
     * file parsed.
     */
    default GsonBuilder getGson() {
        return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting();
    }

    TypeToken<T> getTypeToken();

    String getResourcePath();

    @Override
    default void reload(class_3300 resourceManager) {
        // LinkedHashMap keeps the order in which the resource manager listed the files.
        Map<class_2960, T> data = new LinkedHashMap<>();
        resourceManager.method_14488(this.getResourcePath(), id -> id.method_12832().endsWith(".json")).forEach((sourceId, resource) -> {
            try {
                try (
                    InputStream stream = resource.method_14482();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                ) {
                    String sourcePath = sourceId.method_12832();
                    // Keys keep only the file name, e.g. namespace:bda/dragons/red.json becomes
                    // namespace:red. Files with the same name in different subfolders therefore
                    // share a key, and the later one overwrites the earlier.
                    String filename = sourcePath.substring(sourcePath.lastIndexOf('/') + 1);
                    String path = filename.substring(0, filename.length() - ".json".length());
                    class_2960 resolvedId = class_2960.method_60655(sourceId.method_12836(), path);
                    T parsed = this.createGson().fromJson(reader, this.getTypeToken().getType());
                    // A file that parses to null, such as an empty one, is skipped rather than
                    // stored.
                    if (parsed != null) {
                        data.put(resolvedId, parsed);
                    }
                }
            } catch (Exception exception) {
                // Any file that cannot be read or parsed aborts the whole reload before
                // reload(Map) is called.
                throw new IllegalStateException("Unable to load BDA data registry entry " + sourceId, exception);
            }
        });
        this.reload(data);
    }

    void reload(Map<class_2960, T> data);
}
