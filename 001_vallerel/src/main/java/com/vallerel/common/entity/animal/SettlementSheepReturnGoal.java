/*
 * Walks a settlement sheep back toward its center once it is beyond SHEEP_RETURN_DISTANCE, unless
 * it is startled or method_5765 holds. The walk continues until method_6357 returns true, a
 * startle begins or the sheep is within SHEEP_SETTLED_DISTANCE. Between 4 and 9 blocks the goal
 * neither starts nor stops.
 */
package com.vallerel.common.entity.animal;

import java.util.EnumSet;

import net.minecraft.class_1352;
import net.minecraft.class_243;

final class SettlementSheepReturnGoal extends class_1352 {
    private final BDASheep sheep;

    SettlementSheepReturnGoal(BDASheep sheep) {
        this.sheep = sheep;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405));
    }

    @Override
    public boolean method_6264() {
        return this.sheep.hasSettlementSheepRole()
                && !this.sheep.isSettlementStartled()
                && !this.sheep.method_5765()
                && SettlementAnimalRules.shouldReturnSheep(this.sheep.horizontalDistanceToSettlementCenterSqr());
    }

    @Override
    public boolean method_6266() {
        return this.sheep.hasSettlementSheepRole()
                && !this.sheep.isSettlementStartled()
                && !this.sheep.method_5942().method_6357()
                && !SettlementAnimalRules.sheepHasSettled(this.sheep.horizontalDistanceToSettlementCenterSqr());
    }

    @Override
    public void method_6269() {
        class_243 center = this.sheep.settlementCenterPosition();
        // A null center issues no move order.
        if (center != null) {
            this.sheep.method_5942().method_6337(center.field_1352, center.field_1351, center.field_1350, 1.05D);
        }
    }
}
