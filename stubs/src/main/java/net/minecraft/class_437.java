// Stand-in for Minecraft's Screen (class_437): holds its widgets, sends input to them, and draws nothing itself.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.lwjgl.glfw.GLFW;

public abstract class class_437 implements class_364 {
    public static final class_2960 field_49511 = class_2960.method_60656("textures/gui/menu_background.png");
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25435() {
        return field_22785;
    }

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        clearChildren();
        method_25426();
    }

    protected void method_25426() {
    }

    protected void method_41843() {
        clearChildren();
        method_25426();
    }

    private void clearChildren() {
        children.clear();
        focused = null;
    }

    protected <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    public class_364 method_25399() {
        return focused;
    }

    public void method_25395(class_364 element) {
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    public void method_25393() {
    }

    public void method_25432() {
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public class_5195 method_50024() {
        return null;
    }

    /**
     * Unlike Minecraft's Screen, which draws its background before the widgets, this draws no
     * background and draws only the children that are class_339 widgets.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : List.copyOf(children)) {
            if (child instanceof class_339 widget) widget.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /**
     * This and the two methods below are empty, so nothing is drawn; in Minecraft they draw the
     * menu background, darkening and texture.
     */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public void method_52752(class_332 context) {
    }

    public static void method_57737(class_332 context, class_2960 texture, int x, int y, float u, float v, int width, int height) {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0) dragging = false;
        return focused != null && focused.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return dragging && focused != null && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25405(mouseX, mouseY) && child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) return true;
        }
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen every time, and no Tab or arrow-key focus moves happen;
        // Minecraft checks whether the screen may close on Escape and moves focus with those keys.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25365(boolean focused) {
    }

    @Override
    public boolean method_25370() {
        return false;
    }
}
