// Stand-in for NeoForge's PacketDistributor: sends payloads through the in-memory link of PayloadRegistrar.
// Every player of a level counts as tracking its entities and chunks (no view-distance tracking).
package net.neoforged.neoforge.network;

import java.util.Collections;
import java.util.List;
import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** Reaches the client only if this player is the connected in-memory client. */
    public static void sendToPlayer(class_3222 player, class_8710 payload, class_8710... payloads) {
        send(true, List.of(player), payload, payloads);
    }

    public static void sendToServer(class_8710 payload, class_8710... payloads) {
        send(false, Collections.singletonList(PayloadRegistrar.clientPlayer), payload, payloads);
    }

    /** The players of the entity's level, the entity itself included when it is a player. */
    public static void sendToPlayersTrackingEntityAndSelf(class_1297 entity, class_8710 payload, class_8710... payloads) {
        if (entity.method_37908() instanceof class_3218 level) {
            send(true, players(level), payload, payloads);
        }
    }

    /**
     * chunkPos is never read here, unlike NeoForge.
     */
    public static void sendToPlayersTrackingChunk(class_3218 level, class_1923 chunkPos, class_8710 payload, class_8710... payloads) {
        send(true, players(level), payload, payloads);
    }

    private static List<class_3222> players(class_3218 level) {
        return level.method_18456().stream().filter(class_3222.class::isInstance).map(class_3222.class::cast).toList();
    }

    private static void send(boolean toClient, List<class_3222> players, class_8710 payload, class_8710... payloads) {
        for (class_3222 player : players) {
            PayloadRegistrar.deliver(toClient, player, payload);
            for (class_8710 p : payloads) {
                PayloadRegistrar.deliver(toClient, player, p);
            }
        }
    }
}
