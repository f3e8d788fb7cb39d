/*
 * Serialisation helpers. Two ByteBuf string helpers both pass 32767 to class_8702, so a string
 * written by one is read back under the same limit. writeString returns its buffer so calls can be
 * chained. A builder turns an NBT reader and writer pair into a Codec built on Codec.PASSTHROUGH.
 */
package com.vallerel.core.api.utils;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_8702;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public final class CodecUtils {

    @NotNull
    public static ByteBuf writeString(@NotNull ByteBuf pBuffer, @NotNull String pString) {
        class_8702.write(pBuffer, pString, 32767);
        return pBuffer;
    }

    @NotNull
    public static String readString(@NotNull ByteBuf pBuffer) {
        return class_8702.read(pBuffer, 32767);
    }
    @NotNull
    @Contract(pure = true)
    public static <T> Codec<T> fromNbt(@NotNull Function<@NotNull class_2487, @NotNull T> pReader, @NotNull BiConsumer<@NotNull T, @NotNull class_2487> pWriter) {
        // Decoding converts the incoming Dynamic to the class_2509.field_11560 ops and accepts
        // only a class_2487 result, which goes to the reader. Anything else becomes an error
        // naming the simple class found, or "Expected CompoundTag but got null".
        return Codec.PASSTHROUGH.comapFlatMap(dynamic -> {
            Object converted = dynamic.convert(class_2509.field_11560).getValue();
            if (converted instanceof class_2487 tag) {
                T value = pReader.apply(tag);
                return DataResult.success(value);
            }
            return DataResult.error(() -> "Expected CompoundTag but got " + (converted == null ? "null" : converted.getClass().getSimpleName()));
        }, value -> {
            class_2487 tag = new class_2487();
            pWriter.accept(value, tag);
            return new Dynamic<>(class_2509.field_11560, tag);
        });
    }
}
