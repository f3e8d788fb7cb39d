// Stand-in for Minecraft's BedBlock (class_2244): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2244 extends class_2248 {
    public static final class_2753 field_11177 = class_2741.field_12481;
    public static final class_2754<class_2742> field_9967 = class_2754.method_11850("part", class_2742.class);
    public static final class_2746 field_9968 = class_2746.method_11825("occupied");

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_11177, field_9967, field_9968);
    }

    public class_2244(class_2251 settings) {
        super(settings);
        // Part left unset; Minecraft's BedBlock defaults it to foot.
        method_9590(method_9564().method_11657(field_9968, false));
    }

    /** The bed's outline (and so its collision): 9/16 of a block high. */
    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return method_9541(0.0, 0.0, 0.0, 16.0, 9.0, 16.0);
    }
}
