// Stand-in for Minecraft's FenceGateBlock (class_2349): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2349 extends class_2248 {
    public static final class_2753 field_11177 = class_2741.field_12481;
    public static final class_2746 field_11026 = class_2746.method_11825("open");
    public static final class_2746 field_11021 = class_2746.method_11825("powered");

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Only facing, open and powered are added here, while Minecraft's fence gate also has an
        // in_wall property.
        builder.method_11667(field_11177, field_11026, field_11021);
    }

    public class_2349(class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_11026, false).method_11657(field_11021, false));
    }
}
