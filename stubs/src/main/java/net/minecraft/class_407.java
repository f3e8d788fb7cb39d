// Stand-in for Minecraft's ConfirmLinkScreen (class_407): asks before opening a link, answering through its callback.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import java.net.URI;

public class class_407 extends class_437 {
    private final BooleanConsumer callback;
    private final class_2561 message;
    private final URI link;
    private final class_2561 noText;

    /**
     * The trusted flag is dropped and no message or warning text is drawn; the game draws them
     * and, besides open and cancel, adds a button that copies the link to the clipboard.
     */
    public class_407(BooleanConsumer callback, class_2561 title, class_2561 message, URI link, class_2561 noText, boolean linkTrusted) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.link = link;
        this.noText = noText;
    }

    public static class_4185.class_4241 method_61037(class_437 parent, URI link) {
        return button -> {
            class_310 client = class_310.method_1551();
            client.method_1507(new class_407(confirmed -> {
                if (confirmed) class_156.method_668().method_673(link);
                client.method_1507(parent);
            }, class_2561.method_43471("chat.link.confirmTrusted"), class_2561.method_43470(link.toString()), link,
                    class_2561.method_43471("gui.cancel"), true));
        };
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("chat.link.open"), button -> callback.accept(true))
                .method_46434(field_22789 / 2 - 155, field_22790 / 6 + 96, 150, 20).method_46431());
        method_37063(class_4185.method_46430(noText, button -> callback.accept(false))
                .method_46434(field_22789 / 2 + 5, field_22790 / 6 + 96, 150, 20).method_46431());
    }

    @Override
    public void method_25419() {
        callback.accept(false);
    }
}
