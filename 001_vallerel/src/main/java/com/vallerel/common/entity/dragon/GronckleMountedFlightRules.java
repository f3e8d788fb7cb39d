/*
 * Supplies the constants and stateless functions for mounted Gronckle flight: whether a takeoff
 * may start, whether passive hover controls apply, hover and landing vertical velocity, steering
 * acceleration scaled by speed, and boost stamina bookkeeping. No method keeps state, so the
 * caller must store each result and pass it back on the next tick, the StaminaTick above all.
 * lateralAcceleration and reverseAcceleration each scale a base constant by
 * lowSpeedControlAuthority. Stamina capacity and recharge rate are not fixed literals; they are
 * derived from the legacy values through MountedFlightEnergyRules.
 */
package com.vallerel.common.entity.dragon;

/**
 * Stateless, side-neutral flight rules for mounted Gronckles.
 */
public final class GronckleMountedFlightRules {

    public static final int TAKEOFF_TICKS = 18;
    public static final double TAKEOFF_VERTICAL_SPEED = 0.28D;
    public static final double LANDING_DESCENT_SPEED = 0.12D;
    public static final double TOUCHDOWN_HORIZONTAL_DAMPING = 0.20D;

    public static final int LEGACY_MAXIMUM_STAMINA = 160;
    public static final int MAXIMUM_STAMINA = MountedFlightEnergyRules.doubledMaximum(LEGACY_MAXIMUM_STAMINA);
    public static final int BOOST_DRAIN_PER_TICK = 1;
    public static final int LEGACY_BOOST_RECHARGE_PER_TICK = 2;
    public static final int BOOST_RECHARGE_PER_TICK =
            MountedFlightEnergyRules.rechargePerTickAtDoubledCapacity(LEGACY_BOOST_RECHARGE_PER_TICK);
    public static final int BOOST_RECHARGE_DELAY_TICKS = 36;

    public static final double CRUISE_CONTROL_FLOOR = 0.18D;
    public static final double LATERAL_ACCELERATION = 0.070D;
    public static final double REVERSE_ACCELERATION = 0.058D;
    /** Fraction of the current vertical velocity removed per tick while hovering. */
    public static final double POWERED_HOVER_VERTICAL_RESPONSE = 0.32D;

    private GronckleMountedFlightRules() {
    }

    /**
     * Every condition must hold: hover progress of at least 0.58, throttle of at most 0.05, pitch
     * and roll intent below 0.05 in magnitude, body angular velocity on x and z of at most one
     * degree (converted to radians), and steering-assist correction authority above 0.5 when it is
     * queried with zero inputs.
     */
    public static boolean usesPassiveHoverControls(DragonFlightState state, DragonFlightInput input) {
        return state.hoverProgress() >= 0.58D && input.throttle() <= 0.05D
                && Math.abs(input.pitchRateIntent()) < 0.05D && Math.abs(input.rollIntent()) < 0.05D
                && Math.max(Math.abs(state.bodyAngularVelocity().x()), Math.abs(state.bodyAngularVelocity().z()))
                <= Math.toRadians(1.0D) && DragonFlightSteeringAssist.automaticCorrectionAuthority(state, 0.0D, 0.0D)
                > 0.50D;
    }

    /**
     * Eases control authority from full at rest down to the cruise floor once cruise speed is reached.
     */
    public static double lowSpeedControlAuthority(double horizontalSpeed, double cruiseSpeed) {
        if (!Double.isFinite(horizontalSpeed) || !Double.isFinite(cruiseSpeed) || horizontalSpeed < 0.0D
                || cruiseSpeed <= 0.0D) {
            throw new IllegalArgumentException("Mounted speed must be finite and non-negative");
        }
        // The ratio is clamped, so any speed at or above cruise gives the 0.18 floor and a speed
        // of zero gives full authority of 1.0.
        double progress = Math.clamp(horizontalSpeed / cruiseSpeed, 0.0D, 1.0D);
        // Smoothstep easing. At half cruise speed, progress is 0.5, eased is 0.5, and the result
        // is 1 - 0.82 * 0.5 = 0.59.
        double eased = progress * progress * (3.0D - 2.0D * progress);
        return 1.0D + (CRUISE_CONTROL_FLOOR - 1.0D) * eased;
    }

    public static double lateralAcceleration(double horizontalSpeed, double cruiseSpeed) {
        // Invalid speeds throw from lowSpeedControlAuthority. At half cruise speed the result is
        // 0.070 * 0.59 ≈ 0.041.
        return LATERAL_ACCELERATION * lowSpeedControlAuthority(horizontalSpeed, cruiseSpeed);
    }

    public static double reverseAcceleration(double horizontalSpeed, double cruiseSpeed) {
        return REVERSE_ACCELERATION * lowSpeedControlAuthority(horizontalSpeed, cruiseSpeed);
    }

    public static double hoverVerticalVelocity(double currentVerticalVelocity) {
        if (!Double.isFinite(currentVerticalVelocity)) {
            throw new IllegalArgumentException("Vertical velocity must be finite");
        }
        // Removes 32% of the vertical velocity on each call, so 0.5 becomes 0.34. Repeated calls
        // shrink it geometrically toward zero without ever reaching it.
        return currentVerticalVelocity + (0.0D - currentVerticalVelocity) * POWERED_HOVER_VERTICAL_RESPONSE;
    }

    public static double landingVerticalVelocity(double currentVerticalVelocity) {
        if (!Double.isFinite(currentVerticalVelocity)) {
            throw new IllegalArgumentException("Landing velocity must be finite");
        }
        // Forces a descent between 0.035 and 0.12. A rising value of 0.2 becomes -0.035, and a
        // fast fall of -0.5 is slowed to -0.12.
        return Math.clamp(currentVerticalVelocity, -LANDING_DESCENT_SPEED, -0.035D);
    }

    public static boolean canStartTakeoff(boolean serverSide, boolean ownerIsRidingAndControlling,
            boolean dragonOldEnoughToBeMounted, boolean dragonIsSaddled, boolean dragonAlive, boolean riderAlive,
            boolean ownerSpectator, boolean dragonInLove, boolean dragonInLava, boolean supported,
            boolean clearAbove, boolean currentlyFlying) {
        // This overload passes airborne as false, so a dragon can start a takeoff here only while
        // it is supported.
        return canStartTakeoff(serverSide, ownerIsRidingAndControlling, dragonOldEnoughToBeMounted, dragonIsSaddled,
                dragonAlive, riderAlive, ownerSpectator, dragonInLove, dragonInLava, supported, false, clearAbove,
                currentlyFlying);
    }

    public static boolean canStartTakeoff(boolean serverSide, boolean ownerIsRidingAndControlling,
            boolean dragonOldEnoughToBeMounted, boolean dragonIsSaddled, boolean dragonAlive, boolean riderAlive,
            boolean ownerSpectator, boolean dragonInLove, boolean dragonInLava, boolean supported,
            boolean airborne, boolean clearAbove, boolean currentlyFlying) {
        // Either supported or airborne is enough, but every other flag must be in its permitted
        // state, including that the dragon is not already flying.
        return serverSide && ownerIsRidingAndControlling && dragonOldEnoughToBeMounted && dragonIsSaddled && dragonAlive
                && riderAlive && !ownerSpectator && !dragonInLove && !dragonInLava
                && (supported || airborne) && clearAbove && !currentlyFlying;
    }

    public static StaminaTick tickStamina(int currentStamina, int rechargeDelay, boolean boostHeld, boolean canBoost) {
        // The inputs are clamped first, so an out-of-range saved value cannot trip the StaminaTick
        // constructor check.
        int stamina = Math.clamp(currentStamina, 0, MAXIMUM_STAMINA);
        int delay = Math.max(0, rechargeDelay);
        // Once stamina reaches zero, boosting stops even while the boost is still held.
        boolean active = boostHeld && canBoost && stamina > 0;
        if (active) {
            stamina = Math.max(0, stamina - BOOST_DRAIN_PER_TICK);
            // Each boosting tick resets the delay to 36. Later ticks count it down from 36 to 0,
            // and recharge begins only on the 37th tick without boost.
            delay = BOOST_RECHARGE_DELAY_TICKS;
        } else if (delay > 0) {
            delay--;
        } else {
            stamina = Math.min(MAXIMUM_STAMINA, stamina + BOOST_RECHARGE_PER_TICK);
        }
        return new StaminaTick(stamina, delay, active);
    }

    public record StaminaTick(int stamina, int rechargeDelayTicks, boolean active) {

        public StaminaTick {
            // tickStamina's clamps keep its own results within these bounds; only direct
            // construction can fail here.
            if (stamina < 0 || stamina > MAXIMUM_STAMINA || rechargeDelayTicks < 0) {
                throw new IllegalArgumentException("Mounted stamina state is outside its bounds");
            }
        }
    }
}
