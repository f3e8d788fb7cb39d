package com.vallerel.common.server.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.vallerel.common.client.dragon.DragonProfileScreen;
import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonJobWorld;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4185;
import org.junit.jupiter.api.Test;

/** Job 21: the owner sneak-uses its dragon, the profile screen opens on the client, and its SIT button commands the dragon. */
class DragonProfileCommandJobTest {

    @Test
    void sneakUseOpensTheProfileAndTheSitButtonMakesTheDragonSit() throws Exception {
        class_310 client = FabricClientLauncher.boot();
        class_3218 world = FabricClientLauncher.server().method_30002();
        class_3222 owner = world.method_18456().getFirst();
        DragonEntity fury = DragonJobWorld.spawn(world, "dragon", 0.5, 0.5, 0.0F);
        owner.method_5808(0.5, 64.0, 4.5, 180.0F, 0.0F);
        DragonJobWorld.tameWithStaff(owner, fury);
        assertEquals(DragonCommand.FOLLOW, fury.getCommand());

        owner.method_5660(true);
        owner.method_7287(fury, class_1268.field_5808);
        FabricClientLauncher.tickClient(1);
        DragonProfileScreen screen = assertInstanceOf(DragonProfileScreen.class, client.field_1755);
        assertEquals(fury.method_5667(), screen.profileId());

        screen.method_25396().stream()
                .filter(child -> child instanceof class_4185 button
                        && button.method_25369().getString().equals(DragonCommand.SIT.translationKey()))
                .map(class_4185.class::cast).findFirst().orElseThrow().method_25306();
        FabricClientLauncher.tickClient(2);
        assertEquals(DragonCommand.SIT, fury.getCommand());
        FabricClientLauncher.shutdown();
    }
}
