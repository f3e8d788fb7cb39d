// Stand-in for Minecraft's StatsScreen (class_447): the statistics menu, which returns to its parent screen when closed.
package net.minecraft;

public class class_447 extends class_437 {
    private final class_437 parent;

    public class_447(class_437 parent, class_3469 statHandler) {
        super(class_2561.method_43471("gui.stats"));
        this.parent = parent;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
