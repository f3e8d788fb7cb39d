// Stand-in for Fabric API's ItemGroupEvents: one entries event per creative tab key, fired when the tab fills its entries.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1761;
import net.minecraft.class_5321;

public final class ItemGroupEvents {
    private static final Map<class_5321<class_1761>, Event<ModifyEntries>> MODIFY_ENTRIES = new ConcurrentHashMap<>();

    private ItemGroupEvents() {
    }

    public static Event<ModifyEntries> modifyEntriesEvent(class_5321<class_1761> key) {
        return MODIFY_ENTRIES.computeIfAbsent(key, k -> Event.create(ls -> entries -> ls.forEach(l -> l.modifyEntries(entries))));
    }

    @FunctionalInterface
    public interface ModifyEntries {
        void modifyEntries(FabricItemGroupEntries entries);
    }
}
