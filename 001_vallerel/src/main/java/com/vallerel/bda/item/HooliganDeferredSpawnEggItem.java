/*
 * Spawn egg item whose entity type is resolved per stack by a HooliganSpawnEggSelection built from
 * the child flag. Both the stack-based type lookup and the type-match check defer to that
 * selection rather than to a single fixed type.
 */
package com.vallerel.bda.item;

import com.vallerel.common.item.HooliganSpawnEggSelection;

import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;

public final class HooliganDeferredSpawnEggItem extends DeferredSpawnEggItem {
    private final HooliganSpawnEggSelection selection;

    public HooliganDeferredSpawnEggItem(
            boolean child,
            int backgroundColor,
            int highlightColor,
            class_1793 properties
    ) {
        this(new HooliganSpawnEggSelection(child), backgroundColor, highlightColor, properties);
    }

    /**
     * Java allows no statements before super(), so the public constructor builds the selection and
     * passes it here. That lets one instance feed both the super supplier and the field.
     */
    private HooliganDeferredSpawnEggItem(
            HooliganSpawnEggSelection selection,
            int backgroundColor,
            int highlightColor,
            class_1793 properties
    ) {
        super(selection::maleType, backgroundColor, highlightColor, properties);
        this.selection = selection;
    }

    @Override
    public class_1299<?> method_8015(class_1799 stack) {
        return selection.getType(stack);
    }

    @Override
    public boolean method_8018(class_1799 stack, class_1299<?> type) {
        return selection.contains(type);
    }
}
