// Stand-in for Minecraft's ChunkGenerator (class_2794): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.concurrent.CompletableFuture;

public abstract class class_2794 {
    protected final class_1966 field_12761;

    public class_2794(class_1966 biomeSource) {
        this.field_12761 = biomeSource;
    }

    public class_1966 method_12098() {
        return field_12761;
    }

    public abstract int method_16398();

    public abstract class_4966 method_26261(int x, int z, class_5539 world, class_7138 noiseConfig);

    /** The noise stage of a chunk's generation: its terrain blocks. */
    public abstract CompletableFuture<class_2791> method_12088(class_6748 blender, class_7138 noiseConfig, class_5138 structureAccessor,
            class_2791 chunk);

    public class_7869 method_46696(class_7225<class_7059> structureSetLookup, class_7138 noiseConfig, long seed) {
        return new class_7869(noiseConfig, field_12761, seed, seed,
                structureSetLookup.method_42017().<class_6880<class_7059>>map(entry -> entry).toList());
    }
}
