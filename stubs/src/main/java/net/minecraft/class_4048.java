// Stand-in for Minecraft's EntityDimensions (class_4048): the members this mod calls, with plain behaviour.
package net.minecraft;

public record class_4048(float comp_2185, float comp_2186, float comp_2187, boolean comp_2189) {
    public static class_4048 method_18384(float width, float height) { return new class_4048(width, height, height * 0.85F, false); }

    public static class_4048 method_18385(float width, float height) { return new class_4048(width, height, height * 0.85F, true); }

    public class_4048 method_55685(float eyeHeight) { return new class_4048(comp_2185, comp_2186, eyeHeight, comp_2189); }

    public class_4048 method_18383(float ratio) { return method_19539(ratio, ratio); }

    public class_4048 method_19539(float widthRatio, float heightRatio) {
        if (comp_2189 || widthRatio == 1.0F && heightRatio == 1.0F) return this;
        return new class_4048(comp_2185 * widthRatio, comp_2186 * heightRatio, comp_2187 * heightRatio, false);
    }

    public class_238 method_30757(class_243 pos) { return method_30231(pos.field_1352, pos.field_1351, pos.field_1350); }

    public class_238 method_30231(double x, double y, double z) {
        double half = comp_2185 / 2.0;
        return new class_238(x - half, y, z - half, x + half, y + comp_2186, z + half);
    }
}
