// Stand-in for Minecraft's ActiveTargetGoal (class_1400): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;

public class class_1400<T extends class_1309> extends class_1352 {
    protected final class_1308 field_6660;
    protected final Class<T> field_6643;
    protected final int field_6641;
    private final boolean checkVisibility;
    @Nullable private final Predicate<class_1309> predicate;
    @Nullable protected class_1309 field_6644;

    public class_1400(class_1308 mob, Class<T> targetClass, boolean checkVisibility) { this(mob, targetClass, 10, checkVisibility, false, null); }

    public class_1400(class_1308 mob, Class<T> targetClass, boolean checkVisibility, @Nullable Predicate<class_1309> predicate) {
        this(mob, targetClass, 10, checkVisibility, false, predicate);
    }

    /**
     * The navigation-check argument is dropped in this stub; Minecraft uses it to skip targets the
     * mob cannot path near.
     */
    public class_1400(class_1308 mob, Class<T> targetClass, int reciprocalChance, boolean checkVisibility, boolean checkCanNavigate,
            @Nullable Predicate<class_1309> predicate) {
        this.field_6660 = mob;
        this.field_6643 = targetClass;
        this.field_6641 = method_38848(reciprocalChance);
        this.checkVisibility = checkVisibility;
        this.predicate = predicate;
        method_6265(EnumSet.of(class_4134.field_18408));
    }

    @Override
    public boolean method_6264() {
        if (field_6641 > 0 && field_6660.method_59922().method_43048(field_6641) != 0) return false;
        method_18415();
        return field_6644 != null;
    }

    protected double method_6326() { return field_6660.method_45325(class_5134.field_23717); }

    protected class_238 method_6321(double distance) { return field_6660.method_5829().method_1009(distance, 4.0, distance); }

    protected void method_18415() {
        field_6644 = field_6660.method_37908().method_8390(field_6643, method_6321(method_6326()), this::valid).stream()
                .min((a, b) -> Double.compare(a.method_5858(field_6660), b.method_5858(field_6660))).orElse(null);
    }

    private boolean valid(class_1309 candidate) {
        return candidate != field_6660 && field_6660.method_18395(candidate) && (predicate == null || predicate.test(candidate))
                && (!checkVisibility || field_6660.method_5985().method_6369(candidate));
    }

    @Override
    public void method_6269() { field_6660.method_5980(field_6644); }

    @Override
    public boolean method_6266() {
        class_1309 target = field_6660.method_5968();
        double range = method_6326();
        // Losing sight never ends the goal here, whereas Minecraft drops a target left unseen too
        // long when visibility is checked.
        return target != null && field_6660.method_18395(target) && field_6660.method_5858(target) <= range * range;
    }

    @Override
    public void method_6270() {
        field_6660.method_5980(null);
        field_6644 = null;
    }
}
