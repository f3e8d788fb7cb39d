// Stand-in for Minecraft's PlayerManager (class_3324): the members this mod calls, with plain behaviour.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Set<UUID> operators = new HashSet<>();
    private int simulationDistance = 10;

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void method_14570(class_2535 connection, class_3222 player, class_8792 clientData) {
        new class_3244(server, connection, player, clientData);
        players.add(player);
        player.method_51469().method_8649(player);
    }

    public void method_14611(class_3222 player) {
        players.remove(player);
        player.method_5650(class_1297.class_5529.field_27000);
        player.method_51469().unloadEntity(player);
    }

    /** Ops the player (permission level 4). */
    public void method_14582(GameProfile profile) {
        // Only the UUID is stored here, and no permission level is kept. In Minecraft the operator
        // entry records one.
        operators.add(profile.getId());
    }

    public boolean method_14569(GameProfile profile) {
        return operators.contains(profile.getId());
    }

    public List<class_3222> method_14571() {
        return players;
    }

    @Nullable
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (uuid.equals(player.method_5667())) return player;
        }
        return null;
    }

    /** Named by Mojang's name: no intermediary name of it is known here. */
    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }

    /** Saves each player's NBT to playerdata/<uuid>.dat in the save folder, the earlier file kept as <uuid>.dat_old. */
    public void method_14617() {
        Path folder = server.method_27050(class_5218.field_24182);
        for (class_3222 player : players) {
            try {
                Files.createDirectories(folder);
                Path written = Files.createTempFile(folder, player.method_5845() + "-", ".dat");
                class_2507.method_30614(player.method_5647(new class_2487()), written);
                Path file = folder.resolve(player.method_5845() + ".dat");
                if (Files.exists(file)) Files.move(file, folder.resolve(player.method_5845() + ".dat_old"), StandardCopyOption.REPLACE_EXISTING);
                Files.move(written, file, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // An I/O failure here throws and leaves the remaining players unsaved. Minecraft
                // logs a warning for that player and goes on.
                throw new UncheckedIOException(e);
            }
        }
    }

    public void tick() {
        for (class_3222 player : players) player.field_13987.tick();
    }

    public void disconnectAllPlayers() {
        for (class_3222 player : List.copyOf(players)) method_14611(player);
    }
}
