// Stand-in for Minecraft's PillarBlock (class_2465): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2465 extends class_2248 {
    public static final class_2754<class_2350.class_2351> field_11459 = class_2754.method_11850("axis", class_2350.class_2351.class);

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_11459);
    }

    public class_2465(class_2251 settings) {
        super(settings);
    }
}
