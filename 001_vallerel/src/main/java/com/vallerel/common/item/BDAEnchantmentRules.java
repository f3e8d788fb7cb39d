/*
 * Answers whether an enchantment is in an allowed set, given either its key or a class_6880.
 */
package com.vallerel.common.item;

import java.util.Set;

import net.minecraft.class_1887;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

public final class BDAEnchantmentRules {
    private BDAEnchantmentRules() {
    }

    public static boolean supports(class_5321<class_1887> enchantment, Set<class_5321<class_1887>> allowedEnchantments) {
        return allowedEnchantments.contains(enchantment);
    }

    public static boolean supports(class_6880<class_1887> enchantment, Set<class_5321<class_1887>> allowedEnchantments) {
        // If method_40230 yields no key, the Optional is empty and the answer is false.
        return enchantment.method_40230().filter(allowedEnchantments::contains).isPresent();
    }
}
