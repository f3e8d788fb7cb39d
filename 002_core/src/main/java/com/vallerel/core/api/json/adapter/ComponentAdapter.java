/*
 * Gson adapter that writes a class_2561 as a single JSON string and rebuilds it through
 * Text.toMutableComponent. Only the string from getString() is kept, so anything else the object
 * holds does not survive a round trip.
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

import net.minecraft.class_2561;

import org.jetbrains.annotations.NotNull;

public class ComponentAdapter implements JsonSerializer<@NotNull class_2561>, JsonDeserializer<@NotNull class_2561> {

    public static final ComponentAdapter INSTANCE = new ComponentAdapter();

    public ComponentAdapter() {
        super();
    }

    @Override
    public @NotNull class_2561 deserialize(@NotNull JsonElement json, @NotNull Type typeOfT, @NotNull JsonDeserializationContext context) {
        return Text.toMutableComponent(json.getAsString());
    }

    @Override
    public @NotNull JsonElement serialize(@NotNull class_2561 object, @NotNull Type type, @NotNull JsonSerializationContext context) {
        return new JsonPrimitive(object.getString());
    }

}
