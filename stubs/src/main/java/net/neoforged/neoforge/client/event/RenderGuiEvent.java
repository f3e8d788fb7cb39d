// Stand-in for NeoForge's RenderGuiEvent: Post is posted after the HUD is drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.class_332;
import net.minecraft.class_9779;
import net.neoforged.bus.api.Event;

/**
 * Has no Pre subclass, unlike NeoForge's, whose Pre is cancellable.
 */
public abstract class RenderGuiEvent extends Event {
    private final class_332 guiGraphics;
    private final class_9779 partialTick;

    protected RenderGuiEvent(class_332 guiGraphics, class_9779 partialTick) {
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public class_332 getGuiGraphics() {
        return guiGraphics;
    }

    public class_9779 getPartialTick() {
        return partialTick;
    }

    public static class Post extends RenderGuiEvent {
        public Post(class_332 guiGraphics, class_9779 partialTick) {
            super(guiGraphics, partialTick);
        }
    }
}
