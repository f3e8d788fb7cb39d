package com.vallerel.core.api.utils;

import java.util.List;
import java.util.function.Function;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class VecUtils {
    @NotNull
    @Contract(pure = true)
    public static <T> List<@NotNull T> map(@NotNull Vec3 pVec, @NotNull Function<@NotNull Double, @NotNull T> pMapper) {
        return List.of(
                pMapper.apply(pVec.x()),
                pMapper.apply(pVec.y()),
                pMapper.apply(pVec.z())
        );
    }

    @NotNull
    @Contract(pure = true)
    public static List<@NotNull Float> toFloatList(@NotNull Vec3 pVec) {
        // Narrowing to float may lose precision for large or fine coordinates.
        return VecUtils.map(pVec, Double::floatValue);
    }
}
