// Stand-in for Minecraft's GameEvent (class_5712): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public record class_5712(int notificationRadius) {
    public static final class_6880.class_6883<class_5712> field_28155 = register("event_28155");
    public static final class_6880.class_6883<class_5712> field_28160 = register("event_28160");
    public static final class_6880.class_6883<class_5712> field_28161 = register("event_28161");
    public static final class_6880.class_6883<class_5712> field_28168 = register("event_28168");
    public static final class_6880.class_6883<class_5712> field_28169 = register("event_28169");
    public static final class_6880.class_6883<class_5712> field_28178 = register("event_28178");
    public static final class_6880.class_6883<class_5712> field_28736 = register("event_28736");
    public static final class_6880.class_6883<class_5712> field_28738 = register("event_28738");

    private static class_6880.class_6883<class_5712> register(String id) {
        return new class_6880.class_6883<>(class_5321.method_29179(class_5321.method_29180(class_2960.method_60656("game_event")),
                class_2960.method_60656(id)), new class_5712(16));
    }

    public record class_7397(@Nullable class_1297 comp_713, @Nullable class_2680 comp_714) {
    }
}
