// Stand-in for Minecraft's Style (class_2583): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.EnumSet;
import java.util.Set;

public record class_2583(Integer color, class_2960 font, Set<class_124> formats) {
    public static final class_2583 field_24360 = new class_2583(null, null, Set.of());

    public class_2583 method_27704(class_2960 font) { return new class_2583(color, font, formats); }

    public class_2583 withColor(int rgb) { return new class_2583(rgb, font, formats); }

    /**
     * Minecraft's Style gives the empty style for the reset formatting, while this stub adds any
     * formatting without a color to the set.
     */
    public class_2583 withFormatting(class_124 f) {
        if (f.color() != null) return new class_2583(f.color(), font, formats);
        Set<class_124> set = formats.isEmpty() ? EnumSet.noneOf(class_124.class) : EnumSet.copyOf(formats);
        set.add(f);
        return new class_2583(color, font, Set.copyOf(set));
    }
}
