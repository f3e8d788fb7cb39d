package com.vallerel.common;

import com.vallerel.common.client.BDAPack;
import com.vallerel.common.internal.BDAResource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

/**
 * Holds global mod state and fixed names and paths; the mutable fields are set during startup.
 */
public class BDAConstants {

    /**
     * The server for the mod, when it is running on the physical server side.
     */
    public static MinecraftServer server;

    /**
     * The semi-abstracted implementation for the mod.
     */
    public static BDAImplementation implementation;

    /**
     * The most recent client-side or integrated-server BDA configuration.
     */
    public static volatile BDAConfig config;

    /**
     * The list of default packs to register during the construction phase.
     */
    public static final List<BDAPack> defaultPacks = List.of();

    /**
     * Internal ID of the mod.
     */
    public static final String MOD_ID = "bda";

    /**
     * The name of the mod.
     */
    public static final String MOD_NAME = "Berk Dragon Academy";

    /**
     * The version (with also prerelease and build) of the mod.
     */
    public static final String VERSION = "0.5.0";

    /**
     * The config location and name
     */
    public static final String CONFIG_PATH = "config/" + MOD_ID + "/main.json";

    /**
     * The base resource for all dragon jsons files.
     */
    public static final String BASE_DRAGON_DATA_PATH = "entity/dragon/";

    /**
     * The suffix for all json file types.
     */
    public static final String JSON_SUFFIX = ".json";

    /**
     * The suffix for all supported image formats.
     */
    public static final String IMAGE_SUFFIX = ".png";

    /**
     * The suffix for bedrock model json files.
     */
    public static final String MODEL_SUFFIX = ".geo" + JSON_SUFFIX;

    /**
     * The suffix for bedrock animation json files.
     */
    public static final String ANIMATION_SUFFIX = ".animation" + JSON_SUFFIX;

    /**
     * The regex pattern for getting the last instance of a '.' in a string, followed by any letters aside of a '.'.
     */
    public static final String FILE_EXTENSION_REGEX = "[.][^.]+$";

    /**
     * The list of all json data types.
     */
    public static final List<String> JSON_TYPES = List.of(
        "dragon"
    );

    /**
     * The list of all base model directories.
     */
    public static final ArrayList<String> MODEL_DIRECTORIES = new ArrayList<>(List.of(
        "bedrock/models"
    ));
    static {
        // Adds a per-type model folder for each JSON type, so "dragon" gives
        // "bedrock/dragon/models" after "bedrock/models".
        MODEL_DIRECTORIES.addAll(JSON_TYPES
            .stream()
            .map(type -> "bedrock/%s/models".formatted(type))
            .toList()
        );
    }

    /**
     * The list of all base animation directories.
     */
    public static final ArrayList<String> ANIMATION_DIRECTORIES = new ArrayList<>(List.of(
        "bedrock/animations"
    ));
    static {ANIMATION_DIRECTORIES.addAll(JSON_TYPES
        .stream()
        .map(type -> "bedrock/%s/animations".formatted(type))
        .toList()
    );}

    /**
     * The resource location of placeholder textures.
     */
    public static final class_2960 SUBSTITUTE = BDAResource.resource("substitute");
}
