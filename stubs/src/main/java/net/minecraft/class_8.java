// Stand-in for Minecraft's PathNodeMaker (class_8): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public abstract class class_8 {
    private final Map<class_2338, class_9> nodeCache = new HashMap<>();
    protected class_9316 field_49416;
    protected class_1308 field_33;
    protected boolean field_25;
    protected boolean field_26;
    protected boolean field_27;

    /**
     * Minecraft's init also sets the entity's block-size fields from its width and height; this
     * stub only builds the context, stores the entity and clears the cache.
     */
    public void method_12(class_1950 region, class_1308 entity) {
        field_49416 = new class_9316(region, entity);
        field_33 = entity;
        nodeCache.clear();
    }

    public void method_19() {
        field_49416 = null;
        field_33 = null;
    }

    protected class_9 method_27137(class_2338 pos) { return method_13(pos.method_10263(), pos.method_10264(), pos.method_10260()); }

    protected class_9 method_13(int x, int y, int z) { return nodeCache.computeIfAbsent(new class_2338(x, y, z), p -> new class_9(x, y, z)); }

    @Nullable
    public abstract class_9 method_21();

    public abstract int method_18(class_9[] successors, class_9 node);

    public abstract class_7 method_17(class_9316 context, int x, int y, int z);

    public abstract class_7 method_25(class_9316 context, int x, int y, int z, class_1308 mob);

    public void method_15(boolean canEnterOpenDoors) { field_25 = canEnterOpenDoors; }

    public void method_20(boolean canOpenDoors) { field_26 = canOpenDoors; }

    public void method_14(boolean canSwim) { field_27 = canSwim; }
}
