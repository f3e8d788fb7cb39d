/*
 * Runs the Red Death boss encounter from the server tick. Each tick it reconciles island
 * generation, and only when the island permits the encounter does it refresh the resting site,
 * follow the loaded boss's chunk and activation ticket, and reserve and then spawn one boss whose
 * id comes from the world seed and island. While the island is not ready, a loaded boss is
 * quarantined and the recorded ticket is released. Victory credits go out per player after a
 * grounded delay, whatever the island's state. onEntityLoaded and markDefeated handle boss loading
 * and boss death, and every step reads and updates the shared RedDeathEncounterSavedData.
 */
package com.vallerel.common.server.boss;

import com.vallerel.common.BDAEntities;
import com.vallerel.common.BDANetwork;
import com.vallerel.common.entity.boss.RedDeathEntity;
import com.vallerel.common.network.boss.RedDeathCreditsPayload;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.worldgen.volcano.RedDeathIslandGenerationSavedData;
import com.vallerel.common.worldgen.volcano.RedDeathIslandGenerationService;
import com.vallerel.common.worldgen.volcano.RedDeathVolcanoBiomeOverlay;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1266;
import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class RedDeathEncounterService {
    /**
     * The ticket and spawn steps are throttled outside UNSPAWNED and RESERVED: they run only when
     * the tick counter is a multiple of 20, so at ticks 40 and 60 but not at 41.
     */
    private static final int SPAWN_CHECK_INTERVAL_TICKS = 20;
    private static final int ACTIVATION_TICKET_RADIUS = 2;
    private static final int ACTIVATION_TICKET_TIMEOUT_TICKS = 60;
    /**
     * Ticket type built from a name, a UUID comparator and the 60-tick timeout. Every add and
     * remove below passes the boss id and radius 2 together, so a removal matches the ticket that
     * was added for the same chunk.
     */
    private static final class_3230<UUID> ACTIVATION_TICKET = class_3230.method_20628("bda_red_death_activation", UUID::compareTo, ACTIVATION_TICKET_TIMEOUT_TICKS);
    /** Ticks a credit recipient must stay grounded before the credits are sent. */
    static final int CREDITS_GROUNDED_DELAY_TICKS = 60;

    private RedDeathEncounterService() {}

    /**
     * The order matters. The overlay ticks before its context is read, reconcile runs before
     * readiness is judged, and credits are handled before either early return, so they keep going
     * when the island is not ready or the tick is off the interval.
     */
    public static void tick(MinecraftServer pServer) {
        RedDeathVolcanoBiomeOverlay.tick(pServer);
        RedDeathEncounterSavedData data = RedDeathEncounterSavedData.get(pServer);
        RedDeathVolcanoBiomeOverlay.IslandContext context = RedDeathVolcanoBiomeOverlay.context(pServer).orElse(null);
        // reconcile is called only when an island context exists. A null context or a null result
        // both leave islandReady false.
        RedDeathIslandGenerationSavedData islandGeneration = context == null ? null : RedDeathIslandGenerationService.reconcile(pServer, context, data.state());
        boolean islandReady = context != null
                && islandGeneration != null
                && islandGeneration.permitsEncounter(context);
        // The resting site is refreshed before refreshRenderedBossTicket, which reads arenaCenter
        // and beachSpawn to re-anchor a dormant boss.
        if (islandReady) {
            data.refreshRestingSite(context.dimension(), context.center(), context.beachSpawn());
        }
        tickVictoryCredits(pServer, data);

        // Releasing or applying the quarantine runs on every tick, not only on throttled ones.
        if (islandReady) {
            refreshRenderedBossTicket(pServer, data);
        } else {
            quarantineLoadedBossUntilIslandReady(pServer, data);
        }

        // UNSPAWNED and RESERVED skip the 20-tick throttle, so reserving and spawning are retried
        // on every tick until the boss exists.
        boolean awaitingFirstAppearance = data.state() == RedDeathEncounterSavedData.State.UNSPAWNED
                || data.state() == RedDeathEncounterSavedData.State.RESERVED;
        // floorMod keeps the remainder non-negative, so the check also works for a negative
        // counter.
        if (!awaitingFirstAppearance && Math.floorMod(pServer.method_30002().method_8510(), SPAWN_CHECK_INTERVAL_TICKS) != 0L) {
            return;
        }
        if (!islandReady) {
            // The island is not ready: drop any activation ticket recorded for the boss's chunk.
            releaseRecordedActivationTicket(pServer, data);
            return;
        }
        // A reservation made here is followed in the same pass by the ticket refresh and the
        // RESERVED check, so the spawn can happen on the same tick.
        if (data.state() == RedDeathEncounterSavedData.State.UNSPAWNED) {
            reserveEncounter(pServer, data, context);
        }
        refreshActivationTicket(pServer, data, islandGeneration, context);
        if (data.state() == RedDeathEncounterSavedData.State.RESERVED) {
            resumeReservation(pServer, data, islandGeneration, context);
        }
    }

    /**
     * Holds the activation ticket on the boss chunk while a nearby observer is
     * present, and releases it otherwise.
     */
    private static void refreshActivationTicket(MinecraftServer pServer,
                                                RedDeathEncounterSavedData pData,
                                                RedDeathIslandGenerationSavedData pIslandGeneration,
                                                RedDeathVolcanoBiomeOverlay.IslandContext pContext) {
        if (!pIslandGeneration.permitsEncounter(pContext)) {
            return;
        }
        // Only RESERVED and ALIVE encounters get a ticket change. In any other state a ticket is
        // neither added nor removed here.
        if (pData.state() != RedDeathEncounterSavedData.State.RESERVED
                && pData.state() != RedDeathEncounterSavedData.State.ALIVE) {
            return;
        }
        UUID bossId = pData.bossId().orElse(null);
        class_5321<class_1937> dimension = pData.dimension().orElse(null);
        class_2338 center = pData.arenaCenter().orElse(null);
        class_2338 beachSpawn = pData.beachSpawn().orElse(null);
        // If any saved field is missing, nothing is changed, so an earlier ticket is neither
        // renewed nor removed by this call.
        if (bossId == null || dimension == null || center == null || beachSpawn == null) {
            return;
        }
        class_3218 level = pServer.method_3847(dimension);
        if (level == null) {
            return;
        }
        // Until the boss chunk has been recorded, the ticket sits on the chunk containing the
        // beach spawn, which is where resumeReservation spawns the boss.
        class_1923 ticketChunk = pData.bossChunk().orElseGet(() -> new class_1923(beachSpawn));
        // One player in the level passing isNearbyObserver is enough to hold the ticket.
        boolean eligibleArrival = level.method_18456().stream()
                .anyMatch(player -> RedDeathIslandGenerationService.isNearbyObserver(player, pContext));
        if (eligibleArrival) {
            level.method_14178().method_17297(
                    ACTIVATION_TICKET,
                    ticketChunk,
                    ACTIVATION_TICKET_RADIUS,
                    bossId);
        } else {
            level.method_14178().method_17300(
                    ACTIVATION_TICKET,
                    ticketChunk,
                    ACTIVATION_TICKET_RADIUS,
                    bossId);
        }
    }

    /**
     * For a loaded boss: lifts the quarantine, re-anchors a dormant boss at its
     * resting site, and moves the activation ticket along with its live chunk.
     */
    private static void refreshRenderedBossTicket(MinecraftServer pServer, RedDeathEncounterSavedData pData) {
        // The boss is looked up only in its recorded dimension. If it is not loaded there, nothing
        // changes.
        UUID bossId = pData.bossId().orElse(null);
        class_5321<class_1937> dimension = pData.dimension().orElse(null);
        if (bossId == null || dimension == null) {
            return;
        }
        class_3218 level = pServer.method_3847(dimension);
        if (level == null) {
            return;
        }
        class_1297 entity = level.method_14190(bossId);
        if (entity instanceof RedDeathEntity boss && !boss.method_31481()) {
            releaseIslandReadinessQuarantine(boss);
            class_2338 center = pData.arenaCenter().orElse(null);
            class_2338 beachSpawn = pData.beachSpawn().orElse(null);
            // An engaged boss keeps its arena and position. Only a dormant boss is reconfigured
            // with the saved center and beach spawn.
            if (!boss.isEngaged() && center != null && beachSpawn != null) {
                boss.configureArena(center, beachSpawn);
                placeDormantBossAtRestingSite(boss, beachSpawn);
            }
            class_1923 previousChunk = pData.bossChunk().orElse(null);
            class_1923 liveChunk = boss.method_31476();
            // When the boss has crossed into another chunk, the ticket on the old chunk is
            // removed. The new chunk recorded below is where the next refreshActivationTicket call
            // adds it.
            if (previousChunk != null && !previousChunk.equals(liveChunk)) {
                level.method_14178().method_17300(
                        ACTIVATION_TICKET,
                        previousChunk,
                        ACTIVATION_TICKET_RADIUS,
                        bossId);
            }
            pData.recordBossChunk(bossId, liveChunk);
            boss.refreshRenderTickTicket();
        }
    }

    private static void releaseRecordedActivationTicket(MinecraftServer pServer, RedDeathEncounterSavedData pData) {
        // The boss id, dimension and recorded chunk are all needed to build the matching removal.
        // If any is missing, nothing is released.
        UUID bossId = pData.bossId().orElse(null);
        class_5321<class_1937> dimension = pData.dimension().orElse(null);
        class_1923 bossChunk = pData.bossChunk().orElse(null);
        if (bossId == null || dimension == null || bossChunk == null) {
            return;
        }
        class_3218 level = pServer.method_3847(dimension);
        if (level == null) {
            return;
        }
        level.method_14178().method_17300(
                ACTIVATION_TICKET,
                bossChunk,
                ACTIVATION_TICKET_RADIUS,
                bossId);
    }

    /**
     * Sends the victory credits to each pending recipient once they have been
     * grounded long enough. An airborne, dead, spectating or offline recipient
     * resets only their own grounding progress.
     */
    private static void tickVictoryCredits(MinecraftServer pServer, RedDeathEncounterSavedData pData) {
        long gameTime = pServer.method_30002().method_8510();
        if (!pData.hasPendingCredits()) {
            return;
        }
        // Delivered recipients are handed to markCreditsDelivered in one batch after the loop, and
        // that call runs even when the set is empty. A single payload instance is shared by all
        // recipients.
        Set<UUID> delivered = new HashSet<>();
        RedDeathCreditsPayload payload = new RedDeathCreditsPayload();
        for (UUID recipient : pData.pendingCreditRecipients()) {
            class_3222 player = pServer.method_3760().method_14602(recipient);
            if (player == null || !player.method_5805() || player.method_7325()) {
                pData.clearCreditsGrounding(recipient);
                continue;
            }
            class_1297 vehicle = player.method_5854();
            // && binds tighter than ||, so a rider counts as grounded when either the player or
            // their vehicle passes method_24828.
            boolean grounded = player.method_24828() || vehicle != null && vehicle.method_24828();
            if (!grounded) {
                pData.clearCreditsGrounding(recipient);
                continue;
            }
            // Grounding progress is kept per recipient in the saved data. This call gets the
            // current tick and the 60-tick delay and decides whether this recipient is due.
            if (!pData.creditsReadyAfterGrounded(recipient, gameTime, CREDITS_GROUNDED_DELAY_TICKS)) {
                continue;
            }
            BDANetwork.sendPacketToPlayer(player, payload);
            delivered.add(recipient);
        }
        pData.markCreditsDelivered(delivered);
    }

    private static void reserveEncounter(MinecraftServer pServer,
                                         RedDeathEncounterSavedData pData,
                                         RedDeathVolcanoBiomeOverlay.IslandContext pContext) {
        // The same seed and island always give the same UUID, so a boss saved in the world under
        // that id still matches the reservation after a restart.
        UUID bossId = deterministicBossId(pServer.method_30002().method_8412(), pContext);
        pData.reserve(bossId, pContext.dimension(), pContext.center(), pContext.beachSpawn());
    }

    private static void resumeReservation(MinecraftServer pServer,
                                          RedDeathEncounterSavedData pData,
                                          RedDeathIslandGenerationSavedData pIslandGeneration,
                                          RedDeathVolcanoBiomeOverlay.IslandContext pContext) {
        if (!pIslandGeneration.permitsEncounter(pContext)) {
            return;
        }
        UUID bossId = pData.bossId().orElse(null);
        class_5321<class_1937> dimension = pData.dimension().orElse(null);
        class_2338 arenaCenter = pData.arenaCenter().orElse(null);
        class_2338 beachSpawn = pData.beachSpawn().orElse(null);
        if (bossId == null || dimension == null || arenaCenter == null || beachSpawn == null) {
            return;
        }
        // Every loaded level is searched for a live entity with the reserved id. The first one
        // found ends the method: it is adopted if it is a RedDeathEntity in the reserved
        // dimension, otherwise nothing is spawned on this pass, so no second entity with that UUID
        // is created.
        for (class_3218 loadedLevel : pServer.method_3738()) {
            class_1297 loaded = loadedLevel.method_14190(bossId);
            if (loaded != null && !loaded.method_31481()) {
                if (loaded instanceof RedDeathEntity boss && loadedLevel.method_27983().equals(dimension)) {
                    // The reserved boss is already loaded: adopt it instead of spawning another.
                    releaseIslandReadinessQuarantine(boss);
                    if (!boss.isEngaged()) {
                        boss.configureArena(arenaCenter, beachSpawn);
                        placeDormantBossAtRestingSite(boss, beachSpawn);
                    }
                    pData.markAlive(bossId);
                    pData.recordBossChunk(bossId, boss.method_31476());
                }
                return;
            }
        }
        class_3218 level = pServer.method_3847(dimension);
        // Spawning waits until the beach spawn passes method_22340 on that level. Until then the
        // state stays RESERVED and is retried on the next tick.
        if (level == null || !level.method_22340(beachSpawn)) {
            return;
        }

        RedDeathEntity boss = (RedDeathEntity) BDAEntities.RED_DEATH.get().method_5883(level);
        if (boss == null) {
            return;
        }
        // The reserved UUID is assigned before the entity is added, so the saved record and the
        // entity share the same id. The arena is configured before method_5943 and the final
        // placement.
        boss.method_5826(bossId);
        boss.configureArena(arenaCenter, beachSpawn);
        boss.method_5971();
        class_1266 difficulty = level.method_8404(beachSpawn);
        boss.method_5943(level, difficulty, class_3730.field_16474, null);
        placeDormantBossAtRestingSite(boss, beachSpawn);
        // The encounter is marked alive only when method_8649 returns true. Otherwise it stays
        // RESERVED and the spawn is tried again.
        if (level.method_8649(boss)) {
            pData.markAlive(bossId);
            pData.recordBossChunk(bossId, boss.method_31476());
        }
    }

    /**
     * Handles a Red Death entering a level. Sandbox spawns are ignored. The
     * current encounter boss is quarantined while the island is not ready, and
     * otherwise re-anchored at its resting site; its chunk is recorded either way.
     */
    public static boolean onEntityLoaded(class_3218 pLevel, class_1297 pEntity) {
        if (pEntity instanceof RedDeathEntity boss) {
            if (boss.isSandboxSpawn()) {
                return false;
            }
            MinecraftServer server = pLevel.method_8503();
            RedDeathEncounterSavedData data = RedDeathEncounterSavedData.get(server);
            if (!data.accepts(boss.method_5667(), pLevel.method_27983())) {
                // Not the current encounter record.
                return true;
            }
            // A duplicate found in any loaded level makes this instance return true without
            // quarantine and without recording its chunk.
            for (class_3218 loadedLevel : server.method_3738()) {
                class_1297 alreadyLoaded = loadedLevel.method_14190(boss.method_5667());
                if (alreadyLoaded != null && alreadyLoaded != boss && !alreadyLoaded.method_31481()) {
                    // Another live instance with this id is already loaded.
                    return true;
                }
            }
            RedDeathVolcanoBiomeOverlay.IslandContext context = RedDeathVolcanoBiomeOverlay.context(server)
                    .orElse(null);
            // Readiness here needs only the context and permitsEncounter. Unlike tick, reconcile
            // is not called.
            boolean islandReady = context != null && RedDeathIslandGenerationSavedData.get(server)
                    .permitsEncounter(context);
            if (!islandReady) {
                quarantineBossUntilIslandReady(boss);
                data.recordBossChunk(boss.method_5667(), boss.method_31476());
                return false;
            }
            releaseIslandReadinessQuarantine(boss);
            if (!boss.isEngaged()) {
                // Without a saved beach spawn, the arena center is also passed as the beach to
                // configureArena, and the resting-site placement is skipped.
                data.arenaCenter().ifPresent(center -> boss.configureArena(center,
                        data.beachSpawn().orElse(center)));
                data.beachSpawn().ifPresent(beach -> placeDormantBossAtRestingSite(boss, beach));
            }
            data.recordBossChunk(boss.method_5667(), boss.method_31476());
            return false;
        }
        return false;
    }

    private static void quarantineLoadedBossUntilIslandReady(MinecraftServer pServer,
                                                             RedDeathEncounterSavedData pData) {
        // Only the recorded dimension is searched. A boss loaded in any other level is not
        // quarantined here.
        UUID bossId = pData.bossId().orElse(null);
        class_5321<class_1937> dimension = pData.dimension().orElse(null);
        if (bossId == null || dimension == null) {
            return;
        }
        class_3218 level = pServer.method_3847(dimension);
        if (level != null
                && level.method_14190(bossId) instanceof RedDeathEntity boss
                && !boss.method_31481()) {
            quarantineBossUntilIslandReady(boss);
        }
    }

    private static void quarantineBossUntilIslandReady(RedDeathEntity pBoss) {
        pBoss.enterIslandReadinessQuarantine();
    }

    private static void releaseIslandReadinessQuarantine(RedDeathEntity pBoss) {
        pBoss.exitIslandReadinessQuarantine();
    }

    private static void placeDormantBossAtRestingSite(RedDeathEntity pBoss, class_2338 pBeachSpawn) {
        if (pBoss.isEngaged()) {
            return;
        }
        // The entity is centered on the beach spawn block: a spawn at (10, 64, -3) gives the
        // target 10.5, 64, -2.5.
        double x = pBeachSpawn.method_10263() + 0.5D;
        double y = pBeachSpawn.method_10264();
        double z = pBeachSpawn.method_10260() + 0.5D;
        float yaw = pBoss.restingYaw();
        // Only move the boss when it has drifted from the resting spot; the yaw is reapplied every time.
        if (pBoss.method_5649(x, y, z) > 0.0001D) {
            pBoss.method_5808(x, y, z, yaw, 0.0F);
        }
        pBoss.setEncounterYaw(yaw);
        pBoss.method_18800(0.0D, 0.0D, 0.0D);
    }

    /**
     * Returns the saved data's verdict. Only when markDefeated accepts the defeat are advancements
     * queued for each registered participant, the ticket on the recorded chunk removed, and island
     * generation marked defeated.
     */
    public static boolean markDefeated(class_3218 pLevel,
                                       RedDeathEntity pBoss,
                                       Set<UUID> pCreditRecipients) {
        RedDeathEncounterSavedData data = RedDeathEncounterSavedData.get(pLevel.method_8503());
        boolean marked = data.markDefeated(pBoss.method_5667(), pCreditRecipients);
        if (marked) {
            for (UUID participant : pBoss.registeredParticipantIds()) {
                BDAAdvancements.queue(pLevel.method_8503(), participant, "the_red_death", "done");
            }
            // Release the activation ticket held on the boss chunk.
            data.bossChunk().ifPresent(chunk -> pLevel.method_14178().method_17300(
                    ACTIVATION_TICKET,
                    chunk,
                    ACTIVATION_TICKET_RADIUS,
                    pBoss.method_5667()));
            RedDeathIslandGenerationSavedData.get(pLevel.method_8503()).markDefeated();
        }
        return marked;
    }

    /** Derives the boss id from the world seed and the island's dimension, start chunk and beach spawn. */
    static UUID deterministicBossId(long pWorldSeed, RedDeathVolcanoBiomeOverlay.IslandContext pContext) {
        String identity = "bda:red_death:" + pWorldSeed + ':' + pContext.dimension().method_29177()
                + ':' + pContext.startChunk().field_9181 + ':' + pContext.startChunk().field_9180
                + ':' + pContext.beachSpawn().method_10063();
        // nameUUIDFromBytes makes a version 3, MD5-based UUID, so the same identity string always
        // yields the same id.
        return UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8));
    }
}
