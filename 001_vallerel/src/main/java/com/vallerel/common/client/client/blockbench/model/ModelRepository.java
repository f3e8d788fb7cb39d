/*
 * Scans the resource manager for model files and turns them into a map from resolved id to model
 * part. The map can then be published through a shared static field. loadModels only builds and
 * returns a fresh map, and applyModels has to be called afterwards to replace the contents of
 * TEXTURED_MODELS.
 */
package com.vallerel.common.client.client.blockbench.model;

import com.vallerel.common.BDAConstants;
import com.vallerel.core.api.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_630;

public class ModelRepository {
    private static final List<ModelFactory> MODEL_FACTORIES = List.of(
            new BedrockModelFactory()
    );
    /**
     * Holds the last map passed to applyModels; loadModels leaves it untouched.
     */
    public static final Map<class_2960, class_630> TEXTURED_MODELS = new HashMap<>();

    public static Map<class_2960, class_630> loadModels(class_3300 resourceManager) {
        Map<class_2960, class_630> loaded = new HashMap<>();
        int modelCount = 0;

        for (String directory : BDAConstants.MODEL_DIRECTORIES) {
            for (ModelFactory factory : MODEL_FACTORIES) {
                String suffix = factory.getSuffix();
                // Each directory is listed once per factory, keeping only paths that end in that
                // factory's suffix, such as ".geo.json".
                Map<class_2960, class_3298> resources = resourceManager.method_14488(directory, path -> path.method_12832().endsWith(suffix));

                for (Map.Entry<class_2960, class_3298> resourceEntry : resources.entrySet()) {
                    Map.Entry<class_2960, class_630> result = factory.create(resourceEntry.getKey(), resourceEntry.getValue());
                    if (result == null) continue;

                    // Keys are the ids the factory resolved, so two files with the same bare name
                    // in different directories end up as one entry, one overwriting the other,
                    // while modelCount still counts both.
                    loaded.put(result.getKey(), result.getValue());
                    modelCount++;
                }
            }
        }

        Logger.info(class_2561.method_43470("Loaded " + modelCount + " models."));
        return loaded;
    }

    public static void applyModels(Map<class_2960, class_630> models) {
        // Clearing first drops models that are absent from the new map instead of keeping stale
        // ones.
        TEXTURED_MODELS.clear();
        TEXTURED_MODELS.putAll(models);
    }
}
