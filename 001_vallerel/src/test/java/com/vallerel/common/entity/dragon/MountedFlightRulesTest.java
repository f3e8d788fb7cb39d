/*
 * Covers the mounted flight numbers end to end. Stamina ticks and boost admission come from
 * MountedDragonControlRules. DragonFlightInput clamps or rejects its values, and
 * DragonFlightIntegrator.step records sequences and caps speed. MountedFlightPrediction.predict
 * replays buffered inputs over a Frame. The prediction tests depend on step keeping the highest
 * processed sequence, since replay orders and skips inputs by that number.
 */
package com.vallerel.common.entity.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.MountedDragonControlRules.RiderState;
import com.vallerel.common.entity.dragon.MountedDragonControlRules.StaminaState;
import com.vallerel.common.entity.dragon.MountedDragonControlRules.StaminaTick;
import com.vallerel.common.entity.dragon.MountedFlightPrediction.Frame;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Stamina and boost, the flight step's input bookkeeping, and client prediction's replay. */
class MountedFlightRulesTest {
    /**
     * The first six flags are true and the last three false; tests flip single flags from this
     * baseline.
     */
    private static final RiderState RIDER = new RiderState(true, true, true, true, true, true, false, false, false);
    /**
     * The boost of 2.2 stays under the profile's cap; raising it to 4.0 is shown to throw below.
     */
    private static final DragonFlightProfile NIGHT_FURY = DragonFlightProfile.nightFury(1.0, 2.2, 1.55);

    // --- Stamina and boost ---

    @Test
    void boostDrainsOneAndRestartsTheRechargeDelay() {
        assertEquals(200, MountedDragonControlRules.MAX_STAMINA);
        // At 10 stamina with no delay, a boost spends 1 and resets the recharge delay to 40. When
        // the boost is not taken, a pending delay only counts down by one, from 40 to 39.
        assertEquals(new StaminaTick(new StaminaState(9, 40), true),
                MountedDragonControlRules.tickStamina(new StaminaState(10, 0), true, true));
        assertEquals(new StaminaTick(new StaminaState(10, 39), false),
                MountedDragonControlRules.tickStamina(new StaminaState(10, 40), true, false));
        // An empty bar cannot boost; with no delay left it recharges two a tick.
        assertEquals(new StaminaTick(new StaminaState(2, 0), false),
                MountedDragonControlRules.tickStamina(new StaminaState(0, 0), true, true));
        // A delay of 1 ticks to 0 without recharging that tick, so 50 stays 50.
        assertEquals(new StaminaState(50, 0),
                MountedDragonControlRules.tickStamina(new StaminaState(50, 1), false, false).state());
        // Recharge stops at MAX_STAMINA, taking 199 to 200 rather than 201. A stored 300 is pulled
        // down to 200.
        assertEquals(new StaminaState(200, 0),
                MountedDragonControlRules.tickStamina(new StaminaState(199, 0), false, false).state());
        assertEquals(new StaminaState(200, 0),
                MountedDragonControlRules.tickStamina(new StaminaState(300, 0), false, false).state());
        // An oversized delay of 500 is first limited to 40, then ticked to 39.
        assertEquals(new StaminaState(50, 39),
                MountedDragonControlRules.tickStamina(new StaminaState(50, 500), false, false).state());
        assertThrows(IllegalArgumentException.class, () -> new StaminaState(-1, 0));
        // On load, 999 stamina and a delay of -5 become a full bar with no delay.
        assertEquals(new StaminaState(200, 0), MountedDragonControlRules.staminaStateOnLoad(999, -5));
    }

    @Test
    void boostNeedsAServerSideOwnerRiderInFlightOutOfLavaWithStamina() {
        // Each refusal flips one condition from the passing case: stamina 0, the second argument
        // false, the third true, or the rider's first flag false.
        assertTrue(MountedDragonControlRules.canAcceptBoostInput(RIDER, true, false, 1));
        assertFalse(MountedDragonControlRules.canAcceptBoostInput(RIDER, true, false, 0));
        assertFalse(MountedDragonControlRules.canAcceptBoostInput(RIDER, false, false, 200));
        assertFalse(MountedDragonControlRules.canAcceptBoostInput(RIDER, true, true, 200));
        assertFalse(MountedDragonControlRules.canAcceptBoostInput(
                new RiderState(false, true, true, true, true, true, false, false, false), true, false, 200));
        // The ninth rider flag alone is enough to block mounted actions.
        assertFalse(MountedDragonControlRules.canUseMountedAction(
                new RiderState(true, true, true, true, true, true, false, false, true)));
        assertEquals(1.35F, MountedDragonControlRules.boostSpeedMultiplier(true));
        assertEquals(1.0F, MountedDragonControlRules.boostSpeedMultiplier(false));
        // Asking for a boost multiplier with 99 as the extra argument is rejected.
        assertThrows(IllegalArgumentException.class, () -> MountedDragonControlRules.boostSpeedMultiplier(true, 99));
        // The HUD bar scales stamina out of 200 to the width: 100 gives 40 of 80. A stamina of 3
        // gives 1 pixel, and negative stamina gives 0.
        assertEquals(40, MountedDragonControlRules.hudFillWidth(100, 80));
        assertEquals(1, MountedDragonControlRules.hudFillWidth(3, 80));
        assertEquals(0, MountedDragonControlRules.hudFillWidth(-5, 80));
    }

    // --- Flight step and input ---

    @Test
    void inputsAreClampedByTheRateFactoryButRejectedByTheConstructor() {
        // localRates clamps rather than rejects. Pitch 2 becomes 1, yaw -3 becomes -1, NaN roll
        // becomes 0 and throttle 1.5 becomes 1.
        DragonFlightInput input = DragonFlightInput.localRates(1L, 2.0, -3.0, Double.NaN, 1.5, 0.0, true, false, true);
        assertEquals(1.0, input.pitchRateIntent());
        assertEquals(-1.0, input.yawRateIntent());
        assertEquals(0.0, input.rollIntent());
        assertEquals(1.0, input.throttle());
        assertTrue(input.sprinting());
        // The same sprint flags with zero throttle produce no sprinting.
        assertFalse(DragonFlightInput.localRates(1L, 0, 0, 0, 0.0, 0.0, true, false, true).sprinting());
        // The full constructor throws for the 1.5 value that localRates would clamp, and for a
        // negative sequence.
        assertThrows(IllegalArgumentException.class, () -> new DragonFlightInput(1L, 0, 0, 0, 1.5, 0, 0, 0,
                false, false, true, FlightVector.BODY_FORWARD, 0.0F, 0.0F));
        assertThrows(IllegalArgumentException.class, () -> new DragonFlightInput(-1L, 0, 0, 0, 0, 0, 0, 0,
                false, false, true, FlightVector.BODY_FORWARD, 0.0F, 0.0F));
    }

    @Test
    void stepRecordsTheNewestInputSequenceAndCapsSpeed() {
        DragonFlightState cruising = DragonFlightState.fromMotion(0.0, 0.0, 1.0, 0.0F);
        DragonFlightEnvironment air = DragonFlightEnvironment.openAir();
        // Stepping with input sequence 5 stores 5 as the last processed sequence.
        DragonFlightState after = DragonFlightIntegrator.step(NIGHT_FURY, cruising, DragonFlightInput.neutral(5L), air, 0.0).state();
        assertEquals(5L, after.lastProcessedInputSequence());
        // An older or an empty sequence never rolls it back; acknowledging is not the step's job.
        assertEquals(5L, DragonFlightIntegrator.step(NIGHT_FURY, after, DragonFlightInput.neutral(3L), air, 0.0)
                .state().lastProcessedInputSequence());
        assertEquals(5L, DragonFlightIntegrator.step(NIGHT_FURY, after, DragonFlightInput.neutral(0L), air, 0.0)
                .state().lastProcessedInputSequence());
        // step never sets the acknowledged sequence, which stays 0.
        assertEquals(0L, after.acknowledgedInputSequence());

        // A speed of 50 on full throttle, with 1.0 as the last argument, must come out at or under
        // absoluteSpeedCap.
        DragonFlightState overspeed = DragonFlightState.fromMotion(0.0, 0.0, 50.0, 0.0F);
        FlightVector velocity = DragonFlightIntegrator.step(NIGHT_FURY, overspeed,
                DragonFlightInput.localRates(1L, 0, 0, 0, 1.0, 0.0, true, false, true), air, 1.0).state().worldVelocity();
        assertTrue(velocity.length() <= NIGHT_FURY.absoluteSpeedCap() + 1.0E-9, () -> "speed " + velocity.length());
        // A null input is refused rather than treated as neutral.
        assertThrows(IllegalArgumentException.class, () -> DragonFlightIntegrator.step(NIGHT_FURY, cruising, null, air, 0.0));
        // A boost over the speed cap (1.0 * 4.0 > 3.4) is refused.
        assertThrows(IllegalArgumentException.class, () -> DragonFlightProfile.nightFury(1.0, 4.0, 1.55));
    }

    // --- Client prediction ---

    @Test
    void predictionReplaysDistinctInputsInSequenceOrder() {
        // The state starts moving 1 block per tick along Z from y = 80 in the named dimension.
        Frame initial = new Frame("minecraft:overworld", true, new FlightVector(0.0, 80.0, 0.0),
                DragonFlightState.fromMotion(0.0, 0.0, 1.0, 0.0F));
        DragonFlightEnvironment air = DragonFlightEnvironment.openAir();
        DragonFlightInput first = DragonFlightInput.localRates(1L, 0.5, 0, 0, 1.0, 0.0, false, false, true);
        DragonFlightInput second = DragonFlightInput.localRates(2L, 0, 0, 0.5, 0.5, 0.0, false, false, true);
        // This input reuses sequence 1 with different rates, so only one of the two sequence-1
        // inputs may be applied.
        DragonFlightInput stale = DragonFlightInput.localRates(1L, -1.0, 0, 0, 0.0, 1.0, false, false, true);
        // With nothing to replay, predict hands back the same Frame object, not a copy.
        assertSame(initial, MountedFlightPrediction.predict(NIGHT_FURY, initial, List.of(), air, 0.0));

        Frame ordered = MountedFlightPrediction.predict(NIGHT_FURY, initial, List.of(first, second), air, 0.0);
        // Out-of-order input plus the duplicate sequence ends at the same position as the ordered
        // pair, and the state reports 2 as the last processed sequence.
        Frame shuffled = MountedFlightPrediction.predict(NIGHT_FURY, initial, List.of(second, first, stale), air, 0.0);
        assertEquals(ordered.position(), shuffled.position());
        assertEquals(2L, shuffled.state().lastProcessedInputSequence());
        // Each input moves the frame by the velocity its step produced.
        Frame one = MountedFlightPrediction.predict(NIGHT_FURY, initial, List.of(first), air, 0.0);
        // Position advances by each step's resulting velocity: the start, plus the velocity after
        // input 1, plus the velocity after input 2.
        assertEquals(initial.position().add(one.state().worldVelocity()).add(ordered.state().worldVelocity()),
                ordered.position());
        // A null entry in the input list is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> MountedFlightPrediction.predict(NIGHT_FURY, initial, Arrays.asList(first, null), air, 0.0));
        // A blank dimension id makes Frame throw.
        assertThrows(IllegalArgumentException.class,
                () -> new Frame(" ", true, FlightVector.ZERO, initial.state()));
    }
}
