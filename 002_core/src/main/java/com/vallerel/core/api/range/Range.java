package com.vallerel.core.api.range;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a range of values between a minimum and a maximum value.
 *
 * @param <T> – the type of values in the range
 */
public interface Range<T> {
    /**
     * The minimum value of this range.
     *
     * @return The minimum value of this range.
     */
    @NotNull T min();

    /**
     * The maximum value of this range.
     *
     * @return The maximum value of this range.
     */
    @NotNull T max();

    /**
     * Return true if {@code num} is contained within this range.
     *
     * @param num The value to test
     * @return true if {@code num} is contained within this range, otherwise false
     */
    boolean contains(@NotNull T num);

    /**
     * Return true if this range is empty, i.e. if the minimum value is greater than the maximum
     * value.
     *
     * @return true if this range is empty
     */
    boolean isEmpty();
}
