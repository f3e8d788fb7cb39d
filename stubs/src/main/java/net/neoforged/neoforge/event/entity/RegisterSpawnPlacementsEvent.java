// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: each placement given goes into the game's spawn restrictions.
package net.neoforged.neoforge.event.entity;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1317;
import net.minecraft.class_2902;
import net.minecraft.class_9168;
import net.neoforged.bus.api.Event;

public class RegisterSpawnPlacementsEvent extends Event {
    public <T extends class_1308> void register(class_1299<T> type, class_9168 placement, class_2902.class_2903 heightmap,
                                                class_1317.class_4306<T> predicate, Operation operation) {
        // Operation is ignored here, unlike NeoForge's REPLACE.
        class_1317.method_20637(type, placement, heightmap, predicate);
    }

    public enum Operation {
        /** The placement given replaces any placement the type had. */
        REPLACE
    }
}
