// Stand-in for Minecraft's EntityArgumentType (class_2186): reads "@s", an entity UUID or a numeric entity id.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

public final class class_2186 implements ArgumentType<String> {
    private class_2186() {
    }

    public static class_2186 method_9309() { return new class_2186(); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) throw new CommandSyntaxException("Expected an entity");
        return text;
    }

    public static class_1297 method_9313(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String text = context.getArgument(name, String.class);
        // A non-player source fails here even for a UUID, and only the player's world is searched,
        // unlike Minecraft, which searches every world for any source.
        class_3222 player = context.getSource().method_9207();
        if (text.equals("@s")) return player;
        class_1297 found = null;
        if (player.method_37908() instanceof class_3218 world) {
            try {
                found = world.method_14190(UUID.fromString(text));
            } catch (IllegalArgumentException notUuid) {
                try {
                    found = world.method_8469(Integer.parseInt(text));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (found == null) throw new CommandSyntaxException("No entity was found");
        return found;
    }
}
