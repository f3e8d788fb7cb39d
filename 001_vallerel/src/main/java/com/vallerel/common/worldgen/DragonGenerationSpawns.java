/*
 * Routes worldgen entity additions through DragonGenerationSpawnData, so that only DRAGON,
 * DEADLY_NADDER and GRONCKLE entities are spaced apart. It also records the homes of qualifying
 * dragons when they load.
 */
package com.vallerel.common.worldgen;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.entity.dragon.DragonEntity;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_5425;

public final class DragonGenerationSpawns {
    private DragonGenerationSpawns() {}

    public static boolean addGeneratedEntity(
            class_5425 pRegion, class_1297 pEntity, Runnable pAddEntity
    ) {
        // Only DRAGON counts as nightFury, which gives it the wider 128-block spacing against
        // other DRAGON sites.
        boolean nightFury = pEntity.method_5864() == BDAEntities.DRAGON.get();
        if (!nightFury && pEntity.method_5864() != BDAEntities.DEADLY_NADDER.get() &&
                pEntity.method_5864() != BDAEntities.GRONCKLE.get()) {
            // Any other entity type is added at once and reported as added.
            pAddEntity.run();
            return true;
        }
        return data(pRegion.method_8410()).tryAdd(
                nightFury, pEntity.method_23317(), pEntity.method_23321(), pAddEntity
        );
    }

    public static void onEntityLoaded(class_3218 pLevel, class_1297 pEntity) {
        // A home is recorded only for a live DragonEntity of type DRAGON whose method_6181 is
        // false and method_18410 is true.
        if (pEntity.method_5864() != BDAEntities.DRAGON.get() ||
                !(pEntity instanceof DragonEntity dragon) ||
                !dragon.method_5805() || dragon.method_6181() || !dragon.method_18410()) {
            return;
        }
        class_2338 home = dragon.method_18412();
        // Adding 0.5 puts the recorded point at the middle of the home block.
        data(pLevel).rememberExistingNightFuryHome(
                home.method_10263() + 0.5, home.method_10260() + 0.5
        );
    }

    private static DragonGenerationSpawnData data(class_3218 pLevel) {
        return ((DragonGenerationSpawnAccess) pLevel).bda$dragonGenerationSpawnData();
    }
}
