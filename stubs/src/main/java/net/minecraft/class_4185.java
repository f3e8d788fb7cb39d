// Stand-in for Minecraft's ButtonWidget (class_4185): a button that runs its press action when clicked.
package net.minecraft;

import java.util.function.Supplier;
import org.lwjgl.glfw.GLFW;

public class class_4185 extends class_339 {
    public static final class_7841 field_40754 = Supplier::get;
    protected final class_4241 field_22767;

    /**
     * The narration supplier is not stored; the game's button keeps it to build its narration
     * text.
     */
    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narrationSupplier) {
        super(x, y, width, height, message);
        this.field_22767 = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void method_25306() {
        field_22767.onPress(this);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25306();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764) return false;
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_KP_ENTER) return false;
        // Plays no click sound; the game's button plays its press sound before running the action.
        method_25306();
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws only the label, with no button background; the game first draws the button texture
        // for its enabled, hovered or disabled state.
        method_48589(context, class_310.method_1551().field_1772, field_22763 ? 0xFFFFFF : 0xA0A0A0);
    }

    public void method_48589(class_332 context, class_327 textRenderer, int color) {
        context.method_27534(textRenderer, method_25369(), method_46426() + method_25368() / 2, method_46427() + (method_25364() - 8) / 2, color);
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    @FunctionalInterface
    public interface class_7841 {
        class_5250 createNarrationMessage(Supplier<class_5250> textSupplier);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private class_7919 tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_7840 method_46436(class_7919 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public class_4185 method_46431() {
            class_4185 button = new class_4185(x, y, width, height, message, onPress, field_40754);
            button.method_47400(tooltip);
            return button;
        }
    }
}
