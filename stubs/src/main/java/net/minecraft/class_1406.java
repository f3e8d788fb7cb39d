// Stand-in for Minecraft's AttackWithOwnerGoal (class_1406): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;
import org.jetbrains.annotations.Nullable;

public class class_1406 extends class_1352 {
    private final class_1321 field_6666;
    @Nullable private class_1309 field_6667;
    private int field_6665;

    public class_1406(class_1321 tameable) {
        this.field_6666 = tameable;
        method_6265(EnumSet.of(class_4134.field_18408));
    }

    @Override
    public boolean method_6264() {
        if (!field_6666.method_6181() || field_6666.method_24345()) return false;
        class_1309 owner = field_6666.method_35057();
        if (owner == null) return false;
        field_6667 = owner.method_6052();
        // Unlike Minecraft, no check is made here on whether the tameable may join its owner
        // against this target.
        return owner.method_6083() != field_6665 && field_6667 != null && field_6666.method_18395(field_6667);
    }

    @Override
    public void method_6269() {
        field_6666.method_5980(field_6667);
        class_1309 owner = field_6666.method_35057();
        if (owner != null) field_6665 = owner.method_6083();
    }

    @Override
    public boolean method_6266() {
        class_1309 target = field_6666.method_5968();
        return target != null && field_6666.method_18395(target);
    }

    @Override
    public void method_6270() { field_6666.method_5980(null); }
}
