// Stand-in for Minecraft's StructureAccessor (class_5138): the members this mod calls, with plain behaviour.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class class_5138 {
    private final class_4538 field_24404;

    public class_5138(class_4538 world) {
        this.field_24404 = world;
    }

    public List<class_3449> method_41035(class_1923 pos, Predicate<class_3195> predicate) {
        List<class_3449> starts = new ArrayList<>();
        // With false, a chunk that is not loaded gives an empty list here, whereas Minecraft's
        // StructureAccessor gets the chunk without that flag, so it is loaded.
        class_2791 chunk = field_24404.method_8402(pos.field_9181, pos.field_9180, class_2806.field_12798, false);
        if (chunk == null) {
            return starts;
        }
        for (Map.Entry<class_3195, LongSet> entry : chunk.method_12179().entrySet()) {
            if (!predicate.test(entry.getKey())) {
                continue;
            }
            for (long reference : entry.getValue()) {
                class_1923 startPos = new class_1923(reference);
                class_2791 startChunk = field_24404.method_8402(startPos.field_9181, startPos.field_9180, class_2806.field_16423, false);
                class_3449 start = startChunk == null ? null : startChunk.method_12181(entry.getKey());
                if (start != null && start.method_16657()) {
                    starts.add(start);
                }
            }
        }
        return starts;
    }
}
