// Stand-in for Minecraft's WorldChunk (class_2818): the members this mod calls, with plain behaviour.
// A view of its world: blocks and block entities are read from and written to the world.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_2818 extends class_2791 {
    private final class_1937 field_12858;

    public class_2818(class_1937 world, class_1923 pos) {
        super(pos, world);
        this.field_12858 = world;
    }

    public class_1937 method_12200() {
        return field_12858;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return field_12858.method_8320(pos);
    }

    @Nullable
    @Override
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        class_2680 previous = field_12858.method_8320(pos);
        // Unlike Minecraft, this writes through the world, not the chunk's own section.
        return field_12858.method_8652(pos, state, 0) ? previous : null;
    }

    @Nullable
    @Override
    public class_2586 method_8321(class_2338 pos) {
        return field_12858.method_8321(pos);
    }
}
