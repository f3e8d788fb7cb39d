/*
 * Builds a small data pack in a temporary folder and runs a JsonFilesRegistry reload through a
 * resource manager over that pack. The test checks which files are loaded and how they are keyed.
 */
package com.vallerel.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_6860;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A JSON data registry reads every .json under its folder, keyed by file name. */
class JsonDataRegistryRulesTest {
    @TempDir
    Path pack;

    /**
     * Paths are relative to the pack's data folder, so their first segment is the namespace.
     */
    private void write(String path, String content) throws Exception {
        Path file = pack.resolve("data").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    @Test
    void filesAreKeyedByNamespaceAndFileNameAndOneBadFileStopsTheReload() throws Exception {
        write("ns/things/a.json", "{\"v\": 1}");
        write("ns/things/deep/b.json", "{\"v\": 2}");
        // notes.txt and the empty empty.json are missing from the expected map. The nested
        // deep/b.json is keyed ns:b, without its subfolder.
        write("ns/things/notes.txt", "not data");
        write("ns/things/empty.json", "");
        write("other/things/a.json", "{\"v\": 3}");
        JsonFilesRegistry things = new JsonFilesRegistry(class_2960.method_60655("test", "things"), "things");
        things.reload(new class_6860(class_3264.field_14190, List.of(pack)));
        // Each entry becomes its id text and the integer v, so the whole result can be compared in
        // one assertion.
        assertEquals(Map.of("ns:a", 1, "ns:b", 2, "other:a", 3), Map.ofEntries(things.data.entrySet().stream()
                .map(e -> Map.entry(e.getKey().toString(), e.getValue().get("v").getAsInt())).toArray(Map.Entry[]::new)));

        write("ns/things/broken.json", "{\"v\": ");
        JsonFilesRegistry fresh = new JsonFilesRegistry(class_2960.method_60655("test", "things"), "things");
        // A fresh registry is used so that data can be seen still null afterwards. One malformed
        // file makes the whole reload throw, and no map reaches the registry.
        assertThrows(IllegalStateException.class, () -> fresh.reload(new class_6860(class_3264.field_14190, List.of(pack))));
        assertNull(fresh.data);
    }
}
