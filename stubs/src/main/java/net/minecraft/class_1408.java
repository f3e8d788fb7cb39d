// Stand-in for Minecraft's EntityNavigation (class_1408): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.Set;
import org.jetbrains.annotations.Nullable;

public abstract class class_1408 {
    protected final class_1308 field_6684;
    protected final class_1937 field_6677;
    @Nullable protected class_11 field_6681;
    protected double field_6668;
    protected float field_6683 = 0.5F;
    protected class_8 field_6678;
    private final class_13 pathNodeNavigator;

    public class_1408(class_1308 entity, class_1937 world) {
        this.field_6684 = entity;
        this.field_6677 = world;
        this.pathNodeNavigator = method_6336(class_3532.method_15357(entity.method_45325(class_5134.field_23717) * 16.0));
    }

    /** The path finder over the land node maker, doors open to it; the navigations that have none of their own use it. */
    protected class_13 method_6336(int range) {
        field_6678 = new class_14();
        field_6678.method_15(true);
        return new class_13(field_6678, range);
    }

    protected abstract boolean method_6358();

    protected class_243 method_6347() { return field_6684.method_19538(); }

    @Nullable
    public class_11 method_6348(class_2338 target, int distance) { return method_18416(Set.of(target), 8, false, distance, (float) field_6684.method_45325(class_5134.field_23717)); }

    @Nullable
    public class_11 method_6349(class_1297 entity, int distance) { return method_6348(entity.method_24515(), distance); }

    @Nullable
    protected class_11 method_18416(Set<class_2338> positions, int range, boolean useHeadPos, int distance, float followRange) {
        if (positions.isEmpty() || !method_6358()) return null;
        if (field_6681 != null && !field_6681.method_46() && positions.contains(field_6681.method_48())) return field_6681;
        class_2338 from = useHeadPos ? field_6684.method_24515().method_10084() : field_6684.method_24515();
        int r = (int) (followRange + range);
        class_1950 region = new class_1950(field_6677, from.method_10069(-r, -r, -r), from.method_10069(r, r, r));
        return pathNodeNavigator.method_52(region, field_6684, positions, followRange, distance, 1.0F);
    }

    public boolean method_6337(double x, double y, double z, double speed) { return method_6334(method_6348(class_2338.method_49637(x, y, z), 1), speed); }

    public boolean method_58160(double x, double y, double z, int distance, double speed) {
        return method_6334(method_6348(class_2338.method_49637(x, y, z), distance), speed);
    }

    public boolean method_6335(class_1297 entity, double speed) { return method_6334(method_6349(entity, 1), speed); }

    public boolean method_6334(@Nullable class_11 path, double speed) {
        if (path == null) {
            field_6681 = null;
            return false;
        }
        if (!path.method_41(field_6681)) field_6681 = path;
        if (method_6357()) return false;
        field_6668 = speed;
        return true;
    }

    @Nullable
    public class_11 method_6345() { return field_6681; }

    public void method_6344(double speed) { field_6668 = speed; }

    /**
     * Minecraft's tick also recalculates paths when blocks change and skips a node the mob is
     * falling onto; this stub only steers toward the current node.
     */
    public void method_6360() {
        if (method_6357()) return;
        if (method_6358()) method_6339();
        if (method_6357()) return;
        class_243 next = field_6681.method_49(field_6684);
        field_6684.method_5962().method_6239(next.field_1352, method_38065(next), next.field_1350, field_6668);
    }

    protected double method_38065(class_243 pos) { return pos.field_1351; }

    protected void method_6339() {
        class_243 pos = method_6347();
        float width = field_6684.method_17681();
        field_6683 = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        class_243 node = field_6681.method_49(field_6684);
        if (Math.abs(field_6684.method_23317() - node.field_1352) < field_6683 && Math.abs(field_6684.method_23321() - node.field_1350) < field_6683
                && Math.abs(field_6684.method_23318() - node.field_1351) < 1.0) {
            field_6681.method_44();
        }
        method_6346(pos);
    }

    /**
     * Empty in this stub; Minecraft uses this step to notice a mob stuck on its path and stop
     * navigating.
     */
    protected void method_6346(class_243 currentPos) { }

    public boolean method_31267() {
        if (field_6681 == null || field_6681.method_38() == 0) return false;
        class_243 start = field_6681.method_47(field_6684, 0);
        return field_6684.method_19538().method_1025(start) < 4.0;
    }

    protected boolean method_48158(class_7 type) { return type != class_7.field_22; }

    protected boolean method_6341(class_243 origin, class_243 target) { return false; }

    /**
     * Any non-air block below counts here, where Minecraft needs an opaque full cube.
     */
    public boolean method_6333(class_2338 pos) { return !field_6677.method_8320(pos.method_10074()).method_26215(); }

    public boolean method_6357() { return field_6681 == null || field_6681.method_46(); }

    public void method_6340() { field_6681 = null; }

    public void method_6354(boolean canSwim) { field_6678.method_14(canSwim); }
}
