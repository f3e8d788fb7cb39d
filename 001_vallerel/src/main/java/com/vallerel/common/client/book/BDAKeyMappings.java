/*
 * Key-binding constants for the mod, all under one category: book and profile preview keys plus
 * mounted attack, fire, bite and free-look controls. Only the fire binding uses a mouse button.
 */
package com.vallerel.common.client.book;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public final class BDAKeyMappings {
    public static final String CATEGORY = "key.categories.bda";

    public static final class_304 OPEN_BOOK_OF_DRAGONS = new class_304("key.bda.open_book_of_dragons",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_B, CATEGORY);
    public static final class_304 OPEN_DRAGON_PROFILE_PREVIEW = new class_304(
            "key.bda.open_dragon_profile_preview", class_3675.class_307.field_1668, GLFW.GLFW_KEY_G, CATEGORY);

    public static final class_304 MOUNTED_RANGED_ATTACK = new class_304("key.bda.mounted_ranged_attack",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_R, CATEGORY);

    /**
     * Default input is the first mouse button, so this binding uses field_1672 where every other
     * binding here uses field_1668.
     */
    public static final class_304 MOUNTED_FIRE = new class_304("key.bda.mounted_fire",
            class_3675.class_307.field_1672, GLFW.GLFW_MOUSE_BUTTON_1, CATEGORY);

    /**
     * Refers to the same object as MOUNTED_RANGED_ATTACK, not a second binding, so both names
     * share one key.
     */
    @Deprecated
    public static final class_304 MOUNTED_PLASMA_BLAST = MOUNTED_RANGED_ATTACK;

    public static final class_304 MOUNTED_BITE = new class_304("key.bda.mounted_bite",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_V, CATEGORY);

    public static final class_304 MOUNTED_FREE_LOOK = new class_304("key.bda.mounted_free_look",
            class_3675.class_307.field_1668, GLFW.GLFW_KEY_LEFT_ALT, CATEGORY);

    private BDAKeyMappings() {
    }
}
