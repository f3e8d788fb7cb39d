package com.vallerel.common.entity.boss;

import java.util.Objects;

/** Maps action phases to animation routes and decides when a route change resets playback. */
final class RedDeathActionAnimationRules {
    enum Phase {
        NEUTRAL,
        WAKE,
        ROAR,
        FIRE_WINDUP,
        FIRE_BREATH,
        BITE
    }

    enum Route {
        NEUTRAL,
        ROAR,
        BREATH,
        BITE
    }

    record Transition(Route route, boolean resetCurrentAnimation) { }

    private RedDeathActionAnimationRules() {
    }

    static Route route(Phase phase) {
        // Null phases fail here, and the exhaustive switch makes a new phase a compile error until
        // it is mapped.
        return switch (Objects.requireNonNull(phase, "An action phase is required")) {
            case NEUTRAL -> Route.NEUTRAL;
            case WAKE, ROAR -> Route.ROAR;
            case FIRE_WINDUP, FIRE_BREATH -> Route.BREATH;
            case BITE -> Route.BITE;
        };
    }

    /**
     * Reset only when playback changes to a different non-neutral route. A repeat of the same route
     * continues the current clip.
     */
    static Transition transition(Route previousRoute, Phase phase) {
        Route previous = Objects.requireNonNull(previousRoute, "A previous route is required");
        Route next = route(phase);
        // A neutral route never resets, and returning from neutral to the route it left still
        // resets because previous is then NEUTRAL.
        return new Transition(next, next != Route.NEUTRAL && next != previous);
    }
}
