package com.vallerel.core.api.concurrent;

import com.vallerel.core.api.Priority;
import com.vallerel.core.api.PriorityOrderedList;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Every operation on the delegate runs under one private lock; the delegate must not be used
 * directly elsewhere or that guarantee is lost.
 */
@SuppressWarnings("unused")
public final class ThreadSafePriorityOrderedList<T> implements Iterable<T> {
    @NotNull
    private final Object lock = new Object();
    @NotNull
    private final PriorityOrderedList<T> delegate;

    public ThreadSafePriorityOrderedList() {
        this(new PriorityOrderedList<>());
    }

    /**
     * The delegate is adopted as given, not copied.
     */
    public ThreadSafePriorityOrderedList(@NotNull final PriorityOrderedList<@NotNull T> pDelegate) {
        this.delegate = pDelegate;
    }

    /**
     * Returns the underlying priority mapping as an unmodifiable map.
     */
    @NotNull
    @CheckReturnValue
    public @Unmodifiable Map<@NotNull Priority, @NotNull List<@NotNull T>> getMapping() {
        // Only the call is guarded; whatever the delegate returns is read by the caller outside
        // the lock.
        synchronized (lock) {
            return delegate.getMapping();
        }
    }

    /**
     * Adds the given value under the specified priority.
     *
     * @param pPriority the priority under which the value is placed
     * @param pValue    the value to add to the priority bucket
     */
    public void add(@NotNull final Priority pPriority, @NotNull final T pValue) {
        synchronized (lock) {
            delegate.add(pPriority, pValue);
        }
    }

    /**
     * Removes the specified value regardless of priority.
     *
     * @param pValue the value to remove
     */
    public void remove(@NotNull final T pValue) {
        synchronized (lock) {
            delegate.remove(pValue);
        }
    }

    /**
     * Removes a value from a specific priority bucket.
     *
     * @param pPriority the priority bucket
     * @param pValue    the value to remove from the bucket
     */
    public void remove(@NotNull final Priority pPriority, @NotNull final T pValue) {
        synchronized (lock) {
            delegate.remove(pPriority, pValue);
        }
    }

    /**
     * Clears all priority buckets and their values.
     */
    public void clear() {
        synchronized (lock) {
            delegate.clear();
        }
    }

    /**
     * Returns {@code true} if there are no values in any priority bucket.
     */
    @Contract(pure = true)
    public boolean isEmpty() {
        synchronized (lock) {
            return delegate.isEmpty();
        }
    }

    /**
     * Returns a flattened list of all values ordered by priority.
     *
     * @return a list containing all values ordered by priority
     */
    @NotNull
    @Contract(pure = true)
    public List<T> asList() {
        // The result of asList is what iteration walks, so iteration itself holds no lock.
        synchronized (lock) {
            return delegate.asList();
        }
    }

    /**
     * Returns an iterator over the values returned by {@link #asList()}.
     *
     * @return an iterator for the current list of values
     */
    @Override
    @NotNull
    @Contract(pure = true)
    public Iterator<T> iterator() {
        // Iterating does not block writers; whether it sees later changes depends on what asList
        // returns.
        return asList().iterator();
    }
}
