/*
 * Chooses a flight animation route, clip name, playback cadence and blend length from telemetry,
 * explicit hints and the previously chosen route. select walks a fixed priority ladder: hints
 * first, then dive, load, fast-descent and stall tests, then glide, climb and powered flight as
 * fallbacks. The previous route feeds the fast-descent and stall tests, so callers should pass
 * back the route they last received. Several routes share clip names and carry a placeholder flag
 * into the result.
 */
package com.vallerel.common.entity.dragon;

/** Selects deterministic Night Fury flight animation states from physical intent. */
public final class NightFuryFlightAnimationRules {

    /**
     * Several routes refer to these names, so editing one changes the clip of every route that
     * uses it.
     */
    public static final String PLACEHOLDER_FLIGHT_TAKEOFF = "hover";
    public static final String PLACEHOLDER_FLIGHT_CLIMB = "fly";
    public static final String PLACEHOLDER_FLIGHT_FAST_TUCK = "dive";
    public static final String PLACEHOLDER_FLIGHT_STALL = "fly";
    public static final String PLACEHOLDER_FLIGHT_HIGH_G_RECOVERY =
            "fly";
    public static final String PLACEHOLDER_FLIGHT_FLARE = "hover";
    public static final String PLACEHOLDER_FLIGHT_LANDING = "hover";

    /**
     * Default blend length; RECOVERY_GLIDE uses 14 instead.
     */
    public static final int FLIGHT_TRANSITION_TICKS = 4;

    /**
     * Starting a stall needs a stall reading of 0.56, but once the previous route is STALL it
     * holds down to 0.38; e.g. 0.45 keeps STALL but cannot start it.
     */
    private static final double STALL_ENTRY = 0.56D;
    private static final double STALL_EXIT = 0.38D;

    private NightFuryFlightAnimationRules() {}

    /**
     * Each route pairs a clip name with a placeholder flag, and select copies both into its
     * Selection.
     */
    public enum Route {
        TAKEOFF(PLACEHOLDER_FLIGHT_TAKEOFF, false),
        CLIMB(PLACEHOLDER_FLIGHT_CLIMB, true),
        POWERED_FLIGHT(PLACEHOLDER_FLIGHT_CLIMB, false),
        GLIDE("glide", false),
        HOVER(PLACEHOLDER_FLIGHT_TAKEOFF, false),
        FAST_TUCK(PLACEHOLDER_FLIGHT_FAST_TUCK, true),
        STALL(PLACEHOLDER_FLIGHT_STALL, true),
        HIGH_G_RECOVERY(PLACEHOLDER_FLIGHT_HIGH_G_RECOVERY, true),
        FLARE(PLACEHOLDER_FLIGHT_FLARE, true),
        LANDING(PLACEHOLDER_FLIGHT_LANDING, true),
        RECOVERY_GLIDE("glide", false);

        private final String clipName;
        private final boolean placeholder;

        Route(String pClipName, boolean pPlaceholder) {
            this.clipName = pClipName;
            this.placeholder = pPlaceholder;
        }

        public String clipName() {
            return clipName;
        }

        public boolean placeholder() {
            return placeholder;
        }
    }

    /**
     * Caller-supplied intents that outrank telemetry; NONE is substituted when null is passed.
     */
    public record FlightHints(
            boolean takingOff,
            boolean landing,
            boolean flare,
            boolean diveActive,
            boolean highGRecovery,
            boolean hoverRequested
    ) {
        public static final FlightHints NONE =
                new FlightHints(false, false, false, false, false, false);
    }

    /**
     * One tick's animation choice; clipName and placeholder mirror the chosen route's own fields.
     */
    public record Selection(
            Route route,
            String clipName,
            double cadence,
            int transitionTicks,
            boolean placeholder
    ) {}

    public static Selection select(
            DragonFlightTelemetry pTelemetry,
            FlightHints pHints,
            Route pPreviousRoute,
            boolean pReducedMotion
    ) {
        // Null telemetry, hints or previous route fall back to idle telemetry, NONE and GLIDE.
        DragonFlightTelemetry telemetry = pTelemetry == null ? DragonFlightTelemetry.idle() : pTelemetry;
        FlightHints hints = pHints == null ? FlightHints.NONE : pHints;
        Route previous = pPreviousRoute == null ? Route.GLIDE : pPreviousRoute;
        Route route;

        // The first matching branch wins, so takeoff outranks landing, landing outranks flare, and
        // so on down the ladder; moving a branch changes which state shadows which.
        if (hints.takingOff()) {
            route = Route.TAKEOFF;
        } else if (hints.landing()) {
            route = Route.LANDING;
        } else if (hints.flare()) {
            route = Route.FLARE;
        } else if (hints.hoverRequested()) {
            route = Route.HOVER;
        } else if (hints.highGRecovery()) {
            route = Route.RECOVERY_GLIDE;
        } else if (hints.diveActive()
                && DragonDiveRules.isFastDescent(
                telemetry.speed(),
                telemetry.verticalSpeed(),
                true)) {
            route = Route.FAST_TUCK;
        } else if (telemetry.loadFactor() >= 1.80D) {
            route = Route.HIGH_G_RECOVERY;
        } else if (isFastFlight(telemetry, previous)) {
            route = Route.FAST_TUCK;
        } else if (isStalling(telemetry, previous)) {
            route = Route.STALL;
        } else if (
                canSustainGlide(
                        telemetry.speed(),
                        telemetry.verticalSpeed(),
                        Math.toDegrees(
                                telemetry.bodyAngularVelocity().y()
                        ),
                        bankDegrees(telemetry)
                )
                        && !(telemetry.thrustSpool() >= 0.32D)
                        && !(telemetry.liftDemand() >= 0.48D)
                        && !(telemetry.normalizedAcceleration() > 0.35D)
        ) {
            route = Route.GLIDE;
        } else if (telemetry.verticalSpeed() >= 0.08D) {
            route = Route.CLIMB;
        } else {
            route = Route.POWERED_FLIGHT;
        }

        return new Selection(
                route,
                route.clipName(),
                cadence(route, telemetry, pReducedMotion),
                route == Route.RECOVERY_GLIDE ? 14 : FLIGHT_TRANSITION_TICKS,
                route.placeholder()
        );
    }

    public static boolean canSustainGlide(
            double speed,
            double vertical,
            double turnDegrees,
            double bankDegrees
    ) {
        // Non-finite input or a speed below 0.65 fails outright.
        if (!Double.isFinite(speed)
                || !Double.isFinite(vertical)
                || !Double.isFinite(turnDegrees)
                || !Double.isFinite(bankDegrees)
                || speed < 0.65D) {
            return false;
        }
        // The allowed descent scales with speed: at speed 1.0, sin 20° ≈ 0.342, so vertical may
        // range from -0.342 to 0.025; turn must stay within 2.5 degrees and bank within 25 degrees
        // either way.
        return vertical <= 0.025D
                && vertical >= -speed * Math.sin(Math.toRadians(20.0D))
                && Math.abs(turnDegrees) <= 2.5D
                && Math.abs(bankDegrees) <= 25.0D;
    }

    private static double bankDegrees(DragonFlightTelemetry pTelemetry) {
        // Angle between the body up vector and world up, from its y component for a unit vector;
        // the clamp keeps acos inside its domain when rounding passes ±1. e.g. up.y of 0.9063
        // gives about 25 degrees, and left and right bank read the same.
        return Math.toDegrees(
                Math.acos(
                        Math.clamp(
                                pTelemetry.bodyToWorld().up().y(),
                                -1.0D,
                                1.0D
                        )
                )
        );
    }

    private static boolean isFastFlight(
            DragonFlightTelemetry pTelemetry,
            Route pPreviousRoute
    ) {
        return DragonDiveRules.isFastDescent(
                pTelemetry.speed(),
                pTelemetry.verticalSpeed(),
                pPreviousRoute == Route.FAST_TUCK
        );
    }

    private static boolean isStalling(
            DragonFlightTelemetry pTelemetry,
            Route pPreviousRoute
    ) {
        double threshold = pPreviousRoute == Route.STALL
                ? STALL_EXIT
                : STALL_ENTRY;
        // The angle-of-attack test (0.52 rad, about 30 degrees) uses no previous route and can
        // select or hold STALL by itself.
        return pTelemetry.stall() >= threshold
                || Math.abs(pTelemetry.angleOfAttackRadians()) >= 0.52D;
    }

    private static double cadence(
            Route pRoute,
            DragonFlightTelemetry pTelemetry,
            boolean pReducedMotion
    ) {
        // Load factor 1 maps to 0 and 4 maps to 1; e.g. load 2.5 gives 0.5.
        double loadEffort = clamp01((pTelemetry.loadFactor() - 1.0D) / 3.0D);
        // The weights sum to 1.0, so with every input within 0..1 the effort also stays within
        // 0..1.
        double effort = pTelemetry.thrustSpool() * 0.42D
                + pTelemetry.normalizedSpeed() * 0.24D
                + loadEffort * 0.20D
                + pTelemetry.stall() * 0.14D;
        // e.g. POWERED_FLIGHT with effort 0.5 gives 0.94 + 0.28 = 1.22.
        double cadence = switch (pRoute) {
            case TAKEOFF,
                 CLIMB,
                 POWERED_FLIGHT -> 0.94D + effort * 0.56D;
            case GLIDE,
                 FLARE,
                 LANDING -> 0.78D + effort * 0.25D;
            case HOVER -> 1.08D + effort * 0.34D;
            case FAST_TUCK -> 0.92D + pTelemetry.normalizedSpeed() * 0.30D;
            case STALL -> 0.82D + effort * 0.24D;
            case HIGH_G_RECOVERY -> 0.90D + loadEffort * 0.38D;
            case RECOVERY_GLIDE -> 1.0D;
        };
        if (pReducedMotion) {
            // Reduced motion keeps 45% of the deviation from 1.0, e.g. 1.22 becomes 1.099, before
            // the final clamp to 0.72..1.62.
            cadence = 1.0D + (cadence - 1.0D) * 0.45D;
        }
        return Math.clamp(cadence, 0.72D, 1.62D);
    }

    private static double clamp01(double pValue) {
        return Math.max(0.0D, Math.min(1.0D, pValue));
    }
}
