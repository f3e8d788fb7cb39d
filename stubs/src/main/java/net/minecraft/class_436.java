// Stand-in for Minecraft's OpenToLanScreen (class_436): the open-to-LAN menu, which returns to its parent screen when closed.
package net.minecraft;

public class class_436 extends class_437 {
    private final class_437 parent;

    public class_436(class_437 parent) {
        super(class_2561.method_43471("lanServer.title"));
        this.parent = parent;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
