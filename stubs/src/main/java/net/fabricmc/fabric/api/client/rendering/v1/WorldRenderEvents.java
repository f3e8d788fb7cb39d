// Stand-in for Fabric API's WorldRenderEvents: the world-render stages this mod draws in, fired by the stand-in client's frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_9779;
import org.joml.Matrix4f;

public final class WorldRenderEvents {
    public static final Event<AfterEntities> AFTER_ENTITIES = Event.create(ls -> context -> ls.forEach(l -> l.afterEntities(context)));
    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = Event.create(ls -> context -> ls.forEach(l -> l.afterTranslucent(context)));

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }

    /**
     * Carries only four values, while Fabric API's WorldRenderContext is an interface that also
     * gives the world, frustum and more.
     */
    public record WorldRenderContext(class_4587 matrixStack, Matrix4f positionMatrix, class_4184 camera, class_9779 tickCounter) {
    }
}
