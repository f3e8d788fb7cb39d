// Stand-in for Minecraft's AlwaysSelectedEntryListWidget (class_4280): a scrolling list of entries with one selected.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_4280<E extends class_4280.class_4281<E>> extends class_339 {
    protected final class_310 field_22740;
    protected final int field_22741;
    private final List<E> entries = new ArrayList<>();
    private E selected;

    public class_4280(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43473());
        this.field_22740 = client;
        this.field_22741 = itemHeight;
    }

    protected int method_25321(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    public List<E> method_25396() {
        return entries;
    }

    public int method_25322() {
        return 220;
    }

    public E method_25336() {
        return selected;
    }

    public void method_25313(E entry) {
        selected = entry;
    }

    public class_364 method_25399() {
        return selected;
    }

    private int rowLeft() {
        return method_46426() + method_25368() / 2 - method_25322() / 2;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Rows sit at a fixed offset below the top with no scroll amount, so this stub never
        // scrolls, unlike Minecraft's entry list, which shifts rows by its scroll position.
        for (int i = 0; i < entries.size(); i++) {
            int top = method_46427() + 4 + i * field_22741;
            boolean hovered = mouseX >= rowLeft() && mouseX < rowLeft() + method_25322() && mouseY >= top && mouseY < top + field_22741;
            entries.get(i).method_25343(context, i, top, rowLeft(), method_25322(), field_22741 - 4, mouseX, mouseY, hovered, delta);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25405(mouseX, mouseY)) return false;
        int index = (int) Math.floor((mouseY - method_46427() - 4) / field_22741);
        // A click inside a row always selects it and returns true, whatever the entry's own click
        // returns; Minecraft's list focuses the entry only when its click handler returns true.
        if (mouseX < rowLeft() || mouseX >= rowLeft() + method_25322() || index < 0 || index >= entries.size()) return false;
        method_25313(entries.get(index));
        entries.get(index).method_25402(mouseX, mouseY, button);
        return true;
    }

    public abstract static class class_4281<E extends class_4281<E>> implements class_364 {
        private boolean focused;

        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight, int mouseX, int mouseY, boolean hovered, float tickDelta);

        public abstract class_2561 method_37006();

        @Override
        public void method_25365(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean method_25370() {
            return focused;
        }
    }
}
