/*
 * Binds the Red Death island destination, builds chart maps that point at it, hands those maps to
 * players and moves each player along the route toward the island. resolveDestination finds the
 * destination and binds it into RedDeathMapSavedData. It tries the live island context from the
 * biome overlay first, then the persisted destination, then the encounter arena centre.
 * createIslandMap, request, sendSnapshot and the periodic tick all call it. tick does its heavier
 * work once every 20 ticks: it attempts legacy map delivery, refreshes map previews near each
 * player, then advances route stages and sends a WAYPOINT snapshot when a stage moves forward.
 */
package com.vallerel.common.server.map;

import com.vallerel.common.BDANetwork;
import com.vallerel.common.map.RedDeathMapStage;
import com.vallerel.common.network.map.RedDeathMapSnapshotPayload;
import com.vallerel.common.server.advancement.BDAAdvancements;
import com.vallerel.common.server.boss.RedDeathEncounterSavedData;
import com.vallerel.common.worldgen.volcano.RedDeathIslandGenerationSavedData;
import com.vallerel.common.worldgen.volcano.RedDeathMapRoute;
import com.vallerel.common.worldgen.volcano.RedDeathVolcanoBiomeOverlay;
import com.vallerel.common.worldgen.volcano.RedDeathVolcanoPiece;
import com.vallerel.common.worldgen.volcano.RedDeathVolcanoStructure;

import java.util.Optional;

import net.minecraft.class_1533;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_21;
import net.minecraft.class_22;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public final class RedDeathMapServerService {
    /**
     * tick checks the time it reads against this with floorMod, so the heavier part runs once per
     * 20 ticks and negative time values still give a remainder from 0 to 19.
     */
    private static final int PROGRESS_CHECK_INTERVAL_TICKS = 20;

    private RedDeathMapServerService() {
    }

    /**
     * Returns empty when the saved data is not writable, no destination resolves, the destination
     * dimension has no loaded level, or the preview builder returns an empty stack.
     */
    public static Optional<class_1799> createIslandMap(class_3218 pLevel) {
        RedDeathMapSavedData data = RedDeathMapSavedData.get(pLevel.method_8503());
        if (!data.isWritable()) {
            return Optional.empty();
        }
        Optional<RedDeathMapSavedData.Destination> destination = resolveDestination(pLevel.method_8503(), data);
        if (destination.isEmpty()) {
            return Optional.empty();
        }
        RedDeathMapSavedData.Destination resolved = destination.orElseThrow();
        class_3218 islandLevel = pLevel.method_8503().method_3847(
                class_5321.method_29179(class_7924.field_41223, resolved.dimension())
        );
        if (islandLevel == null) {
            return Optional.empty();
        }
        // Built from the start chunk's x and z with y 0, so the chart is centred on the bound
        // start chunk rather than on the player's position.
        class_2338 island = new class_2338(
                resolved.startChunk().method_33940(),
                0,
                resolved.startChunk().method_33942()
        );
        class_1799 map = IslandMapPreviewService.createMap(islandLevel, island);
        if (map.method_7960()) {
            return Optional.empty();
        }
        // The bda:dragon_island marker, the translatable name and the BdaRedDeathChartTrade flag
        // are added only after the empty-stack check, so a failed preview never carries them.
        class_22.method_110(map, island, "bda:dragon_island", class_21.field_110);
        map.method_57379(class_9334.field_49631,
                class_2561.method_43471("bda.trade.hooligan.red_death_chart"));
        class_9279.method_57452(class_9334.field_49628, map,
                pTag -> pTag.method_10556("BdaRedDeathChartTrade", true));
        return Optional.of(map);
    }

    /**
     * Gives an unlocked player their single physical chart. Dead players, non-writable data,
     * locked players, players already marked as receiving one, and a negative result from the
     * inventory query all stop it early.
     */
    public static boolean deliverLegacyMap(class_3222 pPlayer) {
        RedDeathMapSavedData data = RedDeathMapSavedData.get(pPlayer.method_5682());
        if (!pPlayer.method_5805()
                || !data.isWritable()
                || !data.isUnlocked(pPlayer.method_5667())
                || data.hasReceivedPhysicalMap(pPlayer.method_5667())
                || pPlayer.method_31548().method_7376() < 0) {
            return false;
        }
        Optional<class_1799> replacement = createIslandMap(pPlayer.method_51469());
        if (replacement.isEmpty()
                || !pPlayer.method_31548().method_7394(replacement.orElseThrow())) {
            return false;
        }
        // The player is marked only after the inventory accepts the stack. If createIslandMap or
        // the insertion fails, the player stays eligible and tick retries every 20 ticks.
        data.markPhysicalMapReceived(pPlayer.method_5667());
        pPlayer.field_7498.method_7623();
        pPlayer.method_7353(
                class_2561.method_43471("bda.map.legacy_replaced"),
                false
        );
        return true;
    }

    /**
     * Legacy delivery runs first and checks writability on its own. The result of
     * resolveDestination is thrown away because sendSnapshot resolves again; this call exists for
     * its binding side effect.
     */
    public static void request(class_3222 pPlayer) {
        deliverLegacyMap(pPlayer);
        RedDeathMapSavedData data = RedDeathMapSavedData.get(pPlayer.method_5682());
        if (!data.isWritable()) {
            return;
        }
        resolveDestination(pPlayer.method_5682(), data);
        sendSnapshot(
                pPlayer,
                data,
                RedDeathMapSnapshotPayload.Signal.NONE
        );
    }

    public static void tick(MinecraftServer pServer) {
        // The overlay ticks on every server tick, before the interval check, while everything
        // after that check runs only once per interval.
        RedDeathVolcanoBiomeOverlay.tick(pServer);
        if (Math.floorMod(pServer.method_30002().method_8510(), PROGRESS_CHECK_INTERVAL_TICKS) != 0L) {
            return;
        }
        // Runs before the writability check below, because deliverLegacyMap makes its own check.
        for (class_3222 player : pServer.method_3760().method_14571()) {
            deliverLegacyMap(player);
        }
        RedDeathMapSavedData data = RedDeathMapSavedData.get(pServer);
        if (!data.isWritable()) {
            return;
        }
        Optional<RedDeathMapSavedData.Destination> resolved =
                resolveDestination(pServer, data);
        if (resolved.isEmpty()) {
            return;
        }
        RedDeathMapSavedData.Destination destination = resolved.orElseThrow();
        class_5321<class_1937> dimension = class_5321.method_29179(
                class_7924.field_41223,
                destination.dimension()
        );
        class_3218 level = pServer.method_3847(dimension);
        if (level == null) {
            return;
        }
        // The route and the island centre both come from the same bound start chunk, so preview
        // refreshes and progress checks agree on where the island is.
        RedDeathMapRoute route = new RedDeathMapRoute(destination.startChunk());
        class_2338 islandCenter = new class_2338(
                destination.startChunk().method_33940(),
                0,
                destination.startChunk().method_33942()
        );
        // For every online player, each inventory slot, the stack carried by the open container
        // and the item of each frame entity within 32 blocks of the player's box are passed to
        // observeMap with the island centre.
        for (class_3222 player : pServer.method_3760().method_14571()) {
            for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
                IslandMapPreviewService.observeMap(
                        level,
                        player.method_31548().method_5438(slot),
                        islandCenter
                );
            }
            IslandMapPreviewService.observeMap(
                    level,
                    player.field_7512.method_34255(),
                    islandCenter
            );
            for (class_1533 frame : player.method_51469().method_18467(
                    class_1533.class,
                    player.method_5829().method_1014(32.0)
            )) {
                IslandMapPreviewService.observeMap(level, frame.method_6940(), islandCenter);
            }
        }
        // Only players standing in the destination level can progress, because the next method
        // skips everyone else.
        advanceNearbyPlayers(level, data, route);
    }

    public static void stop(MinecraftServer pServer) {
        IslandMapPreviewService.stop(pServer);
    }

    /**
     * Reads island-generation readiness once per call, for the route's start chunk in this level,
     * so every player in the loop is judged against the same answer.
     */
    public static void advanceNearbyPlayers(
            class_3218 pLevel,
            RedDeathMapSavedData pData,
            RedDeathMapRoute pRoute
    ) {
        boolean islandGenerationReady = RedDeathIslandGenerationSavedData.get(pLevel.method_8503())
                .permitsLandfall(pLevel.method_27983(), pRoute.startChunk());
        advanceNearbyPlayersWithGenerationState(
                pLevel,
                pData,
                pRoute,
                islandGenerationReady
        );
    }

    /**
     * The dragon_island advancement is awarded on landfall even to players with no map record.
     * Those players then get nothing more. Players with a record have their stage recomputed from
     * their position, and a WAYPOINT snapshot is sent only when advance reports ADVANCED; any
     * other result sends nothing.
     */
    private static void advanceNearbyPlayersWithGenerationState(
            class_3218 pLevel,
            RedDeathMapSavedData pData,
            RedDeathMapRoute pRoute,
            boolean pIslandGenerationReady
    ) {
        for (class_3222 player : pLevel.method_8503().method_3760().method_14571()) {
            // Skips players in other levels, players for whom method_5805 is false and players for
            // whom method_7325 is true.
            if (player.method_51469() != pLevel
                    || !player.method_5805()
                    || player.method_7325()) {
                continue;
            }
            if (pIslandGenerationReady
                    && isIslandLandfall(pLevel, pRoute, player.method_23317(), player.method_23321())) {
                BDAAdvancements.award(player, "dragon_island");
            }
            Optional<RedDeathMapSavedData.PlayerRecord> record = pData.player(player.method_5667());
            if (record.isEmpty()) {
                continue;
            }
            // The landfall argument repeats the same check as the advancement, with the same
            // inputs. The constant false argument is passed unchanged to progressFor.
            RedDeathMapStage discovered = pRoute.progressFor(
                    record.orElseThrow().stage(),
                    player.method_23317(),
                    player.method_23321(),
                    false,
                    pIslandGenerationReady
                            && isIslandLandfall(pLevel, pRoute, player.method_23317(), player.method_23321())
            );
            if (pData.advance(player.method_5667(), discovered)
                    == RedDeathMapSavedData.AdvanceResult.ADVANCED) {
                sendSnapshot(
                        player,
                        pData,
                        RedDeathMapSnapshotPayload.Signal.WAYPOINT
                );
            }
        }
    }

    /**
     * Keeps the four-argument signature working for callers. The boolean is ignored, and the call
     * goes to the three-argument form, which reads generation readiness itself.
     */
    public static void advanceNearbyPlayers(
            class_3218 pLevel,
            RedDeathMapSavedData pData,
            RedDeathMapRoute pRoute,
            boolean ignoredWreckComplete
    ) {
        advanceNearbyPlayers(pLevel, pData, pRoute);
    }

    /**
     * Rejects the player cheaply when within reports false for distance 400 from the route's
     * island centre, before computing any shape seed. Otherwise the island shape test uses the
     * level seed and the start chunk coordinates.
     */
    private static boolean isIslandLandfall(
            class_3218 pLevel,
            RedDeathMapRoute pRoute,
            double pPlayerX,
            double pPlayerZ
    ) {
        if (!pRoute.islandCenter().within(pPlayerX, pPlayerZ, 400.0)) {
            return false;
        }
        // Math.floor rather than a plain int cast keeps negative coordinates in the right block.
        // With centre x 4, player x -0.5 gives floor -1 and deltaX -5; a cast would give 0 and
        // deltaX -4.
        int deltaX = (int) Math.floor(pPlayerX) - pRoute.islandCenter().x();
        int deltaZ = (int) Math.floor(pPlayerZ) - pRoute.islandCenter().z();
        long shapeSeed = RedDeathVolcanoStructure.shapeSeed(
                pLevel.method_8412(),
                pRoute.startChunk().field_9181,
                pRoute.startChunk().field_9180
        );
        return RedDeathVolcanoPiece.isIslandLandAt(deltaX, deltaZ, shapeSeed);
    }

    /**
     * Sends one of three payloads. It sends locked when the player has no record; locked carries
     * no signal. It sends pending with the signal when no destination resolves. Otherwise it sends
     * ready with the destination dimension, the start chunk x and z, the player's stage and the
     * signal.
     */
    private static void sendSnapshot(
            class_3222 pPlayer,
            RedDeathMapSavedData pData,
            RedDeathMapSnapshotPayload.Signal pSignal
    ) {
        Optional<RedDeathMapSavedData.PlayerRecord> record = pData.player(pPlayer.method_5667());
        if (record.isEmpty()) {
            BDANetwork.sendPacket(
                    pPlayer,
                    RedDeathMapSnapshotPayload.locked()
            );
            return;
        }
        Optional<RedDeathMapSavedData.Destination> destination =
                resolveDestination(pPlayer.method_5682(), pData);
        if (destination.isEmpty()) {
            BDANetwork.sendPacket(
                    pPlayer,
                    RedDeathMapSnapshotPayload.pending(pSignal)
            );
            return;
        }
        RedDeathMapSavedData.Destination resolved = destination.orElseThrow();
        BDANetwork.sendPacket(
                pPlayer,
                RedDeathMapSnapshotPayload.ready(
                        resolved.dimension(),
                        resolved.startChunk().field_9181,
                        resolved.startChunk().field_9180,
                        record.orElseThrow().stage(),
                        pSignal
                )
        );
    }

    /**
     * Ticks the overlay before reading its context. With a live context, that context is bound,
     * and a CONFLICT or READ_ONLY result yields empty.
     */
    private static Optional<RedDeathMapSavedData.Destination> resolveDestination(
            MinecraftServer pServer,
            RedDeathMapSavedData pData
    ) {
        RedDeathVolcanoBiomeOverlay.tick(pServer);
        Optional<RedDeathVolcanoBiomeOverlay.IslandContext> context =
                RedDeathVolcanoBiomeOverlay.context(pServer);
        if (context.isPresent()) {
            RedDeathVolcanoBiomeOverlay.IslandContext live = context.orElseThrow();
            RedDeathMapSavedData.BindingResult binding = pData.bindDestination(
                    live.dimension().method_29177(),
                    live.startChunk()
            );
            if (binding == RedDeathMapSavedData.BindingResult.CONFLICT
                    || binding == RedDeathMapSavedData.BindingResult.READ_ONLY) {
                return Optional.empty();
            }
            // Returns empty unless the stored destination has the same dimension id and start
            // chunk as the live context.
            return pData.destination().filter(pDestination -> matches(pDestination, live));
        }

        // With no live context, a destination already stored wins over the encounter fallback, so
        // the bound destination does not move when the overlay has no context.
        Optional<RedDeathMapSavedData.Destination> persisted = pData.destination();
        if (persisted.isPresent()) {
            return persisted;
        }

        RedDeathEncounterSavedData encounter = RedDeathEncounterSavedData.get(pServer);
        class_5321<class_1937> dimension = encounter.dimension().orElse(null);
        class_2338 center = encounter.arenaCenter().orElse(null);
        if (dimension == null || center == null) {
            return Optional.empty();
        }
        // The start chunk is the chunk that holds the arena centre block. The fallback is accepted
        // only when binding reports BOUND or UNCHANGED.
        class_1923 startChunk = new class_1923(center);
        RedDeathMapSavedData.BindingResult binding = pData.bindDestination(
                dimension.method_29177(),
                startChunk
        );
        return binding == RedDeathMapSavedData.BindingResult.BOUND
                || binding == RedDeathMapSavedData.BindingResult.UNCHANGED
                ? pData.destination()
                : Optional.empty();
    }

    /**
     * Both the dimension id and the start chunk must be equal; matching on one alone is not
     * enough.
     */
    private static boolean matches(
            RedDeathMapSavedData.Destination pDestination,
            RedDeathVolcanoBiomeOverlay.IslandContext pContext
    ) {
        class_2960 dimension = pContext.dimension().method_29177();
        return pDestination.dimension().equals(dimension)
                && pDestination.startChunk().equals(pContext.startChunk());
    }
}
