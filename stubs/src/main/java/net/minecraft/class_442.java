// Stand-in for Minecraft's TitleScreen (class_442): the main menu, with its logo drawer.
package net.minecraft;

public class class_442 extends class_437 {
    private final class_8020 logoDrawer = new class_8020();

    public class_442() {
        super(class_2561.method_43471("narrator.screen.title"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        logoDrawer.method_48209(context, field_22789, 1.0F);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
