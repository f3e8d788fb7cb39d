// Stand-in for Fabric API's KeyBindingHelper: holds the mod's key bindings, in order, for the stand-in client's options.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> KEY_BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        if (KEY_BINDINGS.contains(keyBinding)) {
            throw new IllegalArgumentException("Key binding registered twice: " + keyBinding);
        }
        KEY_BINDINGS.add(keyBinding);
        return keyBinding;
    }

    public static List<class_304> getKeyBindings() {
        return KEY_BINDINGS;
    }
}
