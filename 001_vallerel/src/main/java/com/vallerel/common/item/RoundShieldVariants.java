package com.vallerel.common.item;

import com.vallerel.common.BDAItems;

import java.util.function.IntSupplier;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

/**
 * Round-shield design ids, stored as custom model data on generic shields and
 * taken from the item itself for fixed-design shields.
 */
public final class RoundShieldVariants {
    /** Number of shield designs. */
    public static final int VARIANT_COUNT = 13;
    /** No design assigned. */
    public static final int UNASSIGNED = 0;
    /** Design id marking the creative-tab template stack. */
    public static final int CREATIVE_TEMPLATE = -1;

    private RoundShieldVariants() {}

    /**
     * Keeps an already assigned design; anything else falls back to design 1.
     */
    public static int resolve(int currentVariant, IntSupplier variantSupplier) {
        // The supplier is never called; every unassigned id, including UNASSIGNED and
        // CREATIVE_TEMPLATE, resolves to design 1.
        return isAssigned(currentVariant) ? currentVariant : 1;
    }

    /** Whether the id names one of the shield designs. */
    public static boolean isAssigned(int variant) {
        return variant >= 1 && variant <= VARIANT_COUNT;
    }

    /**
     * Active design: a fixed shield's own design, otherwise the stored model
     * data, or {@link #UNASSIGNED} when none is stored.
     */
    public static int get(class_1799 stack) {
        // The item's own design wins over any stored model data, so stale data on a fixed shield
        // is ignored.
        if (stack.method_7909() instanceof RoundShieldItem shield
                && isAssigned(shield.fixedVariant())) {
            return shield.fixedVariant();
        }
        class_9280 data = stack.method_57824(class_9334.field_49637);
        // Stored data is returned unchecked and may be out of range, for example -1 on the
        // creative template.
        return data == null ? UNASSIGNED : data.comp_2382();
    }

    /** Stores the resolved design when it differs from the current one. */
    public static void ensureAssigned(class_1799 stack, IntSupplier variantSupplier) {
        int variant = get(stack);
        int resolved = resolve(variant, variantSupplier);
        // Writes only on change, so an already assigned stack keeps its components untouched.
        if (resolved != variant) stack.method_57379(class_9334.field_49637, new class_9280(resolved));
    }

    /** Stores a design on a generic shield; a fixed shield only accepts its own design. */
    public static void set(class_1799 stack, int variant) {
        if (!isAssigned(variant)) throw new IllegalArgumentException("Invalid shield variant " + variant);
        // Setting a fixed shield to its own design is a no-op; it never gains a model data
        // component.
        if (stack.method_7909() instanceof RoundShieldItem shield
                && RoundShieldVariants.isAssigned(shield.fixedVariant())) {
            if (shield.fixedVariant() != variant) {
                throw new IllegalArgumentException("A fixed shield's item identity determines its design");
            }
            return;
        }
        stack.method_57379(class_9334.field_49637, new class_9280(variant));
    }

    /** Design used for rendering, falling back to design 1. */
    public static int renderVariant(class_1799 stack) {
        int variant = get(stack);
        // Out-of-range stored values, such as 0 or -1, render as design 1.
        return isAssigned(variant) ? variant : 1;
    }

    /** Stack of the given item marked as the creative-tab template. */
    public static class_1799 creativeTemplate(class_1792 item) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49637, new class_9280(CREATIVE_TEMPLATE));
        return stack;
    }

    /** Whether a possibly empty stack holds a round shield. */
    public static boolean isShield(class_1799 pStack) {
        return pStack != null && !pStack.method_7960() && isShield(pStack.method_7909());
    }

    /** Whether the item is a round shield. */
    public static boolean isShield(class_1792 pItem) {
        return pItem instanceof RoundShieldItem;
    }

    /**
     * Replaces a generic round shield with the fixed-design item for its
     * rendered design, keeping count and components; other stacks pass through.
     */
    public static class_1799 migrate(class_1799 pStack) {
        // A generic stack with no design, or with the template marker, migrates to the design 1
        // item because renderVariant falls back to 1. Fixed shields and empty or null stacks are
        // returned as they are.
        return pStack != null && !pStack.method_7960()
                && pStack.method_7909() instanceof RoundShieldItem shield
                && shield.fixedVariant() == UNASSIGNED
                ? pStack.method_56701(BDAItems.roundShield(renderVariant(pStack)), pStack.method_7947())
                : pStack;
    }

}
