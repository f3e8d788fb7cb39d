// Stand-in for Fabric API's ResourceManagerHelper: holds the reload listeners of each resource type and the mods' built-in packs.
package net.fabricmc.fabric.api.resource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3264;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new ConcurrentHashMap<>();
    private static final List<BuiltinPack> BUILTIN_PACKS = new CopyOnWriteArrayList<>();
    private final List<IdentifiableResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        // A repeated id throws here, where Fabric API logs a warning and skips the listener.
        if (listeners.stream().anyMatch(l -> l.getFabricId().equals(listener.getFabricId()))) {
            throw new IllegalStateException("Reload listener " + listener.getFabricId() + " is already registered");
        }
        listeners.add(listener);
    }

    /** In registration order, for the stand-in host's resource reload. */
    public List<IdentifiableResourceReloadListener> getReloadListeners() {
        return listeners;
    }

    public static boolean registerBuiltinResourcePack(class_2960 id, ModContainer container, class_2561 displayName,
                                                      ResourcePackActivationType activationType) {
        BUILTIN_PACKS.add(new BuiltinPack(id, container, displayName, activationType));
        // Always true in this stub, with nothing checked, where Fabric API returns false when the
        // mod holds no such pack.
        return true;
    }

    public static List<BuiltinPack> getBuiltinPacks() {
        return BUILTIN_PACKS;
    }

    public record BuiltinPack(class_2960 id, ModContainer container, class_2561 displayName, ResourcePackActivationType activationType) {
    }
}
