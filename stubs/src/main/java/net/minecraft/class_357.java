// Stand-in for Minecraft's SliderWidget (class_357): a 0..1 value set by clicking, dragging or arrow keys.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.clamp(value, 0.0D, 1.0D);
        if (old != field_22753) method_25344();
        method_25346();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (method_46426() + 4)) / (method_25368() - 8));
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        setValueFromMouse(mouseX);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Arrows move the value at once here, while the game's slider first needs a toggle key to
        // take key focus.
        if (keyCode != GLFW.GLFW_KEY_LEFT && keyCode != GLFW.GLFW_KEY_RIGHT) return false;
        setValue(field_22753 + (keyCode == GLFW.GLFW_KEY_LEFT ? -1.0D : 1.0D) / (method_25368() - 8));
        return true;
    }

    /**
     * Nothing is drawn here, where the game draws the track, the handle and the message.
     */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
    }
}
