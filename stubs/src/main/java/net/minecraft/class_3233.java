// Stand-in for Minecraft's ChunkRegion (class_3233): the members this mod calls, with plain behaviour.
// A window over a set of chunks: blocks are read from and written to those chunks; entities and
// other world services come from the world.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class class_3233 implements class_5281 {
    private final class_3218 field_14093;
    private final Map<Long, class_2791> chunks = new HashMap<>();

    public class_3233(class_3218 world, List<class_2791> chunks) {
        this.field_14093 = world;
        for (class_2791 chunk : chunks) {
            this.chunks.put(chunk.method_12004().method_8324(), chunk);
        }
    }

    @Nullable
    private class_2791 chunkAt(class_2338 pos) {
        return chunks.get(class_1923.method_8331(pos.method_10263() >> 4, pos.method_10260() >> 4));
    }

    @Override
    public long method_8412() {
        return field_14093.method_8412();
    }

    @Override
    public class_3218 method_8410() {
        return field_14093;
    }

    @Nullable
    @Override
    public class_2791 method_8402(int chunkX, int chunkZ, class_2806 status, boolean create) {
        return chunks.get(class_1923.method_8331(chunkX, chunkZ));
    }

    @Override
    public boolean method_8393(int chunkX, int chunkZ) {
        return chunks.containsKey(class_1923.method_8331(chunkX, chunkZ));
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2791 chunk = chunkAt(pos);
        // Outside the region's chunks this gives air, where Minecraft's region fails instead.
        return chunk == null ? class_2246.field_10124.method_9564() : chunk.method_8320(pos);
    }

    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2791 chunk = chunkAt(pos);
        // Minecraft's region also checks that the position may be written and handles block
        // entities; here any position in a held chunk is written with no such check.
        if (chunk == null) {
            return false;
        }
        chunk.method_12010(pos, state, false);
        return true;
    }

    @Nullable
    @Override
    public class_2586 method_8321(class_2338 pos) {
        class_2791 chunk = chunkAt(pos);
        return chunk == null ? null : chunk.method_8321(pos);
    }

    @Override
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        class_2791 chunk = chunks.get(class_1923.method_8331(x >> 4, z >> 4));
        // A missing chunk gives the world's bottom height, where Minecraft's region fails.
        return chunk == null ? method_31607() : chunk.method_12005(heightmap, x, z) + 1;
    }

    @Override
    public int method_31607() {
        return field_14093.method_31607();
    }

    @Override
    public int method_31600() {
        return field_14093.method_31600();
    }

    @Override
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return field_14093.method_23753(pos);
    }

    @Override
    public class_5455 method_30349() {
        return field_14093.method_30349();
    }

    @Override
    public class_7699 method_45162() {
        return field_14093.method_45162();
    }

    @Nullable
    @Override
    public MinecraftServer method_8503() {
        return field_14093.method_8503();
    }

    @Override
    public class_5217 method_8401() {
        return field_14093.method_8401();
    }

    @Override
    public class_2802 method_8398() {
        return field_14093.method_8398();
    }

    @Override
    public List<? extends class_1657> method_18456() {
        return List.of();
    }

    @Override
    public List<class_1297> method_8333(@Nullable class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        return List.of();
    }

    @Override
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        return List.of();
    }
}
