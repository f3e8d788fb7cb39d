/*
 * Fetches three menu types by id from the class_7923.field_41187 registry and casts each one to
 * its menu class. Each accessor throws IllegalStateException when nothing is registered under its
 * id, so they work only after the menus are registered under these ids.
 */
package com.vallerel.common;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.menu.dragon.DragonSaddleMenu;

import net.minecraft.class_1707;
import net.minecraft.class_1728;
import net.minecraft.class_2960;
import net.minecraft.class_3917;
import net.minecraft.class_7923;

public final class BDAMenuTypes {
    public static final class_2960 DRAGON_SADDLE_ID = BDAResource.resource("dragon_saddle");
    public static final class_2960 DRAGON_CARGO_ID = BDAResource.resource("dragon_cargo");
    public static final class_2960 HOOLIGAN_MERCHANT_ID = BDAResource.resource("hooligan_merchant");

    private BDAMenuTypes() {}

    /**
     * The cast is unchecked because of erasure, so a type registered under this id for another
     * menu class is not caught here but fails later where the result is used.
     */
    @SuppressWarnings("unchecked")
    public static class_3917<DragonSaddleMenu> dragonSaddle() {
        var type = class_7923.field_41187.method_17966(DRAGON_SADDLE_ID)
                .orElseThrow(() -> new IllegalStateException("Menu is not registered: " + DRAGON_SADDLE_ID));
        return (class_3917<DragonSaddleMenu>) type;
    }

    @SuppressWarnings("unchecked")
    public static class_3917<class_1707> dragonCargo() {
        var type = class_7923.field_41187.method_17966(DRAGON_CARGO_ID)
                .orElseThrow(() -> new IllegalStateException("Menu is not registered: " + DRAGON_CARGO_ID));
        return (class_3917<class_1707>) type;
    }

    @SuppressWarnings("unchecked")
    public static class_3917<class_1728> hooliganMerchant() {
        var type = class_7923.field_41187.method_17966(HOOLIGAN_MERCHANT_ID)
                .orElseThrow(() -> new IllegalStateException("Menu is not registered: " + HOOLIGAN_MERCHANT_ID));
        return (class_3917<class_1728>) type;
    }
}
