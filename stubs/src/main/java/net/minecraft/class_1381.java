// Stand-in for Minecraft's ProjectileAttackGoal (class_1381): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;
import org.jetbrains.annotations.Nullable;

public class class_1381 extends class_1352 {
    private final class_1308 field_6583;
    private final class_1603 field_6582;
    @Nullable private class_1309 field_6580;
    private int field_6581 = -1;
    private final double field_6586;
    private int field_6579;
    private final int field_6578;
    private final int field_6577;
    private final float field_6585;

    public class_1381(class_1603 mob, double mobSpeed, int intervalTicks, float maxShootRange) {
        this(mob, mobSpeed, intervalTicks, intervalTicks, maxShootRange);
    }

    public class_1381(class_1603 mob, double mobSpeed, int minIntervalTicks, int maxIntervalTicks, float maxShootRange) {
        if (!(mob instanceof class_1308 living)) throw new IllegalArgumentException("ArrowAttackGoal requires Mob implements RangedAttackMob");
        this.field_6582 = mob;
        this.field_6583 = living;
        this.field_6586 = mobSpeed;
        this.field_6578 = minIntervalTicks;
        this.field_6577 = maxIntervalTicks;
        this.field_6585 = maxShootRange;
        method_6265(EnumSet.of(class_4134.field_18405, class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        class_1309 target = field_6583.method_5968();
        if (target == null || !target.method_5805()) return false;
        field_6580 = target;
        return true;
    }

    @Override
    public boolean method_6266() { return method_6264() || field_6580 != null && field_6580.method_5805() && !field_6583.method_5942().method_6357(); }

    @Override
    public void method_6270() {
        field_6580 = null;
        field_6579 = 0;
        field_6581 = -1;
    }

    @Override
    public boolean method_38846() { return true; }

    @Override
    public void method_6268() {
        if (field_6580 == null) return;
        double distance = field_6583.method_5649(field_6580.method_23317(), field_6580.method_23318(), field_6580.method_23321());
        boolean visible = field_6583.method_5985().method_6369(field_6580);
        field_6579 = visible ? field_6579 + 1 : 0;
        if (distance <= field_6585 * field_6585 && field_6579 >= 5) field_6583.method_5942().method_6340();
        else field_6583.method_5942().method_6335(field_6580, field_6586);
        field_6583.method_5988().method_6226(field_6580, 30.0F, 30.0F);
        if (--field_6581 == 0) {
            if (!visible) return;
            float ratio = (float) Math.sqrt(distance) / field_6585;
            field_6582.method_7105(field_6580, class_3532.method_15363(ratio, 0.1F, 1.0F));
            field_6581 = class_3532.method_15375(ratio * (field_6577 - field_6578) + field_6578);
        } else if (field_6581 < 0) {
            field_6581 = class_3532.method_15375(class_3532.method_16439((float) Math.sqrt(distance) / field_6585, field_6578, field_6577));
        }
    }
}
