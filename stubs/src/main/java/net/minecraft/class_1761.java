// Stand-in for Minecraft's ItemGroup (class_1761): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class class_1761 {
    private final class_2561 displayName;
    private final Supplier<class_1799> iconSupplier;
    private final class_7914 entryCollector;
    private final List<class_1799> displayStacks = new ArrayList<>();

    class_1761(class_2561 displayName, Supplier<class_1799> iconSupplier, class_7914 entryCollector) {
        this.displayName = displayName;
        this.iconSupplier = iconSupplier;
        this.entryCollector = entryCollector;
    }

    public static class_7913 builder() {
        return new class_7913();
    }

    public void method_47306(class_8128 context) {
        displayStacks.clear();
        // Every stack is kept here, duplicates included; Minecraft's entries throw when the same
        // stack is added twice and leave out items disabled by the feature set.
        entryCollector.accept(context, item -> displayStacks.add(new class_1799(item)));
    }

    public List<class_1799> method_47313() {
        return displayStacks;
    }

    public interface class_7704 {
        void method_45421(class_1935 item);
    }

    @FunctionalInterface
    public interface class_7914 {
        void accept(class_8128 context, class_7704 entries);
    }

    public record class_8128(class_7699 comp_1251, boolean comp_1252, class_7225.class_7874 comp_1253) {
    }

    public static class class_7913 {
        private class_2561 displayName = class_2561.method_43473();
        private Supplier<class_1799> iconSupplier = () -> class_1799.field_8037;
        private class_7914 entryCollector = (context, entries) -> {
        };

        public class_7913 method_47321(class_2561 displayName) {
            this.displayName = displayName;
            return this;
        }

        public class_7913 method_47320(Supplier<class_1799> iconSupplier) {
            this.iconSupplier = iconSupplier;
            return this;
        }

        public class_7913 method_47317(class_7914 entryCollector) {
            this.entryCollector = entryCollector;
            return this;
        }

        public class_1761 method_47324() {
            return new class_1761(displayName, iconSupplier, entryCollector);
        }
    }
}
