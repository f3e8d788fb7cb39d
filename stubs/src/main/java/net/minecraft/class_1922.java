// Stand-in for Minecraft's BlockView (class_1922): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    @Nullable
    class_2586 method_8321(class_2338 pos);

    default class_3610 method_8316(class_2338 pos) {
        return method_8320(pos).method_26227();
    }

    /**
     * Samples the ray every quarter block, not every block crossed as in Minecraft, so a clipped
     * corner can be missed; a fluid counts as a full cube.
     */
    default class_3965 method_17742(class_3959 context) {
        class_243 start = context.start, end = context.end;
        class_243 delta = end.method_1020(start);
        int steps = (int) Math.ceil(delta.method_1033() * 4.0) + 1;
        class_2338 last = null;
        for (int i = 0; i <= steps; i++) {
            class_2338 pos = class_2338.method_49638(start.method_1019(delta.method_1021(i / (double) steps)));
            if (pos.equals(last)) continue;
            last = pos;
            class_2680 state = method_8320(pos);
            class_3965 hit = context.shape(state, this, pos).method_1092(start, end, pos);
            if (hit == null && context.fluidHandling.handled(method_8316(pos))) {
                hit = class_259.method_1078(new class_238(0, 0, 0, 1, 1, 1)).method_1092(start, end, pos);
            }
            if (hit != null) return hit;
        }
        return class_3965.method_17778(end, class_2350.method_10142(delta.field_1352, delta.field_1351, delta.field_1350).method_10153(),
                class_2338.method_49638(end));
    }
}
