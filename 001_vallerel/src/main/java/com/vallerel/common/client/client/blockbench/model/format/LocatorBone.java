/*
 * Holds a locator's offset and rotation. It is read from JSON either as a bare [x, y, z] array or
 * as an object with optional "offset" and "rotation" arrays. The Adapter is registered in
 * BedrockEntityGeometry.GSON, and buildBoneList there turns each locator into a cube-less bone
 * whose pivot is this offset.
 */
package com.vallerel.common.client.client.blockbench.model.format;

import com.vallerel.core.api.utils.JsonUtils;
import com.vallerel.core.api.utils.VecUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

import net.minecraft.class_243;

/**
 * @param offset A location (from the bone's pivot) from where an object can be attached to the model.
 * @param rotation The rotation in degrees about the anchor point.
 */
public record LocatorBone(List<Float> offset, List<Float> rotation) {
    /**
     * A null offset or rotation is replaced with three zeros, so later index reads into these
     * lists find values.
     */
    public LocatorBone {
        offset = offset == null ? List.of(0.0F, 0.0F, 0.0F) : offset;
        rotation = rotation == null ? List.of(0.0F, 0.0F, 0.0F) : rotation;
    }

    public static class Adapter implements JsonSerializer<LocatorBone>, JsonDeserializer<LocatorBone> {
        @Override
        public JsonElement serialize(LocatorBone locatorBone, Type typeOfSrc, JsonSerializationContext context) {
            return null;
        }

        @Override
        public LocatorBone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A bare array is taken as the offset, and the rotation comes from
            // VecUtils.toFloatList(class_243.field_1353).
            if (json.isJsonArray()) return new LocatorBone(JsonUtils.jsonArrayToFloatList(json.getAsJsonArray()), VecUtils.toFloatList(class_243.field_1353));
            // Any other JSON kind must be an object; getAsJsonObject throws otherwise, and
            // BedrockEntityGeometry.from then returns null.
            JsonObject obj = json.getAsJsonObject();
            return new LocatorBone(getOrDefault(obj, "offset"), getOrDefault(obj, "rotation"));
        }

        /**
         * A missing key falls back to the same VecUtils.toFloatList(class_243.field_1353) list
         * used for bare arrays.
         */
        private static List<Float> getOrDefault(JsonObject obj, String key) {
            JsonArray arr = JsonUtils.getOptionalJsonArray(obj, key);
            return arr != null ? JsonUtils.jsonArrayToFloatList(arr) : VecUtils.toFloatList(class_243.field_1353);
        }
    }
}
