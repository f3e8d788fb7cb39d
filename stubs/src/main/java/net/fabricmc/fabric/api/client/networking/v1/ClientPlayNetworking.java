// Stand-in for Fabric API's ClientPlayNetworking: client receivers, and sending to the stand-in server of this run.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** Stand-in host: the server player that the in-memory client plays as; set by the launcher on join, null when not connected. */
    public static volatile class_3222 serverPlayer;

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().contains(type)) {
            throw new IllegalArgumentException("No S2C payload type registered for " + type);
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean hasReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Encodes and decodes the payload, then hands the copy to the server receiver of its type. */
    public static void send(class_8710 payload) {
        class_3222 player = serverPlayer;
        if (player == null) {
            throw new IllegalStateException("Cannot send " + payload.method_56479() + ": the client is not connected");
        }
        ServerPlayNetworking.receive(player, PayloadTypeRegistry.playC2S().transfer(payload, player));
    }

    /** Stand-in host: a decoded payload arriving from the server. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(class_8710 payload) {
        PlayPayloadHandler handler = RECEIVERS.get(payload.method_56479());
        if (handler != null) {
            handler.receive(payload, (Context) class_310::method_1551);
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * Gives only the client; Fabric API's context also gives the player and a response sender.
     */
    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
