/*
 * Three dragon genders, with a CODEC built over all constants from values().
 */
package com.vallerel.common.dragon;

import com.mojang.serialization.Codec;

import net.minecraft.class_3542;

import org.jetbrains.annotations.NotNull;

public enum Gender implements class_3542 {
    MALE,
    FEMALE,
    GENDERLESS;

    public static final Codec<Gender> CODEC = class_3542.method_28140(Gender::values);

    /**
     * The serialized name is the exact upper-case constant name, e.g. GENDERLESS.
     */
    public @NotNull String method_15434() {
        return this.name();
    }
}
