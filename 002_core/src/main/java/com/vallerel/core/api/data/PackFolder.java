package com.vallerel.core.api.data;

import net.minecraft.class_3264;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Represents the type of pack folders used in Minecraft's server resource system.
 * These folders are either used for resource packs or data packs.
 */
public enum PackFolder {

    /**
     * Resource pack folder type.
     */
    RESOURCE("resourcepacks/"),

    /**
     * Data pack folder type.
     */
    DATA("datapacks/");

    /**
     * Each prefix ends in a slash, so a caller can append a folder name to it directly.
     */
    private final @NotNull String prefix;

    /**
     * Constructor for the {@link PackFolder} enum.
     *
     * @param prefix The prefix associated with the pack folder.
     */
    PackFolder(@NotNull String prefix) {
        this.prefix = prefix;
    }

    /**
     * Creates a {@link PackFolder} from the given {@link class_3264}.
     *
     * @param packType The {@link class_3264} to convert.
     * @return The corresponding {@link PackFolder}.
     */
    @Contract(pure = true)
    public static @NotNull PackFolder from(@NotNull class_3264 packType) {
        // Every constant is covered, so this switch needs no default; a new constant added to
        // class_3264 would make it stop compiling.
        return switch (packType) {
            case field_14190 -> PackFolder.DATA;
            case field_14188 -> PackFolder.RESOURCE;
        };
    }

    /**
     * Gets the prefix associated with this pack folder.
     *
     * @return The prefix of this pack folder.
     */
    @Contract(pure = true)
    public @NotNull String getPrefix() {
        return prefix;
    }

}
