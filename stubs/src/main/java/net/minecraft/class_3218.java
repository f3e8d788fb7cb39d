// Stand-in for Minecraft's ServerWorld (class_3218): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class class_3218 extends class_1937 implements class_5425 {
    private static final class_18.class_8645<class_22> MAP_STATE = new class_18.class_8645<>(() -> {
        throw new IllegalStateException("Map states are created by FilledMapItem");
    }, class_22::method_32371, null);
    private final MinecraftServer server;
    private final long seed;
    private final class_26 persistentStateManager;
    private final class_4153 pointOfInterestStorage = new class_4153();
    private final class_3215 chunkManager;
    private final class_3485 structureTemplateManager = new class_3485();
    /** The entity tracker: for each player with a connected client, the entities that client has been sent. */
    private final Map<class_3222, Set<class_1297>> trackedEntities = new HashMap<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> registryKey, long seed, @Nullable class_2794 generator) {
        super(registryKey, false);
        this.server = server;
        this.seed = seed;
        this.chunkManager = new class_3215(this, generator);
        this.persistentStateManager = new class_26(server.method_27050(class_5218.field_24188).resolve("data").toFile(), server.method_30611());
    }

    public void method_18765(BooleanSupplier shouldKeepTicking) {
        // Time of day advances every tick here whatever the daylight-cycle game rule says, unlike
        // Minecraft.
        time++;
        timeOfDay++;
        tickEntities();
        sendTrackedEntities();
    }

    /** An entity added near a player with a connected client is sent to that client at once. */
    @Override
    public boolean method_8649(class_1297 entity) {
        if (!super.method_8649(entity)) return false;
        for (class_3222 player : method_18456()) {
            if (player.clientNetworkHandler != null && isTrackedBy(player, entity)) startTracking(player, entity);
        }
        return true;
    }

    /** An entity leaving the world leaves the clients that were sent it. */
    @Override
    void unloadEntity(class_1297 entity) {
        super.unloadEntity(entity);
        trackedEntities.remove(entity);
        trackedEntities.forEach((player, tracked) -> {
            if (tracked.remove(entity) && player.clientNetworkHandler != null) player.clientNetworkHandler.onEntityRemove(entity.method_5628());
        });
    }

    private boolean isTrackedBy(class_3222 player, class_1297 entity) {
        // One horizontal circle of method_52371 times 16 blocks for every entity type, ignoring
        // height; Minecraft's tracker uses each entity type's own tracking range.
        double range = player.method_52371() * 16.0;
        double dx = entity.method_23317() - player.method_23317();
        double dz = entity.method_23321() - player.method_23321();
        return entity != player && !entity.method_31481() && dx * dx + dz * dz <= range * range;
    }

    private void startTracking(class_3222 player, class_1297 entity) {
        if (!trackedEntities.computeIfAbsent(player, p -> new HashSet<>()).add(entity)) return;
        player.clientNetworkHandler.onEntitySpawn(entity.method_5864(), entity.method_5628(), entity.method_5667(), entity.method_19538(),
                entity.method_36454(), entity.method_36455(), entity.method_5791(), bodyYaw(entity), entity.method_18798(),
                entity.method_5841().method_46357());
    }

    private static float bodyYaw(class_1297 entity) {
        return entity instanceof class_1309 living ? living.field_6283 : entity.method_36454();
    }

    /**
     * Each tick, as the host's entity tracker does: entities coming into a client's range are sent to it, those leaving it
     * are taken out; each tracked entity (and the player itself) has its position, rotation, motion, changed tracked data and
     * passengers sent.
     */
    private void sendTrackedEntities() {
        Map<class_1297, List<class_2945.class_7834<?>>> changedData = new HashMap<>();
        for (class_1297 entity : iterateEntities()) changedData.put(entity, entity.method_5841().method_12781());
        for (class_3222 player : method_18456()) {
            class_634 client = player.clientNetworkHandler;
            if (client == null) continue;
            Set<class_1297> tracked = trackedEntities.computeIfAbsent(player, p -> new HashSet<>());
            for (class_1297 entity : iterateEntities()) {
                boolean inRange = isTrackedBy(player, entity);
                if (inRange && !tracked.contains(entity)) {
                    startTracking(player, entity);
                } else if (!inRange && tracked.remove(entity)) {
                    client.onEntityRemove(entity.method_5628());
                } else if (inRange || entity == player) {
                    client.onEntityUpdate(entity.method_5628(), entity.method_5765() ? null : entity.method_19538(), entity.method_36454(),
                            entity.method_36455(), entity.method_5791(), bodyYaw(entity), entity.method_18798(), entity.method_24828(),
                            changedData.get(entity));
                }
            }
            for (class_1297 vehicle : tracked) {
                client.onEntityPassengers(vehicle.method_5628(), vehicle.method_5685().stream().mapToInt(class_1297::method_5628).toArray());
            }
        }
    }

    @Override
    public class_3215 method_8398() {
        return chunkManager;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    @Override
    public class_2791 method_8402(int chunkX, int chunkZ, class_2806 status, boolean create) {
        return chunkManager.method_21730(chunkX, chunkZ);
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    public class_3218 method_8410() {
        return this;
    }

    public long method_8412() {
        return seed;
    }

    @Override
    public List<class_3222> method_18456() {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : iterateEntities()) {
            if (entity instanceof class_3222 player && !player.method_31481()) players.add(player);
        }
        return players;
    }

    @Nullable
    public class_1297 method_14190(UUID uuid) {
        return getEntityByUuid(uuid);
    }

    public <T extends class_2394> int method_14199(T parameters, double x, double y, double z, int count,
                                                  double deltaX, double deltaY, double deltaZ, double speed) {
        // Nothing is sent and every player is counted; Minecraft counts only the nearby players it
        // sent the particles to.
        return method_18456().size();
    }

    @Nullable
    @Override
    public class_22 method_17891(class_9209 id) {
        return persistentStateManager.method_20786(MAP_STATE, "map_" + id.comp_2315());
    }

    @Override
    public void method_17890(class_9209 id, class_22 state) {
        persistentStateManager.method_123("map_" + id.comp_2315(), state);
    }

    /** Whether no block collides with the entity's box where it stands (the mod checks this before it spawns a hatchling). */
    public boolean method_17892(class_1297 entity) {
        return method_52569(entity, entity.method_5829());
    }

    public class_3485 method_14183() {
        return structureTemplateManager;
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }

    public class_4153 method_19494() {
        return pointOfInterestStorage;
    }

    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2680 old = method_8320(pos);
        if (!super.method_8652(pos, state, flags)) return false;
        pointOfInterestStorage.onBlockChanged(pos, old, state);
        // As the host's chunk holder does, a changed block is sent to each client in this world. The player list is read
        // from the player manager: a scan of this world's entities would run for every block that a chunk fills.
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.clientNetworkHandler != null && player.method_51469() == this) player.clientNetworkHandler.onBlockUpdate(pos, method_8320(pos));
        }
        return true;
    }

    public boolean method_37118(class_2338 pos) {
        return true;
    }

    @Override
    public class_5455 method_30349() {
        return server.method_30611();
    }
}
