// Stand-in for Minecraft's ChunkCache (class_1950): the members this mod calls, with plain behaviour (reads through to the world).
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1950 implements class_1922 {
    protected final class_1937 field_9250;

    /**
     * Bounds ignored; Minecraft caches only chunks between them.
     */
    public class_1950(class_1937 world, class_2338 minPos, class_2338 maxPos) {
        this.field_9250 = world;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return field_9250.method_8320(pos);
    }

    @Nullable
    @Override
    public class_2586 method_8321(class_2338 pos) {
        return field_9250.method_8321(pos);
    }
}
