// Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player, with its connection and stats; messages to it reach the HUD.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    public final class_634 field_3944;
    private final class_3469 statHandler = new class_3469();

    public class_746(class_638 world, GameProfile profile, class_634 networkHandler) {
        super(world, profile);
        this.field_3944 = networkHandler;
    }

    public class_3469 method_3143() {
        return statHandler;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        class_310.method_1551().field_1705.onGameMessage(message, overlay);
    }
}
