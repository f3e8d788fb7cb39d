// Stand-in for Minecraft's StructureTemplateManager (class_3485): the members this mod calls, with plain behaviour.
// Templates load from the classpath at data/<namespace>/structure/<path>.nbt (gzipped NBT) and are cached.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class class_3485 {
    private final Map<class_2960, Optional<class_3499>> field_15513 = new ConcurrentHashMap<>();

    public Optional<class_3499> method_15094(class_2960 id) {
        return field_15513.computeIfAbsent(id, this::method_15088);
    }

    private Optional<class_3499> method_15088(class_2960 id) {
        String path = "data/" + id.method_12836() + "/structure/" + id.method_12832() + ".nbt";
        // Templates come only from the classpath here, while the game's manager also looks in its
        // generated-structures folder and in loaded data packs.
        try (InputStream in = class_3485.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(method_21891(class_2507.readRoot(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))))));
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot read structure template " + id, exception);
        }
    }

    public class_3499 method_21891(class_2487 nbt) {
        class_3499 template = new class_3499();
        template.readNbt(nbt);
        return template;
    }
}
