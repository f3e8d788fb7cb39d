// Stand-in for Minecraft's EscapeDangerGoal (class_1374): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;

public class class_1374 extends class_1352 {
    protected final class_1314 field_6549;
    protected final double field_6548;
    protected double field_6547;
    protected double field_6546;
    protected double field_6550;
    protected boolean field_23227;

    public class_1374(class_1314 mob, double speed) {
        this.field_6549 = mob;
        this.field_6548 = speed;
        method_6265(EnumSet.of(class_4134.field_18405));
    }

    @Override
    public boolean method_6264() {
        // When burning, Minecraft's EscapeDangerGoal first heads for water within 5 blocks; this
        // stub always picks a random spot.
        if (!method_26336()) return false;
        return method_6301();
    }

    protected boolean method_26336() {
        return field_6549.method_6065() != null && field_6549.field_6012 - field_6549.method_6117() < 100 || field_6549.method_5809();
    }

    protected boolean method_6301() {
        class_243 target = class_5534.method_31527(field_6549, 5, 4);
        if (target == null) return false;
        field_6547 = target.field_1352;
        field_6546 = target.field_1351;
        field_6550 = target.field_1350;
        return true;
    }

    @Override
    public void method_6269() {
        field_6549.method_5942().method_6337(field_6547, field_6546, field_6550, field_6548);
        field_23227 = true;
    }

    @Override
    public void method_6270() { field_23227 = false; }

    @Override
    public boolean method_6266() { return !field_6549.method_5942().method_6357(); }
}
