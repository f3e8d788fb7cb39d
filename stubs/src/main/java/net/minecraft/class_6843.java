// Stand-in for Minecraft's NbtScanQuery (class_6843): a path of compound keys, a tag type and the key to keep.
package net.minecraft;

import java.util.List;

public record class_6843(List<String> path, class_4614<?> type, String key) {
    public class_6843(String parent, class_4614<?> type, String key) {
        this(List.of(parent), type, key);
    }

    public class_6843(class_4614<?> type, String key) {
        this(List.of(), type, key);
    }
}
