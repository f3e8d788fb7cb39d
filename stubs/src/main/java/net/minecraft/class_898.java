// Stand-in for Minecraft's EntityRenderDispatcher (class_898): renderers by entity type, and the camera rotation.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import org.joml.Quaternionf;

public class class_898 {
    private final Map<class_1299<?>, class_897<?>> renderers = new HashMap<>();
    private final class_5617.class_5618 context = new class_5617.class_5618(this, new class_759());
    private final class_1007 playerRenderer = new class_1007(context);
    private final Quaternionf rotation = new Quaternionf();

    public <T extends class_1297> void register(class_1299<? extends T> type, class_5617<T> factory) {
        renderers.put(type, factory.create(context));
    }

    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        if (entity instanceof class_742) return (class_897<? super T>) (class_897<?>) playerRenderer;
        return (class_897<? super T>) renderers.get(entity.method_5864());
    }

    public void method_24196(Quaternionf rotation) {
        this.rotation.set(rotation);
    }

    public Quaternionf method_24197() {
        return rotation;
    }
}
