package com.vallerel.core.api.range;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.NotNull;

/**
 * Range serializer provides serialization and deserialization for numeric range.
 *
 * @param <R> the concrete numeric range type that this serializer can read/write
 */
public interface RangeSerializer<R extends @NotNull Range<?>> {

    /**
     * Gets the Mojang Codec runtime codec for this range type.
     *
     * @return codec used for runtime serialization
     */
    @NotNull Codec<R> codec();

    /**
     * Read an NBT compound into range
     *
     * @param tag the compound tag containing range data
     * @return new range instance
     */
    R read(@NotNull CompoundTag tag);

    /**
     * Write an NBT compound from the range
     *
     * @param tag the compound tag to store range data
     */
    void write(@NotNull CompoundTag tag);
}
