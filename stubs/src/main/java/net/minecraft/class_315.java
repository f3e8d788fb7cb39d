// Stand-in for Minecraft's GameOptions (class_315): the key bindings and options this mod reads, held.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_315 {
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final class_304 field_1903 = new class_304("key.jump", class_3675.class_307.field_1668, GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final class_304 field_1867 = new class_304("key.sprint", class_3675.class_307.field_1668, GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public class_304[] field_1839 = {field_1886, field_1904, field_1903, field_1867};
    public boolean field_1842;
    private final class_7172<Double> fovEffectScale = new class_7172<>(1.0D);
    private class_5498 perspective = class_5498.field_26664;

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    public class_7172<Double> method_42454() {
        return fovEffectScale;
    }

    /**
     * Saves nothing in this stub; Minecraft writes the options to its options file.
     */
    public void method_1640() {
    }
}
