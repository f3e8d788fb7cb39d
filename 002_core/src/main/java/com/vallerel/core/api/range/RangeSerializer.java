package com.vallerel.core.api.range;

import com.mojang.serialization.Codec;

import net.minecraft.class_2487;

import org.jetbrains.annotations.NotNull;

/**
 * <p>   范围序列化器。</p>
 *
 * <br /><p>[范围序列化器]</p>
 */
@SuppressWarnings("unused")
public interface RangeSerializer<R extends @NotNull Range<?>> {
    /**
     * 获取范围序列化器的编解码器。
     */
    @NotNull
    Codec<@NotNull R> codec();

    /**
     * 从NBT标签中读取范围对象。
     */
    R read(@NotNull class_2487 pTag);

    /**
     * 将范围对象写入NBT标签。
     */
    void write(@NotNull class_2487 pTag);
}
