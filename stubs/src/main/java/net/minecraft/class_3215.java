// Stand-in for Minecraft's ServerChunkManager (class_3215): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

public class class_3215 extends class_2802 {
    private final class_3218 world;
    @Nullable private final class_2794 generator;
    private final Map<class_1923, class_2818> chunks = new HashMap<>();
    private final Set<Ticket<?>> tickets = new HashSet<>();
    @Nullable private class_7869 structurePlacementCalculator;

    public class_3215(class_3218 world, @Nullable class_2794 generator) {
        this.world = world;
        this.generator = generator;
    }

    /**
     * Gives a fresh empty chunk on first request, rather than loading or generating it as
     * Minecraft does.
     */
    public class_2818 method_21730(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(new class_1923(chunkX, chunkZ), pos -> new class_2818(world, pos));
    }

    @Nullable
    public class_2794 method_12129() {
        return generator;
    }

    public class_7869 method_46642() {
        if (structurePlacementCalculator == null) {
            // Without a generator (a world of placed blocks only) no structure set is placed.
            structurePlacementCalculator = generator != null
                    ? generator.method_46696(world.method_30349().method_46762(class_7924.field_41248), null, world.method_8412())
                    : new class_7869(null, null, world.method_8412(), world.method_8412(), List.of());
        }
        return structurePlacementCalculator;
    }

    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        // Only stored; unlike Minecraft, no chunks load around the ticket.
        tickets.add(new Ticket<>(type, pos, radius, argument));
    }

    public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T argument) {
        tickets.remove(new Ticket<>(type, pos, radius, argument));
    }

    /**
     * Does nothing here; Minecraft updates the chunks loaded around the player.
     */
    public void method_14096(class_3222 player) {
    }

    private record Ticket<T>(class_3230<T> type, class_1923 pos, int radius, T argument) {
    }
}
