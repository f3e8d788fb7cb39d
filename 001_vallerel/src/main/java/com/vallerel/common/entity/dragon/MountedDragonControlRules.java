/*
 * Stateless rules for mounted dragon control. They decide whether the rider may act, bite or
 * boost, whether a bite lands, and how boost stamina drains and recharges. Most rules come in
 * pairs: a short overload fills in this class's constants and delegates to a full overload that
 * validates the values passed in. Stamina lives in an immutable StaminaState. The caller passes
 * the previous state to tickStamina each tick and keeps the returned one, and staminaStateOnLoad
 * rebuilds a state from saved numbers.
 */
package com.vallerel.common.entity.dragon;

import java.util.Objects;

public final class MountedDragonControlRules {
    public static final int BITE_COOLDOWN_TICKS = 20;
    public static final double BITE_REACH = 5.5D;
    /**
     * The inclusive minimum for aimAlignment in canHitBiteTarget.
     */
    public static final double BITE_MINIMUM_AIM_DOT = 0.60D;
    public static final int LEGACY_MAX_STAMINA = 100;
    /**
     * Derived from the legacy maximum through MountedFlightEnergyRules rather than written out.
     */
    public static final int MAX_STAMINA = MountedFlightEnergyRules.doubledMaximum(LEGACY_MAX_STAMINA);
    public static final int BOOST_STAMINA_DRAIN_PER_TICK = 1;
    public static final int LEGACY_BOOST_STAMINA_RECHARGE_PER_TICK = 1;
    public static final int BOOST_STAMINA_RECHARGE_PER_TICK = MountedFlightEnergyRules
            .rechargePerTickAtDoubledCapacity(LEGACY_BOOST_STAMINA_RECHARGE_PER_TICK);
    /**
     * The number of non-boost ticks that must pass before recharge starts; every boosted tick
     * resets the delay to this value.
     */
    public static final int BOOST_RECHARGE_DELAY_TICKS = 40;
    public static final int BOOST_INPUT_LEASE_TICKS = 15;
    public static final int BOOST_INPUT_REQUEST_COOLDOWN_TICKS = 2;
    /**
     * The short boostSpeedMultiplier overload converts this to the percent 135.
     */
    public static final float BOOST_SPEED_MULTIPLIER = 1.35F;

    private MountedDragonControlRules() {
    }

    public static boolean canUseMountedAction(RiderState state) {
        // Every flag in RiderState must line up: server side, controlling owner, adult, saddled,
        // both alive, rider not spectating, and dragon neither downed nor in love.
        Objects.requireNonNull(state, "pState");
        return state.serverSide()
                && state.controllingOwner()
                && state.adult()
                && state.saddled()
                && state.dragonAlive()
                && state.riderAlive()
                && !state.riderSpectator()
                && !state.dragonDowned()
                && !state.dragonInLove();
    }

    public static boolean canUseMountedAttack(RiderState state, boolean roosting) {
        return canUseMountedAction(state) && (!roosting || state.controllingOwner());
    }

    public static boolean canStartBite(
            RiderState state,
            boolean roosting,
            boolean actionIdle,
            int biteCooldownTicks
    ) {
        // A zero or negative cooldown counts as ready.
        return canUseMountedAttack(state, roosting)
                && actionIdle
                && biteCooldownTicks <= 0;
    }

    public static boolean canAcceptBoostInput(
            RiderState state,
            boolean mountedFlightActive,
            boolean submergedInLava,
            int stamina
    ) {
        // Stamina is clamped first, so a negative value counts as empty and an over-range value
        // counts as full.
        return canUseMountedAction(state)
                && mountedFlightActive
                && !submergedInLava
                && clampStamina(stamina) > 0;
    }

    public static boolean canHitBiteTarget(
            boolean livingTarget,
            boolean targetAlive,
            boolean targetOwnerMountOrMutualPassenger,
            boolean targetOwnedOrTamedDragonOrRider,
            boolean serverTeamAllowsAttack,
            boolean hasDirectLineOfSight,
            double distanceSquared,
            double aimAlignment
    ) {
        return canHitBiteTarget(
                livingTarget,
                targetAlive,
                targetOwnerMountOrMutualPassenger,
                targetOwnedOrTamedDragonOrRider,
                serverTeamAllowsAttack,
                hasDirectLineOfSight,
                distanceSquared,
                aimAlignment,
                BITE_REACH
        );
    }

    public static boolean canHitBiteTarget(
            boolean livingTarget,
            boolean targetAlive,
            boolean targetOwnerMountOrMutualPassenger,
            boolean targetOwnedOrTamedDragonOrRider,
            boolean serverTeamAllowsAttack,
            boolean hasDirectLineOfSight,
            double distanceSquared,
            double aimAlignment,
            double biteReach
    ) {
        // Reach is validated before any target check, so a bad reach throws even for targets that
        // would be rejected anyway.
        if (!Double.isFinite(biteReach) || biteReach <= 0.0D) {
            throw new IllegalArgumentException("Bite reach must be finite and positive");
        }
        return livingTarget
                && targetAlive
                && !targetOwnerMountOrMutualPassenger
                && !targetOwnedOrTamedDragonOrRider
                && serverTeamAllowsAttack
                && hasDirectLineOfSight
                && Double.isFinite(distanceSquared)
                && distanceSquared >= 0.0D
                && distanceSquared <= biteReach * biteReach
                && Double.isFinite(aimAlignment)
                && aimAlignment >= BITE_MINIMUM_AIM_DOT;
    }

    public static StaminaTick tickStamina(
            StaminaState currentState,
            boolean boostHeld,
            boolean boostAuthorized
    ) {
        return tickStamina(
                currentState,
                boostHeld,
                boostAuthorized,
                MAX_STAMINA,
                BOOST_STAMINA_DRAIN_PER_TICK,
                BOOST_STAMINA_RECHARGE_PER_TICK,
                BOOST_RECHARGE_DELAY_TICKS
        );
    }

    public static StaminaTick tickStamina(
            StaminaState currentState,
            boolean boostHeld,
            boolean boostAuthorized,
            int maximumStamina,
            int boostDrainPerTick,
            int rechargeAmountPerTick,
            int rechargeDelayTicks
    ) {
        Objects.requireNonNull(currentState, "pState");
        validateStaminaSettings(
                maximumStamina,
                boostDrainPerTick,
                rechargeAmountPerTick,
                rechargeDelayTicks
        );
        // The incoming state is clamped into the configured bounds before use, so an over-long
        // stored delay is cut to rechargeDelayTicks.
        int stamina = clampStamina(currentState.stamina(), maximumStamina);
        int rechargeDelay = Math.clamp(currentState.rechargeDelayTicks(), 0, rechargeDelayTicks);
        // A boost only takes effect when it is held, authorized, and stamina is above zero after
        // clamping.
        boolean effectiveBoost = boostHeld && boostAuthorized && stamina > 0;

        if (effectiveBoost) {
            // A boosted tick drains stamina (floored at 0) and restarts the full recharge delay.
            // With stamina 1 and drain 1, stamina reaches 0 and the next tick can no longer boost.
            return new StaminaTick(
                    new StaminaState(
                            Math.max(0, stamina - boostDrainPerTick),
                            rechargeDelayTicks
                    ),
                    true
            );
        }

        // While the delay counts down, stamina holds still. A delay of 40 means 40 idle ticks
        // before the first recharge.
        if (rechargeDelay > 0) {
            return new StaminaTick(new StaminaState(stamina, rechargeDelay - 1), false);
        }

        // Recharge is capped at the maximum, and the delay stays 0 until the next boost.
        return new StaminaTick(
                new StaminaState(
                        Math.min(maximumStamina, stamina + rechargeAmountPerTick),
                        0
                ),
                false
        );
    }

    public static StaminaState staminaStateOnLoad(
            int storedStamina,
            int storedRechargeDelayTicks
    ) {
        return staminaStateOnLoad(
                storedStamina,
                storedRechargeDelayTicks,
                MAX_STAMINA,
                BOOST_RECHARGE_DELAY_TICKS
        );
    }

    public static StaminaState staminaStateOnLoad(
            int storedStamina,
            int storedRechargeDelayTicks,
            int maximumStamina,
            int maximumRechargeDelayTicks
    ) {
        // Only the bounds are checked here, since there are no drain or recharge values to
        // validate on load.
        if (maximumStamina <= 0 || maximumRechargeDelayTicks < 0) {
            throw new IllegalArgumentException("Configured stamina bounds are invalid");
        }
        return new StaminaState(
                clampStamina(storedStamina, maximumStamina),
                Math.clamp(storedRechargeDelayTicks, 0, maximumRechargeDelayTicks)
        );
    }

    public static int clampStamina(int stamina) {
        return clampStamina(stamina, MAX_STAMINA);
    }

    public static int clampStamina(int stamina, int maximumStamina) {
        if (maximumStamina <= 0) {
            throw new IllegalArgumentException("Maximum stamina must be positive");
        }
        return Math.clamp(stamina, 0, maximumStamina);
    }

    public static float boostSpeedMultiplier(boolean boostActive) {
        // 1.35 × 100 rounds to 135, which the full overload turns back into 1.35.
        return boostSpeedMultiplier(
                boostActive,
                Math.round(BOOST_SPEED_MULTIPLIER * 100.0F)
        );
    }

    public static float boostSpeedMultiplier(boolean boostActive, int speedPercent) {
        // Limits the boosted multiplier to between 1.0 and 2.0.
        if (speedPercent < 100 || speedPercent > 200) {
            throw new IllegalArgumentException("Boost speed percent must be between 100 and 200");
        }
        // An inactive boost always yields 1.0, whatever percent is given.
        return boostActive ? speedPercent / 100.0F : 1.0F;
    }

    public static int hudFillWidth(int stamina, int maximumWidth) {
        return hudFillWidth(
                stamina,
                MAX_STAMINA,
                maximumWidth
        );
    }

    public static int hudFillWidth(int stamina, int maximumStamina, int maximumWidth) {
        if (maximumWidth < 0) {
            throw new IllegalArgumentException("pBarWidth must be non-negative");
        }

        // Uses float division so partial fills round instead of truncating. Stamina 50 of 200 at
        // width 81 gives 0.25 × 81 = 20.25, which rounds to 20. A maximum of zero or less throws
        // in clampStamina before any division.
        return Math.round(
                (float) clampStamina(stamina, maximumStamina)
                        / maximumStamina
                        * maximumWidth
        );
    }

    private static void validateStaminaSettings(
            int maximumStamina,
            int boostDrainPerTick,
            int rechargeAmountPerTick,
            int rechargeDelayTicks
    ) {
        // A recharge delay of 0 is allowed, but drain, recharge and maximum must all be positive.
        if (maximumStamina <= 0
                || boostDrainPerTick <= 0
                || rechargeAmountPerTick <= 0
                || rechargeDelayTicks < 0) {
            throw new IllegalArgumentException("Configured stamina values are invalid");
        }
    }

    /**
     * Snapshot of the flags checked by canUseMountedAction; all must be in the allowed state for
     * an action.
     */
    public record RiderState(
            boolean serverSide,
            boolean controllingOwner,
            boolean adult,
            boolean saddled,
            boolean dragonAlive,
            boolean riderAlive,
            boolean riderSpectator,
            boolean dragonDowned,
            boolean dragonInLove
    ) {
    }

    /**
     * Only negatives are rejected here; the upper bounds are enforced by the clamping in
     * tickStamina and staminaStateOnLoad.
     */
    public record StaminaState(int stamina, int rechargeDelayTicks) {
        public StaminaState {
            if (stamina < 0) {
                throw new IllegalArgumentException("stamina cannot be negative");
            }
            if (rechargeDelayTicks < 0) {
                throw new IllegalArgumentException("recharge delay cannot be negative");
            }
        }
    }

    /**
     * active is true only for a tick that actually boosted and drained stamina.
     */
    public record StaminaTick(StaminaState state, boolean active) {
        public StaminaTick {
            Objects.requireNonNull(state, "state");
        }
    }
}
