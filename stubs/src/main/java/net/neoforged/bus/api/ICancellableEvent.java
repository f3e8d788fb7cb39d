// Stand-in for NeoForge's ICancellableEvent: a cancelled event reaches no further listeners, and its poster sees it cancelled.
package net.neoforged.bus.api;

public interface ICancellableEvent {
    default void setCanceled(boolean canceled) {
        ((Event) this).canceled = canceled;
    }

    default boolean isCanceled() {
        return ((Event) this).canceled;
    }
}
