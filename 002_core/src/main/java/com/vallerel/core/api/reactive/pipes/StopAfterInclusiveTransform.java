/*
 * Passes elements through up to and including the first one the predicate matches. After that it
 * sends every later element to skipTransform with true.
 */
package com.vallerel.core.api.reactive.pipes;

import com.vallerel.core.api.reactive.SkipTransformSignal;
import com.vallerel.core.api.reactive.StreamTransform;

import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class StopAfterInclusiveTransform<I> implements StreamTransform<I, I> {
    @NotNull
    private final Predicate<@NotNull I> predicate;
    private boolean finished;

    public StopAfterInclusiveTransform(@NotNull Predicate<@NotNull I> pPredicate) {
        this.predicate = pPredicate;
    }


    @Override
    @NotNull
    @Contract("_ -> param1")
    public I apply(@NotNull I pInput) throws SkipTransformSignal {
        // The finished flag never resets, so the predicate is not tested again after the first
        // match. That matching element itself still falls through to the return below, and one
        // instance serves one pass.
        if (this.finished) {
            return skipTransform(true);
        } else if (this.predicate.test(pInput)) {
            this.finished = true;
        }
        return pInput;
    }
}
