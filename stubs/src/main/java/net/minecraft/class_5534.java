// Stand-in for Minecraft's FuzzyTargeting (class_5534): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public final class class_5534 {
    private class_5534() { }

    @Nullable
    public static class_243 method_31527(class_1314 entity, int horizontalRange, int verticalRange) {
        return class_5535.method_31543(() -> {
            class_2338 pos = class_5535.method_31537(entity, horizontalRange, entity.method_59922(), class_5535.method_31541(entity.method_59922(), horizontalRange, verticalRange));
            return entity.method_18407(pos) ? pos : null;
        }, entity::method_6149);
    }
}
