// Stand-in for Minecraft's NoiseChunkGenerator (class_3754): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.concurrent.CompletableFuture;

public class class_3754 extends class_2794 {
    private final class_6880<class_5284> field_24774;

    public class_3754(class_1966 biomeSource, class_6880<class_5284> settings) {
        super(biomeSource);
        this.field_24774 = settings;
    }

    public class_6880<class_5284> method_41541() {
        return field_24774;
    }

    @Override
    public int method_16398() {
        return field_24774.comp_349().comp_479();
    }

    @Override
    public class_4966 method_26261(int x, int z, class_5539 world, class_7138 noiseConfig) {
        class_5284 settings = field_24774.comp_349();
        class_5309 shape = settings.comp_474().method_42368(world);
        class_6350.class_6351 sea = new class_6350.class_6351(settings.comp_479(), settings.comp_476());
        class_6568 sampler = new class_6568(1, noiseConfig, x, z, shape, NoBeard.INSTANCE, settings,
                (fx, fy, fz) -> sea, class_6748.method_39336());
        class_2680[] states = new class_2680[shape.comp_174()];
        sampler.method_38349(x, 0.0);
        sampler.method_38355(z, 0.0);
        for (int i = 0; i < states.length; i++) {
            sampler.method_38337(shape.comp_173() + i, 0.0);
            states[i] = sampler.method_40536();
        }
        return new class_4966(shape.comp_173(), states);
    }

    /** Fills the chunk with its noise terrain: each column's sampled blocks, air left out. */
    @Override
    public CompletableFuture<class_2791> method_12088(class_6748 blender, class_7138 noiseConfig, class_5138 structureAccessor, class_2791 chunk) {
        class_1923 pos = chunk.method_12004();
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int x = pos.method_8326(); x <= pos.method_8327(); x++) {
            for (int z = pos.method_8328(); z <= pos.method_8329(); z++) {
                // Each column is sampled with no structure adjustment, so structures never reshape
                // the terrain here; the game fills chunks using a structure weight sampler.
                class_4966 column = method_26261(x, z, chunk, noiseConfig);
                for (int y = chunk.method_31607(); y < chunk.method_31600(); y++) {
                    class_2680 state = column.method_32892(y);
                    if (!state.method_26215()) chunk.method_12010(cursor.method_10103(x, y, z), state, false);
                }
            }
        }
        // The chunk is filled on the calling thread and the future is already complete; the game
        // fills it asynchronously and also updates the chunk's heightmaps.
        return CompletableFuture.completedFuture(chunk);
    }

    private enum NoBeard implements class_6916.class_7050 {
        INSTANCE;

        public double method_40464(class_6910.class_6912 pos) { return 0.0; }
        public double comp_377() { return 0.0; }
        public double comp_378() { return 0.0; }
    }
}
