// Stand-in for Minecraft's AnimalMateGoal (class_1341): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;
import org.jetbrains.annotations.Nullable;

public class class_1341 extends class_1352 {
    protected final class_1429 field_6404;
    protected final class_1937 field_6405;
    @Nullable protected class_1429 field_6406;
    private int field_6402;
    private final double field_6407;

    public class_1341(class_1429 animal, double speed) {
        this.field_6404 = animal;
        this.field_6405 = animal.method_37908();
        this.field_6407 = speed;
        method_6265(EnumSet.of(class_4134.field_18405, class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        if (!field_6404.method_6479()) return false;
        field_6406 = method_6250();
        return field_6406 != null;
    }

    @Override
    public boolean method_6266() { return field_6406 != null && field_6406.method_5805() && field_6406.method_6479() && field_6402 < 60; }

    @Override
    public void method_6270() {
        field_6406 = null;
        field_6402 = 0;
    }

    @Override
    public void method_6268() {
        if (field_6406 == null) return;
        field_6404.method_5988().method_6226(field_6406, 10.0F, field_6404.method_5978());
        field_6404.method_5942().method_6335(field_6406, field_6407);
        field_6402++;
        if (field_6402 >= method_38847(60) && field_6404.method_5858(field_6406) < 9.0) method_6249();
    }

    @Nullable
    private class_1429 method_6250() {
        class_1429 best = null;
        double distance = Double.MAX_VALUE;
        for (class_1429 other : field_6405.method_8390(field_6404.getClass(), field_6404.method_5829().method_1014(8.0), e -> true)) {
            if (field_6404.method_6474(other) && field_6404.method_5858(other) < distance) {
                best = other;
                distance = field_6404.method_5858(other);
            }
        }
        return best;
    }

    protected void method_6249() {
        if (field_6405 instanceof class_3218 world && field_6406 != null) field_6404.method_24650(world, field_6406);
    }
}
