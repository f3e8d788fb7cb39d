// Stand-in for Minecraft's StructureStart (class_3449): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.List;
import org.jetbrains.annotations.Nullable;

public final class class_3449 {
    public static final class_3449 field_16713 = new class_3449(null, new class_1923(0, 0), 0, new class_6624(List.of()));

    private final class_3195 field_16714;
    private final class_1923 field_29070;
    private final class_6624 field_34940;

    /**
     * The references count is ignored here. Minecraft keeps it in the structure start.
     */
    public class_3449(@Nullable class_3195 structure, class_1923 pos, int references, class_6624 children) {
        this.field_16714 = structure;
        this.field_29070 = pos;
        this.field_34940 = children;
    }

    public class_3195 method_16656() {
        return field_16714;
    }

    public class_1923 method_34000() {
        return field_29070;
    }

    public List<class_3443> method_14963() {
        return field_34940.comp_132();
    }

    public boolean method_16657() {
        return !field_34940.comp_132().isEmpty();
    }

    public class_3341 method_14969() {
        return class_3341.method_35413(method_14963().stream().map(class_3443::method_14935).toList())
                .orElseThrow(() -> new IllegalStateException("Structure start has no pieces"));
    }
}
