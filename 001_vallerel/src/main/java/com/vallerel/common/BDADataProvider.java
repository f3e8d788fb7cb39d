/*
 * Tracks each BDADataRegistry given to register, reloads the reloadable ones that match a pack
 * type, and on sync sends every registry to a player unless that player's connection is local.
 * doAfterSync runs an action at once for a player that sync has already marked. Otherwise it
 * queues the action under the player's UUID until sync drains the queue. clearPlayerState drops
 * both the mark and any queue that has not run.
 */
package com.vallerel.common;

import com.vallerel.common.data.BDADataRegistry;
import com.vallerel.core.api.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

import org.jetbrains.annotations.NotNull;

public class BDADataProvider {

    private final Set<BDADataRegistry> registries = new LinkedHashSet<>();
    private final Set<BDADataRegistry> reloadableRegistries = new LinkedHashSet<>();
    /**
     * UUIDs that sync has marked; doAfterSync runs actions at once for any player in this set.
     */
    private final Set<UUID> synchronizedServerPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Actions queued before a player's sync; sync runs and removes them, and clearPlayerState
     * discards them without running them.
     */
    private final Map<UUID, List<Runnable>> scheduledServerActions = new ConcurrentHashMap<>();

    public static final BDADataProvider INSTANCE = new BDADataProvider();

    public void registerDefaults() {
    }

    /**
     * An instance already registered is not added again and is not logged again, but pReloadable
     * true still puts it in the reloadable set. The argument is returned unchanged.
     */
    public <T extends BDADataRegistry> T register(T pRegistry, boolean pReloadable) {
        boolean added = this.registries.add(pRegistry);
        if (pReloadable) {
            this.reloadableRegistries.add(pRegistry);
        }
        if (added) {
            Logger.success(class_2561.method_43470("Registered registry: " + pRegistry.getId()));
        }
        return pRegistry;
    }

    public void reload(@NotNull class_3264 pPackType, @NotNull class_3300 pResourceManager) {
        for (BDADataRegistry registry : this.reloadableRegistries) {
            if (registry.getType() == pPackType) {
                registry.reload(pResourceManager);
            }
        }
    }

    /**
     * Returns the first registry, in registration order, whose id equals the argument, or null if
     * none does, so callers must check the result.
     */
    public BDADataRegistry findRegistry(@NotNull class_2960 pRegistryIdentifier) {
        for (BDADataRegistry registry : this.registries) {
            if (registry.getId().equals(pRegistryIdentifier)) {
                return registry;
            }
        }
        return null;
    }

    public void sync(class_3222 pPlayer) {
        UUID uuid = pPlayer.method_5667();

        // Local (in-memory) connections already share the server's data
        if (!pPlayer.field_13987.field_45013.method_10756()) {
            for (BDADataRegistry registry : this.registries) {
                registry.sync(pPlayer);
            }
        }

        // Marked even for local connections, which skip the registry sync above, so their queued
        // actions still run.
        this.synchronizedServerPlayers.add(uuid);

        // remove detaches the queue before running it, so each action runs once, in the order it
        // was queued.
        List<Runnable> actions = this.scheduledServerActions.remove(uuid);
        if (actions != null) {
            actions.forEach(Runnable::run);
        }
    }

    public void doAfterSync(class_3222 pPlayer, Runnable pAction) {
        UUID uuid = pPlayer.method_5667();
        if (this.synchronizedServerPlayers.contains(uuid)) {
            pAction.run();
        } else {
            this.scheduledServerActions.computeIfAbsent(uuid, ___ -> new ArrayList<>()).add(pAction);
        }
    }

    /**
     * Forgets a player who left, so actions queued on their next connection wait for its sync.
     */
    public void clearPlayerState(class_3222 pPlayer) {
        UUID uuid = pPlayer.method_5667();
        this.synchronizedServerPlayers.remove(uuid);
        this.scheduledServerActions.remove(uuid);
    }
}
