// Stand-in for Minecraft's ClientPlayerEntity (class_746): the local player, with its connection and stats.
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
}
