// Stand-in for Minecraft's DoorBlock (class_2323): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2323 extends class_2248 {
    public static final class_2753 field_10938 = class_2741.field_12481;
    public static final class_2754<class_2756> field_10946 = class_2754.method_11850("half", class_2756.class);
    private final class_8177 blockSetType;

    public class_2323(class_8177 blockSetType, class_2251 settings) {
        super(settings);
        this.blockSetType = blockSetType;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Only facing and half are added here, while Minecraft's door also has open, hinge and
        // powered properties.
        builder.method_11667(field_10938, field_10946);
    }

    public class_8177 method_51169() {
        return blockSetType;
    }
}
