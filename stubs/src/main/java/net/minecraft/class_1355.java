// Stand-in for Minecraft's GoalSelector (class_1355): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_1355 {
    private final Map<class_1352.class_4134, class_4135> goalsByControl = new EnumMap<>(class_1352.class_4134.class);
    private final Set<class_4135> goals = new LinkedHashSet<>();

    public void method_6277(int priority, class_1352 goal) { goals.add(new class_4135(priority, goal)); }

    public Set<class_4135> method_35115() { return goals; }

    public void method_6275() {
        for (class_4135 goal : List.copyOf(goals)) {
            // No control can be disabled here; Minecraft's GoalSelector also stops running goals
            // that use a disabled control and does not start such goals.
            if (goal.method_19056() && !goal.method_6266()) goal.method_6270();
        }
        goalsByControl.values().removeIf(g -> !g.method_19056());
        for (class_4135 goal : List.copyOf(goals)) {
            if (!goal.method_19056() && canReplaceAll(goal) && goal.method_6264()) {
                for (class_1352.class_4134 control : goal.method_6271()) {
                    class_4135 previous = goalsByControl.put(control, goal);
                    if (previous != null) previous.method_6270();
                }
                goal.method_6269();
            }
        }
        method_38849(true);
    }

    public void method_38849(boolean tickAll) {
        for (class_4135 goal : List.copyOf(goals)) {
            if (goal.method_19056() && (tickAll || goal.method_38846())) goal.method_6268();
        }
    }

    private boolean canReplaceAll(class_4135 goal) {
        for (class_1352.class_4134 control : goal.method_6271()) {
            class_4135 current = goalsByControl.get(control);
            if (current != null && current.method_19056() && !current.method_19055(goal)) return false;
        }
        return true;
    }
}
