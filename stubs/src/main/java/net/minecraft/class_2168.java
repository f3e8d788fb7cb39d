// Stand-in for Minecraft's ServerCommandSource (class_2168): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_243 position;
    @Nullable private final class_1297 entity;
    private final int permissionLevel;

    public class_2168(MinecraftServer server, class_3218 world, class_243 position, @Nullable class_1297 entity, int permissionLevel) {
        this.server = server;
        this.world = world;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // Only a player source gets feedback, and broadcastToOps is ignored; Minecraft also tells
        // console sources and, when it is set, operators.
        if (entity instanceof class_1657 player) player.method_7353(feedback.get(), false);
    }

    public void method_9213(class_2561 message) {
        if (entity instanceof class_1657 player) player.method_7353(message, false);
    }
}
