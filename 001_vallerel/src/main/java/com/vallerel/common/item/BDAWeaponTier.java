/*
 * Package-private class_1832 whose use count comes from a WeaponDefinition's durability. Every
 * other method returns what class_1834.field_8923 returns for the same method. BDASwordItem and
 * BDAAxeItem build one in their constructors.
 */
package com.vallerel.common.item;

import net.minecraft.class_1832;
import net.minecraft.class_1834;
import net.minecraft.class_1856;
import net.minecraft.class_2248;
import net.minecraft.class_6862;

final class BDAWeaponTier implements class_1832 {
    private final int uses;

    BDAWeaponTier(BDAWeaponDefinitions.WeaponDefinition definition) {
        // Read once, so the count is fixed when the item is made; BATTLE_AXE, for example, gives
        // 2100.
        this.uses = definition.durability();
    }

    public int method_8025() {
        return uses;
    }

    public float method_8027() {
        return class_1834.field_8923.method_8027();
    }

    public float method_8028() {
        return class_1834.field_8923.method_8028();
    }

    public class_6862<class_2248> method_58419() {
        return class_1834.field_8923.method_58419();
    }

    public int method_8026() {
        return class_1834.field_8923.method_8026();
    }

    public class_1856 method_8023() {
        return class_1834.field_8923.method_8023();
    }
}
