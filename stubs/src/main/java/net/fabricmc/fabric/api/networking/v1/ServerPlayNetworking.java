// Stand-in for Fabric API's ServerPlayNetworking: server receivers, and sending to the in-memory client of this run.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playC2S().contains(type)) {
            throw new IllegalArgumentException("No C2S payload type registered for " + type);
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** True when the player is the connected in-memory client and that client has a receiver for the type. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return player != null && player == ClientPlayNetworking.serverPlayer && ClientPlayNetworking.hasReceiver(type);
    }

    /** Encodes and decodes the payload; the decoded copy reaches the client if this player is the connected client. */
    public static void send(class_3222 player, class_8710 payload) {
        // A player other than the connected in-memory client receives nothing here, whereas Fabric
        // API sends the payload over that player's connection.
        class_8710 copy = PayloadTypeRegistry.playS2C().transfer(payload, player);
        if (player == ClientPlayNetworking.serverPlayer) {
            ClientPlayNetworking.receive(copy);
        }
    }

    /** Stand-in host: a decoded payload arriving from the client that plays as this player. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(class_3222 player, class_8710 payload) {
        PlayPayloadHandler handler = RECEIVERS.get(payload.method_56479());
        if (handler != null) {
            handler.receive(payload, new Context(player));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_3222 player) {
    }
}
