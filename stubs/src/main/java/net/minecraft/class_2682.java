// Stand-in for Minecraft's EmptyBlockView (class_2682): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public enum class_2682 implements class_1922 {
    field_12294;

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return class_2246.field_10124.method_9564();
    }

    @Nullable
    @Override
    public class_2586 method_8321(class_2338 pos) {
        return null;
    }
}
