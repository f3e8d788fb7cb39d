// Stand-in for Minecraft's PathContext (class_9316): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_9316 {
    private final class_1922 world;
    private final class_2338 entityPos;

    public class_9316(class_1922 world, class_1308 entity) {
        this.world = world;
        this.entityPos = entity.method_24515();
    }

    public class_2680 method_57623(class_2338 pos) { return world.method_8320(pos); }
}
