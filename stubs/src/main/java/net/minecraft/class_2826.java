// Stand-in for Minecraft's ChunkSection (class_2826): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2826 {
    private final class_2680[] states = new class_2680[4096];
    @SuppressWarnings("unchecked")
    private final class_6880<class_1959>[] biomes = new class_6880[64];

    public class_2680 method_12254(int x, int y, int z) {
        class_2680 state = states[y << 8 | z << 4 | x];
        return state == null ? class_2246.field_10124.method_9564() : state;
    }

    /**
     * Writes into a plain array and keeps no counts, unlike the game's section, which also tracks
     * non-air, fluid and randomly ticking blocks.
     */
    public class_2680 method_12256(int x, int y, int z, class_2680 state) {
        class_2680 previous = method_12254(x, y, z);
        states[y << 8 | z << 4 | x] = state;
        return previous;
    }

    public class_6880<class_1959> method_38293(int x, int y, int z) {
        return biomes[y << 4 | z << 2 | x];
    }

    void setBiome(int x, int y, int z, class_6880<class_1959> biome) {
        biomes[y << 4 | z << 2 | x] = biome;
    }
}
