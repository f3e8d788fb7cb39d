/*
 * Shield item that is either generic or bound to one design id, which is checked at construction
 * and later read back by RoundShieldVariants.get, set and migrate. Both enchantment hooks ignore
 * the stack and defer to allowsEnchantment from BDAEnchantmentRestrictedItem, which draws on
 * ALLOWED_ENCHANTMENTS through allowedEnchantments.
 */
package com.vallerel.common.item;

import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_1834;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

/**
 * Round dragon shield, either generic or bound to one fixed design.
 */
public final class RoundShieldItem extends class_1819 implements BDAEnchantmentRestrictedItem {
    /**
     * Either UNASSIGNED (0) or a design in 1..VARIANT_COUNT. It is final, so the design belongs to
     * the item itself rather than to a stack.
     */
    private final int fixedVariant;

    public static final Set<class_5321<class_1887>> ALLOWED_ENCHANTMENTS = Set.of(
            class_1893.field_9119,
            class_1893.field_9101);

    public RoundShieldItem(class_1792.class_1793 pProperties) {
        this(pProperties, RoundShieldVariants.UNASSIGNED);
    }

    public RoundShieldItem(class_1792.class_1793 pProperties, int pFixedVariant) {
        super(pProperties);
        // UNASSIGNED passes, but any other id outside 1..13 throws, for example CREATIVE_TEMPLATE
        // (-1) or 14. A fixed item therefore never carries a non-design id.
        if (pFixedVariant != RoundShieldVariants.UNASSIGNED && !RoundShieldVariants.isAssigned(pFixedVariant)) {
            throw new IllegalArgumentException("Invalid fixed shield design " + pFixedVariant);
        }
        this.fixedVariant = pFixedVariant;
    }

    /** Fixed design of this item, or {@link RoundShieldVariants#UNASSIGNED} for the generic shield. */
    public int fixedVariant() {
        return fixedVariant;
    }

    /**
     * Enchantments consumed by {@link BDAEnchantmentRestrictedItem} as the only
     * ones this shield accepts.
     */
    @Override
    public Set<class_5321<class_1887>> allowedEnchantments() {
        return ALLOWED_ENCHANTMENTS;
    }

    public int method_7837() {
        return class_1834.field_8923.method_8026();
    }

    public boolean supportsEnchantment(class_1799 stack, class_6880<class_1887> enchantment) {
        // Gives the same answer as isPrimaryItemFor below, so one enchantment set controls both
        // checks.
        return allowsEnchantment(enchantment);
    }

    public boolean isPrimaryItemFor(class_1799 stack, class_6880<class_1887> enchantment) {
        return allowsEnchantment(enchantment);
    }
}
