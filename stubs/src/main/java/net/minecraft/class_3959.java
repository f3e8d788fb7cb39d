// Stand-in for Minecraft's RaycastContext (class_3959): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_3959 {
    final class_243 start;
    final class_243 end;
    private final class_3960 shapeType;
    final class_242 fluidHandling;
    private final class_3726 shapeContext;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, @Nullable class_1297 entity) {
        this(start, end, shapeType, fluidHandling, entity == null ? class_3726.method_16194() : class_3726.method_16195(entity));
    }

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_3726 shapeContext) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluidHandling = fluidHandling;
        this.shapeContext = shapeContext;
    }

    class_265 shape(class_2680 state, class_1922 world, class_2338 pos) {
        if (state.method_26215()) return class_259.method_1073();
        // Types other than field_17558 share one shape, so field_23142 gets the same shape as
        // field_17559, and the shape context is never passed; the game gives each type its own
        // shape and passes the context.
        return shapeType == class_3960.field_17558 ? state.method_26220(world, pos) : state.method_26218(world, pos);
    }

    public enum class_3960 {
        field_17558, field_17559, field_23142
    }

    public enum class_242 {
        field_1348, field_1347;

        boolean handled(class_3610 fluid) {
            return this == field_1347 && !fluid.method_15769();
        }
    }
}
