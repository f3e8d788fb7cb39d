/*
 * Passes each element through unchanged while the predicate accepts it. A rejected element goes to
 * skipTransform with true, the same flag LimitTakeTransform uses once its count runs out. The
 * record keeps no state, so any later element that reaches it is tested again.
 */
package com.vallerel.core.api.reactive.pipes;

import com.vallerel.core.api.reactive.SkipTransformSignal;
import com.vallerel.core.api.reactive.StreamTransform;

import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public record EmitWhileMatchTransform<I>(@NotNull Predicate<@NotNull I> predicate) implements StreamTransform<@NotNull I, @NotNull I> {
    @Override
    @NotNull
    @Contract("_ -> param1")
    public I apply(@NotNull I pInput) throws SkipTransformSignal {
        if (this.predicate.test(pInput)) {
            return pInput;
        }
        return skipTransform(true);
    }
}
