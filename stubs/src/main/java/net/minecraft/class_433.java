// Stand-in for Minecraft's GameMenuScreen (class_433): the pause menu, which leaves the world on disconnect.
package net.minecraft;

public class class_433 extends class_437 {
    private final boolean field_19319;

    public class_433(boolean showMenu) {
        super(class_2561.method_43471(showMenu ? "menu.game" : "menu.paused"));
        this.field_19319 = showMenu;
    }

    private void method_47632() {
        field_22787.method_18097(null);
        field_22787.method_1507(new class_442());
    }
}
