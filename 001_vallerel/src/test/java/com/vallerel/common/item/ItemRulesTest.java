/*
 * Checks item rules that need no running server: weapon definitions and the attribute modifiers
 * built from them, enchantment support by registry key, the round shield's stored design number,
 * the bolas timing and entrapment tables, and the window in which a downed dragon recovers,
 * including its save and load. Each test builds its inputs directly and checks the returned
 * values.
 */
package com.vallerel.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.entity.dragon.DragonBolaRecovery;
import com.vallerel.common.item.BDAWeaponDefinitions.WeaponDefinition;
import com.vallerel.common.item.BDAWeaponDefinitions.WeaponKind;
import java.util.HashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_1322;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_2487;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_9280;
import net.minecraft.class_9285;
import net.minecraft.class_9334;
import org.junit.jupiter.api.Test;

/** Weapon stats and enchantment rules, shield designs, bolas timing, entrapment and a dragon's recovery. */
class ItemRulesTest {
    @Test
    void weaponStatsBecomeOffsetsFromThePlayerBaseAndEnchantmentsNeedAKnownKey() {
        // Eight weapon definitions are registered by id.
        assertEquals(8, BDAWeaponDefinitions.BY_ID.size());
        class_9285 dagger = BDAItemAttributes.create(BDAWeaponDefinitions.IRON_DAGGER);
        // The iron dagger gives three modifiers in this order with amounts 5.5, -2.0 and -0.5; the
        // third uses the reach modifier id, and all three add their amount as a flat offset.
        assertEquals(List.of(5.5, -2.0, -0.5), dagger.comp_2393().stream().map(e -> e.comp_2396().comp_2449()).toList());
        assertEquals(BDAItemAttributes.REACH_MODIFIER_ID, dagger.comp_2393().get(2).comp_2396().comp_2447());
        assertTrue(dagger.comp_2393().stream().allMatch(e -> e.comp_2396().comp_2450() == class_1322.class_1323.field_6328));

        // Adding to allowed after the definition is built leaves the definition's set unchanged,
        // so the definition does not share the caller's set.
        Set<class_5321<class_1887>> allowed = new HashSet<>(Set.of(class_1893.field_9118));
        WeaponDefinition spear = new WeaponDefinition("spear", WeaponKind.PLAIN, 7.0, 1.5, 100, 4.0, class_1814.field_8906, allowed);
        allowed.add(class_1893.field_9101);
        assertEquals(Set.of(class_1893.field_9118), spear.allowedEnchantments());
        // A holder built from an allowed key with a null second argument counts as supported.
        assertTrue(BDAEnchantmentRules.supports(new class_6880.class_6883<>(class_1893.field_9118, null), spear.allowedEnchantments()));
        // A holder with no key is refused even when something is allowed.
        assertFalse(BDAEnchantmentRules.supports(class_6880.method_40223((class_1887) null), spear.allowedEnchantments()));
        // An empty allowed set refuses even a known key.
        assertFalse(BDAEnchantmentRules.supports(class_1893.field_9118, Set.of()));
        // A null entry in the allowed set makes the constructor throw NullPointerException.
        Set<class_5321<class_1887>> withNull = new HashSet<>();
        withNull.add(null);
        assertThrows(NullPointerException.class,
                () -> new WeaponDefinition("bad", WeaponKind.PLAIN, 1.0, 1.0, 1, 1.0, class_1814.field_8906, withNull));
    }

    @Test
    void aFixedShieldKeepsItsOwnDesignAndAGenericOneTakesAnyStoredDesign() {
        // generic has no design of its own; fixed is bound to design 3.
        class_1792 generic = new RoundShieldItem(new class_1792.class_1793());
        class_1792 fixed = new RoundShieldItem(new class_1792.class_1793(), 3);
        class_1799 genericStack = new class_1799(generic);
        // A new generic stack holds UNASSIGNED, while the creative template draws as design 1.
        assertEquals(RoundShieldVariants.UNASSIGNED, RoundShieldVariants.get(genericStack));
        assertEquals(1, RoundShieldVariants.renderVariant(RoundShieldVariants.creativeTemplate(generic)));
        // After 13 is stored, ensureAssigned leaves the stack alone and the supplier's 5 is never
        // used; the template likewise keeps design 1.
        RoundShieldVariants.set(genericStack, 13);
        assertEquals(13, RoundShieldVariants.get(genericStack));
        RoundShieldVariants.ensureAssigned(genericStack, () -> 5);
        assertEquals(13, RoundShieldVariants.get(genericStack));
        class_1799 template = RoundShieldVariants.creativeTemplate(generic);
        RoundShieldVariants.ensureAssigned(template, () -> 5);
        assertEquals(1, RoundShieldVariants.get(template));

        class_1799 fixedStack = new class_1799(fixed);
        // A fixed shield reports its own design 3 even when 9 is stored in that component.
        fixedStack.method_57379(class_9334.field_49637, new class_9280(9));
        assertEquals(3, RoundShieldVariants.get(fixedStack));
        class_1799 fixedClean = new class_1799(fixed);
        // Setting a fixed shield to its own design writes no component; any other design on it, 14
        // on a generic shield, or a fixed shield bound to CREATIVE_TEMPLATE throws
        // IllegalArgumentException.
        RoundShieldVariants.set(fixedClean, 3);
        assertNull(fixedClean.method_57824(class_9334.field_49637));
        assertThrows(IllegalArgumentException.class, () -> RoundShieldVariants.set(fixedClean, 4));
        assertThrows(IllegalArgumentException.class, () -> RoundShieldVariants.set(genericStack, 14));
        assertThrows(IllegalArgumentException.class, () -> new RoundShieldItem(new class_1792.class_1793(), RoundShieldVariants.CREATIVE_TEMPLATE));
    }

    @Test
    void bolasChargeAtThirtyTicksReachTenBlocksAndEntangleOnlyWildTargets() {
        // The charge is reached at 30 ticks. remainingRange takes travel away from 10: -2 still
        // leaves the full 10, 8.5 leaves 1.5, 12 leaves 0, and exactly 10 already counts as out of
        // range.
        assertFalse(BolasRules.isCharged(29));
        assertTrue(BolasRules.isCharged(30));
        assertEquals(10.0, BolasRules.remainingRange(-2.0));
        assertEquals(1.5, BolasRules.remainingRange(8.5));
        assertEquals(0.0, BolasRules.remainingRange(12.0));
        assertTrue(BolasRules.isOutOfRange(10.0));
        // Entrapment lasts 100 ticks on a player and 160 on a wild mob or a dragon; tamed mobs and
        // other targets get none.
        assertEquals(OptionalInt.of(100), BolasRules.entrapmentDuration(BolasRules.TargetType.PLAYER));
        assertEquals(OptionalInt.of(160), BolasRules.entrapmentDuration(BolasRules.TargetType.WILD_MOB));
        assertEquals(OptionalInt.of(160), BolasRules.entrapmentDuration(BolasRules.TargetType.DRAGON));
        assertEquals(OptionalInt.empty(), BolasRules.entrapmentDuration(BolasRules.TargetType.TAMED_MOB));
        assertEquals(OptionalInt.empty(), BolasRules.entrapmentDuration(BolasRules.TargetType.OTHER));
    }

    @Test
    void aDownedDragonIsReleasedOnceThenImmuneForTwoHundredTicksAndTheWindowSurvivesASave() {
        // begin accepts a thrower and refuses null. tick(true) returns null; the first tick(false)
        // returns the thrower and the next returns null, which leaves 199 grace ticks during which
        // restraint is refused.
        UUID thrower = new UUID(3L, 4L);
        DragonBolaRecovery recovery = new DragonBolaRecovery();
        assertTrue(recovery.begin(thrower));
        assertFalse(recovery.begin(null));
        assertNull(recovery.tick(true));
        assertEquals(thrower, recovery.tick(false));
        assertNull(recovery.tick(false));
        assertEquals(199, recovery.graceTicks());
        assertFalse(recovery.canRestrain());

        // The remaining grace survives save and load, and 199 further ticks bring it to the point
        // where restraint is allowed again.
        class_2487 tag = new class_2487();
        recovery.save(tag);
        DragonBolaRecovery loaded = new DragonBolaRecovery();
        loaded.load(tag);
        assertEquals(199, loaded.graceTicks());
        for (int i = 0; i < 199; i++) loaded.tick(false);
        assertTrue(loaded.canRestrain());

        // Loading clamps the stored count: 999 becomes GRACE_TICKS and -5 becomes 0.
        tag.method_10569("BdaBolaGraceTicks", 999);
        loaded.load(tag);
        assertEquals(DragonBolaRecovery.GRACE_TICKS, loaded.graceTicks());
        tag.method_10569("BdaBolaGraceTicks", -5);
        loaded.load(tag);
        assertEquals(0, loaded.graceTicks());
    }
}
