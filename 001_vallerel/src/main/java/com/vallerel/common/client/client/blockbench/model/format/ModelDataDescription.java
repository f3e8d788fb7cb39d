package com.vallerel.common.client.client.blockbench.model.format;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.List;

/**
 * @param identifier The identifier of the model.
 * @param textureWidth The width of the texture.
 * @param textureHeight The height of the texture.
 * @param visibleBoundsWidth The width of the visible bounds of the model.
 * @param visibleBoundsHeight The height of the visible bounds of the model.
 * @param visibleBoundsOffset An offset to the visible bounds of the model, relative to the local origin.
 */
public record ModelDataDescription(String identifier, @SerializedName("texture_width") int textureWidth, @SerializedName("texture_height") int textureHeight, @SerializedName("visible_bounds_width") float visibleBoundsWidth, @SerializedName("visible_bounds_height") float visibleBoundsHeight, @SerializedName("visible_bounds_offset") List<Float> visibleBoundsOffset) {
    /**
     * identifier is required, and a null one rejects the file when parsing reaches this
     * constructor. The width and height are primitives, so missing keys read as 0. That 0 is then
     * used as the texture size unless createWithUvOverride is given explicit values. A missing
     * visible_bounds_offset becomes three zeros.
     */
    public ModelDataDescription {
        if (identifier == null) {
            throw new IllegalArgumentException("identifier cannot be null");
        }
        visibleBoundsOffset = visibleBoundsOffset == null ? List.of(0.0F, 0.0F, 0.0F) : visibleBoundsOffset;
    }

    @SerializedName("texture_width")
    public int textureWidth() {
        return this.textureWidth;
    }

    @SerializedName("texture_height")
    public int textureHeight() {
        return this.textureHeight;
    }

    @SerializedName("visible_bounds_width")
    public float visibleBoundsWidth() {
        return this.visibleBoundsWidth;
    }

    @SerializedName("visible_bounds_height")
    public float visibleBoundsHeight() {
        return this.visibleBoundsHeight;
    }

    @SerializedName("visible_bounds_offset")
    public List<Float> visibleBoundsOffset() {
        return this.visibleBoundsOffset;
    }

    public static class Adapter implements JsonSerializer<ModelDataDescription>, JsonDeserializer<ModelDataDescription> {
        @Override
        public JsonElement serialize(ModelDataDescription modelDataDescription, Type typeOfSrc, JsonSerializationContext context) {
            return null;
        }

        @Override
        public ModelDataDescription deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return null;
        }
    }
}
