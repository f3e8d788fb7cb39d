/*
 * Gson adapter that writes a ResourceLocation as its namespace:path string and parses it back with
 * ResourceLocation.parse, so both directions go through one JSON string.
 */
package com.vallerel.core.api.json.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class ResourceLocationAdapter implements JsonSerializer<@NotNull ResourceLocation>, JsonDeserializer<@NotNull ResourceLocation> {

    public static final ResourceLocationAdapter INSTANCE = new ResourceLocationAdapter();

    public ResourceLocationAdapter() {
        super();
    }

    @NotNull
    public ResourceLocation deserialize(@NotNull JsonElement pJson, @NotNull Type pTypeOfT, @NotNull JsonDeserializationContext pContext) {
        // A string without a colon gets the default namespace, so "stone" reads as
        // "minecraft:stone"; an invalid character makes parse throw.
        return ResourceLocation.parse(pJson.getAsString());
    }

    @NotNull
    public JsonElement serialize(@NotNull ResourceLocation pResourceLocation, @NotNull Type pTypeOfSrc, @NotNull JsonSerializationContext pContext) {
        return new JsonPrimitive(pResourceLocation.toString());
    }
}
