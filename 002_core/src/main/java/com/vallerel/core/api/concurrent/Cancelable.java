package com.vallerel.core.api.concurrent;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonBlocking;
import org.jetbrains.annotations.NotNull;

public interface Cancelable {
    /**
     * Weak keys let a canceled object be collected; its flag disappears with it rather than being
     * kept alive by this map.
     */
    @NotNull
    Map<@NotNull Cancelable, @NotNull AtomicBoolean> CANCEL_STATE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The map lock is held across the lookup and insert so two threads never get different flags
     * for one owner.
     */
    private static @NotNull AtomicBoolean stateFor(@NotNull final Cancelable pOwner) {
        synchronized (CANCEL_STATE) {
            return CANCEL_STATE.computeIfAbsent(pOwner, ignored -> new AtomicBoolean(false));
        }
    }

    /**
     * Cancels this object and changes the canceled state to true.
     */
    default @NonBlocking void cancel() {
        stateFor(this).set(true);
    }

    /**
     * Returns the current state of the object, whether true or false.
     *
     * @return true=canceled, false=not canceled
     */
    @NonBlocking
    @Contract(pure = true)
    default boolean isCanceled() {
        // Looking up state creates a false entry on first use, so an object never canceled still
        // reads as not canceled.
        return stateFor(this).get();
    }
}
