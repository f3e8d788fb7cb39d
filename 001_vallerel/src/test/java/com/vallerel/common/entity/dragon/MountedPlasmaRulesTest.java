/*
 * Tests the pure rules behind the mounted plasma shot. NightFuryMountedPlasmaRules maps held ticks
 * to charge, bar fill, damage, speed and refire cooldown, and decides whether a charge may start.
 * MountedDragonAttackAimRules.horizontalHeading turns an aim into a yaw.
 * MountedDragonAttackInputRules routes the attack keys.
 */
package com.vallerel.common.entity.dragon;

import static com.vallerel.common.entity.dragon.MountedDragonAttackAimRules.horizontalHeading;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.client.dragon.MountedDragonAttackInputRules;
import com.vallerel.common.client.dragon.MountedDragonAttackInputRules.PrimaryMode;
import com.vallerel.common.client.dragon.MountedDragonAttackInputRules.RangedKeyMode;
import org.junit.jupiter.api.Test;

/** Mounted plasma charge, admission, aim heading and key routing. */
class MountedPlasmaRulesTest {

    @Test
    void chargeFillsInFiftyTicksAndScalesDamageSpeedAndCooldown() {
        // Charge strength is 0.5 at 25 ticks, and 80 ticks is clamped to 1.0, so strength is full
        // at 50 ticks. Negative ticks give 0.
        assertEquals(0.5F, NightFuryMountedPlasmaRules.chargeStrength(25));
        assertEquals(1.0F, NightFuryMountedPlasmaRules.chargeStrength(80));
        assertEquals(0.0F, NightFuryMountedPlasmaRules.chargeStrength(-3));
        // The bar fraction for 25 ticks is 0.625, not the 0.5 charge strength.
        assertEquals(0.625F, NightFuryMountedPlasmaRules.barFraction(25));
        // Full strength gives 4x damage; NaN strength falls back to 1x.
        assertEquals(4.0F, NightFuryMountedPlasmaRules.damageMultiplier(1.0F));
        assertEquals(1.0F, NightFuryMountedPlasmaRules.damageMultiplier(Float.NaN));
        // An out-of-range strength of 2.0 gives a 1.45x speed multiplier.
        assertEquals(1.45F, NightFuryMountedPlasmaRules.speedMultiplier(2.0F));
        // Cooldown falls from 15 ticks uncharged to 0 at full charge. The half-charge case,
        // halfway between those, comes out as 8.
        assertEquals(15, NightFuryMountedPlasmaRules.refireCooldownTicks(0.0F));
        assertEquals(8, NightFuryMountedPlasmaRules.refireCooldownTicks(0.5F));
        assertEquals(0, NightFuryMountedPlasmaRules.refireCooldownTicks(1.0F));
    }

    /**
     * Fixes every other admission flag to a passing value, so each case varies only sitting,
     * controlling owner, cooldown and water.
     */
    private static boolean canStart(boolean sitting, boolean controllingOwner, int cooldown, boolean inWater) {
        return NightFuryMountedPlasmaRules.canStart(true, controllingOwner, true, true, true, true, false, false, false,
                inWater, false, sitting, true, cooldown, 0);
    }

    @Test
    void aChargeStartsOnlyForTheControllingOwnerOutOfWaterAndOffCooldown() {
        assertTrue(canStart(false, true, 0, false));
        // A negative cooldown counts as ready, and sitting does not block a start. A cooldown of
        // 1, water, or not being the controlling owner does.
        assertTrue(canStart(true, true, -2, false));
        assertFalse(canStart(false, false, 0, false));
        assertFalse(canStart(false, true, 1, false));
        assertFalse(canStart(false, true, 0, true));
        assertTrue(NightFuryMountedPlasmaRules.hasValidAim(0.0, 0.0, 1.0));
        // An aim of length 1e-4 is too short to count as a direction; NaN is rejected too.
        assertFalse(NightFuryMountedPlasmaRules.hasValidAim(1.0E-4, 0.0, 0.0));
        assertFalse(NightFuryMountedPlasmaRules.hasValidAim(Double.NaN, 0.0, 1.0));
    }

    @Test
    void headingFacesTheHorizontalAimAndKeepsTheCurrentOneForNoAim() {
        // Aim (0, 1) faces yaw 0 and (1, 0) faces -90. A zero aim keeps the current yaw, wrapping
        // 190 to -170. A NaN current yaw with a valid aim still gives 0.
        assertEquals(0.0F, horizontalHeading(45.0F, 0.0, 1.0));
        assertEquals(-90.0F, horizontalHeading(45.0F, 1.0, 0.0));
        assertEquals(-180.0F, horizontalHeading(0.0F, 0.0, -1.0), 1.0E-4F);
        assertEquals(-170.0F, horizontalHeading(190.0F, 0.0, 0.0));
        assertEquals(0.0F, horizontalHeading(Float.NaN, Double.NaN, 1.0));
    }

    @Test
    void theDragonOwnsHeldAttacksAndTheSecondaryKeyWins() {
        // The held mode needs both flags. The first flag alone does not give it, and with neither
        // flag the key falls through to vanilla.
        assertEquals(PrimaryMode.HELD, MountedDragonAttackInputRules.primaryMode(true, true));
        assertEquals(PrimaryMode.INSTANT, MountedDragonAttackInputRules.primaryMode(false, true));
        assertEquals(PrimaryMode.VANILLA, MountedDragonAttackInputRules.primaryMode(false, false));
        // The first argument false routes the ranged attack to the primary key. When the first is
        // true, the second chooses between the secondary key and none.
        assertEquals(RangedKeyMode.SECONDARY, MountedDragonAttackInputRules.rangedKeyMode(true, true));
        assertEquals(RangedKeyMode.NONE, MountedDragonAttackInputRules.rangedKeyMode(true, false));
        assertEquals(RangedKeyMode.PRIMARY, MountedDragonAttackInputRules.rangedKeyMode(false, false));
    }
}
