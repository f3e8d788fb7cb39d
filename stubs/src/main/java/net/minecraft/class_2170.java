// Stand-in for Minecraft's CommandManager (class_2170): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2170 {
    /**
     * Starts empty; Minecraft's CommandManager fills it with the vanilla commands.
     */
    private final CommandDispatcher<class_2168> field_9832 = new CommandDispatcher<>();

    /** The registration events of the loaders fill the dispatcher when the host builds the command tree. */
    public class_2170(class_5364 environment, class_7157 registryAccess) {
    }

    public CommandDispatcher<class_2168> method_9235() {
        return field_9832;
    }

    /** Runs a command line as the source; a command that fails to parse or run is reported to the source. */
    public void method_44252(class_2168 source, String command) {
        try {
            field_9832.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public enum class_5364 {
        field_25419
    }
}
