/*
 * Holds the most recent active taming diagnostics payload for the client, stamped with
 * System.nanoTime at arrival. An active payload replaces whatever is stored. An inactive one
 * clears the entry only when it names the same dragon UUID and entity id, so a clear for another
 * dragon leaves the current one alone. Readers get nothing once the entry is over two seconds old,
 * and the stale entry is removed as they read. clear() also resets DragonAnimationDiagnostics.
 */
package com.vallerel.common.client.dragon;

import com.vallerel.common.entity.dragon.DragonAnimationDiagnostics;
import com.vallerel.common.network.dragon.TamingDiagnosticsPayload;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public final class TamingDiagnosticsClientState {
    /**
     * An entry exactly 2,000,000,000 ns old still shows, and one nanosecond more drops it.
     */
    static final long STALE_AFTER_NANOS = 2_000_000_000L;
    private static final AtomicReference<Entry> CURRENT = new AtomicReference<>();

    private TamingDiagnosticsClientState() {
    }

    public static void accept(TamingDiagnosticsPayload payload) {
        acceptAtNanos(payload, System.nanoTime());
    }

    public static void clear() {
        CURRENT.set(null);
        DragonAnimationDiagnostics.clear();
    }

    public static Optional<TamingDiagnosticsPayload> current() {
        return currentAtNanos(System.nanoTime());
    }

    static void acceptAtNanos(TamingDiagnosticsPayload payload, long nowNanos) {
        Objects.requireNonNull(payload, "payload");
        if (payload.active()) {
            CURRENT.set(new Entry(payload, nowNanos));
            return;
        }
        // updateAndGet makes the match check and the clear one atomic step, so an active payload
        // stored meanwhile is re-tested rather than overwritten.
        CURRENT.updateAndGet(current -> matches(current, payload) ? null : current);
    }

    static Optional<TamingDiagnosticsPayload> currentAtNanos(long nowNanos) {
        for (;;) {
            Entry current = CURRENT.get();
            if (current == null) {
                return Optional.empty();
            }
            long age = nowNanos - current.receivedAtNanos;
            // A negative age, from a receipt time later than nowNanos, is treated as stale too.
            if (age < 0 || age > STALE_AFTER_NANOS) {
                // Drop the stale entry unless another thread replaced it meanwhile.
                if (CURRENT.compareAndSet(current, null)) {
                    return Optional.empty();
                }
                continue;
            }
            return Optional.of(current.payload);
        }
    }

    private static boolean matches(Entry current, TamingDiagnosticsPayload clear) {
        return current != null
                && current.payload.dragonId().equals(clear.dragonId())
                && current.payload.entityId() == clear.entityId();
    }

    private record Entry(TamingDiagnosticsPayload payload, long receivedAtNanos) {
    }
}
