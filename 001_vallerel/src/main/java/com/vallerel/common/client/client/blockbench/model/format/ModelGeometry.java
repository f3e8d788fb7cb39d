/*
 * Holds one geometry entry: a description that is required, and its bones. createWithUvOverride
 * reads the texture size and identifier from the description and walks the bones.
 */
package com.vallerel.common.client.client.blockbench.model.format;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

/**
 * @param description The description object; must not be null.
 * @param bones An array of Bone objects.
 */
public record ModelGeometry(ModelDataDescription description, List<ModelBone> bones) {
    public ModelGeometry {
        // A geometry built without a description throws, so a bad entry fails early instead of
        // when its texture size is read.
        if (description == null) {
            throw new IllegalArgumentException("description cannot be null");
        }
        // A missing bone list becomes empty, and buildBoneList then yields only the synthetic root
        // bone.
        bones = bones == null ? List.of() : bones;
    }

    public static class Adapter implements JsonSerializer<ModelGeometry>, JsonDeserializer<ModelGeometry> {
        @Override
        public JsonElement serialize(ModelGeometry modelGeometry, Type typeOfSrc, JsonSerializationContext context) {
            return null;
        }

        @Override
        public ModelGeometry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return null;
        }
    }
}
