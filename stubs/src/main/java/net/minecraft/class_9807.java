// Stand-in for Minecraft's ServerLinksScreen (class_9807): the server links menu, which returns to its parent screen when closed.
package net.minecraft;

public class class_9807 extends class_437 {
    private final class_437 parent;

    public class_9807(class_437 parent, class_9782 serverLinks) {
        super(class_2561.method_43471("menu.server_links.title"));
        this.parent = parent;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
