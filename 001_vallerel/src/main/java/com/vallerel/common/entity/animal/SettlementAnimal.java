/*
 * Lets SettlementAnimalBehavior check which roles a mob supports, store a role with a village
 * center, and read both back; the center may be null.
 */
package com.vallerel.common.entity.animal;

import net.minecraft.class_2338;

import org.jetbrains.annotations.Nullable;

interface SettlementAnimal {
    boolean bda$supportsSettlementRole(SettlementAnimalRole role);

    void bda$setSettlementAssignment(SettlementAnimalRole role, class_2338 villageCenter);

    SettlementAnimalRole bda$settlementRole();

    @Nullable
    class_2338 bda$settlementCenter();
}
