/*
 * Lets an item list its allowed enchantment keys and get a class_6880 check from
 * BDAEnchantmentRules.supports without writing one.
 */
package com.vallerel.common.item;

import java.util.Set;

import net.minecraft.class_1887;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

public interface BDAEnchantmentRestrictedItem {
    Set<class_5321<class_1887>> allowedEnchantments();

    default boolean allowsEnchantment(class_6880<class_1887> enchantment) {
        return BDAEnchantmentRules.supports(enchantment, allowedEnchantments());
    }
}
