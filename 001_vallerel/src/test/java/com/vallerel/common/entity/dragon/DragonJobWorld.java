package com.vallerel.common.entity.dragon;

import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import net.fabricmc.loader.impl.launch.FabricServerLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/** Small world set-up shared by the dragon job tests: a stone floor, entities spawned through their registered types. */
public final class DragonJobWorld {
    private DragonJobWorld() {
    }

    /**
     * Lays a (2 * radius + 1) square of stone at y 63, one below the y 64 that spawn uses, so
     * spawned entities stand on it. Radius 8 gives 17 by 17 blocks.
     */
    public static void stoneFloor(class_3218 world, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                world.method_8652(new class_2338(x, 63, z), class_2246.field_10340.method_9564(), 3);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends class_1297> T spawn(class_3218 world, String id, double x, double z, float yaw) {
        // The id is looked up under the "bda" namespace. The cast is unchecked, so asking for the
        // wrong type fails only where the caller uses the result.
        T entity = (T) class_7923.field_41177.method_10223(class_2960.method_60655("bda", id)).method_5883(world);
        entity.method_5808(x, 64.0, z, yaw, 0.0F);
        world.method_8649(entity);
        return entity;
    }

    public static class_1792 item(String id) {
        return class_7923.field_41178.method_10223(class_2960.method_60655("bda", id));
    }

    /** The owner-to-be, in creative for a moment, uses the mod's tame staff on the dragon. */
    public static void tameWithStaff(class_1657 player, class_1308 dragon) {
        // The flag is raised only around this one use, and the hand is emptied afterwards, so the
        // test goes on with the flag as it was and nothing held.
        player.method_31549().field_7477 = true;
        player.method_6122(class_1268.field_5808, new class_1799(item("tame_staff")));
        player.method_7287(dragon, class_1268.field_5808);
        player.method_31549().field_7477 = false;
        player.method_6122(class_1268.field_5808, class_1799.field_8037);
    }

    /**
     * Server ticks with DragonAwarenessTickMixin's work done first for each dragon (navigation's tick reset, then
     * the senses), since the stand-in host applies no mixins.
     */
    public static void tick(int ticks, class_1308... dragons) {
        // In each tick, every dragon's work runs in argument order, and only then does the server
        // advance one tick.
        for (int i = 0; i < ticks; i++) {
            for (class_1308 dragon : dragons) {
                ((DragonNavigationAccess) dragon).dragonNavigation().beginTick();
                ((DragonAwarenessAccess) dragon).dragonAwareness().tick(dragon);
            }
            FabricServerLauncher.tickServer(1);
        }
    }
}
