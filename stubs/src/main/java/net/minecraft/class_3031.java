// Stand-in for Minecraft's Feature (class_3031): the members this mod calls, with plain behaviour.
package net.minecraft;

public abstract class class_3031<FC> {
    public static boolean method_23396(class_2680 state) {
        return state.method_26164(class_3481.field_29822);
    }
}
