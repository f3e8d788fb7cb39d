package com.vallerel.core.api.utils;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class EntityUtils {
    @Contract(pure = true)
    public static boolean isSubmerged(@NotNull Entity pEntity) {
        return pEntity.isInWater() || pEntity.isInLava();
    }

    /**
     * Applies the mutator and writes back only when the value changed by equals, avoiding needless
     * sets of the synched data.
     */
    public static <T> void updateEntityData(@NotNull SynchedEntityData pDataHolder, @NotNull EntityDataAccessor<T> pData, @NotNull Function<T, T> pMutator) {
        // The mutator may receive and return null; Objects.equals accepts both.
        T value = pDataHolder.get(pData);
        T newValue = pMutator.apply(value);

        if (!Objects.equals(value, newValue)) pDataHolder.set(pData, newValue);
    }
}
