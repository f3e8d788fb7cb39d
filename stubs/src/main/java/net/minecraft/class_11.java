// Stand-in for Minecraft's Path (class_11): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.List;
import org.jetbrains.annotations.Nullable;

public class class_11 {
    private final List<class_9> nodes;
    private final class_2338 target;
    private final boolean reachesTarget;
    private int currentNodeIndex;

    public class_11(List<class_9> nodes, class_2338 target, boolean reachesTarget) {
        this.nodes = nodes;
        this.target = target;
        this.reachesTarget = reachesTarget;
    }

    public void method_44() { currentNodeIndex++; }

    public boolean method_46() { return currentNodeIndex >= nodes.size(); }

    @Nullable
    public class_9 method_45() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }

    public class_9 method_40(int index) { return nodes.get(index); }

    public int method_38() { return nodes.size(); }

    public int method_39() { return currentNodeIndex; }

    public void method_42(int index) { currentNodeIndex = index; }

    public class_243 method_47(class_1297 entity, int index) {
        class_9 node = nodes.get(index);
        double offset = (int) (entity.method_17681() + 1.0F) * 0.5;
        return new class_243(node.field_40 + offset, node.field_39, node.field_38 + offset);
    }

    public class_243 method_49(class_1297 entity) { return method_47(entity, currentNodeIndex); }

    public class_2338 method_31032() { return nodes.get(currentNodeIndex).method_22879(); }

    public class_9 method_29301() { return nodes.get(currentNodeIndex); }

    public class_2338 method_48() { return target; }

    public boolean method_21655() { return reachesTarget; }

    public boolean method_41(@Nullable class_11 other) { return other != null && other.nodes.equals(nodes); }
}
