/*
 * Gson adapter that writes a Component as the plain string from getString() and reads it back
 * through Text.toMutableComponent. Only that string survives a round trip, so formatting held by
 * the Component is not written.
 */
package com.vallerel.core.api.json.adapter;

import com.vallerel.core.api.Text;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;

public class ComponentAdapter implements JsonSerializer<@NotNull Component>, JsonDeserializer<@NotNull Component> {

    public static final ComponentAdapter INSTANCE = new ComponentAdapter();
    public ComponentAdapter() {
        super();
    }

    @NotNull
    public Component deserialize(@NotNull JsonElement pJson, @NotNull Type pTypeOfT, @NotNull JsonDeserializationContext pContext) {
        // getAsString() throws for a JSON object or JSON null, so the element must be a primitive
        // or a one-element array.
        return Text.toMutableComponent(pJson.getAsString());
    }

    @NotNull
    public JsonElement serialize(@NotNull Component pComponent, @NotNull Type pTypeOfSrc, @NotNull JsonSerializationContext pContext) {
        return new JsonPrimitive(pComponent.getString());
    }
}
