package com.vallerel.common.client.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.common.BDAConstants;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.GronckleEntity;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.neoforged.fml.loading.NeoForgeLauncher;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** Job 26 on NeoForge: the third-person camera pulls back for a mounted rider, by the species' camera scale. */
class MountedCameraDistanceJobTest {

    private static float detachedDistance(class_310 client, class_1297 focus) {
        class_4184 camera = client.field_1773.method_19418();
        camera.method_19321(client.field_1687, focus, true, false, 0.5F);
        return NeoForge.EVENT_BUS.post(new CalculateDetachedCameraDistanceEvent(camera, 4.0F)).getDistance();
    }

    private static class_1297 spawn(class_638 world, String id) {
        class_1297 dragon = class_7923.field_41177.method_10223(class_2960.method_60655("bda", id)).method_5883(world);
        dragon.method_5808(2.5, 0, 2.5, 0, 0);
        world.method_8649(dragon);
        return dragon;
    }

    @Test
    void riderCameraDistanceFollowsTheConfigAndTheSpecies() throws Exception {
        NeoForgeLauncher.boot(true);
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        float configured = BDAConstants.config.thirdPersonCameraDistance;
        assertEquals(4.0F, detachedDistance(client, player), "on foot: vanilla distance");

        DragonEntity nightFury = (DragonEntity) spawn(client.field_1687, "dragon");
        nightFury.setDragonLifeStage(DragonLifeStage.BROAD_WING);
        assertTrue(player.method_5804(nightFury));
        assertEquals(configured, detachedDistance(client, player), 1.0E-6F);
        player.method_5848();

        GronckleEntity gronckle = (GronckleEntity) spawn(client.field_1687, "gronckle");
        assertTrue(player.method_5804(gronckle));
        assertEquals(configured * 0.82F, detachedDistance(client, player), 1.0E-6F);
        assertTrue(configured * 0.82F > 4.0F);
        NeoForgeLauncher.shutdown();
    }
}
