/*
 * Loads one .geo.json resource into a class_630. It reads the stream as UTF-8 text, parses it with
 * BedrockEntityGeometry.from, builds the geometry and keys the result by the file's bare name.
 * Every failure is logged and yields null, which ModelRepository skips.
 */
package com.vallerel.common.client.client.blockbench.model;

import com.vallerel.common.client.client.blockbench.model.format.BedrockEntityGeometry;
import com.vallerel.core.api.Logger;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_630;

public class BedrockModelFactory implements ModelFactory {
    @Override
    public String getSuffix() {
        return ".geo.json";
    }

    @Override
    public Map.Entry<class_2960, class_630> create(class_2960 resourceLocation, class_3298 resource) {
        // Try-with-resources closes the stream on every exit, including the two null returns.
        try (InputStream stream = resource.method_14482()) {
            String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            BedrockEntityGeometry model = BedrockEntityGeometry.from(json);

            // from gives null instead of throwing when the JSON cannot be parsed, so that case is
            // reported here.
            if (model == null) {
                Logger.warn(class_2561.method_43470("Failed to load model file: " + resourceLocation + " (not a valid BDA model)"));
                return null;
            }

            class_2960 resolvedId = resolveIdentifier(resourceLocation);
            return new AbstractMap.SimpleEntry<>(resolvedId, model.create().method_32109());
        } catch (Exception exception) {
            Logger.warn(class_2561.method_43470("Error loading model file " + resourceLocation), exception);
            return null;
        }
    }

    private static class_2960 resolveIdentifier(class_2960 resourceLocation) {
        String fileName = new File(resourceLocation.method_12832()).getName();
        // Only the last extension is stripped: "entity/wolf.geo.json" gives "wolf.geo.json", then
        // "wolf.geo", which is paired with resourceLocation's method_12836 value.
        String cleanName = fileName.replaceFirst("[.][^.]+$", "");
        return class_2960.method_60655(resourceLocation.method_12836(), cleanName);
    }
}
