// Stand-in for Minecraft's ScreenTexts (class_5244): the members this mod calls, with plain behaviour.
package net.minecraft;

public final class class_5244 {
    public static final class_2561 field_39003 = class_2561.method_43473();
    public static final class_2561 field_24334 = class_2561.method_43471("gui.done");
    public static final class_2561 field_24335 = class_2561.method_43471("gui.cancel");
    public static final class_2561 field_24339 = class_2561.method_43471("gui.back");
    public static final class_2561 field_45692 = class_2561.method_43471("menu.disconnect");

    private class_5244() {
    }

    public static class_5250 method_37111(class_2561... sentences) {
        class_5250 text = class_2561.method_43473();
        for (int i = 0; i < sentences.length; i++) {
            if (i > 0) text.method_27693(". ");
            text.method_10852(sentences[i]);
        }
        return text;
    }
}
