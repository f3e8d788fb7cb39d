// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent: collects the stacks that mods add to one creative tab.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_5321;
import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event implements class_1761.class_7704 {
    private final class_5321<class_1761> tabKey;
    private final class_1761.class_8128 parameters;
    private final List<class_1799> stacks = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(class_5321<class_1761> tabKey, class_1761.class_8128 parameters) {
        this.tabKey = tabKey;
        this.parameters = parameters;
    }

    public class_5321<class_1761> getTabKey() {
        return tabKey;
    }

    public class_1761.class_8128 getParameters() {
        return parameters;
    }

    public List<class_1799> getStacks() {
        return stacks;
    }

    @Override
    public void method_45421(class_1935 item) {
        // Repeats are appended again and visibility is not kept; NeoForge keeps separate parent
        // and search tab entries.
        stacks.add(new class_1799(item));
    }
}
