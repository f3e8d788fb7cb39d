// Stand-in for Minecraft's ServerWorld (class_3218): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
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

    public class_3218(MinecraftServer server, class_5321<class_1937> registryKey, long seed, @Nullable class_2794 generator) {
        super(registryKey, false);
        this.server = server;
        this.seed = seed;
        this.chunkManager = new class_3215(this, generator);
        this.persistentStateManager = new class_26(server.method_27050(class_5218.field_24188).resolve("data").toFile(), server.method_30611());
    }

    public void method_18765(BooleanSupplier shouldKeepTicking) {
        time++;
        timeOfDay++;
        tickEntities();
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
