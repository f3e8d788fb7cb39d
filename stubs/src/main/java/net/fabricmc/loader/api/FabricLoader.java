// Stand-in for Fabric Loader: reads every fabric.mod.json on the classpath (gson), lists the mods and builds their entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile EnvType environmentType = EnvType.SERVER;
    private Map<String, ModContainer> mods;

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Set by the launcher that starts the game. */
    public void setEnvironmentType(EnvType type) {
        this.environmentType = type;
    }

    public EnvType getEnvironmentType() {
        return environmentType;
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public synchronized Collection<ModContainer> getAllMods() {
        if (mods == null) {
            mods = new LinkedHashMap<>();
            // Only this one built-in mod, with a fixed version; Fabric Loader also lists java and
            // fabricloader and reports the running game's version.
            mods.put("minecraft", new ModContainer("minecraft", "Minecraft", "1.21.1", Map.of()));
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try {
                for (URL url : Collections.list((loader != null ? loader : FabricLoader.class.getClassLoader()).getResources("fabric.mod.json"))) {
                    ModContainer mod = read(url);
                    if (mods.putIfAbsent(mod.getMetadata().getId(), mod) != null) {
                        throw new IllegalStateException("Mod " + mod.getMetadata().getId() + " is present twice (" + url + ")");
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return Collections.unmodifiableCollection(mods.values());
    }

    private static ModContainer read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            // The environment field is not read, so every mod found is listed on both client and
            // server, unlike Fabric Loader.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String id = json.get("id").getAsString();
            Map<String, List<String>> entrypoints = new LinkedHashMap<>();
            if (json.has("entrypoints")) {
                for (Map.Entry<String, JsonElement> key : json.getAsJsonObject("entrypoints").entrySet()) {
                    List<String> classes = new ArrayList<>();
                    for (JsonElement e : key.getValue().getAsJsonArray()) {
                        // For object entries only value is kept; any adapter field is ignored.
                        classes.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                    }
                    entrypoints.put(key.getKey(), List.copyOf(classes));
                }
            }
            String name = json.has("name") ? json.get("name").getAsString() : id;
            String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
            return new ModContainer(id, name, version, entrypoints);
        }
    }

    public Optional<ModContainer> getModContainer(String id) {
        getAllMods();
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> containers = new ArrayList<>();
        for (ModContainer mod : getAllMods()) {
            for (String className : mod.getEntrypointClasses(key)) {
                // A new container, and so a new instance, is made on every call, where Fabric
                // Loader reuses one instance per entrypoint across calls.
                containers.add(new EntrypointContainer<>(mod, className, type));
            }
        }
        return containers;
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        return getEntrypointContainers(key, type).stream().map(EntrypointContainer::getEntrypoint).toList();
    }
}
