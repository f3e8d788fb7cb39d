// Stand-in for Minecraft's ServerPlayerEntity (class_3222): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    public class_3244 field_13987;
    private final class_2985 advancementTracker;
    private class_243 movement = class_243.field_1353;
    /** Stand-in host: the network handler of the in-memory client that plays as this player; null when none is connected. */
    @Nullable
    public class_634 clientNetworkHandler;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, class_2338.field_10980, 0.0F, profile);
        this.field_13995 = server;
        this.advancementTracker = new class_2985(server.method_3851(), this);
    }

    public int method_52371() {
        return 10;
    }

    public void method_43496(class_2561 message) {
        method_7353(message, false);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        method_43502(message, overlay);
    }

    /** The message goes to the connected client's chat, or its overlay above the hotbar. */
    public void method_43502(class_2561 message, boolean overlay) {
        if (clientNetworkHandler != null) clientNetworkHandler.onGameMessage(message, overlay);
    }

    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    public class_2985 method_14236() {
        return advancementTracker;
    }

    public void method_52208(class_243 movement) {
        this.movement = movement;
    }

    private int screenHandlerSyncId;

    /** Operators have permission level 4, other players 0. */
    @Override
    public boolean method_5687(int level) {
        return (field_13995.method_3760().method_14569(method_7334()) ? 4 : 0) >= level;
    }

    public class_2168 method_5671() {
        return new class_2168(field_13995, method_51469(), method_19538(), this, field_13995.method_3760().method_14569(method_7334()) ? 4 : 0);
    }

    /** Builds the menu from the factory and makes it the player's open menu; a connected client opens its screen, with the menu's contents. */
    @Override
    public java.util.OptionalInt method_17355(class_3908 factory) {
        if (factory == null) return java.util.OptionalInt.empty();
        screenHandlerSyncId = screenHandlerSyncId % 100 + 1;
        class_1703 handler = factory.method_17357(screenHandlerSyncId, method_31548(), this);
        if (handler == null) return java.util.OptionalInt.empty();
        // The open menu is replaced without being closed; Minecraft closes a menu other than the
        // inventory first.
        field_7512 = handler;
        if (clientNetworkHandler != null) {
            List<class_1799> stacks = new ArrayList<>();
            for (class_1735 slot : handler.field_7761) stacks.add(slot.method_7677().method_7972());
            clientNetworkHandler.onOpenScreen(screenHandlerSyncId, handler.method_17358(), factory.method_5476(), stacks);
        }
        return java.util.OptionalInt.of(screenHandlerSyncId);
    }
}
