/*
 * Turns the current State, the key state and the controlled dragon id into the next State. It also
 * returns whether to send a packet and the requested flag to send. A boost is requested on the
 * first held tick after the key is armed and again every 10 ticks while it stays held. Releasing
 * the key re-arms it. The caller must store the returned state and pass it back on the next tick.
 */
package com.vallerel.common.client.dragon;

import java.util.Objects;

/** Tracks the mounted boost key and decides when a boost request has to be sent. */
public final class MountedBoostInputRules {
    public static final int KEEPALIVE_INTERVAL_TICKS = 10;
    /**
     * Sentinel id meaning no dragon is being controlled.
     */
    public static final int NO_DRAGON_ID = Integer.MIN_VALUE;

    private MountedBoostInputRules() {
    }

    public static Tick next(State state, boolean boostKeyDown, int controlledDragonId) {
        Objects.requireNonNull(state, "pState");
        // Not controlling: goes back to IDLE and sends nothing, but reports the previous requested
        // flag.
        if (controlledDragonId == NO_DRAGON_ID) return new Tick(State.IDLE, state.requested(), false);
        if (state.controlledDragonId() != controlledDragonId) {
            // A key already held during remount must be released before it can affect this dragon.
            return new Tick(new State(controlledDragonId, !boostKeyDown, false, 0), state.requested(), false);
        }
        // Releasing the key re-arms it without sending, so the next press starts a new request.
        if (!boostKeyDown) return new Tick(State.ready(controlledDragonId), state.requested(), false);
        // Held but not armed, as with a key already down on mount: nothing happens until it is
        // released.
        if (!state.armed()) return new Tick(state, false, false);
        if (!state.requested()) return new Tick(new State(controlledDragonId, true, true, KEEPALIVE_INTERVAL_TICKS), true, true);
        // Example: press on tick 1 sends and sets the timer to 10; ticks 2 to 10 count it down to
        // 1; tick 11 sends again and resets it, so sends fall on ticks 1, 11, 21.
        if (state.keepaliveTicks() <= 1) return new Tick(new State(controlledDragonId, true, true, KEEPALIVE_INTERVAL_TICKS), true, true);
        return new Tick(new State(controlledDragonId, true, true, state.keepaliveTicks() - 1), false, true);
    }

    public record State(int controlledDragonId, boolean armed, boolean requested, int keepaliveTicks) {
        public static final State IDLE = new State(NO_DRAGON_ID, false, false, 0);

        /**
         * Enforces the valid combinations: an armed request always has a timer from 1 to 10, and
         * an idle or unmounted state has none.
         */
        public State {
            if (keepaliveTicks < 0 || keepaliveTicks > KEEPALIVE_INTERVAL_TICKS) {
                throw new IllegalArgumentException("keepaliveTicks outside configured bounds");
            }
            if (controlledDragonId == NO_DRAGON_ID && (armed || requested)) {
                throw new IllegalArgumentException("unmounted input cannot be armed or requested");
            }
            if (requested && !armed) throw new IllegalArgumentException("unarmed input cannot request boost");
            if (!requested && keepaliveTicks != 0) {
                throw new IllegalArgumentException("idle input cannot retain a keepalive timer");
            }
            if (requested && keepaliveTicks == 0) {
                throw new IllegalArgumentException("requested input requires a keepalive timer");
            }
        }

        private static State ready(int controlledDragonId) {
            return new State(controlledDragonId, true, false, 0);
        }

        public boolean controllingDragon() {
            return controlledDragonId != NO_DRAGON_ID;
        }
    }

    public record Tick(State state, boolean sendPacket, boolean requested) {
        public Tick {
            Objects.requireNonNull(state, "state");
        }
    }
}
