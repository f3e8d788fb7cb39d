/*
 * Keeps a static index of loaded dragon profile hosts, keyed by server and then by dragon UUID.
 * track adds a host only if it validates and lives in the given level, and untrack removes it.
 * find and snapshot prune hosts that no longer validate. Any operation that empties a server's map
 * drops that server's entry. Server keys are held weakly, so an unreferenced server's entry can be
 * collected.
 */
package com.vallerel.common.server.dragon;

import com.vallerel.common.entity.dragon.DragonProfileHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1321;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

final class LoadedDragonProfileRegistry {
    private static final Map<MinecraftServer, Map<UUID, DragonProfileHost>> LOADED =
            new WeakHashMap<>();

    private LoadedDragonProfileRegistry() {
    }

    static void track(class_3218 pLevel, DragonProfileHost pDragon) {
        // Hosts that fail validation or belong to another level are ignored. Tracking the same
        // UUID again replaces the earlier host.
        if (!isValid(pLevel.method_8503(), pDragon) || pDragon.profileEntity().method_37908() != pLevel) {
            return;
        }
        LOADED.computeIfAbsent(pLevel.method_8503(), pIgnored -> new HashMap<>())
                .put(pDragon.profileEntity().method_5667(), pDragon);
    }

    static void untrack(class_3218 pLevel, DragonProfileHost pDragon) {
        Map<UUID, DragonProfileHost> dragons = LOADED.get(pLevel.method_8503());
        if (dragons == null) {
            return;
        }
        if (pDragon.profileEntity().method_37908() == pLevel) {
            // The two-argument remove deletes the entry only if it still maps to this exact host,
            // so a newer host with the same UUID stays. Nothing is removed if the entity has moved
            // to another level.
            dragons.remove(pDragon.profileEntity().method_5667(), pDragon);
        }
        if (dragons.isEmpty()) {
            LOADED.remove(pLevel.method_8503());
        }
    }

    static Optional<DragonProfileHost> find(MinecraftServer pServer, UUID pDragonId) {
        Map<UUID, DragonProfileHost> dragons = LOADED.get(pServer);
        if (dragons == null) {
            return Optional.empty();
        }
        DragonProfileHost dragon = dragons.get(pDragonId);
        if (isValid(pServer, dragon)) {
            return Optional.of(dragon);
        }
        // Invalid entries are evicted lazily here. For an unknown id the remove does nothing.
        dragons.remove(pDragonId);
        if (dragons.isEmpty()) {
            LOADED.remove(pServer);
        }
        return Optional.empty();
    }

    static List<DragonProfileHost> snapshot(MinecraftServer pServer) {
        Map<UUID, DragonProfileHost> dragons = LOADED.get(pServer);
        if (dragons == null || dragons.isEmpty()) {
            return List.of();
        }
        List<DragonProfileHost> result = new ArrayList<>(dragons.size());
        // A single pass evicts invalid hosts and collects the valid ones. The returned copy is
        // unmodifiable.
        dragons.entrySet().removeIf(pEntry -> {
            if (!isValid(pServer, pEntry.getValue())) {
                return true;
            }
            result.add(pEntry.getValue());
            return false;
        });
        if (dragons.isEmpty()) {
            LOADED.remove(pServer);
        }
        return List.copyOf(result);
    }

    static void clear(MinecraftServer pServer) {
        LOADED.remove(pServer);
    }

    private static boolean isValid(MinecraftServer pServer, DragonProfileHost pDragon) {
        if (pDragon == null) {
            return false;
        }
        class_1321 entity = pDragon.profileEntity();
        // The host must be its own entity and sit in a server level owned by this server. It must
        // also pass four entity checks: tamed, an owner id present, alive, and not removed.
        return entity == pDragon
                && entity.method_37908() instanceof class_3218 level
                && level.method_8503() == pServer
                && entity.method_6181()
                && entity.method_6139() != null
                && entity.method_5805()
                && !entity.method_31481();
    }
}
