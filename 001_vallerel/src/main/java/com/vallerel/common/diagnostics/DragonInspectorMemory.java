/*
 * Formats remembered actors for the inspector and decides whether a remembered position is still
 * recent enough to use.
 */
package com.vallerel.common.diagnostics;

import com.vallerel.common.entity.dragon.perception.DragonMemory;

public final class DragonInspectorMemory {
    private DragonInspectorMemory() {
    }

    /**
     * A position counts only if it was observed no later than now and at most lifetime ticks ago,
     * e.g. observed at 100 with lifetime 40 stays useful through tick 140.
     */
    public static boolean usefulPosition(DragonMemory.Actor actor, long now, int lifetime) {
        return now >= actor.observedTick() && now - actor.observedTick() <= lifetime;
    }

    public static String describe(DragonMemory.Actor actor, long now, int lifetime, boolean visible) {
        // An observation tick after now gives age -1; the id is shortened to its first eight
        // characters.
        long age = now >= actor.observedTick() ? now - actor.observedTick() : -1;
        String state = visible ? "visible" : usefulPosition(actor, now, lifetime)
                ? "last known"
                : "recognition only; location expired";
        return actor.kind()
                + " #" + actor.entityId()
                + " " + actor.id().toString().substring(0, 8)
                + " " + actor.sense()
                + " " + age + "t"
                + " " + state;
    }
}
