// Stand-in for Minecraft's PersistentState (class_18): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * Saving adds no DataVersion entry, and an I/O error throws and leaves the state dirty, where
 * Minecraft's PersistentState logs the error and clears the flag.
 */
public abstract class class_18 {
    private boolean dirty;

    public abstract class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries);

    public void method_80() {
        method_78(true);
    }

    public void method_78(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean method_79() {
        return dirty;
    }

    public void method_17919(File file, class_7225.class_7874 registries) {
        if (!method_79()) return;
        class_2487 root = new class_2487();
        root.method_10566("data", method_75(new class_2487(), registries));
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            class_2507.method_30614(root, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        method_78(false);
    }

    public record class_8645<T extends class_18>(Supplier<T> constructor, BiFunction<class_2487, class_7225.class_7874, T> deserializer,
                                                 class_4284 type) {
    }
}
