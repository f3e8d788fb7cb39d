// Stand-in for NeoForge's PayloadRegistrar: the codec and handler of each payload type per direction, and their in-memory
// delivery between the stand-in server and client of one run.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadRegistrar {
    private static final Map<class_8710.class_9154<?>, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<class_8710.class_9154<?>, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    /** Stand-in host: the server player that the in-memory client plays as; set by the launcher on join, null when not connected. */
    public static volatile class_3222 clientPlayer;
    private final String version;

    public PayloadRegistrar(String version) {
        // Version only appears in error messages here; NeoForge checks it against the other side.
        this.version = version;
    }

    public <T extends class_8710> PayloadRegistrar playToClient(class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
        put(TO_CLIENT, type, new Registration<>(codec, handler));
        return this;
    }

    public <T extends class_8710> PayloadRegistrar playToServer(class_8710.class_9154<T> type, class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
        put(TO_SERVER, type, new Registration<>(codec, handler));
        return this;
    }

    private void put(Map<class_8710.class_9154<?>, Registration<?>> map, class_8710.class_9154<?> type, Registration<?> registration) {
        if (map.putIfAbsent(type, registration) != null) {
            throw new IllegalArgumentException("Payload " + type + " is already registered (channel version " + version + ")");
        }
    }

    /** Stand-in host: encodes the payload, decodes it on the other side and calls the handler there with the decoded copy. */
    public static void deliver(boolean toClient, class_3222 player, class_8710 payload) {
        Registration<?> registration = (toClient ? TO_CLIENT : TO_SERVER).get(payload.method_56479());
        if (registration == null) {
            throw new IllegalArgumentException("Payload " + payload.method_56479() + " is not registered to the " + (toClient ? "client" : "server"));
        }
        if (player == null) {
            throw new IllegalStateException("No client is connected");
        }
        IPayloadContext context = toClient ? () -> class_310.method_1551().field_1724 : () -> player;
        registration.deliver(payload, player, context, toClient && player != clientPlayer);
    }

    private record Registration<T extends class_8710>(class_9139<? super class_9129, T> codec, IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void deliver(class_8710 payload, class_3222 player, IPayloadContext context, boolean dropAfterDecode) {
            T copy = class_9129.transfer(codec, (T) payload, player);
            if (!dropAfterDecode) {
                handler.handle(copy, context);
            }
        }
    }

    @FunctionalInterface
    public interface IPayloadHandler<T extends class_8710> {
        void handle(T payload, IPayloadContext context);
    }

    /** Work is run at once: the stand-in host delivers payloads on the thread of the side that receives them. */
    @FunctionalInterface
    public interface IPayloadContext {
        class_1657 player();

        default CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
