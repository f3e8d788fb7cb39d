package com.vallerel.common.client.render.entity;

import java.util.Map;
import java.util.WeakHashMap;

/** Per-entity smoothed release of procedural hand contact poses. */
final class DragonHandContactRelease {
    static final double RELEASE_TICKS = 16.0;
    /**
     * Weak keys let a state vanish with its entity without explicit reset.
     */
    private final Map<Object, State> states = new WeakHashMap<>();

    private static final class State {
        private double time;
        private double releaseStart = Double.NaN;
        private boolean contact;
        private float[] lastContact;
        private float[] drawn;
    }

    /** Records a contact pose, or eases from the last contact pose back to the baseline. */
    float[] sample(Object entity, double time, boolean contact, boolean allowRelease,
            float[] noContact) {
        // Joint count is checked before any state change, so a wrong array leaves state untouched.
        if (noContact.length != 4) {
            throw new IllegalArgumentException("Four procedural contact joints required");
        }
        if (!Double.isFinite(time)) {
            states.remove(entity);
            return noContact.clone();
        }
        State state = states.get(entity);
        // A slightly earlier timestamp replays the last drawn pose instead of advancing.
        if (state != null && state.contact == contact && (contact || allowRelease)
                && time < state.time && time >= state.time - 1.0)
            return state.drawn.clone();
        // Earlier timestamps beyond that window or gaps over 20 restart from no state.
        if (state != null && (time < state.time || time - state.time > 20.0)) {
            states.remove(entity);
            state = null;
        }
        if (contact) {
            if (state == null) {
                state = new State();
                states.put(entity, state);
            }
            state.time = time;
            state.contact = true;
            state.releaseStart = Double.NaN;
            // The pose passed in is stored as the contact pose to release from later.
            state.lastContact = noContact.clone();
            state.drawn = noContact.clone();
            return state.drawn.clone();
        }
        // Without release permission or a prior contact, the state is dropped.
        if (!allowRelease || state == null) {
            states.remove(entity);
            return noContact.clone();
        }
        // The release clock starts on the first non-contact sample and is kept across later ones.
        if (!Double.isFinite(state.releaseStart)) state.releaseStart = time;
        double age = time - state.releaseStart;
        // After 16 ticks the blend is complete and the state is discarded.
        if (age >= RELEASE_TICKS) {
            states.remove(entity);
            return noContact.clone();
        }
        double progress = Math.clamp(age / RELEASE_TICKS, 0, 1);
        progress = progress * progress * (3.0 - 2.0 * progress);
        state.drawn = new float[4];
        for (int index = 0; index < 4; index++) {
            state.drawn[index] = (float)
                    (state.lastContact[index] + (noContact[index] - state.lastContact[index]) * progress);
        }
        state.time = time;
        state.contact = false;
        return state.drawn.clone();
    }

    /** Returns the pose drawn at the same timestamp, or null, without advancing the state. */
    float[] replay(Object entity, double time, boolean contact, boolean allowRelease) {
        State state = states.get(entity);
        // Matches only a near-identical timestamp and the same contact mode that produced the
        // drawn pose.
        return state != null && state.contact == contact && (contact || allowRelease)
                && Math.abs(state.time - time) < 1.0e-5 ? state.drawn.clone() : null;
    }

    void reset(Object entity) { states.remove(entity); }
    void clear() { states.clear(); }
}
