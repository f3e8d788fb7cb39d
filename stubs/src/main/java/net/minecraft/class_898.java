// Stand-in for Minecraft's EntityRenderDispatcher (class_898): renderers by entity type, the camera rotation, and each frame's entity pass.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.joml.Quaternionf;

public class class_898 {
    private final Map<class_1299<?>, class_897<?>> renderers = new HashMap<>();
    private final class_5617.class_5618 context = new class_5617.class_5618(this, new class_759());
    private final class_1007 playerRenderer = new class_1007(context);
    private final Quaternionf rotation = new Quaternionf();
    private final List<class_1297> renderedEntities = new ArrayList<>();

    public <T extends class_1297> void register(class_1299<? extends T> type, class_5617<T> factory) {
        renderers.put(type, factory.create(context));
    }

    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        if (entity instanceof class_742) return (class_897<? super T>) (class_897<?>) playerRenderer;
        // One player renderer for every skin here; Minecraft picks by model type.
        return (class_897<? super T>) renderers.get(entity.method_5864());
    }

    public void method_24196(Quaternionf rotation) {
        this.rotation.set(rotation);
    }

    public Quaternionf method_24197() {
        return rotation;
    }

    /** Whether the entity has a renderer and that renderer would draw it from the camera. */
    public <E extends class_1297> boolean method_3950(E entity, class_4604 frustum, double x, double y, double z) {
        class_897<? super E> renderer = method_3953(entity);
        return renderer != null && renderer.method_3933(entity, frustum, x, y, z);
    }

    /** The renderer's block light at the entity's eyes, under the full sky light of every place here. */
    public <E extends class_1297> int method_23839(E entity, float tickDelta) {
        return method_3953(entity).method_24087(entity, class_2338.method_49638(entity.method_5836(tickDelta))) << 4 | 15 << 20;
    }

    /** Draws the entity through its renderer, moved to its place relative to the camera plus the renderer's offset. */
    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta, class_4587 matrices,
                                                   class_4597 vertexConsumers, int light) {
        class_897<? super E> renderer = method_3953(entity);
        class_243 offset = renderer.method_23169(entity, tickDelta);
        matrices.method_22903();
        matrices.method_22904(x + offset.field_1352, y + offset.field_1351, z + offset.field_1350);
        // No shadow, fire or hitbox is drawn here, unlike Minecraft's dispatcher.
        renderer.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
        matrices.method_22909();
    }

    /**
     * Stand-in host: the world renderer's entity pass of one frame. Each entity of the client world that has a renderer,
     * but the first-person camera's own, is drawn where it is between its last two ticks.
     */
    public void renderEntities(class_638 world, class_4184 camera, float tickDelta, class_4587 matrices, class_4597 vertexConsumers) {
        method_24196(camera.method_23767());
        renderedEntities.clear();
        class_243 cameraPos = camera.method_19326();
        class_4604 frustum = new class_4604();
        for (class_1297 entity : world.method_18112()) {
            if (entity == camera.method_19331() || !method_3950(entity, frustum, cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350)) continue;
            class_243 pos = entity.method_30950(tickDelta);
            method_3954(entity, pos.field_1352 - cameraPos.field_1352, pos.field_1351 - cameraPos.field_1351, pos.field_1350 - cameraPos.field_1350,
                    entity.method_5705(tickDelta), tickDelta, matrices, vertexConsumers, method_23839(entity, tickDelta));
            renderedEntities.add(entity);
        }
    }

    /** The entities drawn in the last frame. */
    public List<class_1297> renderedEntities() {
        return List.copyOf(renderedEntities);
    }
}
