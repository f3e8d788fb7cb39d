// Stand-in for Minecraft's StatusEffect (class_1291): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1291 {
    private final List<Modifier> modifiers = new ArrayList<>();

    private record Modifier(class_6880<class_1320> attribute, class_2960 id, double amount, class_1322.class_1323 operation) { }

    /**
     * Category and colour are ignored; Minecraft's StatusEffect keeps both and returns them from
     * its getters.
     */
    protected class_1291(class_4081 category, int color) { }

    public class_1291 method_5566(class_6880<class_1320> attribute, class_2960 id, double amount, class_1322.class_1323 operation) {
        modifiers.add(new Modifier(attribute, id, amount, operation));
        return this;
    }

    public void method_52520(class_1309 entity, int amplifier) {
        for (Modifier m : modifiers) {
            class_1324 instance = entity.method_5996(m.attribute);
            if (instance != null) {
                instance.method_6200(m.id);
                instance.method_26835(new class_1322(m.id, m.amount * (amplifier + 1), m.operation));
            }
        }
    }

    public void method_5562(class_1309 entity) {
        for (Modifier m : modifiers) {
            class_1324 instance = entity.method_5996(m.attribute);
            if (instance != null) instance.method_6200(m.id);
        }
    }

    public boolean method_5572(class_1309 entity, int amplifier) { return true; }

    public boolean method_5552(int duration, int amplifier) { return false; }
}
