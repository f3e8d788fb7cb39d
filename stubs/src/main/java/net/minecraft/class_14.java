// Stand-in for Minecraft's LandPathNodeMaker (class_14): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_14 extends class_8 {
    @Nullable
    @Override
    public class_9 method_21() { return method_43415(field_33.method_24515()); }

    protected class_9 method_43415(class_2338 pos) {
        class_9 node = method_27137(pos);
        node.field_41 = method_25(field_49416, pos.method_10263(), pos.method_10264(), pos.method_10260(), field_33);
        node.field_43 = field_33.method_5947(node.field_41);
        return node;
    }

    @Override
    public int method_18(class_9[] successors, class_9 node) {
        int count = 0;
        // Only the four sides, each one block level, up or down, are tried; Minecraft also adds
        // diagonal steps and longer falls.
        int[][] steps = {{0, 1}, {-1, 0}, {1, 0}, {0, -1}};
        for (int[] step : steps) {
            for (int dy : new int[] {0, 1, -1}) {
                int x = node.field_40 + step[0], y = node.field_39 + dy, z = node.field_38 + step[1];
                class_7 type = method_25(field_49416, x, y, z, field_33);
                float penalty = field_33.method_5947(type);
                if (type == class_7.field_12 && penalty >= 0.0F) {
                    class_9 next = method_13(x, y, z);
                    next.field_41 = type;
                    next.field_43 = Math.max(next.field_43, penalty);
                    if (!next.field_42 && count < successors.length) successors[count++] = next;
                    break;
                }
            }
        }
        return count;
    }

    protected boolean method_29579(class_9 node, @Nullable class_9 xNode, @Nullable class_9 zNode) {
        return xNode != null && zNode != null && xNode.field_43 >= 0.0F && zNode.field_43 >= 0.0F;
    }

    @Override
    public class_7 method_17(class_9316 context, int x, int y, int z) {
        class_2338 pos = new class_2338(x, y, z);
        class_2680 state = context.method_57623(pos);
        if (!state.method_26227().method_15769()) return class_7.field_18;
        // Every non-air block counts as blocking here, where Minecraft tells fences, doors, fire
        // and similar blocks apart.
        if (!state.method_26215()) return class_7.field_22;
        return context.method_57623(pos.method_10074()).method_26215() ? class_7.field_7 : class_7.field_12;
    }

    @Override
    public class_7 method_25(class_9316 context, int x, int y, int z, class_1308 mob) { return method_17(context, x, y, z); }

    protected boolean method_47893(class_2338 pos) { return method_17(field_49416, pos.method_10263(), pos.method_10264(), pos.method_10260()) != class_7.field_22; }

    protected double method_37003(class_2338 pos) { return pos.method_10264(); }
}
