/*
 * Chooses a flight animation route and a loop rate for a dragon species from flight telemetry.
 * Callers should pass selectRoute the route it returned last time, because the hover and glide
 * checks switch to looser exit thresholds while that route is active. cadence then turns telemetry
 * and the chosen route into a clamped playback rate. A null species, route or telemetry falls back
 * to DEADLY_NADDER, FLY or DragonFlightTelemetry.idle().
 */
package com.vallerel.common.entity.dragon;

/** Pure bounded routes and cadence for species-specific flight presentation. */
public final class DragonSpeciesFlightAnimationRules {
  public enum Species {
    DEADLY_NADDER,
    GRONCKLE
  }

  public enum Route {
    FLY,
    GLIDE,
    HOVER,
    DIVE
  }

  /**
   * Hover and glide thresholds come in entry/exit pairs, and the exit value is looser so a route
   * does not flicker near the edge; for example, speed 0.45 does not start a hover but keeps an
   * active one going.
   */
  private static final double HOVER_SPEED_ENTRY = 0.4;
  private static final double HOVER_SPEED_EXIT = 0.52;
  private static final double HOVER_VERTICAL_ENTRY = 0.18;
  private static final double HOVER_VERTICAL_EXIT = 0.28;
  private static final double GLIDE_THRUST_ENTRY = 0.32;
  private static final double GLIDE_THRUST_EXIT = 0.45;

  private DragonSpeciesFlightAnimationRules() {}

  /** Mounted flight is always airborne; otherwise the dragon needs no ground contact or support. */
  public static boolean usesAirborneLocomotion(
      final boolean mountedFlight,
      final boolean vehicle,
      final boolean managedFlight,
      final boolean onGround,
      final boolean verticalCollisionBelow,
      final boolean substantialGroundSupport,
      final boolean aquatic) {
    // Mounted flight is checked first, so it wins even when the dragon is on the ground or in
    // water.
    if (mountedFlight) {
      return true;
    }
    if (vehicle || onGround || verticalCollisionBelow || substantialGroundSupport || aquatic) {
      return false;
    }
    return managedFlight || !substantialGroundSupport;
  }

  /** Selects a route without a recovery glide. */
  public static Route selectRoute(
      final Species requestedSpecies,
      final DragonFlightTelemetry flightTelemetry,
      final Route previousRoute) {
    return selectRoute(requestedSpecies, flightTelemetry, previousRoute, false);
  }

  public static Route selectRoute(
      final Species requestedSpecies,
      final DragonFlightTelemetry flightTelemetry,
      final Route previousRoute,
      final boolean recoveryGlide) {
    final var species =
        requestedSpecies == null ? Species.DEADLY_NADDER : requestedSpecies;
    // Gronckle always flies, even when a recovery glide is requested.
    if (species == Species.GRONCKLE) {
      return Route.FLY;
    }
    if (recoveryGlide) {
      return Route.GLIDE;
    }

    final var telemetry =
        flightTelemetry == null ? DragonFlightTelemetry.idle() : flightTelemetry;
    final var previous = previousRoute == null ? Route.FLY : previousRoute;
    // The order of these checks sets priority: a fast descent beats hover, and hover beats glide.
    if (DragonDiveRules.isFastDescent(telemetry.speed(), telemetry.verticalSpeed(), previous == Route.DIVE)) {
      return Route.DIVE;
    }
    if (isHovering(telemetry, previous)) {
      return Route.HOVER;
    }
    if (isGliding(telemetry, previous)) {
      return Route.GLIDE;
    }
    return Route.FLY;
  }

  /** Returns authored-loop rate with hysteresis applied by {@link #selectRoute}; this never alters speed. */
  public static double cadence(
      final Species requestedSpecies,
      final Route requestedRoute,
      final DragonFlightTelemetry flightTelemetry,
      final boolean reducedMotion) {
    final var species =
        requestedSpecies == null ? Species.DEADLY_NADDER : requestedSpecies;
    final var route = requestedRoute == null ? Route.FLY : requestedRoute;
    final var telemetry =
        flightTelemetry == null ? DragonFlightTelemetry.idle() : flightTelemetry;
    // Each input is clamped to 0..1; load maps loadFactor 1 to 0 and 4 to 1, so 2.5 gives 0.5.
    final var speed = clamp01(telemetry.normalizedSpeed());
    final var thrust = clamp01(telemetry.thrustSpool());
    final var load = clamp01((telemetry.loadFactor() - 1.0) / 3.0);
    final var stall = clamp01(telemetry.stall());
    final var cadence =
        switch (species) {
          // Example: a nadder at full speed with no thrust, load or stall on route FLY gets 0.82 +
          // 0.58 = 1.40.
          case DEADLY_NADDER ->
              0.82
                  + speed * 0.58
                  + thrust * 0.14
                  + load * 0.10
                  + stall * 0.06
                  + routeOffset(route, 0.12, -0.10, -0.06);
          // The route is used as given here, though selectRoute only ever returns FLY for this
          // species.
          case GRONCKLE ->
              0.68
                  + speed * 0.46
                  + thrust * 0.12
                  + load * 0.08
                  + stall * 0.04
                  + routeOffset(route, 0.12, 0.0, -0.04);
        };
    // The largest raw nadder sum, 1.82, is clamped to 1.58.
    final var bounded =
        species == Species.DEADLY_NADDER
            ? Math.clamp(cadence, 0.78, 1.58)
            : Math.clamp(cadence, 0.72, 1.34);
    // Reduced motion halves the distance from 1.0, so 1.40 becomes 1.20 and 0.78 becomes 0.89.
    return reducedMotion ? 1.0 + (bounded - 1.0) * 0.5 : bounded;
  }

  private static boolean isHovering(
      final DragonFlightTelemetry telemetry, final Route previousRoute) {
    final var speedThreshold = previousRoute == Route.HOVER ? HOVER_SPEED_EXIT : HOVER_SPEED_ENTRY;
    final var verticalThreshold =
        previousRoute == Route.HOVER ? HOVER_VERTICAL_EXIT : HOVER_VERTICAL_ENTRY;
    // A hover needs low speed, a small vertical speed in either direction, and either some thrust
    // or enough lift demand.
    return telemetry.speed() <= speedThreshold
        && Math.abs(telemetry.verticalSpeed()) <= verticalThreshold
        && (telemetry.thrustSpool() >= 0.18 || telemetry.liftDemand() >= 0.35);
  }

  private static boolean isGliding(
      final DragonFlightTelemetry telemetry, final Route previousRoute) {
    final var thrustThreshold = previousRoute == Route.GLIDE ? GLIDE_THRUST_EXIT : GLIDE_THRUST_ENTRY;
    // A glide needs normalized speed of at least 0.30, low thrust and stall below 0.46; only the
    // thrust limit has hysteresis.
    return telemetry.normalizedSpeed() >= 0.30
        && telemetry.thrustSpool() <= thrustThreshold
        && telemetry.stall() < 0.46;
  }

  /**
   * The parameters are ordered hover, glide, dive, which is not the enum's order; FLY adds
   * nothing.
   */
  private static double routeOffset(
      final Route route, final double hover, final double glide, final double dive) {
    return switch (route) {
      case FLY -> 0.0;
      case GLIDE -> glide;
      case HOVER -> hover;
      case DIVE -> dive;
    };
  }

  /**
   * Example: 1.3 becomes 1.0 and -0.2 becomes 0.0.
   */
  private static double clamp01(final double value) {
    return Math.max(0.0, Math.min(1.0, value));
  }
}
