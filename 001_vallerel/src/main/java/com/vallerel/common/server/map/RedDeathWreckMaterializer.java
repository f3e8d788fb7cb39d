/*
 * Builds a wreck structure inside a single chunk 60 chunks along x from a map destination's start
 * chunk, and records progress in a journal held by an anchor block's block entity so an
 * interrupted build can resume. tryMaterialize checks the dimension, the target chunk and whether
 * it is loaded. It then either resumes from an anchor found in the wreck's column (resumeExisting)
 * or picks a submerged or beached layout, places the anchor and initializes its journal. Both
 * paths end in resumePlan, which writes mismatched planned states, re-verifies every placement and
 * only then marks the journal complete. SiteAccess and JournalHandle keep the planning steps apart
 * from the live chunk and block entity, which ChunkSiteAccess and BlockEntityJournalHandle supply.
 */
package com.vallerel.common.server.map;

import com.vallerel.common.BDABlocks;
import com.vallerel.common.block.RedDeathWreckAnchorBlock;
import com.vallerel.common.block.entity.RedDeathWreckAnchorBlockEntity;
import com.vallerel.common.worldgen.volcano.RedDeathMapRoute;
import com.vallerel.common.worldgen.volcano.RedDeathWreckLandmark;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3612;

/** Places the Red Death wreck in its target chunk, resuming from the anchor's journal. */
public final class RedDeathWreckMaterializer {
    /**
     * Chunk x offset from the start chunk to the wreck's chunk; for a start chunk (10, -3) the
     * target is (70, -3), and z is never shifted.
     */
    private static final int TARGET_CHUNK_OFFSET_X = 60;
    /** Largest surface height difference allowed under a beached site. */
    private static final int MAX_BEACHED_RELIEF = 2;
    /**
     * Budget for the live paths, so resumePlan writes every mismatched placement in one call
     * instead of stopping early with INCOMPLETE.
     */
    private static final int UNLIMITED_WRITES = Integer.MAX_VALUE;
    /**
     * Six (x, z) offsets from the anchor, at x -6, 0 and 6 and z -4 and 4, which
     * submergedEnvironment checks for a water column.
     */
    private static final int[][] SUBMERGED_PROBES = {
            {-6, -4}, {-6, 4}, {0, -4}, {0, 4}, {6, -4}, {6, 4}
    };

    /**
     * Static utility; never instantiated.
     */
    private RedDeathWreckMaterializer() {
    }

    public static Result tryMaterialize(final class_3218 level, final RedDeathMapSavedData.Destination destination) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(destination, "destination");
        // A destination recorded for another dimension is never built here.
        if (!level.method_27983().method_29177().equals(destination.dimension())) {
            return Result.WRONG_DIMENSION;
        }
        final RedDeathMapRoute route = new RedDeathMapRoute(destination.startChunk());
        final RedDeathMapRoute.Waypoint wreck = route.wreck();
        final class_1923 targetChunk = new class_1923(destination.startChunk().field_9181 + TARGET_CHUNK_OFFSET_X,
                destination.startChunk().field_9180);
        // The route's wreck waypoint must lie in the computed target chunk; block coordinates
        // shift right by 4 to get chunk coordinates, so x 1120 to 1135 maps to chunk 70 and z -40
        // maps to chunk -3.
        if (!targetChunk.equals(new class_1923(wreck.x() >> 4, wreck.z() >> 4))) {
            return Result.JOURNAL_CONFLICT;
        }
        // Only a chunk this lookup returns is touched; a null result means the caller must retry
        // later.
        final class_2818 chunk = level.method_14178().method_21730(targetChunk.field_9181, targetChunk.field_9180);
        if (chunk == null) {
            return Result.UNLOADED;
        }
        // The fingerprint ties the journal to this dimension and start chunk, so an anchor built
        // for another destination is detected as a conflict.
        final long fingerprint = RedDeathWreckJournal.fingerprint(destination.dimension(), destination.startChunk());
        // Two anchors in the wreck's column cannot be told apart, so that case stops as a conflict
        // instead of guessing.
        final AnchorLookup existing = findAnchor(chunk, wreck);
        if (existing.conflict()) {
            return Result.JOURNAL_CONFLICT;
        }
        final ChunkSiteAccess access = new ChunkSiteAccess(level, chunk);
        if (existing.position().isPresent()) {
            return resumeExisting(level, targetChunk, wreck, fingerprint, existing.position().orElseThrow(), access);
        }

        // The layout is built from sea level and the level's height bounds; a submerged layout is
        // tried before a beached one.
        final Optional<RedDeathWreckLandmark.Layout> selected = selectNewLayout(access, wreck,
                level.method_14178().method_12129().method_16398(), level.method_31607(),
                level.method_31600());
        if (selected.isEmpty()) {
            return Result.OBSTRUCTED;
        }
        final RedDeathWreckLandmark.Layout layout = selected.orElseThrow();
        // Selection checks only build height, so chunk membership and the level's method_8621
        // containment are checked here before anything is written.
        if (!insideWorld(level, targetChunk, layout) || !preflightInitial(layout, access)) {
            return Result.OBSTRUCTED;
        }

        // The anchor's WATERLOGGED property stores the site kind (true for SUBMERGED), which
        // resumeExisting later reads back to rebuild the layout.
        final class_2680 anchorState = BDABlocks.RED_DEATH_WRECK_ANCHOR.get().method_9564().method_11657(
                RedDeathWreckAnchorBlock.WATERLOGGED, layout.siteKind() == RedDeathWreckLandmark.SiteKind.SUBMERGED);
        if (!access.write(layout.anchorPosition(), anchorState) && !access.state(layout.anchorPosition()).equals(anchorState)) {
            return Result.INCOMPLETE;
        }
        // The block entity must exist once the anchor block is in place; without it no journal can
        // be stored and the build stops as INCOMPLETE.
        final class_2586 created = chunk.method_8321(layout.anchorPosition());
        if (!(created instanceof RedDeathWreckAnchorBlockEntity anchor)) {
            return Result.INCOMPLETE;
        }
        final RedDeathWreckJournal placing = RedDeathWreckJournal.placing(
                fingerprint, layout.baseY(), layout.siteKind());
        // The journal is initialized before any structure block is written, so a later call can
        // find the anchor and resume.
        if (!anchor.initialize(placing)) {
            return Result.JOURNAL_CONFLICT;
        }
        return resumePlan(layout, new BlockEntityJournalHandle(anchor), access, UNLIMITED_WRITES);
    }

    private static Result resumeExisting(final class_3218 level, final class_1923 targetChunk,
            final RedDeathMapRoute.Waypoint wreck, final long fingerprint, final class_2338 anchorPosition,
            final ChunkSiteAccess access) {
        // Anchor state must be the anchor block and carry WATERLOGGED; otherwise the site kind
        // cannot be recovered.
        final class_2680 anchorState = access.state(anchorPosition);
        if (!anchorState.method_27852(BDABlocks.RED_DEATH_WRECK_ANCHOR.get())
                || !anchorState.method_28498(RedDeathWreckAnchorBlock.WATERLOGGED)) {
            return Result.JOURNAL_CONFLICT;
        }
        final RedDeathWreckLandmark.SiteKind siteKind = anchorState.method_11654(
                RedDeathWreckAnchorBlock.WATERLOGGED)
                ? RedDeathWreckLandmark.SiteKind.SUBMERGED : RedDeathWreckLandmark.SiteKind.BEACHED;
        final class_2586 rawAnchor = access.blockEntity(anchorPosition);
        if (!(rawAnchor instanceof RedDeathWreckAnchorBlockEntity anchor)
                || anchor.hasUnsupportedJournal()) {
            return Result.JOURNAL_CONFLICT;
        }

        // A missing journal means the anchor was placed but its journal never stored; it is
        // rebuilt from the anchor's Y and site kind, and accepted only if the geometry still fits.
        final java.util.Optional<RedDeathWreckJournal> presentJournal = anchor.journal();
        RedDeathWreckJournal journal = presentJournal.orElse(null);
        if (journal == null) {
            journal = RedDeathWreckJournal.placing(fingerprint, anchorPosition.method_10264(), siteKind);
            final RedDeathWreckLandmark.Layout recoveryLayout = RedDeathWreckLandmark.layout(
                    wreck, journal.baseY(), journal.siteKind());
            if (!insideWorld(level, targetChunk, recoveryLayout)
                    || !preflightGeometry(recoveryLayout, access)
                    || !anchor.initialize(journal)) {
                return Result.JOURNAL_CONFLICT;
            }
        }
        // Fingerprint, anchor Y and site kind must all agree with the journal; any difference
        // means the anchor belongs to another build.
        if (!journal.matches(fingerprint, anchorPosition.method_10264(), siteKind)) {
            return Result.JOURNAL_CONFLICT;
        }

        if (journal.phase() == RedDeathWreckJournal.Phase.COMPLETE) {
            return Result.COMPLETE;
        }
        final RedDeathWreckLandmark.Layout layout = RedDeathWreckLandmark.layout(
                wreck, journal.baseY(), journal.siteKind());
        // A stored journal whose layout leaves the target chunk or the level's bounds is treated
        // as a conflict instead of being built.
        if (!insideWorld(level, targetChunk, layout)) {
            return Result.JOURNAL_CONFLICT;
        }
        return resumePlan(layout, new BlockEntityJournalHandle(anchor), access, UNLIMITED_WRITES);
    }

    /**
     * Tries a submerged layout with its base 4 below sea level, then a beached one resting on the
     * highest surface in the footprint; empty means neither fits.
     */
    static Optional<RedDeathWreckLandmark.Layout> selectNewLayout(final SiteAccess access,
            final RedDeathMapRoute.Waypoint wreck, final int seaLevel, final int minY, final int maxY) {
        // For sea level 63 this gives a base Y of 59.
        final int submergedBaseY = seaLevel - 1 - 3;
        final RedDeathWreckLandmark.Layout submerged = RedDeathWreckLandmark.layout(
                wreck, submergedBaseY, RedDeathWreckLandmark.SiteKind.SUBMERGED);
        if (withinBuildHeight(submerged, minY, maxY)
                && submergedEnvironment(access, submerged) && preflightInitial(submerged, access)) {
            return Optional.of(submerged);
        }

        // Scans a 14-by-11 footprint (x from -7 to +6 and z from -5 to +5 around the wreck, 154
        // columns); any column with an unusable support rejects the beached site outright.
        int minSurface = Integer.MAX_VALUE;
        int maxSurface = Integer.MIN_VALUE;
        for (int x = wreck.x() - 7; x <= wreck.x() + 6; x++) {
            for (int z = wreck.z() - 5; z <= wreck.z() + 5; z++) {
                // surfaceY is one above the chunk's height query, so the block at surface - 1 is
                // the support the wreck would rest on.
                final int surface = access.surfaceY(x, z);
                final class_2338 supportPosition = new class_2338(x, surface - 1, z);
                final class_2680 support = access.state(supportPosition);
                // The support must be non-air, hold no fluid, pass method_51366 and carry no block
                // entity, and the surface must lie strictly inside the height bounds.
                if (surface <= minY || surface >= maxY || support.method_26215()
                        || !support.method_26227().method_15769() || !support.method_51366()
                        || access.hasBlockEntity(supportPosition)) {
                    return Optional.empty();
                }
                minSurface = Math.min(minSurface, surface);
                maxSurface = Math.max(maxSurface, surface);
            }
        }
        // Surfaces of 64, 65 and 66 give a relief of 2 and pass; a single column at 67 makes it 3
        // and rejects the site.
        if (maxSurface - minSurface > MAX_BEACHED_RELIEF) {
            return Optional.empty();
        }
        // The base sits on the highest surface found, so no part of the wreck is placed below
        // ground level.
        final RedDeathWreckLandmark.Layout beached = RedDeathWreckLandmark.layout(
                wreck, maxSurface, RedDeathWreckLandmark.SiteKind.BEACHED);
        return withinBuildHeight(beached, minY, maxY)
                && preflightInitial(beached, access) ? Optional.of(beached) : Optional.empty();
    }

    /** Writes at most `writeBudget` states, then commits only a verified complete terrain. */
    static Result resumePlan(final RedDeathWreckLandmark.Layout layout, final JournalHandle journal,
            final SiteAccess access, final int writeBudget) {
        // The snapshot is taken before writing and passed to markComplete, so completion is
        // recorded against the journal state this call started from.
        final RedDeathWreckJournal snapshot = journal.snapshot();
        if (snapshot.phase() == RedDeathWreckJournal.Phase.COMPLETE) {
            return Result.COMPLETE;
        }
        // Geometry is checked again on each resume, since the world may have changed between
        // calls; a negative budget is treated as obstructed.
        if (writeBudget < 0 || !preflightGeometry(layout, access)) {
            return Result.OBSTRUCTED;
        }

        int writes = 0;
        // Placements that already match are skipped, so a repeated call only writes what is still
        // missing; with budget 2 and 5 mismatches, two are written and the third returns
        // INCOMPLETE.
        for (RedDeathWreckLandmark.Placement placement : layout.placements()) {
            if (placementStateMatches(placement, access.state(placement.position()))) {
                continue;
            }
            if (writes >= writeBudget) {
                return Result.INCOMPLETE;
            }
            // The write's result is ignored here because the second pass below re-reads every
            // position anyway.
            access.write(placement.position(), placement.state());
            writes++;
        }
        // Verifies every placement after writing, since a write can fail or later writes or
        // neighbour updates can alter earlier ones.
        for (RedDeathWreckLandmark.Placement placement : layout.placements()) {
            if (!placementStateMatches(placement, access.state(placement.position()))) {
                return Result.INCOMPLETE;
            }
        }
        return journal.markComplete(snapshot) ? Result.MATERIALIZED : Result.JOURNAL_CONFLICT;
    }

    /**
     * A fresh build also needs the anchor position free of block entities and replaceable under
     * the site's rules.
     */
    static boolean preflightInitial(final RedDeathWreckLandmark.Layout layout, final SiteAccess access) {
        final class_2338 anchor = layout.anchorPosition();
        if (access.hasBlockEntity(anchor) || !replaceable(layout, anchor, access.state(anchor))) {
            return false;
        }
        return preflightGeometry(layout, access);
    }

    /**
     * A placement passes if it already matches its plan or the current state is replaceable; a
     * block entity at any placement rejects the whole layout.
     */
    private static boolean preflightGeometry(final RedDeathWreckLandmark.Layout layout, final SiteAccess access) {
        for (RedDeathWreckLandmark.Placement placement : layout.placements()) {
            if (access.hasBlockEntity(placement.position())) {
                return false;
            }
            final class_2680 existing = access.state(placement.position());
            if (!placementStateMatches(placement, existing) && !replaceable(layout, placement.position(), existing)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equal states match directly; otherwise only the properties listed below may differ.
     */
    static boolean placementStateMatches(final RedDeathWreckLandmark.Placement placement, final class_2680 actual) {
        class_2680 planned = placement.state();
        if (planned.equals(actual)) {
            return true;
        }
        // Side connections and stair shape are recalculated by neighbour updates,
        // so accept whatever values the world settled on for them.
        if (planned.method_26204() != actual.method_26204()) {
            return false;
        }
        // The four side properties are copied only when the planned state has all four of them.
        if (planned.method_28498(class_2741.field_12489)
                && planned.method_28498(class_2741.field_12487)
                && planned.method_28498(class_2741.field_12540)
                && planned.method_28498(class_2741.field_12527)) {
            planned = planned
                    .method_11657(class_2741.field_12489, actual.method_11654(class_2741.field_12489))
                    .method_11657(class_2741.field_12487, actual.method_11654(class_2741.field_12487))
                    .method_11657(class_2741.field_12540, actual.method_11654(class_2741.field_12540))
                    .method_11657(class_2741.field_12527, actual.method_11654(class_2741.field_12527));
        }
        if (planned.method_28498(class_2741.field_12503)) {
            planned = planned.method_11657(
                    class_2741.field_12503,
                    actual.method_11654(class_2741.field_12503));
        }
        return planned.equals(actual);
    }

    private static boolean replaceable(final RedDeathWreckLandmark.Layout layout, final class_2338 position,
            final class_2680 state) {
        if (layout.siteKind() == RedDeathWreckLandmark.SiteKind.BEACHED) {
            // Beached sites, and submerged positions above the waterline, accept air or a state
            // with no fluid that passes method_45474.
            return state.method_26215() || state.method_26227().method_15769() && state.method_45474();
        }
        // Positions at or below the waterline use the fixed block list below instead.
        if (position.method_10264() > layout.waterlineY()) {
            return state.method_26215() || state.method_26227().method_15769() && state.method_45474();
        }
        // Because && binds tighter than ||, the water-fluid condition applies only to the last
        // block in the list; the other five are accepted as they are.
        return state.method_27852(class_2246.field_10382) || state.method_27852(class_2246.field_10376)
                || state.method_27852(class_2246.field_10238) || state.method_27852(class_2246.field_9993)
                || state.method_27852(class_2246.field_10463)
                || state.method_27852(class_2246.field_10422)
                && state.method_26227().method_39360(class_3612.field_15910);
    }

    /** Requires water at the base and waterline, with air above, at probe columns around the anchor. */
    static boolean submergedEnvironment(final SiteAccess access, final RedDeathWreckLandmark.Layout layout) {
        // Each probe must pass all three checks (water at the waterline, water at the base Y, air
        // just above the waterline); one failing probe rejects the site.
        for (int[] probe : SUBMERGED_PROBES) {
            final class_2338 waterline = new class_2338(layout.anchor().x() + probe[0], layout.waterlineY(),
                    layout.anchor().z() + probe[1]);
            if (!access.state(waterline).method_26227().method_39360(class_3612.field_15910)
                    || !access.state(new class_2338(layout.anchor().x() + probe[0], layout.baseY(),
                            layout.anchor().z() + probe[1])).method_26227().method_39360(class_3612.field_15910)
                    || !access.state(waterline.method_10084()).method_26215()) {
                return false;
            }
        }
        return true;
    }

    /**
     * minY is inclusive and maxY exclusive, for the anchor and for every placement alike.
     */
    private static boolean withinBuildHeight(final RedDeathWreckLandmark.Layout layout, final int minY, final int maxY) {
        if (layout.anchorPosition().method_10264() < minY || layout.anchorPosition().method_10264() >= maxY) {
            return false;
        }
        for (RedDeathWreckLandmark.Placement placement : layout.placements()) {
            if (placement.position().method_10264() < minY || placement.position().method_10264() >= maxY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every position must also lie in the target chunk, because ChunkSiteAccess reads and writes
     * only that chunk, and must pass the level's method_8621 containment check.
     */
    private static boolean insideWorld(final class_3218 level, final class_1923 targetChunk,
            final RedDeathWreckLandmark.Layout layout) {
        if (!withinBuildHeight(layout, level.method_31607(), level.method_31600())) {
            return false;
        }
        if (!new class_1923(layout.anchorPosition()).equals(targetChunk)
                || !level.method_8621().method_11952(layout.anchorPosition())) {
            return false;
        }
        for (RedDeathWreckLandmark.Placement placement : layout.placements()) {
            if (!new class_1923(placement.position()).equals(targetChunk)
                    || !level.method_8621().method_11952(placement.position())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans the wreck's single column over the chunk's full height; zero matches give an empty
     * position, and a second match stops the scan as a conflict.
     */
    private static AnchorLookup findAnchor(final class_2818 chunk, final RedDeathMapRoute.Waypoint wreck) {
        class_2338 found = null;
        for (int y = chunk.method_31607(); y < chunk.method_31600(); y++) {
            final class_2338 candidate = new class_2338(wreck.x(), y, wreck.z());
            if (chunk.method_8320(candidate).method_27852(BDABlocks.RED_DEATH_WRECK_ANCHOR.get())) {
                if (found != null) {
                    return new AnchorLookup(Optional.empty(), true);
                }
                found = candidate;
            }
        }
        return new AnchorLookup(Optional.ofNullable(found), false);
    }

    /**
     * Only MATERIALIZED and COMPLETE count as complete; the others mean the caller may try again
     * or must give up.
     */
    public enum Result {
        MATERIALIZED(true),
        COMPLETE(true),
        UNLOADED(false),
        OBSTRUCTED(false),
        INCOMPLETE(false),
        JOURNAL_CONFLICT(false),
        WRONG_DIMENSION(false);

        private final boolean complete;

        Result(final boolean complete) {
            this.complete = complete;
        }

        public boolean isComplete() {
            return complete;
        }
    }

    /**
     * Position is empty whenever conflict is true.
     */
    private record AnchorLookup(Optional<class_2338> position, boolean conflict) {
    }

    /**
     * Lets selectNewLayout, resumePlan and the preflight checks run against something other than a
     * live chunk.
     */
    interface SiteAccess {
        class_2680 state(class_2338 position);

        boolean hasBlockEntity(class_2338 position);

        int surfaceY(int x, int z);

        /**
         * Returns whether the position holds the target state after the call.
         */
        boolean write(class_2338 position, class_2680 state);
    }

    /**
     * Exposes only reading the journal and committing completion.
     */
    interface JournalHandle {
        RedDeathWreckJournal snapshot();

        boolean markComplete(RedDeathWreckJournal expected);
    }

    private static final class ChunkSiteAccess implements SiteAccess {
        private final class_3218 level;
        private final class_2818 chunk;

        private ChunkSiteAccess(final class_3218 level, final class_2818 chunk) {
            this.level = level;
            this.chunk = chunk;
        }

        @Override
        public class_2680 state(final class_2338 position) {
            return chunk.method_8320(position);
        }

        @Override
        public boolean hasBlockEntity(final class_2338 position) {
            return chunk.method_8321(position) != null;
        }

        private class_2586 blockEntity(final class_2338 position) {
            return chunk.method_8321(position);
        }

        @Override
        public int surfaceY(final int x, final int z) {
            // Adds one to the chunk's height query so the result is the first position above the
            // surface block.
            return chunk.method_12005(class_2902.class_2903.field_13203, x, z) + 1;
        }

        @Override
        public boolean write(final class_2338 position, final class_2680 targetState) {
            final class_2680 previous = chunk.method_8320(position);
            // Equal states are reported as success without calling the chunk setter.
            if (previous.equals(targetState)) {
                return true;
            }
            // The chunk-level setter is used, and the level is told of the change through
            // method_8413 with the replaced and current states when the setter returns a previous
            // state.
            final class_2680 replaced = chunk.method_12010(position, targetState, false);
            final class_2680 current = chunk.method_8320(position);
            if (replaced != null) {
                level.method_8413(position, replaced, current, 2);
            }
            return current.equals(targetState);
        }
    }

    private static final class BlockEntityJournalHandle implements JournalHandle {
        private final RedDeathWreckAnchorBlockEntity anchor;

        private BlockEntityJournalHandle(final RedDeathWreckAnchorBlockEntity anchor) {
            this.anchor = anchor;
        }

        @Override
        public RedDeathWreckJournal snapshot() {
            // Throws when the anchor has no journal; both callers initialize or confirm one before
            // resumePlan.
            return anchor.journal().orElseThrow();
        }

        @Override
        public boolean markComplete(final RedDeathWreckJournal expected) {
            return anchor.markComplete(expected);
        }
    }
}
