// Stand-in for Minecraft's GoToWalkTargetGoal (class_1370): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;

public class class_1370 extends class_1352 {
    private final class_1314 field_6536;
    private double field_6535;
    private double field_6534;
    private double field_6533;
    private final double field_6537;

    public class_1370(class_1314 mob, double speed) {
        this.field_6536 = mob;
        this.field_6537 = speed;
        method_6265(EnumSet.of(class_4134.field_18405));
    }

    @Override
    public boolean method_6264() {
        if (!field_6536.method_18410() || field_6536.method_18407(field_6536.method_24515())) return false;
        // Heads straight for the home position; Minecraft's goal picks a random point up to 16
        // blocks toward it.
        class_243 target = class_243.method_24955(field_6536.method_18412());
        field_6535 = target.field_1352;
        field_6534 = target.field_1351;
        field_6533 = target.field_1350;
        return true;
    }

    @Override
    public boolean method_6266() { return !field_6536.method_5942().method_6357(); }

    @Override
    public void method_6269() { field_6536.method_5942().method_6337(field_6535, field_6534, field_6533, field_6537); }
}
