/*
 * Used on a placed dragon egg by a player who passes the method_7337 check, boosts the egg's
 * incubation on the server and tells the player whether it worked. The tooltip adds two fixed
 * lines.
 */
package com.vallerel.common.item;

import com.vallerel.common.block.entity.DragonEggBlockEntity;
import com.vallerel.common.entity.dragon.DragonIncubationRules;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_2561;

public final class HatchStickItem extends class_1792 {
    public HatchStickItem(class_1792.class_1793 pProperties) {
        super(pProperties);
    }

    @Override
    public class_1269 method_7884(class_1838 pContext) {
        // A missing player, or one failing method_7337, gets a failure result; a target that is
        // not a DragonEggBlockEntity passes instead.
        if (pContext.method_8036() == null || !pContext.method_8036().method_7337())
            return class_1269.field_5814;
        if (!(pContext.method_8045().method_8321(pContext.method_8037()) instanceof DragonEggBlockEntity egg))
            return class_1269.field_5811;
        if (pContext.method_8036() == null)
            return class_1269.field_5811;
        // On the client-side level the egg is left alone; only the server boosts it and sends the
        // message.
        if (pContext.method_8045().field_9236)
            return class_1269.field_5812;
        boolean changed = egg.boostForTesting(pContext.method_8036().method_5667());
        // No change gives unavailable; a change while the egg's incubation state is PAUSED gives
        // cold; any other change gives success. Only a changed egg gets the second text style.
        String key = !changed
                ? "item.bda.hatch_stick.unavailable"
                : egg.incubationState() == DragonIncubationRules.State.PAUSED
                ? "item.bda.hatch_stick.cold"
                : "item.bda.hatch_stick.success";
        pContext.method_8036().method_7353(class_2561.method_43471(key)
                .method_27692(changed ? class_124.field_1065 : class_124.field_1061), true);
        return class_1269.field_21466;
    }

    @Override
    public void method_7851(
            class_1799 pStack,
            class_1792.class_9635 pContext,
            List<class_2561> pTooltip,
            class_1836 pFlag) {
        pTooltip.add(class_2561.method_43471("item.bda.hatch_stick.tooltip").method_27692(class_124.field_1080));
        pTooltip.add(class_2561.method_43471("item.bda.hatch_stick.requirements").method_27692(class_124.field_1063));
    }
}
