/*
 * Filters elements: those the predicate accepts pass through unchanged, and rejected ones go to
 * skipTransform with false. EmitWhileMatchTransform handles the same rejection with true. No state
 * is kept between calls.
 */
package com.vallerel.core.api.reactive.pipes;

import com.vallerel.core.api.reactive.SkipTransformSignal;
import com.vallerel.core.api.reactive.StreamTransform;

import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public record PredicatePassTransform<I>(@NotNull Predicate<@NotNull I> predicate) implements StreamTransform<@NotNull I, @NotNull I> {
    @Override
    @NotNull
    @Contract("_ -> param1")
    public I apply(@NotNull I pInput) throws SkipTransformSignal {
        if (this.predicate.test(pInput)) {
            return pInput;
        }
        return skipTransform(false);
    }
}
