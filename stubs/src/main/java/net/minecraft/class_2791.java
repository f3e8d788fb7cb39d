// Stand-in for Minecraft's Chunk (class_2791): the members this mod calls, with plain behaviour.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public abstract class class_2791 implements class_1922, class_5539 {
    protected final class_1923 field_34538;
    protected final class_5539 field_34544;
    protected final class_2826[] field_34545;
    protected final Map<class_2338, class_2586> field_34543 = new HashMap<>();
    private final Map<class_3195, class_3449> field_34552 = new HashMap<>();
    private final Map<class_3195, LongSet> field_34553 = new HashMap<>();

    protected class_2791(class_1923 pos, class_5539 heightLimitView) {
        this.field_34538 = pos;
        this.field_34544 = heightLimitView;
        this.field_34545 = new class_2826[Math.max(0, heightLimitView.method_31605() + 15 >> 4)];
        for (int i = 0; i < field_34545.length; i++) {
            field_34545[i] = new class_2826();
        }
    }

    public class_1923 method_12004() {
        return field_34538;
    }

    @Override
    public int method_31607() {
        return field_34544.method_31607();
    }

    @Override
    public int method_31600() {
        return field_34544.method_31600();
    }

    public class_2826 method_38259(int index) {
        return field_34545[index];
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        int y = pos.method_10264();
        if (y < method_31607() || y >= method_31600()) {
            return class_2246.field_10124.method_9564();
        }
        return field_34545[method_31602(y)].method_12254(pos.method_10263() & 15, y & 15, pos.method_10260() & 15);
    }

    @Nullable
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        int y = pos.method_10264();
        if (y < method_31607() || y >= method_31600()) {
            return null;
        }
        class_2680 previous = field_34545[method_31602(y)].method_12256(pos.method_10263() & 15, y & 15, pos.method_10260() & 15, state);
        if (previous == state) {
            return null;
        }
        if (!previous.method_27852(state.method_26204())) {
            field_34543.remove(pos.method_10062());
            if (state.method_26204() instanceof class_2237 provider) {
                class_2586 blockEntity = provider.method_10123(pos.method_10062(), state);
                if (blockEntity != null) {
                    field_34543.put(pos.method_10062(), blockEntity);
                }
            }
        }
        return previous;
    }

    @Nullable
    @Override
    public class_2586 method_8321(class_2338 pos) {
        return field_34543.get(pos);
    }

    /**
     * Scans the column downward on every call. The game reads a heightmap that the chunk keeps up
     * to date instead. Both give the top matching block's y, or the bottom minus one for an empty
     * column.
     */
    public int method_12005(class_2902.class_2903 type, int x, int z) {
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int y = method_31600() - 1; y >= method_31607(); y--) {
            if (type.method_16402().test(method_8320(pos.method_10103(x, y, z)))) {
                return y;
            }
        }
        return method_31607() - 1;
    }

    /**
     * Returns the live map, which callers can change. The game's chunk hands out an unmodifiable
     * view and fills it through a setter.
     */
    public Map<class_3195, class_3449> method_12016() {
        return field_34552;
    }

    @Nullable
    public class_3449 method_12181(class_3195 structure) {
        return field_34552.get(structure);
    }

    public LongSet method_12180(class_3195 structure) {
        return field_34553.getOrDefault(structure, LongSets.EMPTY_SET);
    }

    public Map<class_3195, LongSet> method_12179() {
        return field_34553;
    }

    public void method_38257(class_6780 supplier, class_6544.class_6552 sampler) {
        int quartX = class_5742.method_33100(field_34538.method_8326());
        int quartZ = class_5742.method_33100(field_34538.method_8328());
        for (int index = 0; index < field_34545.length; index++) {
            int quartY = class_5742.method_33100(method_31607() + index * 16);
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    for (int z = 0; z < 4; z++) {
                        field_34545[index].setBiome(x, y, z, supplier.method_38109(quartX + x, quartY + y, quartZ + z, sampler));
                    }
                }
            }
        }
    }
}
