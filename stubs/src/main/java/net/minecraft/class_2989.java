// Stand-in for Minecraft's ServerAdvancementLoader (class_2989): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class class_2989 {
    private final Map<class_2960, class_8779> advancements = new LinkedHashMap<>();
    private final class_163 manager = new class_163();

    public void add(class_8779 entry) {
        advancements.put(entry.comp_1919(), entry);
        manager.add(entry);
    }

    @Nullable
    public class_8779 method_12896(class_2960 id) {
        return advancements.get(id);
    }

    public class_163 method_53643() {
        return manager;
    }
}
