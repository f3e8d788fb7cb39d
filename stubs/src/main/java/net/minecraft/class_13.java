// Stand-in for Minecraft's PathNodeNavigator (class_13): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

/**
 * Runs no search: method_52 returns the start node and the target nearest the mob, marked reached,
 * ignoring the range arguments Minecraft's search is bounded by.
 */
public class class_13 {
    private final class_8 field_61;
    private final int field_18708;

    public class_13(class_8 pathNodeMaker, int range) {
        this.field_61 = pathNodeMaker;
        this.field_18708 = range;
    }

    @Nullable
    public class_11 method_52(class_1950 world, class_1308 mob, Set<class_2338> positions, float followRange, int distance, float rangeMultiplier) {
        field_61.method_12(world, mob);
        try {
            class_9 start = field_61.method_21();
            class_2338 target = positions.stream().min(Comparator.comparingDouble(p -> p.method_10262(mob.method_24515()))).orElse(null);
            if (start == null || target == null) return null;
            List<class_9> nodes = new ArrayList<>();
            nodes.add(start);
            if (!start.method_22879().equals(target)) nodes.add(new class_9(target.method_10263(), target.method_10264(), target.method_10260()));
            return new class_11(nodes, target, true);
        } finally {
            field_61.method_19();
        }
    }
}
