/*
 * Spawn egg covering both sexes of one hooligan age group, with the choice of type delegated to
 * HooliganSpawnEggSelection.
 */
package com.vallerel.common.item;

import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1826;

public final class HooliganSpawnEggItem extends class_1826 {
    private final HooliganSpawnEggSelection selection;

    public HooliganSpawnEggItem(boolean child, int backgroundColor, int highlightColor, class_1792.class_1793 properties) {
        this(new HooliganSpawnEggSelection(child), backgroundColor, highlightColor, properties);
    }

    private HooliganSpawnEggItem(HooliganSpawnEggSelection selection, int backgroundColor, int highlightColor, class_1792.class_1793 properties) {
        // The male type is only the default handed to the superclass; the type used each time
        // comes from method_8015.
        super(selection.maleType(), backgroundColor, highlightColor, properties);
        this.selection = selection;
    }

    @Override
    public class_1299<?> method_8015(class_1799 stack) {
        // Can be random for a stack without a matching explicit id, so repeated calls on one stack
        // may differ.
        return selection.getType(stack);
    }

    @Override
    public boolean method_8018(class_1799 stack, class_1299<?> type) {
        // Matches either sex of this egg's age group.
        return selection.contains(type);
    }
}
