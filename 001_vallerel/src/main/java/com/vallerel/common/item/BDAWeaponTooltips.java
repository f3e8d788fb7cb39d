/*
 * Appends a fixed block of lines for a weapon's mainhand attributes, taking the numbers straight
 * from the definition rather than from the item's modifiers.
 */
package com.vallerel.common.item;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5134;
import net.minecraft.class_5244;
import net.minecraft.class_9285;

public final class BDAWeaponTooltips {
    private BDAWeaponTooltips() {
    }

    public static void append(List<class_2561> tooltip, BDAWeaponDefinitions.WeaponDefinition definition) {
        // Five lines are added in this order: class_5244.field_39003, the
        // "item.modifiers.mainhand" heading, then damage, attack speed and reach.
        tooltip.add(class_5244.field_39003);
        tooltip.add(class_2561.method_43471("item.modifiers.mainhand").method_27692(class_124.field_1080));
        tooltip.add(attributeLine(definition.damage(), class_5134.field_23721.comp_349().method_26830()));
        tooltip.add(attributeLine(definition.attackSpeed(), class_5134.field_23723.comp_349().method_26830()));
        tooltip.add(attributeLine(definition.reach(), class_5134.field_47759.comp_349().method_26830()));
    }

    /**
     * Starts with a literal space, then fills "attribute.modifier.equals.0" with the value
     * formatted by class_9285.field_49329 and the attribute's translated name. The whole line is
     * styled with class_124.field_1077.
     */
    private static class_2561 attributeLine(double value, String attributeDescriptionId) {
        return class_2561.method_43470(" ")
                .method_10852(
                        class_2561.method_43469(
                                "attribute.modifier.equals.0",
                                class_9285.field_49329.format(value),
                                class_2561.method_43471(attributeDescriptionId)
                        )
                )
                .method_27692(class_124.field_1077);
    }
}
