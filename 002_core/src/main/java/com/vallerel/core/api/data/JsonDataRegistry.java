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

import net.minecraft.class_2960;
import net.minecraft.class_3300;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a generic JSON data registry where each piece of data corresponds
 * to an object of type {@code T}.
 *
 * @param <T> Type of the data object.
 */
@SuppressWarnings("unused")
public interface JsonDataRegistry<T> extends DataRegistry {

    /**
     * Creates a {@link Gson} instance configured with the settings from {@link #getGson()}.
     *
     * @return A configured Gson instance.
     */
    @Contract(pure = true)
    default @NotNull Gson createGson() {
        return getGson().create();
    }

    /**
     * Provides the {@link GsonBuilder} used to configure the Gson instance.
     *
     * @return A GsonBuilder with default pretty printing and disabled HTML escaping.
     */
    @Contract(pure = true)
    default @NotNull GsonBuilder getGson() {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting();
    }

    /**
     * Returns the {@link TypeToken} for the data type {@code T}.
     *
     * @return The TypeToken of type {@code T}.
     */
    @CheckReturnValue
    @NotNull TypeToken<T> getTypeToken();

    /**
     * Returns the resource path for the JSON files to be loaded.
     *
     * @return The path to the JSON files.
     */
    @CheckReturnValue
    @NotNull String getResourcePath();

    /**
     * Loads JSON data from the resource manager, parsing each entry using the provided {@link JsonParser}.
     *
     * @param manager The resource manager containing the JSON files.
     * @param parser The parser used to transform the JSON data into objects.
     * @param <R> Type of the data object after parsing.
     * @return A map of {@link class_2960} to parsed objects.
     */
    @CheckReturnValue
    default <R> @NotNull Map<@NotNull class_2960, @NotNull R> loadJsonData(
            @NotNull class_3300 manager, @NotNull JsonParser<R> parser) {

        // Keys are the derived resource identifiers, so two files whose names match after the
        // folder and extension are dropped overwrite each other, and the last one visited wins.
        Map<class_2960, R> data = new HashMap<>();

        // Only names ending in ".json" are read; any other file under the resource path is skipped
        // without notice.
        manager.method_14488(getResourcePath(), path -> path.toString().endsWith(".json"))
                .forEach((identifier, resource) -> {
                    // Both the stream and the reader are closed when the entry finishes, even if
                    // parsing throws.
                    try (InputStream stream = resource.method_14482();
                         BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {

                        // The folders and the last extension are removed from the path, so
                        // "foo/bar/baz.json" in namespace "ns" becomes "ns:baz".
                        class_2960 resourceIdentifier = class_2960.method_60655(
                                identifier.method_12836(),
                                new File(identifier.method_12832()).getName().replaceFirst("[.][^.]+$", "")
                        );

                        // The parser gets both the full file identifier and the shortened key; a
                        // null result leaves no entry for that file.
                        R parsedObject = parser.parse(reader, identifier, resourceIdentifier);
                        if (parsedObject != null)
                            data.put(resourceIdentifier, parsedObject);
                    } catch (Exception exception) {
                        // One bad file stops the whole load, so a partly filled map is never
                        // returned.
                        throw new RuntimeException(exception);
                    }
                });

        return data;
    }

    /**
     * Reloads the data registry from the provided resource manager.
     * This method loads the JSON data from the manager and updates the registry.
     *
     * @param manager The resource manager to load data from.
     */
    @Override
    default void reload(@NotNull class_3300 manager) {
        // The full file identifier is passed over, so parse errors report only the shortened key.
        Map<class_2960, T> data = loadJsonData(manager, (reader, ignored, resourceLocation) -> parse(reader, resourceLocation));
        reload(data);
    }

    /**
     * Parses a single piece of JSON data from the reader and returns an object of type {@code T}.
     *
     * @param reader The reader to read the JSON data from.
     * @param identifier The identifier for the JSON data.
     * @return The parsed object, possibly {@code null}.
     */
    @CheckReturnValue
    default @Nullable T parse(@NotNull BufferedReader reader, @NotNull class_2960 identifier) {
        try {
            // A fresh Gson is built for every file, so changes made by overriding getGson apply to
            // each parse.
            return createGson().fromJson(reader, getTypeToken().getType());
        } catch (Exception exception) {
            // The key is put in the message so the failing file can be found in the logs.
            throw new RuntimeException("Error loading JSON for data: " + identifier, exception);
        }
    }

    /**
     * Reloads the data registry with the provided data.
     *
     * @param data The new data to load into the registry.
     */
    void reload(@NotNull Map<@NotNull class_2960, @NotNull T> data);

    /**
     * Represents a parser for JSON data, responsible for converting the JSON into objects of type {@code R}.
     *
     * @param <R> Type of the parsed object.
     */
    @FunctionalInterface
    interface JsonParser<R> {

        /**
         * Parses a single piece of JSON data from the reader.
         *
         * @param reader The reader to read the JSON data from.
         * @param identifier The identifier for the JSON data.
         * @param resourceIdentifier The resource identifier for the piece of data.
         * @return The parsed object, or {@code null} to skip this entry.
         * @throws Exception If an error occurs during parsing.
         */
        @Nullable R parse(@NotNull BufferedReader reader, @NotNull class_2960 identifier, @NotNull class_2960 resourceIdentifier) throws Exception;
    }
}
