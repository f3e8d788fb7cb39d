package com.vallerel.core.api.json.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.minecraft.class_2960;

import org.jetbrains.annotations.NotNull;

/**
 * A Gson adapter for serializing and deserializing {@link class_2960} objects to and from JSON.
 */
@SuppressWarnings("unused")
public final class ResourceLocationAdapter implements JsonSerializer<@NotNull class_2960>, JsonDeserializer<@NotNull class_2960> {

    /**
     * Singleton instance of {@link ResourceLocationAdapter} to be used in e.g. {@link com.google.gson.GsonBuilder#registerTypeAdapter(java.lang.reflect.Type, Object)}.
     */
    public static final ResourceLocationAdapter INSTANCE = new ResourceLocationAdapter();

    public ResourceLocationAdapter() {
        super();
    }

    /**
     * Deserializes a {@link JsonElement} into a {@link class_2960} object.
     *
     * @param json The JSON element to deserialize.
     * @param typeOfT The type of the resource location.
     * @param context The Gson deserialization context.
     * @return The deserialized {@link class_2960} object.
     */
    @Override
    public @NotNull class_2960 deserialize(@NotNull JsonElement json, @NotNull Type typeOfT, @NotNull JsonDeserializationContext context) {
        // The string needs a "namespace:path" form, or just a path, which takes the default
        // namespace; a malformed value makes this throw while deserializing.
        return class_2960.method_60654(json.getAsString());
    }

    /**
     * Serializes a {@link class_2960} object into a {@link JsonElement}.
     *
     * @param resourceLocation The resource location to serialize.
     * @param typeOfSrc The type of the resource location.
     * @param context The Gson serialization context.
     * @return The JSON element representing the resource location.
     */
    @Override
    public @NotNull JsonElement serialize(@NotNull class_2960 resourceLocation, @NotNull Type typeOfSrc, @NotNull JsonSerializationContext context) {
        // toString gives the same "namespace:path" form that method_60654 reads, so the value
        // survives a round trip.
        return new JsonPrimitive(resourceLocation.toString());
    }

}
