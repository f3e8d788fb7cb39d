/*
 * Decides, while a structure start is being created, whether to keep it or replace it with the
 * empty start because its footprint would clash with a settlement already saved in nearby chunks.
 * resolve classifies the start, gathers candidate chunks from two fixed placements and from every
 * registered random-spread placement holding a qualifying structure, then reads each candidate's
 * saved starts through readChunk and tests them with conflictsWithSaved. Marine starts also have
 * each parent village chunk checked with marineParentAllowed and marineParentConflictsWithSaved.
 * Saved starts are decoded into x/z footprints and kept in a per-check, lock-guarded LRU cache.
 */
package com.vallerel.common.worldgen.village;

import com.vallerel.common.mixin.worldgen.StructureCheckSettlementAccessor;
import com.vallerel.common.mixin.worldgen.StructureManagerSettlementAccessor;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_5138;
import net.minecraft.class_7045;
import net.minecraft.class_7059;
import net.minecraft.class_7924;

/**
 * Withdraws a newly planned village or marine satellite when its footprint
 * would conflict with a settlement already saved in nearby chunks. Vanilla
 * village boxes are padded by 12 blocks; Hooligan village boxes are compared
 * without that padding.
 */
public final class VillageSavedSettlementProtection {
    /**
     * One cache per structure check object; weak keys let an entry go once its check object is
     * unreachable elsewhere. Inner keys are packed chunk positions.
     */
    private static final Map<net.minecraft.class_6832, Map<Long, SavedChunk>> CACHES =
            new WeakHashMap<>();
    /**
     * Half-width in chunks of the square searched around a center, never below 17; for example a
     * minimum center distance of 320 blocks gives ceilDiv 20, so the radius would be 20.
     */
    private static final int SEARCH_CHUNKS = Math.max(17,
            Math.ceilDiv(VillageSettlementSeparation.MINIMUM_BDA_CENTER_DISTANCE, 16));
    /**
     * Each inner cache is trimmed to this many chunks after every read.
     */
    private static final int CACHE_LIMIT = 4096;
    private static final net.minecraft.class_2960 BDA_VILLAGE =
            class_2960.method_60655("bda", "hooligan_village");
    /**
     * historicalCandidates runs both fixed placements, which differ only in their last argument,
     * so chunks picked by either layout are searched.
     */
    private static final HooliganVillagePlacement R6_PLACEMENT =
            new HooliganVillagePlacement(
                    net.minecraft.class_2382.field_11176,
                    net.minecraft.class_6874.class_7154.field_37782,
                    1.0F,
                    14920815,
                    Optional.empty(),
                    8,
                    13);
    private static final HooliganVillagePlacement PREVIOUS_PLACEMENT =
            new HooliganVillagePlacement(
                    net.minecraft.class_2382.field_11176,
                    net.minecraft.class_6874.class_7154.field_37782,
                    1.0F,
                    14920815,
                    Optional.empty(),
                    8,
                    24);

    private VillageSavedSettlementProtection() {
    }

    /**
     * Returns start unchanged to keep it, or the shared empty start to withdraw it; any unreadable
     * saved metadata also withdraws, after a warning.
     */
    public static class_3449 resolve(class_5138 structureManager,
            class_3195.class_7149 context, class_3449 start) {
        // Starts failing this check are returned as they are.
        if (!start.method_16657()) {
            return start;
        }
        net.minecraft.class_2378<class_3195> registry =
                context.comp_561().method_30530(class_7924.field_41246);
        net.minecraft.class_2960 startId = registry.method_10221(start.method_16656());
        // Marine covers both a marine structure and a village start flagged as marine; bda is then
        // only the non-marine village, and vanilla means the structure's holder carries the
        // class_7045.field_37045 tag.
        boolean marine = start.method_16656() instanceof HooliganMarineStructure
                || HooliganVillageStructure.isMarineStart(start);
        boolean bda = start.method_16656() instanceof HooliganVillageStructure && !marine;
        boolean vanilla = registry.method_29113(start.method_16656())
                .flatMap(registry::method_40264)
                .map(holder -> holder.method_40220(class_7045.field_37045))
                .orElse(false);
        // Other structures are never compared against saved settlements.
        if (!bda && !vanilla && !marine) {
            return start;
        }
        net.minecraft.class_6832 check =
                ((StructureManagerSettlementAccessor) structureManager).bda$settlementStructureCheck();
        // LinkedHashSet keeps candidates unique and in discovery order, so each chunk is read at
        // most once per resolve call.
        Set<class_1923> candidates = historicalCandidates(
                context.comp_567(), start.method_34000());
        for (net.minecraft.class_6880.class_6883<class_7059> placementHolder
                : context.comp_561().method_30530(class_7924.field_41248).method_40270().toList()) {
            if (placementHolder.comp_349().comp_511()
                    instanceof net.minecraft.class_6872 placement
                    && placementHolder.comp_349().comp_510().stream()
                    .anyMatch(entry -> entry.comp_512().comp_349()
                            instanceof HooliganVillageStructure
                            || entry.comp_512().method_40220(class_7045.field_37045))) {
                addCandidates(candidates, placement, context.comp_567(), start.method_34000());
            }
        }
        // Maps each parent village chunk named by a coastal child to that parent's footprints;
        // computeIfAbsent builds them once per parent even if several children share it.
        Map<class_1923, List<VillageSettlementSeparation.Footprint>> marineParentLand =
                new LinkedHashMap<>();
        if (marine) {
            for (class_3443 child : start.method_14963()) {
                if (child instanceof HooliganVillageCoastalPiece coastal) {
                    coastal.parentVillageChunk().ifPresent(parent ->
                            marineParentLand.computeIfAbsent(parent, ignored ->
                                    HooliganMarineStructure.parentFootprints(context, parent)));
                }
            }
            for (class_1923 parent : marineParentLand.keySet()) {
                try {
                    // A parent chunk with saved starts but no saved village body withdraws the
                    // marine start before any footprint comparison.
                    if (!readChunk(check, parent).marineParentAllowed()) {
                        return class_3449.field_16713;
                    }
                } catch (RuntimeException exception) {
                    LogUtils.getLogger().warn("Skipping marine start at {}: saved parent metadata at {} could not be read",
                            start.method_34000(), parent, exception);
                    return class_3449.field_16713;
                }
                // Saved settlements near the parent can clash with the parent land too, so the
                // search widens around each parent as well.
                candidates.addAll(historicalCandidates(context.comp_567(), parent));
                for (net.minecraft.class_6880.class_6883<class_7059> placementHolder
                        : context.comp_561().method_30530(class_7924.field_41248)
                                .method_40270().toList()) {
                    if (placementHolder.comp_349().comp_511()
                            instanceof net.minecraft.class_6872 placement
                            && placementHolder.comp_349().comp_510().stream()
                                    .anyMatch(entry -> entry.comp_512().comp_349()
                                            instanceof HooliganVillageStructure
                                            || entry.comp_512().method_40220(
                                                    class_7045.field_37045))) {
                        addCandidates(candidates, placement, context.comp_567(), parent);
                    }
                }
            }
        }
        // Own footprints use the same padding rule as decode: 12 blocks for vanilla, none for bda
        // or marine, so a vanilla box from x 100 to 120 becomes 88 to 132.
        List<VillageSettlementSeparation.Footprint> own = start.method_14963().stream()
                .map(box -> {
                    class_3341 bounds = box.method_14935();
                    int padding = bda || marine ? 0 : 12;
                    return new VillageSettlementSeparation.Footprint(
                            bounds.method_35415() - padding,
                            bounds.method_35417() - padding,
                            bounds.method_35418() + padding,
                            bounds.method_35420() + padding);
                })
                .toList();
        for (class_1923 candidate : candidates) {
            List<SavedPlan> saved;
            try {
                saved = readChunk(check, candidate).plans();
            } catch (RuntimeException exception) {
                LogUtils.getLogger().warn("Skipping new settlement at {}: existing settlement metadata at {} could not be read",
                        start.method_34000(), candidate, exception);
                return class_3449.field_16713;
            }
            for (SavedPlan plan : saved) {
                // The plan saved in the start's own chunk under the same id is this settlement
                // itself, so it is skipped.
                if (candidate.equals(start.method_34000()) && plan.id().equals(startId)) {
                    continue;
                }
                if (marine) {
                    for (Map.Entry<class_1923, List<VillageSettlementSeparation.Footprint>> parent
                            : marineParentLand.entrySet()) {
                        if (marineParentConflictsWithSaved(
                                parent.getKey(), parent.getValue(), candidate, plan)) {
                            return class_3449.field_16713;
                        }
                    }
                }
                boolean savedBda = plan.id().equals(BDA_VILLAGE);
                // Pairs where neither side is a Hooligan village and the new start isn't marine
                // are never compared here.
                if ((bda || savedBda || marine)
                        && conflictsWithSaved(bda, start.method_34000(), own, candidate, plan)) {
                    return class_3449.field_16713;
                }
            }
        }
        return start;
    }

    /**
     * True when the saved plan clashes with the parent village's land; a BDA plan saved at the
     * parent's own chunk is the parent and never counts.
     */
    static boolean marineParentConflictsWithSaved(class_1923 parentCenter,
            List<VillageSettlementSeparation.Footprint> parentFootprints,
            class_1923 savedCenter, SavedPlan saved) {
        if (parentCenter.equals(savedCenter) && saved.id().equals(BDA_VILLAGE)) {
            return false;
        }
        // Passing true makes a nearby saved BDA center a conflict even without overlapping boxes.
        return conflictsWithSaved(true, parentCenter, parentFootprints, savedCenter, saved);
    }

    static Set<class_1923> historicalCandidates(long seed, class_1923 center) {
        Set<class_1923> result = new LinkedHashSet<>();
        addCandidates(result, R6_PLACEMENT, seed, center);
        addCandidates(result, PREVIOUS_PLACEMENT, seed, center);
        return result;
    }

    /**
     * Parsed as (ownBda and saved is BDA and centers too close) or boxes conflict with a margin of
     * 16, so box overlap applies to every pair.
     */
    static boolean conflictsWithSaved(boolean ownBda, class_1923 ownCenter,
            List<VillageSettlementSeparation.Footprint> own, class_1923 savedCenter,
            SavedPlan saved) {
        return ownBda && saved.id().equals(BDA_VILLAGE)
                && VillageSettlementSeparation.centersTooClose(ownCenter, savedCenter)
                || VillageSettlementSeparation.conflicts(
                        own, saved.boxes(), 16);
    }

    private static void addCandidates(Set<class_1923> result,
            net.minecraft.class_6872 placement, long seed, class_1923 center) {
        // With spacing 8 and center x 5, the cells run from floorDiv(-12, 8) = -2 to floorDiv(22,
        // 8) = 2; each cell's chosen chunk is kept only if it lands within SEARCH_CHUNKS on both
        // axes.
        int spacing = placement.method_41632();
        int minCellX = Math.floorDiv(center.field_9181 - SEARCH_CHUNKS, spacing);
        int maxCellX = Math.floorDiv(center.field_9181 + SEARCH_CHUNKS, spacing);
        int minCellZ = Math.floorDiv(center.field_9180 - SEARCH_CHUNKS, spacing);
        int maxCellZ = Math.floorDiv(center.field_9180 + SEARCH_CHUNKS, spacing);
        for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
            for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                class_1923 chunk = placement.method_40169(
                        seed, cellX * spacing, cellZ * spacing);
                if (Math.abs(chunk.field_9181 - center.field_9181) <= SEARCH_CHUNKS
                        && Math.abs(chunk.field_9180 - center.field_9180) <= SEARCH_CHUNKS) {
                    result.add(chunk);
                }
            }
        }
    }

    private static SavedChunk readChunk(
            net.minecraft.class_6832 check, class_1923 chunk) {
        Map<Long, SavedChunk> cache;
        // The outer lock only covers finding or creating the per-check cache; later steps lock
        // just that cache.
        synchronized (CACHES) {
            cache = CACHES.computeIfAbsent(
                    check, ignored -> new LinkedHashMap<>(256, 0.75F, true));
        }
        synchronized (cache) {
            SavedChunk cached = cache.get(chunk.method_8324());
            if (cached != null) {
                return cached;
            }
        }
        // The disk read runs outside the lock, so two callers may read the same chunk at once; the
        // later put replaces the earlier equal result.
        net.minecraft.class_6841 fields = new net.minecraft.class_6841(
                new net.minecraft.class_6843(
                        "structures", class_2487.field_21029, "starts"),
                new net.minecraft.class_6843(
                        net.minecraft.class_2519.field_21045, "Status"));
        ((StructureCheckSettlementAccessor) check)
                .bda$settlementStorage().method_39795(chunk, fields).join();
        // A missing or non-compound result is treated as an empty compound, which decodes to no
        // plans and allows marine parents.
        class_2487 root = fields.method_39887() instanceof class_2487 tag
                ? tag : new class_2487();
        SavedChunk read = new SavedChunk(
                decode(root.method_10562("structures").method_10562("starts")),
                marineParentAllowed(root));
        synchronized (cache) {
            // Chunks without saved starts aren't cached, so later calls read them again.
            if (hasSavedStructureStarts(root)) {
                cache.put(chunk.method_8324(), read);
            }
            // The map is access-ordered, so the first key is the least recently used and is
            // dropped first.
            while (cache.size() > CACHE_LIMIT) {
                cache.remove(cache.keySet().iterator().next());
            }
        }
        return read;
    }

    /**
     * A chunk with no saved starts allows marine satellites; otherwise its saved BDA start must
     * exist under its own key and hold at least one non-satellite child.
     */
    static boolean marineParentAllowed(class_2487 root) {
        if (!hasSavedStructureStarts(root)) {
            return true;
        }
        class_2487 start = root.method_10562("structures")
                .method_10562("starts")
                .method_10562(BDA_VILLAGE.toString());
        return start.method_10558("id").equals(BDA_VILLAGE.toString())
                && start.method_10554("Children", 10).stream()
                        .anyMatch(tag -> tag instanceof class_2487 child
                                && !isSavedSatellitePiece(child));
    }

    /**
     * Parsed as (Status non-empty and neither empty form) or a saved BDA start key exists.
     */
    private static boolean hasSavedStructureStarts(class_2487 root) {
        String status = root.method_10558("Status");
        return !status.isEmpty()
                && !status.equals("empty")
                && !status.equals("minecraft:empty")
                || root.method_10562("structures").method_10562("starts")
                        .method_10545(BDA_VILLAGE.toString());
    }

    /**
     * Turns the saved starts compound into plans, keeping only the BDA village and minecraft ids
     * starting with village_.
     */
    static List<SavedPlan> decode(class_2487 starts) {
        List<SavedPlan> result = new ArrayList<>();
        for (String key : starts.method_10541()) {
            net.minecraft.class_2960 id = net.minecraft.class_2960.method_12829(key);
            // Keys that don't parse as identifiers yield null and are skipped.
            if (id == null || !(id.equals(BDA_VILLAGE)
                    || id.method_12836().equals("minecraft")
                            && id.method_12832().startsWith("village_"))) {
                continue;
            }
            class_2487 start = starts.method_10562(key);
            // Starts saved with id INVALID hold no settlement and are ignored.
            if (start.method_10558("id").equals("INVALID")) {
                continue;
            }
            List<VillageSettlementSeparation.Footprint> boxes = new ArrayList<>();
            class_2499 children = start.method_10554("Children", 10);
            for (int index = 0; index < children.size(); index++) {
                if (isSavedSatellitePiece(children.method_10602(index))) {
                    continue;
                }
                // BB holds minX, minY, minZ, maxX, maxY, maxZ; any other length throws, which
                // callers catch and turn into a withdrawal.
                int[] bounds = children.method_10602(index).method_10561("BB");
                if (bounds.length != 6) {
                    throw new IllegalArgumentException("Invalid saved settlement piece bounds");
                }
                // Padding matches resolve, so saved and new footprints are compared on the same
                // terms.
                int padding = id.equals(BDA_VILLAGE) ? 0 : 12;
                boxes.add(new VillageSettlementSeparation.Footprint(
                        bounds[0] - padding, bounds[2] - padding,
                        bounds[3] + padding, bounds[5] + padding));
            }
            // Plans made only of satellite pieces are dropped.
            if (!boxes.isEmpty()) {
                result.add(new SavedPlan(id, List.copyOf(boxes)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Coastal satellite pieces with a parent chunk are left out of footprints and don't count as a
     * village body.
     */
    private static boolean isSavedSatellitePiece(class_2487 child) {
        return child.method_10558("id").equals("bda:hooligan_village_coastal_piece")
                && child.method_10545("ParentVillageChunk");
    }

    /**
     * A saved settlement's id with its padded x/z footprints.
     */
    record SavedPlan(net.minecraft.class_2960 id,
            List<VillageSettlementSeparation.Footprint> boxes) {
    }

    /**
     * Cached result of one chunk read: its decoded plans and whether it allows marine satellites.
     */
    private record SavedChunk(List<SavedPlan> plans, boolean marineParentAllowed) {
    }
}
