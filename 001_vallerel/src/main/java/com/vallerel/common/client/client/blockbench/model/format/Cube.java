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
 * @param origin    The minimum x, y, and z coordinates of the Cube.
 * @param size      The size of the Cube in each axis.
 * @param pivot     The absolute pivot point [x, y, z] for rotations of this cube. If not provided, the bone's pivot is used.
 * @param rotation  The rotation of the Cube in degrees about the pivot point, given for all three axes.
 * @param uv        The texture offset [u, v] of the Cube.
 * @param inflate   An extra offset to give the Cube, based off the center of the Cube.
 * @param mirror    Specifies whether the box UV face directions should be mirrored
 */
public record Cube(List<Float> origin, List<Float> size, List<Float> pivot, List<Float> rotation, List<Integer> uv, Float inflate, Boolean mirror) {
    /**
     * mirror is never null after construction, and a missing value becomes false. Other fields
     * stay nullable. A null pivot means the bone pivot is used, and a null rotation keeps the cube
     * in the bone's own part. A null uv skips the texture offset, and a null inflate means 0.
     */
    public Cube {
        mirror = mirror != null && mirror;
    }

    public static class Adapter implements JsonSerializer<Cube>, JsonDeserializer<Cube> {
        @Override
        public JsonElement serialize(Cube cube, Type typeOfSrc, JsonSerializationContext context) {
            return null;
        }

        @Override
        public Cube deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return null;
        }
    }
}
