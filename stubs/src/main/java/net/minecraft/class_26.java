// Stand-in for Minecraft's PersistentStateManager (class_26): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class class_26 {
    private final Map<String, class_18> loaded = new LinkedHashMap<>();
    private final File directory;
    private final class_7225.class_7874 registries;

    public class_26(File directory, class_7225.class_7874 registries) {
        this.directory = directory;
        this.registries = registries;
    }

    public <T extends class_18> T method_17924(class_18.class_8645<T> type, String id) {
        T state = method_20786(type, id);
        if (state == null) {
            state = type.constructor().get();
            method_123(id, state);
        }
        return state;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_20786(class_18.class_8645<T> type, String id) {
        class_18 state = loaded.get(id);
        if (state == null) {
            File file = file(id);
            if (!file.exists()) return null;
            try {
                class_2487 root = class_2507.method_30613(file.toPath(), class_2505.method_53898());
                state = type.deserializer().apply(root.method_10562("data"), registries);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            loaded.put(id, state);
        }
        return (T) state;
    }

    public class_2487 method_17923(String id, class_4284 dataFixTypes, int currentSaveVersion) throws IOException {
        // The fix types and save version are ignored here, whereas Minecraft brings the data it
        // reads up to the current version through the data fixer.
        return class_2507.method_30613(file(id).toPath(), class_2505.method_53898());
    }

    public void method_123(String id, class_18 state) {
        loaded.put(id, state);
    }

    public void method_125() {
        loaded.forEach((id, state) -> state.method_17919(file(id), registries));
    }

    private File file(String id) {
        return new File(directory, id + ".dat");
    }
}
