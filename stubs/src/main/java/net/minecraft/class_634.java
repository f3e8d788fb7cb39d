// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client's connection, with its advancements and server links; what the server sends this client arrives here.
package net.minecraft;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public class class_634 {
    private final class_632 advancementHandler = new class_632();
    private final class_9782 serverLinks;
    private final class_310 client = class_310.method_1551();
    @Nullable
    private class_3222 serverPlayer;

    public class_634() {
        this(new class_9782(List.of()));
    }

    public class_634(class_9782 serverLinks) {
        this.serverLinks = serverLinks;
    }

    public class_632 method_2869() {
        return advancementHandler;
    }

    public class_9782 method_60885() {
        return serverLinks;
    }

    /**
     * Stand-in host: joins the world of the server player, whose packets this handler then receives (the in-memory
     * connection). As the host's join does, the client gets a world of that dimension holding the level's blocks, and a
     * player with the server player's id, where the server player is.
     */
    public class_746 join(class_3222 serverPlayer) {
        class_638 world = new class_638(serverPlayer.method_51469().method_27983());
        class_746 player = new class_746(world, serverPlayer.method_7334(), this);
        player.method_5838(serverPlayer.method_5628());
        player.method_5808(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321(), serverPlayer.method_36454(),
                serverPlayer.method_36455());
        serverPlayer.method_51469().blockStates().forEach(world::setBlockFromServer);
        client.method_18097(world);
        client.field_1724 = player;
        world.method_53875(player);
        this.serverPlayer = serverPlayer;
        serverPlayer.clientNetworkHandler = this;
        return player;
    }

    /** Stand-in host: the connection closes; the server sends this client nothing more. */
    public void disconnect() {
        if (serverPlayer != null) serverPlayer.clientNetworkHandler = null;
        serverPlayer = null;
    }

    /** A block that changed in the server level this client is in. */
    public void onBlockUpdate(class_2338 pos, class_2680 state) {
        client.field_1687.setBlockFromServer(pos, state);
    }

    /** An entity the server starts tracking for this client, built from its type with the server's id, UUID, place, rotation, motion and tracked data. */
    public void onEntitySpawn(class_1299<?> type, int id, UUID uuid, class_243 pos, float yaw, float pitch, float headYaw, float bodyYaw,
                              class_243 velocity, @Nullable List<class_2945.class_7834<?>> data) {
        class_1297 entity = type.method_5883(client.field_1687);
        if (entity == null) return;
        entity.method_5838(id);
        entity.method_5826(uuid);
        entity.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, yaw, pitch);
        entity.method_5847(headYaw);
        entity.method_5636(bodyYaw);
        entity.method_18799(velocity);
        if (data != null) entity.method_5841().method_12779(data);
        client.field_1687.method_53875(entity);
    }

    /**
     * A tracked entity's changed data, rotation, motion and place (none while it rides); a mount that this client's
     * player controls keeps its own. This client has no input of its own, so its player is kept where the server has it.
     */
    public void onEntityUpdate(int id, @Nullable class_243 pos, float yaw, float pitch, float headYaw, float bodyYaw, class_243 velocity,
                               boolean onGround, @Nullable List<class_2945.class_7834<?>> data) {
        class_1297 entity = client.field_1687.method_8469(id);
        if (entity == null) return;
        if (data != null) entity.method_5841().method_12779(data);
        if (entity.method_5787() && entity != client.field_1724) return;
        if (pos != null) entity.method_5759(pos.field_1352, pos.field_1351, pos.field_1350, yaw, pitch, 3);
        else entity.method_5710(yaw, pitch);
        entity.method_5847(headYaw);
        entity.method_5636(bodyYaw);
        entity.method_18799(velocity);
        entity.method_24830(onGround);
    }

    /** The passengers the server has on a tracked entity: those listed ride it, the others get off. */
    public void onEntityPassengers(int id, int[] passengerIds) {
        class_1297 vehicle = client.field_1687.method_8469(id);
        if (vehicle == null) return;
        for (class_1297 passenger : vehicle.method_5685()) {
            if (Arrays.stream(passengerIds).noneMatch(passengerId -> passengerId == passenger.method_5628())) passenger.method_5848();
        }
        for (int passengerId : passengerIds) {
            class_1297 passenger = client.field_1687.method_8469(passengerId);
            if (passenger != null && passenger.method_5854() != vehicle) passenger.method_5804(vehicle);
        }
    }

    public void onEntityRemove(int id) {
        client.field_1687.method_2945(id, class_1297.class_5529.field_26999);
    }

    /** The server opened a menu for this player: the screen registered for its type opens over a menu holding the sent contents. */
    public void onOpenScreen(int syncId, class_3917<?> type, class_2561 title, List<class_1799> stacks) {
        class_3929.method_17541(type, client, syncId, title);
        class_1703 menu = client.field_1724.field_7512;
        if (menu == client.field_1724.field_7498) return;
        for (int slot = 0; slot < Math.min(stacks.size(), menu.field_7761.size()); slot++) menu.method_7611(slot).method_53512(stacks.get(slot));
    }

    public void onGameMessage(class_2561 message, boolean overlay) {
        client.field_1705.onGameMessage(message, overlay);
    }
}
