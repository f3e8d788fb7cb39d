/*
 * Checks SettlementAnimalRules, SettlementAnimalRole and BirdAnimationRules directly, using
 * squared distances, flags and hand-built boxes instead of a running world.
 */
package com.vallerel.common.entity.animal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.animal.BirdAnimationRules.PhysicalState;
import com.vallerel.common.entity.animal.BirdAnimationRules.Route;
import com.vallerel.common.entity.animal.SettlementAnimalRules.ThreatKind;
import net.minecraft.class_238;
import org.junit.jupiter.api.Test;

/** Settlement animals' homes and startles, their saved roles, and how birds choose their animation. */
class AnimalRulesTest {

    @Test
    void sheepReturnPastNineBlocksSettleWithinFourAndStartleByThreatKind() {
        // The arguments are squared distances. 81 is nine blocks squared, so 81.0 does not send
        // the sheep back and 81.1 does. NaN does not either.
        assertFalse(SettlementAnimalRules.shouldReturnSheep(81.0));
        assertTrue(SettlementAnimalRules.shouldReturnSheep(81.1));
        assertFalse(SettlementAnimalRules.shouldReturnSheep(Double.NaN));
        // Settling is inclusive: 16.0, four blocks squared, counts as settled, and 16.1 does not.
        assertTrue(SettlementAnimalRules.sheepHasSettled(16.0));
        assertFalse(SettlementAnimalRules.sheepHasSettled(16.1));
        // Each threat kind has its own squared range. A hostile mob startles at 60 but not at 70,
        // an explosive still startles at 144, and a sprinting player does not at 20.3. A null kind
        // or a negative distance gives false.
        assertTrue(SettlementAnimalRules.isStartlingThreat(ThreatKind.HOSTILE_MOB, 60.0));
        assertFalse(SettlementAnimalRules.isStartlingThreat(ThreatKind.HOSTILE_MOB, 70.0));
        assertTrue(SettlementAnimalRules.isStartlingThreat(ThreatKind.EXPLOSIVE, 144.0));
        assertFalse(SettlementAnimalRules.isStartlingThreat(ThreatKind.SPRINTING_PLAYER, 20.3));
        assertFalse(SettlementAnimalRules.isStartlingThreat(null, 1.0));
        assertFalse(SettlementAnimalRules.isStartlingThreat(ThreatKind.DRAGON, -1.0));
        // The centre is the middle of its block.
        assertTrue(SettlementAnimalRules.isWithinHorizontalRadius(12.5, 0.5, 10, 0, 2.0));
        assertFalse(SettlementAnimalRules.isWithinHorizontalRadius(12.6, 0.5, 10, 0, 2.0));
        assertTrue(SettlementAnimalRules.isSettlementBirdRole(SettlementAnimalRole.CROW));
        assertFalse(SettlementAnimalRules.isSettlementBirdRole(SettlementAnimalRole.SHEEP));
    }

    @Test
    void savedRolesReadBackAndUnknownNamesDropTheRole() {
        for (SettlementAnimalRole role : SettlementAnimalRole.values()) {
            // Every role, NONE included, must read back from its own serialized name.
            assertEquals(role, SettlementAnimalRole.fromSerializedName(role.serializedName()));
        }
        // Seagull still reads as SEAGULL despite its capital. An unknown name or blank text gives
        // NONE rather than throwing.
        assertEquals(SettlementAnimalRole.SEAGULL, SettlementAnimalRole.fromSerializedName("Seagull"));
        assertEquals(SettlementAnimalRole.NONE, SettlementAnimalRole.fromSerializedName("parrot"));
        assertEquals(SettlementAnimalRole.NONE, SettlementAnimalRole.fromSerializedName(" "));
    }

    @Test
    void birdsSwimAndFlyBeforeTheySitEatOrWalk() {
        // Water gives SWIM and air gives FLY even with the other flags set. On the ground, the
        // four-argument call with every flag true gives SIT.
        assertEquals(Route.SWIM, BirdAnimationRules.select(PhysicalState.WATER, true, true, true));
        assertEquals(Route.FLY, BirdAnimationRules.select(PhysicalState.AIR, true, false, true));
        assertEquals(Route.SIT, BirdAnimationRules.select(PhysicalState.GROUND, true, true, true));
        assertEquals(Route.EAT, BirdAnimationRules.select(PhysicalState.GROUND, true, true));
        // A perched bird with the first flag false idles, while a grounded one with the same flags
        // walks.
        assertEquals(Route.IDLE, BirdAnimationRules.select(PhysicalState.PERCHED, false, true));
        assertEquals(Route.WALK, BirdAnimationRules.select(PhysicalState.GROUND, false, true));
        // Staying on the same route does not reset the animation.
        assertFalse(BirdAnimationRules.shouldReset(Route.WALK, Route.WALK));
    }

    @Test
    void landingNeedsTwoTicksOfSupportAndUnknownNetworkIdsMeanAir() {
        // The first argument true resets the count to 0. Otherwise -4 gives 1 and 9 gives 2, so
        // the count stays between 1 and 2 here.
        assertEquals(1, BirdAnimationRules.nextBlockSupportTicks(false, true, -4));
        assertEquals(2, BirdAnimationRules.nextBlockSupportTicks(false, true, 9));
        assertEquals(0, BirdAnimationRules.nextBlockSupportTicks(true, true, 2));
        // One support tick still means AIR and two mean PERCHED, the two-tick landing in the test
        // name. The first argument true gives WATER.
        assertEquals(PhysicalState.AIR, BirdAnimationRules.physicalState(false, 1, true));
        assertEquals(PhysicalState.PERCHED, BirdAnimationRules.physicalState(false, 2, true));
        assertEquals(PhysicalState.WATER, BirdAnimationRules.physicalState(true, 2, false));
        // The client form turns AIR into GROUND when the third flag is true, and PERCHED back into
        // AIR when it is false.
        assertEquals(PhysicalState.GROUND, BirdAnimationRules.clientPhysicalState(PhysicalState.AIR, false, true));
        assertEquals(PhysicalState.AIR, BirdAnimationRules.clientPhysicalState(PhysicalState.PERCHED, false, false));
        assertEquals(PhysicalState.WATER, PhysicalState.fromNetworkId(PhysicalState.WATER.networkId()));
        // An id that matches no state, such as 9, reads as AIR.
        assertEquals(PhysicalState.AIR, PhysicalState.fromNetworkId((byte) 9));
    }

    @Test
    void aBlockTopSupportsTheFeetOnlyWhenFlushAndUnderTheirCentre() {
        // The feet span 0.2 to 0.8 in x and z, and their bottom is at 64.0.
        class_238 feet = new class_238(0.2, 64.0, 0.2, 0.8, 64.5, 0.8);
        assertTrue(BirdAnimationRules.isSupportingBlockTop(feet, new class_238(0.0, 63.0, 0.0, 1.0, 64.0, 1.0)));
        // A block top at 63.99, 0.01 below the feet, still counts as contact, but 63.98 does not.
        // The tolerance lies between those two gaps.
        assertTrue(BirdAnimationRules.isBlockTopContact(feet, new class_238(0.0, 63.0, 0.0, 1.0, 63.99, 1.0)));
        assertFalse(BirdAnimationRules.isBlockTopContact(feet, new class_238(0.0, 63.0, 0.0, 1.0, 63.98, 1.0)));
        // A post under one edge touches the feet but does not hold up their centre.
        assertFalse(BirdAnimationRules.isSupportingBlockTop(feet, new class_238(0.7, 63.0, 0.0, 0.75, 64.0, 1.0)));
    }
}
