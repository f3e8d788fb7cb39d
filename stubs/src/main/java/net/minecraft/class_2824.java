// Stand-in for Minecraft's PlayerInteractEntityC2SPacket (class_2824): the members this mod calls, with plain behaviour.
package net.minecraft;

public class class_2824 implements class_2596<Object> {
    private final int entityId;
    private final class_1268 hand;
    private final class_243 hitPos;

    public class_2824(int entityId, class_1268 hand, class_243 hitPos) {
        this.entityId = entityId;
        this.hand = hand;
        this.hitPos = hitPos;
    }

    /**
     * Uses the plain id lookup; the game's packet goes through the world's dragon-part lookup, so
     * ender dragon parts resolve too.
     */
    public class_1297 method_12248(class_3218 world) { return world.method_8469(entityId); }

    public void method_34209(class_5908 handler) {
        if (hand == null) handler.method_34218();
        else if (hitPos == null) handler.method_34219(hand);
        else handler.method_34220(hand, hitPos);
    }

    public interface class_5908 {
        void method_34219(class_1268 hand);

        void method_34220(class_1268 hand, class_243 pos);

        void method_34218();
    }
}
