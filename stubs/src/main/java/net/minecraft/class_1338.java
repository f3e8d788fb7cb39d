// Stand-in for Minecraft's FleeEntityGoal (class_1338): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;
import org.jetbrains.annotations.Nullable;

public class class_1338<T extends class_1309> extends class_1352 {
    protected final class_1314 field_6391;
    private final double field_6385;
    private final double field_6395;
    @Nullable protected T field_6390;
    protected final float field_6386;
    @Nullable protected class_11 field_6387;
    protected final class_1408 field_6394;
    protected final Class<T> field_6392;

    public class_1338(class_1314 mob, Class<T> fleeFromType, float distance, double slowSpeed, double fastSpeed) {
        this.field_6391 = mob;
        this.field_6392 = fleeFromType;
        this.field_6386 = distance;
        this.field_6385 = slowSpeed;
        this.field_6395 = fastSpeed;
        this.field_6394 = mob.method_5942();
        method_6265(EnumSet.of(class_4134.field_18405));
    }

    @Override
    public boolean method_6264() {
        // Takes the nearest living entity of the type in the box; Minecraft's FleeEntityGoal also
        // applies a range-limited target predicate and by default ignores creative and spectator
        // players.
        field_6390 = field_6391.method_37908().method_8390(field_6392, field_6391.method_5829().method_1009(field_6386, 3.0, field_6386), e -> e.method_5805())
                .stream().min((a, b) -> Double.compare(a.method_5858(field_6391), b.method_5858(field_6391))).orElse(null);
        if (field_6390 == null) return false;
        class_243 away = class_5532.method_31511(field_6391, 16, 7, field_6390.method_19538());
        if (away == null || field_6390.method_5649(away.field_1352, away.field_1351, away.field_1350) < field_6390.method_5858(field_6391)) return false;
        field_6387 = field_6394.method_6348(class_2338.method_49637(away.field_1352, away.field_1351, away.field_1350), 0);
        return field_6387 != null;
    }

    @Override
    public boolean method_6266() { return !field_6394.method_6357(); }

    @Override
    public void method_6269() { field_6394.method_6334(field_6387, field_6385); }

    @Override
    public void method_6270() { field_6390 = null; }

    @Override
    public void method_6268() {
        if (field_6390 != null) field_6391.method_5942().method_6344(field_6391.method_5858(field_6390) < 49.0 ? field_6395 : field_6385);
    }
}
