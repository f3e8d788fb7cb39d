// Stand-in for NeoForge's BlockEvent: a block placed by an item use, which a listener may cancel.
package net.neoforged.neoforge.event.level;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final BlockSnapshot snapshot;

        public EntityPlaceEvent(BlockSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        public BlockSnapshot getBlockSnapshot() {
            return snapshot;
        }
    }
}
