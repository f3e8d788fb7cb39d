/*
 * Drops the first amount elements and passes every later one through unchanged. It counts down a
 * mutable field, so one instance serves a single pass and cannot be reset.
 */
package com.vallerel.core.api.reactive.pipes;

import com.vallerel.core.api.reactive.SkipTransformSignal;
import com.vallerel.core.api.reactive.StreamTransform;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Range;

public class InitialSkipTransform<I> implements StreamTransform<@NotNull I, @NotNull I> {
    private @Range(from = 0, to = Integer.MAX_VALUE) int amount;

    public InitialSkipTransform(@Range(from = 0, to = Integer.MAX_VALUE) int pAmount) {
        this.amount = pAmount;
    }

    @Override
    @NotNull
    @Contract("_ -> param1")
    public I apply(@NotNull I pInput) throws SkipTransformSignal {
        // With amount 2, the first two calls lower it to 1 and then 0 and go to skipTransform with
        // false. The third call returns its input. An amount of 0 passes everything.
        if (this.amount > 0) {
            this.amount--;
            return skipTransform(false);
        } else {
            return pInput;
        }
    }
}
