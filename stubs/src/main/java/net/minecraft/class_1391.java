// Stand-in for Minecraft's TemptGoal (class_1391): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;

public class class_1391 extends class_1352 {
    protected final class_1314 field_6616;
    private final double field_6615;
    @Nullable protected class_1657 field_6617;
    private int field_6612;
    private boolean field_6613;
    private final Predicate<class_1799> field_6622;
    private final boolean field_6620;

    /**
     * The scare flag is stored but never read here, while in Minecraft a tempting player who moves
     * or turns nearby ends the goal.
     */
    public class_1391(class_1314 mob, double speed, Predicate<class_1799> foodPredicate, boolean canBeScared) {
        this.field_6616 = mob;
        this.field_6615 = speed;
        this.field_6622 = foodPredicate;
        this.field_6620 = canBeScared;
        method_6265(EnumSet.of(class_4134.field_18405, class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (field_6612 > 0) {
            field_6612--;
            return false;
        }
        field_6617 = field_6616.method_37908().method_18460(field_6616, 10.0);
        if (field_6617 != null && !method_6312(field_6617)) field_6617 = null;
        return field_6617 != null;
    }

    private boolean method_6312(class_1309 entity) {
        return field_6622.test(entity.method_6047()) || field_6622.test(entity.method_6079());
    }

    @Override
    public void method_6269() { field_6613 = true; }

    @Override
    public void method_6270() {
        field_6617 = null;
        field_6616.method_5942().method_6340();
        field_6612 = method_38848(100);
        field_6613 = false;
    }

    @Override
    public void method_6268() {
        if (field_6617 == null) return;
        field_6616.method_5988().method_6226(field_6617, field_6616.method_20240() + 20, field_6616.method_5978());
        if (field_6616.method_5858(field_6617) < 6.25) field_6616.method_5942().method_6340();
        else field_6616.method_5942().method_6335(field_6617, field_6615);
    }
}
