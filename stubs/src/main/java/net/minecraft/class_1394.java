// Stand-in for Minecraft's WanderAroundFarGoal (class_1394): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;
import org.jetbrains.annotations.Nullable;

public class class_1394 extends class_1352 {
    protected final class_1314 field_6566;
    protected double field_6563;
    protected double field_6562;
    protected double field_6561;
    protected final double field_6567;
    protected int field_6564 = 120;
    protected boolean field_6565;
    protected final float field_6626;

    public class_1394(class_1314 mob, double speed) { this(mob, speed, 0.001F); }

    public class_1394(class_1314 mob, double speed, float probability) {
        this.field_6566 = mob;
        this.field_6567 = speed;
        this.field_6626 = probability;
        method_6265(EnumSet.of(class_4134.field_18405));
    }

    @Override
    public boolean method_6264() {
        if (field_6566.method_5782()) return false;
        if (!field_6565 && field_6566.method_59922().method_43048(method_38848(field_6564)) != 0) return false;
        class_243 target = method_6302();
        if (target == null) return false;
        field_6563 = target.field_1352;
        field_6562 = target.field_1351;
        field_6561 = target.field_1350;
        field_6565 = false;
        return true;
    }

    @Nullable
    protected class_243 method_6302() {
        // Where the far target fails in water, or the roll falls under the probability, this stub
        // gives null; Minecraft falls back to an ordinary short wander target.
        if (field_6566.method_5816()) return class_5534.method_31527(field_6566, 15, 7);
        return field_6566.method_59922().method_43057() >= field_6626 ? class_5534.method_31527(field_6566, 10, 7) : null;
    }

    @Override
    public boolean method_6266() { return !field_6566.method_5942().method_6357() && !field_6566.method_5782(); }

    @Override
    public void method_6269() { field_6566.method_5942().method_6337(field_6563, field_6562, field_6561, field_6567); }

    @Override
    public void method_6270() {
        field_6566.method_5942().method_6340();
        super.method_6270();
    }

    public void method_6303(int chance) { field_6564 = chance; }
}
