// Stand-in for Minecraft's FenceBlock (class_2354): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2354 extends class_2248 {
    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2741.field_12489, class_2741.field_12487, class_2741.field_12540, class_2741.field_12527, class_2741.field_12508);
    }

    public class_2354(class_2251 settings) {
        super(settings);
    }
}
