/*
 * Handles using a staff on an entity. For a player who passes method_7337, it tames a
 * DragonEntity, GronckleEntity or RedDeathEntity through that type's tameWithStaff, then sends the
 * player a success or already-owned message. The tooltip adds one fixed translated line.
 */
package com.vallerel.common.item;

import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.GronckleEntity;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Creative-only staff that tames a dragon, Gronckle or Red Death when used on
 * it, and reports the outcome in the action bar.
 */
public final class TameStaffItem extends class_1792 {
    public TameStaffItem(class_1792.class_1793 pProperties) {
        super(pProperties);
    }

    @Override
    public class_1269 method_7847(class_1799 pStack, class_1657 pPlayer, class_1309 pTarget,
                                  class_1268 pHand) {
        // A player who fails method_7337 gets field_5814 for every target, so the staff never acts
        // for them.
        if (!pPlayer.method_7337()) {
            return class_1269.field_5814;
        }
        // The type test comes before the side check, so untameable entities get field_5811 on both
        // sides.
        if (!(pTarget instanceof DragonEntity) && !(pTarget instanceof GronckleEntity)
                && !(pTarget instanceof RedDeathEntity)) {
            return class_1269.field_5811;  // other entities: behave like any item
        }
        // When field_9236 is set, this returns field_5812 without taming. The taming below also
        // needs a class_3222 player and a target that passes method_5805.
        if (pPlayer.method_37908().field_9236) return class_1269.field_5812;
        if (!(pPlayer instanceof class_3222 keeper) || !pTarget.method_5805()) {
            return class_1269.field_5814;
        }
        // The type test above guarantees the cast: a target that is neither DragonEntity nor
        // GronckleEntity must be RedDeathEntity. A false result selects the "owned" message.
        boolean tamed = pTarget instanceof DragonEntity dragon
                ? dragon.tameWithStaff(keeper)
                : pTarget instanceof GronckleEntity gronckle ? gronckle.tameWithStaff(keeper)
                : ((RedDeathEntity) pTarget).tameWithStaff(keeper);
        // The target's name fills the translation argument, and the true flag sends the message to
        // the action bar.
        keeper.method_7353(class_2561.method_43469(tamed ? "item.bda.tame_staff.success"
                        : "item.bda.tame_staff.owned", pTarget.method_5476())
                .method_27692(tamed ? class_124.field_1060 : class_124.field_1061), true);
        return class_1269.field_21466;
    }

    @Override
    public void method_7851(class_1799 pStack, class_1792.class_9635 pContext,
                            List<class_2561> pTooltip, class_1836 pFlag) {
        pTooltip.add(class_2561.method_43471("item.bda.tame_staff.tooltip")
                .method_27692(class_124.field_1080));
    }
}
