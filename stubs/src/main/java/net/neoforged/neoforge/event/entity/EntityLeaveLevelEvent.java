// Stand-in for NeoForge's EntityLeaveLevelEvent: an entity being removed from or unloaded out of a level.
package net.neoforged.neoforge.event.entity;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.neoforged.bus.api.Event;

public class EntityLeaveLevelEvent extends Event {
    private final class_1297 entity;
    private final class_1937 level;

    public EntityLeaveLevelEvent(class_1297 entity, class_1937 level) {
        this.entity = entity;
        this.level = level;
    }

    public class_1297 getEntity() {
        return entity;
    }

    public class_1937 getLevel() {
        return level;
    }
}
