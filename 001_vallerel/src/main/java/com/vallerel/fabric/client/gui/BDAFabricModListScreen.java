/*
 * Shows every mod the Fabric loader reports as a scrolling list, sorted by display name and then
 * id, with a done button under it. Closing, whether from the button or any other call to
 * method_25419, hands the stored parent back to the client. method_25426 rebuilds the list and the
 * button from the current screen size each time it runs. method_25394 draws the background, then
 * the children, then the centred title on top.
 */
package com.vallerel.fabric.client.gui;

import java.util.Collection;
import java.util.Comparator;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4280;
import net.minecraft.class_437;
import net.minecraft.class_5244;

import org.jetbrains.annotations.Nullable;

public final class BDAFabricModListScreen extends class_437 {
    private static final class_2561 TITLE = class_2561.method_43470("Installed Mods");

    /**
     * Screen handed back to the client when this one closes.
     */
    private final class_437 parent;

    public BDAFabricModListScreen(final class_437 parent) {
        super(TITLE);
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // The list runs from y 32 down to 36 pixels above the bottom edge, leaving room for the
        // title above and the button below. With a height of 240 that is 172 pixels; Math.max
        // keeps at least 24 on very short windows, where a height of 80 would give 12.
        final int top = 32;
        final int bottom = this.field_22790 - 36;
        ModList list = new ModList(this.field_22787, this.field_22789, Math.max(24, bottom - top), top, FabricLoader.getInstance().getAllMods());
        this.method_37063(list);
        // The button is 200 by 20 and centred: for a width of 320 its left edge is 320/2 - 100 =
        // 60, and it sits 28 pixels above the bottom.
        class_4185 done = class_4185.method_46430(class_5244.field_24334, button -> this.method_25419())
                .method_46434(this.field_22789 / 2 - 100, this.field_22790 - 28, 200, 20)
                .method_46431();
        this.method_37063(done);
        // With no entries the list has nothing to select, so initial focus goes to the button
        // instead.
        this.method_48265(list.method_25396().isEmpty() ? done : list);
    }

    @Override
    public void method_25419() {
        this.field_22787.method_1507(this.parent);
    }

    @Override
    public void method_25394(final class_332 context, final int mouseX, final int mouseY, final float delta) {
        // Background goes first so the list and button painted by super land above it, and the
        // title is drawn last at y 12.
        this.method_25420(context, mouseX, mouseY, delta);
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, 0xFFFFFF);
    }

    private static final class ModList extends class_4280<ModEntry> {
        private ModList(
                final class_310 client,
                final int width,
                final int height,
                final int top,
                final Collection<ModContainer> mods) {
            // Rows are 34 pixels tall, enough for the two text lines drawn at offsets 4 and 17.
            super(client, width, height, top, 34);
            // Names compare case-insensitively, and equal names fall back to the id so the order
            // is fixed.
            mods.stream()
                    .sorted(Comparator.comparing((ModContainer mod) -> mod.getMetadata().getName(), String.CASE_INSENSITIVE_ORDER)
                            .thenComparing(mod -> mod.getMetadata().getId()))
                    .forEach(mod -> this.method_25321(new ModEntry(this.field_22740.field_1772, mod)));
        }

        @Override
        public int method_25322() {
            // Row width is the list width less 40, clamped to 120..420: a width of 854 gives 420,
            // and one of 140 gives 120.
            return Math.min(420, Math.max(120, this.field_22758 - 40));
        }

        @Nullable
        @Override
        public class_364 method_25399() {
            // Reports the inherited method_25336 value, which may be null.
            return super.method_25336();
        }
    }

    private static final class ModEntry extends class_4280.class_4281<ModEntry> {
        private final class_327 textRenderer;
        private final class_2561 name;
        private final class_2561 details;

        /**
         * Both text components are built once here, so rendering does no string work per frame;
         * details reads as the id, two spaces, then the friendly version string.
         */
        private ModEntry(final class_327 textRenderer, final ModContainer mod) {
            this.textRenderer = textRenderer;
            this.name = class_2561.method_43470(mod.getMetadata().getName());
            this.details = class_2561.method_43470(mod.getMetadata().getId() + "  " + mod.getMetadata().getVersion().getFriendlyString());
        }

        @Override
        public void method_25343(
                final class_332 context,
                final int index,
                final int y,
                final int x,
                final int entryWidth,
                final int entryHeight,
                final int mouseX,
                final int mouseY,
                final boolean hovered,
                final float deltaTime) {
            // Name in white and details in grey one line below, both inset 4 pixels from the row's
            // left edge.
            context.method_27535(this.textRenderer, this.name, x + 4, y + 4, 0xFFFFFF);
            context.method_27535(this.textRenderer, this.details, x + 4, y + 17, 0xA0A0A0);
        }

        @Override
        public class_2561 method_37006() {
            // Combined text is the name, a full stop and a space, then the details line.
            return class_2561.method_43473().method_10852(this.name).method_27693(". ").method_10852(this.details);
        }
    }
}
