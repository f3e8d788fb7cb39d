// Stand-in for Minecraft's NoPenaltyTargeting (class_5532): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public final class class_5532 {
    private class_5532() { }

    @Nullable
    public static class_243 method_31511(class_1314 entity, int horizontalRange, int verticalRange, class_243 start) {
        class_243 away = entity.method_19538().method_1020(start);
        return class_5535.method_31543(() -> {
            class_2338 fuzz = class_5535.method_31541(entity.method_59922(), horizontalRange, verticalRange);
            if (fuzz.method_10263() * away.field_1352 + fuzz.method_10260() * away.field_1350 < 0.0) return null;
            class_2338 pos = class_5535.method_31537(entity, horizontalRange, entity.method_59922(), fuzz);
            // Candidates pass here on navigation and a non-negative weight alone, whereas
            // Minecraft also rejects positions with a pathfinding penalty.
            return entity.method_18407(pos) && entity.method_6149(pos) >= 0.0F ? pos : null;
        }, entity::method_6149);
    }
}
