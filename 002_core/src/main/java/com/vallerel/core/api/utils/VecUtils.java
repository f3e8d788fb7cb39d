/*
 * Turns a class_243 into a three-element list by applying a mapper to field_1352, field_1351 and
 * field_1350, in that order.
 */
package com.vallerel.core.api.utils;

import java.util.List;
import java.util.function.Function;

import net.minecraft.class_243;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class VecUtils {
    @NotNull
    @Contract(pure = true)
    public static <T> List<@NotNull T> map(@NotNull class_243 pVec, @NotNull Function<@NotNull Double, @NotNull T> pMapper) {
        // List.of returns an unmodifiable list and rejects null elements, so a mapper that returns
        // null makes this throw.
        return List.of(
                pMapper.apply(pVec.field_1352),
                pMapper.apply(pVec.field_1351),
                pMapper.apply(pVec.field_1350)
        );
    }

    @NotNull
    @Contract(pure = true)
    public static List<@NotNull Float> toFloatList(@NotNull class_243 pVec) {
        // Double::floatValue narrows each component to float, so precision beyond float is lost.
        return VecUtils.map(pVec, Double::floatValue);
    }
}
