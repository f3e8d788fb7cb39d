/*
 * Gives a data registry default JSON loading. reload(ResourceManager) lists every .json resource
 * under getResourcePath(), parses each file with Gson into the type from getTypeToken(), and
 * passes the finished map to the abstract reload(Map). Implementers must supply the type token,
 * the path and the map-taking reload; overriding getGson or createGson changes how every file is
 * parsed. loadJsonData opens and closes each resource stream itself, so parsers only read from the
 * reader they are given.
 */
package com.vallerel.core.api.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JsonDataRegistry<T> extends DataRegistry {
    @NotNull @Contract(pure = true)
    default Gson createGson() {
        return getGson().create();
    }

    @NotNull @Contract(pure = true)
    default GsonBuilder getGson() {
        // A new builder is made on each call, so an override can add settings without touching any
        // shared state.
        return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting();
    }

    @NotNull @CheckReturnValue
    TypeToken<@NotNull T> getTypeToken();

    @NotNull @CheckReturnValue
    String getResourcePath();

    @NotNull @CheckReturnValue
    default <R> Map<@NotNull ResourceLocation, @NotNull R> loadJsonData(@NotNull final ResourceManager pManager, @NotNull final JsonParser<@NotNull R> pParse) {
        final Map<ResourceLocation, R> data = new HashMap<>();

        // Example: mymod:things/sub/a.json becomes mymod:a, and a.b.json becomes a.b because only
        // the last extension is cut. Two files with the same name in different folders therefore
        // get the same key, and the later put replaces the earlier one.
        pManager.listResources(getResourcePath(), path -> path.toString().endsWith(".json"))
                .forEach((identifier, resource) -> {
                    try (InputStream stream = resource.open();
                         BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                        // Key by file name without extension, keeping the namespace
                        ResourceLocation resolvedIdentifier = ResourceLocation.fromNamespaceAndPath(
                                identifier.getNamespace(),
                                new File(identifier.getPath()).getName().replaceFirst("[.][^.]+$", "")
                        );

                        // The parser gets both the full resource id and the shortened key.
                        final R parsed = pParse.parse(reader, identifier, resolvedIdentifier);
                        // A null result skips the file, so the map never holds null values.
                        if (parsed != null) {
                            data.put(resolvedIdentifier, parsed);
                        }
                    } catch (Exception pException) {
                        // Any failure, including the parser's checked exceptions, is rethrown
                        // unchecked and ends the whole load with no map returned.
                        throw new RuntimeException(pException);
                    }
                });

        return data;
    }

    @Override
    default void reload(@NotNull final ResourceManager pManager) {
        // The full id is dropped, so parse and its error message see only the shortened key.
        Map<ResourceLocation, T> data = loadJsonData(pManager, (reader, ignored, resolvedIdentifier) -> parse(reader, resolvedIdentifier));
        reload(data);
    }

    @Nullable
    @CheckReturnValue
    default T parse(@NotNull BufferedReader pReader, @NotNull ResourceLocation pIdentifier) {
        try {
            // A new Gson is built for each file.
            return createGson().fromJson(pReader, getTypeToken().getType());
        } catch (Exception pException) {
            throw new RuntimeException("Error loading JSON for data: " + pIdentifier,  pException);
        }
    }

    /**
     * Receives the whole map at once; it is empty when no .json file matches.
     */
    void reload(@NotNull final Map<@NotNull ResourceLocation, @NotNull T> pData);

    @FunctionalInterface
    interface JsonParser<R> {
        @Nullable
        R parse(@NotNull BufferedReader pReader, @NotNull ResourceLocation pIdentifier, @NotNull ResourceLocation pResolvedIdentifier) throws Exception;
    }
}
