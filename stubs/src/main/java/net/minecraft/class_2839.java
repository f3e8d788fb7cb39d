// Stand-in for Minecraft's ProtoChunk (class_2839): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_2839 extends class_2791 {
    private final Map<class_2893.class_2894, class_6643> field_12926 = new EnumMap<>(class_2893.class_2894.class);

    public class_2839(class_1923 pos, class_5539 heightLimitView) {
        super(pos, heightLimitView);
    }

    public class_6643 method_28510(class_2893.class_2894 step) {
        return field_12926.computeIfAbsent(step, ignored -> new class_6643(method_31605(), method_31607()));
    }
}
