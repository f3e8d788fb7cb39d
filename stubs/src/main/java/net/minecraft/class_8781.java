// Stand-in for Minecraft's PlacedAdvancement (class_8781): the members this mod calls, with plain behaviour.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_8781 {
    private final class_8779 entry;
    @Nullable private final class_8781 parent;

    public class_8781(class_8779 entry, @Nullable class_8781 parent) {
        this.entry = entry;
        this.parent = parent;
    }

    public class_161 method_53647() {
        return entry.comp_1920();
    }

    public class_8779 method_53649() {
        return entry;
    }

    @Nullable
    public class_8781 method_53651() {
        return parent;
    }
}
