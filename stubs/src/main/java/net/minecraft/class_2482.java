// Stand-in for Minecraft's SlabBlock (class_2482): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2482 extends class_2248 {
    public static final class_2754<class_2771> field_11501 = class_2754.method_11850("type", class_2771.class);

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Only type here; Minecraft's slab also adds waterlogged.
        builder.method_11667(field_11501);
    }

    public class_2482(class_2251 settings) {
        super(settings);
    }
}
