package com.vallerel.common.client.client.blockbench.model.format;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * @param pivot    The absolute pivot point [x, y, z] for any rotations that need to occur on this bone.
 * @param rotation The rotation in degrees about the pivot point.
 * @param parent   The name string of this bone's parent bone. This should correspond to a unique Bone within the geometry.
 * @param name     The unique name string of the Bone for this geometry. This can be used to determine the parent of any Bones.
 */
public record ModelBone(String name, String parent, List<Float> pivot, List<Float> rotation, List<Cube> cubes, Map<String, LocatorBone> locators) {
    /**
     * name, pivot, cubes and locators are never null after construction. parent and rotation may
     * stay null: a null parent makes a root bone, and a null rotation leaves the bone unrotated.
     * Unnamed bones all share "", so the later one replaces the earlier in lookups. An empty pivot
     * that gets indexed during building aborts the whole model.
     */
    public ModelBone(String name, String parent, List<Float> pivot, List<Float> rotation, List<Cube> cubes, Map<String, LocatorBone> locators) {
        this.name = name == null ? "" : name;
        this.pivot = pivot == null ? List.of() : pivot;
        this.cubes = cubes == null ? List.of() : cubes;
        this.locators = locators == null ? Map.of() : locators;
        this.parent = parent;
        this.rotation = rotation;
    }

    public static class Adapter implements JsonSerializer<ModelBone>, JsonDeserializer<ModelBone> {
        @Override
        public JsonElement serialize(ModelBone modelBone, Type typeOfSrc, JsonSerializationContext context) {
            return null;
        }

        @Override
        public ModelBone deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return null;
        }
    }
}
