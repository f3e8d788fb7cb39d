// Stand-in for Minecraft's DefaultAttributeContainer (class_5132): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class class_5132 {
    /**
     * Per-type defaults live in this static map in the stub; in Minecraft the registry of default
     * attributes holds them, not this class.
     */
    private static final Map<class_1299<?>, class_5132> BY_TYPE = new HashMap<>();
    private final Map<class_6880<class_1320>, Double> baseValues;

    private class_5132(Map<class_6880<class_1320>, Double> baseValues) { this.baseValues = Map.copyOf(baseValues); }

    /** Where the loaders' attribute registration puts each living entity type's defaults. */
    public static void register(class_1299<? extends class_1309> type, class_5132 container) { BY_TYPE.put(type, container); }

    @Nullable
    public static class_5132 forType(class_1299<?> type) { return BY_TYPE.get(type); }

    public boolean method_27310(class_6880<class_1320> attribute) { return baseValues.containsKey(attribute); }

    public double method_26864(class_6880<class_1320> attribute) {
        Double value = baseValues.get(attribute);
        if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute.comp_349().method_26830());
        return value;
    }

    public static class_5133 method_26861() { return new class_5133(); }

    public static class class_5133 {
        private final Map<class_6880<class_1320>, Double> baseValues = new LinkedHashMap<>();

        public class_5133 method_26867(class_6880<class_1320> attribute) { return method_26868(attribute, attribute.comp_349().method_45329()); }

        public class_5133 method_26868(class_6880<class_1320> attribute, double baseValue) {
            baseValues.put(attribute, baseValue);
            return this;
        }

        public class_5132 method_26866() { return new class_5132(baseValues); }
    }
}
