// Stand-in for Minecraft's FlyGoal (class_1395): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1395 extends class_1394 {
    public class_1395(class_1314 mob, double speed) { super(mob, speed); }

    @Nullable
    @Override
    protected class_243 method_6302() {
        // Unlike Minecraft, this stub does not search for trees.
        class_243 target = class_5534.method_31527(field_6566, 8, 7);
        return target == null ? null : target.method_1031(0.0, 1.0 + field_6566.method_59922().method_43048(3), 0.0);
    }
}
