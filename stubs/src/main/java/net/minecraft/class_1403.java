// Stand-in for Minecraft's TrackOwnerAttackerGoal (class_1403): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;
import org.jetbrains.annotations.Nullable;

public class class_1403 extends class_1352 {
    private final class_1321 field_6654;
    @Nullable private class_1309 field_6655;
    private int field_6653;

    public class_1403(class_1321 tameable) {
        this.field_6654 = tameable;
        method_6265(EnumSet.of(class_4134.field_18408));
    }

    @Override
    public boolean method_6264() {
        if (!field_6654.method_6181() || field_6654.method_24345()) return false;
        class_1309 owner = field_6654.method_35057();
        if (owner == null) return false;
        field_6655 = owner.method_6065();
        // Minecraft also asks the tameable whether it may attack that target alongside its owner;
        // this stub never does.
        return owner.method_6117() != field_6653 && field_6655 != null && field_6654.method_18395(field_6655);
    }

    @Override
    public void method_6269() {
        field_6654.method_5980(field_6655);
        class_1309 owner = field_6654.method_35057();
        if (owner != null) field_6653 = owner.method_6117();
    }

    @Override
    public boolean method_6266() {
        class_1309 target = field_6654.method_5968();
        return target != null && field_6654.method_18395(target);
    }

    @Override
    public void method_6270() { field_6654.method_5980(null); }
}
