// Stand-in for Minecraft's WorldView (class_4538): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public interface class_4538 extends class_1922, class_5539 {
    class_5455 method_30349();

    class_7699 method_45162();

    class_6880<class_1959> method_23753(class_2338 pos);

    @Nullable
    class_2791 method_8402(int chunkX, int chunkZ, class_2806 status, boolean create);

    /**
     * Every chunk counts as loaded in this stub; a real world view answers from the chunks it has
     * loaded.
     */
    default boolean method_8393(int chunkX, int chunkZ) {
        return true;
    }

    default boolean method_22340(class_2338 pos) {
        return method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    default boolean method_22343(class_2338 min, class_2338 max) {
        for (int x = min.method_10263() >> 4; x <= max.method_10263() >> 4; x++) {
            for (int z = min.method_10260() >> 4; z <= max.method_10260() >> 4; z++) {
                if (!method_8393(x, z)) return false;
            }
        }
        return true;
    }

    default boolean method_22347(class_2338 pos) {
        return method_8320(pos).method_26215();
    }

    default boolean method_22345(class_238 box) {
        for (class_2338 pos : class_2338.method_10094((int) Math.floor(box.field_1323), (int) Math.floor(box.field_1322),
                (int) Math.floor(box.field_1321), (int) Math.ceil(box.field_1320) - 1, (int) Math.ceil(box.field_1325) - 1,
                (int) Math.ceil(box.field_1324) - 1)) {
            if (!method_8316(pos).method_15769()) return true;
        }
        return false;
    }

    /**
     * Sky visibility comes from scanning up for non-air blocks here, not from sky light as in
     * Minecraft.
     */
    default boolean method_8311(class_2338 pos) {
        for (int y = pos.method_10264() + 1; y < method_31600(); y++) {
            if (!method_8320(new class_2338(pos.method_10263(), y, pos.method_10260())).method_26215()) return false;
        }
        return true;
    }

    /**
     * Block light is never counted; Minecraft reads the lighting engine for this.
     */
    default int method_22335(class_2338 pos, int ambientDarkness) {
        return method_8311(pos) ? Math.max(0, 15 - ambientDarkness) : 0;
    }

    default Iterable<class_265> method_20812(@Nullable class_1297 entity, class_238 box) {
        List<class_265> shapes = new ArrayList<>();
        for (class_2338 pos : class_2338.method_10094((int) Math.floor(box.field_1323) - 1, (int) Math.floor(box.field_1322) - 1,
                (int) Math.floor(box.field_1321) - 1, (int) Math.floor(box.field_1320) + 1, (int) Math.floor(box.field_1325) + 1,
                (int) Math.floor(box.field_1324) + 1)) {
            class_2680 state = method_8320(pos);
            if (state.method_26215()) continue;
            class_265 shape = state.method_26194(this, pos, entity == null ? class_3726.method_16194() : class_3726.method_16195(entity))
                    .method_1096(pos.method_10263(), pos.method_10264(), pos.method_10260());
            for (class_238 part : shape.method_1090()) {
                if (part.method_994(box)) {
                    shapes.add(shape);
                    break;
                }
            }
        }
        return shapes;
    }

    default boolean method_52569(@Nullable class_1297 entity, class_238 box) {
        return !method_20812(entity, box).iterator().hasNext();
    }

    /**
     * The heightmap type is ignored; the first non-air block from the top is used.
     */
    default int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        for (int y = method_31600() - 1; y >= method_31607(); y--) {
            if (!method_8320(new class_2338(x, y, z)).method_26215()) return y + 1;
        }
        return method_31607();
    }
}
