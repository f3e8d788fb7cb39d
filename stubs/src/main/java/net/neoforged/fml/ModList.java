// Stand-in for FML's ModList: the ids of the loaded mods.
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> mods = new CopyOnWriteArraySet<>(Set.of("minecraft", "neoforge"));

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }

    void add(String modId) {
        mods.add(modId);
    }
}
