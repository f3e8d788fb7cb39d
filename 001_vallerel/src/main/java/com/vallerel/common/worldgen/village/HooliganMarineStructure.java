/*
 * Builds marine pieces for a village in the satellite chunks around it. For each chunk it finds
 * candidate parents, takes their accepted coastal pieces, and keeps the ones that owner assigns to
 * this chunk, rebased with forSatellite. A parent's plan comes from running the village structure
 * at that parent and adding coastal pieces at its reserved harbor. Plans and filtered piece lists
 * are memoised in two shared, lock-guarded caches keyed by the whole generation context, so the
 * satellites of one parent reuse a single computation. Pieces that collide with nearby villages'
 * plans are dropped.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.internal.BDAResource;
import com.vallerel.common.worldgen.BDAWorldgenTypes;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_3195;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_6626;
import net.minecraft.class_7059;
import net.minecraft.class_7151;
import net.minecraft.class_7924;

public final class HooliganMarineStructure extends class_3195 {
    public static final MapCodec<HooliganMarineStructure> CODEC = class_3195.method_42699(
            HooliganMarineStructure::new
    );

    // Access-ordered maps, trimmed to 64 entries, act as small LRU caches.
    private static final Map<PlanKey, CompletableFuture<MarinePlan>> PLANS = new LinkedHashMap<>(64, 0.75f, true);
    private static final Map<PlanKey, List<HooliganVillageCoastalPiece>> ACCEPTED =
            new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Half-width in blocks of the square drawn around a neighbor village in acceptedPieces, used
     * to decide whether its full plan is worth building.
     */
    private static final int MARINE_PARENT_REACH = 528;

    public HooliganMarineStructure(class_3195.class_7302 settings) {
        super(settings);
    }

    /**
     * Builds two rings of 8 chunks each, 8 and 24 chunks out, 16 in all. The order is range 8
     * first, then x, then z, so for (0, 0) the list starts (-8, -8), (-8, 0), (-8, 8).
     */
    public static List<class_1923> satelliteChunks(class_1923 parent) {
        List<class_1923> satellites = new ArrayList<>();
        for (int range : new int[] {8, 24}) {
            for (int x : new int[] {-range, 0, range}) {
                for (int z : new int[] {-range, 0, range}) {
                    if (x == 0 && z == 0) continue;
                    satellites.add(new class_1923(parent.field_9181 + x, parent.field_9180 + z));
                }
            }
        }
        return List.copyOf(satellites);
    }

    /**
     * From the ring around candidate, keeps chunks inside the envelope and takes the one whose
     * method_33940/method_33942 point is nearest the envelope's midpoint, squared in long; ties go
     * to smaller x, then z. findVillageSatellite passes a parent here, so this picks the satellite
     * that emits a piece.
     */
    static Optional<class_1923> owner(class_1923 candidate, class_3341 parentEnvelope) {
        return satelliteChunks(candidate).stream()
                .filter(parent -> HooliganVillageReferenceEnvelope.contains(parent, parentEnvelope))
                .min(Comparator
                        .comparingLong((class_1923 parent) -> {
                            long dx = parent.method_33940() - (parentEnvelope.method_35415() + parentEnvelope.method_35418()) / 2L;
                            long dz = parent.method_33942() - (parentEnvelope.method_35417() + parentEnvelope.method_35420()) / 2L;
                            return dx * dx + dz * dz;
                        })
                        .thenComparingInt(parent -> parent.field_9181)
                        .thenComparingInt(parent -> parent.field_9180));
    }

    @Override
    protected Optional<class_3195.class_7150> method_38676(class_3195.class_7149 context) {
        return findVillageSatellite(context);
    }

    static Optional<class_3195.class_7150> findVillageSatellite(class_3195.class_7149 context) {
        class_7059 village = context.comp_561()
                .method_30530(class_7924.field_41248)
                .method_10223(BDAResource.resource("hooligan_villages"));
        // A missing entry or another placement type yields no structure in this chunk.
        if (village == null || !(village.comp_511() instanceof HooliganVillagePlacement villagePlacement)) {
            return Optional.empty();
        }
        List<HooliganVillageCoastalPiece> pieces = new ArrayList<>();
        for (class_1923 parent : HooliganMarinePlacement.parentCandidates(villagePlacement, context.comp_567(),
                context.comp_568())) {
            for (HooliganVillageCoastalPiece piece : acceptedPieces(context, parent, villagePlacement)) {
                // Only the satellite that owner picks adds the piece, so the other satellites of
                // the same parent skip it and it is generated once.
                if (owner(parent, piece.method_14935()).filter(context.comp_568()::equals).isPresent()) {
                    pieces.add(piece.forSatellite(context.comp_565(), parent, context.comp_568()));
                }
            }
        }
        if (pieces.isEmpty()) {
            return Optional.empty();
        }
        // The origin comes from the first piece, so it follows parent-candidate order, then plan
        // order.
        class_2338 origin = pieces.getFirst().method_14935().method_22874();
        return Optional.of(new class_3195.class_7150(origin,
                builder -> pieces.forEach(builder::method_35462)));
    }

    private static List<HooliganVillageCoastalPiece> acceptedPieces(
            class_3195.class_7149 context,
            class_1923 parent,
            HooliganVillagePlacement owner
    ) {
        PlanKey key = key(context, parent);
        // Only map access is locked; the pieces are computed outside the lock, so two callers may
        // build the same entry and the later put replaces the earlier one.
        synchronized (ACCEPTED) {
            List<HooliganVillageCoastalPiece> cached = ACCEPTED.get(key);
            if (cached != null) {
                return cached;
            }
        }
        List<HooliganVillageCoastalPiece> accepted = new ArrayList<>(plan(context, parent).pieces());
        // ceilDiv(1092, 16) is 69 chunks. The loops cover each grid cell overlapping the parent's
        // ±69-chunk window: a grid of 34 with parent x 100 gives gridX from floorDiv(31, 34) = 0
        // to floorDiv(169, 34) = 4.
        int chunkReach = Math.ceilDiv(1092, 16);
        int grid = owner.method_41632();
        for (int gridX = Math.floorDiv(parent.field_9181 - chunkReach, grid);
                gridX <= Math.floorDiv(parent.field_9181 + chunkReach, grid); ++gridX) {
            for (int gridZ = Math.floorDiv(parent.field_9180 - chunkReach, grid);
                    gridZ <= Math.floorDiv(parent.field_9180 + chunkReach, grid); ++gridZ) {
                // Once every piece is gone no neighbor can remove more. This break ends only the
                // inner loop; each later inner loop stops at once.
                if (accepted.isEmpty()) {
                    break;
                }
                class_1923 neighbor = owner.method_40169(context.comp_567(), gridX * grid, gridZ * grid);
                // The chunk picked for a cell may lie outside the window, so each neighbor is
                // checked against the same 69-chunk reach.
                if (neighbor.equals(parent)
                        || Math.abs(neighbor.field_9181 - parent.field_9181) > chunkReach
                        || Math.abs(neighbor.field_9180 - parent.field_9180) > chunkReach) {
                    continue;
                }
                class_3341 neighborEnvelope = new class_3341(
                        neighbor.method_33940() - MARINE_PARENT_REACH, 0,
                        neighbor.method_33942() - MARINE_PARENT_REACH,
                        neighbor.method_33940() + MARINE_PARENT_REACH, 1,
                        neighbor.method_33942() + MARINE_PARENT_REACH);
                // own is rebuilt from the current list, so pieces already removed for an earlier
                // neighbor no longer count. The coarse square test skips building the neighbor's
                // full plan when nothing here comes near it.
                List<class_3341> own = accepted.stream().map(class_3443::method_14935).toList();
                if (!marinePiecesOverlap(own, List.of(neighborEnvelope))) {
                    continue;
                }
                // The neighbor's harbors always block; its other pieces only when it has priority.
                boolean neighborOwnsContestedInterval =
                        VillageSettlementSeparation.priority(context.comp_567(), neighbor, parent) < 0;
                List<class_3341> other = plan(context, neighbor).pieces().stream()
                        .filter(piece -> neighborOwnsContestedInterval || piece.isHarbor())
                        .map(class_3443::method_14935)
                        .toList();
                // Statues go together: if any one collides, all are removed. Other non-harbor
                // pieces go one by one, and harbors always stay.
                boolean pairedStatueConflict = marinePiecesOverlap(accepted.stream()
                        .filter(HooliganVillageCoastalPiece::isStatue)
                        .map(class_3443::method_14935)
                        .toList(),
                        other);
                accepted.removeIf(piece -> !piece.isHarbor()
                        && (piece.isStatue()
                        ? pairedStatueConflict
                        : marinePiecesOverlap(List.of(piece.method_14935()), other)));
            }
        }
        List<HooliganVillageCoastalPiece> result = List.copyOf(accepted);
        synchronized (ACCEPTED) {
            ACCEPTED.put(key, result);
            // In access order the first key is the least recently used, so it is evicted first.
            while (ACCEPTED.size() > 64) {
                ACCEPTED.remove(ACCEPTED.keySet().iterator().next());
            }
        }
        return result;
    }

    /**
     * A plan never conflicts with itself. It yields only to a parent for which priority(seed,
     * otherParent, ownParent) is negative, the same sign rule as in acceptedPieces, and then only
     * when some pair overlaps.
     */
    static boolean marinePlanConflicts(
            class_1923 ownParent,
            List<class_3341> own,
            class_1923 otherParent,
            List<class_3341> other,
            long seed
    ) {
        if (ownParent.equals(otherParent)
                || VillageSettlementSeparation.priority(seed, otherParent, ownParent) >= 0) {
            return false;
        }
        return marinePiecesOverlap(own, other);
    }

    /**
     * True when some pair, one box from each list, fails shipsSeparated; an empty list on either
     * side gives false.
     */
    static boolean marinePiecesOverlap(List<class_3341> first, List<class_3341> second) {
        return first.stream().anyMatch(a -> second.stream()
                .anyMatch(b -> !HooliganVillageCoastalPlacement.shipsSeparated(a, b)));
    }

    /**
     * Plans are shared only when all these components are equal, including seed, the parent
     * chunk's long form and the height range.
     */
    private static PlanKey key(class_3195.class_7149 context, class_1923 parent) {
        return new PlanKey(
                context.comp_561(),
                context.comp_562(),
                context.comp_564(),
                context.comp_565(),
                context.comp_567(),
                parent.method_8324(),
                context.comp_569().method_31607(),
                context.comp_569().method_31600()
        );
    }

    /**
     * The first caller for a key stores an unfinished future and builds the plan, while later
     * callers wait in join. A failure completes the future exceptionally, so waiters get the error
     * from join, and removes the key so a later call retries. Eviction can drop a future still
     * being built; threads already holding it still get its result.
     */
    private static MarinePlan plan(class_3195.class_7149 context, class_1923 parent) {
        PlanKey key = key(context, parent);
        CompletableFuture<MarinePlan> future;
        boolean producer = false;
        synchronized (PLANS) {
            future = PLANS.get(key);
            if (future == null) {
                future = new CompletableFuture<>();
                PLANS.put(key, future);
                producer = true;
                while (PLANS.size() > 64) {
                    PLANS.remove(PLANS.keySet().iterator().next());
                }
            }
        }
        if (producer) {
            try {
                future.complete(buildPlan(context, parent));
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
                synchronized (PLANS) {
                    PLANS.remove(key);
                }
            }
        }
        return future.join();
    }

    private static MarinePlan buildPlan(class_3195.class_7149 context, class_1923 parent) {
        class_3195 structure = context.comp_561()
                .method_30530(class_7924.field_41246)
                .method_10223(BDAWorldgenTypes.HOOLIGAN_VILLAGE_ID);
        // If the registered village is not this structure type, or nothing starts at parent
        // (method_16657 false), the plan is empty.
        if (!(structure instanceof HooliganVillageStructure)) {
            return MarinePlan.EMPTY;
        }
        // The same context with the chunk replaced by parent and the structure's own method_41607
        // predicate.
        class_3195.class_7149 parentContext = new class_3195.class_7149(
                context.comp_561(),
                context.comp_562(),
                context.comp_563(),
                context.comp_564(),
                context.comp_565(),
                context.comp_567(),
                parent,
                context.comp_569(),
                structure.method_41607()::method_40241
        );
        class_3449 accepted = structure.method_41614(
                parentContext.comp_561(),
                parentContext.comp_562(),
                parentContext.comp_563(),
                parentContext.comp_564(),
                parentContext.comp_565(),
                parentContext.comp_567(),
                parent,
                0,
                parentContext.comp_569(),
                structure.method_41607()::method_40241
        );
        if (!accepted.method_16657()) {
            return MarinePlan.EMPTY;
        }
        VillageSurfaceHeightCache heights = VillageSurfaceHeightCache.forContext(parentContext);
        // Accepted land with no reserved harbor throws, and plan passes that to every caller
        // waiting on this key.
        VillageHarborReservation.Reservation reservation = VillageHarborReservation.find(accepted.method_14963())
                .orElseThrow(() -> new IllegalStateException("Accepted Hooligan land has no reserved harbor at "
                        + parent));
        class_6626 builder = new class_6626();
        // The builder holds the land pieces before coastal placement adds to it; the filter below
        // keeps only HooliganVillageCoastalPiece instances.
        accepted.method_14963().forEach(builder::method_35462);
        boolean accommodated = HooliganVillageCoastalPlacement.add(parentContext, heights, builder,
                reservation.center().method_10263(), reservation.center().method_10260(),
                reservation.shore(), reservation.harbor());
        // A failed placement is only logged; the plan is still built from the builder's current
        // contents.
        if (!accommodated) {
            LogUtils.getLogger().warn(
                    "Hooligan village at {} has no safe offshore statue pair; seed={}",
                    parent, context.comp_567());
        }
        List<HooliganVillageCoastalPiece> pieces = builder.method_38714().comp_132().stream()
                .filter(HooliganVillageCoastalPiece.class::isInstance)
                .map(HooliganVillageCoastalPiece.class::cast)
                .toList();
        List<VillageSettlementSeparation.Footprint> land = accepted.method_14963().stream()
                .map(piece -> {
                    class_3341 bounds = piece.method_14935();
                    return new VillageSettlementSeparation.Footprint(
                            bounds.method_35415(), bounds.method_35417(),
                            bounds.method_35418(), bounds.method_35420());
                })
                .toList();
        return new MarinePlan(pieces, land);
    }

    static List<VillageSettlementSeparation.Footprint> parentFootprints(
            class_3195.class_7149 context,
            class_1923 parent
    ) {
        // Goes through the cached plan, so reading footprints also builds and caches the marine
        // pieces.
        return plan(context, parent).land();
    }

    private record PlanKey(
            Object registries,
            Object generator,
            Object randomState,
            Object templates,
            long seed,
            long chunk,
            int minY,
            int maxY
    ) {
    }

    private record MarinePlan(
            List<HooliganVillageCoastalPiece> pieces,
            List<VillageSettlementSeparation.Footprint> land
    ) {
        private static final MarinePlan EMPTY = new MarinePlan(List.of(), List.of());
    }

    @Override
    public class_7151<?> method_41618() {
        return BDAWorldgenTypes.HOOLIGAN_MARINE.get();
    }
}
