/*
 * Adapts a plain Function into a stream step that converts each element to the output type. It
 * holds no state and never calls skipTransform, so each input yields one output.
 */
package com.vallerel.core.api.reactive.pipes;

import com.vallerel.core.api.reactive.StreamTransform;

import java.util.function.Function;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public record MappingPipeTransform<I, O>(@NotNull Function<@NotNull I, @NotNull O> mapping) implements StreamTransform<@NotNull I, @NotNull O> {
    @Override
    @NotNull
    @Contract(pure = true)
    public O apply(@NotNull I pInput) {
        return this.mapping.apply(pInput);
    }
}
