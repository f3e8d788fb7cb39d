// Stand-in for Minecraft's ShapeContext (class_3726): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public interface class_3726 {
    class_3726 ABSENT = new Entity(null);

    static class_3726 method_16194() {
        return ABSENT;
    }

    static class_3726 method_16195(class_1297 entity) {
        return new Entity(entity);
    }

    record Entity(@Nullable class_1297 entity) implements class_3726 {
    }
}
