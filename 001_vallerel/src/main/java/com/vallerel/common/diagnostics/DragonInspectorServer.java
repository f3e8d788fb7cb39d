/*
 * Runs operator-level dragon AI inspection. A /bdaai command tree, restricted by a level-2 check,
 * selects a dragon by look ray or entity argument, toggles overlay layers and starts timed
 * captures, each held in a Session keyed by player UUID inside a per-server map. tick walks every
 * session on each call, drops those whose player, dimension, lease or dragon no longer qualifies,
 * sends a frame through the installed transport every INTERVAL_TICKS ticks and feeds an active
 * capture every call. finish hands a completed capture to a single-thread bounded executor that
 * writes a JSONL file and reports back on the server thread.
 */
package com.vallerel.common.diagnostics;

import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.entity.dragon.DeadlyNadderEntity;
import com.vallerel.common.entity.dragon.DragonEntity;
import com.vallerel.common.entity.dragon.GronckleEntity;
import com.vallerel.common.entity.dragon.navigation.DragonAutonomousNavigation;
import com.vallerel.common.entity.dragon.navigation.DragonNavigationAccess;
import com.vallerel.common.entity.dragon.perception.DragonAwareness;
import com.vallerel.common.entity.dragon.perception.DragonAwarenessAccess;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/** Operator-only inspector lifecycle and rate-limited broadcast scheduler. */
public final class DragonInspectorServer {
    public static final int MAX_SUBSCRIBERS = 8;
    /**
     * Lease length in ticks; 6000 ticks at 20 per second is the five minutes announced on
     * selection, and selecting, layer changes and capture starts each renew it.
     */
    public static final int INTERVAL_TICKS = 4; public static final int LEASE_TICKS = 6000;
    public static final int MAX_CAPTURE_SECONDS = 60;
    public static final double MAX_DISTANCE = 512.0;
    /**
     * Weak keys let a discarded server instance be collected along with its sessions; the inner
     * map holds at most one session per player UUID.
     */
    private static final Map<MinecraftServer, Map<UUID, Session>> SERVERS = new WeakHashMap<>();
    /**
     * Does nothing until installTransport supplies a sender, so frames built before then are
     * silently dropped.
     */
    private static BiConsumer<class_3222, DragonInspectorPayload> transport = (player, payload) -> {};
    private static final Gson JSON = new Gson();
    /**
     * Only written into capture manifests.
     */
    private static String loader = "unknown";

    public static void installLoaderIdentity(String value) { loader = value; }
    /** Bounded export writer is transient: one daemon thread, at most eight queued tasks. */
    private static final ThreadPoolExecutor EXPORTS = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8), task -> {
                // A daemon thread cannot keep the JVM alive if an export is still pending at exit.
                Thread t = new Thread(task, "BDA AI capture export");
                t.setDaemon(true);
                return t;
            });
    static { EXPORTS.allowCoreThreadTimeOut(true); }
    private DragonInspectorServer() {}

    /**
     * Returns the sender it replaces so the caller can restore or wrap it; a null sender is
     * rejected.
     */
    public static BiConsumer<class_3222, DragonInspectorPayload> installTransport(
            BiConsumer<class_3222, DragonInspectorPayload> sender) {
        BiConsumer<class_3222, DragonInspectorPayload> previous = transport;
        transport = Objects.requireNonNull(sender);
        return previous;
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("bdaai")
                .requires(source -> source.method_9259(2))
                .then(class_2170.method_9247("select").executes(context -> selectLookedAt(context.getSource()))
                        .then(class_2170.method_9244("dragon", class_2186.method_9309())
                                .executes(context -> select(context.getSource(),
                                        class_2186.method_9313(context, "dragon")))))
                .then(class_2170.method_9247("off").executes(context -> {
                    class_3222 player = context.getSource().method_9207();
                    clearPlayer(player, "disabled");
                    context.getSource().method_9226(() -> class_2561.method_43470("Dragon AI inspector off."), false);
                    return 1;
                }))
                .then(class_2170.method_9247("capture")
                        .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, MAX_CAPTURE_SECONDS))
                                .executes(context -> capture(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "seconds")))));
        // One subcommand per enum constant, named in lower case, so adding a layer constant adds
        // its command automatically.
        LiteralArgumentBuilder<class_2168> layers = class_2170.method_9247("layer");
        for (DragonInspectorLayer layer : DragonInspectorLayer.values()) {
            layers.then(class_2170.method_9247(layer.name().toLowerCase(Locale.ROOT))
                    .then(class_2170.method_9244("enabled", BoolArgumentType.bool()).executes(context -> layer(
                            context.getSource(), layer, BoolArgumentType.getBool(context, "enabled")))));
        }
        root.then(layers); dispatcher.register(root);
    }

    private static int selectLookedAt(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // The ray starts at the player's eyes and extends 128 blocks along the look direction.
        class_243 start = player.method_33571(), end = start.method_1019(player.method_5720().method_1021(128));
        // Distances here are squared; 16384 is 128 squared, the full ray length.
        class_1297 nearest = null; double distance = 16384;
        class_3965 block = player.method_37908().method_17742(new class_3959(start, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        // Capping the distance at the first block hit means entities behind a wall are never
        // chosen.
        distance = Math.min(distance, start.method_1025(block.method_17784()));
        // Candidates come from the player's box swept along the ray and grown by one block,
        // filtered to inspectable entities.
        for (class_1297 candidate : player.method_37908().method_8333(player,
                player.method_5829().method_18804(end.method_1020(start)).method_1014(1), DragonInspectorServer::inspectable)) {
            // Hitboxes are inflated by 0.3 for aiming tolerance, and the closest intersection
            // wins.
            Optional<class_243> hit = candidate.method_5829().method_1014(.3).method_992(start, end);
            if (hit.isPresent() && start.method_1025(hit.get()) <= distance) {
                distance = start.method_1025(hit.get()); nearest = candidate;
            }
        }
        if (nearest == null) {
            source.method_9213(class_2561.method_43470(
                    "Look at a dragon within 128 blocks, or use /bdaai select <entity>."));
            return 0;
        }
        return select(source, nearest);
    }

    /**
     * Requiring class_1308 is what makes the cast in tick safe.
     */
    private static boolean inspectable(class_1297 entity) {
        return entity instanceof class_1308 && (entity instanceof DragonNavigationAccess
                || entity instanceof DragonAwarenessAccess);
    }

    /**
     * Checked on selection and again on every tick; the distance test compares squared values, so
     * 512 blocks becomes 262144.
     */
    public static boolean eligible(class_3222 player, class_1297 entity) {
        return player != null && player.method_5687(2) && inspectable(entity) && entity.method_5805()
                && player.method_37908() == entity.method_37908()
                && player.method_5858(entity) <= MAX_DISTANCE * MAX_DISTANCE;
    }

    public static int select(class_2168 source, class_1297 entity) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        if (!eligible(player, entity)) {
            source.method_9213(class_2561.method_43470(
                    "Select a loaded dragon in this dimension within " + (int) MAX_DISTANCE + " blocks."));
            return 0;
        }
        Map<UUID, Session> sessions = SERVERS.computeIfAbsent(player.field_13995, ignored -> new HashMap<>());
        // A player who already has a session may reselect even when all eight slots are in use.
        if (!sessions.containsKey(player.method_5667()) && sessions.size() >= MAX_SUBSCRIBERS) {
            source.method_9213(class_2561.method_43470("The server already has eight active inspectors."));
            return 0;
        }
        // Ends any previous session first, finishing its capture as selection_changed and sending
        // an empty payload.
        clearPlayer(player, "selection_changed");
        sessions = SERVERS.computeIfAbsent(player.field_13995, ignored -> new HashMap<>());
        // The session keeps the dragon's UUID and dimension id, not the entity, so tick must look
        // the dragon up again.
        sessions.put(player.method_5667(), new Session(entity.method_5667(),
                entity.method_37908().method_27983().method_29177().toString(),
                player.field_13995.method_3780() + LEASE_TICKS));
        source.method_9226(() -> class_2561.method_43470("Inspecting "
                + entity.method_5477().getString() + ". Lease: five minutes. /bdaai layer <name> true|false; /bdaai capture 30; /bdaai off"), false);
        return 1;
    }

    private static Session session(class_3222 player) {
        Map<UUID, Session> sessions = SERVERS.get(player.field_13995);
        // Null means no session, either because this server has no map yet or the player has no
        // entry.
        return sessions == null ? null : sessions.get(player.method_5667());
    }

    private static int layer(class_2168 source, DragonInspectorLayer layer, boolean enabled)
            throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        Session session = session(player);
        if (session == null) { source.method_9213(class_2561.method_43470("Select a dragon first.")); return 0; }
        // Sets or clears only this layer's bit; with mask 0b0101 and bit 0b0100, disabling yields
        // 0b0001.
        session.mask = enabled ? session.mask | layer.bit() : session.mask & ~layer.bit();
        session.expires = player.field_13995.method_3780() + LEASE_TICKS;
        source.method_9226(() -> class_2561.method_43470(
                layer.name().toLowerCase(Locale.ROOT) + " " + (enabled ? "on" : "off")), false);
        return 1;
    }

    private static int capture(class_2168 source, int seconds) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        Session s = session(player);
        // One capture per session; a second request is refused until the running one finishes.
        if (s == null || s.capture != null) {
            source.method_9213(class_2561.method_43470(
                    "Select a dragon first; only one capture may run per inspector."));
            return 0;
        }
        JsonObject manifest = new JsonObject();
        manifest.addProperty("record", "manifest");
        manifest.addProperty("schema", 1);
        manifest.addProperty("modVersion", "0.5.0");
        manifest.addProperty("minecraft", player.field_13995.method_3827());
        JsonObject runtimeHashes = new JsonObject();
        // Hashing each listed class's bytecode records exactly which build produced the capture.
        for (Class<?> type : new Class<?>[] {DragonInspectorServer.class, DragonEntity.class,
                DeadlyNadderEntity.class, GronckleEntity.class, RedDeathEntity.class,
                DragonAutonomousNavigation.class, DragonAwareness.class}) {
            runtimeHashes.addProperty(type.getName(), runtimeHash(type));
        }
        manifest.add("runtimeClassSha256", runtimeHashes);
        manifest.addProperty("createdAt", Instant.now().toString());
        manifest.addProperty("loader", loader);
        manifest.addProperty("dragon", s.dragon.toString());
        manifest.addProperty("dimension", s.dimension);
        manifest.addProperty("operator", player.method_5667().toString());
        manifest.addProperty("sampleIntervalTicks", 1);
        manifest.addProperty("renderIntervalTicks", INTERVAL_TICKS);
        manifest.addProperty("durationSeconds", seconds);
        manifest.addProperty("maxBytes", 8388608);
        s.capture = new DragonInspectorCapture(JSON.toJson(manifest));
        s.expires = player.field_13995.method_3780() + LEASE_TICKS;
        // A 30-second capture ends 600 ticks from now; the random id names the output file.
        s.captureEnd = player.field_13995.method_3780() + seconds * 20; s.captureId = UUID.randomUUID();
        source.method_9226(() -> class_2561.method_43470("Recording real AI state for "
                + seconds + " seconds; export will be saved under this world's debug/bda-ai folder."), false);
        return 1;
    }

    public static void tick(MinecraftServer server) {
        Map<UUID, Session> sessions = SERVERS.get(server); if (sessions == null || sessions.isEmpty()) return;
        int now = server.method_3780();
        // Iterates a copy because sessions are removed inside the loop, which would otherwise
        // break iteration of the live entry set.
        for (Map.Entry<UUID, Session> entry : List.copyOf(sessions.entrySet())) {
            class_3222 player = server.method_3760().method_14602(entry.getKey()); Session s = entry.getValue();
            class_1297 entity = player == null ? null : player.method_51469().method_14190(s.dragon);
            // A session ends when the player is gone, has changed dimension, the lease has run
            // out, or the dragon is missing or no longer eligible.
            if (player == null || !s.dimension.equals(player.method_37908().method_27983().method_29177().toString())
                    || now >= s.expires || entity == null || !eligible(player, entity)) {
                sessions.remove(entry.getKey()); finish(server, entry.getKey(), s, "subscription_ended");
                if (player != null) transport.accept(player, new DragonInspectorPayload(null));
                continue;
            }
            // finish clears the capture, so on this same tick the session still renders but no
            // longer samples for export.
            if (s.capture != null && now >= s.captureEnd) finish(server, entry.getKey(), s, "duration_complete");
            // Frames go out on every fourth tick, such as ticks 100 and 104, while capture samples
            // every tick.
            boolean render = now % INTERVAL_TICKS == 0;
            // Neither rendering nor capturing, so no snapshot is taken at all.
            if (!render && s.capture == null) continue;
            DragonInspectorSnapshot.Sample sample = DragonInspectorSnapshot.sample((class_1308) entity, s.mask, s.capture != null, render);
            if (render) {
                transport.accept(player, new DragonInspectorPayload(sample.frame()));
            }
            // A refused sample ends the capture as capture_limit while the overlay continues.
            if (s.capture != null && !s.capture.sample(sample.json())) {
                finish(server, entry.getKey(), s, "capture_limit");
            }
        }
    }

    /**
     * The empty payload is sent only if a session actually existed.
     */
    public static void clearPlayer(class_3222 player, String reason) {
        Map<UUID, Session> sessions = SERVERS.get(player.field_13995); if (sessions == null) return;
        Session removed = sessions.remove(player.method_5667());
        if (removed != null) {
            finish(player.field_13995, player.method_5667(), removed, reason);
            transport.accept(player, new DragonInspectorPayload(null));
        }
    }

    /**
     * Finishes every session as server_stopped, then waits up to two seconds for queued exports;
     * since the executor has one thread and a FIFO queue, the empty task completing means earlier
     * exports are done.
     */
    public static void stop(MinecraftServer server) {
        Map<UUID, Session> old = SERVERS.remove(server);
        if (old != null) old.forEach((player, session) -> finish(server, player, session, "server_stopped"));
        if (EXPORTS.getTaskCount() == 0) return;
        try { EXPORTS.submit(() -> {}).get(2, TimeUnit.SECONDS); }
        catch (Exception unfinished) { LogUtils.getLogger().warn("AI capture export did not finish before shutdown", unfinished); }
    }

    /**
     * Nulling the capture before queuing makes any later finish on the same session a no-op.
     */
    private static void finish(MinecraftServer server, UUID player, Session s, String reason) {
        if (s.capture == null) return;
        List<String> lines = s.capture.finish(reason); UUID id = s.captureId; s.capture = null;
        // Files land under the server's save path in debug/bda-ai, named by the capture id.
        Path root = server.method_27050(class_5218.field_24188).resolve("debug").resolve("bda-ai"),
                output = root.resolve("capture-" + id + ".jsonl");
        try {
            EXPORTS.execute(() -> {
                try {
                    Files.createDirectories(root);
                    // CREATE_NEW fails rather than overwriting an existing file, and that failure
                    // takes the IOException branch.
                    Files.write(output, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                    // This runs on the export thread, so player messaging is handed back to the
                    // server thread.
                    server.execute(() -> notify(server, player, "AI capture saved: debug/bda-ai/" + output.getFileName()));
                } catch (IOException failure) {
                    LogUtils.getLogger().error("Cannot export AI capture {}", id, failure);
                    server.execute(() -> notify(server, player, "AI capture could not be saved; see the server log."));
                }
            });
        } catch (RejectedExecutionException busy) {
            // Reached when one export is running and eight more are queued; the captured lines are
            // discarded.
            notify(server, player, "AI capture export queue is full; capture was not saved.");
        }
    }

    private static void notify(MinecraftServer server, UUID id, String message) {
        // Players who have left receive nothing.
        class_3222 player = server.method_3760().method_14602(id);
        if (player != null) player.method_43496(class_2561.method_43470(message));
    }

    private static String runtimeHash(Class<?> type) {
        // Reads the class file stored beside the class and returns its SHA-256 in hex, or
        // unavailable if the resource is missing or anything fails.
        try (InputStream stream = type.getResourceAsStream(type.getSimpleName() + ".class")) {
            return stream == null ? "unavailable" : HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(stream.readAllBytes()));
        } catch (Exception unavailable) { return "unavailable"; }
    }

    private static final class Session {
        /**
         * expires and captureEnd are absolute server tick numbers; mask starts at the layer enum's
         * default.
         */
        final UUID dragon; final String dimension; int expires; int mask = DragonInspectorLayer.DEFAULT;
        DragonInspectorCapture capture; int captureEnd; UUID captureId;
        Session(UUID dragon, String dimension, int expires) { this.dragon = dragon; this.dimension = dimension; this.expires = expires; }
    }
}
