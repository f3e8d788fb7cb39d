// Stand-in for Minecraft's PlayerAdvancementTracker (class_2985): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class class_2985 {
    private final class_163 field_46073;
    private final Map<class_8779, class_167> progress = new HashMap<>();
    private final Set<class_8781> field_41736 = new LinkedHashSet<>();
    private final Set<class_8779> field_13390 = new LinkedHashSet<>();
    private final Set<class_8779> field_13388 = new LinkedHashSet<>();
    private boolean field_13396 = true;

    public class_2985(class_2989 loader, class_3222 owner) {
        this.field_46073 = loader.method_53643();
    }

    public class_167 method_12882(class_8779 entry) {
        return progress.computeIfAbsent(entry, e -> new class_167(e.comp_1920().comp_1915().keySet()));
    }

    public boolean method_12878(class_8779 entry, String criterion) {
        // Records the criterion and marks it changed, but gives no rewards or chat message when
        // the advancement completes, as the game's tracker does.
        if (!method_12882(entry).method_743(criterion)) return false;
        field_13388.add(entry);
        class_8781 placed = field_46073.get(entry.comp_1919());
        while (placed != null && placed.method_53651() != null) placed = placed.method_53651();
        if (placed != null) field_41736.add(placed);
        return true;
    }
}
