package com.vallerel.core.api.range;

import org.jetbrains.annotations.NotNull;

/**
 * Range implementation when the type is Comparable
 *
 * @param <T> – the type of values in the range
 */
public interface ComparableRange<T extends @NotNull Comparable<? super T>> extends Range<T> {
    @Override
    default boolean contains(T val) {
        // Both bounds are inclusive; when min is greater than max no value can pass both checks,
        // so an empty range contains nothing.
        return min().compareTo(val) <= 0 && val.compareTo(max()) <= 0;
    }

    @Override
    default boolean isEmpty() {
        // A range with min equal to max is one value, not empty.
        return min().compareTo(max()) > 0;
    }
}
