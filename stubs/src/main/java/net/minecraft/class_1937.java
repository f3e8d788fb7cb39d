// Stand-in for Minecraft's World (class_1937): the members this mod calls, with plain behaviour.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import org.jetbrains.annotations.Nullable;

public abstract class class_1937 implements class_1936, AutoCloseable {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld"));

    public final boolean field_9236;
    public final class_5819 field_9229 = class_5819.method_43047();
    private final class_5321<class_1937> registryKey;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, class_1297> entities = new LinkedHashMap<>();
    private final Map<class_9209, class_22> mapStates = new HashMap<>();
    private final class_1928 gameRules = new class_1928();
    private final class_2784 worldBorder = new class_2784();
    public boolean captureBlockSnapshots;
    public boolean restoringBlockSnapshots;
    public final ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();
    private final class_5455 registryManager = class_5455.create();
    private final class_7699 enabledFeatures = new class_7699();
    private final class_2802 chunkManager = new class_2802() {
    };
    long time;
    long timeOfDay;
    private int nextMapId;

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient) {
        this.registryKey = registryKey;
        this.field_9236 = isClient;
    }

    @Override
    public int method_31607() {
        // A fixed bottom of -64 is returned here, unlike Minecraft, which takes the world's
        // vertical limits from its dimension type.
        return -64;
    }

    @Override
    public int method_31600() {
        return 320;
    }

    @Override
    public class_5455 method_30349() {
        return registryManager;
    }

    @Override
    public class_7699 method_45162() {
        return enabledFeatures;
    }

    @Nullable
    @Override
    public MinecraftServer method_8503() {
        return null;
    }

    @Override
    public class_2802 method_8398() {
        return chunkManager;
    }

    @Nullable
    @Override
    public class_2791 method_8402(int chunkX, int chunkZ, class_2806 status, boolean create) {
        // No chunk is returned here, even when create is true; Minecraft loads or generates one in
        // that case.
        return null;
    }

    @Nullable
    @Override
    public class_6880<class_1959> method_23753(class_2338 pos) {
        // Every position gets the first biome in the registry here, or null when the registry is
        // empty, unlike Minecraft, which looks it up in the chunk's biome data.
        class_2378<class_1959> biomes = method_30349().method_30530(class_7924.field_41236);
        return biomes.method_40270().findFirst().orElse(null);
    }

    @Override
    public List<? extends class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 entity : entities.values()) {
            if (entity instanceof class_1657 player && !player.method_31481()) players.add(player);
        }
        return players;
    }

    @Override
    public class_5217 method_8401() {
        return () -> timeOfDay;
    }

    public boolean method_8608() {
        return field_9236;
    }

    public class_2784 method_8621() {
        return worldBorder;
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    public long method_8510() {
        return time;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public boolean method_23886() {
        // Night is time of day 13000 up to 23000 here; Minecraft instead checks the sky darkness,
        // which rain and thunder also raise.
        long day = timeOfDay % 24000L;
        return day >= 13000L && day < 23000L;
    }

    public class_1928 method_8450() {
        return gameRules;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blocks.get(pos);
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        pos = pos.method_10062();
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (captureBlockSnapshots && !restoringBlockSnapshots) capturedBlockSnapshots.add(BlockSnapshot.create(this, pos, flags));
        if (state.method_26215()) blocks.remove(pos);
        else blocks.put(pos, state);
        old.method_26204().method_9536(old, this, pos, state, false);
        if (old.method_26204() != state.method_26204()) {
            class_2586 removed = blockEntities.remove(pos);
            if (removed != null) removed.removed = true;
            if (state.method_26204() instanceof class_2237 provider) {
                class_2586 created = provider.method_10123(pos, state);
                if (created != null) method_8438(created);
            }
        } else if (blockEntities.get(pos) instanceof class_2586 entity) {
            entity.cachedState = state;
        }
        for (class_2350 direction : class_2350.values()) {
            class_2338 neighbor = pos.method_10093(direction);
            class_2680 neighborState = method_8320(neighbor);
            if (neighborState.method_26215()) continue;
            if ((flags & 1) != 0) neighborState.method_26204().method_9612(neighborState, this, neighbor, state.method_26204(), pos, false);
            if ((flags & 16) == 0) {
                class_2680 updated = neighborState.method_26204().method_9559(neighborState, direction.method_10153(), state, this, neighbor, pos);
                if (updated != neighborState) method_8652(neighbor, updated, (flags & ~1) | 16);
            }
        }
        method_8413(pos, old, state, flags);
        return true;
    }

    /** Stand-in host: a block that the server sends to this client world, set as its chunk and block-update packets set it, with no updates after. */
    void setBlockFromServer(class_2338 pos, class_2680 state) {
        if (state.method_26215()) blocks.remove(pos);
        else blocks.put(pos.method_10062(), state);
    }

    /** Stand-in host: the blocks of this world that are not air, as its chunk packets carry them to a client. */
    Map<class_2338, class_2680> blockStates() {
        return Map.copyOf(blocks);
    }

    public boolean method_8650(class_2338 pos, boolean move) {
        // The move flag is ignored here; Minecraft adds flag 64 to the update when it is true.
        return method_8652(pos, method_8316(pos).method_15759(), 3);
    }

    @Nullable
    @Override
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public void method_8438(class_2586 blockEntity) {
        blockEntity.field_11863 = this;
        blockEntity.removed = false;
        blockEntities.put(blockEntity.field_11867, blockEntity);
    }

    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    /** Adds the entity and fires the loaders' load events (NeoForge's join event can keep it out). */
    public boolean method_8649(class_1297 entity) {
        if (getEntityByUuid(entity.method_5667()) != null) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.put(entity.method_5628(), entity);
        if (this instanceof class_3218 world) ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, world);
        return true;
    }

    /** Takes the entity out of this world and fires the loaders' unload events. */
    void unloadEntity(class_1297 entity) {
        if (!entities.remove(entity.method_5628(), entity)) return;
        if (this instanceof class_3218 world) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, world);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    @Nullable
    public class_1297 method_8469(int id) {
        return entities.get(id);
    }

    @Nullable
    class_1297 getEntityByUuid(UUID uuid) {
        for (class_1297 entity : entities.values()) {
            if (uuid.equals(entity.method_5667())) return entity;
        }
        return null;
    }

    Iterable<class_1297> iterateEntities() {
        return List.copyOf(entities.values());
    }

    @Override
    public List<class_1297> method_8333(@Nullable class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 entity : entities.values()) {
            if (entity != except && !entity.method_31481() && entity.method_5829().method_994(box) && predicate.test(entity)) found.add(entity);
        }
        return found;
    }

    @Override
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities.values()) {
            if (type.isInstance(entity) && !entity.method_31481() && entity.method_5829().method_994(box) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends class_1297> void method_47575(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate,
                                                   List<? super T> result, int limit) {
        for (class_1297 entity : entities.values()) {
            T cast = filter.method_31796(entity);
            if (cast != null && !entity.method_31481() && entity.method_5829().method_994(box) && predicate.test(cast)) {
                result.add(cast);
                if (result.size() >= limit) return;
            }
        }
    }

    protected void tickEntities() {
        for (class_1297 entity : List.copyOf(entities.values())) {
            if (!entity.method_31481()) entity.method_5773();
        }
        for (class_1297 entity : List.copyOf(entities.values())) {
            if (entity.method_31481()) unloadEntity(entity);
        }
        for (class_2586 blockEntity : List.copyOf(blockEntities.values())) {
            class_2680 state = method_8320(blockEntity.field_11867);
            if (!blockEntity.removed && state.method_26204() instanceof class_2237 provider) {
                tickBlockEntity(provider, state, blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends class_2586> void tickBlockEntity(class_2237 provider, class_2680 state, T blockEntity) {
        class_5558<T> ticker = provider.method_31645(this, state, (class_2591<T>) blockEntity.type);
        if (ticker != null) ticker.tick(this, blockEntity.field_11867, state, blockEntity);
    }

    public void method_8421(class_1297 entity, byte status) {
    }

    public void method_43128(@Nullable class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category,
                             float volume, float pitch) {
    }

    public void method_43129(@Nullable class_1657 except, class_1297 entity, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    public void method_55116(class_1297 entity, class_3414 sound, class_3419 category, float volume, float pitch) {
        method_43129(null, entity, sound, category, volume, pitch);
    }

    public void method_8466(class_2394 parameters, boolean force, double x, double y, double z, double vx, double vy, double vz) {
        // The force flag is dropped here; Minecraft uses it to show the particle regardless of
        // distance.
        method_8406(parameters, x, y, z, vx, vy, vz);
    }

    public class_1927 method_55117(@Nullable class_1297 entity, @Nullable class_1282 damageSource, @Nullable class_5362 behavior,
                                   double x, double y, double z, float power, boolean createFire, class_7867 sourceType) {
        class_1927 explosion = new class_1927(this, entity, damageSource, behavior, x, y, z, power, createFire, sourceType);
        explosion.explode();
        return explosion;
    }

    @Nullable
    public class_22 method_17891(class_9209 id) {
        return mapStates.get(id);
    }

    public class_9209 method_17889() {
        // Map ids are counted per world from 0 here and are not saved, unlike Minecraft, which
        // keeps one saved counter for the whole server.
        return new class_9209(nextMapId++);
    }

    public void method_17890(class_9209 id, class_22 state) {
        mapStates.put(id, state);
    }

    @Override
    public void close() {
        for (class_1297 entity : List.copyOf(entities.values())) unloadEntity(entity);
    }

    public enum class_7867 {
        field_40891
    }
}
