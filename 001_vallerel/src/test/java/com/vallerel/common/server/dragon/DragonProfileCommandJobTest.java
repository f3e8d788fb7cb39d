/*
 * Boots the client launcher with its integrated server, spawns a dragon and tames it with the
 * staff. The owner then sneak-uses the dragon and presses the profile screen's buttons. After each
 * tick the test checks the dragon's command and which screen the client has open.
 */
package com.vallerel.common.server.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.vallerel.common.client.dragon.DragonCargoScreen;
import com.vallerel.common.client.dragon.DragonProfileScreen;
import com.vallerel.common.entity.dragon.DragonCommand;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.DragonJobWorld;
import com.vallerel.common.entity.dragon.DragonLifeStage;
import net.fabricmc.loader.impl.launch.FabricClientLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4185;
import org.junit.jupiter.api.Test;

/**
 * The owner sneak-uses its dragon (tamed with the staff, whose message the client shows), the profile screen opens on the
 * client, its SIT button commands the dragon, and its cargo button opens the cargo menu's screen.
 */
class DragonProfileCommandJobTest {

    @Test
    void sneakUseOpensTheProfileItsSitButtonMakesTheDragonSitAndItsCargoButtonOpensTheCargoScreen() throws Exception {
        class_310 client = FabricClientLauncher.boot();
        class_3218 world = FabricClientLauncher.server().method_30002();
        class_3222 owner = world.method_18456().getFirst();
        DragonEntity fury = DragonJobWorld.spawn(world, "dragon", 0.5, 0.5, 0.0F);
        owner.method_5808(0.5, 64.0, 4.5, 180.0F, 0.0F);
        // The stage is raised to BROAD_WING before taming; DragonProfileAccessRules treats
        // BROAD_WING as old enough for cargo.
        fury.setDragonLifeStage(DragonLifeStage.BROAD_WING);
        DragonJobWorld.tameWithStaff(owner, fury);
        assertEquals(DragonCommand.FOLLOW, fury.getCommand());
        // Taming sets the command to FOLLOW, and the overlay text comes out as the bare
        // translation key.
        assertEquals("item.bda.tame_staff.success", client.field_1705.getOverlayMessage().getString());

        // Sneaking is switched on before the interact call, because only a sneak-use opens the
        // profile.
        owner.method_5660(true);
        owner.method_7287(fury, class_1268.field_5808);
        // One client tick is enough for the profile screen to open, and it names this dragon's
        // UUID.
        FabricClientLauncher.tickClient(1);
        DragonProfileScreen screen = assertInstanceOf(DragonProfileScreen.class, client.field_1755);
        assertEquals(fury.method_5667(), screen.profileId());

        button(screen, DragonCommand.SIT.translationKey()).method_25306();
        // Two ticks let the button's request reach the server and the new command take effect
        // before fury is read.
        FabricClientLauncher.tickClient(2);
        assertEquals(DragonCommand.SIT, fury.getCommand());

        button(screen, "bda.gui.dragon_profile.cargo").method_25306();
        FabricClientLauncher.tickClient(1);
        assertInstanceOf(DragonCargoScreen.class, client.field_1755);
        FabricClientLauncher.shutdown();
    }

    /**
     * Matches a button's label text against the key itself, since text comes out as bare keys
     * here; throws if no button matches.
     */
    private static class_4185 button(DragonProfileScreen screen, String key) {
        return screen.method_25396().stream().filter(child -> child instanceof class_4185 button && button.method_25369().getString().equals(key))
                .map(class_4185.class::cast).findFirst().orElseThrow();
    }
}
