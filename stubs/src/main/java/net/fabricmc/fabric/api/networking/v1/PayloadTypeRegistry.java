// Stand-in for Fabric API's PayloadTypeRegistry: the stream codec of each play payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>("S2C");
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>("C2S");
    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new ConcurrentHashMap<>();
    private final String direction;

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    /**
     * Returns nothing, unlike Fabric API, which returns the registered payload type.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException(direction + " payload type " + id + " is already registered");
        }
    }

    public boolean contains(class_8710.class_9154<?> id) {
        return codecs.containsKey(id);
    }

    /** Stand-in host: writes the payload with its codec into a fresh buffer and reads it back, as the other side gets it. */
    @SuppressWarnings("unchecked")
    public <T extends class_8710> T transfer(T payload, class_3222 player) {
        class_9139<class_9129, T> codec = (class_9139<class_9129, T>) codecs.get(payload.method_56479());
        if (codec == null) {
            throw new IllegalArgumentException(direction + " payload type " + payload.method_56479() + " is not registered");
        }
        return class_9129.transfer(codec, payload, player);
    }
}
