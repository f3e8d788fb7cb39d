/*
 * Weapon item that extends class_1792 directly and takes its enchantment set and tooltip numbers
 * from one WeaponDefinition. Unlike the sword and axe classes it builds no tier, so method_7837
 * returns the value from class_1834.field_8923 instead.
 */
package com.vallerel.common.item;

import java.util.List;
import java.util.Set;

import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1834;
import net.minecraft.class_1836;
import net.minecraft.class_1887;
import net.minecraft.class_2561;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

public class BDAWeaponItem extends class_1792 implements BDAWeaponItemDefinitionHolder {
    private final BDAWeaponDefinitions.WeaponDefinition definition;

    public BDAWeaponItem(class_1792.class_1793 properties, BDAWeaponDefinitions.WeaponDefinition definition) {
        super(properties);
        this.definition = definition;
    }

    @Override
    public BDAWeaponDefinitions.WeaponDefinition definition() {
        return definition;
    }

    @Override
    public Set<class_5321<class_1887>> allowedEnchantments() {
        return definition.allowedEnchantments();
    }

    /**
     * Returns true whatever stack, target or attacker is given.
     */
    public boolean method_7873(class_1799 stack, class_1309 target, class_1309 attacker) {
        return true;
    }

    public void method_59978(class_1799 stack, class_1309 target, class_1309 attacker) {
        // Charges COMBAT_DURABILITY_COST (1) through method_7970 with the attacker and
        // class_1304.field_6173, as the sword and axe classes do.
        stack.method_7970(BDAWeaponDefinitions.COMBAT_DURABILITY_COST, attacker, class_1304.field_6173);
    }

    public int method_7837() {
        // This is the same value BDAWeaponTier.method_8026 returns, so all three weapon classes
        // report the same number here.
        return class_1834.field_8923.method_8026();
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip,
            class_1836 tooltipFlag) {
        // The weapon's damage, speed and reach lines are appended after whatever the parent added.
        super.method_7851(stack, context, tooltip, tooltipFlag);
        BDAWeaponTooltips.append(tooltip, definition);
    }

    public boolean supportsEnchantment(class_1799 stack, class_6880<class_1887> enchantment) {
        // The answer rests only on the enchantment's key being in the definition's set. The stack
        // plays no part, and isPrimaryItemFor returns the same result.
        return allowsEnchantment(enchantment);
    }

    public boolean isPrimaryItemFor(class_1799 stack, class_6880<class_1887> enchantment) {
        return allowsEnchantment(enchantment);
    }
}
