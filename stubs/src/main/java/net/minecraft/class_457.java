// Stand-in for Minecraft's AdvancementsScreen (class_457): the advancements menu, which returns to its parent screen when closed.
package net.minecraft;

public class class_457 extends class_437 {
    private final class_437 parent;

    public class_457(class_632 advancementHandler, class_437 parent) {
        super(class_2561.method_43471("gui.advancements"));
        this.parent = parent;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
