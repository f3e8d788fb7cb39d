/*
 * A pure state machine for takeoff input: each call takes the previous State and this tick's
 * inputs and returns the next State plus flags. The caller must feed the returned state back in on
 * the next tick, starting from State.IDLE.
 */
package com.vallerel.common.client.dragon;

/**
 * Turns the jump input into takeoff requests: a new press while controlling the dragon starts
 * a short window in which takeoff is requested at a fixed interval while jump stays held.
 */
public final class MountedTakeoffInputRules {
    public static final int RETRY_WINDOW_TICKS = 10;
    public static final int RETRY_INTERVAL_TICKS = 2;

    private MountedTakeoffInputRules() {
    }

    public static Tick next(State state, boolean jumpDown, boolean controlledDragon) {
        if (state == null) {
            throw new IllegalArgumentException("Previous takeoff input state is required");
        }

        boolean pressed = jumpDown && !state.jumpDown();
        // Holding jump at the moment control begins counts as a fresh press.
        boolean entering = jumpDown && controlledDragon && !state.controllingDragon();
        boolean startTakeoffIntent = controlledDragon && (pressed || entering);
        int arming = state.retryTicksRemaining();
        int cooldown = state.ticksUntilRetry();
        boolean requestTakeoff = false;

        if (jumpDown && controlledDragon) {
            if (startTakeoffIntent) {
                arming = RETRY_WINDOW_TICKS;
                cooldown = 0;
            } else if (cooldown > 0) {
                cooldown--;
            }

            // From a start, requests fall on window ticks 1, 3, 5, 7 and 9, because the two-tick
            // cooldown is decremented before it is tested and the ten-tick window runs out after
            // that.
            requestTakeoff = arming > 0 && cooldown == 0;
            if (requestTakeoff) {
                cooldown = RETRY_INTERVAL_TICKS;
            }
            if (arming > 0) {
                arming--;
            }
        } else {
            // Releasing jump or losing control cancels the window and the cooldown at once.
            arming = 0;
            cooldown = 0;
        }

        return new Tick(
            new State(jumpDown, controlledDragon, arming, cooldown),
            requestTakeoff,
            startTakeoffIntent);
    }

    public record State(
        boolean jumpDown,
        boolean controllingDragon,
        int retryTicksRemaining,
        int ticksUntilRetry) {
        public static final State IDLE = new State(false, false, 0, 0);

        /**
         * Counters are never negative; the compact constructor rejects negative values.
         */
        public State {
            if (retryTicksRemaining < 0 || ticksUntilRetry < 0) {
                throw new IllegalArgumentException("Takeoff retry counters cannot be negative");
            }
        }
    }

    public record Tick(
        State state,
        boolean requestTakeoff,
        boolean newIntent) {
    }
}
