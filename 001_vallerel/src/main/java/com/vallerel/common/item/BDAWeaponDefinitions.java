/*
 * Holds the fixed stat table for the weapons: allowed-enchantment sets, one WeaponDefinition per
 * weapon, an ordered list of all eight, and a lookup by id. Static fields initialize in textual
 * order, so the sets must stay above the definitions, and the definitions above ALL and BY_ID.
 * Moving one below its user would pass null into Set.copyOf or List.of and fail class
 * initialization with a NullPointerException.
 */
package com.vallerel.common.item;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.class_1814;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_5321;

public final class BDAWeaponDefinitions {
    /**
     * This is the amount each weapon item's method_59978 passes to method_7970.
     */
    public static final int COMBAT_DURABILITY_COST = 1;

    private BDAWeaponDefinitions() {
    }

    /**
     * Only stored in each definition; BDASwordItem, BDAAxeItem and BDAWeaponItem do not read it.
     */
    public enum WeaponKind {
        PLAIN,
        SWORD,
        AXE
    }

    /**
     * Set.of rejects duplicate or null elements when the class initializes, so listing a key twice
     * throws IllegalArgumentException.
     */
    public static final Set<class_5321<class_1887>> IRON_DAGGER_ENCHANTMENTS = Set.of(
            class_1893.field_9118,
            class_1893.field_9123,
            class_1893.field_9112,
            class_1893.field_9124,
            class_1893.field_9110,
            class_1893.field_9119,
            class_1893.field_9101
    );

    public static final Set<class_5321<class_1887>> IRON_SWORD_ENCHANTMENTS = Set.of(
            class_1893.field_9118,
            class_1893.field_9123,
            class_1893.field_9112,
            class_1893.field_9115,
            class_1893.field_9124,
            class_1893.field_9121,
            class_1893.field_9110,
            class_1893.field_9119,
            class_1893.field_9101
    );

    public static final Set<class_5321<class_1887>> BATTLE_AXE_ENCHANTMENTS = Set.of(
            class_1893.field_9118,
            class_1893.field_9123,
            class_1893.field_9112,
            class_1893.field_9131,
            class_1893.field_9110,
            class_1893.field_9119,
            class_1893.field_9101
    );

    public static final Set<class_5321<class_1887>> MACE_ENCHANTMENTS = Set.of(
            class_1893.field_9118,
            class_1893.field_9123,
            class_1893.field_9112,
            class_1893.field_9119,
            class_1893.field_9101
    );

    /**
     * This is the same set instance as MACE_ENCHANTMENTS, so the two weapons allow exactly the
     * same enchantments.
     */
    public static final Set<class_5321<class_1887>> WAR_HAMMER_ENCHANTMENTS = MACE_ENCHANTMENTS;

    public static final Set<class_5321<class_1887>> DOUBLE_AXE_ENCHANTMENTS = Set.of(
            class_1893.field_9118,
            class_1893.field_9123,
            class_1893.field_9112,
            class_1893.field_9131,
            class_1893.field_9119,
            class_1893.field_9101
    );

    public static final Set<class_5321<class_1887>> SPEAR_ENCHANTMENTS = Set.of(
            class_1893.field_9118,
            class_1893.field_9123,
            class_1893.field_9112,
            class_1893.field_9119,
            class_1893.field_9101
    );

    /**
     * Aliases IRON_DAGGER_ENCHANTMENTS, so the two daggers share one allowed set.
     */
    public static final Set<class_5321<class_1887>> HICCUPS_DAGGER_ENCHANTMENTS = IRON_DAGGER_ENCHANTMENTS;

    /**
     * damage, attackSpeed and reach are the absolute values the tooltip shows. BDAItemAttributes
     * subtracts the player base values from them, and durability becomes the use count of
     * BDAWeaponTier.
     */
    public record WeaponDefinition(
            String id,
            WeaponKind kind,
            double damage,
            double attackSpeed,
            int durability,
            double reach,
            class_1814 rarity,
            Set<class_5321<class_1887>> allowedEnchantments
    ) {
        public WeaponDefinition {
            // Stores an unmodifiable set with the given elements. A null set or a null element
            // throws NullPointerException.
            allowedEnchantments = Set.copyOf(allowedEnchantments);
        }
    }

    /**
     * With reach 2.5, BDAItemAttributes computes a reach amount of 2.5 - 3.0 = -0.5 and an attack
     * speed amount of 2.0 - 4.0 = -2.0.
     */
    public static final WeaponDefinition IRON_DAGGER = new WeaponDefinition(
            "iron_dagger",
            WeaponKind.PLAIN,
            6.5,
            2.0,
            1900,
            2.5,
            class_1814.field_8906,
            IRON_DAGGER_ENCHANTMENTS
    );

    public static final WeaponDefinition IRON_SWORD = new WeaponDefinition(
            "iron_sword",
            WeaponKind.SWORD,
            8.0,
            1.6,
            2000,
            3.0,
            class_1814.field_8906,
            IRON_SWORD_ENCHANTMENTS
    );

    public static final WeaponDefinition BATTLE_AXE = new WeaponDefinition(
            "battle_axe",
            WeaponKind.AXE,
            9.0,
            1.2,
            2100,
            3.0,
            class_1814.field_8906,
            BATTLE_AXE_ENCHANTMENTS
    );

    public static final WeaponDefinition MACE = new WeaponDefinition(
            "mace",
            WeaponKind.PLAIN,
            8.0,
            1.3,
            2100,
            2.8,
            class_1814.field_8906,
            MACE_ENCHANTMENTS
    );

    public static final WeaponDefinition WAR_HAMMER = new WeaponDefinition(
            "war_hammer",
            WeaponKind.PLAIN,
            9.0,
            1.1,
            2250,
            2.8,
            class_1814.field_8906,
            WAR_HAMMER_ENCHANTMENTS
    );

    public static final WeaponDefinition HOOLIGAN_DOUBLE_AXE = new WeaponDefinition(
            "hooligan_double_axe",
            WeaponKind.AXE,
            9.5,
            1.0,
            2200,
            3.0,
            class_1814.field_8906,
            DOUBLE_AXE_ENCHANTMENTS
    );

    /**
     * Reach 4.5 is the largest in the table, giving a reach amount of 4.5 - 3.0 = 1.5.
     */
    public static final WeaponDefinition HOOLIGAN_PIKE = new WeaponDefinition(
            "hooligan_pike",
            WeaponKind.PLAIN,
            7.5,
            1.4,
            2100,
            4.5,
            class_1814.field_8906,
            SPEAR_ENCHANTMENTS
    );

    /**
     * The only definition with class_1814.field_8903 rarity; all the others use
     * class_1814.field_8906.
     */
    public static final WeaponDefinition HICCUPS_DAGGER = new WeaponDefinition(
            "hiccups_dagger",
            WeaponKind.PLAIN,
            7.5,
            2.0,
            2200,
            2.5,
            class_1814.field_8903,
            HICCUPS_DAGGER_ENCHANTMENTS
    );

    /**
     * Keeps the declaration order of the eight definitions and cannot be modified.
     */
    public static final List<WeaponDefinition> ALL = List.of(
            IRON_DAGGER,
            IRON_SWORD,
            BATTLE_AXE,
            MACE,
            WAR_HAMMER,
            HOOLIGAN_DOUBLE_AXE,
            HOOLIGAN_PIKE,
            HICCUPS_DAGGER
    );

    /**
     * Collectors.toUnmodifiableMap throws IllegalStateException on a duplicate key, so each new
     * definition needs an unused id. BY_ID.get returns null for an unknown id.
     */
    public static final Map<String, WeaponDefinition> BY_ID = ALL.stream()
            .collect(Collectors.toUnmodifiableMap(WeaponDefinition::id, Function.identity()));
}
