// Stand-in for Fabric Loader's ModContainer: one mod read from a fabric.mod.json (or built in), with its entrypoints.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Map;

public final class ModContainer {
    private final Metadata metadata;
    private final Map<String, List<String>> entrypoints;

    public ModContainer(String id, String name, String version, Map<String, List<String>> entrypoints) {
        this.metadata = new Metadata(id, name, new Version(version));
        this.entrypoints = entrypoints;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** Class names listed under an entrypoint key, in file order. */
    public List<String> getEntrypointClasses(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }

    @Override
    public String toString() {
        return metadata.getId() + " " + metadata.getVersion().getFriendlyString();
    }

    public record Metadata(String getId, String getName, Version getVersion) {
    }

    public record Version(String getFriendlyString) {
    }
}
