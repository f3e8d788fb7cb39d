/*
 * Maps Minecraft's two pack types to folder prefixes: CLIENT_RESOURCES to resourcepacks/ and
 * SERVER_DATA to datapacks/. The switch has no default branch, so the compiler requires it to
 * cover every PackType constant.
 */
package com.vallerel.core.api.data;

import net.minecraft.server.packs.PackType;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public enum PackFolder {
    RESOURCE("resourcepacks/"),
    DATA("datapacks/");

    @NotNull
    private final String prefix;

    PackFolder(@NotNull final String pPrefix) {
        this.prefix = pPrefix;
    }

    @NotNull @Contract(pure = true)
    public static PackFolder from(@NotNull final PackType pType) {
        return switch (pType) {
            case CLIENT_RESOURCES -> RESOURCE;
            case SERVER_DATA -> DATA;
        };
    }

    @NotNull @Contract(pure = true)
    public String getPrefix() {
        return prefix;
    }
}
