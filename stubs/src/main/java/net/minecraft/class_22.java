// Stand-in for Minecraft's MapState (class_22): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_22 extends class_18 {
    public static final class_9331<Map<String, Decoration>> DECORATIONS = class_2378.method_10230(class_7923.field_49658,
            class_2960.method_60656("map_decorations"), class_9331.<Map<String, Decoration>>method_57873().method_57880());

    public final int field_116;
    public final int field_115;
    public final class_5321<class_1937> field_118;
    public final byte field_119;
    public final boolean field_17403;
    private final boolean showDecorations;
    private final boolean unlimitedTracking;
    public byte[] colors = new byte[128 * 128];

    private class_22(int centerX, int centerZ, byte scale, boolean showDecorations, boolean unlimitedTracking, boolean locked,
                     class_5321<class_1937> dimension) {
        this.field_116 = centerX;
        this.field_115 = centerZ;
        this.field_119 = scale;
        this.showDecorations = showDecorations;
        this.unlimitedTracking = unlimitedTracking;
        this.field_17403 = locked;
        this.field_118 = dimension;
    }

    public static class_22 method_32363(double x, double z, byte scale, boolean showDecorations, boolean unlimitedTracking,
                                        class_5321<class_1937> dimension) {
        int size = 128 * (1 << scale);
        int centerX = Math.floorDiv((int) Math.floor(x) + 64, size) * size + size / 2 - 64;
        int centerZ = Math.floorDiv((int) Math.floor(z) + 64, size) * size + size / 2 - 64;
        return new class_22(centerX, centerZ, scale, showDecorations, unlimitedTracking, false, dimension);
    }

    public static class_22 method_32371(class_2487 nbt, class_7225.class_7874 registries) {
        class_2960 dimension = class_2960.method_12829(nbt.method_10558("dimension"));
        class_22 state = new class_22(nbt.method_10550("xCenter"), nbt.method_10550("zCenter"),
                (byte) Math.max(0, Math.min(nbt.method_10571("scale"), 4)), !nbt.method_10545("trackingPosition") || nbt.method_10577("trackingPosition"),
                nbt.method_10577("unlimitedTracking"), nbt.method_10577("locked"),
                class_5321.method_29179(class_7924.field_41223, dimension != null ? dimension : class_2960.method_60656("overworld")));
        byte[] colors = nbt.method_10547("colors");
        if (colors.length == state.colors.length) state.colors = colors;
        return state;
    }

    @Override
    public class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries) {
        // No banner or frame markers are written here, unlike Minecraft's map data, which also
        // saves them.
        nbt.method_10582("dimension", field_118.method_29177().toString());
        nbt.method_10569("xCenter", field_116);
        nbt.method_10569("zCenter", field_115);
        nbt.method_10567("scale", field_119);
        nbt.method_10570("colors", colors.clone());
        nbt.method_10556("trackingPosition", showDecorations);
        nbt.method_10556("unlimitedTracking", unlimitedTracking);
        nbt.method_10556("locked", field_17403);
        return nbt;
    }

    public boolean method_32365(int x, int z, byte color) {
        int index = x + z * 128;
        if (colors[index] == color) return false;
        colors[index] = color;
        // Only the saved-data dirty flag is raised; Minecraft also marks the changed pixel so that
        // players holding the map are sent it.
        method_80();
        return true;
    }

    public static void method_110(class_1799 stack, class_2338 pos, String id, class_6880<class_20> type) {
        Map<String, Decoration> decorations = new LinkedHashMap<>(stack.method_57825(DECORATIONS, Map.of()));
        decorations.put(id, new Decoration(type, pos.method_10263(), pos.method_10260(), 180.0F));
        stack.method_57379(DECORATIONS, decorations);
    }

    public record Decoration(class_6880<class_20> type, double x, double z, float rotation) {
    }
}
