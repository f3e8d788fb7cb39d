// Stand-in for Minecraft's AdvancementManager (class_163): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

public class class_163 {
    private final Map<class_2960, class_8781> advancements = new LinkedHashMap<>();
    private final Set<class_8781> roots = new LinkedHashSet<>();

    void add(class_8779 entry) {
        // Needs the parent added first, or the child becomes a root; Minecraft retries such
        // entries.
        class_8781 parent = entry.comp_1920().parent().map(advancements::get).orElse(null);
        class_8781 placed = new class_8781(entry, parent);
        advancements.put(entry.comp_1919(), placed);
        if (parent == null) roots.add(placed);
    }

    @Nullable
    class_8781 get(class_2960 id) {
        return advancements.get(id);
    }

    public Iterable<class_8781> method_715() {
        return roots;
    }
}
