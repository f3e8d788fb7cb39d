/*
 * Brings the saved island state up to date on the server through reconcile, which runs planning,
 * readiness tickets, the core and beach probes and the defeat transition in that order. While the
 * island is PLANNED or PARTIAL and a live player in its dimension is within 560 blocks
 * horizontally of the center, tickets are added at the core and beach chunks; otherwise they are
 * removed, and they are also removed once the island is READY, DEFEATED or INCOMPATIBLE. Each
 * loaded, unobserved anchor is read through RedDeathVolcanoPiece: a versioned marker records its
 * version, a corrupt marker fails the island closed, and with no marker the blocks are compared
 * with the legacy layout computed from the shape seed.
 */
package com.vallerel.common.worldgen.volcano;

import com.vallerel.common.server.boss.RedDeathEncounterSavedData;
import com.vallerel.core.api.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.server.MinecraftServer;

/**
 * Reconciles the saved island state with readiness tickets for nearby players and with marker
 * probes at the island's core and beach anchors.
 */
public final class RedDeathIslandGenerationService {
    /**
     * Radius passed with each ticket; addReadinessTicket and removeReadinessTicket must use the
     * same value.
     */
    private static final int READINESS_TICKET_RADIUS = 1;
    private static final int READINESS_TICKET_TIMEOUT_TICKS = 100;
    /**
     * Horizontal distance from the center block's middle; isNearbyObserver compares squared
     * distances, so 560 becomes 313600.
     */
    private static final double READINESS_TRIGGER_RADIUS = 560.0;
    /**
     * The beach legacy check needs exactly this many usable columns and fails with fewer.
     */
    private static final int LEGACY_BEACH_REQUIRED_PROBE_COLUMNS = 5;
    /**
     * Added to the beach spawn's offset from the center and tried in this order, so the first five
     * usable columns decide which blocks are inspected.
     */
    private static final int[][] LEGACY_BEACH_PROBE_OFFSETS = {
            {0, 0}, {0, 12}, {0, -12}, {12, 0},
            {-12, 0}, {12, 12}, {12, -12}, {-12, 12}, {-12, -12},
            {0, 6}, {0, -6}, {6, 0}, {-6, 0},
            {6, 6}, {6, -6}, {-6, 6}, {-6, -6}
    };

    /**
     * Ticket type keyed by chunk, ordered by class_1923.method_8324, with
     * READINESS_TICKET_TIMEOUT_TICKS passed to class_3230.method_20628.
     */
    private static final class_3230<class_1923> READINESS_TICKET =
            class_3230.method_20628(
                    "bda_red_death_island_readiness",
                    Comparator.comparingLong(class_1923::method_8324),
                    READINESS_TICKET_TIMEOUT_TICKS);

    private RedDeathIslandGenerationService() {
    }

    /**
     * plan runs first so a changed identity fails closed before any ticket or probe work, and
     * refreshReadinessTickets then sees that state.
     */
    public static RedDeathIslandGenerationSavedData reconcile(
            MinecraftServer server,
            RedDeathVolcanoBiomeOverlay.IslandContext context,
            RedDeathEncounterSavedData.State encounterState) {
        RedDeathIslandGenerationSavedData data =
                RedDeathIslandGenerationSavedData.get(server);
        data.plan(context);
        // Warns early so an incompatibility from load or plan is reported even when the
        // dimension's level is unavailable.
        warnIfIncompatible(data);

        // Without the level there are no tickets, probes or defeat transition this call; the data
        // is returned as planned.
        class_3218 level = server.method_3847(context.dimension());
        if (level == null) {
            return data;
        }

        refreshReadinessTickets(level, data, context);

        // One seed from level.method_8412() and the start chunk's coordinates feeds every legacy
        // surface and beach computation below.
        long shapeSeed = RedDeathVolcanoStructure.shapeSeed(
                level.method_8412(),
                context.startChunk().field_9181,
                context.startChunk().field_9180);
        observeIfLoaded(
                level, data, context, shapeSeed,
                RedDeathIslandGenerationSavedData.Probe.CORE, context.center());
        observeIfLoaded(
                level, data, context, shapeSeed,
                RedDeathIslandGenerationSavedData.Probe.BEACH, context.beachSpawn());

        // markDefeated acts only on READY, so a defeat reported while the island is PARTIAL
        // changes nothing.
        if (encounterState == RedDeathEncounterSavedData.State.DEFEATED) {
            data.markDefeated();
        }
        // Catches incompatibility that arose from the probes; the one-shot claim keeps this from
        // logging twice.
        warnIfIncompatible(data);
        // PLANNED and PARTIAL islands keep whatever refreshReadinessTickets decided.
        if (data.state() == RedDeathIslandGenerationSavedData.State.READY
                || data.state() == RedDeathIslandGenerationSavedData.State.INCOMPATIBLE
                || data.state() == RedDeathIslandGenerationSavedData.State.DEFEATED) {
            removeReadinessTickets(level, context);
        }
        return data;
    }

    private static void warnIfIncompatible(RedDeathIslandGenerationSavedData data) {
        if (!data.claimIncompatibilityWarning()) {
            return;
        }
        Logger.warn(class_2561.method_43470(
                "Helheim island generation is incomplete or belongs to an incompatible BDA layout version. "
                        + "The Red Death encounter and chart landfall are disabled for safety; restore matching world chunks/mod files or regenerate the canonical island."));
    }

    private static void refreshReadinessTickets(
            class_3218 level,
            RedDeathIslandGenerationSavedData data,
            RedDeathVolcanoBiomeOverlay.IslandContext context) {
        boolean unfinished = data.state() == RedDeathIslandGenerationSavedData.State.PLANNED
                || data.state() == RedDeathIslandGenerationSavedData.State.PARTIAL;
        // The player scan runs only while the island is unfinished.
        boolean eligibleApproach = unfinished
                && level.method_18456().stream()
                .anyMatch(player -> isNearbyObserver(player, context));
        if (eligibleApproach) {
            addReadinessTicket(level, context, new class_1923(context.center()));
            addReadinessTicket(level, context, new class_1923(context.beachSpawn()));
        } else {
            removeReadinessTickets(level, context);
        }
    }

    /**
     * Example with the center at block (0, y, 0): a player at x 300.5, z 400.5 gives 250000,
     * within 313600, so true; at 400.5, 400.5 it gives 320000, so false. Dead players and other
     * dimensions are rejected first.
     */
    public static boolean isNearbyObserver(
            class_3222 player,
            RedDeathVolcanoBiomeOverlay.IslandContext context) {
        if (player == null || !player.method_5805()
                || !player.method_37908().method_27983().equals(context.dimension())) {
            return false;
        }
        // The 0.5 offsets measure from the middle of the center block, not its corner.
        double dx = player.method_23317() - (context.center().method_10263() + 0.5);
        double dz = player.method_23321() - (context.center().method_10260() + 0.5);
        return dx * dx + dz * dz
                <= READINESS_TRIGGER_RADIUS * READINESS_TRIGGER_RADIUS;
    }

    private static void addReadinessTicket(
            class_3218 level,
            RedDeathVolcanoBiomeOverlay.IslandContext context,
            class_1923 chunk) {
        // Passes the start chunk as the last argument; removeReadinessTicket passes the same type,
        // radius and start chunk.
        level.method_14178().method_17297(
                READINESS_TICKET, chunk, READINESS_TICKET_RADIUS, context.startChunk());
    }

    private static void removeReadinessTickets(
            class_3218 level,
            RedDeathVolcanoBiomeOverlay.IslandContext context) {
        removeReadinessTicket(level, context, new class_1923(context.center()));
        removeReadinessTicket(level, context, new class_1923(context.beachSpawn()));
    }

    private static void removeReadinessTicket(
            class_3218 level,
            RedDeathVolcanoBiomeOverlay.IslandContext context,
            class_1923 chunk) {
        level.method_14178().method_17300(
                READINESS_TICKET, chunk, READINESS_TICKET_RADIUS, context.startChunk());
    }

    /**
     * Returns without changes when the anchor needs no observation or its chunk lookup gives null,
     * leaving it for a later reconcile.
     */
    private static void observeIfLoaded(
            class_3218 level,
            RedDeathIslandGenerationSavedData data,
            RedDeathVolcanoBiomeOverlay.IslandContext context,
            long shapeSeed,
            RedDeathIslandGenerationSavedData.Probe probe,
            class_2338 anchor) {
        class_1923 chunk = new class_1923(anchor);
        if (!data.needsObservation(probe)
                || level.method_14178().method_21730(chunk.field_9181, chunk.field_9180) == null) {
            return;
        }

        RedDeathVolcanoPiece.GenerationReadinessMarker marker =
                RedDeathVolcanoPiece.inspectGenerationReadinessMarker(
                        level,
                        anchor,
                        level.method_31607(),
                        level.method_31600());
        // A versioned marker decides the anchor outright, and observe validates the version.
        if (marker.kind() == RedDeathVolcanoPiece.GenerationReadinessMarkerKind.VERSIONED) {
            data.observe(probe, marker.version());
            return;
        }
        if (marker.kind() == RedDeathVolcanoPiece.GenerationReadinessMarkerKind.CORRUPT) {
            data.observeIncompatible(probe);
            return;
        }
        // When a beach probe column's chunk is not yet loaded, the beach is left unobserved
        // instead of being judged on partial terrain.
        if (probe == RedDeathIslandGenerationSavedData.Probe.BEACH
                && !legacyBeachProbeChunksLoaded(level, context, shapeSeed)) {
            return;
        }
        boolean legacyAuthored =
                probe == RedDeathIslandGenerationSavedData.Probe.CORE
                        ? legacyCoreMatches(level, context, shapeSeed)
                        : legacyBeachMatches(level, context, shapeSeed);
        // Matching legacy blocks record version 0; anything else fails closed, so an anchor
        // without a marker never stays unresolved once its chunks are loaded.
        if (legacyAuthored) {
            data.observe(
                    probe, RedDeathIslandGenerationSavedData.LEGACY_LAYOUT_VERSION);
        } else {
            data.observeIncompatible(probe);
        }
    }

    private static boolean legacyBeachProbeChunksLoaded(
            class_3218 level,
            RedDeathVolcanoBiomeOverlay.IslandContext context,
            long shapeSeed) {
        List<class_2338> columns = legacyBeachProbeColumns(
                context.center(), context.beachSpawn(), shapeSeed, level.method_31600());
        if (columns.size() != LEGACY_BEACH_REQUIRED_PROBE_COLUMNS) {
            // Too few beach columns: the beach check fails regardless, so no chunks need to be waited for.
            return true;
        }
        // Any null chunk lookup among the five columns means the beach check must wait.
        for (class_2338 column : columns) {
            class_1923 chunk = new class_1923(column);
            if (level.method_14178().method_21730(chunk.field_9181, chunk.field_9180) == null) {
                return false;
            }
        }
        return true;
    }

    private static boolean legacyCoreMatches(
            class_3218 level,
            RedDeathVolcanoBiomeOverlay.IslandContext context,
            long shapeSeed) {
        // The surface is computed at offset (0, 0), which is the center itself; Integer.MIN_VALUE
        // means no surface there.
        int surfaceY = RedDeathVolcanoPiece.surfaceHeightAt(0, 0, shapeSeed, level.method_31600());
        if (surfaceY == Integer.MIN_VALUE || surfaceY >= RedDeathVolcanoPiece.CRATER_LAVA_TOP) {
            return false;
        }
        class_2338 center = context.center();
        // The floor must be authored rock and the block at CRATER_LAVA_TOP must be
        // class_2246.field_10164; both are read in the center column.
        class_2680 floor = level.method_8320(new class_2338(
                center.method_10263(), surfaceY, center.method_10260()));
        class_2680 lava = level.method_8320(new class_2338(
                center.method_10263(), RedDeathVolcanoPiece.CRATER_LAVA_TOP, center.method_10260()));
        return isAuthoredRock(floor) && lava.method_27852(class_2246.field_10164);
    }

    private static boolean legacyBeachMatches(
            class_3218 level,
            RedDeathVolcanoBiomeOverlay.IslandContext context,
            long shapeSeed) {
        List<class_2338> probeColumns = legacyBeachProbeColumns(
                context.center(), context.beachSpawn(), shapeSeed, level.method_31600());
        // Fewer than five usable columns means the legacy beach cannot be confirmed.
        if (probeColumns.size() != LEGACY_BEACH_REQUIRED_PROBE_COLUMNS) {
            return false;
        }
        // Every column must match; the first mismatch rejects the whole beach.
        for (class_2338 surface : probeColumns) {
            class_2680 expectedSurface = RedDeathVolcanoPiece.beachSurfaceStateAt(
                    surface.method_10263(), surface.method_10260(), shapeSeed);
            class_2680 actualSurface = level.method_8320(surface);
            if (!legacyBeachColumnSignatureMatches(
                    expectedSurface,
                    actualSurface,
                    level.method_8320(surface.method_10084()),
                    level.method_8320(surface.method_10086(2)),
                    level.method_8320(surface.method_10074()),
                    level.method_8320(surface.method_10087(2)),
                    level.method_8320(surface.method_10087(3)),
                    level.method_8320(surface.method_10087(4)),
                    level.method_8320(surface.method_10087(8)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: for a beach spawn 40 east and 10 north of the center, offset {0, 12} gives delta
     * (40, 2). Deltas where beachAt is false or no surface exists are skipped, and the loop stops
     * after five, so the unmodifiable list may hold fewer.
     */
    static List<class_2338> legacyBeachProbeColumns(
            class_2338 center,
            class_2338 beachSpawn,
            long shapeSeed,
            int maxBuildHeight) {
        int beachDeltaX = beachSpawn.method_10263() - center.method_10263();
        int beachDeltaZ = beachSpawn.method_10260() - center.method_10260();
        List<class_2338> columns = new ArrayList<>(LEGACY_BEACH_REQUIRED_PROBE_COLUMNS);
        for (int[] offset : LEGACY_BEACH_PROBE_OFFSETS) {
            int deltaX = beachDeltaX + offset[0];
            int deltaZ = beachDeltaZ + offset[1];
            if (!RedDeathVolcanoPiece.beachAt(
                    deltaX, deltaZ, shapeSeed, maxBuildHeight)) {
                continue;
            }
            int surfaceY = RedDeathVolcanoPiece.surfaceHeightAt(
                    deltaX, deltaZ, shapeSeed, maxBuildHeight);
            if (surfaceY == Integer.MIN_VALUE) {
                continue;
            }
            columns.add(new class_2338(
                    center.method_10263() + deltaX,
                    surfaceY,
                    center.method_10260() + deltaZ));
            if (columns.size() == LEGACY_BEACH_REQUIRED_PROBE_COLUMNS) {
                break;
            }
        }
        return List.copyOf(columns);
    }

    static boolean legacyBeachColumnSignatureMatches(
            class_2680 expectedSurface,
            class_2680 actualSurface,
            class_2680 aboveOne,
            class_2680 aboveTwo,
            class_2680 belowOne,
            class_2680 belowTwo,
            class_2680 belowThree,
            class_2680 belowFour,
            class_2680 belowEight) {
        // The surface block must equal the expected block. The two above must pass method_26215
        // and the three below must be field_23869. The blocks four and eight below must be
        // authored rock; those five to seven below are not checked.
        return actualSurface.method_27852(expectedSurface.method_26204())
                && aboveOne.method_26215()
                && aboveTwo.method_26215()
                && belowOne.method_27852(class_2246.field_23869)
                && belowTwo.method_27852(class_2246.field_23869)
                && belowThree.method_27852(class_2246.field_23869)
                && isAuthoredRock(belowFour)
                && isAuthoredRock(belowEight);
    }

    /**
     * Accepts any of five block types, so legacy floors built from any of them pass.
     */
    private static boolean isAuthoredRock(class_2680 state) {
        return state.method_27852(class_2246.field_23869)
                || state.method_27852(class_2246.field_22091)
                || state.method_27852(class_2246.field_28888)
                || state.method_27852(class_2246.field_29031)
                || state.method_27852(class_2246.field_10092);
    }
}
