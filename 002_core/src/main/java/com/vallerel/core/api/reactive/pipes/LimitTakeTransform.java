/*
 * Passes the first amount elements through unchanged, then sends each later one to skipTransform
 * with true. The count lives in a mutable field, so an instance is used up by one pass.
 */
package com.vallerel.core.api.reactive.pipes;

import com.vallerel.core.api.reactive.SkipTransformSignal;
import com.vallerel.core.api.reactive.StreamTransform;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Range;

public class LimitTakeTransform<I> implements StreamTransform<@NotNull I, @NotNull I> {
    private @Range(from = 0, to = Integer.MAX_VALUE) int amount;

    public LimitTakeTransform(@Range(from = 1, to = Integer.MAX_VALUE) int pAmount) {
        this.amount = pAmount;
    }

    @Override
    @NotNull
    @Contract("_ -> param1")
    public I apply(@NotNull I pInput) throws SkipTransformSignal {
        // With amount 3, calls one to three return their input and leave the count at 0. The
        // fourth and every later call take the else branch and never decrement again.
        if (this.amount > 0) {
            this.amount--;
            return pInput;
        } else {
            return skipTransform(true);
        }
    }
}
