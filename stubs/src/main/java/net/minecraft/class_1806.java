// Stand-in for Minecraft's FilledMapItem (class_1806): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1806 extends class_1792 {
    public class_1806(class_1793 settings) {
        super(settings);
    }

    public static class_1799 method_8005(class_1937 world, int x, int z, byte scale, boolean showIcons, boolean unlimitedTracking) {
        class_1799 stack = new class_1799(class_1802.field_8204);
        class_9209 id = world.method_17889();
        world.method_17890(id, class_22.method_32363(x, z, scale, showIcons, unlimitedTracking, world.method_27983()));
        stack.method_57379(class_9334.field_49646, id);
        return stack;
    }

    @Nullable
    public static class_22 method_8001(class_1799 stack, class_1937 world) {
        class_9209 id = stack.method_57824(class_9334.field_49646);
        return id == null ? null : world.method_17891(id);
    }
}
