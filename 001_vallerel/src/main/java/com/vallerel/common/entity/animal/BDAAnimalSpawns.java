/*
 * Holds spawn settings for the mod's animals and the predicates that decide whether a position can
 * host a spawn. Each Definition ties a biome tag, built from a resource path, to a weight and a
 * group size range. The record checks its values on construction, so a bad constant fails while
 * this class initializes. The yak and seagull checks share one shape: a light test that some spawn
 * types skip, a whitelist of ground blocks, then fluid and collision tests on the ground, the
 * spawn block and the block above. allowsConfiguredPassiveSpawn lets a config flag block two spawn
 * types.
 */
package com.vallerel.common.entity.animal;

import com.vallerel.common.internal.BDAResource;

import net.minecraft.class_1299;
import net.minecraft.class_1429;
import net.minecraft.class_1936;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3481;
import net.minecraft.class_3730;
import net.minecraft.class_5819;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class BDAAnimalSpawns {
    /**
     * The arguments are tag path, weight, and minimum and maximum group size. For example,
     * SHEEP_MEADOW has weight 2 with groups of 2 to 4.
     */
    public static final Definition CHICKEN = definition("spawns/chicken", 20, 2, 4);
    public static final Definition SHEEP = definition("spawns/sheep", 12, 4, 4);
    public static final Definition SHEEP_MEADOW = definition("spawns/sheep_meadow", 2, 2, 4);
    public static final Definition YAK = definition("spawns/yak", 8, 1, 3);
    public static final Definition NIGHT_FURY = definition("spawns/night_fury", 8, 1, 1);
    public static final Definition DEADLY_NADDER = definition("spawns/deadly_nadder", 8, 1, 1);
    public static final Definition GRONCKLE = definition("spawns/gronckle", 8, 1, 1);
    public static final Definition SEAGULL = definition("spawns/seagull", 12, 2, 5);
    public static final Definition SONGBIRD = definition("spawns/songbird", 18, 3, 6);
    public static final Definition CROW = definition("spawns/crow", 10, 2, 4);

    private BDAAnimalSpawns() {
    }

    public static boolean checkPassiveAnimalSpawnRules(
            class_1299<? extends class_1429> animalType,
            class_1936 level,
            class_3730 spawnType,
            class_2338 position,
            class_5819 random
    ) {
        // This hands the whole decision to class_1429.method_20663 and adds no rule of its own.
        return class_1429.method_20663(animalType, level, spawnType, position, random);
    }

    static boolean allowsConfiguredPassiveSpawn(
            boolean naturalPassiveMobSpawns,
            class_3730 spawnType
    ) {
        // If the flag is true, every spawn type passes. If it is false, only field_16459 and
        // field_16472 are refused.
        return naturalPassiveMobSpawns
                || (spawnType != class_3730.field_16459 && spawnType != class_3730.field_16472);
    }

    public static boolean checkYakSpawnRules(
            class_1299<? extends class_1429> yakType,
            class_1936 level,
            class_3730 spawnType,
            class_2338 position,
            class_5819 random
    ) {
        class_2338 groundPosition = position.method_10074();
        class_2680 ground = level.method_8320(groundPosition);
        // A spawn type accepted by method_54987 skips the light test. Otherwise method_22335 at
        // the position with 0 must exceed 8, so 9 passes and 8 fails.
        boolean brightEnough = class_3730.method_54987(spawnType)
                || level.method_22335(position, 0) > 8;

        // The ground must be on the whitelist, hold no fluid and fail method_1110 on its collision
        // shape. The spawn block must hold no fluid, and both it and the block above must pass
        // method_1110.
        return brightEnough
                && isYakSpawnGround(ground)
                && ground.method_26227().method_15769()
                && !ground.method_26220(level, groundPosition).method_1110()
                && level.method_8316(position).method_15769()
                && level.method_8320(position).method_26220(level, position).method_1110()
                && level.method_8320(position.method_10084()).method_26220(level, position.method_10084()).method_1110();
    }

    static boolean isYakSpawnGround(class_2680 ground) {
        // This accepts anything in tag field_35567 plus four single blocks. Two of those blocks
        // are also on the seagull list.
        return ground.method_26164(class_3481.field_35567)
                || ground.method_27852(class_2246.field_10520)
                || ground.method_27852(class_2246.field_10253)
                || ground.method_27852(class_2246.field_10477)
                || ground.method_27852(class_2246.field_10491);
    }

    public static boolean checkSeagullSpawnRules(
            class_1299<? extends class_1429> seagullType,
            class_1936 level,
            class_3730 spawnType,
            class_2338 position,
            class_5819 random
    ) {
        class_2338 groundPosition = position.method_10074();
        class_2680 ground = level.method_8320(groundPosition);
        boolean brightEnough = class_3730.method_54987(spawnType)
                || level.method_22335(position, 0) > 8;

        // This has the same structure as checkYakSpawnRules; only the ground whitelist differs.
        return brightEnough
                && isSeagullSpawnGround(ground)
                && ground.method_26227().method_15769()
                && !ground.method_26220(level, groundPosition).method_1110()
                && level.method_8316(position).method_15769()
                && level.method_8320(position).method_26220(level, position).method_1110()
                && level.method_8320(position.method_10084()).method_26220(level, position.method_10084()).method_1110();
    }

    static boolean isSeagullSpawnGround(class_2680 ground) {
        // This accepts tag field_35567 plus six single blocks.
        return ground.method_26164(class_3481.field_35567)
                || ground.method_27852(class_2246.field_10102)
                || ground.method_27852(class_2246.field_10534)
                || ground.method_27852(class_2246.field_10255)
                || ground.method_27852(class_2246.field_10340)
                || ground.method_27852(class_2246.field_10477)
                || ground.method_27852(class_2246.field_10491);
    }

    private static Definition definition(
            String tagPath,
            int weight,
            int minCount,
            int maxCount
    ) {
        // The path is resolved through BDAResource.resource into a tag key for registry key
        // field_41236.
        return new Definition(
                class_6862.method_40092(class_7924.field_41236, BDAResource.resource(tagPath)),
                weight,
                minCount,
                maxCount
        );
    }

    public record Definition(
            class_6862<class_1959> biomes,
            int weight,
            int minCount,
            int maxCount
    ) {
        public Definition {
            // This rejects a weight or minimum of zero or less and a maximum below the minimum. A
            // minimum equal to the maximum is allowed, as in NIGHT_FURY's 1 to 1. Since the
            // constants are static fields, a throw here stops BDAAnimalSpawns from initializing.
            if (weight <= 0 || minCount <= 0 || maxCount < minCount) {
                throw new IllegalArgumentException("Invalid animal spawn definition");
            }
        }
    }
}
