// Stand-in for Minecraft's CropBlock (class_2302): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2302 extends class_2248 {
    private static final class_2758 AGE = class_2758.method_11867("age", 0, 7);

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(AGE);
    }

    public class_2680 method_9828(int age) {
        return method_9564().method_11657(AGE, age);
    }

    public class_2302(class_2251 settings) {
        super(settings);
    }
}
