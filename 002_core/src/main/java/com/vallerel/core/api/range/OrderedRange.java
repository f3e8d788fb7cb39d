package com.vallerel.core.api.range;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Range that contains values in a specific order
 * @param <T> – the type of values in the range
 */
public interface OrderedRange<T> extends Range<@NotNull T> {
    /**
     * The provider of the order of the values.
     *
     * @return The provider of the order of the values.
     */
    @NotNull Comparator<? super @NotNull T> comparator();

    @Override
    default boolean contains(@NotNull T val) {
        // Membership uses only the comparator, not equals, so values the comparator ranks equal to
        // a bound count as inside; both bounds are inclusive.
        return comparator().compare(min(), val) <= 0 && comparator().compare(val, max()) <= 0;
    }

    @Override
    default boolean isEmpty() {
        // Emptiness follows the same comparator, so an inverted pair such as min above max in that
        // order is treated as empty.
        return comparator().compare(min(), max()) > 0;
    }
}
