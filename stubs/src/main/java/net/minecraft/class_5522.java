// Stand-in for Minecraft's SocialInteractionsScreen (class_5522): the player social menu, which returns to its parent screen when closed.
package net.minecraft;

public class class_5522 extends class_437 {
    private final class_437 parent;

    public class_5522(class_437 parent) {
        super(class_2561.method_43471("gui.socialInteractions.title"));
        this.parent = parent;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
