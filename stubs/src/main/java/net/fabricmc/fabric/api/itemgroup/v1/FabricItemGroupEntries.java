// Stand-in for Fabric API's FabricItemGroupEntries: the stacks added to a creative tab, with the tab's display context.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_1935;

public class FabricItemGroupEntries implements class_1761.class_7704 {
    private final class_1761.class_8128 context;
    private final List<class_1799> stacks = new ArrayList<>();

    public FabricItemGroupEntries(class_1761.class_8128 context) {
        this.context = context;
    }

    public class_1761.class_8128 getContext() {
        return context;
    }

    public List<class_1799> getStacks() {
        return stacks;
    }

    @Override
    public void method_45421(class_1935 item) {
        stacks.add(new class_1799(item));
    }
}
