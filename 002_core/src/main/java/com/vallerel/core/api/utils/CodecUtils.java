package com.vallerel.core.api.utils;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.Utf8String;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class CodecUtils {

    @NotNull
    public static ByteBuf writeString(@NotNull ByteBuf pBuffer, @NotNull String pString) {
        // The 32767 limit must match readString or reads of long strings fail.
        Utf8String.write(pBuffer, pString, 32767);
        return pBuffer;
    }

    @NotNull
    public static String readString(@NotNull ByteBuf pBuffer) {
        return Utf8String.read(pBuffer, 32767);
    }
    /**
     * Builds a codec over any dynamic format by converting through NBT; decoding requires the
     * value to be a compound tag.
     */
    @NotNull
    @Contract(pure = true)
    public static <T> Codec<T> fromNbt(@NotNull Function<@NotNull CompoundTag, @NotNull T> pReader, @NotNull BiConsumer<@NotNull T, @NotNull CompoundTag> pWriter) {
        return Codec.PASSTHROUGH.comapFlatMap(dynamic -> {
            // getValue may yield a non-compound tag, handled by the error branch.
            Object converted = dynamic.convert(NbtOps.INSTANCE).getValue();
            if (converted instanceof CompoundTag tag) {
                T value = pReader.apply(tag);
                return DataResult.success(value);
            }
            return DataResult.error(() -> "Expected CompoundTag but got " + (converted == null ? "null" : converted.getClass().getSimpleName()));
        }, value -> {
            // The writer fills a fresh tag each time, so encodes never share state.
            CompoundTag tag = new CompoundTag();
            pWriter.accept(value, tag);
            return new Dynamic<>(NbtOps.INSTANCE, tag);
        });
    }
}
