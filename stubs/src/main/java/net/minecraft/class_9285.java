// Stand-in for Minecraft's AttributeModifiersComponent (class_9285): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public record class_9285(List<class_9287> comp_2393, boolean comp_2394) {
    public static final DecimalFormat field_49329 = new DecimalFormat("#.##");

    public static class_9286 method_57480() { return new class_9286(); }

    public class_9285 method_58423(boolean show) { return new class_9285(comp_2393, show); }

    public record class_9287(class_6880<class_1320> comp_2395, class_1322 comp_2396, class_9274 comp_2397) {
    }

    public static final class class_9286 {
        private final List<class_9287> entries = new ArrayList<>();

        public class_9286 method_57487(class_6880<class_1320> attribute, class_1322 modifier, class_9274 slot) {
            entries.add(new class_9287(attribute, modifier, slot));
            return this;
        }

        public class_9285 method_57486() { return new class_9285(List.copyOf(entries), true); }
    }
}
