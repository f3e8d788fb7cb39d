// Stand-in for Minecraft's MinecraftServer: the members this mod calls, with plain behaviour.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.class_161;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2794;
import net.minecraft.class_2960;
import net.minecraft.class_2989;
import net.minecraft.class_3218;
import net.minecraft.class_3195;
import net.minecraft.class_3264;
import net.minecraft.class_3324;
import net.minecraft.class_3738;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6860;
import net.minecraft.class_6875;
import net.minecraft.class_7059;
import net.minecraft.class_7151;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8110;
import net.minecraft.class_8779;
import org.jetbrains.annotations.Nullable;

public class MinecraftServer implements Executor {
    private final Path saveDirectory;
    private final class_5455 registryManager;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324(this);
    private final class_2989 advancementLoader = new class_2989();
    private final net.minecraft.class_2170 commandManager = new net.minecraft.class_2170(net.minecraft.class_2170.class_5364.field_25419, new net.minecraft.class_7157());
    private final Queue<class_3738> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread;
    private int ticks;
    private boolean stopped;

    public MinecraftServer(Path saveDirectory, class_5455 registryManager, long seed) {
        this(saveDirectory, registryManager, seed, null);
    }

    public MinecraftServer(Path saveDirectory, class_5455 registryManager, long seed, @Nullable class_2794 generator) {
        this.saveDirectory = saveDirectory;
        this.registryManager = registryManager;
        this.serverThread = Thread.currentThread();
        loadDataRegistries();
        loadAdvancements();
        loadTags();
        worlds.put(class_1937.field_25179, new class_3218(this, class_1937.field_25179, seed, generator));
    }

    /** Fills the data-driven registries from the data packs on the classpath (damage types, worldgen biomes, structures and structure sets). */
    private void loadDataRegistries() {
        loadEntries(class_7924.field_41236, "worldgen/biome", json -> new class_1959());
        loadEntries(class_7924.field_41246, "worldgen/structure", json -> decode(class_7923.field_41147, class_7151::codec, json));
        class_2378<class_3195> structures = registryManager.method_30530(class_7924.field_41246);
        loadEntries(class_7924.field_41248, "worldgen/structure_set", json -> new class_7059(json.getAsJsonArray("structures").asList().stream()
                .map(entry -> new class_7059.class_7060(structures.method_40264(class_5321.method_29179(class_7924.field_41246,
                        class_2960.method_60654(entry.getAsJsonObject().get("structure").getAsString()))).orElseThrow(),
                        entry.getAsJsonObject().get("weight").getAsInt())).toList(),
                decode(class_7923.field_41145, class_6875::codec, json.getAsJsonObject("placement"))));
        loadEntries(class_7924.field_42534, "damage_type", json -> new class_8110(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat()));
    }

    /** Adds an entry for each data/<namespace>/<folder>/<path>.json not yet in the registry, read by the given reader. */
    private <E> void loadEntries(class_5321<class_2378<E>> registryKey, String folder, Function<JsonObject, E> reader) {
        class_2378<E> registry = registryManager.method_30530(registryKey);
        class_6860.fromClasspath(class_3264.field_14190).method_14488(folder, id -> id.method_12832().endsWith(".json")).forEach((file, resource) -> {
            String path = file.method_12832();
            class_5321<E> key = class_5321.method_29179(registryKey, file.method_45136(path.substring(folder.length() + 1, path.length() - 5)));
            if (registry.method_40264(key).isPresent()) return;
            try (Reader in = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
                registry.add(key, reader.apply(JsonParser.parseReader(in).getAsJsonObject()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** The value that the codec of the json's "type", looked up in the given type registry, reads from the json. */
    private static <T, V> V decode(class_2378<T> types, Function<T, MapCodec<? extends V>> codec, JsonObject json) {
        T type = types.method_10223(class_2960.method_60654(json.get("type").getAsString()));
        if (type == null) throw new IllegalStateException("Unknown type in " + types + ": " + json.get("type"));
        return codec.apply(type).codec().parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    /** Binds the data packs' tag files (data/<namespace>/tags/<registry>/...) to the biome, block and item registries. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadTags() {
        Map<String, class_5321<? extends class_2378<?>>> registries = Map.of("worldgen/biome", class_7924.field_41236,
                "block", class_7924.field_41254, "item", class_7924.field_41197);
        class_6860.fromClasspath(class_3264.field_14190).method_14488("tags", id -> id.method_12832().endsWith(".json")).forEach((file, resource) -> {
            String path = file.method_12832().substring("tags/".length(), file.method_12832().length() - 5);
            registries.forEach((folder, key) -> {
                if (!path.startsWith(folder + "/")) return;
                List<class_2960> ids = new ArrayList<>();
                try (Reader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
                    JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values").forEach(value -> {
                        String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                        if (!id.startsWith("#")) ids.add(class_2960.method_60654(id));
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                ((net.minecraft.class_2370) registryManager.method_30530(key)).bindTagIds(
                        net.minecraft.class_6862.method_40092((class_5321) key, file.method_45136(path.substring(folder.length() + 1))), ids);
            });
        });
    }

    /** Loads the advancements of the data packs on the classpath: their ids, parents and criterion names. */
    private void loadAdvancements() {
        class_6860.fromClasspath(class_3264.field_14190).method_14488("advancement", id -> id.method_12832().endsWith(".json")).forEach((file, resource) -> {
            String path = file.method_12832();
            try (Reader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                Map<String, Object> criteria = new LinkedHashMap<>(json.getAsJsonObject("criteria").asMap());
                Optional<class_2960> parent = json.has("parent") ? Optional.of(class_2960.method_60654(json.get("parent").getAsString())) : Optional.empty();
                class_2960 id = file.method_45136(path.substring("advancement/".length(), path.length() - 5));
                advancementLoader.add(new class_8779(id, new class_161(parent, Optional.empty(), criteria)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public void start() {
        serverThread = Thread.currentThread();
    }

    public void tick(BooleanSupplier shouldKeepTicking) {
        ticks++;
        runTasks();
        for (class_3218 world : worlds.values()) world.method_18765(shouldKeepTicking);
        playerManager.tick();
    }

    public void stop() {
        runTasks();
        method_39218(true, true, true);
        playerManager.disconnectAllPlayers();
        for (class_3218 world : worlds.values()) world.close();
        stopped = true;
    }

    /** Deletes the save folder (the launchers' saves are temporary). */
    public void deleteSave() throws IOException {
        try (Stream<Path> files = Files.walk(method_27050(class_5218.field_24188))) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    private void runTasks() {
        List<class_3738> deferred = new ArrayList<>();
        class_3738 task;
        while ((task = tasks.poll()) != null) {
            if (task.getCreationTicks() > ticks) deferred.add(task);
            else task.run();
        }
        tasks.addAll(deferred);
    }

    public boolean method_3750() {
        return stopped;
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    @Nullable
    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_5455 method_30611() {
        return registryManager;
    }

    public class_2989 method_3851() {
        return advancementLoader;
    }

    public net.minecraft.class_2170 method_3734() {
        return commandManager;
    }

    public int method_3780() {
        return ticks;
    }

    public Path method_27050(class_5218 savePath) {
        return saveDirectory.resolve(savePath.method_27423()).normalize();
    }

    public String method_3827() {
        // A fixed string in this stub; Minecraft reports the version of the running game.
        return "1.21.1";
    }

    public boolean method_19466(GameProfile profile) {
        return false;
    }

    /**
     * The three flags are ignored in this stub, which only has each world's chunk manager save;
     * Minecraft passes flush and force on to each world's save and also writes the level data.
     */
    public boolean method_3723(boolean suppressLogs, boolean flush, boolean force) {
        for (class_3218 world : worlds.values()) world.method_17983().method_125();
        return true;
    }

    public boolean method_39218(boolean suppressLogs, boolean flush, boolean force) {
        playerManager.method_14617();
        return method_3723(suppressLogs, flush, force);
    }

    public boolean method_18854() {
        return Thread.currentThread() == serverThread;
    }

    public void method_18858(class_3738 task) {
        tasks.add(task);
    }

    /**
     * This stub always queues the runnable for a later tick() or stop(), even on the server
     * thread; Minecraft's executor runs it at once when called on the server thread outside task
     * processing.
     */
    @Override
    public void execute(Runnable runnable) {
        tasks.add(new class_3738(ticks, runnable));
    }

    public record class_6897(class_6860 resourceManager) {
    }
}
