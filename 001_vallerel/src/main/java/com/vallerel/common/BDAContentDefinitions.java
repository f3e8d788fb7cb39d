/*
 * Collects the registry path strings for items, blocks, block entities, one effect, entities and
 * projectiles, along with grouped lists and two durability numbers. ITEM_IDS is built once at
 * class initialization. It joins the weapon IDs from BDAWeaponDefinitions.ALL, the base round
 * shield, its 13 variants, four tool IDs, the spawn eggs and the dragon eggs into one unmodifiable
 * list. Static initializers run in declaration order, so ITEM_IDS must stay below the lists it
 * reads.
 */
package com.vallerel.common;

import com.vallerel.common.item.BDAWeaponDefinitions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.jetbrains.annotations.ApiStatus;

/**
 * Centralizes platform-neutral Dragon Academy registration definitions.
 */
@ApiStatus.Internal
public final class BDAContentDefinitions {

    /**
     * These static final String and int fields are compile-time constants, so other classes inline
     * their values and pick up a change only when they are recompiled.
     */
    public static final String ROUND_SHIELD_ID = "hooligan_round_shield";
    /**
     * rangeClosed(1, 13) yields 13 paths, hooligan_round_shield_1 through
     * hooligan_round_shield_13; toList returns an unmodifiable list.
     */
    public static final List<String> ROUND_SHIELD_IDS = IntStream.rangeClosed(1, 13)
        .mapToObj(variant -> ROUND_SHIELD_ID + "_" + variant)
        .toList();
    public static final String BOLAS_ID = "hooligan_bolas";
    public static final String DRAGON_SADDLE_ID = "dragon_saddle";
    public static final String TAME_STAFF_ID = "tame_staff";
    public static final String HATCH_STICK_ID = "hatch_stick";

    public static final String NIGHT_FURY_SPAWN_EGG_ID = "night_fury_spawn_egg";
    public static final String DEADLY_NADDER_SPAWN_EGG_ID = "deadly_nadder_spawn_egg";
    public static final String RED_DEATH_SPAWN_EGG_ID = "red_death_spawn_egg";
    public static final String HOOLIGAN_ADULT_SPAWN_EGG_ID = "hooligan_adult_spawn_egg";
    public static final String HOOLIGAN_CHILD_SPAWN_EGG_ID = "hooligan_child_spawn_egg";
    public static final String CHICKEN_SPAWN_EGG_ID = "chicken_spawn_egg";
    public static final String SHEEP_SPAWN_EGG_ID = "sheep_spawn_egg";
    public static final String YAK_SPAWN_EGG_ID = "yak_spawn_egg";
    public static final String GRONCKLE_SPAWN_EGG_ID = "gronckle_spawn_egg";
    public static final String SEAGULL_SPAWN_EGG_ID = "seagull_spawn_egg";
    public static final String SONGBIRD_SPAWN_EGG_ID = "songbird_spawn_egg";
    public static final String CROW_SPAWN_EGG_ID = "crow_spawn_egg";

    public static final String NIGHT_FURY_EGG_ID = "night_fury_egg";
    public static final String DEADLY_NADDER_EGG_ID = "deadly_nadder_egg";
    public static final String GRONCKLE_EGG_ID = "gronckle_egg";
    public static final String DRAGON_EGG_BLOCK_ENTITY_ID = "dragon_egg";
    public static final String RED_DEATH_WRECK_ANCHOR_ID = "red_death_wreck_anchor";
    /**
     * Uses the same path as the anchor block, which works because BDABlocks and BDABlockEntities
     * register into different registries.
     */
    public static final String RED_DEATH_WRECK_ANCHOR_BLOCK_ENTITY_ID = "red_death_wreck_anchor";

    public static final String ENTRAPMENT_EFFECT_ID = "entrapment";

    public static final String DRAGON_ENTITY_ID = "dragon";
    public static final String DEADLY_NADDER_ENTITY_ID = "deadly_nadder";
    public static final String RED_DEATH_ENTITY_ID = "red_death";
    public static final String RED_DEATH_HITBOX_ENTITY_ID = "red_death_hitbox";
    public static final String CHICKEN_ENTITY_ID = "chicken";
    public static final String SHEEP_ENTITY_ID = "sheep";
    public static final String YAK_ENTITY_ID = "yak";
    public static final String GRONCKLE_ENTITY_ID = "gronckle";
    public static final String SEAGULL_ENTITY_ID = "seagull";
    public static final String SONGBIRD_ENTITY_ID = "songbird";
    public static final String CROW_ENTITY_ID = "crow";

    public static final String HOOLIGAN_ADULT_MALE_ENTITY_ID = "hooligan_adult_male";
    public static final String HOOLIGAN_ADULT_FEMALE_ENTITY_ID = "hooligan_adult_female";
    public static final String HOOLIGAN_CHILD_MALE_ENTITY_ID = "hooligan_child_male";
    public static final String HOOLIGAN_CHILD_FEMALE_ENTITY_ID = "hooligan_child_female";

    public static final String GRONCKLE_LAVA_PROJECTILE_ENTITY_ID = "gronckle_lava";
    public static final String RED_DEATH_LAVA_PROJECTILE_ENTITY_ID = "red_death_lava";
    public static final String BOLAS_PROJECTILE_ENTITY_ID = "bolas_projectile";
    public static final String NIGHT_FURY_PLASMA_PROJECTILE_ENTITY_ID = "night_fury_plasma";
    public static final String DEADLY_NADDER_FIRE_PROJECTILE_ENTITY_ID = "deadly_nadder_fire";
    public static final String DEADLY_NADDER_SPIKE_PROJECTILE_ENTITY_ID = "deadly_nadder_spike";

    /**
     * The animal entity IDs.
     */
    public static final List<String> ANIMAL_ENTITY_IDS = List.of(
        CHICKEN_ENTITY_ID,
        SHEEP_ENTITY_ID,
        YAK_ENTITY_ID,
        SEAGULL_ENTITY_ID,
        SONGBIRD_ENTITY_ID,
        CROW_ENTITY_ID
    );

    /**
     * One path per age and sex pairing, four in all.
     */
    public static final List<String> HOOLIGAN_ENTITY_IDS = List.of(
        HOOLIGAN_ADULT_MALE_ENTITY_ID,
        HOOLIGAN_ADULT_FEMALE_ENTITY_ID,
        HOOLIGAN_CHILD_MALE_ENTITY_ID,
        HOOLIGAN_CHILD_FEMALE_ENTITY_ID
    );

    /**
     * Twelve spawn egg paths; ITEM_IDS adds them in this order.
     */
    public static final List<String> SPAWN_EGG_IDS = List.of(
        NIGHT_FURY_SPAWN_EGG_ID,
        DEADLY_NADDER_SPAWN_EGG_ID,
        RED_DEATH_SPAWN_EGG_ID,
        HOOLIGAN_ADULT_SPAWN_EGG_ID,
        HOOLIGAN_CHILD_SPAWN_EGG_ID,
        CHICKEN_SPAWN_EGG_ID,
        SHEEP_SPAWN_EGG_ID,
        YAK_SPAWN_EGG_ID,
        GRONCKLE_SPAWN_EGG_ID,
        SEAGULL_SPAWN_EGG_ID,
        SONGBIRD_SPAWN_EGG_ID,
        CROW_SPAWN_EGG_ID
    );

    /**
     * Same three egg paths, in the same order that BDABlocks registers its egg entries.
     */
    public static final List<String> DRAGON_EGG_IDS = List.of(
        NIGHT_FURY_EGG_ID,
        DEADLY_NADDER_EGG_ID,
        GRONCKLE_EGG_ID
    );

    /**
     * The three egg blocks plus the wreck anchor, matching the four block entries declared in
     * BDABlocks.
     */
    public static final List<String> BLOCK_IDS = List.of(
        NIGHT_FURY_EGG_ID,
        DEADLY_NADDER_EGG_ID,
        GRONCKLE_EGG_ID,
        RED_DEATH_WRECK_ANCHOR_ID
    );

    public static final int SHIELD_DURABILITY = 2400;
    public static final int BOLAS_DURABILITY = 20;

    /**
     * All item IDs of the mod.
     */
    public static final List<String> ITEM_IDS = createItemIds();

    /**
     * The list grows as needed, so its size is the weapon count plus 33: 1 base shield, 13
     * variants, 4 tools, 12 spawn eggs and 3 dragon eggs.
     */
    private static List<String> createItemIds() {
        List<String> ids = new ArrayList<>(
            BDAWeaponDefinitions.ALL.size()
                + 3
                + SPAWN_EGG_IDS.size()
                + DRAGON_EGG_IDS.size()
        );
        // Weapon IDs come first, in the iteration order of BDAWeaponDefinitions.ALL.
        BDAWeaponDefinitions.ALL.forEach(definition -> ids.add(definition.id()));
        ids.add(ROUND_SHIELD_ID);
        ids.addAll(ROUND_SHIELD_IDS);
        ids.add(BOLAS_ID);
        ids.add(DRAGON_SADDLE_ID);
        ids.add(TAME_STAFF_ID);
        ids.add(HATCH_STICK_ID);
        ids.addAll(SPAWN_EGG_IDS);
        ids.addAll(DRAGON_EGG_IDS);
        // List.copyOf returns an unmodifiable list, keeps duplicates, and throws
        // NullPointerException if any ID is null.
        return List.copyOf(ids);
    }

    /**
     * Only static members, so no instances are created.
     */
    private BDAContentDefinitions() {
    }
}
