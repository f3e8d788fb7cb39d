// Stand-in for NeoForge's RenderPlayerEvent: Pre is posted before a player is drawn; cancelling skips the drawing.
package net.neoforged.neoforge.client.event;

import net.minecraft.class_1657;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class RenderPlayerEvent extends PlayerEvent {
    /**
     * Takes only the player; NeoForge's also carries the renderer, pose stack, buffers, light and
     * partial tick.
     */
    protected RenderPlayerEvent(class_1657 player) {
        super(player);
    }

    public static class Pre extends RenderPlayerEvent implements ICancellableEvent {
        public Pre(class_1657 player) {
            super(player);
        }
    }
}
