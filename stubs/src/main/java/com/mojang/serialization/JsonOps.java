// Replacement for DataFixerUpper's JsonOps: DynamicOps over gson's JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    public JsonElement empty() { return JsonNull.INSTANCE; }

    public JsonElement createNumeric(Number value) { return new JsonPrimitive(value); }

    public JsonElement createString(String value) { return new JsonPrimitive(value); }

    public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }

    public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    public JsonElement createMap(Map<String, JsonElement> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(object::add);
        return object;
    }

    /**
     * A JSON boolean fails here, whereas DataFixerUpper's JsonOps turns it into 1 or 0. Numbers
     * come back as Integer, Long or Double rather than the Number gson holds: 3 gives Integer 3,
     * and 3.0 gives Double 3.0 because its text contains a dot.
     */
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isNumber()) {
            double value = p.getAsDouble();
            // Whole numbers come back as Integer or Long so other formats keep them integral.
            if (value == Math.rint(value) && !p.getAsString().contains(".")) {
                long whole = p.getAsLong();
                return DataResult.success(whole == (int) whole ? (Number) (int) whole : (Number) whole);
            }
            return DataResult.success(value);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isBoolean()) return DataResult.success(p.getAsBoolean());
        return getNumberValue(input).map(number -> number.intValue() != 0);
    }

    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive p && p.isString()) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<List<JsonElement>> getList(JsonElement input) {
        if (input instanceof JsonArray array) return DataResult.success(array.asList());
        return DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (input instanceof JsonObject object) return DataResult.success(new LinkedHashMap<>(object.asMap()));
        return DataResult.error(() -> "Not a map: " + input);
    }
}
