/*
 * Entity helpers: a combined check of two class_1297 conditions, and a read-modify-write of a
 * tracked data value that skips the write when nothing changed.
 */
package com.vallerel.core.api.utils;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.class_1297;
import net.minecraft.class_2940;
import net.minecraft.class_2945;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class EntityUtils {
    @Contract(pure = true)
    public static boolean isSubmerged(@NotNull class_1297 pEntity) {
        // True when either call is true; method_5771 is not called when method_5799 already is.
        return pEntity.method_5799() || pEntity.method_5771();
    }

    public static <T> void updateEntityData(@NotNull class_2945 pDataHolder, @NotNull class_2940<T> pData, @NotNull Function<T, T> pMutator) {
        T value = pDataHolder.method_12789(pData);
        T newValue = pMutator.apply(value);

        // Objects.equals tolerates null, and an equal result leaves the holder untouched, so a
        // mutator that returns its input never triggers method_12778.
        if (!Objects.equals(value, newValue)) pDataHolder.method_12778(pData, newValue);
    }
}
